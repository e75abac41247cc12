/*
 * Channel model that adds a locally held icon resource id to the parsed channel fields; the
 * two-argument constructor fills name and tag through the inherited setters.
 */
package com.synotix.lafdict.services.models;

import com.synotix.lafdict.services.json.JsonChannel;

public class Channel extends JsonChannel {

    private int iconResource;

    public Channel() {
    }

    public Channel(String name, String tag) {
        setName(name);
        setTag(tag);
    }

    public int getIconResource() {
        return iconResource;
    }

    public void setIconResource(int iconResource) {
        this.iconResource = iconResource;
    }
}
