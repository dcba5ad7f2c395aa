/*
 * Runs a camera scanning screen. A DoublePingFlowController is built with doublePingCallback, and
 * that callback feeds each processed frame into handleScanResult, which moves the
 * ConsumerScanningUi stage overlay forward and hands finished codes to CameraFragmentPresenter.
 * onCreateView sets up the presenter, controller, location thread and call-state listener.
 * onResume starts the camera, location updates, the 25-second power-saving timer and
 * keep-screen-on, and onPause tears all of them down and drops queued handler messages. A
 * chronometer starts when the code is zoomed in on; ten seconds later it submits the last read
 * message as an unsupported code. The resultPending flag lets at most one ScanResultFragment
 * switch commit per resume.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.camera2.CameraAccessException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.EventType;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.mvp.presenter.CameraFragmentPresenter;
import com.renvorio.android.arziroqrplus.mvp.presenter.ResultHandler;
import com.renvorio.android.arziroqrplus.mvp.view.PowerSavingFragment;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFragment;
import com.renvorio.android.arziroqrplus.rn.YMChat;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.util.Foreground;
import com.renvorio.android.arziroqrplus.util.MyLogger;
import com.renvorio.android.arziroqrplus.util.PermissionCheckUtils;
import com.renvorio.android.arziroqrplus.util.StopCameraTask;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.androidadvance.topsnackbar.TSnackbar;
import com.orhanobut.logger.Logger;
import com.melletra.mobile.android_sdk.controllers.DoublePingFlowController;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.QRCodeData;
import com.melletra.mobile.android_sdk.def.CaptureQualityEvent;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.DoublePingState;
import com.melletra.mobile.android_sdk.def.MatcherResult;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.threading.LocationHandlerThread;
import com.melletra.mobile.android_ui.ConsumerScanningUi;
import com.melletra.mobile.android_ui.ScanStage;
import com.melletra.mobile.android_ui.TorchOnClickListener;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class CameraFragment extends BaseFragment {
    public static final String SOURCE_ACTION_BAR = "source_action_bar";
    public static final String TAG = "CameraFragment";
    private View rootView;
    public CameraFragmentPresenter mPresenter;
    public CoordinatorLayout mMainLayout;
    private MainActivity mainActivity;
    private RelativeLayout surfaceContainer;
    private ConsumerScanningUi scanningUi;

    private Chronometer quickScanTimer;
    private QuickScanBottomSheetDialogFragment quickScanSheet;
    /**
     * Holds the last non-empty message seen by onCameraResult. onQuickScanTick acts only while it
     * is non-empty, and clearQuickScanState empties it on pause.
     */
    private String latestQrMessage = "";

    /**
     * Kept as fields so onDestroy can unregister the same listener instance that
     * registerPhoneStateListener installed.
     */
    TelephonyManager telephonyManager;
    PhoneStateListener phoneStateListener;

    //for double ping camera
    public DoublePingFlowController controller;
    /**
     * A new instance is created by startLocationThread whenever this is null or TERMINATED,
     * because a thread that has quit cannot be started again; locationGetData reads the current
     * fix from it.
     */
    private LocationHandlerThread locationThread;

    /**
     * Created in onCreate; onPause removes all of its queued callbacks and messages.
     */
    public ResultHandler resultHandler;
    /**
     * Created with the no-argument Handler constructor, so it posts to the looper of the thread
     * that constructs the fragment.
     */
    public final EventHandler eventHandler = new EventHandler(this);
    public String resultHandlerWhatBackupResponse;
    /**
     * Wall-clock milliseconds, rewritten each time resetPowerSavingTimer rearms the countdown.
     */
    public Long startCameraTime;
    /**
     * Replaced on each reset rather than reused, since a java.util.Timer cannot schedule new tasks
     * after cancel().
     */
    private Timer powerSavingTimer = new Timer();
    /**
     * Dismissed in onPause whenever it is non-null.
     */
    private MaterialDialog activeDialog = null;
    /**
     * Set in onResume and read by the IDLE branch of the call-state listener, so only a fragment
     * that has been resumed resumes itself after a call.
     */
    private boolean scanActive = false;
    /**
     * Armed in every onResume and cleared when a ScanResultFragment transaction commits, so later
     * results in the same resume are ignored; a failed commit arms it again.
     */
    private boolean resultPending = false;
    /**
     * Installed on the location thread, so a throwable escaping that thread is only printed and
     * never reaches the default handler.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            e.printStackTrace();
        }
    };

    /**
     * Starts true, so showRewardsSnackbar does nothing before the first onResume; onResume clears
     * it and onPause sets it again.
     */
    private boolean paused = true;
    /**
     * When true, onCreate does not open MyRewardsActivity automatically.
     */
    private boolean rewardsSuppressed = false;

    /**
     * Both values come from onConfigurationDone. A height still at 0 means no configuration has
     * arrived yet, and updateWindowProportion treats that as "do nothing".
     */
    private float windowProportionWidth;
    private float windowProportionHeight;

    /**
     * The system recreates the fragment with this constructor; the flag comes back from the
     * arguments in onCreate.
     */
    public CameraFragment() {
        super();
    }

    /**
     * Writes the flag into the arguments as well as the field, so an instance recreated through
     * the no-argument constructor gets the flag back in onCreate.
     */
    public CameraFragment(boolean supressRewards) {
        super();
        rewardsSuppressed = supressRewards;
        Bundle args = new Bundle();
        args.putBoolean("supress_rewards", supressRewards);
        setArguments(args);
    }

    /**
     * Static, and it reaches the fragment only through a weak reference, so queued messages do not
     * keep a destroyed fragment alive; once the fragment is collected, messages are ignored.
     */
    public static class EventHandler extends Handler {
        private final WeakReference<CameraFragment> fragmentRef;

        EventHandler(CameraFragment cameraFragment) {
            this.fragmentRef = new WeakReference<>(cameraFragment);
        }

        @Override
        public void handleMessage(Message msg) {
            CameraFragment cameraFragment = fragmentRef.get();
            if (cameraFragment == null) return;

            // msg.what is used directly as an index into EventType.values(), so a sender must post
            // the constant's ordinal; a value outside the array throws
            // ArrayIndexOutOfBoundsException.
            EventType type = EventType.values()[msg.what];
            switch (type) {
                case POWER:
                    cameraFragment.showPowerSavingFragment();
                    break;
                // Data is being sent, so scanning is over: the result area is shown, the
                // power-saving countdown is cancelled and location updates stop.
                case SENDING_DATA_TO_SERVER:
                    cameraFragment.resultContainerShowing();
                    cameraFragment.stopPowerSavingTimer();
                    cameraFragment.stopLocationThread();
                    break;
            }
        }
    }

    /**
     * Shows a long TSnackbar pinned just below the action bar, with a right-hand arrow icon that
     * blinks while the snackbar is attached to a window.
     */
    private void showRewardsSnackbar() {

        // It is reached from the bottom sheet's dismiss callback, which can fire after onPause;
        // returning here keeps the snackbar off a paused screen.
        if (paused) return;

        // Stays 0 when the theme does not resolve actionBarSize, and the snackbar then sits at the
        // very top edge.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (mainActivity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            // Converts the theme's dimension to pixels for this display; for example, 56dp at
            // density 2.0 gives 112 px.
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        TSnackbar snackbar = TSnackbar
                .make(mMainLayout, R.string.dow_rewards_gift_guid, TSnackbar.LENGTH_LONG);
        snackbar.setActionTextColor(Color.WHITE);

        snackbar.setIconRight(R.drawable.corner_arrow, 40);
        snackbar.setIconPadding(8);
        snackbar.setDuration(TSnackbar.LENGTH_LONG);

        View snackbarView = snackbar.getView();
        CoordinatorLayout.LayoutParams params =(CoordinatorLayout.LayoutParams) snackbarView.getLayoutParams();
        // The top margin equal to the action bar height moves the snackbar below the toolbar
        // instead of over it.
        params.topMargin = actionBarHeight;
        snackbarView.setLayoutParams (params);
        snackbarView.setBackgroundColor(getResources().getColor(R.color.c00a1df));

        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        // A weight of 1 makes the text take the row's remaining width, which pushes the compound
        // icon to the right end.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) snackbarText.getLayoutParams();
        param.weight = 1;
        snackbarText.setLayoutParams(param);
        snackbarText.setTextColor(Color.WHITE);
        snackbar.show();

        // getCompoundDrawables returns left, top, right and bottom in that order, so index 2 is
        // the arrow set by setIconRight. The animator fades its alpha to 0 over 200 ms and
        // restarts indefinitely, which gives the blink.
        ObjectAnimator attachAnimator = null;
        try {
            Drawable rightDrawable = snackbarText.getCompoundDrawables()[2];
            if (rightDrawable != null) {
                // With a single value, ofInt animates from the drawable's current alpha down to 0.
                attachAnimator = ObjectAnimator.ofPropertyValuesHolder(rightDrawable, PropertyValuesHolder.ofInt("alpha", 0));
                attachAnimator.setTarget(rightDrawable);
                attachAnimator.setDuration(200);
                attachAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                attachAnimator.setRepeatMode(ObjectAnimator.RESTART);
            }

            final ObjectAnimator _attachAnimator = attachAnimator;

            // Starting on attach and cancelling on detach ties the infinite animator to the time
            // the snackbar is on screen, so it does not keep running after dismissal.
            snackbarView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    try {
                        if (snackbar != null && snackbar.isShown()) {
                            if (_attachAnimator != null) {
                                _attachAnimator.start();
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    if (_attachAnimator != null) {
                        _attachAnimator.cancel();
                    }
                }
            });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check covers calls from onPause or from controller callbacks before onCreateView
     * has looked up the chronometer.
     */
    private void stopQuickScanTimer() {
        if (quickScanTimer != null) {
            quickScanTimer.stop();
        }
    }

    /**
     * Sends the stored proportions and the preview view's current pixel size to the overlay. It is
     * called on preview layout changes, system UI visibility changes and configuration callbacks,
     * so the latest values win. It returns early while detached or before any configuration has
     * arrived.
     */
    private void updateWindowProportion() {
        if (getContext() == null || windowProportionHeight == 0) {
            return;
        }

        scanningUi.setWindowProportion(windowProportionWidth,
        new Size(controller.getPreviewView().getWidth(), controller.getPreviewView().getHeight()),
        windowProportionHeight);
    }

    /**
     * Exceptions are printed and swallowed, so onPause goes on with the rest of its teardown even
     * if the camera fails to release.
     */
    public void cameraRelease() {
        try {
            if (controller != null) {
                controller.releaseCamera();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Resets the flow state first and only then restarts processing, so the new scan does not
     * inherit stages from the previous code.
     */
    public void cameraRescanning() {
        try {
            if (controller != null) {
                controller.resetFlow();
                controller.restartProcessing();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the camera and then runs cameraRescanning, so every resume begins a fresh flow.
     */
    public void cameraStart() {
        try {
            if (controller != null) {
                controller.startCamera();
                cameraRescanning();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Finds the overlay, builds the controller around doublePingCallback, places its preview view
     * in surfaceContainer and wires up touch, layout and torch listeners. If the build throws
     * CameraAccessException, controller stays null; getPreviewView then throws, and the outer
     * catch ends setup with no preview added.
     */
    private void initCameraController() {
        try {
            scanningUi = rootView.findViewById(R.id.custom_overlay);
            scanningUi.setVisibility(View.VISIBLE);

            try {
                // doublePingCallback is a field initialised at construction, so it already exists
                // when the builder receives it here.
                controller = new DoublePingFlowController.Builder(mainActivity, doublePingCallback).build();
            } catch (CameraAccessException e) {
                e.printStackTrace();
            }

            final View previewView = controller.getPreviewView();
            surfaceContainer.addView(previewView);
            // Tap-to-focus sends the touch point and the view size to the controller. performClick
            // keeps accessibility click handling, and returning true consumes the whole gesture.
            previewView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    controller.doAutoFocus(event.getX(), event.getY(),
                            previewView.getWidth(),
                            previewView.getHeight());
                    v.performClick();
                    return true;
                }
            });

            previewView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updateWindowProportion();
                }
            });

            // The overlay toggles its own torch state first; this listener reads that state and
            // applies it to the camera.
            scanningUi.setTorchOnClickListener(
                    new TorchOnClickListener() {
                        @Override
                        public void onClick() {
                            controller.setCameraTorchModeOnOff(scanningUi.isTorchOn());
                        }
                    });
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ringing calls this fragment's onPause directly, which releases the camera, stops timers and
     * quits location. Idle calls onResume again, but only while the app is in the foreground and
     * the fragment has been resumed before.
     */
    private void registerPhoneStateListener() {
        if (getContext() != null) {
            telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);

            phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    switch (state) {
                        case TelephonyManager.CALL_STATE_RINGING:
                            onPause();
                            break;
                        case TelephonyManager.CALL_STATE_IDLE:
                            // scanActive is set in onResume, so only a fragment that has been
                            // resumed resumes here, reopening the camera released on RINGING.
                            if (isAppInForeground() && scanActive) {
                                onResume();
                            }
                            break;
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
            };

            // Registered for call-state changes only; onDestroy unregisters it with LISTEN_NONE.
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
    /**
     * The presenter is created first because controller callbacks and syncAlarmAction use it.
     * surfaceContainer must be found before initCameraController adds the preview to it.
     */
    private void setupViews() {

        mPresenter = new CameraFragmentPresenter(this);
        mMainLayout = rootView.findViewById(R.id.main_layout);
        surfaceContainer = rootView.findViewById(R.id.surface_view);
        mMainLayout = rootView.findViewById(R.id.main_layout);

        initCameraController();
        mPresenter.syncAlarmAction(true);

        startLocationThread();

        // force default locale to english
        Locale.setDefault(Locale.ENGLISH);

        registerPhoneStateListener();
    }

    /**
     * Walks the running processes for the one whose name equals this package and reports true only
     * if its importance is IMPORTANCE_FOREGROUND. No context, no service, a null list or any
     * exception all yield false.
     */
    private boolean isAppInForeground() {
        boolean result = false;

        try {
            if (getContext() != null) {
                ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

                    if (runningProcesses != null) {
                        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                            if (processInfo.processName.equals(getContext().getPackageName())) {
                                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The visibility value itself is not used; showing or hiding system bars can resize the
     * preview, so the proportions are sent again.
     */
    private void onUiVisibilityChange(int visibility) {
        updateWindowProportion();
    }

    /**
     * Runs on each chronometer tick and fires once more than 10,000 ms have passed since the base
     * set in onZoomedIn and a message is remembered. With a base of 5,000, a tick at 15,001 ms
     * fires (10,001 is over the limit), while a tick at exactly 15,000 waits for the next tick.
     */
    private void onQuickScanTick(Chronometer chronometerCompat) {
        if (SystemClock.elapsedRealtime() - chronometerCompat.getBase() > 10 * 1000 &&
                !TextUtils.isEmpty(latestQrMessage)) {

            // stop the timer
            quickScanTimer.stop();

            // pause processing and hand the last read code over as unsupported
            controller.pauseProcessing();
            // Stepping through stages 1 to 4 in order brings the overlay to its final stage before
            // the result is handed over.
            setCurrentStage(ScanStage.STAGE1);
            setCurrentStage(ScanStage.STAGE2);
            setCurrentStage(ScanStage.STAGE3);
            setCurrentStage(ScanStage.STAGE4);

            // A new code object carries only the remembered message and state OK, the same shape
            // that onCodeSpecialState builds.
            QRCodeData data = new QRCodeData();
            data.setMessage(latestQrMessage);
            data.setState(CodeState.OK);

            Log.d("timerTest", "showBottomQuickScanDialog latestQRCode::" + latestQrMessage);
            mPresenter.authUnsupportedOnComplete(data);
        }
    }

    /**
     * A Thread may be started only once, so a new LocationHandlerThread with the fragment's
     * exception handler replaces a missing or terminated one before start() is called.
     */
    private void startLocationThread() {
        if (this.locationThread == null || this.locationThread.getState() == Thread.State.TERMINATED) {
            this.locationThread = new LocationHandlerThread(getLifecycleActivity(), "LOCATION", 5);
            this.locationThread.setUncaughtExceptionHandler(this.exceptionHandler);
        }
        this.locationThread.start();
    }

    /**
     * Location updates are paused, then the looper quits after handling messages already due; the
     * thread then ends, which is why resumeLocationThread creates a new one.
     */
    private void stopLocationThread() {
        if (this.locationThread != null && this.locationThread.getState() != Thread.State.TERMINATED) {
            this.locationThread.pauseLocationUpdates();
            this.locationThread.quitSafely();
        }
    }

    /**
     * A live thread only has its updates resumed; a missing or terminated one is replaced through
     * startLocationThread.
     */
    private void resumeLocationThread() {
        if (this.locationThread != null && this.locationThread.getState() != Thread.State.TERMINATED) {
            this.locationThread.resumeLocationUpdates();
        } else {
            // onPause quit the thread, so a new one is started.
            startLocationThread();
        }
    }

    /**
     * Works in two steps. It first branches on the scanning context to decide whether the scan is
     * finished and what goes to the presenter, then maps doublePingState to an overlay stage and
     * instruction. Last, an unreadable code shows the starting instruction again.
     */
    private void handleScanResult(ScanningContext scanningContext, QRCodeData currentQRCode, ProcessingStatus processingStatus,
                                                                                                CaptureQualityEvent captureQualityEvent,
                                                                                                    DoublePingState doublePingState,
                                                                                                        QRCodeData currentBestResult) {

        // A local copy, so the non-AUTH branch can reclassify a PROOFSHEET code, and the later
        // UNREADABLE check sees the reclassified state.
        CodeState tempCodeState = currentQRCode.getState();

        switch (scanningContext) {
            case AUTH: {
                // Any AUTH frame rearms the 25-second countdown, so the camera stays on while
                // authentication is still making progress.
                resetPowerSavingTimer();
                switch (processingStatus) {
                    case IN_PROGRESS:
                        mPresenter.authShowScanningInProgressMsg(currentQRCode);
                        if (currentQRCode.getState() != CodeState.UNREADABLE) {
                            resetPowerSavingTimer();
                        }
                        break;
                    // Only OK, BLURRY, NOT_PROPRIETARY and NO_AUTH reach the presenter; any other
                    // state ends the scan timers and does nothing more. On success the overlay is
                    // filled, the torch is switched on and the best frame, not the current one, is
                    // submitted.
                    case COMPLETED: {
                        stopQuickScanTimer();
                        stopPowerSavingTimer();
                        switch (tempCodeState) {

                            case OK:
                            case BLURRY:
                            case NOT_PROPRIETARY:
                            case NO_AUTH:

                                if (currentBestResult == null) {
                                    MyToast.shortShow(getContext(), "error when get current best result");
                                } else {
                                    setCurrentStage(ScanStage.STAGE1);
                                    setCurrentStage(ScanStage.STAGE2);
                                    setCurrentStage(ScanStage.STAGE3);
                                    setCurrentStage(ScanStage.STAGE4);

                                    controller.setCameraTorchModeOnOff(true);

                                    mPresenter.authSupportOnComplete(currentBestResult);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    // Without a best result the scan restarts through scanAgain; otherwise the
                    // presenter gets the best frame together with the capture-quality reason for
                    // the block.
                    case BLOCKED: {
                        stopQuickScanTimer();
                        stopPowerSavingTimer();

                        MyLogger.d(TAG, "Reason: " + captureQualityEvent + "  tempCodeState:" + tempCodeState);

                        if (currentBestResult == null) {
                            MyToast.shortShow(getContext(), "no best result");

                            scanAgain();
                        } else {
                            mPresenter.authSupportOnBlocked(currentBestResult, captureQualityEvent);
                        }

                        break;
                    }
                    default: {
                        MyToast.shortShow(getContext(), "no type match");
                        break;
                    }
                }
                break;
            }
            // Outside AUTH, an OK code from PROOFSHEET becomes NOT_PROPRIETARY. NOT_PROPRIETARY or
            // NO_AUTH completes as supported; otherwise only an UNSUPPORTED status with an OK code
            // completes as unsupported. The object from onCodeSpecialState (OK, no origin,
            // UNSUPPORTED) takes that last path.
            default: {
                /*
                 * treat a PROOFSHEET code as a non-proprietary QR code
                 * */
                if (tempCodeState == CodeState.OK && currentQRCode.getOrigin() != null && currentQRCode.getOrigin() == CodeOrigin.PROOFSHEET) {
                    stopQuickScanTimer();
                    MyLogger.d("start to convert for PROOFSHEET");
                    tempCodeState = CodeState.NOT_PROPRIETARY;
                    // The new state is written back onto the code object, so the presenter
                    // receives NOT_PROPRIETARY and not OK.
                    currentQRCode.setState(tempCodeState);
                }
                if (tempCodeState == CodeState.NOT_PROPRIETARY || tempCodeState == CodeState.NO_AUTH) {
                    stopQuickScanTimer();
                    setCurrentStage(ScanStage.STAGE1);
                    setCurrentStage(ScanStage.STAGE2);
                    setCurrentStage(ScanStage.STAGE3);
                    setCurrentStage(ScanStage.STAGE4);

                    mPresenter.authSupportOnComplete(currentQRCode);
                }
                else if (processingStatus == ProcessingStatus.UNSUPPORTED) {
                    switch (tempCodeState) {
                        case OK:
                            setCurrentStage(ScanStage.STAGE1);
                            setCurrentStage(ScanStage.STAGE2);
                            setCurrentStage(ScanStage.STAGE3);
                            setCurrentStage(ScanStage.STAGE4);
                            mPresenter.authUnsupportedOnComplete(currentQRCode);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
        }

        // Runs for every frame, whatever the scanning context: CENTER_QR and FIT_QR also show
        // their instruction bubble, while CONTENT and AUTH only move the stage.
        switch (doublePingState) {
            case CONTENT:
                setCurrentStage(ScanStage.STAGE0);
                break;
            case CENTER_QR:
                msgStartJump(R.string.scanning_msg_stage1, R.drawable.circle_background);
                setCurrentStage(ScanStage.STAGE1);
                break;
            case FIT_QR:
                msgStartJump(R.string.move_closer, R.drawable.circle_background);
                setCurrentStage(ScanStage.STAGE2);
                break;
            case AUTH:
                setCurrentStage(ScanStage.STAGE3);
                break;
            default:
                break;
        }

        // msgStartJump with a resource id needs an attached fragment to call getString, hence the
        // activity and isAdded checks.
        if (getLifecycleActivity() != null && isAdded() && tempCodeState == CodeState.UNREADABLE) {
            msgStartJump(R.string.scanning_msg_stage0, R.drawable.circle_background);
        }
    }

    /**
     * Forgets the sheet and the remembered message and stops the chronometer, so a message read
     * before a pause cannot be submitted by a later tick.
     */
    private void clearQuickScanState() {
        if (quickScanSheet != null) {
            quickScanSheet = null;
        }
        latestQrMessage = "";
        stopQuickScanTimer();
    }

    /**
     * Shown only for a wanted country. Its dismiss callback triggers the rewards snackbar, which
     * still does nothing if the fragment has been paused in the meantime.
     */
    private void showCustomBottomSheet() {
        if (SystemUtil.isWantedCountry(mainActivity)) {
            CustomBottomSheetDialogFragment customBottomSheetDialogFragment =
                    new CustomBottomSheetDialogFragment(SystemUtil.isShowYellowMessage(mainActivity));

            customBottomSheetDialogFragment.show(getChildFragmentManager(), "dialog");
            customBottomSheetDialogFragment.customizedOnDismiss(
                    new CustomBottomSheetDialogFragment.onDismissListener() {
                        @Override
                        public void onDismiss() {
                            showRewardsSnackbar();
                        }
                    });
        }
    }

    /**
     * Returns the hosting activity, so every getContext call here yields the activity, or null
     * when detached.
     */
    @Override
    public Context getContext() {
        return getLifecycleActivity();
    }

    public void hideInstructionBubble() {
        scanningUi.hideInstructionBubble();
    }

    /**
     * Reads rewardsSuppressed back from the arguments, which also covers recreation, and creates
     * the ResultHandler. Unless suppressed, a wanted-country user who logged in before and still
     * has a loyalty token is sent straight to MyRewardsActivity.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        rewardsSuppressed = getArguments() != null && getArguments().getBoolean("supress_rewards");

        String loyaltyToken = SharedPreferencesHelper.getLoyaltyToken(getLifecycleActivity());
        Logger.d("check if loggedIn before loyaltyToken present:: " + !TextUtils.isEmpty(loyaltyToken));
        resultHandler = new ResultHandler(this, getLifecycleActivity());

        if (!rewardsSuppressed) {
            boolean isWantedCountry =
                    SystemUtil.isWantedCountry(getContext());

            if (isWantedCountry && SharedPreferencesHelper.getIsLoginBefore(getContext())) {
                if (TextUtils.isEmpty(loyaltyToken)) {
                    Logger.d("no loyaltyToken and do nothing");
                } else {
                    Intent intent = new Intent(getLifecycleActivity(), MyRewardsActivity.class);
                    startActivity(intent);
                }
            }
        }
    }
    /**
     * Stops the call-state listener and clears the keep-screen-on flag that onResume adds.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // The call-state listener registered with the view stops with the fragment.
        if (telephonyManager != null) {
            telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (getLifecycleActivity() != null && getLifecycleActivity().getWindow() != null) {
            getLifecycleActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The rewards item is shown only for a wanted country, and the chat item only when
     * SystemUtil.isShowYellowMessage allows it.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scan_fragment, menu);

        super.onCreateOptionsMenu(menu, inflater);
        MenuItem rewardsMenuItem = menu.findItem(R.id.scan_gift);
        MenuItem ymChatMenuItem = menu.findItem(R.id.ym_chat);

        MyLogger.d("on onCreateOptionsMenu ---" + SystemUtil.isWantedCountry(mainActivity));
        MyLogger.d("on onCreateOptionsMenu IDupontConfig.isEnableTesting---false");

        rewardsMenuItem.setVisible(SystemUtil.isWantedCountry(mainActivity));

        ymChatMenuItem.setVisible(SystemUtil.isShowYellowMessage(mainActivity));
    }

    /**
     * The host must be a MainActivity, since the cast here fails for any other activity.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        MyLogger.d("on create view ---");
        rootView = inflater.inflate(R.layout.camera_layout, container, false);

        setHasOptionsMenu(true);

        setMainActivity((MainActivity) getLifecycleActivity());
        mainActivity.setToolBarText(R.string.app_name);

        // setupViews runs before the chronometer is looked up below, so quickScanTimer is still
        // null while the controller is being built.
        setupViews();

        getLifecycleActivity().getWindow()
                .getDecorView()
                .setOnSystemUiVisibilityChangeListener(visibility -> onUiVisibilityChange(visibility));

        showCustomBottomSheet();

        quickScanTimer = rootView.findViewById(R.id.camera_quick_scan_timer);
        quickScanTimer.setOnChronometerTickListener(chronometer -> onQuickScanTick(chronometer));

        return rootView;
    }

    /**
     * Opens MyRewardsActivity or the YMChat screen for the two custom items; every other item goes
     * to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.scan_gift: {
                Intent intent = new Intent(getLifecycleActivity(), MyRewardsActivity.class);
                startActivity(intent);
                return false;
            }
            case R.id.ym_chat:
                YMChat.getInstance().startYMChat(getContext());
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * paused is set first, so a snackbar request arriving during teardown is ignored. Camera
     * release comes after the timer and location stop, and the handler queues are emptied last, so
     * no POWER or result message runs while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        paused = true;

        if (activeDialog != null) {
            activeDialog.dismiss();
        }

        clearQuickScanState();
        stopPowerSavingTimer();
        stopLocationThread();

        cameraRelease();

        try
        {
            if (mPresenter != null) {
                mPresenter.dismissDialog();
                mPresenter.syncAlarmAction(false);
            }

            // A null token removes every pending callback and message on both handlers.
            eventHandler.removeCallbacksAndMessages(null);
            resultHandler.removeCallbacksAndMessages(null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Arms the one-shot result gate, then either starts the camera, location and overlay (when
     * permission is granted or there is no activity) or swaps in RequestPermissionFragment.
     * Keep-screen-on and the power-saving countdown are set up in both branches.
     */
    @Override
    public void onResume() {
        super.onResume();

        resultPending = true;

        paused = false;
        scanActive = true;

        // The || short-circuits: with no activity the permission check is skipped and the camera
        // branch runs.
        if (getLifecycleActivity() == null || PermissionCheckUtils.hasCameraPermission(getContext())) {

            resumeLocationThread();

            mainActivity.hideToolbar(false);

            resetCurrentStage();

            cameraStart();
        }
        else {
            MyLogger.d("permisstionCheck",
                    "start to switch fragment:: in camerafragment and start to open requestPermissionFragment");
            getLifecycleActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_root, new RequestPermissionFragment())
                    .commit();
        }

        // Matches the clearFlags call in onDestroy.
        if (getLifecycleActivity() != null) {
            getLifecycleActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        resetPowerSavingTimer();
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Unlike the resource-id overload it skips the isAdded check, because the text is already
     * resolved.
     */
    public void msgStartJump(final String msg, int resourceId) {
        this.scanningUi.showInstructionBubble(msg, resourceId);
    }

    /**
     * Rounds the current fix to 7 decimal places, half up; for example 37.123456789 becomes
     * 37.1234568. Without a fix it returns 0, 0 and an empty provider. LocationData takes
     * longitude before latitude.
     */
    public LocationData locationGetData() {

        LocationData locData;
        if (locationThread.getLocation() != null) {
            // new BigDecimal(double) keeps the double's exact binary value, and setScale then does
            // the rounding.
            double latitude = new BigDecimal(locationThread.getLocation().getLatitude()).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue();
            double longitude = new BigDecimal(locationThread.getLocation().getLongitude()).setScale(7, BigDecimal.ROUND_HALF_UP).doubleValue();
            String provider = locationThread.getLocation().getProvider();
            locData = new LocationData(longitude, latitude, provider);
        } else {
            locData = new LocationData(0, 0, "");
        }

        return locData;
    }

    /**
     * Puts the overlay back to its starting instruction, grey zoomed-out layer and first stage,
     * with the result area hidden.
     */
    public void resetCurrentStage() {
        msgStartJump(R.string.scanning_msg_stage0, R.drawable.circle_background);
        sgUnfocused();
        scanningUi.resetScanningStage();
        //scanning_result_container init invisible
        scanningUi.showResultContainer(false);
    }

    /**
     * Cancels any running countdown, starts a new Timer and schedules StopCameraTask for 25,000 ms
     * later, giving it only a weak reference to this fragment.
     */
    public void resetPowerSavingTimer() {
        stopPowerSavingTimer();
        powerSavingTimer = new Timer();
        powerSavingTimer.schedule(new StopCameraTask(new WeakReference<>(this)), 25000L);
        startCameraTime = System.currentTimeMillis();
    }

    public void resultContainerShowing() {
        scanningUi.showResultContainer(true);
    }

    public void resultImgSet(Bitmap thumbBitmap) {
        scanningUi.setResultImg(thumbBitmap);
    }

    public void scanAgain() {
        resetCurrentStage();
        cameraRescanning();
    }

    public void scanningThumbScale() {
        scanningUi.runThumbScalingAnim();
    }

    public void setCurrentStage(ScanStage stage) {
        scanningUi.setCurrentStage(stage);
    }

    public void sgUnfocused() {
        scanningUi.setZoomedOutGrayLayout();
    }

    /**
     * The screen is replaced only while the host is set, the app is in the foreground and the
     * fragment is resumed; otherwise the request is logged and dropped.
     */
    public void showPowerSavingFragment() {
        try {
            if (mainActivity != null && isAppInForeground() && isResumed()) {
                mainActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_root, new PowerSavingFragment(), PowerSavingFragment.TAG)
                        .commit();
            } else {
                MyLogger.e(TAG, "getActivity is NULL.");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Runs at most once per resume because of resultPending. When the app is not in the foreground
     * the flag stays set, so a later result can still switch. commitAllowingStateLoss lets the
     * switch go through even after the activity has saved its state.
     */
    public void showResultFragment(DBHistoryRecordBean dbHistoryRecordBean) {

        if (!resultPending) {
            return;
        }

        if (mainActivity != null &&
                Foreground.get().isForeground()) {

            try {
                // Cleared before the transaction, so any re-entry during the commit already sees
                // the gate closed.
                resultPending = false;
                mainActivity.setSavedScanResult(dbHistoryRecordBean);
                mainActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_root, new ScanResultFragment(), ScanResultFragment.TAG)
                        .commitAllowingStateLoss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // The switch failed, so the gate is reopened for the next result.
                resultPending = true;
            }
        } else {
            MyLogger.e(TAG, "do not switch to result page");
        }
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks. Removing POWER messages also
     * discards one that a task already posted but the handler has not yet handled.
     */
    public void stopPowerSavingTimer() {
        powerSavingTimer.cancel();
        powerSavingTimer.purge();
        eventHandler.removeMessages(EventType.POWER.getType());
    }

    /**
     * getString throws when the fragment is not attached, so the bubble is skipped in that case.
     */
    public void msgStartJump(int msgResId, int resourceId) {
        if (isAdded()) {
            this.scanningUi.showInstructionBubble(getString(msgResId), resourceId);
        }
    }

    /**
     * Rejects frames with no scanning context, no relevant code or no code state. Missing status,
     * capture event and best data default to IN_PROGRESS, NONE and null before the frame is passed
     * to handleScanResult.
     */
    private DoublePingFlowController.DoublePingCallback doublePingCallback = new DoublePingFlowController.DoublePingCallback() {
        @Override
        public void onCameraResult(FrameData result, DoublePingState doublePingState) {

            if (result == null || result.getScanningContext() == null) {
                return;
            }

            if (result.getRelevantCodeData() == null || result.getRelevantCodeData().getState() == null) {
                return;
            }

            QRCodeData relevantResult = result.getRelevantCodeData();

            if (relevantResult == null) {
                return;
            }

            // Any frame carrying text updates the message that the quick-scan tick may later
            // submit.
            if (!TextUtils.isEmpty(relevantResult.getMessage())) {
                latestQrMessage = relevantResult.getMessage();
            }

            ProcessingStatus processingStatus = ProcessingStatus.IN_PROGRESS;
            if (result.getProcessingStatus() != null) {
                processingStatus = result.getProcessingStatus();
            }

            CaptureQualityEvent currentCaptureEvent = CaptureQualityEvent.NONE;
            if (result.getQualityProcessData() != null && result.getQualityProcessData().getCaptureQualityEvent() != null) {
                currentCaptureEvent = result.getQualityProcessData().getCaptureQualityEvent();
            }

            QRCodeData currentBestResult = null;
            if (result.getQualityProcessData() != null && result.getQualityProcessData().getCurrentBestData() != null) {
                currentBestResult = result.getQualityProcessData().getCurrentBestData();
            }

            CodeOrigin codeOrigin = CodeOrigin.UNKNOWN;
            CodeState tempCodeState = CodeState.UNREADABLE;
            if (relevantResult != null) {
                if (relevantResult.getOrigin() != null) {
                    codeOrigin = relevantResult.getOrigin();
                }
                if (relevantResult.getState() != null) {
                    tempCodeState = result.getRelevantCodeData().getState();
                }
            }

            // Passes the relevant code as the current code, and the quality data's best result
            // separately for the AUTH branches.
            handleScanResult(result.getScanningContext(),
                                    relevantResult,
                                    processingStatus,
                                    currentCaptureEvent,
                                    doublePingState,
                                    currentBestResult);
        }

        @Override
        public void onReadyForAuth() {

        }

        @Override
        public void onCodeNotCentered() {
            msgStartJump(R.string.scanning_msg_stage1, R.drawable.circle_background);
        }

        // Zooming in stops the power-saving countdown and restarts the chronometer from now, which
        // opens the ten-second window checked by onQuickScanTick.
        @Override
        public void onZoomedIn() {
            stopPowerSavingTimer();
            quickScanTimer.setBase(SystemClock.elapsedRealtime());
            quickScanTimer.start();
        }

        // Wraps the content in an OK code and sends it down the CONTENT and UNSUPPORTED path,
        // using the same object as the best result, so it completes through
        // authUnsupportedOnComplete.
        @Override
        public void onCodeSpecialState(String content, CodeSpecialState codeSpecialState) {
            stopQuickScanTimer();
            MyLogger.d("doublePping", "in code special state " + codeSpecialState.name());

            QRCodeData result = new QRCodeData();
            result.setMessage(content);
            result.setState(CodeState.OK);
            handleScanResult(ScanningContext.CONTENT,
                    result,
                    ProcessingStatus.UNSUPPORTED,
                    CaptureQualityEvent.NONE,
                    DoublePingState.CONTENT,
                    result);
        }

        // Stores the proportions for later layout changes, then applies them at once.
        @Override
        public void onConfigurationDone(float windowProportionWidth, float windowProportionHeight) {
            CameraFragment.this.windowProportionWidth = windowProportionWidth;
            CameraFragment.this.windowProportionHeight = windowProportionHeight;
            updateWindowProportion();
        }

        // The presenter gets the controller as well as the matcher result, so it can work on the
        // flow directly once the parameters are fetched.
        @Override
        public void onParamsNeeded(MatcherResult matcherResult) {
            MyLogger.d("doublePping", "start to get params from server");
            mPresenter.processOnParamsNeeded(matcherResult, controller);
        }
    };

}
