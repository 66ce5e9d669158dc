/*
 * Callback the issue list uses to hand off an issue for opening.
 */
package com.evrelio.dissuereader;

import android.content.Context;

import com.evrelio.dissuereader.LibraryController.TdiIssue;

public interface IssueListAdapaterDelegate {
    void openIssue(TdiIssue issue, Context context);
}
