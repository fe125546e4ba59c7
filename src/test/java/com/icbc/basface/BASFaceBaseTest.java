/*
 * Robolectric tests of the SDK's helpers without running a check. They cover how BASConfigManager
 * turns enum choices into the liveness SDK's config object, how it splits a server string into
 * fields and builds a live-data entity from them, and how BASPermissionUtil answers before and
 * after the camera permission is granted.
 */
package com.icbc.basface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import com.icbc.basface.configManager.BASConfigManager;
import com.icbc.basface.i18n.BASAppShowUITypeEnum;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.icbc.basface.i18n.BASLanguageStyle;
import com.icbc.basface.i18n.BASThemeStyle;
import com.icbc.basface.permission.BASPermissionUtil;
import com.icbc.basface.permission.IBASPermissionsResult;
import com.tencent.could.huiyansdk.entity.LanguageStyle;
import com.tencent.could.huiyansdk.entity.PrivateLiveDataEntity;
import com.tencent.could.huiyansdk.enums.VideoSize;
import com.tencent.could.huiyansdk.privatization.HuiYanPrivateConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BASFaceBaseTest {

    @Test
    public void setConfigLaysOutTheCheckPageWithTheBasLayout() {
        Application app = RuntimeEnvironment.getApplication();
        // The asserts that follow pin the mapping: language style 2 gives ENGLISH, the risk
        // licence is the "my.lic" argument while the auth licence is a fixed name, the page uses
        // the module's own authing layout, and the 640x480 preset gives SIZE_480P.
        HuiYanPrivateConfig config = new BASConfigManager(app).setConfig(BASLanguageStyle.getBASLanguageStyle(2), "",
                "my.lic", BASThemeStyle.getBASThemeStyle(-1), BASAppShowUITypeEnum.getUIType(1),
                BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        assertEquals(LanguageStyle.ENGLISH, config.getLanguageStyle());
        assertEquals("YTFaceSDK.license", config.getAuthLicense());
        assertEquals("my.lic", config.getRiskLicense());
        assertEquals(R.layout.bas_huiyan_fragment_authing, config.getAuthUiConfig().authLayoutResId);
        assertEquals(VideoSize.SIZE_480P, config.getAuthUiConfig().videoSize);
        // None of setConfig's arguments carries this 10000 ms timeout, so it is a value fixed
        // inside the manager.
        assertEquals(10000, config.getAuthTimeOutMs());
        assertEquals(1, config.getLongCheckNeedBestOriginalSize());
    }

    @Test
    public void analyzingConfigKeepsAnEmptyExtraInfo() throws Exception {
        BASConfigManager manager = new BASConfigManager(RuntimeEnvironment.getApplication());
        String ui = "{\"authTimeOutMs\":12,\"prepareFaceTimeOutMs\":25,\"safetyLevel\":3,\"AuthUiConfig\":{\"videoSize\":\"720P\","
                + "\"isShowCountDown\":false,\"isShowErrorDialog\":true,\"authLayoutResId\":-1,\"feedBackErrorColor\":-1,"
                + "\"feedBackTxtColor\":-2,\"authCircleErrorColor\":-1,\"authCircleCorrectColor\":-1,\"authLayoutBgColor\":-1}}";
        // Seven |F-BAS| fields: UI JSON, id, code, message, live result and risk result, then an
        // empty extra info after the last separator.
        String[] data = manager.analyzingConfig(ui + "|F-BAS|id7|F-BAS|0|F-BAS|ok|F-BAS|{\"actionData\":\"1,2\"}"
                + "|F-BAS|{\"needVideo\":true}|F-BAS|");
        // 18 values: the UI JSON fills the leading entries in order (auth timeout, prepare
        // timeout, video size, countdown flag and so on), id7 lands at index 11, and safetyLevel 3
        // comes last.
        assertEquals(18, data.length);
        assertEquals("12", data[0]);
        assertEquals("25", data[1]);
        assertEquals("720P", data[2]);
        assertEquals("false", data[3]);
        assertEquals("id7", data[11]);
        assertEquals("3", data[data.length - 1]);
        // The entity takes code 0 and the live and risk JSON unchanged, and the trailing empty
        // field stays an empty extra info rather than becoming null.
        PrivateLiveDataEntity entity = manager.getPrivateLiveDataByUse(data);
        assertEquals(0, entity.errorCode);
        assertEquals("{\"actionData\":\"1,2\"}", entity.liveResult);
        assertEquals("{\"needVideo\":true}", entity.riskResult);
        assertEquals("", entity.extraInfo);
    }

    @Test
    public void permissionCheckPassesOnAGrantedCameraOnly() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        IBASPermissionsResult result = new IBASPermissionsResult() {
            public void passPermissions() {
                calls.add("pass");
            }

            public void forbidPermissions() {
                calls.add("forbid");
            }

            public void requstPermissionsing(Activity context, String[] permissions, int requestCode) {
                calls.add("request " + permissions[0]);
            }
        };
        // The first call runs without the camera permission, so the util asks for it through
        // requstPermissionsing; after the grant, the second call passes.
        BASPermissionUtil.getInstance().checkPermission(activity, result);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BASPermissionUtil.getInstance().checkPermission(activity, result);
        assertEquals("request " + Manifest.permission.CAMERA, calls.get(0));
        assertEquals("pass", calls.get(1));
        // Exactly two calls means forbidPermissions never fired and the request was made once.
        assertTrue(calls.size() == 2);
    }
}
