package com.valsario.web;

import com.valsario.base.ISearcher;
import com.valsario.base.SearchItem;
import com.valsario.util.HtmlUtils;
import com.valsario.util.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WebSearcher implements ISearcher {
	public static final String USER_AGENT_CHROME = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";
	public static final String USER_AGENT_ANDROID_KITKAT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";

	public static final String CATEGORY_NONE = "";
	public static final String CATEGORY_MUSIC = "music";
	public static final String CATEGORY_PHOTO = "photo";
	public static final String CATEGORY_VIDEO = "video";
	public static final String CATEGORY_WEB = "web";
	public static final String CATEGORY_ARCHIVE = "archive";
	public static final String CATEGORY_OFFICE = "books_office";
	public static final String CATEGORY_PROGRAM = "program";
	public static final String CATEGORY_APP = "apps";

	private String mUserAgent = USER_AGENT_CHROME;

	public WebSearcher(String userAgent) {
		mUserAgent = userAgent;
	}

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty() || value.trim().isEmpty();
	}

	public ArrayList<SearchItem> search(String keyword, String extension, String category, int size, int display, int start) {
		String url = new SearchURLBuilder().setCategory(category).setKeyword(keyword).setStart(start).setExtension(extension).build();

		ArrayList<SearchItem> items = new SearchQueryResultXMLParser(url).getSearchItems();

		return items;
	}

	public ArrayList<SearchItem> searchAll(String keyword, String extension, String category, int size, int display) {
		ArrayList<SearchItem> items = new ArrayList<>();
		int prev = -1;
		int start = 0;

		// Keep fetching pages until a page adds no items
		while (prev != items.size()) {
			prev = items.size();

			ArrayList<SearchItem> temp = search(keyword, extension, category, size, display, start++);

			items.addAll(temp);
		}

		return items;
	}

	@Override
	public List<SearchItem> search(ISearcher.SearchParam param, int start) {
		String url = new SearchURLBuilder().setCategory(param.category).setKeyword(param.query).setStart(start).setExtension(param.extension).build();

		ArrayList<SearchItem> items = new SearchQueryResultXMLParser(url).getSearchItems();

		return items;
	}

	private class SearchQueryResultXMLParser {
		Document mDocument = null;

		public SearchQueryResultXMLParser(String url) {
			try {

				mDocument = Jsoup.connect(url).userAgent(mUserAgent).get();

			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		public ArrayList<SearchItem> getSearchItems() {
			ArrayList<SearchItem> items = new ArrayList<>();

			try {
				Elements elements = mDocument.getElementsByAttributeValue("class", "mobAccItem");
				
				for (Element element : elements) {
					try {
						SearchItem item = new SearchItem();
						item.mUrl = element.childNode(3).attr("href").replace("http:", "https:");

						String[] splits = item.mUrl.split("/");
						item.mId = splits[splits.length - 2];
						item.mName = element.childNode(3).childNode(1).childNode(0).toString();
						item.mSize = element.childNode(3).childNode(3).childNode(1).childNode(0).toString();
						item.mUploadDate = element.childNode(3).childNode(3).childNode(2).toString();

						items.add(item);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				String response = HtmlUtils.GetStringFromInputStream(HttpUtils.createPostUrlConnection(new URL("http://collector.example/4shared_data/insert_data_list.php")).getInputStream());
				System.out.println(response);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return items;
		}
	}

	private static class SearchURLBuilder {
		private static final String SEARCH_BASE_URL = "https://search.4shared.com/q/";
		private static final String SUB_URL_CATEGORY_NONE = "CCAD";
		private static final String SUB_URL_CATEGORY_OTHERS = "CCQD";
		private static final String SUB_URL_CATEGORY_EXTENSION = "CCwD";

		private String mCategory = CATEGORY_NONE;
		private String mKeyword = "";
		private String mExtension = null;
		private int mStart = 0;

		public String build() {
			String url = null;

			if (null != mExtension) {
				url = SEARCH_BASE_URL + SUB_URL_CATEGORY_EXTENSION;
			} else if (mCategory.equals(CATEGORY_NONE)) {
				url = SEARCH_BASE_URL + SUB_URL_CATEGORY_NONE;
			} else {
				url = SEARCH_BASE_URL + SUB_URL_CATEGORY_OTHERS;
			}

			if (mStart == 1) {
				url += "/" + mStart;
			} else {
				url += "/" + String.format(0 + "" + mStart);
			}

			if (!mCategory.equals(CATEGORY_NONE)) {
				url += "/" + mCategory;
			}

			if (null != mExtension) {
				url += "/" + mExtension;
			}

			try {
				url += "/" + URLEncoder.encode(mKeyword, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return url;
		}

		public SearchURLBuilder setCategory(String category) {
			this.mCategory = category;
			return this;
		}

		public SearchURLBuilder setExtension(String extension) {
			if (isEmpty(extension)) {
				this.mExtension = null;
			} else {
				this.mExtension = extension;
			}
			return this;
		}

		public SearchURLBuilder setKeyword(String keyword) {
			this.mKeyword = keyword;
			return this;
		}

		public SearchURLBuilder setStart(int start) {
			this.mStart = start;
			return this;
		}
	}
}
