/*
 * Parses an ArticlesResponse stream into a list of NewsArticle entries, one for each Atls/Atl
 * element, and marks which articles begin a new date. Each Atl start replaces the object held in a
 * one-slot array, the child text listeners fill that object, and the end listener appends copy()
 * of it. The Ptd listener compares each date with the prevDate field, which lives on the instance.
 * As a result the flag reflects only the date of the article just before, and a second parse() on
 * the same instance starts from the last date of the previous run.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.NewsArticle;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class NewsArticlesParser extends BaseParser {

	static final String BODY = "Bdy";
	static final String DATE = "Ptd";
	static final String CDATA = "Cdt";
	static final String ARTICLES = "Atls";
	static final String ARTICLE = "Atl";
	static final String ARTICLESRESPONSE = "ArticlesResponse";
	static final String TITLE = "Ttl";
	static final String IMAGEURL = "TlImgU";
	static final String ARTICLEID = "Id";
	
	/**
	 * This stays empty until the first Ptd is seen, and that emptiness is what makes the first
	 * article skip the comparison.
	 */
	String prevDate = "";

	public NewsArticlesParser(String feedUrl) {
		super(feedUrl);
	}

	// compares the first 10 characters (the date part) with the previous article's date
	private boolean isSameDate(String date){
		// Both strings need at least 10 characters; otherwise substring throws
		// StringIndexOutOfBoundsException and the parse fails.
		String month = date.substring(0, 10);
		if(month.equals(prevDate.substring(0, 10))){
			return true;
		}
		return false;
	}
	
	public List<NewsArticle> parse() {

		// A one-element array lets the anonymous listeners swap in a new article, because captured
		// locals must be final.
		final NewsArticle[] currentArticle = { new NewsArticle() };
		RootElement root = new RootElement(ARTICLESRESPONSE);

		final List<NewsArticle> newsArticles = new ArrayList<NewsArticle>();
		Element articlesChannel = root.getChild(ARTICLES);
		Element article = articlesChannel.getChild(ARTICLE);

		article.setStartElementListener(new StartElementListener() {

			@Override
			public void start(Attributes attributes) {
				currentArticle[0] = new NewsArticle();
			}
		});

		article.setEndElementListener(new EndElementListener() {

			@Override
			public void end() {
				// a fresh currentArticle is started for each article, which is copied as it ends.
				newsArticles.add(currentArticle[0].copy());
			}
		});

		article.getChild(BODY).getChild(CDATA).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentArticle[0].setBodyContent(body);
			}
		});

		article.getChild(ARTICLEID).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentArticle[0].setArticleId(Integer.parseInt(body));
			}
		});

		article.getChild(IMAGEURL).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentArticle[0].setImageUrl(body);
			}
		});

		article.getChild(DATE).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				try {
					currentArticle[0].setDate(body);
					// The first article of a parse, when prevDate is still empty, gets no
					// setIsFirstOfDate call at all.
					if(!prevDate.equals("")){
						if (isSameDate(body)) {
							currentArticle[0].setIsFirstOfDate(false);
						} else if (!isSameDate(body)) {
							currentArticle[0].setIsFirstOfDate(true);
						}
					}
					prevDate = body;
					
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
		article.getChild(TITLE).setEndTextElementListener(new EndTextElementListener() {

			@Override
			public void end(String body) {
				currentArticle[0].setTitle(body);
			}
		});

		try {

			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());

		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return newsArticles;
	}
}
