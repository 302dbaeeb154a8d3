/*
 * Activity that adds nothing of its own to TommyActivity.
 */
package fr.tortevio.espacephoto.op27859021;

import de.zalreno.android.cordova.app.TommyActivity;

public class MainActivity extends TommyActivity {

}
