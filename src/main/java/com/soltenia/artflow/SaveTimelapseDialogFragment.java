/*
 * Save dialog for a finished timelapse. It plays the recorded file as a looping preview and shows
 * the size, frame count and length taken from the RecordingInfo that Recorder puts in the
 * arguments. Playback starts on each onStart, and the player is released together with the view.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.soltenia.artflow.widget.TextureVideoView;
import com.soltenia.util.AlertDialogFragment;

public class SaveTimelapseDialogFragment extends AlertDialogFragment {
  public TextureVideoView videoView;

  @Override
  public final void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The argument key must match the one Recorder sets with setParcelable.
    final Recorder.RecordingInfo info = getArguments()
        .getParcelable("arg_timelapse_recording_info");
    videoView = customView.findViewById(R.id.video_view);
    videoView.setOnPreparedListener(new LoopOnPreparedListener());
    videoView.setVideoPath(info.file.getAbsolutePath());
    final String resolution = String.format("%dx%d", info.size.width, info.size.height);
    ((TextView) customView.findViewById(R.id.timelapse_size)).setText(resolution);
    final String frameCountString = String.format("%d", info.frames);
    ((TextView) customView.findViewById(R.id.timelapse_frames)).setText(frameCountString);
    // Shows whole seconds, truncated, as mm:ss: 75,500,000 µs gives 75 s and "01:15". Minutes are
    // not capped at 59.
    final long length = info.durationUs / 1000000;
    final String lengthString = String.format("%02d:%02d", length / 60, length % 60);
    ((TextView) customView.findViewById(R.id.timelapse_length)).setText(lengthString);
  }

  @Override
  public final void onDestroyView() {
    super.onDestroyView();
    videoView.releaseMediaPlayer();
  }

  @Override
  public final void onStart() {
    super.onStart();
    videoView.start();
  }

  public static final class SaveTimelapseDialogBuilder
      extends AlertDialogFragment.Builder<SaveTimelapseDialogBuilder> {

    public SaveTimelapseDialogBuilder(final Activity activity) {
      super(activity);
    }
  }
}
