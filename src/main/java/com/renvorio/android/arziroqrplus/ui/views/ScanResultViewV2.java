/*
 * A custom LinearLayout that inflates a scan-result layout and, for one history record, fills in
 * the product image, brand, product name, serial number, status icon, colours and buttons to match
 * the record's ResultUIType. Each call to showResultBasedOnResultUIType first resets every
 * per-result view and button to defaults. When the auth result carries a more-info URL, it then
 * fills in the shared product details. Finally a switch applies the styling for each type. Button
 * clicks go to the onClickActionsListener given through setOnClickActionsListener, and for regular
 * codes the decoded message is kept in regularStr for later reading.
 */
package com.renvorio.android.arziroqrplus.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.flex.FlexScanResultViewFeature2;
import com.renvorio.android.arziroqrplus.mvp.models.ResultUIType;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.util.ImageUtil;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;
import com.renvorio.android.arziroqrplus.util.STUtil;
import com.renvorio.android.arziroqrplus.util.SystemUtil;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.melletra.mobile.android_api.model.auth.AuthResult;

/**
 * View references are looked up once in initViews and reused for every record shown, so each
 * display must first undo what the previous one set.
 */
public class ScanResultViewV2 extends LinearLayout {

    /**
     * Tag for the error logs written when a result has no auth data or no more-info URL, or when
     * the listener is missing.
     */
    private static final String logTag = ScanResultViewV2.class.getSimpleName();

    private View rootView;

    private ImageView productImage, statusImage;

    private TextView productionBrand, centerMsg1, centerMsg2, centerMsg3, failReason;

    /**
     * The help block is shown only for VERIFIED_Q1 and the warning block only for ACTIVE_SID;
     * resetViews hides both.
     */
    private LinearLayout activeHelpMsg, activeWarningMsg;

    /**
     * Passed to ImageUtil along with the product image on every load.
     */
    private ProgressBar progressBar;

    private TextView nfcButton, bottomButton1, bottomButton2, reportButton,  centerLeftBar;
    /**
     * The Context given to whichever constructor ran; it is used for resources, Glide and opening
     * web pages.
     */
    private Context context;

    /**
     * Stays null until setOnClickActionsListener is called; the click handlers and the REGULAR_R1
     * branch call it directly, so it must be set before a result is shown or clicked.
     */
    private ScanResultViewV2.onClickActionsListener actionsListener;



    /**
     * The layout is inflated with a null parent, so its root's XML layout params are not applied
     * and addView gives it default params from this LinearLayout. The last five lookups go through
     * this view's own findViewById, which searches all descendants, so they find their views only
     * because rootView has already been added.
     */
    private void initViews() {
        addView(rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_scan_result_v2, null));
        productImage = rootView.findViewById(R.id.scan_result_product_img);
        statusImage = rootView.findViewById(R.id.scan_result_status_img);
        productionBrand = rootView.findViewById(R.id.scan_result_production_brand);
        centerMsg1 = rootView.findViewById(R.id.scan_result_center_msg_1);
        centerMsg2 = rootView.findViewById(R.id.scan_result_center_msg_2);
        centerMsg3 = rootView.findViewById(R.id.scan_result_center_msg_3);
        failReason = rootView.findViewById(R.id.scan_result_fail_reason);
        activeHelpMsg = rootView.findViewById(R.id.scan_result_active_help_msg);
        activeWarningMsg = rootView.findViewById(R.id.scan_result_active_warning_msg);
        progressBar = rootView.findViewById(R.id.scan_result_progressbar);
        nfcButton = findViewById(R.id.scan_result_nfc);
        bottomButton1 = findViewById(R.id.scan_result_bottom_button1);
        bottomButton2 = findViewById(R.id.scan_result_bottom_button2);
        reportButton = findViewById(R.id.scan_result_report);
        centerLeftBar = findViewById(R.id.scan_result_center_left_bar);
    }

    /**
     * Callbacks through which the host handles the buttons; all but showCopyIcon are triggered by
     * clicks.
     */
    public interface onClickActionsListener {
        void onScanAgainClick();

        void onNFCbuttonClick();

        void onReportClick();

        /**
         * Invoked directly when a REGULAR_R1 result is displayed, not by a click.
         */
        void showCopyIcon();

        /**
         * Invoked by bottomButton1 in the VERIFIED_Q1 case, which relabels that button with the
         * "why" text.
         */
        void showWhyLinkTo();
    }

    /**
     * Restores default text, colours and backgrounds for the bottom buttons. It rebinds
     * bottomButton2 to scan-again because REGULAR_R1 points it at the report page instead, and
     * drops bottomButton1's listener, which each result that shows it with a link binds anew.
     */
    private void setupBottomButtons() {
        bottomButton1.setVisibility(GONE);
        bottomButton2.setVisibility(GONE);
        nfcButton.setVisibility(GONE);
        reportButton.setVisibility(GONE);

        bottomButton1.setText(R.string.string_more_info);
        bottomButton2.setText(R.string.back_to_scan);

        bottomButton1.setTextColor(context.getResources().getColor(R.color.white_color));
        bottomButton2.setTextColor(context.getResources().getColor(R.color.ce80033));

        bottomButton1.setBackgroundResource(R.drawable.splash_ok_button_background);
        bottomButton2.setBackgroundResource(R.drawable.result_scan_again_button_background);

        bottomButton1.setOnClickListener(null);
        bottomButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsListener.onScanAgainClick();
            }
        });
        nfcButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsListener.onNFCbuttonClick();
            }
        });
        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                actionsListener.onReportClick();
            }
        });

    }

    /**
     * Hides and clears everything a previous record may have turned on, so reusing the view for
     * another record starts from the same state.
     */
    private void resetViews() {
        productionBrand.setVisibility(GONE);
        statusImage.setVisibility(GONE);
        productImage.setVisibility(GONE);
        failReason.setVisibility(GONE);
        failReason.setText("");
        activeHelpMsg.setVisibility(GONE);
        activeWarningMsg.setVisibility(GONE);
        // Undoes the 0.5 alpha set by the counterfeit and unable-to-verify cases, the regular
        // code's centred image on grey, its messages and the image an earlier result loaded.
        productImage.setAlpha(1f);
        productImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        productImage.setBackground(null);
        centerMsg2.setText("");
        centerMsg3.setText("");
        // The A1 and A3 cases set their icon as a background, and an ImageView draws its image
        // over its background. Clearing here drops the GIF or hand image left by an earlier Q1 or
        // unable-to-verify result, and cancels any load still pending.
        Glide.with(context).clear(statusImage);
        setupBottomButtons();
    }

    /**
     * When the auth result, its product or the image URL is null, an empty URL is passed rather
     * than skipping the call, so ImageUtil runs for every record.
     */
    private void loadProductImage(Context context, AuthResult authResult) {
        if(authResult != null && authResult.getProduct() != null && authResult.getProduct().getImage() !=null){
            ImageUtil.setImgByUrl(context,productImage,authResult.getProduct().getImage(),progressBar);
        }else{
            ImageUtil.setImgByUrl(context,productImage,"",progressBar);
        }
    }
    /**
     * Requires a non-null authResult, which holds because it is only called from the branch that
     * has a more-info URL. A brand with an empty name shows the literal "None", while a missing
     * brand hides the view.
     */
    private void setBrandName(AuthResult authResult) {
        if (authResult.getBrand() != null) {
            productionBrand.setVisibility(VISIBLE);
            if (TextUtils.isEmpty(authResult.getBrand().getName())) {
                productionBrand.setText("None");
            } else {
                productionBrand.setText(authResult.getBrand().getName());
            }
        } else {
            productionBrand.setVisibility(GONE);
        }
    }

    /**
     * An empty or null serial is formatted into the same string resource as "N/A". For example,
     * serial "" shows the resource with "N/A" in place of the number.
     */
    private void setSerialNumber(AuthResult authResult) {
        if (TextUtils.isEmpty(authResult.getSerialNumber())) {
            centerMsg3.setText(String.format(context.getString(R.string.tv_scan_result_serialnumber), "N/A"));
        } else {
            centerMsg3.setText(String.format(context.getString(R.string.tv_scan_result_serialnumber), authResult.getSerialNumber()));
        }
    }
    /**
     * True only when the SCM data map exists and its "rfid" entry is non-empty, so {"rfid": ""}
     * gives false. The A1, Q1, SID and verified-only cases use it to decide whether to show
     * nfcButton.
     */
    private boolean hasRfid(AuthResult authResult) {
        return null != authResult.getScmData() && !TextUtils.isEmpty(authResult.getScmData().get("rfid"));
    }
    /**
     * Follows the same rule as the brand: a product with an empty name shows "None", and no
     * product hides centerMsg2.
     */
    private void setTvScanResultCenterMsg2(AuthResult authResult) {

        if (authResult.getProduct() != null) {
            centerMsg2.setVisibility(VISIBLE);
            if (TextUtils.isEmpty(authResult.getProduct().getName())) {
                centerMsg2.setText("None");
            } else {
                centerMsg2.setText(authResult.getProduct().getName());
            }
        } else {
            centerMsg2.setVisibility(GONE);
        }
    }

    /**
     * Set only by the REGULAR_R1 case or the setter; resetViews does not clear it, so it keeps the
     * last regular code's message while other result types are shown.
     */
    private String regularStr;

    /**
     * Returns the literal "NULL" for both null and empty, so callers never get null.
     */
    public String getRegularStr() {
        if (TextUtils.isEmpty(regularStr)) {
            return "NULL";
        }

        return regularStr;
    }

    public void setOnClickActionsListener(@NonNull onClickActionsListener actionsListener) {
        this.actionsListener = actionsListener;
    }

    public void setRegularStr(String regularStr) {
        this.regularStr = regularStr;
    }

    /**
     * Constructor for creating the view from code; it inflates its children at once.
     */
    public ScanResultViewV2(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    /**
     * Order matters here: the reset runs first, then the shared product details, then the switch,
     * which may overwrite the button text, listeners, visibility and image set earlier.
     */
    public void showResultBasedOnResultUIType(@NonNull DBHistoryRecordBean historyBean) {
        resetViews();
        productImage.setVisibility(VISIBLE);
        // Null when the record has no verified result or that result has no auth data, which
        // happens for example with offline or regular codes.
        AuthResult authResult = null != historyBean.getVerifiedResultWithResponseCode() && historyBean.getVerifiedResultWithResponseCode().getAuthResult() != null
                ? historyBean.getVerifiedResultWithResponseCode().getAuthResult() : null;

        // Without a URL, brand, product name and serial are not filled in, so they stay as
        // resetViews left them: brand hidden, name and serial text empty. Gson writes a null auth
        // result as "null" in the log.
        if (null == authResult || TextUtils.isEmpty(MyStringUtils.getMoreInfoUrl(authResult))) {
            Log.e(logTag,"authResult is null or no more info URL");
            Log.e(logTag, new Gson().toJson(authResult));
            loadProductImage(context,authResult);
            bottomButton1.setVisibility(GONE);
        } else {
            setBrandName(authResult);
            setTvScanResultCenterMsg2(authResult);
            setSerialNumber(authResult);
            // Held in a local variable so the click listener captures the URL from this record,
            // not one looked up at click time.
            String moreInfoUrl = MyStringUtils.getMoreInfoUrl(authResult);
            bottomButton1.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    SystemUtil.startWeb(context, moreInfoUrl);
                    Log.d("moreinfo_click", moreInfoUrl + "");
                }
            });
            loadProductImage(context,authResult);
            bottomButton1.setVisibility(VISIBLE);
        }

        // Types with no case here keep only the reset defaults and the shared product details from
        // above.
        switch (historyBean.getResultType()) {

            // Green scheme with the OK icon as a background. bottomButton1 stays visible only when
            // a more-info URL exists, and bottomButton2 goes back to scanning.
            case GENUINE_A1:
                productionBrand.setBackgroundColor(context.getResources().getColor(R.color.c77c61a));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(R.color.c77c61a));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.c77c61a));
                statusImage.setVisibility(VISIBLE);
                statusImage.setBackground(getContext().getResources().getDrawable(R.drawable.ok));
                centerMsg1.setVisibility(VISIBLE);
                centerMsg1.setText(R.string.string_genuine);
                centerMsg1.setTextColor(getContext().getResources().getColor(R.color.c77c61a));
                if (hasRfid(authResult)) {
                    nfcButton.setVisibility(VISIBLE);
                } else {
                    nfcButton.setVisibility(GONE);
                }
                if (!TextUtils.isEmpty(MyStringUtils.getMoreInfoUrl(authResult))) {

                    bottomButton1.setVisibility(VISIBLE);
                }
                bottomButton2.setVisibility(VISIBLE);
                break;

            // Red scheme with a dimmed product image. bottomButton1 keeps the visibility and
            // more-info listener set above according to whether the URL exists.
            case SUSPECTEDCOUNTERFEIT_A3:
                productionBrand.setBackgroundColor(context.getResources().getColor(R.color.cff0d00));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.cff0d00));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(R.color.cff0d00));
                centerMsg1.setVisibility(VISIBLE);
                centerMsg1.setText(R.string.string_suspected_counterfeit);
                centerMsg1.setTextColor(context.getResources().getColor(R.color.cff0d00));
                statusImage.setVisibility(VISIBLE);
                statusImage.setBackground(getContext().getResources().getDrawable(R.drawable.counterfeit_big));
                productImage.setAlpha(0.5f);
                bottomButton1.setText(R.string.string_more_info);
                bottomButton2.setVisibility(VISIBLE);
                break;

            // A plain, non-product QR code. The display is driven by the decoded message in the
            // local result rather than by authResult.
            case REGULAR_R1:

                if (actionsListener == null) {
                    Log.e(logTag, "onChangeOptionsMenuListener ==null");
                }
                actionsListener.showCopyIcon();

                // Replaces any product image loaded above with the regular-code drawable, unscaled
                // and centred on grey. resetViews restores the scale type and clears the
                // background before the next record.
                productImage.setImageDrawable(context.getDrawable(R.drawable.regular));
                productImage.setScaleType(ImageView.ScaleType.CENTER);
                productImage.setBackgroundColor(getResources().getColor(R.color.c999999));
                centerLeftBar.setBackgroundColor(getContext().getResources().getColor(R.color.c999999));
                centerMsg1.setTextColor(getContext().getResources().getColor(R.color.c999999));

                // Taken from the local QR data, so this case works even when authResult is null.
                // It is stored for getRegularStr and also shown in centerMsg3.
                String regular = historyBean.getLocalResultBean().getQrCodeData().getMessage();
                setRegularStr(regular);

                // Records that STUtil identifies pick the offline-scan label; all others get the
                // regular-code label.
                if(STUtil.checkBelongsToST(historyBean)){
                    centerMsg1.setText(R.string.tv_history_production_name_offline_scan);
                }else{
                    centerMsg1.setText(R.string.message_regular_qr_code_found);
                }
                centerMsg2.setText(context.getResources().getString(R.string.tv_scan_result_regular_warning));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.cff7f00));
                centerMsg3.setText(String.format(context.getResources().getString(R.string.tv_scan_result_regular_code_msg), regular));
                // The two buttons swap roles: button1 scans again and button2 opens the report
                // page in the browser. setupBottomButtons rebinds both on the next display.
                bottomButton1.setVisibility(VISIBLE);
                bottomButton1.setText(R.string.back_to_scan);
                bottomButton1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionsListener.onScanAgainClick();
                    }
                });
                bottomButton2.setVisibility(VISIBLE);
                bottomButton2.setText(R.string.string_report);
                bottomButton2.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SystemUtil.startWeb(context, "https://sites.report.example/clients/partner/report.html");
                    }
                });
                break;

            // Blue scheme with the help block and an animated GIF loaded through Glide.
            // bottomButton1 is shown even without a URL, and its new listener replaces the
            // more-info one set above with showWhyLinkTo.
            case VERIFIED_Q1:
                productionBrand.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerMsg1.setTextColor(getContext().getResources().getColor(R.color.c65bbef));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.c65bbef));


                centerMsg1.setText(R.string.tv_scan_result_active_code);
                bottomButton1.setBackgroundResource(R.drawable.scanresult_yellow_fill_background);
                bottomButton2.setBackgroundResource(R.drawable.shape_rectangle_white_with_red_border);
                bottomButton2.setTextColor(context.getResources().getColor(R.color.cff7f00));
                bottomButton1.setText(context.getResources().getText(R.string.tv_scan_result_why));
                activeHelpMsg.setVisibility(VISIBLE);
                statusImage.setVisibility(VISIBLE);
                Glide.with(context).asGif().load(R.drawable.scanresult_active_help_gif).into(statusImage);
                bottomButton1.setVisibility(VISIBLE);
                bottomButton1.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionsListener.showWhyLinkTo();
                    }
                });
                bottomButton2.setVisibility(VISIBLE);
                if (hasRfid(authResult)) {
                    nfcButton.setVisibility(VISIBLE);
                } else {
                    nfcButton.setVisibility(GONE);
                }
                break;

            // Blue scheme with the warning block. bottomButton1 is shown whatever the URL check
            // decided; its listener is either the more-info one set above or none, as left by
            // setupBottomButtons.
            case ACTIVE_SID:
                productionBrand.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerMsg1.setTextColor(getContext().getResources().getColor(R.color.c65bbef));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.c65bbef));
                centerMsg1.setText(R.string.tv_scan_result_active_code);
                activeWarningMsg.setVisibility(VISIBLE);
                bottomButton1.setVisibility(VISIBLE);
                bottomButton2.setVisibility(VISIBLE);
                if (hasRfid(authResult)) {
                    nfcButton.setVisibility(VISIBLE);
                } else {
                    nfcButton.setVisibility(GONE);
                }
                break;

            // Same blue scheme and buttons as ACTIVE_SID but with neither the help nor the warning
            // block.
            case ACTIVE_CODE_VERIFIED_ONLY:
                productionBrand.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(R.color.c65bbef));
                centerMsg1.setTextColor(getContext().getResources().getColor(R.color.c65bbef));
                centerMsg2.setTextColor(context.getResources().getColor(R.color.c65bbef));
                centerMsg1.setText(R.string.tv_scan_result_active_code);
                bottomButton1.setVisibility(VISIBLE);
                bottomButton2.setVisibility(VISIBLE);

                if (hasRfid(authResult)) {
                    nfcButton.setVisibility(VISIBLE);
                } else {
                    nfcButton.setVisibility(GONE);
                }
                break;

            // All seven unable-to-verify types share one branch. A5 (unreadable) uses grey and the
            // rest use red, so B1, for example, colours the brand, bar, messages and reason with
            // cf43838.
            case UNABLE2VERIFY_UNREADABLE_A5:
            case UNABLE2VERIFY_UNTRAINED_A7:
            case UNABLE2VERIFY_BLACKLISTED_B1:
            case UNABLE2VERIFY_CONSUMED_C1:
            case UNABLE2VERIFY_ERROR_EXCEPT404_H1:
            case UNABLE2VERIFY_INACTIVE_OR_404_N1:
            case UNABLE2VERIFY_404_N1:
                int color;
                statusImage.setVisibility(VISIBLE);
                productImage.setAlpha(0.5f);
                Glide.with(context).load(R.drawable.hand_copy).into(statusImage);
                if (historyBean.getResultType() == ResultUIType.UNABLE2VERIFY_UNREADABLE_A5) {
                    color = R.color.gray_color;
                } else {
                    color = R.color.cf43838;
                }
                productionBrand.setBackgroundColor(context.getResources().getColor(color));
                centerLeftBar.setBackgroundColor(context.getResources().getColor(color));
                centerMsg1.setTextColor(context.getResources().getColor(color));
                centerMsg1.setText(R.string.string_unable_to_verify);
                centerMsg2.setTextColor(context.getResources().getColor(color));
                failReason.setVisibility(VISIBLE);
                failReason.setTextColor(getContext().getResources().getColor(color));
                bottomButton1.setText(R.string.string_more_info);
                // This runs after the defaults above have been set on centerMsg1, failReason and
                // statusImage, so whatever it writes to those views takes precedence.
                new FlexScanResultViewFeature2().setForUnableToVerify(getContext(), historyBean, centerMsg1, failReason, statusImage);
                // Unlike the active cases, this branch repeats the URL check, so the more-info
                // button only appears when there is a link to open.
                if (!TextUtils.isEmpty(MyStringUtils.getMoreInfoUrl(authResult))) {
                    bottomButton1.setVisibility(VISIBLE);
                } else {
                    bottomButton1.setVisibility(GONE);
                }
                bottomButton2.setText(R.string.back_to_scan);
                bottomButton2.setVisibility(VISIBLE);
                break;
        }
    }

    /**
     * Delegates to the three-argument constructor, which already stores the context and inflates
     * the views; the assignment after it stores the same value again.
     */
    public ScanResultViewV2(Context context, AttributeSet attrs) {
        this(context,attrs,0);
        this.context = context;
    }

    public ScanResultViewV2(Context context, AttributeSet attrs, int defStyleattr) {
        super(context, attrs, defStyleattr);
        this.context = context;
        initViews();
    }


    /**
     * A separate callback pair for showing and hiding a copy icon. The REGULAR_R1 case calls the
     * showCopyIcon of onClickActionsListener, not this one.
     */
    public interface OnChangeOptionsMenuListener {
        void showCopyIcon();

        void hideCopyIcon();
    }
}
