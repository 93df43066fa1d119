package com.zaltetro.lib.ui.entity;

/**
 * One FAQ section, from a FAQ_SECTION_RECEIVED broadcast (extras id and content).
 */
public class KFFAQSectionEntity {

	private String id;
	private String content;

	/**
	 * Null values become empty strings, so the getters never return null.
	 */
	public KFFAQSectionEntity(String id, String content) {
		this.id = id == null ? "" : id;
		this.content = content == null ? "" : content;
	}

	public String getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
