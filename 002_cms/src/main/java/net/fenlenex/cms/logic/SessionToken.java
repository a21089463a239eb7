/*
 * Pairs a numeric id with a session id; equals compares the id alone.
 */
package net.fenlenex.cms.logic;

class SessionToken {
  public long id;
  public String sessionId;
  public boolean equals(Object obj) {
    return obj instanceof SessionToken && ( (SessionToken) obj).id == id;
  }

  public String toString() {
    return "{id=" + id + ", sessionId=" + sessionId +
        "}";
  }
}
