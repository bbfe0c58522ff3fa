/*
 * Keeps one Volley request queue and one image loader for the whole process, each built on first
 * use and reused after that. getImageLoader builds on getRequestQueue, so image downloads go
 * through the same network stack and URL rewriting as data requests. getInstance returns null
 * until onCreate has run.
 */
package com.fensalix.readersden;

import android.app.Application;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * The application: holds the one Volley request queue and image loader that every screen uses.
 */
public class AppController extends Application {

    /**
     * When this system property holds a base address such as http://127.0.0.1:8089, requests to
     * the two book APIs go to that address with the same path and query.
     */
    private static final String API_PROPERTY = "readersden.api";
    /**
     * These prefixes are matched in order, and each ends with a slash that the rewrite keeps.
     */
    private static final String[] API_HOSTS = {"https://www.googleapis.com/", "http://api.nytimes.com/"};

    private static AppController mInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized AppController getInstance() {
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String url) {
                    // The property is read on every request rather than once, so changing it sends
                    // later requests elsewhere without rebuilding the queue.
                    String api = System.getProperty(API_PROPERTY);
                    if (api != null) {
                        for (String host : API_HOSTS) {
                            if (url.startsWith(host)) {
                                return api + url.substring(host.length() - 1);
                            }
                        }
                    }
                    return url;
                }
            }));
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(getRequestQueue(), new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so LruCache counts entries here: it keeps at most 20
                // bitmaps, whatever their size.
                private final LruCache<String, Bitmap> bitmaps = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return bitmaps.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    bitmaps.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
