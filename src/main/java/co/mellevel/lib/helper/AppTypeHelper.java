/*
 * Picks the ApiService implementation for this app from the detected app-type code. getApiService
 * reads the code and createApiForType maps it to a helper, so every caller shares one choice of
 * endpoints, parsing and server weighting.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.stats.AppTypeDetector;

public class AppTypeHelper {

    public static ApiService getApiService() throws AppTypeNotFoundException {
        int type = AppTypeDetector.getAppType().getCode();
        return createApiForType(type);
    }

    /**
     * Code 0 throws, which stops setup until the manifest declares app_type. Any other code not
     * listed here, such as 104 or 106, falls back to BaseServerHelper, the same as 101.
     */
    private static ApiService createApiForType(int type) throws AppTypeNotFoundException {
        switch (type) {
            case 101:
                return new BaseServerHelper();
            case 102:
                return new UserServerApi();
            case 103:
                return new ProServerHelper();
            case 105:
                return new DefaultServerApi();
            case 107:
                return new UserStatusServerApi();
            case 0:
                throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
            default:
                return new BaseServerHelper();
        }
    }
}
