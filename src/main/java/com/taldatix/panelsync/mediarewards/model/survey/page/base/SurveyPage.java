package com.taldatix.panelsync.mediarewards.model.survey.page.base;

/**
 * Contains base functionality for a survey page, such
 * as the ability to check if the page is complete and
 * to get the next page in the sequence.
 *
 * Subclasses decide whether the page is complete.
 */
public abstract class SurveyPage {

    protected int id;
    protected SurveyPage nextPage;

    /**
     * nextPage is the default successor and may be null. SurveyQuestionPage overrides getNextPage
     * so checked answers can redirect.
     */
    public SurveyPage(int id, SurveyPage nextPage) {
        this.id = id;
        this.nextPage = nextPage;
    }

    public abstract boolean isPageComplete();

    public SurveyPage getNextPage() {
        return nextPage;
    }

    public int getId() {
        return id;
    }

}
