package fr.tortevio.espacephoto.op27859021;

import org.junit.After;
import org.junit.Before;

/** A test on the app with the sample pictures in the device's media store. */
public abstract class PictureTest {

    protected PictureHost mPictures;

    @Before
    public void startPictures() throws Exception {
        mPictures = new PictureHost();
    }

    @After
    public void stopPictures() {
        mPictures.host.destroy();
    }
}
