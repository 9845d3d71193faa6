package com.valsario.base;

import java.util.List;

public interface ISearcher {
	/**
	 * A plain mutable holder; the caller fills the fields one by one.
	 */
	public static class SearchParam {
		public String query;
		public String extension;
		public String category;
	}

	public List<SearchItem> search(SearchParam param, int start);
}
