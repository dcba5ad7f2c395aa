package com.renvorio.android.arziroqrplus.storage;

import android.content.Context;

import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;

/**
 * One greenDAO session on the scan history database, shared by all threads.
 */
public class DBHelper {
    private static final String DB_NAME = "scan_history.db";

    private static Context appContext;
    private static DaoSession daoSession;

    /**
     * The context may be null once a session exists. A new application (as under a test runner)
     * opens its own database.
     */
    public static synchronized DaoSession getDaoSession(Context context) {
        if (daoSession == null || (context != null && context.getApplicationContext() != appContext)) {
            appContext = context.getApplicationContext();
            daoSession = new DaoMaster(new DaoMaster.OpenHelper(appContext, DB_NAME).getWritableDb()).newSession();
        }
        return daoSession;
    }

    /**
     * Deletes the history rows of by-passed results; every other row stays.
     */
    public static void cleanDB(Context context) {
        getDaoSession(context).getDBHistoryRecordBeanDao().queryBuilder()
                .where(DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.BY_PASSED))
                .buildDelete().executeDeleteWithoutDetachingEntities();
    }

    public static void delRecord(Context context, DBHistoryRecordBean record) {
        getDaoSession(context).getDBHistoryRecordBeanDao().delete(record);
    }

    /**
     * Writes the bean over its row, found by _id.
     */
    public static void updateHistorybean(Context context, DBHistoryRecordBean bean) {
        getDaoSession(context).getDBHistoryRecordBeanDao().update(bean);
    }
}
