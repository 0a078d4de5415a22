package com.taldatix.panelsync.mediarewards.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.quanodor.appkit.AppKitDelegateQueue;
import org.quanodor.appkit.AppKitMessageDelegate;

public final class Listeners<T extends AppKitMessageDelegate> {

    /**
     * Keys are weak, so a listener stays registered only while something else still references it.
     */
    private final Set<T> listeners = Collections.synchronizedSet(Collections.<T>newSetFromMap(new WeakHashMap<>()));

    private final T proxy;

    private final AppKitDelegateQueue delegateQueue;

    /**
     * This class helps message clients receiving listener updates by maintaining
     * the list of listeners that registered for delegate change notifications and
     * provides a dynamic proxy to that list which a client can use to call the delegate interface
     * methods. The listeners set used when storing references of type T is backed by a WeakHashMap,
     * meaning that a listener will be automatically removed from the set once it is no longer
     * referenced elsewhere.
     * @param interfaceClass The interface class that defines the delegate.
     * @param delegateQueue The delegate queue used by the caller.
     */
    public Listeners(final Class<T> interfaceClass, final AppKitDelegateQueue delegateQueue) {

        // Checked up front because every proxy call returns null, which only fits void methods.
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException("Not an interface: " + interfaceClass);
        }

        for (final Method m : interfaceClass.getMethods()) {
            if ((m.getDeclaringClass() != Object.class) && (m.getReturnType() != Void.TYPE)) {
                throw new IllegalArgumentException("Non void return type: " + m);
            }
        }

        this.delegateQueue = delegateQueue;
        proxy = interfaceClass.cast(Proxy.newProxyInstance(interfaceClass.getClassLoader(),
                new Class<?>[]{interfaceClass}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object o, final Method method, final Object[] args) throws Throwable {
                        // With a queue, calls from other threads are posted and the caller returns
                        // at once. Listeners are then read as the set stands when the task runs.
                        if (delegateQueue != null) {
                            if (delegateQueue.isCurrentThread()) {
                                execute(method, args, listeners.toArray());
                            } else {
                                delegateQueue.post(() -> {
                                    try {
                                        execute(method, args, listeners.toArray());
                                    } catch (RuntimeException x) {
                                        // Runnable cannot throw checked exceptions, so those are
                                        // wrapped. Unchecked ones and Errors pass through
                                        // unchanged.
                                        throw x;
                                    } catch (Error f) {
                                        throw f;
                                    } catch (Throwable ff) {
                                        throw new RuntimeException(ff);
                                    }
                                });
                            }
                            return null;
                        }
                        // Without a delegate queue, listeners are called on the calling thread.
                        final Object[] objects;
                        synchronized (this) {
                            // Listeners are called from this array, so ones added during the calls
                            // are not reached by this call.
                            objects = listeners.toArray();
                        }
                        execute(method, args, objects);
                        return null;
                    }
                }
        ));
    }

    /**
     * Constructs a Listener with no DelegateQueue.
     * @param interfaceClass The interface class that defines the delegate.
     */
    public Listeners(final Class<T> interfaceClass){
        this(interfaceClass, null);
    }

    /**
     * The first listener that throws stops the loop, and later listeners are not called. The
     * listener's own exception is rethrown instead of the reflection wrapper.
     */
    private static void execute(final Method method, final Object[] objects, final Object[] listeners) throws Throwable {
        for (final Object listener : listeners) {
            try {
                method.invoke(listener, objects);
            } catch (final InvocationTargetException e) {
                throw e.getTargetException();
            }
        }
    }

    /**
     * From another thread, adding is deferred to the queue, so a proxy call made right after may
     * miss this listener. Adding the same listener again changes nothing.
     */
    public void addListener(final T listener) {
        if (delegateQueue != null) {
            if (delegateQueue.isCurrentThread()) {
                listeners.add(listener);
            } else {
                delegateQueue.post(() -> listeners.add(listener));
            }
        } else {
            synchronized (this) {
                listeners.add(listener);
            }
        }
    }

    /**
     * A call on the proxy fans out to every listener still registered.
     */
    public T proxy() {
        return proxy;
    }
}
