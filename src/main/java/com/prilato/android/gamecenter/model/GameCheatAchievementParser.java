/*
 * Parses a cheat achievements response into a list of GameCheatAchievement objects using
 * android.sax listeners. One working instance is filled by the Dsc, Pnt and Ttl listeners for each
 * Ahm. The end of each Ahm stores a copy and clears the instance. The stream comes from
 * getInputStream, and any exception, including a non-numeric Pnt, is rethrown as a
 * RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameCheatAchievement;

import java.util.ArrayList;

public class GameCheatAchievementParser extends BaseParser {
	static final String ACHIEVEMENTSRESPONSE = "CheatAchievementsResponse";
	
	static final String ACHIEVEMENTS = "Ahms";
	static final String ACHIEVEMENT = "Ahm";
	//Names of the achievement tags in the XML
	static final String POINTS = "Pnt";
	static final String TITLE = "Ttl";
	static final String DESCRIPTION = "Dsc";
	
	public GameCheatAchievementParser(String url){
        super(url);
    }
	
	/**
	 * Registers the listeners and parses in one call. The returned list is in document order and
	 * is empty if no Ahms/Ahm element appears.
	 */
	public ArrayList<GameCheatAchievement> parse(){
        // One instance is reused for every Ahm and cleared after each one is stored, so a field
        // absent from an entry stays empty.
        final GameCheatAchievement currentAchievement = new GameCheatAchievement();
        final ArrayList<GameCheatAchievement> achievementsArray = new ArrayList<GameCheatAchievement>();
        RootElement root = new RootElement(ACHIEVEMENTSRESPONSE);
        
     
        Element achievements =  root.getChild(ACHIEVEMENTS);
        Element achievement = achievements.getChild(ACHIEVEMENT);
        
        //After each entry finishes reading create a copy and add it into array list "Achievements"
        achievement.setEndElementListener(new EndElementListener(){
             public void end() {
            	 // Copy first, then reset; adding the working instance itself would leave every
            	 // list entry pointing at the same object. Example: after an Ahm with Pnt 20, the
            	 // instance returns to "", 0, "" before the next Ahm is read.
            	 achievementsArray.add(currentAchievement.copy());
            	 currentAchievement.setDescription("");
            	 currentAchievement.setPoints(0);
            	 currentAchievement.setTitle("");
             }
          });  
        
        achievement.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentAchievement.setDescription(body);
            }
          });
        
        achievement.getChild(POINTS).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		// Non-numeric Pnt text throws NumberFormatException and ends the whole parse.
            		// Any entry after the first that has no Pnt keeps the 0 from the reset.
            		currentAchievement.setPoints(Integer.parseInt(body));
            }
          });
        
        achievement.getChild(TITLE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentAchievement.setTitle(body);
            }
          });

        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        } 
        return achievementsArray;
        }
	
}
