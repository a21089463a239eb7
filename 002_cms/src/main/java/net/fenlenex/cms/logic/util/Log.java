/*
 * Prints an object to standard output, or writes its toString() text through TextFile.
 */
package net.fenlenex.cms.logic.util;

public class Log extends Exception
{
	public static void print(Object o)
	{
		System.out.println(o);
	}

	public static void log(String name, Object o)
	{
		new TextFile(name).write(o.toString());
	}
}
