/*
 * Builds one Review from a ReviewResponse XML stream. Android SAX listeners are attached under
 * ReviewResponse/Rvw, and each one writes a single field into the shared review object. Xml.parse
 * then drives those listeners while it reads the stream from getInputStream. The filled object is
 * returned once the parse finishes, and any read or parse failure, including an exception thrown
 * inside a listener, is rethrown as a RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Review;

public class GameReviewParser extends BaseParser {

	public GameReviewParser(String feedUrl) {
		super(feedUrl);
	}

	static final String REVIEWRESPONSE = "ReviewResponse";
	static final String REVIEW = "Rvw";
	static final String BODY = "Bdy";
	static final String BY = "By";
	static final String REVIEWID = "Id";
	static final String REVIEWDATE = "Ptd";
	static final String RATING = "Rtn";
	static final String TITLE = "Ttl";
	static final String CDATA = "Cdt";

	public Review parse() {

		final Review review = new Review();

		RootElement root = new RootElement(REVIEWRESPONSE);
		Element gameReview = root.getChild(REVIEW);
		// The body text sits one level deeper, inside Bdy/Cdt, so text placed directly under Bdy
		// is ignored.
		gameReview.getChild(BODY).getChild(CDATA)
				.setEndTextElementListener(new EndTextElementListener() {
					public void end(String body) {
						review.setBody(body);
					}
				});

		gameReview.getChild(BY).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						review.setBy(body);
					}
				});

		gameReview.getChild(REVIEWID).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// A non-numeric Id throws NumberFormatException, which escapes the
						// listener and comes out as the RuntimeException thrown below.
						review.setReviewId(Integer.parseInt(body));
					}
				});

		gameReview.getChild(REVIEWDATE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						review.setDate(body);
					}
				});

		gameReview.getChild(RATING).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						// An unparseable rating such as "n/a" stores -1 instead of stopping the
						// parse.
						try {
							review.setRating(Float.parseFloat(body));
						} catch (Exception e) {
							review.setRating(-1);
						}
					}
				});
		
		gameReview.getChild(TITLE).setEndTextElementListener(
				new EndTextElementListener() {
					public void end(String body) {
						review.setTitle(body);
					}
				});

		try {

			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root
					.getContentHandler());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return review;
	}

}
