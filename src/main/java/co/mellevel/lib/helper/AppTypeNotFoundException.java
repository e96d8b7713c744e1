package co.mellevel.lib.helper;

/**
 * The manifest gives no app type, so no API flavour can be chosen.
 */
public class AppTypeNotFoundException extends Exception {
    public AppTypeNotFoundException(String message) {
        super(message);
    }
}
