package co.mellevel.lib.model;

import java.io.IOException;

/**
 * The API answered 401: this device is not authorised.
 */
public class AuthException extends IOException {
    public AuthException(String message) {
        super(message);
    }
}
