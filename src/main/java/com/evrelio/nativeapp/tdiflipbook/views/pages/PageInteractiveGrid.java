package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.AnimationView;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.imageGallery.ImageGalleryView;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Lays a page's interactive items over the page image, scaled from the book's page size to this
 * view's size. Each item is an IGButton. Embedded items (iem, vema, vemp, aem) show their gallery,
 * video or animation in the item's place instead. Taps and auto-start items go to the hosting
 * Context, which must implement PageInteractiveGridDelegate.
 */
class PageInteractiveGrid extends FrameLayout {

    public int viewWidth;
    public int viewHeight;
    private final ArrayList<IGButton> buttons = new ArrayList<>();
    private final PageInteractiveGridDelegate delegate;
    private int pageNumber = -1;
    private int orgPageWidth;
    private int orgPageHeight;

    private final OnClickListener itemClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            launch((IGButton) v);
        }
    };

    PageInteractiveGrid(Context context) {
        super(context);
        delegate = (PageInteractiveGridDelegate) context;
    }

    /**
     * Adds the items not shown yet. Items of another page replace the ones shown.
     */
    void setLayoutInteractiveItems(ArrayList<InteractiveItem> items, int orgPageWidth, int orgPageHeight, int pageNumber) {
        if (pageNumber != this.pageNumber) {
            clearItems();
        }
        // A copy, because the loader may still be adding to the page's list.
        for (InteractiveItem item : new ArrayList<>(items)) {
            layoutInteractiveItem(item, orgPageWidth, orgPageHeight, pageNumber);
        }
    }

    /**
     * Adds one item of the 1-based page pageNumber, unless it is shown already.
     */
    void layoutInteractiveItem(InteractiveItem item, int orgPageWidth, int orgPageHeight, int pageNumber) {
        this.orgPageWidth = orgPageWidth;
        this.orgPageHeight = orgPageHeight;
        this.pageNumber = pageNumber;
        for (IGButton button : buttons) {
            if (button.getInteractiveItem() == item) {
                return;
            }
        }

        IGButton button = new IGButton(getContext(), pageNumber, item);
        button.setBackgroundColor(button.normalColor);
        if (item.isEmbedded()) {
            button.setEmbeddedView(embeddedViewFor(item));
        } else {
            button.setOnClickListener(itemClickListener);
        }
        buttons.add(button);

        View view = viewOf(button);
        if (item.getRotation() != null) {
            view.setRotation(item.getRotation());
        }
        addView(view);
        place(button);
    }

    void clearItems() {
        removeAllViews();
        buttons.clear();
        pageNumber = -1;
    }

    /**
     * Starts the auto-start items when the delegate allows auto play. Audio is not started while
     * an audio panel is open, so a page shown again does not start its track twice.
     */
    void launchAutoStartItems() {
        if (!delegate.autoPlaysAllowed()) {
            return;
        }
        for (IGButton button : buttons) {
            if (!button.isAutoStart()) {
                continue;
            }
            if (button.getEmbeddedView() instanceof VideoPlayerView) {
                ((VideoPlayerView) button.getEmbeddedView()).play();
            } else if (!button.hasEmbeddedView() && !(isAudio(button.getInteractiveItem()) && delegate.isAudioPopUpOpen())) {
                launch(button);
            }
        }
    }

    /**
     * Stops every embedded video but the given one (null stops all).
     */
    void stopVideoPlayback(Object except) {
        for (IGButton button : buttons) {
            if (button.getEmbeddedView() instanceof VideoPlayerView && button.getEmbeddedView() != except) {
                ((VideoPlayerView) button.getEmbeddedView()).stopPlayback();
            }
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;
        for (IGButton button : buttons) {
            place(button);
        }
    }

    /**
     * Runs the action of a tapped or auto-started item; a hotspot acts as its subtype. A type with
     * no action of its own uses its target: a page number goes to that page, an e-mail address
     * opens the comment dialog, anything else opens in the web panel.
     */
    private void launch(IGButton button) {
        InteractiveItem item = button.getInteractiveItem();
        String type = item.hotspotType != null ? item.hotspotType : item.type;
        switch (type.toLowerCase(Locale.ROOT)) {
            case "wpg":
                delegate.openWebPanel(item.target);
                break;
            case "fwp":
                ((WebLinkHandler) getContext()).openUrl(item.target);
                break;
            case "vos":
            case "pvl":
            case "yema":
            case "yemp":
                delegate.openVideoPanel(item);
                break;
            case "aos":
            case "pal":
                delegate.openAudioPanel(item.localTarget, item.target, button.sourcePage, button.isHidesAudioControls(), type.equalsIgnoreCase("aos"));
                break;
            case "del":
                delegate.startPageTurnDelayTimer(item.delayDuration, button.sourcePage);
                break;
            case "adv":
                delegate.openAdPanel(item);
                break;
            case "img":
                delegate.openImageGallery(item);
                break;
            case "ani":
                delegate.openAnimationPanelWithUrl(item.target);
                break;
            case "info":
                delegate.openInfoPanel(item);
                break;
            default:
                String target = item.target == null ? "" : item.target;
                if (BookInfo.isHubType(type)) {
                    delegate.openInteractivePopUpDialogFragment(item);
                } else if (target.matches("\\d+")) {
                    delegate.goToPage(target);
                } else if (target.contains("@")) {
                    delegate.openCommentDialogWith(target);
                } else if (!target.isEmpty()) {
                    delegate.openWebPanel(target);
                }
                break;
        }
    }

    private boolean isAudio(InteractiveItem item) {
        String type = item.hotspotType != null ? item.hotspotType : item.type;
        return type.equalsIgnoreCase("aos") || type.equalsIgnoreCase("pal");
    }

    private View embeddedViewFor(InteractiveItem item) {
        BookInfo bookInfo = ((FlipbookDataProvider) getContext()).getBookInfo();
        if (item.type.equalsIgnoreCase("iem")) {
            ImageGalleryView gallery = new ImageGalleryView(getContext());
            gallery.setHandler((WebLinkHandler) getContext());
            // A gallery on the page is too small to show a description under its image, so the
            // description opens in the info panel.
            gallery.setDescriptionHandler(new ImageGalleryView.ImageGalleryDescriptionHandler() {
                @Override
                public void openDescription(String title, String description) {
                    InteractiveItem info = new InteractiveItem();
                    info.setTitle(title);
                    info.setTextContent(description);
                    delegate.openInfoPanel(info);
                }
            });
            gallery.setSlideshowEnabled(item.galleryIsSlidshow);
            gallery.setSlideshowDuration(item.galleryDuration);
            gallery.setUp(bookInfo.getFlipbookFilesUrl(), item.getGalleryItems(), true);
            return gallery;
        } else if (item.type.equalsIgnoreCase("aem")) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("TDI_EMBEDDED", true);
            bundle.putString("Target", item.target);
            bundle.putString("Poster", item.poster);
            bundle.putString("LocalPoster", item.localPoster);
            AnimationView animationView = new AnimationView(getContext());
            animationView.setUp(bundle, bookInfo);
            return animationView;
        }
        VideoPlayerView player = VideoPlayerView.videoPlayerViewWithoutAutoSizing(getContext());
        VideoPlayerView.VideoType videoType = VideoPlayerView.VideoType.FILE;
        if ("youtube".equalsIgnoreCase(item.videoType)) {
            videoType = VideoPlayerView.VideoType.YOUTUBE;
        } else if ("vimeo".equalsIgnoreCase(item.videoType)) {
            videoType = VideoPlayerView.VideoType.VIMEO;
        }
        player.configure(item.target, item.localTarget, videoType);
        player.configurePosterImage(item.poster, item.localPoster);
        return player;
    }

    private View viewOf(IGButton button) {
        return button.hasEmbeddedView() ? button.getEmbeddedView() : button;
    }

    /**
     * Item positions and sizes are in the book's page space; for example x 240 on a 480 wide page
     * is 150 px in a 300 px wide grid.
     */
    private void place(IGButton button) {
        InteractiveItem item = button.getInteractiveItem();
        float scaleX = viewWidth / (float) orgPageWidth;
        float scaleY = viewHeight / (float) orgPageHeight;
        LayoutParams params = new LayoutParams(Math.round(item.getWidthItem() * scaleX), Math.round(item.getHeightItem() * scaleY));
        params.leftMargin = Math.round(item.getPosX() * scaleX);
        params.topMargin = Math.round(item.getPosY() * scaleY);
        viewOf(button).setLayoutParams(params);
    }
}
