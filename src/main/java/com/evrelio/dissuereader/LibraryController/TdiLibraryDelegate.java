package com.evrelio.dissuereader.LibraryController;

/**
 * This is an interface for the library when it has been updated
 */
public interface TdiLibraryDelegate {

    /**
     * This is the method that will be called from the library after it has been updated.
     *
     * This is the delegate method of TdiLibraryDelegate and will be fired AFTER the library has
     * finished reloading.
     */
    void libraryDidRefresh();

}
