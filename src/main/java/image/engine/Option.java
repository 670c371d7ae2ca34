/*
 * A named, typed setting with a default value and an updater that writes it into a MessageDigest.
 * Identity rests on the key string alone: equals and hashCode ignore the value and updater, so
 * options sharing a key are treated as equal. keyBytes is volatile, and Options fills it on first
 * use.
 */
package image.engine;

import android.text.TextUtils;

import java.security.MessageDigest;

public final class Option<T> {
    /**
     * Writes nothing to the digest, so options created through of add nothing to a cache key.
     */
    public static final Updater<Object> EMPTY_UPDATER = new Updater<Object>() {
        @Override
        public final void update(byte[] keyBytes, Object value, MessageDigest messageDigest) {
        }
    };
    public volatile byte[] keyBytes;
    public final String key;
    public final T value;
    public final Updater<T> updater;

    public interface Updater<T> {
        void update(byte[] keyBytes, T value, MessageDigest messageDigest);
    }

    /**
     * The value comes first and the key second, the reverse of the constructor's order.
     */
    public static Option of(Object value, String key) {
        return new Option(key, value, (Updater) EMPTY_UPDATER);
    }

    public Option(String key, T value, Updater<T> updater) {
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("Must not be null or empty");
        } else {
            this.key = key;
            this.value = value;
            this.updater = updater;
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (o instanceof Option) {
            return this.key.equals(((Option) o).key);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }

    @Override
    public final String toString() {
        return android.support.v4.media.c_2.a("Option{key='").append(this.key).append('\'').append('}').toString();
    }
}
