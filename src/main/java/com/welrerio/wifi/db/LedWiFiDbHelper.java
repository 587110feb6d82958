/*
 * Creates and upgrades the app's SQLite database, LEDWiFiDB, at schema version 5. A new database
 * runs onCreate, which builds every table. An existing database at a lower version runs onUpgrade,
 * which builds only the table groups added after its old version. Each group has its own method,
 * so both paths run the same statements. Every table has a TEXT primary key, mostly uniID, and
 * links between tables are plain text id columns with no foreign key constraints.
 */
package com.welrerio.wifi.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class LedWiFiDbHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares this number with the version stored in the database file. Raising
     * it makes onUpgrade run on existing databases, so each new schema step needs a matching
     * branch there.
     */
    private static int DATABASE_VERSION = 5;
    private static String DATABASE_NAME = "LEDWiFiDB";

    public LedWiFiDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    private void createTables(SQLiteDatabase db) {
        // The groups, devices and group links that onUpgrade never creates, so every database at
        // any version has them. Dates such as createDate are INTEGER columns, the form
        // BaseDao.readDate turns into a Date from milliseconds.
        db.execSQL("CREATE TABLE GroupInfo("
                + "uniID TEXT primary key,"
                + "groupName TEXT,"
                + "imageName TEXT,"
                + "isExpanded INTEGER,"
                + "createDate INTEGER"
                + ");");

        db.execSQL("CREATE TABLE DeviceInfo("
                + "uniID TEXT primary key,"
                + "deviceType INTEGER,"
                + "deviceName TEXT,"
                + "ledVersionNum INTEGER,"
                + "moduleID TEXT"
                + ");");

        // Each row links one device id to one group id as text.
        db.execSQL("CREATE TABLE GroupDevice("
                + "uniID TEXT primary key,"
                + "devUuid TEXT,"
                + "groupUuid TEXT"
                + ");");

        db.execSQL("CREATE TABLE NetworkModuleItem("
                + "uniID TEXT primary key,"
                + "mac TEXT,"
                + "ipAddress TEXT,"
                + "moduleID TEXT,"
                + "ssid TEXT"
                + ");");

        db.execSQL("CREATE TABLE CustomMode("
                + "uniID TEXT primary key,"
                + "itemName TEXT,"
                + "recDate INTEGER,"
                + "speed INTEGER, "
                + "runModeType INTEGER"
                + ");");

        // Color entries of a CustomMode, tied to their mode through masterUniID and numbered by
        // itemNo.
        db.execSQL("CREATE TABLE ModeColorItem("
                + "uniID TEXT primary key,"
                + "colorInt INTEGER,"
                + "masterUniID TEXT,"
                + "itemNo INTEGER"
                + ");");
    }

    private void createSceneTables(SQLiteDatabase db){
        db.execSQL("CREATE TABLE SceneItemInfo("
                + "uniID TEXT primary key,"
                + "sceneName TEXT,"
                + "craeteDate INTEGER,"
                + "defaultColor INTEGER"
                + ");");

        // Each row ties one device to one scene through sceneUniId and deviceUniId. It stores a
        // color, two brightness values, a color type, a point with REAL coordinates and an enable
        // flag.
        db.execSQL("CREATE TABLE SceneDeviceDetailsInfo("
                + "uniID TEXT primary key,"
                + "sceneUniId TEXT,"
                + "deviceUniId TEXT,"
                + "color INTEGER,"
                + "warmBrightness INTEGER,"
                + "coolBrightness INTEGER,"
                + "colorType INTEGER,"
                + "pointX REAL,"
                + "pointY REAL,"
                + "isEnable INTEGER"
                + ");");

    }

    private void createWaitUploadTable(SQLiteDatabase db){
        // Keyed by MAC address instead of uniID, so the table holds at most one deviceName per
        // address.
        db.execSQL("CREATE TABLE WaitUploadDevName("
                + "macaddress TEXT primary key,"
                + "deviceName TEXT"
                + ");");
    }

    private void createSymphonyTables(SQLiteDatabase db){

        db.execSQL("CREATE TABLE CustomSymphonyMode("
                + "uniID TEXT primary key,"
                + "itemName TEXT,"
                + "recDate INTEGER"
                + ");");

        // Step rows of a CustomSymphonyMode, tied to their mode through masterUniID. Each carries
        // an itemIndex, a run mode type, a speed and two colors.
        db.execSQL("CREATE TABLE CustomSymphonyModeItem("
                + "uniID TEXT primary key,"
                + "masterUniID TEXT,"
                + "itemIndex INTEGER,"
                + "itemName TEXT,"
                + "recDate INTEGER,"
                + "runModeType INTEGER,"
                + "speed INTEGER,"
                + "color INTEGER,"
                + "colorBackground INTEGER"
                + ");");


    }

    private void createWidgetTable(SQLiteDatabase db){
        db.execSQL("CREATE TABLE WidgetConfiguration("
                + "uniID TEXT primary key,"
                + "widgetID INTEGER,"
                + "macAddress TEXT"
                + ");");
    }

    /**
     * Runs only when no database file exists yet, and builds every table group that onUpgrade
     * would otherwise add.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        this.createTables(db);
        this.createSceneTables(db);
        this.createWaitUploadTable(db);
        this.createSymphonyTables(db);
        this.createWidgetTable(db);
    }


    /**
     * The branches are not exclusive. A version 1 database runs all four and gets scene,
     * WaitUploadDevName, symphony and widget tables in turn. A version 4 database runs only the
     * widget branch, and a version 5 database never reaches this method.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // each step adds the tables introduced after the old version
        if(oldVersion < 2){
            this.createSceneTables(db);
        }
        if(oldVersion < 3){
            this.createWaitUploadTable(db);
        }
        if(oldVersion < 4){
            this.createSymphonyTables(db);
        }
        if(oldVersion < 5){
            this.createWidgetTable(db);
        }

    }
}
