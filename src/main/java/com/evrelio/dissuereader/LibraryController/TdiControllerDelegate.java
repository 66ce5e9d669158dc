/*
 * Callbacks the controller uses to report refresh start, publication updates and status messages,
 * and to get a Context.
 */
package com.evrelio.dissuereader.LibraryController;

import android.content.Context;

public interface TdiControllerDelegate
{
    void controllerStartedRefreshingLibraries();
    void controllerPublicationsUpdated();
    void controllerPublicationsUpdated(boolean updateAll);
    Context getControllerContext();
    void updateStatus(String message);

}
