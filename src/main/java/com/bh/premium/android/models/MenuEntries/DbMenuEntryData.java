/*
 * Pairs one received menu entry with its list of translations; DbMenuEntryDataContainer.save
 * writes the translations only when it writes the entry.
 */
package com.bh.premium.android.models.MenuEntries;

import java.util.List;

@SuppressWarnings("unused")
public class DbMenuEntryData {
    private DbMenuEntry MenuEntry;
    /**
     * Iterated directly by the container's save, so it must hold a list, possibly empty, for each
     * entry that gets saved.
     */
    private List<DbMenuEntryTranslation> MenuEntryTranslation;

    public DbMenuEntry getMenuEntry() {
        return MenuEntry;
    }

    public void setMenuEntry(DbMenuEntry MenuEntry) {
        this.MenuEntry = MenuEntry;
    }

    public List<DbMenuEntryTranslation> getMenuEntryTranslation() {
        return MenuEntryTranslation;
    }

    public void setMenuEntryTranslation(List<DbMenuEntryTranslation> menuEntryTranslation) {
        MenuEntryTranslation = menuEntryTranslation;
    }
}
