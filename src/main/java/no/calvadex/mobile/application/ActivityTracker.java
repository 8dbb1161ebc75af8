/*
 * Tracks the class names of activities that have been created and not yet destroyed, in creation
 * order, by listening to application lifecycle callbacks. Callers ask whether a given activity
 * class is alive or whether it is the second most recently created entry. Only the create and
 * destroy callbacks change the set; the other callbacks are empty.
 */
package no.calvadex.mobile.application;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Names are stored per class, so two live instances of one class count once and destroying
        // either removes the name; re-adding a name that is present keeps its first position.
        activeActivities.add(activity.getClass().getName());
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        activeActivities.remove(activity.getClass().getName());
    }

    public final boolean isActive(String activityName) {
        return activeActivities.contains(activityName);
    }

    /**
     * Example: with entries [A, B, C] the size is 3 and precedingIndex is 1, so the loop skips A
     * and B is compared with activityName.
     */
    public final boolean isPrecedingActivity(String activityName) {
        int size = activeActivities.size();
        // With fewer than two live activities there is no preceding one, so the answer is false.
        if (size < 2)
            return false;
        Iterator<String> iterator = activeActivities.iterator();

        // Skip ahead to the second most recently created activity
        int index = 0;
        int precedingIndex = activeActivities.size() - 2;
        for (; index < precedingIndex; index++) {
            iterator.next();
        }

        return iterator.next().equals(activityName);
    }

    @Override
    public final void onActivityPaused(Activity activity) {

    }

    /**
     * LinkedHashSet keeps insertion order, which isPrecedingActivity relies on to find the second
     * last entry.
     */
    private Set<String> activeActivities = new LinkedHashSet<>();

    @Override
    public final void onActivityResumed(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }
}
