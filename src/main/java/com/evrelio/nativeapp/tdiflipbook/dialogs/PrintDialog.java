/*
 * Builds one print dialog up front from the panel_print layout, prefills the range fields, and
 * keeps the dialog until show() is called. Nothing is read from the radio group or the fields
 * until the print button is tapped. At that point one branch picks a start and an end page and
 * calls the callback once, or not at all when the range fields do not parse. The current page and
 * the book are captured when the dialog is built.
 */
package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Asks which pages to print (the current page, its spread, all pages, or a from-to range) and
 * hands the page numbers, inclusive, to the callback.
 */
public class PrintDialog {

    private final AlertDialog dialog;

    /**
     * The from field starts at the current page and the to field at the book's page count, so
     * choosing a range without editing prints from here to the end.
     */
    public PrintDialog(Activity activity, final BookInfo bookInfo, final int currentPage, final PrintDialogCallback callback) {
        View view = activity.getLayoutInflater().inflate(R.layout.panel_print, null);
        final RadioGroup range = view.findViewById(R.id.printChoice);
        final EditText from = view.findViewById(R.id.printFrom);
        final EditText to = view.findViewById(R.id.printTo);
        from.setText(String.valueOf(currentPage));
        to.setText(String.valueOf(bookInfo.getNumPages()));

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.print_title)
                .setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.print_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // Returns -1 when no button is checked, which falls through to the last
                        // branch.
                        int choice = range.getCheckedRadioButtonId();
                        if (choice == R.id.printSpread) {
                            // Spreads pair an even page with the odd page after it; page 1 is alone.
                            int left = currentPage - currentPage % 2;
                            // For page 5 or page 4, left is 4, so pages 4 and 5 go to the
                            // callback.
                            callback.printPagesInRange(left, left + 1);
                        } else if (choice == R.id.printAll) {
                            callback.printPagesInRange(1, bookInfo.getNumPages());
                        } else if (choice == R.id.printRange) {
                            try {
                                // Both typed numbers go to the callback as they are, in the order
                                // typed.
                                callback.printPagesInRange(Integer.parseInt(from.getText().toString()), Integer.parseInt(to.getText().toString()));
                            } catch (NumberFormatException e) {
                                // An emptied field prints nothing.
                            }
                        } else {
                            // Covers every other id, including no button checked, and prints only
                            // the current page.
                            callback.printPagesInRange(currentPage, currentPage);
                        }
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }

    public interface PrintDialogCallback {
        void printPagesInRange(int start, int end);
    }
}
