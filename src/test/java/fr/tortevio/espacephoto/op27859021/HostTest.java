package fr.tortevio.espacephoto.op27859021;

import org.junit.After;
import org.junit.Before;

/** A test on the app as AppHost starts it, with the storage permissions granted. */
public abstract class HostTest {

    protected AppHost mHost;

    @Before
    public void startHost() {
        mHost = new AppHost(true);
    }

    @After
    public void stopHost() {
        if (!mHost.activity().isDestroyed()) {
            mHost.destroy();
        }
    }
}
