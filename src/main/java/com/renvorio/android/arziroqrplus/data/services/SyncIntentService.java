/*
 * Works in two layers. The service entry checks the connection and loads every history row whose
 * crop or base image is still PENDING. A new Sync object for each intent then sends the requests
 * for those rows. For each row, Sync either resends the scan or uploads the base image, and a
 * successful resend leads straight into the base-image upload once the answer has given the row a
 * uuid. Every answer goes through one synchronized counter, so the broadcast is decided in one
 * place, whatever order the answers arrive in.
 */
package com.renvorio.android.arziroqrplus.data.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.renvorio.android.arziroqrplus.mvp.models.ResultUITypeTransHelper;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.network.MyCallback;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBeanDao;
import com.renvorio.android.arziroqrplus.util.FileUtil;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.auth.QrImageResult;
import com.melletra.mobile.android_sdk.def.CodeState;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Started by the camera screen's repeating alarm. Sends again the scans still PENDING (as they were
 * first sent: verify, insufficient quality or unsupported phone), uploads the base images of
 * verified scans, marks them DONE and deletes their files. Once every answer is in, and any row
 * changed, it broadcasts com.st.android.sync.done.
 */
public class SyncIntentService extends IntentService {
    public static final String ACTION_SYNC_DONE = "com.st.android.sync.done";
    private static final String TAG = SyncIntentService.class.getSimpleName();

    public SyncIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        // Without a connection nothing is queried, and the rows stay PENDING for the next alarm.
        if (!HttpHelper.isNetWorkOk(context)) {
            return;
        }
        // A row matches if either image is PENDING, so a row with only its base image pending
        // comes back on every run until that upload succeeds.
        List<DBHistoryRecordBean> pending = DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().queryBuilder()
                .whereOr(DBHistoryRecordBeanDao.Properties.CropSync.eq(ScanTransferState.PENDING),
                        DBHistoryRecordBeanDao.Properties.BaseSync.eq(ScanTransferState.PENDING))
                .list();
        // A new Sync for each intent starts the counter and the changed flag fresh.
        new Sync(context).run(pending);
    }

    /**
     * The answers come back on the main thread; outstanding counts the requests not answered yet
     * (plus one while requests are still being sent).
     */
    private static class Sync {
        private final Context context;
        /**
         * Starts at one as a guard that run itself holds: answers arriving while run is still
         * looping cannot bring the count to zero and broadcast early.
         */
        private int outstanding = 1;
        /**
         * Once any answer has changed a row, this stays true for the rest of the run.
         */
        private boolean changed;

        Sync(Context context) {
            this.context = context;
        }

        void run(List<DBHistoryRecordBean> records) {
            for (DBHistoryRecordBean record : records) {
                // A pending crop takes priority; a row with only its base image pending goes
                // straight to the upload, which checks the uuid itself.
                if (record.getCropSync() == ScanTransferState.PENDING) {
                    resend(record);
                } else {
                    uploadBaseImage(record);
                }
            }
            // Releases the guard. For example, if two requests were sent and both answered during
            // the loop, outstanding is 1 here and this call takes it to 0; with no requests sent
            // it also reaches 0.
            done(false);
        }

        private synchronized void sent() {
            outstanding++;
        }

        /**
         * The count only reaches zero once every sent() has a matching done(), so every request
         * path must end in one.
         */
        private synchronized void done(boolean rowChanged) {
            changed |= rowChanged;
            // Reaching zero with nothing changed sends no broadcast. For example, three requests
            // plus the guard give 4; answers done(false), done(true), done(false) and run's
            // done(false) bring it to 0 with changed true, so it broadcasts.
            if (--outstanding == 0 && changed) {
                context.sendBroadcast(new Intent(ACTION_SYNC_DONE));
            }
        }

        /**
         * A row whose image file is gone is dropped, as HttpHelper does (it would send nothing).
         */
        private static boolean isDropped(String imagePath) {
            // An empty path is not dropped: it means no image exists, which resend sends as an
            // unsupported-phone request.
            return !TextUtils.isEmpty(imagePath) && !new File(imagePath).exists();
        }

        private void resend(final DBHistoryRecordBean record) {
            MyCallback<AuthResult> callback = new MyCallback<AuthResult>() {
                @Override
                public void onMyErrorResponse(int httpCode, String title, String errors) {
                    // Only a 404 is final; other failures stay PENDING for the next run.
                    if (httpCode == 404) {
                        // A 404 closes the row as an unknown code with an empty AuthResult, which
                        // carries no reason, so the unable-to-verify view falls back to its
                        // result-type text.
                        VerifiedResultWithResponseCode verified = new VerifiedResultWithResponseCode();
                        verified.setResponseCode(httpCode);
                        verified.setAuthResult(new AuthResult());
                        record.setVerifiedResultWithResponseCode(verified);
                        record.setResultType(ResultUITypeTransHelper.checkByResponseCode(httpCode));
                        record.setWifiStatus(WifiStatusType.ONLINE);
                        record.setCropSync(ScanTransferState.DONE);
                        FileUtil.deleteFile(record.getCropImg());
                        // The base image is marked DONE without an upload, because the code is
                        // final.
                        record.setBaseSync(ScanTransferState.DONE);
                        FileUtil.deleteFile(record.getBaseImg());
                        DBHelper.updateHistorybean(context, record);
                    }
                    // Any failure other than a 404 counts as answered but leaves the row
                    // unchanged.
                    done(httpCode == 404);
                }

                @Override
                public void onMySuccess(Call<AuthResult> call, Response<AuthResult> response) {
                    VerifiedResultWithResponseCode verified = new VerifiedResultWithResponseCode();
                    verified.setResponseCode(response.code());
                    verified.setAuthResult(response.body());
                    record.setVerifiedResultWithResponseCode(verified);
                    // getResultUIType reads the verified result stored just above, so that set
                    // must come first.
                    record.setResultType(ResultUITypeTransHelper.getResultUIType(context, record));
                    // Without a body no uuid is stored, and uploadBaseImage then returns at once.
                    if (response.body() != null) {
                        record.setUuid(response.body().getUuid());
                    }
                    record.setWifiStatus(WifiStatusType.ONLINE);
                    record.setCropSync(ScanTransferState.DONE);
                    FileUtil.deleteFile(record.getCropImg());
                    DBHelper.updateHistorybean(context, record);
                    // Runs before done(true) so that its sent() raises the count first; in the
                    // other order the count could reach zero and broadcast while the upload is
                    // still out.
                    uploadBaseImage(record);
                    done(true);
                }
            };
            // Checked before sent(), so a deleted row adds nothing to the count.
            if (isDropped(record.getCropImg())) {
                // Deleting the row does not set changed, so it alone triggers no broadcast.
                DBHelper.delRecord(context, record);
                return;
            }
            sent();
            // The request type follows the first send: no crop image means an unsupported phone,
            // an OK code state means a verify, and anything else a low-quality report.
            if (TextUtils.isEmpty(record.getCropImg())) {
                HttpHelper.sendUnsupportedRequest(context, record, () -> done(false), callback);
            } else if (record.getLocalResultBean().getQrCodeData().getState() == CodeState.OK) {
                HttpHelper.verifyConsumer(context, null, record, () -> done(false), callback);
            } else {
                HttpHelper.sendInsufficientQualityCode(TAG, context, null, record, () -> done(false), callback);
            }
        }

        private void uploadBaseImage(final DBHistoryRecordBean record) {
            // Without the uuid from a verify answer nothing is sent and the count is not touched.
            if (record.getBaseSync() != ScanTransferState.PENDING || TextUtils.isEmpty(record.getUuid())) {
                return;
            }
            MyCallback<QrImageResult> callback = new MyCallback<QrImageResult>() {
                @Override
                public void onMyErrorResponse(int httpCode, String title, String errors) {
                    // A failure leaves BaseSync PENDING, so the next run tries again.
                    done(false);
                }

                @Override
                public void onMySuccess(Call<QrImageResult> call, Response<QrImageResult> response) {
                    record.setBaseSync(ScanTransferState.DONE);
                    FileUtil.deleteFile(record.getBaseImg());
                    DBHelper.updateHistorybean(context, record);
                    done(true);
                }
            };
            // A missing base image deletes the whole row, even when its crop result is already
            // stored.
            if (isDropped(record.getBaseImg())) {
                DBHelper.delRecord(context, record);
                return;
            }
            sent();
            HttpHelper.syncQr(context, record, () -> done(false), callback);
        }
    }
}
