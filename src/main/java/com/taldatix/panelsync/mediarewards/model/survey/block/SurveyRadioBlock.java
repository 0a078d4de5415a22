/*
 * A radio block: a header plus a list of radio answers, one row per answer after the header rows.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyRadioAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

import java.util.ArrayList;

public class SurveyRadioBlock extends SurveyBlock {

    private ArrayList<SurveyRadioAnswer> answers;

    public SurveyRadioBlock(SurveyBlockHeader header, ArrayList<SurveyRadioAnswer> answers) {
        super(header);
        this.answers = answers;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + (this.answers != null ? this.answers.size() : 0);
    }

    public boolean isBlockComplete() {
        // Complete when at least one answer is checked and no checked answer that allows input has
        // null or empty input. It doesn't count selections, so two checked answers still pass.
        boolean checked = false;

        for (SurveyRadioAnswer answer : this.answers) {
            if (answer.isChecked()) {
                checked = true;

                if (answer.isAllowInput() && (answer.getInput() == null || answer.getInput().isEmpty())) {
                    return false;
                }
            }
        }

        if (!checked) {
            return false;
        }

        return true;
    }

    public ArrayList<SurveyRadioAnswer> getAnswers() {
        return answers;
    }
}
