/*
 * Fetches and parses the word boxes for one page and reports the outcome through WordListCallback.
 * loadWithCallback reads the local file if it exists, and otherwise downloads it from remoteUrl
 * into that same path. loadJson then parses the file into Word objects.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.words;

import android.util.Log;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Word list for one page. It is read from a local JSON file, which is downloaded to that path
 * first when absent. loading marks an attempt in progress, and loaded marks that one has
 * succeeded.
 */
public class WordList {
    private static String TAG = "WordList";
    private int pageNumber = 0;
    private String remoteUrl = null;
    private String localUrl = null;
    private Word[] words = null;
    private boolean loaded = false;
    private boolean loading = false;

    public interface WordListCallback {
        void WordListLoaded(WordList wordList);
        void WordListFailed(WordList wordList);
    }

    /**
     * Example: page 7 with base "B/" gives "B/pages/words/7.json". Both bases are joined without a
     * separator, so they must end with one.
     */
    public WordList(int pageNumber, String baseUrl, String baseLocalUrl) {
        this.pageNumber = pageNumber;
        this.remoteUrl = baseUrl + "pages/words/" + pageNumber + ".json";
        this.localUrl = baseLocalUrl + "pages/words/" + pageNumber + ".json";
    }

    public void loadWithCallback(WordListCallback callback) {
        // Once an attempt has succeeded, later calls report success without reading again. After
        // a failed one, the next call tries again.
        if (loaded) {
            callback.WordListLoaded(this);
        } else if(loading) {
            // A call made while an attempt is running is told it failed at once rather than
            // waiting for that attempt.
            callback.WordListFailed(this);
        } else {
            loading = true;
            final File listingFile = new File(localUrl);
            if (listingFile.exists()) {
                loadJson(callback, listingFile);
            } else {
                String path = listingFile.getAbsolutePath();
                String fileName = listingFile.getName();
                // Strips the file name to get its directory: "/d/pages/words/7.json" becomes
                // "/d/pages/words/".
                String dirPath = path.replace(fileName, "");

                AndroidNetworking.download(remoteUrl, dirPath, fileName).build()
                        .startDownload(new DownloadListener() {
                            @Override
                            public void onDownloadComplete() {
                                // loadJson checks for the file again, so a completed download that
                                // left no file still reports failure.
                                loadJson(callback, listingFile);
                            }

                            @Override
                            public void onError(ANError anError) {
                                loading = false;
                                callback.WordListFailed(WordList.this);
                            }
                        });
            }
            return;
        }
    }

    /**
     * Every path clears loading and calls exactly one callback; only a success sets loaded.
     */
    private void loadJson(WordListCallback callback, File file) {
        boolean success = true;

        if (!file.exists()) {
            loading = false;
            callback.WordListFailed(this);
            return;
        }

        // A null from FlipbookUtils counts as failure, like a missing file.
        JSONObject wordsListJson = FlipbookUtils.getUriJsonObject(remoteUrl, file.getAbsolutePath());
        if (wordsListJson == null) {
            loading = false;
            callback.WordListFailed(this);
            return;
        }
        try {
            JSONArray wordsArray = wordsListJson.getJSONArray("wordsdata");
            // words is assigned before the loop, so a JSONException part way through leaves a
            // partly filled array with null slots even though loaded stays false.
            this.words = new Word[wordsArray.length()];
            for (int i=0; i < wordsArray.length(); i++) {
                this.words[i] = new Word(wordsArray.getJSONObject(i));
            }
        } catch (JSONException e) {
            success = false;
            Log.e(TAG, "Failed to load words json", e);
        } finally {
            loading = false;
            loaded = success;
            if (success) {
                callback.WordListLoaded(this);
            } else {
                callback.WordListFailed(this);
            }
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * Null before any parse; after a failed parse it can hold the partial array.
     */
    public Word[] getWords() {
        return words;
    }

    /**
     * 0 until a load has assigned words.
     */
    public int wordCount() {
        if (words != null) {
            return words.length;
        }
        return 0;
    }
}
