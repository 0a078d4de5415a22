/*
 * Base for every survey answer, giving each one an int id set once at construction.
 */
package com.taldatix.panelsync.mediarewards.model.survey.answer.base;

public abstract class SurveyAnswer {

    protected int id;

    public SurveyAnswer(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }
}
