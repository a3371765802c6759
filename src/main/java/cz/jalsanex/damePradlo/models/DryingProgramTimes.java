package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One drying time offered on the program selection scene, in timeUnit, with its price.
 */
public class DryingProgramTimes {
    @JsonProperty("time")
    private int time;
    @JsonProperty("price")
    private double price;

    @JsonProperty("time")
    public int getTime() {
        return time;
    }

    @JsonProperty("time")
    public void setTime(int time) {
        this.time = time;
    }

    @JsonProperty("price")
    public double getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(double price) {
        this.price = price;
    }
}
