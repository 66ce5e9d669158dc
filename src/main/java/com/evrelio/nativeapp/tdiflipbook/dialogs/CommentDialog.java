/*
 * The constructor builds the dialog with a text box, a cancel button that only closes it, and a
 * send button. show() then displays it. Sending starts an e-mail app with the subject, text and
 * link filled in.
 */
package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.evrelio.nativeapp.FlipbookActivityPanelHelper;
import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Asks for a comment on the current page and sends it by e-mail (ACTION_SENDTO) to the address of
 * the comment item, with the page number in the subject and the page's link under the text.
 */
public class CommentDialog {

    private final AlertDialog dialog;

    public CommentDialog(final Activity activity, final BookInfo bookInfo, final String email, final int pageNumber) {
        final EditText comment = new EditText(activity);
        comment.setHint(R.string.comment_hint);
        comment.setMinLines(3);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.comment_subject, pageNumber))
                .setView(comment)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.comment_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The page link is built when Send is pressed, not when the dialog is
                        // made.
                        String link = FlipbookActivityPanelHelper.pageUrl(bookInfo, pageNumber);
                        // ACTION_SENDTO with a mailto URI is handled only by e-mail apps, with the
                        // address already filled in.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.comment_subject, pageNumber));
                        // The typed comment, then a blank line, then the page link.
                        intent.putExtra(Intent.EXTRA_TEXT, comment.getText().toString() + "\n\n" + link);
                        activity.startActivity(intent);
                    }
                })
                .create();
    }

    public void show() {
        dialog.show();
    }
}
