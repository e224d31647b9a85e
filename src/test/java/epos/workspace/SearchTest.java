/*
 * Starts a manager with search enabled, persists two files with different names, and checks that a
 * word from one name finds only that file, with a positive score. A query of one blank gives no
 * hits, and once the file is removed the same word finds nothing, so removals reach the index.
 */
package epos.workspace;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import epos.workspace.SearchService.SearchResult;

public class SearchTest {

	@Test
	@SuppressWarnings("unchecked")
	public void persistedEntityIsFoundByNameUntilRemoved() throws Exception {
		JPAWorkspaceManager manager = Host.jpa(true, false);
		try {
			Workspace ws = manager.getWorkspace();
			SearchService<BaseEntity> search = manager.getSearchService();
			SimpleFile a = ws.persist(asList(new SimpleFile("quarterly budget review"))).get(0);
			ws.persist(asList(new SimpleFile("holiday plans")));

			List<SearchResult<BaseEntity>> hits = search.search("budget");
			assertEquals(1, hits.size());
			assertEquals(a, hits.get(0).getHit());
			assertTrue(hits.get(0).getScore() > 0);
			// A query of a single space gives an empty result, not an exception.
			assertTrue(search.search(" ").isEmpty());

			ws.remove(asList(a));
			// The removal reaches the index, so the earlier hit is gone.
			assertTrue(search.search("budget").isEmpty());
		} finally {
			manager.shutdown();
		}
	}
}
