/*
 * Turns a SpecificationGroupsResponse stream into a list of GameSpecification entries, one for
 * each SpcGrps/SpcGrp element. Text listeners for Ttl and Dsc fill a shared scratch object. The
 * SpcGrp end listener appends copy() of that object and clears both fields. Entries come back in
 * document order, and any parse failure is rethrown as RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameSpecification;

import java.util.ArrayList;

public class GameSpecsParser extends BaseParser {

	static final String SPECSRESPONSE = "SpecificationGroupsResponse";
	static final String SPECGROUPS = "SpcGrps";
	static final String SPECGROUP = "SpcGrp";
	static final String TITLE = "Ttl";
	static final String DESCRIPTION = "Dsc";

	public GameSpecsParser(String feedUrl) {
		super(feedUrl);
	}

	public ArrayList<GameSpecification> parse() {
		// Reused for every SpcGrp and cleared after each one is stored, so a missing Ttl or Dsc
		// stays empty.
		final GameSpecification currentSpec = new GameSpecification();
		final ArrayList<GameSpecification> specs = new ArrayList<GameSpecification>();

		RootElement root = new RootElement(SPECSRESPONSE);
		Element specGroups = root.getChild(SPECGROUPS);
		Element spec = specGroups.getChild(SPECGROUP);

		spec.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// The Ttl and Dsc listeners are on child elements, so they fire before this end
				// listener and both fields are already set when the copy is taken.
				specs.add(currentSpec.copy());
				currentSpec.setDescription("");
				currentSpec.setTitle("");
			}
		});

		spec.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentSpec.setDescription(body);
			}
		});
		spec.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentSpec.setTitle(body);
			}
		});

		try {

			// A well-formed document with no SpcGrp elements returns an empty list, not null.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return specs;
	}
}
