package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A game as the feeds describe it. Parcelable, so screens pass it to each other in Intents
 * ("game", "games"). Two games are equal when their product ids match.
 */
public class Game implements Parcelable {
	public static final Parcelable.Creator<Game> CREATOR = new Parcelable.Creator<Game>() {
		public Game createFromParcel(Parcel in) {
			return new Game(in);
		}

		public Game[] newArray(int size) {
			return new Game[size];
		}
	};

	private int productId = 0;
	private String title = "";
	private String platform = "";
	private String releaseDate = "TBD";
	private float rating = -1;
	private int totalRating = 0;
	private String availability = "";
	private String publisher = "";
	private String genre = "";
	private String esrb = "";
	private String description = "";
	private String videoUrl = null;
	private boolean hasNoVideo = false;
	private boolean isFirstOfCategory = false;
	private int categoryId = 0;
	private boolean hasCheats = true;
	private boolean hasControls = true;
	private boolean hasSpecs = true;
	private boolean hasRecs = true;
	private ArrayList<String> imageUrls = null;
	private ArrayList<Review> reviews = new ArrayList<Review>();

	public Game() { }

	private Game(Parcel in) {
		productId = in.readInt();
		title = in.readString();
		platform = in.readString();
		releaseDate = in.readString();
		rating = in.readFloat();
		totalRating = in.readInt();
		availability = in.readString();
		publisher = in.readString();
		genre = in.readString();
		esrb = in.readString();
		description = in.readString();
		videoUrl = in.readString();
		hasNoVideo = in.readInt() == 1;
		isFirstOfCategory = in.readInt() == 1;
		categoryId = in.readInt();
		hasCheats = in.readInt() == 1;
		hasControls = in.readInt() == 1;
		hasSpecs = in.readInt() == 1;
		hasRecs = in.readInt() == 1;
		imageUrls = in.createStringArrayList();
		reviews = new ArrayList<Review>();
		in.readTypedList(reviews, Review.CREATOR);
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(productId);
		dest.writeString(title);
		dest.writeString(platform);
		dest.writeString(releaseDate);
		dest.writeFloat(rating);
		dest.writeInt(totalRating);
		dest.writeString(availability);
		dest.writeString(publisher);
		dest.writeString(genre);
		dest.writeString(esrb);
		dest.writeString(description);
		dest.writeString(videoUrl);
		dest.writeInt(hasNoVideo ? 1 : 0);
		dest.writeInt(isFirstOfCategory ? 1 : 0);
		dest.writeInt(categoryId);
		dest.writeInt(hasCheats ? 1 : 0);
		dest.writeInt(hasControls ? 1 : 0);
		dest.writeInt(hasSpecs ? 1 : 0);
		dest.writeInt(hasRecs ? 1 : 0);
		dest.writeStringList(imageUrls);
		dest.writeTypedList(reviews);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Copy for the parsers, which reuse one scratch game. The image list and the reviews are
	 * copied, so the next entry does not change this one's.
	 */
	public Game copy() {
		Game game = new Game();
		game.productId = productId;
		game.title = title;
		game.platform = platform;
		game.releaseDate = releaseDate;
		game.rating = rating;
		game.totalRating = totalRating;
		game.availability = availability;
		game.publisher = publisher;
		game.genre = genre;
		game.esrb = esrb;
		game.description = description;
		game.videoUrl = videoUrl;
		game.hasNoVideo = hasNoVideo;
		game.isFirstOfCategory = isFirstOfCategory;
		game.categoryId = categoryId;
		game.hasCheats = hasCheats;
		game.hasControls = hasControls;
		game.hasSpecs = hasSpecs;
		game.hasRecs = hasRecs;
		game.imageUrls = imageUrls == null ? null : new ArrayList<String>(imageUrls);
		game.reviews = new ArrayList<Review>(reviews);
		return game;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Game && ((Game) obj).productId == productId;
	}

	@Override
	public int hashCode() {
		return productId;
	}

	public int getProductId() { return productId; }
	public void setProductId(int value) { productId = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getPlatform() { return platform; }
	public void setPlatform(String value) { platform = value.trim(); }
	/** "TBD", or a date that Date.parse reads. */
	public String getReleaseDate() { return releaseDate; }
	public void setReleaseDate(String value) { releaseDate = value.trim(); }
	/** -1 when the game has no rating. */
	public float getRating() { return rating; }
	public void setRating(float value) { rating = value; }
	public int getTotalRating() { return totalRating; }
	public void setTotalRating(int value) { totalRating = value; }
	public String getAvailability() { return availability; }
	public void setAvailability(String value) { availability = value.trim(); }
	public String getPublisher() { return publisher; }
	public void setPublisher(String value) { publisher = value.trim(); }
	public String getGenre() { return genre; }
	public void setGenre(String value) { genre = value.trim(); }
	public String getEsrb() { return esrb; }
	public void setEsrb(String value) { esrb = value.trim(); }
	public String getDescription() { return description; }
	public void setDescription(String value) { description = value; }
	public String getVideoUrl() { return videoUrl; }
	public void setVideoUrl(String value) { videoUrl = value.trim(); }
	public boolean getHasNoVideo() { return hasNoVideo; }
	public void setHasNoVideo(boolean value) { hasNoVideo = value; }
	public boolean getIsFirstOfCategory() { return isFirstOfCategory; }
	public void setIsFirstOfCategory(boolean value) { isFirstOfCategory = value; }
	/** 1 Most Popular, 2 New Releases, 3 Coming Soon. */
	public int getCategoryId() { return categoryId; }
	public void setCategoryId(int value) { categoryId = value; }
	public boolean getHasCheats() { return hasCheats; }
	public void setHasCheats(boolean value) { hasCheats = value; }
	public boolean getHasControls() { return hasControls; }
	public void setHasControls(boolean value) { hasControls = value; }
	public boolean getHasSpecs() { return hasSpecs; }
	public void setHasSpecs(boolean value) { hasSpecs = value; }
	public boolean getHasRecs() { return hasRecs; }
	public void setHasRecs(boolean value) { hasRecs = value; }
	public ArrayList<String> getImageUrls() { return imageUrls; }
	public void setImageUrls(ArrayList<String> value) { imageUrls = value; }
	/** Never null; the detail parser adds to it. */
	public List<Review> getReviews() { return reviews; }
}
