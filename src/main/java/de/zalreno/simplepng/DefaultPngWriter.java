package de.zalreno.simplepng;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * The writer that just passes the data chucks into the stream.
 * Use the {@link IllegalArgumentException} for wrong input.
 */
public final class DefaultPngWriter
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
	 * The PNG output stream that is used.
	 */
	private final PngOutputStream mOut;

	/**
	 * <code>True</code> if this writer was closed, <code>false</code> else.
	 */
	private boolean mClosed = false;

	//
	// Constructors
	//
	/**
	 * Constructor of this class.
	 * 
	 * @param info The image info of the image to write
	 * @param out The output stream
	 * @param compression The compression
	 * @throws IllegalArgumentException If the parameters are wrong.
	 * @throws IOException If any problems occurs
	 */
	public DefaultPngWriter(PngInfo info, OutputStream out, int compression)
		throws IllegalArgumentException, IOException
	{
		if(info == null)
		{
			throw new IllegalArgumentException("The info is null.");
		}

		if(out == null)
		{
			throw new IllegalArgumentException("The output stream is null.");
		}

		if(compression < Deflater.DEFAULT_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is less than -1.");
		}

		if(compression > Deflater.BEST_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is greater than 9.");
		}

		mInfo = info;
		mOut = new PngOutputStream(out, compression);

		// Written in the constructor so IHDR, and pHYs if any, precede all image data.
		writeHeadChunks();
	}

	/**
	 * Constructor of this class.
	 * 
	 * @param info The image info of the image to write
	 * @param out The output stream
	 * @throws IllegalArgumentException If the parameters are wrong.
	 * @throws IOException If any problems occurs
	 */
	public DefaultPngWriter(PngInfo info, OutputStream out)
		throws IllegalArgumentException, IOException
	{
		this(info, out, Deflater.DEFAULT_COMPRESSION);
	}

	//
	// Getters
	//
	/**
	 * @return The image info of this writer
	 */
	@Override
	public PngInfo getInfo()
	{
		return mInfo;
	}

	/**
	 * Writes the necessary chunks to begin the image.
	 * 
	 * @throws IOException If any problem during writing occurs
	 */
	private void writeHeadChunks()
		throws IOException
	{
		// Load info
		final PngInfo info = mInfo;

		// Write IHDR information
		final byte[] IHDR = new byte[13];
		// The IHDR payload is 13 bytes: width and height (4 bytes each), bit depth, color type and
		// three method bytes.
		PngUtils.writeInt4toBytes(info.getWidth(), IHDR, 0);
		PngUtils.writeInt4toBytes(info.getHeight(), IHDR, 4);
		IHDR[8] = (byte)info.getBitDepth();
		IHDR[9] = (byte)info.getColorType();
		// Compression method 0, filter method 0 and interlace method 0 (no interlacing), as
		// defined by the PNG format.
		IHDR[10] = 0;
		IHDR[11] = 0;
		IHDR[12] = 0;
		mOut.writeChunk(PngUtils.CHUNK_IHDR, IHDR);

		// Write pHYs information
		final int dpi = info.getDpi();
		// pHYs is written only when a DPI is set.
		if(dpi != -1)
		{
			final byte[] pHYs = new byte[9];
			// Converts dots per inch to pixels per metre: 300 dpi, which is 11811.02 per metre, is
			// written as 11811.
			final int dpm = Math.round(dpi / 0.0254f);
			PngUtils.writeInt4toBytes(dpm, pHYs, 0);
			PngUtils.writeInt4toBytes(dpm, pHYs, 4);
			// Unit 1 means metre, and the same value is used for X and Y.
			pHYs[8] = 1;
			mOut.writeChunk(PngUtils.CHUNK_PHYS, pHYs);
		}
	}

	/**
	 * Writes the end chunk to close the image.
	 * 
	 * @throws IOException If any problem during writing occurs
	 */
	private void writeEndChunk()
		throws IOException
	{
		// IEND carries no data.
		byte[] bytes = {};
		mOut.writeChunk(PngUtils.CHUNK_END, bytes);
	}

	//
	// Write methods
	//
	/**
	 * Writes the image without any changes.No filters will be applied to the given raw image data.
	 * WARNING: You must ensure your {@link DefaultPngWriter} is used, else you will create
	 * corrupt PNG files!
	 * 
	 * @param length The length of the useful data, which can lower than the size of bytes.
	 * @param bytes The array with the row data to write
	 * @throws IllegalArgumentException If the given parameters are wrong
	 * @throws IOException If any problem occurs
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

		// Raw rows include their filter byte, so each row is bytesPerRow + 1 bytes; the filter
		// bytes are passed through unchecked.
		if(length % (mInfo.getBytesPerRow() + 1) != 0)
		{
			throw new IllegalArgumentException("The data contain no complete rows.");
		}

		// Write data
		final OutputStream out = mOut.getIdatOutputStream();
		out.write(bytes, 0, length);
	}

	/**
	 * Writes the image with 0 bytes at the beginning of each row.
	 * WARNING: You must ensure your {@link DefaultPngWriter} is used, else you will create
	 * corrupt PNG files!
	 * 
	 * @param length The length of the useful data, which can lower than the size of bytes.
	 * @param bytes The array with the data to write
	 * @throws IllegalArgumentException If the given parameters are wrong
	 * @throws IOException If any problem occurs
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

		// Check size
		final int bytesPerRow = mInfo.getBytesPerRow();
		if(length % bytesPerRow != 0)
		{
			throw new IllegalArgumentException("The data contain no complete rows.");
		}

		// Load stream
		final OutputStream out = mOut.getIdatOutputStream();

		// Write image
		final int rows = length / bytesPerRow;
		for(int row = 0; row < rows; ++row)
		{
			// This byte is necessary for the file PNG filter
			out.write(0);

			// Write row data
			final int rowStart = row * bytesPerRow;
			out.write(bytes, rowStart, bytesPerRow);
		}
	}

	//
	// Helpers
	//
	/**
	 * Checks if this writer was closed.
	 * 
	 * @throws IOException If this writer was closed.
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

		// Set first so a failing close is not repeated and later writes throw.
		mClosed = true;

		try
		{
			// Remaining IDAT data must be written before IEND, which has to be the last chunk.
			mOut.getIdatOutputStream().finish();
			mOut.getIdatOutputStream().flush();

			writeEndChunk();
		}
		finally
		{
			// The PNG stream is closed even when finishing or writing IEND fails.
			mOut.close();
		}
	}
}
