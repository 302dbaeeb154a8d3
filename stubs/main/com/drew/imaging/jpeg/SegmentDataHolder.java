/*
 * Stand-in (stubs/): the modified metadata-extractor build that the app was made with has this
 * interface, and no registry serves that build. Written from its callers: the segment reader hands
 * each segment it reads to a holder.
 */
package com.drew.imaging.jpeg;

/**
 * Receives the segments of a JPEG file from {@link JpegSegmentReader}.
 */
public interface SegmentDataHolder {

    /**
     * One segment, in file order.
     *
     * @param segmentType the marker byte following 0xFF
     * @param data        the payload, without marker and length bytes
     * @param position    the file offset of the segment's 0xFF marker
     */
    void addSegment(byte segmentType, byte[] data, long position);

    /**
     * @return the payload of a stored segment of that type, or null
     */
    byte[] getSegment(byte segmentType);

    boolean containsSegment(byte segmentType);
}
