package com.prilato.android.gamecenter.model.entities;

/**
 * One achievement of a game (GetCheatAchievements) with the points it is worth.
 */
public class GameCheatAchievement {
	private String title = "";
	private String description = "";
	private int points = 0;

	public GameCheatAchievement copy() {
		GameCheatAchievement item = new GameCheatAchievement();
		item.title = title;
		item.description = description;
		item.points = points;
		return item;
	}

	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value.trim(); }
	public int getPoints() { return points; }
	public void setPoints(int value) { points = value; }
}
