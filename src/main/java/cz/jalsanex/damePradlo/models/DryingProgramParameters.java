/*
 * Jackson data holder for a drying program's parameters: an array of time entries and one
 * temperature entry, written in the order "times", then "temperatures".
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Null fields are left out of the written JSON, so an object without temperatures writes only
 * "times".
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "times",
        "temperatures"
})
public class DryingProgramParameters {

    @JsonProperty("times")
    private DryingProgramTimes[] times;
    @JsonProperty("temperatures")
    private DryingProgramTemperatures temperatures;
    // @JsonIgnore keeps this map out of both reading and writing JSON.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("times")
    public DryingProgramTimes[] getTimes() {
        return times;
    }

    @JsonProperty("times")
    public void setTimes(DryingProgramTimes[] times) {
        this.times = times;
    }

    @JsonProperty("temperatures")
    public DryingProgramTemperatures getTemperatures() {
        return temperatures;
    }

    @JsonProperty("temperatures")
    public void setTemperatures(DryingProgramTemperatures temperatures) {
        this.temperatures = temperatures;
    }
}
