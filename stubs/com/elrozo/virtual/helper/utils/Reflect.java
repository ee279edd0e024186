// Stand-in for the virtual-app engine's reflection helper (com.elrozo.virtual, not served).
package com.elrozo.virtual.helper.utils;

import java.lang.reflect.Method;

/** Fluent reflection: {@code Reflect.on(obj).call("method").get()} calls a no-argument method and returns its result. */
public final class Reflect {
    private final Object target;

    private Reflect(Object target) {
        this.target = target;
    }

    public static Reflect on(Object target) {
        return new Reflect(target);
    }

    /** Calls the no-argument method {@code name} (any visibility, declared on the class or a superclass). */
    public Reflect call(String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return new Reflect(method.invoke(target));
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + " failed", e);
            }
        }
        throw new IllegalStateException("no method " + name + " on " + target.getClass().getName());
    }

    public Object get() {
        return target;
    }
}
