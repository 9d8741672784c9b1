/*
 * Decides per position whether an edited bitmap needs writing, optionally shrinks it, writes it as
 * a JPEG and tells the media scanner about the new file. The constructor only stores parallel
 * lists indexed like the bitmaps. getResultArrayPath runs the whole save and returns the paths, or
 * null when the bitmap or path list is null or empty.
 */
package com.velvitia.wellappmessenger.imageredactor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Saves edited images as JPEG files in public storage. It returns one path per input bitmap, in
 * the same order: the new file for changed images, the original path otherwise or when the new
 * file cannot be written.
 */
public class ReturnResult {

    /**
     * array_path, list_coordinates, list_seekbar and list_degree must each hold at least as many
     * entries as bitmaps, since saveImage and changedImage index them by the same position.
     */
    private ArrayList<String> array_path, filenames, list_coordinates;
    private ArrayList<Integer> list_seekbar, list_degree;
    private ArrayList<Bitmap> bitmaps;
    private Context context;
    private boolean deleteOrig;
    /**
     * Longest allowed side in pixels; 0 turns off both the shrink step and the size test in
     * changedImage.
     */
    private int required_size;
    private Intent mediaScanIntent;
    private String filename;

    ReturnResult(final ArrayList<Bitmap> bitmaps, ArrayList<String> array_path, int required_size, boolean deleteOrig, ArrayList<String> list_coordinates,
                 ArrayList<Integer> list_seekbar, ArrayList<Integer> list_degree, final Context context) {
        this.list_coordinates = list_coordinates;
        this.list_seekbar = list_seekbar;
        this.list_degree = list_degree;
        this.context = context;
        this.bitmaps = bitmaps;
        this.array_path = array_path;
        this.deleteOrig = deleteOrig;
        this.required_size = required_size;

    }


    public ArrayList<String> getResultArrayPath(){
        savingImage(bitmaps, array_path);
        return filenames;
    }


    private ArrayList<String> savingImage(List<Bitmap> bitmaps, List<String> array_path){
        // One Intent is reused for every saved file; only its data Uri changes per broadcast.
        mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        if(bitmaps!=null && bitmaps.size()>0 && array_path!=null && array_path.size()>0){
            filenames = new ArrayList<>();
            for (int i = 0; i < bitmaps.size(); ++i) {
                // Paths are added in input order, so result i corresponds to bitmap i.
                filenames.add(saveImage(bitmaps.get(i), array_path.get(i), i));
            }
        }
        return filenames;
    }

    private String saveImage(Bitmap bitmap, String path_original, int position){
        if(changedImage(position, bitmap)){
            Bitmap final_image;
            if(required_size!=0){
                final_image = decodeFileBeforeSend(bitmap);
            }
            else {final_image = bitmap;}
            FileOutputStream out = null;
            // The name prefix carries the current time to the second; the final file name comes
            // from the file helper together with the .jpg suffix.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            filename = "JPEG_" + timeStamp + "_";

            File file = Helpers.FileHelper.createTempFile("WellApp/WellAppImages", filename, ".jpg");
            if (file == null) return path_original;

            try {
                out = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return path_original;
            }
            // Quality 100 keeps the JPEG as close to the edited pixels as the format allows; when
            // compression fails, the original path is returned and the original file is kept.
            if (!final_image.compress(Bitmap.CompressFormat.JPEG, 100, out)) return path_original;
            if(deleteOrig){
                // The original file is removed once the new one is written.
                deleteOriginal(path_original);
            }
            Uri contentUri = null;
            try {
                contentUri = Uri.fromFile(file);
            }catch (Exception e){
                e.printStackTrace();
            }
            // The broadcast lets the media scanner index the new file so it shows up in other
            // apps.
            mediaScanIntent.setData(contentUri);
            context.sendBroadcast(mediaScanIntent);
            // The returned path switches to the new file only after it has been written and
            // announced.
            path_original = file.toString();
        }
        return path_original;
    }


    private void deleteOriginal(String filename){
        File f = new File(filename);
        if(f.exists()){f.delete();}
    }


    /**
     * Scales by the larger of the two side ratios, so the longer side ends at required_size and
     * the aspect ratio stays. Example: 4000x3000 with required_size 1000 gives ratios 3 and 4; the
     * width ratio is used and the result is 1000x750. Images already within the limit are returned
     * unchanged.
     */
    private Bitmap decodeFileBeforeSend(Bitmap bitmap){
        if (bitmap.getHeight() > required_size || bitmap.getWidth() > required_size) {
            double ratio_height = 1.0*bitmap.getHeight()/required_size;
            double ratio_width = 1.0*bitmap.getWidth()/required_size;
            Bitmap final_bitmap;
            if(ratio_height>ratio_width){
                final_bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth()/ratio_height), (int) (bitmap.getHeight()/ratio_height), false);
            }
            else {
                final_bitmap = Bitmap.createScaledBitmap(bitmap,
                        (int) (bitmap.getWidth()/ratio_width), (int) (bitmap.getHeight()/ratio_width), false);
            }


            return final_bitmap;
        } else {return bitmap;}
    }

    /**
     * An image counts as changed when it has crop coordinates, a seekbar value other than 100, or
     * a degree other than 0 or 4. It also counts as changed when a non-zero required_size is
     * smaller than either side. Null list entries count as unchanged.
     */
    private boolean changedImage(int position, Bitmap bitmap){
        return list_coordinates.get(position)!=null ||
                (list_seekbar.get(position)!= null && list_seekbar.get(position)!=100) ||
                (list_degree.get(position)!=null &&
                        (list_degree.get(position)!=0 && list_degree.get(position)!=4)) ||
                ((required_size!=0) && (bitmap.getHeight() > required_size || bitmap.getWidth() > required_size));
    }
}
