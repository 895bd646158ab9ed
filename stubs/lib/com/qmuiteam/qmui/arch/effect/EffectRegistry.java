/*
 * Small working replacement for QMUI arch's effect registry, written from the app's calls: holds
 * the handlers registered in one activity and brings each notified effect to those of its type.
 * A handler whose owner is not started gets the effects when the owner starts again.
 */
package com.qmuiteam.qmui.arch.effect;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public final class EffectRegistry {
    private final List<Registration<?>> registrations = new ArrayList<>();

    public <T extends Effect> QMUIFragmentEffectRegistration register(
            @NonNull LifecycleOwner owner, @NonNull EffectHandler<T> handler) {
        Registration<T> registration = new Registration<>(owner, handler, effectTypeOf(handler));
        synchronized (registrations) {
            registrations.add(registration);
        }
        owner.getLifecycle().addObserver(registration);
        return registration;
    }

    public <T extends Effect> void notifyEffect(@NonNull T effect) {
        List<Registration<?>> snapshot;
        synchronized (registrations) {
            snapshot = new ArrayList<>(registrations);
        }
        for (Registration<?> registration : snapshot) {
            registration.offer(effect);
        }
    }

    /** The T of the handler's class, found on its generic superclass; Effect when not given. */
    private static Class<?> effectTypeOf(EffectHandler<?> handler) {
        Class<?> type = handler.getClass();
        while (type != null && type != EffectHandler.class) {
            Type superType = type.getGenericSuperclass();
            if (superType instanceof ParameterizedType) {
                Type argument = ((ParameterizedType) superType).getActualTypeArguments()[0];
                if (argument instanceof Class) {
                    return (Class<?>) argument;
                }
                if (argument instanceof ParameterizedType) {
                    return (Class<?>) ((ParameterizedType) argument).getRawType();
                }
            }
            type = type.getSuperclass();
        }
        return Effect.class;
    }

    private final class Registration<T extends Effect>
            implements QMUIFragmentEffectRegistration, LifecycleEventObserver {
        private final LifecycleOwner owner;
        private final EffectHandler<T> handler;
        private final Class<?> effectType;
        private final List<T> pending = new ArrayList<>();

        Registration(LifecycleOwner owner, EffectHandler<T> handler, Class<?> effectType) {
            this.owner = owner;
            this.handler = handler;
            this.effectType = effectType;
        }

        @SuppressWarnings("unchecked")
        void offer(Effect effect) {
            if (!effectType.isInstance(effect)) {
                return;
            }
            T typed = (T) effect;
            if (!handler.shouldHandleEffect(typed)) {
                return;
            }
            if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
                handler.handleEffect(typed);
            } else {
                pending.add(typed);
            }
        }

        @Override
        public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
            if (event == Lifecycle.Event.ON_START && !pending.isEmpty()) {
                List<T> effects = new ArrayList<>(pending);
                pending.clear();
                if (effects.size() == 1) {
                    handler.handleEffect(effects.get(0));
                } else {
                    handler.handleEffect(effects);
                }
            } else if (event == Lifecycle.Event.ON_DESTROY) {
                unregister();
            }
        }

        @Override
        public void unregister() {
            synchronized (registrations) {
                registrations.remove(this);
            }
            owner.getLifecycle().removeObserver(this);
            pending.clear();
        }
    }
}
