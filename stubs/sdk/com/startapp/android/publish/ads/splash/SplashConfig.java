// Stand-in for the StartApp SDK, which no registry here serves: the members the app calls.
package com.startapp.android.publish.ads.splash;

public class SplashConfig {

    public static SplashConfig getDefaultSplashConfig() {
        return new SplashConfig();
    }
}
