/*
 * Pulls the text of the Dsc element under GameDescriptionResponse out of an XML feed and returns
 * it as a string.
 */
package com.prilato.android.gamecenter.model;

import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

public class GameDescriptionParser extends BaseParser {

	static final String DESCRIPTIONRESPONSE = "GameDescriptionResponse";
	static final String DESC = "Dsc";
	/**
	 * Stays empty when no Dsc is found; it is a field so the anonymous listener can assign it, and
	 * a later parse keeps the prior value until a Dsc is seen.
	 */
	String description = "";
	
	public GameDescriptionParser(String feedUrl) {
		super(feedUrl);
	}

	public String parse() {
		RootElement root = new RootElement(DESCRIPTIONRESPONSE);
		root.getChild(DESC).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				description = body;
			}
		});
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return description;
	}
}
