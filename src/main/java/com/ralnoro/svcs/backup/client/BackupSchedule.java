package com.ralnoro.svcs.backup.client;

/**
 * One weekly backup time: day of the week, hour and minute.
 */
public class BackupSchedule {

	/** Days of the week, Sunday first. */
	public enum DayOfWeek {
		/**
		 * Declaration order puts SUNDAY first, so ordinal() runs from SUNDAY 0 to SATURDAY 6.
		 */
		SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY
	}

	private DayOfWeek dayOfWeek;
	/**
	 * Hour and minute are not range-checked here. Both stay 0 until set.
	 */
	private int hour;
	private int minute;

	public DayOfWeek getDayOfweek() {
		return dayOfWeek;
	}

	public void setDayOfWeek(DayOfWeek dayOfWeek) {
		this.dayOfWeek = dayOfWeek;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}
}
