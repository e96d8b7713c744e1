/*
 * DefaultServerApi variant that uses inherited behaviour except for weighting with the
 * defaultDelay cap, a time-seeded in-place shuffle, fallback on, and its own remains path.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.VpnServer;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class UserStatusServerApi extends DefaultServerApi {

    @Override
    public int getServerWeight(int delay, int config) {
        if (config <= 0) return 0;

        int min = Math.min(defaultDelay, delay);
        float ratio = (float) (defaultDelay - min) / defaultDelay;
        int score = (int) (config * (1 + 2 * ratio * ratio));
        return score < 3000 ? 3000 - score : 1;
    }

    @Override
    public List<VpnServer> shuffleServers(List<VpnServer> vpnServers) {
        Collections.shuffle(vpnServers, new Random(System.currentTimeMillis()));
        return vpnServers;
    }

    @Override
    public boolean isFallbackEnabled() {
        return true;
    }

    @Override
    public String getRemainsPath() {
        return "/user/status/";
    }

}
