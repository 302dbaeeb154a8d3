package de.zalreno.android.tommy.picture.exif;

/**
 * The thumbnail information of an EXIF dataset.
 */
public final class ExifThumbnail {

	/**
	 * The image data.
	 */
	private final byte[] mData;

	/**
	 * The image orientation, see {@link android.media.ExifInterface#ORIENTATION_ROTATE_270}.
	 */
	private final int mOrientation;

	
	/**
	 * Initializes the {@link ExifThumbnail} instance.
	 * 
	 * @param data The raw image data.
	 * @param orientation The orientation of the image.
	 */
	ExifThumbnail(byte[] data, int orientation) {
		// The array is kept as passed, not copied. getImageData hands out this same array, so
		// changes made through it show here.
		mData = data;
		mOrientation = orientation;
	}

	
	/**
	 * Gets the image data.
	 * 
	 * @return Returns the image data.
	 */
	public byte[] getImageData() {
		return mData;
	}

	
	/**
	 * Gets the image orientation.
	 * <p>
	 * Use the constants from {@link android.media.ExifInterface} which start with <em>ORIENTATION_*</em>.
	 * 
	 * @return Returns the image orientation.
	 */
	public int getOrientation() {
		return mOrientation;
	}
}
