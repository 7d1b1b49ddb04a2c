/*
 * Holds eight string settings, four rsakex_* and four eckex_* values, as a Jackson data object.
 * Jackson builds it through the annotated constructor, which matches each JSON key to the field of
 * the same name. The no-argument constructor and the setters let code fill it one value at a time,
 * and the getters expose the values again. PKI_InternalCAEOData keeps one of these as its
 * kex_group.
 */
package com.cisco.ngfw.onbox.backend.models.deployment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The rsakex_* fields are private and reached only through accessors, while the eckex_* fields are
 * public, so code can read or write them either directly or through their getters and setters.
 */
@SuppressWarnings("unused")
public class KEXGroup {
    private String rsakex_512;
    private String rsakex_1024;
    private String rsakex_2048;
    private String rsakex_4096;
    public String eckex_secp192r1;
    public String eckex_secp256r1;
    public String eckex_secp384r1;
    public String eckex_secp521r1;

    /**
     * Leaves every field null until a setter or direct assignment gives it a value.
     */
    public KEXGroup() {

    }

    /**
     * Each argument is stored unchanged; a key missing from the JSON arrives as null, so its field
     * stays null.
     */
    @JsonCreator
    public KEXGroup(@JsonProperty("rsakex_512") String rsakex_512,
                            @JsonProperty("rsakex_1024") String rsakex_1024,
                            @JsonProperty("rsakex_2048") String rsakex_2048,
                            @JsonProperty("rsakex_4096") String rsakex_4096,
                            @JsonProperty("eckex_secp192r1") String eckex_secp192r1,
                            @JsonProperty("eckex_secp256r1") String eckex_secp256r1,
                            @JsonProperty("eckex_secp384r1") String eckex_secp384r1,
                            @JsonProperty("eckex_secp521r1") String eckex_secp521r1) {
        this.rsakex_512 = rsakex_512;
        this.rsakex_1024 = rsakex_1024;
        this.rsakex_2048 = rsakex_2048;
        this.rsakex_4096 = rsakex_4096;
        this.eckex_secp192r1 = eckex_secp192r1;
        this.eckex_secp256r1 = eckex_secp256r1;
        this.eckex_secp384r1 = eckex_secp384r1;
        this.eckex_secp521r1 = eckex_secp521r1;
    }

    public String getRsakex_512() {
        return rsakex_512;
    }

    public void setRsakex_512(String rsakex_512) {
        this.rsakex_512 = rsakex_512;
    }

    public String getRsakex_1024() {
        return rsakex_1024;
    }

    public void setRsakex_1024(String rsakex_1024) {
        this.rsakex_1024 = rsakex_1024;
    }

    public String getRsakex_2048() {
        return rsakex_2048;
    }

    public void setRsakex_2048(String rsakex_2048) {
        this.rsakex_2048 = rsakex_2048;
    }

    public String getRsakex_4096() {
        return rsakex_4096;
    }

    public void setRsakex_4096(String rsakex_4096) {
        this.rsakex_4096 = rsakex_4096;
    }

    public String getEckex_secp192r1() {
        return eckex_secp192r1;
    }

    public void setEckex_secp192r1(String eckex_secp192r1) {
        this.eckex_secp192r1 = eckex_secp192r1;
    }

    public String getEckex_secp256r1() {
        return eckex_secp256r1;
    }

    public void setEckex_secp256r1(String eckex_secp256r1) {
        this.eckex_secp256r1 = eckex_secp256r1;
    }

    public String getEckex_secp384r1() {
        return eckex_secp384r1;
    }

    public void setEckex_secp384r1(String eckex_secp384r1) {
        this.eckex_secp384r1 = eckex_secp384r1;
    }

    public String getEckex_secp521r1() {
        return eckex_secp521r1;
    }

    public void setEckex_secp521r1(String eckex_secp521r1) {
        this.eckex_secp521r1 = eckex_secp521r1;
    }
}
