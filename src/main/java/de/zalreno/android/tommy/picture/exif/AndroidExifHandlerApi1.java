/*
 * Reads the EXIF capture date through the metadata-extractor library and the embedded thumbnail
 * and orientation through ExifInterface, and copies a source JPEG's EXIF block into a target JPEG
 * with its pixel dimensions rewritten. The copy runs in a fixed order: the reader stores the
 * source segments in a SegmentDataPatcher, parseExifDirectory records the dimension tag offsets,
 * the patcher overwrites those with the target's size, and MetadataInjector writes the patched
 * APP1 into the target file.
 */
package de.zalreno.android.tommy.picture.exif;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifDirectory;

import de.zalreno.android.commons.component.ApiVersion;
import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.TommyException;
import de.zalreno.android.tommy.picture.ExifHandler;

import java.io.File;
import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

@Component(ExifHandler.class)
@ApiVersion(1)
@Singleton
@Named("DefaultAndroid")
public class AndroidExifHandlerApi1 implements ExifHandler {

	
	/**
	 * The LOG name tag.
	 */
	private static final String TAG = "ExifHandler";




	AndroidExifHandlerApi1() {
	}

	@Override
	public Long getExifDate(String imagePath) {

		// Any failure, such as a missing file or unreadable metadata, yields null, the same as a
		// missing directory or tag.
		try {
			
	        Metadata metadata = ImageMetadataReader.readMetadata(new File(imagePath));
	        if (!metadata.containsDirectory(ExifDirectory.class)) {
	        	return null;
	        }
	        
	        ExifDirectory exif = (ExifDirectory) metadata.getDirectory(ExifDirectory.class);
	        if (!exif.containsTag(ExifDirectory.TAG_DATETIME)) {
	        	return null;
	        }
	        	        
            // getTime converts the parsed DateTime tag to milliseconds since the epoch.
            return exif.getDate(ExifDirectory.TAG_DATETIME).getTime();
		}
		catch (Exception e) {
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Error while reading EXIF data: " + e.getMessage(), e);
			}
			
			return null;
		}
	}
	
	
	@Override
	public ExifThumbnail getExifThumbnail(String imagePath) throws IOException {
		
		ExifInterface exifInterface = new ExifInterface(imagePath);
		// An IOException from opening the file propagates, but a file without a thumbnail returns
		// null.
		if (!exifInterface.hasThumbnail()) {
			return null;
		}
			
		// The orientation falls back to ORIENTATION_NORMAL when the tag is absent.
		return new ExifThumbnail(exifInterface.getThumbnail(), exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
	}

	@Override
	public void patchExifData(String sourceImagePath, String targetImagePath) throws TommyException {
		if (Log.isLoggable(TAG, Log.DEBUG)) {
			Log.d(TAG, "Copying EXIF data from file '" + sourceImagePath + "' to target file '" + targetImagePath + "' and patching image dimensions.");
		}
		
		try {			
			SegmentDataPatcher patcher = new SegmentDataPatcher();			
			SegmentReader segmentReader = new SegmentReader(patcher);
			segmentReader.readSegments(new File(sourceImagePath));
			// Must follow readSegments, since it parses the APP1 segment stored in the patcher and
			// records the offsets that patchExifSize writes to.
			segmentReader.parseExifDirectory();

			// The size comes from the target, so the copied EXIF describes the image actually
			// written.
			int[] dim = getDimension(targetImagePath);			
			patcher.patchExifSize(dim[0], dim[1]);
			
			MetadataInjector.injectAPP1(new File(targetImagePath), segmentReader);
			
			if (Log.isLoggable(TAG, Log.DEBUG)) {
				Log.d(TAG, "Image file '" + targetImagePath + "' patched with new EXIF data (widh=" + dim[0] + ", height=" + dim[1] + ").");
			}
		}
		catch (Exception e) {
			// Every failure, including a missing APP1 segment or a lone width or height tag,
			// surfaces as a TommyException.
			throw new TommyException("Error while patching EXIF data: " + e.getMessage(), e);
		}	
	}

	protected int[] getDimension(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is decoded, filling outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(path, options);

		return new int[] { options.outWidth, options.outHeight };
	}
}
