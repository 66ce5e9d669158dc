/*
 * Shows a publication's issues as cover cards in a RecyclerView with download controls, and
 * receives download events for those issues. setPublication supplies the data, and the row count
 * and bound items come from the publication, not from the base ListAdapter's submitted list.
 * Binding a row makes this adapter the issue's delegate and hands the issue that row's progress
 * views, so download callbacks return here and refresh the row found by the issue's index. Tapping
 * a card asks the weakly held delegate to open the issue, the download button toggles pause and
 * start, and a long press offers download or delete. Cover images are cached under an MD5 of the
 * image URL.
 */
package com.evrelio.dissuereader;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.ListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiIssueDelegate;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.dissuereader.measureableviews.MeasureableRelativeLayout;
import com.evrelio.dissuereader.measureableviews.MeasureableTextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

public class IssueListAdapter extends ListAdapter<TdiIssue, IssueListAdapter.ViewHolder> implements TdiIssueDelegate {

    /**
     * The diff callback treats two issues as the same row when their files URLs match, and as
     * unchanged when progress and title both match.
     */
    public IssueListAdapter(Context context) {
        super(new DiffUtil.ItemCallback<TdiIssue>() {
            @Override
            public boolean areItemsTheSame(TdiIssue oItem, TdiIssue nItem) {
                if (oItem.getFilesUrl().equals(nItem.getFilesUrl()))
                    return true;
                return false;
            }

            @Override
            public boolean areContentsTheSame(TdiIssue oItem, TdiIssue nItem) {
                if (oItem.downloadProgress == nItem.downloadProgress && oItem.title.equals(nItem.title))
                    return true;
                return false;
            }
        });
        this.context = context;
    }

    /**
     * Held weakly so the adapter does not keep its delegate alive; delegate() yields null when
     * unset or collected.
     */
    private WeakReference<IssueListAdapaterDelegate> delegate;
    public void setDelegate(IssueListAdapaterDelegate del){
        this.delegate = new WeakReference<>(del);
    }
    private IssueListAdapaterDelegate delegate(){
        return delegate != null ? delegate.get() : null;
    }
    private Context context;
    private TdiPublication publication;
    /**
     * Set to true by the first downloadStarted callback; nothing in this class sets it back.
     */
    public boolean downloadInit = false;

    @Override
    public void downloadStarted(TdiIssue issue) {
        // Rows are located by the issue's position in the publication's list, so the issue must be
        // that same object.
        notifyItemChanged(publication.getIssueList().indexOf(issue));
        downloadInit = true;
    }

    @Override
    public void downloadFinished(TdiIssue issue) {
        notifyItemChanged(publication.getIssueList().indexOf(issue));
    }

    @Override
    public void downloadFailedNetwork(TdiIssue issue) {
        try {
            // The context must be an Activity; no dialog is shown once it is finishing, and a
            // BadTokenException from a gone window is swallowed.
            if (context == null || ((Activity) context).isFinishing()) {
                return;
            }

            notifyItemChanged(publication.getIssueList().indexOf(issue));

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(issue.title + " could not be downloaded. Please check your internet connection and try again")
                    .setTitle("Network Error");

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        catch (WindowManager.BadTokenException e){

        }
    }

    @Override
    public void downloadFailedDiskSpace(TdiIssue issue) {
        // Offers to delete the issue's stored files to free space, or just to dismiss.
        notifyItemChanged(publication.getIssueList().indexOf(issue));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(issue.title + " could not be downloaded due to low disk space.\nWould you like to delete any downloaded files for this issue?")
                .setTitle("Low disk space");

        builder.setPositiveButton("Remove Files", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                issue.deleteStoredFiles(context);
            }
        });
        builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    @Override
    public boolean isNetworkAvailable() {
        return isNetworkOnline();
    }

    @Override
    public Context getContext(){
        return context;
    }

    public void downloadProgressUpdated(float progress, TdiIssue issue){
        notifyItemChanged(publication.getIssueList().indexOf(issue));
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.publication_controller_cell, parent, false);

        return new ViewHolder(rootView);
    }

    public void setPublication(TdiPublication pub) {
        this.publication = pub;
        notifyDataSetChanged();
    }

    /**
     * Available list height in pixels, set from outside; onBindViewHolder uses it to scale each
     * card's width.
     */
    public int height;

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        TdiIssue isu = this.publication.getIssue(position);
        try {
            holder.title.setText(isu.title);
            View parentView = holder.itemView;

            isu.validateDimensions(parentView.getContext());

            // An image width of -1 means unknown dimensions, so the card falls back to 200 pixels
            // wide.
            int width = (isu.getImageWidth() == -1) ? 200 : (int)isu.getImageWidth();

            // Width is scaled to keep the cover's aspect ratio with 40dp reserved: height 1000,
            // density 2 gives sub 80 and desired 920; for a 600x900 image the multiplier is 1.5,
            // so the width is round(920 / 1.5) = 613.
            if (isu.getImageWidth() != -1){
                float sub = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                        parentView.getContext().getResources().getDisplayMetrics());

                float desiredHeight = height - sub;
                float multiplier = (isu.getImageHeight() / isu.getImageWidth());
                width = Math.round(Math.round(desiredHeight) / multiplier);
            }

            ViewGroup.LayoutParams parentLayout = parentView.getLayoutParams();
            parentLayout.width = width;

            // The cache file name is the hex MD5 of the image URL plus ".jpg", so the same URL
            // always maps to the same file.
            String filenameHash = md5(isu.getImageUrl());

            String cacheDir = context.getCacheDir().getAbsolutePath();

            String imagePathString = cacheDir + File.separator + filenameHash + ".jpg";

            File imageOnDisk = new File(imagePathString);
            boolean isDownloaded = imageOnDisk.exists();

            // The spinner stays visible until the cover file exists on disk.
            if(isDownloaded){
                holder.spinner.setVisibility(ProgressBar.GONE);
            }
            else{
                holder.spinner.setVisibility(ProgressBar.VISIBLE);
            }

            // Registering here routes this issue's download callbacks to the adapter, and the
            // progress views let the issue update its row directly.
            isu.setDelegate(this);

            isu.setProgressBar(holder.progressBar);
            isu.setProgressText(holder.progressText);
            // Each row takes one of three states (downloading, downloaded or not downloaded), and
            // each branch sets visibility and the button listener explicitly because holders are
            // reused.
            if (isu.isDownloading(context)) {
                holder.title.setVisibility(View.INVISIBLE);
                holder.downloadButton.setVisibility(View.INVISIBLE);
                holder.progressBar.setMax(100);
                // downloadProgress is a percentage, rounded for the bar and the label; e.g. 42.6
                // shows 43%.
                holder.progressBar.setProgress(Math.round(isu.downloadProgress));
                holder.progressText.setText(Math.round(isu.downloadProgress) + "%");
                holder.progressText.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.VISIBLE);

                // These listeners replace the downloadclickListener that the ViewHolder
                // constructor set on this button; a downloaded issue puts it back.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isu.pauseDownloading();
                        notifyItemChanged(publication.getIssueList().indexOf(isu));
                    }
                });
            } else if (isu.isDownloaded(context)) {
                holder.progressText.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.title.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                holder.downloadButton.setImageResource(R.drawable.download_complete);
                holder.downloadButton.setOnClickListener(downloadclickListener);
            } else {
                holder.progressText.setVisibility(View.INVISIBLE);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.downloadButton.setImageResource(R.drawable.download);
                holder.title.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.VISIBLE);
                // For an issue that is not downloaded, the button only starts a download and does
                // not open the issue.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isu.startDownloading(view.getContext());
                    }
                });
            }

            // Clears the previous bitmap so a recycled row does not show another issue's cover
            // while the new one loads.
            holder.imageVIew.setImageBitmap(null);
            holder.imageVIew.setDelegate(isu);
            holder.imageVIew.setImageUrl(isu.getImageUrl(), imagePathString);
            holder.issue = isu;
            // The download button and title carry the issue itself, which downloadclickListener
            // reads; the item view carries the holder, which the click and long-click listeners
            // read.
            holder.downloadButton.setTag(isu);
            holder.title.setTag(isu);
            holder.itemView.setTag(holder);
        }
        catch (NullPointerException e){

        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        super.onViewRecycled(holder);
        holder.imageVIew.setImageBitmap(null);
    }

    @Override
    public int getItemCount() {
        // No rows are shown until setPublication has been called.
        if (this.publication != null)
            return this.publication.getIssueList().size();
        return 0;
    }

    /**
     * Tapping a card pauses it if it is downloading; otherwise it pauses every downloading issue
     * in all publications and then asks the delegate to open this issue.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TdiIssue issue = view.getTag() != null ? ((IssueListAdapter.ViewHolder)(view.getTag())).issue : null;
            if (issue != null && issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
                issue.pauseDownloading();
                notifyItemChanged(publication.getIssueList().indexOf(issue));
            }
            else{
                try {
                    for (TdiPublication pub : TdiController.getInstance().getPublications()){
                        for (TdiIssue isu : pub.getIssueList()){
                            if (isu.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING){
                                isu.pauseDownloading();
                            }
                        }
                    }
                }
                catch (Exception e){
                    Log.e("Problem", "Failed to stop all downloading issues");
                }

                if (delegate() != null )
                    delegate().openIssue(issue, view.getContext());
            }
        }
    };
    /**
     * Pauses a downloading issue; otherwise it starts the download and also asks the delegate to
     * open the issue right away.
     */
    private View.OnClickListener downloadclickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            TdiIssue issue = (TdiIssue) view.getTag();
            if (issue.downloadState == TdiIssue.DOWNLOAD_STATE.DOWNLOADING) {
                issue.pauseDownloading();
                notifyItemChanged(publication.getIssueList().indexOf(issue));
            }
            else{
                try {
                    issue.startDownloading(view.getContext());
                }
                catch (Exception e){
                    Log.e("Problem", "Failed to stop all downloading issues");
                }

                if (delegate() != null )
                    delegate().openIssue(issue, view.getContext());
            }
        }
    };

    @Override
    public void imageReady(TdiIssue issue) {
        int index = publication.getIssueList().indexOf(issue);
        // The last or only row triggers a full refresh and any other row only its own; e.g. with 5
        // rows, index 4 refreshes all and index 2 only row 2.
        if (getItemCount() == 1 || index == getItemCount() - 1) {
            notifyDataSetChanged();
        } else {
            notifyItemChanged(index);
        }
    }

    /**
     * Returns the MD5 digest as lowercase hex, two digits per byte and 32 characters in total, or
     * an empty string if MD5 is unavailable. The bytes come from getBytes with the platform's
     * default charset.
     */
    private String md5(String input) {
        String md5Hash = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(input.getBytes());

            byte[] byteData = md.digest();

            StringBuilder sb = new StringBuilder();
            for (byte aByteData : byteData) {
                // Masking with 0xff maps signed bytes to 0-255, e.g. -1 becomes "ff", and the loop
                // pads single digits, e.g. 10 becomes "0a".
                String hex = Integer.toHexString(aByteData & 0xff);
                while (hex.length() < 2) {
                    hex = "0" + hex;
                }
                sb.append(hex);
            }
            md5Hash = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Hash;
    }

    /**
     * Looks up the cell's views once and attaches the shared listeners; onBindViewHolder may later
     * swap the download button's listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public MeasureableRelativeLayout frame;
        public TdiWebImageView imageVIew;
        public MeasureableTextView title;
        public ImageButton downloadButton;
        public ProgressBar progressBar;
        public ProgressBar spinner;
        public TextView progressText;
        public TdiIssue issue;

        public ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cell_imageviewcard);
            frame = itemView.findViewById(R.id.cell_frame);
            imageVIew = itemView.findViewById(R.id.cell_imageview);
            title = itemView.findViewById(R.id.cell_title);
            downloadButton = itemView.findViewById(R.id.cell_download_button);
            progressBar = itemView.findViewById(R.id.cell_progressbar);
            spinner = itemView.findViewById(R.id.cell_spinner);
            progressText = itemView.findViewById(R.id.cell_percent_text);

            itemView.setOnClickListener(clickListener);
            itemView.setOnLongClickListener(longclickListener);
            downloadButton.setOnClickListener(downloadclickListener);
            title.setOnClickListener(downloadclickListener);

            // setClipToOutline exists only from API 21, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cardView.setClipToOutline(false);
            }
        }
    }

    /**
     * Receives the issue that a broadcast carries.
     */
    private interface DataUpdateCallback {
        void updateWithIssue(TdiIssue issue);
    }

    /**
     * Forwards the parcelable "issue" extra of each received broadcast to its callback, which must
     * be non-null.
     */
    private class ListUpdateReciever extends BroadcastReceiver {
        DataUpdateCallback callback;

        public ListUpdateReciever(DataUpdateCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            TdiIssue issue = intent.getParcelableExtra("issue");

            this.callback.updateWithIssue(issue);
        }
    }


    /**
     * Same check as FlipbookViewerUtils.isNetworkOnline, but using the adapter's context;
     * isNetworkAvailable reports this to issues.
     */
    public boolean isNetworkOnline() {
        boolean status = false;
        try{
            ConnectivityManager cm = (ConnectivityManager) context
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

    /**
     * Offers Download, or Delete data behind a second confirmation that shows the size on disk in
     * MB; confirming deletes the files and refreshes every row. Returning true consumes the long
     * press so no click follows.
     */
    private View.OnLongClickListener longclickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            final TdiIssue issue = ((ViewHolder)(view.getTag())).issue;

            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setMessage("Download or delete " + issue.title + "?");
            builder.setCancelable(true);

            builder.setPositiveButton("Download", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    issue.startDownloading(view.getContext());
                    dialog.cancel();
                }
            });

            builder.setNegativeButton("Delete data", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setMessage("Delete files for " + issue.title + "?" + "\n" + issue.sizeOnDisk(context) + "MB on disk.");
                    builder.setCancelable(true);

                    builder.setPositiveButton("Delete data", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            issue.deleteStoredFiles(view.getContext());
                            notifyDataSetChanged();
                            dialog.cancel();
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog deleteDialog = builder.create();
                    deleteDialog.show();
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();

            return true;
        }
    };
}
