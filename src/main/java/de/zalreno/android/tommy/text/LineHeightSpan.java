/*
 * Fixes the height of every line the span covers, spreading the gap from the font's natural height
 * evenly above and below the text.
 */
package de.zalreno.android.tommy.text;

import android.graphics.Paint;

/**
 * A spans implementation for defining the line height.
 */
public final class LineHeightSpan implements
		android.text.style.LineHeightSpan {

	private final float mHeight;

	public LineHeightSpan(final float height) {
		mHeight = height;
	}

	@Override
	public void chooseHeight(final CharSequence text, final int start,
			final int end, final int spanstartv, final int lineHeight,
			final Paint.FontMetricsInt fm) {
		int defaultHeight = fm.descent - fm.ascent;
		fm.descent += (mHeight - defaultHeight) / 2;

		fm.ascent = fm.descent - Math.round(mHeight);
	}
}
