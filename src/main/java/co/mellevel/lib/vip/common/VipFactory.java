/*
 * Picks a ServiceUrlProvider implementation from the numeric app type code supplied by
 * AppTypeDetector.
 */
package co.mellevel.lib.vip.common;

import co.mellevel.lib.stats.AppTypeDetector;
import co.mellevel.lib.helper.AppTypeNotFoundException;
import co.mellevel.lib.vip.api.ServiceUrlProvider;
import co.mellevel.lib.vip.service.BaseServiceUrls;
import co.mellevel.lib.vip.service.PurchaseUrls;
import co.mellevel.lib.vip.service.V3PurchaseUrls;
import co.mellevel.lib.vip.service.VipBasicImpl;

public class VipFactory {
    public static ServiceUrlProvider createVipHandler() throws AppTypeNotFoundException {
        return createVipHandlerForType(AppTypeDetector.getAppType().getCode());
    }

    /**
     * Code 0 is treated as missing manifest configuration and throws. Codes 101, 102 and 107 each
     * map to a specific class, and any other code, including a negative one, falls back to
     * BaseServiceUrls; for example, 105 returns a BaseServiceUrls.
     */
    private static ServiceUrlProvider createVipHandlerForType(int appType) throws AppTypeNotFoundException {
        if (appType == 0) {
            throw new AppTypeNotFoundException("Necessary meta-data config for 'app_type' is not found in app's Manifest.xml, please check");
        } else if (appType == 101) {
            return new VipBasicImpl();
        } else if (appType == 102) {
            return new V3PurchaseUrls();
        } else if (appType == 107) {
            return new PurchaseUrls();
        }

        return new BaseServiceUrls();
    }
}
