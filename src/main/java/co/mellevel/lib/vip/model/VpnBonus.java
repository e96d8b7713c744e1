/*
 * Holds a VPN bonus as a byte amount and a duration in seconds, read through getters and printed
 * by toString; this class declares no setters.
 */
package co.mellevel.lib.vip.model;

import co.mellevel.lib.util.EmptyHolder;

public class VpnBonus extends EmptyHolder {
    private long bonusBytes;
    private long bonusSeconds;

    public long getBonusBytes() {
        return bonusBytes;
    }

    public long getBonusSeconds() {
        return bonusSeconds;
    }

    @Override
    public String toString() {
        return "VpnBonus{" +
            "bonusBytes=" + bonusBytes +
            ", bonusSeconds=" + bonusSeconds +
            '}';
    }
}
