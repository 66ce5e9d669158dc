/*
 * Holds one saved note or highlight: a page, the word positions it covers and an optional comment,
 * with an id drawn from a counter kept in preferences.
 */
package com.evrelio.nativeapp.tdiflipbook.bookinfo.words;

import android.content.Context;
import android.content.SharedPreferences;

public class NoteItem {

    protected final int noteId;
    protected final int page;
    protected final int[] positions;
    // A highlight has no comment
    protected String comment;

    /**
     * Ids start at 1 and rise by one per call, since lastNoteId is read, incremented and written
     * back to the tdi-notes preferences.
     */
    public static NoteItem newNoteItem(int page, int[] positions, Context context) {
        SharedPreferences sp = context.getSharedPreferences("tdi-notes", Context.MODE_PRIVATE);
        int noteID = sp.getInt("lastNoteId", 0) + 1;
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("lastNoteId", noteID);
        editor.apply();
        return new NoteItem(noteID, page, positions);
    }

    public NoteItem(int noteId, int pageNumber, int[] positions) {
        this.noteId = noteId;
        this.page = pageNumber;
        this.positions = positions;
    }

    public int getNoteId() {
        return noteId;
    }

    public int getPage() {
        return page;
    }

    public int[] getPositions() {
        return positions;
    }

    public String getComment() {
        return comment;
    }
}
