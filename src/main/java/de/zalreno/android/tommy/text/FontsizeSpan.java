package de.zalreno.android.tommy.text;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * A span that sets an absolute text size.
 */
public final class FontsizeSpan extends MetricAffectingSpan {

	/**
	 * The size of the text.
	 */
	private final float mSize;

	/**
	 * Creates a new fontsize-span.
	 *
	 * @param size
	 * 		The font's size.
	 */
	public FontsizeSpan(float size) {
		// Setting the size in both the draw and measure states keeps layout measurement consistent
		// with drawing.
		mSize = size;
	}

	/**
	 * Returns the span's fontsize.
	 *
	 * @return The fontsize.
	 */
	public float getSize() {
		return mSize;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setTextSize(mSize);
	}

	@Override
	public void updateMeasureState(TextPaint ds) {
		ds.setTextSize(mSize);
	}
}
