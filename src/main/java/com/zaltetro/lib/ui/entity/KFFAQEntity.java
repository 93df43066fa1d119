package com.zaltetro.lib.ui.entity;

/**
 * One question and its answer in a FAQ section, from a FAQ_SECTION_ITEMS_RECEIVED broadcast.
 */
public class KFFAQEntity {

	private String question;
	private String answer;

	/**
	 * Null values become empty strings: FAQExpandableAdapter calls toString on both.
	 */
	public KFFAQEntity(String question, String answer) {
		this.question = question == null ? "" : question;
		this.answer = answer == null ? "" : answer;
	}

	public String getQuestion() {
		return question;
	}

	public String getAnswer() {
		return answer;
	}
}
