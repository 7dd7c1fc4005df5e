package com.bh.premium.android.interfaces;

/**this interface allows us to change options menu based on fragment */
public interface MenuOptionsInteraction {
    /**
     * menuId is a menu resource, e.g. R.menu.empty for no options.
     */
    void changeOptions(int menuId);
}
