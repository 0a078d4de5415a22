/*
 * One option in a checkbox block: its title, an optional image, flags for randomized order,
 * exclusivity and free-text input, and an optional page to redirect to. These definition fields
 * are set once in the constructor and are only read afterwards. The checked and input fields hold
 * the respondent's state and change through the setters. SurveyCheckBlock reads checked and input
 * to decide whether its block is complete.
 */
package com.taldatix.panelsync.mediarewards.model.survey.answer;

import androidx.annotation.Nullable;

import com.taldatix.panelsync.mediarewards.model.survey.answer.base.SurveyAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;

public class SurveyCheckAnswer extends SurveyAnswer {

    private String title;

    @Nullable
    private String imageUrl;

    private boolean randomize;

    private boolean exclusive;

    private boolean allowInput;

    @Nullable
    private SurveyPage redirectToPage;

    private boolean checked;

    /**
     * Read only when allowInput is true: the block then treats a checked answer with null or empty
     * input as incomplete.
     */
    private String input;

    public SurveyCheckAnswer(int id, String title, @Nullable String imageUrl, boolean randomize, boolean exclusive, boolean allowInput, @Nullable SurveyPage redirectToPage) {
        super(id);
        this.title = title;
        this.imageUrl = imageUrl;
        this.randomize = randomize;
        this.exclusive = exclusive;
        this.allowInput = allowInput;
        this.redirectToPage = redirectToPage;
    }

    public String getTitle() { return this.title; }

    @Nullable
    public String getImageUrl() { return this.imageUrl; }

    public boolean isRandomize() { return this.randomize; }

    public boolean isExclusive() { return this.exclusive; }

    public boolean isAllowInput() { return this.allowInput; }

    @Nullable
    public SurveyPage getRedirectToPage() { return this.redirectToPage; }

    public boolean isChecked() {
        return this.checked;
    }

    public String getInput() {
        return this.input;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
