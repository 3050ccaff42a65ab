/*
 * Supplies the carousel with a slide view inflated from render_type_custom, whose slider_image
 * view the base class binds and fills.
 */
package com.soltelix.mtpc.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import cn.lightsky.infiniteindicator.slideview.BaseSliderView;

import com.soltelix.mtpc.passenger.R;

/**
 * A carousel slide showing only its image.
 */
public class CustomSliderView extends BaseSliderView {

    public CustomSliderView(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        // The view is inflated with no parent, so each call yields a fresh view that is not yet
        // attached to the carousel.
        View v = LayoutInflater.from(getContext()).inflate(R.layout.render_type_custom, null);
        ImageView target = (ImageView) v.findViewById(R.id.slider_image);
        bindEventAndShow(v, target);
        return v;
    }
}
