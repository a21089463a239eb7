/*
 * Collects the log records whose timestamps fall between two millisecond bounds, inclusive. The
 * dated log files for each day in the range are chosen by file extension, and the current M1.log
 * file is added to them. Each file is mapped into memory and read byte by byte into lines. A line
 * that starts with a digit opens a new entry, and the lines after it are appended to that entry.
 * The entries from all files are then merged and sorted by timestamp.
 */
package net.fenlenex.cms.logic.util.logging;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashSet;

import net.fenlenex.cms.logic.util.Log2;

public class LogReader {

	private LogReader() {
		/* Use readEntries method */
	}

	public static LogEntry[] readEntries(long startTime, long endTime) {
		LogReader reader = new LogReader();
		ArrayList a = new ArrayList();

		String[] files = reader.listLogFiles(LogConfiguration.DIRECTORY,
				startTime, endTime);
		for (int i = 0; i < files.length; i++)
			a.addAll(reader.readFile(files[i], startTime, endTime));

		LogEntry[] temp = new LogEntry[a.size()];
		a.toArray(temp);
		a = null;
		// Sorting uses LogEntry.compareTo, so entries from different files end up in timestamp
		// order.
		Arrays.sort(temp);
		return temp;
	}

	private String[] listLogFiles(String directory, long startTime, long endTime) {
		final Collection dates = datesInRange(startTime, endTime);
		// A file is kept when the text after its last dot is one of the dd-MM-yyyy names; index >
		// 0 skips names that start with a dot.
		File[] files = new File(directory).listFiles(new FileFilter() {
			public boolean accept(File f) {
				String s = f.getName();
				int index = s.lastIndexOf('.');
				if (index > 0) {
					String ext = s.substring(index + 1);
					if (dates.contains(ext))
						return true;
				}
				return false;
			}
		});
		ArrayList a = new ArrayList();
		// listFiles returns null when the directory is missing or unreadable, and that case yields
		// only the M1.log path.
		if (files != null)
			for (int i = 0; i < files.length; i++)
				a.add(new StringBuffer().append(directory).append("/") //$NON-NLS-1$
						.append(files[i].getName()).toString());
		long t = System.currentTimeMillis();
		if (startTime <= t || t <= endTime)
			a.add(new StringBuffer().append(directory).append("/") //$NON-NLS-1$
					.append("M1.log").toString()); //$NON-NLS-1$
		return (String[]) a.toArray(new String[0]);
	}

	private Collection datesInRange(long startTime, long endTime) {
		DateFormat df = new SimpleDateFormat("dd-MM-yyyy"); //$NON-NLS-1$
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(startTime);
		// Moves the start back to midnight of its day, so a range from 15:00 on day D to 08:00 on
		// day D+2 gives D, D+1 and D+2, because midnight of D+2 is still before the end.
		c.clear(Calendar.MILLISECOND);
		c.clear(Calendar.SECOND);
		c.clear(Calendar.MINUTE);
		c.set(Calendar.HOUR_OF_DAY, 0);
		df.setCalendar(c);
		Collection a = new HashSet();
		while (c.getTimeInMillis() <= endTime) {
			a.add(df.format(c.getTime()));
			c.add(Calendar.DATE, 1);
		}
		return a;
	}

	private Collection readFile(String file, long startTime, long endTime) {
		FileChannel c = null;
		ArrayList a = new ArrayList();
		try {
			try {
				// A missing file is treated as holding no entries, not as an error.
				c = new FileInputStream(file).getChannel();
			} catch (FileNotFoundException e) {
				return a;
			}
			MappedByteBuffer buf = c.map(FileChannel.MapMode.READ_ONLY, 0,
					(int) c.size());
			LogEntry currentEntry = null;
			String line = readLine(buf);
			while (line != null) {
				if (line.length() != 0) {
					// When a header fails to parse, the error is logged and currentEntry is left
					// as it was, so the lines after it go to the previous entry.
					if (Character.isDigit(line.charAt(0))) {
						try {
							LogEntry e = parseEntry(line);
							if (e == null)
								throw new ParseException(line, 0);
							long t = e.getTimeMillis();
							if (startTime <= t && t <= endTime) {
								currentEntry = e;
								a.add(e);
							} else {
								// Out-of-range headers clear currentEntry so their continuation
								// lines are dropped too.
								currentEntry = null;
							}
						} catch (ParseException e) {
							Log2.logError(getClass(), e);
						}
					} else if (currentEntry != null) {
						currentEntry.appendLine(line);
					}
				}
				line = readLine(buf);
			}
		} catch (IOException e) {
			/*
			 * problem while reading, skip this file
			 */
			Log2.logError(getClass(), e);
		} finally {
			if (c != null)
				try {
					c.close();
				} catch (IOException e) {
					Log2.logError(getClass(), e);
				}
		}
		return a;
	}

	private LogEntry parseEntry(String line) {
		String date = null;
		String time = null;
		String content = null;
		// Splits at the first two spaces: "D T some text" gives date "D", time "T" and content
		// "some text"; without both spaces the result is null.
		int indx = line.indexOf(' ');
		if (indx > 0) {
			date = line.substring(0, indx);
			indx++;
			int off = line.indexOf(' ', indx);
			if (off > 0) {
				time = line.substring(indx, off);
				off++;
				content = line.substring(off).trim();
				return new LogEntry(date, time, content);
			}
		}
		return null;
	}

	/**
	 * Each byte becomes one char. A "\r\n" pair ends one line and then gives an empty line, which
	 * readFile skips. A last line with no terminator is still returned.
	 */
	private String readLine(MappedByteBuffer buf) {
		if (!buf.hasRemaining())
			return null;
		StringBuffer sb = new StringBuffer();
		int ch = 0;
		while (buf.hasRemaining()) {
			ch = buf.get();
			if (ch == '\r' || ch == '\n') {
				break;
			}
			sb.append((char) ch);
		}
		return sb.toString();
	}
}
