package com.taldatix.panelsync.mediarewards.model.survey.block.base;

/**
 * Base for the blocks on a question page. Subclasses decide completeness, and the header may be
 * null.
 */
public abstract class SurveyBlock {

    protected SurveyBlockHeader header;

    public SurveyBlock(SurveyBlockHeader header) {
        this.header = header;
    }

    /**
     * Returns the number of rows needed for this block's header.
     *
     * @return 1 if the header has a title or an image, otherwise 0.
     */
    public int getNumberOfRows() {
        // A null header, or one with neither title nor image, takes no row.
        if (header != null && (header.title != null || header.imageUrl != null)) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns whether the block is complete.
     *
     * @return Whether the block is considered "complete".
     */
    public abstract boolean isBlockComplete();

    public SurveyBlockHeader getHeader() {
        return header;
    }

    public static class SurveyBlockHeader {
        private String title;
        private String imageUrl;

        public SurveyBlockHeader(String title, String imageUrl) {
            this.title = title;
            this.imageUrl = imageUrl;
        }

        public String getTitle() {
            return title;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

}
