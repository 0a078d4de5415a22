package com.taldatix.panelsync.mediarewards.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import io.github.inflationx.calligraphy3.TypefaceUtils;

/**
 * Sets text in a font file from the assets' fonts/ folder, e.g. the action-bar titles.
 */
public class TypefaceSpan extends MetricAffectingSpan {

    private final Typeface typeface;

    public TypefaceSpan(Context context, String fontFile) {
        // TypefaceUtils caches each font by path, so the many titles share one Typeface. A missing
        // file gives null, and the text keeps the font it has.
        typeface = TypefaceUtils.load(context.getAssets(), "fonts/" + fontFile);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    private void apply(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
            paint.setFlags(paint.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
        }
    }
}
