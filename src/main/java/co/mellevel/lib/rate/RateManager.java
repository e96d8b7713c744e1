/*
 * Decides whether a rating dialog may be shown for a named scene and builds RateDialogFragment
 * instances. loadConfig reads a JSON string through FirebaseConfigManager, and parseScenes turns
 * it into one SceneConfig per scene, copying the shared "common" settings into each scene.
 * checkRateCondition then combines the scene config with counters in RatePrefs: the try count it
 * keeps itself, plus the show count, last-show time and clicked star rating that
 * RateDialogFragment writes. All state is static and is changed as a side effect of these checks,
 * so newUserShowCount, cycleInterval, showsPerCycle and rateEnabled keep the values of the last
 * scene checked.
 */
package co.mellevel.lib.rate;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.rate.animation.RatePrefs;
import co.mellevel.lib.rate.animation.RateUtils;
import co.mellevel.lib.rate.config.SceneConfig;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.utils.VpnUtils;
import co.mellevel.lib.cache.FirebaseConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateManager {

    /**
     * Copied from the checked scene's show_market_hint on each condition check and read by
     * RateDialogFragment before it schedules the store hint.
     */
    private static boolean rateEnabled;

    /**
     * Holds the last JSON that parsed; a failed parse leaves the earlier value in place.
     */
    private static JSONObject config = new JSONObject();
    private static HashMap<String, SceneConfig> scenes = new HashMap<>();

    /**
     * Defaults used until a scene config gives a nonzero value; a value of 0 from the config (a
     * missing key under optInt) leaves the current value unchanged.
     */
    private static int newUserShowCount = 5;
    private static int cycleInterval = 5;
    private static int showsPerCycle = 1;
    private static int intervalMinutes = 5;

    public static void loadDefaultConfig() {
        loadConfig("rating_config.json");
    }

    /**
     * Must run before createDialog, because until scenes is filled every scene lookup fails and no
     * dialog is created.
     */
    public static void loadConfig(String configFilename) {
        String jsonStr = FirebaseConfigManager.getString(configFilename);
        // An empty or missing config string changes nothing, so earlier config and scenes stay in
        // use.
        if (!TextUtils.isEmpty(jsonStr)) {
            try {
                config = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs even after a parse error, and then rebuilds scenes from whatever config held
            // before.
            scenes = parseScenes();
        }
    }

    public static RateDialogFragment createDialog(Context context, String scene) {
        return buildDialog(context, scene, "", false);
    }

    /**
     * Returns null when the scene is unknown or the show conditions fail, so callers must check
     * the result before showing it.
     */
    private static RateDialogFragment buildDialog(Context context, String scene, String params, boolean ignoreJudge) {
        // The missing scene is logged as a stats event with a debug reason, so unknown scene names
        // show up in analytics.
        if (scenes == null || scenes.get(scene) == null) {
            StatsTracker.logEventWithParam(context, "rate_debug_rateParam", scene + "/" + (scenes == null ? "param null" : ("getRateScene null")));
            return null;
        }

        // After an app update, low star ratings no longer block the dialog
        if (VpnUtils.getAppVersionCode(context) != RatePrefs.getInt(context, "version_code")) {
            int clickStarNum = 0;
            if (scenes.get(scene) != null) {
                clickStarNum = scenes.get(scene).getGoMarketMinRate();
            }
            // Example: with a go-to-market minimum of 3, a stored rating of 2 is cleared to 0
            // after an update, while a stored 4 stays and keeps blocking.
            if (RatePrefs.getInt(context, "click_star_num") < clickStarNum) {
                RatePrefs.putInt(context, "click_star_num", 0);
            }
            RatePrefs.putInt(context, "version_code", VpnUtils.getAppVersionCode(context));
        }

        // With ignoreJudge set, none of the checks run, so the try counter is not advanced either.
        boolean rate = ignoreJudge || checkRateCondition(context, scene, false);
        if (!rate) {
            return null;
        }
        RateDialogFragment rateFragment = new RateDialogFragment();
        rateFragment.setScene(scene);
        return rateFragment;
    }

    /**
     * Read-only variant: it runs the same checks without saving the incremented try count, though
     * it still updates the static thresholds and rateEnabled.
     */
    public static boolean isRateAllowed(Context context, String scene) {
        return checkRateCondition(context, scene, true);
    }

    private static boolean checkRateCondition(Context context, String scene, boolean ignoreSide) {
        SceneConfig sceneConfig = scenes.get(scene);
        if (sceneConfig == null || !sceneConfig.isEnabled()) return false;
        // Overwritten on every check, so the store hint follows the scene most recently checked.
        rateEnabled = sceneConfig.isShowMarketHint();
        if (sceneConfig.getNewShowTimes() != 0) newUserShowCount = sceneConfig.getNewShowTimes();
        if (sceneConfig.getRateCycle() != 0) cycleInterval = sceneConfig.getRateCycle();
        if (sceneConfig.getShowTimesAfterCycle() != 0) showsPerCycle = sceneConfig.getShowTimesAfterCycle();

        // Counts this attempt as well; only the non-side-effect path saves it, so each
        // createDialog call is one try.
        int tryShow = RatePrefs.getInt(context, "rate_try_show_times") + 1;
        if (!ignoreSide)
            RatePrefs.putInt(context, "rate_try_show_times", tryShow);
        RateUtils.log(">>当前第" + tryShow + "次");
        int clickStarNum = RatePrefs.getInt(context, "click_star_num");
        // A rating above the scene's minimum blocks the dialog for good; only the version-change
        // reset in buildDialog clears it, and that reset applies only to lower ratings.
        if (clickStarNum > sceneConfig.getGoMarketMinRate()) {
            RateUtils.log("已经评星");
            return false;
        }
        // Any lower rating from 1 up to the minimum blocks the dialog until enough tries have
        // passed since the click.
        if (clickStarNum > 0) {
            RateUtils.log("点击过1~3星，屏蔽20次");
            // Example: a star clicked when the try count was 10 stores 10; at try 29 the
            // difference is 19, both values are cleared, and the next try goes through the normal
            // checks.
            int countIgnore = tryShow - RatePrefs.getInt(context, "count_click_star");
            if (countIgnore == 19) {//1~3星，屏蔽20次
                RatePrefs.putInt(context, "click_star_num", 0);
                RatePrefs.putInt(context, "count_click_star", 0);
            }
            return false;
        }

        // New and old users each have their own maximum; -1 removes the limit.
        int maxShowTimes = RateUtils.isNewUser(context) ? sceneConfig.getNewMaxRateCount() : sceneConfig.getMaxRateCount();
        int showTimes = RatePrefs.getInt(context, "rate_show_times");
        // Compares with rate_show_times, which the dialog increments each time it is displayed;
        // for example a maximum of 3 still allows a show while the count is 3.
        if (maxShowTimes != -1 && showTimes > maxShowTimes) {
            RateUtils.log("不符条件，超过最多次数:" + maxShowTimes + "次");
            return false;
        }

        // New users skip the interval and cycle checks for their first newUserShowCount tries.
        if (RateUtils.isNewUser(context) && tryShow <= newUserShowCount) {
            RateUtils.log("新用户前" + newUserShowCount + "次一定展示");
            return true;
        }

        // Old users only see the dialog again after the configured interval
        if (!RateUtils.isNewUser(context) && intervalMinutes != -1) {
            // Integer division rounds down, so 299,999 ms since the last show counts as 4 minutes
            // and is still blocked by a 5-minute interval.
            long minutesGap = (System.currentTimeMillis() - RatePrefs.getLong(context, "last_show_millis")) / 60000;
            if (intervalMinutes > minutesGap) {
                RateUtils.log("不符条件，在时间间隔" + intervalMinutes + "分钟之内");
                return false;
            }
        }

        // Old users, and new users past their first tries, are shown the dialog only on the tries
        // that isInShowCycle picks.
        if (!isInShowCycle(tryShow)) {
            RateUtils.log("不符合：每" + cycleInterval + "次展示" + showsPerCycle + "次");
            return false;
        }
        return true;
    }

    /**
     * Returns false only for a new user with no recorded star rating whose saved try count is
     * still within newUserShowCount; it reads that count without adding one and saves nothing.
     */
    public static boolean shouldSkipRate(Context context, String scene) {
        if (RatePrefs.getInt(context, "click_star_num") > 0) return true;
        SceneConfig sceneConfig = scenes.get(scene);
        if (sceneConfig == null || !sceneConfig.isEnabled()) return true;
        if (sceneConfig.getNewShowTimes() != 0) newUserShowCount = sceneConfig.getNewShowTimes();
        int tryShow = RatePrefs.getInt(context, "rate_try_show_times");
        if (RateUtils.isNewUser(context) && tryShow <= newUserShowCount) {
            RateUtils.log("新用户前" + newUserShowCount + "次一定展示");
            return false;
        }
        return true;
    }

    // After the first newUserShowCount tries, the dialog is shown on the last
    // showsPerCycle tries of every cycle of (showsPerCycle + cycleInterval) tries
    private static boolean isInShowCycle(int count) {
        // Example with defaults 5, 5 and 1: a cycle is 6 tries, so tries 11, 17, 23 and so on
        // show; with cycleInterval -1 a cycle is showsPerCycle tries long, so every try after the
        // first five shows.
        int intervalCount = cycleInterval == -1 ? showsPerCycle : showsPerCycle + cycleInterval;
        int shownCount = 0;
        int step = 1;
        boolean show = false;
        // Each pass moves to the end of the next cycle and stops once that end reaches or passes
        // count; a count of 0, or any count before the first cycle's show window, returns false.
        while (shownCount < count) {
            shownCount = newUserShowCount + intervalCount * step;
            for (int i = 0; i < showsPerCycle; i++) {
                // Matches the cycle's last try or any of the showsPerCycle − 1 tries before it.
                if (count == shownCount - i) {
                    show = true;
                    break;
                }
            }
            if (show) return true;
            step++;
        }
        return show;
    }



    /**
     * Every scene must name a "condition" entry; getString throws if that key is missing, and the
     * catch below keeps only the scenes already parsed.
     */
    private static HashMap<String, SceneConfig> parseScenes() {
        if (config == null || config.length() == 0) return new HashMap<>();
        JSONObject common = config.optJSONObject("common");
        JSONObject scene = config.optJSONObject("scene");
        JSONObject conditions = config.optJSONObject("conditions");
        HashMap<String, SceneConfig> sceneHashMap = new HashMap<>();
        Iterator<String> iterator = scene.keys();
        try {
            while (iterator.hasNext()) {
                String name = iterator.next();
                SceneConfig sceneConfig = new SceneConfig();
                JSONObject sceneDetail = scene.optJSONObject(name);
                sceneConfig.setEnabled(sceneDetail.optBoolean("enable"));
                if (conditions != null) {
                    // Scenes can share one condition block by name; its template and cycle
                    // settings are copied into each scene that refers to it.
                    JSONObject conditionsDetail = conditions.optJSONObject(sceneDetail.getString("condition"));
                    sceneConfig.setTemplate(conditionsDetail.optInt("template"));
                    sceneConfig.setNewShowTimes(conditionsDetail.optInt("new_show_times"));
                    sceneConfig.setRateCycle(conditionsDetail.optInt("rate_cycle"));
                    sceneConfig.setShowTimesAfterCycle(conditionsDetail.optInt("show_times_after_cycle"));
                }
                if (common != null) {
                    // A single static interval for all scenes; a missing key gives 0, which lets
                    // any gap pass the old-user interval check.
                    intervalMinutes = common.optInt("rate_interval_mins");
                    sceneConfig.setGoMarketMinRate(common.optInt("go_market_min_rate"));
                    sceneConfig.setMaxRateCount(common.optInt("max_rate_count"));
                    sceneConfig.setRateDelayLowStar(common.optInt("rate_delay_low_star"));
                    sceneConfig.setBackSecondsLimit(common.optInt("back_seconds_limit"));
                    JSONArray jsonArray = common.optJSONArray("low_star_rate_country");
                    if (jsonArray != null) {
                        ArrayList<String> countries = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            countries.add(jsonArray.optString(i));
                        }
                        // The "??" entry is added only when at least one country was listed.
                        if (countries.size() != 0) countries.add("??");
                        sceneConfig.setLowStarRateCountries(countries);
                    }
                    sceneConfig.setTimesAfterLowStar(common.optInt("times_after_low_star"));
                    sceneConfig.setNewMaxRateCount(common.optInt("new_max_rate_count"));
                    sceneConfig.setRateIntervalMins(common.optInt("rate_interval_mins"));
                    sceneConfig.setNeedFeedbackPage(common.optBoolean("need_feedback_page"));
                    sceneConfig.setShowMarketHint(common.optBoolean("show_market_hint"));
                    sceneConfig.setRateTitle(common.optString("rate_title"));
                    sceneConfig.setRateDesc(common.optString("rate_desc"));
                    sceneConfig.setCancelText(common.optString("cancel_text"));
                    sceneConfig.setRateText(common.optString("rate_text"));
                    sceneConfig.setFeedbackTitle(common.optString("fb_title"));
                    sceneConfig.setFeedbackDesc(common.optString("fb_desc"));
                    sceneConfig.setFeedbackText(common.optString("fb_text"));
                }
                sceneHashMap.put(name, sceneConfig);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RateUtils.log("parseParam=" + sceneHashMap);
        return sceneHashMap;
    }

    /**
     * Package-private so only classes in this package, such as RateDialogFragment, read the flag.
     */
    static boolean isRateEnabled() {
        return rateEnabled;
    }
}
