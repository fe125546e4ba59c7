/*
 * Owns a legacy android.hardware.Camera bound to this SurfaceView. cwStartCamera opens the first
 * camera with the requested facing, switches it to NV21 and starts preview; cwStopCamera undoes
 * that in reverse order. Each preview frame goes to the registered CWPreviewCallback along with
 * the stored preview size, the camera's mounting orientation and the CloudwalkSDK stage flag read
 * at that moment. Failures to open or attach the camera are reported through the Delegate instead
 * of being thrown. setCaremaId and setDelegate must be called before cwStartCamera to take effect.
 */
package com.icbc.bas.face.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import cn.cloudwalk.CloudwalkSDK;
import cn.cloudwalk.libface.camera.Delegate;

/**
 * @description: 相机预览控件，打开指定朝向的摄像头，把每一帧(NV21)交给 CWPreviewCallback</br>
 */
public class BASPreviewView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {

    /**
     * 预览帧回调
     */
    public interface CWPreviewCallback {
        void onCWPreviewFrame(byte[] frame, int format, int width, int height, int orientation, int stageflag);
    }

    private Camera mCamera;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Sensor mounting angle of the opened camera, copied from CameraInfo during the scan and
     * passed with every frame.
     */
    private int mCameraOrientation;
    private int mScreenOrientation;
    private int mPreviewWidth;
    private int mPreviewHeight;
    /**
     * Set by showCameraPreview, so stopPreview is called only on a preview that was started.
     */
    private boolean mPreviewing;
    private CWPreviewCallback mPreviewCallback;
    private Delegate mDelegate;

    public BASPreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHolder().addCallback(this);
    }

    public void setScreenOrientation(int orientation) {
        this.mScreenOrientation = orientation;
    }

    /**
     * @param facing 1 前置, 0 后置 (Camera.CameraInfo 的朝向)
     */
    public void setCaremaId(int facing) {
        this.mCameraFacing = facing;
    }

    public void setCWPreviewCallback(CWPreviewCallback callback) {
        this.mPreviewCallback = callback;
    }

    public void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    /**
     * 打开摄像头并开始预览，找不到或打不开摄像头时回调 Delegate.onOpenCameraError
     */
    public void cwStartCamera() {
        // A second call while the camera is open does nothing; cwStopCamera must run first before
        // switching cameras.
        if (mCamera != null) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = -1;
            // Stops at the first camera whose facing matches, for example index 1 on a device
            // whose camera 0 faces back.
            for (int i = 0; i < Camera.getNumberOfCameras() && cameraId < 0; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == mCameraFacing) {
                    cameraId = i;
                    mCameraOrientation = info.orientation;
                }
            }
            if (cameraId < 0) {
                // Thrown into the catch below, so a missing camera takes the same
                // cleanup-and-report path as an open failure.
                throw new RuntimeException("no camera facing " + mCameraFacing);
            }
            mCamera = Camera.open(cameraId);
            Camera.Parameters parameters = mCamera.getParameters();
            parameters.setPreviewFormat(ImageFormat.NV21);
            mCamera.setParameters(parameters);
            // Parameters are read again after setParameters, so the stored size is the one the
            // camera actually uses.
            Camera.Size size = mCamera.getParameters().getPreviewSize();
            mPreviewWidth = size.width;
            mPreviewHeight = size.height;
            mCamera.setPreviewDisplay(getHolder());
            mCamera.setPreviewCallback(this);
            showCameraPreview();
        } catch (Exception e) {
            cwStopCamera();
            if (mDelegate != null) {
                mDelegate.onOpenCameraError();
            }
        }
    }

    public void cwStopCamera() {
        if (mCamera != null) {
            // The callback is cleared before release, so no frame arrives for a released camera.
            mCamera.setPreviewCallback(null);
            stopCameraPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public void stopCameraPreview() {
        if (mCamera != null && mPreviewing) {
            mCamera.stopPreview();
        }
        mPreviewing = false;
    }

    public void showCameraPreview() {
        if (mCamera != null) {
            mCamera.startPreview();
            mPreviewing = true;
        }
    }

    public boolean getPreviewing() {
        return mPreviewing;
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mPreviewCallback != null && data != null) {
            mPreviewCallback.onCWPreviewFrame(data, ImageFormat.NV21, mPreviewWidth, mPreviewHeight,
                    mCameraOrientation, CloudwalkSDK.getInstance().stageflag);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mCamera != null) {
            try {
                // Reattaches the surface when the camera was opened before the surface existed, or
                // when the surface was recreated.
                mCamera.setPreviewDisplay(holder);
            } catch (Exception e) {
                if (mDelegate != null) {
                    mDelegate.onOpenCameraError();
                }
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
