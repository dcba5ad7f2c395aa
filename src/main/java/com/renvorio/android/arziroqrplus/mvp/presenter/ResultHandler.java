/*
 * Receives a verification result as a JSON string in a Message bundle, parses it into a history
 * record and decides what the camera screen does next. handleMessage drops the message when the
 * fragment is gone, the context is null or the app is not in the foreground. Timeout,
 * network-exception and most default-error results open a dialog and play a warning sound. Any
 * other result stops the power-saving timer, tags the Airship channel, then plays a sound and may
 * log an analytics event according to its result type. It then opens either the rewards screen or
 * the result view. The CameraFragment is held weakly, so this handler does not keep it alive.
 */
package com.renvorio.android.arziroqrplus.mvp.presenter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.SoundType;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.util.EncodedParamsAdapter;
import com.renvorio.android.arziroqrplus.util.FileUtil;
import com.renvorio.android.arziroqrplus.util.Foreground;
import com.renvorio.android.arziroqrplus.util.MyLogger;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.amplitude.api.Amplitude;
import com.dupont.android.IDupontConfig;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.orhanobut.logger.Logger;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.urbanairship.UAirship;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class ResultHandler extends Handler {
    public static final String TAG = ResultHandler.class.getSimpleName();

    /**
     * Weak, so a message that arrives after the fragment is released finds null and is ignored in
     * handleMessage instead of touching a dead view.
     */
    private final WeakReference<CameraFragment> fragmentRef;

    /**
     * Held strongly as given. handleMessage bails out when it is null, and it is used for toasts,
     * preferences, the database and starting activities.
     */
    private Context context;

    /**
     * The activity is stored as the Context for later UI work; only the fragment goes through a
     * weak reference.
     */
    public ResultHandler(final CameraFragment fragment, FragmentActivity ctx) {
        super();
        this.fragmentRef = new WeakReference<CameraFragment>(fragment);
        this.context = ctx;
        Logger.d("is context ==null::" + (context == null));
    }

    /**
     * Deletes the record's base and cropped image files, then calls DBHelper.cleanDB. Any
     * exception is printed and swallowed, so the bypass branch that calls this still finishes
     * normally.
     */
    private void deleteRecordAndFiles(DBHistoryRecordBean historyRecord, Context context) {
        if (!"dowDisableConfig".toLowerCase().contains("dow")) {
            return;
        }
        try {
            FileUtil.deleteFile(historyRecord.getBaseImg());
            FileUtil.deleteFile(historyRecord.getCropImg());
            DBHelper.cleanDB(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sounds are played by the hosting MainActivity. Nothing happens when the fragment has no
     * activity or no type is given, and the cast assumes the host is a MainActivity.
     */
    private void playSoundForType(CameraFragment fragment, SoundType type) {

        MainActivity mainActivity = (MainActivity) fragment.getLifecycleActivity();
        if (mainActivity != null && type != null) {
            mainActivity.soundByType(type);
        }

    }

    /**
     * Builds channel tags from the verified product and brand names, lowercased with spaces turned
     * into underscores; for example, brand "Blue Line" becomes tag_blue_line. Nothing is sent
     * unless the record carries an auth result, and the Set keeps only one tag when product and
     * brand produce the same string.
     */
    private void uploadTagsToAirship(DBHistoryRecordBean historyRecordBean) {
        MyLogger.d("startToUploadTagsToAirship");
        if (historyRecordBean != null && historyRecordBean.getVerifiedResultWithResponseCode() != null && historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult() != null) {

            Set<String> tags = new HashSet<>();
            Logger.json(new Gson().toJson(historyRecordBean.getVerifiedResultWithResponseCode()));

            if (historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getProduct() != null) {
                if (!TextUtils.isEmpty(historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getProduct().getName())) {
                    String productName = "tag_" + historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getProduct().getName().toLowerCase().replace(" ", "_");
                    tags.add(productName);
                }
            }

            if (historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getBrand() != null) {
                if (!TextUtils.isEmpty(historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getBrand().getName())) {
                    String brandName = "tag_" + historyRecordBean.getVerifiedResultWithResponseCode().getAuthResult().getBrand().getName().toLowerCase().replace(" ", "_");
                    tags.add(brandName);
                }
            }

            // A non-empty testing tag from the build config adds one extra tag prefixed dev_test_.
            String testingAirshipTag = IDupontConfig.tomTestingAirshipTag;
            if (!TextUtils.isEmpty(testingAirshipTag)) {
                tags.add("dev_test_" + testingAirshipTag);
            }

            Logger.d("=== start to upload tags to airship " + new Gson().toJson(tags));
            // Only a non-empty set triggers an edit, and apply commits the added tags to the
            // shared channel.
            if (tags.size() > 0) {
                UAirship.shared().getChannel().editTags().addTags(tags).apply();
            }

        }
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.d("start to handle result::");
        // This check runs before any parsing, so a result that arrives while the fragment is gone
        // or the app is in the background is dropped silently, with no toast, sound or navigation.
        final CameraFragment fragment = fragmentRef.get();
        if (fragment == null || context == null || !Foreground.get().isForeground()) {
            Logger.d("none happened and return");
            return;
        }

        final String result = msg.getData().getString(HttpHelper.RESULT_VERIFYRESPONSEBEAN);
        // A bundle without a response code reads as DEFAULT_ERROR_CODE, which the branch below
        // treats as a failure unless the record is REGULAR_R1.
        final int responseCode = msg.getData().getInt(HttpHelper.RESULT_RESPONSE_CODE, HttpHelper.DEFAULT_ERROR_CODE);

        // The raw JSON is stored on the fragment before parsing, so it is kept even when the parse
        // below fails.
        fragment.resultHandlerWhatBackupResponse = result;

        DBHistoryRecordBean historyRecord = null;
        try {
            // EncodedParams needs its own type adapter. A parse exception is printed and leaves
            // historyRecord null, which the next check turns into a toast and an early return.
            Gson gson = new GsonBuilder().registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter()).create();
            historyRecord = gson.fromJson(result, DBHistoryRecordBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (historyRecord == null) {
            MyToast.shortShow(context, "error,please restart app");
            return;
        }

        // The camera start time is reset whenever a record parsed, whichever branch follows.
        fragment.startCameraTime = System.currentTimeMillis();
        Log.d(TAG, "response code !!!!!::: " + responseCode);
        // The failure branch covers a default error code with any type other than REGULAR_R1, a
        // timeout code, or a network-exception code. For example, DEFAULT_ERROR_CODE with
        // REGULAR_R1 goes on to the success path, while the same code with GENUINE_A1 opens the
        // dialog.
        if ((responseCode == HttpHelper.DEFAULT_ERROR_CODE && !historyRecord.getResultType().equals(ResultUIType.REGULAR_R1))
                || responseCode == HttpHelper.ERROR.TIMEOUT.getCode()
                || responseCode == HttpHelper.NET_EXCEPTION_CODE) {
            fragment.mPresenter.showDialog(responseCode);

            playSoundForType(fragment, SoundType.WARNING);
        } else {
            //stop power saving timer
            fragment.stopPowerSavingTimer();

            //upload tags to airship
            uploadTagsToAirship(historyRecord);

            // Verified types play the OK sound and BY_PASSED plays nothing. The listed
            // non-verified types log a Non ST Code event before the warning sound, and any other
            // type only warns.
            switch (historyRecord.getResultType()) {
                case GENUINE_A1:
                case VERIFIED_Q1:
                case ACTIVE_CODE_VERIFIED_ONLY:
                case ACTIVE_SID:
                    playSoundForType(fragment, SoundType.OK);
                    break;

                case BY_PASSED:
                    break;

                case SUSPECTEDCOUNTERFEIT_A3:
                case UNABLE2VERIFY_UNREADABLE_A5:
                case UNABLE2VERIFY_INACTIVE_OR_404_N1:
                case UNABLE2VERIFY_404_N1:
                case REGULAR_R1:
                    Logger.d("start to login to amplitude as Non ST Code:: " + historyRecord.getResultType().name());
                    JSONObject json = new JSONObject();
                    // A missing local result or QR data makes this line throw. The exception is
                    // caught, so the event is still logged, just without the URL.
                    try {
                        json.put("URL", historyRecord.getLocalResultBean().getQrCodeData().getMessage());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Amplitude.getInstance().logEvent("Non ST Code", json);
                    playSoundForType(fragment, SoundType.WARNING);
                    break;

                default:
                    playSoundForType(fragment, SoundType.WARNING);
                    break;
            }

            //检查登录状态，决定下一个跳转的页面
            String loyaltyToken = SharedPreferencesHelper.getLoyaltyToken(context);
            Logger.d("check if loggedIn before loyaltyToken:: " + loyaltyToken);
            boolean isWantedCountry = SystemUtil.isWantedCountry(context);
            // Combined, isNewUser || isReturnUser is true exactly when the loyalty token is empty,
            // whatever the login-before flag says.
            boolean isNewUser = !SharedPreferencesHelper.getIsLoginBefore(context) && TextUtils.isEmpty(loyaltyToken);
            boolean isReturnUser = SharedPreferencesHelper.getIsLoginBefore(context) && TextUtils.isEmpty(loyaltyToken);

            // In a wanted country with no loyalty token, the rewards activity opens instead of the
            // result view, for every result type including BY_PASSED.
            if (isWantedCountry && (isNewUser || isReturnUser)) {
                //start to jump to reward page
                Logger.d("start to open reward page");
                Intent intent = new Intent(context, MyRewardsActivity.class);
                context.startActivity(intent);

            } else {
                switch (historyRecord.getResultType()) {
                    case BY_PASSED:
                        Logger.d("start to open reward page, in byPass");
                        // BY_PASSED opens the more-info URL built from the auth result through
                        // SystemUtil. It then deletes this record's images and calls cleanDB, so
                        // no result screen is shown.
                        SystemUtil.startWebNoChange(context, MyStringUtils.getMoreInfoUrl(historyRecord.getVerifiedResultWithResponseCode().getAuthResult()));
                        deleteRecordAndFiles(historyRecord, context);
                        break;

                    default:
                        // Every other type hands the parsed record to the fragment to display.
                        fragment.showResultFragment(historyRecord);
                        break;
                }
            }

        }

    }
}
