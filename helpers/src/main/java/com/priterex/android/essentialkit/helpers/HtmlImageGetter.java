package com.priterex.android.essentialkit.helpers;

import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.Html;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class HtmlImageGetter implements Html.ImageGetter {
	UrlDrawable urlDrawable;

	@Override
	public Drawable getDrawable(String source) {
		Drawable drawable = null;
		
		try {
			urlDrawable = new UrlDrawable();
			// Returns the empty placeholder at once; the image is filled in later, when the
			// download finishes.
			new AsyncImageDownloader(source, urlDrawable).execute();
			
			drawable = urlDrawable;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return drawable;
	}

	private class AsyncImageDownloader extends AsyncTask<Void, Void, Drawable> {
		URL url;
		UrlDrawable urlDrawable;
		
		public AsyncImageDownloader(String urlStr, UrlDrawable urlDrawable) {
			try {
				// A malformed source leaves url null, which doInBackground treats as nothing to
				// download.
				this.url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			this.urlDrawable = urlDrawable;
		}

		@Override
		protected Drawable doInBackground(Void... params) {
			Drawable drawable = null;

			// The source could not be parsed as a URL, nothing to download
			if (this.url == null) {
				return null;
			}

			// The stream is closed once read, on success and failure alike.
			try (InputStream inputStream = this.url.openStream()) {
				drawable = Drawable.createFromStream(inputStream, null);
			
			}catch(IOException e) { 
				e.printStackTrace();
			}

			return drawable;
		}

		@Override
		protected void onPostExecute(final Drawable drawable) {
			// AsyncTask runs this on the main thread. The placeholder takes the image's size, as
			// both start with empty bounds and would draw nothing, and asks to be drawn again.
			if (drawable != null) {
				drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				urlDrawable.setBounds(drawable.getBounds());
			}
			urlDrawable.innerDrawable = drawable;
			urlDrawable.invalidateSelf();
		}
	}
	
	private class UrlDrawable extends BitmapDrawable {
		protected Drawable innerDrawable;

		@Override
		public void draw(Canvas canvas) {
			// Draws nothing until the download has set an image, and keeps drawing nothing if it
			// yielded null.
			if(innerDrawable != null) {
				innerDrawable.draw(canvas);
			} 
		}
	}
}
