/*
 * An IOException that carries an HTTP status code. Every constructor ends in the three-argument
 * one, which appends the code to the message and stores it.
 */
package image.options;

import java.io.IOException;

public final class HttpException extends IOException {

    private final int statusCode;

    public HttpException(int statusCode) {
        this("Http request failed", statusCode);
    }

    public HttpException(String message, int statusCode) {
        this(message, statusCode, null);
    }

    public HttpException(String message, int statusCode, Throwable cause) {
        // With the one-argument constructor and code 404, the message reads "Http request failed,
        // status code: 404".
        super(message + ", status code: " + statusCode, cause);
        this.statusCode = statusCode;
    }

}
