/*
 * Returned by ILocalDevice.SKF_GetDevInfo; it declares no fields, so it holds no device data.
 */
package iie.dcs.securecore.data;

/**
 * 设备信息(未实现, 无字段)
 */
public final class DeviceInfo
{
	public DeviceInfo()
	{
	}
}
