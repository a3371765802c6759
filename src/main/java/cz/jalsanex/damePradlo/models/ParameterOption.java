package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One answer of a program parameter question: name is a program option's value, value the
 * translation key shown on its button.
 */
public class ParameterOption {
    @JsonProperty("name")
    private String name;
    @JsonProperty("value")
    private String value;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("value")
    public String getValue() {
        return value;
    }

    @JsonProperty("value")
    public void setValue(String value) {
        this.value = value;
    }
}
