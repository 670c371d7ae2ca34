/*
 * A FileEncoder for v-wrapped resources that also returns an EncodeStrategy chosen from Options.
 */
package image.engine;

import l2.v;

public interface ResourceEncoder<T> extends FileEncoder<v<T>> {
    EncodeStrategy getEncodeStrategy(Options options);
}
