package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Game;
import com.prilato.android.gamecenter.model.entities.Review;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class GameDetailParser extends BaseParser {

	static final String GAMERESPONSE = "GameResponse";
	static final String GAME = "Gm";
	static final String TITLE = "Ttl";
	static final String PLATFORM = "Plt";
	static final String RELEASEDATE = "Rld";
	static final String PRODUCTID = "Id";
	static final String RATING = "Rtn";
	static final String DESCRIPTION = "Dsc";
	static final String VIDEO = "VdU";
	static final String PUBLISHER = "Pub";
	static final String ESRB = "Esrb";
	static final String GENRE = "Gnr";
	static final String AVAIL = "RntAvl";
	static final String TOTALRATING = "TtlRtn";
	static final String NOVIDEO = "NoVd";
	static final String NOSPECS = "NoSpc";
	static final String NORECS = "NoRcmd";
	static final String NOCHEATS = "NoCht";
	static final String NOCONTROLS = "NoCnt";
	static final String IRATING = "Itrn";
	static final String IMAGES = "Imgs";
	static final String IMAGE = "I";

	static final String REVIEW = "Rvw";
	static final String REVIEWS = "Rvws";
	static final String MOSTHELPFUL = "MstHlp";
	static final String CRITIC = "Crt";
	static final String RECENT = "Rct";

	static final String BODY = "Bdy";
	static final String BY = "By";
	/**
	 * Same tag as PRODUCTID, just as REVIEWTITLE repeats TITLE; the two never clash because each
	 * listener is bound under its own parent, Gm or Rvw.
	 */
	static final String REVIEWID = "Id";
	static final String REVIEWDATE = "Ptd";
	static final String REVIEWTITLE = "Ttl";
	static final String CDATA = "Cdt";

	/**
	 * Review under construction. One field serves all three groups because each Rvw start creates
	 * a fresh one and its end stores it, and the child listeners below fire only while a Rvw is
	 * open.
	 */
	Review review;

	public GameDetailParser(String feedUrl) {
		super(feedUrl);
	}

	public Game parse() {
		RootElement root = new RootElement(GAMERESPONSE);
		// Single result that every listener writes to. A tag repeated under Gm overwrites the
		// earlier value, while reviews and images accumulate.
		final Game game = new Game();
		final ArrayList<String> imageUrls = new ArrayList<String>();
		Element item = root.getChild(GAME);
		Element imagesChannel = item.getChild(IMAGES);
		Element imageUrl = imagesChannel.getChild(IMAGE);
		// The game's own rating sits in Rtn inside Itrn, while a review's Rtn is a direct child of
		// Rvw.
		Element irating = item.getChild(IRATING);

		item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setTitle(body);
			}
		});
		item.getChild(PLATFORM).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setPlatform(body);
			}
		});
		item.getChild(RELEASEDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The release date is kept as the raw feed text, with no date parsing.
				game.setReleaseDate(body);
			}
		});
		item.getChild(PRODUCTID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Integer.parseInt throws on an empty or non-numeric Id, which escapes Xml.parse
				// and ends the whole parse through the catch below.
				game.setProductId(Integer.parseInt(body));
			}
		});
		irating.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					// An unreadable rating is stored as -1 instead of aborting the parse: "n/a"
					// gives -1, while "4.5" gives 4.5.
					game.setRating(Float.parseFloat(body));
				} catch (Exception e) {
					game.setRating(-1);
				}
			}
		});
		item.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setDescription(body);
			}
		});
		item.getChild(NOVIDEO).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Kept as a no-video flag, not inverted like NoCht, NoCnt, NoSpc and NoRcmd below.
				game.setHasNoVideo(Boolean.parseBoolean(body));
			}
		});
		item.getChild(PUBLISHER).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setPublisher(body);
			}
		});
		item.getChild(ESRB).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setEsrb(body);
			}
		});
		item.getChild(GENRE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setGenre(body);
			}
		});
		item.getChild(AVAIL).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setAvailability(body);
			}
		});
		item.getChild(TOTALRATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Parsed strictly like Id, so a non-integer TtlRtn aborts the parse rather than
				// falling back to -1 as the ratings do.
				game.setTotalRating(Integer.parseInt(body));
			}
		});
		item.getChild(VIDEO).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setVideoUrl(body);
			}
		});
		item.getChild(NOCHEATS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// NoCht says the game has no cheats; only "true", ignoring case, counts.
				game.setHasCheats(!Boolean.valueOf(body));
			}
		});
		item.getChild(NOCONTROLS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// Each No* flag is inverted, so "true" gives false for the has* value and any
				// other text gives true.
				game.setHasControls(!Boolean.valueOf(body));
			}
		});
		item.getChild(NOSPECS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setHasSpecs(!Boolean.valueOf(body));
			}
		});
		item.getChild(NORECS).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				game.setHasRecs(!Boolean.valueOf(body));
			}
		});
		imagesChannel.setEndElementListener(new EndElementListener() {
			public void end() {
				game.setImageUrls(imageUrls);
			}
		});
		imageUrl.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				imageUrls.add(body);
			}
		});
		// The three review groups share the same child layout; their listeners differ only in the
		// type string stored at the end of each Rvw.
		Element reviews = item.getChild(REVIEWS);
		Element mostHelpful = reviews.getChild(MOSTHELPFUL);
		final Element mostReviewItem = mostHelpful.getChild(REVIEW);
		final Element recent = reviews.getChild(RECENT);
		final Element recentReviewItem = recent.getChild(REVIEW);
		final Element critic = reviews.getChild(CRITIC);
		final Element criticReviewItem = critic.getChild(REVIEW);

		mostReviewItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				// Starts a fresh Review so that fields from the previous Rvw never carry over.
				review = new Review();
			}
		});
		criticReviewItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				review = new Review();
			}
		});
		recentReviewItem.setStartElementListener(new StartElementListener() {
			public void start(Attributes attributes) {
				review = new Review();
			}
		});
		mostReviewItem.setEndElementListener(new EndElementListener() {
			public void end() {
				// Tags the review with its group before adding it to the game's review list;
				// review is then cleared until the next Rvw starts.
				review.setType("MostHelpful");
				game.getReviews().add(review);
				review = null;
			}
		});
		recentReviewItem.setEndElementListener(new EndElementListener() {
			public void end() {
				review.setType("Recent");
				game.getReviews().add(review);
				review = null;
			}
		});
		criticReviewItem.setEndElementListener(new EndElementListener() {
			public void end() {
				review.setType("Critic");
				game.getReviews().add(review);
				review = null;
			}
		});
		Element mostBody = mostReviewItem.getChild(BODY);
		// Review text is read from Cdt nested in Bdy; text placed directly in Bdy is not captured.
		mostBody.getChild(CDATA).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBody(body);
			}
		});
		Element recentBody = recentReviewItem.getChild(BODY);
		recentBody.getChild(CDATA).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBody(body);
			}
		});
		Element criticBody = criticReviewItem.getChild(BODY);
		criticBody.getChild(CDATA).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBody(body);
			}
		});
		mostReviewItem.getChild(BY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBy(body);
			}
		});
		recentReviewItem.getChild(BY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBy(body);
			}
		});
		criticReviewItem.getChild(BY).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setBy(body);
			}
		});
		mostReviewItem.getChild(REVIEWID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// As with the game Id, a non-numeric review Id aborts the parse.
				review.setReviewId(Integer.parseInt(body));
			}
		});
		recentReviewItem.getChild(REVIEWID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setReviewId(Integer.parseInt(body));
			}
		});
		criticReviewItem.getChild(REVIEWID).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setReviewId(Integer.parseInt(body));
			}
		});
		mostReviewItem.getChild(REVIEWDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				// The post date is kept as raw text.
				review.setDate(body);
			}
		});
		recentReviewItem.getChild(REVIEWDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setDate(body);
			}
		});
		criticReviewItem.getChild(REVIEWDATE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setDate(body);
			}
		});
		mostReviewItem.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					// Falls back to -1 on unreadable text, matching the game rating.
					review.setRating(Float.parseFloat(body));
				} catch (Exception e) {
					review.setRating(-1);
				}
			}
		});
		recentReviewItem.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					review.setRating(Float.parseFloat(body));
				} catch (Exception e) {
					review.setRating(-1);
				}
			}
		});
		criticReviewItem.getChild(RATING).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				try {
					review.setRating(Float.parseFloat(body));
				} catch (Exception e) {
					review.setRating(-1);
				}
			}
		});
		mostReviewItem.getChild(REVIEWTITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setTitle(body);
			}
		});
		recentReviewItem.getChild(REVIEWTITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setTitle(body);
			}
		});
		criticReviewItem.getChild(REVIEWTITLE).setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				review.setTitle(body);
			}
		});

		try {
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
		} catch (Exception e) {
			// Logs the failure message before rethrowing it unchecked, so callers never receive a
			// partially filled Game.
			Log.i("Parser",e.getMessage());
			throw new RuntimeException(e);
		}

		// If no Gm element appears, the Game comes back holding only the values its constructor
		// sets.
		return game;
	}
}
