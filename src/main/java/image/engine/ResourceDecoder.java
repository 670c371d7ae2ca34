/*
 * Pairs decode, producing a v<Z> from a source at a target size, with handles, a boolean check.
 */
package image.engine;

import l2.v;

public interface ResourceDecoder<T, Z> {
    v<Z> decode(T source, int width, int height, Options options);

    boolean handles(T source, Options options);
}
