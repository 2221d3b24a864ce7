/*
 * Reads a settings XML document into a Configs object using android.sax callbacks. parse() first
 * builds a tree of expected elements under the settings root and attaches a listener to each one.
 * It then runs Xml.parse over the parser's input stream, so each listener fires as its element is
 * met and writes into the same configs instance. Version and maintenance text come from element
 * bodies, while the on/off switches come from an enable attribute on each start tag.
 */
package com.prilato.android.gamecenter.model;

import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.prilato.android.gamecenter.model.entities.Configs;

import org.xml.sax.Attributes;

public class ConfigsParser extends BaseParser {
	/**
	 * Element names. title and description are each used under both version and maintenance, and
	 * each getChild lookup is scoped to its parent, so version/title and maintenance/title are
	 * matched separately.
	 */
	final static String SETTINGS = "settings";
	final static String VERSION = "version";
	final static String VERSIONNUMBER = "number";
	final static String VERSIONTITLE = "title";
	final static String VERSIONDESCRIPTION = "description";
	final static String MAINTENANCE = "maintenance";
	final static String MAINTENANCETITLE = "title";
	final static String MAINTENANCEDESCRIPTION = "description";
	final static String FACEBOOK = "facebook";
	final static String TWITTER = "twitter";
	final static String VIDEOS = "videos";
	final static String IMAGES = "images";
	final static String ENABLE = "enable";  
	
	public ConfigsParser(String url) {
		super(url);
	}

	/**
	 * Each call builds a fresh element tree and a fresh Configs. Listeners fire only for direct
	 * children on the declared paths, and any element absent from the document leaves its setter
	 * uncalled.
	 */
	public Configs parse() {
		// Final so the anonymous listeners below can write to it.
		final Configs configs = new Configs();
		
		RootElement settings = new RootElement(SETTINGS);
		
		Element version = settings.getChild(VERSION);
		Element maintenance = settings.getChild(MAINTENANCE);
		Element maintenanceTitle = maintenance.getChild(MAINTENANCETITLE);
		Element maintenanceDescription = maintenance.getChild(MAINTENANCEDESCRIPTION);
		Element facebook = settings.getChild(FACEBOOK);
		Element twitter = settings.getChild(TWITTER);
		Element videos = settings.getChild(VIDEOS);
		Element images = settings.getChild(IMAGES);

		version.getChild(VERSIONNUMBER).setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { configs.setVersionNumber(body); }});
		version.getChild(VERSIONTITLE).setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { configs.setVersionTitle(body); }});
		version.getChild(VERSIONDESCRIPTION).setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { configs.setVersionDescription(body); }});
		maintenanceDescription.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { configs.setMaintenanceDescription(body); }});
		maintenanceTitle.setEndTextElementListener(new EndTextElementListener(){ public void end(String body) { configs.setMaintenanceTitle(body); }});
		
		// Boolean.parseBoolean yields true only for "true" in any letter case, so values such as
		// "yes" or "1" give false. A start tag without an enable attribute makes getValue return
		// null, and the toLowerCase call then throws.
		maintenance.setStartElementListener(new StartElementListener(){ public void start(Attributes att) {
			configs.setMaintenanceEnabled(Boolean.parseBoolean(att.getValue(ENABLE).toLowerCase()));
		}});
		facebook.setStartElementListener(new StartElementListener(){ public void start(Attributes att) {
			configs.setFacebookEnabled(Boolean.parseBoolean(att.getValue(ENABLE).toLowerCase()));
		}});
		twitter.setStartElementListener(new StartElementListener(){ public void start(Attributes att) {
			configs.setTwitterEnabled(Boolean.parseBoolean(att.getValue(ENABLE).toLowerCase()));
		}});
		videos.setStartElementListener(new StartElementListener(){ public void start(Attributes att) {
			configs.setVideosEnabled(Boolean.parseBoolean(att.getValue(ENABLE).toLowerCase()));
		}});
		images.setStartElementListener(new StartElementListener(){ public void start(Attributes att) {
			configs.setImagesEnabled(Boolean.parseBoolean(att.getValue(ENABLE).toLowerCase()));
		}});
		
		// Every listener must be attached before this call, because Xml.parse drives them as it
		// reads. Any failure, including an exception thrown inside a listener, is rethrown
		// unchecked as a RuntimeException.
		try {
			Xml.parse(getInputStream(), Xml.Encoding.UTF_8, settings.getContentHandler());
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		return configs;
	}

}
