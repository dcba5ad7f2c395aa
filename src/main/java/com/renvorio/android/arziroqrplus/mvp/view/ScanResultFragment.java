/*
 * Displays one scan result, a DBHistoryRecordBean taken from MainActivity in onCreate, or a
 * placeholder offline record when none is available. onCreateView inflates the result layout,
 * wires the result view's action callbacks and hides the copy menu until the view asks for it. The
 * copy item puts the view's regular text on the clipboard. Actions lead to the camera, the NFC
 * reader, NFC settings or the supported-phones list. Each onResume enforces the history size limit
 * by deleting the oldest record and, if enabled, warning the user.
 */
package com.renvorio.android.arziroqrplus.mvp.view;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.ScanTransferState;
import com.renvorio.android.arziroqrplus.mvp.models.WifiStatusType;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBeanDao;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.activity.SupportedPhoneListActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.BaseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.NFCReaderFragment;
import com.renvorio.android.arziroqrplus.ui.views.MyMaterialDialogBuilderFactory;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;
import com.renvorio.android.arziroqrplus.ui.views.ScanResultViewV2;
import com.renvorio.android.arziroqrplus.util.FileUtil;
import com.renvorio.android.arziroqrplus.util.NFCUtils;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.melletra.mobile.android_sdk.core.QRCodeData;

import java.util.Objects;

public class ScanResultFragment extends BaseFragment {

    public static final String TAG = ScanResultFragment.class.getSimpleName();

    /**
     * Set in onCreate and stays null only if that block throws, in which case onCreateView
     * inflates the empty error layout.
     */
    private DBHistoryRecordBean scanResult;
    private View rootView;


    /**
     * Assigned only in onCreateView when scanResult is present, and null when the error layout was
     * inflated instead.
     */
    public ScanResultViewV2 mResultView;

    /**
     * Must run after mResultView is found in onCreateView. showCopyIcon reveals the options menu
     * that onCreateView hid.
     */
    private void setResultListeners() {
        mResultView.setOnClickActionsListener(new ScanResultViewV2.onClickActionsListener() {
            @Override
            public void onReportClick() {

            }

            @Override
            public void onScanAgainClick() {
                scanAgain();

            }

            @Override
            public void onNFCbuttonClick() {
                handleNfcStatus();
            }

            @Override
            public void showWhyLinkTo() {
                try {
                    // Any failure to start the activity, including a detached fragment, is printed
                    // and ignored.
                    Objects.requireNonNull(getLifecycleActivity()).startActivity(new Intent(getLifecycleActivity(), SupportedPhoneListActivity.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void showCopyIcon() {
                setMenuVisibility(true);
            }
        });
    }

    /**
     * Branches on NFCUtils.hasNFC. ENABLE goes straight to the NFC reader fragment, DISABLE offers
     * a dialog that opens the system NFC settings, and NONE shows a not-supported notice.
     * requireNonNull throws if the fragment is detached.
     */
    private void handleNfcStatus() {
        switch (NFCUtils.hasNFC(Objects.requireNonNull(getContext()))) {
            case ENABLE:

                ((MainActivity) Objects.requireNonNull(getLifecycleActivity())).switchFragment(TAG,
                        NFCReaderFragment.TAG, "");
                break;

            case DISABLE:
                MyMaterialDialogBuilderFactory.get(getLifecycleActivity())
                        .title(R.string.string_warning)
                        .content(R.string.tv_compatibility_rfid_need_enable)
                        .positiveText(R.string.turn_one_now)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                SystemUtil.openSystemSettings(getLifecycleActivity(), Settings.ACTION_NFC_SETTINGS);

                            }
                        }).
                        negativeText(R.string.cancel)
                        .show();
                break;

            case NONE:
                MyMaterialDialogBuilderFactory.get(getLifecycleActivity())
                        .title(R.string.title_rfid_not_supported)
                        .content(R.string.sorry_your_phone_doesnt_support_rfid)
                        .positiveText(R.string.string_ok).show();
                break;
        }
    }

    /**
     * Passes fromNativeScan as the extra argument when switching back to the camera.
     */
    private void scanAgain() {
        ((MainActivity) Objects.requireNonNull(getLifecycleActivity())).switchFragment(TAG,
                CameraFragment.TAG, "fromNativeScan");
    }

    /**
     * Once 50 or more records exist, the one with the smallest _id is deleted together with its
     * two image files. Only one record goes per call, so with 52 records one call leaves 51.
     */
    public void checkHistoryCount() {
        if (DBHelper.getDaoSession(getContext()).getDBHistoryRecordBeanDao().queryBuilder().count() >= 50) {
            // get oldest record
            DBHistoryRecordBean recordBean = DBHelper.getDaoSession(getContext()).getDBHistoryRecordBeanDao().queryBuilder().limit(1).orderAsc(DBHistoryRecordBeanDao.Properties._id).list().get(0);

            //  delete base image file
            FileUtil.deleteFile(recordBean.getBaseImg());

            //  delete crop image file
            FileUtil.deleteFile(recordBean.getCropImg());

            //  delete oldest record from db
            DBHelper.getDaoSession(getContext()).getDBHistoryRecordBeanDao().delete(recordBean);

            //  check if we should show a dialog about the history size limit
            if (SharedPreferencesHelper.showMaxHistoryAlert(getLifecycleActivity())) {
                // The alert cannot be dismissed by cancelling. It offers a single checkable item
                // whose checked text is passed to the callback below.
                MaterialDialog.Builder builder = (MyMaterialDialogBuilderFactory.get(getLifecycleActivity()))
                        .cancelable(false)
                        .title(R.string.hist_max_size)
                        .content(R.string.hist_max_size_text)
                        .items(Objects.requireNonNull(getLifecycleActivity()).getResources().getString(R.string.do_not_show_again))
                        .itemsCallbackMultiChoice(null, new MaterialDialog.ListCallbackMultiChoice() {

                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {

                                // unset show alert preference ("show this alert only once..")
                                SharedPreferencesHelper.setShowMaxHistoryAlert(getLifecycleActivity(), text.length <= 0);
                                return true;

                            }
                        })
                        .positiveText(R.string.string_ok);

                builder.show();
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Without a host activity or a saved result, a placeholder record is built, marked
            // DONE and OFFLINE and carrying the message "no result data passed", so the result
            // view still has something to render.
            if (getLifecycleActivity() == null || ((MainActivity) getLifecycleActivity()).getSavedScanResult() == null) {
                MyToast.shortShow(getContext(), "no result data passed");
                DBHistoryRecordBean dbRecord = new DBHistoryRecordBean();
                dbRecord.setBaseSync(ScanTransferState.DONE);
                dbRecord.setWifiStatus(WifiStatusType.OFFLINE);
                LocalResultBean localResultBean = new LocalResultBean();
                QRCodeData qrCodeData = new QRCodeData();
                qrCodeData.setMessage("no result data passed");
                localResultBean.setQrCodeData(qrCodeData);
                dbRecord.setLocalResultBean(localResultBean);
                scanResult = dbRecord;
            } else {
                scanResult = ((MainActivity) getLifecycleActivity()).getSavedScanResult();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.scan_result_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        if (scanResult != null) {
            rootView = inflater.inflate(R.layout.scanresult_layout, container, false);
            mResultView = rootView.findViewById(R.id.scan_result_layout);

            // The menu stays hidden until the result view calls showCopyIcon.
            setHasOptionsMenu(true);
            setMenuVisibility(false);

            setResultListeners();

            mResultView.showResultBasedOnResultUIType(scanResult);
        } else {
            // A null scanResult gets the empty error layout, with no listeners and no options
            // menu.
            rootView = inflater.inflate(R.layout.error_emputy_layout, container, false);
        }


        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.scan_result_copy:
                try {
                    // Copies the result view's regular string as plain text labelled MSG. Any
                    // failure, such as a missing clipboard service, is shown in a toast with the
                    // exception message.
                    ClipboardManager clipboard = (ClipboardManager) Objects.requireNonNull(getLifecycleActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("MSG", mResultView.getRegularStr());
                    Objects.requireNonNull(clipboard).setPrimaryClip(clip);
                    MyToast.shortShow(getContext(), R.string.scan_result_text_copied);
                } catch (Exception e) {
                    e.printStackTrace();
                    MyToast.shortShow(getContext(), e.getMessage());

                }
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so once the limit is reached each return to this screen deletes
        // one more old record.
        checkHistoryCount();
    }
}
