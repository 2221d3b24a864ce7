package com.prilato.android.gamecenter.model.entities;

/**
 * One unlockable of a game (GetCheatUnlockables).
 */
public class GameCheatUnlockable {
	private String title = "";
	private String description = "";

	public GameCheatUnlockable copy() {
		GameCheatUnlockable item = new GameCheatUnlockable();
		item.title = title;
		item.description = description;
		return item;
	}

	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value.trim(); }
}
