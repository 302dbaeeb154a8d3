package de.zalreno.android.tommy.picture;

/**
 * A reserved picture's id, and whether its file still exists.
 */
public class PictureInfo {

    private final String mId;

    private final boolean mExists;

    public PictureInfo(String id, boolean exists) {
        mId = id;
        mExists = exists;
    }

    public String getId() {
        return mId;
    }

    public boolean isExists() {
        return mExists;
    }
}
