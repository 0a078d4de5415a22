/*
 * A checkbox block: a header plus a list of check answers and the allowed range for how many are
 * checked. getNumberOfRows adds one row per answer to the header rows from the base class.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyCheckAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

import java.util.ArrayList;

public class SurveyCheckBlock extends SurveyBlock {

    private ArrayList<SurveyCheckAnswer> answers;

    private int minChecked;
    private int maxChecked;

    public SurveyCheckBlock(SurveyBlockHeader header, ArrayList<SurveyCheckAnswer> answers, int minChecked, int maxChecked) {
        super(header);
        this.answers = answers;
        this.minChecked = minChecked;
        this.maxChecked = maxChecked;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + (this.answers != null ? this.answers.size() : 0);
    }

    @Override
    public boolean isBlockComplete() {
        // Returns false at once if any checked answer that allows input has null or empty input.
        // Otherwise the checked count must satisfy minChecked <= count <= maxChecked. For example,
        // with a minimum of 1 and a maximum of 2, checking three answers fails.
        int checkedCount = 0;

        for (SurveyCheckAnswer answer : this.answers) {
            if (answer.isChecked()) {
                checkedCount++;

                // Unchecked answers are skipped even if they allow input, so leftover text on an
                // unchecked option doesn't block completion.
                if (answer.isAllowInput() && (answer.getInput() == null || answer.getInput().isEmpty())) {
                    return false;
                }
            }
        }

        if (checkedCount < this.minChecked || checkedCount > this.maxChecked) {
            return false;
        }

        return true;
    }

    public ArrayList<SurveyCheckAnswer> getAnswers() {
        return answers;
    }

    public int getMinChecked() {
        return minChecked;
    }

    public int getMaxChecked() {
        return maxChecked;
    }
}
