/*
 * Binds each Thumbnail to a recycled or newly inflated panel_thumbnail_cell, setting the page
 * label and loading the image with Picasso. Picasso shows a placeholder until the image arrives.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

/**
 * Grid cells showing a page's thumbnail above its page number, for the thumbnails and bookmarks
 * panels. A local thumbnail file is preferred over the remote image.
 */
public class ThumbnailAdapter extends ArrayAdapter<Thumbnail> {

    /**
     * The list is handed to ArrayAdapter, so items are read from it by position.
     */
    public ThumbnailAdapter(Context context, List<Thumbnail> thumbnails) {
        super(context, R.layout.panel_thumbnail_cell, thumbnails);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView is reused when given, so every field of the cell must be set again below.
        View cell = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.panel_thumbnail_cell, parent, false);
        Thumbnail thumbnail = getItem(position);

        ((TextView) cell.findViewById(R.id.panelThumbnailPage)).setText(getContext().getString(R.string.page_label, thumbnail.getPageNumber()));

        ImageView image = cell.findViewById(R.id.panelThumbnailImage);
        String local = thumbnail.getLocalThumbPath();
        // The local file is checked on every bind; a null path or a missing file falls back to the
        // remote path.
        if (local != null && new File(local).exists()) {
            Picasso.with(getContext()).load(new File(local)).placeholder(R.drawable.thumb_placeholder).into(image);
        } else {
            Picasso.with(getContext()).load(thumbnail.getRemoteThumbPath()).placeholder(R.drawable.thumb_placeholder).into(image);
        }
        return cell;
    }
}
