/*
 * Reads a GameRecommendationsResponse XML feed into a list of Game entries, one per Gm inside Gms.
 * Listeners fill currentGame while a Gm is open. When the Gm closes, a copy goes into the result
 * and a new Game replaces currentGame. Along the way, the first game seen with category 2 and the
 * first with category 3 are flagged as first of their category, using the two found-flags kept on
 * the instance.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Game;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GameRecommendationsParser extends BaseParser {

	static final String GAMESRESPONSE = "GameRecommendationsResponse";
	static final String GAMES = "Gms";
	static final String GAME = "Gm";
	static final String TITLE = "Ttl";
	static final String PLATFORM = "Plt";
	static final String RELEASEDATE = "Rld";
	static final String CATEGORYID = "Cat";
	static final String PRODUCTID = "Id";
	static final String RATING = "Itrn";
	static final String PUBLISHER = "Pub";
	static final String ESRB = "Esrb";
	static final String GENRE = "Gnr";
	static final String AVAIL = "RntAvl";
	static final String NOVIDEO = "NoVd";
	static final String IMAGES = "Imgs";
	static final String IMAGE = "I";
	

	/**
	 * Not reset by parse, so on a second parse with the same instance, no game of an already seen
	 * category gets flagged.
	 */
	boolean NewReleasesFound,ComingSoonFound;
	Game currentGame;
	ArrayList<String> imageUrls;
	int firstOfCategory;
	public GameRecommendationsParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Game> parse() {
		// Created here as well as after each Gm, so the listeners always have a target.
		currentGame = new Game();
		RootElement root = new RootElement(GAMESRESPONSE);
		final List<Game> games = new ArrayList<Game>();
		
		Element item = root.getChild(GAMES).getChild(GAME);
		Element imagesChannel = item.getChild(IMAGES);
		Element imageUrl = imagesChannel.getChild(IMAGE);

		item.setEndElementListener(new EndElementListener() {
			public void end() {
				// Replacing the object instead of clearing its fields means nothing from one Gm,
				// such as a first-of-category flag or an image list, leaks into the next.
				games.add(currentGame.copy());
				currentGame = new Game();
			}
		});
		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setTitle(body);
			}
		});
		item.getChild(PLATFORM).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setPlatform(body);
			}
		});
		item.getChild(NOVIDEO).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setHasNoVideo(Boolean.parseBoolean(body));
			}
		});
		item.getChild(RELEASEDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setReleaseDate(body);
			}
		});
		item.getChild(CATEGORYID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// A non-numeric Cat throws and aborts the parse through the catch below.
				currentGame.setCategoryId(Integer.parseInt(body));
				// Example: Cat values 1, 2, 2, 3, 3 flag only the second and fourth games, since
				// each flag flips on its first match; other categories are never flagged.
				if(currentGame.getCategoryId() == 2 && !NewReleasesFound){
					NewReleasesFound = true;
					currentGame.setIsFirstOfCategory(true);
				}
				if(currentGame.getCategoryId() == 3 && !ComingSoonFound){
					ComingSoonFound = true;
					currentGame.setIsFirstOfCategory(true);
				}
			}
		});
		item.getChild(PRODUCTID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setProductId(Integer.parseInt(body));
			}
		});
		// Here the rating is the Itrn text itself, not an Rtn nested in it; unreadable text stores
		// -1.
		item.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					currentGame.setRating(Float.parseFloat(body));
				} catch (Exception e) {
					currentGame.setRating(-1);
				}
			}
		});
		item.getChild(PUBLISHER).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setPublisher(body);
			}
		});
		item.getChild(ESRB).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setEsrb(body);
			}
		});
		item.getChild(GENRE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setGenre(body);
			}
		});
		item.getChild(AVAIL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setAvailability(body);
			}
		});
		imagesChannel.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A new list for each Imgs keeps each game's image URLs separate.
				imageUrls = new ArrayList<String>();
			}
		});
		imagesChannel.setEndElementListener(new EndElementListener() {
			public void end() {
				currentGame.setImageUrls(imageUrls);
				imageUrls = null;
			}
		});
		imageUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				imageUrls.add(body);
			}
		});
		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Empty when no Gm is matched; games appear in feed order.
		return games;
	}
	
}
