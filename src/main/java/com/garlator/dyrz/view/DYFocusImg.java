package com.garlator.dyrz.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** The focus indicator over the camera preview. */
public class DYFocusImg extends ImageView {
    public DYFocusImg(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
