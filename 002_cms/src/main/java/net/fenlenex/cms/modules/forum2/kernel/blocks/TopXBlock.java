/*
 * Renders a block that lists the forums with the most messages, each as a link that reposts the
 * shared forum form. getTopX sums topic message counts per forum in the site's tables, keeps the
 * top topCount rows, and resolves each row to a Forum through the module's categories.
 * generateHtml fills the row template once per forum, places the rows in the table template, and
 * prepends the go_forumX script the links call. topCount and both templates can be changed through
 * setConfiguration or the setters before rendering.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.objects.Category;
import net.fenlenex.cms.modules.forum2.kernel.objects.Forum;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;

/**
 * <p>Title: TopXBlock</p>
 * <p>Description: Блок самых оживленных форумов</p>
 *
 */

public class TopXBlock extends AbstractBlock {
    /**
     * Sets the SQL LIMIT and the size of the array getTopX returns, and bounds the render loop; it
     * defaults to 10.
     */
    public int topCount=10;

    /**
     * These placeholder tokens are searched for in the templates. A replacement template set
     * through the setters must contain them, or the list, the link action or the name is not
     * inserted.
     */
    private String LIST_TAG="<list_tag/>";
    private String LINK_ACTION="<link_action/>";
    private String LINK_NAME="<link_name/>";

    /**
     * The template does not close the href quote; the action text supplies the closing quote,
     * since generateHtml's link ends with a double quote.
     */
    private String listStringStyle="<tr> <td align=\"center\"> <a href =\"javascript:"+LINK_ACTION+">"+LINK_NAME+"</a></td></tr>";
    /**
     * LIST_TAG inside the inner table is replaced with all the rows joined together.
     */
    private String blockTopX=" <table  cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td align=\"center\" class=\"blockheader1\">Top 10</td></tr><tr><td class=\"blockbody1\"><table cellspacing=\"0\" cellpadding=\"3\">"+LIST_TAG+"</table></td></tr></table><br>";
    private String blockListBegin=" <tr bgcolor=\"#0000ff\" ><td align=\"center\">";
    private String blockListEnd=" </td></tr>";
    private String blockEnd="</table>";
    /**
     * go_forumX fills the category, forum and start fields, selects ForumBlock_topic, calls
     * appParam with topic -1 and submits. Its field names come from this block's encodeParameter.
     */
    private String goForumFunction="<script> \n " +
            "function go_forumX(forumId,categoryId,start) {\n" +
            "document.forum_block_form."+ encodeParameter("ForumBlock_categoryId")+".value=" +
            "categoryId; \n" +
            "document.forum_block_form."+ encodeParameter("ForumBlock_forumId")+".value=" +
            "forumId; \n" +
            "document.forum_block_form."+ encodeParameter("ForumBlock_start")+".value=" +
            "start; \n" +
            "document.forum_block_form."+ encodeParameter("forum_mode")+".value=" +
            "\"ForumBlock_topic\"; \n" +
            "appParam(categoryId,forumId,-1,start,\"\");"+
            "document.forum_block_form.submit() \n" +
            "}\n </script>";

    public TopXBlock(Kernel kernel) {
        super(kernel);
        setType("TopXBlock");
    }

    /**
     * Returns an array with exactly topCount slots. Found forums fill it from index 0 with no
     * gaps, and the slots left over stay null. On any exception the error is logged and the slots
     * filled so far are returned.
     */
    public Forum[] getTopX(){
        Forum[] retVal = new Forum[topCount];
        Connection connection = null;
        Statement st = null;
        try {
            connection = ConnectionPool.getInstance().getConnection();
            st = connection.createStatement();
            int index=0;
            // siteId 5 gives the prefix _5_forum2_, so the query reads _5_forum2_forum and
            // _5_forum2_topic.
            String tableFIX = "_" + getSiteId() + "_" + "forum2_";
            // Sums message_count over each forum's topics and sorts by that total, highest first.
            // The inner join leaves out forums that have no topics.
            ResultSet rs = st.executeQuery("SELECT "
                                           + tableFIX + "forum.categoryId,"+tableFIX + "forum.forumId," +
                    " SUM("+ tableFIX + "topic.message_count)"+" as forum_messages_count "+
                    "FROM "
                    + tableFIX + "forum"
                    + " INNER JOIN " + tableFIX
                    + "topic " + "ON (" + tableFIX
                    + "forum.forumId = " + tableFIX
                    + "topic.forumId) "

                    + " group by ( "+tableFIX + "forum.forumId) "
                    + " order  by (" +"forum_messages_count" + ") DESC "
                    + "LIMIT " + String.valueOf(topCount)+"");
            // index rises only when a forum is found, so a row whose category or forum is not in
            // the module leaves no hole in the array.
            while (rs.next() && index <= topCount) {
                // The local forumId holds the categoryId column and topicId holds the forumId
                // column, and each is used that way in the two lookups below.
                long forumId = rs.getLong("categoryId");
                long  topicId = rs.getLong("forumId");
                Module module = getModule();
                if (module != null) {
                    Category category = module.getCategory(forumId);
                    if (category!=null)  {
                        Forum forum = category.getFoum(topicId);
                        if (forum!=null)
                        retVal[index++] = forum;
                    }
                }

            }
            st.close();
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
        }
        finally {
               if (st != null) {
                   try {
                       st.close();
                   } catch (Exception e) {
                       Log2.logError(this.getClass(), e);
                   }
               }
               // Runs on success and on failure, closing the statement and returning the
               // connection through the base class.
               freeConnection(connection);

           }
        return retVal;

    }

    /**
     * Joins all the rows into one string; when no forum is found, the table is rendered with an
     * empty list.
     */
    public String generateHtml() {
        Forum[] topX=getTopX();
        String retVal="";
        String link="";
        String row="";
        for (int i = 0; i < topCount; i++) {
            // The first null ends the loop, since getTopX packs found forums from the start of the
            // array.
            if (topX[i]==null) break;
            // Forum id 7 in category 3 gives go_forumX(7,3,0);" which produces <a href
            // ="javascript:go_forumX(7,3,0);">.
            link="go_forumX("+String.valueOf(topX[i].getId())+","+String.valueOf(topX[i].getCategoryId())+",0);\"";
            row=TextUtils.replaceAll(listStringStyle,LINK_ACTION,link);
                 row=TextUtils.replaceAll(row,LINK_NAME,escapeHtml(topX[i].getName(false)));
                 retVal+=row;
        }

        return goForumFunction+TextUtils.replaceAll(blockTopX,LIST_TAG,retVal);
    }

    /**
     * Replaces the five HTML-special characters with entities, so "A&B" becomes "A&amp;B". A null
     * argument gives an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) return "";
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
   /**
    * Block's API method for getting HTML code.
    * @return  HTML code string
    */
   public String getHtmlCode(Map configMap, long userId, String template, boolean admin_mode) {
       // Ignores all four parameters; the output depends only on the block's current settings and
       // the database.
       return generateHtml();

   }

     public void setLinkStyle(String newListStyle)
     {
         this.listStringStyle=newListStyle;
     }


     public void setTableStyle(String newTableStyle)
     {
         this.blockTopX=newTableStyle;
     }

     public String getTableStyle()
     {
         return this.blockTopX;
     }

     public String getListStyle()
     {
         return this.listStringStyle;
     }
    /**
     * Set block's API method for setting configuration parameter.
     * @param newConfigMap configuration properies
     */
    public void setConfiguration(Map newConfigMap) {
              // Copies the argument into a new map, so a null argument behaves like an empty one.
              HashMap config = new HashMap();
              if (newConfigMap != null) {
                  config.putAll(newConfigMap);
              }
    if (config.containsKey("listStyle")) {
        try {
            // Each value is expected as a String[] whose first element is used. For listStyle and
            // tableStyle, a value of the wrong type or an empty array is ignored and the old
            // template is kept.
            setLinkStyle(((String[]) config.get("listStyle"))[0]);
        }
        catch (Exception ex) {

        }

    }
    if (config.containsKey("countF")) {
        // The cast and index for countF are outside any try, so a non-array or empty value throws
        // out of setConfiguration. A non-numeric string is only logged by setTopCount.
        setTopCount(((String[]) config.get("countF"))[0]);

        }

    if (config.containsKey("tableStyle")) {
        try {
            setTableStyle(((String[]) config.get("tableStyle"))[0]);
        }
        catch (Exception ex) {

        }

    }
            // The base class receives the copied map, not the caller's map.
            setConfiMap(config);

     }

    /**
     * Initialization verb method.
     * @param kernel forum kernel
     */
    public void init(Kernel kernel) {
            }

    /**
     * Destroying verb method.
     */
    public void destroy() {

    }

    public int getTopCount() {
        return topCount;
    }

    public void setTopCount(int topCount) {
        this.topCount = topCount;
    }

    public void setTopCount(String topCount) {
        try {
            // A value that fails to parse leaves topCount unchanged.
            this.topCount = Integer.parseInt(topCount);
        }
        catch (Exception ex) {
            Log2.logError(getClass(),ex);

        }

    }
}
