/*
 * Builds the JavaScript and hidden-input HTML that drive forum navigation by posting one shared
 * form. Functions emits script elements that define page functions such as go_root, go_forum,
 * go_theme and signAction. Each function copies its arguments into fields of
 * document.forum_block_form, sets a forum_mode value naming the target block and view, and
 * submits. NamesFun builds the one-line calls to those functions for links and buttons, and Inputs
 * emits hidden fields for the scripts to fill. Every field name gets the site prefix from
 * encodeParameter, so Functions and Inputs must be given the same siteId for one page.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

/**
 * <p>Title: Script</p>
 * <p>Description: Скрипты для ForumBlock и LoginBlock</p>
 */

public class Script {
    /**
     * Joins the site prefix, the name and the value into a query-style pair: siteId 5, param
     * "anchor" and add "12" give "m5_anchor=12".
     */
    private static String encodeParameter(String param, String add, long siteId) {
        return ("m" + siteId + "_" + param + "=" + add);
    }

    /**
     * Gives the site-scoped field name used by every script and input below: siteId 5 and
     * "forum_mode" give "m5_forum_mode". A different siteId gives different names, so fields for
     * two sites do not share a name in one form.
     */
    private static String encodeParameter(String param, long siteId) {
        return ("m" + siteId + "_" + param);
    }

    /**
     * Builds single JavaScript statements, each ending in a semicolon, that call the functions
     * Functions defines. Numbers and booleans appear as Java prints them, and string arguments are
     * placed between single quotes as they are.
     */
    public static class NamesFun {
        /**
         * The boolean is printed inside quotes, so toCategory(true) yields go_root('true'); and
         * go_root stores the text 'true' into the admin_surf field.
         */
        public static String toCategory(boolean admin_surf) {
            return "go_root(\'" + admin_surf + "\');";
        }

        /**
         * The category is written first: forumId 4, categoryId 2 and start 0 give
         * go_forum(2,4,0);.
         */
        public static String toForum(long forumId, long categoryId, long start) {
            return "go_forum(" + categoryId + "," + forumId + "," + start + ");";
        }

        /**
         * Writes five arguments in the order category, forum, topic, message, start. For example,
         * forumId 4, categoryId 2, topicId 9, start 20 and messageId 77 give
         * go_theme(2,4,9,77,20);.
         */
        public static String toTopic(long forumId, long categoryId, long topicId, long start, long messageId) {
            return "go_theme(" + categoryId + "," + forumId + "," + topicId + "," + messageId + "," + start + ");";
        }

        /**
         * Here the forum comes before the category, so forumId 4, categoryId 2, topicId 9 and
         * start 0 give go_move_topic(4,2,9,0);.
         */
        public static String toMoveTopic(long forumId, long categoryId, long topicId, long start) {
            return "go_move_topic(" + forumId + "," + categoryId + "," + topicId + "," + start + ");";
        }

        /**
         * When usedForTopic is true, go_user also sets the LoginBlock topic field to 0, but only
         * if the form has that field.
         */
        public static String toUser(long userId, boolean usedForTopic) {
            return "go_user(" + userId + "," + usedForTopic + ");";
        }

        /**
         * With true, signAction switches to the login view. With false, it sets the LoginBlock
         * user field to "0" and returns to the category view.
         */
        public static String toLogin(boolean admin_mode) {
            return "signAction(" + admin_mode + ");";
        }

        /**
         * The mode is quoted, so go_admin_mode receives it as text and stores it in the ForumBlock
         * admin-mode field.
         */
        public static String toAdminMode(String admin_mode) {
            return "go_admin_mode(\'" + admin_mode + "\');";
        }

        /**
         * The forum comes before the category, as in delete_message_forum(4,2,9,77);.
         */
        public static String deleteMessage(long forumId, long categoryId, long topicId, long messageId) {
            return "delete_message_forum(" + forumId + "," + categoryId + "," + topicId + "," + messageId + ");";
        }

        /**
         * reply becomes the first, quoted argument, which add_message_forum stores in the
         * new_message field. The remaining arguments follow as forum, category, topic, message,
         * start.
         */
        public static String addMessage(String reply, long forumId, long categoryId, long topicId, long messageId, long start) {
            return "add_message_forum(\'" + reply + "\'," + forumId + "," + categoryId + "," + topicId + "," + messageId + "," + start + ");";
        }

        /**
         * Unlike addMessage, start comes before topic and message here, e.g.
         * submit_message('r',4,2,20,9,77);.
         */
        public static String submitMessage(String reply, long forumId, long categoryId, long topicId, long messageId, long start) {
            return "submit_message(\'" + reply + "\'," + forumId + "," + categoryId + "," + start + "," + topicId + "," + messageId + ");";
        }
    }

    /**
     * Each method returns one complete script element that defines one page function. The page
     * needs a form named forum_block_form that has every site-prefixed field the function writes;
     * otherwise the assignment to a missing field's value throws in the browser and the form is
     * not submitted.
     */
    public static class Functions {
        /**
         * go_root sets forum_mode to ForumBlock_category and admin_surf to its argument, then
         * submits.
         */
        public static String toCategory(long siteId) {
            return "<script> \n " +
                    "function go_root(flag) {\n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value = \"ForumBlock_category\";\n" +
                    "document.forum_block_form." + Script.encodeParameter("admin_surf", siteId) + ".value = flag;\n" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * go_forum fills the category, forum and start fields and selects ForumBlock_topic. Before
         * submitting, it calls the page function appParam with topic -1 and an empty anchor.
         */
        public static String toForum(long siteId) {
            return "<script> \n " +
                    "function go_forum(forumId,categoryId,start) {\n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "start; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_topic\"; \n" +
                    "appParam(categoryId,forumId,-1,start,\"\");" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * go_theme takes an anchor as its fifth parameter and stores it in the anchor field. It
         * selects ForumBlock_message and passes the same five values to appParam before
         * submitting.
         */
        public static String toTopic(long siteId) {
            return "<script> \n" +
                    " function go_theme(forumId,categoryId,topicId,start,anchor ) {" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_topicId", siteId) + ".value=" +
                    "topicId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "start; \n" +
                    "document.forum_block_form." + Script.encodeParameter("anchor", siteId) + ".value=" +
                    "anchor; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_message\"; \n" +
                    "appParam(categoryId,forumId,topicId,start,anchor);" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * go_user stores the user to view and selects LoginBlock_settings. The isTopic test also
         * checks that the LoginBlock_topicId field exists, so a page without that field still
         * submits instead of failing on the assignment.
         */
        public static String toUser(long siteId) {
            return "<script> \n " +
                    "function go_user(userId,isTopic) {" +
                    "document.forum_block_form." + Script.encodeParameter("LoginBlock_view_userId", siteId) + ".value=" +
                    "userId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"LoginBlock_settings\"; \n" +
                    "if (isTopic && " +
                    "document.forum_block_form." + Script.encodeParameter("LoginBlock_topicId", siteId) + ")" +
                    "{" +
                    "document.forum_block_form." + Script.encodeParameter("LoginBlock_topicId", siteId) + ".value=0" + ";}" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * The same script element also defines an empty function, noSett. On sign-out the user
         * field is set to the string "0", not a number.
         */
        public static String toLogin(long siteId) {
            return "<script > \n " +
                    "function signAction(signIn) {\n" +
                    "if (signIn) {document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"LoginBlock_login\"; \n" +
                    "document.forum_block_form.submit() \n" +
                    "} else {" +
                    "document.forum_block_form." + Script.encodeParameter("LoginBlock_userId", siteId) + ".value=" +
                    "\"0\"; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_category\"; \n"
                    +
                    " document.forum_block_form.submit()" +
                    "}" +
                    "}\n function noSett(){}</script>";
        }

        /**
         * go_admin_mode copies its argument into the ForumBlock_admin_mode field and sets
         * forum_mode to the same literal name, ForumBlock_admin_mode.
         */
        public static String toAdminMode(long siteId) {
            return "<script> \n function go_admin_mode(mode) {\n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_admin_mode", siteId) +
                    ".value=" +
                    "mode; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) +
                    ".value=\"ForumBlock_admin_mode\";\n " +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * Deletion reuses the ForumBlock_add_message mode. The new_message field carries the
         * marker 'delete_message', start is reset to 0 and the anchor is cleared, so only the
         * category, forum, topic and message values come from the caller.
         */
        public static String deleteMessage(long siteId) {
            return "<script> \n " +
                    "function delete_message_forum(categoryId,forumId,topicId,messageId) {" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_topicId", siteId) + ".value=" +
                    "topicId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "0; \n" +
                    "document.forum_block_form." + Script.encodeParameter("anchor", siteId) + ".value=" +
                    "''; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_new_message", siteId) + ".value=" +
                    "'delete_message'; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_messageId", siteId) + ".value=" +
                    "messageId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_add_message\"; \n" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * ForumBlock_start is assigned twice, first 0 and then start; only the second value is
         * submitted. The anchor is cleared and forum_mode is set to ForumBlock_move_topic.
         */
        public static String toMoveTopic(long siteId) {
            return "<script> \n " +
                    "function go_move_topic(categoryId,forumId,topicId,start) {" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_topicId", siteId) + ".value=" +
                    "topicId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "0; \n" +
                    "document.forum_block_form." + Script.encodeParameter("anchor", siteId) + ".value=" +
                    "''; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "start; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_move_topic\"; \n" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * add_message_forum clears the anchor and copies new_message and messageId into their
         * fields before selecting ForumBlock_add_message. Unlike go_forum and go_theme, it makes
         * no appParam call.
         */
        public static String addMessage(long siteId) {
            return "<script> \n " +
                    "function add_message_forum(new_message,categoryId,forumId,topicId,messageId,start) {" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_topicId", siteId) + ".value=" +
                    "topicId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "start; \n" +
                    "document.forum_block_form." + Script.encodeParameter("anchor", siteId) + ".value=" +
                    "''; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_new_message", siteId) + ".value=" +
                    "new_message; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_messageId", siteId) + ".value=" +
                    "messageId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_add_message\"; \n" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }

        /**
         * submit_message sets the anchor to messageId as text, so messageId 77 gives anchor '77'.
         * The change of topicId from 0 to -1 runs after the topic field is assigned, so the form
         * still posts 0 while appParam receives -1.
         */
        public static String submitMessage(long siteId) {
            return "<script> \n " +
                    "function submit_message(new_message,categoryId,forumId,start,topicId,messageId) {" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_categoryId", siteId) + ".value=" +
                    "categoryId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_forumId", siteId) + ".value=" +
                    "forumId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_topicId", siteId) + ".value=" +
                    "topicId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_start", siteId) + ".value=" +
                    "start; \n" +
                    "document.forum_block_form." + Script.encodeParameter("anchor", siteId) + ".value=" +
                    "'' + messageId + ''; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_new_message", siteId) + ".value=" +
                    "new_message; \n" +
                    "document.forum_block_form." + Script.encodeParameter("ForumBlock_messageId", siteId) + ".value=" +
                    "messageId; \n" +
                    "document.forum_block_form." + Script.encodeParameter("forum_mode", siteId) + ".value=" +
                    "\"ForumBlock_submit_message\"; \n" +
                    "if (topicId == 0) topicId = -1;\n" +
                    "appParam(categoryId,forumId,topicId,start," +
                    "messageId);" +
                    "document.forum_block_form.submit() \n" +
                    "}\n </script>";
        }
    }

    /**
     * Emits hidden input elements with empty values, named with the same site prefix as the
     * scripts, for the scripts to fill before submitting.
     */
    public static class Inputs {
        /**
         * Includes the ForumBlock_admin_mode and admin_surf fields that go_admin_mode and go_root
         * write. It has no forum_mode field, although those functions set one.
         */
        public static String admin(long siteId) {
            return " <input name=\"" + Script.encodeParameter("ForumBlock_forumId", siteId) + "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_action", siteId) + "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_object_name", siteId) + "\" type=\"hidden\" value=\"\"> \n"
                    +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_summary", siteId) + "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_moderatorId", siteId) + "\" type=\"hidden\" value=\"\"> \n"
                    +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_password", siteId) + "\" type=\"hidden\" value=\"\"> \n" +
                    "<input type=\"hidden\" name=\"" + Script.encodeParameter("ForumBlock_admin_mode", siteId) + "\" value=\"\">" +
                    "<input type=\"hidden\" name=\"" + Script.encodeParameter("ForumBlock_email", siteId) + "\" value=\"\">" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_categoryId", siteId) + "\" type=\"hidden\" value=\"\"> \n"
                    +
                    " <input name=\"" + Script.encodeParameter("admin_surf", siteId) + "\" type=\"hidden\" value=\"\"> \n";
        }

        /**
         * Holds the seven fields the navigation and message scripts write. forum_mode and the
         * LoginBlock fields are not emitted here, so another part of the page must supply them.
         */
        public static String forumBlock(long siteId) {
            return " <input name=\"" + Script.encodeParameter("ForumBlock_forumId", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_start", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_topicId", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("anchor", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_categoryId", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_new_message", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n" +
                    " <input name=\"" + Script.encodeParameter("ForumBlock_messageId", siteId) +
                    "\" type=\"hidden\" value=\"\"> \n";
        }

    }

}
