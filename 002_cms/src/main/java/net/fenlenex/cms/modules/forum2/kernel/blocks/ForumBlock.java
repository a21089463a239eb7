/*
 * Renders a forum inside a CMS page block and applies the forum edits sent with the request.
 * getHtmlCode stores the request map, sets adminId or moderatorId from the user's role and finds
 * the mode. It then asks the admin, forum-list, topic-list and message-list interfaces in turn,
 * keeps the first non-empty HTML, and otherwise shows the forum list. The inner interfaces share
 * the block's request map, mode, language and adminId, and read ids through getters that prefer
 * the LinkParser's values for a matching link action. Each interface fills HTML templates by
 * replacing placeholder tags, and prefixed configuration keys reach their setters by reflection.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletRequest;

import net.fenlenex.cms.common.mail.MailSender;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.objects.Category;
import net.fenlenex.cms.modules.forum2.kernel.objects.Forum;
import net.fenlenex.cms.modules.forum2.kernel.objects.ForumObject;
import net.fenlenex.cms.modules.forum2.kernel.objects.Message;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;
import net.fenlenex.cms.modules.forum2.kernel.objects.Topic;
import net.fenlenex.cms.modules.forum2.kernel.objects.User;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Page block that shows the forum: categories, topics, messages and the admin interface.
 */

public class ForumBlock extends AbstractBlock implements Constants
{
    
    /**
     * Positions of the four interfaces in the interfaces array. getHtmlCode tries them in array
     * order, and several methods cast interfaces[TOPIC_INDEX] or interfaces[MESSAGE_INDEX] to a
     * concrete class. These numbers must stay in step with the initializer below, or those casts
     * fail with a ClassCastException.
     */
    public final int ADMIN_INDEX = 0;
    public final int FORUM_INDEX = 1;
    public final int TOPIC_INDEX = 2;
    public final int MESSAGE_INDEX = 3;
    /**
     * One instance of each interface is created with the block and kept across requests, so
     * configured templates persist between renders. Order matters: the admin interface gets the
     * first chance. The forum list also answers when mode is null, and it sits before the topic
     * and message lists, which answer only to their own modes.
     */
    Interface[] interfaces =
    {
         new AdminInterface(), new ForumsInterface(), new TopicsInterface() ,new MessagesInterface()
    };
    /**
     * Rebuilt in every getHtmlCode call. getStart, getCategoryId, getForumId and getTopicId
     * dereference it, so those getters need a render in progress.
     */
    private LinkParser parser = null;
    /**
     * Id of the page that hosts the block. sendMessageModerator passes it to the kernel to build
     * the page path used in moderator mails.
     */
    private long pageId = 0;
    private boolean isMain = false;
    /**
     * Language code used to build the Locale for SHORT date-time formatting of message dates and
     * for the page path in moderator mails. It stays empty until the first render.
     */
    private String language = "";
    /**
     * Current mode string, taken from getCurrentMode, or from the parser's mode when there is none
     * and the parser reports a link action. A null mode is the default state, and only the forum
     * list accepts it.
     */
    private String mode = null;
    /**
     * Set to the user's id by verifyUser when the logged-in user has role 1. A non-zero value
     * grants admin rights for deleting, editing and moving, and for the admin pages, throughout
     * the inner interfaces.
     */
    private long adminId = 0;
    /**
     * Set to the user's id by verifyUser when the logged-in user has role 2.
     */
    private long moderatorId = 0;
    
    /**
     * Constructor.
     */
    
    public ForumBlock(Kernel kernel)
    {
        super(kernel);
        // Type name the base block records for this block.
        setType("ForumBlock");
    }
    
    /**
     * Initialises the block.
     */
    
    public void init(Kernel kernel)
    {
    }
    
    /**
     * Initilise variables.
     */
    
    private void initVariables(long pageId, String language, boolean isMain)
    {
        // Copied into fields so the inner interface classes, which take no parameters for these
        // values, can read them during the same render.
        this.pageId = pageId;
        this.language = language;
        this.isMain = isMain;
    }
    
    /**
     * Gets the HTML code for the block.
     */
    
    public String getHtmlCode(Map reqMap, long pageId, String language, boolean isMain)
    {
        // Stored first because verifyUser, every parameter getter and the inner interfaces all
        // read this map. submitMessage also writes a computed start back into it.
        this.reqMap = reqMap;
        // Called for its side effect of setting adminId or moderatorId from the logged-in user's
        // role; the boolean result is not used here.
        verifyUser();
        initVariables(pageId, language, isMain);
        int i = 0;
        String html = "";
        // A fresh parser per render, so the link values consulted by the id and start getters
        // belong to this request.
        parser = new LinkParser();
        // The explicit mode takes priority. The parser's mode is used only when no mode was found
        // and the parser reports a link action.
        mode = getCurrentMode();
        if( mode == null && parser.isLinkAction() ) mode = parser.mode; 
        // Each interface returns an empty string when the mode is not its own or its data is
        // missing, so the loop stops at the first one that produced markup. For mode
        // "ForumBlock_topic", the admin and forum interfaces return "" and the topic interface
        // renders the list.
        while( html.equals("") && i < interfaces.length )
        {
            html = interfaces[i++].getHtmlCode();
        }
        // Reached when no interface answered, for example on an unknown mode, or when the topic
        // list could not find the requested category or forum. The private getListForums is
        // reachable here because an outer class shares private access with its inner classes.
        if( html.equals("") ) html = ((ForumsInterface)interfaces[FORUM_INDEX]).getListForums();
        return html;
    }
    
    /**
    * Заменяет конструкции [URL=] на ссылины
    */
    
    private String replaceLinkTags(String str)
    {
        // Converts [URL=address]title[/URL] pairs into anchors one at a time, finding the first
        // opening tag again after each replacement. Addresses that fail isSafeUrl become "#". For
        // "see [URL=page.html]docs[/URL]" the result is "see <a href="page.html"
        // target="_blank">docs</a>".
        int first = str.indexOf("[URL=");
        // Position of the "]" that closes the first opening tag. The loop keeps going only while a
        // closing "[/URL]" follows it.
        int second = str.indexOf("]", first + 5);
        String newStr = str;
        while( first != -1 && first != -1 && newStr.indexOf("[/URL]", second + 1) != -1 )
        {
            // Address and title are cut out with TextUtils.substringBetween. The exact tag text
            // rebuilt from them is what replaceFirst swaps for the anchor, so the title runs up to
            // the first "[/URL]" after the address.
            String url = TextUtils.substringBetween(newStr, "[URL=", "]", 1, 1);
            String title = TextUtils.substringBetween(newStr, "URL=" + url + "]", "[/URL]", 1, 1);
            String link = "<a href=\"" + (isSafeUrl(url) ? url : "#") + "\" target=\"_blank\">" + title + "</a>";
            newStr = TextUtils.replaceFirst(newStr, "[URL=" + url + "]" + title + "[/URL]", link);
            first = newStr.indexOf("[URL=");
            second = newStr.indexOf("]", first + 5);
        }
        // Removes tag fragments left after the loop, such as an opening tag with no closing tag.
        // Longer patterns go before their shorter parts, so "[URL=x" becomes "x" rather than "=x",
        // and "[/URL]" goes before "/URL]" and "/URL".
        newStr = TextUtils.replaceAll(newStr, "[URL=", "");
        newStr = TextUtils.replaceAll(newStr, "[URL", "");
        newStr = TextUtils.replaceAll(newStr, "[/URL]", "");
        newStr = TextUtils.replaceAll(newStr, "/URL]", "");
        newStr = TextUtils.replaceAll(newStr, "/URL", "");
        newStr = TextUtils.replaceAll(newStr, "URL]", "");
        return newStr;
    }
    
    /**
     * Returns true if the address is a web or mail link, or has no scheme.
     */
    
    private boolean isSafeUrl(String url)
    {
        // A null address counts as unsafe, so replaceLinkTags emits "#" for it.
        if( url == null ) return false;
        // Trimmed and lower-cased so leading spaces or capitals in the scheme do not change the
        // outcome.
        String lower = url.trim().toLowerCase();
        // These four schemes are accepted without further checks.
        if( lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("ftp:")
            || lower.startsWith("mailto:") ) return true;
        // For other addresses, the head is everything before the first '/', '?' or '#'. A ':' in
        // the head means some other scheme, and a '&' there is also refused. "page.html?a=b:c" has
        // head "page.html" and passes; "javascript:x" has head "javascript:x" and fails; "/docs"
        // has an empty head and passes.
        int end = lower.length();
        for( int i = 0; i < lower.length(); i++ )
        {
            char c = lower.charAt(i);
            if( c == '/' || c == '?' || c == '#' ) { end = i; break; }
        }
        String head = lower.substring(0, end);
        return head.indexOf(':') == -1 && head.indexOf('&') == -1;
    }
    
    /**
     * Verifies if an IP address is blocked.
     */
    
    private boolean isBlockedIp(String ip)
    {
        // Looks up the blocked flag for an address in the site's forum2 IP table, whose name
        // carries the site id. No row and a database error both give false. The outer finally
        // hands the connection back on every path, including the early return.
        Connection con = getConnection();
        try
        {
            // Only the table name is concatenated, from the site id; the address itself is bound
            // as a parameter.
            PreparedStatement stmt = con.prepareStatement("select is_blocked from _" + getSiteId() 
                + "_forum2_ip where ip=? limit 1");
            try
            {
                stmt.setString(1, ip);
                ResultSet rs = stmt.executeQuery();
                // Only the first matching row counts, because of the limit clause and the single
                // call to next.
                if( rs.next() ) return rs.getBoolean("is_blocked"); 
                stmt.close();
            }
            finally
            {
                stmt.close();
            }
        }
        catch( SQLException ex )
        {
            // Errors are logged and treated as "not blocked", so rendering continues.
            Log2.logError(getClass(), ex);
            return false;
        }
        finally
        {
            freeConnection(con);
        }
        return false;
    }
    
    /**
     * Get the IP address for the current user.
     */
    
    private String getCurrentIp()
    {
        // The context's request is cast to a servlet request. getRemoteAddr gives the address of
        // the client, or of the last proxy in front of the server.
        return ((ServletRequest)getContext().getRequest()).getRemoteAddr();
    }
    
    /**
     * Filter HTTP tags to avoid hacks.
     */
    
    public String filterTags(String buf)
    {
        // Every name, title, summary and message text that this block stores passes through here
        // before it is saved.
        return  NameSanitizer.sanitize(buf);
    }
    
    /**
     * Verifies if the user is allowed to modify data.
     */
    
    private boolean verifyUser()
    {
        // Resolves the role of the user named by the LoginBlock_userId request value. Role 1
        // records the id in adminId and role 2 in moderatorId, each returning true. A missing,
        // non-numeric or zero id, an absent module, an unknown user or any other role returns
        // false and leaves both fields as they were.
        if( reqMap.containsKey("LoginBlock_userId") )
        {
            // Only the first value of the parameter array is used.
            String strId = ((String[])reqMap.get("LoginBlock_userId"))[0];
            long userId = 0;
            // A non-numeric id leaves userId at 0, which the next check treats as no login.
            try { userId = Long.parseLong(strId); } catch( NumberFormatException ex ) {}
            if( userId != 0 )
            {
                Module module = getModule();
                if( module != null )
                {
                    User user = module.getUser(userId);
                    // Role 1 is checked before role 2, so a user with role 1 never reaches the
                    // moderator branch.
                    if( user != null && user.getRole() == 1 )
                    {
                        adminId = user.getId();
                        return true;
                    }
                    if( user != null && user.getRole() == 2 )
                    {
                        moderatorId = user.getId();
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * Sets configuration for the block.
     */
    
    public void setConfiguration(Map confiMap)
    {
        // A copy of the map, empty when the argument is null, is stored as the block's own
        // configuration.
        Map newMap = new HashMap();
        if( confiMap != null ) newMap.putAll(confiMap);
        // Each interface receives the caller's map and keeps only the keys with its own prefix, so
        // one map configures all four.
        for( int i = 0; i < interfaces.length; i++ )
        {
            interfaces[i].setConfiguration(confiMap);
        }
        setConfiMap(newMap);
    }
    
    /**
     * Verify if a user name (login) was already used.
     */
    
    private boolean verifyLogin(String login)
    {
        // Returns true when any row in the site's forum2 user table has this login. Errors are
        // logged and reported as false, the same answer as an unused login, and addModerator then
        // treats the name as free.
        Connection con = getConnection();
        try
        {
            // The login is bound as a parameter; only the table name is built from the site id.
            PreparedStatement stmt = con.prepareStatement("select login from _" + getSiteId() 
                + "_forum2_user where login=?");
            try
            {
                stmt.setString(1, login);
                ResultSet rs = stmt.executeQuery();
                if( rs.next() ) return true; 
                stmt.close();
            }
            finally
            {
                stmt.close();
            }
        }
        catch( SQLException ex )
        {
            Log2.logError(getClass(), ex);
            return false;
        }
        finally
        {
            freeConnection(con);
        }
        return false;
    }
    
    /**
     * Get the current User.
     */
    
    private User getUser(boolean isMain)
    {
        // Reads the user id from LoginBlock_userId when isMain is true, otherwise from
        // LoginBlock_view_userId, and asks the module for that user. A missing key, a bad number,
        // a missing module or an unknown id all give null. Every call in this file passes true.
        long id = 0;
        User user = null;
        String doneEvent = "";
        String type = (isMain) ?"LoginBlock_userId" : "LoginBlock_view_userId";
        if( reqMap.containsKey(type) )
        {
            try
            {
                // Any exception, including one from a non-numeric value, is swallowed and leaves
                // user null.
                id = Long.parseLong(((String[])reqMap.get(type))[0]);
                Module module = getModule();
                if( module != null ) user = module.getUser(id);
            }
            catch( Exception ex ) { }
        }
        return user;
    }
    
    /**
     * Get the current start point.
     */
    
    private long getStart()
    {
        // The parser's start wins only when it reports a link action and its mode equals the
        // current mode; otherwise the ForumBlock_start request value is used, or 0. mode is
        // dereferenced here, so it must be non-null, as it is in the mode handlers that call this
        // getter.
        if( parser.isLinkAction() && mode.equals(parser.mode) ) return parser.start;
        return getLongParameter("ForumBlock_start");
    }
    
    /**
     * Get the current category id.
     */
    
    private long getCategoryId()
    {
        // Same precedence as getStart: the parser's category id for a matching link action, else
        // the ForumBlock_categoryId request value, else 0.
        if( parser.isLinkAction() && mode.equals(parser.mode) ) return parser.categoryId;
        return getLongParameter("ForumBlock_categoryId");
    }
    
    /**
     * Get the current forum id.
     */
    
    private long getForumId()
    {
        // Uses the same condition as the category getter, so a category id and a forum id read in
        // one render come from the same source, and the forum is looked up in the matching
        // category.
        if( parser.isLinkAction() && mode.equals(parser.mode) ) return parser.forumId;
        return getLongParameter("ForumBlock_forumId");
    }
    
    /**
     * Get the current topic id.
     */
    
    private long getTopicId()
    {
        // The parser's topic id for a matching link action, else the ForumBlock_topicId request
        // value, else 0.
        if( parser.isLinkAction() && mode.equals(parser.mode) ) return parser.topicId;
        return getLongParameter("ForumBlock_topicId");
    }
    
    /**
     * Get the current message id.
     */
    
    private long getMessageId()
    {
        // Unlike the other id getters, the message id comes only from the request and never from
        // the parser.
        return getLongParameter("ForumBlock_messageId");
    }
    
    /**
     * Get the value of a parameter sent to the server as a long value.
     */
    
    private long getLongParameter(String name)
    {
        // Parses the first value of the named parameter. An absent key, an empty array, a
        // non-numeric value or a value of another type all yield 0, because every exception is
        // caught.
        long value = 0;
        if( reqMap.containsKey(name) )
        {
            try
            {
                value = Long.parseLong(((String[])reqMap.get(name))[0]);
            }
            catch( Exception ex ) { }
        }
        return value;
    }
    
    /**
     * Get the value of a parameter sent to the server as a boolean value.
     */
    
    private boolean getBooleanParameter(String name)
    {
        // True when the parameter is present with any first value other than exactly "false", so
        // "0" or an empty string read as true. An absent parameter reads as false.
        String value = "";
        if( reqMap.containsKey(name) )
        {
            if( ((String[])reqMap.get(name))[0].equals("false") ) return false;
            return true;
        }
        return false;
    }

    /**
     * Destroys the current block.
     */
    
    public void destroy()
    {
    }
    
    /**
     * Get a String value of a paramater sent to the server.
     */
    
    private String getParameter(String name)
    {
        // First value of the parameter, or null when it is absent; callers use null to mean "not
        // sent".
        String value = null;
        if( reqMap.containsKey(name) )
        {
           value = ((String[])reqMap.get(name))[0];
        }
        return value;
    }
    
    /**
     * Returns an array of interfaces.
     */
    
    public Interface[] getInterfaces()
    {
        // Returns the block's own array, so changes made to its slots affect the block itself.
        return interfaces;
    }
    
    /**
     * Displays all forums of the categories.
     */
    public class ForumsInterface implements Interface
    {
        /**
         * Configuration keys beginning with this prefix are routed to this interface. The rest of
         * the key names the setter, so "forums_forumLinkClassName" calls setForumLinkClassName.
         */
        public final String NAME_PREFIX = "forums_";
        /**
         * Mode value that selects the forum list; a null mode selects it too.
         */
        private final String FORUMS_MODE = "ForumBlock_category";
        /**
         * Page layout for the list. Each "<forums/>" marks one column and getColumnCount counts
         * them, so this default gives three columns, filled left to right.
         */
        private String frameForumBlock = 
              "<table width=\"100%\" height=\"\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\"><tr>\n"
            + "<td valign=\"top\" width=\"30%\"><forums/></td>\n"
            + " <td width=\"5%\">  <td>\n"
            + "<td valign=\"top\" width=\"30%\">\n <forums/></td>"
            +"<td width=\"5%\">  <td>\n"
            + "<td valign=\"top\" width=\"30%\"><forums/></td></tr></table>";
        /**
         * Opens one category's chunk of HTML; "<category_name/>" receives the category name.
         */
        private String beginCategoryBlockStyle = 
              "<table cellpadding=\"3\" cellspacing=\"0\" width=\"100%\"><tr>\n"
            + " <td style=\"background-color:#F4F4F4; border-top:0px solid #dadada;\">"
            + "<b><category_name/></b></td></tr>";
        private String endCategoryBlockStyle = "</table><br>";
        /**
         * Row template added once per forum. getListForums fills "<status/>" and "<forum_name/>",
         * and also "<forum_summary/>", "<topics_count/>" and "<messages_count/>" when a configured
         * template contains them.
         */
        private String forumNameStringStyle = "<tr><td><status/> <forum_name/></td></tr>";
        /**
         * CSS class put on each forum link.
         */
        private String forumLinkClassName = "";
        /**
         * Image addresses for the unchanged and updated status icons. Only the exact text "no
         * resource" suppresses the image; any other value, empty included, is written into an img
         * src.
         */
        private String forumResourceStatusNo = "";
        private String forumResourceStatusYes = "";
        private String forumResourceStatusNoName = "";
        private String forumResourceStatusYesName = "";
        
        /**
         * Get the HTML code of the interface.
         */
        
        public String getHtmlCode()
        {
            // Answers both the default state, with no mode, and the category mode, so this list is
            // shown when nothing more specific is requested.
            String html = "";
            if( mode == null || mode.equals(FORUMS_MODE) )
            {
                html = getListForums();
            }
            return html;
        }
        
        /**
         * Sets the configuration for the interface.
         */
        
        public void setConfiguration(Map confiMap)
        {
            // Keys must be Strings and values String arrays, as the casts require; only the first
            // array element is applied.
            for( Iterator it = confiMap.keySet().iterator(); it.hasNext(); )
            {
                String key = (String)it.next();
                if( key.startsWith(NAME_PREFIX) )
                {
                    setParameter(key, ((String[])confiMap.get(key))[0]);
                }
            }
        }
        
        /**
         * Sets the values for individual properties.
         */
        
        private void setParameter(String name, String value)
        {
            // Strips the prefix and upper-cases the next letter to form the setter name. It then
            // looks up a public one-argument setter for the value's class, String, on this
            // object's runtime class. A missing setter or a failing call is swallowed and the old
            // value stays. "forums_frameForumBlock" with a template string becomes
            // setFrameForumBlock(template).
            String method = name.substring(NAME_PREFIX.length(), name.length());
            method = method.substring(0, 1).toUpperCase() + 
                method.substring(1, method.length());
            Class[] parTypes = { value.getClass() };
            try
            {
                Method m = getClass().getMethod("set" + method, parTypes);
                m.invoke(this, new Object[] {value} );
            }
            catch( Exception e )
            {
            }
        }
        
        /**
         * Returns the HTML code corresponding to the forums of the page.
         */
        
        private String getListForums()
        {
            // Renders one HTML chunk per category, each holding a row per forum with a status icon
            // and a script link. It then spreads the chunks over the layout's columns and appends
            // the script functions the links call. Without a module it returns an empty string.
            String html = "";
            // Number of columns in the current layout. It is the divisor below, so the layout must
            // contain at least one "<forums/>".
            int count = getColumnCount();
            // Logged-in user, if any; it is only used to compare the last visit with each forum's
            // last update for the status icon.
            User user = getUser(true);
            String[] styleForumObject = new String[]{};
            Module module = getModule();
            if( module != null ) 
            {
                // All categories, from index 0 up to the module's category count.
                Category[] categorys = module.getCategorysInterval(0, module.getCategoryCount());
                String[] strCategorys = new String[categorys.length];
                for( int i = 0; i < categorys.length; i++ )
                {
                    if( categorys[i] != null )
                    {
                        // The chunk starts as an empty string so that the += below does not
                        // prepend the text "null".
                        if( strCategorys[i] == null ) strCategorys[i] = "";
                        strCategorys[i] += beginCategoryBlockStyle;
                        // Placeholders are filled in the accumulated chunk. Earlier rows were
                        // already filled, so only the newest template text still holds
                        // placeholders, and replaceAll affects just that part.
                        strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                            "<category_name/>", categorys[i].getName());
                        Forum[] forums = categorys[i].getForumsInterval(0, categorys[i].getForumCount());
                        for( int j = 0; j < forums.length; j++ )
                        {
                            if( forums[j] != null )
                            {
                                // The link runs the script call that Script.NamesFun.toForum
                                // builds from this forum's category and forum ids with a start of
                                // 0, so it opens the first page of topics.
                                String link = "<a href=\"javascript:" + Script.NamesFun.toForum(
                                    forums[j].getCategoryId(), forums[j].getId(), 0L)
                                    + "\" class=\"" + forumLinkClassName + "\" >";
                                String linkEnd = "</a>";
                                // A fresh row template is appended for each forum and filled
                                // below, one forum at a time.
                                strCategorys[i] += forumNameStringStyle;
                                // The "yes" icon marks forums updated since the logged-in user's
                                // last visit. Anonymous viewers, and forums not updated since that
                                // visit, get the "no" icon.
                                if( user != null && user.getLastVisitDate() < forums[j].getLastDateUpdate() )
                                {
                                    // The "no resource" value drops the icon and leaves only the
                                    // name in the row.
                                    if( !getForumResourceStatusYes(false).equals("no resource") )
                                    {
                                        strCategorys[i] = TextUtils.replaceAll(
                                            strCategorys[i] ,"<status/>", 
                                            "<img src='" + getForumResourceStatusYes(false) + "' >");
                                    }
                                    else
                                    {
                                        strCategorys[i] = TextUtils.replaceAll(
                                            strCategorys[i] ,"<status/>", "");
                                    }
                                }
                                else
                                {
                                    if( !getForumResourceStatusNo(false).equals("no resource") )
                                    {
                                        strCategorys[i] = TextUtils.replaceAll(
                                            strCategorys[i], "<status/>", 
                                            "<img src='" + getForumResourceStatusNo(false)+ "' >");
                                    }
                                    else
                                    {
                                        strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                                            "<status/>", "");
                                    }
                                }
                                // Name, summary and counts are filled after the status, so each
                                // forum's row is complete before the next row is appended.
                                strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                                    "<forum_name/>", link + forums[j].getName(false) + linkEnd);
                                strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                                    "<forum_summary/>", forums[j].getSummary(false));
                                strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                                    "<topics_count/>", String.valueOf(forums[j].getTopicCount()));
                                strCategorys[i] = TextUtils.replaceAll(strCategorys[i],
                                    "<messages_count/>", String.valueOf(forums[j].getMessagesCount()));
                            }
                        }
                        // The chunk is closed only for non-null categories, matching the opening
                        // above.
                        strCategorys[i] += endCategoryBlockStyle;
                    }
                }
                // Number of chunks per column and number of leftover chunks. With 7 categories and
                // 3 columns, countCategory is 2 and resto is 1, so the first column takes chunks 0
                // to 2, the second 3 and 4, and the third 5 and 6.
                int countCategory = strCategorys.length / count;
                // With fewer chunks than columns the quotient is 0, so no leftovers are shared out
                // and countCategory becomes 1 below. For example, 2 categories in 3 columns fill
                // the first two columns and leave the third empty.
                int resto = (countCategory == 0) ? 0 : strCategorys.length % count;
                int k = 0;
                // Hidden form inputs from Script.Inputs come before the layout, so the link
                // scripts have fields to fill.
                String strHtml = html + Script.Inputs.forumBlock(getModuleId()) + frameForumBlock;
                String strFor = "";
                if( countCategory == 0 ) countCategory = 1;
                for( int i = 0; i < strCategorys.length; i++ )
                {
                    // Chunks collect in strFor until the column's quota is reached; the collected
                    // text then replaces the first remaining "<forums/>".
                    if( k < countCategory )
                    {
                        strFor += strCategorys[i];
                        k++;
                        if( k == countCategory )
                        {
                            if( resto > 0 )
                            {
                               // Each of the first resto columns takes one extra chunk. i is
                               // advanced so the loop does not add that chunk again.
                               strFor += strCategorys[++i];
                               resto--;
                            }
                            strHtml = TextUtils.replaceFirst(strHtml, 
                                "<forums/>", strFor);
                            strFor = "";
                            k = 0;
                        }
                    }
                }
                // Markers of columns that received nothing are removed.
                strHtml = TextUtils.replaceAll(strHtml, "<forums/>", "");
                // The functions behind the forum and topic links are added after the layout.
                strHtml = strHtml + Script.Functions.toForum(getModuleId())
                    + Script.Functions.toTopic(getModuleId());
                return strHtml;
            }
            return html;
        }
        
        /**
         * Get the number of columns for the current configuration.
         */
        
        private int getColumnCount()
        {
            // Counts non-overlapping "<forums/>" markers in the layout, searching again just past
            // each match; the default layout gives 3.
            int count = 0;
            String frame = "<forums/>";
            int index = frameForumBlock.indexOf("<forums/>", 0); 
            while( index != -1 )
            {
                count++;
                index = frameForumBlock.indexOf("<forums/>", index + frame.length()); 
            }
            return count;
        }
        
        /**
         * Set frame for forums.
         */
        
        public void setFrameForumBlock(String str)
        {
            // Public setters are the targets of setParameter's reflection, so each setter's name
            // minus "set" forms the configuration key after the prefix; renaming a setter changes
            // its key.
            frameForumBlock = str;
        }
        
        /**
         * Get frame for forums.
         */
        
        public String getFrameForumBlock(boolean prepareToSend)
        {
            // With prepareToSend true, the template passes through NameSanitizer before being
            // handed out. Every call in this block's rendering code passes false and gets the raw
            // value.
            if( prepareToSend ) return NameSanitizer.sanitize( frameForumBlock);
            return frameForumBlock;
        }
        
        /**
         * Get Style class name for link forums.
         */
        
        public String getForumLinkClassName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumLinkClassName);
            return forumLinkClassName;
        }
        
        /**
         * Set Style class name for link forums.
         */
        
        public void setForumLinkClassName(String str)
        {
            forumLinkClassName = str;
        }
        
        /**
         * Get Style for begin category.
         */
        
        public String getBeginCategoryBlockStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( beginCategoryBlockStyle);
            return beginCategoryBlockStyle;
        }
        
        /**
         * Set Style for begin category.
         */
        
        public void setBeginCategoryBlockStyle(String str)
        {
            beginCategoryBlockStyle = str;
        }
        
        /**
         * Get Style for end category.
         */
        
        public String getEndCategoryBlockStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( endCategoryBlockStyle);
            return endCategoryBlockStyle;
        }
        
        /**
         * Set Style for end category.
         */
        
        public void setEndCategoryBlockStyle(String  str)
        {
            endCategoryBlockStyle = str;
        }
        
        /**
         * Get Style for forum name.
         */
        
        public String getForumNameStringStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumNameStringStyle);
            return forumNameStringStyle;
        }
        
        /**
         * Set Style for forum name.
         */
        
        public void setForumNameStringStyle(String  str)
        {
            forumNameStringStyle = str;
        }
        
        /**
         * Get Style for forumResourceStatusNo.
         */
        
        public String getForumResourceStatusNo(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumResourceStatusNo);
            // getListForums reads the raw value and compares it with "no resource" to decide
            // whether an icon is drawn.
            return forumResourceStatusNo;
        }
        
        /**
         * Set Style for forumResourceStatusNo.
         */
        
        public void setForumResourceStatusNo(String  str)
        {
            forumResourceStatusNo = str;
        }      
        
        /**
         * Get Name of forumResourceStatusNo.
         */
        
        public String getForumResourceStatusNoName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumResourceStatusNoName);
            return forumResourceStatusNoName;
        }
        
        /**
         * Set Name of forumResourceStatusNo.
         */
        
        public void setForumResourceStatusNoName(String  str)
        {
            forumResourceStatusNoName = str;
        }
        
        /**
         * Get Name of forumResourceStatusYes.
         */
        
        public String getForumResourceStatusYesName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumResourceStatusYesName);
            return forumResourceStatusYesName;
        }
        
        /**
         * Set Name of forumResourceStatusYes.
         */
        
        public void setForumResourceStatusYesName(String  str)
        {
            forumResourceStatusYesName = str;
        }
        
        /**
         * Get Style for forumResourceStatusYes.
         */
        
        public String getForumResourceStatusYes(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( forumResourceStatusYes);
            return forumResourceStatusYes;
        }
        
        /**
         * Set Style for forumResourceStatusYes.
         */
        
        public void setForumResourceStatusYes(String  str)
        {
            forumResourceStatusYes = str;
        }

        /**
         * Returns the prefix to identify the properties of the interface.
         */
        
        public String getPrefix()
        {
            // Prefix that routes configuration keys to this interface.
            return NAME_PREFIX;
        }
    }


    /**
     * Displays all topics of a forum.
     */
    public class TopicsInterface implements Interface
    {
        /**
         * Keys starting with "topics_" configure this interface; "topics_topicRange" with "20"
         * reaches setTopicRange(String) and sets 20 topics per page.
         */
        public final String NAME_PREFIX = "topics_";
        /**
         * Only this exact mode makes the topic list answer in getHtmlCode.
         */
        private final String TOPICS_MODE = "ForumBlock_topic";
        /**
         * Opening template. Its script defines changeBG, which writes a row-opening tag with one
         * of two background colours, and resets the toggle i2. "<messages_count/>" and
         * "<topics_count/>" receive the forum's totals.
         */
        private String beginTopicBlockStyle = "<script>function changeBG(i1){if (i1==true)\n" +
                "document.write('<tr style=\"background-color:#F4F4F4\">');else if (i1==false) " +
                "document.write('<tr style=\"background-color:#E5E5E5\">');} i2 = false;" + "</script>"+
                "<table width=\"100%\" cellpadding=\"3\" cellspacing=\"0\"><tr>" +
                "<td><i><messages_count/> messages in <topics_count/> topics</i></td>" +
                "<tr>";
        /**
         * Closes the table after the footer.
         */
        private String endTopicBlockStyle = "</table>";
        /**
         * Column headings, appended once after the opening block.
         */
        private String topicHeaderStyle = "<tr bgcolor=\"#0041A3\" " +
                "style=\"color:white; font-weight:bold\">\n<td style=\"color:white; " +
                "border-right:1px solid #E5E5E5;\">Topic</td> \n<td style=\"color:white; " +
                "border-right:1px solid #E5E5E5;\">Author</td>\n" +
                "<td style=\"color:white; " +
                "border-right:1px solid #E5E5E5;\">Replies</td> \n" +
                "<td style=\"color:white;\">Last Post</td>" +
                "<td style=\"color:white;\"></td></tr>";
        /**
         * Per-topic row. Its script flips i2 and calls changeBG, which writes the opening tr, so
         * rows alternate colours. The placeholders take the name link, author, replies, last post
         * date and author, and the moderator links.
         */
        private String topicStringStyle = "<script>i2 = !i2; changeBG(i2)</script>" +
                "<td><topic_name/></td> <td><user_name/></td>"+
                "<td><replies/></td> <td><last_date/> by <last_user_name/></td>"+
                "<td><delete_link/></td></tr>";
        /**
         * Footer with the page count, the paging links, and an add-topic link whose script action
         * fills "<add_topic_action/>".
         */
        private String topicFooterStyle = "<tr><td colspan=\"4\"><br></td></tr><tr><td " +
                "colspan=\"3\"><pages_count/> pages  " +
                "[ <first_link/> | <back_link/> | <links/> | <next_link/> | <last_link/> ]" +
                "</td><td></td> <td align=\"right\"><a class=\"link2a\" href=\"javascript:" +
                "<add_topic_action/>\"> add topic </a></td></tr>";
        /**
         * Status icons for topics; "no resource" means no image.
         */
        private String topicResourceStatusNo = "no resource";
        private String topicResourceStatusYes = "no resource";
        private String topicResourceStatusNoName = "";
        private String topicResourceStatusYesName = "";
        /**
         * CSS classes for the topic name link and for the author links.
         */
        private String topicLinkClassName = "link2";
        private String topicAuthorLinkClassName = "link2";
        /**
         * Text labels for the paging links, used when the matching resource below is "no
         * resource"; any other resource value is used as an image address instead.
         */
        private String topicLinkBack = "back";
        private String topicLinkNext = "next";
        private String topicLinkFirst = "first";
        private String topicLinkLast = "last";
        private String topicLinkBackResource = "no resource";
        private String topicLinkNextResource = "no resource";
        private String topicLinkFirstResource = "no resource";
        private String topicLinkLastResource = "no resource";
        /**
         * Text shown in place of an author name when the message or its user record cannot be
         * found.
         */
        private String deleteUserText = "deleted";
        /**
         * Move link template; "<move_action/>" gets the move script call. It is placed only where
         * the row template contains "<move_link/>", which the default row does not.
         */
        private String moveTopicLinkStyle = "<a href=\"javascript:<move_action/>\">move</a>&nbsp;";
        /**
         * CSS class of the paging links.
         */
        private String topicLinksClassName = "link2a";
        /**
         * Topics per page. The setters keep it at 1 or more, and the page counts divide by it.
         */
        private int topicRange = 15;
        /**
         * How many numbered page links appear on each side of the current page.
         */
        private int topicCountPagesLink = 3;
        /**
         * Delete link template; "<delete_action/>" receives the delete script call for the topic's
         * first message.
         */
        private String deleteTopicLinkStyle = "<a href=\"javascript:<delete_action/>\">delete</a>&nbsp;";

        /**
         * Get the HTML code of the interface.
         */
        
        public String getHtmlCode()
        {
            // Answers only in topic mode. Other interfaces call getListTopics directly after they
            // change data.
            String html = "";
            if( mode != null && mode.equals(TOPICS_MODE) )
            {
                html = getListTopics();
            }
            return html;
        }
        
        /**
         * Sets the configuration for the interface.
         */
        public void setConfiguration(Map confiMap)
        {
            // Same routing as the forum interface, with this interface's prefix.
            for( Iterator it = confiMap.keySet().iterator(); it.hasNext(); )
            {
                String key = (String)it.next();
                if( key.startsWith(NAME_PREFIX) )
                {
                    setParameter(key, ((String[])confiMap.get(key))[0]);
                }
            }
        }
        
        /**
         * Set the values of individual parameters.
         */
        
        private void setParameter(String name, String value)
        {
            // The parameter type comes from the value, which is a String, so configuration reaches
            // the String overloads of setTopicRange and setTopicCountPagesLink.
            String method = name.substring(NAME_PREFIX.length(), name.length());
            method = method.substring(0, 1).toUpperCase() + 
                method.substring(1, method.length());
            Class[] parTypes = { value.getClass() };
            try
            {
                Method m = getClass().getMethod("set" + method, parTypes);
                m.invoke(this, new Object[] {value} );
            }
            catch( Exception e )
            {
            }
        }
        
        /**
         * Get the HTML code corresponding to all topics of a forum.
         */
        
        private String getListTopics()
        {
            // Renders one page of a forum's topics: script helpers, a counts header, column
            // headings, one row per topic, and a footer with paging and the add-topic link. A
            // missing module, category or forum gives an empty string, which lets getHtmlCode fall
            // back to the forum list.
            long categoryId = getCategoryId();
            long forumId = getForumId();
            long start = getStart();
            User user = getUser(true);
            String html = "";
            Module module = getModule();
            if( module != null )
            {
                int i = 0;
                // Script functions for forum, topic, user, message and login actions, plus the
                // hidden inputs, come first so the links in the rows can call them.
                html = html + Script.Functions.toForum(getModuleId()) + "\n";
                html = html + Script.Functions.toTopic(getModuleId()) + "\n";
                html = html + Script.Functions.toUser(getModuleId()) + "\n";
                html = html + Script.Functions.addMessage(getModuleId()) + "\n";
                html = html + Script.Inputs.forumBlock(getModuleId()) + "\n";
                html = html + Script.Functions.toLogin(getModuleId());
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                    Forum forum = category.getFoum(forumId);
                    if( forum != null )
                    {
                        // Delete and move script functions are added only for a moderator of this
                        // forum or an admin.
                        if( (user != null  && forum.isExistModerator(user.getId())) || adminId != 0 )
                        {
                            html = html + Script.Functions.deleteMessage(getModuleId());
                            html = html + Script.Functions.toMoveTopic(getModuleId());
                        }
                        String strHtml = html + getBeginTopicBlockStyle(false);
                        strHtml = TextUtils.replaceAll(strHtml, "<topics_count/>", 
                            String.valueOf(forum.getTopicCount()));
                        strHtml = TextUtils.replaceAll(strHtml, "<messages_count/>", 
                            String.valueOf(forum.getMessagesCount()));
                        strHtml = strHtml + getTopicHeaderStyle(false);
                        // Clamps start to the last topic index: with 10 topics, a start of 40
                        // becomes 9; with no topics it becomes -1.
                        if( start > forum.getTopicCount() - 1 ) start = forum.getTopicCount() - 1;
                        // End of the slice, capped at the topic count: 37 topics, 15 per page and
                        // start 30 give an end of 37.
                        long end = getTopicRange() + start;
                        if( end > forum.getTopicCount() ) end = forum.getTopicCount();
                        Topic[] topics = forum.getTopicsInterval(start, end);
                        for( i = 0; i < topics.length; i++ )
                        {
                            if( topics[i] != null )
                            {
                                // The topic name link opens the topic at its first message page.
                                String link = "<a href=\"javascript:" + 
                                    Script.NamesFun.toTopic(forum.getCategoryId(), forum.getId(),
                                    topics[i].getId(), 0L, 0L)
                                    + "\" class=\"" + topicLinkClassName + "\" >";
                                String topicStr = TextUtils.replaceAll(topicStringStyle, 
                                    "<topic_name/>", link + topics[i].getName() + "</a>");
                                long replies = 0;
                                // Replies are the messages after the opening one, so topics with 0
                                // or 1 message show 0.
                                if( topics[i].getMessageCount() > 1 ) replies = topics[i].getMessageCount() - 1;
                                topicStr = TextUtils.replaceAll(topicStr, "<replies/>", String.valueOf(replies));
                                // The author text defaults to the deleted-user text when the first
                                // message or its user record is missing.
                                String userStr = getDeleteUserText(false);
                                link = "";
                                String endLink = "";
                                // The first message in the order the message list uses, tree or
                                // flat, supplies the author column.
                                Message[] messages = topics[i].getMessagesInterval(0, 1, 
                                    ((MessagesInterface)interfaces[MESSAGE_INDEX]).isListMessagesAsTree());
                                if( messages.length != 0 && messages[0] != null )
                                {
                                    User usr = module.getUser(messages[0].getAuthor());
                                    if( usr != null )
                                    {
                                        userStr = usr.getScreenName(true); 
                                        // Logged-in viewers get a link to the author's profile;
                                        // anonymous viewers get a link that runs the login action.
                                        if( user != null )
                                        {
                                            link = "<a href=\"javascript:" + 
                                                Script.NamesFun.toUser(usr.getId(), true)
                                                + "\" class=\"" + topicAuthorLinkClassName + "\" >";
                                        }
                                        else
                                        {
                                            link = "<a href=\"javascript:" + 
                                                Script.NamesFun.toLogin(true)
                                                + "\" class=\"" + topicAuthorLinkClassName + "\" >";
                                        }
                                        endLink = "</a>";
                                    }
                                }
                                topicStr = TextUtils.replaceAll(topicStr, "<user_name/>", 
                                    link + userStr + endLink);
                                userStr = getDeleteUserText(false);
                                link = "";
                                endLink = "";
                                String date = "";
                                // The message in the final position of the same ordering supplies
                                // the last-post column. For an empty topic the index is clamped to
                                // 0.
                                long idx = topics[i].getMessageCount() - 1;
                                if( idx < 0 ) idx = 0;
                                long end1 = topics[i].getMessageCount();
                                Message[] lastMessages = topics[i].getMessagesInterval(idx, end1, 
                                    ((MessagesInterface)interfaces[MESSAGE_INDEX]).isListMessagesAsTree());
                                if( lastMessages.length != 0 && lastMessages[0] != null )
                                {
                                    User usr = module.getUser(lastMessages[0].getAuthor());
                                    if( usr != null )
                                    {
                                        userStr = usr.getScreenName(true); 
                                        if( user != null )
                                        {
                                            link = "<a href=\"javascript:" + 
                                                Script.NamesFun.toUser(usr.getId(), true)
                                                + "\" class=\"" + topicAuthorLinkClassName + "\" >";
                                        }
                                        else
                                        {
                                             link = "<a href=\"javascript:" + 
                                                 Script.NamesFun.toLogin(true)
                                                 + "\" class=\"" + topicAuthorLinkClassName + "\" >";
                                        }
                                         endLink = "</a>";
                                    }
                                    // The last post's date is formatted in SHORT date and time
                                    // style for the block's language.
                                    Date dt = new Date(lastMessages[0].getDate());
                                    date = DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                        DateFormat.SHORT, new Locale(language)).format(dt);
                                }
                                topicStr = TextUtils.replaceAll(topicStr, "<last_user_name/>", 
                                    link + userStr + endLink);
                                topicStr = TextUtils.replaceAll(topicStr, "<last_date/>", date);
                                // Delete and move links require a logged-in, unblocked user, an
                                // address that is not blocked, and the right to moderate this
                                // forum or admin rights. The address check queries the database
                                // once for each row.
                                if( user != null && !user.isBlocked() && !isBlockedIp(getCurrentIp()) && 
                                      (forum.isExistModerator(user.getId()) || adminId != 0) )
                                {
                                    // The delete call targets the topic's first message, or 0 if
                                    // there is none; deleteMessage removes the whole topic when
                                    // given an opening message.
                                    topicStr = TextUtils.replaceAll(topicStr, "<delete_link/>" , 
                                        TextUtils.replaceAll(getDeleteTopicLinkStyle(false) , "<delete_action/>", 
                                            Script.NamesFun.deleteMessage(category.getId(),
                                            forum.getId(), topics[i].getId(),
                                            (messages.length != 0 && messages[0] != null) ? messages[0].getId() : 0L)));
                                    // The move call carries the current start so the list can
                                    // return to the same page.
                                    topicStr = TextUtils.replaceAll(topicStr, "<move_link/>", 
                                            TextUtils.replaceAll(getMoveTopicLinkStyle(false), 
                                            "<move_action/>", Script.NamesFun.toMoveTopic(category.getId(),
                                            forum.getId(), topics[i].getId(),start)));
                                }
                                strHtml = strHtml + topicStr;
                            }
                        }
                        String footer = getTopicFooterStyle(false);
                        long countPage = 0;
                        // Page count is the ceiling of topics over range: 31 topics at 15 per page
                        // give 3 pages, 30 give 2, and an empty forum is raised to 1.
                        if( forum.getTopicCount() % getTopicRange() != 0 )
                        {
                            countPage = (int)(forum.getTopicCount()) / getTopicRange() + 1;
                        }
                        else
                            countPage = (int)forum.getTopicCount() / getTopicRange();
                        if( countPage == 0 ) countPage++;
                        footer = TextUtils.replaceAll(footer, "<pages_count/>", String.valueOf(countPage));
                        // Paging links call go_forum with the forum and category ids; topic id 0
                        // is passed because topics are being paged.
                        footer = replacePagesLinks(footer, start, forum.getTopicCount(), 
                            forum.getId(), forum.getCategoryId(), 0L);
                        html = strHtml + footer;
                        // Anonymous users, blocked users and users on blocked addresses get the
                        // login action on the add-topic link; others get the new-topic form for
                        // this forum.
                        if( user != null )
                        {
                            if( user.isBlocked() || isBlockedIp(getCurrentIp()) )
                            {
                                html = TextUtils.replaceAll(html, "<add_topic_action/>", 
                                    Script.NamesFun.toLogin(true));
                            }
                            else
                                html = TextUtils.replaceAll(html, "<add_topic_action/>", 
                                    Script.NamesFun.addMessage("new_message", 
                                    category.getId(), forum.getId(), 0L, 0L, start));
                        }
                        else
                        {
                            html = TextUtils.replaceAll(html, "<add_topic_action/>",
                                Script.NamesFun.toLogin(true));
                        }
                        html = html + getEndTopicBlockStyle(false);
                        return html;
                    }
                }
                // Category or forum not found.
                return "";
            }
            return html;
        }
        
        /**
         * Replace the links pages of the own data.
         */
        
        private String replacePagesLinks(String strHtml, long start, 
            long length, long forumId, long categoryId, long topicId)
        {
            // Fills the paging placeholders. The page count is the ceiling of length over range,
            // at least 1, and the current page is start divided by range, plus one. Numbered links
            // span countPagesLink pages on each side, clipped to 1 and the page count. With 100
            // topics, 15 per page, start 45 and 3 links per side, there are 7 pages, page 4 is
            // current, and pages 1 to 7 are listed.
            String endLink = "";
            int i = 0;
            String firstLink = "";
            String lastLink = "";
            String nextLink = "";
            String backLink = "";
            String strLink5 = "";
            String strLink6 = "";
            int index = 0;
            int index1 = 0;
            int index2 = 0;
            int index3 = 0;
            int index4 = 0;
            // Each of the four navigation links is an image when its resource is set, and a text
            // label when the resource is "no resource".
            boolean firstResourse = !getTopicLinkFirstResource(false).equals("no resource");
            boolean backResourse = !getTopicLinkBackResource(false).equals("no resource");
            boolean nextResourse = !getTopicLinkNextResource(false).equals("no resource");
            boolean lastResourse = !getTopicLinkLastResource(false).equals("no resource");
            int topicRange = getTopicRange();
            firstLink = !firstResourse ? getTopicLinkFirst(false) : getTopicLinkFirstResource(false);
            lastLink = !lastResourse ? getTopicLinkLast(false) : getTopicLinkLastResource(false);
            nextLink = !nextResourse ? getTopicLinkNext(false) : getTopicLinkNextResource(false);
            backLink = !backResourse ? getTopicLinkBack(false) : getTopicLinkBackResource(false);
            int countPagesLink = getTopicCountPagesLink();
            String className = getTopicLinksClassName(false);
            int count = 0;
            if( length % topicRange != 0 )
            {
                count = (int)length / topicRange + 1;
            }
            else
                count = (int)length / topicRange;
            if( count == 0 ) count++;
            strHtml = TextUtils.replaceAll(strHtml, "<pages_count/>", 
                String.valueOf(count));
            // Integer division puts start 45 on page 4 at 15 per page.
            int activePage = (int)(start / topicRange) + 1;
            int firstPage = activePage - countPagesLink;
            if( firstPage <= 0 ) firstPage = 1;
            int lastPage = activePage + countPagesLink;
            if( lastPage >= count ) lastPage = count;
            // "first" is clickable only when the window of numbered links does not already begin
            // at page 1.
            strHtml = TextUtils.replaceAll(strHtml, "<first_link/>", 
                findLink(firstPage != 1 , firstResourse, firstLink, className,
                    forumId, categoryId, topicId, 0));
            // "back" targets start minus one page and is clickable unless the current page is the
            // first in the window.
            strHtml = TextUtils.replaceAll(strHtml, "<back_link/>", 
                findLink(firstPage != activePage, backResourse, backLink, className,
                forumId, categoryId, topicId, (int)(start - topicRange)));
            String str = "";
            // Numbered links run from firstPage to lastPage, each start shifted by whole pages
            // from the current start. With start 45 and 15 per page, page 2 gets 15. The current
            // page is plain text.
            for( i = firstPage; i < lastPage + 1; i++ )
            {
                str += findLink(i != activePage, false, String.valueOf(i), className,
                    forumId, categoryId, topicId,
                    (int)(start - (activePage - i) * topicRange));
            }
            strHtml = TextUtils.replaceAll(strHtml, "<links/>", str);
            // "next" targets start plus one page and is clickable unless the current page ends the
            // window.
            strHtml = TextUtils.replaceAll(strHtml, "<next_link/>", 
                findLink(activePage != lastPage, nextResourse, nextLink, className,
                    forumId, categoryId, topicId, (int)(start + topicRange)));
            // "last" targets the start of the final page, (count - 1) * range, which is 90 for 7
            // pages of 15. It is clickable when the window stops short of that page.
            strHtml = TextUtils.replaceAll(strHtml, "<last_link/>", 
                findLink(lastPage != count, lastResourse, lastLink, className,
                    forumId, categoryId, topicId, (count - 1) * topicRange));
            return strHtml;
        }
        
        /**
         * find link by prameters of link.
         */
        
        private String findLink(boolean isClickable, boolean isResource, String str, String className,
            long forumId, long categoryId, long topicId, int start)
        {
            // Each branch passes the two flags to getLink unchanged, so the result equals getLink
            // called with isResource and isClickable in that order.
            String html = "";
            if( isClickable )
            {
                if( isResource )
                {
                    html = getLink(str, className, start, forumId, categoryId, topicId, true, true);
                }
                else
                {
                    html = getLink(str, className, start, forumId, categoryId, topicId, false, true);
                }
            }
            else
            {
                if( isResource )
                {
                    html = getLink(str, className, start, forumId, categoryId, topicId, true, false);
                }
                else
                {
                    html = getLink(str, className, start, forumId, categoryId, topicId, false, false);
                }
            }
            return html;
        }
        
        /**
         * get link by prameters of link.
         */
        
        private String getLink(String linkName, String className, int start,
            long forumId, long categoryId, long topicId, boolean isResource, boolean isClickable)
        {
            String html = "";
            // Builds a call to the page script go_forum(forumId, categoryId, start, ''). For forum
            // 3, category 1, start 15 and label "2", a clickable text link is &nbsp;<a
            // href="javascript:go_forum(3,1,15,'');" class="link2a" >2</a>. Clickable images put
            // the call in onClick, inactive images get an empty onClick, and inactive text is just
            // the label after a non-breaking space.
            String linkStart = "<a href=\"javascript:go_forum(" + forumId + "," + categoryId + ",";
            String linkEnd = "</a>";
            String str = "<img style=\"cursor:pointer\" onClick=\"go_forum(" + 
                forumId +  "," + categoryId + ",";
            String end = ",'');\" class=\"" + className + "\" ";
            if( isClickable )
            {
                if( isResource )
                {
                	html = str + start + end + "src=\"" + linkName + "\">";
                }
                else
                {
                    html = "&nbsp;" + linkStart + start + end + ">" + linkName + linkEnd; 
                }
            }
            else
            {
                if( isResource )
                {
                    html = "<img style=\"cursor:pointer\" onClick=\"\"" + end + 
                        " src='" + linkName + "'>";
                }
                else
                {
                     html = "&nbsp;" + linkName;
                }
            }
            return html;
        }
                
        /**
         * Set Style for begin topic block.
         */
        
        public void setBeginTopicBlockStyle(String beginTopicBlockStyle)
        {
            this.beginTopicBlockStyle = beginTopicBlockStyle;
        }
        
        /**
         * get Style for begin topic block.
         */
        
        public String getBeginTopicBlockStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( beginTopicBlockStyle);
            return beginTopicBlockStyle;
        }
        
        /**
         * Set Style for end topic block.
         */
        
        public void setEndTopicBlockStyle(String endTopicBlockStyle)
        {
            this.endTopicBlockStyle = endTopicBlockStyle;
        }
        
        /**
         * get Style for end topic block.
         */
        
        public String getEndTopicBlockStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( endTopicBlockStyle);
            return endTopicBlockStyle;
        }
        
        /**
         * get Style for topic block head.
         */
        
        public String getTopicHeaderStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicHeaderStyle);
            return topicHeaderStyle;
        }
        
        /**
         * Set Style for topic block head.
         */
        
        public void setTopicHeaderStyle(String topicHeaderStyle)
        {
            this.topicHeaderStyle = topicHeaderStyle;
        }
        
        /**
         * get Style for topic.
         */
        
        public String getTopicStringStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicStringStyle);
            return topicStringStyle;
        }
        
        /**
         * Set Style for topic.
         */
        
        public void setTopicStringStyle(String topicStringStyle)
        {
            this.topicStringStyle = topicStringStyle;
        }
        
        /**
         * get Style for topic block footer.
         */
        
        public String getTopicFooterStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize(  topicFooterStyle);
            return topicFooterStyle;
        }
        
        /**
         * Set Style for topic block footer.
         */
        
        public void setTopicFooterStyle(String topicFooterStyle)
        {
            this.topicFooterStyle = topicFooterStyle;
        }
        
        /**
         * get Style for topicResourseStatusNo.
         */
        
        public String getTopicResourceStatusNo(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicResourceStatusNo);
            return topicResourceStatusNo;
        }
        
        /**
         * Get name of topicResourseStatusNo.
         */
        
        public String getTopicResourceStatusNoName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicResourceStatusNoName);
            return topicResourceStatusNoName;
        }
        
        /**
         * Set Style for topicResourseStatusNo.
         */
        
        public void setTopicResourceStatusNo(String topicResourceStatusNo)
        {
            this.topicResourceStatusNo = topicResourceStatusNo;
        }
        
        /**
         * get Style for topicResourseStatusYes.
         */
        
        public String getTopicResourceStatusYes(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicResourceStatusYes);
            return topicResourceStatusYes;
        }
        
        /**
         * Set Name of topicResourseStatusNo.
         */
        
        public void setTopicResourceStatusNoName(String topicResourceStatusNoName)
        {
            this.topicResourceStatusNoName = topicResourceStatusNoName;
        }
        
        /**
         * Get Name of topicResourseStatusYes.
         */
        
        public String getTopicResourceStatusYesName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicResourceStatusYesName);
            return topicResourceStatusYesName;
        }
        
        /**
         * Set Style for topicResourseStatusYes.
         */
        
        public void setTopicResourceStatusYes(String topicResourceStatusYes)
        {
            this.topicResourceStatusYes = topicResourceStatusYes;
        }
        
        /**
         * Set Name of topicResourseStatusYes.
         */
        
        public void setTopicResourceStatusYesName(String topicResourceStatusYesName)
        {
            this.topicResourceStatusYesName = topicResourceStatusYesName;
        }        
        
        /**
         * Get Style for topic link.
         */
        
        public String getTopicLinkClassName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkClassName);
            return topicLinkClassName;
        }
        
        /**
         * Set Style for topic link.
         */
        
        public void setTopicLinkClassName(String topicLinkClassName)
        {
            this.topicLinkClassName = topicLinkClassName;
        }
        
        /**
         * Get Style for author topic link.
         */
        
        public String getTopicAuthorLinkClassName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicAuthorLinkClassName);
            return topicAuthorLinkClassName;
        }
        
        /**
         * Set Style for author topic link.
         */
        
        public void setTopicAuthorLinkClassName(String topicAuthorLinkClassName)
        {
            this.topicAuthorLinkClassName = topicAuthorLinkClassName;
        }
        
        /**
         * Get Style for topicLinkBack.
         */
        
        public String getTopicLinkBack(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkBack);
            return topicLinkBack;
        }
        
        /**
         * Set Style for topicLinkBack.
         */
        
        public void setTopicLinkBack(String  topicLinkBack)
        {
            this.topicLinkBack = topicLinkBack;
        }
        
        /**
         * Get Style for topicLinkNext.
         */
        
        public String getTopicLinkNext(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkNext);
            return topicLinkNext;
        }
        
        /**
         * Set Style for topicLinkNext.
         */
        
        public void setTopicLinkNext(String  topicLinkNext)
        {
            this.topicLinkNext = topicLinkNext;
        }
        
        /**
         * Get Style for topicLinkFirst.
         */
        
        public String getTopicLinkFirst(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkFirst);
            return topicLinkFirst;
        }
        
        /**
         * Set Style for topicLinkFirst.
         */
        
        public void setTopicLinkFirst(String  topicLinkFirst)
        {
            this.topicLinkFirst = topicLinkFirst;
        }
        
        /**
         * Get Style for topicLinkLast.
         */
        
        public String getTopicLinkLast(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkLast);
            return topicLinkLast;
        }
        
        /**
         * Set Style for topicLinkLast.
         */
        
        public void setTopicLinkLast(String  topicLinkLast)
        {
            this.topicLinkLast = topicLinkLast;
        }
        
        /**
         * Get Style for topicLinkBackResource.
         */
        
        public String getTopicLinkBackResource(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkBackResource);
            return topicLinkBackResource;
        }
        
        /**
         * Set Style for topicLinkBackResource.
         */
        
        public void setTopicLinkBackResource(String  topicLinkBackResource)
        {
            this.topicLinkBackResource = topicLinkBackResource;
        }
        
        /**
         * Get Style for topicLinkNextResource.
         */
        
        public String getTopicLinkNextResource(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkNextResource);
            return topicLinkNextResource;
        }
        
        /**
         * Set Style for topicLinkNextResource.
         */
        
        public void setTopicLinkNextResource(String  topicLinkNextResource)
        {
            this.topicLinkNextResource = topicLinkNextResource;
        }
        
        /**
         * Get Style for topicLinkFirstResource.
         */
        
        public String getTopicLinkFirstResource(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkFirstResource);
            return topicLinkFirstResource;
        }
        
        /**
         * Set Style for topicLinkFirstResource.
         */
        
        public void setTopicLinkFirstResource(String  topicLinkFirstResource)
        {
            this.topicLinkFirstResource = topicLinkFirstResource;
        }
        
        /**
         * Get Style for topicLinkLastResource.
         */
        
        public String getTopicLinkLastResource(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinkLastResource);
            return topicLinkLastResource;
        }
        
        /**
         * Set Style for topicLinkLastResource.
         */
        
        public void setTopicLinkLastResource(String  topicLinkLastResource)
        {
            this.topicLinkLastResource = topicLinkLastResource;
        }
        
        /**
         * Get Style for topicLinksClassName.
         */
        
        public String getTopicLinksClassName(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( topicLinksClassName);
            return topicLinksClassName;
        }
        
        /**
         * Set Style for topicLinksClassName.
         */
        
        public void setTopicLinksClassName(String  topicLinksClassName)
        {
            this.topicLinksClassName = topicLinksClassName;
        }
        
        /**
         * Get topic range for pages. 
         */
        
        public int getTopicRange()
        {
            // Read at each use by the page arithmetic; both setters keep it at 1 or more.
            return this.topicRange;  
        }
        
        /**
         * Set topic range for pages.
         */
        
        public void setTopicRange(int topicRange)
        {
            // Values of 0 or below become 1, so the page arithmetic never divides by zero.
            if( topicRange <= 0 ) this.topicRange = 1;
            else this.topicRange = topicRange;
        }
        
        /**
         * Set topic range for pages.
         */
        
        public void setTopicRange(String topicRange)
        {
            // A value that does not parse keeps the previous setting; "0" or "-5" becomes 1, and
            // "abc" leaves the old value.
            try
            {
                this.topicRange = Integer.parseInt(topicRange);
            }
            catch( Exception ex ) { }
            if( this.topicRange <= 0 ) this.topicRange = 1;
        }
        
        /**
         * Get count of topic links 1 2 3 for pages.
         */
        
        public int getTopicCountPagesLink()
        {
            return this.topicCountPagesLink;  
        }
        
        /**
         * Set count of topic links 1 2 3 for pages.
         */
        
        public void setTopicCountPagesLink(int topicCountPagesLink)
        {
            // The same floor of 1 applies to the number of page links on each side.
            if( topicCountPagesLink <= 0 ) this.topicCountPagesLink = 1;
            else this.topicCountPagesLink = topicCountPagesLink;
        }
        
        /**
         * Set count of topic links 1 2 3 for pages.
         */
        
        public void setTopicCountPagesLink(String topicCountPages)
        {
            // Unparsable text keeps the previous count; 0 or less becomes 1.
            try
            {
                this.topicCountPagesLink = Integer.parseInt(topicCountPages);
            }
            catch( Exception ex ) { }
            if( this.topicCountPagesLink <= 0 ) this.topicCountPagesLink = 1;
        }
        
        /**
         * Get delete user text.
         */
        
        public String getDeleteUserText(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( deleteUserText );
            return this.deleteUserText;  
        }
        
        /**
         * Set delete user text.
         */
        
        public void setDeleteUserText(String deleteUserText)
        {
            this.deleteUserText = deleteUserText;
        }
        
        /**
         * Get delete topic link style.
         */
        
        public String getDeleteTopicLinkStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( deleteTopicLinkStyle);
            return this.deleteTopicLinkStyle;  
        }
        
        /**
         * Set delete topic link style.
         */
        
        public void setDeleteTopicLinkStyle(String deleteTopicLinkStyle)
        {
            this.deleteTopicLinkStyle = deleteTopicLinkStyle;
        }
        
        /**
         * Get move topic link style.
         */
        
        public String getMoveTopicLinkStyle(boolean prepareToSend)
        {
            if( prepareToSend ) return NameSanitizer.sanitize( moveTopicLinkStyle);
            return this.moveTopicLinkStyle;  
        }
        
        /**
         * Set move topic link style.
         */
        
        public void setMoveTopicLinkStyle(String moveTopicLinkStyle)
        {
            this.moveTopicLinkStyle = moveTopicLinkStyle;
        }
        
        /**
         * Returns the prefix to identify the properties of the interface.
         */
        
        public String getPrefix()
        {
            // Prefix that routes configuration keys to this interface.
            return NAME_PREFIX;
        }
    }
    
    /**
     * Displays all messages of a topic.
     */
    
    public class MessagesInterface implements Interface
    {
        /**
         * Keys beginning with "messages_" configure this interface, for example
         * "messages_messageRange".
         */
        public final String NAME_PREFIX = "messages_";
        /**
         * Modes for the message list, for the add, edit or delete step, and for the form
         * submission; getHtmlCode compares the current mode with each.
         */
        private final String MESSAGES_MODE = "ForumBlock_message";
        private final String ADD_MESSAGE_MODE = "ForumBlock_add_message";
        private final String SUBMIT_MESSAGE_MODE = "ForumBlock_submit_message";
        /**
         * Form header. "<add_message_title/>" takes the title for a new topic, reply or edit.
         * "<add_message_topic/>" takes the title field for new topics and edits, and the parent's
         * title for replies.
         */
        private String addMessageHeaderStyle = "<tr><td><b><add_message_title/></b></td></tr>" +
                "<tr><td><br><add_message_topic/></td></tr>";
        private String addNewMessageTitle = "Add new topic";
        private String addReplyMessageTitle = "Reply message";
        /**
         * Reply version of the topic part: it shows the parent's title and defines an isSubmit
         * that returns true, since a reply has no title field to check.
         */
        private String addReplyMessageTopic = 
                "Topic: <add_message_topic_text/> <script> " +
                "function isSubmit(){\nreturn true;}</script>";
        /**
         * New-topic version: a title input named through "<add_message_topic_name/>", and an
         * isSubmit that rejects an empty title in the page's first form, with an error text for
         * the alert.
         */
        private String addNewMessageTopic = "Тема для обсуждения <font color=\"red\">*</font>  <br>" + 
                "<input type=\"text\" maxlength=\"100\"  name=\"<add_message_topic_name/>\" " +
                "style=\"width:450px\" value=\"\"><script>var error=\"Input topic\"\n" +
                " function isSubmit(){\n" +
                "if (document.forms[0].<add_message_topic_name/>.value !='')  return true; " +
                "else return false;\n}</script>";
         /**
          * Form body. "<add_message_header/>" takes the header and the textarea is named through
          * "<add_message_text_name/>". The send button calls isSubmit, defined by whichever header
          * was inserted, before running "<submit_action/>"; cancel runs "<back_action/>". The
          * textarea is empty, so editMessage can insert text before its closing tag.
          */
         private String addMessageStyle = "<p>text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text texttext text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text text </p>" +
                "\n<table cellpadding=\"0\" cellspacing=\"0\" align=\"center\"><add_message_header/>\n" +
                "<tr><td>Текст сообщения:<br> <textarea name=\"<add_message_text_name/>\" " +
                "rows=\"10\"  style=\"font-size:8pt; width:450px;\"></textarea></td></tr>" +
                "<tr><td align=\"center\"><br>\n<input type=\"button\"  " +
                "onClick=\"if (isSubmit()) <submit_action/>" +
                "else alert(error);\"value=\"send\" >&nbsp;&nbsp;" +
                "<input type=\"button\" onClick=\"<back_action/>\" value=\"cancel\" >" +
                "</tr> </table>";
                
        /**
         * Opening block with "<count_replies/>" and "<pages_count/>".
         */
        private String beginMessageBlockStyle = "<table width=\"100%\" cellpadding=\"5\" cellspacing=\"0\"><tr>" +
                "<td colspan=\"3\"><i>This topic has <count_replies/>replies on " +
                " <pages_count/> page</i></td><tr>";
        /**
         * Closing block with the page count and paging placeholders.
         */
        private String endMessageBlockStyle = "<tr><td colsapan=\"3\"><pages_count/> pages  " +
                "[ <first_link/> | <back_link/> | <links/> | <next_link/> | <last_link/> ]" +
                "</td></tr></table>";
        /**
         * Template for the topic's opening message when it is shown on the first page; the other
         * placeholders take the author, date, action links and text.
         */
        private String mainMessageStyle = "<tr bgcolor=\"#C8DEFF\">\n" +
                "<td style=\"color:black;\" width=\"100%\"><topic_name/>" +
                "<br>Author: <user_name/></td>\n" +
                "<td style=\"color:black; padding: 0px 20px;\" width=\"1\" nowrap>" +
                "<publish_date/></td>\n" +
                "<td style=\"color:black;\" align=\"right\" width=\"1\" nowrap>" + 
                "<nobr><reply_link/> <edit_link/> <delete_link/></nobr></td>\n" +
                "</tr><tr> \n<td  class=\"blockbody1\" style=\"border-color:#C8DEFF\" " +
                "colspan=\"3\"> <message_text/></td></tr>\n" +
                "<tr><td colspan=\"3\"><br></td></tr>\n";
        
        /**
         * Reply link; "<reply_action/>" gets the script call that opens a reply form for the
         * message.
         */
        private String replyLinkStyle = "<a href=\"javascript:<reply_action/>\">reply</a>";
        /**
         * Template for replies, with "<reply_to/>" for a link to the parent message.
         */
        private String replyMessageStyle = "<tr bgcolor=\"#E0E0E0\">\n" +
                "<td style=\"color:black;\" width=\"100%\"><topic_name/>" +
                "<br>Author: <user_name/><br> In Reply To: <reply_to/></td>\n" +
                "<td style=\"color:black; padding: 0px 20px;\" width=\"1\" " +
                "nowrap><publish_date/></td>\n" + 
                "<td style=\"color:black;\" align=\"right\" width=\"1\" nowrap>" +
                "<nobr><reply_link/> <edit_link/> <delete_link/></nobr></td>\n" +
                "</tr><tr> \n" +
                "<td  class=\"blockbody1\" style=\"border-color:#E0E0E0\" colspan=\"3\">" +
                " <message_text/></td></tr>\n" +
                "<tr><td colspan=\"3\"><br></td></tr>\n";
        /**
         * CSS classes for the paging links, message links, author links and reply-to links.
         */
        private String messageLinksClassName = "";
        private String messageLinkClassName = "";
        private String messageAuthorLinkClassName = "";
        private String messageReplyToLinkClassName = "";
        /**
         * Text labels for the paging links, used when the matching resource below is "no
         * resource".
         */
        private String messageLinkBack = "back";
        private String messageLinkNext = "next";
        private String messageLinkFirst = "first";
        private String messageLinkLast = "last";
        private String messageLinkBackResource = "no resource";
        private String messageLinkNextResource = "no resource";
        private String messageLinkFirstResource = "no resource";
        private String messageLinkLastResource = "no resource";
        /**
         * Messages per page. The setters keep it at 1 or more, and NewMessagePositions uses it to
         * find a message's page.
         */
        private int messageRange = 5;
        /**
         * Numbered page links shown on each side of the current page.
         */
        private int messageCountPagesLink = 3;
        private String editMessageTitle = "Редактирование сообщения";
        private String deleteLinkStyle = "<a href=\"javascript:<delete_action/>\">delete</a>&nbsp;";
        /**
         * Edit link template. Its placeholder "<edit_action>" has no slash, and getListMessages
         * replaces exactly that text, so the two must change together.
         */
        private String editLinkStyle = "<a href=\"javascript:<edit_action>\">edit</a>&nbsp;";
        private String deleteUserText = "deleted";
        /**
         * Ordering flag passed to every getMessagesInterval call, by this interface, by the topic
         * list and by NewMessagePositions, so pages and positions agree on one order.
         */
        private boolean listMessagesAsTree = false;
        
        
        /**
         * Gets the HTML code of the interface.
         */
        
        public String getHtmlCode()
        {
            // Each mode is compared separately; a mode that matches none of them gives an empty
            // string.
            String html = "";
            if( mode != null )
            {
                if( mode.equals(MESSAGES_MODE) ) html = getListMessages();
                if( mode.equals(ADD_MESSAGE_MODE) ) html = addMessage();
                if( mode.equals(SUBMIT_MESSAGE_MODE) ) html = submitMessage();
            }
            return html;
        }
        
        /**
         * Sets the configuration for the interface.
         */
        
        public void setConfiguration(Map confiMap)
        {
            for( Iterator it = confiMap.keySet().iterator(); it.hasNext(); )
            {
                String key = (String)it.next();
                if( key.startsWith(NAME_PREFIX) )
                {
                    setParameter(key, ((String[])confiMap.get(key))[0]);
                }
            }
        }
        
        /**
         * Sets the values of the parameters properties.
         */
        
        private void setParameter(String name, String value)
        {
            // Setter names follow the method, not the field: the reply-to class is set by
            // setMessageReplyToClassName, so its key is "messages_messageReplyToClassName".
            String method = name.substring(NAME_PREFIX.length(), name.length());
            method = method.substring(0, 1).toUpperCase() + 
                method.substring(1, method.length());
            Class[] parTypes = { value.getClass() };
            try
            {
                Method m = getClass().getMethod("set" + method, parTypes);
                m.invoke(this, new Object[] {value} );
            }
            catch( Exception e )
            {
            }
        }
        
        /**
         * Sends the new message posted in the forum to the moderators by e-mail. 
         */
        
        private void sendMessageModerator(Module module, Forum forum, Topic topic, 
            Message message, boolean isNewTopic)
        {
            // Mails a new topic or reply to the forum's moderators. The subject depends on the
            // kind of post, and the body holds the forum name, topic name, message text and a page
            // link. Addresses come from moderators who have an e-mail, and nothing is sent when
            // the forum has no moderators.
            NewMessagePositions msg = new NewMessagePositions();
            msg.messageId = message.getId();
            msg.categoryId = forum.getCategoryId();
            msg.forumId = forum.getId();
            msg.topicId = topic.getId();
            // Start of the page that holds the message, so the mailed link opens on that page.
            long start = msg.getStart();
            long[] moderatorIds = forum.getModeratorIds();
            if( moderatorIds.length > 0 )
            {
                String to = "";
                String subject = isNewTopic ?"New topic was added" : "New message was added";
                String msgText = "forum - " + forum.getName(false) + "\r\n";
                msgText = msgText + "topic - " + topic.getName() + "\r\n";
                msgText = msgText + "Message :\r\n";
                msgText = msgText + message.getContent();
                String host = "http://";
                String link = getKernel().getPagePath(pageId, language);
                try
                {
                    Site site = Engine.getInstance().getSite(getSiteId());
                    link = host + site.getURL() + link;
                }
                catch( DatabaseException ex ) { }
                // The query names the category, forum, topic and start, and the fragment is the
                // message id, matching the anchor getListMessages places before each message.
                link = link + "?category=" + forum.getCategoryId() + 
                    "&forum=" + forum.getId() + "&topic=" + topic.getId() +
                    "&start=" + start + "#" + message.getId();
                msgText = msgText + "\r\n" + link;
                // Addresses are joined with commas, with no comma after the address belonging to
                // the last id in the array; moderators with no e-mail or no user record are
                // skipped.
                for( int i = 0; i < moderatorIds.length; i++ )
                {
                    User u = module.getUser(moderatorIds[i]);
                    if( u != null && !u.getEmail(false).equals("") )
                    {
                        if( i + 1 == moderatorIds.length )
                        {
                            to = to + u.getEmail(false);
                        }
                        else
                        {
                           to = to + u.getEmail(false) + ",";
                        }
                    }
                }
                try
                {
                    // The mail sender is built for the site found by the module's site id.
                    Site site = Engine.getInstance().getSite(module.getSiteId());
                    MailSender mailSender = new MailSender(site);
                    mailSender.sendTo(to, subject, msgText);
                }
                catch( Exception ex )
                {
                    // Mail errors are printed and not rethrown, so the post is kept even when
                    // sending fails.
                    ex.printStackTrace();
                }
            }
        }
        
        /**
         * Deletes a message from the forum; deleting the first message removes the whole topic. 
         */
        
        private String deleteMessage(long categoryId, long forumId, 
            long topicId, long messageId, long start)
        {
            // Deletes a message for a moderator of its forum or an admin. A reply, with a non-zero
            // reply id, is removed and the message list redrawn; an opening message removes the
            // whole topic and the topic list is drawn. Any missing object, or a user without those
            // rights, gives an empty string.
            Module module = getModule();
            if( module != null )
            {
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                    Forum forum = category.getFoum(forumId);
                    if( forum != null )
                    {
                        Topic topic = forum.getTopic(topicId);
                        if( topic != null )
                        {
                            Message message =  topic.getMessage(messageId);
                            User user = getUser(true);
                            if( message != null && 
                                ((user != null && forum.isExistModerator(user.getId())) || adminId != 0) )
                            {
                                 // A reply id of 0 marks the opening message of a topic.
                                 if( message.getReId() != 0 )
                                 {
                                     topic.removeMessage(messageId);
                                     // The list reads the same ids from the request again, so it
                                     // redraws the topic just changed.
                                     return getListMessages();
                                 }
                                 else
                                 {
                                     forum.removeTopic(topicId);
                                     return ((TopicsInterface)interfaces[TOPIC_INDEX]).getListTopics();
                                 }
                            }
                        }
                    }
                }
            }
            return "";
        }
        
        /**
         * Get the HTML of the form to edit a message.
         */
        
        private String editMessage(long categoryId, long forumId, long topicId, 
            long messageId, User user, long start)
        {
            // Returns the edit form for a message, pre-filled with its header and text, when the
            // logged-in user wrote it, moderates the forum or is an admin; otherwise an empty
            // string. The script functions for submitting and navigating lead the markup.
            String strHtml =  Script.Inputs.forumBlock(getModuleId()) + 
                Script.Functions.submitMessage(getModuleId()) +
                Script.Functions.toForum(getModuleId()) + 
                Script.Functions.toTopic(getModuleId());
            Module module = getModule();
            String html = strHtml;
            if( module != null )
            {
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                     Forum forum = category.getFoum(forumId);
                     if( forum != null )
                     {
                          Topic topic = forum.getTopic(topicId);
                          if( topic != null )
                          {
                              Message msg = topic.getMessage(messageId);
                              if( msg != null && user != null && (msg.getAuthor() == user.getId() ||
                                  forum.isExistModerator(user.getId()) || adminId != 0) )
                              {
                                  String str = html + getAddMessageStyle(false);
                                  String str2 = getAddMessageHeaderStyle(false);
                                  str2 = TextUtils.replaceAll(str2, "<add_message_title/>",
                                      getEditMessageTitle(false) );
                                  // The new-topic header is reused so the title stays editable,
                                  // with the edit title in place of the new-topic one.
                                  str2 = TextUtils.replaceAll(str2, "<add_message_topic/>", 
                                      TextUtils.replaceAll(getAddNewMessageTopic(false),
                                      "<add_message_topic_name/>", encodeParameter("ForumBlock_topic_name")));
                                  str = TextUtils.replaceAll(str, "<add_message_header/>", str2);
                                  str = TextUtils.replaceAll(str, "<add_message_text_name/>",
                                      encodeParameter("ForumBlock_text_name"));
                                  // The submit action carries "edit_message", which createMessage
                                  // treats as an edit.
                                  str = TextUtils.replaceAll(str, "<submit_action/>", 
                                      Script.NamesFun.submitMessage("edit_message", categoryId, 
                                      forumId, topicId, messageId, start));
                                  str = TextUtils.replaceAll(str, "<back_action/>", 
                                      Script.NamesFun.toTopic(categoryId, forumId, topicId, 
                                      messageId,start));
                                  html = str;
                                  // The title input starts empty in the template, so a script
                                  // placed after the markup sets it to the current header in the
                                  // form named forum_block_form.
                                  html = html + "<script>" + 
                                      "document.forum_block_form." + encodeParameter("ForumBlock_topic_name")+".value" + 
                                      "=" + "\"" + msg.getHeader() + "\";\n "+ "</script>";
                                  // The current text goes before the closing textarea tag, which
                                  // the template leaves empty.
                                  html = TextUtils.replaceAll(html, "</textarea>", 
                                      msg.getContent() + "</textarea>");
                                  return html;
                              }
                          }
                    }
                }
            }
            return "";
        }
        
        /**
         * Saves a message posted to the database.
         */
        
        private long createMessage(String mode, User user, long categoryId, long forumId, 
            long topicId, long messageId, String topicTitle, String text)
        {
            // Saves a post and returns its id, or 0 when nothing was saved. Mode "true" creates a
            // topic with its opening message; "false" adds a reply to messageId; any other value
            // edits messageId for its author, a moderator or an admin. The first two modes read
            // the user's id without a null check, so they need a logged-in user.
            long id = 0;
            Module module = getModule();
            if( module != null )
            {
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                     Forum forum = category.getFoum(forumId);
                     if( forum != null )
                     {
                         if( mode.equals("true") )
                         {
                             long topId = 0;
                             // The topic is added first, then fetched back by its new id, so the
                             // opening message is attached to the stored topic.
                             Topic newTopic1 = new Topic(getModuleId(), getSiteId(), getDataBase());
                             newTopic1.setName(filterTags(topicTitle));
                             newTopic1 = forum.getTopic(forum.addTopic(newTopic1));
                             Message newMessage = new Message(getModuleId(), getSiteId(), getDataBase());
                             newMessage.setDate(System.currentTimeMillis());
                             newMessage.setHeader(filterTags(topicTitle));
                             newMessage.setContent(filterTags(text));
                             // Opening messages get reply id 0, depth 0 and position 0, the
                             // markers that deleteMessage and getListMessages rely on.
                             newMessage.setReId(0L);
                             newMessage.setAuthor(user.getId());
                             id = newTopic1.addMessage(newMessage);
                             newMessage.setId(id);
                             newMessage.setDeep(0);
                             newMessage.setPosition(0);
                             // Moderators are mailed after the message has its id, which the
                             // mailed link uses.
                             sendMessageModerator(module, forum, newTopic1, newMessage, true);
                         }
                         else
                         {
                              Topic topic = forum.getTopic(topicId);
                              if( topic != null )
                              {
                                   Message message = topic.getMessage(messageId);
                                   if( message != null )
                                   {
                                       if( mode.equals("false") )
                                       {
                                            Message newMessage = new Message(getModuleId(), 
                                                getSiteId(), getDataBase());
                                            newMessage.setDate(System.currentTimeMillis());
                                            newMessage.setHeader(message.getHeader());
                                            // Reply text is filtered, and each CRLF is padded with
                                            // a space on both sides.
                                            text = TextUtils.replaceAll(filterTags(text), "\r\n", " \r\n ");
                                            newMessage.setContent(text);
                                            newMessage.setReId(messageId);
                                            newMessage.setAuthor(user.getId());
                                            // Depth is one more than the parent's. The position is
                                            // the parent's position plus (answers + 1) times 0.1
                                            // to the power depth - 1. A third answer to an opening
                                            // message at 0 gets depth 1 and position 3.0; the
                                            // first answer to that message gets depth 2 and
                                            // position 3.1.
                                            newMessage.setDeep(message.getDeep() + 1);
                                            long count = topic.getCountAnswersForMessage(message) + 1;
                                            
                                            newMessage.setPosition((float)
                                                (message.getPosition() + Math.pow(0.1, newMessage.getDeep() - 1) * count));
                                            id = topic.addMessage(newMessage);
                                            newMessage.setId(id);
                                            sendMessageModerator(module, forum, topic, newMessage, false);
                                       }
                                       else if( user != null && (message.getAuthor() == user.getId() ||
                                           forum.isExistModerator(user.getId()) || adminId != 0) )
                                       {
                                           message.setHeader(filterTags(topicTitle));
                                           message.setContent(filterTags(text));
                                           id = message.getId();
                                           topic.updateMessage(message);
                                           if( message.getReId() == 0 )
                                           {
                                               topic.setName(filterTags(topicTitle));
                                               forum.updateTopic(topic);
                                           }
                                       }
                                  }
                              }
                          }
                      }
                }
            }
            return id;
        }
        
        /**
         * Get the HTML code corresponding to the all messages of the page.
         */
        
         private String getListMessages()
         {
             // Renders one page of a topic's messages: script helpers, then a header with reply
             // and page counts. Each message follows with an anchor, author, date, permitted
             // action links, text and reply-to link, then the paging footer. A missing category,
             // forum or topic gives an empty string; a missing module returns only the script
             // helpers.
             long categoryId = getCategoryId();
             long forumId = getForumId();
             long topicId = getTopicId();
             long start = getStart();
             User user = getUser(true);
             String html = Script.Functions.toTopic(getModuleId()) + 
                 Script.Functions.addMessage(getModuleId()) +
                 Script.Functions.toLogin(getModuleId()) + 
                 Script.Functions.deleteMessage(getModuleId());
             String resultHtml = html + Script.Functions.toUser(getModuleId()) + "\n";
             Module module = getModule();
             if( module != null )
             {
                 int i = 0;
                 resultHtml = resultHtml + Script.Inputs.forumBlock(getModuleId());
                 Category category = module.getCategory(categoryId);
                 if( category != null )
                 {
                      Forum forum = category.getFoum(forumId);
                      if( forum != null )
                      {
                           Topic topic = forum.getTopic(topicId);
                           if( topic != null )
                           {
                                String strHtml = resultHtml + getBeginMessageBlockStyle(false);
                                // The reply count is every message except the opening one.
                                strHtml = TextUtils.replaceAll(strHtml, "<count_replies/>", 
                                    String.valueOf(topic.getMessageCount() - 1));
                                long countPage = 0;
                                // Ceiling of messages over range: 12 messages at 5 per page make 3
                                // pages.
                                if( topic.getMessageCount() % getMessageRange() != 0 )
                                {
                                    countPage = topic.getMessageCount() / getMessageRange() + 1;
                                }
                                else
                                    countPage = topic.getMessageCount() / getMessageRange();
                                strHtml = TextUtils.replaceAll(strHtml, "<pages_count/>", 
                                    String.valueOf(countPage));
                                html = strHtml;
                                // Clamped to the last message index, as in the topic list.
                                if( start > topic.getMessageCount() - 1) 
                                {
                                    start = topic.getMessageCount() - 1;
                                }
                                // The slice end is capped at the message count.
                                long end = getMessageRange() + start;
                                if( end > topic.getMessageCount() ) end = topic.getMessageCount();
                                Message[] messages = topic.getMessagesInterval(start, 
                                    end, isListMessagesAsTree());
                                for( i = 0; i < messages.length; i++ )
                                {
                                    if( messages[i] != null )
                                    {
                                        String str = "";
                                        // Only the opening message, on a page starting at 0, uses
                                        // the main template; every other message uses the reply
                                        // template.
                                        if( start == 0 && messages[i].getReId() == 0 )
                                        {
                                           // An anchor named by the message id goes before the
                                           // first cell, so links ending in that id, such as those
                                           // in moderator mails, scroll to the message.
                                           strHtml = TextUtils.replaceAll(
                                               TextUtils.replaceFirst(getMainMessageStyle(false), "<td", 
                                               "<a name=\"" + messages[i].getId() + "\"></a><td"), 
                                               "<topic_name/>", messages[i].getHeader());
                                        }
                                        else
                                            strHtml = TextUtils.replaceAll(
                                                TextUtils.replaceFirst(getReplyMessageStyle(false), "<td", 
                                                "<a name=\"" + messages[i].getId() + "\"></a><td"), 
                                                "<topic_name/>", messages[i].getHeader());
                                        User user1 = module.getUser(messages[i].getAuthor());
                                        String userStr = getDeleteUserText(false);
                                        String link = "";
                                        // The author link goes to the author's profile for
                                        // logged-in viewers and to the login action for anonymous
                                        // ones.
                                        if( user1 != null )
                                        {
                                            userStr = user1.getScreenName(true);
                                            if( user != null )
                                            {
                                                link = "<a href=\"javascript:" + 
                                                    Script.NamesFun.toUser(user1.getId(), false)
                                                    + "\" class=\"" + messageAuthorLinkClassName + "\" >";
                                            }
                                            else
                                            {
                                                link = "<a href=\"javascript:" + 
                                                    Script.NamesFun.toLogin(true)
                                                    + "\" class=\"" + messageAuthorLinkClassName + "\" >";
                                            }
                                            strHtml = TextUtils.replaceAll(strHtml,
                                                "<user_name/>", link + userStr + "</a>");
                                        }
                                        // Publication date in SHORT date and time style for the
                                        // block's language.
                                        Date date = new Date(messages[i].getDate());
                                        strHtml = TextUtils.replaceAll(strHtml, "<publish_date/>",
                                            DateFormat.getDateTimeInstance(DateFormat.SHORT, 
                                            DateFormat.SHORT, new Locale(language)).format(date));
                                        // Reply links go only to logged-in users who are not
                                        // blocked and are not on a blocked address. Among them,
                                        // moderators of this forum and admins also get edit and
                                        // delete links. Delete is offered only for replies,
                                        // because an opening message is removed from the topic
                                        // list, which deletes the topic.
                                        if( user != null )
                                        {
                                            if( !user.isBlocked() && !isBlockedIp(getCurrentIp()) )
                                            {
                                                strHtml = TextUtils.replaceAll(strHtml, "<reply_link/>", 
                                                    getReplyLinkStyle(false));
                                                strHtml = TextUtils.replaceAll(strHtml, "<reply_action/>",
                                                    Script.NamesFun.addMessage("false", category.getId(),
                                                    forum.getId(), topic.getId(), messages[i].getId(), start));
                                                if( (forum.isExistModerator(user.getId()) && 
                                                    !user.isBlocked() && !isBlockedIp(getCurrentIp())) || 
                                                         adminId != 0 )
                                                {
                                                     strHtml = TextUtils.replaceAll(strHtml, "<edit_link/>",
                                                         getEditLinkStyle(false));
                                                     if( messages[i].getReId() != 0  )
                                                     {
                                                         strHtml = TextUtils.replaceAll(strHtml,
                                                             "<delete_link/>", getDeleteLinkStyle(false));
                                                     }
                                                     else
                                                         strHtml = TextUtils.replaceAll(strHtml, "<delete_link/>", "");
                                                     // The action placeholders come inside the link
                                                     // templates just inserted, so they are replaced
                                                     // afterwards; replacing them first would leave them
                                                     // unfilled.
                                                     strHtml = TextUtils.replaceAll(strHtml, "<delete_action/>",
                                                         Script.NamesFun.deleteMessage(category.getId(), forum.getId(),
                                                             topic.getId(), messages[i].getId()));
                                                     strHtml = TextUtils.replaceAll(strHtml, "<edit_action>",
                                                         Script.NamesFun.addMessage("edit_message", category.getId(),
                                                         forum.getId(), topic.getId(), messages[i].getId(), start));
                                                }
                                                else
                                                {
                                                    strHtml = TextUtils.replaceAll(strHtml, "<delete_link/>", "");
                                                    strHtml = TextUtils.replaceAll(strHtml, "<edit_link/>", "");
                                                }
                                            }
                                            else
                                                strHtml = TextUtils.replaceAll(strHtml, "<reply_link/>", "");
                                        }
                                        else
                                        {
                                            strHtml = TextUtils.replaceAll(strHtml, "<reply_link/>", "");
                                        }
                                        // The message text has its [URL] tags turned into links,
                                        // then each newline becomes a line break.
                                        strHtml = TextUtils.replaceAll(strHtml, "<message_text/>",
                                            TextUtils.replaceAll(replaceLinkTags(messages[i].getContent()), "\n", "<br>"));
                                        // Replies show a link to the parent message with its
                                        // header. If the parent no longer exists, the link points
                                        // to the message itself with its own header.
                                        if( messages[i].getReId() != 0 )
                                        {
                                            Message replyMessage = topic.getMessage(messages[i].getReId());
                                            NewMessagePositions msg = new NewMessagePositions();
                                            if( replyMessage != null )
                                            {
                                                msg.forumId = forumId;
                                                msg.categoryId = categoryId;
                                                msg.topicId = topicId;
                                                msg.messageId = replyMessage.getId();
                                                String link1 = "<a href=\"javascript:" + 
                                                    Script.NamesFun.toTopic(forum.getCategoryId(), forum.getId(),
                                                    topic.getId(), replyMessage.getId(), 0)
                                                    + "\" class=\"" + getMessageReplyToLinkClassName(false) + "\"  >";
                                                link = "</a>";
                                                strHtml = TextUtils.replaceAll(strHtml, "<reply_to/>",
                                                    link1 + replyMessage.getHeader() + link);
                                                strHtml = TextUtils.replaceAll(strHtml, "<reply_to/>",
                                                    link1 + replyMessage.getHeader() + link);
                                            }
                                            else
                                            {
                                                 link = "<a href=\"javascript:" + 
                                                     Script.NamesFun.toTopic(forum.getCategoryId(), forum.getId(),
                                                     topic.getId(), messages[i].getId(), 0L)
                                                     + "\" class=\"" + getMessageReplyToLinkClassName(false) + "\"  >";
                                                 strHtml = TextUtils.replaceAll(strHtml, "<reply_to/>",
                                                    link + messages[i].getHeader() + "</a>");
                                            }
                                        }
                                        html = html + strHtml;
                                    }
                                }
                                // The footer's page count uses the same ceiling, then
                                // replacePagesLinks fills the paging links with go_theme calls.
                                String strHtml2 = getEndMessageBlockStyle(false);
                                long countPages = 0;
                                if( topic.getMessageCount() % getMessageRange() != 0 )
                                {
                                    countPages = topic.getMessageCount() / getMessageRange() + 1;
                                }
                                else
                                    countPages = topic.getMessageCount() / getMessageRange();
                                strHtml2 = TextUtils.replaceAll(strHtml2, "<pages_count/>", String.valueOf(
                                    countPages));
                                strHtml2 = replacePagesLinks(strHtml2, start, topic.getMessageCount(), 
                                    forum.getId(), forum.getCategoryId(), topic.getId());
                                html = html + strHtml2;
                                return html;
                            }
                      }
                }
                return "";
            }
            return resultHtml;
         }
         
         /**
          * Shows the form for a new message, a reply or an edit, or deletes a message.
          */
         
         private String addMessage()
         {
             // Reads ForumBlock_new_message and picks the step. "delete_message" deletes,
             // "edit_message" shows the edit form, "new_message" shows the new-topic form, and any
             // other value shows a reply form for messageId. Without the parameter the result is
             // empty.
             long categoryId = getCategoryId();
             long forumId = getForumId();
             long topicId = getTopicId();
             long start = getStart();
             long messageId = getMessageId();
             User user = getUser(true);
             String newMessage = getParameter("ForumBlock_new_message");
             if( newMessage != null )
             {
                 if( newMessage.equals("delete_message") )
                 {
                     return deleteMessage(categoryId, forumId, topicId, messageId, start);
                 }
                 if( newMessage.equals("edit_message") )
                 {
                     return editMessage(categoryId, forumId, topicId, messageId, user, start);
                 }
                 if( newMessage.equals("new_message") ) //new
                 {
                     return addMessage(true, categoryId, forumId, topicId, messageId, user, start);
                 }
                 else //reply
                 {
                     return addMessage(false, categoryId, forumId, topicId, messageId, user, start);
                 }
             }
             return "";
         }
          
         /**
          * Registers the message posted in the form.
          */
         
         private String submitMessage()
         {
             // Saves the submitted form and shows the result: the message list after a reply or
             // edit, and the topic list after a new topic. An unknown mode gives an empty string,
             // and a submission with no text shows the message list without saving.
             long categoryId = getCategoryId();
             long forumId = getForumId();
             long topicId = getTopicId();
             long start = getStart();
             long messageId = getMessageId();
             User user = getUser(true);
             String mode = getParameter("ForumBlock_new_message");
             String topicTitle = getParameter("ForumBlock_topic_name");
             String text = getParameter("ForumBlock_text_name");
             if( text != null )
             {
                 NewMessagePositions msg = new NewMessagePositions();
                 // Texts of up to 4001 characters pass unchanged; a longer text keeps its first
                 // 4000.
                 if( text.length() > 4001 )
                 {
                     text = text.substring(0, 4000);
                 }
                 if( mode != null ) 
                 {
                     // The id of the saved message goes to NewMessagePositions, which finds the
                     // page that holds it.
                     msg.messageId = createMessage(mode, user, categoryId, forumId, 
                         topicId, messageId, topicTitle, text);
                 }
                 msg.categoryId = categoryId;
                 msg.forumId = forumId;
                 msg.topicId = topicId;
                 long newStart = msg.getStart();
                 // The page start goes back into the request map as ForumBlock_start, so the list
                 // drawn next opens on that page. getStart reads it unless the parser supplies a
                 // start for the same mode.
                 reqMap.put("ForumBlock_start", new String[] { String.valueOf(newStart) });
                 if( mode != null && ( mode.equals("false") || mode.equals("edit_message") ) )
                 {
                      return getListMessages();
                 }
                 else if( mode != null && mode.equals("true") )
                 {
                      return ((TopicsInterface)interfaces[TOPIC_INDEX]).getListTopics();
                 }
                 else 
                     return "";
              }
              else
              {
                  return getListMessages();
              }
         }
         
         /**
          * Get the HTML code to post a new message.
          */
         
         private String addMessage(boolean mode, long categoryId, long forumId, 
             long topicId, long messageId, User user, long start)
         {
             // Builds the form for a new topic when mode is true, or a reply to messageId when it
             // is false. A logged-in user who is blocked, or on a blocked address, gets the
             // matching list instead. A missing category or forum leaves only the script helpers.
             String strHtml =  Script.Inputs.forumBlock(getModuleId()) + 
                 Script.Functions.submitMessage(getModuleId()) +
                 Script.Functions.toForum(getModuleId()) + 
                 Script.Functions.toTopic(getModuleId());
             Module module = getModule();
             String html = strHtml;
             if( module != null )
             {
                  // The blocked check applies to logged-in users only.
                  if( user != null && (user.isBlocked() || isBlockedIp(getCurrentIp())) ) 
                      return mode ? ((TopicsInterface)interfaces[TOPIC_INDEX]).getListTopics() : getListMessages();
                  Category category = module.getCategory(categoryId);
                  if( category != null )
                  {
                      Forum forum = category.getFoum(forumId);
                      if( forum != null )
                      {
                          String str = html + getAddMessageStyle(false);
                          String str2 = getAddMessageHeaderStyle(false);
                          if( mode )
                          {
                              str2 = TextUtils.replaceAll(str2, "<add_message_title/>",
                                  getAddNewMessageTitle(false) );
                              str2 = TextUtils.replaceAll(str2, "<add_message_topic/>", 
                                  TextUtils.replaceAll(getAddNewMessageTopic(false),
                                  "<add_message_topic_name/>", encodeParameter("ForumBlock_topic_name")));
                          }
                          else
                          {
                              Topic topic = forum.getTopic(topicId);
                              if( topic != null )
                              {
                                  Message msg = topic.getMessage(messageId);
                                  if( msg != null )
                                  {
                                      str2 = TextUtils.replaceAll(str2, "<add_message_title/>", 
                                          getAddReplyMessageTitle(false) );
                                      str2 = TextUtils.replaceAll(str2, "<add_message_topic/>", 
                                          TextUtils.replaceAll(getAddReplyMessageTopic(false),
                                          "<add_message_topic_text/>", msg.getHeader()));
                                      str2 = TextUtils.replaceAll(str2, "<add_message_text_name/>", 
                                          encodeParameter("ForumBlock_text_name"));
                                  }
                              }
                          }
                          str = TextUtils.replaceAll(str, "<add_message_header/>", str2);
                          str = TextUtils.replaceAll(str, "<add_message_text_name/>",
                              encodeParameter("ForumBlock_text_name"));
                          // The submit action carries "true" or "false", which createMessage reads
                          // as a new topic or a reply.
                          str = TextUtils.replaceAll(str, "<submit_action/>", 
                              Script.NamesFun.submitMessage(String.valueOf(mode), categoryId, 
                                  forumId, topicId, messageId, start));
                          // Cancel returns to the forum's topic list for a new topic, and to the
                          // topic at the parent message for a reply.
                          if( mode )
                          {
                              str = TextUtils.replaceAll(str, "<back_action/>",
                                  Script.NamesFun.toForum(categoryId, forumId, start));
                          }
                          else
                              str = TextUtils.replaceAll(str, "<back_action/>", 
                                  Script.NamesFun.toTopic(categoryId, forumId, topicId, 
                                  messageId,start));
                          html = str; 
                      }
                  }
             }
             return html;
         }
         
         /**
          * Replace all links pages.
          */
         
         private String replacePagesLinks(String strHtml, long start, long length, 
             long forumId, long categoryId, long topicId)
         {
              // Same paging as the topic list, with messages per page and links that call go_theme
              // for this topic. With 12 messages, 5 per page, start 5 and 3 links per side, there
              // are 3 pages and page 2 is current. The first and last links are inactive, while
              // back and next are clickable.
              String endLink = "";
              int i = 0;
              String firstLink = "";
              String lastLink = "";
              String nextLink = "";
              String backLink = "";
              String strLink5 = "";
              String strLink6 = "";
              int index = 0;
              int index1 = 0;
              int index2 = 0;
              int index3 = 0;
              int index4 = 0;
              boolean firstResourse = !getMessageLinkFirstResource(false).equals("no resource");
              boolean backResourse = !getMessageLinkBackResource(false).equals("no resource");
              boolean nextResourse = !getMessageLinkNextResource(false).equals("no resource");
              boolean lastResourse = !getMessageLinkLastResource(false).equals("no resource");
              int messageRange = getMessageRange();
              firstLink = !firstResourse ? getMessageLinkFirst(false) : getMessageLinkFirstResource(false);
              lastLink = !lastResourse ? getMessageLinkLast(false) : getMessageLinkLastResource(false);
              nextLink = !nextResourse ? getMessageLinkNext(false) : getMessageLinkNextResource(false);
              backLink = !backResourse ? getMessageLinkBack(false) : getMessageLinkBackResource(false);
              int countPagesLink = getMessageCountPagesLink();
              String className = getMessageLinksClassName(false);
              int count = 0;
              if( length % messageRange != 0 )
              {
                   count = (int)length / messageRange + 1;
              }
              else
                   count = (int)length / messageRange;
              if( count == 0 ) count++;
              strHtml = TextUtils.replaceAll(strHtml, "<pages_count/>",   
                  String.valueOf(count));
              int activePage = (int)(start / messageRange) + 1;
              int firstPage = activePage - countPagesLink;
              if( firstPage <= 0 ) firstPage = 1;
              int lastPage = activePage + countPagesLink;
              if( lastPage >= count ) lastPage = count;
              strHtml = TextUtils.replaceAll(strHtml, "<first_link/>", 
               findLink(firstPage != 1, firstResourse, firstLink, className,
                   forumId, categoryId, topicId, 0));
              strHtml = TextUtils.replaceAll(strHtml, "<back_link/>", 
              findLink(firstPage != activePage, backResourse, backLink, className,
                   forumId, categoryId, topicId, (int)(start - messageRange)));
              String str = "";
              for( i = firstPage; i < lastPage + 1; i++ )
              {
                  str += findLink(i != activePage, false, String.valueOf(i), className,
                      forumId, categoryId, topicId,
                      (int)(start - (activePage - i) * messageRange));
              }
              strHtml = TextUtils.replaceAll(strHtml, "<links/>", str);
              strHtml = TextUtils.replaceAll(strHtml, "<next_link/>",
                  findLink(activePage != lastPage, nextResourse, nextLink, className,
                      forumId, categoryId, topicId, (int)(start + messageRange)));
              strHtml = TextUtils.replaceAll(strHtml, "<last_link/>", 
                  findLink(lastPage != count, lastResourse, lastLink, className,
                      forumId, categoryId, topicId, (count - 1) * messageRange));
              return strHtml;
         }
         
         /**
          * Get a link by the parameters of the link.
          */
         
         private String findLink(boolean isClickable, boolean isResource, String str, String className,
             long forumId, long categoryId, long topicId, int start)
         {
             // Forwards both flags to getLink unchanged, in the same way as the topic version.
             String html = "";
             if( isClickable )
             {
                 if( isResource )
                 {
                     html = getLink(str, className, start, forumId, categoryId, topicId, true, true);
                 }
                 else
                 {
                     html = getLink(str, className, start, forumId, categoryId, topicId, false, true);
                 }
             }
             else
             {
                 if( isResource )
                 {
                     html = getLink(str, className, start, forumId, categoryId, topicId, true, false);
                 }
                 else
                 {
                     html = getLink(str, className, start, forumId, categoryId, topicId, false, false);
                 }
             }
             return html;
         }

         /**
          * get link by prameters of link.
          */
         
         private String getLink(String linkName, String className, int start,
             long forumId, long categoryId, long topicId, boolean isResource, boolean isClickable)
         {
             String html = "";
             // Builds a call to go_theme(forumId, categoryId, topicId, start, ''); for forum 3,
             // category 1, topic 9 and start 10, a clickable text link runs go_theme(3,1,9,10,'').
             String linkStart = "<a href=\"javascript:go_theme(" + forumId + "," 
             	+ categoryId + ","  + topicId +"," ;
             String linkEnd = "</a>";
             String str = "<img style=\"cursor:pointer\" onClick=\"go_theme(" + 
                 forumId +  "," + categoryId +  "," + topicId + ",";
             String end = ",'');\" class=\"" + className + "\" ";
             if( isClickable )
             {
                 if( isResource )
                 {
                   	html = str + start + end + "src=\"" + linkName + "\">";
                 }
                 else
                 {
                     html = "&nbsp;" + linkStart + start + end + ">" + linkName + linkEnd; 
                 }
             }
             else
             {
                 if( isResource )
                 {
                     html = "<img style=\"cursor:pointer\" onClick=\"\"" + end + 
                         " src='" + linkName + "'>";
                 }
                 else
                      html = "&nbsp;" + linkName;
             }
             return html;
         }
         
         /**
          * get Style for messageLinkBackResource.
          */
         
         public String getMessageLinkBackResource(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkBackResource);
             return messageLinkBackResource;
         }
         
         /**
          * Set whether messages are listed as a tree.
          */
         
         public void setListMessagesAsTree(boolean flag)
         {
             listMessagesAsTree = flag;
         }
         
         /**
          * Set whether messages are listed as a tree.
          */
         public void setListMessagesAsTree(String flag)
         {
             // Boolean's String constructor gives true only for "true" in any letter case; every
             // other value, null included, gives false.
             listMessagesAsTree = new Boolean(flag).booleanValue();
         }
         
         /**
          * Returns whether messages are listed as a tree.
          */
         
         public boolean isListMessagesAsTree()
         {
             // Also read by the topic list and by NewMessagePositions, so changing it changes the
             // order, and therefore the pages, in all three at once.
             return listMessagesAsTree;
         }
         
         /**
          * Set Style for messageLinkBackResource.
          */
         
         public void setMessageLinkBackResource(String messageLinkBackResource)
         {
             this.messageLinkBackResource = messageLinkBackResource;
         }
         
         /**
          * get Style for messageLinkNextResource.
          */
         
         public String getMessageLinkNextResource (boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkNextResource);
             return messageLinkNextResource;
         }
         
         /**
          * Set Style for messageLinkNextResource.
          */
         
         public void setMessageLinkNextResource(String  messageLinkNextResource)
         {
             this.messageLinkNextResource = messageLinkNextResource;
         }
         
         /**
          * get Style for messageLinkFirstResource.
          */
         
         public String getMessageLinkFirstResource(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkFirstResource);
             return messageLinkFirstResource;
         }
         
         /**
          * Set Style for messageLinkFirstResource.
          */
         
         public void setMessageLinkFirstResource(String  messageLinkFirstResource)
         {
             this.messageLinkFirstResource = messageLinkFirstResource;
         }
         
         /**
          * get Style for messageLinkLastResource.
          */
         
         public String getMessageLinkLastResource(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkLastResource);
             return messageLinkLastResource;
         }
         
         /**
          * Set Style for messageLinkLastResource.
          */
         
         public void setMessageLinkLastResource(String  messageLinkLastResource)
         {
             this.messageLinkLastResource = messageLinkLastResource;
         }
         
         /**
          * get Style for messageLinksClassName.
          */
         
         public String getMessageLinksClassName(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinksClassName);
             return messageLinksClassName;
         }
         
         /**
          * Set Style for messageLinksClassName.
          */
         
         public void setMessageLinksClassName(String  messageLinksClassName)
         {
             this.messageLinksClassName = messageLinksClassName;
         }
         
         /**
          * Get count of message links 1 2 3 for pages.
          */
         
         public int getMessageCountPagesLink()
         {
             return this.messageCountPagesLink;  
         }
         
         /**
          * Set count of message links 1 2 3 for pages.
          */
         
         public void setMessageCountPagesLink(int messageCountPagesLink)
         {
             // Values of 0 or less become 1.
             if( messageCountPagesLink <= 0 ) this.messageCountPagesLink = 1;
             else this.messageCountPagesLink = messageCountPagesLink;
         }
         
         /**
          * Set count of message links 1 2 3 for pages.
          */
         
         public void setMessageCountPagesLink(String messageCountPagesLink)
         {
             // Unparsable text keeps the previous count, then the floor of 1 applies.
             try
             {
                 this.messageCountPagesLink = Integer.parseInt(messageCountPagesLink);
             }
             catch( Exception ex ) { }
             if( this.messageCountPagesLink <= 0 ) this.messageCountPagesLink = 1;
         }
              
         /**
          * Get Style for messageLinkClassName.
          */
         
         public String getMessageLinkClassName(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkClassName);
             return messageLinkClassName;
         }
         
         /**
          * Set Style for messageLinkClassName.
          */
         
         public void setMessageLinkClassName(String  messageLinkClassName)
         {
             this.messageLinkClassName = messageLinkClassName;
         }
         
         /**
          * get Style for messageAuthorLinkClassName.
          */
         
         public String getMessageAuthorLinkClassName(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageAuthorLinkClassName);
             return messageAuthorLinkClassName;
         }
         
         /**
          * Set Style for messageAuthorLinkClassName.
          */
         
         public void setMessageAuthorLinkClassName(String  messageAuthorLinkClassName)
         {
             this.messageAuthorLinkClassName = messageAuthorLinkClassName;
         }
         
          /**
          * Get Style for messageReplyToLinkClassName.
          */
         
         public String getMessageReplyToLinkClassName(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageReplyToLinkClassName);
             return messageReplyToLinkClassName;
         }
         
         /**
          * Set Style for messageReplyToLinkClassName.
          */
         
         public void setMessageReplyToClassName(String  messageReplyToLinkClassName)
         {
             this.messageReplyToLinkClassName = messageReplyToLinkClassName;
         }
         
         /**
          * Get Style for messageLinkBack.
          */
         
         public String getMessageLinkBack(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkBack);
             return messageLinkBack;
         }
        
         /**
          * Set Style for messageLinkBack.
          */
         
         public void setMessageLinkBack(String  messageLinkBack)
         {
             this.messageLinkBack = messageLinkBack;
         }
         
         /**
          * get Style for messageLinkNext.
          */
         
         public String getMessageLinkNext(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkNext);
             return messageLinkNext;
         }
         
         /**
          * Set Style for messageLinkNext.
          */
         
         public void setMessageLinkNext(String  messageLinkNext)
         {
             this.messageLinkNext = messageLinkNext;
         }
         
         /**
          * Get Style for messageLinkFirst.
          */
         
         public String getMessageLinkFirst(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkFirst);
             return messageLinkFirst;
         }
         
         /**
          * Set Style for messageLinkFirst.
          */
         
         public void setMessageLinkFirst(String  messageLinkFirst)
         {
             this.messageLinkFirst = messageLinkFirst;
         }
         
         /**
          * Get Style for messageLinkLast.
          */
         
         public String getMessageLinkLast(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( messageLinkLast);
             return messageLinkLast;
         }
         
         /**
          * Set Style for messageLinkLast.
          */
         
         public void setMessageLinkLast(String  messageLinkLast)
         {
             this.messageLinkLast = messageLinkLast;
         }

         /**
          * Set Style for begin message block.
          */
         
         public void setBeginMessageBlockStyle(String beginMessageBlockStyle)
         {
             this.beginMessageBlockStyle = beginMessageBlockStyle;
         }
        
         /**
          * Get Style for end message block.
          */
         
         public String getEndMessageBlockStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( endMessageBlockStyle);
             return endMessageBlockStyle;
         }
         
         /**
          * Set Style for end message block.
          */
         
         public void setEndMessageBlockStyle(String endMessageBlockStyle)
         {
             this.endMessageBlockStyle = endMessageBlockStyle;
         }
         
         /**
          * Get Style for begin message block.
          */
         
         public String getBeginMessageBlockStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( beginMessageBlockStyle);
             return beginMessageBlockStyle;
         }
        
         /**
          * Set Style for main message.
          */
         
         public void setMainMessageStyle(String mainMessageStyle)
         {
             this.mainMessageStyle = mainMessageStyle;
         }
         
         /**
          * Get Style for main message.
          */
         
         public String getMainMessageStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( mainMessageStyle);
             return mainMessageStyle;
         }
         
         /**
          * Set Style for reply message.
          */
         
         public void setReplyMessageStyle(String replyMessageStyle)
         {
             this.replyMessageStyle = replyMessageStyle;
         }
         
         /**
          * Get Style for reply message.
          */
         
         public String getReplyMessageStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( replyMessageStyle);
             return replyMessageStyle;
         }
         
         /**
          * Set Style for add message.
          */
         
         public void setAddMessageStyle(String addMessageStyle)
         {
             this.addMessageStyle = addMessageStyle;
         }
         
         /**
          * Get Style for add message.
          */
         
         public String getAddMessageStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addMessageStyle);
             return addMessageStyle;
         }
         
         /**
          * Set Style for reply link.
          */
         
         public void setReplyLinkStyle(String replyLinkStyle)
         {
             this.replyLinkStyle = replyLinkStyle;
         }
         
         /**
          * Get Style for reply link.
          */
         
         public String getReplyLinkStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( replyLinkStyle);
             return replyLinkStyle;
         }
         
         /**
          * Set title for add new message.
          */
         
         public void setAddNewMessageTitle(String addNewMessageTitle)
         {
             this.addNewMessageTitle = addNewMessageTitle;
         }
         
         /**
          * Get title for add new message.
          */
         
         public String getAddNewMessageTitle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addNewMessageTitle);
             return addNewMessageTitle;
         }
        
         /**
          * Set Style for add new message topic.
          */
         
         public void setAddNewMessageTopic(String addNewMessageTopic)
         {
             this.addNewMessageTopic = addNewMessageTopic;
         }
         
         /**
          * Get Style for add new message topic.
          */
         
         public String getAddNewMessageTopic(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addNewMessageTopic);
             return addNewMessageTopic;
         }
         
         /**
          * Set Style for add reply message topic.
          */
         
         public void setAddReplyMessageTopic(String addReplyMessageTopic)
         {
             this.addReplyMessageTopic = addReplyMessageTopic;
         }
         
         /**
          * Get Style for add reply message topic.
          */
         
         public String getAddReplyMessageTopic(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addReplyMessageTopic);
             return addReplyMessageTopic;
         }
         
         /**
          * Set title for add reply message.
          */
         
         public void setAddReplyMessageTitle(String addReplyMessageTitle)
         {
             this.addReplyMessageTitle = addReplyMessageTitle;
         }
         
         /**
          * Get title for add reply message.
          */
         
         public String getAddReplyMessageTitle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addReplyMessageTitle);
             return addReplyMessageTitle;
         }
         
         /**
          * Set Style for add message header.
          */
         
         public void setAddMessageHeaderStyle(String addMessageHeaderStyle)
         {
             this.addMessageHeaderStyle = addMessageHeaderStyle;
         }
         
         /**
          * Get Style for add message header.
          */
         
         public String getAddMessageHeaderStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( addMessageHeaderStyle);
             return addMessageHeaderStyle;
         }
         
         /**
          * Get message range for pages. 
          */
         
         public int getMessageRange()
         {
             // Read at each use by the page arithmetic and by NewMessagePositions; both setters
             // keep it at 1 or more.
             return this.messageRange;  
         }
         
         /**
          * Set message range for pages.
          */
         
         public void setMessageRange(int messageRange)
         {
             // Values of 0 or below become 1, so the page counts never divide by zero.
             if( messageRange <= 0 ) this.messageRange = 1;
             else this.messageRange = messageRange;
         }
         
         /**
          * Set message range for pages.
          */
         
         public void setMessageRange(String messageRange)
         {
             // A value that does not parse keeps the previous setting; 0 or less becomes 1.
             try
             {
                 this.messageRange = Integer.parseInt(messageRange);
             }
             catch( Exception ex ) { }
             if( this.messageRange <= 0 ) this.messageRange = 1;
         }
         
         /**
          * Get edit message title.
          */
         
         public String getEditMessageTitle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( editMessageTitle);
             return editMessageTitle;
         }
         
         /**
          * Set edit message title.
          */
         
         public void setEditMessageTitle(String editMessageTitle)
         {
             this.editMessageTitle = editMessageTitle;
         }
         
         /**
          * Get delete link style.
          */
         
         public String getDeleteLinkStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( deleteLinkStyle);
             return deleteLinkStyle;
         }
         
         /**
          * Set delete link style.
          */
         
         public void setDeleteLinkStyle(String deleteLinkStyle)
         {
             this.deleteLinkStyle = deleteLinkStyle;
         }
         
         /**
          * Get edit link style.
          */
         
         public String getEditLinkStyle(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( editLinkStyle);
             return editLinkStyle;
         }
         
         /**
          * Set edit link style.
          */
         
         public void setEditLinkStyle(String editLinkStyle)
         {
             this.editLinkStyle = editLinkStyle;
         }
         
         /**
          * Get delete user text.
          */
         
         public String getDeleteUserText(boolean prepareToSend)
         {
             if( prepareToSend ) return NameSanitizer.sanitize( deleteUserText);
             return this.deleteUserText;  
         }
         
         /**
          * Set delete user text.
          */
         
         public void setDeleteUserText(String deleteUserText)
         {
             this.deleteUserText = deleteUserText;
         }
                
         /**
          * Returns the prefix to identify the properties of the interface.
          */
          
         public String getPrefix()
         {
             return NAME_PREFIX;
         }
         
         /**
          * Holds the ids of one message and works out which page start shows it;
          * sendMessageModerator and submitMessage fill the fields before calling getStart.
          */
         private class NewMessagePositions
         {
             private long messageId = 0;
             private long topicId = 0;
             private long forumId = 0;
             private long categoryId = 0;
             
             /**
              * Returns the start index of the page that holds the message.
              */
             private int getStart()
             {
                 Message mes[] = new Message[]{};
                 Module module = getModule();
                 if( module != null )
                 {
                      Category category = module.getCategory(categoryId);
                      if( category != null )
                      {
                          Forum forum = category.getFoum(forumId);
                          if( forum != null )
                          {
                              Topic topic = forum.getTopic(topicId);
                              if( topic != null )
                              {
                                  // All messages of the topic in display order, so the index found
                                  // matches what the message list pages through; tree and flat
                                  // views can put a message on different pages.
                                  Message[] messages = topic.getMessagesInterval(0, topic.getMessageCount(),
                                      isListMessagesAsTree());
                                  for( int i = 0; i < messages.length; i++ )
                                  {
                                      if( messages[i].getId() == messageId )
                                      {
                                         // Converts the index into its page start. Index 7 with 5
                                         // per page gives (7 + 1) % 5 = 3, so count is 8 / 5 + 1 =
                                         // 2 and start is 5; index 4 gives count 1 and start 0. A
                                         // message not found, or any missing object, gives 0.
                                         int count = 0;
                                         if( ((i + 1) % getMessageRange()) != 0 )
                                         {
                                            count = (i + 1) / getMessageRange() + 1;
                                         }
                                         else
                                            count = (i + 1) / getMessageRange();
                                         if( count == 0 ) count++;
                                          return (count - 1) * getMessageRange();
                                      }
                                  }
                              }
                          }
                      }
                 }
                 return 0;
             }
         }
    }
    
    
    /**
     * Shows the admin editor for categories, forums...
     */
    
    public class AdminInterface implements Interface
    {
        /**
         * Mode values for the admin pages and for moving a topic.
         */
        private final String ADMIN_MODE = "ForumBlock_admin_mode";
        private final String MOVE_TOPIC_MODE = "ForumBlock_move_topic";

        /**
         * Get the HTML code for admin.
         */
        
        public String getHtmlCode()
        {
            // Reads the mode from getCurrentMode alone, so the parser's mode does not open these
            // pages. Admin pages need verifyUser to succeed and adminId to be non-zero. In move
            // mode, target ids in "mcid" and "mfid" move the topic and show the topic list;
            // without them the move chooser is shown.
            String html = "";
            String mode = getCurrentMode();
            if( mode != null && mode.equals(ADMIN_MODE) && verifyUser() ) 
            {
                if( adminId != 0 )
                {
                    html = getAdminMode();
                }
            }
            if( mode != null && mode.equals(MOVE_TOPIC_MODE) )
            {
                if( getParameter("mcid") != null && getParameter("mfid") != null )
                {
                    moveTopic();
                    html = ((TopicsInterface)interfaces[TOPIC_INDEX]).getListTopics();
                }
                else
                {
                    html = getMoveTopicInterface();
                }
            }
            return html;
        }
        
        /**
         * Move a topic from one forum to another forum.
         */
        
        private void moveTopic()
        {
            // The source category, forum and topic come from the usual id getters, and the target
            // from "mcid" and "mfid". The move happens only when both forums exist and the user
            // moderates the source forum or is an admin.
            long categoryId1 = getLongParameter("mcid");
            long forumId1 = getLongParameter("mfid");
            long categoryId = getCategoryId();
            long forumId = getForumId();
            long topicId = getTopicId();
            long start = getStart();
            if( getModule() != null )
            {
                Category category = getModule().getCategory(categoryId);
                Category category1 = getModule().getCategory(categoryId1);
                if( category != null && category1 != null )
                {
                    Forum forum = category.getFoum(forumId);
                    Forum forum1 = category1.getFoum(forumId1);
                    User user = getUser(true);
                    if( forum != null && forum1 != null &&
                        ((user != null && forum.isExistModerator(user.getId())) || adminId != 0) )
                    {
                         Topic topic = forum.getTopic(topicId);
                         if( topic != null ) topic.moveToForum(forum1);
                    }
                }
            }
        }
        
        /**
         * Set the configuration for the interface.
         */
        
        public void setConfiguration(Map confiMap)
        {
        }
        
        /**
         * Removes the moderator for his forums.
         */
        
        private void removeModeratorOnForums(long moderatorId)
        {
            // Removes the user's id from the moderator list of every forum in every category and
            // saves each forum; does nothing if the user record cannot be found.
            Module module = getModule();
            if( module != null )
            {
                ForumObject fo = module.getUser(moderatorId);
                if( fo != null )
                {
                    Category[] categorys = module.getCategorysInterval(0, 
                        module.getCategoryCount());
                    for( int i = 0; i < categorys.length; i++ )
                    {
                        Forum[] forums = categorys[i].getForumsInterval(0, 
                            categorys[i].getForumCount());
                        for( int j = 0; j < forums.length; j++ )
                        {
                            forums[j].removeModerator(fo.getId());
                            categorys[i].updateForum(forums[j]);
                        }
                        
                    }
                }
            }
        }
        
        /**
         * Shows the admin menu, or the selected admin page.
         */
        
        private String getAdminMode()
        {
            // A non-empty admin mode parameter opens that admin page. Otherwise the menu is shown
            // in the admin's locale, which defaults to "en".
            if( reqMap.containsKey("ForumBlock_admin_mode") )
            {
                String mode = ((String[])reqMap.get("ForumBlock_admin_mode"))[0];
                if( !mode.equals("") )
                {
                    return getAdministration(mode);
                }
            }
            String language = "en";
            Module module = getModule();
            if( module != null )
            {
                User user = module.getUser(adminId);
                if( user != null )
                {
                    language = user.getLocale();
                }
            }
            StringBuffer str = new StringBuffer("");
            // Hidden inputs, plus the admin-mode and category scripts that the menu links call.
            str.append( Script.Inputs.admin(getModuleId())  + Script.Functions.toAdminMode(getModuleId()) 
                    + Script.Functions.toCategory(getModuleId()) );
            // Three links: forum management, moderator management, and a return to the forum, with
            // labels from getResource in the chosen language.
            str.append( "<table width=\"100%\" height=\"100%\">" +
            		"<tr><td align=\"center\">" +
            		"<a href=\"javascript:" + Script.NamesFun.toAdminMode("forums") + "\"> " + 
                     getResource("tree.forums",language) + " </a></td><td align=\"center\">"+
                    "<a href=\"javascript:" + Script.NamesFun.toAdminMode("moderators") + "\">" + 
                     getResource("front.moderator.title",language) + " </a></td>" + 
                     "<td align=\"center\"><a href=\"javascript:" + 
                     Script.NamesFun.toCategory(true) + "\">" + 
                     getResource("forum.goForum",language) + " </a></td></tr></table>");
            return str.toString();
        }
        
        /**
         * Show the admin interface.
         */
         
        private String getAdministration(String mode)
        {
           // Pending admin actions run first, so the page embedded afterwards reflects them; the
           // "surf" mode runs them too before returning an empty string.
           doAdminActions();
           Module module = getModule();
           String language = "en";
           if( module != null )
           {
                User user = module.getUser(adminId);
                if( user != null )
                {
                    language = user.getLocale();
                }
           }
           StringBuffer str = new StringBuffer( Script.Inputs.admin(getModuleId()) );
           if( mode.equals("surf") ) return "";
           str.append( "<center><iframe width=\"560\" height=\"560\" " +
           "frameborder=\"0\"marginheight=\"0\" marginwidth=\"0\" " +
           "name=\"iframe_admin\" src=\"");
           // "forums" and "moderators" each embed a management page in an iframe, passing the site
           // id, module id and language; any other mode leaves the iframe's src empty.
           if( mode.equals("forums") )
           {
                str.append(FrontOffice.CONTEXT + "/jsp/_forum2_forumblock_adminforum.jsp" 
                + "?siteId=" + getSiteId() + "&moduleId=" +	getModuleId() + 
                "&language=" + language );
           }
           else if( mode.equals("moderators") )
           {
                str.append(FrontOffice.CONTEXT + "/jsp/_forum2_forumblock_adminmoderator.jsp" 
                + "?siteId=" + getSiteId() + "&moduleId=" +	getModuleId() + 
                "&language=" + language );
           }
           str.append( "\"></iframe></center>" );
           return str.toString();
        }
        
        /**
         * Get the interface to move topics.
         */
        
         private String getMoveTopicInterface()
         {
           // Uses the current user's locale when it is set, otherwise the locale of the first user
           // of type 1, otherwise "en". The iframe embeds the topic-move page with the current ids
           // and start.
           Module module = getModule();
           String language = "en";
           if( module != null )
           {
               User user = getUser(true);
               if( user != null && !user.getLocale().equals("") )
               {
                    language = user.getLocale();
               }
               else
               {
                    User[] users = module.getUsersByType(1);
                    if( users.length != 0 ) language = users[0].getLocale();
               }
           }
           StringBuffer str = new StringBuffer( Script.Inputs.forumBlock(getModuleId()) );
           if( mode.equals("surf") ) return "";
           str.append( Script.Functions.toForum(getModuleId()) );
           str.append( "<center><iframe width=\"360\" height=\"360\" " +
           "frameborder=\"0\"marginheight=\"0\" marginwidth=\"0\" " +
           "name=\"iframe_admin\" src=\"");
           str.append(FrontOffice.CONTEXT + "/jsp/_forum2_forumblock_movetopic.jsp" 
                + "?siteId=" + getSiteId() + "&moduleId=" +	getModuleId() + 
                "&language=" + language + getTopicParamString());
           str.append( "\"></iframe></center>" );
           return str.toString();
        }
        
        /**
         * Returns the configuration parameters to display the browser for moving topics.
         */
        
        private String getTopicParamString()
        {
            // Reads the raw request parameters rather than the parser, giving 0 for any that are
            // missing.
            String str = "";
            str = "&categoryId=" + getLongParameter("ForumBlock_categoryId") + 
                "&forumId=" + getLongParameter("ForumBlock_forumId") + 
                "&topicId=" + getLongParameter("ForumBlock_topicId") +
                "&start=" + getLongParameter("ForumBlock_start");
            return str;
        }
        
        /**
         * Perform all administrative procedures.
         */
        
        private void doAdminActions()
        {
            // Nothing happens without an action. Each handler returns unless the action names one
            // of its own values, and no two handlers share a value, so at most one of them acts
            // per request.
            if( reqMap.get("ForumBlock_action") == null ) return;
            deleteCategoryOrForum();
            deleteModerator();
            addCategoryOrForum();
            addModerator();
            updateCategoryOrForum();
            appointModerator();
        }
        
        /**
         * Deletes a category or a forum.
         */
        
        private void deleteCategoryOrForum()
        {
            // "deleteCategory" removes the category by id. "deleteForum" also needs a forum id and
            // removes that forum from its category. A missing or non-numeric id stops without a
            // change.
            boolean isCategory = false;
            if( reqMap.get("ForumBlock_action") != null )
            {
                if( ((String[])reqMap.get("ForumBlock_action"))[0].equals("deleteCategory") )
                {
                    isCategory = true;
                }
                else if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("deleteForum") )
                {
                    return;
                }
            }
            Module module = getModule();
            if( module != null )
            {
                long categoryId = 0;
                try
                {
                    if( reqMap.get("ForumBlock_categoryId") == null ) return;
                    categoryId = Long.parseLong(((String[])reqMap.get("ForumBlock_categoryId"))[0]);
                }
                catch( Exception ex )
                {
                    return;
                }
                if( isCategory )
                {
                    module.removeCategory(categoryId);
                    return;
                }
                long forumId = 0;
                try
                {
                    if( reqMap.get("ForumBlock_forumId") == null ) return;
                    forumId = Long.parseLong(((String[])reqMap.get("ForumBlock_forumId"))[0]);
                }
                catch( Exception ex )
                {
                    return;
                }
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                     category.removeForum(forumId);
                }
            }
        }
        
        /**
         * Appoints a moderator for a forum.
         */
        
        private void appointModerator()
        {
            // "appointModerator" adds the user's id to the forum's moderators and
            // "unAppointModerator" removes it; either way the forum is saved. The category, forum
            // and user must all exist.
            boolean flag = false;
            if( reqMap.get("ForumBlock_action") != null )
            {
                if( ((String[])reqMap.get("ForumBlock_action"))[0].equals("appointModerator") )
                {
                    flag = true;
                }
                else if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("unAppointModerator") )
                {
                    return;
                }
            }
            Module module = getModule();
            if( module != null )
            {
                long categoryId = 0;
                try
                {
                    if( reqMap.get("ForumBlock_categoryId") == null ) return;
                    categoryId = Long.parseLong(((String[])reqMap.get("ForumBlock_categoryId"))[0]);
                }
                catch( Exception ex )
                {
                    return;
                }
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                    long forumId = 0;
                    try
                    {
                         if( reqMap.get("ForumBlock_forumId") == null ) return;
                         forumId = Long.parseLong(((String[])reqMap.get("ForumBlock_forumId"))[0]);
                    }
                    catch( Exception ex )
                    {
                        return;
                    }
                    Forum forum = category.getFoum(forumId);
                    if( forum != null )
                    {
                        long moderatorId = 0;
                        try
                        {
                             if( reqMap.get("ForumBlock_moderatorId") == null ) return;
                             moderatorId = Long.parseLong(((String[])reqMap.get("ForumBlock_moderatorId"))[0]);
                        }
                        catch( Exception ex )
                        {
                            return;
                        }
                        ForumObject fo = module.getUser(moderatorId);
                        if( fo != null )
                        {
                            if( flag )
                            {
                                forum.addModerator(fo.getId());
                                category.updateForum(forum);
                                return;
                            }
                            forum.removeModerator(fo.getId());
                            category.updateForum(forum);
                        }
                    }
                }
            }
        }
        
        /**
         * Adds a category or a forum.
         */
        
        private void addCategoryOrForum()
        {
            // "addCategory" creates a category with a forum count of 0. "addForum" creates a forum
            // in an existing category, with zero counts and an optional summary. A name is
            // required in both cases and is filtered before saving.
            boolean isCategory = false;
            if( reqMap.get("ForumBlock_action") != null )
            {
                if( ((String[])reqMap.get("ForumBlock_action"))[0].equals("addCategory") )
                {
                    isCategory = true;
                }
                else if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("addForum") )
                {
                    return;
                }
            }
            Module module = getModule();
            if( module != null )
            {
                 long categoryId = 0;
                 String name = "";
                 if( reqMap.get("ForumBlock_object_name") != null )
                 {
                     name = ((String[])reqMap.get("ForumBlock_object_name"))[0];
                 }
                 else
                 {
                     return;
                 }
                 if( isCategory )
                 {
                     Category category = new Category(getModuleId(), getSiteId(), getDataBase());
                     category.setForumCount(0);
                     category.setName(filterTags(name));
                     module.addCategory(category);
                     return;
                 }
                 else
                 {
                     try
                     {
                          if( reqMap.get("ForumBlock_categoryId") == null ) return;
                          categoryId = Long.parseLong(((String[])reqMap.get("ForumBlock_categoryId"))[0]);
                     }
                     catch( Exception ex )
                     {
                         return;
                     }
                     Category category = module.getCategory(categoryId);
                     if( category != null )
                     {
                          String summary = "";
                          if( reqMap.get("ForumBlock_summary") != null )
                          {
                               summary = ((String[])reqMap.get("ForumBlock_summary"))[0];
                          }
                          Forum forum = new Forum(getModuleId(), getSiteId(), getDataBase());
                          forum.setMessagesCount(0);
                          forum.setName(filterTags(name));
                          forum.setSummary(filterTags(summary));
                          forum.setTopicCount(0);
                          category.addForum(forum);
                     }
                 }
            }
        }
        
        /**
         * Adds a moderator to the forum.
         */
        
        private void addModerator()
        {
             // Creates a user with role 2 and a fixed screen name from the name, password and
             // e-mail parameters, all three required, but only when verifyLogin finds no user with
             // that login.
             if( reqMap.get("ForumBlock_action") != null )
             {
                 if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("addModerator") )
                 {
                     return;
                 }
             }
             Module module = getModule();
             if( module != null )
             {
                  String name = "";
                  String password = "";
                  String email = "";
                  if( reqMap.get("ForumBlock_object_name") != null )
                  {
                     name = ((String[])reqMap.get("ForumBlock_object_name"))[0];
                  }
                  else
                  {
                    return;
                  }
                  if( reqMap.get("ForumBlock_password") != null )
                  {
                      password = ((String[])reqMap.get("ForumBlock_password"))[0];
                  }
                  else
                  {
                    return;
                  }
                  if( reqMap.get("ForumBlock_email") != null )
                  {
                      email = ((String[])reqMap.get("ForumBlock_email"))[0];
                  }
                  else
                  {
                      return;
                  }
                  if( !verifyLogin(name) ) //new user
                  {
                      User user = new  User(getModuleId(), getSiteId(), getDataBase());
                      user.setLogin(name);
                      user.setScreenName("MODERATOR");
                      user.setPassword(password);
                      user.setRegistrationDate(System.currentTimeMillis());
                      user.setRole(2);
                      user.setEmail(email);
                      module.addUser(user);
                  }
             }
        }
        
        /**
         * Deletes a moderator.
         */
        
        private void deleteModerator()
        {
            // The user is removed from every forum's moderator list before the record is deleted,
            // because removeModeratorOnForums looks the user up first and does nothing once the
            // record is gone.
            if( reqMap.get("ForumBlock_action") != null )
            {
                if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("deleteModerator") )
                {
                    return;
                }
            }
            Module module = getModule();
            if( module != null )
            {
                long moderatorId = 0;
                try
                {
                    if( reqMap.get("ForumBlock_moderatorId") == null ) return;
                    moderatorId = Long.parseLong(((String[])reqMap.get("ForumBlock_moderatorId"))[0]);
                }
                catch( Exception ex )
                {
                    return;
                }
                removeModeratorOnForums(moderatorId);
                module.removeUser(moderatorId);
            }
        }
        
        /**
         * Updates the category or forum.
         */
        
        private void updateCategoryOrForum()
        {
            // "updateCategory" renames a category. "updateForum" sets the name and summary of a
            // forum in that category, with an empty summary when none is sent. A missing name or
            // id stops without a change.
            boolean isCategory = false;
            if( reqMap.get("ForumBlock_action") != null )
            {
                if( ((String[])reqMap.get("ForumBlock_action"))[0].equals("updateCategory") )
                {
                    isCategory = true;
                }
                else if( !((String[])reqMap.get("ForumBlock_action"))[0].equals("updateForum") )
                {
                    return;
                }
            }
            Module module = getModule();
            if( module != null )
            {
                String name = "";
                if( reqMap.get("ForumBlock_object_name") != null )
                {
                    name = ((String[])reqMap.get("ForumBlock_object_name"))[0];
                }
                else
                    return;
                long categoryId = 0;
                try
                {
                    if( reqMap.get("ForumBlock_categoryId") == null ) return;
                    categoryId = Long.parseLong(((String[])reqMap.get("ForumBlock_categoryId"))[0]);
                }
                catch( Exception ex )
                {
                    return;
                }
                Category category = module.getCategory(categoryId);
                if( category != null )
                {
                    if( isCategory )
                    {
                        category.setName(filterTags(name));
                        module.updateCategory(category);
                        return;
                    }
                    else
                    {
                        long forumId = 0;
                        try
                        {
                             if( reqMap.get("ForumBlock_forumId") == null ) return;
                             forumId = Long.parseLong(((String[])reqMap.get("ForumBlock_forumId"))[0]);
                        }
                        catch( Exception ex )
                        {
                            return;
                        }
                        String summary = "";
                        if( reqMap.get("ForumBlock_summary") != null )
                        {
                            summary = ((String[])reqMap.get("ForumBlock_summary"))[0];
                        }
                        Forum forum = category.getFoum(forumId);
                        if( forum != null )
                        {
                            forum.setName(filterTags(name));
                            forum.setSummary(filterTags(summary));
                            category.updateForum(forum);
                        }
                    }
                }
            }
        }
        
        /**
         * Returns the prefix to identify the properties of the interface.
         */
        
        public String getPrefix()
        {
            // An empty prefix: this interface takes no configuration keys, and its
            // setConfiguration ignores the map.
            return "";
        }
    }
}
