/*
 * Holds a session's single history DAO. The DAO is built from the master's config for that class,
 * with the identity scope type the session was created with.
 */
package com.renvorio.android.arziroqrplus.storage;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.identityscope.IdentityScopeType;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.Map;

public class DaoSession extends AbstractDaoSession {

    private final DBHistoryRecordBeanDao dBHistoryRecordBeanDao;

    public DaoSession(Database db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so each session gets its own identity scope. Initialising the
        // master's shared config would make sessions share cached entities.
        DaoConfig config = daoConfigMap.get(DBHistoryRecordBeanDao.class).clone();
        config.initIdentityScope(type);
        dBHistoryRecordBeanDao = new DBHistoryRecordBeanDao(config, this);
        registerDao(DBHistoryRecordBean.class, dBHistoryRecordBeanDao);
    }

    public DBHistoryRecordBeanDao getDBHistoryRecordBeanDao() {
        return dBHistoryRecordBeanDao;
    }
}
