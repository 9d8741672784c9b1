/*
 * A text span that applies a font loaded from assets/fonts. Each typeface is cached by file name
 * in a static map, so many spans share one instance.
 */
package com.velvitia.wellappmessenger.classes;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * A span that draws its text in a font from assets/fonts. getTypeface loads each font once and
 * keeps it for the life of the process.
 */
public class CustomFontsLoader extends MetricAffectingSpan {
    private static final Map<String, Typeface> typefaces = new HashMap<>();

    private final Typeface typeface;

    public CustomFontsLoader(Context context, String fontName) {
        typeface = getTypeface(context, fontName);
    }

    public static Typeface getTypeface(Context context, String fontName) {
        // Locked so that two threads asking for the same new font create and store it only once.
        synchronized (typefaces) {
            Typeface typeface = typefaces.get(fontName);
            if (typeface == null) {
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName);
                typefaces.put(fontName, typeface);
            }
            return typeface;
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        // Measuring and drawing set the same typeface, so the width laid out matches the text
        // drawn.
        p.setTypeface(typeface);
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
