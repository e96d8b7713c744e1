/*
 * One rating scene as read from the rating config: its switch, the show rules of its condition and
 * the common values.
 */
package co.mellevel.lib.rate.config;

import java.util.ArrayList;

/**
 * A plain holder filled through its setters: no value is checked, and anything the config never
 * sets stays false, 0 or null.
 */
public class SceneConfig {
    /**
     * False by default, so a scene read without this value stays off.
     */
    private boolean enabled;
    private int template;
    private int newShowTimes;
    private int rateCycle;
    private int showTimesAfterCycle;
    private int goMarketMinRate;
    private int maxRateCount;
    private int rateDelayLowStar;
    private int backSecondsLimit;
    /**
     * The setter keeps the list it is given, so later changes to that list show here.
     */
    private ArrayList<String> lowStarRateCountries;
    private int timesAfterLowStar;
    private int newMaxRateCount;
    private int rateIntervalMins;
    /**
     * False unless the config turns it on.
     */
    private boolean needFeedbackPage;
    private boolean showMarketHint;
    /**
     * These texts stay null until set.
     */
    private String rateTitle;
    private String rateDesc;
    private String cancelText;
    private String rateText;
    private String feedbackTitle;
    private String feedbackDesc;
    private String feedbackText;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setTemplate(int template) {
        this.template = template;
    }

    public int getNewShowTimes() {
        return newShowTimes;
    }

    public void setNewShowTimes(int newShowTimes) {
        this.newShowTimes = newShowTimes;
    }

    public int getRateCycle() {
        return rateCycle;
    }

    public void setRateCycle(int rateCycle) {
        this.rateCycle = rateCycle;
    }

    public int getShowTimesAfterCycle() {
        return showTimesAfterCycle;
    }

    public void setShowTimesAfterCycle(int showTimesAfterCycle) {
        this.showTimesAfterCycle = showTimesAfterCycle;
    }

    public int getGoMarketMinRate() {
        return goMarketMinRate;
    }

    public void setGoMarketMinRate(int goMarketMinRate) {
        this.goMarketMinRate = goMarketMinRate;
    }

    public int getMaxRateCount() {
        return maxRateCount;
    }

    public void setMaxRateCount(int maxRateCount) {
        this.maxRateCount = maxRateCount;
    }

    public void setRateDelayLowStar(int rateDelayLowStar) {
        this.rateDelayLowStar = rateDelayLowStar;
    }

    public void setBackSecondsLimit(int backSecondsLimit) {
        this.backSecondsLimit = backSecondsLimit;
    }

    public void setLowStarRateCountries(ArrayList<String> lowStarRateCountries) {
        this.lowStarRateCountries = lowStarRateCountries;
    }

    public void setTimesAfterLowStar(int timesAfterLowStar) {
        this.timesAfterLowStar = timesAfterLowStar;
    }

    public int getNewMaxRateCount() {
        return newMaxRateCount;
    }

    public void setNewMaxRateCount(int newMaxRateCount) {
        this.newMaxRateCount = newMaxRateCount;
    }

    public void setRateIntervalMins(int rateIntervalMins) {
        this.rateIntervalMins = rateIntervalMins;
    }

    public void setNeedFeedbackPage(boolean needFeedbackPage) {
        this.needFeedbackPage = needFeedbackPage;
    }

    public boolean isShowMarketHint() {
        return showMarketHint;
    }

    public void setShowMarketHint(boolean showMarketHint) {
        this.showMarketHint = showMarketHint;
    }

    public void setRateTitle(String rateTitle) {
        this.rateTitle = rateTitle;
    }

    public void setRateDesc(String rateDesc) {
        this.rateDesc = rateDesc;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setRateText(String rateText) {
        this.rateText = rateText;
    }

    public void setFeedbackTitle(String feedbackTitle) {
        this.feedbackTitle = feedbackTitle;
    }

    public void setFeedbackDesc(String feedbackDesc) {
        this.feedbackDesc = feedbackDesc;
    }

    public void setFeedbackText(String feedbackText) {
        this.feedbackText = feedbackText;
    }
}
