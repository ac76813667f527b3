/*
 * Holds constants: the backend base address, relative data and ads paths, and the StartApp app ID
 * that MainActivity passes to StartAppSDK.init.
 */
package dev.kansas.freddyvideocallfivenight;

import android.app.Application;

public class Config extends Application {

    public static final String BASE_URL = "https://backend.example/videocall/app/";

    public static final String STARTAPP = "YOUR_STARTAPP_APP_ID";
    public static final String URL_DATA = "view/freddyvideocallfivenight";
    public static final String URL_ADS = "ads/freddyvideocallfivenight";
}
