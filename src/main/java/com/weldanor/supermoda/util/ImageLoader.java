package com.weldanor.supermoda.util;

import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Loads an image url into a view (the ads banner).
 */
public class ImageLoader {

    public void displayImage(String url, ImageView imageView) {
        // Picasso cancels an earlier load into the same view, so the last url given wins.
        Picasso.with(imageView.getContext()).load(url).into(imageView);
    }
}
