// Stand-in for the virtual-app engine's reflection helper (com.elrozo.virtual, not served).
package com.elrozo.virtual.helper.utils;

import java.lang.reflect.Method;

/** Fluent reflection: {@code m_2.y(obj).e("method").q()} calls a no-argument method and returns its result. */
public final class m_2 {
    private final Object target;

    private m_2(Object target) {
        this.target = target;
    }

    public static m_2 y(Object target) {
        return new m_2(target);
    }

    /** Calls the no-argument method {@code name} (any visibility, declared on the class or a superclass). */
    public m_2 e(String name) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name);
                method.setAccessible(true);
                return new m_2(method.invoke(target));
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name + " failed", e);
            }
        }
        throw new IllegalStateException("no method " + name + " on " + target.getClass().getName());
    }

    public Object q() {
        return target;
    }
}
