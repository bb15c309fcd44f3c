package com.syrabex.gorillatracks.driverscreens.driving.dilaogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Looper;
import android.view.View;

import com.app.gorillasafety.R;
import com.syrabex.gorillatracks.ContentFragmentHolderTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TamperedDialogTest {

    @Test
    public void buttonsReachTheDelegateAndIgnoreCanBeHidden() {
        ContentFragmentHolderTest.HostActivity activity =
                Robolectric.buildActivity(ContentFragmentHolderTest.HostActivity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TamperedDialog dialog = new TamperedDialog();
        dialog.setDelegate(new BaseEldDialog.BaseEldDialogDelegate() {
            public void logout(BaseEldDialog d) { calls.add("logout"); }
            public void scanNewDevices(BaseEldDialog d) { calls.add("scan"); }
            public void retryCurrentEldConnection(BaseEldDialog d) { calls.add("retry"); d.dismiss(); }
            public void onIgnoreEldDialog(BaseEldDialog d) { calls.add("ignore"); }
            public void canceled(BaseEldDialog d) { calls.add("canceled"); }
            public void dismissed(BaseEldDialog d) { calls.add("dismissed"); }
        });
        dialog.setLayoutId(R.layout.dialog_tampered);
        dialog.showIgnoreBtn(false);
        dialog.show(activity.getSupportFragmentManager(), "tampered");
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, dialog.getDialog().findViewById(R.id.btn_ignore).getVisibility());
        dialog.getDialog().findViewById(R.id.btn_retry).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("retry", "dismissed"), calls);
        assertFalse(dialog.isAdded());
    }
}
