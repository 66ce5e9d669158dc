package com.evrelio.nativeapp.tdiflipbook.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;

/**
 * Plays a video item in a VideoPlayerView over the page, with a close button. Closing, or pausing
 * the host, removes the fragment and tells the VideoCloseCallback.
 */
public class VideoPlayerFragment extends Fragment {

    /**
     * Told when the player has been closed.
     */
    public interface VideoCloseCallback {
        void onClose();
    }

    /**
     * Set directly by newInstance, like ImageGalleryDialogFragment: the fragment never outlives a
     * pause, so it is not re-created from saved state.
     */
    private String videoType;
    private String remoteUrl;
    private String localUrl;
    private VideoCloseCallback closeCallback;

    public VideoPlayerFragment() {
        // Required empty public constructor
    }

    /**
     * @param videoType           The item's video type: "youtube" and "vimeo" play the video with
     *                            that id in the web player, any other value a video file.
     * @param remoteUrl           The video URL, or the id for YouTube and Vimeo.
     * @param localUrl            The path of the downloaded file, played when it exists.
     * @param fullScreenContainer Hosts full-screen web video; the player takes it from its
     *                            VideoPlayerDelegate, the activity.
     * @param closeCallback       Told when the player closes.
     */
    public static VideoPlayerFragment newInstance(String videoType, String remoteUrl, String localUrl, ViewGroup fullScreenContainer, VideoCloseCallback closeCallback) {
        VideoPlayerFragment fragment = new VideoPlayerFragment();
        fragment.videoType = videoType;
        fragment.remoteUrl = remoteUrl;
        fragment.localUrl = localUrl;
        fragment.closeCallback = closeCallback;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_video_player, container, false);

        // Web videos start when the player is attached; a file starts from a tap on the player.
        VideoPlayerView playerView = view.findViewById(R.id.videoPlayerView);
        playerView.configure(remoteUrl, localUrl, videoTypeFor(videoType));

        view.findViewById(R.id.videoCloseButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        close();
    }

    /**
     * The removal pauses the fragment too; isRemoving keeps that pause from closing it again.
     */
    private void close() {
        if (isRemoving()) {
            return;
        }
        getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        closeCallback.onClose();
    }

    private static VideoPlayerView.VideoType videoTypeFor(String videoType) {
        if ("youtube".equalsIgnoreCase(videoType)) {
            return VideoPlayerView.VideoType.YOUTUBE;
        } else if ("vimeo".equalsIgnoreCase(videoType)) {
            return VideoPlayerView.VideoType.VIMEO;
        }
        return VideoPlayerView.VideoType.FILE;
    }
}
