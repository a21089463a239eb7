package net.fenlenex.cms.modules.gallery;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Gallery module that renders the images of one configured folder as a paged table of thumbnails.
 */
public class GalleryMain extends AbstractModule implements DisabledInStandard {
    static final long serialVersionUID = -4665648045901098055L;
   
    // holds the base name for the module resource bundle /localization/
    public static final String RESOUCE_BASE = "net.fenlenex.cms.modules.gallery.module";
    /**
     * Folder ID of the photo thumbnails.
     * If not set (-1) nothing is displayed.
     */
    private long section = -1;

    /**
     * Thumbnail X dimension set at configuration.
     * <p>
     * Thumbnail display width.
     */
    private int thumbnailX = 50;

    /**
     * Thumbnail Y dimension set at configuration.
     * <p>
     * Thumbnail display height.
     */
    private int thumbnailY = 50;

    /**
     * Thumbnails displayed per length.
     */
    private int thumbPerLength = 4;

    /**
     * Thumbnails displayed per height.
     */
    private int thumbPerHeight = 4;

    /**
     * Activates the link if set on configuration.
     * <p>
     * Makes the thumbnails clickable if set.
     */
    private boolean actOnClick = true;

    /**
     * Shows the ALT text of the thumbnails.
     */
    private boolean viewAlt = true;

    /**
     * Vertical space between thumbnails.
     */
    private int vertSpace = 10;

    /**
     * Horizontal space between thumbnails.
     */
    private int horSpace = 10;

    /**
     * Position of the page navigation: NAV_TOP or NAV_BOTTOM.
     */
    private int navposition = NAV_TOP;

    /**
     * Restricts the menu navigation.
     * <p>
     * False => "&lt;&lt;", "&lt;", "&gt;" and "&gt;&gt;" displayed besides the page numbers.<br>
     * True => only the page numbers displayed.<br>
     */
    private boolean bmonly = false;
   
    /**
     * Any navposition other than these two values shows no page navigation.
     */
    public static final int NAV_TOP = 1;
    public static final int NAV_BOTTOM = 2;

    /**
     * Passed to the resource URL as the "proportional" query parameter.
     */
    private boolean proportional = true;

    /**
     * Default module name until the configuration sets one.
     */
    public GalleryMain() {
        setName("newgallery");
    } // end constructor

    /**
     * Executes the module body.
     */
    public String execute(Map parameters, long pageId, String language) {

        Engine engine = Engine.getInstance();
        String out = "";

        // With no section configured, the module renders an empty string.
        if (section == -1) {
            return out;
        } // end if

        ResourceItem[] resources = null;
        try {
            // get the resources in the target section
            resources =
                engine.getResourceItems(
                    getSiteId(),
                    section, // section
                    0,
                    1);
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
            return out;
        } // end try

        // process resources - valid thumbnail only GIF and JPG
        ArrayList validResources = new ArrayList();
        for (int i = 0; i < resources.length; i++) {
            String resourceType = resources[i].getType();
            if (resourceType.equals("image/gif") || resourceType.equals("image/jpeg")) {
                validResources.add(resources[i]);
            } // end if
        } // end for

        // The array is rebuilt only when some resources were filtered out.
        if (validResources.size() != resources.length) {
            resources = (ResourceItem[]) validResources.toArray(new ResourceItem[0]);
        } // end if

        int listSize = resources.length;

        int thumbPerPage = thumbPerLength * thumbPerHeight;
        int currentPage = 1;
        // Rounds the page count up, so 17 images at 16 per page give 2 pages, and an empty list
        // gives 0.
        int pages = new Long(Math.round(Math.ceil((double)listSize / (double)thumbPerPage)))
            .intValue();

        Object bookmarkObject = parameters.get("bm");
        if (bookmarkObject != null) {
            String bookmark = ((String[]) parameters.get("bm"))[0];
            String pageStr = ((String[]) parameters.get("pbm"))[0];

            // The value "f" jumps to the first page, "l" to the last, "p" and "n" step back or
            // forward from the page sent in "pbm" and stop at the first or last page. Any other
            // value is parsed as a page number.
            if (bookmark.equals("f")) {
                currentPage = 1;
            } else if (bookmark.equals("l")) {
                currentPage = pages;
            } else if (bookmark.equals("p")) {
                int page = parsePage(pageStr, 1);
                currentPage = page == 1 ? 1 : page - 1;
            } else if (bookmark.equals("n")) {
                int _pages =
                    new Long(Math.round(Math.ceil((double)listSize / (double)thumbPerPage)))
                        .intValue();
                int page = parsePage(pageStr, 0);
                currentPage = page == _pages ? _pages : page + 1;
            } else {
                currentPage = parsePage(bookmark, 1);
            } // end if
        } // end if

        // With no images, neither the grid nor the navigation is written.
        if (listSize > 0) {

            long tempSiteId = getSiteId();

            // Zero-based index of the first thumbnail on the current page. Example: page 2 at 16
            // per page starts at index 16.
            int startIndex = (currentPage - 1) * thumbPerPage;

            // Navigation is written above the grid for NAV_TOP and below it for NAV_BOTTOM.
            if (navposition == NAV_TOP) {
                out += makeNavigation(pages, pageId, currentPage, language) + "<br><br>";
            } // end if

            out += "<table border=0 cellpadding=0 cellspacing=0>";
            try {
                for (int i = 0; i < thumbPerHeight; i++) {
                    out += "<tr>";
                    for (int j = 0; j < thumbPerLength; j++) {
                        // Resource ID and site ID together form the resource URL.
                        long fileId = resources[startIndex].getId();
                        // CSS padding runs top, right, bottom, left, so only right and bottom gaps
                        // are set. The last column gets no right gap and the last row no bottom
                        // gap. A 10/10 cell inside the grid yields "padding: 0 10 10 0".
                        String padding =
                            "style=\"padding: 0 "
                                + (j != (thumbPerLength - 1) ? horSpace + " " : "0 ")
                                + (i != (thumbPerHeight - 1) ? vertSpace + " " : "0 ")
                                + "0\"";
                        out += "<td " + padding;
                        // The value -1 means no size was configured, so both the cell attribute
                        // and the query parameter for that side are left out.
                        out +=
                            (thumbnailX != -1 ? " width=\"" + thumbnailX + "\"" : "")
                                + (thumbnailY != -1 ? (" height=\"" + thumbnailY + "\"") : "");
                        out += ">";
                        out += "<center><image border=0"
                            + " src='"
                            + FrontOffice.CONTEXT
                            + "/resource/id"
                            + fileId
                            + "_sid"
                            + tempSiteId
                            + "?"
                            + (thumbnailX != -1 ? ("x=" + thumbnailX + "&") : "")
                            + (thumbnailY != -1 ? ("y=" + thumbnailY + "&") : "")
                            + "proportional=" + isProportional()
                            + "'";

                        if (actOnClick) {
                            // The popup opens the resource URL without size parameters.
                            out += " onClick=\"window.open(" + "'"
                                + FrontOffice.CONTEXT
                                + "/resource/id"
                                + fileId
                                + "_sid"
                                + tempSiteId
                                + "', "
                                + "'_blank','"
                                + "status=yes, "
                                + "resizable=yes, "
                                + "scrollbars=yes, "
                                + "toolbar=no, "
                                + "menubar=no, "
                                + "location=no"
                                + "')\""
                                + " style=\"cursor:pointer\"";
                        } // end if

                        if (viewAlt) {
                            out += " alt='" + escapeHtml(resources[startIndex].getName()) + "'";
                        } // end if

                        out += "></center>";

                        out += "</td>"; // thumbnail
                        // The index runs on across rows, so thumbnails fill the grid row by row.
                        startIndex++;
                    } // end for

                    out += "</tr>";
                } // end for
            } catch (ArrayIndexOutOfBoundsException e) {
                out += "</td></tr>";
            } // end try
            out += "</table>";
            if (navposition == NAV_BOTTOM) {
                out += "<br>"+ makeNavigation(pages, pageId, currentPage, language);
            } // end if
        } // end if

        return out;
    } // end method

    /**
     * Escapes text for use inside an HTML attribute value.
     */
    private String escapeHtml(String text) {
        if (text == null) {
            return null;
        } // end if
        // The ampersand is replaced first so the entities added by later replacements are not
        // escaped a second time. Null input returns null.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&#39;");
    } // end method

    private int parsePage(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        } // end try
    } // end method

    private String makeBookmarkLink(long pageId, String bookmark, String pageBm, String text, String language) {

        Engine engine = Engine.getInstance();
        String addParam = "";
        // The link carries "bm" (what to show) and "pbm" (the page it was clicked from). "pbm" is
        // only filled for the step links.
        String link = "redirect.do?pid=" + pageId + "&language=" + language + "&sid=" + getSiteId() + "&";
        link += encodeParameter("bm", bookmark) + "&";
        link += encodeParameter("pbm", pageBm);

        return "<a href=\"" + link + "\">" + text + "</a>";
    } // end method

    private String makeNavigation(int pages, long pageId, int currentPage, String language) {

        String out = "";
        // Navigation is shown only when there is more than one page. The current page number is
        // set in bold.
        if (pages > 1) {
            // With bmonly set, only page numbers are shown, without first/previous/next/last
            // links.
            if (!bmonly) {
                out += makeBookmarkLink(pageId, "f", "", "&lt;&lt;", language);

                out += "&nbsp;&nbsp;";
                out += makeBookmarkLink(pageId, "p", "" + currentPage, "&lt;", language);

                out += "&nbsp;&nbsp;";
            } // end if

            for (int i = 1; i <= pages; i++) {

                if (i == currentPage) {
                    out += "<b>";
                } // end if

                out += makeBookmarkLink(pageId, "" + i, "", "" + i, language);

                out += "&nbsp;";

                if (i == currentPage) {
                    out += "</b>";
                } // end if
            } // end for

            if (!bmonly) {
                out += "&nbsp;";
                out += makeBookmarkLink(pageId, "n", "" + currentPage, "&gt;", language);

                out += "&nbsp;&nbsp;";
                out += makeBookmarkLink(pageId, "l", "", "&gt;&gt;", language);
            } // end if
        } // end if
        return out;

    } // end method

    protected ResourceBundle getResourceBundle(String language) {
        // The locale is built from the language alone, without a country.
        Locale locale = new Locale(language, "");
        return ResourceBundle.getBundle(RESOUCE_BASE, locale);
    }

    public void init() {}

    public void destroy() {}

    public void notify(int message, long sender, long target, String message_data) {}

    public int[] getListenerMessage() {
        return new int[] {};
    }

    /*--------------------------- CONFIGURATION RELATED GETTERS/SETTERS ---------------------------*/

    public void setConfiguration(Map params) {
        
        // Copy of the incoming parameters that is stored at the end, with defaults added for
        // absent boolean keys.
        HashMap paramsMap = new HashMap();
        if (params != null) paramsMap.putAll(params);

        String thumbnailXValue = null;
        String thumbnailYValue = null;

        try {
            thumbnailXValue = ((String[])params.get("thumbnailX"))[0];
        } catch (NullPointerException e) {
            Log2.logError(getClass(), e);
        } // end try
        
        try {
            thumbnailYValue = ((String[])params.get("thumbnailY"))[0];
        } catch (NullPointerException e) {
            Log2.logError(getClass(), e);
        } // end try

        // Each setting is parsed on its own. A missing or unparsable value is logged and leaves
        // that field unchanged.
        try {
            setSection(Long.parseLong(((String[])params.get("section"))[0]));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            setName(((String[])params.get("name"))[0]);
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            // The setting is read into a local string first. An empty value or "0" is stored as -1
            // (no size). If the key is absent, the string is null, the exception is logged and the
            // previous width stays.
            if (!thumbnailXValue.equals("") && !thumbnailXValue.equals("0"))
                setThumbnailX(Integer.parseInt(thumbnailXValue));
            else
                setThumbnailX(-1);
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            if (!thumbnailYValue.equals("") && !thumbnailYValue.equals("0"))
                setThumbnailY(Integer.parseInt(thumbnailYValue));
            else
                setThumbnailY(-1);
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            setThumbPerLength(Integer.parseInt(((String[])params.get("thumbPerLength"))[0]));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            setThumbPerHeight(Integer.parseInt(((String[])params.get("thumbPerHeight"))[0]));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            setHorSpace(Integer.parseInt(((String[])params.get("horSpace"))[0]));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        try {
            setVertSpace(Integer.parseInt(((String[])params.get("vertSpace"))[0]));
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        // An absent boolean key is added to the stored map as "false" and the field is set to
        // false.
        if(params.containsKey("proportional")) {
            setProportional(((String[])params.get("proportional"))[0].equals("true"));
        } else {
            setProportional(false);
            paramsMap.put("proportional", new String[]{"false"});
        } // end if

        if(params.containsKey("actOnClick")) {
            setActOnClick(((String[])params.get("actOnClick"))[0].equals("true"));
        } else {
            setActOnClick(false);
            paramsMap.put("actOnClick", new String[]{"false"});
        } // end if

        if(params.containsKey("viewAlt")) {
            setViewAlt(((String[])params.get("viewAlt"))[0].equals("true"));
        } else {
            setViewAlt(false);
            paramsMap.put("viewAlt", new String[]{"false"});
        } // end if

        try {
            setNavposition(new Integer(((String[])params.get("navposition"))[0]).intValue());
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        } // end try

        if(params.containsKey("bmonly")) {
            setBmonly(((String[])params.get("bmonly"))[0].equals("true"));
        } else {
            setBmonly(false);
            paramsMap.put("bmonly", new String[]{"false"});
        } // end if
        
        // update params since some may have been missing
        setParamsMap(paramsMap);
    } // end method

    /**
     * Sets the folder ID where the displayed thumbnails resources are.
     * @param sectionLong the section to set
     */
    public void setSection(long sectionLong) {
        this.section = sectionLong;
    } // end method

    /**
     * Gets the folder ID where the displayed thumbnails resources are.
     * @return Returns the section.
     */
    public long getSection() {
        return section;
    } // end method

    /**
     * Sets thumbnail display width.
     * @param thumbnailX The thumbnailX to set.
     */
    public void setThumbnailX(int thumbnailX) {
        this.thumbnailX = thumbnailX;
    } // end method

    /**
     * Gets thumbnail display width.
     * @return Returns the thumbnailX.
     */
    public int getThumbnailX() {
        return thumbnailX;
    } // end method

    /**
     * Sets thumbnail display height.
     * @param thumbnailY The thumbnailY to set.
     */
    public void setThumbnailY(int thumbnailY) {
        this.thumbnailY = thumbnailY;
    } // end method

    /**
     * Gets thumbnail display height.
     * @return Returns the thumbnailY.
     */
    public int getThumbnailY() {
        return thumbnailY;
    } // end method

    /**
     * Sets number of thumbnails displayed per length
     * @param thumbPerLength The thumbPerLength to set.
     */
    public void setThumbPerLength(int thumbPerLength) {
        this.thumbPerLength = thumbPerLength;
    } // end method

    /**
     * Gets number of thumbnails displayed per length.
     * @return Returns the thumbPerLength.
     */
    public int getThumbPerLength() {
        return thumbPerLength;
    } // end method

    /**
     * Sets the number of thumbnails displayed per height.
     * @param thumbPerHeight The thumbPerHeight to set.
     */
    public void setThumbPerHeight(int thumbPerHeight) {
        this.thumbPerHeight = thumbPerHeight;
    } // end method

    /**
     * Gets the number of thumbnails displayed per height.
     * @return Returns the thumbPerHeight.
     */
    public int getThumbPerHeight() {
        return thumbPerHeight;
    } // end method

    /**
     * Sets whether clicking a thumbnail opens the photo in a new window.
     * @param actOnClick The actOnClick to set.
     */
    public void setActOnClick(boolean actOnClick) {
        this.actOnClick = actOnClick;
    } // end method

    /**
     * Shows whether the photo will be displayed in a separate window.
     * @return Returns the actOnClick.
     */
    public boolean isActOnClick() {
        return actOnClick;
    } // end method

    /**
     * Sets viewing the image ALT text.
     * @param viewAlt The viewAlt to set.
     */
    public void setViewAlt(boolean viewAlt) {
        this.viewAlt = viewAlt;
    } // end method

    /**
     * Shows whether the image ALT text is displayed.
     * @return Returns the viewAlt.
     */
    public boolean isViewAlt() {
        return viewAlt;
    } // end method

    /**
     * Sets the space between thumbnails vertically
     * @param vertSpace The vertSpace to set.
     */
    public void setVertSpace(int vertSpace) {
        this.vertSpace = vertSpace;
    } // end method

    /**
     * Gets the space between thumbnails vertically.
     * @return Returns the vertSpace.
     */
    public int getVertSpace() {
        return vertSpace;
    } // end method

    /**
     * Sets the space between thumbnails horizontally.
     * @param horSpace The horSpace to set.
     */
    public void setHorSpace(int horSpace) {
        this.horSpace = horSpace;
    } // end method

    /**
     * Gets the space between thumbnails horizontally.
     * @return Returns the horSpace.
     */
    public int getHorSpace() {
        return horSpace;
    } // end method

    /**
     * Gets the name of the section where all the resources are.
     * @return a String object with the name of the section.
     */
    public String getSectionName() {

        String out = "";
        if (section != -1) {
            Engine engine = Engine.getInstance();
            try {
                Entity entity = engine.getEntity(section, getSiteId());
                if (entity != null) {
                    out = entity.getName();
                } else {
                    // An unknown or unreadable section is reset to -1, after which execute renders
                    // nothing.
                    section = -1;
                } // end if
            } catch (Exception e) {
                Log2.logError(getClass(), e);
                section = -1;
            } // end try
        } // end if

        return out;
    } // end method

    /**
     * @return Returns the navposition.
     */
    public int getNavposition() {
        return navposition;
    } // end method

    /**
     * @param navposition The navposition to set.
     */
    public void setNavposition(int navposition) {
        this.navposition = navposition;
    } // end method

    /**
     * @return Returns the bmonly.
     */
    public boolean isBmonly() {
        return bmonly;
    } // end method

    /**
     * @param bmonly The bmonly to set.
     */
    public void setBmonly(boolean bmonly) {
        this.bmonly = bmonly;
    } // end method

    /**
     * @return Returns the proportional.
     */
    public boolean isProportional() {
        return proportional;
    }

    /**
     * @param proportional The proportional to set.
     */
    public void setProportional(boolean proportional) {
        this.proportional = proportional;
    }
} // end class
