/*
 * Stand-in for the full-screen ad pages of the ad SDKs (AdMob AdActivity, Audience Network
 * AudienceNetworkActivity, MoPub MoPubActivity), which can't be had here. The SDK stand-ins open it
 * for an interstitial: it shows the ad's plain text and a close button, and tells the interstitial
 * that opened it when it is shown, when its text is clicked and when it is closed.
 */
package stubads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StandInAdActivity extends Activity {
    public interface Session {
        void onShown();

        void onClicked();

        void onClosed();
    }

    private static final SparseArray<Session> sessions = new SparseArray<>();
    private static int nextId = 1;
    private Session session;

    /** Opens page for the session; false when the page cannot be started. */
    public static boolean open(Context context, Class<? extends StandInAdActivity> page, String text, Session session) {
        int id;
        synchronized (sessions) {
            id = nextId++;
            sessions.put(id, session);
        }
        Intent intent = new Intent(context, page).putExtra("session", id).putExtra("text", text);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            synchronized (sessions) {
                sessions.remove(id);
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        synchronized (sessions) {
            session = sessions.get(getIntent().getIntExtra("session", 0));
        }
        if (session == null) {
            finish();
            return;
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(Color.rgb(0xEC, 0xEF, 0xF1));
        TextView text = new TextView(this);
        text.setText(getIntent().getStringExtra("text"));
        text.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        text.setTextSize(20);
        text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session.onClicked();
            }
        });
        Button close = new Button(this);
        close.setId(android.R.id.closeButton);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(text);
        root.addView(close);
        setContentView(root);
        session.onShown();
    }

    @Override
    public void finish() {
        Session closing = session;
        session = null;
        super.finish();
        if (closing != null) {
            synchronized (sessions) {
                sessions.remove(getIntent().getIntExtra("session", 0));
            }
            closing.onClosed();
        }
    }
}
