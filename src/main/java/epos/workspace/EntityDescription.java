package epos.workspace;

import javax.swing.Icon;

import org.java.plugin.registry.Extension;

/**
 * descriptor of an entity (simple entity or normal entity) that
 * is derived from plugins
 * 
 *
 */
public class EntityDescription {

	/**
	 * name of the entity
	 */
	private String name;
	
	/**
	 * icons
	 */
	private Icon icon;

	/**
	 * fully qualified classname
	 */
	private String className;
	
	public EntityDescription(Extension e) {
		// "class" is read without a null check, unlike icon and name, so every extension must
		// declare it.
		this.className = e.getParameter("class").rawValue();
		if (e.getParameter("icon")!= null) {
			icon = (Icon)e.get("icon", Icon.class);
		}
		// Name and icon stay null when the extension does not declare them.
		if (e.getParameter("name") != null) {
			this.name = e.getParameter("name").rawValue();
		}
	}
	
	public String getClassName() {
		return className;
	}

	public String getNodeName() {
		return name;
	}
	
	public Icon getIcon() {
		return icon;
	}
	
	@Override
	public String toString() {
		return "{Entity:" + name + " class:" + className + "}";
	}
}
