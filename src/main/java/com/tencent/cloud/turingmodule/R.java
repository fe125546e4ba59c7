package com.tencent.cloud.turingmodule;

public final class R {

    public static final class id {

        public static final int txy_huiyan_bot_image_view =  com.tencent.could.huiyansdk.privatization.R.id.txy_huiyan_bot_image_view;
        public static final int txy_bot_turing_view       =  com.tencent.could.huiyansdk.privatization.R.id.txy_bot_turing_view;
    }

    public static final class layout {
        public static final int txy_camera_camera_bot_view_layout =  com.tencent.could.huiyansdk.privatization.R.layout.txy_camera_camera_bot_view_layout;
    }
}
