/*
 * Root of the backend's view response: its single alldata object.
 */
package dev.kansas.freddyvideocallfivenight.model;

public class Malldata {
    private Alldata alldata;

    public Alldata getAlldata() {
        return alldata;
    }
}
