package com.velvitia.wellappmessenger.audioredactor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * The ID3v2 attached picture frame (APIC) as AudioRedactor.parseCover reads it, written back by
 * getBytes into the tag of the trimmed file.
 */
public class ID3PicFrame {

    private String mimeType;
    private byte pictureType;
    private byte encoding;
    private byte[] description;
    private byte[] imageData;
    private String keyword;
    private short flags;

    /**
     * The size is the body size read from the file; getBytes works it out again.
     */
    public ID3PicFrame(String mimeType, byte pictureType, byte encoding, byte[] description, byte[] imageData,
                       String keyword, int size, short flags) {
        this.mimeType = mimeType;
        this.pictureType = pictureType;
        this.encoding = encoding;
        this.description = description;
        this.imageData = imageData;
        this.keyword = keyword;
        this.flags = flags;
    }

    /**
     * Frame header, then encoding, MIME type, 0, picture type, description, 0 and the image.
     * parseCover takes the image to start after the description's terminator, so this gives the
     * frame it read back byte for byte. The MIME type is encoded the way parseCover decoded it.
     */
    public byte[] getBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream(imageData.length + 64);
        byte[] mime = mimeType.getBytes(Charset.forName(encoding == (byte) 0 ? "ISO-8859-1" : "UTF-16BE"));
        body.write(encoding);
        body.write(mime, 0, mime.length);
        body.write(0);
        body.write(pictureType);
        body.write(description, 0, description.length);
        body.write(0);
        body.write(imageData, 0, imageData.length);
        return ID3TextFrame.frame(keyword, flags, body.toByteArray());
    }
}
