/*
 * The feedback form: a header, the questions to tick (each with a detail field) and a footer with
 * the e-mail field and the contact link, all drawn by FeedbackAdapter. Submitting checks the
 * e-mail when the caller requires one and sends the ticked questions by e-mail to the ac_fb_email
 * address, the app's feedback channel. Extras: user_id, token, default_expand_item (a question to
 * tick and open, added when the list lacks it), fb_source, type, email_required.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.adapter.FeedbackAdapter;
import co.mellevel.lib.fb.net.DeviceInfo;
import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.other.FeedbackQuestion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ACFeedbackActivity extends AppCompatActivity {
    /**
     * Rows in display order: the header first, then the questions, then the footer last. submit
     * relies on the footer being the last item.
     */
    private final ArrayList<FeedbackItem<FeedbackQuestion>> items = new ArrayList<>();
    private RecyclerView recyclerView;
    private boolean emailRequired;
    private int userId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.fb_text_feedback));
        }
        setContentView(R.layout.activity_ac_feedback);

        // When the extras are missing, the user id falls back to 0 and no e-mail is required.
        userId = getIntent().getIntExtra("user_id", 0);
        emailRequired = getIntent().getBooleanExtra("email_required", false);
        String expandItem = getIntent().getStringExtra("default_expand_item");

        String hint = getString(R.string.fb_hint_question_detail);
        // A type 0 header row with no data goes first, the type 1 question rows follow, and the
        // type 2 footer is appended last.
        items.add(new FeedbackItem<FeedbackQuestion>(0, null));
        FeedbackQuestion expandQuestion = null;
        for (String category : getResources().getStringArray(R.array.fb_questions)) {
            FeedbackQuestion question = new FeedbackQuestion(category, hint);
            // An exact match with the default_expand_item extra marks that question to be
            // selected; when names repeat, the last match wins.
            if (category.equals(expandItem)) {
                expandQuestion = question;
            }
            items.add(new FeedbackItem<>(1, question));
        }
        if (!TextUtils.isEmpty(expandItem)) {
            if (expandQuestion == null) {
                expandQuestion = new FeedbackQuestion(expandItem, hint);
                // A question that is not in the resource list is inserted at index 1, right after
                // the header, so it shows first.
                items.add(1, new FeedbackItem<>(1, expandQuestion));
            }
            // State 9 marks the question as selected, and this is the only place here that sets
            // it.
            expandQuestion.setState(9);
        }
        items.add(new FeedbackItem<FeedbackQuestion>(2, null));

        Map<String, Object> header = new HashMap<>();
        // The header map gives the adapter the e-mail rule and the user id.
        header.put("email_required", emailRequired);
        header.put("user_id", userId);
        recyclerView = (RecyclerView) findViewById(R.id.rv_feedback);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FeedbackAdapter(this, items, header));

        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    private void submit() {
        DeviceInfo.hideKeyboard(this);
        // The footer holder exists only while the footer is laid out. When it is scrolled off
        // screen the holder is null, the e-mail reads as empty, and a required e-mail then fails
        // the check.
        RecyclerView.ViewHolder footer = recyclerView.findViewHolderForAdapterPosition(items.size() - 1);
        EditText emailInput = footer instanceof FeedbackAdapter.FooterHolder ? ((FeedbackAdapter.FooterHolder) footer).emailInput : null;
        String email = emailInput == null ? "" : emailInput.getText().toString().trim();
        // When an e-mail is required, an empty or malformed address scrolls to the footer and
        // marks the field, and nothing is sent.
        if (emailRequired && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            recyclerView.scrollToPosition(items.size() - 1);
            if (emailInput != null) {
                emailInput.setError(getString(R.string.fb_text_required));
                emailInput.requestFocus();
            }
            return;
        }

        StringBuilder report = new StringBuilder();
        for (FeedbackItem<FeedbackQuestion> item : items) {
            // Only ticked question rows go in, each as "- category", followed by ": detail" when a
            // detail was typed, for example "- Slow: drops every hour".
            if (item.getType() == 1 && item.isChecked()) {
                report.append("- ").append(item.getData().getCategory());
                if (!TextUtils.isEmpty(item.getData().getDetail())) {
                    report.append(": ").append(item.getData().getDetail());
                }
                report.append('\n');
            }
        }
        // Type defaults to "general" and source to 0 when their extras are missing.
        String type = getIntent().getStringExtra("type");
        report.append("\nE-mail: ").append(email)
                .append("\nType: ").append(TextUtils.isEmpty(type) ? "general" : type)
                .append("\nSource: ").append(getIntent().getIntExtra("fb_source", 0));

        String dest = DeviceInfo.getMetaData(this, "ac_fb_email");
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + dest));
        // When no app can handle mailto, a dialog shows the address instead and the screen stays
        // open.
        if (!DeviceInfo.isIntentAvailable(this, intent)) {
            new AlertDialog.Builder(this).setTitle("No Available Email Client")
                    .setMessage("Please contact\n\"" + dest + "\".").show();
            return;
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
        intent.putExtra(Intent.EXTRA_TEXT, report + getString(R.string.ac_fb_format_email_content, DeviceInfo.buildDebugInfo(this, userId)));
        startActivity(Intent.createChooser(intent, "Feedback by"));
        // Finishing right after the chooser closes the form whether or not the mail is actually
        // sent.
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
