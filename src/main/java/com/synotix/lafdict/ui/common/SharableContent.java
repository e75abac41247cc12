/*
 * A plain mutable bean: six properties set and read through setters and getters, with no
 * validation. Any field left unset stays null, or false for transparent.
 */
package com.synotix.lafdict.ui.common;

import android.graphics.Bitmap;

/**
 * What a share target sends: the link, its title and description, and a thumbnail as a bitmap
 * (WeChat) or as a URL (QQ).
 */
public class SharableContent {
    /**
     * Stored as a string; nothing here checks its format.
     */
    private String url;
    private String text;
    private String description;
    /**
     * imageUrl and thumbnail are separate fields; setting one leaves the other untouched, so a
     * sender needing both must set both.
     */
    private String imageUrl;
    private Bitmap thumbnail;
    private boolean transparent;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    public boolean isTransparent() {
        return transparent;
    }

    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
    }
}
