package com.prilato.android.gamecenter.model.entities;

/**
 * One specification group of a game (GetGameSpecification): a title and its text.
 */
public class GameSpecification {
	private String title = "";
	private String description = "";

	public GameSpecification copy() {
		GameSpecification item = new GameSpecification();
		item.title = title;
		item.description = description;
		return item;
	}

	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value.trim(); }
}
