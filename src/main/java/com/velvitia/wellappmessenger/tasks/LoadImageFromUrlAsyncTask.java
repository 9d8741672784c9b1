/*
 * Downloads an image over HTTPS off the main thread, decodes it and stores it in GlobalCache under
 * its URL. On success the callback gets that same URL so the caller can fetch the bitmap from the
 * cache; when anything fails it gets null.
 */
package com.velvitia.wellappmessenger.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.velvitia.wellappmessenger.classes.GlobalCache;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class LoadImageFromUrlAsyncTask extends AsyncTask<Void, Void, String> {

    private final static String TAG = LoadImageFromUrlAsyncTask.class.getSimpleName();
    private final String link;

    public interface OnImageLoadComplete {
        void onImageLoadComplete(String url);
    }

    private final OnImageLoadComplete onImageLoadComplete;

    public LoadImageFromUrlAsyncTask(String link, OnImageLoadComplete onImageLoadComplete) {
        GlobalCache.Init();
        this.link = link;
        this.onImageLoadComplete = onImageLoadComplete;
    }

    @Override
    protected String doInBackground(Void... params) {

        Bitmap bitmap;
        try {
            URL url = new URL(link);
            // The cast needs an https link; any other scheme throws here and the task reports
            // null.
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            // The link itself is the key callers use to read the bitmap back from the cache.
            GlobalCache.addBitmapToMemoryCache(link, bitmap);
            return link;
        } catch (Exception e) {
            Log.e(TAG,e.toString());
            return null;
        }

    }


    @Override
    protected void onPostExecute(String url) {
        if(onImageLoadComplete != null){
            onImageLoadComplete.onImageLoadComplete(url);
        }
        super.onPostExecute(url);
    }

}
