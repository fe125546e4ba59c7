/*
 * Test host that the API tests build with Robolectric. Loading the class loads the native engine
 * once per class loader. Creating an instance runs the API's start sequence, and configAnswers
 * then holds, as text, whatever the config callback reported.
 */
package com.icbc.basface;

import android.app.Activity;
import android.os.Bundle;

import com.icbc.basface.basApi.BASFaceApi;
import com.icbc.basface.basCallback.BASFaceConfigCallBack;
import com.icbc.basface.configManager.BASConfigBean;
import com.icbc.basface.i18n.BASConfigCameraPresetEnum;
import com.tencent.could.huiyansdk.entity.PrivateGetConfigResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The host app's part for the tests: starts the three-colour-light check as an app screen does
 * (debug log, init with a logo, this activity registered, camera preset, startBasFace in the new
 * encryption mode with 100-byte parts) and keeps what the config callback answers.
 */
public class BASFaceHostActivity extends Activity {

    static {
        // Runs when the class loads, so the engine is in place before onCreate calls into the API.
        loadEngine();
    }

    /**
     * Guarded by the class lock in loadEngine, so repeated calls within one class loader copy and
     * load the file only once.
     */
    private static boolean engineLoaded;

    /**
     * The app loads the software crypto engine (swsoft_engine) as its screens do. A native library
     * binds to one class loader per JVM, and the plain crypto tests bind the file on java.library.path
     * to the application class loader, so Robolectric's sandbox loads its own copy, once.
     */
    public static synchronized void loadEngine() {
        if (engineLoaded) {
            return;
        }
        try {
            // java.library.path is treated as a single directory, and mapLibraryName adds the
            // platform's prefix and suffix to the base name.
            File engine = new File(System.getProperty("java.library.path"), System.mapLibraryName("swsoft_engine"));
            // A fresh temporary path is a file this loader can bind without clashing with the copy
            // already bound to the application class loader.
            File copy = File.createTempFile("swsoft_engine", ".so");
            copy.deleteOnExit();
            Files.copy(engine.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            System.load(copy.getAbsolutePath());
            // Set only after System.load returns, so a failed copy leaves the flag false.
            engineLoaded = true;
        } catch (IOException e) {
            // Rethrown as an Error, so when this runs from the static block the class fails to
            // initialize instead of running without the engine.
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Each answer is stored as "success <result>" or "<code> <message>"; the licence test expects
     * a single entry that starts with the licence-invalid code.
     */
    final List<String> configAnswers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BASFaceApi.openDebug(true);
        BASFaceApi.init(getApplicationContext(), new BASConfigBean(R.drawable.bas_placeholder));
        BASFaceApi.getInstance().registerActivity(this);
        BASFaceApi.getInstance().setConfigCameraPreset(BASConfigCameraPresetEnum.ICBCBAS_PRESET_MODEL_640x480P);
        // The licence name "bas.license" passed here is the one the licence test looks for in the
        // refusal message, and the callback only appends to configAnswers.
        BASFaceApi.getInstance().startBasFace(true, 100, 0, -1, 1, "bas.license", null, 3,
                new BASFaceConfigCallBack() {
                    @Override
                    public void onSuccess(PrivateGetConfigResult result) {
                        configAnswers.add("success " + result);
                    }

                    @Override
                    public void onFail(int errorCode, String errorMsg) {
                        configAnswers.add(errorCode + " " + errorMsg);
                    }
                });
    }
}
