/*
 * Singleton helper that lets the host pause and resume the SDK's framework fragments and its
 * timeout, and switch the camera flash. Pause and resume walk the same fragment map from lEu.b().f
 * and both act on the shared TimeOutHelper singleton, whose remainingTime feeds the restart. The
 * flash methods take the current Camera from SdkContextManager and keep the isFlashOn flag in step
 * with what was last applied.
 */
package com.tencent.could.huiyansdk.api;

import android.hardware.Camera;

import com.tencent.could.huiyansdk.common.SdkContextManager;
import com.tencent.could.huiyansdk.manager.LogManager;
import com.tencent.could.huiyansdk.utils.TimeOutHelper;
import com.tencent.youtu.sdkkitframework.common.uEf;
import com.tencent.youtu.sdkkitframework.framework.lEu;
import com.tencent.youtu.sdkkitframework.framework.qIA;
import com.tencent.youtu.sdkkitframework.framework.zQG;

import java.util.List;
import java.util.Objects;

public class HuiYanCommonUtilApi {

    public static final String TAG = "HuiYanCommonUtilApi";

    /**
     * Cached flash state, changed only after setParameters succeeds, so a failed call leaves it as
     * it was and a later call retries.
     */
    public boolean isFlashOn = false;

    public static final class HuiYanCommonUtilApiHolder {
        /**
         * Holder-class idiom: the JVM creates INSTANCE lazily and once, on first getInstance call.
         */
        public static final HuiYanCommonUtilApi INSTANCE = new HuiYanCommonUtilApi();
    }

    public static HuiYanCommonUtilApi getInstance() {
        return HuiYanCommonUtilApiHolder.INSTANCE;
    }

    /**
     * 暂停SDK框架中的各个片段，并暂停超时计时
     */
    public void doPause() {
        LogManager.Holder.INSTANCE.print(2, TAG, "do pause");
        // 框架中的片段切换为后台状态
        qIA qia = qIA.a();
        // The instance is fetched only for this check, which throws NullPointerException before
        // any fragment or the timeout is touched.
        Objects.requireNonNull(qia);
        uEf.b("qIA", "sdk framework  doPause");
        for (zQG fragment : lEu.b().f.values()) {
            fragment.e();
        }
        // 超时管理器后台状态切换
        TimeOutHelper timeOutHelper = TimeOutHelper.Holder.INSTANCE;
        // Only the flag is set here; the countdown itself is not cancelled by this method.
        timeOutHelper.isPaused = true;
        LogManager.Holder.INSTANCE.print(1, "TimeOutHelper",
                "timeout pause");
    }

    /**
     * 恢复SDK框架中的各个片段，并以剩余时间重新开始超时计时
     */
    public void doResume() {
        LogManager.Holder.INSTANCE.print(2, TAG, "do resume");
        // 框架中的片段切换为前台状态
        qIA qia = qIA.a();
        Objects.requireNonNull(qia);
        uEf.b("qIA", "sdk framework  doResume");
        for (zQG fragment : lEu.b().f.values()) {
            fragment.f();
        }
        // Pause leaves remainingTime for this step to pick up; this method does not touch isPaused
        // directly and relies on startTimeout for the new countdown.
        TimeOutHelper timeOutHelper = TimeOutHelper.Holder.INSTANCE;
        LogManager.Holder.INSTANCE
                .print(1, "TimeOutHelper",
                        "timeout resume: " + timeOutHelper.remainingTime);
        timeOutHelper.startTimeout(timeOutHelper.remainingTime);
    }

    public void turnOffFlash() {
        LogManager.Holder.INSTANCE.print(2, TAG, "turn off flash.");
        Camera camera = SdkContextManager.Holder.INSTANCE.getCamera();
        try {
            // The guard makes repeated calls harmless: with the flash already off, or no camera
            // open, nothing is sent to the camera.
            if (!isFlashOn || camera == null) {
                LogManager.Holder.INSTANCE.print(2, TAG,
                        "turn off flash, flash on: "
                                + isFlashOn + ", camera is null"
                                + (camera == null));
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
            isFlashOn = false;
        } catch (RuntimeException e) {
            LogManager.Holder.INSTANCE.print(2, TAG, "close flash error!");
        }
    }

    public void turnOnFlash() {
        LogManager.Holder.INSTANCE.print(2, TAG, "turn on flash.");
        Camera camera = SdkContextManager.Holder.INSTANCE.getCamera();
        try {
            if (isFlashOn || camera == null) {
                LogManager.Holder.INSTANCE.print(2, TAG,
                        "turn on flash, flash on: "
                                + isFlashOn + ", camera is null"
                                + (camera == null));
                return;
            }
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            // A null list means the device reports no flash modes; FLASH_MODE_ON is then tried,
            // and any rejection lands in the catch below.
            if (flashModes == null || !flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);   // 有些机型不支持FLASH_MODE_TORCH
            } else {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            isFlashOn = true;
        } catch (RuntimeException e) {
            LogManager.Holder.INSTANCE.print(2, TAG, "open flash error!");
        }
    }

}
