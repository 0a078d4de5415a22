/*
 * Models a survey question page made of a question with an optional image, a list of answer blocks
 * and a validation mode. isPageComplete first requires the scrolled-to-bottom flag, which callers
 * set through setScrolledToBottom, and then counts complete blocks against the validation mode.
 * getNextPage starts from the base class successor and replaces it when a checked check or radio
 * answer names a redirect page, so answers can branch the survey. Both methods read the blocks'
 * current answer state at call time, so changes to those blocks after construction affect both
 * results.
 */
package com.taldatix.panelsync.mediarewards.model.survey.page;

import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyCheckAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.answer.SurveyRadioAnswer;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyCheckBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.SurveyRadioBlock;
import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;
import com.taldatix.panelsync.mediarewards.model.survey.page.base.SurveyPage;

import java.util.ArrayList;

/**
 * Data model for a question page in a survey, which
 * is composed of several smaller elements defining
 * the fields of questions to show users, and the answer
 * types users can select from (checkboxes, radio buttons, etc.)
 */
public class SurveyQuestionPage extends SurveyPage {

    /**
     * Chooses how isPageComplete judges the blocks: NONE accepts any state,
     * AT_LEAST_ONE_BLOCK_COMPLETE needs one complete block, and ALL_BLOCKS_COMPLETE needs every
     * block complete.
     */
    public enum SurveyQuestionPageValidationType {
        NONE, AT_LEAST_ONE_BLOCK_COMPLETE, ALL_BLOCKS_COMPLETE
    }

    private SurveyQuestion question;
    private ArrayList<SurveyBlock> blocks;
    private SurveyQuestionPageValidationType validationType;

    /**
     * Set to false in the constructor; until setScrolledToBottom(true) is called, isPageComplete
     * returns false whatever the validation type.
     */
    private boolean scrolledToBottom;

    public SurveyQuestionPage(final int pageId, final SurveyPage nextPage, final SurveyQuestion question,
                              final ArrayList<SurveyBlock> blocks, final SurveyQuestionPageValidationType validationType) {
        super(pageId, nextPage);

        scrolledToBottom = false;

        this.question = question;
        this.blocks = blocks;
        this.validationType = validationType;
    }

    @Override
    public boolean isPageComplete() {
        if (!scrolledToBottom) {
            // Users must scroll to the bottom first.
            return false;
        }

        int numBlocks = 0;
        int numCompleteBlocks = 0;

        // A null block list leaves both counts at 0, so ALL_BLOCKS_COMPLETE passes (0 == 0) while
        // AT_LEAST_ONE_BLOCK_COMPLETE fails; an empty list behaves the same way.
        if (blocks != null) {
            numBlocks = blocks.size();

            for (SurveyBlock block : blocks) {
                if (block.isBlockComplete()) {
                    numCompleteBlocks++;
                }
            }
        }

        // Example: three blocks with two complete give numBlocks 3 and numCompleteBlocks 2, so
        // ALL_BLOCKS_COMPLETE yields false and AT_LEAST_ONE_BLOCK_COMPLETE yields true. A null
        // validationType matches no branch and yields false.
        return validationType == SurveyQuestionPageValidationType.NONE ||
                (validationType == SurveyQuestionPageValidationType.ALL_BLOCKS_COMPLETE &&
                        numBlocks == numCompleteBlocks) ||
                (validationType == SurveyQuestionPageValidationType.AT_LEAST_ONE_BLOCK_COMPLETE &&
                        numCompleteBlocks > 0);
    }

    /**
     * Gets the next page in the survey.
     *
     * A checked answer of a check or radio block that redirects
     * to another page overrides the default next page.
     *
     * @return The next page of the survey, based on the current
     * page's answer state.
     */
    @Override
    public SurveyPage getNextPage() {
        // Each block holding a checked redirecting answer overwrites this value, so when several
        // blocks redirect, the last such block in list order decides the page.
        SurveyPage desiredNextPage = nextPage;
        if (blocks != null) {

            for (SurveyBlock block : blocks) {

                if (block instanceof SurveyCheckBlock) {
                    SurveyCheckBlock checkBlock = (SurveyCheckBlock) block;
                    if (checkBlock.getAnswers() != null) {
                        for (SurveyCheckAnswer answer : checkBlock.getAnswers()) {
                            if (answer.isChecked() && answer.getRedirectToPage() != null) {
                                desiredNextPage = answer.getRedirectToPage();
                                // Leaves only this block's answer loop: the first checked
                                // redirecting answer in the block is used, and later blocks are
                                // still examined.
                                break;
                            }
                        }
                    }
                    continue;
                }

                if (block instanceof SurveyRadioBlock) {
                    SurveyRadioBlock radioBlock = (SurveyRadioBlock) block;
                    if (radioBlock.getAnswers() != null) {
                        for (SurveyRadioAnswer answer : radioBlock.getAnswers()) {
                            if (answer.isChecked() && answer.getRedirectToPage() != null) {
                                desiredNextPage = answer.getRedirectToPage();
                                break;
                            }
                        }
                    }
                }

            }

        }
        return desiredNextPage;
    }

    public SurveyQuestion getQuestion() {
        return question;
    }

    public ArrayList<SurveyBlock> getBlocks() {
        return blocks;
    }

    public SurveyQuestionPageValidationType getValidationType() {
        return validationType;
    }

    public boolean isScrolledToBottom() {
        return scrolledToBottom;
    }

    public void setScrolledToBottom(boolean scrolledToBottom) {
        this.scrolledToBottom = scrolledToBottom;
    }

    /**
     * Holds the question's title, subtitle and optional image; none of these fields are checked
     * for null here.
     */
    public static class SurveyQuestion {

        private String title;
        private String subtitle;
        private SurveyQuestionImage image;

        public SurveyQuestion(String title, String subtitle, SurveyQuestionImage image) {
            this.title = title;
            this.subtitle = subtitle;
            this.image = image;
        }

        public String getTitle() {
            return title;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public SurveyQuestionImage getImage() {
            return image;
        }

        public static class SurveyQuestionImage {

            private String url;
            private int width;
            private int height;

            public SurveyQuestionImage(String url, int width, int height) {
                this.url = url;
                this.width = width;
                this.height = height;
            }

            public String getUrl() {
                return url;
            }

            public int getWidth() {
                return width;
            }

            public int getHeight() {
                return height;
            }
        }

    }

}
