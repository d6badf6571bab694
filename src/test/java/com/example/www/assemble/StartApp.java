package com.example.www.assemble;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The host's part of a start: launches the launcher activity, FirstActivity, and prints which
 * screen opens and the texts it shows. Not a test: run it with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity first = Robolectric.buildActivity(FirstActivity.class).setup().get();
        Intent intent = Shadows.shadowOf(first).getNextStartedActivity();
        Class<?> next = Class.forName(intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(next.asSubclass(Activity.class), intent).setup().get();
        System.out.println("Screen: " + next.getSimpleName());
        print(screen.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            System.out.println("  " + text.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() == null ? "" : " [" + text.getHint() + "]"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
