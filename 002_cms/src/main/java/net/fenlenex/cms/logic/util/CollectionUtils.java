/*
 * Copies the elements of an Object array, in index order, into a new ArrayList or Vector sized to
 * the array, or appends them to an existing collection. A null array throws NullPointerException
 * when its length is read.
 */
package net.fenlenex.cms.logic.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Vector;

public class CollectionUtils
{
	public static ArrayList toArrayList(Object[] array)
	{
		ArrayList list = new ArrayList(array.length);
		for (int i = 0; i < array.length; i++)
		{
			list.add(array[i]);
		}
		return list;
	}

	public static Vector toVector(Object[] array)
	{
		Vector vector = new Vector(array.length);
		for (int i = 0; i < array.length; i++)
		{
			vector.add(array[i]);
		}
		return vector;
	}

	public static void addAllTo(Collection out, Object[] add)
	{
		for (int i = 0; i < add.length; i++)
		{
			out.add(add[i]);
		}
	}
}
