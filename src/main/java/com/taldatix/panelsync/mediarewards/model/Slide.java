package com.taldatix.panelsync.mediarewards.model;

/**
 * One page of the instruction slider: a title and its text.
 */
public class Slide {
    private final String title;
    private final String content;

    public Slide(String title, String content) {
        this.title = title;
        this.content = content;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }
}
