/*
 * Holds three process-wide in-memory LRU caches: bitmaps by number, bitmaps by string key, and
 * link preview statuses by string key. Init creates any cache that is still null and gives each
 * one a sixteenth of the VM's maximum heap, measured in kilobytes, so entries are weighed in
 * kilobytes too. The add, get and remove methods read these static fields directly, and the
 * numeric methods, the status methods and the string remove and contains methods do no null check
 * on their cache, so Init must run before those are used.
 */
package com.velvitia.wellappmessenger.classes;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;

public class GlobalCache {

    //Memory cache
    private static LruCache<Long, Bitmap> mMemoryCache;
    /**
     * Bitmaps under string keys; the string methods all use this cache.
     */
    private static LruCache<String, Bitmap> mMemoryCacheDouble;
    private static LruCache<String, LinkPreviewTwitterStatus> mLinkPreviewTwitterCache;

    //Constants
    public static final long profileNoImageIndex = 1;
    /**
     * Numeric indexes above this value are moved up by it before use as keys, while 1 to 100 are
     * used as they are.
     */
    private static final long offset = 100;


    public static void Init(){
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        int maxMemory;
        int cacheSize;


        if (mMemoryCache == null) {
            // Worked example: a 256 MB heap gives 262144 KB, and a sixteenth of that is a 16384 KB
            // budget per cache.
            maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cacheSize = maxMemory / 16;
            mMemoryCache = new LruCache<Long, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(Long index, Bitmap bitmap) {
                    // The cache size will be measured in kilobytes rather than
                    // number of items.
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }

        if(mMemoryCacheDouble == null) {
            // Use 1/16th of the available memory for this memory cache.
            maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cacheSize = maxMemory / 16;

            Log.i("GlobalCache","maxMemory="+maxMemory+" cacheSize="+cacheSize);

            mMemoryCacheDouble = new LruCache<String, Bitmap>(cacheSize) {

                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    Log.i("GlobalCache","sizeOf="+ bitmap.getRowBytes() * bitmap.getHeight() / 1024);
                    return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                }
            };
        }



        if(mLinkPreviewTwitterCache == null) {

            // Use 1/16th of the available memory for this memory cache.
            maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
            cacheSize = maxMemory / 16;
            mLinkPreviewTwitterCache = new LruCache<String, LinkPreviewTwitterStatus>(cacheSize) {
                @Override
                protected int sizeOf(String key, LinkPreviewTwitterStatus status) {
                    // The status's own size estimate, in bytes, turned into kilobytes with the
                    // same rounding down.
                    return status.sizeOf() / 1024;
                }
            };
        }
    }




    //Special kind
    public static void addBitmapToMemoryCache(long index, Bitmap bitmap) {
        //Check minimum index
        //index 0 is not allowed. It may be used latter for future use
        if(index >=1 && bitmap != null) {
            if (index <= offset) {
                //Do not check if it exists
                mMemoryCache.put(index, bitmap);

            } else {
                mMemoryCache.put(offset + index, bitmap);
            }
        }
    }
    /**
     * Applies the same key shift as the add method, so index 150 looks up key 250; it gives null
     * when nothing is stored there.
     */
    public static Bitmap getBitmapFromMemCache(long index) {
        if (index <= offset) {
            return mMemoryCache.get(index);

        } else {
            return mMemoryCache.get(offset + index);
        }
    }




    //Double kind
    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        Log.i("GlobalCache","addBitmapToMemoryCache key="+ key);
        if(key != null && bitmap != null && mMemoryCacheDouble != null) {
            mMemoryCacheDouble.put(key, bitmap);
        }
    }
    public static Bitmap getBitmapFromMemCache(String key) {
        Log.i("GlobalCache","getBitmapFromMemCache key="+ key);
        // A null or empty key, or a cache not yet created by Init, yields null instead of a
        // lookup.
        if (key != null && !TextUtils.isEmpty(key) && mMemoryCacheDouble != null) {
            return mMemoryCacheDouble.get(key);
        }else{
            return null;
        }
    }




    public static Bitmap removeBitmapFromMemCache(String key) {
        if (!TextUtils.isEmpty(key)) {
            return mMemoryCacheDouble.remove(key);
        }else{
            return null;
        }
    }

    public static boolean isBitmapInMemCache(String key) {
        boolean result = false;
        if (!TextUtils.isEmpty(key) ) {
            // A get here counts as a use, so a key checked this way is moved to the most recently
            // used end of the LRU order.
            if(mMemoryCacheDouble.get(key) != null){
                result = true;
            }else{
                result = false;
            }
        }
        return result;
    }

    /*
*   TWITTER
* */

    public static void addStatusToCache(String key, LinkPreviewTwitterStatus status) {
        if (key != null && !TextUtils.isEmpty(key) && status != null) {
            mLinkPreviewTwitterCache.put(key, status);
        }
    }


    public static LinkPreviewTwitterStatus getStatusFromChache(String key) {
        if(key != null && !TextUtils.isEmpty(key) ) {
            return mLinkPreviewTwitterCache.get(key);
        }else{
            return null;
        }
    }





    /**
     * The shared placeholder bitmap lives under index 1, which is below the offset and so keeps
     * its own number as its key.
     */
    public static Bitmap getBitmapProfileNoImage(){
        return mMemoryCache.get(profileNoImageIndex);
    }
}
