/*
 * Turns a JSON object of FAQ entries into a two-level expandable list, with each question as a
 * group and its answer as that group's single child. The constructor takes the array under the
 * given key and copies each entry's "Q" and "A" strings into two parallel lists, so index i in
 * both lists always belongs to the same entry. The group and child views read those lists by group
 * position and reuse recycled rows through holder objects kept in each view's tag.
 */
package co.mellevel.lib.fb.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import co.mellevel.lib.fb.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqAdapter extends BaseExpandableListAdapter {
    private ArrayList<String> questions = new ArrayList<>();
    private ArrayList<String> answers = new ArrayList<>();

    private LayoutInflater inflater;

    public FaqAdapter(Context context, String type, JSONObject object) {
        inflater = LayoutInflater.from(context);

        JSONArray jsonArray = object.optJSONArray(type);
        // Entries are read in array order. An entry lacking "Q" or "A" gets an empty string from
        // optString rather than being skipped, which keeps both lists the same length. A file
        // without the type leaves the adapter empty.
        for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
            JSONObject itemObj = jsonArray.optJSONObject(i);
            questions.add(itemObj.optString("Q"));
            answers.add(itemObj.optString("A"));
        }

    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    /**
     * The child count is 1 for every group once any entry was loaded, and 0 only when nothing was
     * loaded, in which case there are no groups either.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        // Each question has exactly one answer row.
        return answers.size() == 0 ? 0 : 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return getQuestion(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getAnswer(groupPosition, childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * With only one child per group, the group position already tells children apart.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns null for an empty adapter instead of indexing into it. Otherwise the position must
     * lie within the loaded entries.
     */
    public String getQuestion(int groupPosition) {
        return questions.size() == 0 ? null : questions.get(groupPosition);
    }

    /**
     * childPosition is ignored, because each group's only child is the answer at the same index.
     */
    public String getAnswer(int groupPosition, int childPosition) {
        return answers.size() == 0 ? null : answers.get(groupPosition);
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final String question = questions.get(groupPosition);
        QuestionHolder holder;
        View view;
        // A recycled row already holds its QuestionHolder in its tag, so findViewById runs only
        // when a row is first inflated.
        if (convertView == null) {
            holder = new QuestionHolder();
            view = inflater.inflate(R.layout.item_ac_faq_question, null);
            holder.questionText = (TextView) view.findViewById(R.id.tv_faq_question);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (QuestionHolder) view.getTag();
        }

        holder.questionText.setText(question);

        // The left drawable is set on every bind, so a recycled row's icon matches this group's
        // expanded state rather than the group it showed before.
        int iconId = isExpanded ? R.drawable.ic_ac_fb_expand:R.drawable.ic_ac_fb_collapse;
        holder.questionText.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final String answer = answers.get(groupPosition);
        AnswerHolder holder;
        if (convertView == null) {
            holder = new AnswerHolder();
            convertView = inflater.inflate(R.layout.item_ac_faq_answer, null);
            holder.answerText = (TextView) convertView.findViewById(R.id.tv_faq_answer);
            convertView.setTag(holder);
        } else {
            holder = (AnswerHolder) convertView.getTag();
        }
        holder.answerText.setText(answer);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private static class QuestionHolder {
        private TextView questionText;
    }

    private static class AnswerHolder {
        private TextView answerText;
    }

}
