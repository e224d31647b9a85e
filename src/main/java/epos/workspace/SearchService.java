/*
 * Declares a text search that returns matches of type T, each paired with its float score in a
 * SearchResult.
 */
package epos.workspace;

import java.util.List;

public interface SearchService <T>{


	public List<SearchResult<T>> search(final String query);

	
	
	
	
	public static class SearchResult <T>{
		private final T hit;
		private float score;

		public SearchResult(T hit, final float score){
			this.hit  = hit;
			this.score= score;
		}


		/**
		 * @return the hit
		 */
		public T getHit() {
			return hit;
		}

		/**
		 * @return the score
		 */
		public float getScore() {
			return score;
		}
	}
	
}
