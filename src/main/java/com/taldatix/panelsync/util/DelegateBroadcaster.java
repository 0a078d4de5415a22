/*
 * Fans one call out to many listeners: getProxy returns a dynamic proxy implementing the delegate
 * interface, and each call on it is forwarded by reflection to every registered listener.
 * Listeners are held weakly, so one stays registered only while something else keeps a strong
 * reference to it. Without a queue, dispatch runs synchronously on the caller's thread; with one,
 * dispatch and registration run on the queue's thread, directly when already there or else by
 * posting.
 */
package com.taldatix.panelsync.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitMessageDelegate;

/**
 * Supports broadcasting messages to multiple listeners.  Useful when a component
 * may have several listeners that need to be notified of the same events.
 */
public final class DelegateBroadcaster<T extends AppKitMessageDelegate> {

    private final Set<T> listeners;
    private final AppKitDelegateQueue queue;
    private final T proxy;

    @SuppressWarnings("unchecked")
    public DelegateBroadcaster(final Class<T> delegateClass) {
        this(delegateClass, null);
    }

    @SuppressWarnings("unchecked")
    public DelegateBroadcaster(final Class<T> delegateClass, final AppKitDelegateQueue delegateQueue) {
        if (!delegateClass.isInterface()) {
            throw new IllegalArgumentException("Not an interface: " + delegateClass);
        }

        // Only supports callback interfaces with void return types
        for (Method method : delegateClass.getMethods()) {
            Class<?> declaring = method.getDeclaringClass();
            if (declaring == Object.class) {
                continue;
            }

            // The handler always returns null, so an interface with, say, a boolean callback is
            // rejected here with IllegalArgumentException rather than letting the proxy return
            // null for it.
            Class<?> returnType = method.getReturnType();
            if (returnType != void.class) {
                throw new IllegalArgumentException("Non void return type: " + method);
            }
        }

        // WeakHashMap keys make the set weak; adding the same listener twice keeps one entry, and
        // toArray on the synchronized wrapper copies it under the set's own lock, so listeners
        // added mid-dispatch wait for the next call.
        listeners = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<T, Boolean>()));
        queue = delegateQueue;
        proxy = (T) Proxy.newProxyInstance(delegateClass.getClassLoader(),
                new Class[]{delegateClass}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
                if (queue == null) {
                    Object[] snapshot;
                    synchronized (this) {
                        snapshot = listeners.toArray();
                    }
                    dispatchToArray(method, args, snapshot);
                } else {
                    if (queue.isCurrentThread()) {
                        // On the queue's thread the call dispatches immediately, so the caller
                        // sees listener exceptions directly; from any other thread it is posted
                        // and the proxy call returns at once.
                        dispatchToArray(method, args, listeners.toArray());
                    } else {
                        queue.post(() -> {
                            try {
                                dispatchToArray(method, args, listeners.toArray());
                            } catch (RuntimeException | Error e) {
                                throw e;
                            } catch (Throwable e) {
                                throw new RuntimeException(e);
                            }
                        });
                    }
                }
                return null;  // Only supports methods with void return types
            }
        });
    }

    public T getProxy() {
        return proxy;
    }

    /**
     * Add a new listener.
     */
    public void addListener(final T listener) {
        if (queue == null) {
            synchronized (DelegateBroadcaster.this) {
                listeners.add(listener);
            }
        } else {
            if (queue.isCurrentThread()) {
                listeners.add(listener);
            } else {
                // A listener added from another thread is not in the set until this posted task
                // runs, so calls dispatched before then skip it.
                queue.post(() -> listeners.add(listener));
            }
        }
    }

    private static void dispatchToArray(Method method, Object[] args, Object[] listeners) throws Throwable {
        for (Object listener : listeners) {
            try {
                //noinspection ConfusingArgumentToVarargsMethod
                method.invoke(listener, args);
            } catch (InvocationTargetException e) {
                // Rethrowing the listener's own exception ends the loop, so listeners later in the
                // snapshot are not called for that event.
                throw e.getTargetException();
            }
        }
    }
}
