/*
 * Jackson-bound question read from the configuration, made up of a name, an order, translation
 * keys for the title and subtitle, and a list of ParameterOption answers. The accessors pass
 * fields through unchanged, and the list setter stores the list it is given.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A question that narrows the washing programs; title and subtitle are translation keys and
 * questions are asked in ascending order.
 */
public class ProgramParameter {
    @JsonProperty("name")
    private String name;
    /**
     * Integer rather than int, so a question whose JSON has no order keeps null instead of 0, and
     * any code comparing orders must handle null.
     */
    @JsonProperty("order")
    private Integer order;
    @JsonProperty("title")
    private String title;
    @JsonProperty("subtitle")
    private String subtitle;
    /**
     * Null when the JSON has no options key, and an empty list gives a question with no answers.
     */
    @JsonProperty("options")
    private List<ParameterOption> options;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("order")
    public Integer getOrder() {
        return order;
    }

    @JsonProperty("order")
    public void setOrder(Integer order) {
        this.order = order;
    }

    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("title")
    public void setTitle(String title) {
        this.title = title;
    }

    @JsonProperty("subtitle")
    public String getSubtitle() {
        return subtitle;
    }

    @JsonProperty("subtitle")
    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    @JsonProperty("options")
    public List<ParameterOption> getOptions() {
        return options;
    }

    @JsonProperty("options")
    public void setOptions(List<ParameterOption> options) {
        this.options = options;
    }
}
