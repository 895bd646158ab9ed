/*
 * Keeps the app's local SQLite database. It picks a file name from the platform and login region
 * held by Business.INSTANCE, builds six tables when the file is new, and walks older files up to
 * schema version 18 one step at a time. The constructor fixes the file name and the version when
 * the helper is built, and records the helper in the static instance field, so the name follows
 * whatever platform and region were set before that moment. SQLiteOpenHelper calls onCreate for a
 * file with no schema yet, and onUpgrade when the stored version is below 18. Each upgrade step
 * rebuilds a table by renaming it, creating the wider layout and copying the rows across.
 */
package app.data.store;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.jetbrains.anko.db.DatabaseKt;
import org.jetbrains.anko.db.ManagedSQLiteOpenHelper;
import app.text.Logger;

import com.lorrotor.homgar.api.Business;

import java.util.Objects;

import kotlin.Pair;

/**
 * Database access through ManagedSQLiteOpenHelper comes from the superclass. This class supplies
 * only the file name, the schema version and the two schema callbacks, and being final it cannot
 * be given a different schema by a subclass.
 */
public final class AppDatabaseHelper  extends ManagedSQLiteOpenHelper {
    /**
     * Assigned by the constructor, so it always refers to the helper built most recently.
     * Constructing a second helper, for example after the platform or region changes, replaces the
     * reference, and the earlier helper stays reachable only through whoever still holds it.
     */
    public static AppDatabaseHelper instance;
    /**
     * Never assigned in this class. The schema version handed to the superclass is the literal 18
     * in the constructor, not this field.
     */
    public static int version;
    /** Held while the shared helper is reset, created and recorded (HomGarDBHelper). */
    public static final Object lock = new Object();
    /** The platform and login region the shared helper was built for. */
    public static int lastPlatform;
    /**
     * Holds an empty string rather than null before anything records a region, so reading it never
     * needs a null check.
     */
    public static String lastLoginIso = "";
    /**
     * Holds an instance of the empty nested Companion class, which carries no members and no
     * state.
     */
    public static final Companion Companion = new Companion();
    /**
     * Log tag shared by onCreate and onUpgrade. getSimpleName gives the bare class name without
     * the package.
     */
    public final String tag = AppDatabaseHelper.class.getSimpleName();
    /**
     * Computes the file name from the current platform and login ISO and fixes the schema version
     * at 18. That version must match the ladder in onUpgrade, whose last block upgrades a
     * version-17 file and does not increment further. Raising the number needs a new step for the
     * old value and the same new columns in onCreate.
     */
    public AppDatabaseHelper(Context context) {
        super(context,databaseName(),18);
        // Published only after super returns. Building the helper does not open the file; that
        // happens on the first database access, which is when onCreate or onUpgrade can run.
        instance = this;
    }

    /**
     * Static and starts empty. databaseName never writes it, so it does not reflect the file
     * actually chosen.
     */
    public static String name = "";
    /**
     * Maps platform and login ISO onto one of six file names. Platforms 0, 1 and 2 each have a
     * china file and an oversea file, chosen by whether the login ISO equals exactly CN. Any other
     * platform value falls back to the platform-0 china file whatever the region. For example,
     * platform 1 with ISO US gives the oversea test file, while platform 5 with ISO US gives the
     * platform-0 china file.
     */
    private static String databaseName() {
        // Every branch below assigns this variable, so the starting value never reaches the
        // caller.
        String newName = "";
        // Read once per call. Changing the platform or region afterwards does not move a helper
        // already built to another file; only the next helper constructed sees the change.
        Business business  = Business.INSTANCE;
        if(business.getPlatform() == 0){
            // This branch tests for not CN, the reverse of the two below, but the mapping comes
            // out the same: CN selects the china file, and anything else selects the oversea file.
            // Objects.equals treats a null ISO as unequal, and the comparison is case-sensitive,
            // so null or a lowercase cn also selects the oversea file.
            if(!Objects.equals( business.getLoginIso() , ( "CN" ) ) ){
                newName = "HomgarApp_oversea.db";
            }else {
                newName = "HomgarApp_china.db";
            }
        }else if(business.getPlatform() == 1){
            if(Objects.equals( business.getLoginIso() , ( "CN" ) ) ){
                newName = "HomgarApp_china_test.db";
            }else {
                newName = "HomgarApp_oversea_test.db";
            }
        }else if(business.getPlatform() == 2){
            if(Objects.equals( business.getLoginIso() , ( "CN" ) ) ){
                newName = "HomgarApp_china_dev.db";
            }else {
                newName = "HomgarApp_oversea_dev.db";
            }
        }else {
            // Reached for any platform other than 0, 1 or 2, including negative values. The login
            // region is ignored in this case.
            newName = "HomgarApp_china.db";
        }
        return newName;
    }
    /**
     * Runs only when the file has no schema yet, inside the transaction SQLiteOpenHelper opens for
     * it. It builds the version-18 layout directly, so a fresh install never passes through
     * onUpgrade. Any column added by a new upgrade step must also be added here, or fresh and
     * upgraded files end up with different tables.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Logged at error level so the one-time schema build stands out in the log.
        Logger.logError( tag ,"################数据库只能创建一次##################");
        // The false argument means plain CREATE TABLE without IF NOT EXISTS, so the call fails if
        // the table already exists. Each Pair is a column name with its type.
        // TEXT.plus(PRIMARY_KEY) joins the two modifiers, which makes uid the key, so a plain
        // insert of a second row with the same uid is rejected.
        DatabaseKt.createTable(db, "UserInfoTable", false, new Pair[]{new Pair("uid", DatabaseKt.TEXT.plus(DatabaseKt.PRIMARY_KEY)), new Pair("nickname", DatabaseKt.TEXT), new Pair("area_code", DatabaseKt.TEXT), new Pair("email", DatabaseKt.TEXT),new Pair("tmp_email", DatabaseKt.TEXT), new Pair("phone",  DatabaseKt.TEXT),  new Pair("photo", DatabaseKt.TEXT), new Pair("iso_code", DatabaseKt.TEXT), new Pair("language", DatabaseKt.TEXT),new Pair("notice",DatabaseKt.INTEGER),new Pair("app_config", DatabaseKt.TEXT),new Pair("agree_ver", DatabaseKt.TEXT),new Pair("iot_id", DatabaseKt.TEXT), new Pair("product_key", DatabaseKt.TEXT), new Pair("device_name", DatabaseKt.TEXT), new Pair("device_secret", DatabaseKt.TEXT),new Pair("log",DatabaseKt.INTEGER)});
        // Declares no primary key, so nothing in the schema stops two rows sharing one hid.
        // latitude and longitude are declared INTEGER.
        DatabaseKt.createTable(db, "HomeInfoTable", false, new Pair[]{new Pair( "hid", DatabaseKt.TEXT), new Pair("uid", DatabaseKt.INTEGER), new Pair( "param_ver", DatabaseKt.INTEGER),  new Pair("home_name", DatabaseKt.TEXT), new Pair( "owner", DatabaseKt.INTEGER), new Pair( "right_code", DatabaseKt.INTEGER), new Pair( "timezone", DatabaseKt.TEXT), new Pair( "tz_min",DatabaseKt.INTEGER), new Pair( "dst_time", DatabaseKt.TEXT), new Pair( "latitude",DatabaseKt.INTEGER), new Pair( "longitude",DatabaseKt.INTEGER), new Pair( "address", DatabaseKt.TEXT), new Pair( "unit", DatabaseKt.TEXT), new Pair( "currency",DatabaseKt.INTEGER), new Pair("rooms", DatabaseKt.TEXT), new Pair( "info_param", DatabaseKt.TEXT)});
        // mid is the key. The column list and order match the layout the version-17 upgrade step
        // produces, ending with param_version and mac1.
        DatabaseKt.createTable(db, "MainDeviceTable", false, new Pair[]{new Pair("mid", DatabaseKt.TEXT.plus(DatabaseKt.PRIMARY_KEY)), new Pair("hid", DatabaseKt.TEXT), new Pair("did", DatabaseKt.TEXT), new Pair("iot_id", DatabaseKt.TEXT), new Pair("p_key", DatabaseKt.INTEGER), new Pair("d_name", DatabaseKt.TEXT), new Pair("p_code", DatabaseKt.INTEGER), new Pair("model_code",DatabaseKt.INTEGER), new Pair("model", DatabaseKt.TEXT),  new Pair("customer_model", DatabaseKt.TEXT), new Pair("name", DatabaseKt.TEXT), new Pair("receive_channel",DatabaseKt.INTEGER), new Pair("mac", DatabaseKt.TEXT), new Pair("enabled",DatabaseKt.INTEGER), new Pair("property", DatabaseKt.TEXT), new Pair("soft_ver", DatabaseKt.TEXT), new Pair("param", DatabaseKt.TEXT), new Pair("style", DatabaseKt.TEXT), new Pair("addrs", DatabaseKt.TEXT), new Pair("create_time" ,DatabaseKt.INTEGER), new Pair("port_describe",DatabaseKt.TEXT), new Pair("attribute_kv",DatabaseKt.TEXT), new Pair("plan_json",DatabaseKt.TEXT), new Pair("alerts",DatabaseKt.TEXT), new Pair("soft_1_ver",DatabaseKt.TEXT), new Pair("param_version",DatabaseKt.INTEGER), new Pair("mac1",DatabaseKt.TEXT)});
        // No key column: sid, mid and did are plain text. The list matches the version-16 rebuild,
        // ending with enabled.
        DatabaseKt.createTable(db, "SubDeviceTable", false, new Pair[]{new Pair("sid", DatabaseKt.TEXT), new Pair("mid", DatabaseKt.TEXT), new Pair("did", DatabaseKt.TEXT), new Pair( "address", DatabaseKt.INTEGER), new Pair("p_code", DatabaseKt.INTEGER), new Pair("model_code",DatabaseKt.INTEGER), new Pair("name", DatabaseKt.TEXT),  new Pair("model", DatabaseKt.TEXT),  new Pair("customer_model", DatabaseKt.TEXT),  new Pair("soft_ver", DatabaseKt.TEXT), new Pair("port_num",DatabaseKt.INTEGER), new Pair("desc", DatabaseKt.TEXT), new Pair("param", DatabaseKt.TEXT), new Pair("style", DatabaseKt.TEXT), new Pair("func", DatabaseKt.TEXT), new Pair("alert",DatabaseKt.TEXT), new Pair("mac", DatabaseKt.TEXT), new Pair("param_version" ,DatabaseKt.INTEGER), new Pair("attribute_kv",DatabaseKt.TEXT), new Pair("plan_json",DatabaseKt.TEXT), new Pair("enabled",DatabaseKt.INTEGER)});
        // Event rows have no key, and eid is plain text. timestamp is stored as an integer
        // alongside the textual time and timezone.
        DatabaseKt.createTable(db, "EventTable", false, new Pair[]{new Pair("eid", DatabaseKt.TEXT), new Pair("sid", DatabaseKt.TEXT), new Pair("uid", DatabaseKt.TEXT), new Pair("mid",DatabaseKt.TEXT),new Pair("address",DatabaseKt.INTEGER), new Pair("port", DatabaseKt.INTEGER), new Pair("did", DatabaseKt.TEXT), new Pair("device_name", DatabaseKt.TEXT), new Pair("rule",DatabaseKt.TEXT), new Pair("code",DatabaseKt.INTEGER), new Pair("time",DatabaseKt.TEXT),new Pair("timezone", DatabaseKt.TEXT),new Pair("timestamp",DatabaseKt.INTEGER),new Pair("param", DatabaseKt.TEXT)});
        // eid is INTEGER PRIMARY KEY NOT NULL, which in SQLite makes it an alias of the rowid. An
        // insert that leaves eid out therefore gets the next rowid automatically.
        DatabaseKt.createTable(db, "BleDeviceEvent", false, new Pair[]{new Pair("eid", DatabaseKt.INTEGER.plus(DatabaseKt.PRIMARY_KEY).plus(DatabaseKt.NOT_NULL)),new Pair("eno", DatabaseKt.INTEGER),new Pair("hid", DatabaseKt.TEXT),new Pair("mid", DatabaseKt.TEXT), new Pair("did",DatabaseKt.TEXT), new Pair("sid",DatabaseKt.TEXT), new Pair("address",DatabaseKt.INTEGER), new Pair("event_code",DatabaseKt.INTEGER), new Pair("event_time",DatabaseKt.TEXT), new Pair("event_port",DatabaseKt.INTEGER),new Pair("event_param",DatabaseKt.TEXT)});
    }//onCreate
    /**
     * Chains single-step migrations. Each block handles exactly one stored version, rebuilds the
     * affected tables and bumps oldVersion so the next block runs in the same call. For example, a
     * file at version 15 runs the 15, 16 and 17 blocks, and a file at 1 runs all seventeen. The
     * blocks are separate ifs rather than else-ifs, which is what lets them cascade; newVersion is
     * only logged. SQLiteOpenHelper runs this inside one transaction, so a failing statement rolls
     * back every step and the stored version stays unchanged.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Logs through android.util.Log rather than the Logger used in onCreate.
        Log.e(this.tag, "onUpgrade:oldVersion==" + oldVersion + ",newVersion==" + newVersion);


        // Version 1 to 2. This block shows the rebuild every step uses: rename the old table,
        // create the new layout under the original name, copy the rows with an explicit column
        // list on each side, then drop the renamed copy. Renaming first frees the name, so IF NOT
        // EXISTS cannot skip the create. Dropping last keeps the old rows until the copy has
        // succeeded.
        if (oldVersion == 1) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            // The version-2 main device layout. Any column the old table had that is missing from
            // this list is lost when the temporary table is dropped.
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                addrs TEXT\n" +
                    "                );");
            // The two lists pair by position: the thirteenth target, property, takes the literal
            // '' in every copied row, and every other target reads the same-named old column.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model,name,receive_channel,mac,enabled,property,soft_ver,param,addrs"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model,name,receive_channel,mac,enabled,'',soft_ver,param,addrs"+" from MainDeviceTable_temp");
            // Removes the renamed copy only after the insert has filled the new table.
            db.execSQL("DROP TABLE MainDeviceTable_temp");

            // The sub-device table gets the same treatment in this step, with style and func as
            // its new trailing columns.
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT\n" +
                    "                );");
            // The two trailing literals fill style and func with '' for every existing row. The
            // other ten values come from the old columns of the same name.
            db.execSQL("insert into SubDeviceTable(" + "mid,did,address,p_code,name,model,soft_ver,port_num,desc,param,style,func"+")select " + "mid,did,address,p_code,name,model,soft_ver,port_num,desc,param,'','' "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            // Moves the local counter to 2 so the next block also runs. Without it the chain would
            // stop here, yet SQLiteOpenHelper would still stamp the file 18 after this method
            // returns, leaving the later columns missing.
            oldVersion++;
        }

        // Version 2 to 3: only MainDeviceTable changes, gaining a style column.
        if (oldVersion == 2 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT\n" +
                    "                );");
            // The target list names style before param, while the layout declares param first.
            // Pairing follows the order inside these two lists, so '' lands in style and param
            // keeps its old value.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model,name,receive_channel,mac,enabled,property,soft_ver,'',param,addrs"+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");

            oldVersion++;
        }

        // Version 3 to 4: both device tables gain model_code, placed right after p_code.
        if (oldVersion == 3 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT\n" +
                    "                );");
            // model_code is new here (the version-3 table has no such column) and starts at 0.
            // style is written as ''.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,0,model,name,receive_channel,mac,enabled,property,soft_ver,'',param,addrs"+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");

            // The same model_code column is added to the sub-device table, next to p_code.
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT\n" +
                    "                );");
            // model_code is new in this table as well and starts at 0; func, the last entry, is
            // written as ''.
            db.execSQL("insert into SubDeviceTable(" + "mid,did,address,p_code,model_code,name,model,soft_ver,port_num,desc,param,style,func"+")select " + "mid,did,address,p_code,0,name,model,soft_ver,port_num,desc,param,style,'' "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            oldVersion++;
        }

        // Version 4 to 5: only SubDeviceTable changes, gaining a trailing alert column.
        if (oldVersion == 4 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT\n" +
                    "                );");
            // alert is the only new column and takes ''. model_code, added by the previous step,
            // is now copied by name like the rest.
            db.execSQL("insert into SubDeviceTable(" + "mid,did,address,p_code,model_code,name,model,soft_ver,port_num,desc,param,style,func,alert"+")select " + "mid,did,address,p_code,model_code,name,model,soft_ver,port_num,desc,param,style,func,'' "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            oldVersion++;
        }

        // Version 5 to 6: both device tables gain customer_model, placed right after model.
        if (oldVersion == 5 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT\n" +
                    "                );");
            // customer_model, tenth in both lists, takes ''. All other values, including style and
            // model_code from earlier steps, are copied.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,'',name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs"+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");

            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT\n" +
                    "                );");
            // The sub-device copy does the same: customer_model becomes '', and alert from the
            // version-4 step is carried over.
            db.execSQL("insert into SubDeviceTable(" + "mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert"+")select " + "mid,did,address,p_code,model_code,name,model,'',soft_ver,port_num,desc,param,style,func,alert "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            oldVersion++;
        }

        // Version 6 to 7: HomeInfoTable is rebuilt with currency and main_ids in its layout.
        if (oldVersion == 6 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE HomeInfoTable RENAME TO HomeInfoTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS HomeInfoTable (\n" +
                    "            hid TEXT,\n" +
                    "            uid INTEGER,\n" +
                    "            param_ver INTEGER,\n" +
                    "            home_name TEXT,\n" +
                    "            owner INTEGER,\n" +
                    "            right_code INTEGER,\n" +
                    "            timezone TEXT,\n" +
                    "            tz_min INTEGER,\n" +
                    "            dst_time TEXT,\n" +
                    "            latitude INTEGER,\n" +
                    "            longitude INTEGER,\n" +
                    "            address TEXT,\n" +
                    "            unit TEXT,\n" +
                    "            currency INTEGER,\n" +
                    "            main_ids TEXT,\n" +
                    "            rooms TEXT\n" +
                    "            );");
            // currency is written as 0 for every row, while main_ids is read from the old table. A
            // version-6 file must therefore already hold main_ids, or the select fails and the
            // whole upgrade rolls back.
            db.execSQL("insert into HomeInfoTable(" + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,currency,main_ids,rooms"+")select " + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,0,main_ids,rooms "+" from HomeInfoTable_temp");
            db.execSQL("DROP TABLE HomeInfoTable_temp");

            oldVersion++;
        }

        // Version 7 to 8 rebuilds three tables, after first dropping NoticeTable. DROP TABLE
        // without IF EXISTS raises an error when the table is absent, so this step expects a
        // version-7 file to still contain it.
        if (oldVersion == 7 ) {
            //此处进行升级操作
            db.execSQL("DROP TABLE NoticeTable");

            // The rebuilt HomeInfoTable leaves out main_ids, so dropping the temporary table below
            // discards that column's data. currency is now copied rather than reset.
            db.execSQL("ALTER TABLE HomeInfoTable RENAME TO HomeInfoTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS HomeInfoTable (\n" +
                    "                hid TEXT,\n" +
                    "                uid INTEGER,\n" +
                    "                param_ver INTEGER,\n" +
                    "                home_name TEXT,\n" +
                    "                owner INTEGER,\n" +
                    "                right_code INTEGER,\n" +
                    "                timezone TEXT,\n" +
                    "                tz_min INTEGER,\n" +
                    "                dst_time TEXT,\n" +
                    "                latitude INTEGER,\n" +
                    "                longitude INTEGER,\n" +
                    "                address TEXT,\n" +
                    "                unit TEXT,\n" +
                    "                currency INTEGER,\n" +
                    "                rooms TEXT\n" +
                    "                );");
            db.execSQL("insert into HomeInfoTable(" + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,currency,rooms"+")select " + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,currency,rooms "+" from HomeInfoTable_temp");
            db.execSQL("DROP TABLE HomeInfoTable_temp");

            // SubDeviceTable gains a leading sid column ahead of mid.
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                sid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT\n" +
                    "                );");
            // sid, first in both lists, is written as '' for existing rows. Everything else, up to
            // and including alert, is copied by name.
            db.execSQL("insert into SubDeviceTable(" + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert"+")select " + "'',mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            // EventTable also gains sid, which in this layout sits right after mid.
            db.execSQL("ALTER TABLE EventTable RENAME TO EventTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS EventTable (\n" +
                    "                eid TEXT,\n" +
                    "                uid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                sid TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                port INTEGER,\n" +
                    "                rule TEXT,\n" +
                    "                did TEXT,\n" +
                    "                device_name TEXT,\n" +
                    "                code INTEGER,\n" +
                    "                time INTEGER,\n" +
                    "                timezone TEXT,\n" +
                    "                timestamp INTEGER,\n" +
                    "                param TEXT\n" +
                    "                );");
            // sid, fourth in both lists, takes ''. The remaining thirteen values are copied
            // unchanged from the old event rows.
            db.execSQL("insert into EventTable(" + "eid,uid,mid,sid,address,port,rule,did,device_name,code,time,timezone,timestamp,param"+")select " + "eid,uid,mid,'',address,port,rule,did,device_name,code,time,timezone,timestamp,param "+" from EventTable_temp");
            db.execSQL("DROP TABLE EventTable_temp");

            oldVersion++;
        }

        // Version 8 to 9: HomeInfoTable gains a trailing info_param column.
        if (oldVersion == 8 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE HomeInfoTable RENAME TO HomeInfoTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS HomeInfoTable (\n" +
                    "                hid TEXT,\n" +
                    "                uid INTEGER,\n" +
                    "                param_ver INTEGER,\n" +
                    "                home_name TEXT,\n" +
                    "                owner INTEGER,\n" +
                    "                right_code INTEGER,\n" +
                    "                timezone TEXT,\n" +
                    "                tz_min INTEGER,\n" +
                    "                dst_time TEXT,\n" +
                    "                latitude INTEGER,\n" +
                    "                longitude INTEGER,\n" +
                    "                address TEXT,\n" +
                    "                unit TEXT,\n" +
                    "                currency INTEGER,\n" +
                    "                rooms TEXT,\n" +
                    "                info_param TEXT\n" +
                    "                );");
            // info_param starts as '' for existing homes. currency and rooms, kept from the
            // previous step, are copied.
            db.execSQL("insert into HomeInfoTable(" + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,currency,rooms,info_param"+")select " + "hid,uid,param_ver,home_name,owner,right_code,timezone,tz_min,dst_time,latitude,longitude,address,unit,currency,rooms,'' "+" from HomeInfoTable_temp");
            db.execSQL("DROP TABLE HomeInfoTable_temp");

            oldVersion++;
        }

        // Version 9 to 10: SubDeviceTable gains mac and param_version, and the BLE event table is
        // created for the first time.
        if (oldVersion == 9 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                sid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT,\n" +
                    "                mac TEXT,\n" +
                    "                param_version INTEGER\n" +
                    "                );");
            // mac takes '' and param_version takes -1 for every existing sub-device row. The
            // select keyword here is preceded by a space, which makes no difference to SQLite.
            db.execSQL("insert into SubDeviceTable(" + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version"+") select " + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,'',-1 "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");


            // Uses the same columns as onCreate, with ifNotExists false, so this step expects a
            // version-9 file to have no BleDeviceEvent table yet.
            DatabaseKt.createTable(db, "BleDeviceEvent", false,
                        new Pair[]{
                            new Pair("eid", DatabaseKt.INTEGER.plus(DatabaseKt.PRIMARY_KEY).plus(DatabaseKt.NOT_NULL)), new Pair( "eno", DatabaseKt.INTEGER), new Pair( "hid", DatabaseKt.TEXT), new Pair( "mid", DatabaseKt.TEXT), new Pair( "did", DatabaseKt.TEXT),
                            new Pair( "sid", DatabaseKt.TEXT), new Pair( "address", DatabaseKt.INTEGER), new Pair("event_code", DatabaseKt.INTEGER), new Pair( "event_time", DatabaseKt.TEXT), new Pair( "event_port", DatabaseKt.INTEGER), new Pair( "event_param", DatabaseKt.TEXT)
                            })    ;

            oldVersion++;
        }

        // Version 10 to 11: SubDeviceTable gains attribute_kv after param_version.
        if (oldVersion == 10 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                sid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT,\n" +
                    "                mac TEXT,\n" +
                    "                param_version INTEGER,\n" +
                    "                attribute_kv TEXT\n" +
                    "                );");
            // attribute_kv takes ''. mac and param_version, filled by the previous step, are
            // carried over.
            db.execSQL("insert into SubDeviceTable(" + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,attribute_kv"+") select " + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,'' "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");

            oldVersion++;
        }

        // Version 11 to 12: UserInfoTable is rebuilt with a trailing log INTEGER column after
        // device_secret.
        if (oldVersion == 11 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE UserInfoTable RENAME TO UserInfoTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS UserInfoTable (\n" +
                    "                uid TEXT,\n" +
                    "                nickname TEXT,\n" +
                    "                area_code TEXT,\n" +
                    "                email TEXT,\n" +
                    "                phone TEXT,\n" +
                    "                photo TEXT,\n" +
                    "                iso_code TEXT,\n" +
                    "                language TEXT,\n" +
                    "                notice INTEGER,\n" +
                    "                app_config TEXT,\n" +
                    "                agree_ver TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                product_key TEXT,\n" +
                    "                device_name TEXT,\n" +
                    "                device_secret TEXT,\n" +
                    "                log INTEGER\n" +
                    "                );");
            // Both lists have sixteen entries, and SQLite rejects the statement if the counts
            // differ. The first fifteen values are copied by name into the rebuilt table.
            db.execSQL("insert into UserInfoTable(" + "uid,nickname,area_code,email,phone,photo,iso_code,language,notice,app_config,agree_ver,iot_id,product_key,device_name,device_secret,log"+") select " + "uid,nickname,area_code,email,phone,photo,iso_code,language,notice,app_config,agree_ver,iot_id,product_key,device_name,device_secret,'' "+" from UserInfoTable_temp");
            db.execSQL("DROP TABLE UserInfoTable_temp");


            oldVersion++;
        }

        // Version 12 to 13: MainDeviceTable gains create_time, appended after addrs.
        if (oldVersion == 12 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT,\n" +
                    "                create_time INTEGER\n" +
                    "                );");
            // create_time is written as 0 for every existing main device. The other nineteen
            // values come from the old table.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,0 "+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");
            oldVersion++;
        }

        // Version 13 to 14: SubDeviceTable gains a trailing plan_json column.
        if (oldVersion == 13 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                sid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT,\n" +
                    "                mac TEXT,\n" +
                    "                param_version INTEGER,\n" +
                    "                attribute_kv TEXT,\n" +
                    "                plan_json TEXT\n" +
                    "                );");
            // plan_json takes ''. attribute_kv from the version-10 step is carried over with the
            // rest.
            db.execSQL("insert into SubDeviceTable(" + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,attribute_kv,plan_json"+")select " + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,attribute_kv,'' "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");


            oldVersion++;
        }

        // Version 14 to 15: MainDeviceTable gains port_describe, attribute_kv and plan_json after
        // create_time.
        if (oldVersion == 14 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT,\n" +
                    "                create_time INTEGER,\n" +
                    "                port_describe TEXT,\n" +
                    "                attribute_kv TEXT,\n" +
                    "                plan_json TEXT\n" +
                    "                );");
            // The three trailing '' literals fill port_describe, attribute_kv and plan_json in
            // that order.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time,port_describe,attribute_kv,plan_json"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,0,'','','' "+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");

            oldVersion++;
        }

        // Version 15 to 16: UserInfoTable gains tmp_email, placed after email.
        if (oldVersion == 15 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE UserInfoTable RENAME TO UserInfoTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS UserInfoTable (\n" +
                    "                uid TEXT,\n" +
                    "                nickname TEXT,\n" +
                    "                area_code TEXT,\n" +
                    "                email TEXT,\n" +
                    "                tmp_email TEXT,\n" +
                    "                phone TEXT,\n" +
                    "                photo TEXT,\n" +
                    "                iso_code TEXT,\n" +
                    "                language TEXT,\n" +
                    "                notice INTEGER,\n" +
                    "                app_config TEXT,\n" +
                    "                agree_ver TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                product_key TEXT,\n" +
                    "                device_name TEXT,\n" +
                    "                device_secret TEXT,\n" +
                    "                log INTEGER\n" +
                    "                );");
            // tmp_email, fifth in both lists, becomes ''. log is copied from the old table along
            // with every other column.
            db.execSQL("insert into UserInfoTable(" + "uid,nickname,area_code,email,tmp_email,phone,photo,iso_code,language,notice,app_config,agree_ver,iot_id,product_key,device_name,device_secret,log"+") select " + "uid,nickname,area_code,email,'',phone,photo,iso_code,language,notice,app_config,agree_ver,iot_id,product_key,device_name,device_secret,log "+" from UserInfoTable_temp");
            db.execSQL("DROP TABLE UserInfoTable_temp");
            oldVersion++;
        }

        // Version 16 to 17: MainDeviceTable gains alerts and soft_1_ver, and SubDeviceTable gains
        // enabled.
        if (oldVersion == 16 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT,\n" +
                    "                create_time INTEGER,\n" +
                    "                port_describe TEXT,\n" +
                    "                attribute_kv TEXT,\n" +
                    "                plan_json TEXT,\n" +
                    "                alerts TEXT,\n" +
                    "                soft_1_ver TEXT\n" +
                    "                );");
            // The spaces after some commas in the target list are ignored by SQLite. alerts and
            // soft_1_ver both start as ''.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time,port_describe,attribute_kv,plan_json, alerts, soft_1_ver"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time,port_describe,attribute_kv,plan_json,'','' "+" from MainDeviceTable_temp");
            db.execSQL("DROP TABLE MainDeviceTable_temp");


            db.execSQL("ALTER TABLE SubDeviceTable RENAME TO SubDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS SubDeviceTable (\n" +
                    "                sid TEXT,\n" +
                    "                mid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                address INTEGER,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                name TEXT,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                port_num INTEGER,\n" +
                    "                desc TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                func TEXT,\n" +
                    "                alert TEXT,\n" +
                    "                mac TEXT,\n" +
                    "                param_version INTEGER,\n" +
                    "                attribute_kv TEXT,\n" +
                    "                plan_json TEXT,\n" +
                    "                enabled INTEGER\n" +
                    "                );");
            // enabled is written as 1 for every existing sub-device row, unlike the other new
            // columns in this ladder, which start as '', 0 or -1.
            db.execSQL("insert into SubDeviceTable(" + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,attribute_kv,plan_json,enabled"+")select " + "sid,mid,did,address,p_code,model_code,name,model,customer_model,soft_ver,port_num,desc,param,style,func,alert,mac,param_version,attribute_kv,plan_json,1 "+" from SubDeviceTable_temp");
            db.execSQL("DROP TABLE SubDeviceTable_temp");




            oldVersion++;
        }

        // Version 17 to 18 and the last step: MainDeviceTable gains param_version and mac1. No
        // increment follows, so a further version needs its own block, a higher number in the
        // constructor and the same columns in onCreate.
        if (oldVersion == 17 ) {
            //此处进行升级操作
            db.execSQL("ALTER TABLE MainDeviceTable RENAME TO MainDeviceTable_temp");//临时表
            db.execSQL("CREATE TABLE IF NOT EXISTS MainDeviceTable (\n" +
                    "                mid TEXT PRIMARY KEY,\n" +
                    "                hid TEXT,\n" +
                    "                did TEXT,\n" +
                    "                iot_id TEXT,\n" +
                    "                p_key INTEGER,\n" +
                    "                d_name TEXT,\n" +
                    "                p_code INTEGER,\n" +
                    "                model_code INTEGER,\n" +
                    "                model TEXT,\n" +
                    "                customer_model TEXT,\n" +
                    "                name TEXT,\n" +
                    "                receive_channel INTEGER,\n" +
                    "                mac TEXT,\n" +
                    "                enabled INTEGER,\n" +
                    "                property TEXT,\n" +
                    "                soft_ver TEXT,\n" +
                    "                param TEXT,\n" +
                    "                style TEXT,\n" +
                    "                addrs TEXT,\n" +
                    "                create_time INTEGER,\n" +
                    "                port_describe TEXT,\n" +
                    "                attribute_kv TEXT,\n" +
                    "                plan_json TEXT,\n" +
                    "                alerts TEXT,\n" +
                    "                soft_1_ver TEXT,\n" +
                    "                param_version INTEGER,\n" +
                    "                mac1 TEXT\n" +
                    "                );");
            // param_version starts at 0 and mac1 at ''. alerts, added by the previous step, is
            // copied from the old table.
            db.execSQL("insert into MainDeviceTable(" + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time,port_describe,attribute_kv,plan_json, alerts, soft_1_ver,param_version, mac1"+")select " + "mid,hid,did,iot_id,p_key,d_name,p_code,model_code,model,customer_model,name,receive_channel,mac,enabled,property,soft_ver,style,param,addrs,create_time,port_describe,attribute_kv,plan_json,alerts,'',0,'' "+" from MainDeviceTable_temp");
            // Once this method returns, SQLiteOpenHelper records version 18 in the file and
            // commits the transaction that covered every step.
            db.execSQL("DROP TABLE MainDeviceTable_temp");
        }


    }// end onUpgrade

    /**
     * An empty nested class with no members; the static Companion field holds an instance of it.
     */
    public static final class Companion {
    }
}
