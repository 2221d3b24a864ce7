package com.prilato.android.gamecenter.model.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * One news article of the news feed. Parcelable, so the news list passes it on in Intents
 * ("newsArticle", "newsArticles").
 */
public class NewsArticle implements Parcelable {
	public static final Parcelable.Creator<NewsArticle> CREATOR = new Parcelable.Creator<NewsArticle>() {
		public NewsArticle createFromParcel(Parcel in) {
			return new NewsArticle(in);
		}

		public NewsArticle[] newArray(int size) {
			return new NewsArticle[size];
		}
	};

	/** The feed's posted date: ISO ("2010-11-16T10:00:00") or US ("11/16/2010"). */
	private static final String[] FEED_DATE_FORMATS = { "yyyy-MM-dd", "MM/dd/yyyy" };
	private static final String SHOWN_DATE_FORMAT = "EEEE, MMMM d, yyyy";

	private int articleId = 0;
	private String title = "";
	private String bodyContent = "";
	private String date = "";
	private String imageUrl = "";
	private String path = "";
	// the first article of a list starts its date
	private boolean isFirstOfDate = true;
	private ArrayList<String> imageUrls = null;

	public NewsArticle() { }

	private NewsArticle(Parcel in) {
		articleId = in.readInt();
		title = in.readString();
		bodyContent = in.readString();
		date = in.readString();
		imageUrl = in.readString();
		path = in.readString();
		isFirstOfDate = in.readInt() == 1;
		imageUrls = in.createStringArrayList();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(articleId);
		dest.writeString(title);
		dest.writeString(bodyContent);
		dest.writeString(date);
		dest.writeString(imageUrl);
		dest.writeString(path);
		dest.writeInt(isFirstOfDate ? 1 : 0);
		dest.writeStringList(imageUrls);
	}

	public int describeContents() {
		return 0;
	}

	public NewsArticle copy() {
		NewsArticle article = new NewsArticle();
		article.articleId = articleId;
		article.title = title;
		article.bodyContent = bodyContent;
		article.date = date;
		article.imageUrl = imageUrl;
		article.path = path;
		article.isFirstOfDate = isFirstOfDate;
		article.imageUrls = imageUrls == null ? null : new ArrayList<String>(imageUrls);
		return article;
	}

	public int getArticleId() { return articleId; }
	public void setArticleId(int value) { articleId = value; }
	public String getTitle() { return title; }
	public void setTitle(String value) { title = value.trim(); }
	public String getBodyContent() { return bodyContent; }
	public void setBodyContent(String value) { bodyContent = value.trim(); }
	/** The posted date as the screens show it, e.g. "Tuesday, November 16, 2010". */
	public String getDate() { return date; }

	/**
	 * Takes the feed's posted date and keeps it in the shown form.
	 * @throws ParseException when the text is in none of the feed's formats
	 */
	public void setDate(String value) throws ParseException {
		ParseException failure = null;
		for (String format : FEED_DATE_FORMATS) {
			try {
				date = new SimpleDateFormat(SHOWN_DATE_FORMAT, Locale.US)
						.format(new SimpleDateFormat(format, Locale.US).parse(value.trim()));
				return;
			} catch (ParseException e) {
				failure = e;
			}
		}
		throw failure;
	}

	public String getImageUrl() { return imageUrl; }
	public void setImageUrl(String value) { imageUrl = value.trim(); }
	/** The screenshot path that the article's image names are relative to. */
	public String getPath() { return path; }
	public void setPath(String value) { path = value.trim(); }
	public boolean getIsFirstOfDate() { return isFirstOfDate; }
	public void setIsFirstOfDate(boolean value) { isFirstOfDate = value; }
	public ArrayList<String> getImageUrls() { return imageUrls; }
	public void setImageUrls(ArrayList<String> value) { imageUrls = value; }
}
