/*
 * Turns a CheatTipsResponse XML feed into a list of GameCheatTip entries, one per Tp element under
 * Tps. parse registers SAX listeners on those element paths, then streams
 * BaseParser.getInputStream through Xml.parse once; Dsc and Ttl text fill one shared tip, and the
 * end of each Tp appends a copy of it to the result.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameCheatTip;

import java.util.ArrayList;

public class GameCheatTipParser extends BaseParser {

	static final String TIPSSRESPONSE = "CheatTipsResponse";
	static final String TIPS = "Tps";
	static final String TIP = "Tp";
	static final String DESCRIPTION = "Dsc";
	static final String TITLE = "Ttl";
	
	public GameCheatTipParser(String feedUrl) {
		super(feedUrl);
	}

	public ArrayList<GameCheatTip> parse() {
		// One instance serves every Tp and is cleared after each one is stored, so a missing Dsc
		// or Ttl stays empty.
		final GameCheatTip currentTip = new GameCheatTip();
		final ArrayList<GameCheatTip> tipsandtricks = new ArrayList<GameCheatTip>();
		RootElement root = new RootElement(TIPSSRESPONSE);
		Element tip = root.getChild(TIPS).getChild(TIP);
		tip.setEndElementListener(new EndElementListener() {
			public void end() {
				// Appends a copy because currentTip is reset and reused for the next Tp.
				tipsandtricks.add(currentTip.copy());
				currentTip.setDescription("");
				currentTip.setTitle("");
			}
		});
		tip.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentTip.setDescription(body);
			}
		});
		tip.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentTip.setTitle(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// Any I/O or parse failure surfaces unchecked, and no partial list is returned.
			throw new RuntimeException(e);
		}
		return tipsandtricks;
	}
}
