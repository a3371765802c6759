/*
 * Jackson maps the value and enabled JSON keys onto these two fields through the annotated
 * accessors, which pass them through unchanged; a key missing from the JSON leaves 0 or false.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A bill denomination and whether the bill acceptor takes it.
 */
public class Denomination {
    @JsonProperty("value")
    private double value;
    @JsonProperty("enabled")
    private boolean enabled;

    @JsonProperty("value")
    public double getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(double value) {
        this.value = value;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
