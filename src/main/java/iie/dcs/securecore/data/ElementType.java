/*
 * Kinds of element; AbstractElement's close chooses its native call by Application, Container or
 * any other type.
 */
package iie.dcs.securecore.data;

/**
 * 元素类型
 */
public enum ElementType
{
	Device,
	Application,
	Container,
	SessionKey,
	Agreement,
	Mac,
	Hash
}
