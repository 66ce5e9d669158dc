package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.words.Word;

/**
 * A view standing for one Word. It shows a translucent red highlight while active, with alpha 100
 * of 255 (about 39%), and is transparent otherwise.
 */
public class WordButton extends View {

    private boolean active;

    private Word word;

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
            setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public boolean isActive() {
        return active;
    }

}
