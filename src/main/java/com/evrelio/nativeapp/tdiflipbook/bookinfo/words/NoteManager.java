/*
 * Reads the notes saved for one flipbook, answers which pages have notes and which notes a page
 * holds, and appends new notes. saveNote writes the whole list back, and refreshPageList rebuilds
 * notes and pagesWithNotes from preferences, so both stay in step with what was stored.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.words;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Tracks the flipbook's pages that have notes, keyed by flipbookKey. The notes are kept as a JSON
 * array of NoteItems under that key in the "tdi-notes" preferences.
 */
public class NoteManager {
    /**
     * One entry per note, so a page with several notes appears several times; contains still
     * answers correctly.
     */
    private List<Integer> pagesWithNotes;

    // The saved notes, as refreshPageList last read them
    private List<NoteItem> notes;

    private String flipbookKey;

    private Context context;

    private SharedPreferences preferences;

    public NoteManager(String flipbookKey, Context context)
    {
        this.flipbookKey = flipbookKey;
        this.context = context;
        this.preferences = context.getSharedPreferences("tdi-notes", Context.MODE_PRIVATE);
        refreshPageList();
    }

    public boolean pageHasNotes(int page)
    {
        return pagesWithNotes.contains(page);
    }

    public NoteItem[] notesForPage(int page) {
        List<NoteItem> found = new ArrayList<>();
        for (NoteItem note : notes) {
            if (note.getPage() == page) {
                found.add(note);
            }
        }
        return found.toArray(new NoteItem[0]);
    }

    /**
     * positions is kept as given, not copied; a null comment makes the note a highlight.
     */
    public void saveNote(int page, @NonNull int[] positions, @Nullable String comment)
    {
        NoteItem note = NoteItem.newNoteItem(page, positions, context);
        note.comment = comment;
        notes.add(note);
        preferences.edit().putString(flipbookKey, new Gson().toJson(notes)).apply();
        refreshPageList();
    }

    private void refreshPageList()
    {
        // A missing key reads as "[]" and gives an empty list; the ArrayList wrapper lets saveNote
        // add to it.
        notes = new ArrayList<>(Arrays.asList(new Gson().fromJson(preferences.getString(flipbookKey, "[]"), NoteItem[].class)));
        pagesWithNotes = new ArrayList<>();
        for (NoteItem note : notes) {
            pagesWithNotes.add(note.getPage());
        }
    }

}
