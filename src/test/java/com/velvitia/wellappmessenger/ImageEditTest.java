/*
 * Drives the ImageRedactor editor and ImageViewer under Robolectric on a made-up 1000x500 JPEG and
 * checks the files the editor hands back. Helpers open the editor with a file uri and a required
 * size, press next to collect the result paths, and decode the saved file. Other helpers fake
 * single touches for crop frames and the size slider, and two-finger pinches for the viewer. The
 * tests combine turning, cropping and halving, turn the screen during a crop, feed in bytes that
 * cannot be decoded, fill and empty the photo strip, and check that viewer zoom stops at max_zoom.
 */
package com.velvitia.wellappmessenger;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.velvitia.wellappmessenger.imageredactor.DataUtil;
import com.velvitia.wellappmessenger.imageredactor.ImageRedactor;
import com.velvitia.wellappmessenger.imageredactor.ImageViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image editor's rules on the file it saves: a turn, a crop and the size reduction (slider and
 * required size), on a 1000x500 picture; the strip of up to ten photos; and the viewer's zoom.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {

    /**
     * Writes a 1000x500 bitmap as a JPEG to the public pictures folder, replacing picture.jpg on
     * each call.
     */
    private File picture() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888);
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File file = new File(dir, "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * requiredSize is passed on as the required_size extra; the tests use 0 or 400.
     */
    private Activity open(File picture, int requiredSize) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageRedactor.class)
                .putExtra("file_uri", Uri.fromFile(picture).toString()).putExtra("required_size", requiredSize);
        return Robolectric.buildActivity(ImageRedactor.class, intent).setup().get();
    }

    private static ArrayList<String> sent(Activity editor) {
        // Pressing next makes the editor set its result, and the paths are read from
        // get_array_path.
        editor.findViewById(R.id.next).performClick();
        return shadowOf(editor).getResultIntent().getStringArrayListExtra("get_array_path");
    }

    private Bitmap saved(Activity editor) {
        ArrayList<String> paths = sent(editor);
        assertEquals(1, paths.size());
        // The edited image is expected under the app's images folder.
        assertTrue(paths.get(0).contains("WellApp/WellAppImages"));
        return BitmapFactory.decodeFile(paths.get(0));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are the same moment.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void turnSwapsTheSidesAndIsCutToTheRequiredSize() throws Exception {
        // Worked example: the turn makes the 1000x500 picture 500x1000, and fitting the longer
        // side into 400 gives 200x400.
        Activity editor = open(picture(), 400);
        editor.findViewById(R.id.rotate).performClick();
        Bitmap bitmap = saved(editor);
        assertEquals(200, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
    }

    /** Frames the left half of the picture in the crop view and confirms; returns the view's scale. */
    private static float cropLeftHalf(Activity editor) {
        editor.findViewById(R.id.button2).performClick();
        // button2 opens the crop view, and idling lets it lay out so its size is known.
        shadowOf(Looper.getMainLooper()).idle();
        View crop = editor.findViewById(R.id.image_preview);
        Bitmap screen = Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing into an off-screen bitmap runs the view's drawing, which places the first frame.
        crop.draw(new Canvas(screen));
        // Drawing sets the frame on the whole picture, fitted to the view's width; its right edge
        // is dragged to the middle, so the left half is kept.
        float scale = crop.getWidth() / 1000f, right = crop.getWidth(), middle = crop.getHeight() / 2f;
        // The press starts 5 pixels inside the right edge so it takes hold of the frame's edge
        // rather than landing outside the view.
        touch(crop, MotionEvent.ACTION_DOWN, right - 5, middle);
        touch(crop, MotionEvent.ACTION_MOVE, right / 2, middle);
        touch(crop, MotionEvent.ACTION_UP, right / 2, middle);
        editor.findViewById(R.id.ok).performClick();
        return scale;
    }

    @Test
    public void cropKeepsTheFramedPart() throws Exception {
        Activity editor = open(picture(), 0);
        float scale = cropLeftHalf(editor);
        Bitmap bitmap = saved(editor);
        // The left half of 1000x500 is 500x500. The tolerance is 2 screen pixels turned into
        // picture pixels, so a view 480 wide, with scale 0.48, allows about 4.2.
        assertEquals(500, bitmap.getWidth(), 2 / scale);
        assertEquals(500, bitmap.getHeight(), 2 / scale);
    }

    /** Drags the size slider to 50 percent and confirms. */
    private static void reduceToHalf(Activity editor) {
        editor.findViewById(R.id.reduce).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View seekBar = editor.findViewById(R.id.seekBar);
        // 40 of the slider's 90 steps is 50 percent.
        float x = seekBar.getPaddingLeft() + 40 / 90f * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        // The press starts at the slider's far right and then moves to the 50 percent point, so
        // the thumb is really dragged.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getWidth() - 1, y);
        touch(seekBar, MotionEvent.ACTION_MOVE, x, y);
        touch(seekBar, MotionEvent.ACTION_UP, x, y);
        editor.findViewById(R.id.ok).performClick();
    }

    @Test
    public void sliderReducesToItsPercentage() throws Exception {
        Activity editor = open(picture(), 0);
        reduceToHalf(editor);
        Bitmap bitmap = saved(editor);
        // Half of 1000x500 is 500x250, accepted within 10 and 5 pixels.
        assertEquals(500, bitmap.getWidth(), 10);
        assertEquals(250, bitmap.getHeight(), 5);
    }

    @Test
    public void cropAfterAReductionStaysCroppedWhenTurned() throws Exception {
        Activity editor = open(picture(), 0);
        reduceToHalf(editor);
        float scale = cropLeftHalf(editor);
        editor.findViewById(R.id.rotate).performClick();
        Bitmap bitmap = saved(editor);
        // The same 500x500 as cropping alone is expected; a square keeps both side lengths when
        // turned.
        assertEquals(500, bitmap.getWidth(), 2 / scale);
        assertEquals(500, bitmap.getHeight(), 2 / scale);
    }

    @Test
    public void turnedCropAfterAScreenTurnKeepsOneFramePerPhoto() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageRedactor.class)
                .putExtra("file_uri", Uri.fromFile(picture()).toString());
        ActivityController<ImageRedactor> controller = Robolectric.buildActivity(ImageRedactor.class, intent).setup();
        cropLeftHalf(controller.get());
        controller.get().findViewById(R.id.rotate).performClick();
        // Switching to landscape and recreating the activity imitates a screen turn in the middle
        // of editing.
        RuntimeEnvironment.setQualifiers("+land");
        Activity editor = controller.recreate().get();
        editor.findViewById(R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View crop = editor.findViewById(R.id.image_preview);
        crop.draw(new Canvas(Bitmap.createBitmap(crop.getWidth(), crop.getHeight(), Bitmap.Config.ARGB_8888)));
        // The frame drawn for the new screen takes the photo's own slot in the per-photo lists.
        int frames = DataUtil.orientation_list.size();
        editor.findViewById(R.id.cancel).performClick();
        sent(editor);
        assertEquals(1, frames);
    }

    @Test
    public void pictureThatDoesNotDecodeIsSentAsItIs() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        // The decoder answers null for it, as a device's does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // A picture that cannot be decoded comes back as its single, unchanged path.
        assertEquals(Collections.singletonList(file.getPath()), sent(open(file, 0)));
    }

    /** Taps the strip's last entry and answers the gallery it opens with the picture. */
    private static void add(Activity editor, File picture) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView strip = (RecyclerView) editor.findViewById(R.id.rv);
        // The strip's last entry is the add icon. Tapping it starts a gallery pick, which is
        // answered with the given picture.
        strip.findViewHolderForAdapterPosition(strip.getAdapter().getItemCount() - 1).itemView.performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        assertNotNull(pick);
        shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    @Test
    public void ninePhotosAreSentWithoutTheAddIcon() throws Exception {
        File picture = picture();
        Activity editor = open(picture, 0);
        // Eight adds on top of the opened photo make nine, and the add entry is not among the
        // paths sent.
        for (int i = 1; i < 9; i++) add(editor, picture);
        assertEquals(9, sent(editor).size());
    }

    @Test
    public void fullStripGetsItsAddIconBackAfterDeleteAndAfterBack() throws Exception {
        File picture = picture();
        Activity editor = open(picture, 0);
        // Nine adds fill the strip to ten. A delete brings the add entry back, so a tenth photo
        // can be added again.
        for (int i = 1; i < 10; i++) add(editor, picture);
        editor.findViewById(R.id.delete).performClick();
        add(editor, picture);
        assertEquals(10, sent(editor).size());

        editor = open(picture, 0);
        for (int i = 1; i < 10; i++) add(editor, picture);
        // Back starts a fresh pick, answered with the picture; two photos sent after one more add
        // means the strip starts over from that pick.
        editor.onBackPressed();
        shadowOf(editor).receiveResult(shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        add(editor, picture);
        assertEquals(2, sent(editor).size());
    }

    private static void pinch(View view, long down, int action, float spread) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        for (int i = 0; i < 2; i++) {
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            // Both fingers sit on the view's middle line, spread pixels left and right of centre.
            coords[i].x = view.getWidth() / 2f + (i == 0 ? -spread : spread);
            coords[i].y = view.getHeight() / 2f;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // The shared down time ties every event to one gesture.
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static float scale(ImageView view) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // The x scale of the image matrix stands for the zoom, since the fitted picture is scaled
        // the same on both axes.
        return values[Matrix.MSCALE_X];
    }

    @Test
    public void viewerZoomsWithTwoFingersUpToMaxZoom() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageViewer.class)
                .putExtra("file_path", picture().getPath()).putExtra("file_data", "2026-01-01 10:00:00").putExtra("max_zoom", 2f);
        Activity viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
        // Polls up to 500 times, 10 ms apart, for the progress bar to go, because loading finishes
        // outside the main looper.
        for (int i = 0; i < 500 && viewer.findViewById(R.id.progressBar).getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ImageView image = (ImageView) viewer.findViewById(R.id.image);
        float fitted = scale(image);
        // At first the picture is fitted: the scale is the smaller of width/1000 and height/500.
        assertEquals(Math.min(image.getWidth() / 1000f, image.getHeight() / 500f), fitted, 1e-4);
        long down = SystemClock.uptimeMillis();
        // The first finger goes down 60 px left of centre, where the pinch places pointer 0 at
        // spread 60.
        touch(image, MotionEvent.ACTION_DOWN, image.getWidth() / 2f - 60, image.getHeight() / 2f);
        pinch(image, down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60);
        // The spread grows from 80 to 600 in steps of 40, far beyond doubling, so the zoom must
        // stop at max_zoom, twice the fitted scale.
        for (float spread = 80; spread <= 600; spread += 40) {
            SystemClock.sleep(10);
            pinch(image, down, MotionEvent.ACTION_MOVE, spread);
        }
        assertEquals(2 * fitted, scale(image), 1e-4);
    }
}
