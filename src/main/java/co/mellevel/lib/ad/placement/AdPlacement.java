/*
 * Plain holder for one named placement: whether it is enabled and the list of ad units that belong
 * to it.
 */
package co.mellevel.lib.ad.placement;

import co.mellevel.lib.ad.unit.AdUnit;

import java.util.ArrayList;

public class AdPlacement {
    private boolean enable;
    private ArrayList<AdUnit> ads;
    private String placementName;

    public ArrayList<AdUnit> getAds() {
        // Returns the stored list itself, so changes made through it affect this placement.
        return ads;
    }

    public void setAds(ArrayList<AdUnit> ads) {
        this.ads = ads;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getPlacementName() {
        return placementName;
    }

    public void setPlacementName(String placementName) {
        this.placementName = placementName;
    }

    @Override
    public String toString() {
        // Produces text such as placementName:home / enable:true / ads=[...], with the list's own
        // toString for the units.
        return "placementName:" + placementName + " / enable:" + enable + " / ads=" + ads;
    }
}
