package com.evrelio.nativeapp.tdiflipbook.features.featurebar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.evrelio.nativeapp.tdiflipbook.bookinfo.BookInfo;
import com.evrelio.nativeapp.tdiflipbook.utils.BookInfoProvider;

import java.util.ArrayList;

/**
 * The reader's top bar: one button per feature the book enables, in the book's feature panel
 * colours, scrolling sideways when they do not fit.
 */
public class FeaturePanel extends HorizontalScrollView {

    private final LinearLayout buttonRow;
    private FeaturePanelDelegate delegate;

    public FeaturePanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        buttonRow = new LinearLayout(context);
        addView(buttonRow);
    }

    public void setDelegate(FeaturePanelDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Replaces the buttons with one for each feature, labelled with the feature's name. The
     * colours come from the book of the hosting BookInfoProvider.
     */
    public void setEnabledFeatures(ArrayList<BookInfo.Feature> features) {
        BookInfo bookInfo = ((BookInfoProvider) getContext()).getBookInfo();
        buttonRow.removeAllViews();

        for (final BookInfo.Feature feature : features) {
            Button button = new Button(getContext());
            button.setText(feature.name().replace('_', ' '));
            button.setTextColor(bookInfo.getFeaturePanelIconColor());
            button.setBackgroundColor(bookInfo.getFeaturePanelBackgroundColor());
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    delegate.featureButtonPressed(feature);
                }
            });
            buttonRow.addView(button);
        }
    }

    /**
     * The laid out height, by which the panel slides out of view.
     */
    public float getAccurateHeight() {
        return getHeight();
    }
}
