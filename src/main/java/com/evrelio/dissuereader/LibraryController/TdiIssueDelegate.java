/*
 * Callbacks through which a TdiIssue reports download events and cover readiness, and obtains
 * network status and a Context.
 */
package com.evrelio.dissuereader.LibraryController;

import android.content.Context;

public interface TdiIssueDelegate {

	void downloadStarted(TdiIssue tdi);
	void downloadFinished(TdiIssue tdi);
	void downloadFailedNetwork(TdiIssue tdi);
	void downloadFailedDiskSpace(TdiIssue tdi);
	boolean isNetworkAvailable();
	Context getContext();
	
	void imageReady(TdiIssue tdi);
	
}
