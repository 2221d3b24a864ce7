/*
 * Parses a cheat codes response into a list of GameCheatCode objects, each holding a list of
 * GameCheatCodeEffect code/effect pairs, using android.sax listeners. The working cheat code is
 * local to parse, while the effect list and the effect being built live in fields. A CdEfs start
 * creates the list, and each CdEf start creates an effect that its Cd and Ef listeners fill. Each
 * CdEf end appends that effect, and the CdEfs end hands the list to the cheat code. The end of
 * each ChtCd stores a copy and resets the working instance.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.GameCheatCode;
import com.prilato.android.gamecenter.model.entities.GameCheatCodeEffect;

import java.util.ArrayList;

import org.xml.sax.Attributes;

public class GameCheatCodeParser extends BaseParser {
	
	static final String CODESRESPONSE = "CheatCodesResponse";
	static final String CHEATCODES = "ChtCds";
	static final String CHEATCODE = "ChtCd";
	static final String TITLE = "Ttl";
	static final String DESCRIPTION = "Dsc";
	
	static final String CODEEFFECTS = "CdEfs";
	static final String CODEEFFECT = "CdEf";
	
	//Names of the code effect tags in the XML
	static final String CODE = "Cd";
	static final String EFFECT = "Ef";
	
	
	/**
	 * Effects of the CdEfs element being read; null outside one.
	 */
	ArrayList<GameCheatCodeEffect> codeEffects;
    /**
     * Effect being filled; null outside a CdEf.
     */
    GameCheatCodeEffect currentCodeEffect;
	
	
	public GameCheatCodeParser(String url) {
		super(url);
	}
	
	public  ArrayList<GameCheatCode> parse() {
        // Reused for every ChtCd and cleared after each entry is stored, so a missing Ttl, Dsc
        // or CdEfs stays empty.
        final GameCheatCode currentCheatCode = new GameCheatCode();
        final ArrayList<GameCheatCode> cheatcodes = new ArrayList<GameCheatCode>();
        RootElement root = new RootElement(CODESRESPONSE);
        
        Element cheatcodes_chanel =  root.getChild(CHEATCODES);
        Element cheatcode = cheatcodes_chanel.getChild(CHEATCODE);
        
        //After each entry finishes reading create a copy and add it into array list "cheatcodes"
        cheatcode.setEndElementListener(new EndElementListener(){
             public void end() {
            	 cheatcodes.add(currentCheatCode.copy()); 
            	 // A fresh list is set so that an entry without CdEfs does not carry the previous
            	 // entry's effects.
            	 currentCheatCode.setCodeEffects(new ArrayList<GameCheatCodeEffect>());
            	 currentCheatCode.setTitle("");
            	 currentCheatCode.setDescription("");
            }
        });
       
        cheatcode.getChild(DESCRIPTION).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentCheatCode.setDescription(body);
            }
        });
        
        cheatcode.getChild(TITLE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            		currentCheatCode.setTitle(body);
            }
        });
                                
        Element codeEffectsChannel = cheatcode.getChild(CODEEFFECTS);
        Element codeEffect = codeEffectsChannel.getChild(CODEEFFECT);
        
        codeEffectsChannel.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                codeEffects = new ArrayList<GameCheatCodeEffect>();
            }
        });
        
        codeEffectsChannel.setEndElementListener(new EndElementListener(){
            public void end() {                
            	currentCheatCode.setCodeEffects(codeEffects);
            	// Dropping the reference means the next CdEfs gets its own list from the start
            	// listener and never adds to this one.
            	codeEffects = null;
            }
        });
        
        codeEffect.setStartElementListener(new StartElementListener(){
            public void start(Attributes attributes) {
                currentCodeEffect = new GameCheatCodeEffect();
            }
        });
        
        codeEffect.getChild(CODE).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCodeEffect.setCode(body);
            }
        });
        
        codeEffect.getChild(EFFECT).setEndTextElementListener(new EndTextElementListener(){
            public void end(String body) {
            	currentCodeEffect.setEffect(body);
            }
        });
        
        codeEffect.setEndElementListener(new EndElementListener(){
            public void end() {
                // Effects are appended in document order; for example, two CdEf elements yield a
                // two-item list in the same order. A Cd or Ef missing from a CdEf leaves that
                // field at GameCheatCodeEffect's initial value.
                codeEffects.add(currentCodeEffect);
                currentCodeEffect = null;
            }
        });

        try {
            Xml.parse(this.getInputStream(), Xml.Encoding.UTF_8, root.getContentHandler());
        } catch (Exception e) {
            // The partial list is discarded, and the caller gets an unchecked exception instead.
            throw new RuntimeException(e);
        } 
        return cheatcodes;
    }
}
