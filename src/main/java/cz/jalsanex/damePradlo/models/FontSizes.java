/*
 * Holds optional integer font sizes for named interface labels and maps them to and from JSON
 * through Jackson annotations. Each named key binds to one Integer field, a null field is left out
 * of the output, and keys are written in the fixed order listed on the class. Any JSON key that
 * matches no field is kept in a side map on read and written back beside the named keys, so
 * reading and then writing an object keeps unknown settings.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * NON_NULL drops every property whose value is null when serializing, so a size that was never set
 * produces no key at all rather than a null entry.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
    "mainButtonLabel",
    "backButtonLabel",
    "sceneTitle",
    "sceneSubtitle",
    "programTimeLabel",
    "programVolumeLabel",
    "programPriceLabel",
    "totalPriceLabel",
    "yesNoButtonLabel",
    "phoneNumberLabel",
    "phoneNumberInput",
    "phoneNumberKeys"
})
public class FontSizes {

    // The fields are Integer rather than int so that a size missing from the input stays null
    // instead of reading as 0.
    @JsonProperty("mainButtonLabel")
    private Integer mainButtonLabel;
    @JsonProperty("backButtonLabel")
    private Integer backButtonLabel;
    @JsonProperty("sceneTitle")
    private Integer sceneTitle;
    @JsonProperty("sceneSubtitle")
    private Integer sceneSubtitle;
    @JsonProperty("programTimeLabel")
    private Integer programTimeLabel;
    @JsonProperty("programVolumeLabel")
    private Integer programVolumeLabel;
    @JsonProperty("programPriceLabel")
    private Integer programPriceLabel;
    @JsonProperty("totalPriceLabel")
    private Integer totalPriceLabel;
    @JsonProperty("yesNoButtonLabel")
    private Integer yesNoButtonLabel;
    @JsonProperty("phoneNumberLabel")
    private Integer phoneNumberLabel;
    @JsonProperty("phoneNumberInput")
    private Integer phoneNumberInput;
    @JsonProperty("phoneNumberKeys")
    private Integer phoneNumberKeys;
    // Ignored as a property so the map is not written as a nested object; its entries reach the
    // JSON only through the any-getter below.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    @JsonProperty("mainButtonLabel")
    public Integer getMainButtonLabel() {
        return mainButtonLabel;
    }

    @JsonProperty("mainButtonLabel")
    public void setMainButtonLabel(Integer mainButtonLabel) {
        this.mainButtonLabel = mainButtonLabel;
    }

    @JsonProperty("backButtonLabel")
    public Integer getBackButtonLabel() {
        return backButtonLabel;
    }

    @JsonProperty("backButtonLabel")
    public void setBackButtonLabel(Integer backButtonLabel) {
        this.backButtonLabel = backButtonLabel;
    }

    @JsonProperty("sceneTitle")
    public Integer getSceneTitle() {
        return sceneTitle;
    }

    @JsonProperty("sceneTitle")
    public void setSceneTitle(Integer sceneTitle) {
        this.sceneTitle = sceneTitle;
    }

    @JsonProperty("sceneSubtitle")
    public Integer getSceneSubtitle() {
        return sceneSubtitle;
    }

    @JsonProperty("sceneSubtitle")
    public void setSceneSubtitle(Integer sceneSubtitle) {
        this.sceneSubtitle = sceneSubtitle;
    }

    @JsonProperty("programTimeLabel")
    public Integer getProgramTimeLabel() {
        return programTimeLabel;
    }

    @JsonProperty("programTimeLabel")
    public void setProgramTimeLabel(Integer programTimeLabel) {
        this.programTimeLabel = programTimeLabel;
    }

    @JsonProperty("programVolumeLabel")
    public Integer getProgramVolumeLabel() {
        return programVolumeLabel;
    }

    @JsonProperty("programVolumeLabel")
    public void setProgramVolumeLabel(Integer programVolumeLabel) {
        this.programVolumeLabel = programVolumeLabel;
    }

    @JsonProperty("programPriceLabel")
    public Integer getProgramPriceLabel() {
        return programPriceLabel;
    }

    @JsonProperty("programPriceLabel")
    public void setProgramPriceLabel(Integer programPriceLabel) {
        this.programPriceLabel = programPriceLabel;
    }

    @JsonProperty("totalPriceLabel")
    public Integer getTotalPriceLabel() {
        return totalPriceLabel;
    }

    @JsonProperty("totalPriceLabel")
    public void setTotalPriceLabel(Integer totalPriceLabel) {
        this.totalPriceLabel = totalPriceLabel;
    }

    @JsonProperty("yesNoButtonLabel")
    public Integer getYesNoButtonLabel() {
        return yesNoButtonLabel;
    }

    @JsonProperty("yesNoButtonLabel")
    public void setYesNoButtonLabel(Integer yesNoButtonLabel) {
        this.yesNoButtonLabel = yesNoButtonLabel;
    }

    // Returns the live map, not a copy; Jackson writes each entry as a top-level key next to the
    // named properties.
    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    // Jackson calls this once for each input key that has no matching property; a repeated key
    // replaces the earlier value in the map.
    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    // These three accessors carry no annotation of their own; Jackson still binds them to the
    // annotated fields because the JSON names equal the field and accessor names.
    public Integer getPhoneNumberLabel() {
        return phoneNumberLabel;
    }

    public void setPhoneNumberLabel(Integer phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public Integer getPhoneNumberInput() {
        return phoneNumberInput;
    }

    public void setPhoneNumberInput(Integer phoneNumberInput) {
        this.phoneNumberInput = phoneNumberInput;
    }

    public Integer getPhoneNumberKeys() {
        return phoneNumberKeys;
    }

    public void setPhoneNumberKeys(Integer phoneNumberKeys) {
        this.phoneNumberKeys = phoneNumberKeys;
    }
}
