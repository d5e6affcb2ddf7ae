/*
 * Singleton whose one instance is created lazily when the nested InstanceHolder is first
 * initialized.
 */
package com.solrivio.nabimp3;

public final class SharedHolder {
    private SharedHolder() {
    }

    static final class InstanceHolder {
        public static final SharedHolder INSTANCE = new SharedHolder();
    }
}
