/*
 * Plays back one maintenance request voice recording that is held as a Base64 string. setRecording
 * stores the recording and its list position, inflates the player layout and wires the click
 * handlers. startPlaying decodes the audio into a temp file in the app's files directory, prepares
 * a MediaPlayer from it and refreshes an "m:ss/m:ss" label once per second while it plays.
 * stopPlaying releases the player and restores the play button, and detaching from the window also
 * deletes the temp file. deleteRecording asks for confirmation on new recordings before reporting
 * the index to the listener.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequestRecordingView extends LinearLayout {

    private static final String RECORDING_FILE_NAME = "RentCafeResidentMaintRecording";
    private static final String RECORDING_FILE_EXTENSION = ".m4a";

    private PlayerStateChangedListener mListener;

    /**
     * Empty until the first playback; startPlaying sets it, and both the next startPlaying and
     * onDetachedFromWindow delete the file it names.
     */
    private String mRecordingFilePath = "";

    private RequestRecording mRecording;
    private MediaPlayer mMediaPlayer;

    private ImageButton mPlayButton;
    private ImageButton mStopButton;

    private TextView mCurrentProgress;
    /**
     * The position given to setRecording, handed back unchanged in onPlayerDeletedRecording so the
     * owner can remove the matching item.
     */
    private int mRecordingIndex = 0;

    public RequestRecordingView(Context context) {
        super(context);
    }

    public RequestRecordingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RequestRecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run before playback or stopPlaying, because the buttons and progress label are only
     * assigned in setupPlayer.
     */
    public void setRecording(RequestRecording recording, int index) {
        mRecording = recording;
        mRecordingIndex = index;

        setupPlayer();
    }

    public void setPlayerListener(PlayerStateChangedListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // mStopButton stays null until setRecording has inflated the layout, so this check skips
        // stopPlaying for a view that was never set up.
        if (mStopButton != null) {
            stopPlaying();
        }
        if (mRecordingFilePath != null && mRecordingFilePath.length() > 0) {
            File file = new File(mRecordingFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    private void setupPlayer() {
        // Clears any previously inflated layout, so calling setRecording again on the same view
        // does not stack a second player.
        removeAllViews();

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_voice_player, this, true);

        mCurrentProgress = findViewById(R.id.lbl_list_item_request_recording_current_progress);
        mPlayButton = findViewById(R.id.btn_list_item_request_recording_play);
        mStopButton = findViewById(R.id.btn_list_item_request_recording_stop);

        // Tapping the view outside its buttons releases the player and resets the controls, the
        // same result as the stop button.
        setOnClickListener(v -> {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
            stopPlaying();
        });

        mPlayButton.setOnClickListener(v -> {
            startPlaying();
        });

        mStopButton.setOnClickListener(v -> {
            stopPlaying();
        });
    }

    private void startPlaying() {
        // Any earlier player is released first, so each view holds at most one MediaPlayer.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // A missing recording or an empty encoded string shows the general error instead of
        // playing.
        if (mRecording != null && mRecording.getEncodedRecordingString().length() > 0) {
            mPlayButton.setVisibility(View.GONE);
            mStopButton.setVisibility(View.VISIBLE);

            mCurrentProgress.setVisibility(View.VISIBLE);
            mCurrentProgress.setText("");

            File tempFile = null;
            FileOutputStream fileOutputStream = null;
            FileInputStream fileInputStream = null;

            try {
                // The recording is stored Base64 encoded, so it is decoded into a temp file for playback
                if (mRecordingFilePath != null && mRecordingFilePath.length() > 0) {
                    new File(mRecordingFilePath).delete();
                }
                // Removing the previous file first keeps at most one decoded file per view;
                // createTempFile puts a unique part between the prefix and ".m4a".
                tempFile = File.createTempFile(RECORDING_FILE_NAME, RECORDING_FILE_EXTENSION, getContext().getFilesDir());
                tempFile.deleteOnExit();

                mRecordingFilePath = tempFile.getAbsolutePath();

                fileOutputStream = new FileOutputStream(tempFile);
                fileOutputStream.write(Base64.decode(mRecording.getEncodedRecordingString(), Base64.DEFAULT));
                // Closing before reading ensures all decoded bytes are on disk; the second close
                // in the finally block has no effect on an already closed stream.
                fileOutputStream.close();

                fileInputStream = new FileInputStream(tempFile);

                mMediaPlayer = new MediaPlayer();
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // The player is handed the file descriptor, and the caller may close it once
                // setDataSource returns, which the finally block does.
                mMediaPlayer.setDataSource(fileInputStream.getFD());
                mMediaPlayer.setVolume(1.0f, 1.0f);
                mMediaPlayer.setLooping(false);
                // prepare is synchronous, so getDuration below returns the real length.
                mMediaPlayer.prepare();

                // Minutes, then the remaining seconds padded to two digits: 125000 ms gives 2
                // minutes and 125 - 120 = 5 seconds, so "2:05".
                String maxProgressString = String.format(Locale.US, "%d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getDuration()),
                        TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getDuration()) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getDuration()))
                );
                // The label starts at, for example, "0:00/2:05", and the first refresh comes one
                // second later.
                mCurrentProgress.setText(String.format("%s/%s", "0:00", maxProgressString));

                // This runs from a click, so the Handler is bound to the UI thread's looper and
                // the runnable may update the label.
                Handler handler = new Handler();
                Runnable updateProgress = new Runnable() {
                    @Override
                    public void run() {
                        // The runnable reschedules itself only while the player exists and is
                        // playing, so once stopPlaying nulls the player, the next tick ends the
                        // loop.
                        if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                            String currentProgressString = String.format(Locale.US, "%d:%02d",
                                    TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()),
                                    TimeUnit.MILLISECONDS.toSeconds(mMediaPlayer.getCurrentPosition()) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(mMediaPlayer.getCurrentPosition()))
                            );
                            mCurrentProgress.setText(String.format("%s/%s", currentProgressString,
                                    maxProgressString));

                            handler.postDelayed(this, 1000);
                        }
                    }
                };

                // At the end of playback the player is released and nulled here, so stopPlaying
                // only resets the buttons and label; removing the callbacks drops any pending
                // tick.
                mMediaPlayer.setOnCompletionListener(mp -> {
                    mp.stop();
                    mp.reset();
                    mp.release();
                    mMediaPlayer = null;
                    stopPlaying();
                    handler.removeCallbacks(updateProgress);
                });

                mMediaPlayer.start();
                handler.postDelayed(updateProgress, 1000);
            }
            catch (Exception ex) {
                // A failure in decoding, file I/O or prepare shows its message, is logged, and the
                // controls are reset.
                Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        .show();
                Common.logException(ex);
                stopPlaying();
            }
            finally {
                // Both streams are closed whether or not playback started; a failed close is only
                // logged.
                try {
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }

                    if (fileInputStream != null) {
                        fileInputStream.close();
                    }
                }
                catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }
        else {
            Common.showErrorMessage(getContext(), getContext().getString(R.string.err_msg_general));
        }
    }

    /**
     * With no player present this only resets the controls, so it can be called repeatedly.
     */
    public void stopPlaying() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        mStopButton.setVisibility(View.GONE);
        mPlayButton.setVisibility(View.VISIBLE);

        mCurrentProgress.setVisibility(View.GONE);
        mCurrentProgress.setText("");
    }

    /**
     * Playback stops first; only recordings whose isNew is true get the dialog, and the listener
     * hears of the deletion only when the user confirms.
     */
    public void deleteRecording() {
        stopPlaying();

        if (mRecording.isNew()) {
            // The cast requires the view's context to be an Activity.
            Common.createWarningDialog((Activity) getContext(), "",
                    getContext().getString(R.string.wo_recording_delete),
                    getContext().getString(android.R.string.ok),
                    getContext().getString(android.R.string.cancel),
                    (dialogInterface, i) -> {
                        if (mListener != null) {
                            mListener.onPlayerDeletedRecording(mRecordingIndex);
                        }
                    },
                    (dialogInterface, i) -> {
                        dialogInterface.dismiss();
                    });
        }
    }

    /**
     * Implemented by the owner of the view, which receives the index passed to setRecording when
     * the user confirms the deletion.
     */
    public interface PlayerStateChangedListener {
        void onPlayerDeletedRecording(int index);
    }
}
