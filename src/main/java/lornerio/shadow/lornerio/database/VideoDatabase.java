/*
 * Wraps a single shared SQLite connection for the video history, created lazily by getInstance and
 * kept in a static field. A caller must call open before execute or query, because both use the
 * database field that open fills. close shuts the connection and clears the singleton, so the next
 * getInstance builds a new wrapper that has to be opened again. The inner helper builds three
 * tables when the database file is first created: a list table with integer ID_VIDEO and
 * ID_THUMBNAIL columns, plus a video table and a thumbnail table, each indexed on URI. SQL errors
 * are caught, so callers see failures only as return values.
 */
package lornerio.shadow.lornerio.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import lornerio.shadow.lornerio.AppPaths;

public class VideoDatabase {
    /**
     * Only the Context from the first getInstance call is kept; Contexts passed to later calls are
     * ignored until close sets this back to null.
     */
    private static VideoDatabase instance;
    public static String listTableName = "VIDEO_LIST";
    public static String videoTableName = "VIDEO";
    public static String thumbnailTableName = "THUMBNAIL";
    /**
     * Passed to SQLiteOpenHelper. Raising it makes the helper call onUpgrade, which only logs, so
     * existing tables keep their old layout.
     */
    public static int databaseVersion = 1;
    private OpenHelper openHelper;
    /**
     * Stays null until open has run getWritableDatabase successfully.
     */
    private SQLiteDatabase database;
    private Context context;

    private VideoDatabase(Context context) {
        this.context = context;
    }

    /**
     * Check-then-create: the first caller builds the wrapper and every later caller gets that same
     * object.
     */
    public static VideoDatabase getInstance(Context context) {
        if (instance == null)
            instance = new VideoDatabase(context);
        return instance;
    }

    // Logging is disabled.
    private void log(String msg) {
    }

    /**
     * Because instance is reset here, a caller that still holds this object must not use it after
     * close.
     */
    public void close() {
        log("closing database [" + AppPaths.databaseName + "].");
        database.close();
        instance = null;
    }

    /**
     * execSQL runs statements that return no rows. Any failure, such as a syntax error or a
     * constraint violation, comes back as false instead of an exception.
     */
    public boolean execute(String SQL) {
        try {
            database.execSQL(SQL);
        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Each call creates a new helper. getWritableDatabase creates the file and runs onCreate when
     * the file does not exist yet. An exception is only printed, database keeps its earlier value,
     * and the method returns true in every case.
     */
    public boolean open() {
        log("opening database [" + AppPaths.databaseName + "].");
        try {
            openHelper = new OpenHelper(this.context);
            database = openHelper.getWritableDatabase();
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Returns null when rawQuery throws. Otherwise the caller receives the open Cursor and must
     * close it.
     */
    public Cursor query(String SQL) {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(SQL, null);
            log("cursor count : " + cursor.getCount());
        } catch (Exception ex) {  }
        return cursor;
    }


    /**
     * Declared as an inner (non-static) class so its callbacks can call the outer log method.
     */
    private class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context) {
            super(context, AppPaths.databaseName, null, databaseVersion);
        }

        /**
         * Each table is dropped before it is created, so creation always starts empty. Every
         * statement has its own try block, so one failure does not stop the statements after it.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            log("creating database [" + AppPaths.databaseName + "].");

            //
            // VIDEO_LIST 테이블 생성
            //
            log("creating table [" + listTableName + "].");

            // DROP SQL 생성
            String DROP_SQL = "drop table if exists " + listTableName;
            try {
                database.execSQL(DROP_SQL);
            } catch (Exception ex) {  }

            // CREATE SQL 생성
            String CREATE_SQL = "create table " + listTableName + "(" +
                    "  _id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "   INPUT_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP," +
                    "   ADDRESS_TEXT TEXT DEFAULT ''," +
                    "   ID_VIDEO INTEGER," +
                    "   ID_THUMBNAIL INTEGER," +
                    "   ID_DURATION TEXT DEFAULT '' " +
                    ")";

            // CREATE SQL 실행
            try {
                // For a new row, INPUT_DATE defaults to the insert time, and ADDRESS_TEXT and
                // ID_DURATION default to an empty string.
                database.execSQL(CREATE_SQL);
            } catch (Exception ex){ }

            //
            // THUMBNAIL 테이블 생성
            //
            log("creating table [" + thumbnailTableName + "].");

            // DROP SQL 생성
            DROP_SQL = "drop table if exists " + thumbnailTableName;
            try {
                database.execSQL(DROP_SQL);
            } catch (Exception ex) { }

            // CREATE SQL 생성
            CREATE_SQL = "create table " + thumbnailTableName + "(" +
                    "  _id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "   URI TEXT," +
                    "   CREATE_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP " +
                    ")";
            // CREATE SQL 실행
            try {
                database.execSQL(CREATE_SQL);
            } catch (Exception ex) { }

            // INDEX CREATE
            String IDX_SQL = "create index " + thumbnailTableName + "_IDX ON " + thumbnailTableName + "(URI)";
            try {
                // The index name is the table name plus "_IDX", for example THUMBNAIL_IDX, and it
                // speeds up lookups by URI.
                database.execSQL(IDX_SQL);
            } catch (Exception ex) { }

            //
            // VIDEO 테이블 생성
            //
            log("creating table [" + videoTableName + "].");

            DROP_SQL = "drop table if exists " + videoTableName;
            // DROP SQL 실행
            try {
                database.execSQL(DROP_SQL);
            } catch (Exception ex) {  }

            // CREATE SQL 생성
            CREATE_SQL = "create table " + videoTableName + "(" +
                    "  _id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
                    "   URI TEXT," +
                    "   CREATE_DATE TIMESTAMP DEFAULT CURRENT_TIMESTAMP " +
                    ")";
            // CREATE SQL 실행
            try {
                // The VIDEO table has the same columns as THUMBNAIL and gets its own URI index.
                database.execSQL(CREATE_SQL);
            } catch (Exception ex) {}

            // INDEX CREATE
            IDX_SQL = "create index " + videoTableName + "_IDX ON " + videoTableName + "(URI)";
            try {
                database.execSQL(IDX_SQL);
            } catch (Exception ex) {}
        }

        @Override
        public void onOpen(SQLiteDatabase database) {
            log("opened database [" + AppPaths.databaseName + "].");
        }

        /**
         * No migration takes place; existing data and schema are left as they are.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            log("Upgrading database from version " + oldVersion + " to " + newVersion + ".");
        }
    }
}
