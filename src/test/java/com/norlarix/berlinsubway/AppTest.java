package com.norlarix.berlinsubway;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Locale;

/**
 * Starts the app as a user does and hands each test a fresh Global, since its statics outlive a
 * test inside Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshGlobal() throws Exception {
        URL classes = new File("target/classes").toURI().toURL();
        Class<?> fresh = Class.forName(Global.class.getName(), true, new URLClassLoader(new URL[]{classes}, null));
        for (Field f : Global.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.set(null, fresh.getDeclaredField(f.getName()).get(null));
            }
        }
        Locale.setDefault(Locale.US);
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    static Main startMain() {
        return Robolectric.buildActivity(Main.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a station in a spinner as a user does, so its listener runs. */
    static void select(Spinner spinner, String station) {
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(station));
        idle();
    }

    /** Builds the screen that the activity started last, the way Android starts it. */
    static <T extends android.app.Activity> ActivityController<T> next(android.app.Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null) {     //the location permission request
            intent = shadowOf(from).getNextStartedActivity();
        }
        org.junit.Assert.assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }
}
