package com.velradex.my.face3d;

import android.graphics.drawable.Drawable;

/**
 * One app of the share grid: its icon and title, and the package and class of its send activity.
 */
class ItemInfo {
    private final String className;
    private Drawable icon;
    private String title;
    private String packageName;

    ItemInfo(Drawable icon, String title, String className, String packageName) {
        this.icon = icon;
        this.title = title;
        this.className = className;
        this.packageName = packageName;

    }

    String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    String getPackageName() {
        return packageName;
    }

    public String getClassName() {
        return className;
    }
}
