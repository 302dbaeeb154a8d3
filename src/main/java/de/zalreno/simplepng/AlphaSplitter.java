package de.zalreno.simplepng;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Provides splitting of RGBA images into RGB and alpha images.
 */
public final class AlphaSplitter
{
	//
	// Constructors
	//
	/**
	 * Default constructor of this class.
	 * Private constructor to prohibit instances.
	 */
	private AlphaSplitter()
	{
	}

	//
	// Methods
	//
	/**
	 * Reads a RGBA image as RGB and alpha channel image and writes it as RGB and alpha channel
	 * image to the two given files.
	 * 
	 * @param reader The PNG reader
	 * @param rgbFile The target file for the RGB channel image
	 * @param alphaFile The target file for the alpha channel image
	 * @throws IOException If any problem occured.
	 * @throws IllegalArgumentException If the parameteres are wrong.
	 */
	public static void split(PngReader reader, File rgbFile, File alphaFile)
		throws IllegalArgumentException, IOException
	{
		split(reader, rgbFile, alphaFile, Deflater.DEFAULT_COMPRESSION);
	}

	/**
	 * Reads a RGBA image as RGB and alpha channel image and writes it as RGB and alpha channel
	 * image to the two given files.
	 * 
	 * @param reader The PNG reader
	 * @param rgbFile The target file for the RGB channel image
	 * @param alphaFile The target file for the alpha channel image
	 * @param compression The compression used by writing.
	 * @throws IOException If any problem occured.
	 * @throws IllegalArgumentException If the parameteres are wrong.
	 */
	public static void split(PngReader reader, File rgbFile, File alphaFile, int compression)
		throws IllegalArgumentException, IOException
	{
		// All checks run before any file is opened, so rejected arguments create no files.
		if(reader == null)
		{
			throw new IllegalArgumentException("The reader is null.");
		}

		if(rgbFile == null)
		{
			throw new IllegalArgumentException("The RGB file is null.");
		}

		if(alphaFile == null)
		{
			throw new IllegalArgumentException("The alpha channel file is null.");
		}

		if(compression < Deflater.DEFAULT_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is less than -1.");
		}

		if(compression > Deflater.BEST_COMPRESSION)
		{
			throw new IllegalArgumentException("The compression is greater than 9.");
		}

		// The resources close in reverse order, so the writer finishes its data before the file
		// streams are closed.
		try(final OutputStream rgbOut = new FileOutputStream(rgbFile))
		{
			try(final FileOutputStream alphaOut = new FileOutputStream(alphaFile))
			{
				// Throws IllegalArgumentException for grayscale images or images without alpha;
				// both target files exist by then.
				try(final PngWriter writer = new AlphaSplittedPngWriter(reader.getInfo(), rgbOut, alphaOut, compression))
				{
					final int rows = reader.getInfo().getHeight();
					// One buffer is reused for all rows. Its length must be a multiple of
					// bytesPerRow + 1, and the writer drops the first byte of each row.
					final byte[] buffer = reader.obtainImageRowBuffer();

					for(int row = 0; row < rows; ++row)
					{
						reader.readImageRowWithNoFilterByte(buffer);
						writer.writeRawImageRows(buffer, buffer.length);

					}
				}
			}
		}
	}
}
