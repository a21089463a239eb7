/*
 * Hands out numeric ids from a counter row in the globalID table, through a connection the caller
 * supplies. nextId returns the stored value and advances it by one, reserveIds advances it by a
 * block, and currentId only reads it; the first read creates the row if it is missing.
 */
package net.fenlenex.cms.base.id;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import net.fenlenex.cms.logic.util.Log2;

public class GlobalIdGenerator {

  private GlobalIdGenerator() {
  }

  /**
   * Get the next available id and advance the stored counter by one.
   */
  public static synchronized long nextId(Connection con) {
    // Example: the row holds 5, so this returns 5 and leaves 6.
    return fetchId(con, false);
  }

  private static long fetchId(Connection con, boolean current) {
    // Stays 1 if the table is empty; errors are logged and rethrown.
    long id = 1;
    // Reads the first row only; on an empty table it inserts 1, so the first id handed out is 1.
    try (Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      ResultSet rs = st.executeQuery("select ind from globalID");
      if (rs.next()) {
        id = rs.getLong(1);
      } else {
        st.executeUpdate("insert into globalID values(1)");
      }
      rs.close();
      st.close();
    }
    catch (Exception e) {
      Log2.logError(GlobalIdGenerator.class, e);
      throw new IllegalStateException("Could not read the global id", e);
    }
    // currentId passes true, so it reads without moving the counter.
    if (!current) {
      incrementId(con);
    }
    return id;
  }

  /**
   * Reserve a number of ids.
   */
  public static synchronized long reserveIds(Connection con, long numOfIds) {
    // Example: the row holds 10, so reserving 3 returns 10 and stores 13, leaving 10 to 12 to the
    // caller. Read errors are only logged here, and id stays at 1.
    long id = 1;
    try (Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      ResultSet rs = st.executeQuery("select ind from globalID");
      if (rs.next()) {
        id = rs.getLong(1);
      } else {
        st.executeUpdate("insert into globalID values(1)");
      }
      rs.close();
      st.close();
    }
    catch (Exception e) {
      Log2.logError(GlobalIdGenerator.class, e);
    }
    addToId(con, numOfIds);
    return id;
  }

  /**
   * Get the current id.
   */
  public static synchronized long currentId(Connection con) throws SQLException {
    return fetchId(con, true);
  }

  private static void incrementId(Connection con) {
    long i = 0;
    try (Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      ResultSet rs = st.executeQuery("select ind from globalID");
      if (rs.next()) {
        i = rs.getLong(1) + 1;
      } else {
        // The row is missing at this point, so it starts at 0 and the update below stores 1.
        st.executeUpdate("insert into globalID values(0)");
        i = 1;
      }
      rs.close();
      // There is no where clause, so every row in the table gets the new value.
      st.executeUpdate("update globalID set ind=" + i);
      st.close();
    }
    catch (Exception e) {
      Log2.logError(GlobalIdGenerator.class, e);
      throw new IllegalStateException("Could not advance the global id", e);
    }
  }

  private static void addToId(Connection con, long numOfIds) {
    try (Statement st = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE)) {
      st.executeUpdate("update globalID set ind = ind + " + numOfIds);
      st.close();
    }
    catch (Exception e) {
      Log2.logError(GlobalIdGenerator.class, e);
    }
  }
}
