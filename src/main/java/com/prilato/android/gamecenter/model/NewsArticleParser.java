/*
 * Reads one NewsArticle from an ArticleResponse stream. A listener on Tmpl/Srnsht/AtlU stores the
 * screenshot path on the article. Each Atl/Imgs/I text is added to a local list as that path plus
 * the text, and the list is handed to the article when Imgs closes. Xml.parse drives this over
 * getInputStream, and failures are rethrown as RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.NewsArticle;

import java.util.ArrayList;

public class NewsArticleParser extends BaseParser{
	
	static final String ARTICLE = "Atl";
	static final String BODY = "Bdy";	
	static final String TEMPLATE = "Tmpl";
	static final String SCREENSHOT = "Srnsht";
	static final String IMAGES = "Imgs";
	static final String ARTICLERESPONSE = "ArticleResponse";
	static final String PATH = "AtlU";
	static final String IMAGE = "I"; 
	

	public NewsArticleParser(String feedUrl) {
		super(feedUrl);
		
	}
	
	public NewsArticle parse() {
		final NewsArticle newsArticle = new NewsArticle();
		final ArrayList<String> imageUrls = new ArrayList<String>();
		
		RootElement root = new RootElement(ARTICLERESPONSE);
		Element article = root.getChild(ARTICLE);
		// Tmpl sits beside Atl under the root; it is not a child of the article.
		Element template = root.getChild(TEMPLATE);
		
		Element screenshot = template.getChild(SCREENSHOT);
		Element screenshotDetail = screenshot.getChild(PATH);
		
		screenshotDetail.setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				newsArticle.setPath(body);
			}
		});
		Element imagesChannel = article.getChild(IMAGES);
		Element imageUrl = imagesChannel.getChild(IMAGE);
		
		imagesChannel.setEndElementListener(new EndElementListener(){
            public void end() {
            	// This runs only when an Imgs element closes, so an article without one never has
            	// setImageUrls called.
            	newsArticle.setImageUrls(imageUrls);
            }
        });
        
        // image URLs are relative to the template's screenshot path
        imageUrl.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	imageUrls.add(newsArticle.getPath() + body);
            }
        });
		
		try {
			
			Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
			
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return  newsArticle;
	}

}
