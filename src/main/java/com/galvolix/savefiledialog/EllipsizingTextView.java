/*
 * A TextView that cuts its own text down to a line limit and ends it with "..." on the first draw
 * after the text or the limit changes. onTextChanged keeps the uncut text in fullText and marks
 * the view stale. onDraw then calls resetText, which measures with StaticLayout at the view's
 * inner width, cuts at the end of the last allowed line, drops whole words until the text plus
 * "..." fits, and sets the result with programmaticChange raised. Listeners are called only when
 * the ellipsized state flips.
 */
package com.galvolix.savefiledialog;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class EllipsizingTextView extends TextView {
    private static final String ELLIPSIS = "...";

    public interface EllipsizeListener {
        void ellipsizeStateChanged(boolean ellipsized);
    }

    private final List<EllipsizeListener> ellipsizeListeners = new ArrayList<EllipsizeListener>();
    private boolean isEllipsized;
    private boolean isStale;
    /**
     * Raised only around resetText's own setText, so onTextChanged does not take the shortened
     * text as the new fullText.
     */
    private boolean programmaticChange;
    private String fullText;
    /**
     * -1 means no limit, and resetText then shows fullText unchanged.
     */
    private int maxLines = -1;
    private float lineSpacingMultiplier = 1.0f;
    private float lineAdditionalVerticalPadding = 0.0f;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        // The default style TextView's own two-argument constructor uses.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The field initializers ran after TextView applied the layout's attributes.
        maxLines = super.getMaxLines();
        lineSpacingMultiplier = getLineSpacingMultiplier();
        lineAdditionalVerticalPadding = getLineSpacingExtra();
    }

    public void addEllipsizeListener(EllipsizeListener listener) {
        if (listener == null) {
            throw new NullPointerException();
        }
        ellipsizeListeners.add(listener);
    }

    public void removeEllipsizeListener(EllipsizeListener listener) {
        ellipsizeListeners.remove(listener);
    }

    public boolean isEllipsized() {
        return isEllipsized;
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        // The cut is redone on the next onDraw, not here.
        isStale = true;
    }

    public int getMaxLines() {
        return maxLines;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        // Kept so the working layouts measure with the same spacing the view draws with.
        this.lineAdditionalVerticalPadding = add;
        this.lineSpacingMultiplier = mult;
        super.setLineSpacing(add, mult);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
        super.onTextChanged(text, start, before, after);
        if (!programmaticChange) {
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (isStale) {
            // Turns off TextView's own ellipsizing through super, because this class's override
            // ignores the call.
            super.setEllipsize(null);
            resetText();
        }
        super.onDraw(canvas);
    }

    @Override
    public void setEllipsize(TextUtils.TruncateAt where) {
        // Ellipsize settings are not respected
    }

    private void resetText() {
        int maxLines = getMaxLines();
        String workingText = fullText;
        boolean ellipsized = false;
        if (maxLines != -1) {
            Layout layout = createWorkingLayout(workingText);
            if (layout.getLineCount() > maxLines) {
                // Keeps fullText up to the end offset of line index maxLines - 1, e.g. with
                // maxLines 2, everything through the end of the second line, with surrounding
                // whitespace trimmed.
                workingText = fullText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Each round drops the last word until the text plus "..." fits; if no space is
                // left, the loop stops and keeps the current text.
                while (createWorkingLayout(workingText + ELLIPSIS).getLineCount() > maxLines) {
                    int lastSpace = workingText.lastIndexOf(' ');
                    if (lastSpace == -1) break;
                    workingText = workingText.substring(0, lastSpace);
                }
                workingText = workingText + ELLIPSIS;
                ellipsized = true;
            }
        }
        if (!workingText.equals(getText())) {
            programmaticChange = true;
            // The finally block lowers the flag even if setText throws, so later user edits still
            // update fullText.
            try {
                setText(workingText);
            } finally {
                programmaticChange = false;
            }
        }
        isStale = false;
        if (ellipsized != isEllipsized) {
            isEllipsized = ellipsized;
            for (EllipsizeListener listener : ellipsizeListeners) {
                listener.ellipsizeStateChanged(ellipsized);
            }
        }
    }

    private Layout createWorkingLayout(String workingText) {
        // Width is the view width minus left and right padding, so the measure matches the text
        // area.
        return new StaticLayout(workingText, getPaint(), getWidth() - getPaddingLeft() - getPaddingRight(),
                Layout.Alignment.ALIGN_NORMAL, lineSpacingMultiplier, lineAdditionalVerticalPadding, false);
    }
}
