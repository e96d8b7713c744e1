/*
 * Measures how long the user stays away after tapping a star: the tap time is saved on create, and
 * when the activity comes back to the foreground a short absence resets the stored star count to
 * zero before the activity closes itself.
 */
package co.mellevel.lib.rate.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import co.mellevel.lib.rate.animation.RatePrefs;
import co.mellevel.lib.rate.animation.RateUtils;

/**
 * 这是用来统计评星的activity  窗口再次回到前台时  如果距点击评星的时间很短  统计为未评星
 */
public class ACDataActivity extends AppCompatActivity {

    private boolean started = false;
    /**
     * Seconds; replaced only by a non-zero back_seconds_limit extra.
     */
    private int backSecondsLimit = 20;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RatePrefs.putLong(this, "click_star_millis", System.currentTimeMillis());
        if (getIntent().getIntExtra("back_seconds_limit", 0) != 0){
            backSecondsLimit = getIntent().getIntExtra("back_seconds_limit", 0);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (started) { //用户再次切换回我们的app
            long currTimeMillis = System.currentTimeMillis();
            long fromStarClickTime = currTimeMillis - RatePrefs.getLong(this, "click_star_millis");
            // With the default 20 the limit is 20000 ms, so returning 12 s after the tap counts as
            // not rated.
            if (fromStarClickTime < backSecondsLimit * 1000) {
                RateUtils.log("评星操作时长不超过" + backSecondsLimit + "秒，视为未评星");

                RatePrefs.putInt(this, "click_star_num", 0);
            }

            finish();
        }

        started = true;
    }
}
