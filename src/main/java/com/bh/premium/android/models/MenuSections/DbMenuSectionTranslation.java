/*
 * Holds one translated name of a menu section, linked to its section by menu_section_id, and moves
 * it between Gson-parsed JSON, database cursors, ContentValues and Parcels. The JSON key name and
 * the database column name both land in the text field. The static save and remove helpers each
 * open a DBManager, make one call and close it. Equality and hashing use the translation id alone.
 */
package com.bh.premium.android.models.MenuSections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bh.premium.android.DBManager;
import com.google.gson.annotations.SerializedName;

import java.sql.SQLException;

public class DbMenuSectionTranslation implements Parcelable {
    private static final String TAG = DbMenuSectionTranslation.class.getSimpleName();

    @SerializedName("id")
    private String idTranslation;

    /**
     * Id of the owning section, matching DbMenuSection's id. It is stored in the menu_section_id
     * column.
     */
    @SerializedName("menu_section_id")
    private String idMenuSection;

    @SerializedName("locale")
    private String locale;

    /**
     * Holds the translated name. Gson and the cursor both read it from name, and toContentValues
     * writes it back under that column.
     */
    @SerializedName("name")
    private String text;

    @SerializedName("deleted")
    private String deleted;

    /**
     * Reads in the order writeToParcel writes: translation id, section id, locale, text, deleted.
     */
    public DbMenuSectionTranslation(Parcel in) {
        idTranslation = in.readString();
        idMenuSection = in.readString();
        locale = in.readString();
        text = in.readString();
        deleted = in.readString();
    }

    public static final Creator<DbMenuSectionTranslation> CREATOR = new Creator<DbMenuSectionTranslation>() {
        @Override
        public DbMenuSectionTranslation createFromParcel(Parcel in) {
            return new DbMenuSectionTranslation(in);
        }

        @Override
        public DbMenuSectionTranslation[] newArray(int size) {
            return new DbMenuSectionTranslation[size];
        }
    };

    public DbMenuSectionTranslation() {
        init();
    }

    /**
     * Sets all five string fields to empty strings, so a translation built without data has no
     * null fields.
     */
    private void init(){
        idTranslation = new String();
        idMenuSection = new String();
        locale = new String();
        text = new String();
        deleted = new String();
    }

    /**
     * Starts from init so that missing columns stay empty, then copies each known column by name
     * and ignores the rest. A row with id = "3", menu_section_id = "7" and locale = "en" gives
     * those values, with text and deleted left empty. The cursor must already be positioned on a
     * row.
     */
    public DbMenuSectionTranslation(Cursor cursor){
        init();

        String cols[] = cursor.getColumnNames();

        for(String s:cols){
            int columnIndex = cursor.getColumnIndex(s);

            switch(s){
                case "id":
                    idTranslation = cursor.getString(columnIndex);
                    break;
                case "menu_section_id":
                    idMenuSection = cursor.getString(columnIndex);
                    break;
                case "locale":
                    locale = cursor.getString(columnIndex);
                    break;
                case "name":
                    text = cursor.getString(columnIndex);
                    break;
                case "deleted":
                    deleted = cursor.getString(columnIndex);
                    break;
            }
        }
    }

    /**
     * Hashes only the translation id: 527 plus the id's hash. So id "A" gives 592 and a null id
     * gives 527, and two translations of one section with different ids hash apart.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;

        result = prime * result + ((idTranslation == null) ? 0 : this.idTranslation.hashCode());

        return result;
    }

    /**
     * Equal when the classes match exactly and the translation ids hold the same characters.
     * Section id, locale and text are not compared.
     */
    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) return true;
        if (aThat == null || getClass() != aThat.getClass()) return false;

        DbMenuSectionTranslation that = (DbMenuSectionTranslation) aThat;

        return idTranslation.contentEquals(that.getIdTranslation());
    }

    /**
     * Writes all five fields, with text going under the name column that the Cursor constructor
     * reads it from.
     */
    public static ContentValues toContentValues(DbMenuSectionTranslation item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getIdTranslation());
        values.put("menu_section_id", item.getIdMenuSection());
        values.put("locale", item.getLocale());
        values.put("name", item.getText());
        values.put("deleted", item.getDeleted());

        return values;
    }

    /**
     * Opens its own DBManager, passes it the translation and closes it in finally, so close runs
     * even if the save throws. An open failure is printed, and the save call is still made.
     */
    public static void save(Context context, DbMenuSectionTranslation dbMenuSectionTranslation, int parentId){
        DBManager dbManager = new DBManager(context);
        try {
            dbManager.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        try {
            dbManager.save(dbMenuSectionTranslation);
        } finally {
            dbManager.close();
        }
    }

    /**
     * Follows the same open, call and close sequence as save, but calls remove.
     */
    public static void remove(Context context, DbMenuSectionTranslation dbMenuSectionTranslation){
        DBManager dbManager = new DBManager(context);
        try {
            dbManager.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        try {
            dbManager.remove(dbMenuSectionTranslation);
        } finally {
            dbManager.close();
        }
    }

    public String getDeleted() {
        return deleted;
    }

    public void setDeleted(String deleted) {
        this.deleted = deleted;
    }

    public String getIdMenuSection() {
        return idMenuSection;
    }

    public void setIdMenuSection(String idMenuSection) {
        this.idMenuSection = idMenuSection;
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

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The order must match the Parcel constructor, so adding a field means changing both places.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(idTranslation);
        out.writeString(idMenuSection);
        out.writeString(locale);
        out.writeString(text);
        out.writeString(deleted);
    }

}
