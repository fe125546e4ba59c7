package com.icbc.icbcbasfaceenc.activity.defines;

import android.content.Context;

import com.icbc.icbcbasfaceenc.activity.base.Result2;

/**
 * Implemented by the caller and looked up by transaction code through BASFace2Helper.
 */
public interface ILiveCheckCallback2 {
    /**
     * Call this when user do all actions and get a face
     */
    boolean onCaptureSuccess(Context context, Result2 result);
}
