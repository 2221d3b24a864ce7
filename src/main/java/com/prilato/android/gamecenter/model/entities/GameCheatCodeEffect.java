package com.prilato.android.gamecenter.model.entities;

/**
 * One code/effect pair of a cheat code: what to enter and what it does.
 */
public class GameCheatCodeEffect {
	private String code = "";
	private String effect = "";

	public String getCode() { return code; }
	public void setCode(String value) { code = value.trim(); }
	public String getEffect() { return effect; }
	public void setEffect(String value) { effect = value.trim(); }
}
