/*
 * Draws a green triangle pointing up, a red one pointing down, or nothing, depending on the type
 * set through setLedType; onDraw rebuilds the path from the current width on every draw.
 */
package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import nl.ralsavel.pefaclock.R;

public class TriangleLedView extends View {

    public enum Type {
        DEFAULT,
        UP,
        DOWN,
    }

    private Path path;

    private Type type;

    private Paint paint;

    public TriangleLedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        type = Type.DEFAULT;

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    public void setLedType(Type type, Context context) {
        this.type = type;

        switch (type) {
            case UP:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ContextCompat.getColor(context, R.color.colorLedGreen));
                break;
            case DOWN:
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(ContextCompat.getColor(context, R.color.colorLedRed));
                break;
            default:
                // DEFAULT swaps in a fresh paint, dropping any colour set earlier; onDraw draws
                // nothing for this type anyway, since the path stays empty.
                paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                break;
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // getWidth is used for both axes, so the triangle spans a width by width square; width 40
        // with UP gives the corners (20,0), (0,40) and (40,40).
        path.reset();

        if(this.type == Type.UP) {
            path.moveTo(getWidth() / 2, 0);
            path.lineTo(0, getWidth());
            path.lineTo(getWidth(), getWidth());
        } else if(this.type == Type.DOWN) {
            path.moveTo(0, 0);
            path.lineTo(getWidth()/2, getWidth());
            path.lineTo(getWidth(), 0);
        }

        canvas.save();
        canvas.drawPath(path, paint);
        canvas.restore();
    }
}
