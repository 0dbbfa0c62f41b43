package com.belmetor.carteradigital.libs;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

/**
 * Loads the image at url (absolute http(s) address) into target in the background.
 */
public class ImageURL {

    public ImageURL(ImageView target, String url) {
        Glide.with(target).load(url).into(target);
    }
}
