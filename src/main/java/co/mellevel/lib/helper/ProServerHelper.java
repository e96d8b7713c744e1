/*
 * Server rules for the pro tier, overriding BaseServerHelper with the same shuffle, weighting and
 * validity maths as DefaultServerApi. Validity is split, so isVipActive checks expiry alone and
 * isVipValid adds the remaining-time test in front. It uses the pro list path, its own cache file
 * name, and turns fallback on.
 */
package co.mellevel.lib.helper;

import co.mellevel.lib.model.Membership;
import co.mellevel.lib.model.VpnServer;
import co.mellevel.lib.utils.VpnUtils;

import java.util.Collections;
import java.util.List;
import java.util.Random;

public class ProServerHelper extends BaseServerHelper {

  @Override
  public List<VpnServer> shuffleServers(List<VpnServer> servers) {
    Collections.shuffle(servers, new Random(System.currentTimeMillis()));
    return servers;
  }

  @Override
  public boolean isVipValid(Membership membership) {
    if (membership.getRemainTime() > 0L) {
      return true;
    }

    // With no remaining time, falls through to the expiry-only check.
    return isVipActive(membership);
  }

  @Override
  public boolean isVipActive(Membership membership) {
    if (membership.isAutoRenewing()) {
      return membership.getExpireTime() + 2 * 24 * 3600 * 1000L > System.currentTimeMillis();
    } else {
      return membership.getExpireTime() > VpnUtils.getUtcDayStartMillis();
    }
  }

  @Override
  public int getServerWeight(int retryCount, int timeCost) {
    if (timeCost <= 0) return 0;
    // Example: timeCost 500 gives 2500; retryCount does not affect the weight.
    return timeCost < 3000 ? (3000 - timeCost) : 1;
  }

  @Override
  public String getServersListPath() {
    return "/query/servers_list_pro_opt/";
  }

  @Override
  public String getRemainsPath() {
    return "/v2/query/data/remains/";
  }

  @Override
  public boolean isMtuTestEnabled() {
    return false;
  }

  @Override
  public boolean isFallbackEnabled() {
    // Fallback is on here but off in DefaultServerApi.
    return true;
  }

  @Override
  public String getServerListFileName() {
    return "server_list_opt_v2.json";
  }
}
