package net.fenlenex.cms.kernel;

import java.util.Comparator;

// Comparator implementation for reverse sorting of units by name
class ReverseNameComparator implements Comparator {
  
  public int compare(Object arg0, Object arg1) {
    try {
      Unit d0 = (Unit) arg0;
      Unit d1 = (Unit) arg1;
      // Negating the result sorts units by name in descending order.
      return -1 * d0.getName().compareTo(d1.getName());
    }
    catch(Exception e) {
      // Any failure, such as a null name or an argument that is not a Unit, yields -1.
      return -1;
    }
  }
}
