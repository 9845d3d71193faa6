package com.valsario.web;

import com.valsario.util.HtmlUtils;
import com.valsario.util.HttpHeaderReader;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ForSharedWebService {
	private static final String LOGIN_URL = "https://www.4shared.com/account/home.jsp";
	private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.3; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/30.0.1599.101 Safari/537.36";
	private static final String USER_AGENT_ANDROID_KITKAT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36";

	private static List<String> LOGIN_COOKIE;

	public static String getDownloadLink(String id, String password, String downloadUrl) throws IOException {
		login(id, password);

		Connection loginConnect = Jsoup.connect(LOGIN_URL + "?login=" + URLEncoder.encode(id, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")).userAgent(USER_AGENT);
		Connection.Response loginResponse = loginConnect.execute();
		loginConnect.get();

		String url = downloadUrl.replace("/mp3/", "/get/");
		Connection connection = Jsoup.connect(url).userAgent(USER_AGENT).cookies(loginResponse.cookies()).cookie("WWW_JSESSIONID", loginResponse.cookie("JSESSIONID"));

		connection.get();

		return "";
	}

	public static String getPreviewLink(String songUrl) throws IOException {
		String result = "";

		Elements itElement = Jsoup.connect(songUrl).userAgent(USER_AGENT_ANDROID_KITKAT).execute().parse().getElementsByAttributeValue("class", "jsD1PreviewUrl");
		// A page without a preview gives the empty link.
		if (!itElement.isEmpty()) {
			Element el = itElement.get(0);
			result = el.attr("value");
		}

		return result;
	}

	public static void login(String id, String password) throws IOException {
		HttpsURLConnection httpsURLConnection = (HttpsURLConnection) new URL(LOGIN_URL + "?" + "login=" + URLEncoder.encode(id, "utf-8") + "&password=" + URLEncoder.encode(password, "utf-8")).openConnection();
		httpsURLConnection.setRequestProperty("User-Agent", USER_AGENT);
		HtmlUtils.GetStringFromInputStream(httpsURLConnection.getInputStream());

		final HttpHeaderReader httpHeaderReader = new HttpHeaderReader(httpsURLConnection.getHeaderFields());
		LOGIN_COOKIE = httpHeaderReader.getCookies();
	}

	public static void search(final String keyword, final int page) throws IOException {
		SearchURLBuilder builder = new SearchURLBuilder();
		builder.setCategory(SearchURLBuilder.CATEGORY_MUSIC);
		builder.setPage(page);
		builder.setKeyword(keyword);
		HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(builder.build()).openConnection();
		urlConnection.setRequestProperty("User-Agent", USER_AGENT_ANDROID_KITKAT);
		HtmlUtils.GetStringFromInputStream(urlConnection.getInputStream());
	}

	private static class SearchURLBuilder {
		public static final String CATEGORY_NONE = "";
		public static final String CATEGORY_MUSIC = "music";
		public static final String CATEGORY_PHOTO = "photo";
		public static final String CATEGORY_VIDEO = "video";
		public static final String CATEGORY_WEB = "web";
		public static final String CATEGORY_ARCHIVE = "archive";
		public static final String CATEGORY_OFFICE = "books_office";
		public static final String CATEGORY_PROGRAM = "program";
		public static final String CATEGORY_APP = "apps";

		private static final String SEARCH_BASE_URL = "https://search.4shared.com/q/";

		private String mCategory;
		private String mKeyword;
		private int mPage;

		public SearchURLBuilder() {
			mCategory = CATEGORY_NONE;
			mKeyword = "";
			mPage = 1;
		}

		public SearchURLBuilder setCategory(String category) {
			this.mCategory = category;
			return this;
		}

		public SearchURLBuilder setKeyword(String keyword) {
			this.mKeyword = keyword;
			return this;
		}

		public SearchURLBuilder setPage(int page) {
			this.mPage = page;
			return this;
		}

		public String build() {
			String url = "";

			if (mCategory.equals(CATEGORY_NONE)) {
				url = SEARCH_BASE_URL + "CCAD";
			} else {
				url = SEARCH_BASE_URL + "CCQD";
			}

			url += "/" + mPage;

			if (!mCategory.equals(CATEGORY_NONE)) {
				url += "/" + mCategory;
			}

			try {
				url += "/" + URLEncoder.encode(mKeyword, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			return url;
		}
	}
}
