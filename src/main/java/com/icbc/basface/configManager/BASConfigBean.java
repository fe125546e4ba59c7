/*
 * Immutable holder for the logo drawable id that the host app passes in to configure the
 * authentication page.
 */
package com.icbc.basface.configManager;

/**
 * sdk外部配置项：认证页面的银行Logo图片资源
 */
public class BASConfigBean {

    private int imgResourceId;  //Logo图片资源id, 0为不显示

    public BASConfigBean(int imgResourceId) {
        this.imgResourceId = imgResourceId;
    }

    public int getImgResourceId() {
        return imgResourceId;
    }
}
