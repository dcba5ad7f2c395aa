/*
 * Maps history records to and from rows of one SQLite table for greenDAO. On write, bindValues
 * binds each field to the statement slot that is its Property ordinal plus one. On read,
 * readEntity takes the same fields from the cursor in the same order, counting from an offset.
 * Enum fields travel as their constant names and are rebuilt with Enum.valueOf. The two nested
 * result objects travel as JSON from one shared Gson that records the concrete EncodedParams
 * class. The column order in Properties, createTable, bindValues and readEntity has to stay the
 * same in all four.
 */
package com.renvorio.android.arziroqrplus.storage;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.OfflineScanNotificationState;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.renvorio.android.arziroqrplus.util.EncodedParamsAdapter;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/**
 * DAO for the table "DBHISTORY_RECORD_BEAN". Enums are stored by name (query values bind as
 * toString()), the local and verified results as Gson JSON with EncodedParamsAdapter.
 */
public class DBHistoryRecordBeanDao extends AbstractDao<DBHistoryRecordBean, Long> {

    /**
     * createTable uses this name, and greenDAO's DaoConfig also reads this static field by
     * reflection to build its own statements, so the two always agree.
     */
    public static final String TABLENAME = "DBHISTORY_RECORD_BEAN";

    /**
     * One Gson serves both bindValues and readEntity, so JSON written with the EncodedParams
     * adapter is read back with the same adapter and can be rebuilt as its concrete class.
     */
    private static final Gson GSON = new GsonBuilder().registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter()).create();

    /**
     * Column metadata in table order. The first argument is both the ordinal and the cursor offset
     * from the entity's start, the fourth marks the primary key, and the last is the SQL column
     * name.
     */
    public static class Properties {
        public final static Property _id = new Property(0, Long.class, "_id", true, "_id");
        public final static Property WifiStatus = new Property(1, WifiStatusType.class, "wifiStatus", false, "WIFI_STATUS");
        public final static Property ResultType = new Property(2, ResultUIType.class, "resultType", false, "RESULT_TYPE");
        public final static Property ReadState = new Property(3, OfflineScanNotificationState.class, "readState", false, "READ_STATE");
        public final static Property CropImg = new Property(4, String.class, "cropImg", false, "CROP_IMG");
        public final static Property CropSync = new Property(5, ScanTransferState.class, "cropSync", false, "CROP_SYNC");
        public final static Property BaseImg = new Property(6, String.class, "baseImg", false, "BASE_IMG");
        public final static Property BaseSync = new Property(7, ScanTransferState.class, "baseSync", false, "BASE_SYNC");
        public final static Property ImgTimeStamp = new Property(8, String.class, "imgTimeStamp", false, "IMG_TIME_STAMP");
        public final static Property Uuid = new Property(9, String.class, "uuid", false, "UUID");
        /**
         * A primitive boolean stored as 1 or 0, and the only column created NOT NULL.
         */
        public final static Property IsSelected = new Property(10, boolean.class, "isSelected", false, "IS_SELECTED");
        public final static Property LocalResultBean = new Property(11, LocalResultBean.class, "localResultBean", false, "LOCAL_RESULT_BEAN");
        public final static Property VerifiedResultWithResponseCode = new Property(12, VerifiedResultWithResponseCode.class, "verifiedResultWithResponseCode", false, "VERIFIED_RESULT_WITH_RESPONSE_CODE");
    }

    public DBHistoryRecordBeanDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists false the statement fails if the table already exists.
        // OpenHelper.onCreate passes false because SQLite's open helper calls onCreate only for a
        // new database file.
        db.execSQL("CREATE TABLE " + (ifNotExists ? "IF NOT EXISTS " : "") + "\"" + TABLENAME + "\" (" +
                "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT ,\"WIFI_STATUS\" TEXT,\"RESULT_TYPE\" TEXT,\"READ_STATE\" TEXT," +
                "\"CROP_IMG\" TEXT,\"CROP_SYNC\" TEXT,\"BASE_IMG\" TEXT,\"BASE_SYNC\" TEXT,\"IMG_TIME_STAMP\" TEXT,\"UUID\" TEXT," +
                "\"IS_SELECTED\" INTEGER NOT NULL ,\"LOCAL_RESULT_BEAN\" TEXT,\"VERIFIED_RESULT_WITH_RESPONSE_CODE\" TEXT);");
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, DBHistoryRecordBean entity) {
        // greenDAO reuses prepared statements across entities, so the bindings are cleared first.
        // Any field skipped below because it is null then binds as NULL instead of the previous
        // entity's value.
        stmt.clearBindings();
        // A null id leaves slot 1 unbound, so on insert SQLite picks the next AUTOINCREMENT value
        // for _id.
        if (entity.get_id() != null) {
            stmt.bindLong(1, entity.get_id());
        }
        bindText(stmt, 2, entity.getWifiStatus());
        bindText(stmt, 3, entity.getResultType());
        bindText(stmt, 4, entity.getReadState());
        bindText(stmt, 5, entity.getCropImg());
        bindText(stmt, 6, entity.getCropSync());
        bindText(stmt, 7, entity.getBaseImg());
        bindText(stmt, 8, entity.getBaseSync());
        bindText(stmt, 9, entity.getImgTimeStamp());
        bindText(stmt, 10, entity.getUuid());
        stmt.bindLong(11, entity.getIsSelected() ? 1L : 0L);
        bindText(stmt, 12, entity.getLocalResultBean() == null ? null : GSON.toJson(entity.getLocalResultBean()));
        // Nested results become JSON text. For example, a result with responseCode 200 and a null
        // authResult is stored as {"responseCode":200}, because Gson leaves out null fields by
        // default.
        bindText(stmt, 13, entity.getVerifiedResultWithResponseCode() == null ? null : GSON.toJson(entity.getVerifiedResultWithResponseCode()));
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, DBHistoryRecordBean entity) {
        // The raw Android statement is wrapped so that both overloads share one binding path.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    /**
     * Strings and enum names; a null stays unbound, so NULL after clearBindings.
     */
    private static void bindText(DatabaseStatement stmt, int index, Object value) {
        if (value != null) {
            // name() is used rather than toString(), so readEnum's Enum.valueOf finds the constant
            // even if toString is overridden.
            stmt.bindString(index, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the entity's block, so it is read at offset itself.
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    public DBHistoryRecordBean readEntity(Cursor cursor, int offset) {
        DBHistoryRecordBean entity = new DBHistoryRecordBean();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, DBHistoryRecordBean entity, int offset) {
        // Field i of the bean sits at offset + i, so the same reader can take an entity out of a
        // wider row. For example, with offset 0 RESULT_TYPE is read from index 2.
        entity.set_id(readKey(cursor, offset));
        entity.setWifiStatus(readEnum(cursor, offset + 1, WifiStatusType.class));
        entity.setResultType(readEnum(cursor, offset + 2, ResultUIType.class));
        entity.setReadState(readEnum(cursor, offset + 3, OfflineScanNotificationState.class));
        entity.setCropImg(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCropSync(readEnum(cursor, offset + 5, ScanTransferState.class));
        entity.setBaseImg(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setBaseSync(readEnum(cursor, offset + 7, ScanTransferState.class));
        entity.setImgTimeStamp(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setUuid(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        // The column is NOT NULL, so there is no null check, and any nonzero value reads as true.
        entity.setIsSelected(cursor.getShort(offset + 10) != 0);
        // A NULL column gives a null bean, mirroring bindValues. Text that is not valid JSON for
        // the class makes Gson throw here.
        entity.setLocalResultBean(cursor.isNull(offset + 11) ? null : GSON.fromJson(cursor.getString(offset + 11), LocalResultBean.class));
        entity.setVerifiedResultWithResponseCode(cursor.isNull(offset + 12) ? null : GSON.fromJson(cursor.getString(offset + 12), VerifiedResultWithResponseCode.class));
    }

    private static <E extends Enum<E>> E readEnum(Cursor cursor, int index, Class<E> type) {
        // Enum.valueOf throws IllegalArgumentException when the stored name matches no constant.
        // Rows holding such a name then cannot be loaded.
        return cursor.isNull(index) ? null : Enum.valueOf(type, cursor.getString(index));
    }

    @Override
    protected final Long updateKeyAfterInsert(DBHistoryRecordBean entity, long rowId) {
        // greenDAO calls this after an insert with SQLite's row id. Storing the id in the bean
        // lets a later update or delete of the same object find its row by _id.
        entity.set_id(rowId);
        return rowId;
    }

    @Override
    public Long getKey(DBHistoryRecordBean entity) {
        return entity != null ? entity.get_id() : null;
    }

    @Override
    public boolean hasKey(DBHistoryRecordBean entity) {
        // A null id means the entity has no row yet.
        return entity.get_id() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Returning true lets update() write over existing rows, as DBHelper.updateHistorybean
        // does.
        return true;
    }
}
