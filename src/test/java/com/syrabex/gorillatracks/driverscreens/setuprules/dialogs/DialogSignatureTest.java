/*
 * Exercises the signature dialog end to end inside a bare activity. A receiver is registered
 * through the dialog's own helper, the dialog is shown, and its save button is pressed twice:
 * first on an empty pad, then after a drawn stroke. After each press the test checks the signature
 * stored in the preferences, the image file it points to, the broadcast count and whether the
 * dialog is still showing. Idling the main looper after showing and clicking lets posted fragment
 * and broadcast work run before the assertions.
 */
package com.syrabex.gorillatracks.driverscreens.setuprules.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.syrabex.gorillatracks.services.rules.PreferencesHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialogSignatureTest {

    @Test
    public void savesADrawnSignatureAndTellsTheListener() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<Intent> received = new ArrayList<>();
        DialogSignature.registerLIstener(activity, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        });
        DialogSignature dialogFragment = new DialogSignature();
        dialogFragment.show(activity.getSupportFragmentManager(), "sign");
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) dialogFragment.getDialog();
        View save = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        // With nothing drawn, saving must leave the dialog open and store no signature.
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(new PreferencesHelper(activity).getCurrentSignature());

        // The pad is the first child of the dialog's custom view frame.
        View pad = ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // A press at (10,10) and then a move to (60,40) draw one stroke, which is enough for the
        // pad to count as signed.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 60, 40, 0));
        save.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String signature = new PreferencesHelper(activity).getCurrentSignature();
        // The stored value is a file URI; dropping the scheme gives a path that must decode to a
        // bitmap of nonzero width.
        File file = new File(signature.substring("file://".length()));
        assertTrue(BitmapFactory.decodeFile(file.getPath()).getWidth() > 0);
        assertEquals(1, received.size());
        assertFalse(dialog.isShowing());
    }
}
