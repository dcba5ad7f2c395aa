/*
 * Supplies the first history filter: records whose ResultType equals any of four ResultUIType
 * values, joined with whereOr, ordered by _id descending so the highest id comes first. The base
 * fragment runs the returned RxQuery each time it reloads.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBeanDao;

import org.greenrobot.greendao.rx.RxQuery;

public class HistoryGenuineFragment extends HistoryBaseListFragment {

    @Override
    RxQuery<DBHistoryRecordBean> createQuery() {
        return DBHelper.getDaoSession(getContext())
                .getDBHistoryRecordBeanDao()
                .queryBuilder()
                .whereOr(DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.GENUINE_A1),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.VERIFIED_Q1),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.ACTIVE_SID),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.ACTIVE_CODE_VERIFIED_ONLY))
                .orderDesc(DBHistoryRecordBeanDao.Properties._id)
                .rx();
    }
}
