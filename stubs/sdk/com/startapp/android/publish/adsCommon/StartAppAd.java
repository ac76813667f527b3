// Stand-in for the StartApp SDK, which no registry here serves: showSplash logs.
package com.startapp.android.publish.adsCommon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.startapp.android.publish.ads.splash.SplashConfig;

public class StartAppAd {

    public static void showSplash(Activity activity, Bundle savedInstanceState, SplashConfig splashConfig) {
        Log.i("StartApp", "splash shown");
    }
}
