/*
 * Shows the FAQ screen. It picks a FAQ JSON file for the device language, gets it from
 * FirebaseConfigManager either right away or on a background thread, and hands the array for the
 * requested type to FaqAdapter. The file name is static, so it is chosen once per process, and a
 * fallback to the default file carries over to later launches. For the vip types, a footer icon
 * forwards the email and user settings to ACFeedbackActivity and closes this screen.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FaqAdapter;
import co.mellevel.lib.stats.StatsTracker;
import co.mellevel.lib.cache.FirebaseConfigManager;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class ACFaqActivity extends AppCompatActivity {
    /**
     * Shared by all instances and by FaqLoadThread. It stays empty until the first onCreate
     * chooses it.
     */
    private static String faqFileName;

    private ExpandableListView listView;
    private boolean emailRequired = false;
    private int userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.fb_text_faq));
        }
        setContentView(R.layout.activity_ac_faq);

        listView = (ExpandableListView) findViewById(R.id.list_faq_questions);

        // Language codes other than ru, in and ar use faq.json; a German device, for example, gets
        // faq.json. Java reports Indonesian as "in".
        if (TextUtils.isEmpty(faqFileName)) {
            faqFileName = "faq.json";
            if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_ru.json";
            } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_in.json";
            } else if ("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_ar.json";
            }
        }

        // When the config manager already has the file, the FAQ is shown at once. Otherwise
        // getJson is called on FaqLoadThread, off the main thread.
        if (!FirebaseConfigManager.isMissing(faqFileName)) {
            showFaq(FirebaseConfigManager.getJson(faqFileName));
        } else {
            new FaqLoadThread(this).start();
        }

    }

    private void showFaq(JSONObject object) {
        // The "type" extra names the JSON array to show. A missing or empty extra selects
        // "general".
        String faqKey = getIntent().getStringExtra("type");
        emailRequired = getIntent().getBooleanExtra("email_required", false);
        if (TextUtils.isEmpty(faqKey)) {
            faqKey = "general";
        }

        // The footer is added before setAdapter, because older ListView versions only show footers
        // added before the adapter is set.
        if ("vip".equals(faqKey) || "vip_user".equals(faqKey)) {
            addMoreFaqFooter();
        }

        FaqAdapter adapter = new FaqAdapter(this, faqKey, object);
        listView.setAdapter(adapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void addMoreFaqFooter() {
        View footerView = getLayoutInflater().inflate(R.layout.layout_ac_more_faq, null);

        ImageView ivIcon = (ImageView) footerView.findViewById(R.id.iv_app_icon);
        // SRC_OUT with the primary color paints the color where the icon is transparent and clears
        // its opaque pixels, which gives a cut-out of the icon.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.colorFbPrimary), PorterDuff.Mode.SRC_OUT);
        Drawable drawable = getResources().getDrawable(R.drawable.ic_ac_fb_more_faq);
        drawable.setColorFilter(colorFilter);
        ivIcon.setImageDrawable(drawable);

        // userId is read only here, so it is set only when the vip footer exists. That is also the
        // only case where iconClickListener is attached.
        userId = getIntent().getIntExtra("user_id", 0);
        ivIcon.setOnClickListener(iconClickListener);
        listView.addFooterView(footerView);
    }

    private View.OnClickListener iconClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.iv_app_icon) {
                Intent intent = new Intent(ACFaqActivity.this, ACFeedbackActivity.class);
                intent.putExtra("type", "vip");
                intent.putExtra("email_required", emailRequired);
                intent.putExtra("user_id", userId);
                // onBackPressed after starting the feedback screen normally finishes this FAQ
                // screen, so going back from feedback skips it.
                startActivity(intent);
                onBackPressed();
            }
        }
    };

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

    /**
     * Holds the activity weakly, so the thread does not keep a closed screen in memory. It checks
     * the reference again after loading, because the activity may be gone by then.
     */
    private static class FaqLoadThread extends Thread {
        private WeakReference<ACFaqActivity> activityRef;

        FaqLoadThread(ACFaqActivity activity) {
            activityRef = new WeakReference<ACFaqActivity>(activity);
        }

        @Override
        public void run() {
            super.run();
            if (activityRef.get() == null) {
                return;
            }

            // Fall back to the default FAQ file when the localized one can't be loaded.
            JSONObject jsonObject = FirebaseConfigManager.getJson(faqFileName);
            if (jsonObject == null) {
                // This also rewrites the shared static name, so later openings in this process go
                // straight to faq.json.
                faqFileName = "faq.json";
                jsonObject = FirebaseConfigManager.getJson(faqFileName);
            }
            final ACFaqActivity activity = activityRef.get();
            if (activity != null && jsonObject != null) {
                final JSONObject loaded = jsonObject;
                // showFaq touches views, so it is posted to the main thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.showFaq(loaded);
                    }
                });
            }

        }
    }
}
