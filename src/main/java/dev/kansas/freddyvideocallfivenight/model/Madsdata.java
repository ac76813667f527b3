/*
 * Root of the backend's ads response: its single adsdata object.
 */
package dev.kansas.freddyvideocallfivenight.model;

public class Madsdata {
    private Adsdata adsdata;

    public Adsdata getAdsdata() {
        return adsdata;
    }
}
