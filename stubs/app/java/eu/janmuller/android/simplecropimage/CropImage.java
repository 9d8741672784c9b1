// Stand-in for CropImage of the simple-crop-image library (eu.janmuller.android.simplecropimage),
// which no registry serves. It has no crop screen: it takes the largest centred area of ratio
// aspectX:aspectY from the picture at "image-path", scales it to outputX x outputY when "scale" is
// set, and answers it as JPEG bytes under "byte" (the form the app's callers read).
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class CropImage extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String path = extras != null ? extras.getString("image-path") : null;
        Bitmap bitmap = path != null ? BitmapFactory.decodeFile(path) : null;
        if (bitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int aspectX = extras.getInt("aspectX");
        int aspectY = extras.getInt("aspectY");
        if (aspectX > 0 && aspectY > 0) {
            if (width * aspectY > height * aspectX) {
                width = height * aspectX / aspectY;
            } else {
                height = width * aspectY / aspectX;
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap,
                (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2, width, height);

        int outputX = extras.getInt("outputX");
        int outputY = extras.getInt("outputY");
        if (extras.getBoolean("scale") && outputX > 0 && outputY > 0) {
            cropped = Bitmap.createScaledBitmap(cropped, outputX, outputY, true);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
        Intent result = new Intent();
        result.putExtra("byte", out.toByteArray());
        setResult(RESULT_OK, result);
        finish();
    }
}
