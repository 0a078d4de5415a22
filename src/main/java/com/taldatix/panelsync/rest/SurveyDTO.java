package com.taldatix.panelsync.rest;

/**
 * One survey, parsed by Gson from {"id": 1, "script": "..."}.
 */
public class SurveyDTO {
    private Integer id;
    private String script;

    public Integer getId() {
        return id;
    }

    public String getScript() {
        return script;
    }
}
