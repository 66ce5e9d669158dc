package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.NoteItem;
import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.Word;

/**
 * A view standing for one Word. It shows a translucent red highlight while active, with alpha 100
 * of 255 (about 39%), a translucent yellow one while it has a note, and is transparent otherwise.
 */
public class WordButton extends View {

    private boolean active;

    private Word word;

    private NoteItem note;

    public WordButton(Context context) {
        super(context);
    }

    public WordButton(Context context, Word word) {
        super(context);
        this.word = word;
    }

    public Word getWord() {
        return word;
    }

    public void setActive(boolean isActive) {
        active = isActive;
        if (isActive) {
            setBackgroundColor(Color.argb(100, 250, 1, 1));
        } else {
            setBackgroundColor(note != null ? Color.argb(100, 255, 235, 0) : Color.TRANSPARENT);
        }
    }

    public NoteItem getNote() {
        return note;
    }

    public void setNote(NoteItem note) {
        this.note = note;
        setActive(active);
    }

    public boolean isActive() {
        return active;
    }

}
