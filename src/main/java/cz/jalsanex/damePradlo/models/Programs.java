/*
 * Jackson binding for a programs document holding a list of washing programs and one drying
 * parameter set, written with washing before drying and with null values left out. Any other JSON
 * key is put into a map by setAdditionalProperty and written back out as a top-level key by
 * getAdditionalProperties, so unknown fields survive a read followed by a write.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "washing",
    "drying"
})
public class Programs {

    @JsonProperty("washing")
    public List<WashingProgram> washing = new ArrayList<>();
    @JsonProperty("drying")
    public DryingProgramParameters drying;
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    @JsonProperty("washing")
    public List<WashingProgram> getWashing() {
        return washing;
    }

    @JsonProperty("washing")
    public void setWashing(List<WashingProgram> washing) {
        this.washing = washing;
    }

    @JsonProperty("drying")
    public DryingProgramParameters getDrying() {
        return drying;
    }

    @JsonProperty("drying")
    public void setDrying(DryingProgramParameters drying) {
        this.drying = drying;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }
}
