package com.tencent.could.huiyansdk.privatization;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.could.huiyansdk.common.SdkContextManager;

/**
 * Stand-in for the liveness SDK's check page (com.tencent.could.huiyansdk): shows the app's layout
 * from AuthUiConfig and wires its txy_cancel_txt_btn to cancel.
 */
public class HuiYanAuthActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HuiYanPrivateConfig config = HuiYanPrivateApi.config;
        int layout = config == null || config.getAuthUiConfig() == null ? 0 : config.getAuthUiConfig().authLayoutResId;
        View view = layout > 0 ? getLayoutInflater().inflate(layout, null) : new FrameLayout(this);
        setContentView(view);
        View cancel = view.findViewById(getResources().getIdentifier("txy_cancel_txt_btn", "id", getPackageName()));
        if (cancel != null) {
            cancel.setOnClickListener(v -> HuiYanPrivateApi.onPageCancel());
        }
        SdkContextManager.Holder.INSTANCE.setActivity(this);
        HuiYanPrivateApi.onPageCreated(this, view);
    }

    @Override
    protected void onDestroy() {
        if (SdkContextManager.Holder.INSTANCE.getActivity() == this) {
            SdkContextManager.Holder.INSTANCE.setActivity(null);
        }
        super.onDestroy();
    }
}
