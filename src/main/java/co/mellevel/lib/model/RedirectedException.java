package co.mellevel.lib.model;

import java.io.IOException;

/**
 * The API request ended at another URL than the one asked for.
 */
public class RedirectedException extends IOException {
    public RedirectedException(String message) {
        super(message);
    }
}
