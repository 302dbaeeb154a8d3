package de.zalreno.simplepng;

/**
 * Instances of this class represent a PNG images info.
 * This class contains the width, the height and the type of the image.
 * Instances of this class can created with a {@link Builder} only.
 * Only 8 bit for each color channel is supported by this class.
 */
public final class PngInfo
{
	//
	// Attributes
	//
	/**
	 * The width of the PNG image.
	 */
	private final int mWidth;

	/**
	 * The height of the PNG image.
	 */
	private final int mHeight;

	/**
	 * <code>True</code> if the image is grayscaled, else truecolor.
	 */
	private final boolean mGrayscaled;

	/**
	 * <code>True</code> if the images has an alpha channel, else without.
	 */
	private final boolean mAlpha;

	/**
	 * The DPI of the image.
	 * <code>-1</code> if the DPI is undefined (the default).
	 */
	private final int mDpi;

	/**
	 * The color type of this image information.
	 */
	private final int mColorType;

	/**
	 * The bytes that are needed by one pixel of the image.
	 */
	private final int mBytesPerPixel;

	/**
	 * The bytes that are needed by one row of the image.
	 */
	private final int mBytesPerRow;

	//
	// Constructors
	//
	/**
	 * Constructor of this class.
	 * 
	 * @param width The width of the image in pixel
	 * @param height The height of the image in pixel
	 * @param grayscaled <code>True</code> if the image is grayscaled
	 * @param alpha <code>True</code> if the image has an alpha channel
	 * @param dpi The DPI of the image, or -1 if the DPI is undefined
	 */
	PngInfo(int width, int height, boolean grayscaled, boolean alpha, int dpi)
	{
		// Check parameter
		if(width < 1)
		{
			throw new IllegalArgumentException("The width is less than 1.");
		}

		if(height < 1)
		{
			throw new IllegalArgumentException("The height is less than 1.");
		}

		// -1 means undefined; 0 and any other negative value are rejected.
		if(dpi < 1 && dpi != -1)
		{
			throw new IllegalArgumentException("The DPI is less than 1.");
		}

		// Set values
		mWidth = width;
		mHeight = height;
		mGrayscaled = grayscaled;
		mAlpha = alpha;
		mDpi = dpi;

		// Calculate color type and bytes per pixel
		int colorType;
		int bytesPerPixel;

		// PNG color types at 8 bits per channel: 0 gray (1 byte), 2 RGB (3), 4 gray with alpha
		// (2), 6 RGBA (4).
		if(grayscaled)
		{
			if(alpha)
			{
				colorType = 4;
				bytesPerPixel = 2;
			}
			else
			{
				colorType = 0;
				bytesPerPixel = 1;
			}
		}
		else
		{
			if(alpha)
			{
				colorType = 6;
				bytesPerPixel = 4;
			}
			else
			{
				colorType = 2;
				bytesPerPixel = 3;
			}
		}

		mColorType = colorType;
		mBytesPerPixel = bytesPerPixel;

		// Calculate bytes per row
		mBytesPerRow = width * bytesPerPixel;
	}

	//
	// Getters
	//
	/**
	 * @return The width of the image in pixel, which is at least <code>1</code>
	 */
	public int getWidth()
	{
		return mWidth;
	}

	/**
	 * @return The height of the image in pixel, which is at least <code>1</code>
	 */
	public int getHeight()
	{
		return mHeight;
	}

	/**
	 * @return <code>True</code> if the images is grayscaled, else truecolor
	 */
	public boolean isGrayscaled()
	{
		return mGrayscaled;
	}

	/**
	 * @return <code>True</code> if the image has an alpha channel, else without
	 */
	public boolean hasAlpha()
	{
		return mAlpha;
	}

	/**
	 * @return The DPI of the image with at least <code>1</code>, or <code>-1</code>
	 *         if the DPI is undefined
	 */
	public int getDpi()
	{
		return mDpi;
	}

	/**
	 * This getter is for internal usage only.
	 * 
	 * @return The color type of this image junk informations
	 */
	int getColorType()
	{
		// Written into the IHDR chunk by DefaultPngWriter.
		return mColorType;
	}

	/**
	 * This getter is for internal usage only.
	 * 
	 * @return The bytes per image pixel
	 */
	int getBytesPerPixel()
	{
		return mBytesPerPixel;
	}

	/**
	 * This getter is for internal usage only.
	 * 
	 * @return The bytes that are necessary for one image row
	 */
	int getBytesPerRow()
	{
		// Writers add one to this for the filter byte of raw rows.
		return mBytesPerRow;
	}

	/**
	 * This getter is for internal usage only.
	 * 
	 * @return The bit depth of this PNG image
	 */
	public int getBitDepth()
	{
		// Fixed at 8, the only depth this class supports.
		return 8;
	}

	//
	// Builder class
	//
	/**
	 * The builder for instances of the class {@link PngInfo}.
	 */
	public static final class Builder
	{
		//
		// Attributes
		//
		/**
		 * The width, which would be used.
		 */
		private int mWidth = 0;

		/**
		 * The height, which would be used.
		 */
		private int mHeight = 0;

		/**
		 * The grayscaled-flag, which would be used.
		 */
		private boolean mGrayscaled = false;

		/**
		 * The alpha-flag, which would be used.
		 */
		private boolean mAlpha = true;

		/**
		 * The DPI, which would be used.
		 * Set to <code>-1</code> to disable the DPI value.
		 */
		private int mDpi = -1;

		//
		// Constructors
		//
		/**
		 * Private constructor for an instance of this class.
		 */
		private Builder()
		{
			reset();
		}

		/**
		 * Creates a new builder for the class {@link PngInfo}.
		 * 
		 * @return The created instance
		 */
		public static Builder newBuilder()
		{
			// Each call returns an independent builder; one builder can produce several infos when
			// reset() is called in between.
			return new Builder();
		}

		//
		// Methods
		//
		/**
		 * Resets the internal values to their default ones.
		 */
		public void reset()
		{
			// Width and height 0 make build() throw until both are set. Alpha true and grayscale
			// false mean RGBA by default, and DPI -1 is undefined.
			mWidth = 0;
			mHeight = 0;
			mGrayscaled = false;
			mAlpha = true;
			mDpi = -1;
		}

		/**
		 * Builds an instance of {@link PngInfo} with the internal values and returns it.
		 * 
		 * @return The built instance
		 * @throws IllegalArgumentException If the parameters of the built instance would be wrong,
		 *             e.g. if the width is less than <code>1</code>
		 */
		public PngInfo build()
			throws IllegalArgumentException
		{
			// Setters accept any value, and validation happens only here, in the PngInfo
			// constructor. The builder state stays unchanged, so a failed build can be corrected
			// and retried.
			return new PngInfo(mWidth, mHeight, mGrayscaled, mAlpha, mDpi);
		}

		//
		// Setters
		//
		/**
		 * Sets the width of the image, that will be used in the {@link PngInfo} instances, which
		 * will be built.
		 *
		 * @param width The width
		 * @return This {@link Builder} instance
		 */
		public Builder setWidth(int width)
		{
			mWidth = width;
			return this;
		}

		/**
		 * Sets the height of the image, that will be used in the {@link PngInfo} instances, which
		 * will be built.
		 * 
		 * @param height The height
		 * @return This {@link Builder} instance
		 */
		public Builder setHeight(int height)
		{
			mHeight = height;
			return this;
		}

		/**
		 * Sets the grayscaled-value of the image, that will be used in the {@link PngInfo}
		 * instances, which will be built.
		 * 
		 * @param grayscaled The grayscaled-value
		 * @return This {@link Builder} instance
		 */
		public Builder setGrayscaled(boolean grayscaled)
		{
			mGrayscaled = grayscaled;
			return this;
		}

		/**
		 * Sets the alpha-value of the image, that will be used in the {@link PngInfo} instances,
		 * which will be built.
		 * 
		 * @param alpha The alpha-value
		 * @return This {@link Builder} instance
		 */
		public Builder setAlpha(boolean alpha)
		{
			mAlpha = alpha;
			return this;
		}

		/**
		 * Sets the DPI-value of the image, that will be used in the {@link PngInfo} instances,
		 * which will be built.
		 * 
		 * @param dpi The DPI-value (use <code>-1</code> for undefined)
		 * @return This {@link Builder} instance
		 */
		public Builder setDpi(int dpi)
		{
			mDpi = dpi;
			return this;
		}
	}
}
