package co.mellevel.lib.model;

import java.io.IOException;

/**
 * The API answered with something that is not JSON.
 */
public class RespNotJsonException extends IOException {
    public RespNotJsonException(String message) {
        super(message);
    }
}
