package fr.tortevio.espacephoto.op27859021;

import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

/** A test on the app as AppHost starts it, with the storage permissions granted. */
public abstract class HostTest {

    protected AppHost mHost;

    /** The error code of a failed call. */
    protected static int errorCode(AppHost.Result result) throws Exception {
        assertFalse(result.ok);
        return new JSONObject(result.message).getInt("errorCode");
    }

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
