/*
 * The single free-text answer of a multiline block: a hint, a length range and the typed input.
 * SurveyMultilineInputBlock is complete only when the input is non-empty and its length is within
 * minLength..maxLength inclusive; unlike single-line answers, there is no pattern check.
 */
package com.taldatix.panelsync.mediarewards.model.survey.answer;

import com.taldatix.panelsync.mediarewards.model.survey.answer.base.SurveyAnswer;

public class SurveyMultilineInputAnswer extends SurveyAnswer {

    private String hint;

    private int minLength;

    private int maxLength;

    private String input;

    public SurveyMultilineInputAnswer(int id, String hint, int minLength, int maxLength) {
        super(id);

        this.hint = hint;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public String getHint() { return this.hint; }

    public int getMinLength() { return this.minLength; }

    public int getMaxLength() { return this.maxLength; }

    public String getInput() {
        return this.input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
