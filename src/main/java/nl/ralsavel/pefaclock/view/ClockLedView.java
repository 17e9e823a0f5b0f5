/*
 * Shows a clock LED as a coloured oval image whose colour and inset depend on one of three types.
 * It keeps the type it was built with apart from the type it currently shows, so setLedType can
 * change the look while the original type can still be read back.
 */
package nl.ralsavel.pefaclock.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import nl.ralsavel.pefaclock.R;

public class ClockLedView extends AppCompatImageView {

    public enum Type {
        DEFAULT,
        MARKER,
        SELECTED_DEFAULT,
    }

    /**
     * Set from the constructor and changed only through setBaseType; setLedType leaves it alone.
     */
    private Type baseType;

    private Type currentType;

    public ClockLedView(Context context, Type type) {
        super(context);

        setBaseType(type);
        setLedType(type, context);
    }

    /**
     * Builds a new oval drawable on each call and sets equal padding on all sides, so a larger
     * padding resource draws a smaller dot inside the same view bounds.
     */
    public void setLedType(Type type, Context context) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);

        int paddingResId;

        switch (type) {
            case DEFAULT:
                shape.setColor(ContextCompat.getColor(context, R.color.colorClockLedDefault));

                setCurrentType(Type.DEFAULT);

                paddingResId = R.dimen.clock_led_padding_default;
                break;
            case MARKER:
                shape.setColor(ContextCompat.getColor(context, R.color.colorClockLedMarker));

                setCurrentType(Type.MARKER);

                paddingResId = R.dimen.clock_led_padding_marker;
                break;
            case SELECTED_DEFAULT:
                shape.setColor(ContextCompat.getColor(context, R.color.colorClockLedSelected));

                setCurrentType(Type.SELECTED_DEFAULT);

                paddingResId = R.dimen.clock_led_padding_selected;
                break;
            // Every enum value has its own case, so this branch is not reached; if it were,
            // currentType would stay unchanged.
            default:
                //this line shouldn't be used
                paddingResId = R.dimen.clock_led_padding_default;
                break;

        }

        int padding = context.getResources().getDimensionPixelSize(paddingResId);

        setPadding(padding, padding, padding, padding);
        setImageDrawable(shape);
    }

    public Type getCurrentType() {
        return currentType;
    }

    private void setCurrentType(Type currentType) {
        this.currentType = currentType;
    }

    public Type getBaseType() {
        return baseType;
    }

    public void setBaseType(Type defaultType) {
        this.baseType = defaultType;
    }

}
