package epos.workspace;

import epos.util.StringUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.Lob;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Transient;
import javax.persistence.Version;

import org.apache.log4j.Logger;
import org.compass.annotations.Searchable;
import org.compass.annotations.SearchableId;
import org.compass.annotations.SearchableProperty;
import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.java.plugin.extension.annotations.Extension;

/**
 * Root class for all entitites in the EPOS application.
 */
@Entity
@Searchable
@Inheritance(strategy = InheritanceType.JOINED)
@Extension("EposCore@Entity")
public abstract class BaseEntity implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking {
	/**
	 * This is the maximum length given to StringUtils.limittext for each text passed to
	 * appendNote.
	 */
	private static final int TEXT_LIMIT = 2000000;
	/** Listeners of the property change type */
	@Transient
	private transient PropertyChangeSupport change = new PropertyChangeSupport(this);

	/** Database identification number */
	@GeneratedValue
	@SearchableId
	@Id
	@Column(name = "ID")
	private long id;

	/** Current version */
	@Version
	@Column(name = "VERSION")
	private long version;

	/** The name of this entity */
	@SearchableProperty
	@Column(name="NAME")
	private String name;

	/** The creation date, stored as milliseconds */
	private long createDateRaw;

	/** The last modification date, stored as milliseconds */
	private long lastModificationRaw;

	/** Note associated with this entity. Could be a description, or a log file */
	@Lob
	@Column(name="NOTE")
	private String note;

	/** Properties */
	@Lob
	@Column(name = "PROPERTIES")
	private HashMap<String, String> properties;

	/** Serialization ID */
	public static final long serialVersionUID = -3881729561518854135L;

	/**
	 * Constructor.
	 */
	public BaseEntity() {
		// Both dates are set at construction so an unsaved entity has values. prePersist
		// overwrites both on first storage.
		setCreateDate(new Date());
		setLastModification(new Date());
	}

	public void setName(String name) {
		// The old value is read first so the event carries it, and reading through the accessor
		// loads the field if it was not fetched.
		String s = this._persistence_getname();
		this._persistence_setname(name);
		// PropertyChangeSupport sends nothing when old and new values are equal and non-null.
		firePropertyChange("name", s, name);
	}

	public String getName() {
		return _persistence_getname();
	}

	/** Returns note associated with this entity */
	public String getNote() {
		return _persistence_getnote();
	}

	/**
	 * Sets note associated with this entity.
	 * This is stored into the database as is.
	 */
	public void setNote(String note) {
		this._persistence_setnote(note);
	}


	/**
	 * Before persist.
	 * Refreshes the create date to current datetime.
	 */
	@PrePersist
	protected void prePersist() {
		// On the first persist, the creation and modification times get the same instant.
		Date create = new Date(System.currentTimeMillis()); 
		setCreateDate(create);
		setLastModification(create);
	}

	/**
	 * Before actual database update transaction is issued.
	 * Refreshes the last modification date to current datetime.
	 */
	@PreUpdate
	protected void preUpdate() {
		Date mod = new Date(System.currentTimeMillis()); 
		setLastModification(mod);
	}

	/**
	 * Invoked prior to removal from the database.
	 */
	protected void preRemove(EntityManager manager) throws StorageServiceException {
	}

	/**
	 * Invoked after removal from the database.
	 */
	protected void postRemove(EntityManager manager) throws StorageServiceException {
	}

	/**
	 * Invoked prior to regular storage in the database.
	 */
	protected void preStorage(EntityManager manager) throws StorageServiceException {
	}

	/**
	 * Invoked after the storage attempt in database.
	 * This is when a regular save is finished.
	 */
	protected void postStorage(EntityManager manager) throws StorageServiceException {
	}

	/**
	 * Sets the unique identification 'long' for this entity.
	 */
	public void setId(long id) {
		Long l = this._persistence_getid();
		this._persistence_setid(id);
		firePropertyChange("id", l, id);
	}

	/**
	 * Returns the identification 'long' for this entity.
	 */
	public long getId() {
		return _persistence_getid();
	}

	protected void setVersion(long version) {
		_persistence_setversion(version);
	}

	protected long getVersion() {
		return _persistence_getversion();
	}

	/**
	 * Determines whether this entity is equals to another entity.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof BaseEntity) {
			long otherID = ((BaseEntity)obj).getId();

			// Two unsaved entities (id 0) are equal only when they are the same object. Otherwise
			// ids alone decide, so an unsaved entity never equals a saved one, and two saved
			// entities of different classes with the same id are equal.
			if (this._persistence_getid() == 0 && otherID == 0) {
				return super.equals(obj);
			}
			else {
				return getId() == otherID;
			}
		}
		else {
			return false;
		}
	}

	/**
	 * Generates hash code for this entity.
	 */
	@Override
	public int hashCode() {
		// This follows equals: the identity hash is used while the id is 0, and the id-based hash
		// after that, so the hash changes when an id is assigned.
		if (this._persistence_getid() == 0) {
			return super.hashCode();
		}
		else {
			// The high 32 bits are folded into the low 32, like Long.hashCode. For example, id
			// 4294967298 (2^32 + 2) gives 1 ^ 2 = 3.
			return (int) (_persistence_getid() ^ (_persistence_getid() >>> 32));
		}
	}

	/**
	 * Registers listener for property change events.
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
		getChange().addPropertyChangeListener(listener);
	}

	/**
	 * Registers listener for property change events.
	 */
	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChange().addPropertyChangeListener(propertyName, listener);
	}

	/**
	 * Removes a previously registered property change listener.
	 * No events will be received no longer
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
		getChange().removePropertyChangeListener(listener);
	}

	/**
	 * Removes a previously registered property change listener.
	 * No events will be received no longer
	 */
	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		getChange().removePropertyChangeListener(propertyName, listener);
	}

	protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
		getChange().firePropertyChange(propertyName, oldValue, newValue);
	}

	protected PropertyChangeListener[] getPropertyChangeListeners() {
		return getChange().getPropertyChangeListeners();
	}

	protected PropertyChangeListener[] getPropertyChangeListeners(String propertyName) {
		return getChange().getPropertyChangeListeners(propertyName);
	}

	protected boolean hasListeners(String propertyName) {
		return getChange().hasListeners(propertyName);
	}

	protected void setChange(PropertyChangeSupport change) {
		this.change = change;
	}

	protected PropertyChangeSupport getChange() {
		// The support object is transient and null after deserialization. It is recreated here, so
		// other code should go through getChange() rather than the field.
		if (change == null) change = new PropertyChangeSupport(this);
		return change;
	}

	public void setCreateDate(Date createDate) {
		// Dates are stored as epoch milliseconds, and a null date throws NullPointerException.
		this.setCreateDateRaw(createDate.getTime());
	}

	public Date getCreateDate() {
		// A new Date is returned on each call, so changing it leaves the entity unchanged.
		return new Date(getCreateDateRaw());
	}

	public void setLastModification(Date lastModification) {
		this.setLastModificationRaw(lastModification.getTime());
	}

	public Date getLastModification() {
		return new Date(getLastModificationRaw());
	}

	protected void setCreateDateRaw(long createDateRaw) {
		this._persistence_setcreateDateRaw(createDateRaw);
	}

	protected long getCreateDateRaw() {
		return _persistence_getcreateDateRaw();
	}

	protected void setLastModificationRaw(long lastModificationRaw) {
		this._persistence_setlastModificationRaw(lastModificationRaw);
	}

	protected long getLastModificationRaw() {
		return _persistence_getlastModificationRaw();
	}
	
	protected HashMap<String, String> getProperties() {
		// The map is created lazily, so this never returns null. Creating it goes through the
		// setter, so an attached persistence listener is notified.
		if (this._persistence_getproperties() == null) this._persistence_setproperties(new HashMap<String, String>());
		return _persistence_getproperties();
	}

	protected void setProperties(HashMap<String, String> properties) {
		this._persistence_setproperties(properties);
	}

	/**
	 * Sets property on this entity.
	 */
	public void setProperty(String key, String value) {
		// A null value removes the key without firing a property change event. The key itself
		// serves as the event's property name, alongside "name" and "id".
		if (value != null) {
			String old = getProperties().get(key); 
			getProperties().put(key, value);
			firePropertyChange(key, old, value);
		}
		else {
			getProperties().remove(key);
		}
	}

	/**
	 * Returns property value.
	 */
	public String getProperty(String key) {
		return getProperties().get(key);
	}

	public Set<String> getPropertyKeys() {
		// This is the live key set, so removing a key from it removes the property.
		return getProperties().keySet();
	}

	/**
	 * Prints this entity to human readable string.
	 */
	@Override
	public String toString() {
		if (getName() != null) 
			return getName();
		else
			return super.toString();
	}
	
	/**
	 * Appends the given text, limited in length, as a paragraph to the note and wraps the note as html.
	 */
	public void appendNote(String note) {
		// On every call, the existing note goes through StringUtils.getCleanText, the new
		// paragraph is appended, and the whole is wrapped in a fresh html document.
		String n = getNote();
		n = StringUtils.getCleanText(n);
		n += "<p>" + StringUtils.limittext(note, TEXT_LIMIT) + "</p>";
		n = "<html><head></head><body>" + n + "</body></html>";
		setNote(n);
	}

	/**
	 * Will copy all matching fields from source to target.
	 * Source and target have to be of the same class.
	 * Setter and getter fields are required to use this method.
	 */
	public static void apply(BaseEntity source, BaseEntity target) {
		// Source and target must have exactly the same runtime class, so a subclass is rejected.
		// Every field with a getX and setX pair is copied, whether transient or not, including id
		// and version. The listener support stays each entity's own, and the properties map is
		// copied, not shared.
		Class sc = source.getClass();
		Class tc = target.getClass();

		if (sc != tc)
			throw new RuntimeException("Source and target class have to be the same !");

		for (Field field : getFields(sc)) {
			if (field.getType() == PropertyChangeSupport.class)
				continue;
			// Construct getter and setter
			String getterName = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
			String setterName = "set" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);

			// Atempt to invoke getter for source object, and setter for target object
			try {
				Method getter = getMethod(sc, getterName);
				// The setter must take exactly the field's type, so the HashMap field properties
				// matches setProperties(HashMap). Fields without both accessors are skipped
				// silently.
				Method setter = getMethod(tc, setterName, field.getType());

				if (getter != null && setter != null) {
					// Accessibility is forced so protected or private accessors can be called,
					// then restored after each call.
					boolean ga = getter.isAccessible();
					getter.setAccessible(true);
					Object value = getter.invoke(source);
					getter.setAccessible(ga);
					if (value instanceof HashMap)
						value = ((HashMap) value).clone();
					
					boolean sa = setter.isAccessible();
					setter.setAccessible(true);
					setter.invoke(target, value);
					setter.setAccessible(sa);
				}
			}
			catch (InvocationTargetException e) {
				// A failing getter or setter only logs, and copying continues with the next field.
				Logger.getLogger(BaseEntity.class).warn("Unable to invoke getter/setter for " + field.getName() + " :" + e.getMessage());
			}
			catch (IllegalAccessException e) {
				Logger.getLogger(BaseEntity.class).warn("Unable to access getter/setter for " + field.getName() + " :" + e.getMessage());
			}
		}
	}

	/** Retrieve all the fields from the class */
	private static List<Field> getFields(Class c) {
		// Recursion ends past Object, whose superclass is null.
		if (c == null) return Collections.emptyList();
		ArrayList<Field> list = new ArrayList<Field>();
		// getFields adds public fields, inherited ones included, and getDeclaredFields adds this
		// class's own, so a public field can appear, and be copied, more than once.
		for (Field field : c.getFields())
			list.add(field);
		for (Field field : c.getDeclaredFields())
			list.add(field);
		list.addAll(getFields(c.getSuperclass()));
		return list;
	}
	/** 
	 * Retrieve method object from class.
	 * May return null whenever no method is found.
	 */
	private static Method getMethod(Class c, String name, Class<?>... params) {
		if (c == null) return null;
		Method m = null;
		try {
			try {
				// getMethod finds public methods, inherited ones included. getDeclaredMethod then
				// finds non-public ones declared in this class.
				m = c.getMethod(name, params);
			}
			catch (Exception msnf) {
				// Ignore me
			}
			if (m == null) 
				m = c.getDeclaredMethod(name, params);

			if (m != null) 
				return m;
		}
		catch (NoSuchMethodException e) {
			// Ignore me 
		}
		// If the method is not in this class, the superclass is searched. Past Object the result
		// is null.
		return getMethod(c.getSuperclass(), name, params);
	}
	
	/**
	 * Per-session state is cleared on a copy so it is not tied to the original's session, cache
	 * key, primary key, fetch group or listener.
	 */
	public Object _persistence_post_clone() {
        _persistence_listener = null;
        _persistence_fetchGroup = null;
        _persistence_session = null;

        _persistence_primaryKey = null;
        _persistence_id = null;
        _persistence_cacheKey = null;

        return this;
    }

    public Object _persistence_shallow_clone() {
        try {
            return super.clone();
        } catch (java.lang.CloneNotSupportedException cnse) {
            // The class implements Cloneable, so this exception is not expected here and is
            // rethrown as an InternalError.
            throw new InternalError(cnse);
        }
    }

    public org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_getCacheKey() {
        return _persistence_cacheKey;
    }

    public void _persistence_setCacheKey(org.eclipse.persistence.internal.identitymaps.CacheKey cacheKey) {
        this._persistence_cacheKey = cacheKey;
    }

    public Object _persistence_getId() {
        return _persistence_id;
    }

    public void _persistence_setId(Object id) {
        this._persistence_id = id;
    }

    public java.util.Vector _persistence_getPKVector() {
        return _persistence_primaryKey;
    }

    public void _persistence_setPKVector(java.util.Vector pkVector) {
        this._persistence_primaryKey = pkVector;
    }

    public String _persistence_getnote()  {
        _persistence_checkFetched("note");
        return note;
    }

    public void _persistence_setnote(String note)  {
        // The getter is called first so an unfetched note is loaded before its old value is
        // reported.
        _persistence_getnote();
        _persistence_propertyChange("note", this.note, note);
        this.note = note;
    }

    public long _persistence_getcreateDateRaw()  {
        _persistence_checkFetched("createDateRaw");
        return createDateRaw;
    }

    public void _persistence_setcreateDateRaw(long createDateRaw)  {
        _persistence_getcreateDateRaw();
        // new Long always creates a distinct object, so the reference check in
        // _persistence_propertyChange passes and notifies even when the value is unchanged.
        _persistence_propertyChange("createDateRaw", new Long(this.createDateRaw), new Long(createDateRaw));
        this.createDateRaw = createDateRaw;
    }

    public HashMap _persistence_getproperties()  {
        _persistence_checkFetched("properties");
        return properties;
    }

    public void _persistence_setproperties(HashMap properties)  {
        _persistence_getproperties();
        _persistence_propertyChange("properties", this.properties, properties);
        this.properties = properties;
    }

    public String _persistence_getname()  {
        _persistence_checkFetched("name");
        return name;
    }

    public void _persistence_setname(String name)  {
        _persistence_getname();
        _persistence_propertyChange("name", this.name, name);
        this.name = name;
    }

    public long _persistence_getid()  {
        _persistence_checkFetched("id");
        return id;
    }

    public void _persistence_setid(long id)  {
        _persistence_getid();
        _persistence_propertyChange("id", new Long(this.id), new Long(id));
        this.id = id;
    }

    public long _persistence_getlastModificationRaw()  {
        _persistence_checkFetched("lastModificationRaw");
        return lastModificationRaw;
    }

    public void _persistence_setlastModificationRaw(long lastModificationRaw)  {
        _persistence_getlastModificationRaw();
        _persistence_propertyChange("lastModificationRaw", new Long(this.lastModificationRaw), new Long(lastModificationRaw));
        this.lastModificationRaw = lastModificationRaw;
    }

    public long _persistence_getversion()  {
        _persistence_checkFetched("version");
        return version;
    }

    public void _persistence_setversion(long version)  {
        _persistence_getversion();
        _persistence_propertyChange("version", new Long(this.version), new Long(version));
        this.version = version;
    }

    public PropertyChangeListener _persistence_getPropertyChangeListener() {
        return _persistence_listener;
    }

    public void _persistence_setPropertyChangeListener(PropertyChangeListener listener)  {
        this._persistence_listener = listener;
    }

    public void _persistence_propertyChange(String property, Object oldValue, Object newValue)  {
        // This compares references, not equals, so equal strings held in different objects still
        // notify.
        if (_persistence_listener != null && oldValue != newValue) {
            _persistence_listener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
        }
    }

    public org.eclipse.persistence.sessions.Session _persistence_getSession() {
        return _persistence_session;
    }

    public void _persistence_setSession(org.eclipse.persistence.sessions.Session session) {
        this._persistence_session = session;
    }

    public org.eclipse.persistence.queries.FetchGroup _persistence_getFetchGroup() {
        return _persistence_fetchGroup;
    }

    public void _persistence_setFetchGroup(org.eclipse.persistence.queries.FetchGroup fetchGroup) {
        this._persistence_fetchGroup = fetchGroup;
    }

    public boolean _persistence_shouldRefreshFetchGroup() {
        return _persistence_shouldRefreshFetchGroup;
    }

    public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup) {
        this._persistence_shouldRefreshFetchGroup = shouldRefreshFetchGroup;
    }

    public void _persistence_resetFetchGroup() {
    }

    public boolean _persistence_isAttributeFetched(String attribute) {
        // With no fetch group, every attribute counts as loaded.
        return _persistence_fetchGroup == null || _persistence_fetchGroup.containsAttribute(attribute);
    }

    public void _persistence_checkFetched(String attribute) {
        if (! _persistence_isAttributeFetched(attribute)) {
            // Touching an attribute outside the fetch group loads the rest of the object through
            // JpaHelper.
            org.eclipse.persistence.jpa.JpaHelper.loadUnfetchedObject(this);
        }
    }


	protected transient org.eclipse.persistence.internal.identitymaps.CacheKey _persistence_cacheKey;
	protected transient java.util.Vector _persistence_primaryKey;
	protected transient Object _persistence_id;
	protected transient java.beans.PropertyChangeListener _persistence_listener;
	protected transient org.eclipse.persistence.queries.FetchGroup _persistence_fetchGroup;
	protected transient boolean _persistence_shouldRefreshFetchGroup;
	protected transient org.eclipse.persistence.sessions.Session _persistence_session;

}
