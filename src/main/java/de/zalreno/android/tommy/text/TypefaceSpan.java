/*
 * A text span that applies one stored typeface to the paint for both measuring and drawing, and
 * reports its font family name and the typeface's bold and italic style.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 *  Represents a typeface to be used for a specific part of a text.
 */
public final class TypefaceSpan extends MetricAffectingSpan {

    private final String mFontFamily;
    private final Typeface mTypeface;

    public TypefaceSpan(String fontFamily, Typeface typeface) {

        // Store parameters:
        mFontFamily = fontFamily;
        mTypeface = typeface;

    }

    @Override
    public void updateDrawState(TextPaint textPaint) {

        textPaint.setTypeface(mTypeface);

    }

    /**
     * Measuring must set the same typeface as drawing, or line breaks would be computed with
     * different glyph widths than those drawn.
     */
    @Override
    public void updateMeasureState(TextPaint textPaint) {

        textPaint.setTypeface(mTypeface);

    }

    public String getFontFamily() {

        return mFontFamily;

    }

    /**
     * Reads the style from the stored typeface rather than the family name.
     */
    public boolean isBold() {

        return mTypeface.isBold();

    }

    public boolean isItalic() {

        return mTypeface.isItalic();

    }

}
