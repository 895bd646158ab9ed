package app.bootstrap;

import ih.n_2;

import java.util.concurrent.Callable;

import wh.j_2;
import wh.k_2;

/**
 * Static setup registers the four suppliers in a fixed order, and config keeps only the value
 * returned for the third registration.
 */
public final class Bootstrap {

    public static final n_2 config;

    /**
     * Each holder creates its instance on first access, so nothing is built until a supplier's
     * call() runs.
     */
    public static final class ServiceHolder {
        public static final j_2 instance = new j_2();
    }

    public static final class ResourceHolder {
        public static final wh.b_2 instance = new wh.b_2();
    }

    public static final class ConfigHolder {
        public static final wh.c instance = new wh.c();
    }

    public static final class DefaultsHolder {
        public static final wh.d_2 instance = new wh.d_2();
    }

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
        zh.a_2.a(new ServiceSupplier());
        zh.a_2.a(new ResourceSupplier());
        config = zh.a_2.a(new ConfigSupplier());
        // Touches k_2 so that it is loaded here.
        int ignored = k_2.a;
        zh.a_2.a(new PreferenceSupplier());
    }


}
