/*
 * Stand-in for Android, the host: launches the app the way Android does, here in Robolectric.
 * DaVinciApplication comes from the manifest; the stand-in store is bound as the Play Store would be;
 * then MainActivity is created, started and resumed. It prints the app's log and what the
 * activity's content holds, then ends. Not a test: `mvn -q test-compile exec:exec` runs it.
 */
package com.talvitec.davinci.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.StandInStore;
import com.talvitec.davinci.MainActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Launch.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Binds the stand-in store for the billing intent PaymentsAPI binds, as the Play Store would answer. */
    public static StandInStore bindStore(Application app) {
        StandInStore store = new StandInStore(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", StandInStore.class.getName()), store);
        return store;
    }

    @Test
    public void launch() {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== Application: " + app.getClass().getName());
        bindStore(app);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();

        System.out.println("== Activity: " + activity.getClass().getName() + " resumed");
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            System.out.println("== Content " + i + ": " + child.getClass().getName()
                    + (child.getVisibility() == View.VISIBLE ? " (visible)" : " (hidden)"));
        }
    }
}
