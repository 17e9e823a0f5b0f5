/*
 * Shows a round coloured indicator as the view's background, with the colour chosen from a fixed
 * list of types and the chosen type kept for callers to read.
 */
package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import nl.ralsavel.pefaclock.R;

public class LedView extends View {

    public enum Type {
        DEFAULT,
        RED,
        GREEN,
        YELLOW,
        ORANGE,
        PALLET,
        BLOCK,
        VARIABLE
    }

    private Type currentType;

    /**
     * Records DEFAULT but sets no drawable, so this class adds nothing visible until setLedType is
     * called.
     */
    public LedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setCurrentType(Type.DEFAULT);
    }

    /**
     * The type is stored before drawing, and each call replaces the background with a new oval
     * that stretches to the view's bounds.
     */
    public void setLedType(Type type, Context context) {
        setCurrentType(type);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);

        switch (type) {
            case RED:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLedRed));
                break;
            case GREEN:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLedGreen));
                break;
            case ORANGE:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLedOrange));
                break;
            case YELLOW:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLedYellow));
                break;
            case PALLET:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLotPallet));
                break;
            case BLOCK:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLotBlock));
                break;
            case VARIABLE:
                shape.setColor(ContextCompat.getColor(context, R.color.colorLotVariable));
                break;
            // DEFAULT lands here, and its oval gets no colour set.
            default:
                break;
        }
        this.setBackground(shape);
    }

    public Type getCurrentType() {
        return currentType;
    }

    private void setCurrentType(Type currentType) {
        this.currentType = currentType;
    }
}
