/*
 * Holds the outcome of one text rendering as an immutable, serializable value: the styled text,
 * target width, height and dpi, a production flag, and then either a text id with its URL on
 * success or a TommyException on failure. The package-private constructor checks every argument,
 * so only these two consistent shapes can be built. Callers read the fields through getters and
 * can call checkRenderingError to turn a failed result into a thrown exception.
 */
package de.zalreno.android.tommy.text;

import de.zalreno.android.tommy.core.TommyException;

import java.io.Serializable;

public final class RenderingResult implements Serializable {
    private static final long serialVersionUID = 7525355055823816858L;

    private final String mStyledText;
    private final float mWidth;
    private final float mHeight;
    private final float mDpi;
    private final boolean mProduction;
    private final String mTextId;
    private final String mUrl;
    private final TommyException mEx;

    /**
     * All checks run before any field is set; width, height and dpi must be strictly positive, so
     * zero is rejected too.
     */
    RenderingResult(String text, float width, float height, float dpi, boolean production, String textId, String url, TommyException ex) throws IllegalArgumentException {
        if (text == null)
            throw new IllegalArgumentException("The text is null.");

        if (width <= 0)
            throw new IllegalArgumentException("The width is lower than 0.");

        if (height <= 0)
            throw new IllegalArgumentException("The height is lower than 0.");

        if (dpi <= 0)
            throw new IllegalArgumentException("The dpi is lower than 0.");

        // Text id and URL form a pair: both set or both null, so a text id with a null URL is
        // rejected.
        if ((textId != null && url == null) || (textId == null && url != null))
            throw new IllegalArgumentException("The text id and URL are invalid.");

        // Exactly one of the exception and the text id must be set.
        if ((ex == null && textId == null) || (ex != null && textId != null))
            throw new IllegalArgumentException("The error status is invalid.");

        this.mStyledText = text;
        this.mWidth = width;
        this.mHeight = height;
        this.mDpi = dpi;
        this.mProduction = production;
        this.mTextId = textId;
        this.mUrl = url;
        this.mEx = ex;
    }

    public String getStyledText() {
        return this.mStyledText;
    }

    public float getWidth() {
        return this.mWidth;
    }

    public float getHeight() {
        return this.mHeight;
    }

    public float getDpi() {
        return this.mDpi;
    }

    public boolean isProduction() {
        return this.mProduction;
    }

    public String getTextId() {
        return this.mTextId;
    }

    public String getUrl() {
        return this.mUrl;
    }

    public TommyException getException() {
        return this.mEx;
    }

    public void checkRenderingError() throws TommyException {
        // Rethrows the stored instance itself; a successful result returns without effect.
        if (this.mEx != null)
            throw this.mEx;
    }
}
