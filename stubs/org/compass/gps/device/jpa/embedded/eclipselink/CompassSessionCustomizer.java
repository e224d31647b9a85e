/*
 * Replaces the class of the same name in Compass 2.2.0, which was built for EclipseLink 1.x and
 * breaks on EclipseLink 2.7: it looks the persistence unit up under the session's name and calls a
 * constructor of EntityManagerFactoryImpl that no longer exists. Written from its callers and from
 * what EclipseLink 2.7 offers; as a class of the project it comes ahead of the Compass jar. The
 * indexing itself stays Compass's own: JpaGpsDevice, EclipseLinkEventListener,
 * EclipseLinkJpaEntityLifecycleInjector and CompassSessionEventListener.
 */
package org.compass.gps.device.jpa.embedded.eclipselink;

import java.util.Map;
import java.util.Properties;

import org.compass.core.Compass;
import org.compass.core.config.CompassConfiguration;
import org.compass.core.config.CompassConfigurationFactory;
import org.compass.core.config.CompassEnvironment;
import org.compass.core.transaction.LocalTransactionFactory;
import org.compass.gps.device.jpa.JpaGpsDevice;
import org.compass.gps.device.jpa.ResourceLocalEntityManagerWrapper;
import org.compass.gps.device.jpa.embedded.DefaultJpaCompassGps;
import org.compass.gps.device.jpa.lifecycle.EclipseLinkJpaEntityLifecycleInjector;
import org.eclipse.persistence.config.SessionCustomizer;
import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.sessions.Session;
import org.eclipse.persistence.sessions.SessionEvent;
import org.eclipse.persistence.sessions.SessionEventAdapter;
import org.eclipse.persistence.sessions.server.Server;

/**
 * Builds a Compass from the session's "compass.*" settings and its searchable entity classes, and
 * mirrors the entity changes of the session into the index.
 */
public class CompassSessionCustomizer implements SessionCustomizer {

	/**
	 * Builds the Compass and registers it on the session. The mirroring device starts once the
	 * session has logged in.
	 */
	public void customize(final Session session) throws Exception {
		CompassConfiguration config = CompassConfigurationFactory.newConfiguration();
		config.setClassLoader(Thread.currentThread().getContextClassLoader());
		for (Map.Entry<String, Object> e : session.getProperties().entrySet())
			if (e.getKey().startsWith("compass."))
				config.getSettings().setSetting(e.getKey(), e.getValue().toString());
		config.getSettings().setSetting(CompassEnvironment.Transaction.FACTORY, LocalTransactionFactory.class.getName());
		config.getSettings().setBooleanSetting(CompassEnvironment.Transaction.DISABLE_THREAD_BOUND_LOCAL_TRANSATION, true);
		for (ClassDescriptor descriptor : session.getDescriptors().values())
			config.tryAddClass(descriptor.getJavaClass());
		Compass compass = config.buildCompass();

		final JpaGpsDevice device = new JpaGpsDevice();
		device.setName("jpa");
		device.setMirrorDataChanges(true);
		device.setInjectEntityLifecycleListener(true);
		EclipseLinkJpaEntityLifecycleInjector injector = new EclipseLinkJpaEntityLifecycleInjector();
		injector.setEventListener(new EclipseLinkEventListener(device));
		device.setLifecycleInjector(injector);
		device.setEntityManagerWrapper(new ResourceLocalEntityManagerWrapper());
		final DefaultJpaCompassGps gps = new DefaultJpaCompassGps(compass);
		gps.addGpsDevice(device);

		session.getEventManager().addListener(new CompassSessionEventListener(compass, gps, false, true, new Properties()));
		session.getEventManager().addListener(new SessionEventAdapter() {
			private boolean started;

			@Override
			public void postLogin(SessionEvent event) {
				// starting the device logs in again, which comes back here
				if (started)
					return;
				started = true;
				device.setEntityManagerFactory(JpaHelper.createEntityManagerFactory((Server) session));
				gps.start();
			}
		});
	}
}
