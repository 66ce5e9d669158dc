package com.evrelio.dissuereader.LibraryController;

import android.content.Context;

public interface TdiControllerDelegate
{
    void controllerStartedRefreshingLibraries();
    void controllerPublicationsUpdated();
    void controllerPublicationsUpdated(boolean hadResult);
    Context getControllerContext();
    void updateStatus(String message);

}
