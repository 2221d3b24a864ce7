/*
 * Downloads game images and caches them as files under the app's cache directory, keyed by game id
 * and size, and treats a cached file as valid for one week. getImage tries the cache first. On a
 * miss or a stale file it deletes the old file, downloads again and re-reads the cache. Any
 * download failure is swallowed, so callers see a null image instead of an exception.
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

public class GameTileImage{
	
	public static final String PIC_SMALL = "120x120";
	public static final String PIC_MEDIUM = "150x150";
	public static final String PIC_LARGE = "200x250";
	
	public static final String PIC_BOXART = "boxart"; 
	
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms. This fits in an int, so the int arithmetic does not
	 * overflow before it is widened to long.
	 */
	public static final long CACHE_IMAGES = (1000 * 60 * 60 * 24 * 7); // 1 week

	public static BitmapDrawable getImage (String size, String gameId, Context context){
		
		BitmapDrawable boxart = quickGetImage (size,gameId,context);
		
		if (boxart==null) {
			cacheImage(size,gameId,context);
			boxart = quickGetImage (size,gameId,context);
		}
		
		return boxart;
	}
	
	public static BitmapDrawable quickGetImage (String size, String gameId, Context context){

		File gamearteFile = new File(picPath (size,gameId, context));
		
		BitmapDrawable boxart;
		
		// A stale file counts as missing, which makes getImage download it again.
		if (gamearteFile.exists() && !tooOld(gamearteFile)) {
			boxart = new BitmapDrawable(picPath (size,gameId, context));
		}
		else {
			boxart = null; 
		}
		
		return boxart;
	}

	public static Bitmap shortcutImage (String gameId, Context context){
		 BitmapDrawable boxart = getImage (PIC_MEDIUM,gameId, context);
		 Bitmap bmp;
		 
		 if (boxart==null) {
			 bmp=null;
		 }
		 else {
			 bmp = boxart.getBitmap();
		 }
		 
		 return bmp;

	}

	public static boolean tooOld(File file)  {
		
		long now = System.currentTimeMillis();
		
		// File.lastModified returns 0 for a file that does not exist, so a missing file also
		// counts as too old.
		return (file.lastModified() < (now - CACHE_IMAGES));
	}
	
	
	/**
	 * Only PIC_BOXART and PIC_MEDIUM map to URLs. Any other size returns "", which makes new URL
	 * throw MalformedURLException, an IOException that downloadFile catches. The application path,
	 * when set, is used as a format pattern with gameId as its single argument.
	 */
	public static String picUrl (Context context, String size,String gameId){
		
		String picUrl="";
		
		GCApplicationContext gcContext = (GCApplicationContext) context.getApplicationContext();
		
		if (size.equals(PIC_BOXART)) {
			picUrl = gcContext.getGameDetailsImagePath() == null ? String.format("http://cdn.example/images/games/ga2/240W/%se.png",gameId) : String.format(gcContext.getGameDetailsImagePath(),gameId);
		}
		else if (size.equals(PIC_MEDIUM)) {
			picUrl = gcContext.getGameTileImagePath() == null ? String.format("http://cdn.example/images/games/ga2/150x150/%se.png",gameId) : String.format(gcContext.getGameTileImagePath(),gameId);
		}
		
		return picUrl;
	}
	
	
	public static String picPath (String size, String gameId, Context context){
		// picDir returns no trailing separator. For gameId "123" and PIC_MEDIUM the path becomes
		// "<cache>/123150x150e.png", which sits beside the directory picDir created.
		return picDir(gameId, context) + size + "e.png";
	}
	
	public static String picDir (String gameId, Context context) {
		File f = new File (context.getCacheDir().getPath()+"/"+gameId);
		// Each path lookup also creates the directory as a side effect.
		f.mkdirs();
		return f.getPath();
	}
	
	public static void cacheImage (String size, String gameId, Context context) {

		File gamearteFile = new File(picPath (size,gameId, context));
		
		// The old file is removed first, so a failed download leaves no file, and the next
		// quickGetImage returns null.
		if (gamearteFile.exists()) {
			gamearteFile.delete();
		}
		
		String picUrl = picUrl(context,size,gameId);
		downloadFile(picUrl,gamearteFile);
		
	}
	
	public static void downloadFile(String url, File outputFile) {
		try {
			URL u = new URL(url);
			URLConnection conn = u.openConnection();
			int contentLength = conn.getContentLength();

			// When the server gives no length (-1), nothing is fetched or written.
			if (contentLength >= 0) {

				DataInputStream stream = new DataInputStream(u.openStream());

				byte[] buffer;
				try {
					buffer = readBody(stream, contentLength);
				} finally {
					stream.close();
				}

				// The file is opened only after the whole body has been read, so a short read
				// never leaves a partial file behind.
				DataOutputStream fos = new DataOutputStream(new FileOutputStream(outputFile));
				fos.write(buffer);
				fos.flush();
				fos.close();
			} // if contentLength >= 0
		} // try
		catch (FileNotFoundException e) {
			// swallow: no image available
		} catch (IOException e) {
			// swallow
		}
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. For example, 20000 bytes are read as
	 * 8192, 8192 and then 3616. If the stream ends early, it throws EOFException.
	 */
	private static byte[] readBody(InputStream in, int length) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int remaining = length;
		while (remaining > 0) {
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
