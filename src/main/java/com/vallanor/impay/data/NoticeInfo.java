package com.vallanor.impay.data;

import java.io.Serializable;

/**
 * A notice or instruction text, found by its code.
 */
public class NoticeInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private String code;
	private String title;
	private String content;
	/**
	 * 1 marks a new notice as NoticeResponse reads it; a reply without a tag leaves 0.
	 */
	private int tag;
	/**
	 * Kept as the reply's text, not parsed to a date.
	 */
	private String releaseTime;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getTag() {
		return tag;
	}

	public void setTag(int tag) {
		this.tag = tag;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}
}
