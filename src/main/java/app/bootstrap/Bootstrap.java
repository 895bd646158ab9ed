/*
 * Registers four scheduler suppliers with RxJavaPlugins once, when this class is first
 * initialized, and keeps the scheduler returned for the third one in config. Each supplier's
 * call() returns a static instance from its own holder class. A scheduler is therefore created
 * only when its holder is first touched, and every later call returns that same instance.
 */
package app.bootstrap;

import io.reactivex.Scheduler;

import java.util.concurrent.Callable;

import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.plugins.RxJavaPlugins;

public final class Bootstrap {

    /**
     * Set exactly once, from the value RxJavaPlugins.a returns for ConfigSupplier.
     */
    public static final Scheduler config;

    public static final class ServiceHolder {
        public static final SingleScheduler instance = new SingleScheduler();
    }

    public static final class ResourceHolder {
        public static final ComputationScheduler instance = new ComputationScheduler();
    }

    public static final class ConfigHolder {
        public static final wh.c instance = new wh.c();
    }

    public static final class DefaultsHolder {
        public static final NewThreadScheduler instance = new NewThreadScheduler();
    }

    /**
     * Calling call() loads ServiceHolder and so creates its SingleScheduler on first use.
     */
    public static final class ServiceSupplier implements Callable {

        @Override
        public final Object call() {
            return ServiceHolder.instance;
        }
    }

    public static final class ResourceSupplier implements Callable {

        @Override
        public final Object call() {
            return ResourceHolder.instance;
        }
    }

    public static final class ConfigSupplier implements Callable {

        @Override
        public final Object call() {
            return ConfigHolder.instance;
        }
    }

    public static final class PreferenceSupplier implements Callable {

        @Override
        public final Object call() {
            return DefaultsHolder.instance;
        }
    }


    static {
        // These calls run in this fixed order inside the static initializer, before any code can
        // read config; the results of the other three calls are discarded.
        RxJavaPlugins.a(new ServiceSupplier());
        RxJavaPlugins.a(new ResourceSupplier());
        config = RxJavaPlugins.a(new ConfigSupplier());
        // Touches TrampolineScheduler so that it is loaded here.
        int ignored = TrampolineScheduler.a;
        RxJavaPlugins.a(new PreferenceSupplier());
    }


}
