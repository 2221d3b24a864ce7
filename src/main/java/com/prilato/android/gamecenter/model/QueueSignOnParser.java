/*
 * Reads a queue response from the feed URL into a GameQueueProfile by hanging android.sax
 * listeners on an element tree that mirrors the document. parse() builds that tree, then streams
 * the body through Xml.parse: a top-level field is set on the profile when its element's text
 * ends, and each Gm under LstGms or OutGms is built by the listeners that listenToGame registers.
 * The Game and image list being filled live in the currentGame and imageUrls fields, which a Gm or
 * Imgs start creates and its end hands on and clears, so an instance parses one document at a
 * time. Any exception during the fetch or the parse turns the result into null.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.GameQueueProfile;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * Parses the answer of the signed queue and account calls (SignOn, GetProfile, GetGameQueue,
 * AddGameQueue, RemoveGameQueue, UpdateGameQueue, MoveToTopGameQueue), which all share one
 * document:
 * <pre>
 * &lt;QueueResponse&gt;
 *   &lt;Scs&gt;true&lt;/Scs&gt;&lt;AthKy&gt;…&lt;/AthKy&gt;&lt;SsnKy&gt;…&lt;/SsnKy&gt;&lt;Sts&gt;1&lt;/Sts&gt;&lt;Vrs&gt;3&lt;/Vrs&gt;
 *   &lt;AlwQ&gt;false&lt;/AlwQ&gt;&lt;ShwAvl&gt;true&lt;/ShwAvl&gt;&lt;ShwKp&gt;false&lt;/ShwKp&gt;
 *   &lt;Msg&gt;&lt;Ttl/&gt;&lt;Dsc/&gt;&lt;/Msg&gt;
 *   &lt;Err&gt;&lt;Cd&gt;-1&lt;/Cd&gt;&lt;Ttl/&gt;&lt;Dsc/&gt;&lt;/Err&gt;
 *   &lt;LstGms&gt;&lt;Gm&gt;…&lt;/Gm&gt;&lt;/LstGms&gt;   (the queue, in order)
 *   &lt;OutGms&gt;&lt;Gm&gt;…&lt;/Gm&gt;&lt;/OutGms&gt;   (the games at home)
 * &lt;/QueueResponse&gt;
 * </pre>
 * A Gm has the children of a GetGames Gm (Id, Ttl, Plt, NoVd, Rld, Cat, Itrn, Pub, Esrb, Gnr,
 * RntAvl, Imgs/I). An error code of -1 means no error.
 */
public class QueueSignOnParser extends BaseParser {
	/**
	 * Element names as they appear in the response; TITLE and DESCRIPTION are reused under Msg,
	 * Err and Gm, and each use is resolved under its own parent element.
	 */
	static final String RESPONSE = "QueueResponse";
	static final String SUCCESS = "Scs";
	static final String AUTHENTICATEDKEY = "AthKy";
	static final String SESSIONKEY = "SsnKy";
	static final String STATUS = "Sts";
	static final String VERSION = "Vrs";
	static final String ALWAYSGAMEQUEUE = "AlwQ";
	static final String SHOWAVAILABLE = "ShwAvl";
	static final String SHOWKEEP = "ShwKp";
	static final String MESSAGE = "Msg";
	static final String ERROR = "Err";
	static final String CODE = "Cd";
	static final String TITLE = "Ttl";
	static final String DESCRIPTION = "Dsc";
	static final String LISTGAMES = "LstGms";
	static final String OUTGAMES = "OutGms";
	static final String GAME = "Gm";
	static final String PRODUCTID = "Id";
	static final String PLATFORM = "Plt";
	static final String NOVIDEO = "NoVd";
	static final String RELEASEDATE = "Rld";
	static final String CATEGORYID = "Cat";
	static final String RATING = "Itrn";
	static final String PUBLISHER = "Pub";
	static final String ESRB = "Esrb";
	static final String GENRE = "Gnr";
	static final String AVAIL = "RntAvl";
	static final String IMAGES = "Imgs";
	static final String IMAGE = "I";

	/**
	 * Non-null only between a Gm's start and end; every Gm child listener writes through it, so
	 * those children are only read inside an open Gm.
	 */
	private Game currentGame;
	/**
	 * The list for the Imgs element now open, created at its start and handed to currentGame at
	 * its end.
	 */
	private ArrayList<String> imageUrls;

	public QueueSignOnParser(String url) {
		super(url);
	}

	/**
	 * @return the profile, or null when the service could not be reached or answered something
	 *         else than a queue response
	 */
	public GameQueueProfile parse() {
		// Final locals so the anonymous listeners can capture them and fill them while the
		// document streams.
		final GameQueueProfile profile = new GameQueueProfile();
		final ArrayList<Game> listGames = new ArrayList<Game>();
		final ArrayList<Game> outGames = new ArrayList<Game>();
		RootElement root = new RootElement(RESPONSE);

		root.getChild(SUCCESS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Boolean.parseBoolean gives true only for "true" in any letter case, so empty or
				// other text reads as false.
				profile.setSuccess(Boolean.parseBoolean(body.trim()));
			}
		});
		root.getChild(AUTHENTICATEDKEY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Keys and text fields are stored as received, untrimmed; only numeric and boolean
				// values are trimmed before parsing.
				profile.setAuthenticateKey(body);
			}
		});
		root.getChild(SESSIONKEY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setSessionKey(body);
			}
		});
		root.getChild(STATUS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Integer.parseInt throws on empty or non-numeric text, e.g. an empty Sts element;
				// the exception leaves Xml.parse and parse() returns null.
				profile.setStatus(Integer.parseInt(body.trim()));
			}
		});
		root.getChild(VERSION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setVersion(Integer.parseInt(body.trim()));
			}
		});
		root.getChild(ALWAYSGAMEQUEUE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setAlwaysGameQueue(Boolean.parseBoolean(body.trim()));
			}
		});
		root.getChild(SHOWAVAILABLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setShowAvailable(Boolean.parseBoolean(body.trim()));
			}
		});
		root.getChild(SHOWKEEP).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setShowKeep(Boolean.parseBoolean(body.trim()));
			}
		});

		// Msg and Err each get their own Ttl and Dsc children, so a Ttl under Msg never sets the
		// error title.
		Element message = root.getChild(MESSAGE);
		message.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setMessageTitle(body);
			}
		});
		message.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setMessageDescription(body);
			}
		});

		Element error = root.getChild(ERROR);
		error.getChild(CODE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setErrorCode(Integer.parseInt(body.trim()));
			}
		});
		error.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setErrorTitle(body);
			}
		});
		error.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				profile.setErrorDescription(body);
			}
		});

		Element list = root.getChild(LISTGAMES);
		// The games list reaches the profile only when LstGms closes; a response without that
		// element never calls setListGames.
		list.setEndElementListener(new EndElementListener() {
			public void end() {
				profile.setListGames(listGames);
			}
		});
		// Both lists share the same Gm listeners; only the list each finished Game is appended to
		// differs, and document order is kept.
		listenToGame(list.getChild(GAME), listGames);
		Element out = root.getChild(OUTGAMES);
		out.setEndElementListener(new EndElementListener() {
			public void end() {
				profile.setOutGames(outGames);
			}
		});
		listenToGame(out.getChild(GAME), outGames);

		try {
			// Opens the connection and reads it here, so the call blocks on network I/O until the
			// whole document has been parsed.
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			Log.w("QueueSignOnParser", "queue call failed: " + feedUrl, e);
			// A partly filled profile is dropped: any failure, whether from the connection or from
			// a listener, gives null rather than incomplete data.
			return null;
		}
		return profile;
	}

	/**
	 * Registers on a Gm element the listeners that build one Game from its children and append it
	 * to games when the Gm closes.
	 */
	private void listenToGame(Element game, final ArrayList<Game> games) {
		game.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A fresh Game per Gm, so fields from one game never carry into the next.
				currentGame = new Game();
			}
		});
		game.setEndElementListener(new EndElementListener() {
			public void end() {
				games.add(currentGame);
				// Cleared after adding so a stray Gm child outside an open Gm fails instead of
				// overwriting the last game.
				currentGame = null;
			}
		});
		game.getChild(PRODUCTID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Id must be an integer; bad text aborts the whole parse, unlike the rating below.
				currentGame.setProductId(Integer.parseInt(body.trim()));
			}
		});
		game.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setTitle(body);
			}
		});
		game.getChild(PLATFORM).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setPlatform(body);
			}
		});
		game.getChild(NOVIDEO).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setHasNoVideo(Boolean.parseBoolean(body.trim()));
			}
		});
		game.getChild(RELEASEDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setReleaseDate(body);
			}
		});
		game.getChild(CATEGORYID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Cat is parsed like Id: non-numeric text makes parse() return null.
				currentGame.setCategoryId(Integer.parseInt(body.trim()));
			}
		});
		game.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					// Parsed as a float, e.g. "4.5" gives 4.5f.
					currentGame.setRating(Float.parseFloat(body.trim()));
				} catch (NumberFormatException e) {
					// Text such as "" or "N/A" stores -1 instead of failing the whole response.
					currentGame.setRating(-1);
				}
			}
		});
		game.getChild(PUBLISHER).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setPublisher(body);
			}
		});
		game.getChild(ESRB).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setEsrb(body);
			}
		});
		game.getChild(GENRE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setGenre(body);
			}
		});
		game.getChild(AVAIL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				currentGame.setAvailability(body);
			}
		});
		Element imgs = game.getChild(IMAGES);
		imgs.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// A new list per Imgs, so each game gets only its own URLs; a Gm without Imgs
				// never calls setImageUrls.
				imageUrls = new ArrayList<String>();
			}
		});
		imgs.setEndElementListener(new EndElementListener() {
			public void end() {
				// The list is handed to the game as is, then the field is cleared for the next
				// Imgs.
				currentGame.setImageUrls(imageUrls);
				imageUrls = null;
			}
		});
		imgs.getChild(IMAGE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				imageUrls.add(body.trim());
			}
		});
	}
}
