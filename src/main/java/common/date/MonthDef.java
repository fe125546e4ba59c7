/*
 * Wraps each calendar month in a fixed singleton whose toString gives the upper-case English month
 * name. The twelve constants are built from the int codes in Months, so the int constructor runs
 * and intToStr turns each code into its name. The monthDef array lets callers look a month up by
 * its number.
 */
package common.date;

public final class MonthDef {
	
	public static final MonthDef JAN = new MonthDef(Months.JANUARY);

	public static final MonthDef FEB = new MonthDef(Months.FEBRUARY);

	public static final MonthDef MAR = new MonthDef(Months.MARCH);

	public static final MonthDef APR = new MonthDef(Months.APRIL);

	public static final MonthDef MAY = new MonthDef(Months.MAY);

	public static final MonthDef JUN = new MonthDef(Months.JUNE);

	public static final MonthDef JUL = new MonthDef(Months.JULY);

	public static final MonthDef AUG = new MonthDef(Months.AUTUST);

	public static final MonthDef SEP = new MonthDef(Months.SEPTEMBER);

	public static final MonthDef OCT = new MonthDef(Months.OCTOBER);

	public static final MonthDef NOV = new MonthDef(Months.NOVEMBER);

	public static final MonthDef DEC = new MonthDef(Months.DECEMBER);

	/**
	 * JAN sits at both index 0 and index 1, so monthDef[m] for a month number m from 1 to 12 gives
	 * that month; for example, monthDef[3] is MAR.
	 */
	public static final MonthDef[] monthDef = {JAN,JAN,FEB,MAR,APR,MAY,JUN,JUL,AUG,SEP,OCT,NOV,DEC};

	private String monthName;

	private MonthDef(String s) {
		monthName = s;
	}

	private MonthDef(int s) {
		monthName = intToStr(s);
	}

	@Override
	public String toString() {
		return monthName;
	}

	private String intToStr(int i) {

		// A tab is returned for any code outside 1 to 12, since no case matches and the initial
		// value is kept.
		String value = "\t";

		switch (i) {

			case Months.JANUARY:

				value = "JANUARY";

				break;

			case Months.FEBRUARY:

				value = "FEBRUARY";

				break;

			case Months.MARCH:

				value = "MARCH";

				break;

			case Months.APRIL:

				value = "APRIL";

				break;

			case Months.MAY:

				value = "MAY";

				break;

			case Months.JUNE:

				value = "JUNE";

				break;

			case Months.JULY:

				value = "JULY";

				break;

			case Months.AUTUST:

				value = "AUGUST";

				break;

			case Months.SEPTEMBER:

				value = "SEPTEMBER";

				break;

			case Months.OCTOBER:

				value = "OCTOBER";

				break;

			case Months.NOVEMBER:

				value = "NOVEMBER";

				break;

			case Months.DECEMBER:

				value = "DECEMBER";

				break;
		}

		return value;
	}
}
