/*
 * Parses a GameControlsResponse XML feed into one GameControls object: the Stl text becomes its
 * style, and the text of Cdt nested in Istc becomes its body.
 */
package com.prilato.android.gamecenter.model;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameControls;

public class GameControlsParser extends BaseParser {

	static final String GAMECONTROLSRESPONSE = "GameControlsResponse";
	static final String STYLE = "Stl";
	static final String ISTC = "Istc";
	static final String CDATA = "Cdt";
	
		
	public GameControlsParser(String feedUrl) {
		super(feedUrl);
	}

	public GameControls parse() {
		// When Stl or Istc/Cdt is absent, that field keeps whatever GameControls holds by default;
		// a repeated element overwrites the earlier value.
		final GameControls gameControls = new GameControls();
		RootElement root = new RootElement(GAMECONTROLSRESPONSE);
		root.getChild(STYLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				gameControls.setStyle(body);
			}
		});
		root.getChild(ISTC).getChild(CDATA).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				gameControls.setBody(body);
			}
		});
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return gameControls;
	}
}
