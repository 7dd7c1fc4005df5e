/*
 * Holds one translation of a menu entry, linked to it by menu_entry_id, together with its locale,
 * name text, URL and deleted value. It converts between JSON through the Gson field names, an
 * Android Parcel, and database rows read from a Cursor and written as ContentValues, using the
 * same six column names in both directions. The static save and remove methods each open and close
 * their own DBManager around a single call. equals and hashCode depend only on the translation id.
 */
package com.bh.premium.android.models.MenuEntries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bh.premium.android.DBManager;
import com.google.gson.annotations.SerializedName;

import java.sql.SQLException;

@SuppressWarnings("unused")
public class DbMenuEntryTranslation implements Parcelable {
    private static final String TAG = DbMenuEntryTranslation.class.getSimpleName();

    /**
     * The translation's own id; the id of the owning entry is kept in idMenuEntry.
     */
    @SerializedName("id")
    private String idTranslation;

    /**
     * Links the translation to its menu entry through the menu_entry_id key in both JSON and the
     * database.
     */
    @SerializedName("menu_entry_id")
    private String idMenuEntry;

    @SerializedName("locale")
    private String locale;

    /**
     * The JSON key and the database column are both "name", while the field and its accessors use
     * "text".
     */
    @SerializedName("name")
    private String text;

    @SerializedName("url")
    private String url;

    @SerializedName("deleted")
    private String deleted;

    /**
     * Reads the six strings in exactly the order writeToParcel writes them. Both methods must
     * change together, or later fields shift into the wrong slots.
     */
    public DbMenuEntryTranslation(Parcel in) {
        idTranslation = in.readString();
        idMenuEntry = in.readString();
        locale = in.readString();
        text = in.readString();
        url = in.readString();
        deleted = in.readString();
    }

    /**
     * Lets Android rebuild single translations and arrays of translations from a Parcel by
     * delegating to the Parcel constructor.
     */
    public static final Creator<DbMenuEntryTranslation> CREATOR = new Creator<DbMenuEntryTranslation>() {
        @Override
        public DbMenuEntryTranslation createFromParcel(Parcel in) {
            return new DbMenuEntryTranslation(in);
        }

        @Override
        public DbMenuEntryTranslation[] newArray(int size) {
            return new DbMenuEntryTranslation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idTranslation);
        dest.writeString(idMenuEntry);
        dest.writeString(locale);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(deleted);
    }

    /**
     * A fresh translation has empty strings, not null, in all six fields.
     */
    public DbMenuEntryTranslation() {
        init();
    }

    private void init() {
        idTranslation = new String();
        idMenuEntry = new String();
        locale = new String();
        text = new String();
        url = new String();
        deleted = new String();
    }

    /**
     * Builds a translation from the cursor's current row, which the caller must already have
     * positioned. Unlisted columns are ignored, and a missing column keeps the empty string set by
     * init.
     */
    public DbMenuEntryTranslation(Cursor cursor) {
        init();
        String[] cols = cursor.getColumnNames();
        for (String col : cols) {
            int i = cursor.getColumnIndex(col);
            switch (col) {
                case "id":
                    idTranslation = cursor.getString(i);
                    break;
                case "menu_entry_id":
                    idMenuEntry = cursor.getString(i);
                    break;
                case "locale":
                    locale = cursor.getString(i);
                    break;
                case "name":
                    text = cursor.getString(i);
                    break;
                case "url":
                    url = cursor.getString(i);
                    break;
                case "deleted":
                    deleted = cursor.getString(i);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int hashCode() {
        // 17 * 31 is 527, so a null id hashes to 527 and any other id hashes to 527 plus its
        // string hash. This matches equals, which also looks only at the id.
        return 17 * 31 + ((idTranslation == null) ? 0 : idTranslation.hashCode());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }

        DbMenuEntryTranslation that = (DbMenuEntryTranslation) obj;
        // Two translations are equal when their translation ids have the same content, even if the
        // locale or text differ.
        return idTranslation.contentEquals(that.getIdTranslation());
    }

    /**
     * Puts all six fields under the same column names the Cursor constructor reads, with text
     * stored under "name".
     */
    public static ContentValues toContentValues(DbMenuEntryTranslation data) {
        ContentValues values = new ContentValues();
        values.put("id", data.getIdTranslation());
        values.put("menu_entry_id", data.getIdMenuEntry());
        values.put("locale", data.getLocale());
        values.put("name", data.getText());
        values.put("url", data.getUrl());
        values.put("deleted", data.getDeleted());
        return values;
    }

    /**
     * Opens a DBManager just for this call and closes it in finally. A SQLException from opening
     * is only printed, and the save still runs on the helper.
     */
    public static void save(Context context, DbMenuEntryTranslation dbMenuEntryTranslation, int parentId) {
        DBManager dbHelper = new DBManager(context);
        try {
            dbHelper.openDataBase();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        try {
            dbHelper.save(dbMenuEntryTranslation);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * หา Dataelement ในฐานข้อมูลแล้วทำการลบ Record ตาม DataElement ที่ส่งมาให้
     *
     * @param context    : ส่ง object context เข้ามาให้
     * @param dbMenuEntryTranslation : ส่ง object dataelement เข้ามาให้เพื่อระบุเรคคองที่เจาะจง
     */
    public static void remove(Context context, DbMenuEntryTranslation dbMenuEntryTranslation) {
        // Follows the same pattern as save. An opening failure is printed, the removal is still
        // attempted, and the helper is closed afterwards.
        DBManager dbHelper = new DBManager(context);
        try {
            dbHelper.openDataBase();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        try {
            dbHelper.remove(dbMenuEntryTranslation);
        } finally {
            dbHelper.close();
        }
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getIdMenuEntry() {
        return idMenuEntry;
    }

    public void setIdMenuEntry(String idMenuEntry) {
        this.idMenuEntry = idMenuEntry;
    }

    public String getIdTranslation() {
        return idTranslation;
    }

    public void setIdTranslation(String idTranslation) {
        this.idTranslation = idTranslation;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
