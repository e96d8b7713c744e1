/*
 * Describes one VPN server by address, country, area, flag, score, ping and plan type, and can be
 * serialized and sorted. Sorting with compareTo puts higher scores first. isSameServer treats two
 * entries as the same server by availability, plan type, flag and area, ignoring IP and country.
 */
package co.mellevel.lib;

import android.support.annotation.NonNull;

import co.mellevel.lib.model.PlanType;

import java.io.Serializable;

public class VpnProfile implements Serializable, Comparable {
    private int score;
    private String ip;
    private String country;
    private boolean available;
    private String flag;
    private String area;
    private int ping;
    /**
     * The three ping statistics stay -1 until their setters run.
     */
    private int minPing = -1;
    private int maxPing = -1;
    private int avgPing = -1;

    /**
     * Public and defaults to 1, so it can be changed directly as well as through setWeight.
     */
    public int weight = 1;

    private PlanType planType = PlanType.FREE;
    private boolean vip;
    /**
     * The server list's "optimal location" entry stands for no one server: its type is 2 (0 for a
     * real server), it shows a fixed signal level and carries a score that sorts it first.
     */
    private int typeId;
    private int fixedSignal = -1;

    public VpnProfile() {
        // Country, IP and area start empty rather than null; flag stays null until it is set.
        country = "";
        ip = "";
        area = "";
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getPing() {
        return ping;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public boolean isAvailable() {
        return available;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getArea() {
        // setArea can store null, so this check keeps callers, including isSameServer, from seeing
        // null.
        if (area == null) {
            return "";
        }
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public void setMinPing(int minPing) {
        this.minPing = minPing;
    }

    public void setMaxPing(int maxPing) {
        this.maxPing = maxPing;
    }

    public void setAvgPing(int avgPing) {
        this.avgPing = avgPing;
    }

    public int getWeight() {
        return weight;
    }

    public void setWeight(int weight) {
        this.weight = weight;
    }

    @Override
    public int compareTo(@NonNull Object other) {
        // Throws ClassCastException for anything that isn't a VpnProfile, because Comparable is
        // used raw.
        return compareScore((VpnProfile) other);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("'country':'").append(country).append("',");
        builder.append("'ip':'").append(ip).append("',");
        builder.append("'score' :").append(score).append(",");
        builder.append("'area':").append("'").append(area).append("',");
        builder.append("'flag':").append("'").append(flag).append("',");
        builder.append("'serverType' :'").append(planType).append("'");
        builder.append("}");

        return builder.toString();
    }

    public int compareScore(@NonNull VpnProfile other) {
        Integer cScore = other.getScore();
        // Compares the other score against this one, which reverses natural order: this score 5
        // against another score of 8 gives 1, so the higher score sorts first.
        return cScore.compareTo(score);
    }

    public boolean isSameServer(VpnProfile other) {
        if (other == null) {
            return false;
        }

        // The other server's flag must be non-null, because equals is called on it; planType is
        // compared by reference.
        return (other.isAvailable() == available) && (other.getPlanType() == planType)
                && (other.getFlag().equals(flag)) && (other.getArea().equals(area));
    }

    public PlanType getPlanType() {
        return planType;
    }

    public void setPlanType(PlanType planType) {
        this.planType = planType;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }

    public int getServerType() {
        return typeId;
    }

    public void setServerType(int typeId) {
        this.typeId = typeId;
    }

    public void setSignalLevel(int signalLevel) {
        this.fixedSignal = signalLevel;
    }

    /**
     * Signal bars from 0 (no answer to the ping) to 4 (fastest).
     */
    public int getSignalLevel() {
        if (fixedSignal >= 0) {
            return fixedSignal;
        }
        if (!available || ping < 0) {
            return 0;
        }
        if (ping < 150) {
            return 4;
        }
        if (ping < 300) {
            return 3;
        }
        return ping < 600 ? 2 : 1;
    }
}
