package com.evrelio.nativeapp.tdiflipbook.features.panels.thumbnails;

import java.io.Serializable;

/**
 * One page in a panel grid: its number, its index in the pager and where its thumbnail image is.
 * Serializable so a list of them can travel in fragment arguments.
 */
public class Thumbnail implements Serializable {

    private final int pageNumber;
    private final int pageIndex;
    private final String remoteThumbPath;
    private final String localThumbPath;

    /**
     * @param localThumbPath the downloaded thumbnail, used when the file exists; may be null
     */
    public Thumbnail(int pageNumber, int pageIndex, String remoteThumbPath, String localThumbPath) {
        this.pageNumber = pageNumber;
        this.pageIndex = pageIndex;
        this.remoteThumbPath = remoteThumbPath;
        this.localThumbPath = localThumbPath;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getRemoteThumbPath() {
        return remoteThumbPath;
    }

    public String getLocalThumbPath() {
        return localThumbPath;
    }
}
