/*
 * Jackson maps the low, medium and high JSON keys onto three strings holding translation keys.
 * Each accessor pair reads or writes one field unchanged, and a key missing from the JSON leaves
 * its field null.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Translation keys of the texts shown under the three drying temperatures.
 */
public class DryingProgramTemperatures {
    @JsonProperty("low")
    private String low;
    @JsonProperty("medium")
    private String medium;
    @JsonProperty("high")
    private String high;

    @JsonProperty("low")
    public String getLow() {
        return low;
    }

    @JsonProperty("low")
    public void setLow(String low) {
        this.low = low;
    }

    @JsonProperty("medium")
    public String getMedium() {
        return medium;
    }

    @JsonProperty("medium")
    public void setMedium(String medium) {
        this.medium = medium;
    }

    @JsonProperty("high")
    public String getHigh() {
        return high;
    }

    @JsonProperty("high")
    public void setHigh(String high) {
        this.high = high;
    }
}
