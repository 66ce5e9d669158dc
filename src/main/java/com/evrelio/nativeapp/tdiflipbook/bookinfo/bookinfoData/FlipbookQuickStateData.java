/*
 * Keeps a book's background and preloader images and colors, and stores them as one JSON string in
 * SharedPreferences under the book's url. saveWithPreferences writes the entry and
 * dataFromPreferencesForUrl reads it back, so a later load with the same url returns the same
 * values.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

/**
 * Small state data for a book, stored as JSON in the shared preferences
 * under the url of the book.
 */
public class FlipbookQuickStateData {

    private String url, backgroundImage, preloaderImage;
    private int backgroundColor, preloadColor;

    public FlipbookQuickStateData(@NonNull String url, String backgroundImage, String preloaderImage, int backgroundColor, int preloadColor) {
        this.url = url;
        this.backgroundImage = backgroundImage;
        this.preloaderImage = preloaderImage;
        this.backgroundColor = backgroundColor;
        this.preloadColor = preloadColor;
    }

    /**
     * Gson serializes every field, url included, and apply() writes to disk asynchronously. A
     * second save for the same url replaces the earlier entry.
     */
    public void saveWithPreferences(@NonNull SharedPreferences preferences) {
        SharedPreferences.Editor editor = preferences.edit();
        String jsonString = new Gson().toJson(this);
        editor.putString(url, jsonString);
        editor.apply();
    }

    @Nullable
    public static FlipbookQuickStateData dataFromPreferencesForUrl(@NonNull String url, @NonNull SharedPreferences preferences) {
        FlipbookQuickStateData returnData = null;
        Gson gson = new Gson();
        String data = preferences.getString(url, null);
        if(data != null) {
            returnData = gson.fromJson(data, FlipbookQuickStateData.class);
        }
        return returnData;
    }

    public String getBackgroundImage() {
        return backgroundImage;
    }

    public String getPreloaderImage() {
        return preloaderImage;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getPreloadColor() {
        return preloadColor;
    }
}
