/*
 * Plays one audio clip with a play/pause button, a seek bar and a loading spinner, preferring a
 * local file and falling back to a remote URI. configure must set both paths before play(), which
 * needs a weakly held delegate's approval unless it is resuming, then builds a
 * TrackableMediaPlayer and prepares it asynchronously. That subclass hooks start, stop and pause,
 * so every state change also updates the icon, the paused flag, the seek bar and the delegate.
 * While playing, a runnable polls the position every 500 ms, and stop() releases the player and
 * reports the end.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.evrelio.nativeapp.R;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioPlayerView extends FrameLayout implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private static final String TAG = "AudioPlayerView";
    private int viewHeight;

    public boolean isTrack() {
        return track;
    }

    public void setTrack(boolean track) {
        this.track = track;
    }

    private boolean paused, preparing;
    private ImageButton playPauseButton;
    private SeekBar seekBar;

    /**
     * Held weakly so this view does not keep its listener alive. Once it is collected, getDelegate
     * returns null and play() can only resume a paused clip. indexOfSourcePage is stored with it
     * and only read back through getIndexOfSourcePage.
     */
    private WeakReference<AudioPlayerEventListener> delegateRef;
    private TrackableMediaPlayer mediaPlayer;
    private String localPath, remotePath;
    private ProgressBar spinner;
    private int indexOfSourcePage;
    private boolean track;

    /**
     * Seeks on every touch event using the bar's progress, which is in milliseconds because
     * start() sets the max to the duration. Returning false lets the SeekBar still move its thumb.
     */
    private View.OnTouchListener seekBarTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            SeekBar sb = (SeekBar) v;
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(sb.getProgress());
            }
            return false;
        }
    };
    private OnClickListener playPauseClickListener = new OnClickListener() {
        public void onClick(View v) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                pause();
            } else {
                play();
            }
        }
    };
    /**
     * Whether to run again is decided right away, while the UI update waits on the main looper, so
     * the loop ends on the first tick after a pause or stop and start() posts it again. At 500 ms,
     * a 180000 ms clip gets about 360 ticks. The inner null check matters because stop() nulls the
     * player.
     */
    private Runnable mUpdateRunnable = new Runnable() {
        public void run() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (seekBar != null)
                        if (mediaPlayer != null) {
                            if (mediaPlayer.getCurrentPosition() == mediaPlayer.getDuration()) {
                                stop();
                            } else {
                                seekBar.setProgress(mediaPlayer.getCurrentPosition());
                            }
                        }
                }
            });
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                postDelayed(mUpdateRunnable, 500);
            }
        }
    };

    public int getIndexOfSourcePage() {
        return this.indexOfSourcePage;
    }

    public void setDelegate(AudioPlayerEventListener delegate, int indexOfSourcePage) {
        delegateRef = new WeakReference<AudioPlayerEventListener>(delegate);
        this.indexOfSourcePage = indexOfSourcePage;
    }

    private AudioPlayerEventListener getDelegate() {
        if (delegateRef != null) {
            return delegateRef.get();
        }
        return null;
    }

    public interface AudioPlayerEventListener {
        boolean shouldAudioPlayerStartPlaying(AudioPlayerView player);

        void audioPlayerDidStartPlaying(AudioPlayerView player);

        void audioPlayerDidEndPlaying(AudioPlayerView player);
    }

    public AudioPlayerView(Context context) {
        super(context);
        initCommon(context);
    }

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCommon(context);
    }

    private void initCommon(Context context) {
        inflate(context, R.layout.audioplayer_layout, this);
        playPauseButton = findViewById(R.id.audio_play_pause);
        seekBar = findViewById(R.id.audio_seekbar);
        spinner = findViewById(R.id.audio_spinner);
        mediaPlayer = new TrackableMediaPlayer();
        seekBar.setOnTouchListener(seekBarTouchListener);
        playPauseButton.setOnClickListener(playPauseClickListener);
        playPauseButton.setBackgroundColor(Color.TRANSPARENT);
        playPauseButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Both paths are required even though only one is used. A null or blank value throws
     * NullPointerException here rather than failing later in play().
     */
    public void configure(String localPath, String remotePath) {
        if (localPath == null || remotePath == null || localPath.equalsIgnoreCase("") || remotePath.equalsIgnoreCase("")) {
            throw new NullPointerException("The paths for audio sources cannot be null");
        }
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public void play() {
        // Approval is only needed for a fresh start, and a paused clip resumes even with no
        // delegate. Once allowed, a playing clip is paused, so play() acts as a toggle.
        if ((getDelegate() != null ? getDelegate().shouldAudioPlayerStartPlaying(this) : false) || paused) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            } else if (paused) {
                mediaPlayer.start();
            } else {
                try {
                    // Built anew because stop() releases the player and sets it to null. One left
                    // from construction or an earlier track is released first.
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                    }
                    mediaPlayer = new TrackableMediaPlayer();
                    mediaPlayer.setOnPreparedListener(this);
                    mediaPlayer.setOnCompletionListener(this);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    if (new File(localPath).exists()) {
                        String localPathFullUrl = "file://" + localPath;
                        mediaPlayer.setDataSource(getContext(), Uri.parse(localPathFullUrl));
                    } else {
                        mediaPlayer.setDataSource(getContext(), Uri.parse(remotePath));
                    }
                    // A setDataSource failure jumps to the catch before these lines, so the
                    // spinner never shows and the button stays visible.
                    preparing = true;
                    spinner.setVisibility(VISIBLE);
                    playPauseButton.setVisibility(GONE);
                    mediaPlayer.prepareAsync();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            Log.i(TAG, "Did not start playing media as checks failed");
        }
    }

    public void pause() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    /**
     * The subclass's stop() has already reset paused, so the next play() builds a new player
     * instead of resuming this one.
     */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            if (getDelegate() != null) {
                getDelegate().audioPlayerDidEndPlaying(AudioPlayerView.this);
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // INVISIBLE keeps the spinner's space in the layout. Starting through mp runs the
        // TrackableMediaPlayer override, which sets the seek bar range, starts polling and
        // notifies the delegate.
        preparing = false;
        spinner.setVisibility(INVISIBLE);
        playPauseButton.setVisibility(VISIBLE);
        mp.start();
    }

    /**
     * Ends through stop(), which releases the player first, so the end is reported once even when
     * the polling loop or the delegate stops the player too.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        stop();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewHeight = heightMeasureSpec;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewHeight = h;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unlike stop(), this teardown does not call audioPlayerDidEndPlaying.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
            // A paused player is gone too, so the next play() starts a new one.
            paused = false;
        }
    }

    /**
     * Each start, a resume included, sets the seek bar max to the duration, posts the polling
     * loop, shows the pause icon and calls audioPlayerDidStartPlaying. Stop and pause both show
     * the play icon; stop sets paused to false and pause sets it to true.
     */
    private class TrackableMediaPlayer extends MediaPlayer {
        @Override
        public void start() throws IllegalStateException {
            super.start();
            seekBar.setMax(getDuration());
            post(mUpdateRunnable);
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_pause);
            paused = false;
            if (getDelegate() != null) {
                getDelegate().audioPlayerDidStartPlaying(AudioPlayerView.this);
            }
        }

        public void stop() throws IllegalStateException {
            super.stop();
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_play);
            paused = false;
        }

        public void pause() throws IllegalStateException {
            super.pause();
            playPauseButton.setImageResource(android.R.color.transparent);
            playPauseButton.setImageResource(R.drawable.audio_play);
            paused = true;
        }
    }
}
