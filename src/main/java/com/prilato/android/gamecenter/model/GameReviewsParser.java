/*
 * Collects every review under ReviewsResponse/Rvws/Rvw into a list. Per-field text listeners write
 * into one scratch Review. When an Rvw element closes, its end listener appends copy() of the
 * scratch object and then resets the fields, so the next review starts from the reset values.
 * Xml.parse drives the listeners over getInputStream, the list is returned in document order, and
 * failures are rethrown as RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Review;

import java.util.ArrayList;

public class GameReviewsParser extends BaseParser {

	public GameReviewsParser(String feedUrl) {
		super(feedUrl);
	}

	static final String REVIEWSRESPONSE = "ReviewsResponse";
	static final String REVIEWS = "Rvws";
	static final String REVIEW = "Rvw";
	static final String BODY = "Bdy";
	static final String BY = "By";
	static final String REVIEWID = "Id";
	static final String REVIEWDATE = "Ptd";
	static final String RATING = "Rtn";
	static final String TITLE = "Ttl";
	static final String CDATA = "Cdt";

	public ArrayList<Review> parse() {

		// One scratch Review is refilled for every Rvw and cleared after each one is stored. A
		// field absent from one review keeps its default.
		final Review review = new Review();
		final ArrayList<Review> reviews = new ArrayList<Review>();

		RootElement root = new RootElement(REVIEWSRESPONSE);
		Element reviewsChannel = root.getChild(REVIEWS);
		Element gameReview = reviewsChannel.getChild(REVIEW);

		gameReview.setEndElementListener(new EndElementListener() {
			public void end() {
				// Store the copy before resetting, because adding review itself would make every
				// list entry the same object, holding whatever the last review or reset left in
				// it.
				reviews.add(review.copy());
				review.setBody("");
				review.setBy("");
				// The reset values are 0 for the id and -1 for the rating, which matches the
				// fallback the single-review parser uses for a bad rating.
				review.setReviewId(0);
				review.setDate("");
				review.setRating(-1);
				review.setTitle("");
			}
		});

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
						// There is no fallback here as there is in the single-review parser, so a
						// non-numeric Rtn throws and the whole list parse fails through the catch
						// below.
						review.setRating(Float.parseFloat(body));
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

		return reviews;
	}

}
