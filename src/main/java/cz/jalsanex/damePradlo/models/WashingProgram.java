/*
 * Jackson-bound washing program. When a washing cycle is recorded, number becomes the cycle
 * description, and the parameters are searched for an option named softener whose value is yes in
 * any case.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A washing program: number is the program number sent to the washer, extraPrice is added to
 * the washer price.
 */
public class WashingProgram {
    /**
     * Only stored and returned here, since the statistics and the receipt show number rather than
     * id.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("number")
    private int number;
    @JsonProperty("extraPrice")
    private double extraPrice;
    /**
     * Recording a washing cycle streams this list, so a washing program needs a parameters key in
     * its JSON.
     */
    @JsonProperty("parameters")
    private List<ProgramOption> parameters;

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("id")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("number")
    public int getNumber() {
        return number;
    }

    @JsonProperty("number")
    public void setNumber(int number) {
        this.number = number;
    }

    @JsonProperty("extraPrice")
    public double getExtraPrice() {
        return extraPrice;
    }

    @JsonProperty("extraPrice")
    public void setExtraPrice(double extraPrice) {
        this.extraPrice = extraPrice;
    }

    @JsonProperty("parameters")
    public List<ProgramOption> getParameters() {
        return parameters;
    }

    @JsonProperty("parameters")
    public void setParameters(List<ProgramOption> parameters) {
        this.parameters = parameters;
    }
}
