/*
 * One row of the feedback list: its view type (0 header, 1 question, 2 footer), its data and
 * whether the user ticked it.
 */
package co.mellevel.lib.fb.other;

public class FeedbackItem<T> {
    private final int type;
    private final T data;
    private boolean checked;

    public FeedbackItem(int type, T data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public T getData() {
        return data;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
