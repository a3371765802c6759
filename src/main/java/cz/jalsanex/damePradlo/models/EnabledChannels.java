/*
 * Jackson-mapped set of sixteen on/off flags with the keys "channel1" to "channel16". Each flag
 * has a field, an is-getter and a setter, all annotated with the same JSON name, so reading and
 * writing use the same key. Every flag starts false, so a JSON object that leaves out a key leaves
 * that channel off; for example, {"channel3": true} turns on only channel 3.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Keys other than the sixteen channel names are skipped when reading instead of raising an error,
 * so a "channel17" key is simply dropped.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EnabledChannels {

    /**
     * The flag stays false unless the incoming JSON sets "channel1" to true.
     */
    @JsonProperty("channel1")
    private boolean channel1 = false;
    @JsonProperty("channel2")
    private boolean channel2 = false;
    @JsonProperty("channel3")
    private boolean channel3 = false;
    @JsonProperty("channel4")
    private boolean channel4 = false;
    @JsonProperty("channel5")
    private boolean channel5 = false;
    @JsonProperty("channel6")
    private boolean channel6 = false;
    @JsonProperty("channel7")
    private boolean channel7 = false;
    @JsonProperty("channel8")
    private boolean channel8 = false;
    @JsonProperty("channel9")
    private boolean channel9 = false;
    @JsonProperty("channel10")
    private boolean channel10 = false;
    @JsonProperty("channel11")
    private boolean channel11 = false;
    @JsonProperty("channel12")
    private boolean channel12 = false;
    @JsonProperty("channel13")
    private boolean channel13 = false;
    @JsonProperty("channel14")
    private boolean channel14 = false;
    @JsonProperty("channel15")
    private boolean channel15 = false;
    @JsonProperty("channel16")
    private boolean channel16 = false;

    /**
     * The annotation fixes the key as "channel1", so renaming this is-getter would not change the
     * JSON name.
     */
    @JsonProperty("channel1")
    public boolean isChannel1() {
        return channel1;
    }

    /**
     * Jackson calls this setter while reading JSON; it stores the value as given, with no checks.
     */
    @JsonProperty("channel1")
    public void setChannel1(boolean channel1) {
        this.channel1 = channel1;
    }

    @JsonProperty("channel2")
    public boolean isChannel2() {
        return channel2;
    }

    @JsonProperty("channel2")
    public void setChannel2(boolean channel2) {
        this.channel2 = channel2;
    }

    @JsonProperty("channel3")
    public boolean isChannel3() {
        return channel3;
    }

    @JsonProperty("channel3")
    public void setChannel3(boolean channel3) {
        this.channel3 = channel3;
    }

    @JsonProperty("channel4")
    public boolean isChannel4() {
        return channel4;
    }

    @JsonProperty("channel4")
    public void setChannel4(boolean channel4) {
        this.channel4 = channel4;
    }

    @JsonProperty("channel5")
    public boolean isChannel5() {
        return channel5;
    }

    @JsonProperty("channel5")
    public void setChannel5(boolean channel5) {
        this.channel5 = channel5;
    }

    @JsonProperty("channel6")
    public boolean isChannel6() {
        return channel6;
    }

    @JsonProperty("channel6")
    public void setChannel6(boolean channel6) {
        this.channel6 = channel6;
    }

    @JsonProperty("channel7")
    public boolean isChannel7() {
        return channel7;
    }

    @JsonProperty("channel7")
    public void setChannel7(boolean channel7) {
        this.channel7 = channel7;
    }

    /**
     * Channels 1 to 16 all follow the same pattern. This class has no method that reads the flags
     * as a group, so callers test each flag through its own getter.
     */
    @JsonProperty("channel8")
    public boolean isChannel8() {
        return channel8;
    }

    @JsonProperty("channel8")
    public void setChannel8(boolean channel8) {
        this.channel8 = channel8;
    }

    @JsonProperty("channel9")
    public boolean isChannel9() {
        return channel9;
    }

    @JsonProperty("channel9")
    public void setChannel9(boolean channel9) {
        this.channel9 = channel9;
    }

    @JsonProperty("channel10")
    public boolean isChannel10() {
        return channel10;
    }

    @JsonProperty("channel10")
    public void setChannel10(boolean channel10) {
        this.channel10 = channel10;
    }

    @JsonProperty("channel11")
    public boolean isChannel11() {
        return channel11;
    }

    @JsonProperty("channel11")
    public void setChannel11(boolean channel11) {
        this.channel11 = channel11;
    }

    /**
     * Turning on one channel never changes another; each flag is independent.
     */
    @JsonProperty("channel12")
    public boolean isChannel12() {
        return channel12;
    }

    @JsonProperty("channel12")
    public void setChannel12(boolean channel12) {
        this.channel12 = channel12;
    }

    @JsonProperty("channel13")
    public boolean isChannel13() {
        return channel13;
    }

    @JsonProperty("channel13")
    public void setChannel13(boolean channel13) {
        this.channel13 = channel13;
    }

    @JsonProperty("channel14")
    public boolean isChannel14() {
        return channel14;
    }

    @JsonProperty("channel14")
    public void setChannel14(boolean channel14) {
        this.channel14 = channel14;
    }

    @JsonProperty("channel15")
    public boolean isChannel15() {
        return channel15;
    }

    @JsonProperty("channel15")
    public void setChannel15(boolean channel15) {
        this.channel15 = channel15;
    }

    @JsonProperty("channel16")
    public boolean isChannel16() {
        return channel16;
    }

    @JsonProperty("channel16")
    public void setChannel16(boolean channel16) {
        this.channel16 = channel16;
    }
}
