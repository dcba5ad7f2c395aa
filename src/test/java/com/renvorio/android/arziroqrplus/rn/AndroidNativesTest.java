/*
 * Checks the React module AndroidNatives against the preferences it shares with the app. Its
 * constants read the stored values and its setters write them. Its chat call opens a view intent
 * when made from the rewards screen, and shows a long toast when made from a bare context.
 */
package com.renvorio.android.arziroqrplus.rn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Toast;

import com.facebook.react.bridge.ReactApplicationContext;
import com.renvorio.android.arziroqrplus.MyRewardsActivity;
import com.renvorio.android.arziroqrplus.storage.SharedPreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AndroidNativesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test gets a new module built on a bare application context with no activity behind it;
     * the rewards-screen test uses the screen's own instance instead.
     */
    private final AndroidNatives natives = new AndroidNatives(new ReactApplicationContext(app));

    @Test
    public void constantsComeFromTheStoredValues() {
        SharedPreferencesHelper.setCurrentCountry(app, "cn");
        SharedPreferencesHelper.setUuid(app, "install-7");

        Map<String, Object> constants = natives.getConstants();
        // The country is stored lowercase and comes back uppercase.
        assertEquals("CN", constants.get("COUNTRY_CODE"));
        assertEquals("1.2.14", constants.get("COUNTRY_VERSION_NAME"));
        assertEquals("install-7", constants.get("INSTALLATION_ID"));
    }

    @Test
    public void settersStoreWhatJavaScriptGives() {
        natives.setLoyaltyToken("loyal-42");
        natives.setIsLoggInAtLeastOnce(true);

        assertEquals("loyal-42", SharedPreferencesHelper.getLoyaltyToken(app));
        assertTrue(SharedPreferencesHelper.getIsLoginBefore(app));
    }

    @Test
    public void rewardsScreenLoadsThePackageWhoseStartYMChatOpensTheChat() {
        MyRewardsActivity rewards = Robolectric.buildActivity(MyRewardsActivity.class).setup().get();

        ((AndroidNatives) rewards.getNativeModule("AndroidNatives")).startYMChat();
        Intent chat = shadowOf(rewards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The data string is the failure message, so a wrong path shows the whole URI.
        assertTrue(chat.getDataString(), chat.getData().getPath().endsWith("x1611737555209"));
    }

    @Test
    public void chatFailureShowsAsLongToast() {
        // This call goes to the bare-context module, not the screen's, so the chat does not open
        // and the failure surfaces as a toast.
        natives.startYMChat();

        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("null"));
    }
}
