/*
 * Syncs the menu sections received in data into the local database. save first reloads every
 * stored section into a map keyed by id. For each received section it then records the id as
 * present and, when isModified finds the section new or newer, saves it together with all its
 * translations. Stored sections whose id was not received are removed afterwards. data must be set
 * before save runs.
 */
package com.bh.premium.android.models.MenuSections;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.bh.premium.android.DBManager;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class DbMenuSectionDataContainer {

    public List<DbMenuSectionData> data;
    private String error;
    /**
     * Stored sections keyed by id, used by isModified. loadStoredSections reloads this map from the
     * database at the start of each save.
     */
    HashMap<String, DbMenuSection> mHasMapDbMenuSection = new HashMap<String, DbMenuSection>();
    /**
     * Ids of the sections received during save. A stored section whose id has an empty or missing
     * value here is removed.
     */
    HashMap<String, String> mHasMapDbMenuSectionUsed = new HashMap<String, String>();

    public List<DbMenuSectionData> getData() {
        return data;
    }

    public void setData(List<DbMenuSectionData> data) {
        this.data = data;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void save(Context context){
        loadStoredSections(context);

        for(DbMenuSectionData dbMenuSectionData: this.data){
            DbMenuSection dbMenuSection = dbMenuSectionData.getMenuSection();
            if(dbMenuSection != null){
                // Marked before the modification check, so an unchanged section still counts as
                // present and survives the removal pass.
                mHasMapDbMenuSectionUsed.put(dbMenuSection.getIdMenuSection(), dbMenuSection.getIdMenuSection());

                if(isModified(dbMenuSection)){
                    DbMenuSection.save(context, dbMenuSection, 0);

                    // Translations are written only together with a modified section. Those of
                    // unchanged sections are not saved again.
                    for(DbMenuSectionTranslation dbMenuSectionTranslation: dbMenuSectionData.getMenuSectionTranslation() ){
                        DbMenuSectionTranslation.save(context, dbMenuSectionTranslation, 0);
                    }

                }

            }
        }

        // Remove stored sections that are no longer present in the received data.
        for(DbMenuSection dbMenuSection: mHasMapDbMenuSection.values() ){
            if(TextUtils.isEmpty(mHasMapDbMenuSectionUsed.get(dbMenuSection.getIdMenuSection()))){
                DbMenuSection.remove(context, mHasMapDbMenuSection.get(dbMenuSection.getIdMenuSection()));
            }
        }
    }

    /**
     * Returns true when no stored section has this id, when the stored modified value is empty, or
     * when parsing fails. Otherwise it returns true only if the received time is strictly later.
     * For example, a received value one second after the stored one gives true, and identical
     * values give false.
     */
    private boolean isModified(DbMenuSection dbMenuSection){
        boolean res = true;

        DbMenuSection dbMenuSectionSaved = mHasMapDbMenuSection.get(dbMenuSection.getIdMenuSection());
        if(dbMenuSectionSaved != null){
            String savedModified = dbMenuSectionSaved.getModifiedMenuSection();
            if(!TextUtils.isEmpty(savedModified)){
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    long savedTime = format.parse(savedModified).getTime();
                    long serverTime = format.parse(dbMenuSection.getModifiedMenuSection()).getTime();
                    res = serverTime > savedTime;

                } catch (ParseException e) {
                    res = true;
                    e.printStackTrace();
                }
            }

        }

        return res;
    }

    public void loadStoredSections(Context context){
        // Replaces the map rather than adding to it, so earlier loads leave nothing behind. If
        // opening the database throws, the map stays empty: every received section then counts as
        // modified, and the removal pass finds nothing to remove.
        mHasMapDbMenuSection = new HashMap<String, DbMenuSection>();
        DBManager dbManager = new DBManager(context);
        try {
            dbManager.openDataBase();
            Cursor cursor = dbManager.getAllMenuRows("menu_sections");
            while (cursor.moveToNext()) {
                DbMenuSection dbMenuSection = new DbMenuSection(cursor);
                // Rows sharing an id overwrite each other here, so the last one read wins.
                mHasMapDbMenuSection.put(dbMenuSection.getIdMenuSection(), dbMenuSection);
            }
            cursor.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } finally {
            dbManager.close();
        }
    }
}
