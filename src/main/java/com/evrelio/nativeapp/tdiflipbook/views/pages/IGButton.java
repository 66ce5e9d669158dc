/*
 * An image button that tints its background with selectedColor while pressed and with normalColor
 * when released or cancelled. It also carries the settings of an InteractiveItem, plus an optional
 * embedded view, for page code to read. Taking an item copies its colours and flags into fields,
 * so later changes to the item's fields don't reach the button.
 */
package com.evrelio.nativeapp.tdiflipbook.views.pages;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.bookinfoData.interactive.InteractiveItem;

class IGButton extends AppCompatImageButton {
    InteractiveItem interactiveItem;
    int sourcePage;
    int pageTurnDelayDuration;
    boolean hidesAudioControls;
    int normalColor;
    int selectedColor;
    boolean autoStart;
    boolean hotSpot;
    private View embeddedView;

    IGButton(Context context, int sourcePage) {
        super(context);
        this.sourcePage = sourcePage;
        pageTurnDelayDuration = -1;
        // selectedColor stays 0, which is fully transparent.
        normalColor = Color.WHITE;

        // Starts black, but the first touch switches it to selectedColor (transparent) and the
        // release switches it to white.
        this.setBackgroundColor(Color.BLACK);

    }

    /**
     * Colours come only from the item. No background is set here, so the button keeps its default
     * until the first touch. The item must not be null, because setInteractiveItem reads it
     * straight away.
     */
    IGButton(Context context, int sourcePage, InteractiveItem interactiveItem) {
        super(context);
        this.sourcePage = sourcePage;
        this.pageTurnDelayDuration = -1;

        setInteractiveItem(interactiveItem);
    }

    @Override
    public String toString() {
        if(interactiveItem != null) {
            return interactiveItem.toString();
        }
        return "";
    }

    boolean isHotSpot() {
        return hotSpot;
    }

    void setHotSpot(boolean hotSpot) {
        this.hotSpot = hotSpot;
    }

    boolean isHidesAudioControls() {
        return hidesAudioControls;
    }

    boolean isAutoStart() {
        return autoStart;
    }

    InteractiveItem getInteractiveItem() {
        return interactiveItem;
    }

    /**
     * Replaces the button's colours and its autoStart and hidesAudioControls flags with the item's
     * values; hotSpot and pageTurnDelayDuration are left as they are.
     */
    void setInteractiveItem(InteractiveItem interactiveItem) {
        this.interactiveItem = interactiveItem;

        this.autoStart = interactiveItem.isAutoStart();
        this.hidesAudioControls = interactiveItem.hidesAudioControls;

        this.selectedColor = interactiveItem.selectedColor;
        this.normalColor = interactiveItem.normalColor;
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.setBackgroundColor(selectedColor);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                this.setBackgroundColor(normalColor);
                break;
            default:
                break;
        }
        // Returns the superclass's result, so normal click handling still runs after the colour
        // change.
        return super.onTouchEvent(ev);
    }

    boolean hasEmbeddedView() {
        return embeddedView != null;
    }

    View getEmbeddedView() {
        return embeddedView;
    }

    void setEmbeddedView(View embeddedView) {
        this.embeddedView = embeddedView;
    }
}
