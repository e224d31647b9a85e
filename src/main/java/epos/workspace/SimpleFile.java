/*
 * Persists a workspace file that adds a free-text description to what WorkspaceFile holds. It is
 * registered with the plugin framework as a File extension named SimpleFile and marked searchable
 * for Compass. The description accessors go through a _persistence_ pair that runs the inherited
 * fetch check before reading and the inherited change notifier before writing.
 */
package epos.workspace;

import javax.persistence.Entity;

import org.compass.annotations.Searchable;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.java.plugin.extension.annotations.Extension;
import org.java.plugin.extension.annotations.Parameter;

@Entity
@Searchable
@Extension(value = "EposCore@File", parameter = @Parameter(id = "name", value = "SimpleFile"))
public class SimpleFile extends WorkspaceFile implements PersistenceWeaved, PersistenceWeavedFetchGroups,
PersistenceWeavedChangeTracking {
	private static final long serialVersionUID = 1910363873897731402L;


private String description;
	
	public SimpleFile() {
		
	}
	
	/**
	 * Copies only the name. The description and all persistence state stay at their defaults.
	 */
	private SimpleFile(final SimpleFile anotherFile){
		this();
		setName(anotherFile.getName());
	}
	
	
	public SimpleFile(final String fileName){
		this();
		setName(fileName);
	}
	
	
	/**
	 * Builds a new instance through the copy constructor instead of Object.clone, so a clone
	 * carries just the name and has no id.
	 */
	@Override
	public Object clone() {
		return new SimpleFile(this);
	}

	public void setDescription(String description) {
		this._persistence_setdescription(description);
	}

	public String getDescription() {

		return this._persistence_getdescription();
	}

	

//<-----------------------------------  EclipseLink weaving support ---------------------->	
	public Object _persistence_post_clone()	{
        this._persistence_setPropertyChangeListener(null);
        this._persistence_setFetchGroup(null);
        this._persistence_setSession(null);
        this._persistence_setPKVector(null);
        this._persistence_setId(null);
        this._persistence_setCacheKey(null);
        return this;
    }

	public String _persistence_getdescription() {
		this._persistence_checkFetched("description");
		return description;
	}

	public void _persistence_setdescription(String x) {
		// Reads through the getter first so an unfetched description is loaded before it is
		// reported as the old value.
		this._persistence_getdescription();
		this._persistence_propertyChange("description", this.description, x);
		this.description = x;
	}


}
