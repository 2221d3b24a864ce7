/*
 * Runs NewsTileImage.getImage on a background thread and then passes the resulting drawable,
 * together with the caller's tag, to the LoadPhoto callback on the UI thread.
 */
package com.prilato.android.gamecenter.model.entities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

public class LoadNewsTileImageTask extends AsyncTask<String, Void, Drawable> {

  public LoadPhoto context;
  public Object tag = null;
  public String imagePath;

  public LoadNewsTileImageTask(LoadPhoto context, String imagePath) {
    this.context = context;
    this.imagePath = imagePath;
  }

  public LoadNewsTileImageTask(LoadPhoto context, String imagePath, Object tag) {
    this.context = context;
    this.tag = tag;
    this.imagePath = imagePath;
  }

  public interface LoadPhoto {
    void onLoadPhoto(Drawable photo, Object tag);

    Context getContext();
  }


  /**
   * Swaps in a new callback. The result goes to whichever callback is set when onPostExecute runs.
   */
  public void onScreenLoad(LoadPhoto context) {
    this.context = context;
  }

  @Override
  public Drawable doInBackground(String... args) {

    // execute must receive at least one argument; args[0] is the article id that keys the cache.
    // The drawable may be null if the download failed.
    Drawable photo = NewsTileImage.getImage(imagePath, args[0], context.getContext());

    return photo;
  }

  @Override
  public void onPostExecute(Drawable photo) {
    context.onLoadPhoto(photo, tag);
  }

}
