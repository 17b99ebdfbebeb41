package net.solsavan.customer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The README's start command: starts the replacement backend, launches the app in Robolectric
 * from its launcher activity, and prints the screen reached with its visible texts. With
 * -Dlaunch.contact=NUMBER a customer with that number is signed in first.
 * Not part of the test run (excluded in the pom).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        TestEnv.backend();
        String contact = System.getProperty("launch.contact");
        if (contact != null && !contact.isEmpty())
            TestEnv.signIn(contact, "Demo Customer");
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Constants.SPLASH_DURATION));
        Intent next;
        while ((next = shadowOf(screen).getNextStartedActivity()) != null && next.getComponent() != null)
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        // Lets the screen's first replies from the server arrive.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Screen reached: " + screen.getClass().getName());
        for (String text : TestEnv.visibleTexts(screen))
            System.out.println("  " + text);
    }
}
