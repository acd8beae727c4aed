package com.dalrinex;

import android.content.Context;
import android.os.Looper;

import com.dalrinex.util.Preferences;
import com.dalrinex.utils.PreferenceStore;

import org.junit.Assert;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric gives each test a new application but keeps the SDK's static fields, so
 * util.Preferences and utils.PreferenceStore would go on holding the preferences file of the test
 * that first used them, a different one each. Call reset() first in a test, as a new process would:
 * both are bound to this test's application at once, under their own locks, so that a late answer
 * to an earlier test can't bind one of them to that test's file in between.
 */
public final class TestProcess {

    public static void reset() {
        Context app = RuntimeEnvironment.getApplication();
        synchronized (Preferences.class) {
            synchronized (PreferenceStore.class) {
                clear();
                Preferences.getInstance(app);
                PreferenceStore.getInstance(app);
            }
        }
    }

    private static void clear() {
        try {
            for (String name : new String[]{"com.dalrinex.util.Preferences", "com.dalrinex.utils.PreferenceStore"}) {
                for (Field field : Class.forName(name).getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until done, for at most about thirty seconds; fails when it never is. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        Assert.assertTrue("timed out", done.call());
    }
}
