/*
 * Holds one menu section, filled from Gson-parsed JSON, from a database cursor or from a Parcel,
 * and writes it back to the database or to a Parcel. A cursor row or Gson fills the scalar fields.
 * toContentValues turns them into column values, and the static save and remove helpers each open
 * their own DBManager, make one call and close it. Equality and hashing use the id alone, so
 * sections with the same id collapse in hash-based collections whatever their other fields hold.
 */
package com.bh.premium.android.models.MenuSections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.bh.premium.android.DBManager;
import com.bh.premium.android.models.MenuEntries.DbMenuEntry;
import com.google.gson.annotations.SerializedName;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DbMenuSection implements Parcelable{
    private static final String TAG = DbMenuSection.class.getSimpleName();

    /**
     * The JSON key id lands here. It is also the key for equals, hashCode and the stored-section
     * map in DbMenuSectionDataContainer.
     */
    @SerializedName("id")
    private String idMenuSection;

    private String name;

    /**
     * Kept as a string. In the database it lives in the order_app column rather than order.
     */
    @SerializedName("order")
    private String orderMenuSection;

    /**
     * Stored in the database as an integer and in a Parcel as 1 or 0. Reading either one treats
     * any value above zero as true.
     */
    @SerializedName("visible")
    private boolean visibleMenuSection;

    @SerializedName("created")
    private String createdMenuSection;

    /**
     * DbMenuSectionDataContainer.isModified parses this as yyyy-MM-dd HH:mm:ss to decide whether a
     * received section is newer than the stored one.
     */
    @SerializedName("modified")
    private String modifiedMenuSection;

    @SerializedName("deleted")
    private String deletedMenuSection;

    /**
     * Neither written to a Parcel nor put into ContentValues. The Parcel constructor does not call
     * init, so a section rebuilt from a Parcel has this list null.
     */
    private List<DbMenuEntry> mDbMenuEntryList;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Changing one without the other
     * shifts every later value into the wrong field.
     */
    public DbMenuSection(Parcel in) {
        idMenuSection = in.readString();
        orderMenuSection = in.readString();
        visibleMenuSection = in.readInt() > 0;
        createdMenuSection = in.readString();
        modifiedMenuSection = in.readString();
        deletedMenuSection = in.readString();
        name = in.readString();
    }

    public static final Creator<DbMenuSection> CREATOR = new Creator<DbMenuSection>() {
        @Override
        public DbMenuSection createFromParcel(Parcel in) {
            return new DbMenuSection(in);
        }

        @Override
        public DbMenuSection[] newArray(int size) {
            return new DbMenuSection[size];
        }
    };

    public DbMenuSection() {
        init();
    }

    /**
     * Sets every string field to an empty string and the entry list to an empty ArrayList, so a
     * section built without data has no null fields.
     */
    private void init(){
        idMenuSection = new String();
        orderMenuSection = new String();
        visibleMenuSection = false;
        createdMenuSection = new String();
        modifiedMenuSection = new String();
        deletedMenuSection = new String();
        name = new String();

        mDbMenuEntryList = new ArrayList<DbMenuEntry>();
    }

    /**
     * Calls init first so that columns absent from the cursor keep empty strings, then copies each
     * recognized column by name and skips all others. For example, a row with id = "7", visible =
     * 0 and MENU_SECTION_NAME = "Drinks" gives id "7", visible false and name "Drinks", with
     * order, created, modified and deleted left empty. The cursor must already be positioned on a
     * row.
     */
    public DbMenuSection(Cursor cursor){
        init();

        String cols[] = cursor.getColumnNames();

        for(String s:cols){
            int columnIndex = cursor.getColumnIndex(s);

            switch(s){
                case "id":
                    idMenuSection = cursor.getString(columnIndex);
                    break;
                case "order_app":
                    orderMenuSection = cursor.getString(columnIndex);
                    break;
                case "visible":
                    visibleMenuSection = cursor.getInt(columnIndex) > 0;
                    break;
                case "created":
                    createdMenuSection = cursor.getString(columnIndex);
                    break;
                case "modified":
                    modifiedMenuSection = cursor.getString(columnIndex);
                    break;
                case "deleted":
                    deletedMenuSection = cursor.getString(columnIndex);
                    break;
                case "MENU_SECTION_NAME":
                    name = cursor.getString(columnIndex);
                    break;
            }
        }
    }

    /**
     * Hashes only the id, to match equals. A null id gives 31 * 17 = 527, and id "A" gives 527 +
     * 65 = 592.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;

        result = prime * result + ((idMenuSection == null) ? 0 : this.idMenuSection.hashCode());

        return result;
    }

    /**
     * Two sections are equal when they are of exactly the same class and their ids hold the same
     * characters. Name, order and timestamps are not compared.
     */
    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) return true;
        if (aThat == null || getClass() != aThat.getClass()) return false;

        DbMenuSection that = (DbMenuSection) aThat;

        return idMenuSection.contentEquals(that.getIdMenuSection());
    }

    /**
     * Fills the six columns id, order_app, visible, created, modified and deleted. Name and the
     * entry list are not included, and visible is put as a Boolean.
     */
    public static ContentValues toContentValues(DbMenuSection item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getIdMenuSection());
        values.put("order_app", item.getOrderMenuSection());
        values.put("visible", item.isVisibleMenuSection());
        values.put("created", item.getCreatedMenuSection());
        values.put("modified", item.getModifiedMenuSection());
        values.put("deleted", item.getDeletedMenuSection());

        return values;
    }

    /**
     * Opens a fresh DBManager, hands it the section and closes it in finally, so close runs even
     * if the save throws. A SQLException from opening is printed, and the save call still follows.
     */
    public static void save(Context context, DbMenuSection dbMenuSection, int parentId){
        DBManager dbManager = new DBManager(context);
        try {
            dbManager.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        try {
            dbManager.save(dbMenuSection);
        } finally {
            dbManager.close();
        }
    }

    public static void remove(Context context, DbMenuSection dbMenuSection){
        DBManager dbManager = new DBManager(context);
        try {
            dbManager.openDataBase();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        }
        try {
            dbManager.remove(dbMenuSection);
        } finally {
            dbManager.close();
        }
    }

    public String getDeletedMenuSection() {
        return deletedMenuSection;
    }

    public void setDeletedMenuSection(String deletedMenuSection) {
        this.deletedMenuSection = deletedMenuSection;
    }

    public String getIdMenuSection() {
        return idMenuSection;
    }

    public void setIdMenuSection(String idMenuSection) {
        this.idMenuSection = idMenuSection;
    }

    public String getModifiedMenuSection() {
        return modifiedMenuSection;
    }

    public void setModifiedMenuSection(String modifiedMenuSection) {
        this.modifiedMenuSection = modifiedMenuSection;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isVisibleMenuSection() {
        return visibleMenuSection;
    }

    public void setVisibleMenuSection(boolean visibleMenuSection) {
        this.visibleMenuSection = visibleMenuSection;
    }

    public String getCreatedMenuSection() {
        return createdMenuSection;
    }

    public void setCreatedMenuSection(String createdMenuSection) {
        this.createdMenuSection = createdMenuSection;
    }

    public String getOrderMenuSection() {
        return orderMenuSection;
    }

    public void setOrderMenuSection(String orderMenuSection) {
        this.orderMenuSection = orderMenuSection;
    }

    public List<DbMenuEntry> getmDbMenuEntryList() {
        return mDbMenuEntryList;
    }

    public void setmDbMenuEntryList(List<DbMenuEntry> mDbMenuEntryList) {
        this.mDbMenuEntryList = mDbMenuEntryList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes id, order, visible as 1 or 0, created, modified, deleted and name, in the order the
     * Parcel constructor reads them back.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(idMenuSection);
        out.writeString(orderMenuSection);
        out.writeInt(visibleMenuSection ? 1 : 0);
        out.writeString(createdMenuSection);
        out.writeString(modifiedMenuSection);
        out.writeString(deletedMenuSection);
        out.writeString(name);
    }

    public void loadMenuEntries(Context context){
    }
}
