package com.syrabex.gorillatracks;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.app.gorillasafety.R;
import com.squareup.picasso.PicassoProvider;
import com.syrabex.standin.SimmaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.UUID;

import fleetserver.FleetServer;

/**
 * The host's part of a phone, with Robolectric as the Android host: the stand-in fleet server and
 * Simma device run, the stored sign-in (system properties signin.token and signin.user) is in
 * place, and the manifest's launcher activity starts in GorillaApplication. Each change of the
 * screen is printed (texts of the visible views, and a PNG in target/screens). After the first
 * start the host signs and finishes the setup screen as the driver would, then starts the app
 * again. Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private String mLastScreen = "";
    private int mScreens;

    @Test
    public void run() throws Exception {
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.gorillasafety.com.squareup.picasso");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice eld = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(eld));
        ShadowBluetoothSocket socket = shadowOf(eld.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        SimmaDevice device = new SimmaDevice(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        device.start();
        app.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE).edit()
                .putString("KEY_AUTH_TOKEN", System.getProperty("signin.token"))
                .putLong("KEY_USER_ID", Long.getLong("signin.user")).commit();
        try {
            System.out.println("== First start");
            ActivityController<? extends Activity> first = start(app);
            View finish = first.get().findViewById(R.id.btn_finish);
            if (finish != null) {
                System.out.println("== The driver signs and taps Finish");
                finish.performClick();
                sign();
                first.get().findViewById(R.id.btn_finish).performClick();
                run(first.get(), 3);
            }
            first.pause().stop().destroy();
            System.out.println("== Later start");
            start(app).pause().stop().destroy();
        } finally {
            server.stop();
        }
    }

    private ActivityController<? extends Activity> start(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
        ((FragmentActivity) controller.get()).getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(FragmentManager fm, Fragment fragment) {
                        if (fragment instanceof ContentFragment) {
                            mLastScreen = null;
                            show(fragment.getClass().getSimpleName(), fragment.getView());
                        }
                    }
                }, false);
        controller.setup();
        run(controller.get(), 6);
        return controller;
    }

    private void sign() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View pad = ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app run for the given seconds, printing the screen whenever it changes. */
    private void run(Activity activity, int seconds) throws Exception {
        for (int i = 0; i < seconds * 10; i++) {
            show(activity);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private void show(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View screen = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
        if (screen.getWidth() > 0) show("Screen", screen);
    }

    private void show(String label, View screen) {
        StringBuilder texts = new StringBuilder();
        collectTexts(screen, texts);
        if (!texts.toString().equals(mLastScreen)) {
            mLastScreen = texts.toString();
            System.out.println("-- " + (++mScreens) + ". " + label + ":" + texts);
            screenshot(screen);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("\n   ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private void screenshot(View view) {
        if (view.getWidth() == 0) return;
        File file = new File("target/screens/screen-" + mScreens + ".png");
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            System.out.println("   (screenshot " + file + ")");
        } catch (Exception | UnsatisfiedLinkError e) {
            System.out.println("   (no screenshot: " + e + ")");
        }
    }
}
