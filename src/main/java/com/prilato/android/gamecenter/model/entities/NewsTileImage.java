/*
 * Caches article images as files named after the article id in the app's cache directory, and
 * treats each file as valid for 30 days. The imagePath argument is itself the download URL.
 * getImage reads the cache, and on a miss or a stale file it downloads again and re-reads.
 * Download errors are swallowed, so the result is null rather than an exception.
 */
package com.prilato.android.gamecenter.model.entities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class NewsTileImage {

  public static final String PIC_SMALL = "40x50";
  public static final String PIC_MEDIUM = "120x120";
  public static final String PIC_LARGE = "200x250";

  /**
   * The L suffixes matter here: 30 days is 2,592,000,000 ms, which is larger than the int maximum
   * of 2,147,483,647.
   */
  public static final long CACHE_IMAGES = (1000L * 60L * 60L * 24L * 30L); // 30 days

  public static BitmapDrawable getImage(String imagePath, String articleId, Context context) {

    BitmapDrawable boxart = quickGetImage(imagePath, articleId, context);

    if (boxart == null) {
      cacheImage(imagePath, articleId, context);
      boxart = quickGetImage(imagePath, articleId, context);
    }

    return boxart;
  }

  public static BitmapDrawable quickGetImage(String imagePath, String articleId, Context context) {

    File gamearteFile = new File(picPath(imagePath, articleId, context));

    BitmapDrawable boxart;

    if (gamearteFile.exists() && !tooOld(gamearteFile)) {
      boxart = new BitmapDrawable(picPath(imagePath, articleId, context));
    } else {
      boxart = null;
    }

    return boxart;
  }

  public static Bitmap shortcutImage(String gameId, Context context) {
    BitmapDrawable boxart = getImage(PIC_MEDIUM, gameId, context);
    Bitmap bmp;

    if (boxart == null) {
      bmp = null;
    } else {
      // The image is scaled to 60x75. It is then cropped to start at row 1 with a height of 75 - 3
      // = 72, leaving a 60x72 bitmap.
      bmp = Bitmap.createScaledBitmap(boxart.getBitmap(), 60, 75, true);

      // cut 1 pixel from the top and 2 from the bottom
      bmp = Bitmap.createBitmap(bmp, 0, 1, bmp.getWidth(), bmp.getHeight() - 3);

    }

    return bmp;

  }


  public static boolean tooOld(File file) {

    long now = System.currentTimeMillis();

    return (file.lastModified() < (now - CACHE_IMAGES));
  }


  /**
   * Returns imagePath unchanged.
   */
  public static String picUrl(String imagePath) {

    return imagePath;
  }


  public static String picPath(String imagePath, String articleId, Context context) {
    // imagePath is ignored. For article "42" the path is "<cache>/42.jpg", so a changed URL for
    // the same article is still served from the cached file until it expires.
    return picDir(articleId, context) + ".jpg";
  }

  public static String picDir(String gameId, Context context) {
    File f = new File(context.getCacheDir().getPath() + "/" + gameId);
    f.mkdirs();
    return f.getPath();
  }

  public static void cacheImage(String imagePath, String articleId, Context context) {

    File gamearteFile = new File(picPath(imagePath, articleId, context));

    if (gamearteFile.exists()) {
      gamearteFile.delete();
    }

    String picUrl = picUrl(imagePath);

    downloadFile(picUrl, gamearteFile);

  }

  public static void downloadFile(String url, File outputFile) {
    try {
      URL u = new URL(url);
      URLConnection conn = u.openConnection();
      int contentLength = conn.getContentLength();

      // When the length is unknown (-1), nothing is written.
      if (contentLength >= 0) {

        DataInputStream stream = new DataInputStream(u.openStream());

        byte[] buffer;
        try {
          buffer = readBody(stream, contentLength);
        } finally {
          stream.close();
        }

        // The file is written only after the full body has been read.
        DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
        fos.write(buffer);
        fos.flush();
        fos.close();
      } // if contentLength >= 0
    } // try
    catch (FileNotFoundException e) {
      // swallow: just means no article image...
    } catch (IOException e) {
      // swallow
    }
  }

  private static byte[] readBody(InputStream in, int length) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int remaining = length;
    while (remaining > 0) {
      // Never asks for more than the bytes still expected, so the loop reads no further than
      // length.
      int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
      if (n < 0) {
        throw new EOFException();
      }
      out.write(chunk, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  }
}
