package free.vpn.unblock.proxy.vpn.master.pro.utils;

import android.content.Context;
import android.support.annotation.StringRes;
import android.widget.Toast;

/**
 * Shows short toasts through one Toast, so a new message replaces the one still showing.
 */
public class ToastHelper {
    private static ToastHelper instance;
    private Toast toast;

    public static ToastHelper getInstance() {
        if (instance == null) {
            instance = new ToastHelper();
        }
        return instance;
    }

    public void show(Context context, CharSequence text) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void show(Context context, @StringRes int resId) {
        show(context, context.getString(resId));
    }
}
