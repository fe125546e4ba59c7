/*
 * Numbers the months from 1 for January through 12 for December; MonthDef maps these codes to
 * names and indexes its array by them.
 */
package common.date;

/**
 * <p>
 * Title: 用自定义的类型定义月份
 * </p>
 */

public interface Months {
	
	public static final int JANUARY = 1;

	public static final int FEBRUARY = 2;

	public static final int MARCH = 3;

	public static final int APRIL = 4;

	public static final int MAY = 5;

	public static final int JUNE = 6;

	public static final int JULY = 7;

	public static final int AUTUST = 8;

	public static final int SEPTEMBER = 9;

	public static final int OCTOBER = 10;

	public static final int NOVEMBER = 11;

	public static final int DECEMBER = 12;
}
