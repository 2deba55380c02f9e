/*
 * Stand-in for the platform's desktop API: one dashboard tile. The access token and tenant id
 * only carry the caller to the thread that fills the tile; they are not sent back.
 */
package com.lc.ibps.common.desktop.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class Infobox {
	@JsonIgnore
	protected String accessToken;
	@JsonIgnore
	protected String tenantId;
	protected String icon;
	protected String color;
	protected String dataContent;
	protected String url;
	protected String alias;
	protected String dataText;
	protected String message;
	protected String statData;
	protected int statType;
	protected int statStatus;

	public Infobox(String accessToken, String tenantId) {
		this.accessToken = accessToken;
		this.tenantId = tenantId;
	}

	public Infobox(String icon, String color, String dataContent, String url, String alias, String dataText) {
		this(null, null, icon, color, dataContent, url, alias, dataText);
	}

	public Infobox(String accessToken, String tenantId, String icon, String color, String dataContent, String url, String alias,
			String dataText) {
		this(accessToken, tenantId);
		this.icon = icon;
		this.color = color;
		this.dataContent = dataContent;
		this.url = url;
		this.alias = alias;
		this.dataText = dataText;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setDataContent(String dataContent) {
		this.dataContent = dataContent;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDataText() {
		return dataText;
	}

	public void setDataText(String dataText) {
		this.dataText = dataText;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setStatData(String statData) {
		this.statData = statData;
	}

	public void setStatType(int statType) {
		this.statType = statType;
	}

	public void setStatStatus(int statStatus) {
		this.statStatus = statStatus;
	}
}
