/*
 * Keeps a list of reflective callbacks, each holding an object, a public method found by name and
 * parameter type, and an integer id. callListeners invokes every entry whose id matches exactly.
 * Entries stay in insertion order, and duplicates are allowed.
 */
package com.evlevan.common.djmix.androidplayer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DjMixLikeListening {

    /**
     * One registration; method stays null when the lookup failed.
     */
    protected class JNLLike
    {
        Method method;
        Object object;
        int paramId;

        <T> void callListener(T value)
        {
            // The listed reflection failures, including an exception thrown inside the callback,
            // are printed so the remaining listeners still run.
            try {
                method.invoke(object,value);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        }
    }

    protected List<JNLLike> listeners = new LinkedList<JNLLike>();

    public <T> void callListeners(int _paramId, T value)
    {
        for (JNLLike jnl : listeners)
        {
            if (jnl.paramId == _paramId)
            {
                jnl.callListener(value);
            }
        }
    }
    public void addListener(Object object,String callbackName,Class<?> paramClass,int paramId)
    {
        JNLLike jnl = new JNLLike();

        try {
            // getMethod finds public methods only, including inherited ones. A missing method is
            // printed and the entry is still added.
            jnl.method = object.getClass().getMethod(callbackName,paramClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        jnl.object = object;
        jnl.paramId = paramId;
        listeners.add(jnl);
    }

    public <T> void addListenerAndNotify(Object object,String callbackName,Class<?> paramClass,int paramId, T value)
    {
        JNLLike jnl = new JNLLike();

        try {
            jnl.method = object.getClass().getMethod(callbackName,paramClass);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        jnl.object = object;
        jnl.paramId = paramId;
        listeners.add(jnl);
        // The new entry receives the current value right away.
        jnl.callListener(value);

    }

    public boolean removeListener(Object object)
    {
        // Matches by identity. Entries are gathered first and removed after the loop, because
        // removing while iterating the LinkedList would throw ConcurrentModificationException.
        List<JNLLike> toRemove = new ArrayList<JNLLike>();
        for (JNLLike jnl : listeners)
        {
            if (jnl.object == object)
            {
                toRemove.add(jnl);
            }
        }
        listeners.removeAll(toRemove);
        return true;
    }


}
