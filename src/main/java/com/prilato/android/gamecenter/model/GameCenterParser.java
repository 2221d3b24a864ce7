/*
 * Parses a games response XML into a list of Game objects with Android's SAX element listeners. As
 * a side effect it stores the URL templates found under Tmpl in the application's
 * GCApplicationContext. parse registers one listener per element path, then runs a single pass
 * over the stream from getInputStream. Listeners fill the currentGame and imageUrls fields, and
 * the end of each Gm appends a copy of currentGame and starts a new one. Any exception during the
 * pass, including one thrown by a listener, is rethrown as a RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.content.Context;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GCApplicationContext;
import com.prilato.android.gamecenter.model.entities.Game;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public class GameCenterParser extends BaseParser {
	static final String GAMESRESPONSE = "GamesResponse";
	
	static final String TEMPLATE = "Tmpl";
	static final String DETAIL = "Detail";
	static final String IMGU = "ImgU";
	static final String NOIMGU = "NoImgU";
	static final String RENTU = "RntU";
	static final String TILE = "Tile";
	
	static final String GAMES = "Gms";
	static final String GAME = "Gm";
	//Names of the game tags in the XML
	static final String PRODUCTID = "Id";
	static final String TITLE = "Ttl";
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
	 * The game being filled by the listeners. It is replaced after each Gm, so it always belongs
	 * to the entry currently being read.
	 */
	Game currentGame;
	/**
	 * Image list for the current Imgs element; it is non-null only between the Imgs start and end
	 * listeners.
	 */
	ArrayList<String> imageUrls;
	int firstOfCategory;
	
	/**
	 * Set the first time a category 2 or category 3 game is seen. As instance fields they are not
	 * reset by parse, so a second parse on the same parser flags no further games.
	 */
	boolean NewReleasesFound;
	boolean ComingSoonFound;
	
	public GameCenterParser(String url) {
        super(url);
    }
	
	/**
	 * The context's getApplicationContext() must be a GCApplicationContext; otherwise the cast
	 * throws ClassCastException before any parsing starts.
	 */
	public List<Game> parse(final Context context) {
        currentGame = new Game();
        RootElement root = new RootElement(GAMESRESPONSE);
        final List<Game> games = new ArrayList<Game>();    
        Element template = root.getChild(TEMPLATE);
        Element detail = template.getChild(DETAIL);
        Element tile = template.getChild(TILE);

        final GCApplicationContext appContext = (GCApplicationContext)context.getApplicationContext();
        
        // The {0} placeholders in the detail image, rental and tile image URLs become the %s
        // format specifier. The two no-image URLs are stored unchanged.
        detail.getChild(IMGU).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) { appContext.setGameDetailsImagePath(url.replace("{0}", "%s")); }});        
        detail.getChild(NOIMGU).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) { appContext.setGameDetailsNoImagePath(url); }});   
        template.getChild(RENTU).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) { appContext.setMobilePath(url.replace("{0}", "%s")); }}); 
        tile.getChild(IMGU).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) { appContext.setGameTileImagePath(url.replace("{0}", "%s")); }});        
        tile.getChild(NOIMGU).setEndTextElementListener(new EndTextElementListener() {
            public void end(String url) {appContext.setGameTileNoImagePath(url); }}); 
                		
        Element gms = root.getChild(GAMES);
        Element item = gms.getChild(GAME); 
        Element imgs = item.getChild(IMAGES);
        Element image = imgs.getChild(IMAGE);
                
        //After each entry finishes reading create a copy and add it into array list "games"
        item.setEndElementListener(new EndElementListener(){
             public void end() {
            	 // The copy is stored and a new Game replaces the field, so later listeners never
            	 // write to an entry already in the list.
            	 games.add(currentGame.copy()); 
            	 currentGame = new Game();
             }
          });  
        
        item.getChild(TITLE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentGame.setTitle(body);
            }
          });
        item.getChild(PLATFORM).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentGame.setPlatform(body);
            }
          });
        item.getChild(NOVIDEO).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	 currentGame.setHasNoVideo(Boolean.parseBoolean(body));
            }
         });
        item.getChild(RELEASEDATE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
					currentGame.setReleaseDate(body);
            }
          }); 
        //Marks the first game of the New Releases (2) and Coming Soon (3) categories
        item.getChild(CATEGORYID).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	// Integer.parseInt throws on non-numeric text, and the exception leaves Xml.parse
            	// and ends the whole parse. Example: games with Cat 1, 2, 2, 3 in that order flag
            	// only the second game (first 2) and the fourth (first 3).
            	currentGame.setCategoryId(Integer.parseInt(body));
            	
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
        
        item.getChild(PRODUCTID).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	// Like Cat, a non-numeric Id aborts the whole parse.
            	currentGame.setProductId(Integer.parseInt(body));            }
          }); 
        item.getChild(RATING).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	// An unparsable rating does not abort the parse but is recorded as -1. Example:
            	// "7.5" gives 7.5, while text that is not a number gives -1.
            	try{
            		currentGame.setRating(Float.parseFloat(body));
            	} catch (Exception e){
                    currentGame.setRating(-1);
                }
            }
          }); 
        item.getChild(PUBLISHER).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentGame.setPublisher(body);          
            }
         }); 
        item.getChild(ESRB).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentGame.setEsrb(body);          }
          }); 
        item.getChild(GENRE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentGame.setGenre(body);          }
          });
        item.getChild(AVAIL).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentGame.setAvailability(body);}
          });
                
        // A new list is started for each Imgs, so games never share a list. A game with no Imgs
        // element keeps Game's own default.
        imgs.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                imageUrls = new ArrayList<String>();
            }
        });
        
        imgs.setEndElementListener(new EndElementListener(){
            public void end() {
                currentGame.setImageUrls(imageUrls);
                imageUrls = null;//the list now belongs to the game; a new one is made for the next Imgs element
            }
        });
         
        image.setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
               imageUrls.add(body) ;
            }
        });


        try {
            // The listeners fire during this call, so games is complete when it returns.
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // On failure the partial list is discarded, but template URLs already seen may have
            // been written to the application context.
            throw new RuntimeException(e);
        } 
        return games;
    }
	
}
