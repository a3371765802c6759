/*
 * Jackson fills the five fields from matching JSON keys through the annotated setters, and the
 * getters return them unchanged. A string key missing from the JSON leaves its field null, and a
 * missing boolean leaves it false.
 */
package cz.jalsanex.damePradlo.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Language from config.json: name is an APP_LANG constant name, code the file code, flag the
 * stem of its flag image.
 */
public class Language {
    @JsonProperty("name")
    private String name;
    @JsonProperty("code")
    private String code;
    @JsonProperty("flag")
    private String flag;
    /**
     * Both flags are plain booleans, so nothing here checks how many languages are enabled or that
     * exactly one of them is the default.
     */
    @JsonProperty("enabled")
    private boolean enabled;
    @JsonProperty("defaultLang")
    private boolean defaultLang;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    @JsonProperty("flag")
    public String getFlag() {
        return flag;
    }

    @JsonProperty("flag")
    public void setFlag(String flag) {
        this.flag = flag;
    }

    @JsonProperty("enabled")
    public boolean isEnabled() {
        return enabled;
    }

    @JsonProperty("enabled")
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @JsonProperty("defaultLang")
    public boolean isDefaultLang() {
        return defaultLang;
    }

    @JsonProperty("defaultLang")
    public void setDefaultLang(boolean defaultLang) {
        this.defaultLang = defaultLang;
    }
}
