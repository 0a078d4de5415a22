package com.taldatix.panelsync.rest;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * A group's name and its property map, both readable and settable.
 */
public class GroupDataDTO {

    /**
     * In JSON the key is properties, while the Java field and its accessors use groupProperties.
     */
    @SerializedName("properties")
    private Map<String, String> groupProperties;
    private String name;

    public Map<String, String> getGroupProperties() {
        return groupProperties;
    }

    public String getName() {
        return name;
    }

    /**
     * Keeps the given map itself, so later changes to it show through the getter.
     */
    public void setGroupProperties(Map<String, String> groupProperties) {
        this.groupProperties = groupProperties;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "GroupDataDTO{" +
                "name='" + name + '\'' +
                ", groupProperties=" + groupProperties +
                '}';
    }

}
