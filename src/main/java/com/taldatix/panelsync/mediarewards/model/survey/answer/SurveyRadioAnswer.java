/*
 * One option in a radio block, matching the check answer except that it has no exclusive flag. The
 * constructor sets the title, an optional image, the randomize and allowInput flags and an
 * optional redirect page, all read-only afterwards. The checked and input fields carry the
 * respondent's state through the setters. Nothing here clears other options when one is checked,
 * so keeping a single selection is left to whoever calls setChecked.
 */
package com.taldatix.panelsync.mediarewards.model.survey.answer;

import androidx.annotation.Nullable;

import com.taldatix.panelsync.mediarewards.model.survey.answer.base.SurveyAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;

public class SurveyRadioAnswer extends SurveyAnswer {

    private String title;

    @Nullable
    private String imageUrl;

    private boolean randomize;

    private boolean allowInput;

    @Nullable
    private SurveyPage redirectToPage;

    private boolean checked;

    /**
     * SurveyRadioBlock requires this to be non-empty only when the answer is checked and
     * allowInput is true.
     */
    private String input;

    public SurveyRadioAnswer(int id, String title, @Nullable String imageUrl, boolean randomize, boolean allowInput, @Nullable SurveyPage redirectToPage) {
        super(id);
        this.title = title;
        this.imageUrl = imageUrl;
        this.randomize = randomize;
        this.allowInput = allowInput;
        this.redirectToPage = redirectToPage;
    }

    public String getTitle() { return this.title; }

    @Nullable
    public String getImageUrl() { return this.imageUrl; }

    public boolean isRandomize() { return this.randomize; }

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
