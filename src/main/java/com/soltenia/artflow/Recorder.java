/*
 * Encodes frames drawn to an encoder input surface into an H.264 MP4 file on a dedicated thread,
 * then either offers the file to the editor or deletes it. The constructor picks an output size,
 * sets up the muxer and encoder, and starts a looper thread that owns both. Public calls wait on
 * the fence until that thread has created its handler, then only post messages to it. Each
 * frameAvailable drains the output that is ready into the muxer, using timestamps spaced for 16
 * fps. Stop or cancel drains to end of stream, releases the codec and muxer, and quits the thread,
 * after which it handles no more messages.
 */
package com.soltenia.artflow;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.Keep;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Timelapse video recorder.
 */

@Keep
public class Recorder {
  /**
   * Marker type; handle() casts the listener to Editor.TimelapseFinishedListener to reach the
   * editor when a recording is saved.
   */
  public interface OnRecordingFinishedListener { }

  /**
   * H.264/AVC; the platform encoder is looked up by this MIME type.
   */
  private final static String MIME_TYPE = "video/avc";
  /**
   * 4 * 1024 * 1024 = 4,194,304 bits per second.
   */
  private final static int BITRATE = 4 * 1024 * 1024;
  /**
   * Key frame spacing in seconds, which is how MediaFormat reads KEY_I_FRAME_INTERVAL.
   */
  private final static int IFRAME_INTERVAL = 5;
  /**
   * Each output dequeue waits up to 10 ms; the value is copied into the mutable timeout field.
   */
  private final static long DEFAULT_TIMEOUT_US = 10000L;
  /**
   * Playback rate written into the file: each encoded frame advances the timestamp by 1,000,000 /
   * 16 = 62,500 µs, whatever the capture rate.
   */
  private final static int FPS = 16;

  private final static int MSG_NEXT_FRAME = 1;
  private final static int MSG_STOP = 2;
  private static final int MSG_CANCEL = 3;

  /**
   * Maps an aspect ratio to a landscape output size. findBestSize scans in this order and keeps
   * the first match, so an earlier entry wins ties.
   */
  private static final AspectResolution ASPECT_RESOLUTION_MAP[] = {
    new AspectResolution(3, 2, 1200, 800),
    new AspectResolution(4, 3, 1280, 960),
    new AspectResolution(4, 3, 1024, 768),
    new AspectResolution(16, 10, 1280, 800),
    new AspectResolution(16, 9, 1280, 720)
  };

  private static final String TAG = "Recorder";

  private final Surface inputSurface;
  private final MediaCodec encoder;
  private final MediaMuxer muxer;
  private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
  /**
   * Guards handler and startFailed between the encoder thread and callers of startupFence.
   */
  private final Object fence = new Object();
  private final String videoFilePath;

  /**
   * Muxer track index, valid only after started is set.
   */
  private int track;
  /**
   * Count of non-EOS sample buffers written to the muxer. It drives the timestamps and the
   * duration, whether the muxer is stopped, and whether the save dialog appears.
   */
  private long frameCounter;
  /**
   * Extra microseconds added to every timestamp, accumulated by timeOffset.
   */
  private long timeOffsetUs;
  /**
   * Bound to the encoder thread's looper; it is null until that thread is running, which
   * startupFence waits for.
   */
  private Handler handler;
  /**
   * Set once the muxer track is added and the muxer is started on the first output format change.
   */
  private boolean started;
  private boolean startFailed;
  private long timeout = DEFAULT_TIMEOUT_US;
  private OnRecordingFinishedListener listener;
  /**
   * Taken from the encoder's output format, not from findBestSize, and reported in RecordingInfo.
   */
  private Size videoSize;

  /**
   * Creates the muxer, then the encoder, then the input surface. Each failure releases whatever
   * was already created before rethrowing. The encoder itself is only started later, on its own
   * thread.
   */
  public Recorder(final int width, final int height, String videoFilePath)
      throws IOException {
    final Size videoSize = findBestSize(width, height);
    this.videoFilePath = videoFilePath;
    muxer = new MediaMuxer(videoFilePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    try {
      encoder = MediaCodec.createEncoderByType(MIME_TYPE);
    } catch (IOException | RuntimeException e) {
      muxer.release();
      throw e;
    }

    try {
      final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoSize.width,
          videoSize.height);
      format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
          MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
      format.setInteger(MediaFormat.KEY_BIT_RATE, BITRATE);
      format.setInteger(MediaFormat.KEY_FRAME_RATE, FPS);
      format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

      encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
      inputSurface = encoder.createInputSurface();
    } catch (RuntimeException e) {
      encoder.release();
      muxer.release();
      throw e;
    }

    // The thread prepares a looper, starts the encoder and publishes the handler under the fence,
    // which wakes startupFence. Any throwable, including one from encoder.start, sets startFailed,
    // so waiting callers throw instead of blocking forever.
    new Thread("Timelapse encoder") {
      @Override
      public void run() {
        try {
          Looper.prepare();

          synchronized (fence) {
            encoder.start();
            // Created after Looper.prepare, so it delivers messages to this thread.
            handler = new Handler() {
              @Override
              public void handleMessage(final Message m) {
                handle(m);
              }
            };
            fence.notify();
          }

          Looper.loop();
        } catch (Throwable t) {
          Log.e(TAG, "Encoder thread failed", t);
          synchronized (fence) {
            startFailed = true;
            fence.notifyAll();
          }
        }
      }
    }.start();
  }

  /**
   * Returns a size from ASPECT_RESOLUTION_MAP, swapped to portrait when the inputs match a ratio
   * the other way round. Example: 1920x1080 gives 1920/16 = 1080/9 = 120, so 16:9 and 1280x720.
   * For 1080x1920 only the swapped test matches, which yields 720x1280.
   */
  private Size findBestSize(final int width, final int height) {
    // exact aspect ratio match, in either orientation
    for (final AspectResolution map : ASPECT_RESOLUTION_MAP) {
      // Uses exact float equality, so only dimensions that divide to the same quotient match.
      if ((float) width / map.ratio.width == (float) height / map.ratio.height) {
        return map.resolution;
      } else if ((float) height / map.ratio.width == (float) width / map.ratio.height) {
        return new Size(map.resolution.height, map.resolution.width);
      }
    }

    // otherwise the nearest aspect ratio, in either orientation
    float aspect = ((float)width) / height;
    // The nearest-ratio fallback uses strict less-than, so on equal deltas the earlier entry and
    // the landscape form are kept. Example: 1000x1000 (aspect 1.0) gives delta 0.5 for 3:2, then
    // 0.333 for 4:3, and ends at 1280x960.
    float delta = Float.MAX_VALUE;
    Size nearest = ASPECT_RESOLUTION_MAP[0].resolution;

    for (final AspectResolution map : ASPECT_RESOLUTION_MAP) {
      final float aspectDelta = Math.abs(map.aspectValue - aspect);
      if (aspectDelta < delta) {
        delta = aspectDelta;
        nearest = map.resolution;
      }
      // Comparing against the inverse catches portrait inputs; a win here stores the swapped size.
      final float inverseAspect = 1/ aspect;
      final float inverseDelta = Math.abs(map.aspectValue - inverseAspect);
      if (inverseDelta < delta) {
        delta = inverseDelta;
        nearest = new Size(map.resolution.height, map.resolution.width);
      }
    }

    return nearest;
  }

  /**
   * Runs on the encoder thread; process and release are reached only through here.
   */
  private void handle(Message m) {
    switch (m.what) {
      case MSG_STOP:
      case MSG_CANCEL: {
        try {
          // Drains to end of stream first. A failure is only logged, and release still runs so the
          // codec and muxer are freed.
          process(true);
        } catch (Throwable t) {
          Log.w(TAG, "Cannot finish recording", t);
        }
        try {
          release();
        } catch (Throwable ignored) { }

        // Only a stop with at least 3 written frames keeps the file and shows the save dialog. A
        // cancel, or a stop with 0 to 2 frames, deletes the file.
        if (MSG_CANCEL != m.what && frameCounter >= 3) {
          // save confirmation dialog requires at least 3 frames
          if (listener != null) {
            // RecordingInfo snapshots the frame count, duration and size after release. The cast
            // requires the listener to be an Editor.TimelapseFinishedListener, and with no
            // listener the file is kept but nothing is shown.
            final RecordingInfo info = new RecordingInfo(this);
            final Editor editor = ((Editor.TimelapseFinishedListener) listener).editor;
            // Dialogs are shown from the UI thread, not from this encoder thread.
            editor.runOnUiThread(() -> new SaveTimelapseDialogFragment.SaveTimelapseDialogBuilder(editor)
                .setTheme(R.style.AppAlertDialogTheme)
                .setPositiveTextRes(R.string.discard_changes_positive)
                .setNegativeTextRes(R.string.discard_changes_negative)
                .setCustomView(R.layout.fragment_timelapse_record_dialog)
                .setCancelable(false)
                .setDialogId(7)
                .setParcelable("arg_timelapse_recording_info", info)
                .show());
          }
        } else {
          new File(videoFilePath).delete();
        }

        // Ends Looper.loop so the encoder thread can exit; later messages to handler are not
        // processed.
        Looper.myLooper().quit();
        break;
      }
      case MSG_NEXT_FRAME: {
        try {
          // Any failure while draining a frame, including a premature end of stream, becomes a
          // stop, so the recording still closes through the branch above.
          process(false);
        } catch (Throwable ignored) {
          handler.sendEmptyMessage(MSG_STOP);
        }

        break;
      }
    }
  }

  /**
   * Pulls encoded output and writes it to the muxer. With eos false it returns as soon as the
   * encoder has nothing ready. With eos true it first signals end of input, then loops, waiting up
   * to timeout per poll, until the end-of-stream buffer has been handled.
   */
  private void process(boolean eos) throws EOFException {
    if (eos) {
      encoder.signalEndOfInputStream();
    }

    while (true) {
      final int status = encoder.dequeueOutputBuffer(bufferInfo, timeout);

      if (MediaCodec.INFO_TRY_AGAIN_LATER == status) {
        if (!eos) {
          return;
        }
      } else {
        // The first format change sets up the single muxer track. A second one throws, because
        // MediaMuxer cannot add a track after start.
        if (MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == status) {
          if (started) {
            throw new RuntimeException("Muxer already configured and started");
          }
          MediaFormat format = encoder.getOutputFormat();
          videoSize = new Size(format.getInteger(MediaFormat.KEY_WIDTH),
              format.getInteger(MediaFormat.KEY_HEIGHT));
          track = muxer.addTrack(format);
          muxer.start();
          started = true;
        } else if (status < 0) {
          Log.w(TAG, "Invalid encoder command " + status);
        } else {
          // Codec config buffers are not written; their data travels in the output format passed
          // to addTrack.
          if (0 == (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG)) {
            if (!started) {
              throw new RuntimeException("Data enqueued before start");
            }
            ByteBuffer data = encoder.getOutputBuffer(status);
            // Encoder timestamps are replaced by frame position. Frame 32 with no offset gets 32 *
            // 1,000,000 / 16 = 2,000,000 µs; an earlier timeOffset(500) makes it 2,500,000.
            bufferInfo.presentationTimeUs = frameCounter * 1000000 / FPS + timeOffsetUs;
            muxer.writeSampleData(track, data, bufferInfo);

            // The end-of-stream buffer is written but not counted as a frame.
            if (0 == (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
              frameCounter++;
            }
          }

          encoder.releaseOutputBuffer(status, false);

          // End of stream while draining a single frame is unexpected and is raised as
          // EOFException, which handle() turns into a stop.
          if (0 != (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM)) {
            if (!eos) {
              throw new EOFException("EOS reached prematurely");
            }

            return;
          }
        }
      }
    }
  }

  /**
   * The muxer is stopped only when frames were written, which requires that it was started. Both
   * encoder and muxer are released in any case.
   */
  private void release() {
    encoder.stop();
    if (frameCounter > 0) {
      muxer.stop();
    }
    encoder.release();
    muxer.release();
  }

  /**
   * Blocks the caller until the encoder thread has published handler, and throws if startup failed
   * or the wait is interrupted. Checking handler inside the lock covers a notify that arrives
   * before the wait begins.
   */
  private void startupFence() {
    synchronized (fence) {
      while (null == handler) {
        if (startFailed) {
          throw new RuntimeException("Cannot start encoder");
        }
        try {
          fence.wait();
        } catch (InterruptedException e) {
          throw new RuntimeException("Cannot start encoder", e);
        }
      }
    }
  }

  public void cancel() {
    startupFence();
    handler.sendEmptyMessage(MSG_CANCEL);
  }

  /**
   * Called for each captured frame. The frame itself goes through the input surface; this only
   * asks the encoder thread to drain output.
   */
  public void frameAvailable() {
    startupFence();
    handler.sendEmptyMessage(MSG_NEXT_FRAME);
  }

  public Surface getInputSurface() {
    return inputSurface;
  }

  public void setOnRecordingFinishedListener(final OnRecordingFinishedListener listener) {
    this.listener = listener;
  }

  public void stop() {
    startupFence();
    handler.sendEmptyMessage(MSG_STOP);
  }

  /**
   * Accumulates in microseconds: 250 ms adds 250,000 µs to every timestamp written afterwards and
   * to the reported duration.
   */
  public void timeOffset(final int timeMs) {
    timeOffsetUs += timeMs * 1000L;
  }

  /**
   * One map entry: the ratio as a width/height pair, its landscape output size, and the ratio as a
   * float for nearest matching (16:9 gives about 1.778).
   */
  public static final class AspectResolution {
    public final Size ratio;
    public final Size resolution;
    public final float aspectValue;

    public AspectResolution(final int ratioW, final int ratioH, final int resolutionW,
        final int resolutionH) {
      this.ratio = new Size(ratioW, ratioH);
      this.resolution = new Size(resolutionW, resolutionH);
      aspectValue = ((float) ratioW) / ratioH;
    }
  }

  /**
   * Snapshot of a finished recording, passed to the save dialog through its arguments. The parcel
   * read and write order must stay identical.
   */
  @Keep
  public static class RecordingInfo implements Parcelable {
    public File file;
    public long frames;
    public long durationUs;
    public Size size;

    private RecordingInfo(final Parcel source) {
      file = (File) source.readSerializable();
      frames = source.readLong();
      durationUs = source.readLong();
      size = source.readParcelable(getClass().getClassLoader());
    }

    private RecordingInfo(final Recorder recorder) {
      file = new File(recorder.videoFilePath);
      frames = recorder.frameCounter;
      // Equals the last frame's timestamp plus one frame: 48 frames with no offset give 48 *
      // 1,000,000 / 16 = 3,000,000 µs.
      durationUs = recorder.frameCounter * 1000000/ FPS + recorder.timeOffsetUs;
      size = recorder.videoSize;
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
      dest.writeSerializable(file);
      dest.writeLong(frames);
      dest.writeLong(durationUs);
      dest.writeParcelable(size, flags);
    }

    public static final Creator<RecordingInfo> CREATOR = new Creator<RecordingInfo>() {
      @Override
      public RecordingInfo createFromParcel(final Parcel source) {
        return new RecordingInfo(source);
      }

      @Override
      public RecordingInfo[] newArray(final int size) {
        return new RecordingInfo[size];
      }
    };
  }
}
