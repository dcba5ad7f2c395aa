/*
 * Drives the camera screen's reaction to the scanning SDK: live code states become hint bubbles,
 * and finished or blocked scans become history records that are stored locally and then sent to
 * the server. Most paths run an RxJava chain that moves between the io scheduler (bitmaps, image
 * files, database) and the main thread (fragment updates). Upload answers come back through a
 * MyCallback. It stamps the response onto the record, posts a Message with the record as JSON plus
 * the response code to the fragment's resultHandler, and then updates the database row. The
 * fragment, its context and the one stored dialog are the shared state, so any method that touches
 * the fragment needs the fragment constructor.
 */
package com.renvorio.android.arziroqrplus.mvp.presenter;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.data.services.SyncIntentService;
import com.renvorio.android.arziroqrplus.mvp.models.EventType;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.ReadingResult;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUITypeTransHelper;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.network.HttpHelper;
import com.renvorio.android.arziroqrplus.network.MyCallback;
import com.renvorio.android.arziroqrplus.network.NetworkLimitedCallbackListener;
import com.renvorio.android.arziroqrplus.network.VerifiedResultWithResponseCode;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBeanDao;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragmentContract;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.util.EncodedParamsAdapter;
import com.renvorio.android.arziroqrplus.util.FileUtil;
import com.renvorio.android.arziroqrplus.util.ImageUtil;
import com.renvorio.android.arziroqrplus.util.MyLogger;
import com.renvorio.android.arziroqrplus.util.STUtil;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melletra.mobile.android_api.model.auth.AuthResult;
import com.melletra.mobile.android_api.model.common.PreCheckResult;
import com.melletra.mobile.android_sdk.controllers.DoublePingFlowController;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_ui.ScanStage;

import java.io.File;
import java.util.Calendar;

import retrofit2.Call;
import retrofit2.Response;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

public class CameraFragmentPresenter implements CameraFragmentContract.Presenter {
    /**
     * Log tag for the log calls here; it is also passed as the first argument of
     * HttpHelper.sendInsufficientQualityCode.
     */
    private String tag = CameraFragmentPresenter.class.getSimpleName();


    /**
     * Receives the UI updates and supplies the two handlers, location data and a context. It stays
     * null when the Context constructor is used, so such an instance can only run methods that
     * never read it, such as syncAlarmAction and processOnParamsNeeded.
     */
    private CameraFragment fragment;
    /**
     * Holds only the low-quality warning from authSupportOnBlocked so dismissDialog can close it;
     * the other dialogs built here are not kept.
     */
    private MaterialDialog dialog;


    /**
     * Context for resources, dialogs, toasts, database sessions and HTTP calls; with the fragment
     * constructor it is the fragment's activity.
     */
    private Context context;

    /**
     * Leaves fragment null; see the note on that field.
     */
    public CameraFragmentPresenter(Context context) {
        this.context = context;
    }

    public CameraFragmentPresenter(CameraFragment fragment) {
        this.fragment = fragment;

        // Read once here, so the context is whatever the fragment returns at construction time and
        // is not refreshed later.
        this.context = fragment.getLifecycleActivity();
    }


    /**
     * Nothing is registered here and no subscription is kept, so unSubscribe does not cancel the
     * Rx chains started by this presenter.
     */
    @Override
    public void subscribe() {

    }

    @Override
    public void unSubscribe() {

    }

    /**
     * Picks the hint for a live scan frame from its CodeState. For example, TOO_SMALL shows
     * move_closer on the plain circle, and BLURRY is the one state shown on the green circle.
     * NOT_PROPRIETARY and NO_AUTH hide the bubble, and any other state leaves it unchanged. A null
     * frame returns before anything is touched.
     */
    public void authShowScanningInProgressMsg(QRCodeData qrCodeData) {
        if (qrCodeData == null) {
            return;
        }

        // Reset before the switch, so every non-null frame counts as activity, including states
        // that change nothing on screen.
        fragment.resetPowerSavingTimer();

        switch (qrCodeData.getState()) {
            case UNREADABLE:
                fragment.msgStartJump(R.string.scanning_msg_stage0, R.drawable.circle_background);
                break;
            case OK:
                fragment.msgStartJump(R.string.analyzing, R.drawable.circle_background);
                break;
            case TOO_SMALL:
                fragment.msgStartJump(R.string.move_closer, R.drawable.circle_background);
                break;
            case BLURRY:
                fragment.msgStartJump(R.string.close_enough, R.drawable.circle_background_green);
                break;
            case GLARE:
                fragment.msgStartJump(R.string.scanning_msg_stage3_glare, R.drawable.circle_background);
                break;
            case FP_NOT_IN_FRAME:
                fragment.msgStartJump(R.string.fp_no_in_frame, R.drawable.circle_background);
                break;
            case NOT_PROPRIETARY:
            case NO_AUTH:
                fragment.hideInstructionBubble();
                break;
            default:
                break;
        }
    }

    /**
     * Handles a finished scan: shows the result area, renders the crop bitmap, builds a history
     * record with the current location and routes it by state. OK goes to verifyConsumerScan,
     * BLURRY to saveBlurryScan, NOT_PROPRIETARY to authNotProprietary and NO_AUTH to
     * sendNonAuthCode. Any other state stops once the image is shown.
     */
    public void authSupportOnComplete(final QRCodeData qrCodeData) {

        Log.i(tag, "authSupportOnComplete get message: " + System.currentTimeMillis());


        fragment.resultContainerShowing();
        fragment.scanningThumbScale();

        // Each observeOn moves the following stage to another thread: fragment calls run on the
        // main thread, while bitmap creation and record building run on io.
        Observable.just(qrCodeData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1() {
                    public QRCodeData showResultContainer(QRCodeData qrCodeData) {
                        fragment.resultContainerShowing();

                        return qrCodeData;
                    }

                    @Override
                    public Object call(Object o) {
                        // The raw Func1 passes the same QRCodeData through unchanged; its only job
                        // is showing the result container on the main thread.
                        QRCodeData maxData = (QRCodeData) o;

                        showResultContainer(maxData);
                        //next thread create the bitmap
                        return maxData;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<QRCodeData, Bitmap>() {
                    @Override
                    public Bitmap call(QRCodeData qrCodeData) {
                        Bitmap barCode = null;
                        // NOT_PROPRIETARY and NO_AUTH results get no bitmap, so null flows to the
                        // next stage for them.
                        if (qrCodeData.getState() != CodeState.NOT_PROPRIETARY
                                && qrCodeData.getState() != CodeState.NO_AUTH) {
                            barCode = qrCodeData.getCropImage().CreateBitmap();
                        }
                        return barCode;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Bitmap, QRCodeData>() {
                    @Override
                    public QRCodeData call(Bitmap barCode) {
                        // Reads the state from the captured qrCodeData rather than from the stream
                        // value. A null bitmap or one of the two skipped states hides the image.
                        if (barCode != null &&
                                qrCodeData.getState() != CodeState.NOT_PROPRIETARY
                                && qrCodeData.getState() != CodeState.NO_AUTH) {

                            fragment.resultImgSet(barCode);

                        } else {
                            //make the img invisible
                            fragment.resultImgSet(null);
                        }
                        return qrCodeData;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<QRCodeData, DBHistoryRecordBean>() {
                    @Override
                    public DBHistoryRecordBean call(QRCodeData qrCodeData) {
                        // Runs on io, so fragment.locationGetData is called off the main thread;
                        // the record wraps the scan data together with that location.
                        return new DBHistoryRecordBean(qrCodeData, fragment.locationGetData());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DBHistoryRecordBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // An exception in any earlier stage ends the chain here with a generic
                        // toast, and no saving or upload happens.
                        e.printStackTrace();
                        MyToast.shortShow(context, "Error");
                    }

                    @Override
                    public void onNext(final DBHistoryRecordBean dbHistoryRecordBean) {
                        // States without a case here, such as UNREADABLE, produce a record that is
                        // neither stored nor sent.
                        switch (qrCodeData.getState()) {
                            case OK:
                                verifyConsumerScan(dbHistoryRecordBean);
                                break;
                            case BLURRY:
                                saveBlurryScan(dbHistoryRecordBean);
                                break;

                            case NOT_PROPRIETARY:
                                authNotProprietary(qrCodeData);
                                break;
                            case NO_AUTH:
                                sendNonAuthCode(qrCodeData);
                                break;
                        }
                    }
                });
    }

    /**
     * Handles a scan the SDK stopped early. TOO_BLURRY and TIMEOUT_STRUGGLING move the UI to stage
     * 4 and keep the images for saveBlurryScan through sendBlockedResultWithImg.
     * TIMEOUT_LOW_QUALITY and TIMEOUT_LOW_ACTIVITY drop the images and ask the user to scan again.
     * Any other event is only logged.
     */
    public void authSupportOnBlocked(final QRCodeData qrCodeData, final CaptureQualityEvent event) {

        //first choice is try to show the stage 4
        switch (event) {
            case TOO_BLURRY:
            case TIMEOUT_STRUGGLING:
                MyLogger.d("it's in TOO_BLURRY TIMEOUT_STRUGGLING");

                // Stage 4 and the result area are set before sendBlockedResultWithImg starts, so
                // the blocked scan is displayed the way a finished one is.
                fragment.setCurrentStage(ScanStage.STAGE4);
                fragment.resultContainerShowing();
                fragment.scanningThumbScale();
                sendBlockedResultWithImg(qrCodeData, event);
                break;
            case TIMEOUT_LOW_QUALITY:
            case TIMEOUT_LOW_ACTIVITY:

                // Nothing in this branch stores or uploads the images, so the scan data stops
                // referring to them.
                qrCodeData.setCropImage(null);
                qrCodeData.setBaseImage(null);

                // Not cancelable, so the OK button, which calls scanAgain, is the way out; the
                // dialog is kept in the field for dismissDialog.
                dialog = MyMaterialDialogBuilderFactory.get(context)
                        .cancelable(false)
                        .title(R.string.string_warning)
                        .content(R.string.stage3_msg)
                        .positiveText(R.string.string_ok)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                fragment.scanAgain();
                            }
                        })
                        .show();
                break;
            default:
                MyLogger.e(tag, "no this type:" + event);
        }
    }


    /**
     * Handles a finished scan when authentication is not supported. UNREADABLE shows a warning; OK
     * is sent straight to the server through sendDataToServer without image files; NOT_PROPRIETARY
     * is stored locally through authNotProprietary. Any other state only scales the thumbnail.
     */
    public void authUnsupportedOnComplete(@NonNull final QRCodeData qrCodeData) {

        MyLogger.d(tag, "authUnsupportedOnComplete");

        fragment.scanningThumbScale();

        switch (qrCodeData.getState()) {
            case UNREADABLE:
                Log.i(tag, "unsupport UNREADABLE");


                // This dialog is not stored in the dialog field, so dismissDialog cannot close it.
                MyMaterialDialogBuilderFactory.get(context)
                        .title(R.string.string_warning)
                        .content("Can not read this QR code")
                        .negativeText(R.string.string_ok)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {
                                // Calls the fragment's onResume directly to carry on after the
                                // warning.
                                fragment.onResume();
                            }
                        })
                        .show();
                break;
            case OK:
                Log.i(tag, "unsupport OK");
                //send this to server directly
                sendDataToServer(qrCodeData);

                break;

            case NOT_PROPRIETARY:
                Log.i(tag, "unsupport NOT_PROPRIETARY");
                authNotProprietary(qrCodeData);

                break;
        }
    }

    /**
     * Closes only the dialog kept by authSupportOnBlocked and does nothing before one exists. The
     * field is not cleared, so later calls dismiss that same dialog again.
     */
    public void dismissDialog() {
        if (dialog != null) dialog.dismiss();
    }

    //request to check the code can be use double ping
    public void processOnParamsNeeded(final MatcherResult matchResult, final DoublePingFlowController controller) {
        // Asks the server for pre-check data keyed by matchResult.getInput(). Only a successful
        // response with a body reaches the controller. A limited network, an error response or an
        // empty body is ignored, and the controller then gets no code params from here.
        HttpHelper.sendGetPreCheckInfoRequest(context, matchResult.getInput(), new NetworkLimitedCallbackListener() {
            @Override
            public void onLimited() {

            }
        }, new MyCallback<PreCheckResult>() {

            @Override
            public void onMyErrorResponse(int errCode, String title, String msg) {

            }

            @Override
            public void onMySuccess(Call<PreCheckResult> call, Response<PreCheckResult> response) {
                PreCheckResult preCheckResult = response.body();

                if (null != preCheckResult) {
                    // Passes the same input string used for the request, together with the blur
                    // threshold adjustment and the activation and training statuses from the
                    // response.
                    controller.setCodeParams(
                            matchResult.getInput(),
                            preCheckResult.getBlurThresholdAdjustment(),
                            preCheckResult.getActivationStatus(),
                            preCheckResult.getTrainingStatus()
                    );
                    MyLogger.d("doublePping", new Gson().toJson(preCheckResult));
                }
            }
        });
    }

    /**
     * Repeats the pipeline of authSupportOnComplete for a blocked scan, but routes the record by
     * the CaptureQualityEvent instead of the code state. TOO_BLURRY and TIMEOUT_STRUGGLING are
     * saved and uploaded as blurry scans; any other event is logged without saving.
     */
    public void sendBlockedResultWithImg(final QRCodeData qrCodeData, final CaptureQualityEvent event) {

        Observable.just(qrCodeData)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1() {
                    public QRCodeData showResultContainer(QRCodeData qrCodeData) {
                        fragment.resultContainerShowing();

                        return qrCodeData;
                    }

                    @Override
                    public Object call(Object o) {
                        QRCodeData maxData = (QRCodeData) o;

                        showResultContainer(maxData);
                        //next thread create the bitmap
                        return maxData;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<QRCodeData, Bitmap>() {
                    @Override
                    public Bitmap call(QRCodeData qrCodeData) {
                        Bitmap barCode = null;
                        // As in authSupportOnComplete, only NOT_PROPRIETARY and NO_AUTH skip
                        // bitmap creation and yield null.
                        if (qrCodeData.getState() != CodeState.NOT_PROPRIETARY
                                && qrCodeData.getState() != CodeState.NO_AUTH) {
                            barCode = qrCodeData.getCropImage().CreateBitmap();
                        }
                        return barCode;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .map(new Func1<Bitmap, QRCodeData>() {
                    @Override
                    public QRCodeData call(Bitmap barCode) {
                        if (barCode != null &&
                                qrCodeData.getState() != CodeState.NOT_PROPRIETARY
                                && qrCodeData.getState() != CodeState.NO_AUTH) {

                            fragment.resultImgSet(barCode);
                        } else {
                            //make the img invisible
                            fragment.resultImgSet(null);
                        }
                        return qrCodeData;
                    }
                })
                .observeOn(Schedulers.io())
                .map(new Func1<QRCodeData, DBHistoryRecordBean>() {
                    @Override
                    public DBHistoryRecordBean call(QRCodeData qrCodeData) {
                        // Built on io with the current location, as in authSupportOnComplete.
                        return new DBHistoryRecordBean(qrCodeData, fragment.locationGetData());
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DBHistoryRecordBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.shortShow(context, "Error");
                    }

                    @Override
                    public void onNext(final DBHistoryRecordBean dbHistoryRecordBean) {
                        // Within this class, authSupportOnBlocked calls this method only for
                        // TOO_BLURRY and TIMEOUT_STRUGGLING.
                        switch (event) {
                            case TOO_BLURRY:
                            case TIMEOUT_STRUGGLING:
                                saveBlurryScan(dbHistoryRecordBean);
                                break;
                            default:
                                MyLogger.e(tag, "not matched type:" + event.name());
                        }
                    }
                });

    }


    /**
     * Shows a non-cancelable network problem dialog: the negative button starts a new scan, and
     * the positive button opens the system wireless settings.
     */
    public void showDialog(int errCode) {
        MyMaterialDialogBuilderFactory.get(context)
                .cancelable(false)
                .title(R.string.network_issue_title)
                .content(R.string.network_issue_msg)
                .negativeText(R.string.try_again)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //try again
                        fragment.scanAgain();
                    }
                })
                .positiveText(R.string.network_issue_right_button)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The fragment may have no activity by the time the button is pressed;
                        // then the settings screen is skipped and only an error is logged.
                        if (fragment.getLifecycleActivity() != null) {
                            SystemUtil.openSystemSettings(fragment.getLifecycleActivity(), Settings.ACTION_WIRELESS_SETTINGS);
                        } else {
                            MyLogger.e(tag, "activity is null");
                        }

                    }
                })
                .show();
    }

    /**
     * Starts or stops the repeating alarm that launches SyncIntentService. Both branches build the
     * PendingIntent from the same service intent and request code 0, so on a given Android version
     * the cancel branch matches the alarm the enable branch set.
     */
    public void syncAlarmAction(boolean isEnable) {
        Intent intent = new Intent(context, SyncIntentService.class);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, and apps targeting Android 12 or later must give
        // every PendingIntent a mutability flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getService(context, 0, intent, 0);
        }

        // If either is null the method does nothing, neither scheduling nor cancelling.
        if (null != alarmMgr && pendingIntent != null) {
            if (isEnable) {
                // The first trigger time is now, so the service starts right away and then
                // repeats; RTC_WAKEUP wakes the device for each run.
                Calendar calendar = Calendar.getInstance();

                // setRepeating() lets you specify a precise custom interval--in this case,
                // 120 seconds
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                        1000 * 60 * 2, pendingIntent);
            } else {
                alarmMgr.cancel(pendingIntent);
            }
        }
    }


    /**
     * Stores a low-quality scan and uploads it. On io it writes crop<timestamp>.jpg at quality 100
     * and base<timestamp>.jpg at quality 85 into the image folder, marks both PENDING, drops the
     * in-memory images and inserts the record. Back on the main thread it announces the upload and
     * sends the crop through sendInsufficientQualityCode. For timestamp 1234 the files are
     * crop1234.jpg and base1234.jpg.
     */
    private void saveBlurryScan(DBHistoryRecordBean dbHistoryRecordBean) {

        //try to save this blurry result in local
        final String timestamp = Long.toString(System.currentTimeMillis());

        Observable.just(timestamp)
                .observeOn(Schedulers.io())
                .map(new Func1<String, File>() {
                    @Override
                    public File call(String s) {
                        // Stores the same millisecond value that names both files, so the record
                        // and its files share one key.
                        dbHistoryRecordBean.setImgTimeStamp("" + timestamp);


                        File crop = ImageUtil.saveImageAndGetFileObject(new File(ImageUtil.getImgSavedPath(context)).getAbsolutePath(),
                                "crop" + timestamp + ".jpg",
                                dbHistoryRecordBean.getLocalResultBean().getQrCodeData().getCropImage(),
                                100,
                                fragment.getContext());

                        // This crop path is the file deleted after a successful upload; the same
                        // File is also handed to the next stage as the upload payload.
                        dbHistoryRecordBean.setCropImg(crop.getAbsolutePath());
                        dbHistoryRecordBean.setCropSync(ScanTransferState.PENDING);


                        String base = ImageUtil.saveImageAndGetAbsolutePath(
                                new File(ImageUtil.getImgSavedPath(context)).toString(),
                                "base" + timestamp + ".jpg",
                                dbHistoryRecordBean.getLocalResultBean().getQrCodeData().getBaseImage(),
                                85,
                                fragment.getContext());

                        dbHistoryRecordBean.setBaseImg(base);
                        dbHistoryRecordBean.setBaseSync(ScanTransferState.PENDING);

                        // The images must stay set until both saves above have read them. They are
                        // cleared before the Gson log and the insert, so neither the JSON nor the
                        // database row carries image data.
                        dbHistoryRecordBean.getLocalResultBean().getQrCodeData().setBaseImage(null);
                        dbHistoryRecordBean.getLocalResultBean().getQrCodeData().setCropImage(null);


                        MyLogger.d(tag, "saved files in authSendInsufficientQualityCode: crop: " + crop);
                        MyLogger.d(tag, "saved files in authSendInsufficientQualityCode: base: " + base);

                        String str = new Gson().toJson(dbHistoryRecordBean);
                        MyLogger.d(tag, "saved files in authSendInsufficientQualityCode: all: " + str);


                        // The insert returns the new row id; setting it on the record lets
                        // DBHelper.updateHistorybean later rewrite this same row.
                        Long savedId = DBHelper.getDaoSession(context).insert(dbHistoryRecordBean);

                        dbHistoryRecordBean.set_id(savedId);

                        return crop;
                    }
                }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<File>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.shortShow(context, "Error");
                    }

                    @Override
                    public void onNext(File crop) {

                        // Tells the fragment an upload is starting before the request is made.
                        fragment.eventHandler.sendEmptyMessage(EventType.SENDING_DATA_TO_SERVER.getType());

                        // When HttpHelper reports a limited network, the user gets the network
                        // dialog. The record inserted above keeps its PENDING states unless a
                        // callback below changes them.
                        HttpHelper.sendInsufficientQualityCode(tag, context, crop, dbHistoryRecordBean, new NetworkLimitedCallbackListener() {
                            @Override
                            public void onLimited() {
                                showNetworkUnavailableDialog();
                            }
                        }, new MyCallback<AuthResult>() {

                            // Shared end step of both callbacks. It sets the wifi status from the
                            // code, snapshots the record as JSON, posts it with the code to
                            // resultHandler, and only then writes the record to the database.
                            private void sendResultToUi(int errCode) {
                                // -98 marks a request that could not reach the server
                                if (errCode == HttpHelper.NET_EXCEPTION_CODE) {
                                    dbHistoryRecordBean.setWifiStatus(WifiStatusType.OFFLINE);
                                } else {
                                    dbHistoryRecordBean.setWifiStatus(WifiStatusType.ONLINE);
                                }


                                Message message = new Message();
                                Bundle b = new Bundle();

                                GsonBuilder gsonBuilder = new GsonBuilder();
                                gsonBuilder.registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter());
                                // Serializes with EncodedParamsAdapter registered for
                                // EncodedParams fields, unlike the plain Gson used for the log
                                // lines.
                                String recordJson = gsonBuilder.create().toJson(dbHistoryRecordBean);

                                b.putString(HttpHelper.RESULT_VERIFYRESPONSEBEAN, recordJson);
                                b.putInt(HttpHelper.RESULT_RESPONSE_CODE, errCode);
                                message.setData(b);
                                // The Message keeps its default what of 0; the record JSON and the
                                // code travel in the bundle.
                                fragment.resultHandler.sendMessage(message);

                                //save this to DB finally
                                DBHelper.updateHistorybean(context, dbHistoryRecordBean);

                            }

                            // Error path. It keeps the code with an empty AuthResult and picks the
                            // UI type from the code alone. On 404 it marks both images DONE and
                            // deletes both files. Other codes, including the network failure code,
                            // leave both PENDING with their files on disk.
                            @Override
                            public void onMyErrorResponse(int errCode, String title, String msg) {
                                //just put the response code and send to results
                                VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                                verifiedResultWithResponseCode.setResponseCode(errCode);
                                verifiedResultWithResponseCode.setAuthResult(new AuthResult());
                                dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);


                                ResultUIType type = ResultUITypeTransHelper.checkByResponseCode(errCode);

                                dbHistoryRecordBean.setResultType(type);

                                if (errCode == 404) {
                                    dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
                                    FileUtil.deleteFile(dbHistoryRecordBean.getCropImg());
                                    dbHistoryRecordBean.setBaseSync(ScanTransferState.DONE);
                                    FileUtil.deleteFile(dbHistoryRecordBean.getBaseImg());
                                }


                                sendResultToUi(errCode);

                            }

                            // Success path. It stores the code and body, derives the UI type from
                            // the whole record and copies the uuid from the body. It then marks
                            // only the crop DONE and deletes its file; the base image stays
                            // PENDING on disk.
                            @Override
                            public void onMySuccess(Call<AuthResult> call, Response<AuthResult> response) {

                                //the response code need to save to ensure the http send ok
                                VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                                verifiedResultWithResponseCode.setResponseCode(response.code());
                                AuthResult result = response.body();
                                verifiedResultWithResponseCode.setAuthResult(result);
                                dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);

                                // The record already holds the response when the UI type is
                                // derived from it.
                                ResultUIType type = ResultUITypeTransHelper.getResultUIType(context, dbHistoryRecordBean);

                                dbHistoryRecordBean.setResultType(type);
                                dbHistoryRecordBean.setUuid(result.getUuid());


                                //upload ok, delete the local files
                                dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
                                FileUtil.deleteFile(dbHistoryRecordBean.getCropImg());

                                sendResultToUi(response.code());
                            }

                        });
                    }
                });
    }

    /**
     * Same store-then-upload flow as saveBlurryScan for a good scan, with three differences: the
     * timestamp is set before the chain starts, the crop image is dropped as soon as its file is
     * written, and the upload goes through HttpHelper.verifyConsumer. Response handling, 404
     * cleanup and the result message match saveBlurryScan.
     */
    private void verifyConsumerScan(@NonNull final DBHistoryRecordBean dbHistoryRecordBean) {

        //try to save this consumer new result in local
        try {
            final String timestamp = Long.toString(System.currentTimeMillis());
            dbHistoryRecordBean.setImgTimeStamp("" + timestamp);

            Observable.just(timestamp)
                    .observeOn(Schedulers.io())
                    .map(new Func1<String, File>() {
                        @Override
                        public File call(String s) {
                            // Crop saved at quality 100 and base at 85 under one timestamp, for
                            // example crop1234.jpg and base1234.jpg.
                            File crop = ImageUtil.saveImageAndGetFileObject(new File(ImageUtil.getImgSavedPath(context)).getAbsolutePath(),
                                    "crop" + timestamp + ".jpg",
                                    dbHistoryRecordBean.getLocalResultBean().getQrCodeData().getCropImage(),
                                    100,
                                    fragment.getContext());

                            dbHistoryRecordBean.setCropImg(crop.getAbsolutePath());
                            dbHistoryRecordBean.setCropSync(ScanTransferState.PENDING);

                            // Cleared once the crop file exists but before the base is saved; the
                            // base image is still needed below and is cleared after its own save.
                            dbHistoryRecordBean.getLocalResultBean().getQrCodeData().setCropImage(null);

                            String base = ImageUtil.saveImageAndGetAbsolutePath(new File(ImageUtil.getImgSavedPath(context)).toString(),
                                    "base" + timestamp + ".jpg",
                                    dbHistoryRecordBean.getLocalResultBean().getQrCodeData().getBaseImage(),
                                    85,
                                    fragment.getContext());

                            dbHistoryRecordBean.setBaseImg(base);
                            dbHistoryRecordBean.setBaseSync(ScanTransferState.PENDING);

                            dbHistoryRecordBean.getLocalResultBean().getQrCodeData().setBaseImage(null);

                            // Opens the session with the fragment's context, where saveBlurryScan
                            // uses the presenter's context.
                            Long savedId = DBHelper.getDaoSession(fragment.getContext()).insert(dbHistoryRecordBean);
                            dbHistoryRecordBean.set_id(savedId);

                            return crop;
                        }
                    }).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Subscriber<File>() {
                        @Override
                        public void onCompleted() {

                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            MyToast.shortShow(context, "Error");
                        }

                        @Override
                        public void onNext(File crop) {
                            // As in saveBlurryScan, the upload signal goes out only after the
                            // files and the row exist.
                            fragment.eventHandler.sendEmptyMessage(EventType.SENDING_DATA_TO_SERVER.getType());

                            HttpHelper.verifyConsumer(context, crop,
                                    dbHistoryRecordBean, new NetworkLimitedCallbackListener() {
                                        @Override
                                        public void onLimited() {
                                            showNetworkUnavailableDialog();
                                        }
                                    }, new MyCallback<AuthResult>() {

                                        // Same steps as the helper in saveBlurryScan: wifi status
                                        // from the code, JSON snapshot to resultHandler, then the
                                        // database update.
                                        private void sendResultToUi(int errCode) {
                                            // -98 marks a request that could not reach the server
                                            if (errCode == HttpHelper.NET_EXCEPTION_CODE) {
                                                dbHistoryRecordBean.setWifiStatus(WifiStatusType.OFFLINE);
                                            } else {
                                                dbHistoryRecordBean.setWifiStatus(WifiStatusType.ONLINE);
                                            }


                                            Message message = new Message();
                                            Bundle b = new Bundle();

                                            GsonBuilder gsonBuilder = new GsonBuilder();
                                            gsonBuilder.registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter());
                                            String recordJson = gsonBuilder.create().toJson(dbHistoryRecordBean);

                                            b.putString(HttpHelper.RESULT_VERIFYRESPONSEBEAN, recordJson);
                                            b.putInt(HttpHelper.RESULT_RESPONSE_CODE, errCode);
                                            message.setData(b);
                                            fragment.resultHandler.sendMessage(message);

                                            //save this to DB finally
                                            DBHelper.updateHistorybean(context, dbHistoryRecordBean);

                                        }

                                        @Override
                                        public void onMyErrorResponse(int errCode, String title, String msg) {
                                            //just put the response code and send to results
                                            VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                                            verifiedResultWithResponseCode.setResponseCode(errCode);
                                            verifiedResultWithResponseCode.setAuthResult(new AuthResult());
                                            dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);


                                            ResultUIType type = ResultUITypeTransHelper.checkByResponseCode(errCode);

                                            dbHistoryRecordBean.setResultType(type);

                                            // 404 is handled as in saveBlurryScan: both images
                                            // DONE and both files deleted.
                                            if (errCode == 404) {
                                                dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
                                                FileUtil.deleteFile(dbHistoryRecordBean.getCropImg());
                                                dbHistoryRecordBean.setBaseSync(ScanTransferState.DONE);
                                                FileUtil.deleteFile(dbHistoryRecordBean.getBaseImg());
                                            }


                                            sendResultToUi(errCode);

                                        }

                                        @Override
                                        public void onMySuccess(Call<AuthResult> call, Response<AuthResult> response) {

                                            //the response code need to save to ensure the http send ok
                                            VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                                            verifiedResultWithResponseCode.setResponseCode(response.code());
                                            AuthResult result = response.body();
                                            verifiedResultWithResponseCode.setAuthResult(result);
                                            dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);

                                            ResultUIType type = ResultUITypeTransHelper.getResultUIType(context, dbHistoryRecordBean);

                                            dbHistoryRecordBean.setResultType(type);
                                            dbHistoryRecordBean.setUuid(result.getUuid());


                                            //upload ok, delete the local files
                                            dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
                                            FileUtil.deleteFile(dbHistoryRecordBean.getCropImg());

                                            sendResultToUi(response.code());
                                        }

                                    });
                        }
                    });
        } catch (Exception e) {
            // Catches only failures while building and subscribing the chain on the calling
            // thread; exceptions inside the io stage arrive at onError instead.
            e.printStackTrace();
        }

    }

    /**
     * Stores a scan without image files and sends it. It signals the upload first; then on io it
     * builds the record with location, marks the crop PENDING and inserts it through the DAO; on
     * the main thread it hands the record to sendUnsupportedScan.
     */
    private void sendDataToServer(@NonNull final QRCodeData qrCodeData) {
        // The sending signal goes out before the record is built or stored, unlike the image
        // paths, which signal after the insert.
        fragment.eventHandler.sendEmptyMessage(EventType.SENDING_DATA_TO_SERVER.getType());

        Observable.just(qrCodeData)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .map(new Func1<QRCodeData, DBHistoryRecordBean>() {
                    @Override
                    public DBHistoryRecordBean call(QRCodeData qrCodeData) {
                        DBHistoryRecordBean dbHistoryRecordBean = new DBHistoryRecordBean(qrCodeData, fragment.locationGetData());
                        dbHistoryRecordBean.setCropSync(ScanTransferState.PENDING);

                        String result = new Gson().toJson(dbHistoryRecordBean);
                        MyLogger.d(tag, result);
                        DBHistoryRecordBeanDao dbHistoryRecordBeanDao = DBHelper.getDaoSession(fragment.getContext()).getDBHistoryRecordBeanDao();
                        dbHistoryRecordBeanDao.insert(dbHistoryRecordBean);
                        return dbHistoryRecordBean;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DBHistoryRecordBean>() {
                    @Override
                    public void onCompleted() {
                        Log.d(tag, "on authUnsupportedSendOKToServer complete");
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Failures are only printed; no toast is shown and no upload starts.
                        e.printStackTrace();
                    }

                    @Override
                    public void onNext(DBHistoryRecordBean dbHistoryRecordBean) {
                        sendUnsupportedScan(dbHistoryRecordBean);
                    }
                });
    }

    /**
     * Stores a non-proprietary code locally and reports it without any network call. Both map
     * stages run on io because of subscribeOn. The first builds a record with no location, wraps
     * the scan in a new LocalResultBean, sets REGULAR_R1 and inserts it; the second reads the row
     * back by its id. That row is then posted to resultHandler as JSON.
     */
    public void authNotProprietary(final QRCodeData qrCodeData) {
        Observable.just(qrCodeData)
                .subscribeOn(Schedulers.io())
                .map(new Func1<QRCodeData, Long>() {
                    @Override
                    public Long call(QRCodeData qrCodeData) {
                        DBHistoryRecordBean dbHistoryRecordBean = new DBHistoryRecordBean(qrCodeData);
                        LocalResultBean localResultBean = new LocalResultBean();
                        localResultBean.setQrCodeData(qrCodeData);
                        dbHistoryRecordBean.setLocalResultBean(localResultBean);
                        dbHistoryRecordBean.setResultType(ResultUIType.REGULAR_R1);

                        DBHistoryRecordBeanDao dbHistoryRecordBeanDao = DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao();

                        long savedId = dbHistoryRecordBeanDao.insert(dbHistoryRecordBean);

                        String str = new Gson().toJson(dbHistoryRecordBean);

                        MyLogger.d(tag, str);

                        MyLogger.d(tag, "savedId:: " + savedId);

                        return savedId;
                    }
                }).map(new Func1<Long, DBHistoryRecordBean>() {
            @Override
            public DBHistoryRecordBean call(Long id) {
                // The UI receives the row as read back from the database, not the in-memory object
                // built above.
                return DBHelper.getDaoSession(context).getDBHistoryRecordBeanDao().
                        queryBuilder()
                        .where(DBHistoryRecordBeanDao.Properties._id.eq(id))
                        .unique();
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<DBHistoryRecordBean>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        MyToast.shortShow(context, "Error");
                    }

                    @Override
                    public void onNext(DBHistoryRecordBean dbHistoryRecordBean) {
                        Bundle b = new Bundle();

                        GsonBuilder gsonBuilder = new GsonBuilder();
                        gsonBuilder.registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter());
                        String recordJson = gsonBuilder.create().toJson(dbHistoryRecordBean);

                        // Only the record JSON goes into the bundle; there is no
                        // RESULT_RESPONSE_CODE entry because no request was made.
                        b.putString(HttpHelper.RESULT_VERIFYRESPONSEBEAN, recordJson);

                        MyLogger.d(tag, new Gson().toJson(dbHistoryRecordBean));

                        Message message = new Message();
                        message.setData(b);
                        fragment.resultHandler.sendMessage(message);
                    }
                });
    }

    /**
     * NO_AUTH codes take the same upload path as unsupported OK scans: sendDataToServer stores the
     * record and sendUnsupportedScan sends it.
     */
    private void sendNonAuthCode(QRCodeData qrCodeData) {
        MyLogger.d(tag, "start to send non-auth code");

        ReadingResult readingResult = new ReadingResult();

        readingResult.qrMessage = qrCodeData.getMessage();

        readingResult.isAMelletraCode = STUtil.checkBelongsToST(qrCodeData);


        sendDataToServer(qrCodeData);
    }

    /**
     * Sends a record that has no stored images and handles the answer like the image uploads: the
     * network-limited dialog, 404 cleanup and the shared result message. On success it marks the
     * crop DONE without deleting anything, since sendDataToServer writes no image file.
     */
    private void sendUnsupportedScan(final DBHistoryRecordBean dbHistoryRecordBean) {
        Log.d(tag, "in unsupported request");
        Log.d("scantest", "in unsupported request::" + dbHistoryRecordBean.getLocalResultBean().getQrCodeData().getMessage());

        HttpHelper.sendUnsupportedRequest(context, dbHistoryRecordBean, new NetworkLimitedCallbackListener() {
            @Override
            public void onLimited() {
                showNetworkUnavailableDialog();
            }
        }, new MyCallback<AuthResult>() {
            private void sendResultToUi(int responseCode) {
                // -98 marks a request that could not reach the server
                if (responseCode == HttpHelper.NET_EXCEPTION_CODE) {
                    dbHistoryRecordBean.setWifiStatus(WifiStatusType.OFFLINE);
                } else {
                    dbHistoryRecordBean.setWifiStatus(WifiStatusType.ONLINE);
                }

                Message message = new Message();
                Bundle b = new Bundle();

                GsonBuilder gsonBuilder = new GsonBuilder();
                gsonBuilder.registerTypeAdapter(EncodedParams.class, new EncodedParamsAdapter());
                String recordJson = gsonBuilder.create().toJson(dbHistoryRecordBean);

                b.putString(HttpHelper.RESULT_VERIFYRESPONSEBEAN, recordJson);

                b.putInt(HttpHelper.RESULT_RESPONSE_CODE, responseCode);
                // Same message layout as the image upload paths: record JSON plus the response
                // code.
                message.setData(b);
                fragment.resultHandler.sendMessage(message);

                //save this to DB finally
                DBHelper.updateHistorybean(context, dbHistoryRecordBean);

            }

            @Override
            public void onMyErrorResponse(int errCode, String title, String msg) {
                //just put the response code and send to results
                VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                verifiedResultWithResponseCode.setResponseCode(errCode);
                verifiedResultWithResponseCode.setAuthResult(new AuthResult());
                dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);
                ResultUIType type = ResultUITypeTransHelper.checkByResponseCode(errCode);
                dbHistoryRecordBean.setResultType(type);


                if (errCode == 404) {
                    dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);
                    FileUtil.deleteFile(dbHistoryRecordBean.getCropImg());
                    dbHistoryRecordBean.setBaseSync(ScanTransferState.DONE);
                    FileUtil.deleteFile(dbHistoryRecordBean.getBaseImg());
                }

                sendResultToUi(errCode);

            }

            @Override
            public void onMySuccess(Call<AuthResult> call, Response<AuthResult> response) {
                // The code and body are stored on the record before the UI type is derived from
                // it.
                VerifiedResultWithResponseCode verifiedResultWithResponseCode = new VerifiedResultWithResponseCode();
                verifiedResultWithResponseCode.setResponseCode(response.code());

                AuthResult result = response.body();
                MyLogger.d(new Gson().toJson(result));
                verifiedResultWithResponseCode.setAuthResult(result);
                dbHistoryRecordBean.setVerifiedResultWithResponseCode(verifiedResultWithResponseCode);

                dbHistoryRecordBean.setCropSync(ScanTransferState.DONE);

                ResultUIType type = ResultUITypeTransHelper.getResultUIType(context, dbHistoryRecordBean);
                dbHistoryRecordBean.setResultType(type);


                sendResultToUi(response.code());
            }
        });
    }

    /**
     * Shown when HttpHelper reports a limited network during any of the three uploads. Unlike the
     * other warnings here, it does not set cancelable(false); its OK button starts a new scan.
     */
    private void showNetworkUnavailableDialog() {
        MyMaterialDialogBuilderFactory.get(context)
                .title(R.string.network_not_available)
                .content(R.string.scans_will_auth_later)
                .positiveText(R.string.string_ok)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        fragment.scanAgain();
                    }
                })
                .show();
    }
}
