/*
 * Hosts the full-screen flipbook reader: it loads a publication's BookInfo, shows a preloader
 * while BookInfo reports progress through delegate callbacks, then slides the preloader away and
 * hands itself to the page recycler as data provider and delegate. Lifecycle order matters here.
 * onCreate restores the page to resume to and any BookInfo kept in FlipbookSaveStateFragment,
 * onResume starts loading when there is none, onSaveInstanceState stores it again, and onStop
 * records the last page in shared preferences. Page changes, zoom and a timer-driven auto-flip
 * chain feed login locking, background audio and the page counter through shared flags such as
 * autoFlipPaused, shouldBeLoginLocked and the audio state booleans. Feature panels, interactive
 * items, text-selection notes and the clipping tool open dialogs or fragments from here and report
 * back through the interfaces this class implements.
 */
package com.evrelio.nativeapp;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.crashlytics.android.Crashlytics;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfoDelegate;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.BannerItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.FlipbookQuickStateData;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.SearchProvider;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.contentsMenu.ContentsMenu;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteArticle;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite.HubsLiteCategory;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.translations.FlipbookTranslations;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.NoteManager;
import com.evrelio.nativeapp.tdiflipbook.dialogs.CommentDialog;
import com.evrelio.nativeapp.tdiflipbook.dialogs.LoginDialog;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanel;
import com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks.BookmarkDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.bookmarks.BookmarkFragment;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingDialog;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolView;
import com.evrelio.nativeapp.tdiflipbook.features.panels.clippingtool.ClippingToolViewDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.contents.ContentsDialog;
import com.evrelio.nativeapp.tdiflipbook.features.panels.search.SearchFragment;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.Thumbnail;
import com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails.ThumbnailFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.AdvertDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.AnimationFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.BannerView;
import com.evrelio.nativeapp.tdiflipbook.fragments.FlipbookHubFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.ImageGalleryDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.InfoDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.VideoPlayerFragment;
import com.evrelio.nativeapp.tdiflipbook.fragments.WebPageDialogFragment;
import com.evrelio.nativeapp.tdiflipbook.tasks.LoginVerificationTask;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookSaveStateFragment;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.AudioPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.VideoPlayerView;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookDataProvider;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookPageRecycler;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.FlipbookRecyclerDelegate;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.BetterZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pageRecycler.zoom.ZoomLayout;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageFrame;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageInteractiveGridDelegate;
import com.evrelio.nativeapp.tdiflipbook.views.pages.WordsLayer;
import com.evrelio.nativeapp.tdiflipbook.views.thumbnailPager.FlipbookThumbnailsRecycler;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FlipbookActivity extends AppCompatActivity implements WebLinkHandler, VideoPlayerView.VideoPlayerDelegate, PageInteractiveGridDelegate,
        WebPageDialogFragment.WebFragmentInterface, FlipbookDataProvider, FlipbookRecyclerDelegate,
        ThumbnailFragment.OnThumbnailSelectedListener, SearchFragment.SearchFragmentListener,
        FlipbookHubFragment.OnListFragmentInteractionListener,
        ClippingToolViewDelegate,
        AudioPlayerView.AudioPlayerEventListener,
        BookInfoDelegate, BookmarkDelegate, FlipbookThumbnailsRecycler.FlipbookThumbnailsRecyclerCallback, ContentsDialog.ContentsMenuCallback,
        BookInfoProvider, WordsLayer.WordsLayerDelegate {
    /**
     * Owns helper work such as opening web panels. onDestroy calls trash() on it, and
     * processAudioBookEventWithSourcePage checks isTrashed() so that no page moves start after
     * destruction.
     */
    private final FlipbookActivityHelper activityHelper = new FlipbookActivityHelper(this);
    private final String TAG ="FullscreenViewActivity";
    /**
     * Panel background colour, read from BookInfo when pages finish preloading. A value of 0
     * leaves the feature panel drawables as laid out, but still recolours the thumbnail
     * backgrounds.
     */
    public int featurePanelColor;
    /**
     * Icon colour from BookInfo, fed into the colour matrices of the panel toggle icons. It stays
     * 0 until pages finish preloading.
     */
    public int arrowColor;
    private FlipbookPageRecycler viewPager;
    private BetterZoomLayout viewPagerWrapper;
    /**
     * Zero-based page index to show once the preloader slides away. A value of -1 means none, and
     * animateFlipbookIntoView then opens index 0.
     */
    private int resumetoPage = -1;
    private Button resetZoom;
    private TextView pageCounter;
    private RelativeLayout fullScreenContainer;
    private FeaturePanel featurePanel;
    private FrameLayout featurePanelButton;
    private FrameLayout thumbnailsButton;
    private RelativeLayout featurePanelHolder, thumbnailsHolder;
    private BannerView bannerImage;
    private FlipbookThumbnailsRecycler thumbnailsRecycler;
    /**
     * Both flags start true in getViewsFromLayout because the panels are laid out open.
     * animateFlipbookIntoView closes the panels, and the toggle buttons read these flags to choose
     * between opening and closing.
     */
    private boolean isFeaturePanelOpen, isThumbnailsPanelOpen;
    private RelativeLayout popUpPanel, popupContainer, preloaderContainer;
    private CardView audioPanel;
    /**
     * Set while an audio player view sits in the audio panel; closeAudioPanel clears it.
     */
    public boolean audioPopUpOpen;
    private ImageView introImageView;
    /**
     * Created lazily on the first page-turn delay, on the thread that calls
     * startPageTurnDelayTimer.
     */
    private Handler pageTurnHandler;
    private TextView preloaderText;
    public boolean loginPanelOpen;
    private AudioPlayerView currentAudio;
    private ProgressBar preloaderSpinner;
    private ImageView preloaderImage;
    /**
     * This flag and the next two gate the audiobook chain. Audio playing or a running delay blocks
     * new playback, while preparing lets a given player start and makes
     * processAudioBookEventWithSourcePage wait.
     */
    private boolean audioCurrentlyPlaying;
    private boolean pageDelayTimerRunning;
    private boolean preparingAudioPlayback;
    /**
     * Boxed, so it has three states, and it stays null until onCreate restores it or onResume
     * starts a fresh load. Code that unboxes it while it is null throws NullPointerException,
     * which autoFlip catches and logs.
     */
    private Boolean autoFlipPaused;
    /**
     * Chosen by the clipping dialog callbacks. onRequestPermissionsResult reads this flag to share
     * tempBitmap instead of saving it to the gallery.
     */
    private boolean shareTempBitmap;
    private Bitmap tempBitmap;
    private View.OnClickListener closeAudioClickListener;
    /**
     * One timer per auto-flip step. Each step cancels and purges the previous timer, and onPause
     * does the same.
     */
    private Timer autoFlipTimer;
    /**
     * A new receiver is made on each onStart, registered in onResume and unregistered in onPause.
     */
    private FlipbookBroadcastReciever reciever;
    private FirebaseAnalytics analytics;
    private BookInfo bookInfo;
    private NoteManager noteManager;
    // The book's URL that keys its notes, kept in the saved state for a recreated reader
    private String notesKey;
    /**
     * True only until the first onPause of this instance. onResume therefore re-applies a restored
     * BookInfo's layout once after recreation, not after every pause.
     */
    private boolean configurationChanged = true;
    private boolean pagerSizeChanged = false;
    private ImageButton closeButton;
    /**
     * Written by pagerMoving and pagerIsIdle.
     */
    private boolean pagerIdle;
    /**
     * Fade-out animator for the page counter. It is built once on the first idle callback and
     * reused, and pagerMoving cancels it.
     */
    private ObjectAnimator pageCounterAnimOut;
    private FlipbookActivityPanelHelper panelHelper;
    /**
     * This field and the next few hold the current selection (text, page, word positions) and the
     * menu items of the floating action menu. startFloatingActions sets them and
     * onDestroyActionMode clears them.
     */
    private int[] actionModePositions;
    private ActionMode runningActionMode;
    private String actionModeText;
    private MenuItem copyItem;
    private MenuItem shareItem;
    private MenuItem noteItem;
    private MenuItem highlightItem;
    private int actionModePage;
    /**
     * Static, so a pending login lock survives the activity being recreated, and onResume
     * reapplies it. It is cleared by unlockPublication, or by onStop when the activity is not
     * changing configuration.
     */
    private static boolean shouldBeLoginLocked;
    /**
     * Each new background path is compared with this one, so an image that is already loaded is
     * not loaded again.
     */
    private String lastBackgroundImagePath = "";
    /**
     * Latched true once setPagerFrame has sized the pager, and cleared again only when the pager
     * reports a zero size. While it is set, size changes only recentre the pager.
     */
    private boolean pagerFrameSet = false;
    /**
     * Built on the first login lock and reused, so repeated locks do not stack dialogs.
     */
    private LoginDialog loginDialog;
    /**
     * Static and only logged when the intro animation ends. onCreate sets it from whether a saved
     * state bundle was given.
     */
    private static Boolean restoredFromSavedState;

    /**
     * Builds the per-book folder under the flipbook files directory, named by the MD5 of the
     * flipbook string, and creates it if needed. It returns filesDir + "/" + md5 + "/" with a
     * trailing slash, or null when the folder is missing and mkdirs fails.
     */
    public static String getFilesDirectoryForFlipbook(String flipbook, Context context) {
        String appLaunchDirectory = FlipbookUtils.getFlipbookFilesDir(context);
        String extChild = FlipbookUtils.md5(flipbook);
        String flipbookDir = appLaunchDirectory + "/" + extChild +"/";
        File launchDir = new File(flipbookDir);
        if(!launchDir.exists()) {
            if(launchDir.mkdirs()) {
                return flipbookDir;
            }
        } else {
            return flipbookDir;
        }
        return null;
    }

    @Override
    public RelativeLayout getFullScreenContainer() {
        return fullScreenContainer;
    }

    /**
     * Closes through finish, which also plays the slide-out transition.
     */
    public void closeFlipbook() {
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            if (reciever != null) {
                registerReceiver(reciever, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "Problem registering receiver", e);
        }

        try {
            if (bookInfo != null) {
                // An existing BookInfo gets this instance as its delegate again, since the
                // activity may be new while the BookInfo was kept.
                bookInfo.setDelegate(this);
            }

            if (bookInfo == null) {
                // A fresh load starts with auto-flip not paused.
                autoFlipPaused = false;
                String flipbookString = getIntent().getStringExtra("flipbook");
                String bookinfoUrl;

                bookinfoUrl = getIntent().getStringExtra("bookinfoUrl");
                // The "bookinfoUrl" extra wins; without it, the "flipbook" extra is used as the
                // address.
                if (bookinfoUrl == null) {
                    bookinfoUrl = flipbookString;
                }

                if (bookinfoUrl != null) {
                    // An address that does not name a bookinfo.xml, bookinfo.json or issue.json
                    // file is treated as the book's base folder. For example, ".../book/" becomes
                    // ".../book/files/data/bookinfo.json". The base must end in a slash for this
                    // join to give a valid path.
                    if (!bookinfoUrl.contains("bookinfo.xml") && !bookinfoUrl.contains("bookinfo.json") && !bookinfoUrl.contains("issue.json")) {
                        bookinfoUrl = bookinfoUrl + "files/data/bookinfo.json";
                    }

                    try {
                        // The local files folder is derived from the flipbook extra, while notes
                        // are keyed by the final bookinfo address.
                        bookInfo = new BookInfo(bookinfoUrl, BookInfo.getFilesDirectoryForFlipbook(flipbookString, this), true);
                        notesKey = bookinfoUrl;
                        noteManager = new NoteManager(notesKey, this);
                    } catch (Exception e) {
                        // A constructor failure shows a non-cancelable dialog whose only button
                        // closes the reader. The exception message is used when there is one.
                        String message = e.getMessage();
                        if (message == null) {
                            message =  "The publication could not be opened. Please contact the publisher for further information";
                        }

                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(message).setTitle("Sorry");
                        builder.setCancelable(false);
                        builder.setPositiveButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } finally {
                        // The finally block starts loading only when the constructor succeeded, so
                        // a failed open never reaches the delegate callbacks.
                        if (bookInfo != null) {
                            bookInfo.startLoadingWithDelegate(this);
                        }
                    }
                }
            } else {
                // Only a restored, already loaded BookInfo on the first resume after creation is
                // redrawn. That covers the pager frame, the background image if its file is still
                // on disk, the preloading-finished setup, the intro image and a fresh auto-flip
                // timer.
                if (bookInfo.readyToView()) {
                    if (configurationChanged) {
                        setPagerFrame("Configuration change.");
                        String bgImagePath = bookInfo.getBackgroundImagePath();
                        if (bgImagePath != null) {
                            if (new File(bgImagePath).exists()) {
                                bookinfoRetrievedBackgroundImageWithLocalPath(bgImagePath, bookInfo);
                            }
                        }

                        BookinfoFinishedPreloadingPages(bookInfo.getPreCacheAmount(), bookInfo);
                        setIntroImage(bookInfo);

                        // Passing false starts the timer without turning a page.
                        autoFlip(false);

                        if (!bookInfo.isFeaturesEnabled()){
                            featurePanel.setVisibility(View.GONE);
                            featurePanelHolder.setVisibility(View.GONE);
                            featurePanelButton.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // A lock left from before recreation is shown again.
            if (shouldBeLoginLocked) {
                lockForLogin();
            }

            if (viewPagerWrapper != null) {
                if (bookInfo != null) {
                    // Returning to a zoomed-in book snaps back to the unzoomed view.
                    if (bookInfo.readyToView() && viewPagerWrapper.getCurrentZoomLevel() > 1) {
                        viewPagerWrapper.resetZoom();
                    }
                }
            }
        } catch (NullPointerException e) {
            Log.e("TAG", "Null pointer on resume", e);
            Crashlytics.logException(e);
        }
    }

    private void setIntroImage(BookInfo bookInfo) {
        // Shows the intro image beside the cover only in landscape, and only with presentation
        // view and centred covers both off; in every other layout it is hidden. Nothing changes
        // when the feature is off or the view is absent.
        try {
            if (bookInfo != null && introImageView != null && bookInfo.introImageEnabled) {
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        && !bookInfo.isPresentationViewEnabled() && !bookInfo.centerCovers) {
                    introImageView.setVisibility(View.VISIBLE);
                    FlipbookUtils.getPicasso().load(new File(bookInfo.getIntroImagePath()))
                            .into(introImageView);
                } else {
                    introImageView.setVisibility(View.GONE);
                }

            }
        } catch (NullPointerException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setCurrentScreen(this,"Flipbook Screen",null);
        // Reset on each creation; otherwise the static would keep the value from an earlier
        // instance.
        restoredFromSavedState = false;

        if (savedInstanceState != null) {
            restoredFromSavedState = true;
            // A recreated activity resumes from the index saved in onSaveInstanceState. getInt
            // gives 0 if nothing was saved, and getBoolean gives false.
            resumetoPage = savedInstanceState.getInt("lastPage");
            autoFlipPaused = savedInstanceState.getBoolean("autoFlipPaused");
            notesKey = savedInstanceState.getString("notesKey");
        } else {
            resumetoPage = -1;
            Intent sourceIntent = getIntent();

            boolean recentLaunch = sourceIntent.getBooleanExtra("recentLaunch", false);

            // A launch from the recent shortcut reports shortcut use on API 25 and later, then
            // reopens the last page stored by onStop. That value is 1-based, so it is lowered by
            // one: the default 1 maps to index 0, and a stored 0 maps to -1, which also opens
            // index 0.
            if (recentLaunch) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                    ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                    if (shortcutManager != null) {
                        shortcutManager.reportShortcutUsed("recent");
                    }
                }
                try {
                    SharedPreferences sharedPref = getSharedPreferences("flipbooks", Context.MODE_PRIVATE);
                    resumetoPage = sharedPref.getInt("lastIssuePage", 1) - 1;
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get last page", e);
                }
            } else if (sourceIntent.hasExtra("page")) {
                // The "page" extra is a 1-based page number.
                resumetoPage = sourceIntent.getIntExtra("page", 0) - 1;
            }

        }

        // Kept in a field so that every opening of the audio panel attaches the same listener to
        // its close button.
        closeAudioClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAudioPanel();
            }
        };

        Log.i(TAG, "Page to resume to: " + resumetoPage);

        setContentView(R.layout.activity_fullscreen_view);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // popBookInfo hands back a BookInfo saved before recreation, if there is one. It is
        // rewired to this activity, and its NoteManager is rebuilt from the notesKey restored from
        // the bundle.
        bookInfo = FlipbookSaveStateFragment.getInstance(getSupportFragmentManager()).popBookInfo();

        if (bookInfo != null) {
            bookInfo.setDelegate(this);
            noteManager = new NoteManager(notesKey, this);
        }

        // Listeners and styling are applied only when every view was found; otherwise the failure
        // is only logged.
        if (getViewsFromLayout()) {
            viewPagerWrapper.requestLayout();
            viewPager.requestLayout();

            featurePanelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isFeaturePanelOpen) {
                        closeFeaturePanel();
                    } else {
                        openFeaturePanel();
                    }
                }
            });

            thumbnailsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isThumbnailsPanelOpen) {
                        closeThumbnailsPanel();
                    } else {
                        openThumbnailsPanel();
                    }
                }
            });

            // Resets zoom and hides the button that was tapped.
            resetZoom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPagerWrapper.resetZoom();
                    v.setVisibility(View.INVISIBLE);
                }
            });

            // For a ready book the preloader is hidden at once and the page counter is styled. The
            // light theme swaps in a white circle background.
            if (bookInfo != null && bookInfo.readyToView()) {
                fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());
                preloaderContainer.setVisibility(View.GONE);

                if (bookInfo.isFeaturesEnabled()){
                    featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());

                } else {
                    featurePanelHolder.setVisibility(View.GONE);
                }

                setIntroImage(bookInfo);

                if (pageCounter != null && bookInfo.getSkinTheme() == BookInfo.SkinTheme.LIGHT_THEME) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white, null));
                    } else {
                        pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white));
                    }
                    pageCounter.setTextColor(Color.BLACK);
                }

                // On Lollipop and later, a one-state list tints the counter background with the
                // panel colour in the enabled state. The text takes the icon colour, replacing the
                // black set just above.
                if (pageCounter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int[][] states = new int[][]{
                            new int[]{android.R.attr.state_enabled},
                    };

                    int[] colors = new int[]{
                            bookInfo.getFeaturePanelBackgroundColor(),
                    };

                    ColorStateList colorStateList = new ColorStateList(states, colors);
                    pageCounter.setBackgroundTintList(colorStateList);
                    pageCounter.setTextColor(bookInfo.getFeaturePanelIconColor());
                }
            } else if (bookInfo != null) {
                bookInfo.setDelegate(this);

                preloaderContainer.setBackgroundColor(bookInfo.getBackgroundColor());
                fullScreenContainer.setBackgroundColor(bookInfo.getBackgroundColor());

                preloaderImage.setImageURI(Uri.parse("file://" + bookInfo.getPreloaderImagePath()));
                preloaderText.setText(R.string.LOADING);
                preloaderText.setTextColor(bookInfo.getPreLoaderColor());

                preloaderSpinner.getIndeterminateDrawable().setColorFilter(bookInfo.getPreLoaderColor(), PorterDuff.Mode.MULTIPLY);
                if (!bookInfo.bottomNavigationEnabled) {
                    thumbnailsHolder.setVisibility(View.INVISIBLE);
                }

            } else {
                // No book yet: colours saved from an earlier opening give the preloader its look
                // until loading reports its own.
                loadQuickStateData();
            }
            setIntroImage(bookInfo);
        } else {
            Log.e(TAG, "Something went horribly wrong in onCreate");
        }
    }

    /**
     * Reads the preloader look stored in the "flipbookquickstate" preferences. Whether a lookup
     * happens depends on either extra being present, but the lookup key is always the "flipbook"
     * extra.
     */
    private void loadQuickStateData() {
        String flipbookString = getIntent().getStringExtra("flipbook");
        String flipbookUrl = getIntent().getStringExtra("bookinfoUrl");
        if (flipbookUrl == null) {
            flipbookUrl = flipbookString;
        }

        if (flipbookUrl != null) {
            SharedPreferences sharedPref = getSharedPreferences("flipbookquickstate", Context.MODE_PRIVATE);
            FlipbookQuickStateData data = FlipbookQuickStateData.dataFromPreferencesForUrl(flipbookString, sharedPref);

            if (data != null) {
                preloaderContainer.setBackgroundColor(data.getBackgroundColor());
                fullScreenContainer.setBackgroundColor(data.getBackgroundColor());

                preloaderText.setText(R.string.LOADING);
                preloaderText.setTextColor(data.getPreloadColor());

                preloaderSpinner.getIndeterminateDrawable().setColorFilter(data.getPreloadColor(), PorterDuff.Mode.MULTIPLY);

                // noFade shows the stored preloader image without Picasso's fade-in.
                Picasso.with(this).load(new File(data.getPreloaderImage())).noFade().into(preloaderImage);

                if (data.getBackgroundImage() != null) {
                    bookinfoRetrievedBackgroundImageWithLocalPath(data.getBackgroundImage(), null);
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Finds the views in the inflated layout and builds the panel helper, whose callback bridges
     * feature-panel actions to this activity. It returns false if any step throws, which leaves
     * the later fields null.
     */
    private boolean getViewsFromLayout() {
        boolean viewsCreated = false;

        try {
            viewPager = findViewById(R.id.pager);
            viewPagerWrapper = findViewById(R.id.pagerwrapper);
            pageCounter = findViewById(R.id.page_counter);

            // On phones in portrait the counter is kept visible but transparent, so the alpha
            // animations in the pager callbacks can fade it in and out.
            if (isDeviceSmartphone() && getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                pageCounter.setAlpha(0);
                pageCounter.setVisibility(View.VISIBLE);
            }

            bannerImage = findViewById(R.id.bannerButton);
            isFeaturePanelOpen = true;
            isThumbnailsPanelOpen = true;
            featurePanel = findViewById(R.id.featureHolder);
            featurePanelButton = findViewById(R.id.featureButton);
            featurePanelHolder = findViewById(R.id.featurePanel);

            //******************FEATURE PANEL************************
            panelHelper = new FlipbookActivityPanelHelper(this,bookInfo,new FlipbookActivityPanelHelper.CallBack() {
                // Opening a feature marks auto-flip paused, unless the feature is auto-flip itself
                // or auto-flip is off. The pending timer is cancelled in every case.
                @Override
                public void pauseAutoFlip(BookInfo.Feature feature) {
                    if (bookInfo.autoFlipEnabled && feature != BookInfo.Feature.AUTO_FLIP) {
                        autoFlipPaused = true;
                    }

                    if (autoFlipTimer != null) {
                        autoFlipTimer.cancel();
                    }
                }

                // Works as a toggle: a running auto-flip is paused and a paused one is resumed
                // with a new timer, each with a toast.
                @Override
                public void resumeAutoFlip() {
                    if (!autoFlipPaused) {
                        Toast.makeText(FlipbookActivity.this, "Autoflip Paused", Toast.LENGTH_SHORT).show();
                        autoFlipPaused = true;
                    } else {
                        Toast.makeText(FlipbookActivity.this, "Autoflip Resumed", Toast.LENGTH_SHORT).show();
                        autoFlipPaused = false;
                        autoFlip(false);
                    }
                }

                @Override
                public void openClippingTool() {
                    FlipbookActivity.this.openClippingTool();
                }

                @Override
                public PageCell[] visiblePageCells() {
                    return viewPager.getVisiblePageCells();
                }

                @Override
                public int getCurrentPage() {
                    return FlipbookActivity.this.getCurrentPage();
                }

                @Override
                public void openPanel(String panel) {
                    showFeaturePopUpPanel(panel);
                }

                @Override
                public void closePanel() {
                    closeFeaturePanel();
                }
            });

            featurePanel.setDelegate(panelHelper);

            //************************THUMBNAILS*****************************
            introImageView = findViewById(R.id.introImage);
            thumbnailsRecycler = findViewById(R.id.thumbnailsPager);
            thumbnailsHolder = findViewById(R.id.thumbnailsHolder);
            thumbnailsButton = findViewById(R.id.thumbnailsButton);

            popUpPanel = findViewById(R.id.popup_panel);
            popupContainer = findViewById(R.id.popup_container);
            audioPanel = findViewById(R.id.audio_panel);
            resetZoom = findViewById(R.id.zoomResetButton);
            fullScreenContainer = findViewById(R.id.FullScreenContainer);
            preloaderContainer = findViewById(R.id.splashContainer);
            preloaderSpinner = findViewById(R.id.preloaderSpinner);
            preloaderText = findViewById(R.id.loadingText);
            preloaderImage = findViewById(R.id.preloaderImage);

            viewsCreated  = true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to inflate all views from layout");
        }

        return viewsCreated;
    }

    @Override
    public boolean gesturesEnabled(View v) {
        if (v instanceof ZoomLayout) {
            return true;
        }
        return false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        FlipbookSaveStateFragment.getInstance(getSupportFragmentManager()).saveBookInfo(bookInfo);

        if (bookInfo != null && bookInfo.readyToView()) {
            outState.putInt("lastPage", viewPager.positionOfCurrentPage());
        }

        if (autoFlipPaused != null) {
            outState.putBoolean("autoFlipPaused", autoFlipPaused);
        }
        outState.putString("notesKey", notesKey);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);


        Log.i(TAG, "--------------------------------Configuration Change-------------------------");
        boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
        Crashlytics.log("Configuration changed to " + (landscape ? "Landscape" : "Portrait"));

        Bundle params = new Bundle();
        params.putString("orientation", landscape ? "Landscape" : "Portrait");
        analytics.logEvent("orientation_change", params);

    }


    @Override
    public boolean isFinishing() {
        return super.isFinishing();
    }

    @Override
    public void onDestroy() {
        activityHelper.trash();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (autoFlipTimer != null) {
            autoFlipTimer.cancel();
            autoFlipTimer.purge();
        }

        closeFeaturePanel();
        configurationChanged = false;
        if (reciever != null) {
            try {
                unregisterReceiver(reciever);
            } catch (Exception e) {
                Log.w(TAG, "Problem unregistering network receiver" , e);
            }
        }
    }

    @Override
    protected void onStop() {
        SharedPreferences sharedPref = getSharedPreferences("flipbooks", Context.MODE_PRIVATE);
        try {
            int currentPage = getCurrentPage();
            sharedPref.edit().putInt("lastIssuePage", currentPage).apply();
        } catch (Exception e) {
            sharedPref.edit().putInt("lastIssuePage", 0).apply();
            Log.e(TAG, "Failed to store lastIssuePage");
        }

        super.onStop();

        if (!isChangingConfigurations()) {
            shouldBeLoginLocked = false;
            if (bookInfo != null) {
                bookInfo.stopTasks();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        reciever = new FlipbookBroadcastReciever();
        reciever.setNetworkCallback(new FlipbookBroadcastReciever.FlipbookConnectivityCallback() {
            @Override
            public void networkConnectionChanged(boolean online) {
                // Going offline while downloads run shows a long toast, which can be tapped to
                // dismiss where the system gives text toasts a view (not from API 30). Any other
                // change, including coming back online, reloads the pager so missing pages are
                // fetched again.
                if (!online && bookInfo != null && bookInfo.downloadsInProgress()) {
                    final Toast t = Toast.makeText(FlipbookActivity.this, "Internet connection lost, some pages or media may not load correctly.", Toast.LENGTH_LONG);
                    if (t.getView() != null) {
                        t.getView().setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                t.cancel();
                            }
                        });
                    }
                    t.show();
                } else {
                    viewPager.reloadData();
                }
            }
        });
    }

    /**
     * Looks up the page at the index and passes that page's number to setPageWithIndex. Nothing
     * happens before the pager exists.
     */
    public void setPage(int index) {
        if (viewPager != null) {
            viewPager.setPageWithIndex(bookInfo.getPage(index).getPageNumber());
        }
    }

    @Override
    public String getFilesDirectoryForFlipbook(String flipbook) {
        String appLaunchDirectory = FlipbookUtils.getFlipbookFilesDir(this);
        String extChild = FlipbookUtils.md5(flipbook);
        String flipbookDir = appLaunchDirectory + "/" + extChild +"/";
        File launchDir = new File(flipbookDir);
        if(!launchDir.exists()) {
            if(launchDir.mkdirs()) {
                return flipbookDir;
            }
        } else {
            return flipbookDir;
        }

        return null;
    }

    /**
     * Runs one auto-flip step when auto-flip is enabled and not paused. With forward true it first
     * advances, then schedules the next step after autoFlipInterval seconds, so an interval of 5
     * gives a 5000 ms delay. Timer fires on its own thread, so each step is posted back to the
     * main looper. Passing false only restarts the wait.
     */
    public void autoFlip(boolean forward) {
        if (bookInfo != null) {
            try {
                // autoFlipPaused unboxes here. While it is null this throws NullPointerException,
                // caught below, so no timer starts.
                if (!autoFlipPaused && bookInfo.autoFlipEnabled) {
                    final Handler mainHandler = new Handler(getMainLooper());

                    if (forward) {
                        // Moves on by the pages shown at once. The chain stops by marking the flip
                        // paused once the last page is shown. The timer below is still scheduled,
                        // but its callback then does nothing.
                        int nextIndex = viewPager.positionOfCurrentPage() + numberOfPagesToDisplay(viewPager);
                        // For example, in a 12-page book shown as spreads, position 10 gives 12,
                        // which is not below 12, so the chain pauses instead of moving.
                        if (nextIndex >= bookInfo.getNumPages()) {
                            autoFlipPaused = true;
                        } else {
                            goToPage(nextIndex);
                        }
                    }

                    // Cancelling first keeps a single pending step, even when autoFlip is called
                    // again before the timer fires.
                    if (autoFlipTimer != null) {
                        autoFlipTimer.cancel();
                        autoFlipTimer.purge();
                    }

                    autoFlipTimer = new Timer();
                    autoFlipTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        autoFlip(true);
                                    } catch (Exception e) {
                                        Log.e(TAG, e.toString());
                                    }
                                }
                            });
                        }
                    }, bookInfo.autoFlipInterval * 1000);
                }
            } catch (NullPointerException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void BookinfoDidStartReadingXml(BookInfo bookInfo) {
        preloaderSpinner = findViewById(R.id.preloaderSpinner);
        preloaderText = findViewById(R.id.loadingText);
        preloaderContainer = findViewById(R.id.splashContainer);
        preloaderImage = findViewById(R.id.preloaderImage);
        preloaderText.setText(R.string.READING_DATA);
    }

    @Override
    public void bookinfoRetrievedBackgroundImageWithLocalPath(@NonNull String localPath, @Nullable BookInfo bookInfo) {

        AppCompatImageView flipbookBackgroundImageView = findViewById(R.id.flipbookBackgroundImageView);

        if (flipbookBackgroundImageView.getDrawable() == null || !localPath.equals(lastBackgroundImagePath)) {
            Picasso.with(this).load(new File(localPath)).fit().into(flipbookBackgroundImageView);
        }

        AppCompatImageView flipbookSplashBackgroundImageView = findViewById(R.id.flipbookSplashBackgroundImageView);

        if (flipbookSplashBackgroundImageView.getDrawable() == null || !localPath.equals(lastBackgroundImagePath)) {
            Picasso.with(this).load(new File(localPath)).fit().into(flipbookSplashBackgroundImageView);
        }
    }

    @Override
    public void BookinfoRetrievedBackgroundColor(int color, BookInfo bookInfo) {
        preloaderContainer.setBackgroundColor(color);
        fullScreenContainer.setBackgroundColor(color);
    }

    @Override
    public void BookinfoRetrievedPreloaderImageWithLocalPath(String localPath, BookInfo bookInfo) {
        preloaderImage.setImageURI(Uri.parse("file://" + localPath));
        preloaderText.setText(R.string.READING_CONTENT);
    }

    @Override
    public void BookinfoRetrievedPreloaderTextColor(int color, BookInfo bookInfo) {
        preloaderText.setTextColor(color);
        preloaderSpinner.getIndeterminateDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void BookinfoFinishedPreloadingPages(int preCacheAmount, final BookInfo bookInfo) {
        // Built on the calling thread; the timed-login task posts back through it.
        final Handler handler = new Handler();
        featurePanelColor = bookInfo.getFeaturePanelBackgroundColor();
        arrowColor = bookInfo.getFeaturePanelIconColor();

        setTheme(bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME ? R.style.DarkAppTheme : R.style.LightAppTheme);
        setIntroImage(bookInfo);

        if (bookInfo.isFeaturesEnabled()) {
            featurePanel.setEnabledFeatures(bookInfo.getEnabledFeatures());

            // Backgrounds are recoloured in place. A GradientDrawable keeps its shape; any other
            // background must be a ColorDrawable, or the cast fails.
            if (featurePanelColor != 0) {
                Drawable buttonBackground = featurePanelButton.getBackground();
                if (buttonBackground.getClass() == GradientDrawable.class) {
                    ((GradientDrawable) buttonBackground).setColor(featurePanelColor);
                } else {
                    ((ColorDrawable) buttonBackground).setColor(featurePanelColor);
                }

                Drawable panelBackground = featurePanel.getBackground();
                if (panelBackground.getClass() == GradientDrawable.class) {
                    ((GradientDrawable) panelBackground).setColor(featurePanelColor);
                } else {
                    ((ColorDrawable) panelBackground).setColor(featurePanelColor);
                }
            }
        } else {
            featurePanelHolder.setVisibility(View.GONE);
        }

        // With features off, the panel, its holder and its button are all hidden.
        if (!bookInfo.isFeaturesEnabled()) {
            featurePanel.setVisibility(View.GONE);
            featurePanelHolder.setVisibility(View.GONE);
            featurePanelButton.setVisibility(View.GONE);
        }

        // Banners show only when enabled and the list has items, and they rotate at the book's
        // banner interval.
        if (bookInfo.isBannersEnabled() && bookInfo.banners != null && bookInfo.banners.size() > 0) {
            bannerImage.setVisibility(View.VISIBLE);
            bannerImage.initBanners(bookInfo.banners.toArray(new BannerItem[bookInfo.banners.size()]), bookInfo.getBannerInterval());
        } else {
            bannerImage.setVisibility(View.GONE);
        }

        // The thumbnail colours are always applied, even when featurePanelColor is 0, which makes those
        // backgrounds transparent.
        Drawable thumbnailsBackground = thumbnailsRecycler.getBackground();
        if (thumbnailsBackground.getClass() == GradientDrawable.class) {
            ((GradientDrawable) thumbnailsBackground).setColor(featurePanelColor);
        } else {
            ((ColorDrawable) thumbnailsBackground).setColor(featurePanelColor);
        }

        Drawable thumbnailsButtonBackground = thumbnailsButton.getBackground();
        if (thumbnailsButtonBackground.getClass() == GradientDrawable.class) {
            ((GradientDrawable) thumbnailsButtonBackground).setColor(featurePanelColor);
        } else {
            ((ColorDrawable) thumbnailsButtonBackground).setColor(featurePanelColor);
        }

        if (!bookInfo.bottomNavigationEnabled) {
            thumbnailsHolder.setVisibility(View.INVISIBLE);
        }

        closeButton = findViewById(R.id.flipbookClose);

        // On Lollipop and later the button is tinted, first for the theme and then with the panel
        // colours, which replace the theme tints. Older versions hide the button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            boolean darkTheme = bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME;
            closeButton.setImageTintList(ColorStateList.valueOf(darkTheme ? Color.WHITE : Color.BLACK));
            closeButton.setBackgroundTintList(ColorStateList.valueOf(darkTheme ? Color.BLACK : Color.WHITE));

            closeButton.setImageTintList(ColorStateList.valueOf(bookInfo.getFeaturePanelIconColor()));
            closeButton.setBackgroundTintList(ColorStateList.valueOf(bookInfo.getFeaturePanelBackgroundColor()));
        } else {
            closeButton.setVisibility(View.GONE);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeFlipbook();
            }
        });

        // Timed login locks an unauthenticated reader after the timeout; 120 seconds gives 120000
        // ms. The Timer runs on a background thread, so the lock is posted through handler.
        // timerLocked marks the lock as timer-made for unlockPublication.
        if (!bookInfo.isUserAuthenticated() && bookInfo.isUserLoginEnabled()
                && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_TIME) {
            long delay = bookInfo.getUserLoginTimeoutSeconds() * 1000;
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            lockForLogin();
                            bookInfo.timerLocked = true;
                        }
                    });
                }
            }, delay);
        }

        setPagerFrame("Bookinfo ready.");
        viewPager.reloadData();

        // The reader slides in whether translation setup succeeds or fails, so a failed setup
        // never blocks the book.
        if (!FlipbookTranslations.getInstance().isInitialised()) {
            FlipbookTranslations.getInstance().initialiseUsingDefaultsWithCallback(this, new FlipbookTranslations.FlipbookTranslationCallack() {
                @Override
                public void success() {
                    animateFlipbookIntoView();
                }

                @Override
                public void failed() {
                    animateFlipbookIntoView();
                }
            });
        } else {
            animateFlipbookIntoView();
        }
    }

    /**
     * Slides the preloader up by the pager's height over 300 ms, after a 100 ms delay. The start
     * hook wires the pager and thumbnails so pages draw under the moving preloader, and the end
     * hook finishes the setup.
     */
    private void animateFlipbookIntoView() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(preloaderContainer, "translationY", -viewPager.getAccurateHeight());
        animation.setDuration(300);
        animation.setStartDelay(100);
        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                viewPager.delegateReady(FlipbookActivity.this);
                // A resumetoPage of -1 means no page to resume to, so index 0 opens.
                viewPager.setPageWithIndex(resumetoPage > -1 ? resumetoPage : 0);

                // Width over height; a 1000 by 1414 page gives about 0.707, which the thumbnail
                // strip uses for its cells.
                float pageRatio = (bookInfo.getOrgPageWidth() * 1.0f) / (bookInfo.getOrgPageHeight() * 1.0f);
                thumbnailsRecycler.setRightToLeft(bookInfo.isRightToLeft());
                thumbnailsRecycler.setPages(bookInfo.getPages(), bookInfo.getFlipbookFilesUrl(), pageRatio);
                // The strip starts at the first page whatever resumetoPage holds;
                // flipbookPagerDidDisplayPageWithIndex moves it to the page actually shown.
                thumbnailsRecycler.setPage(0);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // After the slide, the pager reloads, the preloader leaves the layout and a
                // start-of-reading login lock applies. Both panels, laid out open, are closed, and
                // autoFlip(false) starts the first wait.
                viewPager.reloadData();
                preloaderContainer.setVisibility(View.GONE);

                if (bookInfo.isUserLoginEnabled() && !bookInfo.isUserAuthenticated()
                        && bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_START) {
                    lockForLogin();
                }

                setPagerFrame("Animation End");
                closeFeaturePanel();
                closeThumbnailsPanel();
                autoFlip(false);

                Log.i(TAG, "Animation END: page:" + resumetoPage + ", check" + restoredFromSavedState);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animation.start();
    }

    @Override
    public void BookinfoDidFinishReadingXml(BookInfo bookInfo) {
        preloaderText.setText(R.string.DOWNLOADING_ASSETS);

        if (panelHelper != null) {
            panelHelper.setBookInfo(bookInfo);
        }

        if (pageCounter != null && bookInfo.getSkinTheme() == BookInfo.SkinTheme.LIGHT_THEME) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white, null));
            } else {
                pageCounter.setBackground(getResources().getDrawable(R.drawable.circle_white));
            }
            pageCounter.setTextColor(Color.BLACK);
        }

        if (pageCounter != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int[][] states = new int[][]{
                    new int[]{android.R.attr.state_enabled},
                    new int[]{android.R.attr.state_active},
            };

            int[] colors = new int[]{
                    bookInfo.getFeaturePanelBackgroundColor(),
                    bookInfo.getFeaturePanelBackgroundColor(),
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            pageCounter.setBackgroundTintList(colorStateList);
            pageCounter.setTextColor(bookInfo.getFeaturePanelIconColor());
        }
    }

    @Override
    public void BookinfoFailedToReadXml(BookInfo bookInfo, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(message).setTitle("Failed to open publication");
            builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } catch (Exception e) {
            finish();
        }

        if (bookInfo != null) {
            try {
                Crashlytics.log("Failed to read bookinfo file: " + bookInfo.getBookinfoUrl());
            } catch (Exception e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    @Override
    public void magazineIsNotValidForBookinfo(BookInfo bookInfo) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Apologies, the flipbook is not associated with a valid template").setTitle("Ooops");
        builder.setPositiveButton("Go Back", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void BookinfoFinishedDownloadingPage(int index, BookInfo bookInfo) {
        if (viewPager != null && viewPager.positionOfCurrentPage() == index) {
            viewPager.updatePage(index);
        }
    }

    @Override
    public BookInfo getBookInfo() {
        return bookInfo;
    }


    @Override
    public void pagerDidZoomWithLevel(Object pager, float zoomLevel) {
        if (zoomLevel > 1) {
            if (bookInfo.autoFlipEnabled) {
                autoFlipPaused = true;
            }
        } else if (zoomLevel == 1) {
            // Any pause is cleared here, including one set from the feature panel or an advert.
            if (autoFlipPaused) {
                autoFlipPaused = false;
                autoFlip(false);
            }
        } else if(zoomLevel < 1.3) {
            snapBackZoom();
        }
        if (zoomLevel > 1.3) {
            thumbnailsHolder.setVisibility(View.INVISIBLE);
            featurePanelHolder.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);

        } else {
            thumbnailsHolder.setVisibility(bookInfo.bottomNavigationEnabled ? View.VISIBLE : View.INVISIBLE);
            featurePanelHolder.setVisibility(bookInfo.isFeaturesEnabled() ? View.VISIBLE : View.GONE);
            closeButton.setVisibility(View.VISIBLE);
        }

        // LOGIN_ZOOM locks an unauthenticated reader on every zoom callback, including the one for
        // level 1.
        boolean authenticated = bookInfo.isUserAuthenticated();

        if (bookInfo.isUserLoginEnabled() && !authenticated) {
            if (bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_ZOOM) {
                lockForLogin();
            }
        }
    }

    @Override
    public FlipbookReadDirection readDirectionForFlipbookRecycler(Object recycler) {
        FlipbookReadDirection direction;

        if (bookInfo != null) {
            if (bookInfo.isRightToLeft()) {
                direction = FlipbookReadDirection.READ_RIGHT_LEFT;
            } else {
                direction = FlipbookReadDirection.READ_LEFT_RIGHT;
            }
        } else {
            direction = FlipbookReadDirection.READ_LEFT_RIGHT;
        }

        return direction;
    }

    @Override
    public BookInfo getBookinfo() {
        return bookInfo;
    }

    /**
     * Clears the static lock, marks the user authenticated, drops a timer lock and ends
     * saved-login verification.
     */
    public void unlockPublication() {
        shouldBeLoginLocked = false;
        bookInfo.setUserAuthenticated(true);

        if (bookInfo.timerLocked) {
            bookInfo.timerLocked = false;
        }
        bookInfo.verifyingSavedLogin = false;
    }

    public void lockForLogin() {
        // Delegates as an unforced lock.
        lockForLogin(false);
    }

    public void lockForLogin(boolean forceUserLogin) {
        // Locks only when login is enabled and the user is not authenticated. The dialog appears
        // when there is no saved login, when a saved login cannot be tried (offline and outside
        // the grace window), or when forced; otherwise a saved login is verified online. Offline
        // with a saved login inside the grace window, the reader stays open with
        // shouldBeLoginLocked set.
        if (bookInfo.isUserLoginEnabled() && !bookInfo.isUserAuthenticated()) {
            shouldBeLoginLocked = true;
            boolean haveSavedInfo = bookInfo.hasSavedLogin();
            boolean canAttemptSavedLogin = isNetworkOnline() || (haveSavedInfo && bookInfo.checkLoginGrace());
            if (!haveSavedInfo || !canAttemptSavedLogin || forceUserLogin) {
                loginPanelOpen = true;
                if (loginDialog == null) {
                    loginDialog = new LoginDialog(this, bookInfo, new LoginDialog.CallBack() {
                        @Override
                        public void verifyLogin() {
                            FlipbookActivity.this.verifyLogin();
                        }
                    });
                }

                // The dialog is shown only if it is not already showing. A false return from show
                // is logged and keeps the lock pending for the next onResume.
                if (!loginDialog.isShowing() && !loginDialog.show(this)) {
                    Log.e(TAG, "Could not open login dialog");
                    shouldBeLoginLocked = true;
                }

            } else if (canAttemptSavedLogin) {
                if (isNetworkOnline()) {
                    verifyLogin();
                }
            }
        }
    }

    /**
     * Maps a login result to a toast. LOGIN_SUCCESS saves the login and unlocks. Any other result,
     * including one that has no message, removes the saved login and forces the login dialog.
     */
    public void showInvalidLogin(final BookInfo.LoginResult result) {

        boolean success = false;

        Toast t = null;

        switch (result) {
            default:
                break;
            case LOGIN_SUCCESS:
                Log.e(TAG,"Login is invalid but result is success ??");
                bookInfo.saveCurrentLogin();
                success = true;
                break;
            case BAD_PASSWORD:
                t = Toast.makeText(getApplicationContext(), "Invalid Login Details", Toast.LENGTH_SHORT);
                break;
            case ACCOUNT_DISABLED:
                t = Toast.makeText(getApplicationContext(), "Account disabled for this user", Toast.LENGTH_SHORT);
                break;
            case SERVER_ERROR:
                t = Toast.makeText(getApplicationContext(), "Server error - please try again later", Toast.LENGTH_SHORT);
                break;
            case SERVER_UNAVAILABLE:
                t = Toast.makeText(getApplicationContext(), "Login server is currently under maintenance, please try again in a few moments", Toast.LENGTH_SHORT);
                break;
            case UNKNOWN:
                t = Toast.makeText(getApplicationContext(), "An unknown error occurred and we were unable to login", Toast.LENGTH_SHORT);
                break;
            case NETWORK_ERROR:
                t = Toast.makeText(getApplicationContext(), "A network error occurred. Please check your internet connection", Toast.LENGTH_SHORT);
                break;
        }

        if (t != null) {
            t.show();
        }

        if (success) {
            unlockPublication();
        } else {
            bookInfo.removeSavedLogin();
            lockForLogin(true);
        }
    }

    /**
     * Runs LoginVerificationTask on bookInfo. Success unlocks, and every other result goes through
     * showInvalidLogin.
     */
    private void verifyLogin() {
        new LoginVerificationTask(bookInfo, new LoginVerificationTask.Callback() {
            @Override
            public void loginCompletedWithResult(BookInfo.LoginResult result) {
                switch (result) {
                    case LOGIN_SUCCESS:
                        unlockPublication();
                        break;
                    default:
                        showInvalidLogin(result);
                        break;
                }
            }
        }).login();
    }

    @Override
    public int numberOfPagesForFlipbookPager(Object pager) {
        int pages = 0;
        if (bookInfo != null) {
            pages = bookInfo.getNumPages();
        }
        return pages;
    }

    @Override
    public void pagerMoving() {
        pagerIdle = false;
        if (pageCounterAnimOut != null) {
            pageCounterAnimOut.cancel();
        }
        int page = viewPager.numberOfCurrentPage();
        pageCounter.setText(String.valueOf(page));
    }

    @Override
    public void pagerIsIdle() {
        pagerIdle = true;
        if (pageCounterAnimOut == null) {
            pageCounterAnimOut = ObjectAnimator.ofFloat(pageCounter, "alpha", 0);
            pageCounterAnimOut.setDuration(100);
            pageCounterAnimOut.setStartDelay(1000);
        }

        if (pagerIdle && pageCounter.getAlpha() > 0) {
            pageCounterAnimOut.start();
        }
    }

    @Override
    public void flipbookPagerDidDisplayPageWithIndex(int index, Object pager) {
        if (pageCounter != null && pageCounter.getAlpha() < 1) {
            ObjectAnimator pageCounterAnim = ObjectAnimator.ofFloat(pageCounter, "alpha", 1);
            pageCounterAnim.setDuration(100);
            pageCounterAnim.start();
        }
        // A swipe starts settling while the old page is still in view, so the counter is set here.
        pageCounter.setText(String.valueOf(viewPager.numberOfCurrentPage()));

        if (index == 0)  {
            setIntroImage(bookInfo);
            // The playing flag set below keeps later visits to index 0 from opening another player
            // while it stays set. With login enabled, background audio waits until the user is
            // authenticated.
            if (!getBookInfo().isBackgroundAudioPlaying()) {
                boolean loginOK = true;

                if (bookInfo.isUserLoginEnabled()) {
                    if (!bookInfo.isUserAuthenticated()) {
                        loginOK = false;
                    }
                }

                if (getBookInfo().getBackgroundAudioOn() && loginOK) {
                    String backgroundAudioTarget = getBookInfo().getBackgroundAudioTarget();
                    openAudioPanel(getBookInfo().getBackgroundAudioLocal(),backgroundAudioTarget, index,false, false);
                    getBookInfo().setBackgroundAudioPlaying(true);
                }
            }
        } else {
            // The intro image is shown only beside the cover.
            introImageView.setVisibility(View.GONE);
        }
        thumbnailsRecycler.setPage(index);

        if (bookInfo.isUserLoginEnabled() && !bookInfo.isUserAuthenticated()) {
            if (bookInfo.getUserLoginType() == BookInfo.UserLoginType.LOGIN_PAGE) {
                // The login page number is 1-based, so page 5 locks at index 4.
                if (index == bookInfo.getUserLoginPageNumber() - 1) {
                    lockForLogin();
                }
            }
        }

        Crashlytics.log("Opened page " + index);
    }

    @Override
    public boolean autoPlaysAllowed() {

        boolean bookReady = false;

        if (bookInfo != null) {
            if (bookInfo.readyToView()) {
                bookReady = true;

            }
        }

        boolean loginOk = true;

        if (bookInfo != null) {
            if (bookInfo.isUserLoginEnabled()) {
                if (!bookInfo.isUserAuthenticated()) {
                    loginOk = false;
                }
            }
        }

        Log.v(TAG, "AutoPlay Check: BookInfo Ready: " + bookReady + ", User Authorised: " + loginOk + ", Scroll state OK:true");

        if (bookReady && loginOk) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAudioPopUpOpen() {
        return audioPopUpOpen;
    }

    @Override
    public void closeOpenPanels() {
        if (audioPopUpOpen) {
            if (!getBookInfo().isBackgroundAudioPlaying()) {
                closeAudioPanel();
            }
        }
    }

    @Override
    public boolean verticalScrolling() {
        if (bookInfo != null) {
            return bookInfo.readyToView() && bookInfo.isVerticalScroll();
        } else {
            return false;
        }
    }

    @Override
    public boolean rightToLeft() {
        if (bookInfo != null) {
            return bookInfo.readyToView() && bookInfo.isRightToLeft();
        } else {
            return false;
        }
    }

    @Override
    public void flipbookPagerWillFinishDisplayingPageWithIndex(int index, View cell, Object pager) {
        if (pager == viewPager) {
            if (cell.getParent() == null) {
                ((PageCell) cell).clearImage();
            }
        }
    }

    @Override
    public int numberOfPagesToDisplay(Object pager) {
        if (pager instanceof FlipbookPageRecycler) {
            if (bookInfo != null) {
                if(bookInfo.isPresentationViewEnabled()) {
                    Log.i(TAG, "pager will have 1 page. (Presentation)");
                    return 1;
                } else {
                    int orientation = this.getResources().getConfiguration().orientation;

                    boolean isLandScape = orientation == Configuration.ORIENTATION_LANDSCAPE;
                    boolean isSquare = bookInfo.getOrgPageHeight() == bookInfo.getOrgPageWidth();
                    if(isLandScape && isSquare) {
                        Log.i(TAG, "pager will have 1 page. (Square)");
                        return 1;
                    } else {
                        if(isLandScape) {
                            Log.i(TAG, "pager will have 2 pages. (Landscape)");
                            return 2;
                        } else {
                            Log.i(TAG, "pager will have 1 page. (Portrait)");
                            return 1;
                        }
                    }
                }
            } else {
                Log.i(TAG, "pager will have 1 page. (Null Bookinfo)");
                return 1;
            }
        } else {
            if(bookInfo == null) {
                Log.i(TAG, "pager will have 1 page. (Null Bookinfo)");
                return 1;
            } else {
                Log.i(TAG, "pager will have 1 page. (Unknown pager)");
                return 1;
            }
        }
    }

    @Override
    public boolean flipbookPagerSupportsGestures(Object pager) {
        if (pager == viewPager) {
            return true;
        }

        return false;
    }

    /**
     * Logs the feature, switches visible cells to their large images and lays the clipping view
     * over the pager wrapper. closeClippingTool reverses both steps.
     */
    private void openClippingTool() {
        Crashlytics.log("Opening clipping tool");
        Bundle params = new Bundle();
        params.putString("item_id", "clipping_tool");
        params.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", params);

        for (PageCell cell : viewPager.getVisiblePageCells()) {
            if (cell != null) {
                cell.setLargeImage();
            }
        }

        ClippingToolView clippingToolView = new ClippingToolView(this, viewPagerWrapper);
        clippingToolView.setDelegate(this);
        fullScreenContainer.addView(clippingToolView);
    }

    @Override
    public void openCommentDialogWith(@NonNull String email) {
        Crashlytics.log("Opening comment dialog with email: " + email);
        Bundle params = new Bundle();
        params.putString("item_id", "comment");
        params.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", params);

        CommentDialog dialog = new CommentDialog(this,bookInfo,email,getCurrentPage());
        dialog.show();
    }

    @Override
    public boolean shouldAudioPlayerStartPlaying(AudioPlayerView playerView) {
        if (playerView != null && preparingAudioPlayback) {
            return true;
        } else if (audioCurrentlyPlaying || pageDelayTimerRunning) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void audioPlayerDidStartPlaying(AudioPlayerView playerView) {
        audioCurrentlyPlaying = true;
        preparingAudioPlayback = false;
    }

    @Override
    public void audioPlayerDidEndPlaying(AudioPlayerView playerView) {
        preparingAudioPlayback = false;
        audioCurrentlyPlaying = false;

        closeAudioPanel();

        if (bookInfo.isAudioBookEnabled() || playerView.isTrack()) {
            int sourcePage = playerView.getIndexOfSourcePage();
            processAudioBookEventWithSourcePage(sourcePage);
        }
    }

    @Override
    public void startPageTurnDelayTimer(int time, final int sourcePage) {
        boolean startAudioBook = shouldAudioPlayerStartPlaying(null);

        if (time > -1 && startAudioBook) {
            if (pageTurnHandler == null) {
                pageTurnHandler = new Handler();
            }

            int seconds;

            if (time >= 1000) {
                seconds = time / 1000;
            } else {
                seconds = time;
            }

            pageDelayTimerStarted();

            pageTurnHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Cleared before handing on, since processAudioBookEventWithSourcePage returns
                    // early while the flag is set.
                    pageDelayTimerRunning = false;
                    pageDelayTimerEnded(sourcePage);
                }
            }, seconds * 1000);
        }
    }

    private void pageDelayTimerStarted() {
        pageDelayTimerRunning = true;
    }

    /**
     * Ends the page delay and moves the audiobook on.
     */
    private void pageDelayTimerEnded(int sourcePage) {
        pageDelayTimerRunning = false;
        processAudioBookEventWithSourcePage(sourcePage);
    }

    /**
     * Moves the audiobook on after a track or page delay ends. It does nothing while a delay timer
     * is running or a player is still preparing. It runs when no audio is playing, and never once
     * the activity helper has been trashed.
     */
    private void processAudioBookEventWithSourcePage(int sourcePage) {

        if (pageDelayTimerRunning || preparingAudioPlayback) {
            return;
        }

        if (!audioCurrentlyPlaying && !activityHelper.isTrashed()) {
            // With one visible page, the pager goes to the source page and, after 1 s, items on
            // the shown pages are forced to auto-run. With two pages, only a source on the right
            // causes the move; a source on the left changes nothing.
            int[] indexes = viewPager.getVisiblePageIndexes();
            if (indexes.length == 1) {
                goToPage(sourcePage);
                new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.forceAutoRunItems();
                        }
                    }, 1000);
            } else if (indexes.length == 2) {
                if (indexes[0] == sourcePage) {
                    PageCell rightCell = viewPager.getVisiblePageCells()[1];
                } else if (indexes[1] == sourcePage) {
                    goToPage(indexes[1]);
                    new Handler(getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            viewPager.forceAutoRunItems();
                        }
                    }, 1000);
                }
            }
        }
    }

    /**
     * Slides the holder to translationY 0, then swaps and recolours the toggle icon.
     */
    private void openFeaturePanel() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", 0);
        animation.setDuration(300);
        animation.start();
        ImageView im = featurePanelHolder.findViewById(R.id.featureButtonImage);
        im.setImageResource(R.drawable.au_light);

        // The matrix zeroes the red, green and blue multipliers and keeps alpha. Every pixel
        // therefore takes the constant offsets computed from arrowColor, and the icon becomes one
        // flat colour that keeps its own transparency.
        float[] addArray = {
                0,0,0,0, (arrowColor & 0xff0000) / 65535,
                0,0,0,0, (arrowColor & 0xff00) / 255,
                0,0,0,0, arrowColor & 0xff, 0,0,0,1,0,
        };

        ColorMatrix matrixW = new ColorMatrix(addArray);
        ColorMatrixColorFilter filterW = new ColorMatrixColorFilter(matrixW);
        im.setColorFilter(filterW);

        isFeaturePanelOpen = true;
    }

    private void openThumbnailsPanel() {
        // Loads the thumbnails before sliding the strip into view.
        thumbnailsRecycler.load();

        ObjectAnimator animation = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", 0);
        animation.setDuration(300);
        animation.start();
        ImageView im = thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        im.setImageResource(R.drawable.ad_light);

        float[] addArray = {
                0,0,0,0, (arrowColor & 0xff0000) / 65535,
                0,0,0,0, (arrowColor & 0xff00) / 255,
                0,0,0,0, arrowColor & 0xff, 0,0,0,1,0,
        };

        ColorMatrix matrixW = new ColorMatrix(addArray);
        ColorMatrixColorFilter filterW = new ColorMatrixColorFilter(matrixW);
        im.setColorFilter(filterW);

        isThumbnailsPanelOpen = true;
    }

    private void closeThumbnailsPanel(){
        // The hidden position is one strip height below its laid-out place.
        ObjectAnimator animation = ObjectAnimator.ofFloat(thumbnailsHolder, "translationY", thumbnailsRecycler.getHeight());
        animation.setDuration(300);
        animation.start();
        ImageView im = thumbnailsButton.findViewById(R.id.thumbnailsButtonImage);
        im.setImageResource(R.drawable.au_light);
        float[] addArray = {
                0, 0, 0, 0, (arrowColor & 0xff0000) / 65535,
                0, 0, 0, 0, (arrowColor & 0xff00) / 255,
                0, 0, 0, 0, arrowColor & 0xff, 0, 0, 0, 1, 0,
        };

        ColorMatrix matrixW = new ColorMatrix(addArray);
        ColorMatrixColorFilter filterW = new ColorMatrixColorFilter(matrixW);
        im.setColorFilter(filterW);

        isThumbnailsPanelOpen = false;

    }

    public ContentsMenu getContentsMenu() {
        // Needs a BookInfo to exist.
        return bookInfo.getContentsMenu();
    }

    @Override
    public String imagePathForPageThumbnailAtIndex(int index) {
        return bookInfo.getPage(index).getRemoteThumbImagePath();
    }

    @Override
    public void bookmarkPanelSelectedPageAtIndex(int index) {
        // In spreads the pager itself moves to the spread holding the index.
        viewPager.setPageWithIndex(index);
    }

    @Override
    public int indexOfCurrentPage() {
        return viewPager.numberOfCurrentPage() - 1;
    }

    @Override
    public String filesUrlOfCurrentFlipbook() {
        return bookInfo.getFlipbookFilesUrl();
    }

    @Override
    public void pagerSizeChanged(@Nullable String from) {

        if (bookInfo != null && bookInfo.readyToView() && !pagerFrameSet) {
            pagerSizeChanged = true;
            setPagerFrame(from);
        } else if (pagerFrameSet) {
            float x = (viewPagerWrapper.getChildWidth() - viewPager.viewWidth()) / 2;
            float y = (viewPagerWrapper.getChildHeight() - viewPager.viewHeight()) / 2;

            viewPager.setX(x);
            viewPager.setY(y);
        }
    }

    /**
     * Fits one page into the pager's measured area, keeping the original aspect, doubles the width
     * for spreads, and centres the pager in the wrapper. The pager is made visible first. The
     * frame is set once; a zero size clears the latch so a later call can retry.
     */
    private void setPagerFrame(String from) {
        FlipbookPageRecycler pagerView = viewPager;

        int visibility = pagerView.getVisibility();
        if (visibility != View.VISIBLE) {
            Log.w(TAG, "Making pager visible " + from);
            pagerView.setVisibility(View.VISIBLE);
        }

        float pagerWidth = viewPager.pixelWidthOfPage();
        float pagerHeight = viewPager.getViewHeight();

        if (pagerWidth != 0 && pagerHeight != 0) {
            if (!pagerFrameSet) {
                Log.i(TAG, "Setting pager frame " + from);
                pagerFrameSet = true;
                float orgPageWidth = bookInfo.getOrgPageWidth();
                float orgPageHeight = bookInfo.getOrgPageHeight();

                float pageW, pageH;
                float scale, inverseScale;

                boolean pageIsTall = orgPageHeight > orgPageWidth;

                boolean spreadsEnabled = this.numberOfPagesToDisplay(pagerView) == 2;

                PageFrame pageFrameExact;

                // A tall page is fitted to the height first, then to the width if it overflows. A
                // 1000 by 1414 page in a 1200 by 1600 area scales by 1600/1414, about 1.13, giving
                // 1131.5 wide, which fits, so the frame is 1131.5 by 1600.
                if (pageIsTall) {
                    scale = pagerHeight / orgPageHeight;

                    float scaledPageWidth = orgPageWidth * scale;

                    if (scaledPageWidth > pagerWidth) {
                        inverseScale = orgPageHeight / orgPageWidth;
                        pageW = pagerWidth;
                        // The height-fitted page was too wide, so the width fills the pager and
                        // the height follows the page aspect.
                        pageH = pagerWidth * inverseScale;
                        pageFrameExact = new PageFrame(0, 0, pageW, pageH, scale, inverseScale);
                    } else {
                        pageFrameExact = new PageFrame(0, 0, scaledPageWidth, pagerHeight, scale, 0);
                    }
                } else {
                    // A wide or square page is fitted to the width first. A 1600 by 1000 page in a
                    // 1200 by 600 area gives 750 high, which is too tall, so it becomes 960 by 600
                    // using the 1.6 width-to-height ratio.
                    scale = pagerWidth / orgPageWidth;

                    pageH = orgPageHeight * scale;
                    pageW = pagerWidth;

                    if (pageH > pagerHeight) {
                        inverseScale = orgPageWidth / orgPageHeight;
                        pageW = pagerHeight * inverseScale;
                        pageH = pagerHeight;
                        pageFrameExact = new PageFrame(0, 0, pageW, pageH, scale, inverseScale);

                    } else {
                        pageFrameExact = new PageFrame(0, 0, pageW, pageH, scale, 0);
                    }

                    //Inverse of above
                    if (pageFrameExact.width > pagerWidth) {
                        // A frame still wider than the pager is refitted to the pager width.
                        inverseScale = orgPageHeight / orgPageWidth;
                        pageW = pagerWidth;
                        pageH = pagerWidth * inverseScale;
                        pageFrameExact = new PageFrame(0, 0, pageW, pageH, scale, inverseScale);
                    }
                }

                FrameLayout.LayoutParams pageParams;

                pageParams = (FrameLayout.LayoutParams) pagerView.getLayoutParams();

                // Math.round gives whole pixels: 1131.5 becomes 1132, and as a spread 2263.08
                // becomes 2263.
                pageParams.height = Math.round(pageFrameExact.height);
                pageParams.width = Math.round(spreadsEnabled ? pageFrameExact.width * 2 : pageFrameExact.width);

                pagerView.setLayoutParams(pageParams);

                // The pager is centred inside the wrapper. A 1131 px pager in a 1400 px wrapper
                // sits at x = 134, as the halving is integer division.
                float x = (viewPagerWrapper.getViewWidth() - pageParams.width) / 2;
                float y = (viewPagerWrapper.getViewHeight() - pageParams.height) / 2;

                pagerView.setX(x);
                pagerView.setY(y);

                Log.i(TAG, "Pager frame set " + from);

            } else {
                Log.w(TAG, "Pager frame not set. Pager frame already calculated and set. " + from);
            }

        } else {
            pagerFrameSet = false;
            Log.w(TAG, "Pager frame not set. Pager size not yet calculated. " + pagerWidth +"x" + pagerHeight + " " + from);
        }
    }

    /**
     * Opens the panel named case-insensitively; "thumbs" is an alias for "thumbnails", and unknown
     * names are logged as errors. Phones pass 2 and larger devices pass 3 as the first argument to
     * the bookmark and thumbnail fragments, while search always gets 1.
     */
    public void showFeaturePopUpPanel(String name) {
        int subUnits;

        if (isDeviceSmartphone()) {
            subUnits = 2;
        } else {
            subUnits = 3;
        }

        if (name.equalsIgnoreCase("bookmarks")) {
            Crashlytics.log("Opening bookmarks panel");
            Bundle params = new Bundle();
            params.putString("item_id", "bookmarks");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            BookmarkFragment bookmarkFragment = BookmarkFragment.newInstance(subUnits, (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME));
            bookmarkFragment.show(getSupportFragmentManager(), "bookmarkFragment");


        } else if (name.equalsIgnoreCase("search")) {
            Crashlytics.log("Opening search panel");
            Bundle params = new Bundle();
            params.putString("item_id", "search");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            SearchFragment searchFragment = SearchFragment.newInstance(1, (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME));
            searchFragment.setSearchProvider(bookInfo.getSearchProvider());
            searchFragment.show(getSupportFragmentManager(), "searchFragment");

        } else if (name.equalsIgnoreCase("thumbnails") || name.equalsIgnoreCase("thumbs")) {
            Crashlytics.log("Opening thumbnails panel");

            Bundle params = new Bundle();
            params.putString("item_id", "thumbnails");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            ArrayList<Thumbnail> thumbnails = new ArrayList<>();

            // One thumbnail per page. The second value is the 0-based index, so page 8 gives 7,
            // which onThumbnailSelected passes to goToPage.
            for (Page page : bookInfo.getPages()) {
                Thumbnail thumbnail = new Thumbnail(
                        page.getPageNumber(),
                        page.getPageNumber()-1,
                        page.getRemoteThumbImagePath(),
                        page.getThumbImagePath());
                thumbnails.add(thumbnail);
            }

            ThumbnailFragment fragment = ThumbnailFragment.newInstance(subUnits,thumbnails, (bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME));
            fragment.show(getSupportFragmentManager(), "thumbnailFragment");
        } else if (name.equalsIgnoreCase("contents")) {
            Crashlytics.log("Opening contents menu panel");
            Bundle params = new Bundle();
            params.putString("item_id", "contents");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            FragmentManager fm = getSupportFragmentManager();

            // A contents menu that fails to build or show is logged rather than crashing the
            // reader.
            try {
                ContentsDialog contentsDialog = ContentsDialog.newInstance(getContentsMenu(), bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
                contentsDialog.show(fm,"contentsMenu");
            } catch (RuntimeException e) {
                Log.e(TAG, "Contents menu could not be launched", e);
            }
        } else {
            Log.e(TAG, "Could not open feature panel.", new RuntimeException("Unknown feature type: " + name));
        }
    }

    @Override
    public void openWebPanel(String url) {
        Crashlytics.log("Opening web panel");
        Bundle params = new Bundle();
        params.putString("item_id", "web_button");
        params.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", params);
        activityHelper.openWebPanel(url);
    }

    @Override
    public void openInfoPanel(InteractiveItem item) {
        Crashlytics.log("Opening info panel");
        Bundle params = new Bundle();
        params.putString("item_id", "info_button");
        params.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", params);
        InfoDialogFragment infoDialog = InfoDialogFragment.newInstance(item.getTitle(), item.getTextContent(), bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME);
        FragmentManager fm = getSupportFragmentManager();
        infoDialog.show(fm,"infoDialog");
    }

    @Override
    public void openVideoPanel(InteractiveItem item) {
        if (!isChangingConfigurations() && !isFinishing()) {
            Crashlytics.log("Opening video panel");
            Bundle params = new Bundle();
            params.putString("item_id", "video_panel");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);
            String localTarget = item.target.replace(bookInfo.getFlipbookFilesUrl(), bookInfo.getLocalFilesDirectory() +"files/");
            VideoPlayerFragment videoPlayerFragment = VideoPlayerFragment.newInstance(item.videoType, item.target, localTarget, fullScreenContainer, new VideoPlayerFragment.VideoCloseCallback() {
                @Override
                public void onClose() {
                    popupContainer.setVisibility(View.INVISIBLE);
                }
            });
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction ft = fragmentManager.beginTransaction();

            ft.add(R.id.popup_container, videoPlayerFragment);

            popupContainer.setVisibility(View.VISIBLE);

            ft.commit();
        }
    }

    @Override
    public void openImageGallery(InteractiveItem item) {
        if (!isChangingConfigurations() && !isFinishing()) {
            Crashlytics.log("Opening image gallery");
            Bundle params = new Bundle();
            params.putString("item_id", "image_gallery");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            ImageGalleryDialogFragment.newInstance(item,bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME, bookInfo.getFlipbookFilesUrl()).show(getSupportFragmentManager(), "ImageGalleryDialogFragment");
        }
    }

    @Override
    public void openInteractivePopUpDialogFragment(InteractiveItem item) {
        if (!isChangingConfigurations() && !isFinishing()) {
            Crashlytics.log("Opening hub panel");
            Bundle params = new Bundle();
            params.putString("item_id", "hub_panel");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            // Any earlier hub dialog is removed in the same transaction, and the back stack entry
            // lets Back undo that transaction.
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment prev = getSupportFragmentManager().findFragmentByTag("hubdialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            FlipbookHubFragment.newInstance(item, bookInfo, bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME).show(ft, "hubdialog");
        }
    }

    @Override
    public void openAnimationPanelWithUrl(String url) {
        if (!isChangingConfigurations() && !isFinishing()) {
            Crashlytics.log("Opening animation panel");

            Bundle params = new Bundle();
            params.putString("item_id", "animation_panel");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            if (bookInfo != null) {
                AnimationFragment animationFragment = AnimationFragment.newInstance(bookInfo.getSkinTheme() == BookInfo.SkinTheme.DARK_THEME, url);
                animationFragment.show(getSupportFragmentManager(), "animationFragment");
            }
        }
    }

    @Override
    public void openAdPanel(InteractiveItem item) {
        if (!isChangingConfigurations() && !isFinishing()) {

            Crashlytics.log("Opening advert panel");

            Bundle params = new Bundle();
            params.putString("item_id", "advert_panel");
            params.putInt("page", getCurrentPage());
            analytics.logEvent("open_feature", params);

            String fileTarget = item.localTarget;

            String target = item.target;
            String link = item.getAdLink();

            // A target without "http" anywhere in it is taken as relative to the book's files URL.
            // Auto-flip is paused while the advert shows. show can throw IllegalStateException,
            // which is logged and reported.
            if (!target.contains("http")) {
                String filesUrl = bookInfo.getFlipbookFilesUrl();
                target = filesUrl + target;
            }

            autoFlipPaused = true;

            AdvertDialogFragment adFrag = AdvertDialogFragment.newInstance(fileTarget, target, link);

            try {
                adFrag.show(getSupportFragmentManager(), "advertFragment");
            } catch (IllegalStateException e) {
                Log.e(TAG, "Could not launch ad panel", e);
                Crashlytics.logException(e);
            }
        }
    }

    @Override
    public void openAudioPanel(String pathLocal, String pathRemote, int indexOfSourcePage, boolean hidden, boolean isTrack) {
        Crashlytics.log("Opening audio panel");

        Bundle params = new Bundle();
        params.putString("item_id", "audio_panel");
        params.putInt("page", getCurrentPage());
        analytics.logEvent("open_feature", params);

        AudioPlayerView audioPlayerView = new AudioPlayerView(this);
        audioPlayerView.configure(pathLocal, pathRemote);
        audioPlayerView.setTrack(isTrack);
        audioPlayerView.setDelegate(this, indexOfSourcePage);

        if (popUpPanel != null) {
            preparingAudioPlayback = true;
            audioPanel.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
            audioPopUpOpen = true;
            audioPanel.addView(audioPlayerView);
            currentAudio = audioPlayerView;

            ImageButton audioCloseButton = findViewById(R.id.audio_close);

            audioCloseButton.setOnClickListener(closeAudioClickListener);

            audioPlayerView.play();
        }
    }

    /**
     * Needs a player opened by openAudioPanel; it stops that player and removes it from the panel.
     */
    public void closeAudioPanel() {
        audioPanel.setVisibility(View.GONE);
        currentAudio.stop();
        audioPanel.removeView(currentAudio);
        audioPopUpOpen = false;
    }

    @Override
    public void goToPage(String page) {
        Crashlytics.log("Going to page (String) " + page);
        Bundle params = new Bundle();
        params.putInt("page", getCurrentPage());
        analytics.logEvent("jump_to_page", params);

        if (viewPagerWrapper.getCurrentZoomLevel() > 1) {
            viewPagerWrapper.resetZoom();
        }

        closeThumbnailsPanel();

        try {
            if (audioCurrentlyPlaying) {
                // Audio keeps playing across the jump when it is background audio or part of an
                // audiobook.
                if (!bookInfo.getBackgroundAudioOn() && !bookInfo.isAudioBookEnabled()) {
                    closeAudioPanel();
                }
            }


            int pageIndex = Integer.parseInt(page);

            if (pageIndex != 0) {
                pageIndex--;

                if (Integer.parseInt(page) % 2 > 0 && numberOfPagesToDisplay(viewPager) == 2) {
                    pageIndex--;
                }

                if (pageIndex < 0) {
                    pageIndex = 0;
                }
                viewPager.setPageWithIndex(pageIndex);
            }

        } catch (NullPointerException e) {
            Log.e(TAG,"Could not jump to page", e);
            Crashlytics.logException(e);
        }
    }

    @Override
    public void goToPage(int index) {
        Crashlytics.log("Going to page (int) " + index);
        if (viewPagerWrapper.getCurrentZoomLevel() > 1) {
            viewPagerWrapper.resetZoom();
        }

        closeThumbnailsPanel();
        viewPager.setPageWithIndex(index);
    }

    /**
     * Returns the 1-based page number of the current position.
     */
    public int getCurrentPage() {
        return viewPager.numberOfCurrentPage();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.book_slide_in_right, R.anim.book_slide_out_right);
    }

    @Override
    public void onBackPressed() {
        if (viewPagerWrapper.getZoomLevel() > 1.0) {
            snapBackZoom();
        } else {
            super.onBackPressed();
            finish();
        }
    }

    public void snapBackZoom() {
        viewPagerWrapper.resetZoom();
    }

    /**
     * Online means the active network reports CONNECTED. No network, or any error while asking,
     * counts as offline.
     */
    public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            }
        }catch(Exception e){
            e.printStackTrace();

            return false;
        }
        return status;

    }

    @Override
    public void startActivity(Intent i) {
        try {
            super.startActivity(i);
        } catch (ActivityNotFoundException e) {
            try {
                String message = e.getMessage();
                if (message == null) {
                    message = "Your device can not open this type of link";
                }

                Crashlytics.log("No activity: " + e.toString());

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(message).setTitle("Sorry");
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            } catch (NullPointerException e1) {
                Log.e(TAG, e1.toString());
            }
        }
    }

    @Override
    public void closeClippingTool(ClippingToolView clippingToolView) {
        for (PageCell cell : viewPager.getVisiblePageCells()) {
            if (cell != null) {
                cell.setSmallImage();
            }
        }

        fullScreenContainer.removeView(clippingToolView);
    }


    @Override
    public void clippingToolGotBitmap(ClippingToolView clippingToolView, Bitmap clipped) {
        // The tool is closed before the dialog shows. The chosen bitmap is kept for the
        // permission result callback.
        closeClippingTool(clippingToolView);

        ClippingDialog dialog = new ClippingDialog(
                this,
                bookInfo,
                getCurrentPage(),
                clipped,
                new ClippingDialog.CallBack() {
                    @Override
                    public void saveTempBitmap(Bitmap bitmap) {
                        shareTempBitmap = false;
                        tempBitmap = bitmap;
                    }

                    @Override
                    public void saveShareBitmap(Bitmap bitmap) {
                        shareTempBitmap = true;
                        tempBitmap = bitmap;
                    }
                });

        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the result of request code 12 is handled, and only when the first permission was
        // granted. shareTempBitmap, set by the clipping dialog, chooses between saving the
        // clip and sharing it.
        if (requestCode == 12) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                if (!shareTempBitmap) {

                    // The title is "Flipbook Clipping " plus the local time in this pattern. A
                    // null URI from insertImage means the save failed.
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    boolean saved = MediaStore.Images.Media.insertImage(getContentResolver(), tempBitmap, "Flipbook Clipping " + timeStamp, "Clipping") != null;

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(saved ? "Image saved to gallery" : "Image could not be saved").setTitle(saved ? "Saved" : "Not saved");
                    builder.setCancelable(true);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                } else {

                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
                    // Sharing also inserts the image into the gallery first, and the returned
                    // content URI is what gets shared. If the insert fails, the share is dropped
                    // without a message.
                    String saved = MediaStore.Images.Media.insertImage(getContentResolver(), tempBitmap, "Flipbook Clipping " + timeStamp, "Clipping");
                    if (saved == null) {
                        return;
                    }
                    Uri path = Uri.parse(saved);

                    Intent share = new Intent(Intent.ACTION_SEND);
                    share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    share.putExtra(Intent.EXTRA_STREAM, path);
                    share.setType("image/jpeg");
                    startActivity(Intent.createChooser(share, "Flipbook Clipping"));
                }
            }
        }
    }

    @Override
    public void onListFragmentInteraction(HubsLiteArticle item, HubsLiteCategory category) {
        String url = item.optionUrl;

        if (item.contentType.equalsIgnoreCase("articles") || item.contentType.equalsIgnoreCase("write") || item.contentType.equalsIgnoreCase("email")) {
            url = bookInfo.getHubController().getHubsUrl().replace("/api/", "/") + bookInfo.getHubController().getHubId() + "/section/" + category.getCategoryId() + "/article/" + item.article_id + "?partial=true";
            Log.i(TAG, "Launching url: " + url);
        }
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(bookInfo.getFeaturePanelBackgroundColor());

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(this, Uri.parse(url));
    }

    /**
     * Slides the feature panel up by its own height so it sits above the screen, then swaps and
     * recolours the toggle icon.
     */
    public void closeFeaturePanel() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(featurePanelHolder, "translationY", -featurePanel.getAccurateHeight());
        animation.setDuration(300);
        animation.start();
        ImageView im = featurePanelHolder.findViewById(R.id.featureButtonImage);
        im.setImageResource(R.drawable.ad_light);
        float[] addArray = {
                0, 0, 0, 0, (arrowColor & 0xff0000) / 65535,
                0, 0, 0, 0, (arrowColor & 0xff00) / 255,
                0, 0, 0, 0, arrowColor & 0xff, 0, 0, 0, 1, 0,
        };

        ColorMatrix matrixW = new ColorMatrix(addArray);
        ColorMatrixColorFilter filterW = new ColorMatrixColorFilter(matrixW);
        im.setColorFilter(filterW);

        isFeaturePanelOpen = false;
    }

    @Override
    public void onListFragmentInteraction(SearchProvider.SearchResult item) {
        int pageNumber = item.pageNumber;

        goToPage(pageNumber -1);
    }

    @Override
    public void onThumbnailSelected(Thumbnail thumbnail) {
        goToPage(thumbnail.getPageIndex());
    }

    @Override
    public float maxScale() {
        return bookInfo != null ? bookInfo.getMaxZoomLevel() : 4;
    }

    @Override
    public boolean isDeviceSmartphone() {
        return FlipbookUtils.isDeviceSmartphone(this);
    }

    @Override
    public boolean networkAvailable() {
        return FlipbookUtils.isNetworkOnline(this);
    }

    @Override
    public Window getVideoWindow() {
        return getWindow();
    }

    @Override
    public void openUri(Uri url) {
        try {
            if (url != null && url.getScheme() != null) {
                if (url.getScheme().equalsIgnoreCase("https")  || url.getScheme().equalsIgnoreCase("http")) {
                    Crashlytics.log("Opening Uri");
                    Log.i(TAG, "Opening url in custom tab: " + url.toString());
                    CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                    builder.setToolbarColor(bookInfo.getFeaturePanelBackgroundColor());
                    builder.setSecondaryToolbarColor(bookInfo.getFeaturePanelIconColor());
                    CustomTabsIntent customTabsIntent = builder.build();

                    try {
                        customTabsIntent.launchUrl(this, url);
                    } catch (ActivityNotFoundException e) {
                        Crashlytics.log("Opening http uri in chrome");
                        Log.e(TAG, "Could not open chrome custom tab", e);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(url);
                        startActivity(intent);
                    } catch (Exception e) {
                        Log.e(TAG, "Could not open chrome custom tab", e);
                        Toast.makeText(this, "Failed to open url. Url invalid", Toast.LENGTH_SHORT).show();
                        Crashlytics.logException(e);
                    }
                } else {
                    Crashlytics.log("Opening non http Uri");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(url);
                    startActivity(intent);
                }
            } else {
                Log.e(TAG, "Uri is null");
            }
        } catch (NullPointerException e) {
            Log.e(TAG, "Failed to open URL", e);
        }
    }

    @Override
    public void openUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            openUri(uri);
        } catch (Exception e) {
            Log.e(TAG, "Could not open string url", e);
        }
    }

    @Override
    public void disableExternalTouches() {
        viewPager.requestDisallowInterceptTouchEvent(true);
        viewPager.setScrollingEnabled(false);
    }

    @Override
    public void enableExternalTouches() {
        viewPager.requestDisallowInterceptTouchEvent(false);
        viewPager.setScrollingEnabled(true);
    }

    @Override
    public void startFloatingActions(String text, int[] positions, int pageIndex) {
        if (runningActionMode == null) {
            startSupportActionMode(new ActionMode.Callback() {
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    menu.add("Copy");
                    menu.add("Share");
                    menu.add("Annotate");
                    menu.add("Highlight");

                    copyItem = menu.getItem(0);
                    shareItem = menu.getItem(1);
                    noteItem = menu.getItem(2);
                    highlightItem = menu.getItem(3);

                    copyItem.setIcon(R.drawable.ic_action_copy);
                    shareItem.setIcon(R.drawable.ic_action_share);
                    noteItem.setIcon(R.drawable.ic_action_note);
                    highlightItem.setIcon(R.drawable.baseline_highlight_black_48);

                    copyItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    noteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    highlightItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    runningActionMode = mode;

                    return true;
                }

                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false tells the framework the menu needs no update.
                    return false;
                }

                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                    if (item == copyItem) {
                        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText("Text from Flipbook", actionModeText);
                        clipboard.setPrimaryClip(clip);
                    } else if (item == shareItem) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        shareIntent.putExtra(Intent.EXTRA_TEXT, actionModeText);
                        shareIntent.setType("text/plain");
                        // Subjects over 50 characters keep the first 47 and add "...", so a
                        // 60-character selection gives a 50-character subject.
                        String shareSub = actionModeText.length() > 50 ? actionModeText.substring(0, 47) + "..." : actionModeText;
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSub);
                        startActivity(Intent.createChooser(shareIntent, "Share selected text"));
                    } else if (item == noteItem) {
                        // The selection is kept for the dialog, since ending the mode clears it.
                        final int page = actionModePage;
                        final int[] positions = actionModePositions;
                        final EditText comment = new EditText(FlipbookActivity.this);
                        new AlertDialog.Builder(FlipbookActivity.this)
                                .setTitle("Annotate")
                                .setView(comment)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        saveNote(page, positions, comment.getText().toString());
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        // The mode ends while the annotate dialog is still open, so showNotes runs
                        // before any note is saved; saveNote shows the notes again after OK.
                        mode.finish();
                        showNotes();
                    } else if (item == highlightItem) {
                        // A null comment saves a highlight with no text.
                        saveNote(actionModePage, actionModePositions, null);
                        mode.finish();
                    }
                    return true;
                }

                @Override
                public void onDestroyActionMode(ActionMode mode) {
                    runningActionMode = null;
                    actionModeText = null;
                    actionModePage = -1;
                    actionModePositions = null;

                    copyItem = null;
                    shareItem = null;
                    noteItem = null;
                    highlightItem = null;
                }
            });
        }

        actionModeText = text;
        actionModePage = pageIndex;
        actionModePositions = positions;
    }

    /**
     * Saves a note on the selected words, and marks them on the pages shown.
     */
    private void saveNote(int page, int[] positions, String comment) {
        noteManager.saveNote(page, positions, comment);
        showNotes();
    }

    /**
     * Ends the selection on the pages shown, and marks their noted words.
     */
    private void showNotes() {
        for (PageCell cell : viewPager.getVisiblePageCells()) {
            if (cell != null) {
                cell.getWordsLayer().showNotes();
            }
        }
    }

    @Override
    public NoteManager getNoteManager() {
        return noteManager;
    }

    @Override
    public void endFloatingActions() {
        // Finishing the mode triggers onDestroyActionMode, which clears the selection fields.
        if (runningActionMode != null) {
            runningActionMode.finish();
        }
    }

    @Override
    public Context getBookContext(BookInfo bookInfo) {
        return this;
    }
}
