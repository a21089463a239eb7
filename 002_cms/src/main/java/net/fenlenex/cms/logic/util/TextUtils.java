/*
 * String and HTML helpers built on jregex patterns, most of them taken from HtmlPatterns:
 * character-set trimming, match and group-position queries, delimiter-counted substrings,
 * character-reference decoding, replace, split and join, date parsing, HTML meta-tag rewriting,
 * URL pieces, unsafe-character handling and URL-safe base64. Several helpers build on one another.
 * buildPath and extractPathSegment rest on substringBetween, insertAfterNth and the meta setters
 * rest on insertAt, and the escape and base64 helpers rest on replaceAll. The only shared state is
 * the constant unsafeChars array, read by isSafe and unsafeCharString.
 */
package net.fenlenex.cms.logic.util;

import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;

import jregex.Matcher;
import jregex.Pattern;

import net.fenlenex.cms.logic.codec.base64.Base64Encoder;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class TextUtils
{

	//////////////////////////////////////////////////////////////////////

    public static class Pair2
    {
        /**
         * Mutable pair of ints; the no-argument constructor starts both at 0.
         */
        private int first;
        private int second;

        public Pair2(int first, int second)
        {
            this.first = first;
            this.second = second;
        }

        public Pair2()
        {
            this.first = 0;
            this.second = 0;
        }

        public void setFirst(int value)
        {
            this.first = value;
        }

        public void setSecond(int value)
        {
            this.second = value;
        }

        public int getFirst()
        {
            return this.first;
        }

        public int getSecond()
        {
            return this.second;
        }
    }

	//////////////////////////////////////////////////////////////////////

	public static String trimSet(String set, String source, boolean leftOne, boolean rightOne)
	{
		// Alternates one left and one right step per pass, dropping end characters found in set.
		// leftOne or rightOne stops that side while one set character is left before a non-set
		// one. With set "*", "**ab**" gives "ab", but with leftOne it gives "*ab". A string made
		// only of set characters still ends up empty.
		String sub = source;
		if (sub.length() == 0) return source;
		boolean trimmedLeft = false;
		boolean trimmedRight = false;
		while (!trimmedLeft | !trimmedRight)
		{
			if (!trimmedLeft)
			{
				if (set.indexOf(sub.charAt(0)) != -1)
				{
					if (sub.length() > 1)
					{
						// Both operands of the non-short-circuit & are safe to evaluate here,
						// because the length check above guarantees index 1 exists.
						if (leftOne & set.indexOf(sub.charAt(1)) == -1)
						{
							trimmedLeft = true;
						}
						else
						{
							sub = sub.substring(1);
						}
					}
					else
					{
						sub = sub.substring(1);
					}
				}
				else
				{
					trimmedLeft = true;
				}
			}
			// Stops once the string is empty, since the charAt calls that follow would throw on
			// it.
			if (sub.length() == 0) return sub;
			if (!trimmedRight)
			{
				if (set.indexOf(sub.charAt(sub.length() - 1)) != -1)
				{
					if (sub.length() > 1)
					{
						if (rightOne & set.indexOf(sub.charAt(sub.length() - 2)) == -1)
						{
							trimmedRight = true;
						}
						else
						{
							sub = sub.substring(0, sub.length() - 1);
						}
					}
					else
					{
						sub = sub.substring(0, sub.length() - 1);
					}
				}
				else
				{
					trimmedRight = true;
				}
			}
			if (sub.length() == 0) return sub;
		}
		return sub;
	}

	/**
	 * Returns one list per match, holding groups 0 up to groupCount()-1 of that match in order;
	 * with no matches the array is empty.
	 */
	public static ArrayList[] findAllGroups(String text, String pattern, String flags)
	{
		Pattern p = new Pattern(pattern, flags);
		Matcher m = p.matcher(text);
		ArrayList out = new ArrayList();
		while (m.find())
		{
			ArrayList match = new ArrayList();
			for (int i = 0; i < m.groupCount(); i++)
			{
				match.add(m.group(i));
			}
			out.add(match);
		}
		ArrayList[] ret = new ArrayList[out.size()];
		out.toArray(ret);
		return ret;
	}

	/**
	 * position is a zero-based match index, and -1 selects the last match. The result is the start
	 * or end offset of group. For "a1b2c3" with pattern "\d", group 0, position 1 and start true,
	 * the result is 3; with position -1 it is 5. Returns -1 when there are too few matches. Values
	 * below -1 never equal count, so they also return -1.
	 */
	public static int findGroupPosition(String go, String pattern, int group, int position, String flags, boolean start)
	{
		Pattern p = new Pattern(pattern, flags);
		Matcher m = p.matcher(go);
		if (position != -1)
		{
			boolean found = m.find();
			if (!found)
			{
				return -1;
			}
			else
			{
				int count = 0;
				while (true)
				{
					if (count == position)
					{
						if (start)
						{
							return m.start(group);
						}
						else
						{
							return m.end(group);
						}
					}
					found = m.find();
					if (!found)
					{
						return -1;
					}
					count++;
				}
			}
		}
		else
		{
			boolean found = m.find();
			if (!found)
			{
				return -1;
			}
			else
			{
				int pos = m.start(group);
				int end = m.end(group);
				while (true)
				{
					found = m.find();
					if (!found)
					{
						break;
					}
					pos = m.start(group);
					end = m.end(group);
				}
				return (start ? pos : end);
			}
		}
	}

	/**
	 * Starts after the bc-th occurrence of beginCode, with 0 meaning the front and -1 meaning
	 * after the last one, and ends at the ec-th endCode. A negative end, or an end before the
	 * start, extends the result to the end of subject. For "/a/b/c", bc 2 and ec 3 give "b".
	 */
	public static String substringBetween(String subject, String beginCode, String endCode, int bc, int ec)
	{

	    int startIndex = 0;
		if (bc != -1)
		{
	    	// find the beginning delimiter
	    	for (int i = 0; i < bc; i++)
		    {
			    int index = subject.indexOf(beginCode, startIndex);
			    if (index == -1)
				{
					// Throws RuntimeException when beginCode occurs fewer than bc times.
					throw new RuntimeException("Illegal parameters \"bc\"("+ bc +"). \""+ beginCode +"\"  count is only "+ i);
				}
			    startIndex = index+beginCode.length();
			}
		}
		else
		{
			startIndex = subject.lastIndexOf(beginCode)+beginCode.length();
		}

		// find the end delimiter
    	int endIndex = 0;
		if (ec != -1)
		{
	    	for (int i = 0; i < ec; i++)
		    {
			    int index = subject.indexOf(endCode, endIndex);
			    endIndex = index+1;
			}
			// Undoes the +1 of the last step, so endIndex is the start of the ec-th endCode; with
			// ec 0 it becomes -1 and is widened to the full length below.
			endIndex--;
		}
		else
		{
			endIndex = subject.lastIndexOf(endCode);
		}

		if (startIndex < 0) startIndex = 0;
		if (endIndex < 0 | startIndex > endIndex) endIndex = subject.length();
		return subject.substring(startIndex, endIndex);

	}

	//////////////////////////////////////////////////////////////////////

	public static Vector findAllMatches(String text)
    {
		// Collects the whole text (group 0) of every match, in order.
		Pattern p = HtmlPatterns.WORD_UNICODE_CASE_INSENSITIVE;

		Vector v = new Vector();
		Matcher m = p.matcher(text);
		while (m.find())
		{
			v.add(m.group(0));
		}
		return v;
	}

	//////////////////////////////////////////////////////////////////////

	// joins all words found in 'text'; unless latinOnly, the result gets an "E_" prefix
	public static String extractWords(String text, String addChars, boolean latinOnly, boolean bUTF)
	{
		Pattern p = null;
		if (addChars.length() != 0)
		{
			// addChars is placed raw inside a character class, so it must be valid there. The "u"
			// flag is added only when bUTF is set.
			p = new Pattern("(\\w|[" + addChars + "])+", "i" + (bUTF ? "u" : ""));
		}
		else
		{
			p = HtmlPatterns.WORD_CASE_INSENSITIVE;
		}

		String buffer = "";
		Matcher m = p.matcher(text);
		while (m.find())
		{
			String match = m.group(0);
			buffer += match;
		}


		// The prefix is never doubled: "foo bar" gives "E_foobar", and "e_x" stays "e_x".
		return latinOnly ? buffer : (((buffer.toLowerCase().startsWith("e_")) ? "" : "E_")) + buffer;
	}

	//////////////////////////////////////////////////////////////////////

	// decodes hexadecimal references ("&#x..;" and "<_amp_tag_/>#x..;")
	public static String decodeHexEntities(String input)
	{
		char c;
		int pos;
		// Each "&#x" needs hex digits and a ';' after it, or parseInt or substring throws.
		// Scanning restarts from the front, so "&#x26;#x41;" ends up as "A". The char cast keeps
		// only the low 16 bits.
		while ((pos = input.indexOf("&#x")) != -1)
		{
			c = (char)(Integer.parseInt(input.substring(pos+3, input.indexOf(';', pos)), 16));
			input = input.substring(0, pos) + c + input.substring(input.indexOf(';', pos)+1);
		}

		while ((pos = input.indexOf("<_amp_tag_/>#x")) != -1)
		{
			// 14 is the length of "<_amp_tag_/>#x", so the substring starts at the first hex
			// digit.
			c = (char)(Integer.parseInt(input.substring(pos+14, input.indexOf(';', pos)), 16));
			input = input.substring(0, pos) + c + input.substring(input.indexOf(';', pos)+1);
		}
		return input;
	}

	// decodes decimal references written as "<_amp_tag_/>#..;"
	public static String decodeDecimalRefs(String input)
	{
		char c;
		int pos = 0;
		try
		{
			while ((pos = input.indexOf("<_amp_tag_/>#", pos)) != -1)
			{
				try
				{
					// 13 is the length of "<_amp_tag_/>#". A reference that fails to parse is
					// skipped one character further on, so the loop still ends.
					c = (char)(Integer.parseInt(input.substring(pos+13, input.indexOf(';', pos)), 10));
					input = input.substring(0, pos) + c + input.substring(input.indexOf(';', pos)+1);
				}
				catch (NumberFormatException f)
				{
					pos += 1;
				}
				catch (IndexOutOfBoundsException f)
				{
					pos += 1;
				}
			}
			return input;
		}
		catch (NumberFormatException e)
		{
			return input;
		}
	}

	// decodes decimal character references ("&#NNN;")
	public static String decodeEntities(String str)
	{
		// Single pass: "&#65;" gives "A", and text after any other '&' is copied as is. A '&' at
		// the very end, or "&#" without a later ';', runs charAt past the end and throws.
		StringBuffer out = new StringBuffer();
		StringBuffer entity = new StringBuffer();
		for (int i = 0; i < str.length(); i++)
		{
			char c = str.charAt(i);
			if (c != '&')
			{
				out.append(c);
			}
			else
			{
				i++;
				// The character after '&' is consumed here, so "&&#65;" yields "&&#65;" unchanged;
				// the second '&' never starts a reference.
				c = str.charAt(i);
				if (c == '#')
				{
					i++;
					c = str.charAt(i);
					while (c != ';')
					{
						entity.append(c);
						i++;
						c = str.charAt(i);
					}

					try
					{
						out.append( (char)(Integer.parseInt(entity.toString(), 10)) );
					}
					catch (NumberFormatException e)
					{
						// Non-decimal content is written back unchanged, so "&#x41;" survives as
						// "&#x41;". entity is cleared afterwards for the next reference.
						out.append("&#");
						out.append(entity);
						out.append(c);
					}
					entity.setLength(0);
				}
				else
				{
					out.append('&');
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	// inserts a string at the given position
	public static String insertAt(String text, String insert, int start)
	{
		// StringBuffer.insert throws StringIndexOutOfBoundsException when start is below 0 or past
		// the end of text.
		return new StringBuffer(text).insert(start, insert).toString();
	}

	//////////////////////////////////////////////////////////////////////

	/**
	 Inserts a string at the position of the n-th occurrence of a substring.
	*/
	public static String insertAfterNth(String text, String insert, String subst, int n)
	{
		// n counts from 1 and places insert at the start of the n-th occurrence. For "a,b,c" with
		// "," and n 2, the result is "a,b" + insert + ",c". n 0 inserts at the front. Fewer than n
		// occurrences return text unchanged.
		int startPos = 0;
		if (n != -1)
		{
			for (int i = 0; i < n; i++)
			{
				startPos = text.indexOf(subst, i == 0 ? 0 : startPos+1);
				if (startPos == -1) return text;
			}
		}
		else
		{
			// -1 inserts one character past the start of the last occurrence; with no occurrence
			// this is 0, the front.
			startPos = text.lastIndexOf(subst)+1;
		}
		return insertAt(text, insert, startPos);
	}

	/**
	 * The search resumes after the inserted text, so a to that contains from is not replaced
	 * again: "aa" with "a" to "aa" gives "aaaa". from must be non-empty, because with from and to
	 * both empty pos never moves.
	 */
	public static String replaceAll(String input, String from, String to)
	{
		int pos = 0;
		StringBuffer buffer = new StringBuffer(input);
		while ( (pos = buffer.indexOf(from, pos)) != -1)
		{
			buffer.replace(pos, pos+from.length(), to);
			pos += to.length();
		}
		return buffer.toString();
	}

	/**
	 * Replaces only the first occurrence of from.
	 */
	public static String replaceFirst(String input, String from, String to)
	{
		int pos = 0;
		StringBuffer buffer = new StringBuffer(input);
		if ( (pos = buffer.indexOf(from, pos)) != -1)
		{
			buffer.replace(pos, pos+from.length(), to);
			pos += to.length();
		}
		return buffer.toString();
	}

    /**
     *  split substring of the string to several strings, string is
     *  delimited by the character <code>comma(,)</code>
     *
     *@param  blob  string with comma as delimiter
     *@return       array of substrings
     */
    public static String[] splitCommas(String blob)
    {
		// Pieces are kept in order, with empty inner pieces kept and one trailing empty piece
		// dropped. "a,,b," gives ["a","","b"], while "" and null both give an empty array.
		String[] ret = {};
		if (blob == null) return ret;
        String rest = blob;
        ArrayList coms = new ArrayList(ret.length);

        while(rest.indexOf(",") != -1)
        {
            coms.add(rest.substring(0, rest.indexOf(",")));
            rest = rest.substring(rest.indexOf(",")+1, rest.length());
        }
        if (!rest.equals(""))
        {
            coms.add(rest);
        }

		return (String[])coms.toArray(new String[0]);
    }

    /**
     * Inverse of splitCommas for elements without commas: ["a","b"] gives "a,b", and an empty
     * array gives "".
     */
    public static String joinCommas(String[] args)
    {
		StringBuffer ret = new StringBuffer();
		for (int i = 0; i < args.length; i++)
		{
			if (i != args.length - 1)
			{
				ret.append(args[i] + ",");
			}
			else
			{
				ret.append(args[i]);
			}
		}
		return ret.toString();
    }

    /**
     * Returns the same array reference it receives, without copying it.
     */
    public static synchronized byte[] passBytes(int len, byte[] pass)
    {
	    return pass;
	}

	/**
	 * Cuts at the last space within lineWidth characters, or hard at lineWidth when there is none,
	 * and trims the rest. "aaa bbb ccc" at width 5 gives "aaa<br>bbb<br>ccc". lineWidth must be
	 * positive, because at 0 the cut is empty and text never shrinks.
	 */
	public static String wrapHtmlLines(String text, int lineWidth)
	{
		String buffer = "";
		int current = -2;
		while (text.length() > lineWidth)
		{
			String chunk = text.substring(0, lineWidth);
			int len = chunk.lastIndexOf(' ');
			if (len == -1) len = lineWidth;

			current = len;
			// A "<br>" is added here only while the remainder is still longer than lineWidth; the
			// last break is added by the return below.
			buffer += text.substring(0, current) + (text.substring(current).trim().length() > lineWidth ? "<br>" : "");
			text = text.substring(current).trim();
		}
		return (buffer.length() != 0 ? buffer + (text.length() == 0 ? "" : "<br>"+ text) : text);
	}

	//	count occurrences of a substring with a basic overlapping support
	public static int countOccurrences(String source, String substring, String options)
	{
		Pattern p = null;
		int count = 0;

		if (options == null)
		{
			int start = -1;
			// Each search starts one character after the previous hit, so overlaps count: "aa" in
			// "aaa" gives 2.
			while ((start = source.indexOf(substring, start+1)) != -1)
			{
				count++;
			}
			return count;
		}
		else
		{
			// Any non-null options makes substring a regular expression. Matches do not overlap,
			// so "aa" in "aaa" gives 1.
			p = new Pattern(substring);
			Matcher m = p.matcher(source);
			while (m.find())
			{
				count++;
			}
			return count;
		}
	}

    /**
     * Joins date and time with a space and parses "dd.MM.yy HH:mm", for example "05.03.21" and
     * "14:30", into epoch milliseconds in the default time zone.
     */
    public static long parseSplitDateTime(String date, String time) throws ParseException
	{
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yy HH:mm");
        return sdf.parse(date+" "+time).getTime();
    }

    /**
     * Uses the locale's MEDIUM date and time formats on the space-joined input and returns epoch
     * milliseconds.
     */
    public static long parseDateTime(String date, String time, Locale locale) throws ParseException
	{
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale).parse(date+" "+time).getTime();
    }

    public static long parseLocaleDate(String datetime, Locale locale) throws ParseException
	{
		return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).parse(datetime).getTime();
    }

    /**
     * Same pattern as parseSplitDateTime, with date and time given as one string.
     */
    public static long parseShortDateTime(String datetime) throws ParseException
	{
        SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd.MM.yy HH:mm");
        return sdf.parse(datetime).getTime();
    }


	/**
	 * Null becomes an empty string, and each CR or LF becomes one space, so the length is
	 * unchanged.
	 */
	public static String stripNewlines(String in)
	{
		if (in != null)
		{
			return in.replace('\n', ' ').replace('\r', ' ');
		}
		else
		{
			return "";
		}
	}

	/**
	 * LF becomes "<br>" before CR becomes a space, so "a\r\nb" gives "a <br>b".
	 */
	public static String toSingleLine(String in)
	{
		return replaceAll(in, "\n", "<br>").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Digits are not padded, so '\n' gives "a" and 'A' gives "41". The output therefore cannot be
	 * split back into characters.
	 */
	public static String toHexString(char[] in)
	{
		StringBuffer buffer = new StringBuffer(in.length * 2);
		for (int i = 0; i < in.length; i++)
		{
			buffer.append(Integer.toHexString((int)in[i]));
		}
		return buffer.toString();
	}

	// html file id extractor
	public static long extractNumber(String match, boolean html)
	{
		// Picks PID_ATTR when html is set and SID_ATTR otherwise, and parses group 1. No match,
		// non-digits or a long overflow all give -1.
		try
		{
			if (html)
			{
				Pattern p = HtmlPatterns.PID_ATTR;
				Matcher m = p.matcher(match);
				if (!m.find())
				{
					return -1;
				}
				else
				{
					return Long.parseLong(m.group(1));
				}
			}
			else
			{
				Pattern p = HtmlPatterns.SID_ATTR;
				Matcher m = p.matcher(match);
				if (!m.find())
				{
					return -1;
				}
				else
				{
					return Long.parseLong(m.group(1));
				}
			}
		}
		catch (NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * The prefix checks use the trimmed text, but the untrimmed text is passed on. Returns null
	 * when no prefix matches or LANGUAGE_ATTR finds nothing.
	 */
	public static String extractRedirectUrl(String text)
	{
		if (text.trim().startsWith(FrontOffice.URL_PREFIX_SIMPLE))
		{
			return extractPathSegment(text);
	    }
	    else
	    if (text.trim().startsWith("../jsp/redirect.do"))
	    {
			Pattern p = HtmlPatterns.LANGUAGE_ATTR;
			Matcher m = p.matcher(text);
			if (m.find())
			{
				return m.group(1);
			}
		}
		return null;
	}

	/**
	 * Replaces the span of group 4 of the first META_CHARSET match with charset. Without a match,
	 * a new meta tag goes before the HEAD_CLOSE match, or at the front of the text when there is
	 * none.
	 */
	public static String setCharsetMeta(String text, String charset)
	{
		Pattern p = HtmlPatterns.META_CHARSET;
		Matcher m = p.matcher(text);
		if (m.find())
		{
			text = text.substring(0, m.start(4)) + charset +text.substring(m.end(4));
		}
		else
		{
			Pattern headPattern = HtmlPatterns.HEAD_CLOSE;
			Matcher headMatcher = headPattern.matcher(text);
			if (headMatcher.find())
			{
				return insertAt(text , "<meta http-equiv=\"Content-Type\" content=\"text/html;charset="+ charset +"\">", headMatcher.start());
			}
			else
			{
				return insertAt(text , "<meta http-equiv=\"Content-Type\" content=\"text/html;charset="+ charset +"\">", 0);
			}
		}
		return text;
	}

	/**
	 * Same replace-or-insert scheme as setCharsetMeta, using group 3 of META_CONTENT_BASE.
	 */
	public static String setBaseMeta(String text, String base)
	{
		Pattern p = HtmlPatterns.META_CONTENT_BASE;
		Matcher m = p.matcher(text);
		if (m.find())
		{
			text = text.substring(0, m.start(3)) + base +text.substring(m.end(3));
		}
		else
		{
			Pattern headPattern = HtmlPatterns.HEAD_CLOSE;
			Matcher headMatcher = headPattern.matcher(text);
			if (headMatcher.find())
			{
				text = insertAt(text, "<meta http-equiv=\"Content-Base\" content=\""+ base +"\">", headMatcher.start());
			}
			else
			{
				text = insertAt(text, "<meta http-equiv=\"Content-Base\" content=\""+ base +"\">", 0);
			}
		}
		return text;
	}

	/**
	 * Same replace-or-insert scheme as setCharsetMeta, using group 3 of META_GENERATOR.
	 */
	public static String setGeneratorMeta(String text, String generator)
	{
		Pattern p = HtmlPatterns.META_GENERATOR;
		Matcher m = p.matcher(text);
		if (m.find())
		{
			text = text.substring(0, m.start(3)) + generator +text.substring(m.end(3));
		}
		else
		{
			Pattern headPattern = HtmlPatterns.HEAD_CLOSE;
			Matcher headMatcher = headPattern.matcher(text);
			if (headMatcher.find())
			{
				text = insertAt(text, "<meta name=\"Generator\" content=\""+ generator +"\">", headMatcher.start());
			}
			else
			{
				text = insertAt(text, "<meta name=\"Generator\" content=\""+ generator +"\">", 0);
			}
		}
		return text;
	}

	//	inserts the segment between host and the rest of the URL in the extracted form
	public static String buildPath(String url, String segment)
	{
		// Keeps the text up to the second '/' and the text after the third '/', and places segment
		// between them. "/a/b/c" with segment "s" gives "/a/s/c", replacing exactly what
		// extractPathSegment returns.
		return substringBetween(url, "", "/", 0, 2) +"/"+ segment +"/"+ substringBetween(url, "/", "", 3, 0);
	}

	//	extracts the segment between the host and the rest of the URL from full URL
	//	used in redirect link url
	public static String extractPathSegment(String url)
	{
		// Returns the text between the second and third '/', so "/a/b/c" gives "b".
		return substringBetween(url, "/", "/", 2, 3);
	}

	/**
	 * Returns group 4 of the first META_CHARSET match; any exception from the group lookup yields
	 * null.
	 */
	public static String extractCharset(String text)
	{
		Pattern p = HtmlPatterns.META_CHARSET;
		Matcher m = p.matcher(text);
		m.find();
		try
		{
			return m.group(4);
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * repeat("ab", 3) gives "ababab". A count of 0 gives "", while a negative count with non-empty
	 * chars makes the capacity negative and throws.
	 */
	public static String repeat(String chars, int count)
	{
		StringBuffer sb = new StringBuffer(chars.length() * count);
		while (count-- > 0)
		{
			sb.append(chars);
		}
		return sb.toString();
	}

	// escapes control chars (<32) to &#XX; format
	public static String escapeControlChars(String str)
	{
		// One replaceAll pass per code 0 to 31, including "&#0;". decodeEntities turns these
		// references back into characters, while '&' itself is left as is.
		for (byte i = 0; i < 32; i++)
		{
			// Example: '\n' becomes "&#10;".
			str = replaceAll(str, ""+ (char)i , "&#"+ i +";");
		}
		return str;
	}

	// escapes text for a quoted string in a script: backslash, both quotes and line breaks,
	// e.g. it's becomes it\'s
	public static String toScriptText(String text)
	{
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	//	remove matches
	public static String removeMatches(String text)
	{
		Pattern p = HtmlPatterns.COMMENT;
		// Deletes every match of HtmlPatterns.COMMENT.
		return p.replacer("").replace(text);
	}

	// no authority support (//user:password@...)
	public static String extractHost(String url)
	{
		int start = url.indexOf("//");
		if (start != -1)
		{
			start += 2;
			int stop = url.indexOf('/', start);
			if (stop != -1)
			{
				return url.substring(start, stop);
			}
			return url.substring(start);
		}
		return url;
	}

    /**
     * A null charset returns the input undecoded. Any exception, such as a malformed %-escape or
     * an unknown charset, is passed to Log2.logError and the input is returned unchanged.
     */
    public static String urlDecode(String str, String charset)
    {
		try
		{
			if (charset == null) return str;
			return URLDecoder.decode(str, charset);
		}
		catch (Exception e)
		{
			Log2.logError(TextUtils.class, e);
			return str;
		}
    }




    //	all other chars are safe
    private final static char[] unsafeChars = {'\\', '/', '?', '#', '+', '\0'};




	/**
	 * Returns false as soon as any character from unsafeChars appears, so "a/b" is not safe.
	 */
	public static boolean isSafe(String str)
	{
		for (int i = 0; i < unsafeChars.length; i++)
		{
			if (str.indexOf(unsafeChars[i]) != -1)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Each unsafe character becomes '_', so "a/b?c" gives "a_b_c". The class is built from the
	 * escaped list so that the backslash stays literal.
	 */
	public static String replaceUnsafeChars(String str)
	{
		Pattern p = new Pattern("["+ unsafeCharString(true) +"]");
		return p.replacer("_").replace(str);
	}

	//	escaped: backslashes doubled for use in a regex character class
	public static String unsafeCharString(boolean escaped)
	{
		if (!escaped)
		{
			return new String(unsafeChars);
		}
		else
		{
			StringBuffer out = new StringBuffer();
			for (int i = 0; i < unsafeChars.length; i++)
			{
				// Only the backslash needs doubling here; the other characters are literal inside
				// a character class.
				if (unsafeChars[i] == '\\')
				{
					out.append('\\');
				}
				out.append(unsafeChars[i]);
			}
			return out.toString();
		}
	}

	//	decodes a URL-safe base64 string
	public static String decodeUrlSafe(String str)
	{
		// Undoes encodeUrlSafe's markers, then base64-decodes into a String using the platform
		// default charset, the same charset encodeUrlSafe used for getBytes().
		String modified = replaceAll(replaceAll(replaceAll(str, "_plus", "+"), "_slash", "/"), "_equals", "=");
		return new String(Base64Encoder.decode(modified));
	}

	//	encodes a string as URL-safe base64
	public static String encodeUrlSafe(String str)
	{
		// Base64 of the default-charset bytes, with '+', '/' and '=' replaced by "_plus", "_slash"
		// and "_equals".
		return replaceAll(replaceAll(replaceAll(Base64Encoder.encode(str.getBytes()), "+", "_plus"), "/", "_slash"), "=", "_equals");
	}


	/**
	 * By the List.hashCode rule (31 * h + element hash, starting at 1), this prints 1, then 32,
	 * then 995.
	 */
	public static void printHashCodes(String[] args) throws Exception
	{
		Vector v = new Vector();
		System.out.println(v.hashCode());
		v.add(new Integer(1));
		System.out.println(v.hashCode());
		v.add(new Integer(3));
		System.out.println(v.hashCode());
	}
}
