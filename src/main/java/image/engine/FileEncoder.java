/*
 * Declares how a value of type T is written to a file under the given Options, returning a
 * boolean.
 */
package image.engine;

import java.io.File;

public interface FileEncoder<T> {
    boolean encode(T data, File file, Options options);
}
