package com.evrelio.nativeapp.tdiflipbook.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.evrelio.nativeapp.R;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;

/**
 * Asks for the user name and password of a login-locked book, with the book's forgot-password link
 * when it has one. Logging in puts both into the BookInfo and asks the callback to verify them.
 * Cancelling the dialog closes the book, so the lock stays in force.
 */
public class LoginDialog {

    /**
     * Called once the entered login has been put into the BookInfo.
     */
    public interface CallBack {
        void verifyLogin();
    }

    private final AlertDialog dialog;

    public LoginDialog(final Activity activity, final BookInfo bookInfo, final CallBack callBack) {
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_login, null);
        final EditText username = (EditText) view.findViewById(R.id.loginUsername);
        final EditText password = (EditText) view.findViewById(R.id.loginPassword);

        if (bookInfo.isUseLoginForgotEnabled()) {
            TextView forgot = (TextView) view.findViewById(R.id.loginForgot);
            forgot.setVisibility(View.VISIBLE);
            forgot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(bookInfo.getUserLoginForgotLink())));
                }
            });
        }

        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.login_title)
                .setView(view)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        activity.finish();
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(false);

        view.findViewById(R.id.loginButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookInfo.setUsername(username.getText().toString());
                bookInfo.setPassword(password.getText().toString());
                dialog.dismiss();
                callBack.verifyLogin();
            }
        });
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Returns false, showing nothing, when the activity is finishing.
     */
    public boolean show(Activity activity) {
        if (activity.isFinishing()) {
            return false;
        }
        dialog.show();
        return true;
    }
}
