package com.velradex.my.face3d;

import android.graphics.drawable.Drawable;

/**
 * Immutable key plus display data (icon, title, description) for one list entry.
 */
class ItemInfo {
    private final String key;
    private Drawable icon;
    private String title;
    private String description;

    ItemInfo(Drawable icon, String title, String key, String description) {
        this.icon = icon;
        this.title = title;
        this.key = key;
        this.description = description;

    }

    String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    String getDescription() {
        return description;
    }

    public String getKey() {
        return key;
    }
}
