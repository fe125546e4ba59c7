/*
 * Finds the enum constant whose field named "value" holds a given number, falling back to a
 * default when nothing matches or the lookup fails.
 */
package iie.dcs.securecore.tool;

import java.lang.reflect.Field;

public class EnumUtils
{
	public static <T extends Enum<T>> T getEnum(Class<T> enumClass, long typeValue)
	{
		return getEnum(enumClass, typeValue, null);
	}
	
	public static <T extends Enum<T>> T getEnum(Class<T> enumClass, long typeValue, T defaultValue)
	{
	    try
		{
			T[] typeArray = enumClass.getEnumConstants();
			// If the enum has no declared field with exactly this name, NoSuchFieldException is
			// thrown and the default is returned.
			Field typeField = enumClass.getDeclaredField("value");
			if (null != typeArray && typeArray.length > 0)
			{
				for (T each : typeArray)
				{
					// A failure reading one constant is printed and the loop moves on to the next.
					try
					{
						if (typeValue == typeField.getLong(each))
						{
							return each;
						}
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
					catch (IllegalAccessException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		catch (NoSuchFieldException e)
		{
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
			return defaultValue;
		}
		return defaultValue;
	}
}
