package net.fenlenex.cms.kernel;

import java.util.Comparator;

// Comparator implementation for reverse sorting of units by name
class ReverseNameComparator implements Comparator {
  
  public int compare(Object o1, Object o2) {
    try {
      Unit d0 = (Unit) o1;
      Unit d1 = (Unit) o2;
      // Negating the result sorts units by name in descending order.
      String n0 = d0.getName();
      String n1 = d1.getName();
      if (n0 == null || n1 == null) {
        return n0 == n1 ? 0 : (n0 == null ? 1 : -1);
      }
      return -1 * n0.compareTo(n1);
    }
    catch(Exception e) {
      // Any other failure, such as an argument that is not a Unit, yields -1.
      return -1;
    }
  }
}
