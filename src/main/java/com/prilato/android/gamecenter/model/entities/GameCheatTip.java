package com.prilato.android.gamecenter.model.entities;

/**
 * One tip or trick for a game (GetCheatTips).
 */
public class GameCheatTip {
	private String title = "";
	private String description = "";

	public GameCheatTip copy() {
		GameCheatTip item = new GameCheatTip();
		item.title = title;
		item.description = description;
		return item;
	}

	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value.trim(); }
}
