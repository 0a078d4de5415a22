// Stand-in for the audio engine's key/value pair of media info (outside code that no registry serves).
package com.taldatix.ext;

public class BeatgridMapping {
    private final String key;
    private final String value;

    public BeatgridMapping(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
