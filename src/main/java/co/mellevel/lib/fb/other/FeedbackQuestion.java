/*
 * A feedback question: its category (the text shown), the hint of its detail field (empty: no
 * detail), its state (9 selected, 1 not) and the detail the user typed.
 */
package co.mellevel.lib.fb.other;

public class FeedbackQuestion {
    private final String category;
    private final String hint;
    private int state = 1;
    private String detail;

    public FeedbackQuestion(String category, String hint) {
        this.category = category;
        this.hint = hint;
    }

    public String getCategory() {
        return category;
    }

    public String getHint() {
        return hint;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
