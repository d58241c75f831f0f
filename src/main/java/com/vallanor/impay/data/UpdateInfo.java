package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A newer client version: what it brings, where to fetch it, and whether it must be taken.
 */
public class UpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String version;
	private String mustUpdate;
	private String updateContent;
	private String updateUrl;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(String mustUpdate) {
		this.mustUpdate = mustUpdate;
	}

	public String getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(String updateContent) {
		this.updateContent = updateContent;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
}
