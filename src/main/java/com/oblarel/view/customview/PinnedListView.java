/*
 * ListView that is its own scroll listener and keeps a separate cover TextView showing the first
 * letter of the topmost visible CountryCode row. When the next row starts a new group and reaches
 * the cover, the cover moves up by the overlap, so it looks pushed away. Once a TipScrollBar is
 * wired, touching a letter jumps to the first row with that letter.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.bean.CountryCode;

/**
 * List of countries grouped by first letter. A cover text above the list shows the letter of the
 * group at the top and is pushed up by the next group's first row; a TipScrollBar jumps to a
 * letter's group.
 */
public class PinnedListView extends ListView implements AbsListView.OnScrollListener {

    private TextView coverTextView;

    public PinnedListView(Context context) {
        super(context);
        super.setOnScrollListener(this);
    }

    public PinnedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(this);
    }

    public PinnedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(this);
    }

    public void setCoverTextView(TextView coverTextView) {
        this.coverTextView = coverTextView;
    }

    public void setTipScrollBar(TipScrollBar scrollBar) {
        scrollBar.setOnLetterTouchListener(new TipScrollBar.OnLetterTouchListener() {
            @Override
            public void onLetterTouched(String letter) {
                // No jump happens when no row has that letter.
                int position = findGroupStart(letter);
                if (position >= 0) {
                    setSelection(position);
                }
            }
        });
    }

    /**
     * The list position of the first country whose letter is the given one, or -1.
     */
    private int findGroupStart(String letter) {
        // Linear scan from the first row after the header views, comparing letters without regard
        // to case.
        for (int position = getHeaderViewsCount(); position < getCount(); position++) {
            CountryCode code = getCountryAt(position);
            if (code != null && letter.equalsIgnoreCase(code.getFirstLetter())) {
                return position;
            }
        }
        return -1;
    }

    private CountryCode getCountryAt(int position) {
        // Null for positions past the end and for rows that are not CountryCode, such as headers,
        // so callers skip those rows.
        Object item = position < getCount() ? getItemAtPosition(position) : null;
        return item instanceof CountryCode ? (CountryCode) item : null;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (coverTextView == null) {
            return;
        }
        CountryCode first = getCountryAt(firstVisibleItem);
        if (first == null) {
            return;
        }
        coverTextView.setText(first.getFirstLetter());
        float translation = 0;
        CountryCode next = getCountryAt(firstVisibleItem + 1);
        // Child 1 is the row at firstVisibleItem + 1, because child indexes count from the first
        // visible row.
        View nextRow = getChildAt(1);
        if (next != null && next.isFirstInGroup() && nextRow != null
                && nextRow.getTop() < coverTextView.getHeight()) {
            // For example, a 40 px cover with the next group's row at top 25 moves up 15 px. Once
            // that row's top is 40 or more, the cover stays at 0.
            translation = nextRow.getTop() - coverTextView.getHeight();
        }
        coverTextView.setTranslationY(translation);
    }
}
