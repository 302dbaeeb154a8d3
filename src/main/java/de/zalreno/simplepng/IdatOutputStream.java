package de.zalreno.simplepng;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An alternative {@link ByteArrayOutputStream} whose internal buffer can be a little bit bigger
 * as the written data.
 */
final class IdatOutputStream extends ByteArrayOutputStream
{
	//
	// Attributes
	//
	/**
	 * The background stream.
	 */
	private final PngOutputStream mOut;

	//
	// Constructors
	//
	/**
	 * Constructor of this class.
	 * 
	 * @param out The PNG output stream, which is the background of this stream
	 */
	IdatOutputStream(PngOutputStream out)
	{
		// Starts at the 64 KB chunk size so the buffer normally need not grow before the first
		// chunk is written.
		super(PngUtils.MAX_IDAT_SIZE);
		mOut = out;
	}

	//
	// Methods
	//
	/**
	 * Flushes this stream and closes it.
	 * Writes also the left internal buffer into a chunk.
	 */
	@Override
	public void close()
		throws IOException
	{
		flush();
		super.close();
	}

	/**
	 * Flushes the buffer and writes it to its background stream.
	 */
	@Override
	public void flush()
		throws IOException
	{
		super.flush();
		checkFlushBuffer(true);
	}

	/**
	 * Overrides for checking the buffer overflow.
	 */
	@Override
	public synchronized void write(byte[] buffer, int offset, int count)
	{
		super.write(buffer, offset, count);
		try
		{
			checkFlushBuffer(false);
		}
		catch(IOException e)
		{
			// This write signature declares no IOException, so chunk write failures are rethrown
			// unchecked.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Overrides for checking the buffer overflow.
	 */
	@Override
	public void write(byte[] buffer)
		throws IOException
	{
		super.write(buffer);
		checkFlushBuffer(false);
	}

	/**
	 * Writes the buffer as chunks of at most 64 KB, in any case if <code>force</code> is
	 * <code>true</code>.
	 * 
	 * @param force If <code>true</code> the buffer will be flush in anycase,
	 *            <code>false</code> if only a buffer over 64 KB makes sense
	 * @throws IOException If the chunks cannot be written
	 */
	private synchronized void checkFlushBuffer(boolean force)
		throws IOException
	{
		// Get buffer
		final PngOutputStream out = mOut;
		int remaining = super.count;
		final byte[] buf = super.buf;

		// Without force only full 65536-byte chunks are written, so 150000 buffered bytes give two
		// chunks and keep 18928. With force the rest follows as a smaller chunk.
		while(remaining > 0 && (force || remaining >= PngUtils.MAX_IDAT_SIZE))
		{
			// Get min size of byte array and PNG chunk size
			final int bytes = Math.min(PngUtils.MAX_IDAT_SIZE, remaining);

			if(bytes == 0)
				return;

			// Write chunk
			out.writeChunk(PngUtils.CHUNK_IDAT, buf, bytes);
			remaining -= bytes;

			// Moves the unwritten tail to the front so buf[0, remaining) stays the pending data.
			if(remaining > 0)
				System.arraycopy(buf, bytes, buf, 0, remaining);
		}

		// Override buffer
		super.count = remaining;
		super.buf = buf;
	}
}
