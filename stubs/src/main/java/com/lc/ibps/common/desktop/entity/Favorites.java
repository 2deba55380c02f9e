/*
 * Stand-in for the platform's desktop API: one block of a user's favourites (key, url, data).
 */
package com.lc.ibps.common.desktop.entity;

public class Favorites {
	protected String key;
	protected String url;
	protected Object data;

	public void setKey(String key) {
		this.key = key;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setData(Object data) {
		this.data = data;
	}
}
