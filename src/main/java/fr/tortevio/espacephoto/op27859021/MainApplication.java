/*
 * Application class that adds nothing of its own to TommyApplication.
 */
package fr.tortevio.espacephoto.op27859021;

import de.zalreno.android.cordova.app.TommyApplication;

public class MainApplication extends TommyApplication {

}
