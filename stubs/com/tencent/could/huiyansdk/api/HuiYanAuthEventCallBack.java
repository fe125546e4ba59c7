package com.tencent.could.huiyansdk.api;

import android.view.View;

import com.tencent.could.huiyansdk.enums.HuiYanAuthEvent;
import com.tencent.could.huiyansdk.enums.HuiYanAuthTipsEvent;

/** Stand-in for the liveness SDK (com.tencent.could.huiyansdk): events of the check page. */
public interface HuiYanAuthEventCallBack {

    void onAuthTipsEvent(HuiYanAuthTipsEvent tipsEvent);

    void onAuthEvent(HuiYanAuthEvent authEvent);

    void onMainViewCreate(View view);

    void onMainViewDestroy();

    void onBeginTransition();

    void onEndTransition();
}
