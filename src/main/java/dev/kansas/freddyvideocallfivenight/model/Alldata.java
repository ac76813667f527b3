/*
 * Holds a video string and a photo string, plus a mutable map that collects any extra named
 * values.
 */
package dev.kansas.freddyvideocallfivenight.model;

import java.util.HashMap;
import java.util.Map;

public class Alldata {
    private String datavideo;
    private String dataphoto;
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    public String getDatavideo() {
        return datavideo;
    }

    public void setDatavideo(String datavideo) {
        this.datavideo = datavideo;
    }

    public String getDataphoto() {
        return dataphoto;
    }

    public void setDataphoto(String dataphoto) {
        this.dataphoto = dataphoto;
    }

    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    /**
     * This writes into the same map that getAdditionalProperties returns, so a repeated name
     * replaces the earlier value.
     */
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
