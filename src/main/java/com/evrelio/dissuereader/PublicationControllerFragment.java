package com.evrelio.dissuereader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Configuration;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiControllerDelegate;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.dissuereader.measureableviews.MeasureableListView;
import com.evrelio.dissuereader.measureableviews.MeasureableRelativeLayout;
import com.evrelio.dissuereader.measureableviews.MeasureableTextView;
import com.evrelio.dissuereader.services.preloader.DataPreloader;
import com.evrelio.dissuereader.services.search.SearchCacheService;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.dynamiclinks.PendingDynamicLinkData;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives controller callbacks as TdiControllerDelegate and issue taps as
 * IssueListAdapaterDelegate, and both paths end in openIssue.
 */
public class PublicationControllerFragment extends Fragment implements TdiControllerDelegate, IssueListAdapaterDelegate{

    private static final String TAG = "Publication Fragment";
    private PublicationListAdapter adapter;

    private MeasureableRelativeLayout frame;
    private FrameLayout loadingBlocker;
    private RelativeLayout initialBlocker;

    private AlertDialog alert;


    /**
     * Static, so it is shared by every instance of this fragment for the life of the process. It
     * holds host plus path strings, added after each handled link, so the same link opened again
     * is not added twice.
     */
    private static ArrayList<String> previousUrls = new ArrayList<>();

    /**
     * Set to true just before the background refresh in onStart, and saved to and restored from
     * the instance state under "refreshed", so a recreated fragment does not refresh a second
     * time.
     */
    private boolean hasRefreshed;




    public PublicationControllerFragment() {
    }

    public Context getControllerContext() {
        return getContext();
    }

    @Override
    public void controllerPublicationsUpdated() {
        // The full update below calls getActivity, so callbacks that arrive while the fragment is
        // detached are dropped here.
        if (!isAdded()) {
            return;
        }
        controllerPublicationsUpdated(true);
    }

    @Override
    public void controllerPublicationsUpdated(boolean updateAll) {

        // The adapter's override posts to the main looper, so the controller may call this from a
        // background thread.
        adapter.notifyDataSetChanged();

        if (!updateAll) {
            //Do not continue to switching loading screens down below
            return;
        }

        // Each service start is wrapped on its own, so a failure to start one does not stop the
        // other or the rest of the update.
        try {
            Intent searchCache = new Intent(getActivity(), SearchCacheService.class);
            getActivity().startService(searchCache);
        } catch (Exception e) {
            Log.e("Flipbook viewer", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Exception while starting search cache service");
        }


        try {
            Intent preloader = new Intent(getActivity(), DataPreloader.class);
            getActivity().startService(preloader);
        } catch (Exception e) {
            Log.e("Flipbook viewer", (e.getLocalizedMessage() != null) ? e.getLocalizedMessage() : "Exception while starting preloader service");
        }

        //This goes after the publications are updated, but before checking intents for opening flipbooks
        loadingBlocker.animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(new AnimatorListenerAdapter() {
                    // Hides the blocker once it is fully faded, then sets its alpha back to 0.8 so
                    // that controllerStartedRefreshingLibraries can show it again at that opacity
                    // just by making it visible.
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        loadingBlocker.setVisibility(View.GONE);
                        loadingBlocker.setAlpha(0.8f);
                    }
                });

        try {
            // onStart reads this timestamp for its ten-minute check. The NullPointerException
            // raised when no activity is attached is swallowed.
            SharedPreferences prefs = getActivity().getSharedPreferences("refreshhistory", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putLong("last_refresh", System.currentTimeMillis());
            edit.apply();
        } catch (NullPointerException e) {

        }

        try {
            //Refresh the options menu
            Activity activity = getActivity();
            if (activity != null) {
                activity.invalidateOptionsMenu();
            }
        } catch (Exception e) {

        }

        // A queued issue is found by library, then by publication title, then by issue title. The
        // publication and issue fields are cleared only after both lookups succeed, so if either
        // lookup fails the request stays queued for the next update.
        if (TdiController.getInstance().hasIssueToOpen()) {
            try {
                TdiPublication pub = TdiController.getInstance().libraryExists(TdiController.getInstance().libraryToOpen).publicationWithTitle(TdiController.getInstance().publicationToOpen);
                if (pub == null ) {return;}
                TdiIssue issue = pub.issueWithTitle(TdiController.getInstance().issueToOpen);
                if(issue == null) {return;}
                TdiController.getInstance().publicationToOpen = null;
                TdiController.getInstance().issueToOpen = null;
                // Tapping an issue that is still downloading pauses it and does not open it. Any
                // other issue first pauses every downloading issue in every publication and is
                // then opened.
                if (issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
                    //Pause the download
                    issue.pauseDownloading();
                } else {

                    try {
                        for (TdiPublication controllerPub : TdiController.getInstance().getPublications()) {
                            for (TdiIssue controllerIssue : controllerPub.getIssueList()) {
                                if (controllerIssue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
                                    //Pause the download
                                    controllerIssue.pauseDownloading();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Problem", "Failed to stop all downloading issues");
                    }

                    //Actually open the issue
                    openIssue(issue, getContext());
                }
            } catch (Exception e) {
                Log.e("PublicationFragment", "Could not find issue to open");
            }
        }
    }

    @Override
    public void controllerStartedRefreshingLibraries() {
        // The controller can report a refresh before onCreateView has found the blocker view.
        if (loadingBlocker != null) {
            loadingBlocker.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.i("Flipbook Viewer", "Publications fragment created");

        if (savedInstanceState != null) {
            // Restores the flag written by onSaveInstanceState, so the refresh check in onStart
            // sees the earlier refresh.
            hasRefreshed = savedInstanceState.getBoolean("refreshed");
        }





        View view = inflater.inflate(R.layout.fragment_publication_controller, container, false);
        /******************************************  NON VISUAL JOBS **************************************************/

        getActivity().setTitle("Library");

        // Registering as the delegate routes the controller's update and refresh callbacks to this
        // fragment. The context form of getInstance is used here, and later calls use the
        // no-argument form.
        TdiController controller = TdiController.getInstance(getContext());
        controller.setDelegate(this);

        /*****************************************  ADAPTER **********************************************************/

        //Using the default row layout
        adapter = new PublicationListAdapter(getContext(), R.layout.publication_controller_row);

        /***************************************  FIND VIEWS *********************************************************/

        MeasureableListView listView = view.findViewById(R.id.listView);
        // The measured height of this frame is the base for the row heights in pixelHeightForRows.
        frame = view.findViewById(R.id.listFrame);
        listView.setAdapter(adapter);
        loadingBlocker = view.findViewById(R.id.loadingBlocker);
        // getCount shows this page when there are neither publications nor libraries, and hides it
        // otherwise.
        initialBlocker = view.findViewById(R.id.newInstallPage);

        //Initialise analytics
        FirebaseAnalytics.getInstance(getActivity());

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onCreateView.
        outState.putBoolean("refreshed", hasRefreshed);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private boolean alreadyLoadedInvite(String url) {
        boolean loaded = false;
        try {
            Uri parsedURL = Uri.parse(url);
            String fullURLToCompare = parsedURL.getHost() + parsedURL.getPath();
            loaded = previousUrls.contains(fullURLToCompare);
        } catch (Exception e) {}
        return loaded;
    }

    /**
     * Does nothing before onStart has built the dialog. Otherwise it posts to the main looper, so
     * it can be called from any thread.
     */
    public void updateStatus(final String status) {
        if (alert != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    alert.setMessage(status);
                }
            });

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The dialog is rebuilt on every start, and the steps below write their progress into its
        // message.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage("Looking for intent")
                .setTitle("Library Loader");
        alert = builder.create();

            Log.i("Flipbook Viewer", "Starting Publications fragment");
            // Read before the intent data is cleared further down. This local copy also decides
            // whether the background refresh runs at the end.
            final Uri data = getActivity().getIntent().getData();
            Crashlytics.log("Opening with url: " + data);
            try {

                // When Play services are available, the intent is resolved through Dynamic Links
                // and the raw data is used only if no link comes back. Without them the raw data
                // is used directly.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) == ConnectionResult.SUCCESS) {
                    if (alert != null) {alert.setMessage("Google services available");}
                    Log.i("FLIPBOOK_VIEWER", "Google services available");
                    FirebaseDynamicLinks.getInstance()
                            .getDynamicLink(getActivity().getIntent())
                            .addOnSuccessListener(getActivity(), new OnSuccessListener<PendingDynamicLinkData>() {
                                @Override
                                public void onSuccess(PendingDynamicLinkData pendingDynamicLinkData) {
                                    // Runs later, on the activity's thread, after onStart has
                                    // already returned and cleared the intent data. The data
                                    // therefore comes from the captured local copy.
                                    Uri deepLink = null;
                                    if (pendingDynamicLinkData != null) {
                                        deepLink = pendingDynamicLinkData.getLink();
                                    }

                                    if (deepLink != null) {
                                        Log.i("FLIPBOOK_VIEWER", "Looking for deep link");
                                        if (alert != null) {alert.setMessage("Looking for deep link via invites api");}
                                        String url = deepLink.toString();
                                        Log.i("FLIPBOOK_VIEWER", "Deep link found via invite");
                                        if (alert != null) {alert.setMessage("Deep link found via invite: " + url);}

                                        // Registers again because the callback arrives after
                                        // onStart, so the controller's results come back to this
                                        // fragment.
                                        TdiController.getInstance().setDelegate(PublicationControllerFragment.this);
                                        if ((url.contains("library.xml") || url.contains("library.json")) && !previousUrls.contains(url)) {
                                            if (alert != null) {alert.setMessage("Reading library xml");}
                                            //This is a library passed in an invite
                                            TdiController.getInstance().schemeAddLibrary(url, getActivity());
                                        } else if (!alreadyLoadedInvite(url) && url.contains("download.")){
                                            if (alert != null) {alert.setMessage("Reading download xml");}
                                            TdiController.getInstance().readOfflineXML(url, getContext());
                                        } else {
                                            if (!alreadyLoadedInvite(url)) {
                                                TdiController.getInstance().addSingleIssueWithUrl(url);
                                                // Redraws the rows and opens the issue if the
                                                // controller queued one.
                                                controllerPublicationsUpdated();
                                            } else if (alreadyLoadedInvite(url)) {
                                                if (alert != null) {alert.setMessage("This deeplink has already been added " + url);}
                                            } else {
                                                if (alert != null) {alert.setMessage("We don't know what to do with this invite: " + url);}
                                            }
                                        }

                                        // The link is recorded whichever branch ran, including the
                                        // branch that added nothing.
                                        try {
                                            Uri parsedURL = Uri.parse(url);
                                            String fullURLToCompare = parsedURL.getHost() + parsedURL.getPath();
                                            previousUrls.add(fullURLToCompare);
                                        } catch (Exception e) {
                                            Log.e("Publication Fragment", e.toString());
                                        }


                                    } else {
                                        // No dynamic link was found, so the raw intent data is
                                        // handled instead, when there is any.
                                        if (data != null) {
                                            if (alert != null) {
                                                alert.setMessage("Rolling back to data");
                                            }
                                            continueIntentWithData(data);
                                        }
                                    }
                                }
                            })
                            .addOnFailureListener(getActivity(), new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception e) {
                                    // On failure the error is only logged, and the intent data is
                                    // not processed.
                                    Log.w("Publication Fragment", "getDynamicLink:onFailure", e);
                                }
                            });

                } else {
                    //We do not have Play Services so continue
                    if (data != null) {
                        // Without Play services the raw intent data is handled directly.
                        continueIntentWithData(data);
                    } else {
                        if (alert != null) {alert.setMessage("Google services are not available");}
                        Log.i("FLIPBOOK_VIEWER", "Google services not available");
                    }
                }


                //Clear the data from the intent so we don't process it again if config changes
                getActivity().getIntent().setData(null);

            } catch (Exception e){
                if (alert != null) {alert.setMessage("An exception prevented the intent from being read: " + e.toString());}
                Log.d("FLipbook Viewer", e.toString());
                e.printStackTrace();
            }

        //Only refresh if this fragment hasn't already refreshed (could have been killed by the OS) and there's no intent
        //Do not refresh if this is a config change
        //Only do the background refresh if we the last refresh happened at least 10 minutes
        if (!hasRefreshed && data == null) {
            SharedPreferences prefs = getContext().getSharedPreferences("refreshhistory", Context.MODE_PRIVATE);
            //Place this here to prevent the creation of multiple fragments from refreshing the libraries
            hasRefreshed = true;
            // -1 means no refresh has been recorded, and in that case the ten-minute flag stays
            // true.
            long lastRefreshTime = -1l;

            if (prefs != null) {
                lastRefreshTime = prefs.getLong("last_refresh", -1);
            }

            boolean lastRefreshIsMoreThanTenMinutes = true;

            if (lastRefreshTime > -1) {
                // Example: a refresh 5 minutes ago gives 300000 ms, which is 300 s and less than
                // 600, so nothing runs. A refresh 12 minutes ago gives 720 s, so the libraries
                // refresh.
                long millisecondsSinceLastRefresh = System.currentTimeMillis() - lastRefreshTime;
                long secondsSinceLastRefresh = millisecondsSinceLastRefresh / 1000;
                lastRefreshIsMoreThanTenMinutes = (secondsSinceLastRefresh) >= 600;
            }

            if (lastRefreshIsMoreThanTenMinutes) {
                // When this refresh finishes, the controller calls back into
                // controllerPublicationsUpdated through the delegate.
                TdiController.getInstance(getContext()).userRefreshLibraries();

            }

        }



        // Goes through the adapter's posting override, so the count is taken again on the main
        // thread.
        adapter.notifyDataSetChanged();
    }

    /**
     * Splits on "&" and then on "=", keeping the first two pieces. Example: "link=abc&x=1" gives
     * {link=abc, x=1}. Values are not URL-decoded. A parameter without "=" throws, and
     * continueIntentWithData catches that and keeps the url.
     */
    public Map<String, String> getQueryMap(String query){
        String[] params = query.split("&");
        Map<String, String> map = new HashMap<>();

        for (String param : params){
            map.put(param.split("=")[0],param.split("=")[1]);
        }

        return map;
    }

    /**
     * Handles a raw link taken from the intent data. It normalises the scheme, may unwrap a "link"
     * parameter, then dispatches and records the link the same way the dynamic-link callback does.
     */
    public void continueIntentWithData(Uri data) {
        if (alert != null) {alert.setMessage("Deep link found via data");}
        Log.i("FLIPBOOK_VIEWER", "Deep link found via data");
        String url = data.toString();
        // Only the leading scheme of another kind of link becomes http; a secure link stays https.
        url = data.getScheme().equalsIgnoreCase("https") ? url : "http" + url.substring(data.getScheme().length());
        Log.i("FLIPBOOK_VIEWER", "Deep link found " + url);
        if (alert != null) {alert.setMessage("Deep link found via data: " + url);}
        try {
            // For this host, the target url is taken from the "link" query parameter. Without
            // that parameter, or on any exception, the url stays unchanged.
            if (url.contains("aeek6.app.goo.gl")) {
                Map<String, String> queryParams = getQueryMap(URI.create(url).getQuery());
                url = queryParams.containsKey("link") ? queryParams.get("link") : url;
            }
        } catch(Exception e) {
            Log.e("FLIPBOOK_VIEWER", e.getLocalizedMessage());
        }
        // Same dispatch as the dynamic-link path but without status messages. A link that is
        // already loaded and is not a library does nothing.
        if ((url.contains("library.xml") || url.contains("library.json")) && !previousUrls.contains(url)) {
            //This is a library passed in an invite
            TdiController.getInstance().schemeAddLibrary(url, getActivity());
        } else if (!alreadyLoadedInvite(url) && url.contains("download.")) {
            TdiController.getInstance().readOfflineXML(url, getContext());
        } else if (!alreadyLoadedInvite(url)){
            TdiController.getInstance().addSingleIssueWithUrl(url);
            controllerPublicationsUpdated();
        }

        // The url recorded here is the unwrapped one, not the original intent data.
        try {
            Uri parsedURL = Uri.parse(url);
            String fullURLToCompare = parsedURL.getHost() + parsedURL.getPath();
            previousUrls.add(fullURLToCompare);
        } catch (Exception e) {
            Log.e("Publication Fragment", e.toString());
        }
    }

    /************************************************** HELPERS *******************************************************/

    public int pixelHeightForRows() {

        // The row height is a percentage of the frame height taken from integer resources, and a
        // single-publication value replaces the orientation value. Example: a 1000 px frame at 40
        // gives Math.round(1000 * 0.40) = 400 px.
        int percentage = 0;
        int landscape = getContext().getResources().getInteger(R.integer.row_height_landscape);
        int portrait = getContext().getResources().getInteger(R.integer.row_height_portrait);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        //Pick the row height percentage for the current orientation
        percentage = (isPortrait) ? portrait : landscape;

        boolean isSinglePublication = TdiController.getInstance().numberOfPublicationsInController() == 1;

        percentage = (isSinglePublication) ? getContext().getResources().getInteger(R.integer.row_height_single) : percentage;


        //Turn into a floating point value
        float pctg = ((float)percentage) / 100;

        return Math.round(frame.height * pctg);
    }

    /**
     * Counts only a network in the CONNECTED state. A missing ConnectivityManager, no active
     * network or any exception gives false.
     */
    public boolean isNetworkOnline() {
        boolean status=false;
        try{
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null && netInfo.getState()==NetworkInfo.State.CONNECTED) {
                    status= true;
                }
            }
            return status;

        }catch(Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /*************************************** LISTENERS **********************************************/

    public class ViewHolder {
        /**
         * The row heading, set to the publication's title in getView.
         */
        public MeasureableTextView title;
        RecyclerView grid;
        IssueListAdapter gridAdapter;
        /**
         * Written on each bind, and only when the position has a publication.
         */
        int position;
    }

    @Override
    public void openIssue(TdiIssue issue, Context context) {
        String url = issue.url;
        if (!url.contains("bookinfo.xml") && !url.contains("bookinfo.json")) {
            url = issue.url + ((issue.version >= 8.0f) ? "files/data/bookinfo.json" : "files/data/bookinfo.xml");
        }
        // These are local copies in the flipbook's files directory. Any one of them is enough to
        // open the issue offline.
        String xmlFilePath = BookInfo.getFilesDirectoryForFlipbook(issue.url, getContext()) + "files/data/bookinfo.xml";
        String jsonFilePath = BookInfo.getFilesDirectoryForFlipbook(issue.url, getContext()) + "files/data/bookinfo.json";
        String issueJsonFilePath = BookInfo.getFilesDirectoryForFlipbook(issue.url, getContext()) + "data/issue.json";
        File xmlFile = new File(xmlFilePath);
        File jsonFile = new File(jsonFilePath);
        File issueJsonFile = new File(issueJsonFilePath);
        if (xmlFile.exists() || jsonFile.exists() || issueJsonFile.exists() || isNetworkOnline()) {
            Crashlytics.log("[MK2] Opening flipbook with url: " + issue.url);
            Uri uri = Uri.parse(issue.url);
            String newUrlScheme = "viewflipbook://";
            String recentLaunchUrl = newUrlScheme + uri.getHost() + uri.getPath() + ((uri.getQuery() != null) ? "?" + uri.getQuery() : "");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(recentLaunchUrl));
            intent.putExtra("flipbook", issue.url);
            intent.putExtra("bookinfoUrl", url);
            // The shortcut and the stored intent are saved before the viewer starts.
            saveLastPublication(intent, issue.title);
            getActivity().startActivity(intent);
            // The custom slide animation replaces the default transition for the activity just
            // started.
            getActivity().overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Unfortunately this publication cannot be opened while offline\n" + "Connect to the Internet and try again.").setTitle("Network Error");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.create().show();
        }
    }



    /******************************************* UI INTERFACE COMPONENTS ******************************************/

    private void saveLastPublication(Intent intent, String title) {
        // The copy carries the recentLaunch extra, and the intent being launched does not. It is
        // stored under "lastIssue" in the "flipbooks" preferences as toUri(0).
        Intent shortcutIntent = new Intent(intent);
        try {
            shortcutIntent.putExtra("recentLaunch", true);
            if (getActivity() != null) {
                SharedPreferences flipbooksPrefs = getActivity().getSharedPreferences("flipbooks", Context.MODE_PRIVATE);
                flipbooksPrefs.edit().putString("lastIssue", shortcutIntent.toUri(0)).apply();
            }
            // Dynamic shortcuts need API 25. setDynamicShortcuts replaces the whole set, so only
            // the latest issue stays as the "recent" shortcut. Any exception is swallowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getActivity().getSystemService(ShortcutManager.class);
                shortcutManager.setDynamicShortcuts(Arrays.asList(new ShortcutInfo.Builder(getActivity(), "recent")
                        .setShortLabel(title)
                        .setLongLabel("Open " + title)
                        .setIcon(Icon.createWithResource(getContext(), R.drawable.ic_flipbook))
                        .setIntent(shortcutIntent)
                        .build()));
            }
        } catch (Exception e) {
        }
    }






    /*************************************************** CONTROLLER *******************************************************/


    /**
     This adapter class is used to display publications in rows. Each row holds a horizontal list of the publication's issues. */

    private class PublicationListAdapter extends ArrayAdapter<String> {

        /**
         * The count taken at the last notify, so the list never sees the publications change
         * before it is told.
         */
        private int count;

        /**
         * Rows are built from publications in getView, not from the adapter's own string items.
         */
        PublicationListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        /**
         * Every notify is posted to the main looper, so the count and the redraw always happen
         * together on the UI thread.
         */
        @Override
        public void notifyDataSetChanged() {
            //Make sure the adapter is always notifying on the main ui thread
            Handler handler = new Handler(getControllerContext().getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    superNotify();
                }
            });
        }

        private void superNotify() {
            // getCount returns this cached value, so the list's size changes only when it is
            // notified.
            count = TdiController.getInstance().numberOfPublicationsInController();
            super.notifyDataSetChanged();
        }

        @NonNull
        @Override
        public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

            ViewHolder vh;
            View rowView = convertView;

            if(rowView == null) {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                rowView = inflater.inflate(R.layout.publication_controller_row, parent, false);
                vh = new ViewHolder();
                vh.grid = rowView.findViewById(R.id.list);
                IssueListLayoutManager layoutManager = new IssueListLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                vh.grid.setLayoutManager(layoutManager);
                Context context = rowView.getContext();
                vh.gridAdapter = new IssueListAdapter(context);
                vh.grid.setAdapter(vh.gridAdapter);
                vh.title = rowView.findViewById(R.id.row_title);
            } else {
                vh = (ViewHolder) rowView.getTag();
            }

            vh.gridAdapter.setDelegate(PublicationControllerFragment.this);

            // Guards against a position beyond the current publications, since the cached count
            // can lag the controller's list.
            if (TdiController.getInstance().getPublications().size() > position) {
                TdiPublication publication = TdiController.getInstance().getPublications().get(position);
                vh.title.setText(publication.title);
                vh.grid.getLayoutParams().height = pixelHeightForRows();
                vh.gridAdapter.height = pixelHeightForRows();
                vh.gridAdapter.setPublication(publication);
                vh.position = position;
                vh.grid.setTag(publication);

                rowView.setTag(vh);
            }
            return rowView;
        }

        @Override
        public int getCount() {
            // Besides returning the cached count, this shows the new-install page when there are
            // no publications and no libraries, and hides it otherwise.
            if (count == 0 && TdiController.getInstance().libraries.size() == 0) {
                if (initialBlocker != null) {
                    initialBlocker.setVisibility(View.VISIBLE);
                }
            } else {
                if (initialBlocker != null) {
                    initialBlocker.setVisibility(View.GONE);
                }
            }
            return count;
        }
    }
}
