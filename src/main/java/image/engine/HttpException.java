/*
 * IOException subclass for failed HTTP requests, built from a message or a status code, always
 * with a null cause.
 */
package image.engine;

import androidx.appcompat.widget.t0_2;

import java.io.IOException;

public final class HttpException extends IOException {
    public HttpException(int statusCode) {
        // With only a status code, the message comes from t0_2.c given the fixed prefix and the
        // code.
        super(t0_2.c("Http request failed with status code: ", statusCode), null);
    }

    public HttpException(String message, int statusCode) {
        super(message, null);
    }

    public HttpException(String message) {
        super(message, null);
    }
}
