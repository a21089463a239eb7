/*
 * Stores the forum module's categories, forums, topics, messages, users and user IP addresses in
 * MySQL tables named per site, as _<siteId>_forum2_<suffix>, with every row tagged by moduleId.
 * Public methods pick the table by an integer type code (0 category, 1 forum, 2 topic, 3 message,
 * 4 user) and build SQL text by concatenation, escaping strings through escapeText. Every method
 * takes its own pooled connection from ConnectionPool and releases it in a finally block, and
 * errors are logged rather than thrown. Inserts get their ids from a per-module counter row in the
 * _id table, read by getGlobalId and advanced by incGlobalId, with the id last read kept in the
 * shared objectId field. Adding, removing and moving child rows keep the parent's stored count
 * column up to date through changeCountObject.
 */
package net.fenlenex.cms.modules.forum2.kernel.base;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.objects.Category;
import net.fenlenex.cms.modules.forum2.kernel.objects.Forum;
import net.fenlenex.cms.modules.forum2.kernel.objects.ForumObject;
import net.fenlenex.cms.modules.forum2.kernel.objects.Message;
import net.fenlenex.cms.modules.forum2.kernel.objects.Topic;
import net.fenlenex.cms.modules.forum2.kernel.objects.User;

// object type codes: 0 category, 1 forum, 2 topic, 3 message, 4 user
public class ForumDataBaseMySQL implements ForumDataBase
{
    /**
     * Id most recently read by getGlobalId. It is the value addForumObject returns and the user id
     * valuesQueryOfUser passes on to addNewIpOfUser, so it only holds the right id while
     * getGlobalId has just run for the same insert.
     */
    private long objectId = 0;
    /**
     * Table-name suffixes for this module. clearModule and destroyForumModule walk all seven in
     * this order, so a new table only gets cleared and dropped if its suffix is added here. The
     * first five follow the order of the type codes, but no method looks them up by code.
     */
    private String[] tablesNames = {
        "category", "forum", "topic", "message", "user", "ip", "id"};

    /**
     * Prepares the site's tables. It first tries the column upgrades, then probes the _id table.
     * If MySQL reports that the table does not exist, it drops whatever forum2 tables remain and
     * creates the full set. Any other SQL error is logged and nothing is created.
     */
    public void initForumModule(long siteId)
    {
        // A site id of zero or below would produce table names like _0_forum2_id, so the method
        // does nothing for such ids.
        if (siteId <= 0)
            return;
        // Runs before the probe, so on a site whose tables already exist, missing columns are
        // added first. On a new site every ALTER fails silently and the create branch below builds
        // the tables with those columns already in place.
        updateTables(siteId);
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // Used only as an existence test. The result is never read, and success means the
            // schema is assumed to be present.
            stat.executeQuery("select * from _" + siteId + "_forum2_id");
            stat.close();
        }
        catch (SQLException ex)
        {
            // 42S02 is the standard SQLSTATE for a base table or view that was not found. Only
            // that state leads to table creation, while errors such as a lost connection stop here
            // after logging.
            if (!"42S02".equals(ex.getSQLState()))
            {
                Log2.logError(this.getClass(), ex);
                return;
            }
            // Clears any partial set of tables, for example a site that has topic tables but lost
            // its _id table. Drop failures for tables that do not exist are logged per table and
            // do not stop the loop.
            destroyForumModule(siteId);
            Connection con2 = null;
            try
            {
                con2 = ConnectionPool.getInstance().getConnection();
                Statement stat = con2.createStatement();
                // A second connection is taken because the first one is still held. It is released
                // in the finally block of the outer try once this catch returns. The _id table
                // holds one counter row per module, and getGlobalId inserts that row with every
                // counter at 1 on the module's first insert.
                String cmd = "create table _" + siteId + "_forum2_id" +
                    " (moduleId bigint," +
                    "categoryId bigint default 0,forumId bigint default 0, " +
                    " topicId bigint default 0, messageId bigint default 0," +
                    "userId bigint default 0)";
                stat.executeUpdate(cmd);
                cmd = "create table _" + siteId + "_forum2_category" +
                    " (moduleId bigint," +
                    "categoryId bigint, name varchar(255),forum_count bigint)";
                stat.executeUpdate(cmd);
                cmd = "create table _" + siteId + "_forum2_forum" +
                    " (moduleId bigint," +
                    "categoryId bigint,forumId bigint,moderatorId text ," +
                    "name varchar(255)," +
                    "topic_count bigint, summary text, last_date_update bigint default 0," +
                    " index (forumId))";
                stat.executeUpdate(cmd);
                cmd = "create table _" + siteId + "_forum2_topic" +
                    " (moduleId bigint," +
                    "forumId bigint,topicId bigint, name tinytext," +
                    "message_count bigint,last_message_date bigint," +
                    " index (topicId,forumId)," +
                    "fulltext index (name))";
                stat.executeUpdate(cmd);
                cmd = "create table _" + siteId + "_forum2_message" +
                    " (moduleId bigint," +
                    "topicId bigint,messageId bigint,author_id bigint," +
                    "publish_date bigint, header varchar(255)," +
                    " content text, message_re bigint, deep int, position float, " +
                    "index (moduleId, topicId,messageId, author_id, position)," +
                    "fulltext index (content))";
                stat.executeUpdate(cmd);
                cmd = "create table _" + siteId + "_forum2_user" +
                    " (moduleId bigint," +
                    "userId bigint,registration_date bigint, " +
                    "login varchar(100),password varchar(100), " +
                    "screen_name varchar(100), security_question" +
                    " varchar(100),answer varchar(100),job_title" +
                    " varchar(100), first_name varchar(100)," +
                    "last_name varchar(100),company varchar(100)," +
                    "email varchar(100), country varchar(100), " +
                    "role int, last_visit_date bigint default 0," +
                    "new_visit_date bigint default 0," +
                    "locale varchar(10), " +
                    "is_blocked tinyint(1) default 0," +
                    "blocked_time  bigint(20) default 0," +
                    "index (userId) )";
                stat.executeUpdate(cmd);
                // Created without a key, so addNewIpOfUser prevents duplicate user and IP pairs by
                // scanning first. lockIp updates rows by IP alone.
                cmd = "CREATE TABLE _" + siteId + "_forum2_ip (moduleId bigint," +
                    "ip varchar(100) " +
                    " NOT NULL default '',userId  bigint(20) NOT NULL default 0," +
                    " is_blocked tinyint(1) default 0 )";
                stat.executeUpdate(cmd);
                stat.close();
            }
            catch (Exception ex2)
            {
                Log2.logError(this.getClass(), ex2);
            }
            finally
            {
                ConnectionPool.getInstance().releaseConnection(con2);
            }
            // Returns right after creation so the outer finally releases the first connection. The
            // creation path itself ends here.
            return;
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Adds columns introduced after the tables were first created. Each ALTER sits in its own try,
     * so a column that already exists, or a missing table, only skips that one step. The success
     * messages are therefore logged only on a real change.
     */
    private void updateTables(long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // Running each ALTER separately matters: if they were grouped, a failure on the topic
            // column would keep the ip and message columns from being added.
            try
            {
                String cmd = "alter table _" + siteId + "_forum2_topic add " +
                    "column last_message_date bigint default 0";
                stat.executeUpdate(cmd);
                Log2.logRoot("topic table is updated");
            }
            catch (Exception ex)
            {
            }
            try
            {
                String cmd = "alter table _" + siteId + "_forum2_ip add " +
                    "column moduleId bigint default 0";
                stat.executeUpdate(cmd);
                Log2.logRoot("ip table is updated");
            }
            catch (Exception ex)
            {
            }
            try
            {
                String cmd = "alter table _" + siteId + "_forum2_message add " +
                    "column deep int default 0, add column position float default 0";
                stat.executeUpdate(cmd);
                Log2.logRoot("message table is updated");
            }
            catch (Exception ex)
            {
            }
        }
        catch (Exception ex2)
        {
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes one module's rows from every forum2 table of the site, and also from the
     * watches_query table, which uses the column name module_id. The first failing statement stops
     * the rest, and the error is logged.
     */
    public void clearModule(long siteId, long moduleId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // Covers the ip and id tables too, so the module's id counters are removed as well.
            // The next insert therefore starts again at id 1 through getGlobalId.
            for (int i = 0; i < tablesNames.length; ++i)
            {
                String cmd = "delete from " + " _" + siteId + "_forum2_" +
                    tablesNames[i] + " where moduleId=" + moduleId;
                stat.executeUpdate(cmd);
            }
            // This table is not in tablesNames and is not created by initForumModule, so its
            // absence raises an error. That error is logged, but it comes only after every forum2
            // table has already been cleared.
            String cmd = "delete from  _" + siteId + "_forum2_watches_query where " +
                "module_id=" + moduleId;
            stat.executeUpdate(cmd);
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Drops all seven forum2 tables of a site and removes data for every module on it. It is
     * called by initForumModule before it recreates the tables.
     */
    public void destroyForumModule(long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            for (int i = 0; i < tablesNames.length; ++i)
            {
                // Each drop is wrapped separately so that one missing table does not keep the rest
                // from being dropped.
                try
                {
                    String cmd = "drop table _" + siteId + "_forum2_" +
                        tablesNames[i];
                    stat.executeUpdate(cmd);
                }
                catch (Exception ex2)
                {
                    Log2.logError(this.getClass(), ex2);
                }
            }
            stat.close();
        }
        catch (Exception ex1)
        {
            Log2.logError(this.getClass(), ex1);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }

    }

    /**
     * Loads one object by type code and id, and returns null if no row matches, if the code is
     * unknown, or if an error occurs. For forums, topics and messages, parentId must also match
     * the parent column (categoryId, forumId, topicId). Categories and users ignore parentId.
     */
    public Object getForumObject(long moduleId, int typeObject, long parentId, long childId,
        long siteId)
    {
        Connection con = null;
        Object result = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // fillTopic, fillMessage and fillUser take siteId before moduleId, while fillCategory
            // and fillForum take moduleId first. Each call here passes its arguments in that
            // method's own order.
            switch (typeObject)
            {
            case 0:
                ResultSet category = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_category where " +
                    "moduleId=" + moduleId + " and " +
                    "categoryId=" + childId);
                // Only the first matching row is used. If ids were duplicated within a module, the
                // remaining rows would be ignored.
                if (category.next())
                    result = fillCategory(category, moduleId, siteId);
                break;
            case 1:
                ResultSet forum = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_forum where " +
                    "moduleId=" + moduleId + " and " +
                    "forumId=" + childId + " and categoryId=" + parentId);
                if (forum.next())
                    result = fillForum(forum, moduleId, siteId);
                break;
            case 2:
                ResultSet topic = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_topic where " +
                    "moduleId=" + moduleId + " and " +
                    "topicId=" + childId + " and forumId=" + parentId);
                if (topic.next())
                    result = fillTopic(topic, siteId, moduleId);
                break;
            case 3:
                ResultSet message = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_message where " + "moduleId=" + moduleId + " and " +
                    "messageId=" + childId + " and topicId=" + parentId);
                if (message.next())
                    result = fillMessage(message, siteId, moduleId);
                break;
            case 4:
                ResultSet user = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_user where " +
                    "moduleId=" + moduleId + " and " + "userId=" + childId);
                if (user.next())
                    result = fillUser(user, siteId, moduleId);
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return result;
    }

    /**
     * Returns one page of children under parentId as a typed array. For example, Forum[] is
     * returned for code 1, which lets callers cast the result. The page runs from beginInterval up
     * to, but not including, endInterval. An unknown type code or any error gives an empty
     * Object[], or whatever rows were read before the error as a typed array if the failure came
     * after the loop.
     */
    public Object[] getForumObjectsInterval(long moduleId, int typeObject, long parentId,
        long beginInterval, long endInterval, long siteId, boolean sortByPosition)
    {
        ArrayList arr = new ArrayList(0);
        Object[] resArr = new Object[0];
        boolean isCorrect = true;
        // Negative bounds, or a begin above the end, give an empty array of the requested element
        // type without querying. Equal bounds pass this check and query with a row count of zero,
        // which also returns nothing.
        if (beginInterval < 0 || endInterval < 0 || beginInterval > endInterval)
            isCorrect = false;
        if (!isCorrect)
        {
            switch (typeObject)
            {
            case 0:
                resArr = arr.toArray(new Category[0]);
                break;
            case 1:
                resArr = arr.toArray(new Forum[0]);
                break;
            case 2:
                resArr = arr.toArray(new Topic[0]);
                break;
            case 3:
                resArr = arr.toArray(new Message[0]);
                break;
            case 4:
                resArr = arr.toArray(new User[0]);
                break;
            }
            return resArr;
        }
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            switch (typeObject)
            {
            case 0:
                // MySQL LIMIT takes an offset and a row count, so the count is the width of the
                // interval. For example, begin 20 and end 30 give "limit 20,10", which returns the
                // 21st to 30th rows. Categories and users have no ORDER BY, so their page order is
                // whatever the server returns.
                ResultSet categories = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_category where " + "moduleId=" + moduleId +
                    " limit " + beginInterval + "," + (endInterval - beginInterval));
                while (categories.next())
                    arr.add(fillCategory(categories, moduleId, siteId));
                resArr = arr.toArray(new Category[0]);
                break;
            case 1:
                ResultSet forums = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_forum where " + "moduleId=" + moduleId + "  and " +
                    "categoryId=" + parentId + " limit " + beginInterval + "," +
                    (endInterval - beginInterval));
                while (forums.next())
                    arr.add(fillForum(forums, moduleId, siteId));
                resArr = arr.toArray(new Forum[0]);
                break;
            case 2:
                // Topics are ordered newest activity first. changeCountObject sets
                // last_message_date each time a message is added, so a topic that receives a reply
                // moves to page one.
                ResultSet topics = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_topic  where " + "moduleId=" + moduleId + " and " +
                    "forumId=" + parentId + " order " + "by last_message_date desc limit " +
                    beginInterval + "," + (endInterval - beginInterval));
                while (topics.next())
                    arr.add(fillTopic(topics, siteId, moduleId));
                resArr = arr.toArray(new Topic[0]);
                break;
            case 3:
                // sortByPosition chooses between the stored position value, used for threaded
                // display, and messageId, which follows insertion order because ids come from an
                // increasing counter.
                String str_pos = "position";
                if (!sortByPosition)
                    str_pos = "messageId";
                ResultSet messages = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_message where " + "moduleId=" + moduleId + " and " +
                    "topicId=" + parentId + " order by " + str_pos +
                    " limit " + beginInterval + "," + (endInterval - beginInterval));
                while (messages.next())
                    arr.add(fillMessage(messages, siteId, moduleId));
                resArr = arr.toArray(new Message[0]);
                break;
            case 4:
                ResultSet users = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_user where " + "moduleId=" + moduleId + " limit " +
                    beginInterval + "," + (endInterval - beginInterval));
                while (users.next())
                    arr.add(fillUser(users, siteId, moduleId));
                resArr = arr.toArray(new User[0]);
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return resArr;
    }

    /**
     * Gives callers a pooled connection, or null if the pool throws. It must be returned through
     * freeConnection, since nothing here tracks it.
     */
    public Connection getConnection()
    {
        try
        {
            return ConnectionPool.getInstance().getConnection();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Returns a connection taken from getConnection to the pool.
     */
    public void freeConnection(Connection con)
    {
        ConnectionPool.getInstance().releaseConnection(con);
    }

    /**
     * Dispatches a delete by type code to the cascading remove helpers. Each helper opens its own
     * connection, and failures inside them are logged there, so this method does not learn whether
     * the delete succeeded.
     */
    public void removeForumObject(long moduleId, int typeObject, long parentId, long childId,
        long siteId)
    {
        Connection con = null;

        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            switch (typeObject)
            {
            case 0:
                removeCategory(siteId, moduleId, childId);
                break;
            case 1:
                removeForum(siteId, moduleId, parentId, childId);
                break;
            case 2:
                removeTopic(siteId, moduleId, parentId, childId);
                break;
            case 3:
                removeMessage(siteId, moduleId, parentId, childId);
                break;
            case 4:
                removeUser(siteId, moduleId, childId);
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Builds a Category from the current row. Exceptions are logged and the object is returned
     * with whatever fields were set before the failure.
     */
    private Object fillCategory(ResultSet categories, long moduleId, long siteId)
    {
        // The data base instance is handed to the object, so the object can call back into this
        // class later.
        Category category = new Category(moduleId, siteId, this);
        try
        {
            category.setForumCount(categories.getLong("forum_count"));
            category.setId(categories.getLong("categoryId"));
            category.setName(categories.getString("name"));
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        return category;
    }

    /**
     * Builds a Forum from the current row and adds a message total taken from its topics. It
     * returns null only if the Forum constructor itself throws.
     */
    private Object fillForum(ResultSet forums, long moduleId, long siteId)
    {
        Forum forum = null;
        try
        {
            forum = new Forum(moduleId, siteId, this);
            forum.setTopicCount(forums.getLong("topic_count"));
            forum.setId(forums.getLong("forumId"));
            forum.setCategoryId(forums.getLong("categoryId"));
            forum.setName(forums.getString("name"));
            forum.setSummary(forums.getString("summary"));
            forum.setModeratorId(forums.getString("moderatorId"));
            forum.setLastDateUpdate(forums.getLong("last_date_update"));
            // A fresh connection is taken even though the caller is still holding one and
            // iterating its ResultSet. Listing N forums therefore makes N extra pooled round
            // trips.
            Connection con = ConnectionPool.getInstance().getConnection();
            try
            {
                Statement stat = con.createStatement();
                String cmd = "SELECT sum(message_count) FROM " + "_" + siteId + "_forum2_topic " +
                    "where moduleId=" + moduleId + " and forumId=" + forum.getId();
                ResultSet rows = stat.executeQuery(cmd);
                // SUM over a forum with no topics yields SQL NULL, and getLong returns 0 for NULL.
                // A new forum therefore shows 0 messages, not an error.
                if (rows.next())
                    forum.setMessagesCount(rows.getLong(1));
                stat.close();
            }
            catch (Exception ex)
            {
                Log2.logError(this.getClass(), ex);
            }
            finally
            {
                ConnectionPool.getInstance().releaseConnection(con);
            }
        }
        catch (Exception ex1)
        {
            Log2.logError(this.getClass(), ex1);
        }
        return forum;
    }

    /**
     * Builds a Topic from the current row. last_message_date may be NULL in tables created by
     * initForumModule, since the topic insert does not set it, and getLong then yields 0.
     */
    private Object fillTopic(ResultSet topics, long siteId, long moduleId)
    {
        Topic topic = null;
        try
        {
            topic = new Topic(moduleId, siteId, this);
            topic.setMessageCount(topics.getLong("message_count"));
            topic.setId(topics.getLong("topicId"));
            topic.setForumId(topics.getLong("forumId"));
            topic.setName(topics.getString("name"));
            topic.setLastMessageDate(topics.getLong("last_message_date"));
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        return topic;
    }

    /**
     * Builds a Message from the current row, including its reply target (message_re), depth and
     * position. On error it returns the partly filled object, or null if the constructor threw.
     */
    private Object fillMessage(ResultSet messages, long siteId, long moduleId)
    {
        Message message = null;
        try
        {
            message = new Message(moduleId, siteId, this);
            message.setAuthor(messages.getLong("author_id"));
            message.setId(messages.getLong("messageId"));
            message.setTopicId(messages.getLong("topicId"));
            message.setReId(messages.getLong("message_re"));
            message.setContent(messages.getString("content"));
            message.setDate(messages.getLong("publish_date"));
            message.setHeader(messages.getString("header"));
            message.setContent(messages.getString("content"));
            message.setDeep(messages.getInt("deep"));
            message.setPosition(messages.getFloat("position"));
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        return message;
    }

    /**
     * Deletes one message, identified by module, topic and id, then lowers the topic's
     * message_count by one. Replies to the message are not touched, so they keep their message_re
     * value.
     */
    private void removeMessage(long siteId, long moduleId, long topicId, long messageId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_message where " +
                "moduleId=" + moduleId + " and " + "messageId=" + messageId + " and " +
                "topicId=" + topicId;
            stat.executeUpdate(cmd);
            // changeCountObject for messages reads only module and topic id, so a bare Message
            // carrying the topic id is enough. The module id comes from the constructor.
            Message mes = new Message(moduleId, siteId, this);
            mes.setTopicId(topicId);
            changeCountObject(3, mes, siteId, false);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes every message of a topic with one statement. It changes no counts, because the
     * caller removes the topic row itself.
     */
    private void removeMessagesOfTopic(long siteId, long moduleId, long topicId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_message where " +
                "moduleId=" + moduleId + " and " + "topicId=" + topicId;
            stat.executeUpdate(cmd);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes a topic, lowers its forum's topic_count, and then deletes the topic's messages. The
     * count update needs only forumId, which is why a bare Topic is built.
     */
    private void removeTopic(long siteId, long moduleId, long forumId, long topicId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_topic where " +
                "moduleId=" + moduleId + " and " + "forumId=" + forumId + " and " +
                "topicId=" + topicId;
            stat.executeUpdate(cmd);
            Topic topic = new Topic(moduleId, siteId, this);
            topic.setForumId(forumId);
            // Only a decrease happens here, so the forum's last_date_update is left unchanged.
            // That timestamp is written only when the count increases.
            changeCountObject(2, topic, siteId, false);
            // Runs after the topic row is gone. If it fails, the error is logged inside that
            // method and this one still completes.
            removeMessagesOfTopic(siteId, moduleId, topicId);
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes a forum, lowers its category's forum_count, and then removes every topic in the
     * forum. Each of those topics removes its own messages.
     */
    private void removeForum(long siteId, long moduleId, long categoryId, long forumId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_forum where " +
                "moduleId=" + moduleId + " and " + "categoryId=" + categoryId + " and " +
                "forumId=" + forumId;
            stat.executeUpdate(cmd);
            Forum forum = new Forum(moduleId, siteId, this);
            forum.setCategoryId(categoryId);
            // Must run before the forum's topics are removed, because this update reads categoryId
            // from the bare Forum and not from the deleted row.
            changeCountObject(1, forum, siteId, false);
            removeTopicsOfForum(siteId, moduleId, forumId);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Removes every topic of a forum one by one through removeTopic, so each topic's messages go
     * too. This connection stays open while each removeTopic takes two more in turn, which puts at
     * least three pooled connections in use at once.
     */
    private void removeTopicsOfForum(long siteId, long moduleId, long forumId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "select topicId from " + "_" + siteId + "_forum2_topic " +
                "where moduleId=" + moduleId + " and " + "forumId=" + forumId;
            ResultSet topics = stat.executeQuery(cmd);
            // removeTopic also tries to lower the forum's topic_count. When called from
            // removeForum, the forum row is already deleted, so that update matches no row.
            while (topics.next())
                removeTopic(siteId, moduleId, forumId, topics.getLong("topicId"));
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes a category and then cascades through its forums, their topics and their messages. In
     * the deepest step of this chain, about five pooled connections are held at the same time.
     */
    private void removeCategory(long siteId, long moduleId, long categoryId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_category where " +
                "moduleId=" + moduleId + " and " + "categoryId=" + categoryId;
            stat.executeUpdate(cmd);
            // The category row is gone before its forums are removed, so the forum_count
            // decrements made by removeForum match no row.
            removeForumsOfCategory(siteId, moduleId, categoryId);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Deletes a user row and then every IP row recorded for that user in the module. Messages keep
     * their author_id.
     */
    private void removeUser(long siteId, long moduleId, long userId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_user where " +
                "moduleId=" + moduleId + " and " + "userId=" + userId;
            stat.executeUpdate(cmd);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // Runs after the user connection has been released, and runs even if the user delete
        // failed.
        deleteUserInIp(siteId, moduleId, userId);
    }

    /**
     * Selects the forum ids of a category and removes each one through removeForum. That removal
     * cascades down to topics and messages while this result set stays open.
     */
    private void removeForumsOfCategory(long siteId, long moduleId, long categoryId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "select forumId from " + "_" + siteId + "_forum2_forum " +
                "where moduleId=" + moduleId + " and " + "categoryId=" + categoryId;
            ResultSet forums = stat.executeQuery(cmd);
            // categoryId is passed through because removeForum deletes only where both the
            // category and the forum match.
            while (forums.next())
                removeForum(siteId, moduleId, categoryId, forums.getLong("forumId"));
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Inserts a new object and returns the id it was given, or 0 on failure. synchronized keeps
     * two callers on this instance from reading the same counter in getGlobalId before either
     * incGlobalId runs, and keeps them from overwriting objectId between the insert and the
     * return. Code running in other processes against the same table is not covered.
     */
    public synchronized long addForumObject(long moduleId, int typeObject, Object object, long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            switch (typeObject)
            {
            case 0:
                // The values builders read the next id and advance the counter before the insert
                // runs. An insert that fails afterwards still uses up that id.
                String cmd = valuesQueryOfCategory(object, siteId);
                cmd = "insert into " + "_" + siteId + "_forum2_category (moduleId," +
                    "categoryId,name,forum_count) values(" +
                    cmd + ")";
                stat.executeUpdate(cmd);
                break;
            case 1:
                cmd = valuesQueryOfForum(object, siteId);
                cmd = "insert into " + "_" + siteId + "_forum2_forum " +
                    "(moduleId, categoryId, forumId, name, " + "topic_count,summary," +
                    "moderatorId," +
                    "last_date_update) values(" + cmd + ")";
                stat.executeUpdate(cmd);
                //		increase count forums for category
                changeCountObject(1, object, siteId, true);
                break;
            case 2:
                cmd = valuesQueryOfTopic(object, siteId);
                cmd = "insert into " + "_" + siteId + "_forum2_topic (moduleId, " +
                    "forumId, topicId, name," + " message_count) values (" + cmd + ")";
                stat.executeUpdate(cmd);
                //		increase count topics for forum
                changeCountObject(2, object, siteId, true);
                break;
            case 3:
                cmd = valuesQueryOfMessage(object, siteId);
                cmd = "insert into " + "_" + siteId + "_forum2_message " +
                    " (moduleId, topicId, messageId, author_id," +
                    "publish_date, header, content, message_re, deep,position)" +
                    " values(" + cmd + ")";
                stat.executeUpdate(cmd);
                //		increase count messages for topic
                changeCountObject(3, object, siteId, true);
                break;
            case 4:
                cmd = valuesQueryOfUser(object, siteId);
                cmd = "insert into " + "_" + siteId + "_forum2_user " +
                    "(moduleId ," + "userId ," + "registration_date , " +
                    "login ," + "password, screen_name, security_question" +
                    ", answer, job_title, first_name, last_name, company, " +
                    "email, country, role, last_visit_date," +
                    "new_visit_date," +
                    "is_blocked,blocked_time,locale) values(" + cmd + ")";
                stat.executeUpdate(cmd);
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
            // A failed statement, including one inside a values builder that surfaces here,
            // returns 0 in place of an id. Because getGlobalId starts counters at 1, 0 never
            // stands for a real object.
            return 0;
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // objectId was set by getGlobalId inside the values builder of this call, so it is the id
        // of the row just inserted.
        return objectId;
    }

    /**
     * Writes the editable columns of an existing object, chosen by type code. It returns 0 on
     * error. Otherwise it returns the current objectId field, which this method does not change.
     */
    public long updateForumObject(long moduleId, int typeObject, Object object, long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            switch (typeObject)
            {
            case 0:
                stat.executeUpdate(updateQueryOfCategory(object, siteId));
                break;
            case 1:
                stat.executeUpdate(updateQueryOfForum(object, siteId));
                break;
            case 2:
                stat.executeUpdate(updateQueryOfTopic(object, siteId));
                break;
            case 3:
                stat.executeUpdate(updateQueryOfMessage(object, siteId));
                break;
            case 4:
                stat.executeUpdate(updateQueryOfUser(object, siteId));
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
            return 0;
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // For users, the update builder also records the user's current IP, and it does so while
        // building the statement, before the statement is run.
        return objectId;
    }

    /**
     * Produces the VALUES list for a category insert: module, new id, name, and a forum count of
     * 0. The name is quoted in double quotes, which MySQL accepts as string delimiters under its
     * default SQL mode.
     */
    private String valuesQueryOfCategory(Object object, long siteId)
    {
        String cmd = "";
        Category category = (Category) object;
        // getGlobalId must run first so the id in the text and objectId agree. For example, if the
        // stored counter is 5, the category gets id 5 and incGlobalId then stores 6.
        cmd = category.getModuleId() + "," +
            getGlobalId(0, category.getModuleId(), siteId) + "," +
            ("\"" + escapeText(category.getName()) + "\"") + "," + "0";
        // The counter is advanced here, not after the insert, so ids are unique even if the insert
        // later fails.
        incGlobalId(0, category.getModuleId(), siteId);
        return cmd;
    }

    /**
     * Produces the VALUES list for a forum insert, with the column order matching addForumObject's
     * column list. topic_count starts at 0 and is raised by changeCountObject as topics are added.
     */
    private String valuesQueryOfForum(Object object, long siteId)
    {
        String cmd = "";
        Forum forum = (Forum) object;
        cmd = forum.getModuleId() + "," +
            forum.getCategoryId() + "," +
            getGlobalId(1, forum.getModuleId(), siteId) + "," +
            "\"" + escapeText(forum.getName(false)) + "\"" + "," + "0," +
            ("\"" + escapeText(forum.getSummary(false)) + "\"") + "," +
            ("\"" + escapeText(forum.getModeratorId()) + "\"") + "," +
            forum.getLastDateUpdate();
        incGlobalId(1, forum.getModuleId(), siteId);
        return cmd;
    }

    /**
     * Produces the VALUES list for a topic insert, with message_count set to 0. last_message_date
     * is left to the column default.
     */
    private String valuesQueryOfTopic(Object object, long siteId)
    {
        String cmd = "";
        Topic topic = (Topic) object;
        // The quotes are written as "' " and " '", so the stored name has one space before and one
        // after the text.
        cmd = topic.getModuleId() + "," + topic.getForumId() + "," +
            getGlobalId(2, topic.getModuleId(), siteId) +
            ",' " + escapeText(topic.getName()) + " '" + "," + "0";
        incGlobalId(2, topic.getModuleId(), siteId);
        return cmd;
    }

    /**
     * Produces the VALUES list for a message insert. It carries the parent topic, author, publish
     * date, reply target, thread depth and sort position supplied by the caller. The content
     * literal likewise adds a space on each side.
     */
    private String valuesQueryOfMessage(Object object, long siteId)
    {
        String cmd = "";
        Message message = (Message) object;
        cmd = message.getModuleId() + "," + message.getTopicId() + "," +
            getGlobalId(3, message.getModuleId(), siteId) + "," +
            message.getAuthor() + "," + message.getDate() + ",'" + escapeText(message.getHeader()) +
            "',' " + escapeText(message.getContent()) + " '" + "," + message.getReId() + "," +
            message.getDeep() + "," +
            message.getPosition();
        incGlobalId(3, message.getModuleId(), siteId);
        return cmd;
    }

    /**
     * Produces the VALUES list for a user insert, in the same column order as addForumObject
     * (is_blocked, blocked_time, locale last). The blocked flag becomes 1 or 0 for the tinyint
     * column.
     */
    private String valuesQueryOfUser(Object object, long siteId)
    {
        String cmd = "";
        User user = (User) object;
        cmd = user.getModuleId() + "," +
            getGlobalId(4, user.getModuleId(), siteId) + "," +
            user.getRegistrationDate() + "," + "'" + escapeText(user.getLogin(false)) + "'" + "," +
            "'" + escapeText(user.getPassword(false)) + "'" + "," + "'" +
            escapeText(user.getScreenName(false)) + "'" + "," + "'" +
            escapeText(user.getSecurityQuestion(false)) + "'" + "," +
            "'" + escapeText(user.getAnswer(false)) + "'" + "," + "'" +
            escapeText(user.getJobTitle(false)) + "'" + "," + "'" + escapeText(user.getFirstName(false)) +
            "'" + "," + "'" + escapeText(user.getLastName(false)) + "'" + "," + "'" +
            escapeText(user.getCompany(false)) + "'" + "," +
            "'" + escapeText(user.getEmail(false)) + "'" + "," + "'" +
            escapeText(user.getCountry(false)) + "'" + "," + user.getRole() + "," +
            user.getLastVisitDate() + "," +
            user.getNewVisitDate() + "," +
            (user.isBlocked() ? 1 : 0) + "," +
            user.getBlockedTime() + ",'" + escapeText(user.getLocale()) + "'";
        incGlobalId(4, user.getModuleId(), siteId);
        // Relies on getGlobalId having just set objectId to the new user's id. This is why it
        // comes after that call and inside the synchronized addForumObject path. An empty IP skips
        // the recording.
        addNewIpOfUser(siteId, user.getModuleId(), objectId, user.getCurrentIp());
        return cmd;
    }

    /**
     * Builds the UPDATE for a user's profile, role, visit dates, block state and locale, keyed by
     * userId and moduleId. registration_date is not rewritten.
     */
    private String updateQueryOfUser(Object object, long siteId)
    {
        String cmd = "";
        User user = (User) object;
        cmd = "update " + "_" + siteId + "_forum2_user set " + "login=" + "'" + escapeText(user.getLogin(false)) +
            "'" + "," +
            "password=" + "'" + escapeText(user.getPassword(false)) + "'" + "," + "screen_name=" + "'" +
            escapeText(user.getScreenName(false)) + "'" + "," + "security_question=" + "'" +
            escapeText(user.getSecurityQuestion(false)) + "'" + "," + "answer=" + "'" +
            escapeText(user.getAnswer(false)) + "'" + "," + "job_title=" + "'" +
            escapeText(user.getJobTitle(false)) + "'" + "," + "first_name=" + "'" +
            escapeText(user.getFirstName(false)) + "'" + "," + "last_name=" + "'" +
            escapeText(user.getLastName(false)) + "'" + "," + " company=" + "'" +
            escapeText(user.getCompany(false)) + "'" + "," + "email=" + "'" +
            escapeText(user.getEmail(false)) + "'" + "," + "country=" + "'" +
            escapeText(user.getCountry(false)) + "'" + "," + "last_visit_date=" +
            user.getLastVisitDate() + "," + "role=" + user.getRole() + "," +
            "new_visit_date=" + user.getNewVisitDate() + ", is_blocked=" +
            (user.isBlocked() ? 1 : 0) + ", blocked_time=" +
            (user.isBlocked() ? user.getBlockedTime() : 0) + "," +
            "locale='" + escapeText(user.getLocale()) + "' where userId = " + (user.getId()) +
            " and moduleId=" + user.getModuleId();
        // Records the user's current IP each time the profile is saved. Only pairs not seen before
        // are inserted, so repeated saves from one address add one row.
        addNewIpOfUser(siteId, user.getModuleId(), user.getId(), user.getCurrentIp());
        return cmd;
    }

    /**
     * Builds the UPDATE for a category, which changes only its name. forum_count is kept by
     * changeCountObject and not by edits.
     */
    private String updateQueryOfCategory(Object object, long siteId)
    {
        String cmd = "";
        Category category = (Category) object;
        cmd = "update " + "_" + siteId + "_forum2_category set " + "name=" + "'" +
            escapeText(category.getName()) + "'" + " where moduleId=" + category.getModuleId() +
            " and " + "categoryId=" + category.getId();
        return cmd;
    }

    /**
     * Builds the UPDATE for a forum's name, summary and moderator field. The WHERE clause includes
     * categoryId, so an object whose categoryId is out of date matches no row.
     */
    private String updateQueryOfForum(Object object, long siteId)
    {
        String cmd = "";
        Forum forum = (Forum) object;
        cmd = "update " + "_" + siteId + "_forum2_forum set " + "name=" + "'" +
            escapeText(forum.getName(false)) + "'" + "," + " summary=" + "'" +
            escapeText(forum.getSummary(false)) + "'" + "," + " moderatorId=" + "'" +
            escapeText(forum.getModeratorId()) + "'" + " where moduleId=" + forum.getModuleId() +
            " " + "and categoryId=" + forum.getCategoryId() + " and forumId=" +
            forum.getId();
        return cmd;
    }

    /**
     * Builds the UPDATE for a topic's name and last_message_date. Because forumId is in the WHERE
     * clause, a topic must carry its current forum for the update to apply.
     */
    private String updateQueryOfTopic(Object object, long siteId)
    {
        String cmd = "";
        Topic topic = (Topic) object;
        cmd = "update " + "_" + siteId + "_forum2_topic set " + "name=" + "'" +
            escapeText(topic.getName()) + "'," + "last_message_date=" + topic.getLastMessageDate() +
            " where moduleId=" + topic.getModuleId() + " " + "and forumId=" +
            topic.getForumId() + " and topicId=" + topic.getId();
        return cmd;
    }

    /**
     * Builds the UPDATE for a message's header, content, depth and position. Author, date and
     * reply target are left as inserted.
     */
    private String updateQueryOfMessage(Object object, long siteId)
    {
        String cmd = "";
        Message message = (Message) object;
        cmd = "update " + "_" + siteId + "_forum2_message set " + "header=" + "'" +
            escapeText(message.getHeader()) + "'," + "content=" + "'" + escapeText(message.getContent()) +
            "'" + ", " + "deep=" + message.getDeep() + ", " + "position=" +
            message.getPosition() + " " + "where moduleId=" + message.getModuleId() +
            " and " + "topicId=" + message.getTopicId() + " " + "and messageId=" +
            message.getId();
        return cmd;
    }

    /**
     * Prepares a value for a quoted SQL literal by doubling backslashes, single quotes and double
     * quotes, so it fits in either quote style used above. For example, O'Neil becomes O''Neil. A
     * null value becomes the text null, as String.valueOf gives.
     */
    private static String escapeText(Object value)
    {
        String text = String.valueOf(value);
        // Backslashes are doubled first. Otherwise the backslashes added for other characters
        // would be doubled again.
        return text.replace("\\", "\\\\").replace("'", "''").replace("\"", "\"\"");
    }

    /**
     * Returns the next id for a type in a module without advancing it, and stores it in objectId.
     * The first call for a module inserts its counter row with every type at 1. An unknown type
     * code or an error gives 0.
     */
    private long getGlobalId(int typeObject, long moduleId, long siteId)
    {
        //		id's is unique to one module
        //		for all typeObjects of forum module
        long value = 0;
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "select * from " + "_" + siteId + "_forum2_id " +
                "where moduleid=" + moduleId;
            ResultSet temp = stat.executeQuery(cmd);
            // No counter row means this is the module's first insert of any type. All five
            // counters are created together at 1, and 1 is returned for the current type.
            if (!temp.next())
            {
                cmd = "insert into " + "_" + siteId + "_forum2_id " +
                    "(moduleId, categoryId, forumId, topicId,messageId,userId )" +
                    " values(" + moduleId + ",1,1,1,1,1)";
                stat.executeUpdate(cmd);
                value = 1;
            }
            else
            {
                switch (typeObject)
                {
                case 0:
                    value = temp.getLong("categoryId");
                    break;
                case 1:
                    value = temp.getLong("forumId");
                    break;
                case 2:
                    value = temp.getLong("topicId");
                    break;
                case 3:
                    value = temp.getLong("messageId");
                    break;
                case 4:
                    value = temp.getLong("userId");
                    break;
                }
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        // Set even when the lookup failed, in which case objectId becomes 0.
        objectId = value;
        return value;
    }

    /**
     * Records that a user has been seen from an IP if that pair is not already stored. New rows
     * take is_blocked from the column default, which is 0. An empty string means no IP is known
     * and nothing is stored.
     */
    private void addNewIpOfUser(long siteId, long moduleId, long userId, String ip)
    {
        if (ip.equals(""))
            return;
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            ResultSet ips = stat.executeQuery("select * from " + "_" + siteId + "_forum2_ip" +
                " where " + "userId=" + userId + " and moduleId=" + moduleId);
            boolean is_new = true;
            // Pairs are compared in Java with exact string equality, so the same address written
            // in different ways counts as new.
            while (ips.next())
            {
                if (ips.getString("ip").equals(ip))
                {
                    is_new = false;
                    break;
                }
            }
            // Inserts only when no stored row matched, which keeps one row per user and IP pair as
            // long as all writes go through here.
            if (is_new)
            {
                String cmd = "insert into " + "_" + siteId + "_forum2_ip" +
                    " (moduleId,ip,userId) " + "values(" + moduleId + "," +
                    "'" + escapeText(ip) + "'" + "," + userId + ")";
                stat.executeUpdate(cmd);
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Sets or clears the blocked flag for an IP within a module, covering every user who has that
     * IP on record. An empty IP does nothing.
     */
    public void lockIp(long siteId, long moduleId, String ip, boolean lock)
    {
        if (ip.equals(""))
            return;
        Connection con = null;
        try
        {
            int is_lock = 0;
            if (lock)
                is_lock = 1;
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // lock true becomes 1 and false becomes 0. An IP with no rows matches nothing, so
            // blocking an address never seen creates no row.
            String cmd = "update " + "_" + siteId + "_forum2_ip set " + "is_blocked=" +
                is_lock + " where ip=" + "'" + escapeText(ip) + "'" + " and " + "moduleId=" +
                moduleId;
            stat.executeUpdate(cmd);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Removes all IP rows for a user in a module. It is called by removeUser after the user row is
     * deleted.
     */
    private void deleteUserInIp(long siteId, long moduleId, long userId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "delete from " + "_" + siteId + "_forum2_ip where " +
                "userId=" + userId + " and moduleId=" + moduleId;
            stat.executeUpdate(cmd);
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Advances one type's counter in the module's _id row by one. It reads the value again and
     * writes value + 1, so it must follow getGlobalId within the same synchronized insert to keep
     * ids unique.
     */
    private void incGlobalId(int typeObject, long moduleId, long siteId)
    {
        long value = 0;
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "select * from " + "_" + siteId + "_forum2_id where " +
                "moduleid=" + moduleId;
            ResultSet temp = stat.executeQuery(cmd);
            // If the module has no counter row, nothing is written. getGlobalId always runs first
            // and creates the row, which covers the normal path.
            if (temp.next())
            {
                switch (typeObject)
                {
                case 0:
                    value = temp.getLong("categoryId") + 1;
                    cmd = "update " + " _" + siteId + "_forum2_id" +
                        " set " + "categoryId=" + value +
                        " where moduleid=" + moduleId;
                    stat.executeUpdate(cmd);
                    break;
                case 1:
                    value = temp.getLong("forumId") + 1;
                    cmd = "update " + " _" + siteId + "_forum2_id" +
                        " set " + "forumId=" + value +
                        " where moduleid=" + moduleId;
                    stat.executeUpdate(cmd);
                    break;
                case 2:
                    value = temp.getLong("topicId") + 1;
                    cmd = "update " + " _" + siteId + "_forum2_id" +
                        " set " + "topicId=" + value +
                        " where moduleid=" + moduleId;
                    stat.executeUpdate(cmd);
                    break;
                case 3:
                    value = temp.getLong("messageId") + 1;
                    cmd = "update " + " _" + siteId + "_forum2_id" +
                        " set " + "messageId=" + value +
                        " where moduleid=" + moduleId;
                    stat.executeUpdate(cmd);
                    break;
                case 4:
                    value = temp.getLong("userId") + 1;
                    cmd = "update " + " _" + siteId + "_forum2_id" +
                        " set " + "userId=" + value +
                        " where moduleid=" + moduleId;
                    stat.executeUpdate(cmd);
                    break;
                }
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Builds a User from the current row, including login, password and block state, as stored.
     * Any column error is logged and returns the partly filled user.
     */
    private Object fillUser(ResultSet users, long siteId, long moduleId)
    {
        User user = null;
        try
        {
            user = new User(moduleId, siteId, this);
            user.setLogin(users.getString("login"));
            user.setPassword(users.getString("password"));
            user.setAnswer(users.getString("answer"));
            user.setId(users.getLong("userId"));
            user.setCompany(users.getString("company"));
            user.setCountry(users.getString("country"));
            user.setEmail(users.getString("email"));
            user.setFirstName(users.getString("first_name"));
            user.setJobTitle(users.getString("job_title"));
            user.setLastName(users.getString("last_name"));
            user.setRegistrationDate(users.getLong("registration_date"));
            user.setScreenName(users.getString("screen_name"));
            user.setSecurityQuestion(users.getString("security_question"));
            user.setRole(users.getInt("role"));
            user.setLastVisitDate(users.getLong("last_visit_date"));
            user.setNewVisitDate(users.getLong("new_visit_date"));
            // is_blocked is a tinyint(1), and getBoolean reads 0 as false and any other value as
            // true.
            user.setBlocked(users.getBoolean("is_blocked"));
            user.setBlockedTime(users.getLong("blocked_time"));
            user.setLocale(users.getString("locale"));
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        return user;
    }

    /**
     * Adds or subtracts one from a parent's stored child count: a category's forum_count for code
     * 1, a forum's topic_count for code 2, and a topic's message_count for code 3. Other codes do
     * nothing. It reads the current value, changes it in Java and writes it back, so two callers
     * at once can each apply their change on the same old value.
     */
    private void changeCountObject(int typeObject, Object object, long siteId, boolean increase)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            long count = 0;
            switch (typeObject)
            {
            case 1:
                //	update the count of forums of the category
                Forum forum = (Forum) object;
                ResultSet forums = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_category where " + "moduleId=" +
                    forum.getModuleId() + " and " +
                    "categoryId=" + forum.getCategoryId());
                // If the parent row is missing, count stays 0 and the update writes 1 or -1 to no
                // row, which leaves nothing changed.
                if (forums.next())
                    count = forums.getLong("forum_count");
                if (increase)
                    count++;
                else
                    count--;
                String cmd = "update " + " _" + siteId + "_forum2_category" +
                    " set " + "forum_count=" + count + " where moduleId=" +
                    forum.getModuleId() + " and " + "categoryId=" +
                    forum.getCategoryId();
                stat.executeUpdate(cmd);
                break;
            case 2:
                //	update the count of topics of the forum
                Topic topic = (Topic) object;
                ResultSet topics = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_forum where " + "moduleId=" +
                    topic.getModuleId() + " and " +
                    "forumId=" + topic.getForumId());
                if (topics.next())
                    count = topics.getLong("topic_count");
                // The SET clause is built in pieces because only an increase also stamps the
                // forum's last_date_update with the current time in milliseconds.
                cmd = "update " + " _" + siteId + "_forum2_forum" + " set ";
                if (increase)
                {
                    count++;
                    cmd += "last_date_update=" + System.currentTimeMillis() + ",";
                }
                else
                    count--;
                cmd += "topic_count=" + count + "  where moduleId=" +
                    topic.getModuleId() + " and " + "forumId=" + topic.getForumId();
                stat.executeUpdate(cmd);
                break;
            case 3:
                //	update the count of messages of the topic
                Message mes = (Message) object;
                ResultSet messages = stat.executeQuery("select * from " +
                    "_" + siteId + "_forum2_topic where " + "moduleId=" +
                    mes.getModuleId() + " and " +
                    "topicId=" + mes.getTopicId());
                if (messages.next())
                    count = messages.getLong("message_count");
                if (increase)
                    count++;
                else
                    count--;
                // Adding a message also sets the topic's last_message_date. Topic lists are sorted
                // by that column, newest first.
                cmd = "update " + " _" + siteId + "_forum2_topic" +
                    " set " + "message_count=" + count +
                    (increase ? ",last_message_date=" + System.currentTimeMillis() : "") +
                    "  where moduleId=" +
                    mes.getModuleId() + " and " + "topicId=" + mes.getTopicId();
                stat.executeUpdate(cmd);
                break;
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Counts the users of a module. count() always returns one row, so 0 is returned only for an
     * empty module or an error.
     */
    public long getUserCount(long moduleId, long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "SELECT count(userId) FROM " + "_" + siteId + "_forum2_user " +
                "where moduleId=" + moduleId;
            ResultSet rows = stat.executeQuery(cmd);
            if (rows.next())
            {
                long count = rows.getLong(1);
                rows.close();
                stat.close();
                return count;
            }
            rows.close();
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
            return 0;
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return 0;
    }

    /**
     * Counts the categories of a module. On success it returns from inside the try, and the
     * finally still releases the connection.
     */
    public long getCategoryCount(long moduleId, long siteId)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "SELECT count(categoryId) FROM " + "_" + siteId + "_forum2_category " +
                "where moduleId=" + moduleId;
            ResultSet rows = stat.executeQuery(cmd);
            if (rows.next())
                return rows.getLong(1);
            rows.close();
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
            return 0;
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return 0;
    }

    /**
     * Returns the users with a given role, newest registration first, as a User[]. Ids come from
     * one query, and each user is then loaded through getForumObject on its own connection. A user
     * who is deleted in between comes back as a null entry.
     */
    public Object[] getUsersByRole(int role, long moduleId, long siteId)
    {
        Object result = null;
        ArrayList arr = new ArrayList(0);
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            Object objs[] = new Object[0];
            String cmd = "select userId from " + "_" + siteId + "_forum2_user where " +
                "moduleId=" + moduleId + " and " + "role=" + role + " order by " +
                "registration_date desc";
            ResultSet users = stat.executeQuery(cmd);
            while (users.next())
            {
                // parentId is 0 because getForumObject ignores it for users.
                Object user = getForumObject(moduleId, 4,
                    0, users.getLong("userId"), siteId);
                arr.add(user);
            }
            stat.close();
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return arr.toArray(new User[0]);
    }

    /**
     * Handles exactly two moves: a forum into a category and a topic into a forum. Any other pair
     * of types is ignored, and so is moving an object to the parent it already has.
     */
    public void moveForumObject(ForumObject sourceObject, ForumObject destObject)
    {
        if ((sourceObject instanceof Forum) && (destObject instanceof Category))
        {
            Forum forum = (Forum) sourceObject;
            Category category = (Category) destObject;
            if (forum.getCategoryId() != category.getId())
                moveForumToCategory(forum, category);
        }
        if ((sourceObject instanceof Topic) && (destObject instanceof Forum))
        {
            Topic topic = (Topic) sourceObject;
            Forum forum = (Forum) destObject;
            if (topic.getForumId() != forum.getId())
                moveTopicToForum(topic, forum);

        }
    }

    /**
     * Repoints a topic to a new forum. It then lowers the old forum's topic_count and raises the
     * new forum's, which also stamps the new forum's last_date_update. Messages need no change
     * because they refer only to topicId.
     */
    private void moveTopicToForum(Topic topic, Forum forum)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "update " + " _" + topic.getSiteId() + "_forum2_topic" +
                " set " + "forumId=" + forum.getId() + " where moduleId=" +
                topic.getModuleId() + " and " + "topicId=" + topic.getId();
            stat.executeUpdate(cmd);
            // topic still holds the old forumId at this point, which is what makes this decrement
            // hit the source forum.
            changeCountObject(2, topic, topic.getSiteId(), false);
            Topic topic1 = new Topic(topic.getModuleId(), topic.getSiteId(), this);
            topic1.setForumId(forum.getId());
            // A separate Topic carrying the destination id is used so the caller's object keeps
            // its old forumId.
            changeCountObject(2, topic1, topic.getSiteId(), true);
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Updates only the forum's categoryId. Topics refer to forumId, so they move with it.
     */
    private void moveForumToCategory(Forum forum, Category category)
    {
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            String cmd = "update " + " _" + forum.getSiteId() + "_forum2_forum" +
                " set " + "categoryId=" + category.getId() + " where moduleId=" +
                forum.getModuleId() + " and " + "forumId=" + forum.getId();
            stat.executeUpdate(cmd);
        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
    }

    /**
     * Counts the messages in the same module and topic whose message_re equals this message's id,
     * which means direct replies only. Replies to those replies are not included.
     */
    public long getCountAnswersForMessage(Message message)
    {
        long count = 0;
        Connection con = null;
        try
        {
            con = ConnectionPool.getInstance().getConnection();
            Statement stat = con.createStatement();
            // count() always returns a single row, so count changes from 0 only when that row is
            // read. An error leaves the 0 in place.
            ResultSet rows = stat.executeQuery("select  count(messageId) from " +
                "_" + message.getSiteId() + "_forum2_message where " +
                "message_re=" + message.getId() + " and moduleId=" +
                message.getModuleId() + " and topicId=" + message.getTopicId());
            if (rows.next())
                count = rows.getLong(1);

        }
        catch (Exception ex)
        {
            Log2.logError(this.getClass(), ex);
        }
        finally
        {
            ConnectionPool.getInstance().releaseConnection(con);
        }
        return count;
    }
}
