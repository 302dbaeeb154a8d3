/*
 * Stand-in (stubs/): the modified metadata-extractor build that the app was made with reads the
 * JPEG segments into a SegmentDataHolder; no registry serves that build. This class replaces the
 * served jar's class of the same name (project classes come first on the class path), so it also
 * keeps what the jar itself calls: JpegSegmentReader(File), JpegSegmentReader(InputStream) and
 * readSegment(byte).
 */
package com.drew.imaging.jpeg;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the segments of a JPEG file up to the start of the image data: {@code FF D8}, then
 * segments {@code FF <type> <2-byte big-endian length, itself included> <payload>}, until SOS
 * ({@code DA}) or EOI ({@code D9}).
 */
public class JpegSegmentReader {

    private static final byte SEGMENT_SOS = (byte) 0xDA;
    private static final byte MARKER_EOI = (byte) 0xD9;

    private final List<byte[]> mSegments = new ArrayList<byte[]>();

    public JpegSegmentReader(File file) throws JpegProcessingException {
        this(file, null);
    }

    /**
     * Reads the file and hands each segment to the holder, in file order.
     */
    public JpegSegmentReader(File file, SegmentDataHolder holder) throws JpegProcessingException {
        try (InputStream in = new FileInputStream(file)) {
            read(in, holder);
        } catch (IOException e) {
            throw new JpegProcessingException("Error while reading the JPEG file: " + file, e);
        }
    }

    public JpegSegmentReader(InputStream in) throws JpegProcessingException {
        read(in, null);
    }

    /**
     * @return the payload of the first segment of that type, or null
     */
    public byte[] readSegment(byte segmentType) throws JpegProcessingException {
        for (byte[] segment : mSegments) {
            if (segment[0] == segmentType) {
                final byte[] payload = new byte[segment.length - 1];
                System.arraycopy(segment, 1, payload, 0, payload.length);
                return payload;
            }
        }
        return null;
    }

    private void read(InputStream stream, SegmentDataHolder holder) throws JpegProcessingException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        try {
            if (in.readUnsignedByte() != 0xFF || in.readUnsignedByte() != 0xD8) {
                throw new JpegProcessingException("Not a JPEG file: no start of image marker");
            }
            long position = 2;
            while (true) {
                if (in.readUnsignedByte() != 0xFF) {
                    throw new JpegProcessingException("Segment marker expected at offset " + position);
                }
                int type = in.readUnsignedByte();
                long markerPos = position;
                position += 2;
                // fill bytes: a run of FF before the marker type
                while (type == 0xFF) {
                    type = in.readUnsignedByte();
                    markerPos = position - 1;
                    position++;
                }
                if ((byte) type == SEGMENT_SOS || (byte) type == MARKER_EOI) {
                    return;
                }
                final int length = in.readUnsignedShort();
                if (length < 2) {
                    throw new JpegProcessingException("Invalid segment length " + length + " at offset " + markerPos);
                }
                final byte[] payload = new byte[length - 2];
                in.readFully(payload);
                position += length;

                final byte[] segment = new byte[payload.length + 1];
                segment[0] = (byte) type;
                System.arraycopy(payload, 0, segment, 1, payload.length);
                mSegments.add(segment);
                if (holder != null) {
                    holder.addSegment((byte) type, payload, markerPos);
                }
            }
        } catch (EOFException e) {
            throw new JpegProcessingException("Unexpected end of the JPEG data", e);
        } catch (IOException e) {
            throw new JpegProcessingException("Error while reading the JPEG data", e);
        }
    }
}
