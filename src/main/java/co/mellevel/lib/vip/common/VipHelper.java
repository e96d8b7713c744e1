/*
 * Exposes a start method whose body performs no work.
 */
package co.mellevel.lib.vip.common;

import android.content.Context;

public class VipHelper {

    public static void start(Context context, int flag) {
    }

}
