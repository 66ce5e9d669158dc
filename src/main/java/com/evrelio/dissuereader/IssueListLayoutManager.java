/*
 * Linear layout manager for the issue list that differs from its parent only by turning off
 * predictive item animations; its constructors pass straight through.
 */
package com.evrelio.dissuereader;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;

public class IssueListLayoutManager extends LinearLayoutManager {
    public IssueListLayoutManager(Context context) {
        super(context);
    }

    public IssueListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public IssueListLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    /**
     * Returning false makes RecyclerView skip the predictive pre-layout pass when items change.
     */
    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }
}
