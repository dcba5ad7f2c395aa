/*
 * Exercises the scan-history table through the DAO session: rows are built from a QR message and a
 * fixed location, then inserted, updated, queried, deleted and read back, and one loaded row is
 * also sent through Gson. Before each read-back the DAO's cached entities are detached, so the
 * values come from the database rather than from the objects just written. The history query pair
 * checks that two filters on the result type split the rows into disjoint tabs, newest first.
 */
package com.renvorio.android.arziroqrplus.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.core.sgv.Sgv4EncodedParams;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.renvorio.android.arziroqrplus.util.EncodedParamsAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an unsaved record; the location takes longitude then latitude, as the formatted
     * values asserted below show.
     */
    private static DBHistoryRecordBean scan(String message) {
        QRCodeData qrCodeData = new QRCodeData();
        qrCodeData.setMessage(message);
        return new DBHistoryRecordBean(qrCodeData, new LocationData(8.5417, 47.3769, "gps"));
    }

    /**
     * The message is the enum name, so each row names its own type; returns the key the DAO
     * generated.
     */
    private long insert(ResultUIType type) {
        DBHistoryRecordBean bean = scan(type.name());
        bean.setResultType(type);
        return DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().insert(bean);
    }

    /**
     * Keeps the list's order, so the comparisons below also check the query's sort.
     */
    private static List<Long> ids(List<DBHistoryRecordBean> beans) {
        List<Long> ids = new ArrayList<>();
        for (DBHistoryRecordBean bean : beans) ids.add(bean.get_id());
        return ids;
    }

    @Test
    public void insertsUpdatesByIdAndFindsAScan() {
        DBHistoryRecordBean dbHistoryRecordBean = scan("https://example.test/q/1");
        dbHistoryRecordBean.setCropSync(ScanTransferState.PENDING);
        DBHistoryRecordBeanDao dbHistoryRecordBeanDao = DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao();
        long id = dbHistoryRecordBeanDao.insert(dbHistoryRecordBean);
        // Insert writes the generated key back into the bean, and the update below relies on that
        // key to find the row.
        assertEquals(Long.valueOf(id), dbHistoryRecordBean.get_id());

        VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
        verifiedResultWithResponseCode.setResponseCode(200);
        // The JSON's is_consumed flag is carried into AuthResult, and checkConsumed reads it back
        // as true after the database round trip.
        verifiedResultWithResponseCode.setAuthResult(new Gson().fromJson("{\"uuid\":\"u-7\",\"is_consumed\":true}", AuthResult.class));
        dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);
        dbHistoryRecordBean.setResultType(ResultUIType.GENUINE_A1);
        dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
        DBHelper.updateHistorybean(context, dbHistoryRecordBean);

        // Without detaching, the query could hand back this same in-memory object and pass even if
        // nothing was written.
        dbHistoryRecordBeanDao.detachAll();
        DBHistoryRecordBean found = DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().
                queryBuilder()
                .where(DBHistoryRecordBeanDao.Properties._id.eq(id))
                .unique();
        assertEquals(ResultUIType.GENUINE_A1, found.getResultType());
        assertEquals(ScanTransferState.DONE, found.getCropSync());
        assertEquals(200, found.getVerifiedResultWithResponseCode().getResponseCode());
        assertEquals("u-7", found.getVerifiedResultWithResponseCode().getAuthResult().getUuid());
        assertTrue(found.checkConsumed());
        assertEquals("https://example.test/q/1", found.getLocalResultBean().getQrCodeData().getMessage());
        // Coordinates come back with seven decimals: 47.3769 formats as 47.3769000.
        assertEquals("47.3769000", found.getLocalResultBean().getLocalData().getFormatedLatitude());
        assertEquals("8.5417000", found.getLocalResultBean().getLocalData().getFormatedLongitude());
    }

    @Test
    public void historyTabsSplitByResultTypeNewestFirst() {
        // Keys grow with each insert, so descending key order is newest first.
        long genuine = insert(ResultUIType.GENUINE_A1);
        long regular = insert(ResultUIType.REGULAR_R1);
        long verified = insert(ResultUIType.VERIFIED_Q1);
        long activeSid = insert(ResultUIType.ACTIVE_SID);
        long counterfeit = insert(ResultUIType.SUSPECTEDCOUNTERFEIT_A3);
        long activeVerified = insert(ResultUIType.ACTIVE_CODE_VERIFIED_ONLY);

        // whereOr keeps a row that matches any of the four authenticated types.
        List<DBHistoryRecordBean> genuineTab = DBHelper.getDaoSession(context)
                .getDBHistoryRecordBeanDao()
                .queryBuilder()
                .whereOr(DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.GENUINE_A1),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.VERIFIED_Q1),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.ACTIVE_SID),
                        DBHistoryRecordBeanDao.Properties.ResultType.eq(ResultUIType.ACTIVE_CODE_VERIFIED_ONLY))
                .orderDesc(DBHistoryRecordBeanDao.Properties._id)
                .rx().list().toBlocking().single();
        // All conditions passed to where must hold, so this keeps rows matching none of the four
        // types, the complement of the first tab.
        List<DBHistoryRecordBean> otherTab = DBHelper.getDaoSession(context)
                .getDBHistoryRecordBeanDao()
                .queryBuilder()
                .where(DBHistoryRecordBeanDao.Properties.ResultType.notEq(ResultUIType.GENUINE_A1),
                        DBHistoryRecordBeanDao.Properties.ResultType.notEq(ResultUIType.VERIFIED_Q1),
                        DBHistoryRecordBeanDao.Properties.ResultType.notEq(ResultUIType.ACTIVE_SID),
                        DBHistoryRecordBeanDao.Properties.ResultType.notEq(ResultUIType.ACTIVE_CODE_VERIFIED_ONLY))
                .orderDesc(DBHistoryRecordBeanDao.Properties._id)
                .rx().list().toBlocking().single();

        // Trace: of six rows, the four authenticated ones come back in reverse insertion order,
        // which leaves the counterfeit and regular rows, also newest first.
        assertEquals(Arrays.asList(activeVerified, activeSid, verified, genuine), ids(genuineTab));
        assertEquals(Arrays.asList(counterfeit, regular), ids(otherTab));
    }

    @Test
    public void rxDeleteByKeyRemovesTheRow() {
        long kept = insert(ResultUIType.REGULAR_R1);
        long swiped = insert(ResultUIType.GENUINE_A1);

        // The blocking single waits for the delete to finish before the check reads the table.
        DBHelper.getDaoSession(context)
                .getDBHistoryRecordBeanDao()
                .rx()
                .deleteByKey(swiped)
                .toBlocking().single();

        // Clears cached entities so loadAll reflects the table, where only the row that was not
        // deleted remains.
        DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().detachAll();
        assertEquals(Arrays.asList(kept), ids(DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().loadAll()));
    }

    @Test
    public void sgv4CodeSurvivesTheDbAndMessageJson() {
        DBHistoryRecordBean dbHistoryRecordBean = scan("https://example.test/q/4");
        // Seven values, in the same order as the getters compared below.
        dbHistoryRecordBean.getLocalResultBean().getQrCodeData().setEncodedParams(new Sgv4EncodedParams(4, 3, 30, 12, 2, 5, 1));
        // Inserted through the session's generic insert rather than the DAO; the returned key is
        // checked against the JSON copy at the end.
        Long savedId = DBHelper.getDaoSession(context).insert(dbHistoryRecordBean);
        DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().detachAll();
        DBHistoryRecordBean stored = DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().load(savedId);

        // The adapter is registered for the EncodedParams base type on both the writing and the
        // reading Gson; the cast below only succeeds if the concrete subtype is restored.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter());
        String result_verifyresponse = gsonBuilder.create().toJson(stored);
        Gson gson = new GsonBuilder().registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter()).create();
        DBHistoryRecordBean historyRecord = gson.fromJson(result_verifyresponse, DBHistoryRecordBean.class);

        Sgv4EncodedParams params = (Sgv4EncodedParams) historyRecord.getLocalResultBean().getQrCodeData().getEncodedParams();
        assertEquals(Arrays.asList(4, 3, 30, 12, 2, 5, 1), Arrays.asList(params.getVersion(), params.getCellSizeInPixels(),
                params.getPlaceholderSizeCells(), params.getPhysicalSize(), params.getMinSpacePix(), params.getMarkerSize(), params.getBorderSize()));
        // The key also survives serialization, not just the encoded values.
        assertEquals(savedId, historyRecord.get_id());
    }
}
