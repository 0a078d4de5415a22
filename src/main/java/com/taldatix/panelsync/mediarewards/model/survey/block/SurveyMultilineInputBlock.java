/*
 * A block with one multiline text answer below the header; it adds one row only when that answer
 * exists.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyMultilineInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

public class SurveyMultilineInputBlock extends SurveyBlock {

    private SurveyMultilineInputAnswer answer;

    public SurveyMultilineInputBlock(SurveyBlockHeader header, SurveyMultilineInputAnswer answer) {
        super(header);
        this.answer = answer;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + (this.answer != null ? 1 : 0);
    }

    public boolean isBlockComplete() {
        // Complete only when the input is non-empty and its length is within the answer's min and
        // max, inclusive. For example, with a minimum of 10 and a maximum of 500, a 9-character
        // entry is incomplete.
        return this.answer.getInput() != null && !this.answer.getInput().isEmpty() && this.answer.getInput().length() >= this.answer.getMinLength() && this.answer.getInput().length() <= this.answer.getMaxLength();
    }

    public SurveyMultilineInputAnswer getAnswer() { return this.answer; }
}
