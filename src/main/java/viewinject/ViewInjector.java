package viewinject;

import android.app.Activity;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Fills {@link BindView} fields by reflection, in the target's class and its own superclasses.
 */
public final class ViewInjector {

    private ViewInjector() {
    }

    /** Binds the fields of an Activity (after its content is set) from its window's views. */
    public static void inject(Activity target) {
        inject(target, target.getWindow().getDecorView());
    }

    /** Binds the fields of a View from its own views. */
    public static void inject(View target) {
        inject(target, target);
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
