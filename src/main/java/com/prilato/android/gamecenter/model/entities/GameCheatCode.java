package com.prilato.android.gamecenter.model.entities;

import java.util.ArrayList;

/**
 * One cheat code of a game (GetCheatCodes) with its code/effect pairs.
 */
public class GameCheatCode {
	private String title = "";
	private String description = "";
	private ArrayList<GameCheatCodeEffect> codeEffects = new ArrayList<GameCheatCodeEffect>();

	public GameCheatCode copy() {
		GameCheatCode item = new GameCheatCode();
		item.title = title;
		item.description = description;
		item.codeEffects = codeEffects;
		return item;
	}

	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value.trim(); }
	public ArrayList<GameCheatCodeEffect> getCodeEffects() { return codeEffects; }
	public void setCodeEffects(ArrayList<GameCheatCodeEffect> value) { codeEffects = value; }
}
