/*
 * Models the last page of a survey, carrying a result kind plus a title and subtitle; it always
 * reports itself complete, so the page never holds up navigation.
 */
package com.taldatix.panelsync.mediarewards.model.survey.page;

import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;

public class SurveyFinishPage extends SurveyPage {

    /**
     * The three values are stored as given; this class attaches no behavior to any of them.
     */
    public enum SurveyFinishResult {
        NONE, SUCCESS, TERMINATED
    }

    private SurveyFinishResult resultType;
    private String title;
    private String subtitle;

    public SurveyFinishPage(int pageId, SurveyPage nextPage, SurveyFinishResult resultType,
                            String title, String subtitle) {

        super(pageId, nextPage);
        this.resultType = resultType;
        this.title = title;
        this.subtitle = subtitle;
    }

    @Override
    public boolean isPageComplete() {
        return true;
    }

    public SurveyFinishResult getResultType() {
        return resultType;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }

}
