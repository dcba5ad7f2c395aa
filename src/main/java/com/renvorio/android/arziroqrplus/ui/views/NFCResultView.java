/*
 * A custom LinearLayout shows the outcome of an NFC authenticity check. Every constructor inflates
 * the result layout and caches its child views through initViews, which must run before any other
 * method because they all dereference those fields. showViewByResult first resets everything
 * through hideResultViews, then shows the product image, status and message for a MATCHED,
 * UNMATCHED or CONSUMED result taken from a history record. A listener set by
 * setButtonsOnClickListener receives scan-again and report taps, while the more-info and
 * product-image taps open web pages directly.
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
import android.widget.TextView;

import com.renvorio.android.arziroqrplus.R;
import com.renvorio.android.arziroqrplus.mvp.models.NFCResultType;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.util.ImageUtil;
import com.renvorio.android.arziroqrplus.util.MyStringUtils;
import com.renvorio.android.arziroqrplus.util.SystemUtil;

public class NFCResultView extends LinearLayout {

    private ImageView matchImage;
    private ImageView mismatchImage;
    private TextView statusText;
    private TextView messageText;
    private ImageView productImage;
    private TextView scanAgainButton;
    private TextView reportButton;
    private TextView moreInfoButton;
    private View resultView;

    public NFCResultView(Context context) {
        super(context);

        initViews();
    }

    public NFCResultView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NFCResultView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initViews();
    }

    private void initViews(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // A null parent means the layout root's own layout_ attributes are ignored; addView then
        // gives it this LinearLayout's default layout parameters.
        resultView = inflater.inflate(R.layout.view_nfc_result, null);
        addView(resultView);
        // These three lookups search from this view and the rest from resultView; both reach the
        // same tree because resultView is now a child.
        scanAgainButton = findViewById(R.id.nfc_result_scanagain);
        reportButton = findViewById(R.id.nfc_result_report);
        moreInfoButton  = findViewById(R.id.nfc_result_moreinfo);
        productImage = resultView.findViewById(R.id.nfc_result_procudtion_img);
        matchImage = resultView.findViewById(R.id.nfc_result_match_img);
        mismatchImage = resultView.findViewById(R.id.nfc_result_mismatch_img);
        statusText = resultView.findViewById(R.id.nfc_result_status_text);
        messageText = resultView.findViewById(R.id.nfc_result_status_message1);
    }

    /**
     * Resets state a previous result may have left: buttons and result icons hidden, message
     * cleared and the product-image tap handler removed. Status text is not cleared here, but
     * every handled result type overwrites it.
     */
    private void hideResultViews(){
        moreInfoButton.setVisibility(GONE);
        scanAgainButton.setVisibility(GONE);
        reportButton.setVisibility(GONE);

        matchImage.setVisibility(GONE);
        mismatchImage.setVisibility(GONE);
        messageText.setText("");
        productImage.setOnClickListener(null);
    }

    /**
     * Calling again replaces both handlers. The listener is captured as given, so a null listener
     * fails only when a button is tapped. showViewByResult wires the more-info button instead.
     */
    public void setButtonsOnClickListener(final OnButtonsClickListener listener){
        scanAgainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickScanAgain();
            }
        });

        reportButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onClickReport();
            }
        });
    }

    /**
     * record must not be null: it is logged and read unconditionally.
     */
    public void showViewByResult(final Context context, NFCResultType resultType, final DBHistoryRecordBean record) {
        Log.d("ScanResultView", "doResult displayedResultType=" + record.toString());
        hideResultViews();
        productImage.setVisibility(VISIBLE);
        // TextUtils.isEmpty is true for null too, so a missing URL is passed on as an empty
        // string, and ImageUtil is called on every show either way.
        if (!TextUtils.isEmpty(record.getProductImgUrl())) {
            ImageUtil.setImgByUrl(context, productImage, record.getProductImgUrl(), null);
        } else {
            ImageUtil.setImgByUrl(context, productImage, "", null);
        }
        statusText.setVisibility(VISIBLE);
        messageText.setVisibility(VISIBLE);
        scanAgainButton.setVisibility(VISIBLE);
        // Switching on a null resultType throws NullPointerException.
        switch (resultType) {
            case MATCHED:
                matchImage.setVisibility(VISIBLE);
                statusText.setText(R.string.tv_nfc_reader_rfid_matched);
                statusText.setTextColor(getContext().getResources().getColor(R.color.c77c61a));
                if (!TextUtils.isEmpty(record.getProductName())) {
                    // The product name is substituted into a format string resource; an empty or
                    // null name falls back to the plain message.
                    messageText.setText(String.format(context.getString(R.string.tv_result_genuine_congratulation_with_brand_name),
                            record.getProductName()));
                } else {
                    messageText.setText(R.string.tv_result_genuine_congratulation);
                }
                // Both web links are set up only when a consumed URL exists; otherwise the
                // more-info button stays hidden and the product image keeps no tap handler after
                // hideResultViews.
                if (!TextUtils.isEmpty(record.getConsumedUrl())) {
                    final String moreInfo;
                    // Computed once here from the record's auth result and captured by the
                    // more-info click handler; the verified-result object must be non-null in this
                    // branch.
                    moreInfo = MyStringUtils.getMoreInfoUrl(record.getVerifiedResultWithResponseCode().getAuthResult());
                    productImage.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SystemUtil.startWeb(context, record.getConsumedUrl());
                        }
                    });
                    moreInfoButton.setVisibility(VISIBLE);
                    moreInfoButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SystemUtil.startWeb(context, moreInfo);
                            Log.d("moreinfo_click", "" + moreInfo);
                        }
                    });
                }
                scanAgainButton.setVisibility(VISIBLE);
                break;
            case UNMATCHED:
                mismatchImage.setVisibility(VISIBLE);
                statusText.setText(R.string.tv_nfc_result_title_counterfeit);
                statusText.setTextColor(getContext().getResources().getColor(R.color.cff0d00));
                if (!TextUtils.isEmpty(record.getProductName())) {
                    messageText.setText(String.format(context.getString(R.string.tv_nfc_result_counterfeit_with_brand_name),
                            record.getProductName()));
                } else {
                    messageText.setText(R.string.tv_nfc_result_counterfeit);
                }
                break;
            case CONSUMED:
                // CONSUMED shares the mismatch icon, counterfeit title and colour with UNMATCHED;
                // only the message text differs.
                mismatchImage.setVisibility(VISIBLE);
                statusText.setText(R.string.tv_nfc_result_title_counterfeit);
                statusText.setTextColor(getContext().getResources().getColor(R.color.cff0d00));
                if (!TextUtils.isEmpty(record.getProductName())) {
                    messageText.setText(String.format(context.getString(R.string.tv_nfc_result_consumed_with_brand_name),
                            record.getProductName()));
                } else {
                    messageText.setText(R.string.tv_nfc_result_consumed);
                }
                break;
        }
    }

    public interface OnButtonsClickListener{
        void onClickScanAgain();
        void onClickReport();
    }
}
