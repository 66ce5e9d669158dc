/*
 * Downloads each issue's search index to local storage, skipping any index already on disk. The
 * intent can supply paired "remote" URLs and "local" paths. When it does not supply both, the
 * pairs are built from every issue of every publication the controller knows. The pairs are then
 * taken from the front of both lists, one download per pair, until the lists are empty. Issues of
 * version 8.0 and up use "data/search.json"; older ones use "data/search.xml".
 */
package com.evrelio.dissuereader.services.search;

import android.app.IntentService;
import android.content.Intent;

import com.evrelio.dissuereader.LibraryController.TdiController;
import com.evrelio.dissuereader.LibraryController.TdiIssue;
import com.evrelio.dissuereader.LibraryController.TdiPublication;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.FlipbookUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class SearchCacheService extends IntentService {
    public SearchCacheService() {
        super("FlipbookSearchCacheService");
    }

    public SearchCacheService(String name) {
        super(name);
    }

    /**
     * Parallel lists: the URL at index i is saved to the path at index i, so both must have the
     * same length and order.
     */
    private ArrayList<String> remoteItems;
    private ArrayList<String> localItems;

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cleared for every intent, so lists left over from an earlier intent are never mistaken
        // for this intent's extras.
        remoteItems = null;
        localItems = null;
        try {
            if (intent.hasExtra("remote") && intent.hasExtra("local")) {
                remoteItems = intent.getStringArrayListExtra("remote");
                localItems = intent.getStringArrayListExtra("local");
            }
        } catch (Exception ignoreMe) {

        } finally {
            // This runs in finally, so the full list is also built when reading the extras throws.
            if (remoteItems == null && localItems == null) {
                remoteItems = new ArrayList<>();
                localItems = new ArrayList<>();
                for (TdiPublication publication : TdiController.getInstance().getPublications()) {
                    if (publication != null) {
                        // Iterates a copy of the issue list, so changes to the publication's list
                        // during this pass don't affect it.
                        for (TdiIssue issue : (ArrayList<TdiIssue>) publication.getIssueList().clone()) {
                            if (issue != null) {
                                // The suffix is chosen the same way for the remote URL and the
                                // local path, so each cached file keeps the index format of its
                                // source.
                                remoteItems.add(issue.getFilesUrl() + (issue.version >= 8.0f ? "data/search.json" : "data/search.xml"));
                                localItems.add(BookInfo.getFilesDirectoryForFlipbook(issue.url, getApplicationContext()) + (issue.version >= 8.0f ? "data/search.json" : "data/search.xml"));
                            }
                        }
                    }
                }
            }
        }

        // The pair at index 0 is removed after each download, so the loop ends when both lists are
        // empty.
        while (remoteItems.size() > 0) {
            downloadFileToDisk(remoteItems.get(0), localItems.get(0));
            remoteItems.remove(0);
            localItems.remove(0);
        }

    }

    private void downloadFileToDisk(String remote, String local) {
        // Any existing file counts as cached and is never fetched again.
        if (new File(local).exists()) {
            return;
        }

        // A null stream means nothing is created for this path.
        InputStream is = FlipbookUtils.getInputStreamForParser(remote);
        if (is != null) {
            try {
                File file = new File(local);
                // Creates the parent directory, taken as everything before the last separator.
                new File(local.substring(0, local.lastIndexOf(File.separator))).mkdirs();
                file.createNewFile();

                OutputStream output = new FileOutputStream(file);

                // The stream is copied in 1024-byte chunks until read returns -1.
                byte buffer[] = new byte[1024];
                int dataSize = 0;
                while ((dataSize = is.read(buffer)) != -1) {
                    output.write(buffer, 0, dataSize);
                }
                output.flush();
                output.close();
                is.close();
            } catch (Exception e) {
                // A part written before a failed read or write is removed, so it is fetched again
                // instead of being kept as the issue's index.
                new File(local).delete();
            }
        }
    }

}
