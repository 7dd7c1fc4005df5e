/*
 * Holds one menu entry and moves it between three forms: JSON through the Gson field names, an
 * Android Parcel, and local database rows read from a Cursor and written as ContentValues. The
 * static save and remove methods each open their own DBManager, hand the entry to it and close it,
 * so callers need no open connection. Identity for equals and hashCode rests only on the id
 * string, so two entries with the same id but different other fields count as equal.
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
public class DbMenuEntry implements Parcelable {
    private static final String TAG = DbMenuEntry.class.getSimpleName();

    /**
     * Gson reads this from the JSON key "id"; the Cursor constructor and toContentValues use a
     * database column of the same name.
     */
    @SerializedName("id")
    private String idMenuEntry;

    /**
     * These three have no SerializedName, so Gson matches them by field name. In the database,
     * name and url come from the MENU_ENTRY_NAME and MENU_ENTRY_URL columns.
     * notificationsMenuEntry is set only through its setter, and init leaves it null.
     */
    private String name, url, notificationsMenuEntry;

    @SerializedName("controller_type")
    private String controllerTypeMenuEntry;

    @SerializedName("menu_section_id")
    private String menuSectionMenuEntry;

    /**
     * JSON carries this as "order", but the Cursor constructor and toContentValues both use the
     * column "order_app".
     */
    @SerializedName("order")
    private String orderMenuEntry;

    /**
     * Kept as an int in the database and in the parcel. Any value above zero reads back as true,
     * so 0 gives false and 1 gives true.
     */
    @SerializedName("visible")
    private boolean visibleMenuEntry;

    @SerializedName("created")
    private String createdMenuEntry;

    @SerializedName("modified")
    private String modifiedMenuEntry;

    @SerializedName("deleted")
    private String deletedMenuEntry;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. A change to one side must
     * be made to the other, or every later field is read from the wrong slot.
     */
    public DbMenuEntry(Parcel in) {
        idMenuEntry = in.readString();
        controllerTypeMenuEntry = in.readString();
        menuSectionMenuEntry = in.readString();
        orderMenuEntry = in.readString();
        visibleMenuEntry = in.readInt() > 0;
        createdMenuEntry = in.readString();
        modifiedMenuEntry = in.readString();
        deletedMenuEntry = in.readString();
        name = in.readString();
        url = in.readString();
    }

    /**
     * Lets Android rebuild single entries and arrays of entries from a Parcel by delegating to the
     * Parcel constructor.
     */
    public static final Creator<DbMenuEntry> CREATOR = new Creator<DbMenuEntry>() {
        @Override
        public DbMenuEntry createFromParcel(Parcel in) {
            return new DbMenuEntry(in);
        }

        @Override
        public DbMenuEntry[] newArray(int size) {
            return new DbMenuEntry[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(idMenuEntry);
        dest.writeString(controllerTypeMenuEntry);
        dest.writeString(menuSectionMenuEntry);
        dest.writeString(orderMenuEntry);
        // The boolean is written as 1 or 0 to match the greater-than-zero test on reading.
        dest.writeInt(visibleMenuEntry ? 1 : 0);
        dest.writeString(createdMenuEntry);
        dest.writeString(modifiedMenuEntry);
        dest.writeString(deletedMenuEntry);
        dest.writeString(name);
        dest.writeString(url);
    }

    /**
     * A fresh entry has empty strings rather than null in every parcelled field, and visible is
     * false.
     */
    public DbMenuEntry() {
        init();
    }

    private void init() {
        idMenuEntry = new String();
        controllerTypeMenuEntry = new String();
        menuSectionMenuEntry = new String();
        orderMenuEntry = new String();
        visibleMenuEntry = false;
        createdMenuEntry = new String();
        modifiedMenuEntry = new String();
        deletedMenuEntry = new String();
        name = new String();
        url = new String();
    }

    /**
     * Builds an entry from the cursor's current row, which the caller must already have
     * positioned, as loadStoredEntries does with moveToNext. Only the listed column names are
     * read. Other columns are ignored, and a missing column keeps the empty string set by init.
     */
    public DbMenuEntry(Cursor cursor) {
        init();
        String[] cols = cursor.getColumnNames();
        for (String col : cols) {
            int i = cursor.getColumnIndex(col);
            switch (col) {
                case "id":
                    idMenuEntry = cursor.getString(i);
                    break;
                case "controller_type":
                    controllerTypeMenuEntry = cursor.getString(i);
                    break;
                case "menu_section_id":
                    menuSectionMenuEntry = cursor.getString(i);
                    break;
                case "order_app":
                    orderMenuEntry = cursor.getString(i);
                    break;
                case "visible":
                    visibleMenuEntry = cursor.getInt(i) > 0;
                    break;
                case "created":
                    createdMenuEntry = cursor.getString(i);
                    break;
                case "modified":
                    modifiedMenuEntry = cursor.getString(i);
                    break;
                case "deleted":
                    deletedMenuEntry = cursor.getString(i);
                    break;
                // Name and URL come from upper-case column names, unlike the other fields.
                case "MENU_ENTRY_NAME":
                    name = cursor.getString(i);
                    break;
                case "MENU_ENTRY_URL":
                    url = cursor.getString(i);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public int hashCode() {
        // 17 * 31 is 527, so a null id hashes to 527 and any other id hashes to 527 plus its
        // string hash. Like equals, this depends only on the id.
        return 17 * 31 + ((idMenuEntry == null) ? 0 : idMenuEntry.hashCode());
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

        DbMenuEntry that = (DbMenuEntry) obj;
        // Compares ids by content, so entries with equal id strings are equal whatever their other
        // fields hold.
        return idMenuEntry.contentEquals(that.getIdMenuEntry());
    }

    /**
     * Puts eight columns, id through deleted, under the same keys the Cursor constructor reads.
     * visible goes in as a Boolean.
     */
    public static ContentValues toContentValues(DbMenuEntry data) {
        ContentValues values = new ContentValues();
        values.put("id", data.getIdMenuEntry());
        values.put("controller_type", data.getControllerTypeMenuEntry());
        values.put("menu_section_id", data.getMenuSectionMenuEntry());
        values.put("order_app", data.getOrderMenuEntry());
        values.put("visible", data.isVisibleMenuEntry());
        values.put("created", data.getCreatedMenuEntry());
        values.put("modified", data.getModifiedMenuEntry());
        values.put("deleted", data.getDeletedMenuEntry());
        return values;
    }

    /**
     * Opens a DBManager for this single call and closes it in the finally block, even if the save
     * throws. A SQLException from opening is only printed, and the save is still attempted on the
     * helper.
     */
    public static void save(Context context, DbMenuEntry dbMenuEntry, int parentId) {
        DBManager dbHelper = new DBManager(context);
        try {
            dbHelper.openDataBase();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        try {
            dbHelper.save(dbMenuEntry);
        } finally {
            dbHelper.close();
        }
    }

    /**
     * หา Dataelement ในฐานข้อมูลแล้วทำการลบ Record ตาม DataElement ที่ส่งมาให้
     *
     * @param context    : ส่ง object context เข้ามาให้
     * @param dbMenuEntry : ส่ง object dataelement เข้ามาให้เพื่อระบุเรคคองที่เจาะจง
     */
    public static void remove(Context context, DbMenuEntry dbMenuEntry) {
        // Follows the same open, act, close pattern as save. An opening failure is printed, and
        // the removal still goes ahead.
        DBManager dbHelper = new DBManager(context);
        try {
            dbHelper.openDataBase();
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
        try {
            dbHelper.remove(dbMenuEntry);
        } finally {
            dbHelper.close();
        }
    }

    public String getControllerTypeMenuEntry() {
        return controllerTypeMenuEntry;
    }

    public void setControllerTypeMenuEntry(String controllerTypeMenuEntry) {
        this.controllerTypeMenuEntry = controllerTypeMenuEntry;
    }

    public String getDeletedMenuEntry() {
        return deletedMenuEntry;
    }

    public void setDeletedMenuEntry(String deletedMenuEntry) {
        this.deletedMenuEntry = deletedMenuEntry;
    }

    public String getIdMenuEntry() {
        return idMenuEntry;
    }

    public void setIdMenuEntry(String idMenuEntry) {
        this.idMenuEntry = idMenuEntry;
    }

    public String getMenuSectionMenuEntry() {
        return menuSectionMenuEntry;
    }

    public void setMenuSectionMenuEntry(String menuSectionMenuEntry) {
        this.menuSectionMenuEntry = menuSectionMenuEntry;
    }

    public String getModifiedMenuEntry() {
        return modifiedMenuEntry;
    }

    public void setModifiedMenuEntry(String modifiedMenuEntry) {
        this.modifiedMenuEntry = modifiedMenuEntry;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isVisibleMenuEntry() {
        return visibleMenuEntry;
    }

    public void setVisibleMenuEntry(boolean visibleMenuEntry) {
        this.visibleMenuEntry = visibleMenuEntry;
    }

    public String getCreatedMenuEntry() {
        return createdMenuEntry;
    }

    public void setCreatedMenuEntry(String createdMenuEntry) {
        this.createdMenuEntry = createdMenuEntry;
    }

    public String getOrderMenuEntry() {
        return orderMenuEntry;
    }

    public void setOrderMenuEntry(String orderMenuEntry) {
        this.orderMenuEntry = orderMenuEntry;
    }

    public String getNotificationsMenuEntry() {
        return notificationsMenuEntry;
    }

    public void setNotificationsMenuEntry(String notificationsMenuEntry) {
        this.notificationsMenuEntry = notificationsMenuEntry;
    }
}
