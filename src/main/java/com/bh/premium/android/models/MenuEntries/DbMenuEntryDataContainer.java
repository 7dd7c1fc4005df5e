/*
 * Syncs a list of received menu entries with the local database. save first loads every stored
 * entry into a map keyed by id. It writes each received entry, with its translations, only when
 * isModified finds it newer or unknown, and it records every received id as seen. It then removes
 * each stored entry whose id was not seen. The two maps are state shared by loadStoredEntries,
 * isModified and the removal pass, so loadStoredEntries must run before isModified is used.
 */
package com.bh.premium.android.models.MenuEntries;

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

@SuppressWarnings("unused")
public class DbMenuEntryDataContainer {
    /**
     * Each element pairs one entry with its translations. save iterates this list, so it must be
     * set before save is called.
     */
    public List<DbMenuEntryData> data;
    private String error;

    public List<DbMenuEntryData> getData() {
        return data;
    }

    public void setData(List<DbMenuEntryData> data) {
        this.data = data;
    }

    /**
     * Stored entries by id, filled by loadStoredEntries. A later row with the same id replaces an
     * earlier one.
     */
    HashMap<String, DbMenuEntry> mHasMapDbMenuEntry = new HashMap<>();
    /**
     * Ids of the entries received in this save. Key and value are both the id, so an id that never
     * arrived looks up as null.
     */
    HashMap<String, String> mHasMapDbMenuEntryUsed = new HashMap<>();

    public void save(Context pContext) {
        loadStoredEntries(pContext);
        for (DbMenuEntryData entryData : data) {
            DbMenuEntry entry = entryData.getMenuEntry();
            if (entry != null) {
                // The id is recorded before the modified check, so an unchanged entry that arrives
                // is still kept by the removal pass.
                mHasMapDbMenuEntryUsed.put(entry.getIdMenuEntry(), entry.getIdMenuEntry());
                if (isModified(entry)) {
                    DbMenuEntry.save(pContext, entry, 0);

                    // Translations are saved only together with a modified entry, and the list
                    // must be non-null at this point.
                    for (DbMenuEntryTranslation translation : entryData.getMenuEntryTranslation()) {
                        DbMenuEntryTranslation.save(pContext, translation, 0);
                    }
                }
            }
        }
        // Stored entries that did not arrive are removed.
        for (DbMenuEntry storedEntry : mHasMapDbMenuEntry.values()) {
            // TextUtils.isEmpty is true for null, so any stored id that no received entry put into
            // the used map is removed.
            if (TextUtils.isEmpty(mHasMapDbMenuEntryUsed.get(storedEntry.getIdMenuEntry()))) {
                DbMenuEntry.remove(pContext, mHasMapDbMenuEntry.get(storedEntry.getIdMenuEntry()));
            }
        }
    }

    /**
     * Returns true when the entry should be written: there is no stored entry with that id, the
     * stored modified time is empty, or a time fails to parse. Otherwise it compares both times as
     * milliseconds. For example, stored 1000 against received 2000 gives true, while equal times
     * or a newer stored time give false.
     */
    private boolean isModified(DbMenuEntry pEntry) {
        DbMenuEntry storedEntry = mHasMapDbMenuEntry.get(pEntry.getIdMenuEntry());
        if (storedEntry != null) {
            String modified = storedEntry.getModifiedMenuEntry();
            if ( ! TextUtils.isEmpty(modified)) {
                // Both strings are parsed with this one pattern in the device's default locale.
                SimpleDateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    long storedTime = readFormat.parse(modified).getTime();
                    long receivedTime = readFormat.parse(pEntry.getModifiedMenuEntry()).getTime();
                    if (storedTime < receivedTime) {
                        return true;
                    } else {
                        return false;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached for an unknown id, an empty stored time or a ParseException, so in each of these
        // cases the received entry is written.
        return true;
    }

    public void loadStoredEntries(Context pContext) {
        // The stored entries, shown or hidden, drive both isModified and the removal pass.
        mHasMapDbMenuEntry = new HashMap<>();
        DBManager dbHelper = new DBManager(pContext);
        try {
            dbHelper.openDataBase();
            // Each row becomes an entry through the Cursor constructor, so only the columns it
            // recognises are kept.
            Cursor cursor = dbHelper.getAllMenuRows("menu_entries");
            while (cursor.moveToNext()) {
                DbMenuEntry entry = new DbMenuEntry(cursor);
                mHasMapDbMenuEntry.put(entry.getIdMenuEntry(), entry);
            }
            cursor.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            dbHelper.close();
        }
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }
}
