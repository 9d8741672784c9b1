/*
 * Loads album art for a music row off the UI thread and keeps the result in a static map keyed by
 * message local id. onPreExecute serves a cached entry straight to the ImageView and cancels the
 * task. Otherwise doInBackground reads the file's ID3v2 header, walks its frames, and takes the
 * picture bytes out of an APIC frame with parseCover. It then decodes them and crops them to a 100
 * by 100 thumbnail. onPostExecute caches the bitmap, null included, and shows it or the default
 * music icon, but only if the view's tag still equals the position the task was started for.
 */
package com.velvitia.wellappmessenger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SetMusicIconTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Weak so a pending task does not keep a row view alive; both callbacks clear it once they are
     * done with it.
     */
    private final WeakReference<ImageView> weakReference;
    private final int position;
    private final long messageLocalId;
    /**
     * Shared by every task and only ever added to, so a message whose entry is present is not
     * parsed again. A null value records that no art was found and maps to the default icon.
     */
    private static final Map<Long, Bitmap> iconStorage = new HashMap<>();
    private Context context;

    public SetMusicIconTask(WeakReference<ImageView> weakReference, int position, long messageLocalId, Context context) {
        this.weakReference = weakReference;
        this.position = position;
        this.messageLocalId = messageLocalId;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        if (weakReference != null) {
            ImageView album = weakReference.get();
            if (album !=null) {
                if (album.getTag() != null) {
                    // The tag holds the position the view currently shows. The list may have
                    // rebound this view to another row since the task was created, and then the
                    // task must leave it alone.
                    if ((int) album.getTag() == position) {
                        if (iconStorage.containsKey(messageLocalId)) {
                            Bitmap bitmap = iconStorage.get(messageLocalId);
                            if (bitmap != null) {
                                album.setImageBitmap(bitmap);
                            }
                            else {
                                album.setImageDrawable(context.getResources().getDrawable(R.drawable.music_icon));
                            }
                            weakReference.clear();
                            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so
                            // the cached value shown here is not overwritten.
                            cancel(true);
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onPostExecute(Bitmap bm) {
        if (weakReference != null) {
            ImageView album = weakReference.get();

            if (album != null) {
                if (album.getTag() != null) {
                    if ((int) album.getTag() == position) {
                        // Results are cached only while the row still matches. A result for a view
                        // that has moved on is dropped, and the file is parsed again on the next
                        // bind.
                        iconStorage.put(messageLocalId, bm);
                        if (bm != null) {
                            album.setImageBitmap(bm);
                        }
                        else {
                            album.setImageDrawable(context.getResources().getDrawable(R.drawable.music_icon));
                        }
                    }
                }
            }
            weakReference.clear();
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap bm = null;
        String file = params[0];
        if (!TextUtils.isEmpty(file)) {
            if (new File(file).exists()) {
                try {
                    byte[] artBytes = getImage(file);
                    if (artBytes != null) {
                        ByteArrayInputStream is = new ByteArrayInputStream(artBytes);
                        bm = BitmapFactory.decodeStream(is);
                        // extractThumbnail scales and centre-crops to exactly 100 by 100 pixels. A
                        // missing file or no art leaves bm null, and the row falls back to the
                        // default icon.
                        bm = ThumbnailUtils.extractThumbnail(bm, 100, 100);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return bm;
    }

    /**
     * Holds the picture from the latest APIC frame; getImage returns it when the frame walk stops
     * on a zero, negative or oversized frame size.
     */
    private byte[] image = null;
    /**
     * Reads a 10-byte header, then frames made of a 4-byte id, a 4-byte size and 2 flag bytes.
     * Returns null when a header check fails or on an I/O error, including running out of bytes
     * mid-frame, where readInt throws EOFException.
     */
    private byte[] getImage(String selectedPath) {
        byte[] bs = null;
        try {
            File file = new File(selectedPath);
            FileInputStream in = new FileInputStream(file);
            DataInputStream data = new DataInputStream(in);

            byte tag[] = new byte[10];
            in.read(tag);

            if (data.available() < 10) {
                data.close();
                return bs;
            }
            String idByte0Hex = Integer.toHexString(tag[0]);
            String idByte1Hex = Integer.toHexString(tag[1]);
            String idByte2Hex = Integer.toHexString(tag[2]);
            // The first three header bytes, rendered as hex strings, must equal fixed values, or
            // no frames are read.
            if (!idByte0Hex.equals("49") || !idByte1Hex.equals("44") || !idByte2Hex.equals("33")) {
                data.close();
                return bs;
            }

            String majorVersionHex = Integer.toHexString(tag[3]);
            String revisionHex = Integer.toHexString(tag[4]);
            if (majorVersionHex.compareTo("FF") >= 0 || revisionHex.compareTo("FF") >= 0) {
                data.close();
                return bs;
            }

            String size0 = String.format("%02x", tag[6]);
            String size1 = String.format("%02x", tag[7]);
            String size2 = String.format("%02x", tag[8]);
            String size3 = String.format("%02x", tag[9]);

            // tag[6]..tag[9] are the four syncsafe size bytes, as two hex digits each. Any byte
            // with the top bit set compares at or above "80", so the header is rejected.
            if (size0.compareTo("80") >= 0 || size1.compareTo("80") >= 0
                    || size2.compareTo("80") >= 0 || size3.compareTo("80") >= 0) {
                data.close();
                return bs;
            }

            boolean isTagsLeft = true;
            while (isTagsLeft) {

                byte[] idbs = new byte[4];
                data.read(idbs); // read framer id
                String fid = new String(idbs);

                // readInt is big-endian, matching the plain 32-bit frame size used by ID3v2.3.
                // ID3v2.4 writes it syncsafe, seven bits to a byte.
                int fsize = data.readInt(); // read frame body size excluding frame head size
                // Example: a raw size of 0x00000201 becomes 0x01 | 0x100 = 257, the same as 2 *
                // 128 + 1 from the seven-bit bytes 0x02 and 0x01. Other values of tag[3] keep the
                // plain integer.
                if (tag[3] == 4) fsize = (fsize & 0x7f) | (fsize >> 1 & 0x3f80)
                        | (fsize >> 2 & 0x1fc000) | (fsize >> 3 & 0xfe00000);
                data.readShort(); // skip flags
                if (fsize == 0 || fsize < 0) { // if frame tag not found
                    data.close();
                    return image;
                }
                if (fsize > data.available()) { // frame body larger than the rest of the file
                    data.close();
                    return image;
                }
                byte fbs[] = new byte[fsize];
                data.read(fbs);

                // Other frame bodies are read only to move the stream past them, and a later APIC
                // frame replaces an earlier one.
                if (fid.equals("APIC")) {
                    image = parseCover(fbs);
                }
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        return bs;
    }

    /**
     * Returns the bytes after the description terminator of an APIC frame body. Example: an
     * encoding byte, "image/png", 0, a picture type byte, "d", 0, then the data. The mime loop
     * stops at index 10, the skip moves to 12, the description loop stops at 13, and copying
     * starts at 14. A body with no terminator after the description yields an empty array.
     */
    public byte[] parseCover(byte[] bytes) {
        // First byte is now encoding, and then a mime type  0 terminated
        // then a picture type 1byte
        // then a 0 terminated description
        // then the data
        int startnum = 1;  // start at 1, 0 is encoding
        byte[] imageDataBytes;

        // This code assumes JPEG/PNG

        // skip mime-type we'll assume we have jpeg or png
        while (startnum < bytes.length && bytes[startnum] != 0) {
            startnum++;
        }
        // skip zero termination and picture type
        startnum += 2;

        // skip description until next 0 termination
        while (startnum < bytes.length && bytes[startnum] != 0) {
            startnum++;
        }

        if (startnum >= bytes.length) {
            return new byte[0];
        }

        // the image data is here until end of array
        imageDataBytes = new byte[bytes.length - startnum - 1];

        System.arraycopy(bytes, startnum + 1, imageDataBytes, 0, bytes.length - startnum - 1);

        return imageDataBytes;
    }
}
