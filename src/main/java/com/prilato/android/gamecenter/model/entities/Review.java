/*
 * Holds one game review's fields (id, title, body, author, date, type and rating) and carries them
 * between screens as a Parcelable. The private Parcel constructor reads the fields in exactly the
 * order writeToParcel writes them, so the two must change together. copy() returns a second Review
 * with the same field values. The title, author and date setters trim whitespace as the value
 * comes in.
 */
package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One review of a game: a user review ("MostHelpful", "Recent") or a critic's ("Critic").
 */
public class Review implements Parcelable {
	/**
	 * The platform uses this to rebuild Reviews, one at a time or as arrays, when they are read
	 * back out of an Intent or Bundle.
	 */
	public static final Parcelable.Creator<Review> CREATOR = new Parcelable.Creator<Review>() {
		public Review createFromParcel(Parcel in) {
			return new Review(in);
		}

		public Review[] newArray(int size) {
			return new Review[size];
		}
	};

	private int reviewId = 0;
	private String title = "";
	private String body = "";
	private String by = "";
	private String date = "";
	private String type = "";
	/**
	 * Starts at -1, the value that means the review has no rating.
	 */
	private float rating = -1;

	public Review() { }

	private Review(Parcel in) {
		reviewId = in.readInt();
		title = in.readString();
		body = in.readString();
		by = in.readString();
		date = in.readString();
		type = in.readString();
		rating = in.readFloat();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(reviewId);
		dest.writeString(title);
		dest.writeString(body);
		dest.writeString(by);
		dest.writeString(date);
		dest.writeString(type);
		dest.writeFloat(rating);
	}

	public int describeContents() {
		return 0;
	}

	public Review copy() {
		Review review = new Review();
		review.reviewId = reviewId;
		review.title = title;
		review.body = body;
		review.by = by;
		review.date = date;
		review.type = type;
		review.rating = rating;
		return review;
	}

	public int getReviewId() { return reviewId; }
	public void setReviewId(int value) { reviewId = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getBody() { return body; }
	public void setBody(String value) { body = value; }
	public String getBy() { return by; }
	public void setBy(String value) { by = value.trim(); }
	public String getDate() { return date; }
	public void setDate(String value) { date = value.trim(); }
	public String getType() { return type; }
	/**
	 * Not trimmed. GameDetailActivity compares it exactly against "MostHelpful", "Recent" and
	 * "Critic", so a stray space would keep the review out of those counts.
	 */
	public void setType(String value) { type = value; }
	/** -1 when the review has no rating. */
	public float getRating() { return rating; }
	public void setRating(float value) { rating = value; }
}
