package app.text;

public final class RequestCounter {
    public static final Provider holder = new Provider();

    public static RequestCounter instance;

    public int count = 0;

    // Hands out the shared counter, creating it on first use.
    public static final class Provider {
        /**
         * Synchronized so concurrent first calls create a single instance. This is the only place
         * instance is assigned.
         */
        public final synchronized RequestCounter getInstance() {
            if (instance == null) {
                instance = new RequestCounter();
            }
            return instance;
        }
    }

    // The shared counter, as the callers also ask for it.
    public static RequestCounter getInstance() {
        return holder.getInstance();
    }

    public static RequestCounter getHolder() {
        return holder.getInstance();
    }
}
