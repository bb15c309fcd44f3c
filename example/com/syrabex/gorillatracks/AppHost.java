package com.syrabex.gorillatracks;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import com.syrabex.gorillatrack.model.eld.EldStatus;
import com.syrabex.gorillatracks.services.eld.EldService;
import com.syrabex.standin.SimmaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import fleetserver.FleetServer;

/**
 * The host's part of a phone, with Robolectric as the Android host: the stand-in fleet server and
 * Simma device run, the stored sign-in (system properties signin.token and signin.user) is in
 * place, and the manifest's launcher activity starts in GorillaApplication. Each change of the
 * screen is printed (texts of the visible views, and a PNG in target/screens). Each service the
 * app starts runs (Robolectric only records it) until the app stops it, and a Bluetooth discovery
 * finds the Simma device. After the first start the host scans for the ELD when the setup screen
 * offers it, signs and finishes the setup screen as the driver would, then starts the app again.
 * Run with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    private String mLastScreen = "";
    private int mScreens;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mServiceStarts;
    private BluetoothDevice mEld;
    private SimmaDevice mDevice;
    private boolean mEldFound;

    @Test
    public void run() throws Exception {
        // A bound service runs as it would on a phone (Robolectric's own binding).
        System.setProperty("robolectric.bindRealServices", "true");
        FleetServer server = new FleetServer(FleetServer.DATA_FILE, 0);
        System.setProperty("fleetserver.url", server.getBaseUrl());
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.app.gorillasafety.com.squareup.picasso");
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        mEld = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(adapter).setBondedDevices(Collections.singleton(mEld));
        app.getSharedPreferences("com.app.gorillafleetintelligence.CREDENTIALS", Context.MODE_PRIVATE).edit()
                .putString("KEY_AUTH_TOKEN", System.getProperty("signin.token"))
                .putLong("KEY_USER_ID", Long.getLong("signin.user")).commit();
        try {
            System.out.println("== First start");
            ActivityController<? extends Activity> first = start(app);
            View finish = first.get().findViewById(R.id.btn_finish);
            View scan = first.get().findViewById(R.id.scanDevice);
            if (scan != null && scan.isShown()) {
                System.out.println("== The driver taps Scan and picks J1939");
                scan.performClick();
                pick(0);
                run(first.get(), 17);
            }
            if (finish != null) {
                System.out.println("== The driver signs and taps Finish");
                finish.performClick();
                sign();
                first.get().findViewById(R.id.btn_finish).performClick();
                run(first.get(), 3);
            }
            if (EldService.getLastStatus(app) == EldStatus.CONNECTED) {
                System.out.println("== The vehicle moves at 40 km/h");
                mDevice.speedKmh = 40;
                run(first.get(), 5);
            }
            close(first);
            System.out.println("== Later start");
            close(start(app));
        } finally {
            for (ServiceController<? extends Service> service : mServices.values()) {
                service.destroy();
            }
            server.stop();
        }
    }

    /** Picks the item at index in the shown list dialog. */
    private static void pick(int index) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The phone's part for services and Bluetooth: ends each service the app stopped, runs each one
     * it started (a running one gets the new start command), and a running discovery finds the ELD.
     */
    private void runServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = mServices.remove(serviceName(stopped));
            if (service != null) service.destroy();
        }
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            String name = serviceName(started);
            ServiceController<? extends Service> service = mServices.get(name);
            if (service == null) {
                if (name.equals(EldService.class.getName())) newEldSocket();
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), started).create();
                mServices.put(name, service);
            }
            service.withIntent(started).startCommand(0, ++mServiceStarts);
        }
        boolean discovering = BluetoothAdapter.getDefaultAdapter().isDiscovering();
        if (discovering && !mEldFound) {
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, mEld)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        }
        mEldFound = discovering;
    }

    /**
     * Robolectric gives a device one socket, which a closed link leaves closed: each ELD service
     * gets a new socket, and the stand-in Simma (with the vehicle's speed and odometer) answers on it.
     */
    private void newEldSocket() throws Exception {
        SimmaDevice old = mDevice;
        ShadowBluetoothDevice.reset();
        ShadowBluetoothSocket socket = shadowOf(mEld.createRfcommSocketToServiceRecord(UUID.randomUUID()));
        mDevice = new SimmaDevice(socket.getOutputStreamSink(), socket.getInputStreamFeeder());
        if (old != null) {
            old.silent = true;
            old.stop();
            mDevice.speedKmh = old.speedKmh;
            mDevice.odometerKm = old.odometerKm;
        }
        mDevice.start();
    }

    private static String serviceName(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0).serviceInfo.name;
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

    /**
     * The driver parks (the stand-in's speed 0) and the app runs a second before the host closes it:
     * a reading that moves the vehicle while the app is in the background brings the app forward.
     */
    private void close(ActivityController<? extends Activity> controller) throws Exception {
        if (mDevice != null) mDevice.speedKmh = 0;
        run(controller.get(), 1);
        controller.pause().stop().destroy();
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
            runServices();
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
