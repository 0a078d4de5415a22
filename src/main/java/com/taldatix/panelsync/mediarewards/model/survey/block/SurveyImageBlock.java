/*
 * A block showing one image at a given width and height below the header. It adds a single row to
 * the header rows and is always complete, since there is nothing to answer.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

public class SurveyImageBlock extends SurveyBlock {

    private String imageUrl;

    private int width;
    private int height;

    public SurveyImageBlock(SurveyBlockHeader header, String imageUrl, int width, int height) {
        super(header);
        this.imageUrl = imageUrl;

        this.width = width;
        this.height = height;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + 1;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public boolean isBlockComplete() {
        return true;
    }
}
