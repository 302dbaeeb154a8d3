package de.zalreno.simplepng;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * The writer that splits the read data into a RGB and alpha stream.
 * Use the {@link IllegalArgumentException} for wrong input.
 */
public final class AlphaSplittedPngWriter
	implements PngWriter
{
	//
	// Attributes
	//
	/**
	 * The image info.
	 */
	private final PngInfo mInfo;

	/**
	 * The RGB writer that is used.
	 */
	private final DefaultPngWriter mRgbWriter;

	/**
	 * The alpha writer that is used.
	 */
	private final DefaultPngWriter mAlphaWriter;

	/**
	 * The buffer of the RGB stream.
	 */
	private final byte[] mRgbBuffer;

	/**
	 * The buffer of the alpha stream.
	 */
	private final byte[] mAlphaBuffer;

	/**
	 * <code>True</code> if this writer was closed, <code>false</code> else.
	 */
	private boolean mClosed = false;

	//
	// Constructors
	//
	/**
	 * Constructor of this class.
	 * All streams must be different to work properly.
	 * 
	 * @param info The image info of the alpha channel image to split
	 * @param rgbStream The RGB output stream
	 * @param alphaStream The alpha output stream
	 * @param compression The used compression
	 * @throws IllegalArgumentException If the parameters are wrong
	 * @throws IOException If any problem occurs
	 */
	public AlphaSplittedPngWriter(PngInfo info, OutputStream rgbStream, OutputStream alphaStream, int compression)
		throws IllegalArgumentException, IOException
	{
		if(info == null)
		{
			throw new IllegalArgumentException("The info is null.");
		}

		if(!info.hasAlpha())
		{
			throw new IllegalArgumentException("The source has no alpha channel.");
		}

		// The split loop reads four bytes per pixel (R, G, B, A), so only truecolor images with
		// alpha are accepted.
		if(info.isGrayscaled())
		{
			throw new IllegalArgumentException("The source is no truecolor image.");
		}

		if(rgbStream == null)
		{
			throw new IllegalArgumentException("The RGB output stream is null.");
		}

		if(alphaStream == null)
		{
			throw new IllegalArgumentException("The alpha output stream is null.");
		}

		// This is the same -1 to 9 range that DefaultPngWriter checks; -1 is what the
		// three-argument constructor passes.
		if(compression < Deflater.DEFAULT_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is less than -1.");
		}

		if(compression > Deflater.BEST_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is greater than 9.");
		}

		// Initialize class
		mInfo = info;
		final PngInfo.Builder builder = PngInfo.Builder.newBuilder();
		// The RGB image keeps size and DPI but drops alpha: color type 2, three bytes per pixel.
		final PngInfo rgbInfo = builder.setWidth(info.getWidth()).setHeight(info.getHeight()).setGrayscaled(false).setAlpha(false).setDpi(info.getDpi()).build();
		// Restores the defaults so nothing from the RGB settings carries over into the alpha info.
		builder.reset();
		// The alpha image is 8-bit grayscale without alpha, one byte per pixel.
		final PngInfo alphaInfo = builder.setWidth(info.getWidth()).setHeight(info.getHeight()).setGrayscaled(true).setAlpha(false).setDpi(info.getDpi()).build();

		// Create the writers
		mRgbWriter = new DefaultPngWriter(rgbInfo, rgbStream, compression);
		mAlphaWriter = new DefaultPngWriter(alphaInfo, alphaStream, compression);

		// Each buffer holds one row plus a leading filter byte at index 0. That byte stays 0 (no
		// filter) because the split loop writes from index 1 on. Width 100 gives 301 RGB and 101
		// alpha bytes.
		mRgbBuffer = new byte[rgbInfo.getBytesPerRow() + 1];
		mAlphaBuffer = new byte[alphaInfo.getBytesPerRow() + 1];
	}

	/**
	 * Constructor of this class.
	 * All streams must be different to work properly.
	 * 
	 * @param info The image info of the alpha channel image to split
	 * @param rgbStream The RGB output stream
	 * @param alphaStream The alpha output stream
	 * @throws IllegalArgumentException If the parameters are wrong
	 * @throws IOException If any problem occurs
	 */
	public AlphaSplittedPngWriter(PngInfo info, OutputStream rgbStream, OutputStream alphaStream)
		throws IllegalArgumentException, IOException
	{
		this(info, rgbStream, alphaStream, Deflater.DEFAULT_COMPRESSION);
	}

	//
	// Getters
	//
	/**
	 * @return The image info
	 */
	@Override
	public PngInfo getInfo()
	{
		return mInfo;
	}

	/**
	 * Writes raw image rows, each beginning with a filter byte.
	 * The filter byte of each row is skipped, so the rows must not be filtered.
	 * The written data will be split into two streams.
	 * Please note that the internal buffer may be bigger than the compressed data before
	 * {@link #close()} was called.
	 */
	@Override
	public void writeRawImageRows(byte[] bytes, int length)
		throws IllegalArgumentException, IOException
	{
		// Check parameter
		checkClosed();

		if(bytes == null)
		{
			throw new IllegalArgumentException("The image data is null.");
		}

		if(length < 0)
		{
			throw new IllegalArgumentException("The length is lower than 0.");
		}

		if(length > bytes.length)
		{
			throw new IllegalArgumentException("The length exceeds the size of the data array.");
		}

		// Raw rows carry a filter byte, so a row of width 10 is 41 bytes here.
		if((length % (mInfo.getBytesPerRow() + 1) != 0))
		{
			throw new IllegalArgumentException("The data contain no complete rows.");
		}

		// Write image
		writeSplittedImageRows(bytes, length, 1);
	}

	/**
	 * Writes image rows without filter bytes; each written row begins with a 0 byte.
	 * The written data will be split into two streams.
	 * Please note that the internal buffer may be bigger than the compressed data before
	 * {@link #close()} was called.
	 */
	@Override
	public void writeImageRows(byte[] bytes, int length)
		throws IllegalArgumentException, IOException
	{
		// Check parameter
		checkClosed();

		if(bytes == null)
		{
			throw new IllegalArgumentException("The image data is null.");
		}

		if(length < 0)
		{
			throw new IllegalArgumentException("The length is lower than 0.");
		}

		if(length > bytes.length)
		{
			throw new IllegalArgumentException("The length exceeds the size of the data array.");
		}

		// Rows here have no filter byte, so width 10 means 40 bytes per row.
		if((length % mInfo.getBytesPerRow() != 0))
		{
			throw new IllegalArgumentException("The data contain no complete rows.");
		}

		// Write image
		writeSplittedImageRows(bytes, length, 0);
	}

	/**
	 * Writes the image into two streams.
	 * 
	 * @param bytes The data to write.
	 * @param length The length of the data to write, which is not greater than the size of the data.
	 * @param rawOffset <code>0</code> for a image without any filter byte.
	 *            <code>1</code> for a raw image with a filter byte at the beginning of each row.
	 * @throws IOException If any problem occurs during working with the streams
	 */
	private void writeSplittedImageRows(byte[] bytes, int length, int rawOffset)
		throws IOException
	{
		final PngInfo info = mInfo;
		final DefaultPngWriter rgbWriter = mRgbWriter;
		final DefaultPngWriter alphaWriter = mAlphaWriter;
		final byte[] rgbBuffer = mRgbBuffer;
		final byte[] alphaBuffer = mAlphaBuffer;

		// With rawOffset 1 the leading byte of every input row is skipped and its filter type is
		// never applied, so rows must be unfiltered.
		final int bytesPerRow = info.getBytesPerRow() + rawOffset;
		final int rows = length / bytesPerRow;


		for(int row = 0; row < rows; ++row)
		{
			final int rowBegin = row * bytesPerRow;

			// Split RGBA into buffers
			int w = 0;
			// Steps one pixel at a time; bytesPerPixel is always 4 here because of the constructor
			// checks.
			for(int i = rowBegin + rawOffset; i < rowBegin + bytesPerRow; i += info.getBytesPerPixel())
			{
				rgbBuffer[w * 3 + 1] = bytes[i]; // R
				rgbBuffer[w * 3 + 2] = bytes[i + 1]; // G
				rgbBuffer[w * 3 + 3] = bytes[i + 2]; // B
				// The pre-increment stores pixel w's alpha at w + 1, past the filter byte, and
				// advances w for the next pixel's RGB offset w * 3 + 1.
				alphaBuffer[++w] = bytes[i + 3];
			}

			// Write buffers as rows
			rgbWriter.writeRawImageRows(rgbBuffer, rgbBuffer.length);
			alphaWriter.writeRawImageRows(alphaBuffer, alphaBuffer.length);
		}
	}

	//
	// Helper
	//
	/**
	 * Checks if this writer is closed.
	 * 
	 * @throws IOException If this writer is closed
	 */
	private void checkClosed()
		throws IOException
	{
		if(mClosed)
			throw new IOException("Writer is closed.");
	}

	/**
	 * Flushes the buffer and closes the output streams.
	 * This operation done regardless or any side effects.
	 * This operation can called multiple times without any side effects.
	 * 
	 * @throws IOException If any problem during writing occurred.
	 */
	@Override
	public void close()
		throws IOException
	{
		if(mClosed)
			return;

		// Set before closing the writers so a failing close is not repeated and later writes
		// throw.
		mClosed = true;

		IOException pending = null;

		try
		{
			mRgbWriter.close();
		}
		catch(IOException e)
		{
			pending = e;
		}

		// The alpha writer is closed even if the RGB writer failed; a second failure is attached
		// to the first as suppressed.
		try
		{
			mAlphaWriter.close();
		}
		catch(IOException e)
		{
			if(pending != null)
				pending.addSuppressed(e);
			else
				pending = e;
		}

		if(pending != null)
			throw pending;
	}
}
