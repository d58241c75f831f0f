package com.vallanor.impay.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A newer client version: what it brings, where to fetch it, and whether it must be taken.
 */
public class UpdateInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String version;
	/**
	 * True only where the reply's mustUpdate was "1"; any other value, or none, gives false.
	 */
	private boolean mustUpdate;
	/**
	 * UpdateResponse always sets a list here, empty where the reply has no lines.
	 */
	private ArrayList<String> updateContent;
	private String updateUrl;

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean getMustUpdate() {
		return mustUpdate;
	}

	public void setMustUpdate(boolean mustUpdate) {
		this.mustUpdate = mustUpdate;
	}

	public ArrayList<String> getUpdateContent() {
		return updateContent;
	}

	public void setUpdateContent(ArrayList<String> updateContent) {
		this.updateContent = updateContent;
	}

	public String getUpdateUrl() {
		return updateUrl;
	}

	public void setUpdateUrl(String updateUrl) {
		this.updateUrl = updateUrl;
	}
}
