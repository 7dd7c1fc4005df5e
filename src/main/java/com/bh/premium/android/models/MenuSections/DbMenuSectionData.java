/*
 * Pairs one menu section with its translations as the unit DbMenuSectionDataContainer.save walks.
 * A null section is skipped, and the translations are saved only when their section is.
 */
package com.bh.premium.android.models.MenuSections;

import java.util.List;

public class DbMenuSectionData {

    private DbMenuSection MenuSection;

    private List<DbMenuSectionTranslation> MenuSectionTranslation;

    public DbMenuSection getMenuSection() {
        return MenuSection;
    }

    public void setMenuSection(DbMenuSection menuSection) {
        this.MenuSection = menuSection;
    }

    public List<DbMenuSectionTranslation> getMenuSectionTranslation() {
        return MenuSectionTranslation;
    }

    public void setMenuSectionTranslation(List<DbMenuSectionTranslation> menuSectionTranslation) {
        this.MenuSectionTranslation = menuSectionTranslation;
    }

}
