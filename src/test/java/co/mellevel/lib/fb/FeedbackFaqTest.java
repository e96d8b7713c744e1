/*
 * Drives the FAQ and feedback screens under Robolectric on a 360 by 1000 dp screen and checks what
 * they show and which intents they start. Each test builds an activity from an intent with extras
 * and runs the main looper forward with idle so that posted work and animations finish. It then
 * reads views, or the application's queue of started activities. Mail depends on registerMailApp:
 * until it runs, nothing answers a mailto intent, so the screens take their no-mail path. FAQ
 * content is checked against the faq.json that FirebaseConfigManager serves once setUp has
 * initialised it.
 */
package co.mellevel.lib.fb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import co.mellevel.lib.cache.FirebaseConfigManager;
import co.mellevel.lib.fb.activity.ACFaqActivity;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.fb.adapter.FaqAdapter;
import co.mellevel.lib.fb.adapter.FeedbackAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class FeedbackFaqTest {
    private static final String PAID = "Can't become VIP after payment.";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Runs before every test, so getJson("faq.json") in the tests reads from an initialised
        // manager.
        FirebaseConfigManager.init(app, 0);
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due, including
     * delayed posts and animation frames.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The extras email_required and user_id are the values the vip footer test later expects to
     * see handed on to the feedback form.
     */
    private ExpandableListView openFaq(String type) throws Exception {
        Intent intent = new Intent(app, ACFaqActivity.class).putExtra("type", type)
                .putExtra("email_required", true).putExtra("user_id", 42);
        ExpandableListView list = (ExpandableListView) Robolectric.buildActivity(ACFaqActivity.class, intent)
                .setup().get().findViewById(R.id.list_faq_questions);
        // The adapter is not set as soon as setup returns. The loop therefore gives real threads
        // 20 ms of sleep and the main looper 20 ms of idle time, for at most 100 rounds (about 2 s
        // each way). If the adapter never arrives, the list comes back without one and the
        // caller's adapter calls fail.
        for (int i = 0; i < 100 && list.getExpandableListAdapter() == null; i++) {
            Thread.sleep(20);
            idle(20);
        }
        return list;
    }

    /**
     * Registers one activity for an ACTION_SENDTO mailto intent so that the package manager
     * reports a mail app. Tests call it partway through so that both the no-mail and the mail
     * paths are exercised.
     */
    private void registerMailApp() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "mail.example";
        info.activityInfo.name = "mail.example.Compose";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@example.com")), info);
    }

    @Test
    public void faqListsTheSectionOfItsTypeAndFallsBackFromALanguageWithoutAFile() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is switched only while the activity is built, and the finally block
        // restores it even if openFaq throws, so later tests run in the usual locale.
        Locale.setDefault(new Locale("ru"));
        ExpandableListView list;
        try {
            list = openFaq("vip");
        } finally {
            Locale.setDefault(locale);
        }
        // The expected values come from the same config the activity reads, so the test checks
        // that the "vip" section is chosen and that each Q becomes a group with its A as the
        // child, not the text itself.
        JSONArray vip = FirebaseConfigManager.getJson("faq.json").getJSONArray("vip");
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(vip.length(), adapter.getGroupCount());
        assertEquals(vip.getJSONObject(0).getString("Q"), adapter.getGroup(0));
        assertEquals(vip.getJSONObject(0).getString("A"), adapter.getChild(0, 0));

        // The vip footer hands the caller's settings on to the feedback form.
        list.findViewById(R.id.iv_app_icon).performClick();
        Intent feedback = shadowOf(app).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertTrue(feedback.getBooleanExtra("email_required", false));
        assertEquals(42, feedback.getIntExtra("user_id", 0));

        // With a null type the screen shows the "general" section, so its first question must head
        // the list.
        JSONArray general = FirebaseConfigManager.getJson("faq.json").getJSONArray("general");
        assertEquals(general.getJSONObject(0).getString("Q"), openFaq(null).getExpandableListAdapter().getGroup(0));
        // A JSON object without the requested key gives an adapter with zero groups and no
        // exception.
        assertEquals("a file without the type", 0, new FaqAdapter(app, "vip", new JSONObject()).getGroupCount());
    }

    @Test
    public void feedbackFormTicksTheCallersQuestionRequiresTheEmailAndSendsByMail() {
        Intent intent = new Intent(app, ACFeedbackActivity.class).putExtra("user_id", 7)
                .putExtra("default_expand_item", PAID).putExtra("fb_source", 9).putExtra("email_required", true);
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        // Half a second lets the row named by default_expand_item open before its height is
        // measured.
        idle(500);
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_feedback);
        int paidRow = -1;
        // Scans only the rows that are laid out. If no row matches, paidRow stays -1, getChildAt
        // returns null and the next line throws.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView category = (TextView) list.getChildAt(i).findViewById(R.id.tv_category);
            if (category != null && PAID.contentEquals(category.getText())) {
                paidRow = i;
            }
        }
        assertTrue(((CheckBox) list.getChildAt(paidRow).findViewById(R.id.cb_question)).isChecked());
        assertTrue(list.getChildAt(paidRow).findViewById(R.id.layout_expand).getHeight() > 0);
        EditText email = (EditText) activity.findViewById(R.id.et_email);
        // With email_required the email field's hint is the required-field text.
        assertEquals(activity.getString(R.string.fb_text_required), email.getHint().toString());
        // An adapter built from a map holding only user_id has no email_required. The cast on the
        // next line shows that view type 2 gives the footer, whose hint must then differ from the
        // required text.
        FeedbackAdapter userOnly = new FeedbackAdapter(activity, new ArrayList<>(), Collections.singletonMap("user_id", (Object) 7));
        EditText optional = ((FeedbackAdapter.FooterHolder) userOnly.onCreateViewHolder(list, 2)).emailInput;
        assertNotEquals(activity.getString(R.string.fb_text_required), String.valueOf(optional.getHint()));

        registerMailApp();
        activity.findViewById(R.id.btn_submit).performClick();
        // With the field empty, submit starts nothing even though a mail app is registered, and it
        // puts the required-field error on the field.
        assertNull("no mail without the required address", shadowOf(app).getNextStartedActivity());
        assertEquals(activity.getString(R.string.fb_text_required), email.getError().toString());

        email.setText("user@example.com");
        activity.findViewById(R.id.btn_submit).performClick();
        // The started intent carries the actual mail intent as EXTRA_INTENT, so the test unwraps
        // it before checking its address and body.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:feedback@example.com", mail.getDataString());
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body lists each ticked question as "- " plus its name, then the entered address and
        // "User ID: " with the user_id extra, here 7.
        assertTrue(text, text.contains("- " + PAID) && text.contains("user@example.com") && text.contains("User ID: 7"));
        assertTrue(activity.isFinishing());
    }

    /** Each question row on screen is ticked and open only if named in ticked (name, detail, ...), with its detail. */
    private static void assertRows(RecyclerView list, String... ticked) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView category = (TextView) row.findViewById(R.id.tv_category);
            if (category != null) {
                String name = category.getText().toString();
                int at = Arrays.asList(ticked).indexOf(name);
                assertEquals(name, at >= 0, ((CheckBox) row.findViewById(R.id.cb_question)).isChecked());
                assertEquals(name, at >= 0, row.findViewById(R.id.layout_expand).getHeight() > 0);
                assertEquals(name, at >= 0 ? ticked[at + 1] : "", ((EditText) row.findViewById(R.id.et_question_detail)).getText().toString());
            }
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h400dp")
    public void scrolledRowsShowTheirOwnTickDetailAndOpenArea() {
        Intent intent = new Intent(app, ACFeedbackActivity.class).putExtra("default_expand_item", "Refund");
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, intent).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.rv_feedback);
        // Scrolling away before the 500 ms idle means the Refund row is recycled while its open
        // animation is still pending. Coming back must still show it ticked and open, with an
        // empty detail.
        list.scrollBy(0, 2000); // before the ticked row has opened
        idle(500);
        list.scrollBy(0, -2000);
        idle(500);
        assertRows(list, "Refund", "");

        ((EditText) list.getChildAt(1).findViewById(R.id.et_question_detail)).setText("paid twice");
        list.getChildAt(2).performClick();
        idle(500);
        // A scroll down and a scroll back each reuse views, and in both positions every row must
        // keep its own tick, detail and open state.
        list.scrollBy(0, 2000);
        idle(500);
        assertRows(list, "Refund", "paid twice", "Cannot connect", "");
        list.scrollBy(0, -2000);
        idle(500);
        assertRows(list, "Refund", "paid twice", "Cannot connect", "");
    }

    @Test
    public void contactUsWritesToTheFeedbackAddressOrShowsIt() {
        // Built without extras, so user_id falls back to 0 in the mail text checked below.
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class).setup().get();
        idle(100);
        TextView contact = (TextView) activity.findViewById(R.id.tv_contact_us);
        // No mail app is registered yet, so the click shows a dialog whose message contains the
        // feedback address.
        contact.performClick();
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("feedback@example.com"));

        registerMailApp();
        contact.performClick();
        // Once a mail app answers mailto, the same click starts the wrapped mail intent instead of
        // a dialog.
        Intent mail = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Android-Feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("User ID: 0"));
    }
}
