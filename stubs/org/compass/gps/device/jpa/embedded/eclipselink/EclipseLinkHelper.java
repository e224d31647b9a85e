/*
 * Replaces the class of the same name in Compass 2.2.0, which was built for EclipseLink 1.x and
 * breaks on EclipseLink 2.7, where SessionEventManager.getListeners() returns a List instead of a
 * Vector. Written from its callers (JPAWorkspace, Compass's EclipseLinkEventListener) with only
 * the members they call; as a class of the project it comes ahead of the Compass jar.
 */
package org.compass.gps.device.jpa.embedded.eclipselink;

import javax.persistence.EntityManagerFactory;

import org.compass.core.Compass;
import org.compass.core.CompassException;
import org.compass.core.CompassSession;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEventListener;

/**
 * Finds the Compass that {@link CompassSessionCustomizer} registered on an EclipseLink session.
 */
public abstract class EclipseLinkHelper {

	private EclipseLinkHelper() {
	}

	/**
	 * Returns the Compass of the given factory's session.
	 */
	public static Compass getCompass(EntityManagerFactory emf) {
		return findCompassSessionEventListener(JpaHelper.getServerSession(emf)).getCompass();
	}

	/**
	 * Returns the Compass session bound to the current transaction of the given session.
	 */
	public static CompassSession getCurrentCompassSession(Session session) {
		return findCompassSessionEventListener(session).getCurrentCompassSession(session);
	}

	private static CompassSessionEventListener findCompassSessionEventListener(Session session) throws CompassException {
		for (SessionEventListener listener : session.getEventManager().getListeners())
			if (listener instanceof CompassSessionEventListener)
				return (CompassSessionEventListener) listener;
		throw new CompassException("No Compass registered on the EclipseLink session [" + session.getName() + "]");
	}
}
