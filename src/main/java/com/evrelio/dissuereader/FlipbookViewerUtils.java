/*
 * Opens a flipbook issue in the viewer, or shows an offline alert when the issue is neither stored
 * on the device nor reachable over the network. openIssue works out which bookinfo file the issue
 * uses from its URL and version, then checks for a local copy of that file. It then builds a
 * viewflipbook intent that carries the issue URL, the bookinfo path and the start page. Before
 * launching, saveLastPublication stores that intent in the "flipbooks" preferences and, on API 25
 * and up, publishes it as the "recent" launcher shortcut. isNetworkOnline reports whether the
 * active network is connected.
 */
package com.evrelio.dissuereader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import com.crashlytics.android.Crashlytics;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.nativeapp.FlipbookActivity;

import java.io.File;
import java.util.Arrays;

public class FlipbookViewerUtils {
    public static void openIssue(@NonNull TdiIssue issue, @NonNull Activity activity, @NonNull Integer pageNumber){
        String filename;
        String localBookinfoPath = "";

        String flipbookUrl = issue.url;

        // A URL that already names a bookinfo file is passed to the viewer unchanged.
        if (flipbookUrl.contains("bookinfo.xml") || flipbookUrl.contains("bookinfo.json"))
            filename = flipbookUrl;
        else {
            // The version picks the format: 10.0 and up uses data/issue.json, 8.0 up to 10.0 uses
            // bookinfo.json, and older versions use bookinfo.xml; e.g. version 9.5 with URL
            // "base/" gives "base/files/data/bookinfo.json".
            if(issue.version >= 10.0f)
                filename = flipbookUrl + "data/issue.json";
            else
                filename = flipbookUrl + ((issue.version >= 8.0f) ? "files/data/bookinfo.json" : "files/data/bookinfo.xml");
        }

        // The local copy is looked for under the issue's files directory, using the same file kind
        // chosen above. A downloaded issue can then open without a network.
        localBookinfoPath = (filename.contains("bookinfo.xml")) ? FlipbookActivity.getFilesDirectoryForFlipbook(flipbookUrl, activity) + "files/data/bookinfo.xml" : (filename.contains("bookinfo.json")) ? FlipbookActivity.getFilesDirectoryForFlipbook(flipbookUrl, activity) + "files/data/bookinfo.json" : FlipbookActivity.getFilesDirectoryForFlipbook(flipbookUrl, activity) + "data/issue.json";

        // The local file's existence is what counts as downloaded, and the network is queried only
        // when that file is missing.
        boolean isDownloaded = new File(localBookinfoPath).exists();
        if(isDownloaded || isNetworkOnline(activity)){

            Crashlytics.log("Opening flipbook with url: " + issue.url);
            Uri bookUrl = Uri.parse(issue.url);
            // The host, path and query move onto the viewflipbook scheme.
            String openURL = "viewflipbook://" + bookUrl.getHost() + bookUrl.getPath() + (bookUrl.getQuery() != null ? "?" + bookUrl.getQuery() : "");
            Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(openURL));

            // The viewer receives the original URL, the resolved bookinfo path and the requested
            // page as extras.
            newIntent.putExtra("flipbook", issue.url);
            newIntent.putExtra("bookinfoUrl", filename);
            newIntent.putExtra("page", pageNumber);

            // The intent is saved before launch so that the stored copy and the shortcut carry the
            // same extras, including the page.
            saveLastPublication(newIntent, activity);
            activity.startActivity(newIntent);
            // The transition override must follow startActivity to apply to this launch.
            activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        }
        else{
            // Offline
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage("Unfortunately this publication cannot be opened while offline\nConnect to the Internet and try again.")
                    .setTitle("Network Error");

            // The empty listener means the button only dismisses the dialog.
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Stores the launch intent so the most recent issue can be reopened later, both from
     * preferences and from a launcher shortcut.
     */
    private static void saveLastPublication(Intent intent, Activity activity) {
        try {
            if (activity != null)
                activity.getSharedPreferences("flipbooks", Context.MODE_PRIVATE).edit().putString("lastIssue", intent.toUri(0)).apply();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = activity.getSystemService(ShortcutManager.class);
                ShortcutInfo recentIssueShortcut = new ShortcutInfo.Builder(activity, "recent")
                        .setShortLabel("Open recent")
                        .setLongLabel("Open most recent Issue")
                        .setIcon(Icon.createWithResource(activity, R.drawable.ic_flipbook))
                        .setIntent(intent)
                        .build();

                // setDynamicShortcuts replaces every dynamic shortcut, so only the newest issue is
                // offered.
                shortcutManager.setDynamicShortcuts(Arrays.asList(recentIssueShortcut));
            }
        } catch (Exception e) {

        }
    }



    /**
     * Returns true only when there is active network info and its state is CONNECTED; no network
     * info or any exception gives false.
     */
    public static boolean isNetworkOnline(final @NonNull Activity activity) {
        boolean status = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) activity
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if(netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                status= true;
            } else {
                status= false;
            }

        } catch(Exception e){
            e.printStackTrace();
            return false;
        }
        return status;
    }
}
