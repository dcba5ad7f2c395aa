package com.renvorio.android.arziroqrplus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.Gravity;



import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melletra.mobile.android_api.ApiManager;
import com.melletra.mobile.android_sdk.CameraRig;
import com.melletra.mobile.server_standin.AuthServerStandIn;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;


import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric as Android does (the manifest's Application on a phone of the
 * given model, then the launcher activity), with the server stand-in on loopback and stand-in
 * devices (back camera, location, NFC, a SIM of -Dcountry), performs the actions of -Dactions (separated by ";") and
 * prints the screen after each; the end screen goes to -Dscreenshot. Actions: drawer:TITLE,
 * click:TEXT, click:id/NAME, back, wait:MS, camera:IMAGE_FILE, nfc:UID_HEX. See README.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppLauncher.PhoneApp.class, shadows = CameraRig.LiveSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    public static final String MODEL = System.getProperty("model", "SM-G991B");

    /** The manifest's Application, started on a phone of MODEL. */
    public static class PhoneApp extends ArziroApplication {
        @Override
        public void onCreate() {
            ShadowBuild.setModel(MODEL);
            super.onCreate();
        }
    }

    public ActivityController<MainActivity> main;
    /** The SIM's country. */
    public String country = System.getProperty("country", "ch");
    /** The permissions the user has granted. */
    public String[] permissions = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
    private AuthServerStandIn server;
    private int toastsSeen;
    /** The app's own activities started over MainActivity, the shown one last. */
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    /** An outside activity (browser, settings) shown over the app until back, else null. */
    private Intent outside;
    private final List<String> started = new ArrayList<>();

    @Test
    public void launch() throws Exception {
        start();
        System.out.println(report("start"));
        for (String action : System.getProperty("actions", "").split(";")) {
            if (action.trim().isEmpty()) continue;
            perform(action.trim());
            System.out.println(report(action.trim()));
        }
        File png = new File(System.getProperty("screenshot", "target/launcher.png"));
        screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        stop();
    }

    /** Server, devices and permissions first, then the launcher activity. */
    public MainActivity start() throws Exception {
        server = AuthServerStandIn.start(0);
        System.setProperty(ApiManager.API_URL_PROPERTY, server.getUrl());
        Application app = RuntimeEnvironment.getApplication();
        CameraRig.phone(MODEL);
        LocationManager lm = app.getSystemService(LocationManager.class);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(47.3769);
        here.setLongitude(8.5417);
        here.setAccuracy(5);
        here.setTime(System.currentTimeMillis());
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
        }
        shadowOf(lm).simulateLocation(here);
        for (String feature : new String[]{PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_NFC}) {
            shadowOf(app.getPackageManager()).setSystemFeature(feature, true);
        }
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        shadowOf(app.getSystemService(TelephonyManager.class)).setSimCountryIso(country.toLowerCase());
        shadowOf(app).grantPermissions(permissions);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        idle(300);
        return main.get();
    }

    public void stop() {
        if (!main.get().isDestroyed()) main.pause().stop().destroy();
        server.stop();
        System.clearProperty(ApiManager.API_URL_PROPERTY);
    }

    public void perform(String action) throws Exception {
        String[] a = action.split(":", 2);
        String arg = a.length > 1 ? a[1] : "";
        switch (a[0]) {
            case "drawer": drawer(arg); break;
            case "click": click(arg); break;
            case "back": back(); break;
            case "wait": idle(Long.parseLong(arg), true); break;
            case "camera": camera(new File(arg)); break;
            case "nfc": nfc(arg); break;
            default: throw new IllegalArgumentException("unknown action " + action);
        }
        follow();
    }

    /** The activity on top: MainActivity or an own one started over it. */
    private ActivityController<? extends Activity> top() {
        return opened.isEmpty() ? main : opened.get(opened.size() - 1);
    }

    /** The activity whose screen is shown and acted on. */
    public Activity shown() {
        return top().get();
    }

    /**
     * As Android: an activity the app starts stops the one on top and is shown over it, built from
     * its intent if it is the app's own; once an own one finishes, the one below restarts and resumes.
     */
    private void follow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; outside == null && (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            boolean own = i.getComponent() != null && i.getComponent().getPackageName().equals(app.getPackageName());
            started.add(own ? i.getComponent().getClassName() : i.getAction() + " " + i.getData());
            top().pause().stop();
            if (own) opened.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            else outside = i;
            idle(500);
        }
        if (outside != null || opened.isEmpty() || !shown().isFinishing()) return;
        opened.remove(opened.size() - 1).pause().stop().destroy();
        top().restart().resume();
        idle(500);
    }

    /** Opens the drawer and taps the item with this title. */
    public void drawer(String title) {
        MainActivity activity = main.get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        if (drawer.getDrawerLockMode(Gravity.START) != DrawerLayout.LOCK_MODE_UNLOCKED) throw new IllegalStateException("the drawer is locked");
        drawer.openDrawer(Gravity.START);
        idle(500);
        ViewGroup navigation = activity.findViewById(R.id.nav_view);
        RecyclerView list = (RecyclerView) navigation.getChildAt(0);
        View item = find(navigation, title);
        for (int i = 0; item == null && i < 10 && list.canScrollVertically(1); i++) {
            list.scrollBy(0, list.getHeight() / 2);
            idle(100);
            item = find(navigation, title);
        }
        if (item == null) throw new IllegalArgumentException("no drawer item " + title);
        tap(item);
        idle(1000);
    }

    /** Taps the shown view with this text (id/NAME: this id), in the open dialog first. */
    public void click(String what) {
        Dialog dialog = openDialog();
        View view = dialog != null ? find(dialog.getWindow().getDecorView(), what) : null;
        if (view == null) view = find(shown().getWindow().getDecorView(), what);
        if (view == null) throw new IllegalArgumentException("nothing shown to click: " + what);
        tap(view);
        idle(1000);
    }

    /** Closes the open dialog, else leaves an outside activity (the app restarts and resumes), else the shown screen's own back. */
    public void back() {
        Dialog dialog = openDialog();
        if (outside != null) {
            outside = null;
            top().restart().resume();
        } else if (dialog != null) dialog.onBackPressed();
        else shown().onBackPressed();
        idle(500);
    }

    /**
     * Runs the main looper for ms of app time while worker threads (network, camera) go on, and
     * draws a frame each 16 ms as the display would (scrolling views such as the drawer move on in draw).
     */
    public void idle(long ms) {
        idle(ms, false);
    }

    /** With realTime, as much real time passes as app time (the app's java.util.Timer tasks count real time). */
    public void idle(long ms, boolean realTime) {
        long begin = System.currentTimeMillis();
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            if (main != null && !shown().isDestroyed()) draw(shown().getWindow().getDecorView());
            try {
                Thread.sleep(realTime ? Math.max(0, begin + t + 16 - System.currentTimeMillis()) : 2);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Shows the image (centred, gray) to the back camera, frame after frame, until the scan screen leaves. */
    public void camera(File image) throws Exception {
        BufferedImage source = javax.imageio.ImageIO.read(image);
        if (source == null) throw new IllegalArgumentException("not an image: " + image);
        BufferedImage gray = new BufferedImage(CameraRig.W, CameraRig.H, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = gray.createGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, CameraRig.W, CameraRig.H);
        double scale = Math.min(1, Math.min((double) CameraRig.W / source.getWidth(), (double) CameraRig.H / source.getHeight()));
        int w = (int) (source.getWidth() * scale), h = (int) (source.getHeight() * scale);
        g.drawImage(source, (CameraRig.W - w) / 2, (CameraRig.H - h) / 2, w, h, null);
        g.dispose();
        byte[] frame = CameraRig.nv21(((DataBufferByte) gray.getRaster().getDataBuffer()).getData());
        Fragment screen = main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root);
        if (!(screen instanceof CameraFragment)) throw new IllegalStateException("the scan screen is not shown");
        Camera camera = CameraRig.camera(((CameraFragment) screen).controller);
        for (int i = 0; i < 100 && shadowOf(camera).getAddedCallbackBuffers().isEmpty(); i++) idle(50);
        for (int i = 0; i < 300 && screen == main.get().getSupportFragmentManager().findFragmentById(R.id.fragment_root)
                && openDialog() == null; i++) {
            feed(camera, frame);
        }
        idle(2000);
    }

    /**
     * One preview frame and 33 ms of app time (30 frames a second). The phone is taken to process a
     * frame at once: the app clock stands still while this JVM works on it (unless that work waits
     * for the clock), so a slow or busy machine does not run into the app's scan timeouts. Like a
     * camera, it hands over no more than 30 frames a second of real time either, which the SDK's
     * capture quality timeouts count in.
     */
    private void feed(Camera camera, byte[] frame) throws InterruptedException {
        int returned = shadowOf(camera).getAddedCallbackBuffers().size();
        long frameStart = System.currentTimeMillis();
        shadowOf(camera).invokePreviewCallback(frame);
        for (long start = frameStart; shadowOf(camera).getAddedCallbackBuffers().size() <= returned; ) {
            long waited = System.currentTimeMillis() - start;
            if (waited > 60000) throw new IllegalStateException("the camera frame was not handed back");
            if (waited > 1000) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            else shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(2);
        }
        Thread.sleep(Math.max(0, 33 - (System.currentTimeMillis() - frameStart)));
        idle(33);
    }

    /** Presents an NfcV tag to the phone: the system fills it into the foreground-dispatch intent. */
    public void nfc(String uidHex) {
        byte[] uid = new byte[uidHex.length() / 2];
        for (int i = 0; i < uid.length; i++) uid[i] = (byte) Integer.parseInt(uidHex.substring(2 * i, 2 * i + 2), 16);
        Bundle nfcV = new Bundle();
        nfcV.putByte("respflags", (byte) 0);
        nfcV.putByte("dsfid", (byte) 0);
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, uid),
                ClassParameter.from(int[].class, new int[]{5 /* NfcV */}), ClassParameter.from(Bundle[].class, new Bundle[]{nfcV}), ClassParameter.from(long.class, 0L));
        PendingIntent pending = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).getIntent();
        if (pending == null) {
            System.out.println("(no screen is reading NFC tags)");
            return;
        }
        Intent delivered = new Intent(shadowOf(pending).getSavedIntent());
        if (!shadowOf(pending).isImmutable()) {
            delivered.fillIn(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                    .putExtra(NfcAdapter.EXTRA_ID, uid), 0);
        }
        main.newIntent(delivered);
        idle(2000);
    }

    /** Toolbar title (else the own activity shown), shown texts, open dialog, new toasts and started activities. */
    public String report(String action) {
        Activity activity = shown();
        StringBuilder out = new StringBuilder("== ").append(action).append('\n');
        if (activity.isFinishing()) out.append("finished\n");
        if (activity == main.get()) out.append("title: ").append(((TextView) activity.findViewById(R.id.toolbar_title)).getText()).append('\n');
        else out.append("activity: ").append(activity.getClass().getSimpleName()).append('\n');
        out.append("texts: ").append(texts(activity.getWindow().getDecorView())).append('\n');
        Dialog dialog = openDialog();
        if (dialog != null) out.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            out.append("toast: ").append((String) ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsSeen)), "text")).append('\n');
        }
        for (String s : started) out.append("started: ").append(s).append('\n');
        started.clear();
        if (outside != null) out.append("(outside the app: back returns)\n");
        return out.toString();
    }

    public void screenshot(File png) throws Exception {
        Bitmap bitmap = draw(shown().getWindow().getDecorView());
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public static Dialog openDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Texts of the shown text views, in layout order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    /** Shown and at least partly on the screen (not, say, a neighbouring page of a pager). */
    private static boolean onScreen(View view) {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    private static void collect(View view, List<String> texts) {
        if (!onScreen(view)) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /**
     * The view with this text (any case) or id/NAME: on the screen, else shown further along (then
     * scrolled to, as a user would).
     */
    public static View find(View root, String what) {
        View view = find(root, what, true);
        if (view == null && (view = find(root, what, false)) != null) {
            view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        }
        return view;
    }

    private static View find(View view, String what, boolean onScreen) {
        if (onScreen ? !onScreen(view) : view == null || !view.isShown()) return null;
        if (what.startsWith("id/")) {
            int id = view.getResources().getIdentifier(what.substring(3), "id", view.getContext().getPackageName());
            if (id != 0 && view.getId() == id) return view;
        } else if (view instanceof TextView && ((TextView) view).getText().toString().equalsIgnoreCase(what)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the view, or the nearest clickable view holding it. */
    static void tap(View view) {
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
        (target.isClickable() ? target : view).performClick();
    }
}
