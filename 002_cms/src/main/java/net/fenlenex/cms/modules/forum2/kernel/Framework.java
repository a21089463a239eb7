/*
 * Builds the forum page by pouring the HTML output of configured blocks into a layout template
 * whose cells hold <main_frame/> and <frame/> placeholders. Three lists kept index-aligned
 * describe each page mode: frameworkConFig holds one String[] of block class names per slot,
 * modeList holds the mode name, and fullString says whether resultFeetLine first widens the main
 * frame's row. getHtmlForum picks a mode from the request and prefixes the form from getForm. It
 * fills slot 0 into the main frame and each later slot into the next remaining <frame/>, then
 * strips unused tags. If nothing is configured, the first getFrameWorkConfig call tries to build
 * thirteen default modes from the kernel's block list; setConfiguration and getConfigMap exchange
 * the template and lists as a map, while getCountFrame, getStructureFrameWork and
 * getPreviewFrameWork show the template with numbers or labels in place of the placeholders.
 */
package net.fenlenex.cms.modules.forum2.kernel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.forum2.kernel.blocks.AbstractBlock;

/**
 * Contains all of inforamtion about framework of forum like as strcuture and forum blocks configuration.
 */
public class Framework extends AbstractBlock {

    // contains all of information about configuration of blocks
    private HashMap configurationMap = new HashMap();
    /**
     * Entry j is an ArrayList with one String[] per slot; slot 0 goes into the main frame and slot
     * k (k ≥ 1) into the k-th <frame/> of the layout. Index j must match the same index in
     * modeList and fullString.
     */
    private ArrayList frameworkConFig = new ArrayList(0); //contains block configuration an every page
    /**
     * Compared by exact string equality with the requested mode; getHtmlForum takes the first
     * match.
     */
    private ArrayList modeList = new ArrayList(0); //contains mode of every page configuration
    /**
     * One Boolean per configuration index: true renders with the layout from resultFeetLine, false
     * with the template as stored.
     */
    private ArrayList fullString = new ArrayList(0);

    /**
     * Filled by slots 1 and up in document order. It is not a substring of MAIN_FRAME_TAG, so
     * replacing one tag never touches the other.
     */
    private final String FRAME_TAG = "<frame/>";
    /**
     * Filled only by slot 0; resultFeetLine also uses it to find the row it widens.
     */
    private final String MAIN_FRAME_TAG = "<main_frame/>";

    private String forumForm = "";   // first string in forum's source
    /**
     * Closes the form that getForm opens; it is appended right after the layout, before the blocks
     * are filled in.
     */
    private String endForumForm = "</form>\n";  // last string
    /**
     * Default layout: two style sheets and a table with four <frame/> cells and one <main_frame/>.
     * Two frame cells sit in the first row, one is right of the main cell and one spans the bottom
     * row, so getCountFrame returns 5 and a configuration needs five slots to fill it.
     */
    private String frameWork =
            "<style>.blockheader1{ color:white; background-color:#a70000; font-weight:bold; padding:5px; }\n" +
            ".blockbody1{ border-left:1px solid #B1B1B1; border-right:1px solid #B1B1B1; border-bottom:1px solid #B1B1B1; background-color:#FBFBFB; padding:5px; }\n" +
            " a.link2{ color:#0041A3; text-decoration:none; font-weight:bold; }\n" +
            " a.link2:hover{ color:#015FEE; text-decoration:none; font-weight:bold; }\n" +
            " a.link2a{ color:#A70000; text-decoration:none; font-weight:bold; }\n" +
            " a.link2a:hover{ color:#D50000; text-decoration:none; font-weight:bold; }\n" +
            " a.linkwhite{ color:white; text-decoration:none; }\n" +
            " a.linkwhite:hover{ color:#D4E5FF; text-decoration:none; }\n </style>\n" +

            "<style>body, html{ padding:0px; margin:0px; font-family:Verdana; font-size:8pt; color:#333333;" +
            "background:ffffff; " +
            " }\ntd, table{ font-family:Verdana; font-size:8pt; color:#333333; }\ninput { font-family:Verdana; font-size:8pt; color:#333333; }\nh5.redhead{ color:#a70000; margin:0px; padding:0px; font-family:Arial; font-size:12pt; font-weight:bold; border-bottom:1px solid #e2e2e2; }\na{ color:#a70000; }\na:hover{ color:#d50000; }\n</style>" +

            " <table cellpadding=\"10\" cellspacing=\"0\" width=\"100%\" border=\"0\" height=\"100%\"><tr><td width=\"75%\" valign=\"top\">" +
            FRAME_TAG + "</td><td width=\"25%\" valign=\"bottom\" style=\"padding-bottom:0px;\">" + FRAME_TAG + "</td></tr> " +
            "<tr><td valign=\"top\" height=\"100%\">" + MAIN_FRAME_TAG + "</td><td valign=\"top\" style=\"padding-top:0px\">" + FRAME_TAG + "</td></tr>\t" +
            "<tr><td height=\"35%\" colspan=\"2\" style=\"border-top:1px dashed #A30000; background-color:#F5F5F5\">" + FRAME_TAG + "</td> </tr></table>";

    /**
     * No configuration is built here; the defaults appear lazily on the first getFrameWorkConfig
     * call.
     */
    public Framework(Kernel kernel) {
        super(kernel);
    }

    /**
     * return html-code structure of forum in current moment
     */
    public String getFrameWork() {
        return frameWork;
    }

    /**
     * Replacing the template leaves the slot lists as they are. Each configuration needs an entry
     * for every <frame/> in the new template, because getStructureFrameWork reads one per tag.
     */
    public void setFrameWork(String frameWork) {
        this.frameWork = frameWork;
    }

    /**
     * return arraylist conatins blocks in frame
     */
    public ArrayList getFrameWorkConfig() {

        // An empty list counts as unconfigured, so after removeConfig, or after setFrameWorkConfig
        // with an empty list, the next call rebuilds the defaults.
        if (frameworkConFig.size() == 0) {
            initDefaultConfig();
        }

        return frameworkConFig;
    }

    public void setFrameWorkConfig(ArrayList arList) {
        // Stores the given list itself, so later changes to that list show up here. modeList and
        // fullString are set separately and must keep the same length and order.
        frameworkConFig = arList;
    }

    /**
     * Init default configuration of forum
     */
    private void initDefaultConfig() {
        try {

            // Reused for each mode below: one String[] per slot, replaced by a fresh list before
            // each new configuration.
            ArrayList block_lists = new ArrayList(0);

            // Each lookup maps a block type to the class name the kernel registered for it, or an
            // empty string when the type is absent. Slot arrays hold class names, which
            // getHtmlForum later checks with existInModule.
            String forum_block_Type = findClassByType("ForumBlock");
            String login_block_Type = findClassByType("LoginBlock");
            String header_block_Type = findClassByType("HeaderBlock");
            String footer_block_Type = findClassByType("FooterBlock");
            String top_x_Type = findClassByType("TopXBlock");
            String watches_block_Type = findClassByType("WatchesBlock");
            String search_block_Type = findClassByType("SearchBlock");

            String[] emptyString = new String[0];
            // Every configuration gets one slot per registered block, but only slots 0–4 are set;
            // the rest stay empty arrays.
            int blocksSize = getKernel().getListBlocks().size();

            ///////// first configuration "Main Page"
            for (int i = 0; i < blocksSize; i++) {
                // Unset slots all share this zero-length array; getHtmlForum treats zero length as
                // "clear this tag".
                block_lists.add(emptyString);  // init list
            }

            // With fewer than five registered blocks this set throws before anything is added. The
            // catch at the end swallows it, all three lists stay empty, and the next
            // getFrameWorkConfig call tries again.
            block_lists.set(0, new String[]{forum_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type});
            // In the default template slot 3 is the cell right of the main frame, so search, top-X
            // and watches stack there in this order.
            block_lists.set(3, new String[]{search_block_Type, top_x_Type, watches_block_Type});
            block_lists.set(4, new String[]{footer_block_Type});

            frameworkConFig.add(block_lists);
            // false: the main page keeps the full template, including the column beside the main
            // frame.
            fullString.add(new Boolean(false));
            modeList.add("ForumBlock_category");

            ///////// secondary configuration "Topic in Forum"
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{forum_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type, search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            // Every later mode sets fullString to true and leaves slot 4 empty. resultFeetLine
            // removes the cell beside the main frame, which leaves three <frame/> tags for slots
            // 1–3: header top-left, slot 2 top-right, footer in the bottom row.
            fullString.add(new Boolean(true));
            modeList.add("ForumBlock_topic");

            /////////////  messages block
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{forum_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type, search_block_Type, watches_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("ForumBlock_message");

            /////////////  add messages block
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{forum_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("ForumBlock_add_message");

            /////////////  submit message block
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{forum_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("ForumBlock_submit_message");

            /////////////  admin mode
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{forum_block_Type});
            // Admin mode leaves the header and footer slots empty, so those cells render blank.
            block_lists.set(1, new String[]{});
            block_lists.set(2, new String[]{login_block_Type});
            block_lists.set(3, new String[]{});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("ForumBlock_admin_mode");

            /////////////  login
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            // Login-related modes put the login block in the main slot, where it is rendered with
            // inMainFrame true.
            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_login");

            /////////////  settings
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            // The login block is also in slot 2, so this page renders it twice: once with
            // inMainFrame true and once with false.
            block_lists.set(2, new String[]{login_block_Type, search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_settings");

            /////////////  update settings
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type, search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_update_user");

            /////////////  register
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_registration");

            /////////////  complete register
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_register_user");

            /////////////  login submit
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            block_lists.set(0, new String[]{login_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("LoginBlock_login_submit");

            /////////////  default configuration "Search"
            block_lists = new ArrayList(0);   // init list
            for (int i = 0; i < blocksSize; i++) {
                block_lists.add(emptyString);
            }

            // The search block renders in the main slot and again beside the login block in slot
            // 2.
            block_lists.set(0, new String[]{search_block_Type});
            block_lists.set(1, new String[]{header_block_Type});
            block_lists.set(2, new String[]{login_block_Type, search_block_Type});
            block_lists.set(3, new String[]{footer_block_Type});
            block_lists.set(4, new String[]{});

            frameworkConFig.add(block_lists);
            fullString.add(new Boolean(true));
            modeList.add("SearchBlock_search_results");
        } catch (Exception ex) {
        }
    }

    /**
     * return javascript function "appParam" added link to different parameters
     */
    private String getLinkFunction() {
        // Client-side helper that appends a query to the form's action before submit; -1 or an
        // empty anchor skips that part. Example: appParam(3, 7, -1, 20, "") appends
        // "?category=3&forum=7&start=20".
        return "<script language=\"javascript\">function appParam(cid,fid,tid,start, anchor){var query = \"\";if (cid != -1)\n" +
                "query += \"?category=\" + cid;\nif (fid != -1)\nquery += \"&forum=\" + fid;\n" +
                "if (tid != -1)\nquery += \"&topic=\" + tid;\nif (start != -1)\n" +
                "query += \"&start=\" + start;\n" +
                " if (anchor != \"\") query += \"#\" + anchor;\n" +
                "document.forum_block_form.action = document.forum_block_form.action + query;\n}</script>";
    }

    /**
     * returned class name by type
     */
    private String findClassByType(String block_type) {

        for (int i = 0; i < getKernel().getListBlocks().size(); i++) {
            // Kernel block entries are String[] with the type at index 0 and the class name at
            // index 1; the first type match wins.
            if (((String[]) getKernel().getListBlocks().get(i))[0].equals(block_type)) {
                return ((String[]) getKernel().getListBlocks().get(i))[1];
            }
        }
        return "";
    }

    /**
     * This method return string in HTML code of forum with structure using configuration
     */
    public String getHtmlForum(Map params, long pageId, String language) {

        // The form opening comes first; the layout is appended after it and is then filled in.
        String forum_source = getForm(pageId, language);
        String forum_mode = null;
        boolean fullstring = false;

        LinkParser lParam = new LinkParser();

        // A posted forum_mode value takes precedence over a mode parsed from the link. With
        // neither, forum_mode stays null and configuration 0 is used.
        if (params.containsKey("forum_mode")) {
            forum_mode = ((String[]) params.get("forum_mode"))[0];
        } else if (lParam.isLinkAction()) {
            forum_mode = lParam.mode;
        }

        ArrayList blocks_list = new ArrayList(0);

        // This call may also build the defaults. Reading index 0 of fullString assumes that list
        // is at least as long as frameworkConFig.
        if (getFrameWorkConfig().size() != 0) {
            blocks_list = (ArrayList) frameworkConFig.get(0);  // default
            fullstring = ((Boolean) fullString.get(0)).booleanValue(); // default
        }

        if (forum_mode != null) {
            // Unknown modes keep the index-0 defaults. Example: "LoginBlock_login" matches index 6
            // of the defaults, which selects the full-string layout with the login block in the
            // main slot.
            for (int j = 0; j < modeList.size(); j++) {
                if (((String) modeList.get(j)).equals(forum_mode)) {
                    fullstring = ((Boolean) fullString.get(j)).booleanValue();
                    blocks_list = (ArrayList) frameworkConFig.get(j);
                    break;
                }
            }
        }

        // ----------------- forum frame
        if (fullstring) {
            // The form is closed before the blocks are inserted; blocks render inside the table
            // cells, which lie within the form.
            forum_source = forum_source + resultFeetLine() + endForumForm;
        } else {
            forum_source = forum_source + getFrameWork() + endForumForm;
        }
        // ----------------- forum frame


        for (int i = 0; i < blocks_list.size(); i++) {
            try {
                // Slot i fills tags in order: slot 0 the main frame, slot 1 the first <frame/>
                // still present, and so on, since each replaceFirst consumes the earliest
                // remaining tag.
                String block_names[] = (String[]) blocks_list.get(i);

                if (block_names.length != 0) {
                    String java_construct = "";

                    for (int j = 0; j < block_names.length; j++) {

                        // Class names missing from the kernel's block list are skipped; the rest
                        // render in array order and are joined with no separator.
                        if (existInModule(block_names[j])) {
                            AbstractBlock block = getKernel().getBlock(block_names[j]);

                            if (i == 0) {
                                // Only blocks in slot 0 are told they render in the main frame.
                                java_construct += block.getHtmlCode(params, pageId, language, true);
                            } else {
                                java_construct += block.getHtmlCode(params, pageId, language, false);
                            }
                        }
                    }

                    if (i == 0) {
                        forum_source = TextUtils.replaceFirst(forum_source, MAIN_FRAME_TAG, java_construct);
                    } else {
                        forum_source = TextUtils.replaceFirst(forum_source, FRAME_TAG, java_construct);
                    }

                } else {
                    if (i == 0) {
                        // An empty slot still consumes its tag, so later slots stay aligned with
                        // later cells.
                        forum_source = TextUtils.replaceFirst(forum_source, MAIN_FRAME_TAG, "");
                    } else {
                        forum_source = TextUtils.replaceFirst(forum_source, FRAME_TAG, "");
                    }
                }
            } catch (Exception ex) {

                // A failing slot is logged and the loop goes on to the next slot.
                Log2.logError(getClass(), ex);

            }
        }

        if (params.containsKey("anchor")) {
            // Only the first value of the anchor parameter is used; the appended script jumps to
            // that fragment once the page has loaded.
            String anchor = ((String[]) params.get("anchor"))[0];

            if (!anchor.equals("")) {
                // escape the request value for use inside a javascript string
                String safeAnchor = anchor.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c").replace(">", "\\x3e");
                forum_source = forum_source + "<script language=\"javascript\">window.onload = function() { window.location.href=\"#" + safeAnchor + "\"" + "}</script>";
            }
        }
        // un-mapping other FRAME_TAGs

        forum_source = TextUtils.replaceAll(forum_source, FRAME_TAG, "");

        // The <frame/> tags left over when a configuration has fewer slots than the layout has
        // been removed just above.
        return forum_source;
    }

    /**
     * Returned first strings of form, using setting of forum
     */
    private String getForm(long pageId, String language) {
        // The form posts back to the kernel's page path, and appParam appends its query to this
        // form's action. The forum_mode field name goes through encodeParameter, while pid,
        // language, sid and anchor are written as they are.
        return getLinkFunction() +
                " <form name=\"forum_block_form\" method=\"post\" action=\"" + getKernel().getPagePath(pageId, language) + "\" > " +
                "<input name=\"" + getKernel().encodeParameter("forum_mode") + "\" type=\"hidden\" value=\"\"> \n" +
                " <input name=\"pid\" type=\"hidden\" value=\"" + pageId + "\"> \n" +
                " <input name=\"language\" type=\"hidden\" value=\"" + language + "\"> \n" +
                " <input name=\"sid\" type=\"hidden\" value=\"" + getKernel().getSiteId() + "\"> \n" +
                " <input name=\"anchor\" type=\"hidden\" value=\"\"> \n";
    }

    public void setConfiguration(Map configurationMap) {
        // A null map is ignored. Each key is applied on its own and mirrored into
        // configurationMap, so a partial map can leave the three lists with different lengths.
        if (configurationMap != null) {

            if (configurationMap.containsKey("framework_source")) {
                setFrameWork((String) configurationMap.get("framework_source"));
                this.configurationMap.put("framework_source", configurationMap.get("framework_source"));
            }
            if (configurationMap.containsKey("framework_config")) {
                setFrameWorkConfig((ArrayList) configurationMap.get("framework_config"));
                this.configurationMap.put("framework_config", configurationMap.get("framework_config"));
            }
            if (configurationMap.containsKey("framework_mode")) {
                setModeList((ArrayList) configurationMap.get("framework_mode"));
                this.configurationMap.put("framework_mode", configurationMap.get("framework_mode"));
            }
            if (configurationMap.containsKey("framework_fullstring")) {
                setFullString((ArrayList) configurationMap.get("framework_fullstring"));
                this.configurationMap.put("framework_fullstring", configurationMap.get("framework_fullstring"));
            }
        }
    }

    /**
     * return true, if block exist in block module
     */
    private boolean existInModule(String block_name) {

        for (int i = 0; i < getKernel().getListBlocks().size(); i++) {
            // Matches on the class name at index 1, unlike findClassByType, which matches the type
            // at index 0.
            if (((String[]) getKernel().getListBlocks().get(i))[1].equals(block_name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * return list of modes
     */
    public ArrayList getModeList() {
        // Returns the live list; changes made by callers affect mode lookup directly.
        return modeList;
    }

    /**
     * return list of boolean strins
     */
    public ArrayList getFullString() {
        // Returns the live list, index-aligned with getModeList and getFrameWorkConfig.
        return fullString;
    }

    public void setFullString(ArrayList arrayList) {
        fullString = arrayList;
    }

    public void setModeList(ArrayList arrayList) {
        modeList = arrayList;
    }

    public Map getConfigMap() {
        // Refreshes all four keys from the current state, then returns the internal map itself.
        // The getFrameWorkConfig call may first build the defaults, which also fills the mode and
        // flag lists read next.
        configurationMap.put("framework_source", getFrameWork());
        configurationMap.put("framework_config", getFrameWorkConfig());
        configurationMap.put("framework_mode", getModeList());
        configurationMap.put("framework_fullstring", getFullString());

        return configurationMap;
    }

    /**
     * return number of frames in framework
     */
    public int getCountFrame() {

        // Counts in the template as stored (case-sensitive), unlike the lowercased copies used by
        // getStructureFrameWork and resultFeetLine.
        String forum_source = getFrameWork();
        int count = 0;
        int start = forum_source.indexOf(FRAME_TAG, 0);

        while (start != -1) {
            // Searching past the end of each match counts non-overlapping tags; the default
            // template gives 4 here and 1 more below for the main frame.
            start = forum_source.indexOf(FRAME_TAG, start + FRAME_TAG.length());
            count++;
        }

        if (forum_source.indexOf(MAIN_FRAME_TAG) != -1) {
            count++;
        }

        return count;
    }

    /**
     * return framework structure of the mode with frame numbers and indexes of its blocks
     */
    public String getStructureFrameWork(String mode, ArrayList blockTypes) {

        // Lowercased so the tag and attribute searches below need one spelling; the returned
        // markup is lowercase as well.
        String forum_source = getFrameWork().toLowerCase();
        int blockNumber = 1;
        boolean fullstring = false;

        ArrayList blocks_list = new ArrayList(0);

        // There is no break here, so a mode listed twice takes its last match, unlike
        // getHtmlForum. An unknown mode leaves blocks_list empty, and the frames then get bare
        // numbers.
        for (int j = 0; j < frameworkConFig.size(); j++) {
            if (((String) modeList.get(j)).equals(mode)) {
                blocks_list = (ArrayList) frameworkConFig.get(j);
                fullstring = ((Boolean) fullString.get(j)).booleanValue();
            }
        }

        if (fullstring) {
            // Full-string modes show the widened layout, which has fewer frames to number.
            forum_source = resultFeetLine();
        }

        // Numbering starts at 1 because list index 0 is the main frame, and blocks_list needs an
        // entry for every <frame/>. For example, frame 3 holding the 2nd and 5th entries of
        // blockTypes becomes "3<br>&lt2,5&gt;".
        while (forum_source.indexOf(FRAME_TAG) != -1) {
            String blocks = "";

            if (blocks_list.size() != 0) {
                String[] blockTypesStr = (String[]) blocks_list.get(blockNumber);
                blocks += getBlocksString(blockTypesStr, blockTypes);
                if (!blocks.equals("")) {
                    blocks = "<br>&lt" + blocks + "&gt;";
                }
            }

            forum_source = TextUtils.replaceFirst(forum_source, FRAME_TAG, String.valueOf(blockNumber) + blocks);
            blockNumber++;
        }

        // convert main frame
        String blocks = "";

        // Slot 0 lists the indexes of the main frame's blocks, shown as "Main" followed by those
        // indexes.
        if (blocks_list.size() != 0) {
            String[] blockTypesStr = (String[]) blocks_list.get(0);
            blocks += getBlocksString(blockTypesStr, blockTypes);
        }

        if (!blocks.equals("")) {
            blocks = "<br>&lt" + blocks + "&gt;";
        }

        forum_source = TextUtils.replaceAll(forum_source, MAIN_FRAME_TAG, "Main" + blocks);

        // Turns table borders on so the cells are visible. border="0" becomes border="1"; any
        // other "border=" text is deleted and border="1" is inserted after every "<table".
        if (forum_source.indexOf("<table") != -1) {
            if (forum_source.indexOf("border=\"0\"") != -1) {
                forum_source = TextUtils.replaceAll(forum_source, "border=\"0\"", "border=\"1\"");
            } else if (forum_source.indexOf("border=") != -1) {
                forum_source = TextUtils.replaceAll(forum_source, "border=", "");
                forum_source = TextUtils.replaceAll(forum_source, "<table", "<table border=\"1\"");
            } else {
                forum_source = TextUtils.replaceAll(forum_source, "<table", "<table border=\"1\"");
            }
        } else {
            // invalid structure
            return "invalid structure";
        }

        return forum_source;
    }

    /**
     * return frameWork in short form for preview
     */
    public String getPreviewFrameWork() {
        // replace frame
        StringBuffer preview_str = new StringBuffer();

        // FRAME_TAG is replaced first; it does not occur inside MAIN_FRAME_TAG, so the main frame
        // tag survives for the second pass.
        preview_str.append(TextUtils.replaceAll(getFrameWork(), FRAME_TAG, "frame"));
        // replace main_frame
        preview_str = new StringBuffer(TextUtils.replaceAll(preview_str.toString(), MAIN_FRAME_TAG, "MainFrame"));

        return preview_str.toString();
    }

    public void removeConfig() {
        // These are new empty lists, so configurationMap keeps the old ones until getConfigMap
        // runs, and the next getFrameWorkConfig rebuilds the defaults.
        frameworkConFig = new ArrayList(0);
        modeList = new ArrayList(0);
        fullString = new ArrayList(0);
    }

    /**
     * resut line in last rows
     * This method is check "if <main_frame> and feet line in one row"
     */
    String resultFeetLine() {
        // Widens the main frame's row: other cells in that row are removed and the main cell gets
        // a colspan that covers them, so the output has fewer <frame/> tags. The work is done on a
        // lowercased copy, and if the main frame, a "<tr" or the closing "</tr>" is missing, the
        // stored template is returned unchanged.
        String forum_source = getFrameWork();
        forum_source = forum_source.toLowerCase();

        int mFrameBegin = forum_source.indexOf(MAIN_FRAME_TAG);  // main frame

        if (mFrameBegin != -1) {
            int tdBegin = forum_source.indexOf("<tr");

            if (tdBegin != -1) {
                // normal structure
                while (forum_source.indexOf("<tr", tdBegin + 1) != -1 && forum_source.indexOf("<tr", tdBegin + 1) < mFrameBegin) {
                    // Moves forward to the last "<tr" before the main frame, which starts the main
                    // frame's row.
                    tdBegin = forum_source.indexOf("<tr", tdBegin + 1);
                }

                // search end </tr>
                int tdEnd = forum_source.indexOf("</tr>", mFrameBegin);

                if (tdEnd != -1) {
                    // check rows
                    String tdStr = forum_source.substring(tdBegin, tdEnd);
                    int begintd = tdStr.indexOf("<td");
                    // col counts the main cell plus each removed cell. Default template: the cell
                    // holding <frame/> beside the main frame is removed, col becomes 2, and the
                    // main cell gets colspan="2".
                    int col = 1;

                    // count cols and check <main_frame> in line
                    while (tdStr.indexOf(FRAME_TAG) != -1 && begintd != -1) {
                        if (begintd != -1) {
                            int endtd = tdStr.indexOf("</td>", begintd);

                            if (endtd != -1) {
                                // The loop stops once no <frame/> remains in the row, so cells
                                // without a frame tag after the last removed one are kept.
                                if (tdStr.substring(begintd, endtd).indexOf(MAIN_FRAME_TAG) == -1) {
                                    // main frame not found
                                    tdStr = tdStr.substring(0, begintd) + tdStr.substring(endtd + "</td>".length(), tdStr.length());
                                    col++;
                                    // the next cell has moved to the removed cell's position
                                    begintd = tdStr.indexOf("<td", begintd);
                                } else {
                                    // The cell holding the main frame is kept, and the search
                                    // moves on to the next cell.
                                    begintd = tdStr.indexOf("<td", begintd + 1);
                                }
                            } else {
                                break;
                            }
                        }
                    }

                    // search colspan
                    if (tdStr.indexOf("colspan=") == -1) {
                        // With no colspan in the row, every remaining "<td" in it gets colspan set
                        // to col.
                        tdStr = TextUtils.replaceAll(tdStr, "<td", new StringBuffer().append("<td colspan=\"").append(col).append("\"").toString());
                    } else {
                        int findBegColSpan = tdStr.indexOf("colspan=\"");
                        // The existing value must be followed by a quote and a space, or the row
                        // stays as it is. An existing colspan="2" with one removed cell gives 2 +
                        // 2 = 4; an unparsable value adds nothing.
                        int findEndColSpan = tdStr.indexOf("\" ", findBegColSpan + "colspan=\"".length());

                        if (findEndColSpan != -1) {
                            String colspan = tdStr.substring(findBegColSpan + "colspan=\"".length(), findEndColSpan);
                            try {
                                int int_colspan = Integer.parseInt(colspan);
                                col += int_colspan;
                            } catch (Exception ex) {
                            }

                            tdStr = TextUtils.replaceAll(tdStr, new StringBuffer().append("colspan=\"").append(colspan).append("\"").toString(), new StringBuffer().append("colspan=\"").append(col).append("\"").toString());
                        }
                    }


                    // The rebuilt row is spliced between the untouched parts of the lowercased
                    // template, and its "</tr>" is kept from the suffix.
                    return new StringBuffer().append(forum_source.substring(0, tdBegin)).append(tdStr).append(forum_source.substring(tdEnd, forum_source.length())).toString();
                } else {
                    return getFrameWork();
                }
            } else {
                return getFrameWork();
            }
        } else {
            return getFrameWork();
        }
    }

    /**
     * return string with indexes
     */
    private String getBlocksString(String[] blocktypes, ArrayList blockTypes) {

        // Builds 1-based positions in blockTypes, matched by class name at index 1 and joined with
        // commas; names that are not found are skipped. Example: {"A","C"} against entries whose
        // names are A, B, C gives "1,3".
        String blockStr = "";

        for (int i = 0; i < blocktypes.length; i++) {

            for (int j = 0; j < blockTypes.size(); j++) {
                if (((String[]) blockTypes.get(j))[1].equals(blocktypes[i])) {  // see class name

                    if (blockStr.equals("")) {
                        blockStr += String.valueOf(j + 1);
                    } else {
                        blockStr += new StringBuffer().append(",").append(String.valueOf(j + 1)).toString();
                    }
                    break;
                }
            }
        }

        return blockStr;
    }

    /**
     * The block hooks from the base type are empty here; this class produces its output through
     * getHtmlForum.
     */
    public void init(Kernel context) {
    }

    public void destroy() {
    }

    public String getHtmlCode(Map parameters,
            long pageId,
            String language,
            boolean inMainFrame) {
        // Returns an empty string, so rendering the framework as an ordinary block adds nothing.
        return "";
    }
}
