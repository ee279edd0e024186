package viewinject;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;

/**
 * Fills {@link BindView} fields by reflection, in the target's class and its own superclasses.
 */
public final class ViewInjector {

    private ViewInjector() {
    }

    /**
     * Binds the fields of an Activity, Dialog, View or Fragment (after its content is set) from
     * its own views.
     */
    public static void inject(Object target) {
        View root;
        if (target instanceof Activity) {
            root = ((Activity) target).getWindow().getDecorView();
        } else if (target instanceof Dialog) {
            root = ((Dialog) target).getWindow().getDecorView();
        } else if (target instanceof View) {
            root = (View) target;
        } else if (target instanceof Fragment) {
            root = ((Fragment) target).getView();
        } else {
            throw new IllegalArgumentException("no root view for " + target);
        }
        inject(target, root);
    }

    /**
     * Binds the fields of any object from the given root view.
     *
     * @throws IllegalStateException when an id is missing or its view has another type
     */
    public static void inject(Object target, View root) {
        for (Class<?> c = target.getClass(); c != null && !isFrameworkClass(c); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                BindView bind = field.getAnnotation(BindView.class);
                if (bind == null) {
                    continue;
                }
                View view = root.findViewById(bind.value());
                if (view == null || !field.getType().isInstance(view)) {
                    throw new IllegalStateException("cannot bind " + c.getSimpleName() + "." + field.getName()
                            + " to " + (view == null ? "a missing view" : view.getClass().getSimpleName()));
                }
                try {
                    field.setAccessible(true);
                    field.set(target, view);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static boolean isFrameworkClass(Class<?> c) {
        String name = c.getName();
        return name.startsWith("android.") || name.startsWith("androidx.") || name.startsWith("java.");
    }
}
