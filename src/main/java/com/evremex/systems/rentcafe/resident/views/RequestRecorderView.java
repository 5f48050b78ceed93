/*
 * Records a short voice message from the microphone into a temporary MPEG-4/AAC file, plays it
 * back on request, and hands it to a listener as a Base64 string once the recorder has closed the
 * file. The record, play and stop buttons drive startRecording, playRecording and stopRecording.
 * These share the recorder, the player, the file path and a one-second tick counter, and each
 * first releases whatever recorder or player is still open. A FileObserver set up in
 * startRecording notices the file being closed, encodes and deletes it on its own thread, and
 * posts the result to the main thread. Detaching the view stops everything and removes the
 * temporary file.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.FileObserver;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.RequestRecording;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class RequestRecorderView extends LinearLayout {
    private static final String RECORDING_FILE_NAME = "RentCafeResidentRequestRecording";
    private static final String RECORDING_FILE_EXTENSION = ".m4a";

    /**
     * Host callbacks: a record click asks hasAudioPermission and canAddNewRecording before
     * starting, and onRecorderSavedRecording is run through a main-looper Handler.
     */
    public interface RequestRecorderListener {
        void onRecorderStartedRecording();
        void onRecorderSavedRecording(RequestRecording recording);
        boolean canAddNewRecording();
        boolean hasAudioPermission();
        void requestAudioPermission();
    }

    private final Context mContext;

    private ImageButton mRecordButton;
    private ImageButton mPlayButton;
    private ImageButton mStopButton;
    private TextView mCurrentProgress;

    private MediaRecorder mMediaRecorder;
    private MediaPlayer mMediaPlayer;
    /**
     * Empty until the first recording starts; onDetachedFromWindow skips deletion while it is
     * empty.
     */
    private String mRecordingFilePath = "";
    private RequestRecorderListener mListener;
    private FileObserver mRecordingObserver;

    /**
     * Elapsed recording time in milliseconds, counted by one-second ticks rather than read from
     * the recorder; it stays 0 until the first tick, and both the save path and playback require
     * it to be positive.
     */
    private int mRecordingLength;
    private Handler mMediaRecorderProgressHandler;
    private Runnable mMediaRecorderProgressRunnable;
    /**
     * Cap label derived from the 120000 ms limit: toMinutes gives 2, toSeconds gives 120, and
     * subtracting 2 minutes as 120 seconds leaves 0, so the text is "2:00".
     */
    private final String mMaxProgress = String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) (2 * 60 * 1000)),
            TimeUnit.MILLISECONDS.toSeconds((long) (2 * 60 * 1000)) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) (2 * 60 * 1000))));

    public RequestRecorderView(Context context) {
        super(context);
        mContext = context;

        // Each constructor builds the child views at once, so the buttons exist before any
        // listener is attached.
        setupRecorder();
    }

    public RequestRecorderView(Context context, AttributeSet attrset)
    {
        super(context, attrset);
        mContext = context;

        setupRecorder();
    }

    public RequestRecorderView(Context context, AttributeSet attrset, int defStyle)
    {
        super(context, attrset, defStyle);
        mContext = context;

        setupRecorder();
    }

    public void setRequestRecorderListener(RequestRecorderListener listener) {
        mListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Releases the recorder and player and cancels the progress ticks before the view goes
        // away.
        stopRecording();

        if (mRecordingObserver != null) {
            // Ends the close watch so the observer stops reacting to this path once the view is
            // detached.
            mRecordingObserver.stopWatching();
            mRecordingObserver = null;
        }

        if (mRecordingFilePath != null && mRecordingFilePath.length() > 0) {
            File file = new File(mRecordingFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public void setupRecorder() {
        // Clearing children first lets setupRecorder run again without inflating a second copy of
        // the layout.
        this.removeAllViews();

        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.view_voice_recorder, this, true);

        mRecordingLength = 0;

        mCurrentProgress = findViewById(R.id.lbl_list_item_request_recorder_current_progress);

        mRecordButton = findViewById(R.id.btn_list_item_request_recorder_record);
        mPlayButton = findViewById(R.id.btn_list_item_request_recorder_play);
        mStopButton = findViewById(R.id.btn_list_item_request_recorder_stop);

        // The click handler calls the listener without a null check, so setRequestRecorderListener
        // must run before the user can tap record. Without permission it only asks for it; with
        // permission, canAddNewRecording can veto a new take.
        mRecordButton.setOnClickListener(v -> {
            if (mListener.hasAudioPermission()){
                if (mListener.canAddNewRecording()) {
                    startRecording();
                }
            } else {
                mListener.requestAudioPermission();
            }
        });

        mPlayButton.setOnClickListener(v -> playRecording());

        mStopButton.setOnClickListener(v -> stopRecording());
    }

    public void startRecording() {
        if (mListener != null) {
            if (!mListener.hasAudioPermission()) {
                mListener.requestAudioPermission();
                return;
            }
        }

        // Any recorder or player still open is released here, so the view holds at most one of
        // each.
        if (mMediaRecorder != null) {
            mMediaRecorder.stop();
            mMediaRecorder.reset();
            mMediaRecorder.release();

            mMediaRecorder = null;
        }

        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }

            mMediaPlayer.reset();
            mMediaPlayer.release();

            mMediaPlayer = null;
        }

        // Restarting the counter means the saved or played length covers only this take.
        mRecordingLength = 0;

        // While recording, only the stop button and the progress label are shown.
        mRecordButton.setVisibility(GONE);
        mPlayButton.setVisibility(GONE);
        mStopButton.setVisibility(VISIBLE);

        mCurrentProgress.setVisibility(VISIBLE);
        mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));

        if (mListener != null) {
            mListener.onRecorderStartedRecording();
        }

        try {
            // Each take gets a new, uniquely named file in the app's private files directory, so
            // the path changes on every call.
            final File f = File.createTempFile(RECORDING_FILE_NAME, RECORDING_FILE_EXTENSION, getContext().getFilesDir());
            f.deleteOnExit();
            mRecordingFilePath = f.getAbsolutePath();

            // Once the recorder closes the file, encode it and hand it to the listener
            if (mRecordingObserver != null) {
                mRecordingObserver.stopWatching();
            }
            // CLOSE_WRITE fires when a writer closes the file, which happens when the recorder
            // stops. The callback runs on the FileObserver's own thread, which is why the listener
            // call below goes through a main-looper Handler.
            mRecordingObserver = new FileObserver(mRecordingFilePath, FileObserver.CLOSE_WRITE) {
                @Override
                public void onEvent(int event, String path) {
                    // The path field is read when the event arrives, not when this observer was
                    // built.
                    File f1 = new File(mRecordingFilePath);

                    if (f1.exists()) {
                        // A take stopped before the first one-second tick leaves the length at 0,
                        // so nothing is delivered and the file is kept.
                        if (mRecordingLength > 0) {
                            FileInputStream inputStream = null;
                            try {
                                inputStream = new FileInputStream(f1);
                                ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                                int nRead;
                                byte[] data = new byte[1024];
                                // The whole file is copied into memory in 1 KB chunks before
                                // encoding, so memory use grows with the recording size.
                                while ((nRead = inputStream.read(data)) != -1) {
                                    buffer.write(data, 0, nRead);
                                }

                                RequestRecording recording = new RequestRecording();
                                recording.setIsNew(true);
                                // With Base64.DEFAULT the encoded text contains line breaks.
                                recording.setEncodedRecordingString(Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT));

                                // After this deletion, playRecording finds no file and plays
                                // nothing.
                                f1.delete();

                                // Zeroed so any later close event for this path fails the length
                                // check above.
                                mRecordingLength = 0;

                                // The listener is a UI callback, so it is posted to the main
                                // looper rather than run on the observer's thread.
                                Handler handlerMain = new Handler(mContext.getMainLooper());
                                handlerMain.post(() -> {
                                    if (mListener != null) {
                                        mListener.onRecorderSavedRecording(recording);
                                    }
                                });
                            } catch (Exception e) {
                                // Read or encode failures are only logged, and the listener gets
                                // no callback for this take.
                                Common.logException(e);
                            } finally {
                                try {
                                    if (inputStream != null) {
                                        inputStream.close();
                                    }
                                } catch (Exception e) {
                                    Common.logException(e);
                                }
                            }
                        }
                    }
                }
            };
            // Watching starts before the recorder opens the file, so the close at stop is seen.
            mRecordingObserver.startWatching(); //START OBSERVING

            mMediaRecorder = new MediaRecorder();
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mMediaRecorder.setOutputFile(mRecordingFilePath);

            // Caps a take at two minutes, the same limit that the tick counter and mMaxProgress
            // use.
            mMediaRecorder.setMaxDuration(2 * 60 * 1000);

            mMediaRecorder.prepare();

            try {
                // A start failure is printed and rethrown, so the outer catch restores the idle
                // UI.
                mMediaRecorder.start();
            } catch (Exception ex) {
                ex.printStackTrace();
                throw ex;
            }

            mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));

            mMediaRecorderProgressHandler = new Handler();
            // Adds 1000 ms per tick and reschedules itself until 120000 ms. For example, at 75000
            // ms minutes is 1 and seconds are 75 − 60 = 15, so the label reads "1:15/2:00".
            mMediaRecorderProgressRunnable = () -> {
                if (mRecordingLength < 2 * 60 * 1000) {
                    mRecordingLength += 1000;

                    mCurrentProgress.setText(String.format("%s/%s", String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) mRecordingLength),
                            TimeUnit.MILLISECONDS.toSeconds((long) mRecordingLength) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mRecordingLength))), mMaxProgress));

                    mMediaRecorderProgressHandler.postDelayed(mMediaRecorderProgressRunnable, 1000);
                }
            };

            // The first tick comes a full second after start, so the counter stays 0 for any
            // shorter take.
            mMediaRecorderProgressHandler.postDelayed(mMediaRecorderProgressRunnable, 1000);
        } catch (Exception ex) {
            // On any setup failure the recorder is released, the view shows only the record
            // button, and the error message appears as a toast.
            if (mMediaRecorder != null) {
                mMediaRecorder.release();
                mMediaRecorder = null;
            }
            mRecordButton.setVisibility(VISIBLE);
            mPlayButton.setVisibility(GONE);
            mStopButton.setVisibility(GONE);
            mCurrentProgress.setVisibility(GONE);

            Toast.makeText(getContext(), ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
            Common.logException(ex);
        }
    }

    /**
     * Ends whichever of recording or playback is active and leaves only the play button visible.
     * MediaRecorder.stop throws a RuntimeException when no audio data was captured, so each
     * teardown error is caught and only reported.
     */
    public void stopRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (RuntimeException rte) {
                rte.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            } finally {
                try {
                    // Cleared in finally so the next call does not try to stop or release the same
                    // instance again.
                    mMediaRecorder = null;
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        // Stopping during playback also ends the position updates, because that runnable
        // reschedules itself only while mMediaPlayer is non-null.
        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            } finally {
                try {
                    mMediaPlayer = null;
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        mRecordButton.setVisibility(GONE);
        mPlayButton.setVisibility(VISIBLE);
        mStopButton.setVisibility(GONE);

        mCurrentProgress.setVisibility(GONE);
        mCurrentProgress.setText(String.format("%s/%s", "0:00", mMaxProgress));

        // Cancels the recording ticks, so mRecordingLength freezes at the last counted second.
        if (mMediaRecorderProgressHandler != null && mMediaRecorderProgressRunnable != null) {
            mMediaRecorderProgressHandler.removeCallbacks(mMediaRecorderProgressRunnable);
        }
    }

    /**
     * Releases any open recorder or player, then plays the current file from the start if it still
     * exists and at least one tick was counted.
     */
    private void playRecording() {
        if (mMediaRecorder != null) {
            try {
                mMediaRecorder.stop();
                mMediaRecorder.reset();
                mMediaRecorder.release();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            } finally {
                try {
                    mMediaRecorder = null;
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        if (mMediaPlayer != null) {
            try {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }

                mMediaPlayer.reset();
                mMediaPlayer.release();
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
            } catch (Exception ex) {
                Common.logException(ex);
            } finally {
                try {
                    mMediaPlayer = null;
                } catch (Exception ex) {
                    Common.logException(ex);
                }
            }
        }

        // The file is gone once the observer has encoded it, and the length is 0 for a take under
        // a second; in either case nothing plays and the buttons are left as they were.
        File f1 = new File(mRecordingFilePath);
        if (f1.exists()) {
            if (mRecordingLength > 0) {
                mRecordButton.setVisibility(GONE);
                mPlayButton.setVisibility(GONE);
                mStopButton.setVisibility(VISIBLE);
                mCurrentProgress.setText(String.format("%s/%s", "0:00", String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) 2 * 60 * 1000),
                        TimeUnit.MILLISECONDS.toSeconds((long) 2 * 60 * 1000) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) 2 * 60 * 1000)))));
                mCurrentProgress.setVisibility(VISIBLE);

                FileInputStream inputStream = null;
                try {
                    // The player reads through this stream's file descriptor. Closing the stream
                    // in finally after prepare is allowed, because the player keeps its own
                    // reference to the descriptor once setDataSource returns.
                    inputStream = new FileInputStream(mRecordingFilePath);
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mMediaPlayer.setDataSource(inputStream.getFD());
                    mMediaPlayer.setVolume(1, 1);
                    mMediaPlayer.setLooping(false);
                    mMediaPlayer.prepare();

                    final Handler handler = new Handler();
                    // Refreshes the label each second with the playback position against the fixed
                    // 2:00 cap; at 61000 ms it shows "1:01/2:00".
                    final Runnable updateSongTime = new Runnable() {
                        public void run() {
                            if (mMediaPlayer != null) {
                                mCurrentProgress.setText(String.format("%s/%s", String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) mMediaPlayer.getCurrentPosition()),
                                        TimeUnit.MILLISECONDS.toSeconds((long) mMediaPlayer.getCurrentPosition()) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) mMediaPlayer.getCurrentPosition()))), String.format(Locale.US, "%d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) 2 * 60 * 1000),
                                        TimeUnit.MILLISECONDS.toSeconds((long) 2 * 60 * 1000) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) 2 * 60 * 1000)))));
                                handler.postDelayed(this, 1000);
                            }
                        }
                    };

                    // At the end of playback the player is released and cleared before
                    // stopRecording runs, so stopRecording only resets the buttons, the label and
                    // the recording ticks.
                    mMediaPlayer.setOnCompletionListener(mediaPlayer1 -> {
                        mediaPlayer1.stop();
                        mediaPlayer1.reset();
                        mediaPlayer1.release();

                        mMediaPlayer = null;

                        stopRecording();

                        handler.removeCallbacks(updateSongTime);
                    });

                    mMediaPlayer.start();

                    handler.postDelayed(updateSongTime, 1000);
                } catch (Exception e) {
                    // Errors while opening, preparing or starting playback are shown as a toast
                    // and logged.
                    Toast.makeText(getContext(), e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    Common.logException(e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (Exception e) {
                        Common.logException(e);
                    }
                }
            }
        }
    }
}
