/*
 * Builds two dialogs: a connection-failure dialog whose message and buttons depend on how many
 * attempts have failed, and a fixed block notice. showFailedDialog reads an optional promotion
 * from PromotionPicker and wires each button to a FailDialogListener callback plus a stats event.
 * It shows the dialog only while the host Activity is not finishing. The promotion button appears
 * only when a promotion with a non-empty "btn_action" exists, and each branch puts it in a button
 * slot that no other button in that branch uses.
 */
package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import co.mellevel.lib.ad.util.PromotionPicker;
import co.mellevel.lib.stats.StatsTracker;

import free.vpn.unblock.proxy.vpn.master.pro.utils.AppUtils;
import free.vpn.unblock.proxy.vpn.master.usavpn.R;

import org.json.JSONObject;

public class DialogHelper {

    /**
     * retryCount selects the layout. 1 gives message0 with Retry, and 2 adds the promotion to
     * that. 3 gives message1 with Change and the promotion. Any other value, including 0,
     * negatives and 4 or more, gives message2 with Change, Feedback and the promotion.
     */
    public static void showFailedDialog(Context context, int retryCount, final FailDialogListener listener) {
        // 获取推广配置
        JSONObject cacheObject = PromotionPicker.pickPromotion(context);

        // Stays empty when there is no promotion, and optString also returns empty for a missing
        // key, so either case hides the promotion button.
        String actionTitle = "";
        if (cacheObject != null && cacheObject.length() > 0) {
            actionTitle = cacheObject.optString("btn_action");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        AlertDialog dialog = builder.create();
        dialog.setTitle(R.string.failed_dialog_title);
        if (retryCount == 1) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message0));
            // Stats events are logged only when a listener is present, because each log call sits
            // inside the null check.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_retry), (dialog1, which) -> {
                if (listener != null) {
                    listener.onRetry(retryCount);
                    StatsTracker.logEventWithKeyValue(context, "stat_3_2_0_vpn_timeout", "retry", String.valueOf(retryCount));
                }
            });
        } else if (retryCount == 2) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message0));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_retry), (dialog1, which) -> {
                if (listener != null) {
                    listener.onRetry(retryCount);
                    StatsTracker.logEventWithKeyValue(context, "stat_3_2_0_vpn_timeout", "retry", String.valueOf(retryCount));
                }
            });
            // 多显示一个按钮
            if (cacheObject != null && !TextUtils.isEmpty(actionTitle)) {
                String url = cacheObject.optString("app_url");
                String pkgName = cacheObject.optString("app_pkg_name");
                boolean useUrl = cacheObject.optBoolean("use_track_url");
                // The label gets an " (AD)" suffix. use_track_url chooses whether openStore gets
                // app_url or the package name, but onPromotion always receives app_pkg_name, which
                // is empty when that key is missing.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, actionTitle + " (AD)", (dialog12, which) -> {
                    if (useUrl) {
                        AppUtils.openStore(context, url);
                    } else {
                        AppUtils.openStore(context, pkgName);
                    }
                    if (listener != null) {
                        listener.onPromotion(pkgName);
                        StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "promotion");
                    }
                });
            }
        } else if (retryCount == 3) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message1));
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.failed_dialog_change), (dialog1, which) -> {
                if (listener != null) {
                    listener.onChange();
                    StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "change");
                }
            });
            // 多显示一个按钮
            if (cacheObject != null && !TextUtils.isEmpty(actionTitle)) {
                String url = cacheObject.optString("app_url");
                String pkgName = cacheObject.optString("app_pkg_name");
                boolean useUrl = cacheObject.optBoolean("use_track_url");
                // Here the promotion takes the positive slot because the negative one holds
                // Change.
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, actionTitle + " (AD)", (dialog12, which) -> {
                    if (useUrl) {
                        AppUtils.openStore(context, url);
                    } else {
                        AppUtils.openStore(context, pkgName);
                    }
                    if (listener != null) {
                        listener.onPromotion(pkgName);
                        StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "promotion");
                    }
                });
            }
        } else {
            dialog.setMessage(context.getString(R.string.failed_dialog_message2));
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_change), (dialog1, which) -> {
                if (listener != null) {
                    listener.onChange();
                    StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "change");
                }
            });
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, context.getString(R.string.failed_dialog_feedback), (dialog1, which) -> {
                if (listener != null) {
                    listener.onFeedback();
                    StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "feedback");
                }
            });
            // 多显示一个按钮
            if (cacheObject != null && !TextUtils.isEmpty(actionTitle)) {
                String url = cacheObject.optString("app_url");
                String pkgName = cacheObject.optString("app_pkg_name");
                boolean useUrl = cacheObject.optBoolean("use_track_url");
                // Negative is the only slot left, since positive holds Change and neutral holds
                // Feedback.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, actionTitle + " (AD)", (dialog12, which) -> {
                    if (useUrl) {
                        AppUtils.openStore(context, url);
                    } else {
                        AppUtils.openStore(context, pkgName);
                    }
                    if (listener != null) {
                        listener.onPromotion(pkgName);
                        StatsTracker.logEventWithParam(context, "stat_3_2_0_vpn_timeout", "promotion");
                    }
                });
            }
        }

        // Skips showing once the Activity is finishing; the cast throws ClassCastException if
        // context is not an Activity.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
        }

    }


    public static void showBlockDialog(Context context) {
        // A modal notice: with cancelable off and no dismissal on outside touch, the OK button is
        // the only way to close it.
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.block_dialog_title)
                .setMessage(R.string.block_dialog_msg)
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> {
                    dialog1.dismiss();
                })
                .create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }


    /**
     * Callbacks for the failure dialog's buttons; onRetry echoes back the retryCount the dialog
     * was built with.
     */
    public interface FailDialogListener {
        void onChange();

        void onRetry(int retryCount);

        void onPromotion(String packageName);

        void onFeedback();
    }
}
