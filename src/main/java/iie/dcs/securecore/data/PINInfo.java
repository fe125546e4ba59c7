package iie.dcs.securecore.data;

/**
 * PIN 信息(未实现, 无字段)
 */
public final class PINInfo
{
}
