package com.velvitia.wellappmessenger.imageredactor;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velvitia.wellappmessenger.R;
import com.velvitia.wellappmessenger.classes.Helpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

/**
 * Editor screen for up to ten picked photos. Every per-photo list is a static list shared through
 * DataUtil, so it survives recreation of the activity. The lists are read and written by the same
 * index, adapter_position. Adding or removing a photo must touch every list at once, or the
 * indices stop lining up.
 */
public class ImageRedactor extends AppCompatActivity {

    /* --- Контекст --- */
    private ImageView image, /* imageView                */
                      rotate, /* кнопка для вращения      */
                      crop, /* кнопка для обрезки        */
                      reduce_size, /* кнопка для уменьшения размера изображения   */
                      cancel, /* кнопка отмены            */
                      ok, /* кнопка подтверждения        */
                      back, /* кнопка для возврата назад */
                      delete; /* кнопка для удаления выбранного фото    */
    private TextView percentage, /* вывод процентного соотношения */
                     byteCount, /* вывод размера в кб              */
                     next; /* кнопка «далее» в Action bar */
    private SeekBar seekBar; /* ползунок для уменьшения изображения  */
    private CropView cropView; /* поле кадрирования изображения        */
    private LinearLayout rv_layout; /* --- Окно для расположение RecyclerView ------*/
    private RecyclerView rv; /* --- Окно изображении в ней          -------*/
    private ImageAdapter imageAdapter; /* --- Адаптер для RecyclerView    -------*/
    private ActionBar actionBar; /* --- ActionBar в приложений      ------*/
    /* - /Контекст --- */

    /* --- Общие --- */
    private int   position, /* позиция в рамках RecyclerView */
                  size, /* размер изображения в кб        */
                  adapter_position,   /* позиция элемента в массиве, который используется для кадрирования и поворота  */
                  DEGREE = 0,  /*значение для поворота               */
                  value, /* значение в процентах, полученное из ползунка                */
                  required_size, /* требуемый размер фото                                    */
                  current_value, /* промежуточное значение процентного соотношения           */
                  current_size, /* промежуточное значение размера                           */
                  progress_ok, /* подтверждающее и точное значение для ползунка процентов   */
                  progress_cancel; /* точное значение для ползунка процентов                */
    private String path; /* дирректория где лежит фото на устройстве   */
    private Boolean rotateState = false; /* список предпросмотра уже заполнен, добавлять изображения не нужно */
    private boolean deleteOriginal, /* удалить оригинальный файл                     */
                    bitmapConfig,   /* конфигурация файла при сжатии с увлечением качества */
                    completeList; /* условие для установка завершение списка изображении    */
    private Bitmap bitmap_original, /* оригинальный файл в метода decoder file               */
                   bitmap, /* переформированное изображение                                   */
                   icon_bitmap; /* иконка добавления изображения                            */

    private Uri uri; /*дирректория фото в Uri */
    /* - /Общие --- */

    /* --- Массив, записи которых сохраняются в приложений ---  */
    private ArrayList<String> orientation_list, /* данные ориентации   */
                              list_coordinates, /* данные координат    */
                              array_path; /* список расположении путей обработанных изображении. дирректории */
    /**
     * bitmapList holds the preview of every photo plus a trailing add-image icon. Its size is the
     * photo count plus one, except when ten photos are loaded and the icon has been dropped.
     */
    private ArrayList<Bitmap> bitmapList,  /* список битовой карты для создания предпросмотра */
                              originalBitmapCroppedList, /* список всех переформированных изображении после использования методов "поворот" и "обрезка" */
                              originalBitmapList; /* список всех оригинальных изображении взятых из системы            */
    private ArrayList<Float>  deviation_list; /* список данных об отклонений    */
    /**
     * In list_degree and list_for_send_degree, 1 to 4 count quarter turns, and the crop
     * confirmation writes 4 to mark saved crop coordinates. Null means the photo was never rotated
     * or cropped.
     */
    private ArrayList<Integer> list_degree, /* список данных об градусов  */
                               list_position, /* выбранного элемент в массиве*/
                               list_seekbar, /* список данных для изменения качества фото  */
                               list_for_send_degree; /* вспомогательный список вращения   */

    /* - /Массив, записи которых сохраняются в приложений --- */

    /* --- Интерфейс --- */
    public interface CustomItemClickListener { void onItemClick(View v, int position); } /*метод для RecyclerView*/
    /* - /Интерфейс --- */

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* инициализация родительского метода и установка UI  */
        super.onCreate(savedInstanceState);
        setContentView(R.layout.redactor); /* layout of redactor                  */

        /* --- инициализация --- */
        cropView = (CropView) findViewById(R.id.image_preview); /* image_cropping_field       */
        image = (ImageView) findViewById(R.id.imageView); /* default screen image               */
        seekBar = (SeekBar) findViewById(R.id.seekBar); /* field with parameters of a picture */
        percentage = (TextView) findViewById(R.id.textView);  /* percentage field              */
        byteCount = (TextView) findViewById(R.id.textView2);  /* field with the size field     */
        rotate = (ImageView) findViewById(R.id.rotate); /* rotate button                        */
        crop = (ImageView) findViewById (R.id.button2); /* button for crop                      */
        reduce_size = (ImageView) findViewById(R.id.reduce); /* reduce button                   */
        cancel = (ImageView) findViewById(R.id.cancel); /* cancel button                        */
        ok = (ImageView) findViewById(R.id.ok); /* confirm button                               */
        actionBar = getSupportActionBar(); /* ActionBar                             */
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM); /* show custom view                        */
        actionBar.setCustomView(R.layout.actionbar_crop); /* ActionBar layout        */
        next = (TextView) findViewById(R.id.next); /* forward                                   */
        back = (ImageView) findViewById(R.id.back); /* back                                      */
        delete = (ImageView) findViewById(R.id.delete); /* delete                                */
        rv = (RecyclerView) findViewById(R.id.rv); /* RecyclerView                                  */
        rv_layout = (LinearLayout) findViewById(R.id.rv_layout); /* layout data for RecyclerView    */
        /* - /инициализация --- */

        array_path = DataUtil.array_path; /* массив хранения пути, где хранится изображения  */
        list_position = DataUtil.list_position; /* список значении позиции для установки курсора  */
        bitmapList = DataUtil.bitmapList; /* bitmap для создания ивента изображении в RecycleView */

        // A non-empty preview list means the activity is being recreated. setImageAdapter then
        // reuses the existing previews instead of appending the photo and the icon again.
        if (bitmapList.size() > 0) /* проверка списока  */
            rotateState = true; /* тригерное условие, которое используется в setImageAdapter */

        // The preview strip starts with the first entry highlighted.
        list_position.add(0); /* добавление стартового значение */
        originalBitmapCroppedList = DataUtil.originalBitmapCroppedList; /* список изображений после поворота и обрезки */
        originalBitmapList = DataUtil.originalBitmapList; /* создание списка в данными читая из файла */
        list_coordinates = DataUtil.list_coordinates; /* создание списка данных в координатах */
        list_seekbar = DataUtil.list_seekbar; /* список значении для seekbar */
        list_degree = DataUtil.list_degree; /* создание списка данных и градусов */
        list_for_send_degree = DataUtil.list_for_send_degree; /* вспомогательный список с данными об градусов */
        deviation_list = DataUtil.deviation_list; /* список данных об отклонениях */
        orientation_list = DataUtil.orientation_list; /* создание списка данных об ориентации  */

        /* --- проверка на передач данных о координатов и задания градуса --- */
        if ((list_coordinates.size() > adapter_position) && list_coordinates.get(adapter_position) != null)
            DEGREE = 4; /* устанавливаем 4, что указывает на наличие координат */
        cropView.setDegree(DEGREE);

        /* --- загрузка параметров  --- */
        seekBarData();

        /* --- Интент для запуска при помощи системы, полученные данные  --- */
        Intent i = getIntent(); /* интент */
        Bundle extras = i.getExtras(); /* дополнительные данные */

        if (extras != null && extras.getString("file_uri") != null) /* проверка пустоты дополнительных данных */ {
            uri = Uri.parse(extras.getString("file_uri")); /* дирректория фото в уро ссылке */
            required_size = extras.getInt("required_size"); /* требуемый размер */
            bitmapConfig = extras.getBoolean("bitmap_config"); /* /конфигурация файла при сжатии с учетом качества */
            deleteOriginal = extras.getBoolean("del_orig_image"); /* удалить оригинал  */
        } /* /Интент для запуска при помощи системы, полученные данные  --- */

        /* --- создание списка  --- */
        if (uri != null) {
            // An empty deviation_list means this is the first launch. One null slot per list is
            // created for the first photo. On a recreated activity the slots already exist, and
            // adding more would shift the indices.
            if (deviation_list.size() == 0) { /* проверка первичного создание листа, иначе пустые данные добавляются к списку между разделя*/
                originalBitmapCroppedList.add(null);
                list_for_send_degree.add(null);
                deviation_list.add(null);
                originalBitmapList.add(null);
                orientation_list.add(null);
                list_coordinates.add(null);
                list_seekbar.add(null);
                list_degree.add(null);
            }
            setImage(uri); /* обработка изображении */
            setImageAdapter(); /* создание ивента изображении в RecycleView*/
        } /* /создание списка  --- */

//===========================================================================================================

        /*  кнопка для запуска окна crop_image  */
        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null){
                    int orientation = 0; /* переменная для получения данных об ориентации  */
                    if (DataUtil.coordinates != null) /* ориентация из сохранённых координат */
                        orientation = Integer.parseInt(DataUtil.coordinates.split("/")[10]);

                    /* --- Восстановление данных из списка --- */
                    if (orientation_list.size() > adapter_position && orientation_list.get(adapter_position) != null
                            && orientation != getResources().getConfiguration().orientation) /* проверка на смену ориентации экрана */
                        cropView.setCoordinates(orientation_list.get(adapter_position));
                    else if(list_coordinates.get(adapter_position) != null && originalBitmapList.get(adapter_position) != null) {
                        cropView.setCoordinates(list_coordinates.get(adapter_position));
                        cropView.setPosition(adapter_position);
                    } else cropView.orientation =       /* установка положение */
                            getResources().getConfiguration().orientation;

                    if (list_degree.get(adapter_position) != null) {    /* проверка значении в градусах */
                        DEGREE = list_degree.get(adapter_position);     /* чтение размера градусов */
                        cropView.setDegree(DEGREE);
                    } else {                        /* установка градуса як нуля */
                        DEGREE = 0;
                        cropView.setDegree(DEGREE);
                        cropView.resetCoordinates();
                    }

                    /* --- установка изображения для кадрирования --- */
                    if (originalBitmapList.size() > adapter_position && originalBitmapList.get(adapter_position) != null)  /* установка битовой карты */
                        cropView.setImageBitmap(originalBitmapList.get(adapter_position));
                    else cropView.setImageBitmap(bitmap_original);
                    /* - /Восстановление данных из списка --- */

                    /* --- изменение видимости --- */
                    image.setVisibility(View.GONE);
                    seekBar.setVisibility(View.GONE);
                    next.setVisibility(View.INVISIBLE);
                    percentage.setVisibility(View.GONE);
                    byteCount.setVisibility(View.GONE);
                    rv_layout.setVisibility(View.GONE);
                    delete.setVisibility(View.INVISIBLE);
                    cropView.setVisibility(View.VISIBLE);
                    setVisibility(0);
                }
            }
        });

        /* --- Кнопка для вращения на 90 градусов против часовой стрелки --- */
        rotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) {

                    // DEGREE cycles 1, 2, 3, 4, 1. Each press turns 90 degrees counter-clockwise,
                    // and 4 turns equal no turn.
                    DEGREE++; /* следующий шаг поворота */
                    Matrix matrix = new Matrix(); /* матрица поворота */
                    matrix.postRotate(-90);

                    if (DEGREE == 5) /* установка 1 после 4, когда он становится равной 5 */
                        DEGREE = 1;


                    // The turn count is stored in list_degree only once crop coordinates exist.
                    // list_for_send_degree is always updated, because it goes back to the caller.
                    if (list_coordinates.get(adapter_position) != null) { /* проверка списка на пустоту */
                        list_degree.set(adapter_position, DEGREE); /* установка данных значении в списке градусов */
                        cropView.setDegree(DEGREE); /* установка градуса для вращении */
                    }
                    list_for_send_degree.set(adapter_position, DEGREE);
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false); /* поворот текущего изображения */

                    /* --- поворот обрезанного изображения --- */
                    if (originalBitmapCroppedList.get(adapter_position) != null) {
                        Bitmap bitmap_cropped = originalBitmapCroppedList.get(adapter_position); /* назнаение данных из списка в переменный список  */
                        bitmap_cropped = Bitmap.createBitmap(bitmap_cropped, 0, 0, bitmap_cropped.getWidth(), bitmap_cropped.getHeight(), matrix, false); /* обработка битовой карты */
                        originalBitmapCroppedList.set(adapter_position, bitmap_cropped); /* восстановление данных в списке */
                    } /* /поворот обрезанного изображения --- */


                    /* --- Назначение и установка битовой карты первозданного изобрежении --- */
                    bitmap_original = Bitmap.createBitmap(bitmap_original, 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, false);
                    cropView.setImageBitmap(bitmap_original); /* установка первоначального изобрежении */
                    originalBitmapList.set(adapter_position, bitmap_original); /* сохраняем данные */

                    setIconBitmap(bitmap); /* установка повернутого изображения для предпросмотра Recycler View                             */
                    image.setImageBitmap(bitmap); /* вывод повернутого изображения                                                          */
                }
            }
        });

        /* --- возможность уменьшения размера изображения --- */
        reduce_size.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bitmap != null) { /* проверка на пустоту */

                    /* --- изменение видимости --- */
                    cropView.setVisibility(View.GONE);
                    rv_layout.setVisibility(View.GONE);
                    delete.setVisibility(View.INVISIBLE);
                    image.setVisibility(View.VISIBLE);
                    seekBar.setVisibility(View.VISIBLE);
                    percentage.setVisibility(View.VISIBLE);
                    byteCount.setVisibility(View.VISIBLE);
                    next.setVisibility(View.GONE);

                    setVisibility(0);

                    if (list_seekbar.get(adapter_position) != null)
                        /* --- проверка на нулевые значении чтоб сохранить ранее удачное установленное значении с помощью ползунка */
                        seekBar.setProgress(list_seekbar.get(adapter_position));
                    else
                        seekBar.setProgress(100); /* если нолевое значении устанавливаем 100 */

                    size = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024; /* высчитываем размер в килобайтах */
                    byteCount.setText(size + "КБ"); /* и выводим его в кб */
                } /* /проверка на нуловые значении */
            }
        });

        /* --- отмена настроек и восстановление        --- */
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Restores only when the slider screen is open and a drag has started, since
                // progress_cancel is set in onStartTrackingTouch.
                if (seekBar.getVisibility() == View.VISIBLE && progress_cancel != 0) { /* проверка нулевое значении ползунка */
                        image.setImageBitmap(bitmap); /* изменение и ипользование данных с использованием значении переменные для восстановление данных */
                    percentage.setText(current_value+"%");
                    byteCount.setText(current_size+"КБ");
                    seekBar.setProgress(progress_cancel);
                } /* восстановление */
                setVisibility(1); /* возврат видимости */
                next.setVisibility(View.VISIBLE); /* сделать видимым кнопку далее в action bar   */
                if (bitmapList.size() > 2)
                    delete.setVisibility(View.VISIBLE);
            }
        });

        /* подтверждение изменений */
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cropView.getVisibility() == View.VISIBLE) {
                    // After a crop, the slider goes back to 100 percent, the orientation entry is
                    // dropped, and list_degree is set to 4. The 4 marks that coordinates are
                    // saved, while the view's own DEGREE starts again at 0. The slider is reset
                    // first, since its callback scales the old picture into bitmap.
                    seekBarData();
                    bitmap = cropView.getCroppedImage();                      /* получаем обрезанное изображение */
                    cropView.devStatus = 1;
                    deviation_list.set(adapter_position, null);               /* сброс данных об отклонении */
                    image.setImageBitmap(bitmap);                             /* установка в imageView */
                    setIconBitmap(bitmap);                                       /* установим в иконку для предпросмотра */

                    list_coordinates.set(adapter_position, cropView.getCoordinates());   /* сделать сохранении координат */
                    orientation_list.set(adapter_position, null);                                    /* удалим запись в списке об ориентации */

                    originalBitmapCroppedList.set(adapter_position, bitmap);                         /* сохраняем обрезанное изображение */
                    DEGREE = 0;                                              /* Установим градум значению */
                    list_degree.set(adapter_position, 4);                            /* установим в списке */
                    list_for_send_degree.set(adapter_position, 4);                   /* установим вспомогательное значении */
                    cropView.setDegree(DEGREE);
                }  else {
                    // Outside crop mode, only the slider position from the last finished drag is
                    // kept. The scaled bitmap is already in bitmap from onProgressChanged.
                    list_seekbar.set(adapter_position, progress_ok);
                    setIconBitmap(bitmap);
                      }
                setVisibility(1);                                            /* навигация для меняния стили видимости */
                next.setVisibility(View.VISIBLE);
                if (bitmapList.size() > 2) delete.setVisibility(View.VISIBLE);
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress runs 0 to 90 (see seekBarData), so value stays between 10 and 100
                // percent.
                value = progress+10;                        /* значение ползунка от 10 до 100 процентов   */
                percentage.setText(value + "%");              /* задание значении в percentage field      */
                // Each change scales from the cropped bitmap, or from the original when there is
                // none. Moving the slider back and forth therefore never compounds the loss.
                if (originalBitmapCroppedList.get(adapter_position) != null) reduce(originalBitmapCroppedList.get(adapter_position));
                else reduce(bitmap_original);
            }

            protected void reduce(Bitmap bitmap_new)  {
                /* масштабирование изображения на value процентов */
                double width = bitmap_new.getWidth() / (100.0 / value);
                double height = bitmap_new.getHeight() / (100.0 / value);
                bitmap = Bitmap.createScaledBitmap(bitmap_new, (int) width, (int) height, false);
                image.setImageBitmap(bitmap);
                // The size is the in-memory pixel size, not a file size. A 1000x500 ARGB_8888
                // bitmap has 4000 row bytes, times 500 rows, divided by 1024, which gives 1953 КБ.
                size = (bitmap.getRowBytes() * bitmap.getHeight()) / 1024; /* реализация перевода из bytes to kb */
                byteCount.setText(size+"КБ");                            /* установим bytes с ключом kb          */
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            // Values captured when a drag starts, so cancel and back can put the slider and labels
            // back as they were before it.
            current_value = value;                      /* -!- процент для восстановления при отмене -!- */
            current_size = size;                        /* -!- размер для восстановления при отмене -!- */
            progress_cancel = seekBar.getProgress();    /* -!- положение ползунка для восстановления при отмене -!- */
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            progress_ok = seekBar.getProgress(); /* -!- Точное данные на ползунке -!- */
            }
        });

        /* Кнопка для завершения редактирования   */
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* --- результат для вызывающей активности --- */
                Intent result = new Intent();
                ArrayList<Bitmap> bitmaps = new ArrayList<>();

                /* --- если битовых карт 10 то применяется 10 изображении иначе без иконки добавления  --- */
                int images;
                // With a path for every entry the list has no add icon, so every entry is a photo;
                // this holds after the activity is recreated too. Otherwise the last entry is the
                // icon and is left out.
                if (array_path.size() == bitmapList.size()) images = bitmapList.size();
                else images = bitmapList.size() - 1;

                for(int i = 0; i < images; i++)
                    bitmaps.add(bitmapList.get(i)); /* добавление данных из listData отпавляется на возврат        */
                ReturnResult returnResult = new ReturnResult(bitmaps, array_path, required_size, deleteOriginal, list_coordinates, list_seekbar, list_for_send_degree, getApplicationContext());

                // The result must be read before clearData, because ReturnResult works on the same
                // shared lists that clearData empties.
                if ((bitmaps != null && bitmaps.size()>0) && (array_path!=null && array_path.size()>0))
                    result.putExtra("get_array_path", returnResult.getResultArrayPath()); /* отпавление данных */
                clearData(); /* очистка данных после завершении восстановление и очистка данных   */
                setResult(RESULT_OK, result); /* результат OK           */
                finish(); /* окончание */
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { backPressed(); }
        });

        delete.setOnClickListener(new View.OnClickListener() { /* удаление выбранного изображения из всех списков   */
            @Override
            public void onClick(View v) {
                // The same index is removed from every parallel list so that they stay aligned.
                originalBitmapCroppedList.remove(adapter_position);
                DataUtil.deviation_list.remove(adapter_position);
                list_for_send_degree.remove(adapter_position);
                originalBitmapList.remove(adapter_position);
                list_coordinates.remove(adapter_position);
                orientation_list.remove(adapter_position);
                list_seekbar.remove(adapter_position);
                list_degree.remove(adapter_position);
                bitmapList.remove(adapter_position);
                array_path.remove(adapter_position);
                // A full list gets its add icon back, since a photo can be added again.
                if (completeList) { bitmapList.add(icon_bitmap); completeList = false; }
                list_position.clear();
                // The selection moves to the last photo, just before the add icon. At size 2 only
                // one photo is left, so delete is hidden.
                list_position.add(bitmapList.size()-2);
                imageAdapter.notifyDataSetChanged();
                adapter_position = bitmapList.size()-2;
                if (bitmapList.size() == 2)
                    delete.setVisibility(View.GONE);
                image.setImageBitmap(bitmapList.get(adapter_position));
                bitmap_original = originalBitmapList.get(adapter_position);
                bitmap = bitmapList.get(adapter_position);
            }
        });
    }

    /* --- Метод настройка видимости --- */
    protected void setVisibility(int i)  {
        // 0 switches to an editing mode, which shows ok and cancel. Any other value returns to the
        // main screen with the tool buttons and the preview strip.
        if(i == 0) {
            reduce_size.setVisibility(View.GONE);
            rotate.setVisibility(View.GONE);
            crop.setVisibility(View.GONE);
            cancel.setVisibility(View.VISIBLE);
            ok.setVisibility(View.VISIBLE);
        } else {
            image.setVisibility(View.VISIBLE);
            cropView.setVisibility(View.GONE);
            byteCount.setVisibility(View.GONE);
            percentage.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            reduce_size.setVisibility(View.VISIBLE);
            rotate.setVisibility(View.VISIBLE);
            crop.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.GONE);
            ok.setVisibility(View.GONE);
            rv_layout.setVisibility(View.VISIBLE);
        }
    }

    /* --- Данные для ползунка --- */
    private void seekBarData()  {
        // The slider runs 0 to 90 and 10 is added when reading it, so a full slider means 100
        // percent.
        seekBar.setMax(90);         /* максимальное значение ползунка 90 (100% - 10)        */
        seekBar.setProgress(90);     /* установка текушей позиции                           */
        percentage.setText("100%");   /* значении в поле процентов                           */
    }

    /* --- Конфигурация фото --- */
    private Bitmap decodeFile(File fileForDecode) {
        Bitmap decodedImage = null; /* начальное значение */
        int max_size; /* максимальный размер стороны изображения */

        try {
            if (bitmapConfig == true)
                max_size = 1640;
            else
                max_size = 1020;

            /* --- оновной блок подсчет требуемой качеств --- */
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions, without allocating pixels. The stream is
            // opened again for the real decode.
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(new FileInputStream(fileForDecode) , null, bounds);

            final int REQUIRED_SIZE;
            if (bitmapConfig == true) REQUIRED_SIZE = 420; else REQUIRED_SIZE = 340;
            double scale = 1;
            // Grows the scale by 1.5 while half of each side still reaches REQUIRED_SIZE. For
            // 4000x3000 with 340, the scale runs 1, 1.5, 2.25, 3.375, 5.0625. It stops there
            // because 3000 / 5.0625 / 2 is about 296, so inSampleSize becomes 5.
            while((bounds.outWidth / scale) / 2 >= REQUIRED_SIZE && (bounds.outHeight / scale) / 2 >= REQUIRED_SIZE) /* процесс уменьшения */
                scale *= 1.5;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = (int) scale;    /* масштабирование показателей битовой картой */
            // The larger limits (1640 and 420) are paired with RGB_565 at 2 bytes per pixel. The
            // smaller ones use ARGB_8888 at 4 bytes per pixel.
            if (bitmapConfig == true) { opts.inPreferredConfig = Bitmap.Config.RGB_565; }
            else opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            /* --- декодирования фала после операции всех значении в опции с отправлением результата в окно декорированное изображение --- */
            decodedImage = BitmapFactory.decodeStream(new FileInputStream(fileForDecode), null, opts);

            /* --- если полученный bitmap больше установленного ранее размера, то масштабируем его в соответствие пропарциональнгго значении --- */
            if (decodedImage != null && (decodedImage.getHeight() > max_size || decodedImage.getWidth() > max_size)) {
                // Both ratios are taken against max_size, and the larger one is divided out. For
                // 2000x1500 with 1020 the ratios are 1.47 and 1.96, so the result is 1020x765 and
                // the aspect ratio is kept.
                double ratio_height = ((double) decodedImage.getHeight()) * 1.0 / (double) max_size;     /* получаем высоту               */
                double ratio_width = ((double) decodedImage.getWidth()) * 1.0 / (double) max_size;       /* получаем ширину               */

                if (ratio_height > ratio_width)    decodedImage = Bitmap.createScaledBitmap(decodedImage,   /* если одна из сторон сущесвуют больше того что я указал в max_size  */
                                    (int) ((double) decodedImage.getWidth() / ratio_height),  /* я записываю пропарициональное значении             */
                                    (int) ((double) decodedImage.getHeight() / ratio_height), false);
                else
                    decodedImage = Bitmap.createScaledBitmap(decodedImage,
                            (int) ((double) decodedImage.getWidth() / ratio_width),
                            (int) ((double) decodedImage.getHeight() / ratio_width), false);
            } /* /если полученный bitmap больше установленного ранее размера, то масштабируем его в соответствие пропарциональнгго значении */
            /* - /оновной блок подсчет требуемой качеств --- */

        } catch (FileNotFoundException e) { Log.e("Error", e.toString()); }

        return decodedImage;
    }

    /* rotation matrix from the MediaStore orientation of the photo */
    public Matrix orientationPhoto(Uri photoUri) {

        String[] squery = {MediaStore.Images.Media.ORIENTATION};
        // The ORIENTATION column holds 0, 90, 180 or 270. With no cursor or no row, or with any
        // other value, the identity matrix is returned.
        Cursor c = getContentResolver().query(photoUri, squery, null, null, null);
        int orientation = 0;
        if (c != null) {
            if (c.getCount() > 0 && c.moveToFirst()) orientation = c.getInt(c.getColumnIndex(MediaStore.Images.Media.ORIENTATION));
            c.close();
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case 90: matrix.postRotate(90);  break;
            case 180: matrix.postRotate(180);  break;
            case 270: matrix.postRotate(270);  break;
        }

        return matrix;
    }

    /* Load the picture for the current position */
    private void setImage(Uri photoUri){
        Matrix matrix = null;
        // A null slot means the photo has not been decoded yet. It is decoded, turned upright and
        // stored. A filled slot means the activity was recreated, so the photo shown before is
        // restored from DataUtil.last_position.
        if (originalBitmapList.size() > adapter_position && originalBitmapList.get(adapter_position) == null) {
            matrix = orientationPhoto(photoUri);
            path = Helpers.getRealPathImageUri(photoUri, this);                     /* getting the real path       */
            array_path.add(path);                                       /* file path stored in an array*/
            File actual_image = new File(path);                         /* place for storing photos    */
            bitmap_original = decodeFile(actual_image);                 /* перенос изображении в ход. формат со сжатием */
            if (bitmap_original != null) {
                // The rotation from the MediaStore orientation is applied once at load. All later
                // rotations and crops work on this upright bitmap.
                bitmap_original = Bitmap.createBitmap(bitmap_original, 0, 0, bitmap_original.getWidth(), bitmap_original.getHeight(), matrix, false); /* поворот по ориентации фото */
                originalBitmapList.set(adapter_position, bitmap_original);
                bitmap = bitmap_original;
                image.setImageBitmap(bitmap);
            }
        } else {
            adapter_position = DataUtil.last_position;
            bitmap_original = originalBitmapList.get(adapter_position);
            bitmap = bitmapList.get(adapter_position);
            image.setImageBitmap(bitmap);
        }
    }

    private void setImageAdapter() {
        /* icon for adding an image */
        icon_bitmap = BitmapFactory.decodeResource(getResources(), R.mipmap.add_image);

        /* Creating an adapter for the RecyclerView */
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        rv.setLayoutManager(llm);

        /* Adding a new images to the RecyclerView */
        if(rotateState == false) {
            bitmapList.add(bitmap);
            bitmapList.add(icon_bitmap);
        }

        /* its adapter for the RecycerView class for creating the event when user selects the picture */
        imageAdapter = new ImageAdapter(bitmapList, list_position, new CustomItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                ImageRedactor.this.position = position;                                   /* getting position from lisener  */

                // Tapping the last entry opens the gallery only while it is the add icon. Once ten
                // photos are loaded, it is an ordinary photo and is selected.
                if (position == bitmapList.size()-1 && !completeList) {                /* last item is the add icon, list not full */
                    Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI); /* running second intent          */
                    pickIntent.setType("image/*");
                    startActivityForResult(pickIntent, GALLERY_IMAGE);                                  /* running system                 */
                } else {                                                              /* selecting an existing photo    */
                    adapter_position = position;
                    if (list_degree.get(adapter_position) != null)
                        DEGREE = list_degree.get(adapter_position);
                    else DEGREE = 0;
                    // Switching photos resets the crop view and the orientation flags, so the crop
                    // state of the previous photo is not applied to this one.
                    cropView.devStatus = 1;
                    DataUtil.orientStatus = 1;
                    cropView.resetCoordinates();
                    ImageRedactor.this.rotateState = false;
                    bitmap_original = originalBitmapList.get(adapter_position);
                    list_position.clear();
                    list_position.add(position);
                    bitmap = bitmapList.get(ImageRedactor.this.position);              /* getting the baked picture      */
                    image.setImageBitmap(bitmap);                                         /* place baked picture in imageview */
                    imageAdapter.notifyDataSetChanged();                                  /* getting changes an item in adapter */
                }
                cropView.setDegree(DEGREE);
            }
        });

        rv.setAdapter(imageAdapter);
    }

    /**
     * Replaces only the preview of the current photo. The add icon and the other previews stay in
     * place.
     */
    private void setIconBitmap(Bitmap bitmap) {
        bitmapList.set(adapter_position, bitmap);
        imageAdapter.notifyDataSetChanged();
    }

    /**
     * Request codes that tell the two gallery results apart: adding one more photo, and restarting
     * after back.
     */
    public static final int GALLERY_IMAGE = 1;
    public static final int GALLERY_IMAGE_AFTER_BACK = 2; /* constants for  gallery activity          */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        /* --- фото выбрано: добавляем его в список или начинаем заново после возврата --- */
        if (resultCode == RESULT_OK)  {

            if (requestCode ==  GALLERY_IMAGE)  {
                /* --- назначение фото из системы    --- */
                uri = imageReturnedIntent.getData();

                /* --- базовые настройки --- */
                DEGREE = 0;
                list_position.clear(); /* очистка списка позиции  */
                list_position.add(bitmapList.size()-1);
                cropView.devStatus = 1;
                DataUtil.orientStatus = 1;
                cropView.resetCoordinates();
                // position is still the index of the tapped add icon, so the new photo takes over
                // that slot.
                adapter_position = position;
                ImageRedactor.this.rotateState = false;


                /* --- пустые данные чтоб раставить предпросмотр для больше двух изображении каждый отдельно --- */
                originalBitmapCroppedList.add(null);
                list_for_send_degree.add(null);
                deviation_list.add(null);
                originalBitmapList.add(null);
                orientation_list.add(null);
                list_coordinates.add(null);
                list_seekbar.add(null);
                list_degree.add(null);


                setImage(uri); /* обрабатываем  */
                if (adapter_position > 0) delete.setVisibility(View.VISIBLE);
                bitmapList.set(adapter_position, bitmap); /* добавление данных из фото системы (предпросмотр) */

                /* --- Добавления фото в список битовых карт (битовая карта) --- */
                if (adapter_position != 9) bitmapList.add(icon_bitmap);
                    else completeList = true;

                imageAdapter.notifyDataSetChanged(); /* обновление адаптера */
                rv.scrollToPosition(bitmapList.size() - 1);
            }


            // Reached after back on the main screen cleared everything. The first photo starts
            // again at index 0, and setImageAdapter appends it with a new add icon because
            // rotateState is false.
            if(requestCode == GALLERY_IMAGE_AFTER_BACK) {
                /* первое изображение после возврата */
                adapter_position = 0;

                uri = imageReturnedIntent.getData();
                setImage(uri);

                list_position.add(0);
                setImageAdapter();
            }
        } else if (resultCode == RESULT_CANCELED && requestCode == GALLERY_IMAGE_AFTER_BACK) { setResult(RESULT_CANCELED, null); finish(); }
    }


    /* --- Очистка всех данных редактора --- */
    private void clearData() {
        // Bitmaps are recycled before their references are dropped, which frees their pixel memory
        // at once rather than waiting for garbage collection.
        if (bitmap!=null) { bitmap.recycle(); }
        if (bitmap_original!=null) { bitmap_original.recycle(); }
        bitmap_original = null; bitmap = null; /* Битовая карта  */
        originalBitmapCroppedList.clear();
        list_for_send_degree.clear();
        originalBitmapList.clear();
        list_coordinates.clear();
        orientation_list.clear();
        deviation_list.clear();
        list_position.clear();
        list_seekbar.clear();
        bitmapList.clear();
        array_path.clear();
        list_degree.clear();
        completeList = false;
        DEGREE = 0;
        cropView.setDegree(DEGREE);
        cropView.resetCoordinates();
    }

    public void onBackPressed() { backPressed(); }

    /**
     * Back closes the innermost open mode first: the crop view, then the slider screen. Only on
     * the main screen does it discard all photos and open the gallery again.
     */
    private void backPressed() {
        if (cropView.getVisibility() == View.VISIBLE) { /* if crop image is open*/
            setVisibility(1);
            next.setVisibility(View.VISIBLE);
            if (bitmapList.size() > 2) delete.setVisibility(View.VISIBLE);
        } else if (seekBar.getVisibility() == View.VISIBLE) {
            image.setImageBitmap(bitmap);
            // A current_value of 0 means no drag has happened yet, so the untouched 100 percent is
            // shown.
            if (current_value == 0) current_value = 100;
            percentage.setText(current_value+"%");
            byteCount.setText(current_size+"КБ");
            if (progress_cancel != 0)
                seekBar.setProgress(progress_cancel);
            setVisibility(1);
            next.setVisibility(View.VISIBLE);
            if (bitmapList.size() > 2) delete.setVisibility(View.VISIBLE);
        } else {

        // Everything is cleared and fresh null slots are created before the picker opens, so the
        // next photo lands at index 0.
        clearData();

            /* --- Пустые записи для нового изображения --- */
            originalBitmapCroppedList.add(null);
        originalBitmapCroppedList.add(null);
          list_for_send_degree.add(null);
          list_coordinates.add(null);
          originalBitmapList.add(null);
          orientation_list.add(null);
          deviation_list.add(null);
          list_seekbar.add(null);
          list_degree.add(null);
            rotateState = false;

            Intent pickIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        startActivityForResult(pickIntent, GALLERY_IMAGE_AFTER_BACK);
        }
    }

    @Override
    protected void onDestroy() {
        // The selected index is saved in the static DataUtil, where setImage reads it back if the
        // activity is recreated.
        DataUtil.last_position = adapter_position;
        cropView.devStatus = 1;
        DataUtil.orientStatus = 1;
        super.onDestroy();
    }
}
