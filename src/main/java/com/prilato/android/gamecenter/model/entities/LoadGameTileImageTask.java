package com.prilato.android.gamecenter.model.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.File;

/**
 * Loads a game image (a list tile or the header's box art) off the UI thread, through the
 * GameTileImage cache, and hands it to the LoadsPhoto callback together with tag.
 */
public class LoadGameTileImageTask extends AsyncTask<String, Void, Drawable> {
	public LoadsPhoto context;
	public Object tag;
	public String size;
	public String imageUrl = "";

	public interface LoadsPhoto {
		void onLoadPhoto(Drawable photo, Object tag);
		Context getContext();
	}

	public LoadGameTileImageTask(LoadsPhoto context, String size, Object tag) {
		this.context = context;
		this.size = size;
		this.tag = tag;
	}

	/**
	 * imageUrl, when not empty, is fetched into the cache instead of the URL that GameTileImage
	 * builds from the feed's template.
	 */
	public LoadGameTileImageTask(LoadsPhoto context, String size, Object tag, String imageUrl) {
		this(context, size, tag);
		this.imageUrl = imageUrl;
	}

	/**
	 * Swaps the callback target. onPostExecute reports to whichever LoadsPhoto is set when it runs.
	 */
	public void onScreenLoad(LoadsPhoto context) {
		this.context = context;
	}

	@Override
	protected Drawable doInBackground(String... args) {
		// args[0] is the product id.
		Context ctx = context.getContext();
		if (imageUrl != null && !imageUrl.equals("")
				&& GameTileImage.quickGetImage(size, args[0], ctx) == null) {
			GameTileImage.downloadFile(imageUrl, new File(GameTileImage.picPath(size, args[0], ctx)));
		}
		return GameTileImage.getImage(size, args[0], ctx);
	}

	@Override
	protected void onPostExecute(Drawable photo) {
		context.onLoadPhoto(photo, tag);
	}
}
