/*
 * A block of text-field answers, at least minEntered of which must hold valid input.
 * getNumberOfRows gives one row per answer after the header rows.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyInputAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class SurveyInputBlock extends SurveyBlock {

    private ArrayList<SurveyInputAnswer> answers;

    private int minEntered;

    public SurveyInputBlock(SurveyBlockHeader header, ArrayList<SurveyInputAnswer> answers, int minEntered) {
        super(header);
        this.answers = answers;
        this.minEntered = minEntered;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + (this.answers != null ? this.answers.size() : 0);
    }

    @Override
    public boolean isBlockComplete() {
        // Invalid entries are skipped rather than failing the block. With minEntered 1 and two
        // fields, one valid entry is enough even if the other is too short, and a minEntered of 0
        // makes the block always complete.
        int enteredCount = 0;

        for (SurveyInputAnswer answer : this.answers) {
            // An entry is skipped when it is null or empty, shorter than minLength, longer than
            // maxLength, or fails a non-empty regex. Because && binds tighter than ||, the three
            // regex conditions form one alternative.
            if (answer.getInput() == null ||
                    answer.getInput().isEmpty() ||
                    answer.getInput().length() < answer.getMinLength() ||
                    answer.getInput().length() > answer.getMaxLength() ||
                    answer.getRegex() != null && !answer.getRegex().isEmpty() && !Pattern.matches(answer.getRegex(), answer.getInput())) {
                continue;
            }

            enteredCount++;
        }

        if (enteredCount < this.minEntered) {
            return false;
        }

        return true;
    }

    public ArrayList<SurveyInputAnswer> getAnswers() {
        return answers;
    }

    public int getMinEntered() {
        return minEntered;
    }
}
