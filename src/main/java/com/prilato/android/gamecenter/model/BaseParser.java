package com.prilato.android.gamecenter.model;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Base of the feed parsers: holds the feed's URL and opens it for reading. Each parser reads the
 * stream with android.sax in its own parse().
 */
public abstract class BaseParser {
	final URL feedUrl;

	protected BaseParser(String feedUrl) {
		try {
			this.feedUrl = new URL(feedUrl);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends a GET for the feed and returns the response body.
	 */
	protected InputStream getInputStream() {
		try {
			return feedUrl.openConnection().getInputStream();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
