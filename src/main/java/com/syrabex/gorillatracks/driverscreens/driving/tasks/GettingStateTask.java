/*
 * Builds a single-item Observable that snapshots RulesHolder's current state and its PC flag,
 * passed as the personal-use value, and runs the rules calculation on the current calendar.
 */
package com.syrabex.gorillatracks.driverscreens.driving.tasks;

import com.syrabex.gorillatracks.driverscreens.driving.tasks.objects.DriverFullStateInfo;
import com.syrabex.gorillatracks.services.rules.RulesHolder;
import com.syrabex.gorillatracks.services.rules.logic.RulesCalculator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

/** Reads the driver's state and computes the hours-of-service result off the main thread. */
public class GettingStateTask {

    public static Observable<DriverFullStateInfo> createTask() {
        // Runs on the io scheduler at subscription, and the result is delivered on the main thread
        // so subscribers can update views directly.
        return Observable.fromCallable(() -> {
            RulesHolder holder = RulesHolder.getInstance();
            return new DriverFullStateInfo(holder.getCurrentState(),
                    RulesCalculator.calculate(holder.getCalendar()), holder.getPC());
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
