/*
 * Renders a per-user "watches" block that lists the forum topics a signed-in user has saved, and
 * handles requests to add or remove one. Saved topics live in a per-site table together with the
 * topic's message count at the time it was saved, and a topic whose current count is higher is
 * drawn with the "new" row template. getHtmlCode first applies any add or delete request through
 * the inner WatchesDataBase helper, then reads the list back and fills the HTML templates. It also
 * emits hidden inputs and small scripts that copy this block's values into the forum's own form
 * fields before submitting. setConfiguration can replace each template, and init creates the
 * storage table.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletRequest;

import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBaseMySQL;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;
import net.fenlenex.cms.modules.forum2.kernel.objects.User;

public class WatchesBlock extends AbstractBlock {
    /**
     * Placeholder tags inside the HTML templates below; getHtmlCode and setLink/setTopicName swap
     * them for generated markup, so any replacement template must keep them to receive that
     * content.
     */
    private final String TOPICS_TAG = "<topics/>";
    private final String ADD_TOPIC_LINK_TAG = "<add_topic_link/>";
    private final String GO_TOPIC_ACTION_TAG = "<go_topic_action/>";
    private final String TOPIC_NAME_TAG = "<topic_name/>";
    private final String ADD_TOPIC_ACTION_TAG = "<add_topic_action/>";
    private final String REMOVE_TOPIC_ACTION_TAG = "<remove_topic_action/>";


    long currentUserID = 0;
    /**
     * Defines del_topic(topic): it runs set_params, writes the topic id into the hidden
     * WatchesBlock_delTopic field and submits the form, so the next request reaches the delete
     * branch in getHtmlCode.
     */
    String deleteTopicScript = new StringBuffer().append("<script> \n function del_topic(topic) {\nset_params();document.forum_block_form.")
            .append(encodeParameter("WatchesBlock_delTopic"))
            .append(".value=").append("topic;\n").
            append("document.forum_block_form.submit() \n").append("}\n </script>").
            toString();
    /**
     * Defines add_topic(id), which works like del_topic but writes the id into the
     * WatchesBlock_addTopic field.
     */
    String addTopicScript = new StringBuffer().append("<script> \n function add_topic(id) {\nset_params();document.forum_block_form.")
            .append(encodeParameter("WatchesBlock_addTopic"))
            .append(".value=id; \n").
            append("document.forum_block_form.submit() \n").append("}\n </script>").
            toString();
    /**
     * Defines set_params(): for each WatchesBlock_ hidden field that exists, copies its value into
     * the matching ForumBlock_ field and a local variable. forum_mode is copied with no existence
     * check. It then hands the collected ids to appParam so the submitted form keeps the current
     * forum position.
     */
    String setParamsScript = new StringBuffer().append("<script> \n function set_params() {\nvar categoryId, forumId, topicId, start;\n").
            append("if (document.forum_block_form.")
            .append(encodeParameter("WatchesBlock_topicId"))
            .append("\n)").
            append("topicId = document.forum_block_form.").append(encodeParameter("ForumBlock_topicId"))
            .append(".value=document.forum_block_form.").
            append(encodeParameter("WatchesBlock_topicId")).append(".value;\n").
            //forum
            append("if (document.forum_block_form.").append(encodeParameter("WatchesBlock_forumId")).
            append(")").
            append("forumId = document.forum_block_form.").
            append(encodeParameter("ForumBlock_forumId")).
            append(".value=document.forum_block_form.").
            append(encodeParameter("WatchesBlock_forumId")).
            append(".value;\n").
            //category
            append("if (document.forum_block_form.").append(encodeParameter("WatchesBlock_categoryId")).
            append(")").
            append("categoryId = document.forum_block_form.").append(encodeParameter("ForumBlock_categoryId")).
            append(".value=document.forum_block_form.").
            append(encodeParameter("WatchesBlock_categoryId")).
            append(".value;\n").
            //modes
            append("document.forum_block_form.").append(encodeParameter("forum_mode")).append(".value=document.forum_block_form.").
            append(encodeParameter("WatchesBlock_forummode")).append(".value;\n").
            //start
            append("if (document.forum_block_form.").append(encodeParameter("WatchesBlock_start")).
            append(")").
            append("start = document.forum_block_form.").append(encodeParameter("ForumBlock_start")).
            append(".value=document.forum_block_form.").append(encodeParameter("WatchesBlock_start")).
            append(".value;\n").
            //setup
            append("appParam(categoryId,forumId,topicId,start,\"\");").
            append("}\n </script>").
            toString();
    /**
     * Outer template; the topic rows replace TOPICS_TAG and the "Add current topic" link replaces
     * ADD_TOPIC_LINK_TAG.
     */
    private String mainBlockCode = "<table cellpadding=\"0\" cellspacing=\"0\"  width=\"100%\"><tr><td colspan=\"2\" class=\"blockheader1\">Watches</td></tr><tr><td colspan=\"2\" class=\"blockbody1\"><table cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">" + TOPICS_TAG + "</table>" + ADD_TOPIC_LINK_TAG + "</td></tr></table><br>";
    /**
     * Hidden fields that add_topic and del_topic write into. Their default of 0 is ignored by the
     * add and delete branches, which act only on nonzero ids.
     */
    private String blockParams = new StringBuffer().
            append("<input name=\"").append(encodeParameter("WatchesBlock_addTopic")).
            append("\" type=hidden value=\"0\">").
            append("<input name=\"").append(encodeParameter("WatchesBlock_delTopic")).
            append("\" type=hidden value=\"0\">").toString();
    /**
     * Row template for a topic with messages added since it was saved; it differs from cellCodeOld
     * only in the link2 style class.
     */
    private String cellCodeNew = "<tr><td><a class=\"link2\" href=\"javascript:" + GO_TOPIC_ACTION_TAG + "\">" + TOPIC_NAME_TAG + "</a></td><td align=\"right\" style=\"padding-left:10px\"><a href=\"javascript:" + REMOVE_TOPIC_ACTION_TAG + "\">del</a></td></tr>";
    private String cellCodeOld = "<tr><td><a class=\"link2a\" href=\"javascript:" + GO_TOPIC_ACTION_TAG + "\">" + TOPIC_NAME_TAG + "</a></td><td align=\"right\" style=\"padding-left:10px\"><a href=\"javascript:" + REMOVE_TOPIC_ACTION_TAG + "\">del</a></td></tr>";
    /**
     * Link offered only on a message page; ADD_TOPIC_ACTION_TAG becomes either add_topic(id) or
     * void(0).
     */
    private String addCell = "<a href=\"javascript:" + ADD_TOPIC_ACTION_TAG + "\">Add current topic</a>";
    /**
     * Shown when the list is empty or the user is treated as a guest; both can be replaced through
     * setConfiguration keys "empty" and "noAuth".
     */
    private String empty = "Topic list is empty";
    private String guest = "Only for registered users.";


    public WatchesBlock(Kernel k) {
        super(k);
        setType("WatchesBlock");
    }

    /**
     * Builds the whole block for one request. It parses the user and position, applies a pending
     * add or delete, loads the saved list, and renders rows or a message. It then adds the "Add
     * current topic" link and finally releases the database connection. The result is hidden
     * inputs, then the three scripts, then the filled template.
     */
    public String getHtmlCode(Map reqMap, long siteId, String name, boolean guestsCanEdit) {
        String blocktxt = "", r;
        this.reqMap = reqMap;

        long categoryId = 0, forumId = 0, start = 0, topicId = 0;
        long userId = 0;
        if (reqMap.containsKey("LoginBlock_userId")) {
            try {
                // The id is parsed as an Integer, so a missing, non-numeric or out-of-int-range
                // value leaves userId at 0 and the visitor is treated as a guest.
                userId = new Integer(((String[]) reqMap.get("LoginBlock_userId"))[0]).intValue();
            } catch (Exception e) {

            }
        }
        AbstractBlock.LinkParser linkData = new AbstractBlock.LinkParser();

        // A mode from the block context wins; the mode carried by a parsed link is used only when
        // there is none.
        String mode = getCurrentMode();
        if (mode == null) {
            if (linkData.isLinkAction()) {
                mode = linkData.mode;
            }
        }
        // Each id prefers the parsed link and falls back to the ForumBlock_ request parameter;
        // failures give 0.
        topicId = getValue("topicId", linkData, reqMap);
        forumId = getValue("forumId", linkData, reqMap);
        categoryId = getValue("categoryId", linkData, reqMap);
        start = getValue("start", linkData, reqMap);


        // Opens a connection for this user. It stays open through every wdb call below until the
        // freeConnection near the end.
        WatchesDataBase wdb = new WatchesDataBase(userId);

        // Mirrors the current topic, forum, start and category into WatchesBlock_ hidden fields,
        // which set_params reads back on submit.
        String params = new StringBuffer().append(blockParams).append(addParam("topicId", linkData, reqMap)).toString();
        params = new StringBuffer().append(params).append(addParam("forumId", linkData, reqMap)).toString();
        params = new StringBuffer().append(params).append(addParam("start", linkData, reqMap)).toString();
        params = new StringBuffer().append(params).append(addParam("categoryId", linkData, reqMap)).toString();
        // The current mode is written as given. set_params copies it into forum_mode so the forum
        // keeps its view after an add or delete.
        params = new StringBuffer().append(params).append("<input name=\"").
                append(encodeParameter("WatchesBlock_forummode")).
                append("\" type=\"hidden\" value=\"").
                append(mode).
                append("\">").
                toString();


        // Add and delete are applied before getRecords, so the list rendered below already
        // reflects them.
        if (reqMap.containsKey("WatchesBlock_addTopic")) {
            try {
                long addTopicId = new Integer(((String[]) reqMap.get("WatchesBlock_addTopic"))[0]).intValue();
                // Skipping topics that are already present keeps at most one row per topic for
                // this user and module.
                if ((addTopicId != 0) && (!wdb.isTopicPresent(addTopicId)))
                    wdb.addRecord(addTopicId);
            } catch (Exception e) {

            }
        }
        if (reqMap.containsKey("WatchesBlock_delTopic")) {
            try {

                // A value of "0" is the untouched default from blockParams, so nothing is deleted.
                long lastId = new Long(((String[]) reqMap.get("WatchesBlock_delTopic"))[0]);
                if (lastId != 0)
                    wdb.removeRecord(lastId);
            } catch (Exception e) {

            }

        }


        // getRecords returns null rather than an empty list. The NullPointerException from
        // iterator() is then caught and leaves it null, which the check below treats like no saved
        // topics.
        ArrayList qB = wdb.getRecords();
        Iterator it = null;
        try {
            it = qB.iterator();
        } catch (Exception e) {

        }
        String topicsString = "";
        // A user who is blocked, or whose request IP is blocked, is reset to 0. From here on they
        // get the guest text and no add link.
        if (userId != 0) {

            Module module = getModule();
            if (module!=null){
                User currentUser = module.getUser(userId);
                if (currentUser!=null && (currentUser.isBlocked() || isBlockedIp(getCurrentIp()))){
                    userId=0;
                }
            }
        }
        // Guests always get the guest text. A user with no saved topics gets the empty text only
        // in category or unset mode; in other modes the topic area stays blank.
        if ((it == null) || (userId == 0)) {
            if (userId == 0) {
                topicsString = topicsString + guest;
            } else if ((mode == null) || (mode.equals("ForumBlock_category")) || (mode.equals(""))) {

                topicsString = topicsString + empty;
            }

        } else {
            // Rows are drawn only in category view (or with no mode); on other pages the list is
            // left out.
            if (mode == null || mode.equals("ForumBlock_category") || mode.equals("")) {
                while (it.hasNext()) {
                    Record record = (Record) it.next();

                    String tempString = "";
                    // State true means the topic gained messages since it was saved. For example,
                    // saved at 5 messages and now at 7 gives the "new" template.
                    if (record.getState()) {
                        // Example: forum 3, category 1, topic 42 yields go_theme(3,1,42,0,'#'); as
                        // the row's link.
                        tempString = setLink(cellCodeNew, new StringBuffer().append("go_theme(").append(record.forumID).
                                append(",").append(record.categoryID).append(",").append(record.topicID).append(",0,'#'").
                                append(");").toString());
                        tempString = setTopicName(tempString, record.name);
                        tempString = TextUtils.replaceAll(tempString, REMOVE_TOPIC_ACTION_TAG, new StringBuffer().
                                append("del_topic(").append(record.topicID).append(");").toString());

                    } else {
                        tempString = setLink(cellCodeOld, new StringBuffer().append("go_theme(").append(record.forumID).
                                append(",").append(record.categoryID).append(",").append(record.topicID).append(",0,'#'").
                                append(");").toString());
                        tempString = setTopicName(tempString, record.name);
                        tempString = TextUtils.replaceAll(tempString, REMOVE_TOPIC_ACTION_TAG, new StringBuffer().
                                append("del_topic(").append(record.topicID).append(");").toString());
                    }
                    // Rows are concatenated in the order getRecords returned them.
                    topicsString = new StringBuffer().append(topicsString).append(tempString).toString();

                }

            }
        }

        // Topic rows are inserted first; the add link tag is filled only in the cases below.
        r = TextUtils.replaceAll(mainBlockCode, TOPICS_TAG, topicsString);
        // The add link needs a known current topic and a user who is still signed in and not
        // blocked.
        if (topicId != 0 && userId !=0) {
            String tempString = "";
            // When viewing a message, an unsaved topic gets a working add_topic(id) link. An
            // already saved one keeps the same link text, but its action is the no-op void(0).
            if (!wdb.isTopicPresent(topicId) && "ForumBlock_message".equals(mode)) {
                tempString = addCell;
                r = TextUtils.replaceAll(r, ADD_TOPIC_LINK_TAG, tempString);
                tempString = new StringBuffer().
                        append("add_topic(").append(topicId).
                        append(")").toString();
                r = TextUtils.replaceAll(r, ADD_TOPIC_ACTION_TAG, tempString);

            } else if ((wdb.isTopicPresent(topicId)) && "ForumBlock_message".equals(mode)) {
                tempString = addCell;
                r = TextUtils.replaceAll(r, ADD_TOPIC_LINK_TAG, tempString);
                tempString = "void(0)";
                r = TextUtils.replaceAll(r, ADD_TOPIC_ACTION_TAG, tempString);
            }

        }
        // Frees the connection opened by the WatchesDataBase constructor; every wdb call,
        // including isTopicPresent above, has to come before this line.
        freeConnection(wdb.conn);

        // The hidden inputs and scripts come before the markup so the fields and functions the
        // links call are in the page.
        blocktxt = new StringBuffer().
                append(params).
                append(setParamsScript).
                append(deleteTopicScript).
                append(addTopicScript).
                append(r).
                toString();

        return blocktxt;
    }


    /**
     * Returns a position value as a long. With a link action it reads the LinkParser's public
     * field of the same name by reflection; otherwise it parses ForumBlock_<name> from the
     * request. For example, ForumBlock_start = {"20"} gives 20. A missing field or bad number
     * gives 0.
     */
    private long getValue(String name, AbstractBlock.LinkParser lp, Map reqMap) {
        long temp = 0;
        try {
            if (lp.isLinkAction()) {
                // Field.getLong requires a numeric field with this exact name, such as topicId or
                // start.
                temp = lp.getClass().getField(name).getLong(lp);
            } else if (reqMap.containsKey("ForumBlock_" + name)) {
                temp = new Integer(((String[]) reqMap.get("ForumBlock_" + name))[0]).intValue();
            }
        } catch (Exception e) {

        }
        return temp;
    }

    /**
     * Same lookup as getValue, but returns a hidden input named WatchesBlock_<name>. If the lookup
     * throws, the input is still emitted with value 0, so set_params always finds the field.
     */
    private String addParam(String name, AbstractBlock.LinkParser lp, Map reqMap) {
        long temp = 0;
        String result = "";
        try {
            if (lp.isLinkAction()) {
                temp = lp.getClass().getField(name).getLong(lp);
            } else if (reqMap.containsKey("ForumBlock_" + name)) {
                temp = new Integer(((String[]) reqMap.get("ForumBlock_" + name))[0]).intValue();
            }
            result = new StringBuffer().append(result).append("<input name=\"").append(encodeParameter("WatchesBlock_" + name)).
                    append("\" type=\"hidden\" value=\"").append(temp).append("\">").toString();

        } catch (Exception e) {
            result = new StringBuffer().append(result).append("<input name=\"").append(encodeParameter("WatchesBlock_" + name)).
                    append("\" type=\"hidden\" value=\"").append(0).append("\">").toString();
        }
        return result;
    }

    /**
     * One saved topic as rendered: ids for building the go_theme link, the topic name, and whether
     * it has new messages.
     */
    private class Record {
        private String name = null;
        private boolean state = false;
        private long topicID = 0;
        private long forumID = 0;
        private long categoryID = 0;

        Record() {
            name = "";

        }

        Record(long topicID, long forumID, long categoryID, boolean state, String name) {
            this.topicID = topicID;
            this.forumID = forumID;
            this.categoryID = categoryID;
            this.state = state;
            this.name = name;

        }

        public void setTopicID(long topicID) {
            this.topicID = topicID;
        }

        public void setForumID(long forumID) {
            this.forumID = forumID;
        }

        public void setCategoryID(long categoryID) {
            this.categoryID = categoryID;
        }

        public void setState(boolean state) {
            this.state = state;
        }

        public void setTopicName(String name) {
            this.name = name;
        }

        public boolean getState() {
            return state;
        }

        public long getTopicID() {
            return topicID;
        }

        public long getForumID() {
            return forumID;
        }

        public long getCategoryID() {
            return categoryID;
        }

        public String getTopicName() {
            return name;
        }
    }

    /**
     * Remote address of the current servlet request, used for the IP block check.
     */
    private String getCurrentIp(){
        return ((ServletRequest)getContext().getRequest()).getRemoteAddr();
    }

    /**
     * Looks up the address in the site's forum2_ip table and returns the is_blocked flag of the
     * first matching row. It returns false when no row matches or the query fails, and the finally
     * block returns the connection in every case.
     */
    private boolean isBlockedIp(final String ipToCheck) {
        final String sqlCode = new StringBuffer()
                .append("select is_blocked from _")
                .append(this.getSiteId())
                .append("_forum2_ip where ip=?")
                .append(" limit 1")
                .toString();
        final Connection conn = this.getConnection();
        try {
            final PreparedStatement st = conn.prepareStatement(sqlCode);
            st.setString(1, ipToCheck);
            final ResultSet rs = st.executeQuery();
            if (rs.next()) {
                return rs.getBoolean("is_blocked");
            }
            st.close();
        } catch (SQLException sqlE) {
            Log2.logError(this.getClass(), sqlE);
            return false;
        } finally {
            freeConnection(conn);
        }
        return false;
    }

    /**
     * Copies the configuration for the base class and replaces any template whose key is present.
     * Each value is read as a String[] and only its first element is used.
     */
    public void setConfiguration(Map config) {

        Map temp = new HashMap();
        if (config != null) {
            temp.putAll(config);
        }
        // A replacement outer template must contain the topics and add-link tags to receive those
        // parts.
        if (config.containsKey("blockStyle")) {
            setMainBlockCode(((String[]) config.get("blockStyle"))[0]);
        }
        if (config.containsKey("new")) {
            setCellCodeNew(((String[]) config.get("new"))[0]);
        }
        if (config.containsKey("old")) {
            setCellCodeOld(((String[]) config.get("old"))[0]);
        }
        if (config.containsKey("empty")) {
            setEmpty(((String[]) config.get("empty"))[0]);
        }
        if (config.containsKey("noAuth")) {
            setGuest(((String[]) config.get("noAuth"))[0]);
        }
        if (config.containsKey("addTopic")) {
            setAddCell(((String[]) config.get("addTopic"))[0]);
        }
        // The copy, not the caller's map, is handed to the base class.
        setConfiMap(temp);

    }

    /**
     * Per-request data access for one user's saved topics. It shares one connection, taken from
     * the outer block when constructed, which the caller must free. Each query names the per-site
     * table from getSiteId() and filters by getModuleId().
     */
    private class WatchesDataBase {

        private Connection conn = null;
        private long user_id = 0;

        WatchesDataBase(long user_id) {
            conn = getConnection();
            this.user_id = user_id;

        }

        /**
         * For each saved row it reads the topic (rows whose topic is not found are skipped) and
         * then the topic's forum to get its category (0 if the forum is missing). It marks the
         * record new when the current message_count exceeds the saved state. Returns null when
         * nothing was collected.
         */
        public ArrayList getRecords() {
            ArrayList al = new ArrayList();

            String query = new StringBuffer().
                    append("SELECT * from _").
                    append(getSiteId()).
                    append("_forum2_watches_query where module_id=").
                    append(getModuleId()).
                    append(" and user_id=").
                    append(user_id).toString();
            try {
                // Three statements are needed because executing a Statement again closes its
                // current ResultSet. The outer watch rows, the topic lookup and the forum lookup
                // must each stay readable while nested.
                Statement st = conn.createStatement();
                Statement st2 = conn.createStatement();
                Statement st3 = conn.createStatement();

                ResultSet rs = st.executeQuery(query);
                while (rs.next()) {
                    long topicId = rs.getLong("topic_id");
                    // state holds the topic's message count recorded by addRecord or updateRecord.
                    long oldCount = rs.getLong("state");
                    String s = new StringBuffer().append("select * from _").append(getSiteId()).append("_forum2_topic where moduleId=").append(getModuleId()).append(" and topicId=").append(topicId).toString();
                    ResultSet rs2 = st2.executeQuery(s);
                    if (rs2.next()) {
                        long forum = rs2.getLong("forumId");
                        String topicName = rs2.getString("name");
                        long mesCount = rs2.getLong("message_count");
                        s = new StringBuffer().append("select * from _").append(getSiteId()).append("_forum2_forum where moduleId=").append(getModuleId()).append(" and forumId=").append(forum).toString();
                        rs2 = st3.executeQuery(s);
                        long category = 0;
                        if (rs2.next()) {
                            category = rs2.getLong("categoryId");
                        }
                        // a topic counts as new when it has more messages than when it was added
                        if (oldCount < mesCount) {
                            al.add(new Record(topicId, forum, category, true, topicName));
                        } else {
                            al.add(new Record(topicId, forum, category, false, topicName));

                        }
                    }
                }
                st3.close();
                st2.close();
                st.close();
            } catch (SQLException e) {
                Log2.logError(getClass(), e);
            }
            if (al.size() == 0) return null;
            else
                return al;
        }

        /**
         * Saves a topic with its current message_count as the baseline, so it starts out not new.
         * Nothing is inserted if the topic does not exist. Callers check isTopicPresent first to
         * avoid duplicates.
         */
        public void addRecord(long topicId) {

            try {
                Statement st = conn.createStatement();
                Statement st2 = conn.createStatement();

                String query = new StringBuffer().append("select * from _").append(getSiteId()).append("_forum2_topic where moduleId=").append(getModuleId()).append(" and topicId=").append(topicId).toString();
                ResultSet rs = st.executeQuery(query);
                if (rs.next()) {
                    long count = rs.getLong("message_count");

                    // The insert lists no columns, so the values must follow init's column order:
                    // topic_id, user_id, module_id, state.
                    query = new StringBuffer().
                            append("insert into _").
                            append(getSiteId()).
                            append("_forum2_watches_query").
                            append(" values(").
                            append(topicId).
                            append(",").
                            append(user_id).
                            append(",").
                            append(getModuleId()).
                            append(",").
                            append(count).
                            append(")").
                            toString();
                    st.executeUpdate(query);
                }
            } catch (SQLException e) {
                Log2.logError(getClass(), e);
            }
        }

        /**
         * Resets a saved topic's baseline to its current message count, which turns its "new"
         * marker off on the next render. Rows are matched by topic and user only.
         */
        public void updateRecord(long topicId) {
            try {
                Statement st = conn.createStatement();
                Statement st2 = conn.createStatement();

                String query = new StringBuffer().append("select * from _").append(getSiteId()).append("_forum2_topic where moduleId=").append(getModuleId()).append(" and topicId=").append(topicId).toString();
                ResultSet rs = st.executeQuery(query);
                if (rs.next()) {
                    long count = rs.getLong("message_count");

                    query = new StringBuffer().
                            append("update _").
                            append(getSiteId()).
                            append("_forum2_watches_query").
                            append(" set state=").
                            append(count).
                            append(" where topic_id=").
                            append(topicId).
                            append(" and user_id=").
                            append(user_id).
                            toString();
                    st.executeUpdate(query);
                }

                st2.close();
                st.close();
            } catch (SQLException e) {
                Log2.logError(getClass(), e);
            }


        }

        /**
         * Deletes this user's rows for the topic, matching topic and user without a module filter.
         * SQL errors are ignored.
         */
        public void removeRecord(long topicId) {
            String query = null;
            try {
                Statement st = conn.createStatement();
                query =
                        new StringBuffer().append("delete from _").
                                append(getSiteId()).
                                append("_forum2_watches_query where ").
                                append("topic_id=").append(topicId).
                                append(" and user_id=").append(user_id).
                                toString();
                st.executeUpdate(query);
                st.close();

            } catch (SQLException e) {

            }


        }

        /**
         * True when this user already has the topic saved in the current module; false on no row
         * or an SQL error.
         */
        public boolean isTopicPresent(long topicId) {
            String query = null;

            query = new StringBuffer().
                    append("SELECT * from _").
                    append(getSiteId()).
                    append("_forum2_watches_query where module_id=").
                    append(getModuleId()).
                    append(" and user_id=").
                    append(user_id).
                    append(" and topic_id=").
                    append(topicId).
                    toString();

            try {
                Statement st = conn.createStatement();
                ResultSet rs = st.executeQuery(query);
                if (rs.next()) {
                    return true;
                }
                st.close();
            } catch (SQLException e) {
            }

            return false;
        }
    }

    /**
     * Puts the generated JavaScript call into a row template's link placeholder.
     */
    public String setLink(String code, String link) {
        return TextUtils.replaceAll(code, GO_TOPIC_ACTION_TAG, link);
    }

    public String setTopicName(String code, String name) {
        return TextUtils.replaceAll(code, TOPIC_NAME_TAG, name);
    }

    /**
     * Creates the per-site watches table if it does not exist, using its own ForumDataBaseMySQL
     * connection, which the finally block returns. Creation errors are ignored.
     */
    public void init(Kernel k) {

        String queryString = null;
        // The column order defined here is what addRecord's positional insert depends on.
        queryString = new StringBuffer().append("CREATE TABLE IF NOT EXISTS _").append(getSiteId()).append("_forum2_watches_query").append("(topic_id BIGINT UNSIGNED NOT NULL , user_id BIGINT NOT NULL, module_id BIGINT NOT NULL, state BIGINT NOT NULL)").toString();

        ForumDataBaseMySQL fdb = new ForumDataBaseMySQL();
        Connection c = fdb.getConnection();
        Statement st;
        try {
            st = c.createStatement();
            st.executeUpdate(queryString);
            st.close();

        } catch (SQLException e) {
        }
        finally {
            freeConnection(c);
        }
    }

    /**
     * Nothing to release; each render frees its own connection.
     */
    public void destroy() {

    }

    public String getCellCodeNew() {
        return cellCodeNew;
    }

    /**
     * A replacement row template must keep the link, name and remove tags to be filled in.
     */
    public void setCellCodeNew(String cellCodeNew) {
        this.cellCodeNew = cellCodeNew;
    }

    public String getCellCodeOld() {
        return cellCodeOld;
    }

    public void setCellCodeOld(String cellCodeOld) {
        this.cellCodeOld = cellCodeOld;
    }

    public String getMainBlockCode() {
        return mainBlockCode;
    }

    /**
     * Set from the "blockStyle" configuration key.
     */
    public void setMainBlockCode(String mainBlockCode) {
        this.mainBlockCode = mainBlockCode;
    }

    public String getEmpty() {
        return empty;
    }

    public String getGuest() {
        return guest;
    }

    /**
     * Set from the "empty" configuration key; setGuest below is set from "noAuth".
     */
    public void setEmpty(String empty) {
        this.empty = empty;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public String getAddCell() {
        return addCell;
    }

    /**
     * Set from the "addTopic" configuration key. It should keep ADD_TOPIC_ACTION_TAG so the
     * add_topic call can be inserted.
     */
    public void setAddCell(String addCell) {
        this.addCell = addCell;
    }

}
