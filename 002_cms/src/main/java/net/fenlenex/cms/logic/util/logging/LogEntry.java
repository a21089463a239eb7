/*
 * Holds one log record as separate date, time and message strings, and the message can grow as
 * continuation lines are added. Each timestamp request joins the date and time and parses them
 * again, and that timestamp sets the natural order used to sort entries.
 */
package net.fenlenex.cms.logic.util.logging;

import java.text.ParseException;

/**
 * Value object representing the log entry.
 */
public class LogEntry implements Comparable {

	private String date;
	private String time;
	/**
	 * Kept mutable so lines that follow a header line can be added to this same entry.
	 */
	private StringBuffer content;

	protected LogEntry(String date, String time, String content) {
		this.date = date;
		this.time = time;
		this.content = new StringBuffer(content);
	}

	/**
	 * Returns the date part of the entry
	 */
	public String getDate() {
		return date;
	}

	/**
	 * Returns the time part of the entry
	 */
	public String getTime() {
		return time;
	}

	/**
	 * Returns log text
	 */
	public String getContent() {
		return content.toString();
	}

	/**
	 * The result depends on LogConfiguration.FORMAT accepting "date time" joined by a single
	 * space; otherwise ParseException is thrown.
	 */
	public long getTimeMillis() throws ParseException {
		return LogConfiguration.FORMAT.parse(
				new StringBuffer().append(date).append(" ").append(time)
						.toString()).getTime();
	}

	/**
	 * The platform line separator goes before the new line, so the stored message keeps one line
	 * per appended line.
	 */
	public void appendLine(String line) {
		content.append(new StringBuffer().append(
				System.getProperty("line.separator")).append(line).toString()); //$NON-NLS-1$
	}

	public int compareTo(Object o) {
		if (o instanceof LogEntry) {
			LogEntry e = (LogEntry) o;
			try {
				// Differences are mapped to -1, 0 or 1 rather than cast to int, so large
				// millisecond gaps cannot overflow the sign.
				long diff = getTimeMillis() - e.getTimeMillis();
				return diff < 0 ? -1 : (diff > 0 ? 1 : 0);
			} catch (ParseException ex) {
				throw new ClassCastException();
			}
		} else {
			throw new ClassCastException();
		}
	}

	public String toString() {
		return new StringBuffer().append(getDate()).append(" ").append( //$NON-NLS-1$
				getTime()).append(" ").append(getContent()).toString(); //$NON-NLS-1$
	}
}
