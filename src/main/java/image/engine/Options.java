/*
 * Holds the option values set for one operation and acts as part of a cache key. get falls back to
 * an option's default when no value is stored, and updateDiskCacheKey passes each stored option
 * and value to its updater in index order. Equality and hashing delegate to values.
 */
package image.engine;

import java.security.MessageDigest;

public final class Options implements Key {
    public final f3.b_2 values = new f3.b_2<>();

    @Override
    public final void updateDiskCacheKey(MessageDigest messageDigest) {
        for (int i = 0; i < this.values.s; i++) {
            Option<?> key = (Option) this.values.h(i);
            Object value = this.values.l(i);
            Option.Updater updater = key.updater;
            // Key bytes are computed once and cached on the Option itself, so every Options
            // holding it reuses them.
            if (key.keyBytes == null) {
                key.keyBytes = key.key.getBytes(Key.CHARSET);
            }
            updater.update(key.keyBytes, value, messageDigest);
        }
    }

    public final <T> T get(Option<T> option) {
        // Checking containsKey first means a stored null is returned as null instead of the
        // default.
        return this.values.containsKey(option) ? (T) this.values.getOrDefault(option, null) : option.value;
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Options) {
            return this.values.equals(((Options) o).values);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.values.hashCode();
    }

    @Override
    public final String toString() {
        return android.support.v4.media.c_2.a("Options{values=").append(this.values).append('}').toString();
    }
}
