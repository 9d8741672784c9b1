/*
 * String keys for Intent extras; ImageViewer reads FILE_PATH, FILE_DATA and MAX_ZOOM from its
 * launching Intent.
 */
package com.velvitia.wellappmessenger.imageredactor;

public class Variables {

    public static final String BITMAP_CONFIG = "bitmap_config";
    public static final String MAX_ZOOM = "max_zoom";
    public static final String DEL_ORIG_IMAGE = "del_orig_image";
    public static final String REQUIRED_SIZE = "required_size";
    public static final String GET_ARRAY_PATH = "get_array_path";

    public static final String FILE_PATH = "file_path";
    public static final String FILE_DATA = "file_data";
    public static final String FILE_URI = "file_uri";

}
