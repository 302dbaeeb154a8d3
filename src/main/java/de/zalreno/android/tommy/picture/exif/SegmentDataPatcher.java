package de.zalreno.android.tommy.picture.exif;

import android.util.Log;

import com.drew.imaging.jpeg.SegmentDataHolder;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * {@link SegmentDataHolder} which holds segment byte data and also gives infos concerning
 * EXIF tags whether they are fully parsed or not.
 */
public class SegmentDataPatcher implements SegmentDataHolder {
    
	/**
	 * The TAG for logging.
	 */
	private static final String TAG = "ExifHandler";
	
	/**
	 * The EXIF segment byte.
	 */
    public static final byte SEGMENT_APP1 = (byte) 0xe1;	
	
	/**
	 * Stores all the collected segments with header
	 */
	private final ArrayList<byte[]> segments;
    
	/**
	 * offset of the segments in the file
	 */
	private final Map<Byte, Long> segmentOffsetMap;

	/**
	 * offset of each tag in the exif data byte array
	 */
	private final Map<Integer, ArrayList<Integer>> exifTagOffsetMap; 
	
	/**
	 * whether the exif data is saved in intel or motorola byte order
	 */
	private boolean intelByteOrder;
	
	/**
	 * Creates a new {@link SegmentDataPatcher} instance.
	 */
	public SegmentDataPatcher() {
    	segments = new ArrayList<byte[]>();
    	segmentOffsetMap = new LinkedHashMap<Byte, Long>();
    	exifTagOffsetMap = new LinkedHashMap<Integer, ArrayList<Integer>>();
    	// Stays Motorola (big endian) until parseExifDirectory calls setExifByteOrder.
    	// patchExifSize and the getters use whatever order is set at call time.
    	intelByteOrder = false; // default to motorola
    }
    
    
	/**
	 * Sets the exif tag offset.
	 *
	 * @param exifTag The tag number.
	 * @param offset The offset of the tag data.
	 */
	public void setExifTagOffset(Integer exifTag, Integer offset){
    	// A tag can be recorded more than once, and every recorded offset is patched. Offsets
    	// index into the full APP1 segment, including its 4-byte marker and length header.
    	ArrayList<Integer> offsets = exifTagOffsetMap.get(exifTag);
    	if (offsets == null) {
    		offsets = new ArrayList<Integer>();
    	}
    	
    	offsets.add(offset);
    	exifTagOffsetMap.put(exifTag, offsets);
    }

    
    public void setExifByteOrder(boolean intel){
    	this.intelByteOrder = intel;
    }
	
    
    /* (non-Javadoc)
     * @see com.drew.imaging.jpeg.SegmentDataHolder#addSegment(byte, byte[], long)
     */
    @Override
	public void addSegment(byte segmentType, byte[] data, long position) {
		// Stores the segment with a rebuilt header: FF, the type, then a big-endian length of
		// data.length + 2. That length counts the length bytes but not the marker. For 100 data
		// bytes the header is FF E1 00 66 and the stored array has 104 bytes.
		byte header[];
		
        header = new byte[4];
        header[0] = (byte)0xff;
        header[1] = segmentType;
        header[2] = (byte)((data.length+2) >> 8 & 0xff);
        header[3] = (byte)((data.length+2) & 0xff);
        
        //create array for full segment
		byte[] segment = new byte[4+data.length];
		System.arraycopy(header, 0, segment, 0, header.length);
		System.arraycopy(data, 0, segment, 4, data.length);
		//add full segment with header to list
		segments.add(segment);
        
		// Only the last position per segment type is kept, while the segment list keeps every
		// occurrence.
		segmentOffsetMap.put(segmentType, position);
    }

    
    /* (non-Javadoc)
     * @see com.drew.imaging.jpeg.SegmentDataHolder#getSegment(byte)
     */
    @Override
	public byte[] getSegment(byte segmentType) {
    	// only the APP1 segment is looked up, whatever segment type is requested
		for (byte[] segment : segments) { 
    		if (segment[1]==SEGMENT_APP1) {
    			// The stored array itself is returned, so patchExifSize writes straight into the
    			// bytes that injectAPP1 later copies out.
    			return segment; 
    		}
    	}
    	
		return null;
	}
	
    
    /* (non-Javadoc)
     * @see com.drew.imaging.jpeg.SegmentDataHolder#containsSegment(byte)
     */
    @Override
   	public boolean containsSegment(byte segmentType) {
    	// Because getSegment ignores the type, this is true for any type whenever an APP1 segment
    	// is stored.
    	return getSegment(segmentType) != null;
	}
    
    
    /**
     * Concatenates all stored segments, headers included, in the order they were added.
     */
    public byte[] getFullSegmentsData() {
		int arrayLength = 0;
    	for (byte[] segment : segments) {
    		arrayLength += segment.length;
    	}
		byte[] fullSegments = new byte[arrayLength];
		int destPos = 0;
    	for (byte[] segment : segments) {
        	System.arraycopy(segment, 0, fullSegments, destPos, segment.length);
        	destPos += segment.length;
        }
		return fullSegments;		
	}
    
    
    /**
     * Writes the new dimensions, in the recorded byte order, at each recorded offset: 2 bytes for
     * a SHORT tag, else 4. 4000 (0x0FA0) as a LONG becomes 00 00 0F A0 in Motorola order and A0 0F
     * 00 00 in Intel order; as a SHORT 0F A0 and A0 0F. Each pair is handled on its own: both tags
     * are patched, a lone tag throws, and no tags only warns. A throw for the Exif pair leaves the
     * interoperability pair unpatched.
     */
    public void patchExifSize(int newWidth, int newHeight) throws MetadataTransferException{
    	byte[] app1 = getSegment(SEGMENT_APP1);

    	// Check if the exif data contains exif width and exif height data.
    	// 0xA002 defines the tag number for exif data width, 0xA003 defines the tag number for exif data height.
    	// If both tags are found alter their values.
    	if(exifTagOffsetMap.containsKey(0xA002) && exifTagOffsetMap.containsKey(0xA003)){
			// alter exif tags
			for (Integer offset : exifTagOffsetMap.get(0xA002)) {
				writeTagValue(app1, offset, newWidth);
			}
			for (Integer offset : exifTagOffsetMap.get(0xA003)) {
				writeTagValue(app1, offset, newHeight);
			}
    	}
    	else if(exifTagOffsetMap.containsKey(0xA002) && !exifTagOffsetMap.containsKey(0xA003))
    		// exif data is inconsistent, as no height tag is found
    		throw new MetadataTransferException("Exif segment contains only width, but no height tag");
    	else if(!exifTagOffsetMap.containsKey(0xA002) && exifTagOffsetMap.containsKey(0xA003))
    		// exif data is inconsistent, as no width tag is found
    		throw new MetadataTransferException("Exif segment contains only height, but no width tag");
    	else if(!exifTagOffsetMap.containsKey(0xA002) && !exifTagOffsetMap.containsKey(0xA003))
    		// no exif tags found, skipping exif tag replacement altogether
    		Log.w(TAG, "No exif width and height tags found.");

    	
    	// Check if the 'related' exif data width and heigth are found (interoperability IFD)
    	// 0x1001 defines the tag for the related width, 0x1002 for the related height
    	// If both tags are found alter their values.
    	if(exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)){
			// alter interop tags
			for (Integer offset : exifTagOffsetMap.get(0x1001)) {
				writeTagValue(app1, offset, newWidth);
			}
			for (Integer offset : exifTagOffsetMap.get(0x1002)) {
				writeTagValue(app1, offset, newHeight);
			}
    	}
    	else if(exifTagOffsetMap.containsKey(0x1001) && !exifTagOffsetMap.containsKey(0x1002))
    		// exif data is inconsistent, as no related length tag is found
    		throw new MetadataTransferException("Exif segment contains only related width, but no related length tag");
    	else if(!exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002))
    		// exif data is inconsistent, as no related width tag is found
    		throw new MetadataTransferException("Exif segment contains only related length, but no related width tag");
    	else if(!exifTagOffsetMap.containsKey(0x1001) && !exifTagOffsetMap.containsKey(0x1002))
    		// no related exif tags found, skipping exif tag replacement altogether
    		Log.w(TAG, "No related width and height tags found.");
    	    	
    }

    
    /**
     * Writes the value into a tag's value field at offset, whose field type stands 6 bytes before
     * it: a SHORT (type 3) takes 2 bytes, any other type 4.
     */
    private void writeTagValue(byte[] app1, int offset, int value) {
        final int length = SegmentReader.readInt16(app1, offset - 6, intelByteOrder) == 3 ? 2 : 4;
        for (int j = 0; j < length; j++) {
            app1[offset + j] = (byte) (value >> (8 * (intelByteOrder ? j : length - 1 - j)) & 0xff);
        }
    }

    /**
     * offset is an index into the full APP1 segment, header included. The bytes are decoded as
     * ASCII.
     */
    public String getString(int offset, int length) throws UnsupportedEncodingException {
    	// get bytes from segment
    	byte[] app1 = getSegment(SEGMENT_APP1);
    	byte[] bytes = new byte[length];
    	System.arraycopy(app1, offset, bytes, 0, length);
    	// parse to string
    	return new String(bytes, "ASCII");
    }
    
    
    /**
     * Null unless an APP1 segment exists and both Exif dimension tags were recorded. Otherwise the
     * first recorded offset is read as a 32-bit value in the stored byte order.
     */
    public Integer getExifWidth(){
    	if (!containsSegment(SEGMENT_APP1)) {
    		return null;
    	}
    	
    	if(exifTagOffsetMap.containsKey(0xA002) && exifTagOffsetMap.containsKey(0xA003)){
    		// return the first found exif width in the exif data, there should actually only be one
    		ArrayList<Integer> offsets = exifTagOffsetMap.get(0xA002);
    		return SegmentReader.readInt32(getSegment(SEGMENT_APP1), offsets.get(0), intelByteOrder);
    	}
    	return null;
    }
    
    
    /**
     * Same rules as getExifWidth, reading tag 0xA003.
     */
    public Integer getExifHeight(){
    	if (!containsSegment(SEGMENT_APP1)) {
    		return null;
    	}
    	
    	if(exifTagOffsetMap.containsKey(0xA002) && exifTagOffsetMap.containsKey(0xA003)){
    		// return the first found exif height in the exif data, there should actually only be one
    		ArrayList<Integer> offsets = exifTagOffsetMap.get(0xA003);
    		return SegmentReader.readInt32(getSegment(SEGMENT_APP1), offsets.get(0), intelByteOrder);
    	}
    	return null;
    }
    
    
    /**
     * Same rules, for the pair 0x1001/0x1002.
     */
    public Integer getInteropWidth(){
    	if (!containsSegment(SEGMENT_APP1)) {
    		return null;
    	}
    	
    	if(exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)){
    		// return the first found related width in the exif data, there should actually only be one
    		ArrayList<Integer> offsets = exifTagOffsetMap.get(0x1001);
    		return SegmentReader.readInt32(getSegment(SEGMENT_APP1), offsets.get(0), intelByteOrder);
    	}
    	return null;
    }
    
    /**
     * Same rules as getInteropWidth, reading tag 0x1002.
     */
    public Integer getInteropHeight(){
    	if (!containsSegment(SEGMENT_APP1)) {
    		return null;
    	}
    	
    	if(exifTagOffsetMap.containsKey(0x1001) && exifTagOffsetMap.containsKey(0x1002)){
    		// return the first found related height in the exif data, there should actually only be one
    		ArrayList<Integer> offsets = exifTagOffsetMap.get(0x1002);
    		return SegmentReader.readInt32(getSegment(SEGMENT_APP1), offsets.get(0), intelByteOrder);
    	}
    	return null;
    }
    
}
