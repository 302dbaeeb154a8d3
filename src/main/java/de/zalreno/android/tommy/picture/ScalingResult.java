/*
 * Immutable, serializable record of one scaling request: its source, dimension and quality flag,
 * plus exactly one outcome. The outcome is either a target file together with its URL, or a
 * TommyException. Callers call checkScalingError first, and once it returns normally they read the
 * target file and URL.
 */
package de.zalreno.android.tommy.picture;

import de.zalreno.android.tommy.core.TommyException;

import java.io.Serializable;

/**
 * The result of a picture scaling, holding either the target file and URL or the error.
 */
public final class ScalingResult implements Serializable {

  private static final long serialVersionUID = 8217903917572945402L;

  private final String mSource;
  private final int mDim;
  private final boolean mHighQuality;
  private final String mTargetFile;
  private final String mUrl;
  private final TommyException mEx;

  /**
   * Valid combinations are a target file and URL with a null ex, or a null target file and URL
   * with a non-null ex; for example, a dimension of 0, or a target file given without a URL,
   * throws IllegalArgumentException.
   */
  ScalingResult(String source, int dim, boolean highQuality, String targetFile, String url, TommyException ex) throws IllegalArgumentException {
    if (source == null) {
      throw new IllegalArgumentException("The source is null.");
    }
    if (dim < 1) {
      throw new IllegalArgumentException("The dimension is lower than 1.");
    }
    if (targetFile != null && url == null || targetFile == null && url != null) {
      throw new IllegalArgumentException("The target file and URL are invalid.");
    }
    if (ex == null && targetFile == null || ex != null && targetFile != null) {
      throw new IllegalArgumentException("The error status is invalid.");
    }
    mSource = source;
    mDim = dim;
    mHighQuality = highQuality;
    mTargetFile = targetFile;
    mUrl = url;
    mEx = ex;
  }

  public String getSource() {
    return mSource;
  }

  public int getDimension() {
    return mDim;
  }

  public boolean isHighQuality() {
    return mHighQuality;
  }

  public String getTargetFile() {
    return mTargetFile;
  }

  public String getUrl() {
    return mUrl;
  }

  /**
   * Rethrows the stored exception instance itself; when it returns normally, getTargetFile and
   * getUrl are non-null.
   */
  public void checkScalingError() throws TommyException {
    if (mEx != null) {
      throw mEx;
    }
  }

}
