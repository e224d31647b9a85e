/*
 * Stores a named or unnamed link from a source BaseEntity to a target BaseEntity, with a flag that
 * marks it as hard. The class implements EclipseLink's weaving interfaces itself. Each public
 * getter and setter delegates to a _persistence_ method. That method first loads the attribute if
 * the fetch group left it out, and on writes it reports the old and new value to the registered
 * change listener. Equality and hashing use the database id, falling back to object identity while
 * the id is still 0.
 */
package epos.workspace;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.java.plugin.extension.annotations.Extension;

@Entity
@Extension("EposCore@SimpleEntity")
public class Link implements Serializable,Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker,
		PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 2662650967632996894L;

	
	/**
	 * Holds 0 until a generated value is assigned, and equals and hashCode treat 0 as never saved.
	 */
	@Id
	@GeneratedValue
	private long id;


	private  BaseEntity source;

	
	private  BaseEntity target;

	private boolean hardLink;
	
	@Column(nullable=true)
	private String name;

	/**
	 * JPA needs this no-argument constructor to create instances when it loads rows.
	 */
	protected Link() {
	}


	public Link(BaseEntity source, BaseEntity target) {
		this (source, target, false);
	}


	public Link(BaseEntity source, BaseEntity target, boolean hard) {
		this(source, target, null, hard);
	}
	
	/**
	 * Fields are assigned directly rather than through the setters, so building a link fires no
	 * change events and runs no fetch check.
	 */
	public Link(BaseEntity source, BaseEntity target, String name, boolean hard) {
		this();
		this.source = source;
		this.target = target;
		this.hardLink = hard;
		this.name = name;
	}

	public void setId(long id) {
		_persistence_setid(id);
	}

	public long getId() {
		return _persistence_getid();
	}

	public void setSource(BaseEntity source) {
		_persistence_setsource(source);
	}

	public BaseEntity getSource() {
		return _persistence_getsource();
	}

	public void setTarget(BaseEntity target) {
		_persistence_settarget(target);
	}

	public BaseEntity getTarget() {
		return _persistence_gettarget();
	}

	public void setHardLink(boolean hardLink) {
		_persistence_sethardLink(hardLink);
	}

	public boolean isHardLink() {
		return _persistence_gethardLink();
	}
	
	public String getName() {
		return _persistence_getname();
	}
	
	public void setName(String name) {
		_persistence_setname(name);
	}
	
	/**
	 * Compares id of this entity with id of obj
	 */
	@Override
	public boolean equals(Object obj) {

		// A Link compared with any other type, or with null, is unequal.
		if (obj instanceof Link) {
			long otherID = ((Link) obj).getId();

			// Both never saved!
			if (this._persistence_getid() == 0 && otherID == 0) {
				// Two unsaved links are equal only if they are the same object. If just one is
				// saved, the ids differ, for example 7 against 0, so the result is false.
				return super.equals(obj);
			}
			return getId() == otherID;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The unsaved case uses the identity hash, which matches the identity comparison in
		// equals.
		if (_persistence_getid() == 0)
			return super.hashCode();

		// Folds the 64-bit id into an int by XOR of its high and low halves, so id 5 hashes to 5
		// and id 2^32 hashes to 1.
		return (int) (_persistence_getid() ^ (_persistence_getid() >>> 32));
	}
	
	// <----------------------------- EclipseLink weaving support ----------------

	protected transient java.util.Vector _persistence_primaryKey;

	protected transient Object _persistence_id;

	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;

	protected transient java.beans.PropertyChangeListener _persistence_listener;

	protected transient org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;

	protected transient boolean _persistence_shouldRefreshFetchGroup;

	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

	/**
	 * Clears the listener, fetch group, session, key vector, cached id and cache key, so a copy
	 * keeps none of the original's session state.
	 */
	public Object _persistence_post_clone() {
		this._persistence_setPropertyChangeListener(null);
		this._persistence_setFetchGroup(null);
		this._persistence_setSession(null);
		this._persistence_setPKVector(null);
		this._persistence_setId(null);
		this._persistence_setCacheKey(null);
		return this;
	}

	public Object _persistence_shallow_clone() {
		try {
			// The class implements Cloneable, so Object.clone returns a field-by-field copy.
			return super.clone();
		} catch (Throwable e) {
			// Any throwable is rethrown unchanged as an unchecked exception.
			throw Link.<RuntimeException>sneakyThrow(e);
		}
	}

	public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
		return _persistence_cacheKey;
	}

	public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
		_persistence_cacheKey = cacheKey;
	}

	public Object _persistence_getId() {
		return _persistence_id;
	}

	public void _persistence_setId(Object id) {
		_persistence_id = id;
	}

	public java.util.Vector _persistence_getPKVector() {
		return _persistence_primaryKey;
	}

	public void _persistence_setPKVector(java.util.Vector pkVector) {
		_persistence_primaryKey = pkVector;
	}

	public boolean _persistence_gethardLink() {
		_persistence_checkFetched("hardLink");
		return hardLink;
	}

	public void _persistence_sethardLink(boolean x) {
		// Reads through the getter first so an unfetched value is loaded before it is taken as the
		// old value.
		_persistence_gethardLink();
		// Boxes both values into new objects. Because the notifier compares by reference, setting
		// false over false still fires an event.
		_persistence_propertyChange("hardLink", new Boolean(hardLink), new Boolean(x));
		hardLink = x;
	}

	public BaseEntity _persistence_gettarget() {
		_persistence_checkFetched("target");
		return target;
	}

	public void _persistence_settarget(BaseEntity x) {
		_persistence_gettarget();
		_persistence_propertyChange("target", target, x);
		target = x;
	}

	public BaseEntity _persistence_getsource() {
		_persistence_checkFetched("source");
		return source;
	}

	public void _persistence_setsource(BaseEntity x) {
		_persistence_getsource();
		_persistence_propertyChange("source", source, x);
		source = x;
	}

	public String _persistence_getname() {
		_persistence_checkFetched("name");
		return name;
	}

	public void _persistence_setname(String x) {
		_persistence_getname();
		_persistence_propertyChange("name", name, x);
		name = x;
	}


	public long _persistence_getid() {
		_persistence_checkFetched("id");
		return id;
	}

	public void _persistence_setid(long x) {
		_persistence_getid();
		_persistence_propertyChange("id", new Long(id), new Long(x));
		id = x;
	}

	public java.beans.PropertyChangeListener _persistence_getPropertyChangeListener() {
		return _persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(java.beans.PropertyChangeListener listener) {
		_persistence_listener = listener;
	}

	public void _persistence_propertyChange(String name, Object oldValue, Object newValue) {
		if (_persistence_listener != null) {
			// Reference comparison: the same object passed as old and new skips the event, but
			// equal distinct objects do not.
			if (oldValue != newValue) {
				_persistence_listener.propertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
			}
		}
	}

	public org.eclipse.persistence.sessions.Session _persistence_getSession() {
		return _persistence_session;
	}

	public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
		_persistence_session = session;
	}

	public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
		return _persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
		_persistence_fetchGroup = fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup() {
		return _persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefresh) {
		_persistence_shouldRefreshFetchGroup = shouldRefresh;
	}

	public void _persistence_resetFetchGroup() {
	}

	/**
	 * A null fetch group means the whole object was loaded, so every attribute counts as fetched.
	 */
	public boolean _persistence_isAttributeFetched(String attribute) {
		return (_persistence_fetchGroup == null) || _persistence_fetchGroup.containsAttribute(attribute);
	}


	public void _persistence_checkFetched(String attribute) {
		if (!_persistence_isAttributeFetched(attribute)) {
			// Loads the object's missing attributes through EclipseLink before the field is read.
			JpaHelper.loadUnfetchedObject(this);
		}
	}

	/**
	 * Rethrows the given throwable unchanged without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked or unchecked throwable escapes without a throws
		// clause. The RuntimeException return type lets callers write "throw sneakyThrow(e)".
		throw (T) thrown;
	}}
