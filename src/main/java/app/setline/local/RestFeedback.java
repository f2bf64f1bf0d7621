/*
 * Plays the end-of-rest cue: a synthesized two-tone chime through a static AudioTrack, a short
 * vibration, or both, each chosen by its flag. Runtime failures in either part are swallowed, so
 * the other part still runs and the caller never sees them.
 */
package app.setline.local;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;

final class RestFeedback {
  private static final int SAMPLE_RATE = 24_000;
  private static final int DURATION_MS = 120;

  static void play(Context context, boolean sound, boolean vibration) {
    if (sound) {
      AudioTrack track = null;
      try {
        // The static buffer holds exactly the chime: 2880 samples × 2 bytes = 5760 bytes.
        short[] samples = chime();
        track =
            new AudioTrack.Builder()
                .setAudioAttributes(
                    new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .setAudioFormat(
                    new AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                .setTransferMode(AudioTrack.MODE_STATIC)
                .setBufferSizeInBytes(samples.length * Short.BYTES)
                .build();
        // Playback starts only if the whole clip was written; a partial write is released instead.
        if (track.getState() == AudioTrack.STATE_INITIALIZED
            && track.write(samples, 0, samples.length) == samples.length) {
          track.play();
          AudioTrack playingTrack = track;
          // Release is deferred 200 ms on the main looper, longer than the 120 ms clip, so the
          // track is not freed mid-playback.
          new Handler(Looper.getMainLooper()).postDelayed(playingTrack::release, 200);
          // Clearing the local stops the catch block from releasing a track that is already
          // scheduled for release.
          track = null;
        } else {
          track.release();
          track = null;
        }
      } catch (RuntimeException ignored) {
        if (track != null) track.release();
      }
    }
    if (vibration) {
      try {
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        if (vibrator != null && vibrator.hasVibrator()) {
          vibrator.vibrate(
              VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE),
              new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
      } catch (RuntimeException ignored) {
        // Haptics are optional feedback.
      }
    }
  }

  static short[] chime() {
    // 24000 × 120 / 1000 = 2880 samples.
    int samples = SAMPLE_RATE * DURATION_MS / 1000;
    short[] data = new short[samples];
    double firstFrequency = 880.0 * 2.0 * Math.PI;
    double secondFrequency = 1320.0 * 2.0 * Math.PI;
    for (int i = 0; i < samples; i++) {
      double t = (double) i / SAMPLE_RATE;
      // A linear attack over 8 ms (192 samples) is multiplied by a squared decay that reaches zero
      // at the last sample.
      double envelope = Math.min(1.0, i / (SAMPLE_RATE * 0.008)) * Math.pow(1.0 - (double) i / samples, 2);
      double wave = Math.sin(firstFrequency * t) + 0.3 * Math.sin(secondFrequency * t);
      // The wave stays below 1.3, so every sample stays under about 0.286 × 32767 ≈ 9371 and the
      // short cast cannot overflow.
      data[i] = (short) (envelope * (Short.MAX_VALUE * 0.22) * wave);
    }
    return data;
  }
}
