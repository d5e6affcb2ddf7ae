/*
 * A singleton reached through Holder.INSTANCE; the private constructor stops any other instance
 * from being built.
 */
package com.solrivio.nabimp3;

public final class ServiceHolder {
    private ServiceHolder() {
    }

    /**
     * INSTANCE is created when this nested class is first used.
     */
    static final class Holder {
        public static final ServiceHolder INSTANCE = new ServiceHolder();
    }
}
