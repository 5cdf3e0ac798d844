/*
 * A white view that records finger strokes into one path and paints it in black. Each touch-down
 * starts a new stroke within the same path, so every stroke made so far stays on screen.
 */
package ru.elsatra.PMCore;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

/**
 * The pad a cardholder signs on with a finger; PMEngine takes the drawing as an image.
 */
public class PMSignatureView extends View {
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PMSignatureView(Context context) {
        super(context);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.BLACK);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down only moves the pen, so separate strokes are not joined; moves, ups and any other
        // action add a straight segment to the event's point.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            path.moveTo(event.getX(), event.getY());
        } else {
            path.lineTo(event.getX(), event.getY());
        }
        // Redraws the whole accumulated path on each event.
        invalidate();
        // Returning true, on the down as well, keeps the following moves coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, paint);
    }
}
