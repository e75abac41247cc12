/*
 * Shares web page links to WeChat through its open SDK. regToWx must be called first: it creates
 * and registers the API object and adds a broadcast receiver that registers the app id again
 * whenever the refresh action arrives. Both share methods turn the thumbnail into compressed bytes
 * and send a webpage message to a chat or to the timeline; only the timeline path first checks the
 * installed app's supported API level.
 */
package com.synotix.lafdict.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.brilefen.utils.BitmapUtils;
import com.brilefen.utils.IoUtils;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;

public class WxUtils
{
    private final static String APP_ID = "YOUR_WECHAT_APP_ID";
    private IWXAPI api;

    public void regToWx(Context context)
    {
        api = WXAPIFactory.createWXAPI(context, APP_ID, true);
        api.registerApp(APP_ID);

        // The receiver reaches this object through a weak reference, so the registered receiver
        // does not keep it alive; once it is collected, broadcasts are ignored.
        WeakReference<WxUtils> self = new WeakReference<>(this);
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (self.get() != null)
                {
                    self.get().api.registerApp(APP_ID);
                }
            }
        }, new IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP));
    }

    public boolean shareToMoments(String url, String title, String description, Bitmap thumbImage, boolean isSmall)
    {
        // Returns false without sending when the installed app's API level is below the timeline
        // minimum; in that case the thumbnail is not encoded either.
        if (api.getWXAppSupportAPI() >= Build.TIMELINE_SUPPORTED_SDK_INT)
        {
            share(url, title, description, saveBitmap(thumbImage, isSmall), SendMessageToWX.Req.WXSceneTimeline);
            return true;
        }
        else
        {
            return false;
        }
    }

    public void shareToChat(String url, String title, String description, Bitmap thumbImage, boolean isSmall)
    {
        share(url, title, description, saveBitmap(thumbImage, isSmall), SendMessageToWX.Req.WXSceneSession);
    }


    private void share(String url, String title, String description, byte[] image, int scene)
    {
        WXWebpageObject webpageObject = new WXWebpageObject();
        webpageObject.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpageObject);
        msg.title = title;
        msg.description = description;
        msg.thumbData = image;

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        request.transaction = IoUtils.createUuidStr();
        request.message = msg;
        request.scene = scene;
        api.sendReq(request);
    }

    private byte[] saveBitmap(Bitmap bitmap, boolean isSmall)
    {
        final Bitmap thumb;
        if (isSmall)
        {
            // Small thumbnails are 64 by 64 and encoded as PNG; others are 256 by 256 and encoded
            // as JPEG at quality 80, a setting that PNG, being lossless, ignores.
            thumb = BitmapUtils.scaleBitmap(bitmap, 64, 64);
        }
        else
        {
            thumb = BitmapUtils.scaleBitmap(bitmap, 256, 256);
        }
        // 32768 is only the starting buffer capacity; the stream grows if the encoded image is
        // larger.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(32768);
        thumb.compress(isSmall ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 80, baos);
        return baos.toByteArray();
    }
}
