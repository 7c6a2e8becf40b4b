/*
 * Draws one-pixel divider lines in the title_line colour between a grid's laid-out cells, after
 * the children are drawn.
 */
package com.gardavex.oxeplayer.oxe.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import com.gardavex.oxeplayer.R;

/** A GridView that draws lines between its cells. */
public class LineGridView extends GridView {

    private final Paint linePaint = new Paint();

    public LineGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(context.getResources().getColor(R.color.title_line, null));
        linePaint.setStrokeWidth(1);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The floor of 1 keeps the modulo and index steps below valid for a column count under 1.
        int columns = Math.max(1, getNumColumns());
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View cell = getChildAt(i);
            // With 3 columns and 7 children, cells 2 and 5 end their rows and cell 6 is last, so
            // those three get no right edge.
            if ((i + 1) % columns != 0 && i + 1 < count) {
                canvas.drawLine(cell.getRight(), cell.getTop(), cell.getRight(), cell.getBottom(), linePaint);
            }
            // A bottom line only when a child exists one row below.
            if (i + columns < count) {
                canvas.drawLine(cell.getLeft(), cell.getBottom(), cell.getRight(), cell.getBottom(), linePaint);
            }
        }
    }
}
