package com.talrobex.dualspaceprox;

import android.content.Context;

import com.talrobex.dualspaceprox.application.SuperBoostApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The app as the tests run it (robolectric.properties): each test starts like a fresh process.
 * Robolectric keeps one class loader for all tests of a run, so the static fields of the app's own
 * classes (singletons, caches, flags) get back the values they had when first loaded, and static
 * collections are emptied and atomic flags set back, before the real SuperBoostApplication starts.
 */
public class TestApp extends SuperBoostApplication {
    /**
     * Packages of outside code unpacked into the same class folder, the API server stand-in that
     * tests start and stop themselves, and classes that can't load before the app.
     */
    private static final String[] SKIP = {"androidx/", "android/", "com/google/", "com/android/", "kotlin",
            "org/", "javax/", "META-INF", "com/talrobex/apiserver/",
            "com/talrobex/dualspaceprox/R.class", "com/talrobex/dualspaceprox/R$",
            // its static field reads the app context, so it must first load once the app exists
            "com/talrobex/dualspaceprox/util/pref/SharedPrefProvider"};

    /** Each static field's value right after its class was first initialized. */
    private static final Map<Field, Object> INITIAL = new java.util.HashMap<>();
    private static final Map<Field, Boolean> ATOMIC_FIRST = new java.util.HashMap<>();
    private static boolean snapshotTaken;

    @Override
    protected void attachBaseContext(Context base) {
        resetStatics();
        super.attachBaseContext(base);
    }

    /** Puts back the first values of the app's static fields that are not final, and empties static collections. */
    static void resetStatics() {
        String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        for (String entry : path.split(File.pathSeparator)) {
            File root = new File(entry);
            if (new File(root, "com/talrobex/dualspaceprox/MainActivity.class").isFile()) {
                reset(root, root);
            }
        }
        snapshotTaken = true;
    }

    private static void reset(File root, File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            String rel = root.toURI().relativize(file.toURI()).getPath();
            boolean skipped = false;
            for (String skip : SKIP) {
                skipped |= rel.startsWith(skip);
            }
            if (skipped) {
                continue;
            }
            if (file.isDirectory()) {
                reset(root, file);
            } else if (rel.endsWith(".class")) {
                resetClass(rel.substring(0, rel.length() - 6).replace('/', '.'));
            }
        }
    }

    private static void resetClass(String name) {
        try {
            Class<?> c = Class.forName(name, false, TestApp.class.getClassLoader());
            if (c.isInterface() || c.isAnnotation() || TestApp.class.isAssignableFrom(c)) {
                return;
            }
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                if (!Modifier.isStatic(m) || f.isSynthetic()) {
                    continue;
                }
                f.setAccessible(true);
                if (!snapshotTaken) {
                    Object first = f.get(null);
                    INITIAL.put(f, first);
                    if (first instanceof AtomicBoolean) {
                        ATOMIC_FIRST.put(f, ((AtomicBoolean) first).get());
                    }
                }
                if (!Modifier.isFinal(m)) {
                    f.set(null, INITIAL.get(f));
                }
                Object value = f.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (value instanceof AtomicBoolean) {
                    ((AtomicBoolean) value).set(ATOMIC_FIRST.get(f));
                }
            }
        } catch (Throwable ignored) {
            // classes that can't load in the sandbox hold no state of a run
        }
    }
}
