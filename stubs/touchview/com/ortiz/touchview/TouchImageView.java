/*
 * Stand-in for TouchImageView (com.ortiz.touchview), the zoomable image view that
 * ImageDisplayFragment shows. No registry reachable here serves that library, so this plain
 * ImageView takes its place: it shows the image fitted to the view and reports taps; it does
 * not zoom.
 */
package com.ortiz.touchview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }
}
