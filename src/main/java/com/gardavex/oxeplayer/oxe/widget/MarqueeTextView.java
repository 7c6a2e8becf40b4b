/*
 * Keeps a single-line TextView scrolling its text endlessly by reporting itself focused whether or
 * not it holds focus.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/** A one-line TextView whose text scrolls as a marquee while setNeedFocus(true) is in force. */
public class MarqueeTextView extends TextView {

    private boolean needFocus = true;

    public MarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.MARQUEE);
        setMarqueeRepeatLimit(-1);
        setSelected(true);
    }

    public void setNeedFocus(boolean needFocus) {
        this.needFocus = needFocus;
        setSelected(needFocus);
    }

    /**
     * Returning the flag instead of real focus lets setNeedFocus(false) stop the marquee and
     * setNeedFocus(true) restart it.
     */
    @Override
    public boolean isFocused() {
        return needFocus;
    }
}
