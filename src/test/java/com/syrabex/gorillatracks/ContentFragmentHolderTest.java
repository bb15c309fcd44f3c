package com.syrabex.gorillatracks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.app.gorillasafety.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.observers.ResourceObserver;

@RunWith(RobolectricTestRunner.class)
public class ContentFragmentHolderTest {

    public static class HostActivity extends BaseToolbarActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_driver);
            setup();
        }

        @Override
        public void toggleMenu() {
        }

        @Override
        public void setMenuEnabled(boolean enable) {
        }
    }

    public static class LoadingFragment extends ContentFragment {
        final CountDownLatch mRelease = new CountDownLatch(1);
        Thread mDeliveredOn;
        String mResult;

        @Override
        public int getTitle() {
            return R.string.menu_daily_logs;
        }

        void load() {
            showProgress("Loading");
            addSubscription(Observable.fromCallable(() -> {
                mRelease.await(5, TimeUnit.SECONDS);
                return Thread.currentThread().getName();
            }), new ResourceObserver<String>() {
                @Override
                public void onNext(String workerThread) {
                    mDeliveredOn = Thread.currentThread();
                    mResult = workerThread;
                    hideProgress();
                }

                @Override
                public void onError(Throwable e) {
                }

                @Override
                public void onComplete() {
                }
            });
        }
    }

    @Test
    public void fragmentWorkRunsOffTheMainThreadUnderTheProgressOverlay() throws Exception {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        LoadingFragment fragment = new LoadingFragment();
        activity.startFragment(fragment);
        assertEquals(activity.getString(R.string.menu_daily_logs), activity.getSupportActionBar().getTitle());

        fragment.load();
        View progress = activity.findViewById(R.id.lyt_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals("Loading", ((TextView) activity.findViewById(R.id.txt_progress_title)).getText().toString());

        fragment.mRelease.countDown();
        for (int i = 0; i < 500 && fragment.mResult == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(Looper.getMainLooper().getThread(), fragment.mDeliveredOn);
        assertNotEquals(Looper.getMainLooper().getThread().getName(), fragment.mResult);
        assertEquals(View.GONE, progress.getVisibility());
    }

    @Test
    public void backLeavesAStackedScreenWithoutItsProgressOverlay() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        LoadingFragment first = new LoadingFragment();
        activity.startFragment(first);
        activity.startFragmentWithStacking(new LoadingFragment());
        activity.showProgress();

        activity.onBackPressed();

        assertSame(first, activity.getCurrentFragment());
        assertEquals(View.GONE, activity.findViewById(R.id.lyt_progress).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
