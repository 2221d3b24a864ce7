/*
 * Reads a CheatUnlockablesResponse XML feed into a list of GameCheatUnlockable entries, one per
 * Unlk inside Unlks. Listeners registered before parsing write Dsc and Ttl text into a single
 * reused object, and the end of each Unlk stores a copy of it. Parsing runs once over
 * BaseParser.getInputStream in UTF-8.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameCheatUnlockable;

import java.util.ArrayList;

public class GameCheatUnlockableParser extends BaseParser {

	static final String UNLOCKABLESRESPONSE = "CheatUnlockablesResponse";
	static final String UNLOCKABLES = "Unlks";
	static final String UNLOCKABLE = "Unlk";
	static final String DESCRIPTION = "Dsc";
	static final String TITLE = "Ttl";
	
	public GameCheatUnlockableParser(String feedUrl) {
		super(feedUrl);
	}

	public ArrayList<GameCheatUnlockable> parse() {
		// Shared by every Unlk and cleared after each one is stored, so a missing Dsc or Ttl
		// stays empty.
		final GameCheatUnlockable currentUnlockable = new GameCheatUnlockable();
		final ArrayList<GameCheatUnlockable> unlockables = new ArrayList<GameCheatUnlockable>();
		RootElement root = new RootElement(UNLOCKABLESRESPONSE);
		Element unlockable = root.getChild(UNLOCKABLES).getChild(UNLOCKABLE);
		unlockable.setEndElementListener(new EndElementListener() {
			public void end() {
				// A copy is stored because currentUnlockable is cleared and filled again for the
				// next Unlk; a Dsc or Ttl outside an Unlk is not matched at all.
				unlockables.add(currentUnlockable.copy());
				currentUnlockable.setDescription("");
				currentUnlockable.setTitle("");
			}
		});
		unlockable.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentUnlockable.setDescription(body);
			}
		});
		unlockable.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentUnlockable.setTitle(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// Failures are rethrown unchecked, so the caller never sees the entries parsed before
			// the error.
			throw new RuntimeException(e);
		}
		return unlockables;
	}
}
