/*
 * Checks that ConsumerScanningUi's overlay views follow its public calls. The torch button flips
 * its state and calls the listener, and the instruction bubble shows its text and then hides. The
 * stage dots activate and reset, and the result image shows a bitmap and goes away on null. Each
 * test gets a fresh UI instance, because JUnit makes a new test object for every method.
 */
package com.melletra.mobile.android_ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melletra.mobile.android_sdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ConsumerScanningUiTest {
    private final ConsumerScanningUi ui = new ConsumerScanningUi(RuntimeEnvironment.getApplication(), null);

    @Test
    public void torchButtonTogglesStateAndCallsListener() {
        // An array lets the anonymous listener count its calls.
        final int[] calls = {0};
        ui.setTorchOnClickListener(new TorchOnClickListener() {
            @Override
            public void onClick() {
                calls[0]++;
            }
        });
        View torch = ui.findViewById(R.id.overlay_torch);
        torch.performClick();
        assertTrue(ui.isTorchOn());
        torch.performClick();
        assertFalse(ui.isTorchOn());
        // Two taps turn the torch on and then off, and the listener runs on each tap, so the count
        // is 2.
        assertEquals(2, calls[0]);
    }

    @Test
    public void bubbleStageAndThumbnailChangeWhatIsShown() {
        TextView bubble = ui.findViewById(R.id.overlay_bubble);
        ui.showInstructionBubble("Move closer", R.drawable.overlay_result_box);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("Move closer", bubble.getText().toString());
        ui.hideInstructionBubble();
        assertEquals(View.GONE, bubble.getVisibility());

        ViewGroup dots = ui.findViewById(R.id.overlay_stages);
        // STAGE2 activates the second dot (index 1) and leaves the third unset. resetScanningStage
        // then clears the first dot.
        ui.setCurrentStage(ScanStage.STAGE2);
        assertTrue(dots.getChildAt(1).isActivated());
        assertFalse(dots.getChildAt(2).isActivated());
        ui.resetScanningStage();
        assertFalse(dots.getChildAt(0).isActivated());

        ImageView img = ui.findViewById(R.id.overlay_result_img);
        ui.showResultContainer(true);
        ui.setResultImg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        assertEquals(View.VISIBLE, ui.findViewById(R.id.overlay_result).getVisibility());
        assertTrue(img.getDrawable() != null && img.getVisibility() == View.VISIBLE);
        // A null bitmap hides the image view rather than leaving an empty one shown.
        ui.setResultImg(null);
        assertEquals(View.GONE, img.getVisibility());
    }
}
