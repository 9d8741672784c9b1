package com.velvitia.wellappmessenger.audioredactor;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * One ID3v2 text frame (T***) as AudioRedactor reads it, written back by getBytes into the tag of
 * the trimmed file. The text is encoded the way parseText decoded it: encoding 1 as UTF-16 with a
 * byte order mark, every other value as ISO-8859-1, which gives the original bytes back.
 */
public class ID3TextFrame {

    private String keyword;
    private String data;
    private byte encoding;
    private short flags;

    /**
     * The size is the body size read from the file; getBytes works it out again from the text.
     */
    public ID3TextFrame(String keyword, String data, byte encoding, int size, short flags) {
        this.keyword = keyword;
        this.data = data;
        this.encoding = encoding;
        this.flags = flags;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setData(String data) {
        this.data = data;
    }

    /**
     * The whole frame: 4-character id, 4-byte big-endian body size, 2 flag bytes, then the
     * encoding byte and the text.
     */
    public byte[] getBytes() {
        byte[] text = data.getBytes(Charset.forName(encoding == (byte) 1 ? "UTF-16" : "ISO-8859-1"));
        byte[] body = new byte[text.length + 1];
        body[0] = encoding;
        System.arraycopy(text, 0, body, 1, text.length);
        return frame(keyword, flags, body);
    }

    static byte[] frame(String keyword, short flags, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length + 10);
        out.write(keyword.getBytes(Charset.forName("ISO-8859-1")), 0, 4);
        int size = body.length;
        out.write(size >>> 24);
        out.write(size >>> 16);
        out.write(size >>> 8);
        out.write(size);
        out.write(flags >>> 8);
        out.write(flags);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }
}
