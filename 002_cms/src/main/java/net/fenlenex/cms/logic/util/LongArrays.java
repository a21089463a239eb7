/*
 * Copy-on-change helpers for long arrays: append and remove return new arrays and leave the
 * argument untouched. On any exception, such as a null array, they return the argument as given.
 */
package net.fenlenex.cms.logic.util;

import java.util.Collection;
import java.util.Iterator;

public class LongArrays {
    
    public static long[] append(long element, long[] array) {
        long[] newArray = array;
        try {
            newArray = new long[array.length + 1];
            System.arraycopy(array, 0, newArray, 0, array.length);
            newArray[array.length] = element;
        } catch (Exception ignored) {}
        return newArray;
    }

    /**
     * Removes only the first occurrence. For remove(2, {1,2,3,2}), it finds index 1, copies {1}
     * and then {3,2}, giving {1,3,2}. If the element is absent, the same array is returned.
     */
    public static long[] remove(long element, long[] array) {
        long[] newArray = array;
        try {
            boolean found = false;
            int index = 0;
            for (int j = 0; j< array.length; j++) {
                if (array[j] == element) {
                    index = j;
                    found = true;
                    break;
                }
            }
            if (found) {
                newArray = new long[array.length - 1];
                System.arraycopy(array, 0, newArray, 0, index);
                System.arraycopy(array, index + 1, newArray, index, array.length - index - 1);
            }
        } catch (Exception ignored) {}
        return newArray;
    }

    public static long[] toLongArray(Collection ids) {
		long[] result = new long[ids.size()];
		Iterator it = ids.iterator();
		int i = 0;
		while (it.hasNext()) {
			// Elements must be Long objects, unlike DependencyFinder's version, which parses
			// strings.
			result[i++] = ((Long) it.next()).longValue();
		}
        return result;
    }

    public static int indexOf(long element, long[] array) {
        int index = -1;
        for (int i = 0; i < array.length; i++) {
            if (array[i] == element) {
                return i;
            }
        }
        return index;
    }

}
