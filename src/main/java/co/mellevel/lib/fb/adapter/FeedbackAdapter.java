/*
 * Drives a feedback form as a RecyclerView whose rows are a header, selectable question rows and a
 * footer with an email field and a contact link; each row's view type comes from its FeedbackItem.
 * Question rows write user input straight back into the shared item list. Ticking a row sets the
 * item's checked flag and the question's state, and typing stores the detail text, so rebinding a
 * recycled row restores what the user entered. A selected question with a hint expands its detail
 * field, but only once the row has a width. The optional header map decides whether the email hint
 * says it is required and which user id goes into the support email.
 */
package co.mellevel.lib.fb.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import co.mellevel.lib.fb.R;
import co.mellevel.lib.fb.net.DeviceInfo;
import co.mellevel.lib.fb.other.ExpandLayout;
import co.mellevel.lib.fb.other.FeedbackItem;
import co.mellevel.lib.fb.other.FeedbackQuestion;
import co.mellevel.lib.stats.StatsTracker;

import java.util.ArrayList;
import java.util.Map;

public class FeedbackAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<FeedbackItem<FeedbackQuestion>> items;
    private int userId;
    private boolean emailRequired;

    /**
     * header may be null, which leaves email optional and userId at 0. A user_id value that isn't
     * an Integer is ignored and also leaves 0; email_required missing also leaves email optional.
     */
    public FeedbackAdapter(Context context, ArrayList<FeedbackItem<FeedbackQuestion>> list, Map<String, Object> header) {
        super();
        this.context = context;
        this.items = list;

        if (header != null) {
            emailRequired = Boolean.TRUE.equals(header.get("email_required"));
            Object userIdValue = header.get("user_id");
            if (userIdValue instanceof Integer) {
                userId = (Integer) userIdValue;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // View types: 0 = header, 1 = question, anything else = footer.
        if (viewType == 0) {
            return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.item_header, viewGroup, false));
        } else if (viewType == 1) {
            return new QuestionHolder(LayoutInflater.from(context).inflate(R.layout.item_question, viewGroup, false));
        } else {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.item_footer, viewGroup, false));
        }
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only question rows carry per-position data; header and footer rows need nothing bound.
        if (holder instanceof QuestionHolder) {
            final FeedbackQuestion question = items.get(position).getData();
            final QuestionHolder viewHolder = (QuestionHolder) holder;
            viewHolder.category.setText(question.getCategory());
            viewHolder.detailInput.setHint(question.getHint());

            // A question without a hint has no detail field, so the expandable area is hidden
            // entirely rather than left collapsed.
            if (TextUtils.isEmpty(question.getHint())) {
                viewHolder.expandLayout.setVisibility(View.GONE);
            } else {
                viewHolder.expandLayout.setVisibility(View.VISIBLE);
            }
            // A recycled holder still shows the tick, detail and open area of the row it showed
            // before, so each is set from this question.
            viewHolder.checkBox.setChecked(false);
            viewHolder.detailInput.setText(question.getDetail());
            if (question.getState() != 9 && viewHolder.expandLayout.isExpanded()) {
                viewHolder.expandLayout.toggleExpand();
            }
            // State 9 marks a selected question.
            if (question.getState() == 9) {
                // A selected question without a hint only needs its box ticked. One with a hint
                // goes through bindQuestionDetail, so that its field also expands.
                if (TextUtils.isEmpty(question.getHint())) {
                    viewHolder.checkBox.setChecked(true);
                    items.get(position).setChecked(true);
                } else {
                    bindQuestionDetail(holder.itemView, viewHolder, question);
                }
            } else if (!TextUtils.isEmpty(question.getHint()) && !TextUtils.isEmpty(question.getDetail())) {
                viewHolder.detailInput.setText(question.getDetail());
                // Moving the cursor to the end of the restored text lets further typing append to
                // it.
                viewHolder.detailInput.setSelection(viewHolder.detailInput.getText().length());
            }
        }
    }

    /**
     * Used for a selected question that has a hint: it fills in the saved detail, ticks the box,
     * marks the item checked and expands the area.
     */
    private void bindQuestionDetail(final View itemView, final QuestionHolder viewHolder, final FeedbackQuestion question) {
        // Retry until the item has been laid out, so the expand animation has a size to work with.
        if (itemView.getWidth() == 0) {
            // Polls every 40 ms and stops once the activity is finishing, so no more retries are
            // queued for a closing screen, or once the holder no longer shows this question
            // (recycled, or bound to another row, which binds itself).
            itemView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int position = viewHolder.getAdapterPosition();
                    if (context instanceof Activity && ((Activity) context).isFinishing()
                            || position == RecyclerView.NO_POSITION || items.get(position).getData() != question) {
                        return;
                    }
                    bindQuestionDetail(itemView, viewHolder, question);
                }
            }, 40);
            return;
        }

        if (!TextUtils.isEmpty(question.getDetail())) {
            viewHolder.detailInput.setText(question.getDetail());
            viewHolder.detailInput.setSelection(viewHolder.detailInput.getText().length());
        }
        viewHolder.checkBox.setChecked(true);
        // The holder's current adapter position is read here instead of a captured one, because
        // the row may have moved during the delayed retries.
        items.get(viewHolder.getAdapterPosition()).setChecked(true);
        // A holder that showed another selected row is already open.
        if (!viewHolder.expandLayout.isExpanded()) {
            viewHolder.expandLayout.toggleExpand();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Listeners are attached once per holder and look up the item by getAdapterPosition when the
     * event fires, so a recycled holder always edits the row it currently shows.
     */
    private class QuestionHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        ExpandLayout expandLayout;
        TextView category;
        EditText detailInput;

        QuestionHolder(View itemView) {
            super(itemView);
            checkBox = (CheckBox) itemView.findViewById(R.id.cb_question);
            category = (TextView) itemView.findViewById(R.id.tv_category);
            expandLayout = (ExpandLayout) itemView.findViewById(R.id.layout_expand);
            detailInput = (EditText) itemView.findViewById(R.id.et_question_detail);
            detailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each change saves the whole text into the question. onBindViewHolder and
                    // bindQuestionDetail restore the field from this value.
                    FeedbackQuestion question = items.get(getAdapterPosition()).getData();
                    question.setDetail(s.toString());
                }
            });
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // context must be an Activity for this cast.
                    DeviceInfo.hideKeyboard((Activity) context);
                    checkBox.setChecked(!checkBox.isChecked());
                    items.get(getAdapterPosition()).setChecked(checkBox.isChecked());
                    FeedbackQuestion question = items.get(getAdapterPosition()).getData();
                    // State 9 marks the question as selected and 1 as unselected. onBindViewHolder
                    // checks for 9 to restore the selection when the row is rebound.
                    question.setState(checkBox.isChecked() ? 9 : 1);
                    expandLayout.toggleExpand();
                }
            });

        }
    }

    /**
     * emailInput is public, so code outside the adapter can read the entered address from this
     * holder.
     */
    public class FooterHolder extends RecyclerView.ViewHolder {
        public EditText emailInput;
        TextView contactUsView;

        FooterHolder(View itemView) {
            super(itemView);
            emailInput = (EditText) itemView.findViewById(R.id.et_email);
            if (emailRequired) {
                emailInput.setHint(context.getString(R.string.fb_text_required));
            }
            contactUsView = (TextView) itemView.findViewById(R.id.tv_contact_us);

            ForegroundColorSpan linkSpan = new ForegroundColorSpan(Color.parseColor("#0099EE"));
            String contactUsText = context.getString(R.string.fb_contact_us);
            SpannableString contactUsStr = new SpannableString(contactUsText);

            String subText = context.getString(R.string.fb_contact_us_item);
            // The link is found by searching the full contact text for the sub-string. For
            // example, if it starts at index 10 and is 5 characters long, both spans cover indices
            // 10 to 14. If a translation lacks the sub-string, the text is shown plain and has no
            // click listener.
            int subIndex = contactUsText.indexOf(subText);
            if (subIndex == -1) {
                contactUsView.setText(contactUsText);
            } else {
                contactUsStr.setSpan(linkSpan, subIndex, subIndex + subText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contactUsStr.setSpan(new UnderlineSpan(), subIndex, subIndex + subText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                contactUsView.setText(contactUsStr);
                contactUsView.setOnClickListener(contactClickListener);
            }
        }

        /**
         * Field initializers run before the constructor body, so this listener already exists when
         * the constructor attaches it.
         */
        View.OnClickListener contactClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.tv_contact_us) {
                    StatsTracker.logEvent(context, "fb_contact_us");
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // The address comes from DeviceInfo.getMetaData under the key ac_fb_email. It
                    // is used both in the mailto URI and in the fallback dialog.
                    String dest = DeviceInfo.getMetaData(context, "ac_fb_email");
                    intent.setData(Uri.parse("mailto:" + dest));
                    // If no app can handle the mailto intent, a dialog shows the address instead,
                    // so the user can still write to it.
                    if (!DeviceInfo.isIntentAvailable(context, intent)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle("No Available Email Client");
                        builder.setMessage("Please contact\n\"" + dest + "\".");
                        builder.show();
                        return;
                    }

                    // The body embeds debug info built for userId, formatted through a string
                    // resource.
                    String content = context.getString(R.string.ac_fb_format_email_content, DeviceInfo.buildDebugInfo(context, userId));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, content);
                    intent.setData(Uri.parse("mailto:" + dest));
                    // A chooser lets the user pick an email app each time instead of going to a
                    // default one.
                    Intent chooser = Intent.createChooser(intent, "Feedback by");
                    context.startActivity(chooser);
                }
            }
        };
    }


    private static class HeaderHolder extends RecyclerView.ViewHolder {
        HeaderHolder(View itemView) {
            super(itemView);

        }
    }

}
