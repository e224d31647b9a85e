/*
 * Stores a literature reference (DOI, authors, title, location, note) as a JPA entity that also
 * implements EclipseLink's weaving interfaces itself. The public accessors delegate to the
 * _persistence_ get/set methods. Each getter first loads the object when its fetch group lacks the
 * attribute. Each setter reads the old value that way, reports the change to the attached
 * listener, and only then assigns. The transient fields hold session, cache key, primary key and
 * fetch-group state set by the persistence layer, and _persistence_post_clone clears that state on
 * a copy.
 */
package epos.workspace;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.Serializable;
import java.util.Vector;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.eclipse.persistence.descriptors.changetracking.ChangeTracker;
import org.eclipse.persistence.internal.descriptors.PersistenceEntity;
import org.eclipse.persistence.internal.identitymaps.CacheKey;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.jpa.JpaHelper;
import org.eclipse.persistence.queries.FetchGroup;
import org.eclipse.persistence.queries.FetchGroupTracker;
import org.eclipse.persistence.sessions.Session;
import org.java.plugin.extension.annotations.Extension;

@Entity
@Extension("EposCore@SimpleEntity")
public class DocumentReference implements Serializable, Cloneable, PersistenceWeaved, PersistenceEntity, FetchGroupTracker, PersistenceWeavedFetchGroups, ChangeTracker, PersistenceWeavedChangeTracking{

	/**
	 * Stays 0 on a new instance until the persistence provider assigns a generated value.
	 */
	@Id
	@GeneratedValue
	private long id;
	private String	doi;
	
	@Column(length=3000)
	private String authors;
	
	@Column(length=3000)
	private String title;

	@Column(length=3000)
	private String location;
	
	/**
	 * Mapped as a large object, so unlike the three fields above the note has no 3000-character
	 * column limit.
	 */
	@Lob
	private String note;

	public long getId(){
		return this._persistence_getid();
	}

	public void setId(long id){
		this._persistence_setid(id);
	}

	public String getDoi(){
		return this._persistence_getdoi();
	}

	public void setDoi(String doi){
		this._persistence_setdoi(doi);
	}

	public String getAuthors(){
		return this._persistence_getauthors();
	}

	public void setAuthors(String authors){
		this._persistence_setauthors(authors);
	}

	public String getTitle(){
		return this._persistence_gettitle();
	}

	public void setTitle(String title){
		this._persistence_settitle(title);
	}

	public String getLocation(){
		return this._persistence_getlocation();
	}

	public void setLocation(String location){
		this._persistence_setlocation(location);
	}

	public String getNote(){
		return this._persistence_getnote();
	}

	public void setNote(String note){
		this._persistence_setnote(note);
	}

	private static final long serialVersionUID=1948006242045227364L;

	@Override
	public String toString(){
		// Puts each non-null field among authors, title, location and note on its own line and
		// leaves out the DOI and id; for example, authors "A" and title "T" alone give "A\nT\n",
		// and all null gives an empty string.
		StringBuffer b=new StringBuffer();
		if(this.getAuthors()!=null)
			b.append(this.getAuthors()).append("\n");
		if(this.getTitle()!=null)
			b.append(this.getTitle()).append("\n");
		if(this.getLocation()!=null)
			b.append(this.getLocation()).append("\n");
		if(this.getNote()!=null)
			b.append(this.getNote()).append("\n");
		return b.toString();
	}

	/**
	 * Copies only the five content fields, so the copy keeps id 0 and carries none of the
	 * original's session, cache key or listener.
	 */
	public DocumentReference cloneDocument(){
		DocumentReference c=new DocumentReference();
		c.setAuthors(getAuthors());
		c.setDoi(getDoi());
		c.setLocation(getLocation());
		c.setNote(getNote());
		c.setTitle(getTitle());
		return c;
	}

	protected transient Vector					_persistence_primaryKey;
	protected transient Object					_persistence_id;
	protected transient CacheKey				_persistence_cacheKey;
	protected transient PropertyChangeListener	_persistence_listener;
	protected transient FetchGroup				_persistence_fetchGroup;
	protected transient boolean					_persistence_shouldRefreshFetchGroup;
	protected transient Session					_persistence_session;

	/**
	 * Resets the per-instance persistence state that a shallow clone shares with its source, so
	 * the copy is not bound to the original's session or cache entry. It returns this so the call
	 * can be chained after _persistence_shallow_clone, and it leaves the refresh flag unchanged.
	 */
	public Object _persistence_post_clone(){
		_persistence_listener=null;
		_persistence_fetchGroup=null;
		_persistence_session=null;
		_persistence_primaryKey=null;
		_persistence_id=null;
		_persistence_cacheKey=null;
		return this;
	}

	public Object _persistence_shallow_clone(){
		try{
			// Relies on Cloneable for a field-by-field copy; the checked
			// CloneNotSupportedException is passed on through rethrow without being declared.
			return super.clone();
		}
		catch(Throwable e){
			throw rethrow(e);
		}
	}

	public CacheKey _persistence_getCacheKey(){
		return this._persistence_cacheKey;
	}

	public void _persistence_setCacheKey(CacheKey cacheKey){
		this._persistence_cacheKey=cacheKey;
	}

	public Object _persistence_getId(){
		return this._persistence_id;
	}

	public void _persistence_setId(Object id){
		this._persistence_id=id;
	}

	public Vector _persistence_getPKVector(){
		return this._persistence_primaryKey;
	}

	public void _persistence_setPKVector(Vector pkVector){
		this._persistence_primaryKey=pkVector;
	}

	public String _persistence_getdoi(){
		this._persistence_checkFetched("doi");
		return this.doi;
	}

	public void _persistence_setdoi(String doi){
		// Reading through the getter first forces an unfetched attribute to load, so the change
		// event carries the real old value rather than an unloaded one.
		this._persistence_getdoi();
		this._persistence_propertyChange("doi", this.doi, doi);
		this.doi=doi;
	}

	public String _persistence_gettitle(){
		this._persistence_checkFetched("title");
		return this.title;
	}

	public void _persistence_settitle(String title){
		this._persistence_gettitle();
		this._persistence_propertyChange("title", this.title, title);
		this.title=title;
	}

	public String _persistence_getnote(){
		this._persistence_checkFetched("note");
		return this.note;
	}

	public void _persistence_setnote(String note){
		this._persistence_getnote();
		this._persistence_propertyChange("note", this.note, note);
		this.note=note;
	}

	public String _persistence_getlocation(){
		this._persistence_checkFetched("location");
		return this.location;
	}

	public void _persistence_setlocation(String location){
		this._persistence_getlocation();
		this._persistence_propertyChange("location", this.location, location);
		this.location=location;
	}

	public String _persistence_getauthors(){
		this._persistence_checkFetched("authors");
		return this.authors;
	}

	public void _persistence_setauthors(String authors){
		this._persistence_getauthors();
		this._persistence_propertyChange("authors", this.authors, authors);
		this.authors=authors;
	}

	public long _persistence_getid(){
		this._persistence_checkFetched("id");
		return this.id;
	}
	
	public void _persistence_setid(long id){
		this._persistence_getid();
		// The id is boxed into fresh Long objects, so the reference check in
		// _persistence_propertyChange sees them as different and sends an event even when the id
		// stays the same.
		this._persistence_propertyChange("id", new Long(this.id), new Long(id));
		this.id=id;
	}

	public PropertyChangeListener _persistence_getPropertyChangeListener(){
		return this._persistence_listener;
	}

	public void _persistence_setPropertyChangeListener(PropertyChangeListener listener){
		this._persistence_listener=listener;
	}

	public void _persistence_propertyChange(String str, Object obj, Object obj1){
		// Compares references, not contents: equal but distinct strings still fire an event, while
		// the same reference or null to null fires none.
		if((this._persistence_listener!=null)&&(obj!=obj1))
			this._persistence_listener.propertyChange(new PropertyChangeEvent(this, str, obj, obj1));
	}

	public Session _persistence_getSession(){
		return this._persistence_session;
	}

	public void _persistence_setSession(Session session){
		this._persistence_session=session;
	}

	public FetchGroup _persistence_getFetchGroup(){
		return this._persistence_fetchGroup;
	}

	public void _persistence_setFetchGroup(FetchGroup fetchGroup){
		this._persistence_fetchGroup=fetchGroup;
	}

	public boolean _persistence_shouldRefreshFetchGroup(){
		return this._persistence_shouldRefreshFetchGroup;
	}

	public void _persistence_setShouldRefreshFetchGroup(boolean shouldRefreshFetchGroup){
		this._persistence_shouldRefreshFetchGroup=shouldRefreshFetchGroup;
	}

	/**
	 * Does nothing, so the fetch group is only replaced through _persistence_setFetchGroup.
	 */
	public void _persistence_resetFetchGroup(){
		return ;
	}

	public boolean _persistence_isAttributeFetched(String attributeName){
		// A null fetch group means the whole object is loaded, so every attribute counts as
		// fetched.
		return (this._persistence_fetchGroup==null)||this._persistence_fetchGroup.containsAttribute(attributeName);
	}

	public void _persistence_checkFetched(String attributeName){
		// Loads the missing attributes of this object through its persistence context before the
		// caller reads the field.
		if(!this._persistence_isAttributeFetched(attributeName))
			JpaHelper.loadUnfetchedObject(this);
	}

	// throws any throwable without having to declare it
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T{
		// The cast is unchecked, so T is inferred as RuntimeException at the call site and the
		// original throwable is thrown unchanged; the return type lets callers write throw
		// rethrow(e) where a value or throw is required.
		throw (T)t;
	}

}
