/*
 * Stores and reads private messages in per-site MySQL tables named _<siteId>_inbox and
 * _<siteId>_sentbox, turning rows into Content objects and back. Each public method borrows a
 * connection from the shared pool, runs its SQL, and returns the connection in a finally block.
 * Failures are logged and rethrown as DatabaseException, except in createMessageTable, which logs
 * and returns. saveMessage writes an inbox row and optionally a sentbox copy under one generated
 * ID, and setReadSign and deleteMessage later find rows by that ID. The listing methods build
 * summary objects through readMessageSummary, while getMessage uses readFullMessage, which also
 * reads the message text.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.MessageService;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.for_.content.Content;

/**
 * MySQL implementation of {@link MessageService}.
 */
public class MessageDao implements MessageService {
    /**
     * Pool taken once in the constructor. Every method borrows its own connection and hands it
     * back in finally, so no connection is kept between calls.
     */
    private ConnectionPool dbManager;

    public MessageDao() {
        this.dbManager = ConnectionPool.getInstance();
    }

    /**
     * Reads the _<siteId>_inbox table and keeps only rows whose receiverID equals usid. direction
     * picks the direction and sortBy picks the column. The result is never null; with no matching rows
     * it is an empty array.
     */
    public Content[] listInbox(long usid, long siteId, int direction, int sortBy) throws DatabaseException {
        StringBuffer queryString = null;
        // Collects one Content per row. It becomes a sized array at the end, so an empty result
        // gives a zero-length array rather than null.
        ArrayList result = new ArrayList();
        Connection connection = null;
        try {
            connection = dbManager.getConnection();
            // One Statement serves whichever query branch runs below. Because the if/else and the
            // switch's default cover every input, rs is always assigned before the loop.
            Statement stmt = connection.createStatement();
            ResultSet rs = null;

            // 10 lists unsorted, 11 sorts ascending, anything else descending
            if (direction == 10) {
                queryString = new StringBuffer();
                // siteId and usid are longs, so the text appended into the table name and WHERE
                // clause is only digits and an optional minus sign.
                queryString.append("SELECT authorID, subject, date, ID, receiverID, status, read_sign ")
                        .append("FROM _").append(siteId).append("_inbox ")
                        .append("WHERE receiverID=").append(usid);
                // Example: siteId 3 and usid 42 give "SELECT ... FROM _3_inbox WHERE
                // receiverID=42".
                rs = stmt.executeQuery(queryString.toString());
            } else {
                String order;
                if (direction == 11) {
                    order = "ASC";
                } else {
                    order = "DESC";
                }
                // sort column: 13 status, 14 author name, 15 receiver name, 16 subject, 17 date
                switch (sortBy) {
                    // saveMessage writes date as a long, so this orders by those stored values.
                    case 17:
                        queryString = new StringBuffer();
                        queryString.append("select * from _").append(siteId).append("_inbox ")
                                .append("where receiverID=").append(usid)
                                .append(" order by date ").append(order);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // Joins users on receiverID and orders by that user's firstname. Columns are
                    // qualified with the inbox table name because users also has an ID column. As
                    // an inner join, it leaves out any message whose receiverID has no matching
                    // users row.
                    case 15:
                        queryString = new StringBuffer();
                        queryString.append("select _").append(siteId).append("_inbox.authorID,")
                                .append("_").append(siteId).append("_inbox.receiverID,")
                                .append("_").append(siteId).append("_inbox.status,")
                                .append("_").append(siteId).append("_inbox.subject,")
                                .append("_").append(siteId).append("_inbox.ID,")
                                .append("_").append(siteId).append("_inbox.date,")
                                .append("_").append(siteId).append("_inbox.read_sign ")
                                .append(" from _").append(siteId).append("_inbox,users")
                                .append(" where _").append(siteId).append("_inbox.receiverID=users.ID and ")
                                .append("_").append(siteId).append("_inbox.receiverID=").append(usid)
                                .append(" order by binary(users.firstname) ")
                                .append(order);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // lower() folds case before binary() compares bytes, so "Apple" and "apple"
                    // sort together and the order does not depend on the column's collation.
                    case 16:
                        queryString = new StringBuffer();
                        queryString.append("SELECT authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("FROM _").append(siteId).append("_inbox ")
                                .append("WHERE receiverID = ").append(usid)
                                .append(" order by binary(lower(subject)) ")
                                .append(order);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // Same shape as case 15, but joins users on authorID, so the order follows the
                    // author's firstname. binary() makes the name comparison case-sensitive.
                    // Messages whose author has no users row are dropped by the inner join.
                    case 14:
                        queryString = new StringBuffer();
                        queryString.append("SELECT _").append(siteId).append("_inbox.authorID,")
                                .append("_").append(siteId).append("_inbox.receiverID,")
                                .append("_").append(siteId).append("_inbox.status,")
                                .append("_").append(siteId).append("_inbox.subject,")
                                .append("_").append(siteId).append("_inbox.ID,")
                                .append("_").append(siteId).append("_inbox.date,")
                                .append("_").append(siteId).append("_inbox.read_sign ")
                                .append(" from _").append(siteId).append("_inbox, users where ")
                                .append("_").append(siteId).append("_inbox.authorID=users.ID and ")
                                .append("_").append(siteId).append("_inbox.receiverID=").append(usid)
                                .append(" order by binary(users.firstname) ")
                                .append(order);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // status holds the Content kind, because saveMessage writes getKind into it.
                    // Sorting here groups messages by kind.
                    case 13:
                        queryString = new StringBuffer();
                        queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("from _").append(siteId).append("_inbox where receiverID=").append(usid)
                                .append(" order by status ").append(order);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    default:
                        queryString = new StringBuffer();
                        // Any sortBy outside 13 to 17 falls through to an unordered list, even
                        // when direction asked for ASC or DESC.
                        queryString.append("select * from _").append(siteId).append("_inbox ")
                                .append("where receiverID=").append(usid);
                        rs = stmt.executeQuery(queryString.toString());
                }
            }
            // Each row becomes a summary Content. The message body is not read here.
            while (rs.next()) {
                Content m = readMessageSummary(rs);
                result.add(m);
            }
            // toArray fills the exact-size array in place. Three rows give length 3, and no rows
            // give length 0.
            Content[] resMess = new Content[result.size()];
            result.toArray(resMess);

            rs.close();
            stmt.close();
            return resMess;
        } catch (Exception ex) {
            // Every failure, including a bad table name for siteId, is logged and rethrown as
            // DatabaseException. The connection goes back to the pool in finally on both paths.
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            dbManager.releaseConnection(connection);
        }
    }

    /**
     * "in" reads _<siteId>_inbox and "out" reads _<siteId>_sentbox. Any other kind returns
     * null without opening a connection. A null kind throws NullPointerException here, outside the
     * try, so it is not wrapped.
     */
    public Content getMessage(long siteId, long messageId, String messageBoxKind) throws DatabaseException {
        String query = null;
        if (messageBoxKind.equals("in")) {
            query = "SELECT * FROM _" + siteId + "_inbox WHERE ID = ?";
        } else if (messageBoxKind.equals("out")) {
            query = "SELECT * FROM _" + siteId + "_sentbox WHERE ID = ?";
        } else {
            return null;
        }
        Content m = null;
        Connection con = null;
        try {
            con = dbManager.getConnection();
            // messageId is bound as a parameter. siteId is concatenated because it forms part of
            // the table name, and a placeholder cannot stand for a table name.
            PreparedStatement stmt = con.prepareStatement(query);
            stmt.setLong(1, messageId);
            ResultSet rs = stmt.executeQuery();
            // Only the first row is read. With no row, m stays null, so a caller gets null both
            // for an unknown box kind and for a missing ID.
            if (rs.next()) {
                // SELECT * includes the message column that readFullMessage needs.
                m = readFullMessage(rs);
            }
            rs.close();
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("An exception threws in findMessageForUserMySQL():" + e.toString(), e);
        } finally {
            dbManager.releaseConnection(con);
        }

        return m;
    }

    /**
     * Reads the _<siteId>_sentbox table and keeps only rows whose authorID equals inquirerId. The
     * direction and sortBy codes mean the same as in listInbox.
     */
    public Content[] listSent(long inquirerId, long siteId, int direction, int sortBy) throws DatabaseException {
        StringBuffer queryString = null;
        ArrayList result = new ArrayList();
        Connection connection = null;
        try {
            connection = dbManager.getConnection();
            Statement stmt = connection.createStatement();
            ResultSet rs = null;

            // 10 lists unsorted, 11 sorts ascending, anything else descending
            if (direction == 10) {
                queryString = new StringBuffer();
                // Example: siteId 3 and inquirerId 7 give "... from _3_sentbox where authorID=7".
                queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                        .append("from _").append(siteId).append("_sentbox where authorID=").append(inquirerId);
                rs = stmt.executeQuery(queryString.toString());
            } else {
                String sortway;
                if (direction == 11) {
                    sortway = "ASC";
                } else {
                    sortway = "DESC";
                }
                // sort column: 13 status, 14 author name, 15 receiver name, 16 subject, 17 date
                switch (sortBy) {
                    case 17:
                        queryString = new StringBuffer();
                        queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("from _").append(siteId).append("_sentbox where authorID=").append(inquirerId)
                                .append(" order by date ").append(sortway);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // Joins users on authorID and orders by the author's firstname. The inner join
                    // drops rows whose authorID has no users row.
                    case 14:
                        queryString = new StringBuffer();
                        queryString.append("select _").append(siteId).append("_sentbox.authorID,")
                                .append("_").append(siteId).append("_sentbox.receiverID,")
                                .append("_").append(siteId).append("_sentbox.status,")
                                .append("_").append(siteId).append("_sentbox.subject,")
                                .append("_").append(siteId).append("_sentbox.ID,")
                                .append("_").append(siteId).append("_sentbox.date,")
                                .append("_").append(siteId).append("_sentbox.read_sign ")
                                .append(" from _").append(siteId).append("_sentbox,users")
                                .append(" where _").append(siteId).append("_sentbox.authorID=users.ID and ")
                                .append("_").append(siteId).append("_sentbox.authorID=").append(inquirerId)
                                .append(" order by binary(users.firstname) ")
                                .append(sortway);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    case 16:
                        queryString = new StringBuffer();
                        // Case is folded before the byte-wise binary() comparison, so the subject
                        // order ignores letter case.
                        queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("from _").append(siteId).append("_sentbox where authorID=").append(inquirerId)
                                .append(" order by binary(lower(subject)) ").append(sortway);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // Joins users on receiverID, so the order follows the receiver's firstname.
                    // Sent messages to a receiver with no users row are left out by the inner
                    // join.
                    case 15:
                        queryString = new StringBuffer();
                        queryString.append("select _").append(siteId).append("_sentbox.authorID,")
                                .append("_").append(siteId).append("_sentbox.receiverID,")
                                .append("_").append(siteId).append("_sentbox.status,")
                                .append("_").append(siteId).append("_sentbox.subject,")
                                .append("_").append(siteId).append("_sentbox.ID,")
                                .append("_").append(siteId).append("_sentbox.date,")
                                .append("_").append(siteId).append("_sentbox.read_sign ")
                                .append(" from _").append(siteId).append("_sentbox,users where ")
                                .append("_").append(siteId).append("_sentbox.receiverID=users.ID and ")
                                .append("_").append(siteId).append("_sentbox.authorID=").append(inquirerId)
                                .append(" order by binary(users.firstname) ")
                                .append(sortway);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    case 13:
                        queryString = new StringBuffer();
                        queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("from _").append(siteId).append("_sentbox where authorID=").append(inquirerId)
                                .append(" order by status ").append(sortway);
                        rs = stmt.executeQuery(queryString.toString());
                        break;
                    // Unlike the default in listInbox, this names the summary columns explicitly.
                    // Either form suits readMessageSummary.
                    default:
                        queryString = new StringBuffer();
                        queryString.append("select authorID, subject, date, ID, receiverID, status, read_sign ")
                                .append("from _").append(siteId).append("_sentbox where authorID=").append(inquirerId);
                        rs = stmt.executeQuery(queryString.toString());
                }
            }
            // Same mapping as in listInbox. The author, receiver, subject, date, status and read
            // flag are copied, but the body is not.
            while (rs.next()) {
                Content m = readMessageSummary(rs);
                result.add(m);
            }
            Content[] resMess = new Content[result.size()];
            result.toArray(resMess);

            rs.close();
            stmt.close();
            return resMess;
        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            dbManager.releaseConnection(connection);
        }
    }

    /**
     * Both rows go into tables prefixed with siteId. The Content fields map to columns the same
     * way readFullMessage and readMessageSummary map them back: getTimestamp to receiverID,
     * getAuthorName to subject, getKind to status.
     */
    public Content saveMessage(long msgId, Content messageFrom, long siteId, boolean inboxOnly)
            throws DatabaseException {
        Connection con = null;
        try {
            con = dbManager.getConnection();
            Statement stmt = null;
            PreparedStatement ptstmt = null;
            // One ID is drawn before either insert, so the inbox row and the sentbox copy share
            // it. setReadSign relies on that by updating both tables WHERE ID matches.
            long id = GlobalIdGenerator.nextId(con);
            // The message columns reuse Content fields as the method comment describes. Reading
            // them into locals first keeps the two inserts' values identical.
            long date = messageFrom.getCreatedAt();
            long authorID = messageFrom.getAuthorId();
            long receiverID = messageFrom.getTimestamp();
            String subject = messageFrom.getAuthorName();
            int status = messageFrom.getKind();
            // New messages start unread. hasUnreadMessages searches for 0, and the readers map 0
            // to isPublished false.
            int read_sign = 0;
            String message = messageFrom.getValue();
            stmt = con.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // Numbers are concatenated, while subject and message go through the two ?
            // placeholders, bound as 1 and 2 below. Reordering columns must keep those indexes in
            // step. Example: id 500, authorID 7 and receiverID 9 give "values
            // (500,<date>,7,9,?,<status>,?,0)".
            String dbCommand = "insert into _" + siteId + "_inbox (ID,date,authorID,receiverID,subject,status,message,read_sign)" +
                    "values (" + id + "," + date + "," + authorID + "," + receiverID +
                    ",?," + status + ",?," + read_sign + ")";
            ptstmt = con.prepareStatement(dbCommand);
            ptstmt.setString(1, subject);
            ptstmt.setString(2, message);
            ptstmt.executeUpdate();
            ptstmt.close();
            // The sentbox copy is written only when inboxOnly is false. The two inserts are separate
            // statements, and nothing here removes the inbox row if the second insert fails.
            if (!inboxOnly) {
                // Same column list and values as the inbox insert, so the two rows match field for
                // field, including the shared ID.
                ptstmt = con.prepareStatement("insert into _" + siteId + "_sentbox (ID,date,authorID,receiverID,subject,status,message,read_sign)" +
                        "values (" + id + "," + date + "," + authorID + "," + receiverID +
                        ",?," + status + ",?," + read_sign + ")");
                ptstmt.setString(1, subject);
                ptstmt.setString(2, message);
                ptstmt.executeUpdate();
                ptstmt.close();
            }
            stmt.close();
            // The generated ID is written onto the caller's object, and that same object is
            // returned, so the argument and the return value are one instance.
            messageFrom.setId(id);
            return messageFrom;
        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            throw new DatabaseException(ex.toString(), ex);
        } finally {
            dbManager.releaseConnection(con);
        }
    }

    /**
     * Writes m's published flag as read_sign, 1 for true and 0 for false, into both boxes for the
     * row with m's ID. A table with no such row, such as the sentbox after an inboxOnly save, is
     * updated by zero rows without error. It returns true on success, and any failure throws, so
     * it never returns false.
     */
    public boolean setReadSign(Content m, long siteId) throws DatabaseException {
        Connection c = null;
        try {
            c = dbManager.getConnection();
            Statement s = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            int value = 0;
            if (m.isPublished()) {
                value = 1;
            }
            // Both values are numbers from Content and a boolean, so the concatenated SQL contains
            // only digits and the fixed text.
            s.executeUpdate("UPDATE _" + siteId + "_inbox SET read_sign=" + value + " WHERE ID=" + m.getId());
            s.executeUpdate("UPDATE _" + siteId + "_sentbox SET read_sign=" + value + " WHERE ID=" + m.getId());
            s.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException(e.toString(), e);
        } finally {
            dbManager.releaseConnection(c);
        }
        return true;
    }

    /**
     * Reports whether usid has at least one inbox row with read_sign 0. The first matching row is
     * enough, so it returns true without counting. Any read_sign other than 0 counts as read here.
     */
    public boolean hasUnreadMessages(long usid, long siteId) throws DatabaseException {
        Connection connection = null;
        try {
            connection = dbManager.getConnection();
            PreparedStatement ptstmt = connection.prepareStatement("SELECT ID FROM _" + siteId +
                    "_inbox WHERE receiverID = ? AND read_sign = ?");
            ptstmt.setLong(1, usid);
            ptstmt.setInt(2, 0);
            ResultSet rs = ptstmt.executeQuery();
            // Both branches close the statement and result set before leaving. Only the true case
            // returns early, and the finally block still releases the connection.
            if (rs.next()) {
                ptstmt.close();
                rs.close();
                return true;
            } else {
                ptstmt.close();
                rs.close();
            }
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("An exception threw from hasUnreadMessagesForUserMySQL(): " + e.toString(), e);
        } finally {
            dbManager.releaseConnection(connection);
        }
        return false;
    }

    /**
     * inbox true deletes from the inbox table and false deletes from the sentbox table. It returns
     * true even if no row had this ID.
     */
    public boolean deleteMessage(long messageId, long siteId, boolean inbox) throws DatabaseException {
        Connection c = null;
        try {
            c = dbManager.getConnection();
            Statement stmt = c.createStatement();
            if (inbox) {
                stmt.executeUpdate("delete from _" + siteId + "_inbox where ID=" + messageId);
            } else {
                stmt.executeUpdate("delete from _" + siteId + "_sentbox where ID=" + messageId);
            }
            stmt.close();
        } catch (Exception e) {
            Log2.logError(getClass(), e);
            throw new DatabaseException("An exception threw in deleteMessageMySQL(): " + e.toString(), e);
        } finally {
            dbManager.releaseConnection(c);
        }
        return true;
    }

    /**
     * Needs the message column, so it suits only queries that select it, such as the SELECT * in
     * getMessage.
     */
    private Content readFullMessage(ResultSet rs) throws DatabaseException {
        try {
            // authorID, message and subject go to the constructor in that order. The other fields
            // follow the same column mapping as readMessageSummary, so getMessage and the lists
            // agree on every field but the body.
            Content m = new Content(rs.getLong("authorID"), rs.getString("message"), rs.getString("subject"));
            m.setCreatedAt(rs.getLong("date"));
            m.setId(rs.getLong("ID"));
            m.setTimestamp(rs.getLong("receiverID"));
            m.setKind(rs.getInt("status"));
            // Only 1 means read. Any other stored value, including 0, gives false.
            m.setPublished(rs.getInt("read_sign") == 1);
            return m;
        } catch (Exception ex) {
            throw new DatabaseException(ex.toString(), ex);
        }
    }

    /**
     * Reads the summary columns by name, so it works both for the explicit column lists and for
     * SELECT *. It never asks for message, so queries may leave that column out. subject goes to
     * authorName and receiverID to timestamp, the reverse of saveMessage's mapping.
     */
    private Content readMessageSummary(ResultSet rs) throws DatabaseException {
        Content m = new Content();
        try {
            m.setAuthorId2(rs.getLong("authorID"));
            m.setAuthorName(rs.getString("subject"));
            m.setCreatedAt(rs.getLong("date"));
            m.setId(rs.getLong("ID"));
            m.setTimestamp(rs.getLong("receiverID"));
            m.setKind(rs.getInt("status"));
            m.setPublished(rs.getInt("read_sign") == 1);
        } catch (SQLException ex) {
            throw new DatabaseException(ex.toString(), ex);
        }
        return m;
    }

    /**
     * Copies the inbox and sentbox tables named from oldTableName into new tables named from
     * newTableName, with IDs shifted by idDelta. It returns the largest ID found in either new
     * table. Unlike the other methods it does not throw: a failure is logged and the maximum
     * reached so far is returned, for example 0 if the first statement fails.
     */
    public long createMessageTable(String oldTableName, String newTableName, long idDelta) {
        long max = 0;
        Connection connection = null;
        try {
            connection = dbManager.getConnection();
            Statement stmt = connection.createStatement();

            // The new table's name and the suffix added to oldTableName both come from InboxTable,
            // so the source is oldTableName followed by that suffix.
            InboxTable inbox = new InboxTable(newTableName);
            StringBuffer cmd = new StringBuffer();
            // CREATE TABLE ... SELECT builds the table from the query's result. ID always gets
            // idDelta added. IF(x, x + idDelta, 0) shifts only nonzero authorID and receiverID, so
            // 0 stays 0. Example with idDelta 1000: ID 5 becomes 1005, authorID 7 becomes 1007,
            // and authorID 0 stays 0.
            cmd.append("CREATE TABLE IF NOT EXISTS ").append(inbox.getTableName())
                    .append(" SELECT ")
                    .append("ID").append(" + ").append(idDelta).append(" AS ID")
                    .append(", ").append("date")
                    .append(", ").append("IF (").append("authorID").append(", ")
                    .append("authorID").append(" + ").append(idDelta).append(", 0) AS authorID, ")
                    .append("IF (").append("receiverID").append(", ")
                    .append("receiverID").append(" + ").append(idDelta).append(", 0) AS receiverID, ")
                    .append("subject").append(", ")
                    .append("status").append(", ").append("message").append(", ")
                    .append("read_sign").append(" ")
                    .append("FROM ").append(oldTableName).append(inbox.suffix());
            stmt.executeUpdate(cmd.toString());
            // Clearing the buffer lets the same StringBuffer build the next statement.
            cmd.delete(0, cmd.length());
            cmd.append("SELECT MAX(").append("ID").append(") ")
                    .append("FROM ").append(inbox.getTableName());
            // MAX always returns exactly one row, so next() is not checked. On an empty table MAX
            // is NULL, getLong returns 0, and max stays as it was.
            ResultSet rs = stmt.executeQuery(cmd.toString());
            rs.next();
            max = Math.max(max, rs.getLong(1));

            // Same copy as for the inbox, using SentboxTable's name and suffix and the same
            // idDelta shift rules.
            SentboxTable sent = new SentboxTable(newTableName);
            cmd.delete(0, cmd.length());
            cmd.append("CREATE TABLE IF NOT EXISTS ").append(sent.getTableName())
                    .append(" SELECT ")
                    .append("ID").append(" + ").append(idDelta).append(" AS ID")
                    .append(", ").append("date")
                    .append(", ").append("IF (").append("authorID").append(", ")
                    .append("authorID").append(" + ").append(idDelta).append(", 0) AS authorID, ")
                    .append("IF (").append("receiverID").append(", ")
                    .append("receiverID").append(" + ").append(idDelta).append(", 0) AS receiverID, ")
                    .append("subject").append(", ")
                    .append("status").append(", ").append("message").append(", ")
                    .append("read_sign").append(" ")
                    .append("FROM ").append(oldTableName).append(sent.suffix());
            stmt.executeUpdate(cmd.toString());
            cmd.delete(0, cmd.length());
            cmd.append("SELECT MAX(").append("ID").append(") ")
                    .append("FROM ").append(sent.getTableName());
            rs = stmt.executeQuery(cmd.toString());
            rs.next();
            // Keeps the larger of the inbox and sentbox maxima. Example: maxima 1005 and 1012 give
            // 1012.
            max = Math.max(max, rs.getLong(1));

            stmt.close();
        } catch (Exception ex) {
            Log2.logError(this.getClass(), ex);
            // The error is logged but not rethrown. max holds 0 if the inbox step failed, or the
            // inbox maximum if the sentbox step failed.
            return max;
        } finally {
            dbManager.releaseConnection(connection);
        }

        return max;
    }
}
