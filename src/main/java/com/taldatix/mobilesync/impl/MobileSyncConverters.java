package com.taldatix.mobilesync.impl;

import com.taldatix.ext.BeatgridAudioFormat;
import com.taldatix.ext.BeatgridMapping;
import com.taldatix.ext.BeatgridMatch;
import com.taldatix.ext.TaldaTix;
import com.taldatix.mobilesync.MobileSyncMatch;
import com.taldatix.mobilesync.MobileSyncMedia;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class provides some generic procedures for converting Java-Native Beatgrid
 * objects into Java native ones
 */
final class MobileSyncConverters {

  /**
   * This method converts specified audio format to Java native format
   *
   * @param format format to be converted
   *
   * @return converted format
   */
  static MobileSyncAudioFormat convert(BeatgridAudioFormat format) {
    // Each value is narrowed to int, so anything beyond the int range is truncated.
    return new MobileSyncAudioFormat((int) format.getChannels(), (int) format.getSampleRate(),
            (int) format.getSampleSizeInBits(), format.isSigned(), format.isBigEndian());
  }

  /**
   * This method converts specified audio format to native Beatgrid format
   *
   * @param format format to be converted
   *
   * @return converted format
   */
  static BeatgridAudioFormat convert(MobileSyncAudioFormat format) {
    return new BeatgridAudioFormat(format.getChannels(), format.getSampleRate(),
            format.getSampleSizeInBits(), format.isSigned(), format.isBigEndian());
  }

  /**
   * This method converts native media into Java native format
   *
   * @param media media to be converted
   *
   * @return converted media
   */
  static MobileSyncMedia convert(TaldaTix media) {
    // Insertion order is kept; a repeated key keeps only its last value.
    Map<String, String> info = new LinkedHashMap<>();
    for (BeatgridMapping mapping : media.getInfo()) {
      info.put(mapping.getKey(), mapping.getValue());
    }
    // Duration is narrowed to int.
    return new MobileSyncMedia.Builder().setReference(media.getReference())
            .setInfo(info).setDuration((int) media.getDuration()).build();
  }

  /**
   * This method converts specified set of mappings into Beatgrid specific format
   *
   * @param info a map to be converted
   *
   * @return its equivalent as beatgrid mapping collection
   */
  static List<BeatgridMapping> convert(Map<String, String> info) {
    List<BeatgridMapping> result = new ArrayList<>();
    for (Map.Entry<String, String> entry : info.entrySet()) {
      // String.valueOf turns a null key or value into the text "null" rather than failing.
      result.add(new BeatgridMapping(String.valueOf(entry.getKey()), String.valueOf(entry.getValue())));
    }
    return result;
  }

  /**
   * This method converts Java-native media into Beatgrid format
   *
   * @param media media to be converted
   *
   * @return converted media
   */
  static TaldaTix convert(MobileSyncMedia media) {
    List<BeatgridMapping> info = convert(media.getInfo());
    // The entry count is passed next to the list and always matches its size.
    return new TaldaTix(media.getReference(), info.size(), info, media.getDuration());
  }

  /**
   * This method converts native match at specified index into Java native format
   *
   * @param index match index
   * @param count match count
   * @param match match to be converted
   *
   * @return converted match
   */
  static MobileSyncMatch convert(int index, int count, BeatgridMatch match) {
    // Zero-valued fields are left out, so a missing key means zero; a genuine zero cannot be told
    // apart from an unset value.
    LinkedHashMap<String, Object> extras = new LinkedHashMap<>();
    {
      float score = match.getScore();
      if (score != 0) {
        extras.put("score", score);
      }
    }
    {
      float relativeTempo = match.getRelativeTempo();
      if (relativeTempo != 0) {
        extras.put("relativeTempo", relativeTempo);
      }
    }
    {
      float relativePitch = match.getRelativePitch();
      if (relativePitch != 0) {
        extras.put("relativePitch", relativePitch);
      }
    }
    {
      long totalFingerprintCount = match.getTotalFingerprintCount();
      if (totalFingerprintCount != 0) {
        extras.put("totalFingerprintCount", totalFingerprintCount);
      }
    }
    {
      long matchFingerprintCount = match.getMatchFingerprintCount();
      if (matchFingerprintCount != 0) {
        extras.put("matchFingerprintCount", matchFingerprintCount);
      }
    }
    {
      long mediaFingerprintCount = match.getMediaFingerprintCount();
      if (mediaFingerprintCount != 0) {
        extras.put("mediaFingerprintCount", mediaFingerprintCount);
      }
    }
    // A null source media stays null; the matched media is always converted.
    TaldaTix liveMedia = match.getSourceMedia(), media = match.getMedia();
    return new MobileSyncMatch.Builder().setIndex(index).setCount(count)
            .setSourceMedia(liveMedia == null ? null : convert(liveMedia))
            .setMedia(convert(media))
            .setLiveFrame((int) match.getLiveFrame())
            .setFirstFrame((int) match.getFirstFrame())
            .setLastFrame((int) match.getLastFrame())
            .setFirstSampleFrame((int) match.getFirstSampleFrame())
            .setLastSampleFrame((int) match.getLastSampleFrame())
            .setExtras(extras).build();
  }

}
