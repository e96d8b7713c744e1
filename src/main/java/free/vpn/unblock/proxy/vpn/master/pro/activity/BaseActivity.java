package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import co.mellevel.lib.stats.StatsTracker;

import free.vpn.unblock.proxy.vpn.master.usavpn.R;

/**
 * The app's screens: each sets its layout through getLayoutId. bottomBar is the layout's view
 * with id bottom_bar, or null when it has none.
 */
public abstract class BaseActivity extends AppCompatActivity {
    protected Context context;
    protected View bottomBar;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(getLayoutId());
        bottomBar = findViewById(R.id.bottom_bar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatsTracker.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatsTracker.onPause(this);
    }
}
