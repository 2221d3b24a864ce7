package com.prilato.android.gamecenter.model.entities;

/**
 * The controls page of a game (GameControls): a style sheet and the HTML body.
 */
public class GameControls {
	private String style = "";
	private String body = "";

	public String getStyle() { return style; }
	public void setStyle(String value) { style = value; }
	public String getBody() { return body; }
	public void setBody(String value) { body = value; }
}
