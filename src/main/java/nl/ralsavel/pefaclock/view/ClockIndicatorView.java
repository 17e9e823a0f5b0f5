/*
 * Draws a small filled triangular marker placed on a circle around a point, with its tip turned
 * toward that point. The constructor picks the colour from the type, builds the triangle path once
 * in the view's own size by size box, then calls setPosition. setPosition sets RelativeLayout
 * margins to place the view and stores the rotation angle that onDraw applies before drawing the
 * path.
 */
package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import nl.ralsavel.pefaclock.R;

public class ClockIndicatorView extends View {

    public enum Type {
        LAST_PRICE, CURRENT_PRICE
    }

    private int radius;
    private int numberOfPositions;
    private int size;
    private Point origin;

    private Paint paint;
    private Path path;
    private float degrees = 0;


    public ClockIndicatorView(Context context, int position, Point origin, int radius, int numberOfPositions, Type type) {
        super(context);

        this.origin = origin;
        this.radius = radius;
        this.numberOfPositions = numberOfPositions;

        this.size = context.getResources().getDimensionPixelSize(R.dimen.clock_indicator_size);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        switch (type) {
            case LAST_PRICE:
                paint.setColor(ContextCompat.getColor(context, R.color.colorClockLedInactive));
                break;
            case CURRENT_PRICE:
                paint.setColor(ContextCompat.getColor(context, R.color.colorClockLedSelected));
                break;
        }

        //start the path
        path = new Path();
        // FILL closes this open path into a triangle with its tip at the bottom centre; size 50
        // gives the corners (10,5), (25,50) and (40,5).
        path.moveTo(size/5, size/10);
        path.lineTo(size/2, size);

        path.lineTo(size-size/5, size/10);

        setPosition(position);
    }

    public void setPosition(int position) {
        double toRadians = 360.0 / numberOfPositions * (Math.PI / 180);
        // get the correct pixel position for the clock indicator
        Point positionPoint;

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(size, size);

        // Subtracting π turns this into x = origin.x + sin θ·r and y = origin.y − cos θ·r, so
        // position 0 sits straight above the origin and positions run clockwise; with 100
        // positions, 25 gives θ = π/2 and the point (origin.x + r, origin.y).
        positionPoint = new Point((int)(origin.x - Math.sin((position * toRadians) - Math.PI) * radius),
                (int)(origin.y + Math.cos((position * toRadians) - Math.PI) * radius));


        //correct for the indicator size
        layoutParams.leftMargin = positionPoint.x - (size / 2);
        layoutParams.topMargin = positionPoint.y - (size / 2);
        setLayoutParams(layoutParams);

        // The same angle in degrees, 90 for position 25 of 100; rotating the downward-pointing
        // triangle by it keeps its tip aimed at the origin.
        degrees = (360 / (float)numberOfPositions) * position;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.save();
        canvas.rotate(degrees, size/2, size/2);
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
