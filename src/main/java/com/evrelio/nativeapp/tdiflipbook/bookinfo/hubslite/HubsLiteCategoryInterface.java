package com.evrelio.nativeapp.tdiflipbook.bookinfo.hubslite;

/**
 * A hub section as the hub list shows it.
 */
public interface HubsLiteCategoryInterface {
    long numToLoad();

    String getTitle();

    String getCategoryId();

    int getColor();

    String getType();
}
