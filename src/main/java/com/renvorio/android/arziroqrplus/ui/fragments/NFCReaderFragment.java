/*
 * Checks an NFC-V tag against the RFID held in the saved scan record and shows whether it matched,
 * matched but was consumed, or did not match. onCreateView loads the record, and onResume resets
 * the result view and calls setupNfcReader, which enables foreground dispatch and starts a
 * one-second retry timer. onNewIntent hands NfcV tags to NfcVReaderTask, which reads the tag ID
 * off the main thread; its onPostExecute calls matchRfid and shows the outcome. The timer re-arms
 * itself through timerHandler until retryCount reaches 20, and then the not-found dialog appears.
 * onPause stops the timer and disables dispatch.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.NFCResultType;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.ui.views.NFCResultView;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;
import com.renvorio.android.arziroqrplus.util.NFCUtils;
import com.renvorio.android.arziroqrplus.util.SystemUtil;

import java.util.Arrays;
import java.util.Objects;

public class NFCReaderFragment extends BaseFragment {

    public static final String TAG = "NFCReaderFragmentTest";

    /**
     * Activity cached in onCreate; it is the context for every dialog built here.
     */
    private Context activityContext;

    private NfcAdapter nfcAdapter;
    private PendingIntent pendingIntent;
    private Toolbar toolbar;
    private View rootView;

    /**
     * Number of timer ticks since scanning last started; setScanning(true) adds one and
     * setScanning(false) resets it to 0.
     */
    private int retryCount = 0;
    /**
     * True while a blocking dialog is open; setupNfcReader will not start the timer while it is
     * set.
     */
    private boolean dialogShowing = false;
    private NFCResultView resultView;
    /**
     * Saved scan result from MainActivity; null when loading failed, which leads to the warning
     * dialog in loadSavedScan.
     */
    private DBHistoryRecordBean scanRecord;

    /**
     * Message 0 is the timer tick. The first setScanning(true) makes retryCount 1 and each tick
     * adds one, so the tick that arrives at count 20 shows the dialog, about 20 seconds after
     * scanning began.
     */
    Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);

            if (inputMessage.what == 0) {
                if (retryCount < 20) setScanning(true);
                else {
                    showTagNotFoundDialog();
                    setScanning(false);
                }
            }
        }
    };

    /**
     * Set while the NFC-disabled dialog is open, so that onResume skips setupNfcReader; both
     * dialog buttons clear it, and the next onResume runs setup again.
     */
    private boolean nfcDisabled = false;

    /**
     * Reads the tag ID on a background thread and reports the match result on the main thread.
     */
    private class NfcVReaderTask extends AsyncTask<Tag, Void, String[]> {

        @Override
        protected String[] doInBackground(Tag... tags) {

            // Only the first tag passed in is read; onNewIntent passes exactly one.
            Tag tag = tags[0];
            // onNewIntent starts this task only for tags that list NfcV, so the tag supports this
            // technology.
            NfcV nfcv = NfcV.get(tag);

            Log.d(TAG,"tagFromIntent.getTechList()== " + tag.getTechList().length);
            Log.d(TAG,"tagFromIntent.getId()== [" + tag.toString() + "]");
            byte[] bytesHexId = nfcv.getTag().getId();
            String[] hexId = MyStringUtils.ConvertHexByteArrayToString(bytesHexId);
            Log.d("Hex ID",Arrays.toString(hexId));
            Log.d("Hex ID",Arrays.toString(bytesHexId));
            return  hexId;
        }

        @Override
        protected void onPostExecute(String[] rfids){
            // Runs on the main thread, so the result view can be changed here.
            resultView.setVisibility(View.VISIBLE);
            resultView.showViewByResult(getContext(), matchRfid(rfids), scanRecord);
        }
    }

    @NonNull
    private NFCResultType matchRfid(String[] rfids){

        setScanning(false);

        String scannedRfid = scanRecord.getRfid();
        for (String rfid : rfids) {
            if (TextUtils.equals(rfid.toUpperCase(), scannedRfid.toUpperCase())) {
                if(scanRecord.checkConsumed()) return  NFCResultType.CONSUMED;
                else return NFCResultType.MATCHED;
            }
        }
        return NFCResultType.UNMATCHED;
    }

    /**
     * Any exception from the cast or the null check is only logged and leaves scanRecord null. The
     * null chain below then catches that case, along with records that lack auth data, scm data or
     * a non-empty "rfid" entry.
     */
    private void loadSavedScan(){

        try {

            scanRecord = ((MainActivity)Objects.requireNonNull(getLifecycleActivity())).getSavedScanResult();

        } catch (Exception e) {

            e.printStackTrace();
        }

        if(scanRecord == null || scanRecord.getVerifiedResultWithResponseCode() == null ||
                scanRecord.getVerifiedResultWithResponseCode().getAuthResult() == null ||
                scanRecord.getVerifiedResultWithResponseCode().getAuthResult().getScmData() == null ||
                TextUtils.isEmpty(scanRecord.getVerifiedResultWithResponseCode().getAuthResult().getScmData().get("rfid"))){

            // Keeps the retry timer from starting under this dialog; the dialog cannot be
            // cancelled, so its only exit is back to the camera.
            dialogShowing = true;
            MyMaterialDialogBuilderFactory.get(activityContext)
                    .title(R.string.string_warning)
                    .cancelable(false)
                    .content(R.string.rfid_dont_get_result_warning_dialog_content)
                    .positiveText(R.string.back_to_scan)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            goBackToCamera();
                        }})
                    .show();
        }
    }

    private void goBackToCamera() {
        // Stops the timer before switching, so no tick fires into this fragment after it leaves.
        setScanning(false);
        ((MainActivity)getLifecycleActivity()).switchFragment(TAG, CameraFragment.TAG, "");
    }

    /**
     * NFCUtils.hasNFC selects the case: ENABLE arms the reader, DISABLE asks the user to turn NFC
     * on, and any other value does nothing.
     */
    private void setupNfcReader() {

        switch (NFCUtils.hasNFC(getContext())) {

            case ENABLE:

                nfcAdapter = NfcAdapter.getDefaultAdapter(getLifecycleActivity());
                // The NFC service fills the tag into this intent, so it must be mutable:
                // FLAG_MUTABLE from API 31, older versions pass 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    pendingIntent = PendingIntent.getActivity(getLifecycleActivity(), 0,
                            new Intent(getLifecycleActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                            PendingIntent.FLAG_MUTABLE);
                } else {
                    pendingIntent = PendingIntent.getActivity(getLifecycleActivity(), 0,
                            new Intent(getLifecycleActivity(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
                }
                // Null filters and tech lists send every discovered tag to this activity.
                // onNewIntent then keeps only NfcV tags. Without a saved RFID (the warning
                // dialog of loadSavedScan) there is nothing to match, so no tag is taken.
                if (scanRecord != null && !TextUtils.isEmpty(scanRecord.getRfid())) {
                    nfcAdapter.enableForegroundDispatch(getLifecycleActivity(), pendingIntent, null, null);
                }

                // The reading animation is loaded each time the reader is set up.
                showReaderGif();
                // The timer starts only when no result is showing and no blocking dialog is open.
                if(resultView.getVisibility() == View.GONE && !dialogShowing) setScanning(true);

                break;

            case DISABLE:

                // Blocks onResume from rerunning setup while this dialog is open.
                nfcDisabled = true;
                setScanning(false);

                MyMaterialDialogBuilderFactory.get(activityContext)
                        .title(R.string.string_warning)
                        .content(R.string.tv_compatibility_rfid_need_enable)
                        .positiveText(R.string.turn_one_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Cleared before opening settings, so that on return onResume sets
                                // up the reader again.
                                nfcDisabled = false;
                                SystemUtil.openSystemSettings(getLifecycleActivity(), Settings.ACTION_NFC_SETTINGS);
                            }
                        })
                        .negativeText(R.string.back_to_scan)
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                nfcDisabled = false;
                                goBackToCamera();
                            }
                        })
                        .show();
                break;

            default:
                break;
        }
    }

    private void setupToolbar(){

        toolbar = rootView.findViewById(R.id.nfc_toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While a result is showing, back restarts the scan: onResume hides the result and
                // sets up the reader again. Otherwise back returns to the camera.
                if(resultView.isShown()) {
                    onResume();
                } else goBackToCamera();
            }
        });
        // The toolbar's built-in title is cleared, and the title goes into the layout's own
        // TextView instead.
        toolbar.setTitle("");
        setToolbarTitle(R.string.app_name);
    }

    private void showReaderGif () {

        // Inline HTML shows the bundled reading GIF centered at 200 pixels wide, using the WebView
        // to animate it.
        String html = "<HTML><body bgcolor='#fafafa'><div align=" + "center" + "><IMG width=\"200\" src='file:///android_asset/RFID_reading_small.gif'/></div></body></html>";
        ((WebView) rootView.findViewById(R.id.nfc_reader_gif)).loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    private void setToolbarTitle(int stringResId) {

        TextView tv = toolbar.findViewById(R.id.nfc_toolbar_title);
        tv.setText(getString(stringResId));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Stored here because it is used later by dialogs and toasts.
        activityContext = getLifecycleActivity();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Log.d("nfc", "NFCReaderFragment onCreateView");

        // Inflated with no parent.
        rootView = inflater.inflate(R.layout.nfcreader_layout, null);

        // Runs before resultView is looked up; the back listener only reads resultView when it is
        // clicked, so this order is fine.
        setupToolbar();

        resultView = rootView.findViewById(R.id.nfc_result);
        resultView.setButtonsOnClickListener(new NFCResultView.OnButtonsClickListener() {
            @Override
            public void onClickReport() {
                Toast.makeText(activityContext, "report to somewhere.", Toast.LENGTH_SHORT).show();
                goBackToCamera();
            }

            @Override
            public void onClickScanAgain() {

                goBackToCamera();
            }
        });

        // Runs during view creation, before onResume calls setupNfcReader, so the dispatch check
        // there sees the loaded record.
        loadSavedScan();

        return rootView;
    }

    private void showTagNotFoundDialog() {

        // Holds off the timer until the user picks an option; Try again starts a fresh count from
        // the current retryCount.
        dialogShowing = true;
        MyMaterialDialogBuilderFactory.get(activityContext)
                .title(R.string.rfid_tags_not_found)
                .content(R.string.rfid_not_find_warning_content)
                .positiveText(R.string.try_again)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogShowing = false;
                        setScanning(true);
                    }})
                .negativeText(R.string.cancel)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialogShowing = false;
                        setScanning(false);
                        goBackToCamera();
                    }})
                .show();
    }

    private void setScanning(boolean setTrueToScanning){

        if(setTrueToScanning) {
            retryCount++;
            timerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The Runnable sends message 0, and handleMessage decides whether to tick
                    // again or give up.
                    timerHandler.sendEmptyMessage(0);
                }
            }, 1000);
        }
        else {
            retryCount = 0;
            timerHandler.removeMessages(0);
        }
        View v = rootView.findViewById(R.id.nfc_scan_timer);
        v.setVisibility(View.GONE);
    }

    /**
     * Tags that do not list NfcV among their technologies, and intents without a tag extra, are
     * ignored; a matching tag starts one reader task.
     */
    public void onNewIntent(Intent intent) {

        Log.d("nfc", "NFCReaderFragment onNewIntent");

        Log.d("nfc", "processIntent:: " + intent.getAction());
        Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        if (tagFromIntent != null) {

            Log.d("nfc", tagFromIntent.toString());

            String[] allTechformat = tagFromIntent.getTechList();
            String allowNFC = NfcV.class.getName();

            for (String tech : allTechformat) {
                if (allowNFC.equals(tech)) {
                    Log.d("Tech", tech);
                    new NfcVReaderTask().execute(tagFromIntent);
                    // Stops after the first match, so a tag is read only once.
                    break;
                }
            }

        }
    }

    @Override
    public void onPause() {

        super.onPause();

        // Stops the timer so no tick or dialog fires while the fragment is paused.
        setScanning(false);
        // the adapter is only set up when NFC is enabled
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(getLifecycleActivity());
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        ((MainActivity) getLifecycleActivity()).hideToolbar(true);

        // Skipped while the NFC-disabled dialog is open, so that dialog is not stacked again.
        if(!nfcDisabled) {
            // Clears any earlier result, so the condition in setupNfcReader lets the timer start.
            resultView.setVisibility(View.GONE);
            setupNfcReader();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        ((MainActivity) getLifecycleActivity()).hideToolbar(false);
    }
}
