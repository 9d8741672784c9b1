/*
 * Shows one image file full screen with an optional caption and its file name in a custom action
 * bar. onCreate reads the path, caption and zoom limit from the launching Intent and starts
 * LoadImage. LoadImage decodes a downsampled copy off the main thread and turns it upright using
 * the orientation MediaStore holds for that path; it then fills the view and hides the spinner.
 * The file name and the bitmap are fields shared between the background step and the main thread,
 * and onDestroy recycles the bitmap.
 */
package com.velvitia.wellappmessenger.imageredactor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;

public class ImageViewer extends AppCompatActivity {

    /**
     * Last decoded bitmap, set in onPostExecute and recycled in onDestroy.
     */
    private Bitmap mBitmap;
    private ProgressBar progressBar;
    private ImageView back;
    private TextView name_view, data_text;
    /**
     * name is written by doInBackground and read in onPostExecute, so it only holds a value once
     * loading has finished.
     */
    private String path, data, name;
    private float max_zoom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image);
        TouchImageView mainImage = (TouchImageView)findViewById(R.id.image);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        ActionBar mActionBar = getSupportActionBar();
        mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        mActionBar.setCustomView(R.layout.actionbar_viewer);
        name_view = (TextView)findViewById(R.id.name_viewer);
        data_text = (TextView)findViewById(R.id.data);
        back = (ImageView)findViewById(R.id.back_viewer);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if(extras != null){
            path = extras.getString(Variables.FILE_PATH);
            data = extras.getString(Variables.FILE_DATA);
            // getFloat gives 0 when the extra is absent, and 0 skips setMaxZoom so the view keeps
            // its own limit.
            max_zoom = extras.getFloat(Variables.MAX_ZOOM);
            if(max_zoom!=0){
                mainImage.setMaxZoom(max_zoom);
            }
            if(path!=null){
                // The task only gets a weak reference to the view, so the view of a finished
                // activity can be collected while decoding runs.
                new LoadImage(new WeakReference<TouchImageView>(mainImage)).execute(path);
            }
            if(data!=null){
                data_text.setText(data);
            }
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button closes the viewer with no result data.
                setResult(RESULT_CANCELED, null);
                finish();
            }
        });

    }

    /**
     * Inner class so it can write mBitmap and name and reach the activity's views directly.
     */
    public class LoadImage extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<TouchImageView> imageWeakReference;

        public LoadImage(WeakReference<TouchImageView> imageWeakReference) {
            this.imageWeakReference = imageWeakReference;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            mBitmap = bitmap;
            if (imageWeakReference != null) {
                TouchImageView imageView = imageWeakReference.get();
                // When decoding failed or the view is gone, the name and spinner stay as they
                // were; mBitmap is still assigned so onDestroy can recycle it.
                if (imageView != null && bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                    name_view.setText(name);
                    progressBar.setVisibility(View.GONE);
                }
            }
        }
        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            Bitmap bitmap = null;
            if (path != null) {

                try {
                    File f = new File(path);
                    name = f.getName();
                    BitmapFactory.Options bfOptions = new BitmapFactory.Options();
                    // First pass reads only the dimensions into outWidth and outHeight, without
                    // allocating pixels.
                    bfOptions.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(new FileInputStream(path), null, bfOptions);

                    // grow the sample factor until either side would drop below 340 px
                    double up_sample = 1;
                    // Example: for a 4000x3000 image the factor grows 1, 1.5, 2.25, 3.375, 5.0625;
                    // at 5.0625 the height gives 3000/5.0625/2 ≈ 296 < 340, so the loop stops and
                    // inSampleSize becomes 5. If the bounds pass failed, outWidth is negative, the
                    // loop never runs and the factor stays 1.
                    while(bfOptions.outWidth/up_sample/2>= 340 && bfOptions.outHeight/up_sample/2 >= 340){
                        up_sample = up_sample*1.5;
                    }

                    bfOptions.inSampleSize = (int) up_sample;
                    bfOptions.inJustDecodeBounds = false;

                    // Second pass decodes the pixels with a fresh options object that carries only
                    // the sample size.
                    BitmapFactory.Options newOPT = new BitmapFactory.Options();
                    newOPT.inSampleSize = bfOptions.inSampleSize;
                    newOPT.inJustDecodeBounds = bfOptions.inJustDecodeBounds;
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(path), null, newOPT);

                    // rotate photo
                    if (bitmap != null) {
                        // A file MediaStore does not know gives a null Uri, which orientationPhoto
                        // turns into an identity matrix, so the image is kept as decoded.
                        Uri uriIMG = getImageContentUri(path);
                        Matrix matrix = orientationPhoto(uriIMG);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                                matrix, false);
                    }
                }catch (final FileNotFoundException e) {
                    Log.e("Error", e.toString());
                }
            }
            return bitmap;
        }
    }

    /**
     * Finds the MediaStore row whose DATA column equals the path and builds its content Uri from
     * the _ID; returns null when no row matches.
     */
    public Uri getImageContentUri(String filePath) {
        Uri uri = null;
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media._ID },
                MediaStore.Images.Media.DATA + "=? ",
                new String[] { filePath }, null);
        if (cursor != null && cursor.moveToFirst()) {
            int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.Media._ID));
            cursor.close();
            uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "" + id);
        }
        return uri;
    }


    /**
     * Reads the ORIENTATION column for the Uri and returns a rotation of 90, 180 or 270 degrees;
     * any other value, a null Uri or an empty result gives an unrotated matrix.
     */
    public Matrix orientationPhoto(Uri mUri){

        String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
        Cursor cur = mUri != null
                ? getContentResolver().query(mUri, orientationColumn, null, null, null)
                : null;
        int orientation = 0;
        if (cur != null) {
            if(cur.getCount()>0){
                if (cur.moveToFirst()) {
                    int orientationColumnIndex = cur.getColumnIndex(orientationColumn[0]);
                    orientation = cur.getInt(orientationColumnIndex);
                }
            }
            cur.close();
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case 90:
                matrix.postRotate(90);
                break;
            case 180:
                matrix.postRotate(180);
                break;
            case 270:
                matrix.postRotate(270);
                break;
            default:
                break;
        }
        return matrix;
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mBitmap != null) {
            mBitmap.recycle();
        }
    }
}
