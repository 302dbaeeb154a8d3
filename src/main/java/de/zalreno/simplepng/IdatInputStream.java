package de.zalreno.simplepng;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * An input stream that reads <code>IDAT</code> chunk comfortably.
 */
final class IdatInputStream
	implements Closeable
{
	//
	// Attributes
	//
	/**
	 * The PNG input stream that his background stream is,
	 */
	private final PngInputStream mIn;

	/**
	 * The inflater that simplifies the using of the deflated input stream.
	 */
	private final Inflater mInflater;

	/**
	 * The buffer for the deflated data.
	 */
	private final byte[] mDeflatedBuffer;

	//
	// Constructors
	//
	/**
	 * Constructor of this class.
	 * 
	 * @param in The PNG input stream
	 */
	IdatInputStream(PngInputStream in)
	{
		mIn = in;
		mInflater = new Inflater();

		// Holds the deflated data of one IDAT chunk: 32 * 1024 * 2 = 65536 bytes.
		mDeflatedBuffer = new byte[32 * 1024 * 2];
	}

	//
	// Methods
	//
	/**
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] buffer, int byteOffset, int length)
		throws IOException
	{
		final Inflater inflater = mInflater;

		// Load as much data as possible
		do
		{
			// Fresh chunk data is supplied only when the inflater asks for input, and the loop
			// stops when no IDAT chunk is left.
			if(inflater.needsInput() || inflater.needsDictionary())
			{
				if(!readIdatChunk())
					break;
			}
			else
			{
				try
				{
					// Inflate out going data
					return inflater.inflate(buffer, byteOffset, length);
				}
				catch(DataFormatException e)
				{
					throw new IOException("Invalid IDAT data.", e);
				}
			}
		}
		while(true);

		// Check for missing bytes inside the stream
		if(inflater.getRemaining() != 0)
			throw new EOFException("Uncomplete IDAT data.");

		// The stream is definitely done
		return 0;
	}

	/**
	 * Reads the next idat chunk and writes the data into the deflated buffer.
	 * 
	 * @return <code>true</code> if new data was passed to the inflater, <code>false</code> else
	 * @throws IOException If any problem during reading occurs
	 */
	private boolean readIdatChunk()
		throws IOException
	{
		String type = mIn.getCurrentChunkName();

		// Chunks other than IDAT are skipped until an IDAT or IEND chunk is reached.
		while(!PngUtils.CHUNK_END.equals(type) && !PngUtils.CHUNK_IDAT.equals(type))
		{
			type = mIn.nextChunk();
		}

		if(!PngUtils.CHUNK_IDAT.equals(type))
		{
			return false;
		}

		int length = mIn.readChunkData(mDeflatedBuffer);
		// One empty IDAT chunk is skipped; if the next chunk is not IDAT or is empty too, false is
		// returned.
		if(length == 0)
		{
			if(!PngUtils.CHUNK_IDAT.equals(mIn.nextChunk()))
				return false;
			length = mIn.readChunkData(mDeflatedBuffer);
		}

		mInflater.setInput(mDeflatedBuffer, 0, length);

		return length != 0;
	}

	/**
	 * Closes the inflater.
	 * Please note that this stream is just a view on the {@link PngInputStream}. Therefore the
	 * last IDAT chunk stays in the background stream on its current position.
	 * 
	 * @throws IOException if any problem occurs
	 */
	@Override
	public void close()
		throws IOException
	{
		mInflater.end();
	}
}
