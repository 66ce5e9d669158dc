/*
 * Lists one entry for each non-null page cell among the first numberOfCells, labelled with that
 * cell's last page number. On a tap it builds that page's URL from the book and opens it through
 * the activity as a WebLinkHandler. Labels and page numbers are gathered in step, so an item's
 * position picks its page number.
 */
package com.evrelio.nativeapp.tdiflipbook.features.panels;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.evrelio.nativeapp.FlipbookActivityPanelHelper;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.WebLinkHandler;
import com.evrelio.nativeapp.tdiflipbook.views.pages.PageCell;

import java.util.ArrayList;

/**
 * Asks which of the visible pages to translate and opens that page's web link through the
 * activity's link handling, where the browser can translate it.
 */
public class TranslationDialog {

    private final AlertDialog dialog;

    public TranslationDialog(final Activity activity, final BookInfo bookInfo, int numberOfCells, PageCell[] pageCells) {
        // Kept parallel to labels: entry i holds the page for list item i.
        final ArrayList<Integer> pageNumbers = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < numberOfCells; i++) {
            if (pageCells[i] != null) {
                pageNumbers.add(pageCells[i].getLastPageNumber());
                labels.add(activity.getString(R.string.page_label, pageCells[i].getLastPageNumber()));
            }
        }

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.translate_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        ((WebLinkHandler) activity).openUrl(FlipbookActivityPanelHelper.pageUrl(bookInfo, pageNumbers.get(which)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    public void show() {
        dialog.show();
    }
}
