/*
 * Intent extra keys that VideoRedactor reads and TrimVideo writes for its result.
 */
package com.velvitia.wellappmessenger.videoredactor;

public class Variables {
    public static final String FILE_URI = "file_uri";
    public static final String FILE_URI_VIEWER = "file_uri";
    public static final String DEL_ORIG_VIDEO = "del_orig_video";
    public static final String GET_PATH = "get_path";
}
