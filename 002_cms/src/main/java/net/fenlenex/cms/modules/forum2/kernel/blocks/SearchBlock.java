/*
 * Renders a forum search box and, when results are requested, a paged list of matching topics,
 * both as HTML strings with inline scripts that work on a form named forum_block_form. getHtmlCode
 * picks the form or the results. For results, the query is split into required (+), excluded (-)
 * and optional words or quoted phrases, and the inner SearchDataBase runs one database query per
 * word. findAdvanced combines the topic sets, then buildListOfResults and replacePagesLinks fill
 * placeholder tags in templates that setConfiguration can replace. Paging and topic navigation
 * happen in the browser: the generated links call goSearchResult or go_search_theme, which write
 * hidden fields and submit the form. The word lists are instance fields written by
 * createVectorsFromExpression and read by findAdvanced, so those two must run in that order on
 * each search.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

import jregex.Matcher;
import jregex.Pattern;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;

/**
 * Keeps its templates and paging settings in instance fields that setConfiguration overwrites,
 * plus the parsed query words between createVectorsFromExpression and findAdvanced.
 */
public class SearchBlock extends AbstractBlock {

    //for search
    private String linkClassName = "link2a";
    /**
     * Placeholder markers that appear inside the templates below; TextUtils.replaceAll swaps each
     * one for generated text before output.
     */
    private final String INPUT_NAME_TAG = "<input_name/>";
    private final String SEARCH_ACTION_TAG = "<search_action/>";
    private final String SEARCH_FORM_TAG = "<search_form/>";
    private final String RESULT_COUNT_TAG = "<result_count/>";
    private final String NUMBER_RESULT_TAG = "<number_result/>";
    private final String TOPIC_NAME_TAG = "<topic_name/>";
    private final String GO_TOPIC_ACTION = "<go_topic_action/>";
    private final String LINKS_TAG = "<links/>";
    private final String FIRST_LINK_TAG = "<first_link/>";
    private final String LAST_LINK_TAG = "<last_link/>";
    private final String BACK_LINK_TAG = "<back_link/>";
    private final String NEXT_LINK_TAG = "<next_link/>";
    private final String PAGE_COUNT_TAG = "<pages_count/>";
    /**
     * One result row; each row gets its 1-based number, the escaped topic name and a script call
     * that opens the topic.
     */
    private String stringStyle = "<tr> "
            + " <td style=\"background-color:#f3f3f3;\"> " + NUMBER_RESULT_TAG + "<a style=\"color:blue\" href=\"javascript:"
            + GO_TOPIC_ACTION + "\" class=\"link2\"> " + TOPIC_NAME_TAG + " </a> </td> </tr>";
    /**
     * Search box template; INPUT_NAME_TAG becomes the encoded query parameter name and
     * SEARCH_ACTION_TAG the button's onClick code.
     */
    private String searchFormStyle = "<table cellpadding=\"0\" cellspacing=\"0\"  width=\"100%\">"
            + "<tr><td class=\"blockheader1\">Search</td></tr>"
            + "<tr><td align=\"center\" class=\"blockbody1\"><input type=\"text\" name=\"" + INPUT_NAME_TAG + "\" style=\"height:20px; width:150px\">  "
            + "<input type=\"button\" onClick=\"" + SEARCH_ACTION_TAG + "\" value=\"Go!\" style=\"height:20px\"></td></tr>"
            + "</table><br>";
    /**
     * Results per page, read by buildListOfResults and replacePagesLinks; with 5 here, a start
     * offset of 10 is page 3.
     */
    private int countResultOnPage = 5;
    private String searshPositionStyle = " <br> <b> search result </b> <br> ";
    private String messageNotFind = "pages not found";
    /**
     * Shown above the table; RESULT_COUNT_TAG becomes the number of matching topics, not the
     * number of pages.
     */
    private String descriptionResultStyle = "found " + RESULT_COUNT_TAG + " results ";
    private String resultTableStyleBegin = "<table cellpadding=\"1\" width=\"\"  cellspacing=\"3\">";
    /**
     * Footer holding the page count and the five navigation placeholders that replacePagesLinks
     * fills.
     */
    private String resultTableStyleEnd = "<tr><td>altogether :" + PAGE_COUNT_TAG + " pages </td>"
            + "<td colsapan=\"2\">  [ " + FIRST_LINK_TAG + " | " + BACK_LINK_TAG + " | "
            + LINKS_TAG + " | " + NEXT_LINK_TAG + " | " + LAST_LINK_TAG + " ]</td> </tr> </table>";
    /**
     * Hidden field for the start offset, which goSearchResult fills before submitting.
     */
    private String searchInputs = "<input type=\"hidden\" name=\"" + encodeParameter("SearchBlock_start") + "\" value=\"\">";
    /**
     * Client function behind the search button and the page links: it stores the start offset and
     * switches forum_mode to the results view, and it submits only when start is not -1, so
     * disabled image links change nothing visible.
     */
    private String goSearchResultScript = "<script> \n function goSearchResult(start ) {"
            + "document.forum_block_form." + encodeParameter("SearchBlock_start") + ".value=start; \n"
            + "document.forum_block_form." + encodeParameter("forum_mode") + ".value=" + "\"SearchBlock_search_results\"; \n"
            + "if (start != -1)" + "document.forum_block_form.submit(); \n"
            + "}\n </script>";
    /**
     * Client function each result row calls: copies forum, category, topic, start and anchor into
     * the ForumBlock hidden fields, switches forum_mode to the message view, calls appParam with
     * the same values and submits the form.
     */
    private String goTopicFunction = "<script> \n function go_search_theme(forumId,categoryId,topicId,start,anchor ) {"
            + "document.forum_block_form." + encodeParameter("ForumBlock_categoryId") + ".value=" + "categoryId; \n"
            + "document.forum_block_form." + encodeParameter("ForumBlock_forumId") + ".value=" + "forumId; \n"
            + "document.forum_block_form." + encodeParameter("ForumBlock_topicId") + ".value=" + "topicId; \n"
            + "document.forum_block_form." + encodeParameter("ForumBlock_start") + ".value=" + "start; \n"
            + "document.forum_block_form." + encodeParameter("ForumBlock_anchor") + ".value=" + "anchor; \n"
            + "document.forum_block_form." + encodeParameter("forum_mode") + ".value=" + "\"ForumBlock_message\"; \n"
            + "appParam(categoryId,forumId,topicId,start,anchor);"
            + "document.forum_block_form.submit() \n"
            + "}\n </script>";
    /**
     * Hidden ForumBlock fields that go_search_theme writes into; getSearchResult emits them at the
     * top of every results page.
     */
    private String forumBlockInput = " <input name=\"" + encodeParameter("ForumBlock_forumId") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_start") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_topicId") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_anchor") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_categoryId") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_new_message") + "\" type=\"hidden\" value=\"\"> \n"
            + " <input name=\"" + encodeParameter("ForumBlock_messageId") + "\" type=\"hidden\" value=\"\"> \n";
    /**
     * Page links shown on each side of the current page; page 3 with 5 here lists pages from 1
     * (clamped) up to 8 or the last page, whichever is lower.
     */
    private int countLinkOnPage = 5;
    private String linkFirstText = "first";
    /**
     * The literal "no resource" means the text label is used; any other value is taken as an image
     * source by replacePagesLinks, for this link and for the three like it below.
     */
    private String linkFirstResource = "no resource";
    private String linkBackText = "back";
    private String linkBackResource = "no resource";
    private String linkNextText = "next";
    private String linkNextResource = "no resource";
    private String linkLastText = "last";
    private String linkLastResource = "no resource";
    /**
     * Query words from createVectorsFromExpression: required, optional and excluded words or
     * phrases, read by findAdvanced and replaced on every search.
     */
    private transient Vector andWords;
    private transient Vector orWords;
    private transient Vector notWords;

    public SearchBlock(final Kernel kernel) {
        super(kernel);

        setType("SearchBlock");
    }

    /**
     * returns the search results when they are requested and clickable, otherwise the search form
     * @param parameters
     * @param userid
     * @param prefix
     * @param clickable
     * @return
     */
    public String getHtmlCode(final Map parameters, final long userid, final String prefix, final boolean clickable) {
        // Defaults to an empty query, so the form is shown with an empty search box; only the
        // first value of the parameter array is used.
        String searchQuery = "";
        if (parameters.containsKey("SearchBlock_query")) {
            searchQuery = ((String[]) parameters.get("SearchBlock_query"))[0];
        }

        // Results need both the results mode and a clickable block; otherwise, including a
        // non-clickable results request, the form is returned with the query kept.
        if (parameters.get("forum_mode") != null && ((String[]) parameters.get("forum_mode"))[0].equals("SearchBlock_search_results")
                && clickable) {
            int start = 0;
            if (parameters.containsKey("SearchBlock_start")) {
                // A non-numeric start is logged and treated as 0, the first page.
                try {
                    start = Integer.parseInt(((String[]) parameters.get("SearchBlock_start"))[0]);
                } catch (Exception ex) {
                    Log2.logError(getClass(), ex);
                }
            }
            // A negative start or an empty query falls back to the form instead of running a
            // search.
            if (start >= 0 && !searchQuery.equals("")) {
                return getSearchResult(searchQuery, start, false);
            }
        }
        return getSearchForm(searchQuery, false);
    }

    public void destroy() {
    }

    /**
     * return search result
     * @param searchQuery
     * @param start
     * @return
     */
    private String getSearchResult(final String searchQuery, int start,
            boolean forPreview) {
        // The hidden ForumBlock fields go in front of every results page, the not-found one
        // included.
        String searchRes = forumBlockInput + getSearshPositionStyle();
        // One database query runs per word or phrase (none for an empty one); every match is
        // fetched, and buildListOfResults renders only one page of them.
        MessageItem[] messages = search(searchQuery);
        if (messages.length == 0) {
            // No matches: only the heading and the not-found text are returned, with no table,
            // paging or go_search_theme script.
            return searchRes + getMessageNotFind();
        }
        /* found {$count} results */
        searchRes = searchRes + getDescriptionResultStyle();
        // For example, 12 matching topics turn the default "found <result_count/> results" into
        // "found 12 results".
        searchRes = TextUtils.replaceAll(searchRes, RESULT_COUNT_TAG, String.valueOf(messages.length));
        searchRes = searchRes + getResultTableStyleBegin();
        searchRes = searchRes + buildListOfResults(messages, start, forPreview);
        // Page links are filled after the footer is appended, since the footer template holds
        // their placeholders.
        searchRes = replacePagesLinks(searchRes + getResultTableStyleEnd(),
                start, messages.length);

        // Prepends the go_search_theme script that the link in each result row calls.
        return goTopicFunction + searchRes;
    }

    /**
     * replace link
     * @param str
     * @param start
     * @param count
     * @return
     */
    private String replacePagesLinks(
            String str, long start, long count) {
        String links = "";
        int countResultOnPage = getCountResultOnPage();
        int countLinkOnPage = getCountLinkOnPage();
        int currentPage, allPagesCount;
        int startLink, endLink;
        boolean firstResource, nextResource, backResource, lastResource;

        // A resource counts as set when it differs from the literal "no resource"; the link is
        // then drawn as an image and its text label is ignored.
        firstResource = !getLinkFirstResource().equals("no resource");
        backResource = !getLinkBackResource().equals("no resource");
        nextResource = !getLinkNextResource().equals("no resource");
        lastResource = !getLinkLastResource().equals("no resource");

        String firstLink = (!firstResource) ? getLinkFirstText()
                : getLinkFirstResource();
        String lastLink = (!lastResource) ? getLinkLastText()
                : getLinkLastResource();
        String nextLink = (!nextResource) ? getLinkNextText()
                : getLinkNextResource();
        String backLink = (!backResource) ? getLinkBackText()
                : getLinkBackResource();
        /*altogether :  pages */

        if ((count % countResultOnPage) != 0) {
            // Ceiling division: 12 results at 5 per page leave a remainder of 2, giving 12 / 5 + 1
            // = 3 pages, while 10 results give exactly 2.
            allPagesCount = (int) count / countResultOnPage + 1;
        } else {
            allPagesCount = (int) count / countResultOnPage;
        }

        str = TextUtils.replaceAll(str, PAGE_COUNT_TAG, String.valueOf(allPagesCount));
        // 1-based page of the start offset: start 10 at 5 per page is page 3.
        currentPage = (int) (start / countResultOnPage) + 1;
        // The numbered window spans countLinkOnPage pages on each side, clamped to 1 and to the
        // last page; page 3 of 3 with 5 links gives pages 1 to 3.
        startLink = currentPage - countLinkOnPage;
        if (startLink <= 0) {
            startLink = 1;
        }
        endLink = currentPage + countLinkOnPage;
        if (endLink >= allPagesCount) {
            endLink = allPagesCount;
        }
        /* first */
        str = TextUtils.replaceAll(str, FIRST_LINK_TAG,
                findLink(startLink != 1, firstResource, firstLink, 0));
        // Back is disabled when the current page is the window's first page, which with a positive
        // link count is page 1; otherwise it goes one page back, for example from start 10 to 5.
        str = TextUtils.replaceAll(str, BACK_LINK_TAG,
                findLink(startLink != currentPage, backResource, backLink,
                        (int) (start - countResultOnPage)));
        int i = startLink;

        // Each numbered link gets the offset of page i relative to the current one: at start 10
        // (page 3) with 5 per page, pages 1, 2 and 3 get 0, 5 and 10, and the current page is
        // plain text.
        while (i < endLink + 1) {
            links = links
                    + findLink(i != currentPage, false, String.valueOf(i),
                            (int) (start - (currentPage - i) * countResultOnPage));
            i++;
        }

        str = TextUtils.replaceAll(str, LINKS_TAG, links);
        // Next is disabled on the window's last page, which is the last page overall when the
        // window reaches it; otherwise it adds one page size to start.
        str = TextUtils.replaceAll(str, NEXT_LINK_TAG, findLink(currentPage != endLink,
                nextResource, nextLink, (int) (start + countResultOnPage)));
        // Last is clickable only when the window stops short of the final page; its offset is
        // (pages - 1) times the page size, for example (3 - 1) * 5 = 10.
        str = TextUtils.replaceAll(str, LAST_LINK_TAG, findLink(endLink != allPagesCount,
                lastResource, lastLink, (allPagesCount - 1) * countResultOnPage));

        return str;
    }

    /**
     * find type link
     * @param yes
     * @param isResource
     * @param linkText
     * @param startPoint
     * @return
     */
    private String findLink(
            boolean yes, boolean isResource, String linkText, int startPoint) {
        // The four branches pass isResource through unchanged and use yes as the clickable flag,
        // so every call equals getLink(linkText, startPoint, isResource, yes).
        String link = "";
        if (yes) {
            if (isResource) {
                link = getLink(linkText, startPoint, true, true);
            } else {
                link = getLink(linkText, startPoint, false, true);
            }
        } else {
            if (isResource) {
                link = getLink(linkText, startPoint, true, false);
            } else {
                link = getLink(linkText, startPoint, false, false);
            }
        }
        return link;
    }

    /**
     * getLink
     * @param linkText
     * @param startPoint
     * @param isResource
     * @param isClickable
     * @return
     */
    private String getLink(String linkText, int startPoint,
            boolean isResource, boolean isClickable) {
        String link = "";
        String before = "<a href=\"javascript:goSearchResult(";
        String after = "</a>";
        String beforeImg = "<img style=\"cursor:pointer\" onClick=\"goSearchResult(";
        // Closes the goSearchResult call and adds the configured class attribute; shared by text
        // and image links.
        String next = ");\" class=\"" + getLinkClassName() + "\" ";
        // Text links get a leading &nbsp; for spacing. A disabled image still has onClick but
        // passes -1, which goSearchResult stores without submitting; a disabled text link is plain
        // text.
        if (isClickable) {
            if (isResource) {
                link = beforeImg + startPoint + next + "src=\"" + linkText + "\">";
            } else {
                link = "&nbsp;" + before + startPoint + next + ">"
                        + linkText + after;
            }
        } else {
            if (isResource) {
                link = beforeImg + -1 + next + " src='" + linkText + "'>";
            } else {
                link = "&nbsp;" + linkText;
            }
        }
        return link;
    }

    /**
     * building list of result poll
     * @param messages
     * @return
     */
    private String buildListOfResults(final MessageItem[] messages, int start,
            boolean forPreview) {
        String listOfString = "";
        String stringRes = getStringStyle();
        // Rows shown run from start up to start plus the page size, clamped to the result count:
        // start 10, 5 per page and 12 results give rows 11 and 12, and a start past the end gives
        // no rows.
        int end = start + getCountResultOnPage();
        if (end > messages.length) {
            end = messages.length;
        }
        for (int i = start; i < end; i++) {

            // Row numbers are 1-based positions in the whole result list, not within the page.
            String ansStr = TextUtils.replaceAll(stringRes, NUMBER_RESULT_TAG,
                    String.valueOf(i + 1));
            // Topic names come from the database and are escaped before they go into the HTML.
            ansStr = TextUtils.replaceAll(ansStr, TOPIC_NAME_TAG, escapeHtml(messages[i].getName()));
            String newString = "";
            if (!forPreview) {
                // Arguments follow go_search_theme's order (forum, category, topic, start,
                // anchor), opening the topic at offset 0 with anchor '#'.
                newString = TextUtils.replaceAll(ansStr, GO_TOPIC_ACTION,
                        "go_search_theme(" + messages[i].getForumID() + ","
                        + messages[i].getCategoryID() + "," + messages[i].getTopicID() + ",0,'#')");
            } else {
                // Preview rows keep the link, but its action returns false, so clicking does
                // nothing.
                newString = TextUtils.replaceAll(ansStr, GO_TOPIC_ACTION,
                        "return false");
            }
            listOfString = listOfString + newString;
            stringRes = getStringStyle();
        }
        return listOfString;
    }

    /**
     * Escapes the five characters with special meaning in HTML text and quoted attributes; null
     * yields an empty string.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer(text.length());
        for (int k = 0; k < text.length(); k++) {
            char c = text.charAt(k);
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

    public void setReferenceStyle(final String referenceStyle) {
    }

    public void setLinkStyle(final String linkStyle) {
    }

    public String getLinkStyle() {
        return searchFormStyle;
    }

    public String getReferenceStyle() {
        return "referenceStyle";
    }

    /**
     * getReference
     * @param text
     * @param tag
     * @return
     */
    public String getReference(String text, final String tag) {
        String link = TextUtils.replaceAll(getReferenceStyle(), "", text);
        link = TextUtils.replaceAll(link, "", tag);
        return link;
    }

    public void setConfiguration(final Map parameters) {
        // The copy taken here is what setConfiMap receives at the end, after the setters below
        // have applied the individual keys.
        HashMap config = new HashMap();
        if (parameters != null) {
            config.putAll(parameters);
        }
        // Each key applies the first value of its array to one setting, and absent keys leave the
        // current value; numeric keys go through the String setters, which log and keep the old
        // value when parsing fails.
        if (parameters.containsKey("countResult")) {
            setCountResultOnPage(((String[]) parameters.get("countResult"))[0]);
        }
        if (parameters.containsKey("formStyle")) {
            setSearchFormStyle(((String[]) parameters.get("formStyle"))[0]);
        }
        if (parameters.containsKey("notFind")) {
            setMessageNotFind(((String[]) parameters.get("notFind"))[0]);
        }
        if (parameters.containsKey("searchPosStyle")) {
            setSearshPositionStyle(((String[]) parameters.get("searchPosStyle"))[0]);
        }
        if (parameters.containsKey("searchDesc")) {
            setDescriptionResultStyle(((String[]) parameters.get("searchDesc"))[0]);
        }
        if (parameters.containsKey("resultString")) {
            setStringStyle(((String[]) parameters.get("resultString"))[0]);
        }
        if (parameters.containsKey("countLink")) {
            setCountLinkOnPage(((String[]) parameters.get("countLink"))[0]);
        }

        if (parameters.containsKey("linkClassName")) {
            setLinkClassName(((String[]) parameters.get("linkClassName"))[0]);
        }
        // Keys ending in an underscore set a link's text; the same key without it sets the link's
        // image source, which replacePagesLinks prefers over the text.
        if (parameters.containsKey("linkback_")) {
            setLinkBackText(((String[]) parameters.get("linkback_"))[0]);
        }
        if (parameters.containsKey("linkback")) {
            setLinkBackResource(((String[]) parameters.get("linkback"))[0]);
        }
        if (parameters.containsKey("linknext_")) {
            setLinkNextText(((String[]) parameters.get("linknext_"))[0]);
        }
        if (parameters.containsKey("linknext")) {
            setLinkNextResource(((String[]) parameters.get("linknext"))[0]);
        }
        if (parameters.containsKey("linkfirst_")) {
            setLinkFirstText(((String[]) parameters.get("linkfirst_"))[0]);
        }
        if (parameters.containsKey("linkfirst")) {
            setLinkFirstResource(((String[]) parameters.get("linkfirst"))[0]);
        }
        if (parameters.containsKey("linklast_")) {
            setLinkLastText(((String[]) parameters.get("linklast_"))[0]);
        }
        if (parameters.containsKey("linklast")) {
            setLinkLastResource(((String[]) parameters.get("linklast"))[0]);
        }

        if (parameters.containsKey("resultTableBeginStyle")) {
            setResultTableStyleBegin(((String[]) parameters.get("resultTableBeginStyle"))[0]);
        }
        if (parameters.containsKey("resultTableEndStyle")) {
            setResultTableStyleEnd(((String[]) parameters.get("resultTableEndStyle"))[0]);
        }
        setConfiMap(config);
    }

    public void init(final Kernel kernel) {
    }

    /**
     * get Search Form
     * @return
     */
    private String getSearchForm(String searchQuery, boolean forPreview) {

        // The previous query goes into a hidden field, and the script after it copies that value
        // into the search box so the box shows the last query.
        String res = "<input type=\"hidden\" name=\"s_query\" value=\"" + NameSanitizer.sanitize(searchQuery) + "\">";
        // This script must follow the form template in the output, because it writes to the text
        // input the template declares and inline scripts run as the page is parsed.
        res = res + "<script> document.forum_block_form."
                + encodeParameter("SearchBlock_query") + ".value="
                + "document.forum_block_form.s_query.value;</script>";

        // searchInputs adds the hidden start field that goSearchResult fills.
        String res1 = searchInputs + getSearchFormStyle();
        res1 = TextUtils.replaceAll(res1, INPUT_NAME_TAG, encodeParameter("SearchBlock_query"));
        if (!forPreview) {
            // The button starts a search at offset 0, the first page.
            res1 = TextUtils.replaceAll(res1, SEARCH_ACTION_TAG, "goSearchResult(0);");
            res1 = res1 + res + goSearchResultScript;
        } else {
            // Preview: the button does nothing, and neither script nor the stored query is
            // emitted.
            res1 = TextUtils.replaceAll(res1, SEARCH_ACTION_TAG, "return false");
        }
        return res1;
    }

    /**
     * finds forum messages
     * @param searchQuery
     * @return
     */
    private MessageItem[] search(String searchQuery) {
        // Fills the word lists first; findAdvanced reads them and would fail on the still-null
        // fields otherwise.
        createVectorsFromExpression(searchQuery);
        MessageItem[] messages = new MessageItem[0];
        messages = findAdvanced();
        return messages;
    }

    /**
     * True when any keyword matches somewhere in search, checked in array order; an empty array
     * gives false. Each keyword is inserted into the pattern as is, so regular-expression
     * characters in it act as syntax.
     */
    public boolean searchEngine(String[] keywords, String search) {
        int i = 0;
        while (i < keywords.length) {

            Pattern pat = new Pattern(".*" + keywords[i] + ".*",
                    1);

            Matcher mt = pat.matcher(search);
            if (mt.find()) {
                return true;
            }
            i++;
        }
        return false;
    }

    public String getStringStyle() {
        return stringStyle;
    }

    public void setStringStyle(String stringStyle) {
        this.stringStyle = stringStyle;
    }

    public String getLinkClassName() {
        return linkClassName;
    }

    public void setLinkClassName(String linkClassName) {
        this.linkClassName = linkClassName;
    }

    public int getCountResultOnPage() {
        return countResultOnPage;
    }

    public void setCountResultOnPage(int countResultOnPage) {
        this.countResultOnPage = countResultOnPage;
    }

    public void setCountResultOnPage(String countResultOnPage) {
        try {
            this.countResultOnPage = Integer.parseInt(countResultOnPage);
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
        }
    }

    public String getSearchFormStyle() {
        return searchFormStyle;
    }

    public void setSearchFormStyle(String searchFormStyle) {
        this.searchFormStyle = searchFormStyle;
    }

    public String getSearshPositionStyle() {
        return searshPositionStyle;
    }

    public void setSearshPositionStyle(String searshPositionStyle) {
        this.searshPositionStyle = searshPositionStyle;
    }

    public String getMessageNotFind() {
        return messageNotFind;
    }

    public void setMessageNotFind(String messageNotFind) {
        this.messageNotFind = messageNotFind;
    }

    public String getDescriptionResultStyle() {
        return descriptionResultStyle;
    }

    public void setDescriptionResultStyle(String descriptionResultStyle) {
        this.descriptionResultStyle = descriptionResultStyle;
    }

    public String getResultTableStyleBegin() {
        return resultTableStyleBegin;
    }

    public void setResultTableStyleBegin(String resultTableStyleBegin) {
        this.resultTableStyleBegin = resultTableStyleBegin;
    }

    public String getResultTableStyleEnd() {
        return resultTableStyleEnd;
    }

    public void setResultTableStyleEnd(String resultTableStyleEnd) {
        this.resultTableStyleEnd = resultTableStyleEnd;
    }

    public int getCountLinkOnPage() {
        return countLinkOnPage;
    }

    public void setCountLinkOnPage(int countLinkOnPage) {
        this.countLinkOnPage = countLinkOnPage;
    }

    public void setCountLinkOnPage(String countLinkOnPage) {
        try {
            this.countLinkOnPage = Integer.parseInt(countLinkOnPage);
        } catch (Exception ex) {
            Log2.logError(getClass(), ex);
        }
    }

    public String getLinkFirstText() {
        return linkFirstText;
    }

    public void setLinkFirstText(String linkFirstText) {
        this.linkFirstText = linkFirstText;
    }

    public String getLinkFirstResource() {
        return linkFirstResource;
    }

    public void setLinkFirstResource(String linkFirstResource) {
        this.linkFirstResource = linkFirstResource;
    }

    public String getLinkBackText() {
        return linkBackText;
    }

    public void setLinkBackText(String linkBackText) {
        this.linkBackText = linkBackText;
    }

    public String getLinkBackResource() {
        return linkBackResource;
    }

    public void setLinkBackResource(String linkBackResource) {
        this.linkBackResource = linkBackResource;
    }

    public String getLinkNextText() {
        return linkNextText;
    }

    public void setLinkNextText(String linkNextText) {
        this.linkNextText = linkNextText;
    }

    public String getLinkNextResource() {
        return linkNextResource;
    }

    public void setLinkNextResource(String linkNextResource) {
        this.linkNextResource = linkNextResource;
    }

    public String getLinkLastText() {
        return linkLastText;
    }

    public void setLinkLastText(String linkLastText) {
        this.linkLastText = linkLastText;
    }

    public String getLinkLastResource() {
        return linkLastResource;
    }

    public void setLinkLastResource(String linkLastResource) {
        this.linkLastResource = linkLastResource;
    }

    /**
     * Splits on spaces: a leading + makes a required word, - an excluded word and a quote starts a
     * phrase, while any other token is optional. For example, +java -php "spring boot" web gives
     * required java, excluded php, and optional spring boot and web.
     */
    private void createVectorsFromExpression(String search) {

        andWords = new Vector(2);
        orWords = new Vector(2);
        notWords = new Vector(2);
        StringTokenizer tokenizer = new StringTokenizer(search, " ");
        while (tokenizer.hasMoreTokens()) {
            String word = tokenizer.nextToken();
            // StringTokenizer returns no empty tokens, so charAt(0) always exists; a lone + or -
            // adds an empty word, for which searchInMessages returns an empty set without
            // querying.
            switch (word.charAt(0)) {
                case '+':
                    andWords.add(word.substring(1));
                    break;
                case '-':
                    notWords.add(word.substring(1));
                    break;
                case '\"':
                    StringBuffer newWord = new StringBuffer(word.substring(1));
                    // Following tokens are joined with single spaces until one ends with a quote,
                    // which is dropped; an unclosed quote takes the rest of the query.
                    while (tokenizer.hasMoreTokens()) {
                        word = " " + tokenizer.nextToken();
                        if (!word.endsWith("\"")) {
                            newWord.append(word);
                        } else {
                            newWord.append(word.substring(0, word.length() - 1));
                            break;
                        }
                    }
                    word = newWord.toString();
                // No break above: a finished phrase falls through and is added as an optional
                // word.
                default:
                    orWords.add(word);
            }
        }
    }

    /**
     * perform search
     * @return
     */
    public MessageItem[] findAdvanced() {
        // These sets are ordered by MessageItem.compareTo, which keeps one item per topic id,
        // highest topic id first.
        TreeSet finalRes, temp;
        Iterator i;
        SearchDataBase db = new SearchDataBase();

        finalRes = new TreeSet();
        // Required words: the result is the intersection of each word's matches, so topics {3, 5,
        // 7} and {5, 7, 9} leave {5, 7}.
        if (andWords.size() > 0) {
            finalRes = db.searchInMessages((String) andWords.get(0));
            for (int j = 1; j < andWords.size(); j++) {
                temp = db.searchInMessages((String) andWords.get(j));
                for (i = finalRes.iterator(); i.hasNext();) {
                    if (!temp.contains(i.next())) {
                        i.remove();
                    }
                }
            }
        }
        TreeSet orVector = new TreeSet();
        // Optional words are combined as a union.
        if (orWords.size() > 0) {
            orVector = db.searchInMessages((String) orWords.get(0));
            for (int j = 1; j < orWords.size(); j++) {
                orVector.addAll(db.searchInMessages((String) orWords.get(j)));
            }
        }
        i = finalRes.iterator();
        // With required words, the optional matches narrow the result only when some optional word
        // matched; if none matched or there were none, the required result stands.
        if (orVector.size() > 0) {
            while (i.hasNext()) {
                if (!orVector.contains(i.next())) {
                    i.remove();
                }
            }
        }
        // Without required words the result is the optional matches alone, so a query made only of
        // excluded words, such as -php, returns nothing.
        if (andWords.size() == 0) {
            finalRes = orVector;
        }
        TreeSet notVector = new TreeSet();
        if (notWords.size() > 0) {
            notVector = db.searchInMessages((String) notWords.get(0));
            for (int j = 1; j < notWords.size(); j++) {
                notVector.addAll(db.searchInMessages((String) notWords.get(j)));
            }
        }
        // Matches of excluded words are removed last, whichever set the result came from.
        for (i = finalRes.iterator(); i.hasNext();) {
            if (notVector.contains(i.next())) {
                i.remove();
            }
        }

        ArrayList v = new ArrayList();
        Object current = null;
        // Copies the set into the array in its order; the contains check uses MessageItem.equals,
        // which also compares topic ids.
        for (Iterator itertator = finalRes.iterator(); itertator.hasNext();) {
            current = itertator.next();
            if (!v.contains(current)) {
                v.add(current);
            }
        }

        return (MessageItem[]) v.toArray(new MessageItem[0]);
    }

    /**
     * Takes a connection for each non-empty word in searchInMessages and frees it there, and
     * findAdvanced makes a new instance for each search.
     */
    private class SearchDataBase {

        /**
         * Set by each searchInMessages call and freed in its finally block.
         */
        private Connection conn = null;

        public SearchDataBase() {
        }

        /**
         * getQuery; the four placeholders take the patterns for the topic name and the message content
         * @return
         */
        private String getMessageTableSearch() {

            // Table names are built per site from getSiteId; a site id of 7 gives
            // _7_forum2_message.
            String messageTable = "_" + getSiteId() + "_forum2_message";
            String topicTable = "_" + getSiteId() + "_forum2_topic";
            String forumTable = "_" + getSiteId() + "_forum2_forum";
            String userTable = "_" + getSiteId() + "_forum2_user";


            String query = "";


            // Joins messages to their topic and the topic to its forum to reach the category;
            // DISTINCT collapses repeated rows when several messages of one topic match.
            query = " SELECT distinct " + topicTable + ".topicId AS _topicId,"
                    + topicTable + ".name AS _header,"
                    + messageTable + ".moduleId AS _moduleId, "
                    + topicTable + ".forumId AS _forumId, "
                    + forumTable + ".categoryId AS _categoryId"
                    + " FROM   " + messageTable + " INNER JOIN "
                    + topicTable + " ON  " + messageTable + ".topicId = "
                    + topicTable + ".topicId INNER JOIN "
                    + forumTable + " ON "
                    + topicTable + ".forumId = " + forumTable + ".forumId "
                    + " WHERE  "
                    + topicTable + ".name REGEXP ? or "
                    + topicTable + ".name REGEXP ? or "
                    + messageTable + ".content REGEXP ? or "
                    + messageTable + ".content REGEXP ?";
            return query;
        }

        /**
         * searches topic names and message contents
         * @return
         */
        public TreeSet searchInMessages(String rexExp) {
            TreeSet result = new TreeSet();
            // An empty word returns an empty set without a database call.
            if (!rexExp.equals("")) {
                long threadId = 0l;
                long topicId = 0l;
                long forumId = 0l;
                long categoryId = 0l;
                long publishDate = 0l;
                String who = "";
                String header = "";
                String message = "";
                ResultSet rs = null;
                PreparedStatement stm = null;
                String query = getMessageTableSearch();
                conn = getConnection();
                try {
                    stm = conn.prepareStatement(query);
                    // the word is matched with a space on each side
                    stm.setString(1, " " + rexExp + " ");
                    // The lower-cased word is tried as well as the word as typed, for both the
                    // topic name and the content. Since the word is used as a regular expression,
                    // characters such as . or * keep their pattern meaning, and a plain word at
                    // the very start or end of a text or next to punctuation does not match.
                    stm.setString(2, " " + rexExp.toLowerCase() + " ");
                    stm.setString(3, " " + rexExp + " ");
                    stm.setString(4, " " + rexExp.toLowerCase() + " ");
                    rs = stm.executeQuery();
                    while (rs.next()) {
                        // Only the topic id, forum, category and name are read; the other
                        // MessageItem fields keep their zero or empty defaults.
                        header = rs.getString("_header");
                        topicId = rs.getLong("_topicId");
                        forumId = rs.getLong("_forumId");
                        categoryId = rs.getLong("_categoryId");
                        result.add(new MessageItem(threadId, topicId, forumId,
                                categoryId, header, message, who, publishDate));
                    }
                } catch (SQLException ex) {
                    // A failed query is logged, and whatever rows were read before the failure are
                    // returned.
                    Log2.logError(getClass(), ex);
                } finally {

                    try {
                        if (rs != null) {
                            rs.close();
                        }
                        if (stm != null) {
                            stm.close();
                        }
                    } catch (SQLException ex) {
                        Log2.logError(getClass(), ex);
                    }
                    // The connection is freed even after an error, once the result set and
                    // statement are closed.
                    freeConnection(conn);
                }

            }
            return result;
        }
    }

    /**
     * Class message item.
     * store information about message
     */
    private class MessageItem implements Comparable {

        private String name = "";
        private String content = "";
        private String author = "";
        private long ID = 0l;
        private long topicID = 0l;
        private long forumID = 0l;
        private long categoryID = 0l;
        private long publishDate = 0l;

        public MessageItem(long ID, long topicID, long forumId, long categoryID, String name, String content, String author, long publishDate) {
            this.ID = ID;
            this.topicID = topicID;
            this.forumID = forumId;
            this.categoryID = categoryID;
            this.name = name;
            this.content = content;
            this.author = author;
            this.publishDate = publishDate;
        }

        public long getID() {
            return ID;
        }

        public long getTopicID() {
            return topicID;
        }

        public String getName() {
            return name;
        }

        public long getForumID() {
            return forumID;
        }

        public long getCategoryID() {
            return categoryID;
        }

        public long getPublishDate() {
            return publishDate;
        }

        public String getContent() {
            return content;
        }

        public String getAuthor() {
            return author;
        }

        /**
         * Orders by descending topic id: an item with topic 9 sorts before one with topic 5. Equal
         * topic ids compare as 0, so a TreeSet keeps only the first item it sees for a topic.
         */
        public int compareTo(Object o) {
            long diff = ((MessageItem) o).getTopicID() - this.getTopicID();
            if (diff == 0) {
                return 0;
            }
            return diff > 0
                    ? 1 : -1;
        }

        /**
         * Equality uses the topic id only, matching compareTo.
         */
        public boolean equals(Object obj) {
            return ((MessageItem) obj).getTopicID() == this.getTopicID();
        }
    }
}
