/*
 * Asks a list of ImageHeaderParser instances, in list order, for an image's orientation or type,
 * and returns the first answer that is not the unknown value (-1 or UNKNOWN). Both methods follow
 * one pattern: a null stream returns the unknown value at once; otherwise the stream is marked
 * once before the loop and reset after each parser, so every parser starts reading from the same
 * byte.
 */
package image.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import s2.q;

public final class ImageHeaderParserUtils {
    public static int getOrientation(List<ImageHeaderParser> parsers, InputStream is, m2.b_2 byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        // The loop depends on mark and reset, so a stream without mark support is swapped for a q
        // built from it and the pool.
        InputStream markableStream = is.markSupported() ? is : new q(is, byteArrayPool);
        // Allows up to 5242880 bytes to be read before reset; a parser reading further cannot be
        // rewound.
        markableStream.mark(5242880);
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            try {
                int orientation = parser.getOrientation(markableStream, byteArrayPool);
                if (orientation != -1) {
                    return orientation;
                }
            } finally {
                // The reset is in finally, so it runs on a return and when a parser throws.
                markableStream.reset();
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getImageType(List<ImageHeaderParser> parsers, InputStream is, m2.b_2 byteArrayPool) throws IOException {
        ImageHeaderParser.ImageType unknownType = ImageHeaderParser.ImageType.UNKNOWN;
        if (is == null) {
            return unknownType;
        }
        InputStream markableStream = is.markSupported() ? is : new q(is, byteArrayPool);
        markableStream.mark(5242880);
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            try {
                ImageHeaderParser.ImageType imageType = parser.getType(markableStream);
                if (imageType != unknownType) {
                    return imageType;
                }
            } finally {
                markableStream.reset();
            }
        }
        return unknownType;
    }
}
