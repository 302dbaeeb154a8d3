package de.zalreno.android.tommy.picture.exif;

import android.util.Log;

import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.imaging.jpeg.JpegSegmentReader;

import java.io.File;

/**
 * Reads the segments of a JPEG file and searches for the EXIF directory.
 * <ul>
 * <li>Calls the <em>JpegSegmentReader</em> to read the metadata of the JPEG file.</li>
 * <li>Then calls parseExifDirectory() to calculate all the offsets from the specification to create a patcher.</li>
 * </ul>
 */
public class SegmentReader {

    /**
     * The TAG for logging.
     */
	private static final String TAG = "ExifHandler";

	/**
	 * The EXIF segment byte.
	 */
    public static final byte SEGMENT_APP1 = (byte) 0xe1;

    /**
     * The SegmentDataPatcher in which the segments and exif data are stored
     */
    private final SegmentDataPatcher mPatcher;


	/**
	 * Creates a new {@link SegmentReader} instance.
	 *
	 * @param patcher The SegmentDataPatcher which will hold the data of the reader.
	 *
	 * @throws IllegalArgumentException The parameter is null.
	 */
	public SegmentReader(SegmentDataPatcher patcher) throws IllegalArgumentException {
        if (patcher == null) {
            throw new IllegalArgumentException("The segment data patcher is null.");
        }

		this.mPatcher = patcher;
	}


	public SegmentDataPatcher getPatcher() {
		return this.mPatcher;
	}

	
	/**
	 * Only the effect on the patcher is used; the JpegSegmentReader instance is dropped. This must
	 * run before parseExifDirectory, which needs the stored APP1 segment.
	 */
	public void readSegments(File file)throws JpegProcessingException{		
		new JpegSegmentReader(file, this.mPatcher);
	}
	
	
	/**
	 * Parses the APP1 segment, successively traversing through all IFDs and collecting data on
	 * known fields and storing them in the SegmentDataPatcher as well as saving their offset
	 * within the byte array. All data except for the exif thumbnail is searched.
	 *
	 * @throws MetadataTransferException Thrown if the app1 segment doesn't contain valid exif data.
	 */
	public void parseExifDirectory() throws MetadataTransferException{
		int IFDOffset ;
		int offset;
		int exifOffset;

		
		byte[] app1 = this.mPatcher.getSegment(SEGMENT_APP1);
		
		if (app1 == null) { // check that app1data exists
			// A missing APP1 segment raises IllegalArgumentException, not
			// MetadataTransferException.
			throw new IllegalArgumentException("Exif (APP1) data must not be null");
		}

		// Layout of the stored segment: 0-1 marker, 2-3 length, 4-9 'Exif\0\0', 10-11 byte order,
		// 12-13 0x002A, 14-17 IFD0 offset. The TIFF header starts at index 10, so TIFF offsets
		// become indices by adding 10. An IFD0 at TIFF offset 8 sits at index 18.
		if(app1[0] != (byte)0xff || app1[1] != (byte)0xe1)
			// not a valid APP1 segment
		    throw new MetadataTransferException("No valid APP1 segment");
		else if(app1[4]!=(byte)0x45 || app1[5]!=(byte)0x78 || app1[6]!=(byte)0x69 || app1[7]!=(byte)0x66 || app1[8]!=(byte)0x00 || app1[9]!=(byte)0x00)
			// does not begin with "Exif\0\0"
		    throw new MetadataTransferException("Exif segment does not start with 'Exif\0\0'");
		else if(app1[10]!=app1[11])
			// Byte order markers not identical
			throw new MetadataTransferException("Byte order markers are not identical'");
		
		/*
		 * Exif segment correctly starts so 
		 * determine Endianness
		 * NOTE: motorola (MM) is big endian, intel (II) is little endian
		 */
		boolean intel_byte_order = false;
		
		// Only 'II' selects Intel order; any other matching pair is read as Motorola.
		if(app1[10] == (byte)0x49)
			intel_byte_order = true;

		// Set before any offsets are recorded, so patchExifSize encodes in the same order the data
		// was read.
		this.mPatcher.setExifByteOrder(intel_byte_order);

		//read the two bytes following the byte order markers, which have to be 0x002a
		int tiffHeaderSize = readInt16(app1, 12, intel_byte_order);
		// This also checks the chosen byte order: read the wrong way round, the value would be
		// 0x2A00.
		if(tiffHeaderSize != 0x002a){
			throw new MetadataTransferException("Tiff header size is not given as 0x2a");
		}
		
		// read IFD offset, subtract length of tiff header and exif-header so that the other offsets are more easily read
		IFDOffset = readInt32(app1, 14, intel_byte_order) - 8 + 18;
		
		/*
		 * if the exif data is ok and contains a 0th IFD with EXIF SubIFD
		 * search for relevant tags but immediately exit (with Warning) if 
		 * any of the tags can't be found
		 */
		
		try {	
			/*
			 * Parse the first IFD which has to contain at least the offset for the Exif Sub IFD (-> tag is 0x8769)
			 */
			offset = findTagInIFD(app1, 0x8769, IFDOffset, intel_byte_order);
			// The tag value is an offset from the TIFF header; adding 10 turns it into an index
			// into app1.
			exifOffset = readInt32(app1, offset, intel_byte_order) + 10;
			
			/*
			 * continue with parsing the Exif Sub IFD 
			 */
			
			/*
			 * Pixel X Dimension tag is 0xa002, 
			 * Pixel Y Dimension tag is 0xa003
			 */
			offset = findTagInIFD(app1, 0xA002, exifOffset, intel_byte_order);
			this.mPatcher.setExifTagOffset(0xA002, offset);
			
			// If this lookup fails, 0xA002 stays recorded alone, and patchExifSize then throws.
			offset = findTagInIFD(app1, 0xA003, exifOffset, intel_byte_order);
			this.mPatcher.setExifTagOffset(0xA003, offset);
		} catch (ExifTagNotFoundException e) {
			// if the pixel dimension tags cant be found an ExifTagNotFoundException is thrown then so that a warning can be given
			Log.w(TAG, e.getMessage());
			// Without the sub-IFD or its dimension tags, the interoperability IFD is not searched.
			return;
		}

		
		/*
		 *  try parsing the interoperability IFD, which may be referenced from the 
		 *  Exif SubIFD. But not every Exif file must have such an IFD, so if it doesn't,
		 *  this is just ignored
		 */
		try {
			//expecting a tag with the offset for the interoperability IFD (->tag is 0xa005) inside the Exif SubIFD
			offset = findTagInIFD(app1, 0xA005, exifOffset, intel_byte_order);
			int interopOffset = readInt32(app1, offset, intel_byte_order) + 10;
			
			//expecting 2 tags for the related image width/length (tag == 0x1001, tag == 0x1002)
			
			offset = findTagInIFD(app1, 0x1001, interopOffset, intel_byte_order);			
			this.mPatcher.setExifTagOffset(0x1001, offset);
			
			// As above, a found 0x1001 stays recorded when 0x1002 is missing.
			offset = findTagInIFD(app1, 0x1002, interopOffset, intel_byte_order);
			this.mPatcher.setExifTagOffset(0x1002, offset);
			
		} catch (ExifTagNotFoundException e) {
			// No relevant tags in the interoperability IFD were found, which is not an error so pass silently
		}
		
	}

	
	// returns the position of the data of the required tag in the original APP1 segment:
	// the value field of the tag entry itself, or, if the data is longer than 4 bytes,
	// the position the value field points to
	private int findTagInIFD(byte[] app1, int tag, int startOffset, boolean intel_byte_order) throws ExifTagNotFoundException {
		// Scans entries linearly and returns the first match; a following IFD is not searched.
		// Each entry is 12 bytes: tag 2, format 2, count 4, value 4. An unknown format code on the
		// matching entry throws IllegalArgumentException, which parseExifDirectory does not catch.
		int entryCount, i, currentPos, tagNo, dataCount;
		ExifTagFormat dataFormat;

		// the first two bytes tell the number of tag entries to expect
        entryCount = readInt16(app1, startOffset, intel_byte_order);

        // first tag entry tag-position
        currentPos = startOffset + 2;

        for(i=0; i<entryCount; i++){
	        tagNo = readInt16(app1, currentPos, intel_byte_order);
	        currentPos += 2; // increase until for example format has been found
	        if(tagNo != tag){
	        	// increase position (to next tag-entry-tag, advance to next tag-number-position
	        	currentPos+=10;
	        }
	        else{
	        	// find out format to determine data length
		        dataFormat = ExifTagFormat.getForCode(readInt16(app1, currentPos, intel_byte_order));
		        currentPos += 2;

		        // how many components
		        dataCount = readInt32(app1, currentPos, intel_byte_order);
		        currentPos += 4;
		        
		        // if data is longer than 4 bytes, it must be stored somewhere else and currentPos is not the data, but a pointer to the data
		        if (ExifTagFormat.getBytesPerComponent(dataFormat) * dataCount > 4) {
		        	// Two UNSIGNED_SHORT values (4 bytes) fit the value field. One
		        	// UNSIGNED_RATIONAL (8 bytes) is stored elsewhere, and its pointer is a TIFF
		        	// offset, hence the +10.
		        	currentPos = readInt32(app1, currentPos, intel_byte_order) + 10;
		        }
		        
		        //return the position where the requested data is found
		        return currentPos;
	        }
        }
        // if the given tag is not present in the array, this point is reached (after the for loop)
        throw new ExifTagNotFoundException("Tag "+ tag +" not found in APP1 data");
	}

	
	/*
	 * reads an Integer 16 at the given startPos in the given byte order and returns it,
	 * throws an ArrayIndexOutOfBoundsException if the value lies outside of the byte array
	 */
	static int readInt16(byte[] app1, int startPos, boolean intel_byte_order){
		int short1, short2; 

        // Returns an unsigned value from 0 to 65535. Intel bytes 2A 00 give 0x002A.
        if (startPos < 0 || startPos + 2 > app1.length) {
            throw new ArrayIndexOutOfBoundsException(
				"attempt to read data outside of exif segment (index " + startPos
				+ " where max index is " + (app1.length - 1) + ")");
        }

        // check byte order
		if(intel_byte_order){
			// Intel byte order (little endian)
		    short1 = app1[startPos+1] << 8 & 0xff00;
			short2 = app1[startPos] & 0x00ff;
		}
		else{
			// Motorola byte order (big endian) 1st byte is 'big'
		    short1 = app1[startPos] << 8 & 0xff00;
			short2 = app1[startPos+1] & 0x00ff;
		}
		
		short2 |= short1;
		return short2;

	}

	
	/*
	 * reads an Integer 32 at the given startPos in the given byte order and returns it,
	 * throws an ArrayIndexOutOfBoundsException if the value lies outside of the byte array
	 */
	protected static int readInt32(byte[] app1, int startPos, boolean intel_byte_order){
		int short1, short2, short3 = 0, short4;

        // The result is a signed int, so stored values of 0x80000000 and above come out negative.
        // Motorola bytes 00 00 0F A0 give 4000.
        if (startPos < 0 || startPos + 4 > app1.length) {
            throw new ArrayIndexOutOfBoundsException(
				"attempt to read data outside of exif segment (index " + startPos
				+ " where max index is " + (app1.length - 1) + ")");
        }

        // check byte order
		if(intel_byte_order){
			// Intel byte order (little endian)
		    short1 = app1[startPos + 3] << 24 & 0xff000000;
		    short2 = app1[startPos + 2] << 16 & 0x00ff0000;
		    short3 |= app1[startPos + 1] << 8 & 0x0000ff00;
			short4 = app1[startPos] & 0x000000ff;
		}
		else{
			// Motorola byte order (big endian) 1st byte is 'big'
		    short1 = app1[startPos] << 24 & 0xff000000;
		    short2 = app1[startPos + 1] << 16 & 0x00ff0000;
		    short3 |= app1[startPos + 2] << 8 & 0x0000ff00;
			short4 = app1[startPos + 3] & 0x000000ff;
		}
		
		short1 |= short2;
		short3 |= short4;
		short1 |= short3;
		return short1;
	}

	
	/**
	 * Maps TIFF field-type codes 1 to 12 to bytes per component; any other code makes getForCode
	 * throw.
	 */
	public enum ExifTagFormat {
		UNSIGNED_BYTE(1, 1),
		ASCII_STRING(2, 1),
		UNSIGNED_SHORT(3, 2),
		UNSIGNED_LONG(4, 4),
		UNSIGNED_RATIONAL(5, 8),
		SIGNED_BYTE(6, 1),
		UNDEFINED(7, 1),
		SIGNED_SHORT(8, 2),
		SIGNED_LONG(9, 4),
		SIGNED_RATIONAL(10, 8),
		SINGLE_FLOAT(11, 4),
		DOUBLE_FLOAT(12, 8);

		int mCode, mBytesPerComponent;

		ExifTagFormat(int code, int bytesPerComponent) {
			mCode = code;
			mBytesPerComponent = bytesPerComponent;
		}

		public static ExifTagFormat getForCode(int code) {
			for (ExifTagFormat format : ExifTagFormat.values()) {
				if (code == format.mCode) {
					return format;
				}
			}

			throw new IllegalArgumentException("No type for code " + code);
		}

		public static int getBytesPerComponent(ExifTagFormat format) {
			return format.mBytesPerComponent;
		}

		public static int getBytesPerComponent(int code) {
			return getForCode(code).mBytesPerComponent;
		}
	}
}
