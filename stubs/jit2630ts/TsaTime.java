package jit2630ts;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Stand-in for the vendor's time stamp issue time, in this machine's time zone.
 */
public class TsaTime {

	private ZonedDateTime time;

	TsaTime(Date date) {
		time = date.toInstant().atZone(ZoneId.systemDefault());
	}

	public int getYear() {
		return time.getYear();
	}

	public int getMonth() {
		return time.getMonthValue();
	}

	public int getDay() {
		return time.getDayOfMonth();
	}

	public int getHour() {
		return time.getHour();
	}

	public int getMinute() {
		return time.getMinute();
	}

	public int getSecond() {
		return time.getSecond();
	}

	/** the zone's offset from GMT in hours */
	public double getDiffGMT() {
		return time.getOffset().getTotalSeconds() / 3600.0;
	}
}
