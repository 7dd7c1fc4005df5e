/*
 * Plain data for one entry of a menu list, with public fields that callers read directly. The type
 * field separates header entries from ordinary rows using the Type constants, and the shorter
 * constructor always makes a row.
 */
package com.bh.premium.android.models;

public class MenuItemModel {
    public String title;
    public String controllerType;
    public String notificationNumber;
    public String categoryId;
    public String url;
    public int iconRes;
    public int type;

    /**
     * Allowed values for the type field.
     */
    public interface Type {
        int HEADER = 0;
        int ROW = 1;
    }

    public MenuItemModel(String title, String controllerType, String notificationNumber, String categoryId, int iconRes, String url) {
        this(title, controllerType, notificationNumber, categoryId, iconRes, Type.ROW, url);
    }

    public MenuItemModel(String title, String controllerType, String notificationNumber, String categoryId, int iconRes, int type, String url) {
        this.title = title;
        this.iconRes = iconRes;
        this.type = type;
        this.controllerType = controllerType;
        this.notificationNumber = notificationNumber;
        this.url = url;
        this.categoryId = categoryId;
    }
}
