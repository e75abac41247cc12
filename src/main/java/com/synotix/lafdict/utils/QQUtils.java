/*
 * Shares a web link to QQ through the Tencent SDK. regToQQ must run first to create the Tencent
 * instance, or share fails on a null field. shareToChat and shareToMoments differ only in the
 * cflag value they pass. Results reach a listener that shows a short toast on success or on error
 * while the activity still exists.
 */
package com.synotix.lafdict.utils;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import com.synotix.lafdict.services.RuntimeData;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.lang.ref.WeakReference;

public class QQUtils
{
    private Tencent mTencent;

    public void regToQQ(Context context)
    {
        String appId = "YOUR_QQ_APP_ID";
        mTencent = Tencent.createInstance(appId, context);
    }

    public void shareToChat(LafdictActivity activity, String url, String title, String summary, String imgUrl)
    {
        share(activity, url, title, summary, imgUrl, 2);
    }

    public void shareToMoments(LafdictActivity activity, String url, String title, String summary, String imgUrl)
    {
        share(activity, url, title, summary, imgUrl, 1);
    }

    private void share(LafdictActivity activity, String url, String title, String summary, String imgUrl, int type)
    {
        Bundle params = new Bundle();
        params.putInt("req_type", 1);
        params.putString("title", title);
        params.putString("summary", summary);
        params.putString("targetUrl", url);
        params.putString("imageUrl", imgUrl);
        params.putString("appName", RuntimeData.applicationName);
        // The caller-chosen flag: 2 from shareToChat and 1 from shareToMoments; every other entry
        // is the same for both.
        params.putInt("cflag", type);
        mTencent.shareToQQ(activity, params, new BaseUiListener(activity));
    }

    /**
     * Holds the activity weakly, so a pending share callback does not keep a finished activity in
     * memory; a cancel shows nothing.
     */
    private static class BaseUiListener implements IUiListener
    {
        private final WeakReference<LafdictActivity> lafdictActivityWeakRef;

        private BaseUiListener(LafdictActivity lafdictActivity)
        {
            this.lafdictActivityWeakRef = new WeakReference<>(lafdictActivity);
        }

        @Override
        public void onComplete(Object response)
        {
            if (lafdictActivityWeakRef.get() != null)
                Toast.makeText(lafdictActivityWeakRef.get(), "分享成功。", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(UiError uiError)
        {
            if (lafdictActivityWeakRef.get() != null)
                Toast.makeText(lafdictActivityWeakRef.get(), "分享失败。", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel()
        {

        }
    }
}
