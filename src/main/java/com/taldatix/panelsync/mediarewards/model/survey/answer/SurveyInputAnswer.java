/*
 * One text field in an input block, with a kind from SurveyInputAnswerType, a hint, an optional
 * regex and a length range; input holds what was typed. SurveyInputBlock counts this answer as
 * entered only when all of these hold: the input is non-empty, its length is within
 * minLength..maxLength inclusive, and it matches the regex if one is given.
 */
package com.taldatix.panelsync.mediarewards.model.survey.answer;

import androidx.annotation.Nullable;

import com.taldatix.panelsync.mediarewards.model.survey.answer.base.SurveyAnswer;

public class SurveyInputAnswer extends SurveyAnswer {

    public enum SurveyInputAnswerType {
        DEFAULT,
        NAME,
        EMAIL,
        PHONE_NUMBER,
        ZIP_CODE,
        POST_CODE
    }

    private SurveyInputAnswerType type;

    private String hint;

    /**
     * Null or empty means no pattern check. Otherwise the whole input must match, because
     * Pattern.matches anchors the regex at both ends.
     */
    @Nullable
    private String regex;
    private int minLength;
    private int maxLength;

    private String input;

    public SurveyInputAnswer(int id, SurveyInputAnswerType type, String hint, @Nullable String regex, int minLength, int maxLength) {
        super(id);
        this.type = type;
        this.hint = hint;
        this.regex = regex;
        this.minLength = minLength;
        this.maxLength = maxLength;
    }

    public SurveyInputAnswerType getType() { return this.type; }

    public String getHint() { return this.hint; }

    @Nullable
    public String getRegex() { return this.regex; }

    public int getMinLength() { return this.minLength; }

    public int getMaxLength() { return this.maxLength; }

    public String getInput() {
        return this.input;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
