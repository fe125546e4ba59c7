package com.tencent.could.aicamare.enums;

/** Stand-in for the liveness SDK's camera module (com.tencent.could.aicamare): the zoom level. */
public enum CameraZoom {
    ZOOM_1X
}
