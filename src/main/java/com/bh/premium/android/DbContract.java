/*
 * Holds the column names and fixed values for the menu, tutorial, promotion and home banner data
 * as constant interfaces, so code that reads or maps those rows shares one spelling. The
 * lower-case names of the entry, section and translation groups match the columns that DBManager
 * creates in menu_entries, menu_sections and their translation tables. The upper-case values such
 * as MENU_ENTRY_NAME are not columns of those tables as created there.
 */
package com.bh.premium.android;

public class DbContract {

    public static final String QUERY_PARAMETER_DISTINCT = "distinct";

    public interface MenuEntryColumns {

        String MENU_ENTRY_ID = "id";
        String MENU_ENTRY_CONTROLLER_TYPE = "controller_type";
        String MENU_ENTRY_ID_MENU_SECTION = "menu_section_id";
        String MENU_ENTRY_ORDER = "order_app";
        String MENU_ENTRY_VISIBLE = "visible";
        String MENU_ENTRY_CREATED = "created";
        String MENU_ENTRY_MODIFIED = "modified";
        String MENU_ENTRY_DELETED = "deleted";
        /**
         * Not a column of menu_entries as created in DBManager; the entry's text is stored in the
         * name column of menu_entries_translations.
         */
        String MENU_ENTRY_NAME = "MENU_ENTRY_NAME";
        String MENU_ENTRY_URL = "MENU_ENTRY_URL";

        interface QueryParameters {
            String section_id = "section_id";
        }
    }

    public interface MenuEntryTranslationColumns {

        String MENU_ENTRY_TRANSLATION_ID = "id";
        String MENU_ENTRY_MENU_ENTRY_ID = "menu_entry_id";
        /**
         * The translated text is kept in the column called name, not text.
         */
        String MENU_ENTRY_TRANSLATION_TEXT = "name";
        String MENU_ENTRY_TRANSLATION_URL = "url";
        String MENU_ENTRY_TRANSLATION_LOCALE = "locale";
        String MENU_ENTRY_TRANSLATION_DELETED = "deleted";
    }

    public interface MenuSectionColumns {

        /**
         * id is the key that DBManager.save and remove match on. It is separate from the
         * autoincrement _id that SQLite assigns.
         */
        String MENU_SECTION_ID = "id";
        String MENU_SECTION_ORDER = "order_app";
        String MENU_SECTION_VISIBLE = "visible";
        String MENU_SECTION_CREATED = "created";
        String MENU_SECTION_MODIFIED = "modified";
        String MENU_SECTION_DELETED = "deleted";
        /**
         * Not a column of menu_sections; the section's text is stored in the name column of
         * menu_sections_translations.
         */
        String MENU_SECTION_NAME = "MENU_SECTION_NAME";
    }

    public interface TutorialColumns {

        String TUTORIAL_ID = "id";
        String TUTORIAL_ORDER = "order_app";
        String TUTORIAL_VISIBLE = "visible";
        String TUTORIAL_CREATED = "created";
        String TUTORIAL_MODIFIED = "modified";
        String TUTORIAL_DELETED = "deleted";
        String TUTORIAL_TITLE = "TUTORIAL_TITLE";
        String TUTORIAL_TEXT = "TUTORIAL_TEXT";
        String TUTORIAL_URL_IMAGE = "url_image";
    }

    public interface PromotionColumns {

        String PROMOTION_ID = "id";
        String PROMOTION_ORDER = "order_app";
        String PROMOTION_VISIBLE = "visible";
        String PROMOTION_CREATED = "created";
        String PROMOTION_MODIFIED = "modified";
        String PROMOTION_DELETED = "deleted";
        String PROMOTION_TITLE = "PROMOTION_TITLE";
        String PROMOTION_TEXT = "PROMOTION_TEXT";
        String PROMOTION_URL_IMAGE = "url_image";
        String PROMOTION_URL = "PROMOTION_URL";
    }

    public interface MenuSectionTranslationColumns {

        String MENU_SECTION_TRANSLATION_ID = "id";
        String MENU_SECTION_MENU_SECTION_ID = "menu_section_id";
        String MENU_SECTION_TRANSLATION_TEXT = "name";
        String MENU_SECTION_TRANSLATION_LOCALE = "locale";
        String MENU_SECTION_TRANSLATION_DELETED = "deleted";
    }

    public interface HomeBannersTranslationColumns {

        String HOME_BANNER_TRANSLATION_ID = "id";
        String HOME_BANNER_MAIN_MENU_ID = "home_banner_id";
        String HOME_BANNER_TRANSLATION_URL = "url";
        String HOME_BANNER_TRANSLATION_URL_IMAGE = "url_image";
        String HOME_BANNER_TRANSLATION_LOCALE = "locale";
        String HOME_BANNER_TRANSLATION_DELETED = "deleted";
    }

    public interface ControllerTypes {

        /**
         * Kept as strings to match the TEXT type of the controller_type column in menu_entries.
         */
        String CONTROLLER_HOME = "1";
        String CONTROLLER_RIDE = "2";
        String CONTROLLER_MY_RIDES = "3";
        String CONTROLLER_DIAGNOSE = "4";
        String CONTROLLER_SETTINGS = "5";
        String CONTROLLER_LOCATE_MY_BIKE = "6";
        String CONTROLLER_CONNECT_BIKE = "7";
        String CONTROLLER_CONNECT_HR = "8";
    }
}
