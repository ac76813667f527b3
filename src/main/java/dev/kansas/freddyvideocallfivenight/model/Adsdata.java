/*
 * Holds the banner and interstitial ad ids under the same names as the keys of the backend's
 * adsdata JSON.
 */
package dev.kansas.freddyvideocallfivenight.model;

public class Adsdata {
    private String banner;
    private String inters;

    public String getBanner() {
        return banner;
    }

    public String getInters() {
        return inters;
    }
}
