/*
 * Mutable holder read when the sale is recorded: the temperature's enum name becomes the cycle
 * description and the length its detail.
 */
package cz.jalsanex.damePradlo.models;

/**
 * The drying the customer chose: length in minutes, price and temperature.
 */
public class DryingProgram {
    /**
     * These constant names are written into the statistics file as they stand, so renaming one
     * changes the recorded data.
     */
    public enum DRYING_TEMP {
        LOW, MEDIUM, HIGH;
    }

    private int length;
    private double price;
    private DRYING_TEMP temperature;

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public DRYING_TEMP getTemperature() {
        return temperature;
    }

    public void setTemperature(DRYING_TEMP temperature) {
        this.temperature = temperature;
    }
}
