/*
 * Downloads images from URLs into ImageViews, keeping decoded bitmaps in a synchronized map of
 * soft references keyed by URL so repeated requests can skip the network. setImage checks the
 * cache; on a miss or a cleared reference it starts an AsyncImageDownload, which shows the
 * progress bar, fetches and caches the bitmap in the background, then shows the result and hides
 * the bar. On a hit the view is updated at once.
 */
package fi.fenrotec.support.http_image_tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class CachingImageDownloader {
    	
    private Bitmap errorBitmap;
    
    /**
     * Soft references let the garbage collector reclaim bitmaps under memory pressure; entries are
     * only ever added, so a cleared reference stays keyed and causes a fresh download.
     */
    Map<URL, SoftReference<Bitmap>> theCache;
    
    public CachingImageDownloader() {
    	theCache = Collections.synchronizedMap(new LinkedHashMap<URL, SoftReference<Bitmap>>());
    }
    
    public void setImage(URL url, ImageView image, ProgressBar progressBar) {
    	SoftReference<Bitmap> theReference = theCache.get(url);
        if (theReference == null) {
        	new AsyncImageDownload(image, progressBar).execute(url);
        } else {
        	Bitmap bitmap = theReference.get();
        	// Null here means the collector reclaimed the bitmap or an earlier fetch failed.
        	if (bitmap == null) {
        		new AsyncImageDownload(image, progressBar).execute(url);
            } else {
        		image.setImageBitmap(bitmap);
                image.setVisibility(View.VISIBLE);
                
                progressBar.setVisibility(View.GONE);
                
                image.invalidate();
            }
        }    	
    }
    // Assume that the image doesn't exist in the cache
    private Bitmap fetchBitmap(URL url) {
        // Returns null when opening, reading or decoding fails, since BitmapFactory.decodeStream
        // also yields null for undecodable data; the finally block closes the stream even if
        // decoding throws.
        try {
            URLConnection connection = url.openConnection();
            InputStream stream = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(stream);
            } finally {
                stream.close();
            }
        } catch (MalformedURLException e) {
        	e.printStackTrace();
            return null;
        } catch (IOException e) {
        	e.printStackTrace();
            return null;
        }
    }
    class AsyncImageDownload extends AsyncTask<URL, Object, Bitmap> {

    	private ImageView imageView;
    	private ProgressBar progressBar;
    	
    	public AsyncImageDownload(ImageView imageView, ProgressBar progressBar) {
    		this.imageView = imageView;
    		this.progressBar = progressBar;
    	}
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		imageView.setVisibility(View.INVISIBLE);
    		progressBar.setVisibility(View.VISIBLE);
    	}    	
    	
		@Override
		protected Bitmap doInBackground(URL... params) {
			Bitmap bitmap = fetchBitmap(params[0]);
        	// Runs on the worker thread while setImage reads the same synchronized map on the UI
        	// thread. A failed fetch stores a reference to null, so a later call sees a null
        	// bitmap and downloads again.
        	theCache.put(params[0], new SoftReference<Bitmap>(bitmap));
			return bitmap;
		}
		@Override
        protected void onPostExecute(Bitmap bitmap) {
    		progressBar.setVisibility(View.GONE);
    		// After a failed fetch the bitmap is null, which clears whatever image the view held.
    		imageView.setImageBitmap(bitmap);
    		imageView.setVisibility(View.VISIBLE);
    		imageView.invalidate();    		
        }    
    	
    }
}
