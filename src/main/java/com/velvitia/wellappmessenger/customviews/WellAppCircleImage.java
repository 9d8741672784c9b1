/*
 * Draws a user picture as a circle with a green ring, and can load that picture from a shared
 * in-memory bitmap cache. After setImageBitmap or setImageURI has run, onDraw skips the normal
 * ImageView drawing. It centre-crops the current bitmap to a square, scales it to the view width
 * and masks it to a circle. It then strokes the ring, all inside a layer faded by the custom
 * alpha. getHandler returns a main-looper handler that holds the view weakly and applies a
 * "user_image" message only while the view's recycler position still matches.
 */
package com.velvitia.wellappmessenger.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.GlobalCache;

import java.lang.ref.WeakReference;

public class WellAppCircleImage extends ImageView{

    private static final String TAG = WellAppCircleImage.class.getSimpleName();
    /**
     * Opacity from 0 to 255 for the layer onDraw opens around a user image; 255 draws fully
     * opaque.
     */
    private int alpha = 255;
    /**
     * Both overridden setters set this and nothing resets it, so once an image arrives through
     * them the view keeps the circular drawing path.
     */
    private boolean isUserImage = false;
    // -1 until setRecyclerPosition is called; 0 is the first row.
    private int recyclerPosition = -1;

    public WellAppCircleImage(Context context) {
        super(context);
    }

    public WellAppCircleImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WellAppCircleImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        Log.i(TAG, "setImageBitmap");
        isUserImage = true;
        super.setImageBitmap(bm);
    }

    @Override
    public void setImageURI(Uri uri) {
        Log.i("setImageURI", "setImageURI");
        isUserImage = true;
        super.setImageURI(uri);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A drawable set any other way, for example from layout XML, draws as a plain ImageView.
        if (isUserImage) {
            int wc = canvas.getWidth();
            int hc = canvas.getHeight();
            // The layer spans the whole canvas and applies alpha to everything drawn until
            // restoreToCount, so setCustomAplpha fades both the picture and the ring.
            int saveCount = canvas.saveLayerAlpha(0, 0, wc, hc, alpha, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            Drawable drawable = getDrawable();
            if (drawable != null) {
                int w = getWidth(), h = getHeight();
                // Before layout the width or height is still zero, and a zero-size bitmap cannot
                // be created, so nothing is drawn then.
                if (w != 0 && h != 0) {
                    // Only the width is passed, so the circle is always w by w even in a
                    // non-square view, and the drawable has to be a BitmapDrawable for the cast.
                    Bitmap roundBitmap = getCroppedBitmap(getScaledBitmap(((BitmapDrawable) drawable).getBitmap(), w), w, getResources());
                    canvas.drawBitmap(roundBitmap, 0, 0, null);
                }
            }
            canvas.restoreToCount(saveCount);
        } else {
            super.onDraw(canvas);
        }
    }

    /**
     * Centre-crops to a square whose side is the shorter edge, then scales to wh by wh without
     * filtering; for example, 300x200 becomes a 200x200 crop, then 96x96 for wh 96, and the crop
     * is returned as is when its side already equals wh.
     */
    private Bitmap getScaledBitmap(Bitmap bmp, int wh) {
        int sourceWidth = bmp.getWidth();
        int sourceHeight = bmp.getHeight();
        int dimention = sourceWidth >= sourceHeight ? sourceHeight : sourceWidth;
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(bmp, dimention, dimention);
        return dimention == wh ? bitmap : Bitmap.createScaledBitmap(bitmap, wh, wh, false);
    }

    /**
     * With wh 96 the stroke is 4, so the picture is clipped to radius 44 around (48,48) and the
     * ring, centred on that radius, spans radii 42 to 46; below 24 pixels the stroke is 0, which
     * Paint draws as a hairline.
     */
    private Bitmap getCroppedBitmap(Bitmap bmp,int wh, Resources resources){
        Log.i("getCroppedBitmap", "getCroppedBitmap");
        Bitmap output = Bitmap.createBitmap(wh, wh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        Paint paint2 = new Paint();
        int stroke = wh/24;

        final Rect rectBitmap = new Rect(stroke, stroke, wh - stroke, wh - stroke);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);

        canvas.drawCircle(wh / 2 + 0.0f, wh / 2 + 0.0f, wh / 2 - stroke + 0.0f, paint);
        // SRC_IN keeps bitmap pixels only where the circle was painted, leaving the corners
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // Source and destination share the inset rect, so pixels copy one to one and a stroke-wide
        // border of the scaled picture is dropped.
        canvas.drawBitmap(bmp, rectBitmap, rectBitmap, paint);

        paint2.setColor(resources.getColor(R.color.wellapp_main_green));
        paint2.setStrokeWidth(stroke);
        paint2.setAntiAlias(true);
        paint2.setAlpha(255);
        paint2.setStyle(Paint.Style.STROKE);
        canvas.drawCircle(wh / 2, wh / 2, wh / 2 - stroke, paint2);

        return output;
    }

    /**
     * Only views that took an image through the overridden setters use this alpha, since the plain
     * drawing path ignores it.
     */
    public void setCustomAplpha(int alpha) {
        this.alpha = alpha;
        invalidate();
    }

    /**
     * Pass the adapter row this view now shows, so a late cache load meant for an earlier row is
     * ignored.
     */
    public void setRecyclerPosition(int position) {
        recyclerPosition = position ;
    }

    public int getRecyclerPosition() {
        return recyclerPosition;
    }


    @Override
    public Handler getHandler() {
        // Each call builds a new handler on the main looper, so its messages run on the UI thread.
        return new LoadUserImageHandler(this);
    }

    private static class LoadUserImageHandler extends Handler {

        private final WeakReference<WellAppCircleImage> wellAppCircleImageWeakReference;

        public LoadUserImageHandler(WellAppCircleImage wellAppCircleImage) {
            super(Looper.getMainLooper());
            this.wellAppCircleImageWeakReference = new WeakReference<WellAppCircleImage>(wellAppCircleImage);
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                String type = bundle.getString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("user_image")) {
                        String bitmapKey = bundle.getString("bitmap_key");
                        // A missing position reads as 0, which still matches a view at row 0 or
                        // one that never set a position.
                        int recyclerPosition = bundle.getInt("recycler_position", 0);
                        if (!TextUtils.isEmpty(bitmapKey)) {
                            setupImage(bitmapKey, recyclerPosition);
                        }
                    }
                }
            }
            super.handleMessage(msg);
        }

        protected void setupImage(String bitmapKey, int recyclerPosition) {
            WellAppCircleImage wellAppCircleImage = wellAppCircleImageWeakReference.get();
            if (wellAppCircleImage != null) {
                // Applies the image only if the view still holds the requested position, or holds
                // -1, the default when setRecyclerPosition was never called. This keeps a recycled
                // row from showing another row's image.
                if (wellAppCircleImage.recyclerPosition == recyclerPosition || wellAppCircleImage.recyclerPosition == -1) {
                    // When the key is not cached nothing changes and the reference stays, so
                    // another message to the same handler can still apply an image.
                    if (GlobalCache.isBitmapInMemCache(bitmapKey)) {
                        Bitmap image = GlobalCache.getBitmapFromMemCache(bitmapKey);
                        wellAppCircleImage.setImageBitmap(image);
                        // After one image is applied the reference is emptied, so later messages
                        // to this handler find no view and do nothing.
                        wellAppCircleImageWeakReference.clear();
                    }
                }
            }
        }
    }

}
