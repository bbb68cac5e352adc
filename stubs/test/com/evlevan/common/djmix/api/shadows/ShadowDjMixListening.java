package com.evlevan.common.djmix.api.shadows;

import android.os.Handler;
import android.os.Looper;

import com.evlevan.common.djmix.api.DjMixListening;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the native engine's listener bridge (DjMixListening's native registerListener and
 * unRegisterListener, from libcross_native). It keeps the registrations and calls them back, by
 * reflection on the registered object (method name + JNI signature given at registration), when
 * the stand-in engine's state changes. A listener that registers is then told the current value of
 * its parameter, where the stand-in gives one (currentValues), as the engine tells it from its own
 * thread: on the main looper, once the registering code has run; one-off events (end of a track
 * or of a load, recorder ticks) are not told again. Base of the other engine
 * shadows.
 */
@Implements(DjMixListening.class)
public class ShadowDjMixListening {

    private static final class Registration {
        final DjMixListening.CBTarget target;
        final String paramName;
        final String methodName;
        final String signature;
        final Object object;

        Registration(DjMixListening.CBTarget target, String paramName, String methodName, String signature, Object object) {
            this.target = target;
            this.paramName = paramName;
            this.methodName = methodName;
            this.signature = signature;
            this.object = object;
        }
    }

    private static final List<Registration> registrations = new ArrayList<Registration>();

    @Resetter
    public static void reset() {
        synchronized (registrations) {
            registrations.clear();
        }
        ShadowDjMixPlayer.resetState();
    }

    @Implementation
    protected boolean registerListener(DjMixListening.CBTarget target, String paramName, String listenerClass,
                                       String callbackName, String signature, Object object) {
        final Registration registration = new Registration(target, paramName, callbackName, signature, object);
        synchronized (registrations) {
            registrations.add(registration);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                synchronized (registrations) {
                    if (!registrations.contains(registration))
                        return;
                }
                for (Object[] args : currentValues(registration.target, registration.paramName))
                    call(registration, args);
            }
        });
        return true;
    }

    /**
     * The current value of a parameter this stand-in keeps, as the arguments of each callback
     * that tells it (several where the parameter is told per locator or pad); none for an event
     * or a value not kept.
     */
    protected List<Object[]> currentValues(DjMixListening.CBTarget target, String paramName) {
        return Collections.emptyList();
    }

    @Implementation
    protected boolean unRegisterListener(DjMixListening.CBTarget target, Object object) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.target == target && r.object == object)
                    registrations.remove(i);
            }
        }
        return true;
    }

    /**
     * Calls every listener registered on target for paramName with args, as the native engine
     * does through JNI.
     */
    public static void fire(DjMixListening.CBTarget target, String paramName, Object... args) {
        List<Registration> matching = new ArrayList<Registration>();
        synchronized (registrations) {
            for (Registration r : registrations)
                if (r.target == target && r.paramName.equals(paramName))
                    matching.add(r);
        }
        for (Registration r : matching)
            call(r, args);
    }

    private static void call(Registration r, Object[] args) {
        try {
            Method method = findMethod(r.object.getClass(), r.methodName, parameterTypes(r.signature));
            method.setAccessible(true);
            method.invoke(r.object, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Callback " + r.methodName + r.signature + " failed", e);
        }
    }

    private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod(name, types);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(cls.getName() + "." + name);
    }

    /**
     * Parameter types of a JNI method signature such as "([FI)V".
     */
    static Class<?>[] parameterTypes(String signature) {
        List<Class<?>> types = new ArrayList<Class<?>>();
        int i = 1;
        while (signature.charAt(i) != ')') {
            boolean array = signature.charAt(i) == '[';
            if (array)
                i++;
            char c = signature.charAt(i);
            Class<?> type;
            // Every object type is taken as String, whatever class the signature names, unlike
            // JNI's own lookup, which resolves that class.
            if (c == 'L') {
                int end = signature.indexOf(';', i);
                type = String.class; // the only object type the engine sends
                i = end;
            } else {
                type = c == 'I' ? int.class : c == 'D' ? double.class : c == 'F' ? float.class
                        : c == 'J' ? long.class : c == 'B' ? byte.class : c == 'Z' ? boolean.class : null;
            }
            // JNI also accepts S (short), C (char) and nested arrays such as "[[I"; this stub
            // throws on each of them.
            if (type == null)
                throw new IllegalArgumentException(signature);
            types.add(array ? java.lang.reflect.Array.newInstance(type, 0).getClass() : type);
            i++;
        }
        return types.toArray(new Class<?>[0]);
    }
}
