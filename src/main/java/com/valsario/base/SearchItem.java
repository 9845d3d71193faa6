package com.valsario.base;

/**
 * One file found by a searcher: its page address, id, name, size text and upload date text.
 */
public class SearchItem {
	/**
	 * Every field stays null until a searcher assigns it.
	 */
	public String mUrl;
	public String mId;
	public String mName;
	public String mSize;
	public String mUploadDate;
}
