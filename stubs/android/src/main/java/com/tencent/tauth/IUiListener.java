// Stand-in for the QQ open SDK's IUiListener, written for lafdict.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
