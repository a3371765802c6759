/*
 * Holds the laundry machine settings that Jackson reads from and writes to JSON, together with the
 * run-time state of the transaction in progress, all in one object. Fields bound to JSON names
 * come from the configuration file. Any key without a matching field is kept in a map and written
 * back out. Fields that JSON ignores are set only through setters at run time, such as the chosen
 * service, language, programs, price, payment details, device controllers and machine statuses.
 * The dryer's remaining minutes and the test-mode remaining times are not stored but computed on
 * each read from a stored start time and the current clock. Nested inner types group the
 * serial-port, e-mail, receipt and timeout settings, and enums name the languages, services,
 * washer sizes and payment types.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import cz.jalsanex.damePradlo.CCTalkController;
import cz.jalsanex.damePradlo.MDBController;
import cz.jalsanex.damePradlo.PrimusProtocolController;
import cz.jalsanex.damePradlo.RelaysController;
import cz.jalsanex.damePradlo.models.statistics.Insert;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * When writing, Jackson leaves out every property whose value is null, so absent sections such as
 * MDBConfig or paymentMethods, and unset wrapper values such as screenWidth, produce no key at
 * all. Names in the order annotation are written first, in that order, and every other property
 * follows them.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"machineId", "screenWidth", "screenHeight", "screenId", "fullscreen", "mainLogoFilePath",
        "logoFilePath", "primaryColor", "phoneInternationPrefix", "phoneNumberFormat", "currency", "volumeUnit",
        "timeUnit", "softenerPrice", "desinfectionPrice", "smallWasherPrice", "largeWasherPrice", "smallWasherVolume", "largeWasherVolume",
        "desinfectionProgramNumber", "programs", "languages", "fontSizes", "MDBConfig", "CCTalkConfig", "primusConfig",
        "paymentMethods", "emailingConfig", "receiptConfig", "resetTimes", "smsUrl", "encSmsAPIKey", "statisticsFilePath"
})
public class Config {
    // Excluded from JSON in both directions, so this flag can only change through its setter at
    // run time, like the other ignored fields below.
    @JsonIgnore
    private boolean debug;
    // Defaults to false when the file has no testMode key. The annotated accessor pair further
    // down binds to the same JSON name, so Jackson treats the field and the methods as one
    // property.
    @JsonProperty("testMode")
    private boolean testMode = false;

    // Test mode status
    @JsonIgnore
    private TestStatus testStatus = new TestStatus();

    // Set only at run time, like debug; no file value reaches it.
    @JsonIgnore
    private boolean development;

    // Starts null and stays null until setSelectedLanguage is called, so readers must allow for no
    // language having been chosen yet.
    @JsonIgnore
    private APP_LANG selectedLanguage = null;
    // Reads triggerSuccessful, which is declared lower in the class. Because JSON ignores that
    // field, it is false on every load and changes only through the setter below.
    public boolean isTriggerSuccessful() {
        return triggerSuccessful;
    }

    public void setTriggerSuccessful(boolean triggerSuccessful) {
        this.triggerSuccessful = triggerSuccessful;
    }
    // Which of WASHING, DRYING or DESINFECTION the current transaction is for; null until set.
    @JsonIgnore
    private SERVICE service;
    // Starts as an empty string rather than null, so string methods can be called on it before any
    // number is entered.
    @JsonIgnore
    private String phoneNumber = "";
    // Total for the current transaction, set from outside. It starts at zero and nothing in this
    // class recalculates it from the prices.
    @JsonIgnore
    private double totalPrice = 0;
    // Off by default; only the setter turns the softener option on.
    @JsonIgnore
    private boolean useSoftener = false;
    // Both selected programs start null and are only replaced, never cleared, by the code here.
    @JsonIgnore
    private DryingProgram selectedDryingProgram;
    @JsonIgnore
    private WashingProgram selectedWashingProgram;
    // Null until setCoinValues supplies an array. The getter hands out that same array, so a
    // change to one of its elements is seen by every holder.
    @JsonIgnore
    private Double[] coinValues = null;

    // This class does not build the device controllers. Each reference is null until it is
    // injected through its setter, and JSON ignores it.
    @JsonIgnore
    private MDBController mdbController = null;

    @JsonIgnore
    private CCTalkController ccTalkController = null;

    @JsonIgnore
    private PrimusProtocolController primusProtocolController = null;

    @JsonIgnore
    private RelaysController relaysController = null;
    // A Language object, unlike selectedLanguage, which is an APP_LANG constant; null until set.
    @JsonIgnore
    private Language defaultLanguage = null;

    // A LinkedHashMap keeps the order in which names were put, so iterating it lists the chosen
    // parameters in the order they were chosen. The setter swaps in a new map, so code still
    // holding the old one stops seeing updates.
    @JsonIgnore
    private LinkedHashMap<String, String> selectedParameters = new LinkedHashMap<>();
    @JsonIgnore
    private boolean triggerSuccessful = false;
    // Unlike the nearby run-time flags, this one is a JSON property under its own field name.
    // Serializing the config writes its current value, and reading a file can set it.
    @JsonProperty
    private boolean machineActuallyStarted = false;
    public boolean isMachineActuallyStarted() {
        return machineActuallyStarted;
    }

    public void setMachineActuallyStarted(boolean machineActuallyStarted) {
        this.machineActuallyStarted = machineActuallyStarted;
    }
    // Values loaded from the config file
    @JsonProperty("machineId")
    private String machineId;
    // When the file omits these keys, the defaults are screen 0 with full screen on.
    @JsonProperty("screenId")
    private int screenId = 0;
    @JsonProperty("fullscreen")
    private boolean fullscreen = true;
    // Has no default, so it stays null when the file lacks the key.
    @JsonProperty("phoneInternationPrefix")
    private String phoneInternationPrefix;
    // Defaults to an empty string, so a file without this key still yields a non-null format.
    @JsonProperty("phoneNumberFormat")
    private String phoneNumberFormat = "";
    @JsonProperty("currency")
    private String currency;
    @JsonProperty("volumeUnit")
    private String volumeUnit;
    @JsonProperty("timeUnit")
    private String timeUnit;
    // Stored as a whole number, while the washer and disinfection prices and the two size-specific
    // softener prices below are doubles.
    @JsonProperty("softenerPrice")
    private int softenerPrice;
    // A missing primitive key such as this one leaves the Java default of 0. The load does not
    // fail on it.
    @JsonProperty("desinfectionPrice")
    private double desinfectionPrice;
    @JsonProperty("smallWasherPrice")
    private double smallWasherPrice;
    @JsonProperty("largeWasherPrice")
    private double largeWasherPrice;
    // Both volumes are whole numbers read from the file, 0 when absent.
    @JsonProperty("smallWasherVolume")
    private int smallWasherVolume;
    @JsonProperty("largeWasherVolume")
    private int largeWasherVolume;
    // Primitive, so a file without this key gives program number 0 rather than null.
    @JsonProperty("desinfectionProgramNumber")
    private int desinfectionProgramNumber;

    // Neither size-specific softener price appears in the property-order list, so both are written
    // after the listed properties.
    @JsonProperty("smallSoftenerPrice")
    private double smallSoftenerPrice;
    @JsonProperty("largeSoftenerPrice")
    private double largeSoftenerPrice;
    // Integer wrappers rather than int. A missing width or height stays null and, under the
    // class's NON_NULL rule, is left out when writing.
    @JsonProperty("screenWidth")
    private Integer screenWidth;
    @JsonProperty("screenHeight")
    private Integer screenHeight;
    @JsonProperty("mainLogoFilePath")
    private String mainLogoFilePath;
    @JsonProperty("logoFilePath")
    private String logoFilePath;
    @JsonProperty("primaryColor")
    private String primaryColor;
    // A public field with annotated accessors below; null when the file has no languages array.
    @JsonProperty("languages")
    public List<Language> languages = null;
    @JsonProperty("programs")
    public Programs programs;
    @JsonProperty("fontSizes")
    public FontSizes fontSizes;
    // The three serial-device sections and paymentMethods stay null when absent, so code using
    // them must check for null, and they are then omitted when writing.
    @JsonProperty("MDBConfig")
    public MDBConfig mdbConfig = null;
    @JsonProperty("CCTalkConfig")
    public CCTalkConfig ccTalkConfig = null;
    @JsonProperty("primusConfig")
    public PrimusConfig primusConfig = null;
    @JsonProperty("paymentMethods")
    public PaymentMethods paymentMethods = null;

    // Not named in the property-order list, so it is written after the listed properties; null
    // when absent.
    @JsonProperty("programParameters")
    public List<ProgramParameter> programParameters = null;

    @JsonProperty("emailingConfig")
    public EmailingConfig emailingConfig;

    @JsonProperty("receiptConfig")
    public ReceiptConfig receiptConfig;

    @JsonProperty("resetTimes")
    public ResetTimes resetTimes;

    @JsonProperty("smsUrl")
    private String smsUrl;

    // The JSON key is encSmsAPIKey, while the Java name uses different capitals. The annotation is
    // what links them, so it must stay if the field is renamed.
    @JsonProperty("encSmsAPIKey")
    private String encSmsApiKey;

    @JsonProperty("statisticsFileLocation")
    private String statisticsFileLocation;

    // Defaults to true, so sound stays on unless the file sets audioEnabled to false.
    @JsonProperty("audioEnabled")
    private boolean audioEnabled = true;

    @JsonProperty("executableFullName")
    private String executableFullName;

    @JsonProperty("restartFileLocation")
    private String restartFileLocation;

    // Map to store all additional properties
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<>();

    // These availability flags start false and are set at run time. They are separate from the
    // enabled flags of the nested machine settings.
    @JsonIgnore
    private boolean smallWasherAvailable = false;
    @JsonIgnore
    private boolean largeWasherAvailable = false;
    @JsonIgnore
    private boolean dryerAvailable = false;
    // volatile, so a status written by one thread is seen by readers on other threads without
    // locking. Each read sees one whole reference; nothing here makes the three statuses
    // consistent with each other.
    @JsonIgnore
    private volatile PrimusMachineStatus smallWasherStatus;
    @JsonIgnore
    private volatile PrimusMachineStatus largeWasherStatus;
    @JsonIgnore
    private volatile PrimusMachineStatus dryerStatus;
    // Null until a washer size is chosen.
    @JsonIgnore
    private WASHER_SIZE selectedWasherSize;

    // A separate phone number for each washer size, each starting as an empty string.
    @JsonIgnore
    private String smallWasherPhoneNumber = "";
    @JsonIgnore
    private String largeWasherPhoneNumber = "";

    // Starts as the word "empty" rather than null.
    @JsonIgnore
    private String identity = "empty";

    // Both transaction timestamps are null until set. Date is mutable, and the getters return the
    // stored object itself.
    @JsonIgnore
    private Date transactionBeginTime;

    @JsonIgnore
    private Date transactionEndTime;

    // One of CASH, CARD or COMBINED once set; null before that.
    @JsonIgnore
    private PAYMENT_TYPE paymentType;
    // Starts as an empty ArrayList. getInsertedFunds returns this same list, so callers can append
    // Insert records directly, while setInsertedFunds replaces it.
    @JsonIgnore
    private List<Insert> insertedFunds = new ArrayList<>();

    // Holds the text Unknown until a cycle outcome is stored.
    @JsonIgnore
    private String cycleExitStatus = "Unknown";

    @JsonIgnore
    private int dryerRemainingTime = 0;

    // Subtracts the whole minutes elapsed since lastDryerStartTime (epoch milliseconds) from
    // lastDryerLength (minutes), and returns 0 instead of a negative result. For a 45-minute run
    // started 20.5 minutes ago, integer division gives 20 elapsed minutes and the result is 25.
    // After 50 minutes the result is 0. While the start time is still 0, the elapsed minutes are
    // enormous, so the result is 0.
    public int getDryerRemainingTime() {
        long minutesSinceDryerStarted = (System.currentTimeMillis() - getLastDryerStartTime()) / (1000 * 60);
        return getLastDryerLength() - minutesSinceDryerStarted > 0 ? Math.toIntExact(getLastDryerLength() - minutesSinceDryerStarted) : 0;
    }

    // Epoch milliseconds of the last dryer start; 0 means none has been recorded.
    @JsonIgnore
    private long lastDryerStartTime = 0;
    // Whole minutes, the same unit as the elapsed time it is compared with in
    // getDryerRemainingTime.
    @JsonIgnore
    private int lastDryerLength = 0;

    // Null until setStrings supplies the map; the getter returns that map itself.
    @JsonIgnore
    private HashMap<String, Object> strings;
    // A JavaFX property, so listeners can react when the paid amount changes. The property object
    // is created once and never replaced, so bindings made through getAlreadyPaidProperty stay
    // valid.
    @JsonIgnore
    private DoubleProperty alreadyPaid = new SimpleDoubleProperty(0);
    // Boolean JavaFX properties created once. Their setters change only the held value, so
    // listeners attached to the property stay attached.
    @JsonIgnore
    private BooleanProperty freeCycleListenerAdded = new SimpleBooleanProperty(false);

    @JsonIgnore
    private BooleanProperty mainControllerListenersAdded = new SimpleBooleanProperty(false);

    public long getLastDryerStartTime() {
        return lastDryerStartTime;
    }

    // Pass System.currentTimeMillis at the moment the dryer starts, because getDryerRemainingTime
    // measures elapsed time against that clock.
    public void setLastDryerStartTime(long lastDryerStartTime) {
        this.lastDryerStartTime = lastDryerStartTime;
    }

    public int getLastDryerLength() {
        return lastDryerLength;
    }

    // Each extra minute here adds one minute to the value getDryerRemainingTime computes.
    public void setLastDryerLength(int lastDryerLength) {
        this.lastDryerLength = lastDryerLength;
    }

    public String getCycleExitStatus() {
        return cycleExitStatus;
    }

    public void setCycleExitStatus(String cycleExitStatus) {
        this.cycleExitStatus = cycleExitStatus;
    }

    public void setDryerRemainingTime(int dryerRemainingTime) {
        this.dryerRemainingTime = dryerRemainingTime;
    }

    // Returns the live property rather than a copy of its value, which is what lets callers add
    // listeners or bind to it.
    public DoubleProperty getAlreadyPaidProperty() {
        return alreadyPaid;
    }

    public double getAlreadyPaid() {
        return alreadyPaid.get();
    }

    // Sets the value inside the existing property. JavaFX notifies change listeners only when the
    // new value differs from the old one.
    public void setAlreadyPaid(double alreadyPaid) {
        this.alreadyPaid.set(alreadyPaid);
    }

    public TestStatus getTestStatus() {
        return testStatus;
    }

    // Replaces the whole test-status object. Code still holding the previous instance keeps
    // reading its old start times.
    public void setTestStatus(TestStatus testStatus) {
        this.testStatus = testStatus;
    }

    public double getSmallSoftenerPrice() {
        return smallSoftenerPrice;
    }

    public void setSmallSoftenerPrice(double smallSoftenerPrice) {
        this.smallSoftenerPrice = smallSoftenerPrice;
    }

    public double getLargeSoftenerPrice() {
        return largeSoftenerPrice;
    }

    public void setLargeSoftenerPrice(double largeSoftenerPrice) {
        this.largeSoftenerPrice = largeSoftenerPrice;
    }

    public EmailingConfig getEmailingConfig() {
        return emailingConfig;
    }

    public void setEmailingConfig(EmailingConfig emailingConfig) {
        this.emailingConfig = emailingConfig;
    }

    public ResetTimes getResetTimes() {
        return resetTimes;
    }

    public void setResetTimes(ResetTimes resetTimes) {
        this.resetTimes = resetTimes;
    }

    public Language getDefaultLanguage() {
        return defaultLanguage;
    }

    public void setDefaultLanguage(Language defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    public ReceiptConfig getReceiptConfig() {
        return receiptConfig;
    }

    public void setReceiptConfig(ReceiptConfig receiptConfig) {
        this.receiptConfig = receiptConfig;
    }

    // Each constant carries a language_country code. The code builds both a resource path and a
    // country code from it.
    public enum APP_LANG {
        CZECH("cs_CZ"),
        SLOVAK("sk_SK"),
        ENGLISH("en_GB"),
        RUSSIAN("ru_RU"),
        FRENCH("fr_FR"),
        GERMAN("de_DE"),
        POLISH("pl_PL"),
        UKRAINIAN("ua_UA"),
        SPANISH("es_ES");

        private final String langCode;

        APP_LANG(String langCode) {
            this.langCode = langCode;
        }

        public String getLangCode() {
            return langCode;
        }

        /**
         * Builds the path of the strings file from the code; CZECH gives /strings/cs_CZ.json.
         */
        public String getFileName() {
            return "/strings/" + langCode + ".json";
        }

        /**
         * Returns the part after the underscore. Every constant contains exactly one underscore,
         * so index 1 always exists; ENGLISH gives GB and UKRAINIAN gives UA.
         */
        public String getCountryCode() {
            return langCode.split("_")[1];
        }
    }

    // The selected service decides which of the prices and selected programs above apply.
    public enum SERVICE {
        WASHING, DRYING, DESINFECTION;
    }

    public enum WASHER_SIZE {
        SMALL, LARGE;
    }

    // COMBINED covers a transaction paid partly by each method, alongside the single-method CASH
    // and CARD.
    public enum PAYMENT_TYPE {
        CASH, CARD, COMBINED;
    }

    @JsonProperty("testMode")
    public boolean isTestMode() {
        return testMode;
    }

    @JsonProperty("testMode")
    public void setTestMode(boolean testMode) {
        this.testMode = testMode;
    }

    public APP_LANG getSelectedLanguage() {
        return selectedLanguage;
    }

    public void setSelectedLanguage(APP_LANG selectedLanguage) {
        this.selectedLanguage = selectedLanguage;
    }

    public SERVICE getService() {
        return service;
    }

    public void setService(SERVICE service) {
        this.service = service;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    // Accepts null, which then replaces the empty-string default.
    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @JsonProperty("phoneNumberFormat")
    public String getPhoneNumberFormat() {
        return phoneNumberFormat;
    }

    @JsonProperty("phoneNumberFormat")
    public void setPhoneNumberFormat(String phoneNumberFormat) {
        this.phoneNumberFormat = phoneNumberFormat;
    }

    @JsonProperty("screenWidth")
    public Integer getScreenWidth() {
        return screenWidth;
    }

    @JsonProperty("screenWidth")
    public void setScreenWidth(Integer screenWidth) {
        this.screenWidth = screenWidth;
    }

    @JsonProperty("screenHeight")
    public Integer getScreenHeight() {
        return screenHeight;
    }

    @JsonProperty("screenHeight")
    public void setScreenHeight(Integer screenHeight) {
        this.screenHeight = screenHeight;
    }

    @JsonProperty("logoFilePath")
    public String getLogoFilePath() {
        return logoFilePath;
    }

    @JsonProperty("logoFilePath")
    public void setLogoFilePath(String logoFilePath) {
        this.logoFilePath = logoFilePath;
    }

    @JsonProperty("primaryColor")
    public String getPrimaryColor() {
        return primaryColor;
    }

    @JsonProperty("primaryColor")
    public void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    @JsonProperty("languages")
    public List<Language> getLanguages() {
        return languages;
    }

    @JsonProperty("languages")
    public void setLanguages(List<Language> languages) {
        this.languages = languages;
    }

    // Jackson writes each entry of this map as an extra top-level property, so unknown keys read
    // from a file survive a write back.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this for every JSON key that has no matching property. A repeated key
    // overwrites the earlier value.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    public double getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(double totalPrice) {
        this.totalPrice = totalPrice;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isUseSoftener() {
        return useSoftener;
    }

    public void setUseSoftener(boolean useSoftener) {
        this.useSoftener = useSoftener;
    }

    @JsonProperty("softenerPrice")
    public int getSoftenerPrice() {
        return softenerPrice;
    }

    @JsonProperty("softenerPrice")
    public void setSoftenerPrice(int softenerPrice) {
        this.softenerPrice = softenerPrice;
    }

    @JsonProperty("programs")
    public Programs getPrograms() {
        return programs;
    }

    @JsonProperty("programs")
    public void setPrograms(Programs programs) {
        this.programs = programs;
    }

    @JsonProperty("screenId")
    public int getScreenId() {
        return screenId;
    }

    @JsonProperty("screenId")
    public void setScreenId(int screen) {
        this.screenId = screen;
    }

    @JsonProperty("fullscreen")
    public boolean isFullscreen() {
        return fullscreen;
    }

    @JsonProperty("fullscreen")
    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    @JsonProperty("mainLogoFilePath")
    public String getMainLogoFilePath() {
        return mainLogoFilePath;
    }

    @JsonProperty("mainLogoFilePath")
    public void setMainLogoFilePath(String mainLogoFilePath) {
        this.mainLogoFilePath = mainLogoFilePath;
    }

    @JsonProperty("volumeUnit")
    public String getVolumeUnit() {
        return volumeUnit;
    }

    @JsonProperty("volumeUnit")
    public void setVolumeUnit(String volumeUnit) {
        this.volumeUnit = volumeUnit;
    }

    @JsonProperty("timeUnit")
    public String getTimeUnit() {
        return timeUnit;
    }

    @JsonProperty("timeUnit")
    public void setTimeUnit(String timeUnit) {
        this.timeUnit = timeUnit;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public boolean isDevelopment() {
        return development;
    }

    public void setDevelopment(boolean development) {
        this.development = development;
    }

    // Not annotated, but Jackson still links it to the annotated field through the bean naming
    // rules.
    public String getPhoneInternationPrefix() {
        return phoneInternationPrefix;
    }

    public void setPhoneInternationPrefix(String phoneInternationPrefix) {
        this.phoneInternationPrefix = phoneInternationPrefix;
    }

    @JsonProperty("machineId")
    public String getMachineId() {
        return machineId;
    }

    @JsonProperty("machineId")
    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    @JsonProperty("fontSizes")
    public FontSizes getFontSizes() {
        return fontSizes;
    }

    @JsonProperty("fontSizes")
    public void setFontSizes(FontSizes fontSizes) {
        this.fontSizes = fontSizes;
    }

    @JsonProperty("MDBConfig")
    public MDBConfig getMdbConfig() {
        return mdbConfig;
    }

    @JsonProperty("MDBConfig")
    public void setMdbConfig(MDBConfig mdbConfig) {
        this.mdbConfig = mdbConfig;
    }

    @JsonProperty("CCTalkConfig")
    public CCTalkConfig getCcTalkConfig() {
        return ccTalkConfig;
    }

    @JsonProperty("CCTalkConfig")
    public void setCcTalkConfig(CCTalkConfig ccTalkConfig) {
        this.ccTalkConfig = ccTalkConfig;
    }

    @JsonProperty("paymentMethods")
    public PaymentMethods getPaymentMethods() {
        return paymentMethods;
    }

    @JsonProperty("paymentMethods")
    public void setPaymentMethods(PaymentMethods paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    public Double[] getCoinValues() {
        return coinValues;
    }

    public void setCoinValues(Double[] coinValues) {
        this.coinValues = coinValues;
    }

    public MDBController getMdbController() {
        return mdbController;
    }

    public void setMdbController(MDBController mdbController) {
        this.mdbController = mdbController;
    }

    public CCTalkController getCcTalkController() {
        return ccTalkController;
    }

    public void setCcTalkController(CCTalkController ccTalkController) {
        this.ccTalkController = ccTalkController;
    }

    @JsonProperty("programParameters")
    public List<ProgramParameter> getProgramParameters() {
        return programParameters;
    }

    @JsonProperty("programParameters")
    public void setProgramParameters(List<ProgramParameter> programParameters) {
        this.programParameters = programParameters;
    }

    public LinkedHashMap<String, String> getSelectedParameters() {
        return selectedParameters;
    }

    // Replaces the map reference instead of copying entries into the existing map.
    public void setSelectedParameters(LinkedHashMap<String, String> selectedParameters) {
        this.selectedParameters = selectedParameters;
    }

    public DryingProgram getSelectedDryingProgram() {
        return selectedDryingProgram;
    }

    public void setSelectedDryingProgram(DryingProgram selectedDryingProgram) {
        this.selectedDryingProgram = selectedDryingProgram;
    }

    public WashingProgram getSelectedWashingProgram() {
        return selectedWashingProgram;
    }

    public void setSelectedWashingProgram(WashingProgram selectedWashingProgram) {
        this.selectedWashingProgram = selectedWashingProgram;
    }

    @JsonProperty("primusConfig")
    public PrimusConfig getPrimusConfig() {
        return primusConfig;
    }

    @JsonProperty("primusConfig")
    public void setPrimusConfig(PrimusConfig primusConfig) {
        this.primusConfig = primusConfig;
    }

    public PrimusProtocolController getPrimusProtocolController() {
        return primusProtocolController;
    }

    public void setPrimusProtocolController(PrimusProtocolController primusProtocolController) {
        this.primusProtocolController = primusProtocolController;
    }

    public boolean isSmallWasherAvailable() {
        return smallWasherAvailable;
    }

    public void setSmallWasherAvailable(boolean smallWasherAvailable) {
        this.smallWasherAvailable = smallWasherAvailable;
    }

    public boolean isLargeWasherAvailable() {
        return largeWasherAvailable;
    }

    public void setLargeWasherAvailable(boolean largeWasherAvailable) {
        this.largeWasherAvailable = largeWasherAvailable;
    }

    public boolean isDryerAvailable() {
        return dryerAvailable;
    }

    public void setDryerAvailable(boolean dryerAvailable) {
        this.dryerAvailable = dryerAvailable;
    }

    // May return null until a status has been stored.
    public PrimusMachineStatus getSmallWasherStatus() {
        return smallWasherStatus;
    }

    public void setSmallWasherStatus(PrimusMachineStatus smallWasherStatus) {
        this.smallWasherStatus = smallWasherStatus;
    }

    public PrimusMachineStatus getLargeWasherStatus() {
        return largeWasherStatus;
    }

    public void setLargeWasherStatus(PrimusMachineStatus largeWasherStatus) {
        this.largeWasherStatus = largeWasherStatus;
    }

    public PrimusMachineStatus getDryerStatus() {
        return dryerStatus;
    }

    public void setDryerStatus(PrimusMachineStatus dryerStatus) {
        this.dryerStatus = dryerStatus;
    }

    @JsonProperty("smallWasherPrice")
    public double getSmallWasherPrice() {
        return smallWasherPrice;
    }

    @JsonProperty("smallWasherPrice")
    public void setSmallWasherPrice(double smallWasherPrice) {
        this.smallWasherPrice = smallWasherPrice;
    }

    @JsonProperty("largeWasherPrice")
    public double getLargeWasherPrice() {
        return largeWasherPrice;
    }

    @JsonProperty("largeWasherPrice")
    public void setLargeWasherPrice(double largeWasherPrice) {
        this.largeWasherPrice = largeWasherPrice;
    }

    public WASHER_SIZE getSelectedWasherSize() {
        return selectedWasherSize;
    }

    public void setSelectedWasherSize(WASHER_SIZE selectedWasherSize) {
        this.selectedWasherSize = selectedWasherSize;
    }

    @JsonProperty("desinfectionPrice")
    public double getDesinfectionPrice() {
        return desinfectionPrice;
    }

    @JsonProperty("desinfectionPrice")
    public void setDesinfectionPrice(double desinfectionPrice) {
        this.desinfectionPrice = desinfectionPrice;
    }

    // Returns the stored map itself, so changes made through it affect every holder.
    public HashMap<String, Object> getStrings() {
        return strings;
    }

    public void setStrings(HashMap<String, Object> strings) {
        this.strings = strings;
    }

    public RelaysController getRelaysController() {
        return relaysController;
    }

    public void setRelaysController(RelaysController relaysController) {
        this.relaysController = relaysController;
    }

    @JsonProperty("desinfectionProgramNumber")
    public int getDesinfectionProgramNumber() {
        return desinfectionProgramNumber;
    }

    @JsonProperty("desinfectionProgramNumber")
    public void setDesinfectionProgramNumber(int desinfectionProgramNumber) {
        this.desinfectionProgramNumber = desinfectionProgramNumber;
    }

    @JsonProperty("smallWasherVolume")
    public int getSmallWasherVolume() {
        return smallWasherVolume;
    }

    @JsonProperty("smallWasherVolume")
    public void setSmallWasherVolume(int smallWasherVolume) {
        this.smallWasherVolume = smallWasherVolume;
    }

    @JsonProperty("largeWasherVolume")
    public int getLargeWasherVolume() {
        return largeWasherVolume;
    }

    @JsonProperty("largeWasherVolume")
    public void setLargeWasherVolume(int largeWasherVolume) {
        this.largeWasherVolume = largeWasherVolume;
    }

    public String getSmallWasherPhoneNumber() {
        return smallWasherPhoneNumber;
    }

    public void setSmallWasherPhoneNumber(String smallWasherPhoneNumber) {
        this.smallWasherPhoneNumber = smallWasherPhoneNumber;
    }

    public String getLargeWasherPhoneNumber() {
        return largeWasherPhoneNumber;
    }

    public void setLargeWasherPhoneNumber(String largeWasherPhoneNumber) {
        this.largeWasherPhoneNumber = largeWasherPhoneNumber;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    @JsonProperty("smsUrl")
    public String getSmsUrl() {
        return smsUrl;
    }

    @JsonProperty("smsUrl")
    public void setSmsUrl(String smsUrl) {
        this.smsUrl = smsUrl;
    }

    @JsonProperty("encSmsAPIKey")
    public String getEncSmsApiKey() {
        return encSmsApiKey;
    }

    @JsonProperty("encSmsAPIKey")
    public void setEncSmsApiKey(String encSmsApiKey) {
        this.encSmsApiKey = encSmsApiKey;
    }

    public Date getTransactionBeginTime() {
        return transactionBeginTime;
    }

    public void setTransactionBeginTime(Date transactionBeginTime) {
        this.transactionBeginTime = transactionBeginTime;
    }

    public Date getTransactionEndTime() {
        return transactionEndTime;
    }

    public void setTransactionEndTime(Date transactionEndTime) {
        this.transactionEndTime = transactionEndTime;
    }

    public PAYMENT_TYPE getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(PAYMENT_TYPE paymentType) {
        this.paymentType = paymentType;
    }

    public List<Insert> getInsertedFunds() {
        return insertedFunds;
    }

    public void setInsertedFunds(List<Insert> insertedFunds) {
        this.insertedFunds = insertedFunds;
    }

    public String getStatisticsFileLocation() {
        return statisticsFileLocation;
    }

    public void setStatisticsFileLocation(String statisticsFileLocation) {
        this.statisticsFileLocation = statisticsFileLocation;
    }

    public boolean isAudioEnabled() {
        return audioEnabled;
    }

    public void setAudioEnabled(boolean audioEnabled) {
        this.audioEnabled = audioEnabled;
    }

    // Replaces the map outright. Passing null makes the next setAdditionalProperty call throw a
    // NullPointerException.
    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    public String getExecutableFullName() {
        return executableFullName;
    }

    public void setExecutableFullName(String executableFullName) {
        this.executableFullName = executableFullName;
    }

    public String getRestartFileLocation() {
        return restartFileLocation;
    }

    public void setRestartFileLocation(String restartFileLocation) {
        this.restartFileLocation = restartFileLocation;
    }

    public void setFreeCycleListenerAdded(boolean freeCycleListenerAdded) {
        this.freeCycleListenerAdded.set(freeCycleListenerAdded);
    }

    public boolean isFreeCycleListenerAdded() {
        return freeCycleListenerAdded.get();
    }

    public BooleanProperty getFreeCycleListenerAddedProperty() {
        return freeCycleListenerAdded;
    }

    public void setMainControllerListenersAdded(boolean mainControllerListenersAdded) {
        this.mainControllerListenersAdded.set(mainControllerListenersAdded);
    }

    public boolean isMainControllerListenersAdded() {
        return mainControllerListenersAdded.get();
    }

    public BooleanProperty getMainControllerListenersAddedProperty() {
        return mainControllerListenersAdded;
    }

    // An inner, non-static class, so each instance belongs to an enclosing Config. The default
    // instance is created along with the config. Start times use -1 to mean no run has started,
    // and the remaining times are computed from the clock on every call.
    public class TestStatus {
        /**
         * -1 marks no recorded start. Any other value is compared with System.currentTimeMillis,
         * so it must be in epoch milliseconds.
         */
        @JsonIgnore
        private long smallStartTime = -1;
        @JsonIgnore
        private long largeStartTime = -1;
        @JsonIgnore
        private long smallRemainingTime;
        @JsonIgnore
        private long largeRemainingTime;
        /**
         * 660000 milliseconds is 11 minutes, the run length for each washer unless a setter
         * changes it.
         */
        @JsonIgnore
        private long smallProgramTime = 660000;
        @JsonIgnore
        private long largeProgramTime = 660000;

        public long getSmallStartTime() {
            return smallStartTime;
        }

        /**
         * Pass a System.currentTimeMillis value to start the countdown, or -1 to mark the washer
         * idle so that getSmallRemainingTime returns -1.
         */
        public void setSmallStartTime(long smallStartTime) {
            this.smallStartTime = smallStartTime;
        }

        public long getLargeStartTime() {
            return largeStartTime;
        }

        public void setLargeStartTime(long largeStartTime) {
            this.largeStartTime = largeStartTime;
        }

        /**
         * Returns the start time plus the program length minus now, in milliseconds, or -1 when no
         * start is recorded. A run started 60000 ms ago with the default 660000 gives 600000. The
         * result is not clamped, so it goes negative once the program time has passed.
         */
        public long getSmallRemainingTime() {
            if (smallStartTime != -1)
                return smallStartTime + smallProgramTime - System.currentTimeMillis();
            else
                return -1;
        }

        public void setSmallRemainingTime(long smallRemainingTime) {
            this.smallRemainingTime = smallRemainingTime;
        }

        /**
         * The same calculation as for the small washer, using the large washer's start time and
         * program length.
         */
        public long getLargeRemainingTime() {
            if (largeStartTime != -1)
                return largeStartTime + largeProgramTime - System.currentTimeMillis();
            else
                return -1;
        }

        public void setLargeRemainingTime(long largeRemainingTime) {
            this.largeRemainingTime = largeRemainingTime;
        }

        public long getSmallProgramTime() {
            return smallProgramTime;
        }

        /**
         * Milliseconds. The value is read on every remaining-time call, so changing it during a
         * run shifts the result at once.
         */
        public void setSmallProgramTime(long smallProgramTime) {
            this.smallProgramTime = smallProgramTime;
        }

        public long getLargeProgramTime() {
            return largeProgramTime;
        }

        public void setLargeProgramTime(long largeProgramTime) {
            this.largeProgramTime = largeProgramTime;
        }
    }

    // An inner class holding the mail-sending settings read from the emailingConfig section.
    public class EmailingConfig {

        @JsonProperty("fromAddress")
        private String fromAddress;
        /**
         * The cc and bcc values are each one string and stay null when the file omits them.
         */
        @JsonProperty("ccAddresses")
        private String ccAddresses = null;
        @JsonProperty("bccAddresses")
        private String bccAddresses = null;
        /**
         * A public map holding whatever keys and values the SMTPProperties object contains. Its
         * value type is Object, so entries may be strings, numbers or booleans as read from JSON.
         */
        @JsonProperty("SMTPProperties")
        public HashMap<String, Object> SMTPProperties;
        @JsonProperty("encUsername")
        private String encUsername;
        @JsonProperty("encPassword")
        private String encPassword;

        public String getFromAddress() {
            return fromAddress;
        }

        public void setFromAddress(String fromAddress) {
            this.fromAddress = fromAddress;
        }

        public String getCcAddresses() {
            return ccAddresses;
        }

        public void setCcAddresses(String ccAddresses) {
            this.ccAddresses = ccAddresses;
        }

        public String getBccAddresses() {
            return bccAddresses;
        }

        public void setBccAddresses(String bccAddresses) {
            this.bccAddresses = bccAddresses;
        }

        public HashMap<String, Object> getSMTPProperties() {
            return SMTPProperties;
        }

        public void setSMTPProperties(HashMap<String, Object> SMTPProperties) {
            this.SMTPProperties = SMTPProperties;
        }

        public String getEncUsername() {
            return encUsername;
        }

        public void setEncUsername(String encUsername) {
            this.encUsername = encUsername;
        }

        public String getEncPassword() {
            return encPassword;
        }

        public void setEncPassword(String encPassword) {
            this.encPassword = encPassword;
        }
    }

    // Every label defaults to an empty string and companyValues to an empty array, so a receipt
    // section with missing keys yields no null texts.
    public class ReceiptConfig {
        @JsonProperty("emailSubject")
        private String emailSubject = "";
        @JsonProperty("title")
        private String title = "";
        /**
         * The getter returns this array itself, so changing one of its elements changes the stored
         * config.
         */
        @JsonProperty("companyValues")
        private String[] companyValues = new String[]{};
        @JsonProperty("receiptNumberTitle")
        private String receiptNumberTitle = "";
        @JsonProperty("kioskIdTitle")
        private String kioskIdTitle = "";
        @JsonProperty("saleDateTimeTitle")
        private String saleDateTimeTitle = "";
        @JsonProperty("paymentTypeTitle")
        private String paymentTypeTitle = "";
        @JsonProperty("totalPriceTitle")
        private String totalPriceTitle = "";
        @JsonProperty("serviceTitle")
        private String serviceTitle = "";
        @JsonProperty("vatPercentageTitle")
        private String vatPercentageTitle = "";
        /**
         * A primitive double that is 0 when absent; the only number among the receipt settings.
         */
        @JsonProperty("vatPercentageValue")
        private double vatPercentageValue = 0;
        @JsonProperty("basisOfAssessmentTitle")
        private String basisOfAssessmentTitle = "";
        @JsonProperty("vatAmountTitle")
        private String vatAmountTitle = "";
        @JsonProperty("ofWhichInCashTitle")
        private String ofWhichInCashTitle = "";

        @JsonProperty("thankYouMessage")
        private String thankYouMessage = "";

        public String getEmailSubject() {
            return emailSubject;
        }

        public void setEmailSubject(String emailSubject) {
            this.emailSubject = emailSubject;
        }

        public String[] getCompanyValues() {
            return companyValues;
        }

        public void setCompanyValues(String[] companyValues) {
            this.companyValues = companyValues;
        }

        public String getKioskIdTitle() {
            return kioskIdTitle;
        }

        public void setKioskIdTitle(String kioskIdTitle) {
            this.kioskIdTitle = kioskIdTitle;
        }

        public String getSaleDateTimeTitle() {
            return saleDateTimeTitle;
        }

        public void setSaleDateTimeTitle(String saleDateTimeTitle) {
            this.saleDateTimeTitle = saleDateTimeTitle;
        }

        public String getPaymentTypeTitle() {
            return paymentTypeTitle;
        }

        public void setPaymentTypeTitle(String paymentTypeTitle) {
            this.paymentTypeTitle = paymentTypeTitle;
        }

        public String getTotalPriceTitle() {
            return totalPriceTitle;
        }

        public void setTotalPriceTitle(String totalPriceTitle) {
            this.totalPriceTitle = totalPriceTitle;
        }

        public String getServiceTitle() {
            return serviceTitle;
        }

        public void setServiceTitle(String serviceTitle) {
            this.serviceTitle = serviceTitle;
        }

        public String getVatPercentageTitle() {
            return vatPercentageTitle;
        }

        public void setVatPercentageTitle(String vatPercentageTitle) {
            this.vatPercentageTitle = vatPercentageTitle;
        }

        public String getBasisOfAssessmentTitle() {
            return basisOfAssessmentTitle;
        }

        public void setBasisOfAssessmentTitle(String basisOfAssessmentTitle) {
            this.basisOfAssessmentTitle = basisOfAssessmentTitle;
        }

        public String getVatAmountTitle() {
            return vatAmountTitle;
        }

        public void setVatAmountTitle(String vatAmountTitle) {
            this.vatAmountTitle = vatAmountTitle;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getReceiptNumberTitle() {
            return receiptNumberTitle;
        }

        public void setReceiptNumberTitle(String receiptNumberTitle) {
            this.receiptNumberTitle = receiptNumberTitle;
        }

        public String getOfWhichInCashTitle() {
            return ofWhichInCashTitle;
        }

        public void setOfWhichInCashTitle(String ofWhichInCashTitle) {
            this.ofWhichInCashTitle = ofWhichInCashTitle;
        }

        public double getVatPercentageValue() {
            return vatPercentageValue;
        }

        public void setVatPercentageValue(double vatPercentageValue) {
            this.vatPercentageValue = vatPercentageValue;
        }

        public String getThankYouMessage() {
            return thankYouMessage;
        }

        public void setThankYouMessage(String thankYouMessage) {
            this.thankYouMessage = thankYouMessage;
        }
    }

    // Four whole-number timeouts; each is 0 when its key is missing, and this class does not state
    // their unit.
    public class ResetTimes {
        @JsonProperty("general")
        private int general;
        @JsonProperty("statusView")
        private int statusView;
        @JsonProperty("confirmationView")
        private int confirmationView;
        @JsonProperty("paymentTimeout")
        private int paymentTimeout;

        public int getGeneral() {
            return general;
        }

        public void setGeneral(int general) {
            this.general = general;
        }

        public int getStatusView() {
            return statusView;
        }

        public void setStatusView(int statusView) {
            this.statusView = statusView;
        }

        public int getConfirmationView() {
            return confirmationView;
        }

        public void setConfirmationView(int confirmationView) {
            this.confirmationView = confirmationView;
        }

        public int getPaymentTimeout() {
            return paymentTimeout;
        }

        public void setPaymentTimeout(int paymentTimeout) {
            this.paymentTimeout = paymentTimeout;
        }
    }

    // Common serial-port settings shared by inheritance. Each subclass's JSON object accepts
    // enabled, port, baudRate, bitLength and stopBits alongside its own keys. A missing number
    // becomes 0, enabled becomes false and port stays null.
    public class SerialPortConfig {

        @JsonProperty("enabled")
        private boolean enabled;
        @JsonProperty("port")
        private String port;
        @JsonProperty("baudRate")
        private int baudRate;
        @JsonProperty("bitLength")
        private int bitLength;
        @JsonProperty("stopBits")
        private int stopBits;

        @JsonProperty("enabled")
        public boolean isEnabled() {
            return enabled;
        }

        @JsonProperty("enabled")
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @JsonProperty("port")
        public String getPort() {
            return port;
        }

        @JsonProperty("port")
        public void setPort(String port) {
            this.port = port;
        }

        @JsonProperty("baudRate")
        public int getBaudRate() {
            return baudRate;
        }

        @JsonProperty("baudRate")
        public void setBaudRate(int baudRate) {
            this.baudRate = baudRate;
        }

        @JsonProperty("bitLength")
        public int getBitLength() {
            return bitLength;
        }

        @JsonProperty("bitLength")
        public void setBitLength(int bitLength) {
            this.bitLength = bitLength;
        }

        @JsonProperty("stopBits")
        public int getStopBits() {
            return stopBits;
        }

        @JsonProperty("stopBits")
        public void setStopBits(int stopBits) {
            this.stopBits = stopBits;
        }
    }

    // Adds one flag to the serial settings, off unless the file sets escrowExplicitEnabled.
    public class MDBConfig extends SerialPortConfig {
        @JsonProperty("escrowExplicitEnabled")
        private boolean escrowExplicitEnabled = false;

        @JsonProperty("escrowExplicitEnabled")
        public boolean isEscrowExplicitEnabled() {
            return escrowExplicitEnabled;
        }

        @JsonProperty("escrowExplicitEnabled")
        public void setEscrowExplicitEnabled(boolean escrowExplicitEnabled) {
            this.escrowExplicitEnabled = escrowExplicitEnabled;
        }

    }

    // Has exactly the inherited serial settings and nothing more.
    public class CCTalkConfig extends SerialPortConfig {
    }

    // Adds an address and an enabled flag for each of the small washer, the large washer and the
    // dryer. A missing address reads as 0.
    public class PrimusConfig extends SerialPortConfig {
        @JsonProperty("smallWasherAddress")
        private int smallWasherAddress;
        @JsonProperty("largeWasherAddress")
        private int largeWasherAddress;
        @JsonProperty("dryerAddress")
        private int dryerAddress;
        /**
         * Each enabled flag is false when its key is absent, so a machine must be switched on
         * explicitly in the file.
         */
        @JsonProperty("smallWasherEnabled")
        private boolean smallWasherEnabled;
        @JsonProperty("largeWasherEnabled")
        private boolean largeWasherEnabled;
        @JsonProperty("dryerEnabled")
        private boolean dryerEnabled;

        @JsonProperty("smallWasherAddress")
        public int getSmallWasherAddress() {
            return smallWasherAddress;
        }

        @JsonProperty("smallWasherAddress")
        public void setSmallWasherAddress(int smallWasherAddress) {
            this.smallWasherAddress = smallWasherAddress;
        }

        @JsonProperty("largeWasherAddress")
        public int getLargeWasherAddress() {
            return largeWasherAddress;
        }

        @JsonProperty("largeWasherAddress")
        public void setLargeWasherAddress(int largeWasherAddress) {
            this.largeWasherAddress = largeWasherAddress;
        }

        @JsonProperty("dryerAddress")
        public int getDryerAddress() {
            return dryerAddress;
        }

        @JsonProperty("dryerAddress")
        public void setDryerAddress(int dryerAddress) {
            this.dryerAddress = dryerAddress;
        }

        @JsonProperty("smallWasherEnabled")
        public boolean isSmallWasherEnabled() {
            return smallWasherEnabled;
        }

        @JsonProperty("smallWasherEnabled")
        public void setSmallWasherEnabled(boolean smallWasherEnabled) {
            this.smallWasherEnabled = smallWasherEnabled;
        }

        @JsonProperty("largeWasherEnabled")
        public boolean isLargeWasherEnabled() {
            return largeWasherEnabled;
        }

        @JsonProperty("largeWasherEnabled")
        public void setLargeWasherEnabled(boolean largeWasherEnabled) {
            this.largeWasherEnabled = largeWasherEnabled;
        }

        @JsonProperty("dryerEnabled")
        public boolean isDryerEnabled() {
            return dryerEnabled;
        }

        @JsonProperty("dryerEnabled")
        public void setDryerEnabled(boolean dryerEnabled) {
            this.dryerEnabled = dryerEnabled;
        }
    }
}
