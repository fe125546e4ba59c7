/*
 * Contract shared by every wrapped native object: its name, native handle, parent element and open
 * state, and closing its handle.
 */
package iie.dcs.securecore.cls;

import iie.dcs.securecore.data.ResultCode;

/**
 * 元素: 设备、应用、容器、会话密钥、协商、MAC 与杂凑对象的共同接口
 */
public interface IElement {

    String getName();

    long getHandle();

    IElement getParent();

    boolean isOpened();

    ResultCode SKF_CloseHandle();
}
