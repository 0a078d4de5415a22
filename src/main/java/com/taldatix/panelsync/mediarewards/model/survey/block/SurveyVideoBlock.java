/*
 * A block holding one video with its preview image, size and playback flags, shown as a single row
 * after the header. The flags are fixed at construction. The played flag is the only mutable
 * state; it is set from outside through setPlayed, and isBlockComplete reads it when
 * waitUntilCompletion is on.
 */
package com.taldatix.panelsync.mediarewards.model.survey.block;

import com.taldatix.panelsync.mediarewards.model.survey.block.base.SurveyBlock;

public class SurveyVideoBlock extends SurveyBlock {

    private String videoUrl;
    private String previewImageUrl;

    private int width;
    private int height;

    private boolean autoPlay;

    private boolean waitUntilCompletion;

    private boolean autoContinueOnCompletion;

    private boolean showControls;

    /**
     * Stays false until setPlayed(true) is called, and matters only when waitUntilCompletion is
     * true.
     */
    private boolean played;

    public SurveyVideoBlock(SurveyBlockHeader header, String videoUrl, String previewImageUrl, int width, int height, boolean autoPlay, boolean waitUntilCompletion, boolean autoContinueOnCompletion, boolean showControls) {
        super(header);
        this.videoUrl = videoUrl;
        this.previewImageUrl = previewImageUrl;
        this.width = width;
        this.height = height;
        this.autoPlay = autoPlay;
        this.waitUntilCompletion = waitUntilCompletion;
        this.autoContinueOnCompletion = autoContinueOnCompletion;
        this.showControls = showControls;
    }

    @Override
    public int getNumberOfRows() {
        return super.getNumberOfRows() + 1;
    }

    @Override
    public boolean isBlockComplete() {
        // Without waitUntilCompletion, the block counts as complete whether or not the video was
        // played. With it, completion follows the played flag exactly, so setPlayed(false) makes
        // the block incomplete again.
        if (this.waitUntilCompletion) {
            return this.played;
        }

        return true;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getPreviewImageUrl() {
        return previewImageUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    public boolean isWaitUntilCompletion() {
        return waitUntilCompletion;
    }

    public boolean isAutoContinueOnCompletion() {
        return autoContinueOnCompletion;
    }

    public boolean isShowControls() {
        return showControls;
    }

    public boolean isPlayed() {
        return played;
    }

    public void setPlayed(boolean played) {
        this.played = played;
    }
}
