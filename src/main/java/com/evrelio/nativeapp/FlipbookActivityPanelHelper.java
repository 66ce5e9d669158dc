/*
 * Handles feature-bar presses for a flipbook screen. Each press first closes the open panel and
 * pauses auto flip. It then either asks the host, through CallBack, to open a panel or tool, or
 * runs the action here: sharing a page link, offering the PDF, translating visible pages, or
 * printing. Printing builds one HTML page of print images for the chosen range and loads it into
 * an off-screen WebView. The page goes to the Android print service once loaded, or after a
 * three-minute timeout if the user confirms. A single ProgressDialog field tracks the print from
 * the range choice until it is handed off.
 */
package com.evrelio.nativeapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.Page;
import com.evrelio.nativeapp.tdiflipbook.dialogs.PrintDialog;
import com.evrelio.nativeapp.tdiflipbook.features.featurebar.FeaturePanelDelegate;
import com.evrelio.nativeapp.tdiflipbook.features.panels.TranslationDialog;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import java.lang.ref.WeakReference;

/**
 * Settings, contents, search etc call backs, delegate pattern
 */
public class FlipbookActivityPanelHelper implements FeaturePanelDelegate {

    private static final String TAG = "PanelHelper";
    /**
     * Replaceable through setBookInfo; each action reads whatever book is set at the moment it
     * runs.
     */
    private BookInfo bookInfo;
    /**
     * Held weakly so this helper does not keep the activity alive; getActivity can return null
     * once the activity is gone.
     */
    private WeakReference<FragmentActivity> activityWeakReference;
    private CallBack callBack;

    public void setBookInfo(BookInfo bookInfo) {
        this.bookInfo = bookInfo;
    }

    /**
     * What the host screen provides: panel and clipping-tool control, auto-flip control, the
     * current page and the page cells on screen.
     */
    public interface CallBack {
        void closePanel();

        void openClippingTool();

        int getCurrentPage();

        void resumeAutoFlip();

        void pauseAutoFlip(BookInfo.Feature aFeature);

        void openPanel(String panel);

        PageCell[] visiblePageCells();
    }

    public FlipbookActivityPanelHelper(@NonNull FragmentActivity activity, @NonNull BookInfo bookInfo, @NonNull CallBack callBack) {
        this.activityWeakReference = new WeakReference<>(activity);
        this.callBack = callBack;
        this.bookInfo = bookInfo;
    }

    private FragmentActivity getActivity() {
        return this.activityWeakReference.get();
    }

    @Override
    public void featureButtonPressed(BookInfo.Feature whichfeature) {
        Crashlytics.log("Opening feature: " + whichfeature.name());

        callBack.closePanel();

        callBack.pauseAutoFlip(whichfeature);
        switch (whichfeature) {
            case SHARING:
                openShareIntent();
                break;
            case THUMBNAILS:
                callBack.openPanel("thumbs");
                break;
            case CONTENTS:
                callBack.openPanel("contents");
                break;
            case PRINT:
                this.printPage();
                break;
            case SEARCH:
                callBack.openPanel("search");
                break;
            case BOOKMARKS:
                callBack.openPanel("bookmarks");
                break;
            case DOWNLOAD:
                initiatePdfDownload();
                break;
            case TRANSLATE:
                promptTranslatePages();
                break;
            case CLIPPING_TOOL:
                callBack.openClippingTool();
                break;
            // AUTO_FLIP is paused above like every other feature and then resumed here.
            case AUTO_FLIP:
                callBack.resumeAutoFlip();
                break;
        }
    }

    private void promptTranslatePages() {
        // The visible cells are fetched twice: once for their count and once for the cells
        // themselves.
        new TranslationDialog(
                this.getActivity(),
                this.bookInfo,
                callBack.visiblePageCells().length,
                callBack.visiblePageCells()
        ).show();
    }

    /**
     * Asks for confirmation before opening the book's offline PDF.
     */
    private void initiatePdfDownload() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage("Download PDF version?").setTitle("Download");

        builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
            // Replaces the bookinfo file path with the PDF path, so "h/files/data/bookinfo.xml"
            // becomes "h/offline/download.pdf". A .json bookinfo URL is handled the same way. The
            // link is opened with ACTION_VIEW, leaving the download to whichever app handles it.
            public void onClick(DialogInterface dialog, int id) {
                // User clicked the Download button

                String offlinePdfURL = bookInfo.getBookinfoUrl().replace(bookInfo.getBookinfoUrl().contains("bookinfo.xml") ? "files/data/bookinfo.xml" : "files/data/bookinfo.json", "offline/download.pdf");

                Intent viewIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(offlinePdfURL));
                getActivity().startActivity(viewIntent);
            }
        });

        // Create the AlertDialog
        builder.setCancelable(true);
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Lets the user pick a page range, starting from the current page, and prints it through the
     * callback below.
     */
    private void printPage() {
        PrintDialog printDialog = new PrintDialog(
                this.getActivity(),
                this.bookInfo,
                callBack.getCurrentPage(),
                new PrintDialog.PrintDialogCallback() {
                    @Override
                    public void printPagesInRange(int start, int end) {
                        // The print framework needs KitKat or later. A second job is not started
                        // while the progress dialog is still showing; in that case, as on older
                        // devices, the "unavailable" alert is shown instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && (progressDialog == null || !progressDialog.isShowing())) {
                            // Indeterminate and not cancelable; it stays up until doWebViewPrint,
                            // alertPrintTimeout or createWebPrintJob dismisses it.
                            progressDialog = ProgressDialog.show(getActivity(), "Please wait", "Gathering pages", true, false);
                            StringBuilder html = new StringBuilder("<html><body>");
                            for (Page page : bookInfo.getPages()) {
                                // The range is inclusive: start 3 and end 5 give pages 3, 4 and 5,
                                // each as one full-width image, in getPages order.
                                if (page.getPageNumber() >= start && page.getPageNumber() <= end) {
                                    html.append("<img width='100%' height='auto' src='" + page.getPrintFileUri() + "'/>");
                                }
                            }
                            html.append("</body></html>");
                            doWebViewPrint(html.toString());
                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                            alert.setMessage("Printing is unavailable on your device").setTitle("Sorry");

                            alert.setCancelable(true);
                            AlertDialog error = alert.create();

                            error.show();
                        }

                    }
                });
        printDialog.show();
    }

    /**
     * Shares the current page's web link as plain text through a chooser; with no book set,
     * nothing happens.
     */
    private void openShareIntent() {
        if (this.bookInfo != null) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, pageUrl(this.bookInfo, callBack.getCurrentPage()));
            getActivity().startActivity(Intent.createChooser(sharingIntent, "Share this Publication"));
        }
    }

    /**
     * The web link of a page: the files URL's last "files/" becomes "index.html?page=" followed by
     * the page number. For example, "b/files/" on page 5 gives "b/index.html?page=5". A template
     * 100 book's files URL is its root, which has no "files/": "b/" gives "b/index.html?page=5".
     */
    public static String pageUrl(BookInfo bookInfo, int page) {
        String filesUrl = bookInfo.getFlipbookFilesUrl();
        int end = filesUrl.lastIndexOf("files/");
        return (end < 0 ? filesUrl : filesUrl.substring(0, end)) + "index.html?page=" + page;
    }

    /**
     * Shared across printing: it is created in printPagesInRange, updated by the WebView
     * callbacks, and dismissed when the job is handed off, times out or fails to start.
     */
    private ProgressDialog progressDialog;

    /**
     * Loads the HTML into an off-screen WebView and prints it once loading finishes or times out.
     */
    private void doWebViewPrint(String pageString) {
        // Create a WebView object specifically for printing

        WebView webView = null;
        try {
            webView = new WebView(getActivity());
        } catch (NoClassDefFoundError e) {
            Log.e(TAG, "Could not start webview", e);
        }

        if (webView != null) {
            webView.setWebViewClient(new WebViewClient() {
                // timeout stays true until onPageFinished clears it. preventPrint is set by the
                // timeout so a late onPageFinished doesn't print a second time.
                boolean timeout = true;
                boolean preventPrint = false;

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Returning false keeps any navigation inside this WebView.
                    return false;
                }

                public void onPageFinished(final WebView view, String url) {
                    timeout = false;
                    Log.i(TAG, "page finished loading " + url);
                    if (!preventPrint) {
                        progressDialog.setMessage("Starting print viewer");
                        createWebPrintJob(view);
                    }
                }

                @Override
                public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each onPageStarted starts its own timer of 1000 * 60 * 3 = 180000 ms. An
                    // interrupted sleep still goes on to the check below.
                    Thread timeoutThread = new Thread(new Runnable() {
                        public void run() {
                            // handler called after 3min
                            try {
                                Thread.sleep(1000 * 60 * 3);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // We have to perform updates to the UI on the UI thread, where the
                            // flags are also read and set, so onPageFinished runs either before or
                            // after this check and the page prints once.
                            new Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Acts only if the page has not finished; it then stops
                                    // loading and lets the user decide whether to print anyway.
                                    if (timeout) {
                                        preventPrint = true;
                                        view.stopLoading();
                                        alertPrintTimeout(view);
                                    }
                                }
                            });
                        }
                    });
                    timeoutThread.start();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Below API 23 the request object itself is logged instead of its URL.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        Log.i(TAG, "Error while generating print job, " + error.toString() + ". " + request.getUrl().toString());
                    } else {
                        Log.i(TAG, "Error while generating print job, " + error.toString() + ". " + request.toString());
                    }
                }

            });

            webView.setWebChromeClient(new WebChromeClient() {
                // progress runs from 0 to 100 and is shown as a percentage.
                public void onProgressChanged(WebView view, int progress) {
                    super.onProgressChanged(view, progress);
                    progressDialog.setMessage("Generating print job " + progress + "%");
                }
            });

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.setMessage("Generating print job");
            }

            // With no base URL, each img src is loaded exactly as written in the HTML.
            webView.loadDataWithBaseURL(null, pageString, "text/HTML", "UTF-8", null);
        } else {
            // Without a WebView nothing can print, so the non-cancelable dialog is closed here
            // rather than left on screen.
            progressDialog.dismiss();
        }

    }

    /**
     * Shown when loading takes over three minutes. It closes the progress dialog, and its OK
     * button prints whatever has loaded.
     */
    private void alertPrintTimeout(final WebView view) {
        try {
            // Wrapped so a failed dismiss does not stop the alert from showing.
            progressDialog.dismiss();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        AlertDialog alertDialog = builder.create();
        // Set the Alert dialog title
        alertDialog.setTitle(
                "Printing");
        // Set the Alert dialog message
        alertDialog.setMessage(
                "Print job timed out. Some pages may not print correctly.\n" +
                        "Please consider printing less pages & ensure you have a working network connection");
        // Set the neutral OK button, which prints anyway
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();

                        createWebPrintJob(view);
                    }
                });
        alertDialog.show();
    }

    /**
     * On KitKat and later, turns the WebView's content into a print job named after the app. From
     * Lollipop on, the document is also named "Flipbook".
     */
    private void createWebPrintJob(WebView webView) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            PrintManager printManager = (PrintManager) this.getActivity().getSystemService(Context.PRINT_SERVICE);
            PrintDocumentAdapter printAdapter = null;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                printAdapter = webView.createPrintDocumentAdapter("Flipbook");
            } else {
                printAdapter = webView.createPrintDocumentAdapter();
            }

            // A null adapter or PrintManager means no job is sent, but the dialog below is still
            // dismissed.
            if (printAdapter != null) {

                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.setMessage("Sending to print service");
                }

                String jobName = getActivity().getString(R.string.app_name) + " flipbook";

                if (printManager != null) {
                    printManager.print(jobName, printAdapter, new PrintAttributes.Builder().build());
                }
            }
        }

        // Dismissed whether or not a job was sent; only IllegalArgumentException is caught.
        try {
            progressDialog.dismiss();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Could not dismiss, or determine state of progress dialog", e);
        }
    }
}
