package cn.cloudwalk;

import android.content.Context;
import android.graphics.Bitmap;

import cn.cloudwalk.callback.FaceInfoCallback;
import cn.cloudwalk.callback.LivessCallBack;

import com.libface.bh.library.FaceInfo;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the cn.cloudwalk liveness SDK (a detection engine that no registry serves). It
 * answers from the NV21 frames pushed to it: the face is the box of the pixels that differ from
 * the frame's border (at least 1/8 of the frame each way); the first frame with a face makes it
 * ready; during an action (cwStartLivess) a frame that differs from the one the action started on
 * passes it (600..605 by action); after setActionCount actions it reports detectFinished. The face
 * getters return JPEG encodings of the frames it held: first = the ready frame, second = the first
 * action's, next = the last action's, best = the last frame with a face (cliped = its face box).
 */
public class CloudwalkSDK {

    public enum DetectType {
        LIVE_DETECT
    }

    public static final int CODE_INIT_FAILED = -1;
    /** cwInit's answer to a licence that is not valid (the only answer here: no valid licence exists). */
    public static final int CODE_LICENCE_INVALID = 20007;
    private static final int STEP = 4;
    private static final int FACE_DIFF = 32;
    private static final int MOVE_DIFF = 12;

    private static CloudwalkSDK instance;

    public int stageflag;
    private int actionCount = 1;
    private int livessLevel;
    private float headYaw;
    private DetectType workType;
    private boolean pushFrame;
    private FaceInfoCallback faceInfoCallback;
    private LivessCallBack livessCallBack;
    private boolean ready;
    private int livessType = -1;
    private int actionsDone;
    private Frame actionStart;
    private Frame bestFrame;
    private Frame firstFrame;
    private Frame secondFrame;
    private Frame nextFrame;

    public static synchronized CloudwalkSDK getInstance() {
        if (instance == null) {
            instance = new CloudwalkSDK();
        }
        return instance;
    }

    public void setActionCount(int count) {
        this.actionCount = count;
    }

    public void cwSetLivessLevel(int level) {
        this.livessLevel = level;
    }

    /** The licence check: refuses every licence (no valid licence exists here). */
    public int cwInit(String licence) {
        return CODE_LICENCE_INVALID;
    }

    public int cwStart(Context context) {
        return context == null ? CODE_INIT_FAILED : 0;
    }

    public String cwGetVersionInfo() {
        return "cloudwalk-stand-in-1.0";
    }

    public void cwSetParamHeadyaw(float yaw) {
        this.headYaw = yaw;
    }

    public void setWorkType(DetectType type) {
        this.workType = type;
    }

    public void setStageflag(int stageflag) {
        this.stageflag = stageflag;
    }

    public void setPushFrame(boolean push) {
        this.pushFrame = push;
    }

    public void cwFaceInfoCallback(FaceInfoCallback callback) {
        this.faceInfoCallback = callback;
    }

    public void cwLivessInfoCallback(LivessCallBack callback) {
        this.livessCallBack = callback;
    }

    public void cwClearBestFace() {
        bestFrame = null;
        firstFrame = null;
        secondFrame = null;
        nextFrame = null;
    }

    /** Back to the alignment stage: no face ready, no action running or passed. */
    public void cwResetLivenessTarget() {
        ready = false;
        livessType = -1;
        actionsDone = 0;
        actionStart = null;
    }

    public int cwStartLivess(int type) {
        livessType = type;
        actionStart = bestFrame;
        return 0;
    }

    public void cwStopLivess() {
        livessType = -1;
    }

    public void cwDestory() {
        pushFrame = false;
        cwResetLivenessTarget();
        cwClearBestFace();
    }

    public void cwPushFrame(byte[] frame, int format, int width, int height, int orientation, int stageflag) {
        if (!pushFrame || frame == null || width <= 0 || height <= 0 || frame.length < width * height) {
            return;
        }
        Frame current = new Frame(frame.clone(), width, height);
        FaceInfo[] faces = current.face == null ? new FaceInfo[0] : new FaceInfo[]{current.face};
        if (faceInfoCallback != null) {
            faceInfoCallback.detectFaceInfo(faces, faces.length);
        }
        if (livessCallBack == null) {
            return;
        }
        livessCallBack.detectInfo(current.infoCode());
        if (current.face == null) {
            return;
        }
        bestFrame = current;
        if (!ready) {
            ready = true;
            firstFrame = current;
            livessCallBack.detectReady();
        } else if (livessType != -1 && actionStart != null && current.differsFrom(actionStart)) {
            int type = livessType;
            actionsDone++;
            if (actionsDone == 1) {
                secondFrame = current;
            }
            nextFrame = current;
            livessCallBack.detectLivess(passCode(type), current.data);
            if (actionsDone >= actionCount) {
                livessCallBack.detectFinished();
            }
        }
    }

    private static int passCode(int type) {
        switch (type) {
            case 1004:
                return 600;
            case 1:
                return 601;
            case 1000:
                return 602;
            case 1001:
                return 603;
            case 1003:
                return 604;
            default:
                return 605;
        }
    }

    public byte[] cwGetClipedBestFace() {
        return bestFrame == null ? null : bestFrame.jpeg(true);
    }

    public byte[] cwGetOriBestFace() {
        return bestFrame == null ? null : bestFrame.jpeg(false);
    }

    public byte[] cwGetNextFace() {
        return nextFrame == null ? null : nextFrame.jpeg(false);
    }

    public byte[] cwGetFirstFace() {
        return firstFrame == null ? null : firstFrame.jpeg(false);
    }

    public byte[] cwGetSecondFace() {
        return secondFrame == null ? null : secondFrame.jpeg(false);
    }

    public String cwGetBestInfo() {
        return bestFrame == null ? null : bestFrame.face.toString();
    }

    public String cwGetNextInfo() {
        return nextFrame == null ? null : nextFrame.face.toString();
    }

    public String cwGetFirstInfo() {
        return firstFrame == null ? null : firstFrame.face.toString();
    }

    public String cwGetSecondInfo() {
        return secondFrame == null ? null : secondFrame.face.toString();
    }

    /** 0 when a best face is held. */
    public int cwVerifyBestImg() {
        return bestFrame == null ? -1 : 0;
    }

    /** The share of the configured actions passed. */
    public float getLivenessConfidence() {
        return actionCount <= 0 ? 0f : Math.min(1f, actionsDone / (float) actionCount);
    }

    /** One pushed NV21 frame (or a luma plane: only Y is read for the face) and the face found in it. */
    public static class Frame {
        final byte[] data;
        final int width;
        final int height;
        public final FaceInfo face;
        public final int meanY;

        public Frame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
            long border = 0;
            long sum = 0;
            int borderCount = 0;
            int count = 0;
            for (int y = 0; y < height; y += STEP) {
                for (int x = 0; x < width; x += STEP) {
                    int v = y(x, y);
                    sum += v;
                    count++;
                    if (y == 0 || x == 0 || y + STEP >= height || x + STEP >= width) {
                        border += v;
                        borderCount++;
                    }
                }
            }
            meanY = (int) (sum / count);
            int background = (int) (border / borderCount);
            int left = width, top = height, right = -1, bottom = -1;
            for (int y = 0; y < height; y += STEP) {
                for (int x = 0; x < width; x += STEP) {
                    if (Math.abs(y(x, y) - background) > FACE_DIFF) {
                        left = Math.min(left, x);
                        top = Math.min(top, y);
                        right = Math.max(right, x);
                        bottom = Math.max(bottom, y);
                    }
                }
            }
            int w = right - left + 1;
            int h = bottom - top + 1;
            face = (right >= 0 && w >= width / 8 && h >= height / 8) ? new FaceInfo(left, top, w, h) : null;
        }

        int y(int x, int y) {
            return data[y * width + x] & 0xff;
        }

        /** Prompt code: 8 no face, 6 too dark, 7 too bright, 2 too far, 3 too close, 0 fine. */
        int infoCode() {
            if (face == null) {
                return 8;
            } else if (meanY < 40) {
                return 6;
            } else if (meanY > 220) {
                return 7;
            } else if (face.width < width / 4) {
                return 2;
            } else if (face.width > width * 3 / 4) {
                return 3;
            }
            return 0;
        }

        boolean differsFrom(Frame other) {
            if (other.width != width || other.height != height) {
                return true;
            }
            long diff = 0;
            int count = 0;
            for (int y = 0; y < height; y += STEP) {
                for (int x = 0; x < width; x += STEP) {
                    diff += Math.abs(y(x, y) - other.y(x, y));
                    count++;
                }
            }
            return diff / count > MOVE_DIFF;
        }

        /** JPEG of the frame (or of its face box), converted from NV21. */
        byte[] jpeg(boolean clip) {
            int[] argb = new int[width * height];
            int uv = width * height;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int l = y(x, y);
                    int index = uv + (y / 2) * width + (x & ~1);
                    int v = index + 1 < data.length ? (data[index] & 0xff) - 128 : 0;
                    int u = index + 1 < data.length ? (data[index + 1] & 0xff) - 128 : 0;
                    int r = clamp(l + 1.402f * v);
                    int g = clamp(l - 0.344f * u - 0.714f * v);
                    int b = clamp(l + 1.772f * u);
                    argb[y * width + x] = 0xff000000 | (r << 16) | (g << 8) | b;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
            if (clip) {
                bitmap = Bitmap.createBitmap(bitmap, face.x, face.y, face.width, face.height);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }

        private static int clamp(float value) {
            return Math.max(0, Math.min(255, (int) value));
        }
    }
}
