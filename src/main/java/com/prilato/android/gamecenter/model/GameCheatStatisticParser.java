/*
 * Reads a cheat statistics response into a single GameCheatStatistic. The GameMediaId element
 * directly under the root and the Ahms, ChtCds, Tps and Unlks counts under Sts are each parsed as
 * integers into the one instance that is returned. There is no list and no reset, so an element
 * that appears twice keeps its last value and an absent one leaves its field unset. Any
 * non-numeric value throws during parsing and is rethrown as a RuntimeException.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameCheatStatistic;

public class GameCheatStatisticParser extends BaseParser {
	
	static final String  STATISTICSRESPONSE = "CheatStatisticResponse";
	
	/**
	 * Matched only as a direct child of the root, not inside Sts.
	 */
	static final String GAMEMEDIAID = "GameMediaId";
	
	static final String STATISTICS = "Sts";
	/**
	 * These names match list elements of other responses, but here each holds a plain count read
	 * with Integer.parseInt.
	 */
	static final String ACHIEVEMENTS = "Ahms";
	static final String CODES = "ChtCds";
	static final String TIPS = "Tps";
	static final String UNLOCKABLES = "Unlks";
	
	public GameCheatStatisticParser(String url) {
		super(url);
	}
	
	public  GameCheatStatistic parse() {
		final GameCheatStatistic currentStat = new GameCheatStatistic();
		RootElement root = new RootElement(STATISTICSRESPONSE);
        
        Element statistics = root.getChild(STATISTICS);
        root.getChild(GAMEMEDIAID).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		// Example: a GameMediaId text of 42 sets mediaId to 42, while empty text makes
            		// parseInt throw and aborts the parse.
            		currentStat.setMediaId(Integer.parseInt(body));
            }
        });
        
        statistics.getChild(ACHIEVEMENTS).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentStat.setAchievements(Integer.parseInt(body));
            }
        });
        
        statistics.getChild(CODES).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentStat.setCodes(Integer.parseInt(body));
            }
        });
        
        statistics.getChild(TIPS).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentStat.setTips(Integer.parseInt(body));
            }
        });
        
        statistics.getChild(UNLOCKABLES).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentStat.setUnlockables(Integer.parseInt(body));
            }
        });
        
        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }         
        // Returned even if none of the elements appeared, in which case it holds only its initial
        // values.
        return currentStat;
        }
}
