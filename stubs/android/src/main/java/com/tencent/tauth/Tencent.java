// Stand-in for the QQ open SDK's Tencent, written for lafdict.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Hands a share request on as an Intent and reports its result to the listener. */
public class Tencent {
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.SHARE_TO_QQ";
    public static final int REQUEST_QQ_SHARE = 10103;
    private static IUiListener pending;
    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        pending = listener;
        try {
            activity.startActivityForResult(new Intent(ACTION_SHARE_TO_QQ).putExtras(params)
                    .putExtra("appId", appId), REQUEST_QQ_SHARE);
        } catch (ActivityNotFoundException e) {
            pending = null;
            listener.onError(new UiError(-6, "QQ is not installed", e.getMessage()));
        }
    }

    /** Reports a share result to the listener given, or else to the one the share remembered. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        IUiListener target = listener != null ? listener : pending;
        if (requestCode != REQUEST_QQ_SHARE || target == null)
            return false;
        pending = null;
        if (resultCode == Activity.RESULT_OK)
            target.onComplete(data == null ? null : data.getExtras());
        else
            target.onCancel();
        return true;
    }
}
