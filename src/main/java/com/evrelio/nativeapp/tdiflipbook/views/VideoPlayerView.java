/*
 * Plays one video inside a black frame, either in a web view for YouTube and Vimeo ids or in a web
 * view or native video view for a file, with a poster image and play button over it. The
 * constructors call initCommon, which finds the host delegate and stacks the child views;
 * configure then stores the URLs and type and picks which player is visible. Attaching to a window
 * applies the poster and auto-plays web types, and a tap on the poster or web view calls play,
 * which sends control to playYoutube, playVimeo or playFile. The flags playing, shouldBePlaying
 * and pagePaused are shared by these paths. configure must run before play, stopPlayback or a
 * detach, since those switch on the type it sets.
 */
package com.evrelio.nativeapp.tdiflipbook.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.evrelio.nativeapp.FlipbookActivity;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView.VideoEnabledWebChromeClient;
import com.evrelio.nativeapp.tdiflipbook.views.videoEnabledWebView.VideoEnabledWebView;
import com.squareup.picasso.Picasso;

import java.io.File;

import org.apache.commons.io.IOUtils;

public class VideoPlayerView extends FrameLayout {

    private final String TAG = "VideoPlayerView";
    /**
     * Fixed at true, so configure shows the web view for every type, and playFile may stream a
     * missing file through an HTML video element in the web view.
     */
    private final boolean USE_WEB_PLAYER = true;

    /**
     * For YOUTUBE and VIMEO, remoteUrl holds the video id placed into the web page; for FILE, it
     * is a URL used when no local copy exists.
     */
    public enum VideoType {
        YOUTUBE, VIMEO, FILE
    }

    private VideoType videoType;
    /**
     * Set when play starts a load and cleared by stopPlayback and pauseWebVideo; while it is set,
     * play does not load the video again.
     */
    private boolean playing = false;
    private String remoteUrl;
    private String localUrl;
    /**
     * Stored only when both are non-empty, so onAttachedToWindow can apply the same poster again.
     */
    String remotePosterImage;
    String localPosterImage;

    /**
     * Either the delegate context itself or the base context under a theme wrapper; all child
     * views are built with it.
     */
    private Context context;

    private TrackableVideoView videoView;
    private VideoEnabledWebView webView;
    private VideoEnabledWebChromeClient webChromeClient;
    private AppCompatImageView imageView;
    private AppCompatImageView playButton;
    private ProgressBar spinner;

    private OnClickListener posterClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            play();
        }
    };

    private VideoPlayerDelegate delegate;

    /**
     * True only after play(true); it makes later play calls return at once until stopPlayback or
     * pauseWebVideo clears it.
     */
    private boolean shouldBePlaying;
    /**
     * Set by pauseWebVideo when the view is detached; once set, configure ignores every call.
     */
    private boolean pagePaused;
    /**
     * Taken from the last measure and then from onSizeChanged; onLayout uses them to center the
     * spinner.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Set when play(false) is deferred because a layout is pending; onLayout clears it once
     * nothing is playing, without starting playback.
     */
    private boolean playAfterLayout;
    /**
     * When true and the layout height is WRAP_CONTENT, onMeasure forces a 16:9 height.
     */
    private boolean allowResizing;

    public VideoPlayerView(Context context) {
        super(context);
        allowResizing = true;

        // The layout preview skips initCommon, so every child view stays null there.
        if (!isInEditMode())
            initCommon(context);
    }

    /**
     * initCommon has already run in the constructor; clearing the flag afterwards only changes
     * later measures, keeping the height the parent gives.
     */
    public static VideoPlayerView videoPlayerViewWithoutAutoSizing(Context context) {
        VideoPlayerView videoPlayerView = new VideoPlayerView(context);
        videoPlayerView.allowResizing = false;
        return videoPlayerView;
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        allowResizing = true;

        if (!isInEditMode())
            initCommon(context);
    }

    /**
     * A context that implements the delegate is used as is; a theme wrapper is unwrapped one level
     * and checked again. Without a delegate no child views are built. Children are added in the
     * order video view, spinner, web view, poster, play button, so later ones draw on top until
     * bringToFront reorders them.
     */
    private void initCommon(Context context) {

        playing = false;
        if (context instanceof VideoPlayerDelegate) {
            this.context = context;
            delegate = (VideoPlayerDelegate) context;
        } else if (context instanceof android.view.ContextThemeWrapper) {
            this.context = ((ContextThemeWrapper) context).getBaseContext();
        } else {
            this.context = context;
        }

        if (this.context instanceof VideoPlayerDelegate) {
            delegate = (VideoPlayerDelegate) this.context;
        } else {
            // Only a warning is logged; the view stays empty and configure can still build it
            // later from a delegate context.
            Log.w(TAG, "Could not properly start video player view", new RuntimeException("Video player context should implement VideoPlayerDelegate. " + this.context.getClass().getSimpleName() + " cannot be case to Video Player Delegate"));
        }

        if (delegate != null) {

            // Set the default black background
            setBackgroundColor(Color.BLACK);

            // Video player
            videoView = new TrackableVideoView(this.context);

            // Spinner
            spinner = new ProgressBar(this.context);
            // Tints the spinner white so it shows against the black background.
            spinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

            try {
                //setup the web player only once
                if (webView == null) {
                    // Web player for youtube and vimeo
                    webView = new VideoEnabledWebView(this.context);
                } else {
                    webView.loadUrl("about:blank");
                }
                webView.setBackgroundColor(Color.BLACK);

                ProgressBar videoLoadingProgressBar = new ProgressBar(this.context);
                videoLoadingProgressBar.setIndeterminate(true);

                // The delegate's full-screen container is handed to the chrome client together
                // with a loading spinner and the web view it serves.
                webChromeClient = new VideoEnabledWebChromeClient(
                        delegate.getFullScreenContainer(),
                        delegate.getFullScreenContainer(),
                        videoLoadingProgressBar,
                        webView) {
                    @Override
                    public void onProgressChanged(WebView view, int progress) {
                        //TODO add code to see if the web video is fully loading
                    }
                };

                // Entering web full screen sets the full-screen and keep-screen-on flags on the
                // delegate's window and dims the system bars; leaving clears both flags and shows
                // the bars. The changed attributes only take effect once written back with
                // setAttributes.
                webChromeClient.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {
                    @Override
                    public void toggledFullscreen(boolean fullscreen) {
                        if (fullscreen) {
                            WindowManager.LayoutParams attrs = delegate.getVideoWindow().getAttributes();
                            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            delegate.getVideoWindow().setAttributes(attrs);
                            delegate.getVideoWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        } else {
                            WindowManager.LayoutParams attrs = delegate.getVideoWindow().getAttributes();
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                            attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                            delegate.getVideoWindow().setAttributes(attrs);
                            delegate.getVideoWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                    }
                });

                webView.setWebChromeClient(webChromeClient);
                // Keeps every link the page follows inside this web view.
                webView.setWebViewClient(new InsideWebViewClient());

                // Video controller
                MediaController mediaController = new MediaController(this.context);

                // Create the image view
                imageView = new AppCompatImageView(this.context);

                // Create the play button
                playButton = new AppCompatImageView(this.context);

                // Set some base settings
                spinner.setIndeterminate(true);
                // Anchoring the controller to the video view places its controls over that view.
                mediaController.setAnchorView(videoView);
                videoView.setMediaController(mediaController);
                // All overlays start hidden; configurePosterImage and onLayout reveal the poster
                // and play button later.
                spinner.setVisibility(View.GONE);
                imageView.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                // Add click listeners
                imageView.setOnClickListener(posterClickListener);
                // A tap on the web view also calls play, the same as a tap on the poster.
                webView.setOnClickListener(posterClickListener);

                // Add the video view
                addView(videoView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // Add the spinner
                addView(spinner);

                // Add the web view
                addView(webView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // Set the poster image view
                addView(imageView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                // Add the play button
                addView(playButton);

                // Align the video player in the center
                FrameLayout.LayoutParams videoLayoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
                // Centering letterboxes the video inside the frame when its aspect differs.
                videoLayoutParams.gravity = Gravity.CENTER;
                videoView.setLayoutParams(videoLayoutParams);
            } catch (Exception e) {
                // A failure part way through leaves the views built so far, and the rest stay
                // null.
                Log.e(TAG, "Could not start video", e);
            }
        }
    }

    /**
     * Reports the flag kept by play and stopPlayback, not the state of either player.
     */
    public boolean isPlaying() {
        return playing;
    }

    public void play() {
        // A user-started play, so the web view may start media without a further gesture.
        play(true);
    }

    /**
     * Returns at once while an auto-play is under way. stopPlayback and pauseWebVideo clear
     * shouldBePlaying, so a later play call starts the video again.
     */
    private void play(boolean shouldPlay) {
        if (shouldBePlaying) {
            return;
        }
        // play(true) gives false, letting the page start media at once; play(false) keeps a
        // gesture required.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(!shouldPlay);

        // Only a prepare call, not a real play, waits for a pending layout.
        if (isLayoutRequested() && !shouldPlay) {
            playAfterLayout = true;
            return;
        }

        Log.i(TAG, shouldPlay ? "Auto playing video" : "Preparing video playback");
        shouldBePlaying = shouldPlay;
        if (delegate != null) {
            if (!playing) {
                playing = true;
                // videoType must already be set by configure; switching on null throws a
                // NullPointerException.
                switch (videoType) {
                    case YOUTUBE:
                        playYoutube(shouldPlay);
                        break;
                    case VIMEO:
                        playVimeo();
                        break;
                    case FILE:
                        playFile();
                        break;
                }
            }
        } else {
            Log.e(TAG, "Video player cannot play video without a delegate");
        }
    }

    /**
     * Loading about:blank unloads the web player page. For FILE both players are stopped, since
     * either may be showing the video, and the video view makes way for the poster again, so a tap
     * plays it again.
     */
    public void stopPlayback() {
        Log.i(TAG, "Video player, playpack stopped.");
        playing = false;
        shouldBePlaying = false;
        switch (videoType) {
            case YOUTUBE:
                webView.loadUrl("about:blank");
                break;
            case VIMEO:
                webView.loadUrl("about:blank");
                break;
            case FILE:
                webView.loadUrl("about:blank");
                videoView.stopPlayback();
                videoView.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Without a delegate, or in the layout preview, the child views were never built.
        if (playButton == null) {
            return;
        }
        // Uses the stored poster paths; when none were stored this only shows the centered play
        // button.
        configurePosterImage(remotePosterImage, localPosterImage);
        // Web types start as soon as the view is attached, while a file waits for a tap on the
        // poster.
        if (videoType != null && videoType != VideoType.FILE) {
            play();
        }
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        preparedWebVideos();
    }

    public void configure(String remoteUrl, String localUrl, VideoType videoType) {
        // Passing no context skips the late initCommon below.
        configure(remoteUrl, localUrl, videoType, null);
    }

    public void configure(String remoteUrl, String localUrl, final VideoType videoType, Context context) {
        if (pagePaused) {
            return;
        }
        // Builds the child views late when the constructor's context was not a delegate but this
        // one is.
        if (context != null && delegate == null) {
            if (context instanceof VideoPlayerDelegate) {
                this.delegate = (VideoPlayerDelegate) context;
            }
            this.initCommon(context);
        }
        // videoType must be non-null here, since toString is called before any check.
        Log.i(TAG, "Configuring video player: " + remoteUrl + ", " + localUrl + ", " + videoType.toString());
        this.remoteUrl = remoteUrl;
        this.localUrl = localUrl;
        this.videoType = videoType;

        if (delegate != null) {
            // A remote URL is required for every type, even when a local file exists.
            if (this.remoteUrl == null) {
                throw new NullPointerException("Remote video must be valid and not null");
            }
            // The native video view is shown only for FILE with the web player flag off; otherwise
            // the web view is shown.
            if (videoType == VideoType.FILE && !USE_WEB_PLAYER) {
                if (localUrl == null) {
                    throw new NullPointerException("Local video path must be valid and not null");
                }
                videoView.setVisibility(VISIBLE);
                webView.setVisibility(GONE);
            } else {
                videoView.setVisibility(GONE);
                webView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Returns while the native player is running, so the poster never covers a playing video. A
     * cached local poster is preferred; otherwise the remote image is fetched by Picasso. With no
     * poster and a FILE type, media is allowed to start without a gesture. In every other case the
     * play button ends up as a centered 50 dp square.
     */
    public void configurePosterImage(String remotePosterImage, String localPosterImage) {

        //If the video has started - getVisibility does not work well to determine this for the "imageView"
        //VideoView Prepared started 'imageView.setVisibility(View.GONE)'
        if (videoView != null) {
            if (videoView.isPlaying()) {
                return;
            }
        }

        // Both paths must be non-null and non-empty; otherwise the stored values are left as they
        // were.
        if (remotePosterImage != null && localPosterImage != null && !remotePosterImage.equalsIgnoreCase("") && !localPosterImage.equalsIgnoreCase("")) {
            this.remotePosterImage = remotePosterImage;
            this.localPosterImage = localPosterImage;
            File cachedFile = new File(localPosterImage);
            if (cachedFile.exists()) {
                Picasso.with(getContext())
                        .load(cachedFile)
                        .into(imageView);
            } else {
                Picasso.with(getContext())
                        .load(Uri.parse(remotePosterImage))
                        .into(imageView);
            }
            imageView.setBackgroundColor(Color.BLACK);
            FrameLayout.LayoutParams playLayoutParams = new FrameLayout.LayoutParams(FlipbookUtils.densityPixelsToWholePixels(getContext(), 50), FlipbookUtils.densityPixelsToWholePixels(getContext(), 50));
            playLayoutParams.gravity = Gravity.CENTER;
            playButton.setLayoutParams(playLayoutParams);

        } else {
            if (videoType == VideoType.FILE) {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
            }
        }
        FrameLayout.LayoutParams playLayoutParams = new FrameLayout.LayoutParams(FlipbookUtils.densityPixelsToWholePixels(getContext(), 50), FlipbookUtils.densityPixelsToWholePixels(getContext(), 50));
        playLayoutParams.gravity = Gravity.CENTER;
        playButton.setLayoutParams(playLayoutParams);
        playButton.setImageResource(R.drawable.video_play);
        playButton.setVisibility(View.VISIBLE);
    }

    /**
     * Needs the view's context to be a FlipbookActivity for the network check. Any exception ends
     * the method without logging, leaving the views as they were at that point.
     */
    private void playFile() {
        Log.i(TAG, "Playing video file");
        try {
            if (localUrl != null || remoteUrl != null) {
                File localFile = null;
                if (localUrl != null) {
                    localFile = new File(localUrl);
                }

                boolean isOnline = ((FlipbookActivity) getContext()).isNetworkOnline();

                // The web player is used only when online, a local path was given and no file
                // exists there. For example, a null localUrl goes to the native view with
                // remoteUrl, and an existing local file plays from disk.
                if (USE_WEB_PLAYER && isOnline && localFile != null && !localFile.exists()) {
                    //Play the remote video in the online player (include controls) ONLY if the file is online and it doesn't locally exist
                    String data = "<html><body style='background-color:#000000; margin:0; padding:0;'><video id='video '" +
                            "width='100%' height='100%' controls>" +
                            "<source src='" + TextUtils.htmlEncode(remoteUrl) + "' type='video/mp4'>" +
                            "Your device does not support this video format</video></body></html>";
                    webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                    imageView.setVisibility(View.GONE);
                    spinner.setVisibility(View.GONE);
                    imageView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                } else {
                    // Set the video path
                    if (localFile != null && localFile.exists()) {
                        // A local file found on disk wins over the remote URI.
                        videoView.setVideoPath(localUrl);
                    } else {
                        videoView.setVideoURI(Uri.parse(remoteUrl));
                    }
                    setClickable(true);
                    setLayerType(View.LAYER_TYPE_HARDWARE, null);

                    // Launch video player
                    videoView.setClickable(true);
                    videoView.setVisibility(View.VISIBLE);

                    // The spinner shows while the file prepares; TrackableVideoView's start and
                    // prepared listener hide it again.
                    spinner.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.GONE);
                    playButton.setVisibility(View.GONE);
                    spinner.bringToFront();
                    videoView.start();
                    videoView.bringToFront();
                    // Puts the video surface above the window's other content so the poster and
                    // web view cannot hide it.
                    videoView.setZOrderOnTop(true);
                }
            }

        } catch (Exception e) {
        }
    }

    /**
     * The id and the autoplay flag go into the page's query string. For example, id abc with
     * shouldPlay true ends with videoId=abc&seek=false&time=0&autoplay=true. The id is appended
     * without encoding.
     */
    private void playYoutube(boolean shouldPlay) {
        Log.i(TAG, "Playing youtube video: " + remoteUrl);
        final String url = "https://assets.example/app-resources/youtubef.html?videoId=" + remoteUrl + "&seek=false&time=0&autoplay=" + (shouldPlay ? "true" : "false");
        imageView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        webView.setVisibility(VISIBLE);
        webView.bringToFront();
        // Posting to the main looper runs the load on the UI thread after the current work
        // finishes.
        new Handler(getContext().getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(url);
            }
        });
    }

    public void preparedWebVideos() {
    }

    /**
     * Called on detach: it removes the play button from the frame if a video was playing, clears
     * both play flags and sets pagePaused, so later configure calls are ignored.
     */
    private void pauseWebVideo() {
        if (playButton != null && playing) {
            removeView(playButton);
        }
        playing = false;
        shouldBePlaying = false;
        pagePaused = true;
        if (webView != null) {
            switch (videoType) {
                case YOUTUBE:
                    // The javascript: URL calls a pause function defined by the loaded page.
                    webView.loadUrl("javascript:pause()");
                    break;
                case VIMEO:
                    webView.loadUrl("javascript:pause()");
                    break;
                case FILE:
                    webView.loadUrl("javascript:pause()");
                    break;
            }
        }
    }

    /**
     * Reads the raw Vimeo template and replaces its id placeholder with the HTML-encoded id. If
     * reading fails, data stays empty and a blank page loads. The web view was already made
     * visible by configure.
     */
    private void playVimeo() {
        Log.i(TAG, "Playing vimeo video: " + remoteUrl);
        String data = "";
        try {
            data = IOUtils.toString(getContext().getResources().openRawResource(R.raw.vimeo), "UTF-8");
            if (data == null) {
                data = "";
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading vimeo html: " + e.getMessage());
        }
        data = data.replace("<vimeo_video_id>", TextUtils.htmlEncode(remoteUrl));
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        imageView.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        webView.bringToFront();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // getLayoutParams must be non-null here, so the view must already have a parent. A width
        // of 1080 gives Math.round(607.5f), which is 608.
        if (allowResizing && getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
            Log.i(TAG, "Fitting video to 16:9");
            //Hardcoded for 16:9
            int fittedHeight = Math.round(0.5625f * viewWidth);

            setMeasuredDimension(viewWidth, fittedHeight);
            if (webView != null) {
                // The web view gets the same fitted height on its next measure.
                webView.getLayoutParams().height = fittedHeight;
            }
        }

        // Records the spec height, not the fitted one; onSizeChanged later replaces it with the
        // real height.
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        // These are the final sizes, overwriting the values onMeasure stored.
        viewHeight = h;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Avoid extra work when the preview mode
        if (isInEditMode())
            return;
        // If the video view is not null
        if (changed && videoView != null && webView != null) {
            // Update width to match parent
            videoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            videoView.getLayoutParams().height = LayoutParams.MATCH_PARENT;

            // Update width to match parent
            imageView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            imageView.getLayoutParams().height = LayoutParams.MATCH_PARENT;

            // Center the spinner
            float spinnerSize = FlipbookUtils.densityPixelsToPixels(getContext(), 50.0f);

            // With a 1080 x 608 frame and a 150 px spinner, this gives x = 465 and y = 229.
            spinner.setX((viewWidth - spinnerSize) / 2);
            spinner.setY((viewHeight - spinnerSize) / 2);
            spinner.getLayoutParams().width = Math.round(spinnerSize);
            spinner.getLayoutParams().height = Math.round(spinnerSize);
            spinner.bringToFront();

            // Show the image view if nothing is playing
            if (videoView != null && !videoView.isPlaying() && !videoView.isPaused() && !isPlaying()) {
                imageView.setVisibility(View.VISIBLE);
            }

            // Force the image to be on front
            imageView.bringToFront();
            playButton.bringToFront();
        }

        // Clears the deferred flag only; no playback starts here.
        if (playAfterLayout && !playing) {
            playAfterLayout = false;
        }
    }

    /**
     * The video view is stopped only if it was playing when detached. It is kept, so the video can
     * play again once the page is back.
     */
    @Override
    protected void onDetachedFromWindow() {
        // If the video view is not null
        if (videoView != null) {
            // If the video view is being played
            if (videoView.isPlaying()) {
                // Stop playback
                videoView.stopPlayback();
            }
        }
        // A player never configured has no video to pause.
        if (webView != null && videoType != null) {
            // Sets pagePaused, so a later configure on this view does nothing.
            pauseWebVideo();
        }
        super.onDetachedFromWindow();
    }

    //VideoView detection helper
    private class TrackableVideoView extends VideoView {

        private boolean paused;

        /**
         * Once the media is ready, the poster and spinner are hidden so the video shows.
         */
        private MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                imageView.setVisibility(View.GONE);
                spinner.setVisibility(View.GONE);
            }
        };

        public boolean isPaused() {
            return paused;
        }

        public TrackableVideoView(Context context) {
            super(context);
            setOnPreparedListener(preparedListener);
        }

        public TrackableVideoView(Context context, AttributeSet attrs) {
            super(context, attrs);
            setOnPreparedListener(preparedListener);
        }

        @Override
        public void pause() {
            super.pause();
            // Recorded after the player pauses, so isPaused is true until the next start.
            paused = true;
        }

        @Override
        public void start() {
            super.start();
            paused = false;
            // INVISIBLE hides the spinner but keeps its place in the layout.
            spinner.setVisibility(View.INVISIBLE);
        }
    }

    //WebView for youtube/vimeo helpers
    private class InsideWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            webView.loadUrl(url);
            return true;
        }
    }

    /**
     * The host context implements this; its window gets the full-screen flags, and its container
     * is handed to the chrome client for full-screen web video.
     */
    public interface VideoPlayerDelegate {
        Window getVideoWindow();

        ViewGroup getFullScreenContainer();
    }
}
