package epos.workspace;

import java.util.List;

/**
 * Each callback receives a list, so one call may cover several links.
 */
public interface LinkListener {

	/**
	 * Called every time a new Link has been created
	 * @param links
	 */
	public void linksCreated(final List<Link> links);
	
	
	/**
	 * Called every time a new Link has been deleted from the workspace
	 * @param removedLinks
	 */
	public void linksRemoved(final List<Link> removedLinks);
	
	
}
