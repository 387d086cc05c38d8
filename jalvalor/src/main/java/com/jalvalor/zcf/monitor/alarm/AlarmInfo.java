/*
 * Describes one alarm: a title, value text, an alarm threshold, a warning threshold and a severity
 * level string. Every overloaded constructor delegates to the five-argument one. Those that omit a
 * piece fill in empty value text, a warning threshold of -1 or the CRITICAL level. equals and
 * hashCode both cover all five fields and treat the string fields in a null-aware way.
 */
package com.jalvalor.zcf.monitor.alarm;

public class AlarmInfo {

	private String alarmTitle;
	private String alarmValue;
	private long alarmThreshold;
	/**
	 * Constructors that take no warning threshold store -1 here.
	 */
	private long warningThreshold;
	private String level;
	/**
	 * These three levels are the values the constructors and callers pass as level, but setLevel
	 * accepts any string.
	 */
	public final static String LEVEL_DEBUG = "DEBUG";
	public final static String LEVEL_WARNING = "WARNING";
	public final static String LEVEL_CRITICAL = "CRITICAL";

	public AlarmInfo(String alarmTitle, String alarmValue, long alarmThreshold) {
		this(alarmTitle, alarmValue, alarmThreshold, -1, LEVEL_CRITICAL);
	}

	public AlarmInfo(String alarmTitle, long alarmThreshold) {
		this(alarmTitle, "", alarmThreshold, -1, LEVEL_CRITICAL);
	}

	public AlarmInfo(String alarmTitle, long alarmThreshold,
			long warningThreshold) {
		this(alarmTitle, "", alarmThreshold, warningThreshold, LEVEL_CRITICAL);

	}

	public AlarmInfo(String alarmTitle, String alarmValue,
			long alarmThreshold, String level) {
		this(alarmTitle, alarmValue, alarmThreshold, -1, level);
	}

	public AlarmInfo(String alarmTitle, long alarmThreshold,
			String level) {
		this(alarmTitle, "", alarmThreshold, -1, level);
	}

	public AlarmInfo(String alarmTitle, long alarmThreshold,
			long warningThreshold, String level) {
		this(alarmTitle, "", alarmThreshold, warningThreshold, level);
	}

	/**
	 * Every other constructor funnels here. No argument is checked, so null strings are stored as
	 * given.
	 */
	public AlarmInfo(String alarmTitle, String alarmValue,
			long alarmThreshold, long warningThreshold, String level) {
		this.alarmTitle = alarmTitle;
		this.alarmValue = alarmValue;
		this.alarmThreshold = alarmThreshold;
		this.warningThreshold = warningThreshold;
		this.level = level;
	}

	public long getAlarmThreshold() {
		return alarmThreshold;
	}

	public void setAlarmThreshold(long alarmThreshold) {
		this.alarmThreshold = alarmThreshold;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public long getWarningThreshold() {
		return warningThreshold;
	}

	public void setWarningThreshold(long warningThreshold) {
		this.warningThreshold = warningThreshold;
	}

	public String getAlarmTitle() {
		return alarmTitle;
	}

	public void setAlarmTitle(String alarmTitle) {
		this.alarmTitle = alarmTitle;
	}

	public String getAlarmValue() {
		return alarmValue;
	}

	public void setAlarmValue(String alarmValue) {
		this.alarmValue = alarmValue;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		// instanceof lets a subclass instance compare equal when its five fields match.
		if (!(o instanceof AlarmInfo))
			return false;

		AlarmInfo alarmInfo = (AlarmInfo) o;

		if (alarmThreshold != alarmInfo.alarmThreshold)
			return false;
		if (warningThreshold != alarmInfo.warningThreshold)
			return false;
		// Two null titles count as equal, and a null title never equals a non-null one. The same
		// rule applies to value and level.
		if (alarmTitle != null ? !alarmTitle.equals(alarmInfo.alarmTitle)
				: alarmInfo.alarmTitle != null)
			return false;
		if (alarmValue != null ? !alarmValue.equals(alarmInfo.alarmValue)
				: alarmInfo.alarmValue != null)
			return false;
		return !(level != null ? !level.equals(alarmInfo.level)
				: alarmInfo.level != null);

	}

	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal alarms always hash alike.
		int result = alarmTitle != null ? alarmTitle.hashCode() : 0;
		result = 31 * result + (alarmValue != null ? alarmValue.hashCode() : 0);
		// XORs the high 32 bits into the low ones, in the same way as Long.hashCode.
		result = 31 * result + (int) (alarmThreshold ^ (alarmThreshold >>> 32));
		result = 31 * result
				+ (int) (warningThreshold ^ (warningThreshold >>> 32));
		result = 31 * result + (level != null ? level.hashCode() : 0);
		return result;
	}
}
