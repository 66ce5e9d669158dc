package com.evrelio.nativeapp.tdiflipbook.bookinfo.words;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Tracks the flipbook's pages that have notes, keyed by flipbookKey.
 */
public class NoteManager {
    private List<Integer> pagesWithNotes;

    private String flipbookKey;


    public NoteManager(String flipbookKey)
    {
        this.flipbookKey = flipbookKey;
        refreshPageList();
    }

    public boolean pageHasNotes(int page)
    {
        // page is boxed to Integer, so the match is by value, not by index.
        return pagesWithNotes.contains(page);
    }

    public NoteItem[] notesForPage() {
        NoteItem[] a = new NoteItem[2];
        return a;
    }

    public void saveNote(int page, @NonNull int[] positions, @Nullable String comment)
    {
    }

    private void refreshPageList()
    {
    }

}
