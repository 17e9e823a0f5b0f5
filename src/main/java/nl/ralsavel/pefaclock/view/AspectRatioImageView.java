package nl.ralsavel.pefaclock.view;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose height follows its width: height = width * ratio, so 0.5625 gives 16:9.
 */
public class AspectRatioImageView extends AppCompatImageView {
    private final float ratio;

    public AspectRatioImageView(Context context, float ratio) {
        super(context);
        this.ratio = ratio;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, Math.round(width * ratio));
    }
}
