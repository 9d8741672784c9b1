package com.velvitia.wellappmessenger.imageredactor;

import android.graphics.Bitmap;

import java.util.ArrayList;

/**
 * Static lists shared by the image editor, indexed by image position; CropView calls get and set
 * on them, so an entry must exist at that position.
 */
public class DataUtil {
    /**
     * Координаты рамки обрезки
     */
    public static String coordinates;

    /**
     * Общие списки данных изображений
     */
    public static ArrayList<Bitmap> bitmapList=new ArrayList<>();
    public static ArrayList<String> array_path=new ArrayList<>();//список путей фото
    public static ArrayList<Integer> list_position=new ArrayList<>();
    public static int last_position;
    public static ArrayList<Bitmap> originalBitmapList=new ArrayList<>();//оригинальные фото
    public static ArrayList<Bitmap> originalBitmapCroppedList=new ArrayList<>();//оригинальные обрезанные фото
    public static ArrayList<String> list_coordinates=new ArrayList<>();//список координат
    public static ArrayList<String> orientation_list=new ArrayList<>();//координаты рамок после смены ориентации
    public static ArrayList<Integer> list_seekbar=new ArrayList<>();// список значений seekbar
    public static ArrayList<Integer> list_degree=new ArrayList<>();// список значений поворота картинки
    public static ArrayList<Integer> list_for_send_degree=new ArrayList<>();
    /**
     * 1 until CropView has stored a frame rescaled after an orientation change, then 0.
     */
    public static int orientStatus = 1;
    public static ArrayList<Float> deviation_list=new ArrayList<>();
}
