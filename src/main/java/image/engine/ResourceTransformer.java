/*
 * A Key that maps a v resource to another v, given an f2.d_2 context and a target size.
 */
package image.engine;

import l2.v;

public interface ResourceTransformer<T> extends Key {
    v transform(f2.d_2 context, v resource, int width, int height);
}
