/*
 * Describes the configured payment methods, coins, bills and card, as objects bound to JSON keys
 * of the same names. All three share the base settings of PaymentMethod, an enable flag and an
 * integer scale. Coins add a recognition flag, enabled channels and an array of coin values, and
 * bills add a list of enabled denominations. The constructors set defaults that remain until a
 * setter or deserialization replaces them.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PaymentMethods {


    @JsonProperty("coins")
    private CoinPaymentMethod coins;
    @JsonProperty("bills")
    private BillPaymentMethod bills;
    @JsonProperty("card")
    private PaymentMethod card;

    @JsonProperty("coins")
    public CoinPaymentMethod getCoins() {
        return coins;
    }

    @JsonProperty("coins")
    public void setCoins(CoinPaymentMethod coins) {
        this.coins = coins;
    }

    @JsonProperty("bills")
    public BillPaymentMethod getBills() {
        return bills;
    }

    @JsonProperty("bills")
    public void setBills(BillPaymentMethod bills) {
        this.bills = bills;
    }

    @JsonProperty("card")
    public PaymentMethod getCard() {
        return card;
    }

    @JsonProperty("card")
    public void setCard(PaymentMethod card) {
        this.card = card;
    }

    /**
     * Also used directly for card payments, which carry nothing beyond these two base settings.
     */
    public class PaymentMethod {

        @JsonProperty("masterEnabled")
        private boolean masterEnabled;

        @JsonProperty("scale")
        private int scale;

        /**
         * Starts disabled with a scale of 1; an object whose JSON omits these keys keeps these
         * values.
         */
        public PaymentMethod() {
            this.masterEnabled = false;
            this.scale = 1;
        }
        @JsonProperty("masterEnabled")

        public boolean isMasterEnabled() {
            return masterEnabled;
        }

        @JsonProperty("masterEnabled")

        public void setMasterEnabled(boolean masterEnabled) {
            this.masterEnabled = masterEnabled;
        }

        @JsonProperty("scale")
        public int getScale() {
            return scale;
        }

        @JsonProperty("scale")

        public void setScale(int scale) {
            this.scale = scale;
        }
    }

    public class CoinPaymentMethod extends PaymentMethod {

        @JsonProperty("automaticallyRecognizeCoinValues")
        private boolean automaticallyRecognizeCoinValues;
        @JsonProperty("enabledChannels")
        private EnabledChannels enabledChannels;
        /**
         * Has no annotation on the field itself; the annotated getter and setter below bind it to
         * the coinValues key.
         */
        private Double[] coinValues;

        /**
         * Channels start null while coin values start as an empty array, so callers reading
         * channels must handle null but can iterate coin values without a check.
         */
        public CoinPaymentMethod() {
            this.automaticallyRecognizeCoinValues = false;
            enabledChannels = null;
            this.coinValues = new Double[0];
        }

        @JsonProperty("automaticallyRecognizeCoinValues")
        public boolean isAutomaticallyRecognizeCoinValues() {
            return automaticallyRecognizeCoinValues;
        }

        @JsonProperty("automaticallyRecognizeCoinValues")
        public void setAutomaticallyRecognizeCoinValues(boolean automaticallyRecognizeCoinValues) {
            this.automaticallyRecognizeCoinValues = automaticallyRecognizeCoinValues;
        }

        @JsonProperty("enabledChannels")
        public EnabledChannels getEnabledChannels() {
            return enabledChannels;
        }

        @JsonProperty("enabledChannels")
        public void setEnabledChannels(EnabledChannels enabledChannels) {
            this.enabledChannels = enabledChannels;
        }

        @JsonProperty("coinValues")
        public Double[] getCoinValues() {
            return coinValues;
        }

        /**
         * Stores the array passed in, including null, replacing the empty default.
         */
        @JsonProperty("coinValues")
        public void setCoinValues(Double[] coinValues) {
            this.coinValues = coinValues;
        }
    }

    public class BillPaymentMethod extends PaymentMethod {

        @JsonProperty("enabledDenominations")
        public List<Denomination> enabledDenominations;

        /**
         * Starts with an empty mutable list; the field is public, so callers can also replace it
         * without the setter.
         */
        public BillPaymentMethod() {
            this.enabledDenominations = new ArrayList<Denomination>();
        }

        @JsonProperty("enabledDenominations")
        public List<Denomination> getEnabledDenominations() {
            return enabledDenominations;
        }

        @JsonProperty("enabledDenominations")
        public void setEnabledDenominations(List<Denomination> enabledDenominations) {
            this.enabledDenominations = enabledDenominations;
        }
    }
}
