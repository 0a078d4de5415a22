package com.taldatix.mobilesync.impl;

import com.taldatix.mobilesync.MobileSyncMatch;
import com.taldatix.mobilesync.MobileSyncMedia;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This class provides a Java-native implementation of match
 */
public final class MobileSyncMatchImpl implements MobileSyncMatch {
  private final int index;
  private final int count;
  private final MobileSyncMedia sourceMedia;
  private final MobileSyncMedia media;
  private final int liveFrame;
  private final int firstFrame;
  private final int lastFrame;
  private final int firstSampleFrame;
  private final int lastSampleFrame;
  private final Map<String, ?> extras;

  /**
   * Main constructor
   *
   * @param index           index of match
   * @param count           total number of matches
   * @param sourceMedia     the source media
   * @param media           the referenced media
   * @param liveFrame       the live frame
   * @param firstFrame      the start of the match in frames
   * @param lastFrame       the end of the match in frames
   * @param firstSampleFrame  The start of the match in sample frames
   * @param lastSampleFrame   The end of the match in sample frames
   * @param extras          additional match values, may be null
   */
  public MobileSyncMatchImpl(int index, int count,
                             MobileSyncMedia sourceMedia, MobileSyncMedia media,
                             int liveFrame, int firstFrame, int lastFrame,
                             int firstSampleFrame, int lastSampleFrame, Map<String, ?> extras) {
    this.index = index;
    this.count = count;
    // A missing media becomes an empty built media rather than null.
    this.sourceMedia = sourceMedia == null ? new MobileSyncMedia.Builder().build() : sourceMedia;
    this.media = media == null ? new MobileSyncMedia.Builder().build() : media;
    this.liveFrame = liveFrame;
    this.firstFrame = firstFrame;
    this.lastFrame = lastFrame;
    this.firstSampleFrame = firstSampleFrame;
    this.lastSampleFrame = lastSampleFrame;
    // The extras are copied and made read-only, so changes to the caller's map are not seen; a
    // null map becomes an empty one.
    this.extras = extras == null
                  ? Collections.emptyMap()
                  : Collections.unmodifiableMap(new LinkedHashMap<>(extras));
  }

  @Override
  public int getIndex() {
    return this.index;
  }

  @Override
  public int getCount() {
    return this.count;
  }

  @Override
  public MobileSyncMedia getSourceMedia() {
    return this.sourceMedia;
  }

  @Override
  public MobileSyncMedia getMedia() {
    return this.media;
  }

  @Override
  public int getLiveFrame() {
    return this.liveFrame;
  }

  @Override
  public int getFirstFrame() {
    return this.firstFrame;
  }

  @Override
  public int getLastFrame() {
    return this.lastFrame;
  }

  @Override
  public int getFirstSampleFrame() {
    return this.firstSampleFrame;
  }

  @Override
  public int getLastSampleFrame() {
    return this.lastSampleFrame;
  }

  @Override
  public Map<String, ?> getExtras() {
    return this.extras;
  }

}
