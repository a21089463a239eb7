/*
 * Renders a site map as HTML from a module configuration and the site's tree of menu beans.
 * setConfiguration turns a map of String[] form values into a column template, a column layout,
 * per-level item templates, a depth and a source list of entities, and then hands the completed
 * map to setParamsMap. execute loads the tree into siteTreeBeans and works out the ancestor path
 * of the current page. It then groups the source entries into columns and fills each <column/> tag
 * of the template with levels that buildLevel builds recursively. Every tree lookup scans
 * siteTreeBeans, so execute must load the tree before any of them run.
 */
package net.fenlenex.cms.modules.sitemap;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Settings live both in fields and in the inherited parameter map. Each per-level list is indexed
 * by buildLevel's counter, which is 0 for the column's source items.
 */
public class SiteMap extends AbstractModule implements DisabledInStandard {

    /**
     * Placeholders replaced in each item template: ITEM_TAG by the item name, LINK_TAG by its URL
     * and ID_TAG by the hierarchical html id.
     */
    private final String ITEM_TAG = "<item/>";
    private final String LINK_TAG = "<link/>";
    private final String ID_TAG = "<id_item/>";
    /**
     * Base name of the bundle that getResourceBundle loads for a language.
     */
    private final String RESOUCE_BASE = "net.fenlenex.cms.modules.sitemap.module";

    /**
     * Configuration as it will be saved: each key maps to a String[] whose first element is the
     * value. Inside execute, the method's own parameters argument hides this field.
     */
    private HashMap parameters = new HashMap();
    /**
     * Top-level items, which setConfiguration resolves from the id list in the configuration.
     */
    private ArrayList source = new ArrayList(0);
    /**
     * Column number for each source entry, taken from columnArray. fillConfigBean replaces it with
     * the numbers of the beans it keeps, so it ends up parallel to the bean list.
     */
    private ArrayList columnIdArray = new ArrayList(0);
    private final String columnTag = "<column/>";
    /**
     * Column template. execute fills its <column/> tags in order, and setColumnCount derives
     * columnCount from the number of tags.
     */
    private String columnCountEdit = "<table><tr><td><column/></td></tr></table>";
    String[] columnIdStringsArray = new String[0];
    private int columnCount = 1; //на счетчик ячеек в таблице
    private char separator = '|'; // разделитель в ряду

    //ряд id для столбцов "1|2|1"
    String columnArray = "";
    /**
     * Markup written before and after each column's levels, inside that column's <column/> slot.
     */
    private String beginBlockStyle = "<table>";
    private String endBlockStyle = "</table>";
    /**
     * One flag string per level. Only the value "false" hides index pages.
     */
    private ArrayList viewIndexPage = new ArrayList(0); //просмотр индексных страниц на каждом уровне

    /**
     * Per-level templates indexed by level counter. The constructor gives each list one entry so
     * that a depth of 1 renders without configuration. Levels beyond the size of
     * beginLevelBlockStyle are not drawn.
     */
    private ArrayList beginLevelBlockStyle = new ArrayList(0);
    private ArrayList endLevelBlockStyle = new ArrayList(0);
    private ArrayList selectedItemStyle = new ArrayList(0);
    /**
     * Style for the item on the current path that is the current page itself, which is drawn
     * without a link.
     */
    private ArrayList selectedItemStyleNoLink = new ArrayList(0);
    private ArrayList noSelectedItemStyle = new ArrayList(0);
    /**
     * Levels whose counter is below depth are drawn. execute draws nothing when depth is 0 or
     * less.
     */
    private int depth = 1; //уровень глубины погружения
    /**
     * When false, buildLevel descends only into sections on idPath.
     */
    private boolean showAllLevel = true; //показывать все уровни
    /**
     * Ids of the current page and its collected ancestors. execute overwrites it on each call and
     * isSelectItem checks against it.
     */
    long[] idPath = new long[0];
    /**
     * Id of the page being rendered. An item on idPath with this id gets the no-link style.
     */
    long pid = 0;
    private ArrayList configDataBean;
    /**
     * Flat list of ElementForMenuBean objects for the site, loaded by execute. Each lookup helper
     * below scans it linearly.
     */
    private List siteTreeBeans;
  
    /**
     * Each per-level list gets exactly one default entry, so level 0 works with defaults. Deeper
     * levels need configured entries.
     */
    public SiteMap() {
        setName("newSiteMap");
        noSelectedItemStyle.add("<tr><td><a href=\"<link/>\"><item/></a></td></tr>");
        selectedItemStyle.add("<tr><td><a style=\"color:red\" href=\"<link/>\"><item/></a></td></tr>");
        selectedItemStyleNoLink.add("<tr><td><span style=\"color:red\"><item/></span></td></tr>");
                
        beginLevelBlockStyle.add("<tr><td>----------------<br></td></tr>");

        endLevelBlockStyle.add("<tr><td>----------------<br></td></tr>");
        viewIndexPage.add("false");                       
    }
    
    /**
     * Bundle for the given language code, with no country.
     */
    protected ResourceBundle getResourceBundle(String language) {
        return ResourceBundle.getBundle(
                RESOUCE_BASE, new Locale(language, ""));
    }

    /**
     * Разбивает строку на части по разделителю.
     */
    private static String[] delimitedString(String source, char separator) {

        // Counts the parts first. Each search starts one past the previous hit, so for "1|2|1" it
        // finds index 1, then index 3, then nothing, giving 3 parts. An empty string yields one
        // empty part.
        int startId = 0;
        int countIdColumn = 0;
        int positionSeparator = 0;
        do {
            countIdColumn++;
            positionSeparator++;
            positionSeparator = source.indexOf(separator, positionSeparator);
        } while (positionSeparator != -1);
        int endId = 0;
        String[] result = new String[countIdColumn];
        for (int i = 0; i < countIdColumn; i++) {
            // Cuts each part from startId up to the next separator. The last part runs to the end
            // of the string, so "1|2|1" gives "1", "2", "1".
            positionSeparator = source.indexOf(separator, startId);
            if (positionSeparator == -1) {
                result[i] = source.substring(startId);
            } else {
                result[i] = source.substring(startId, positionSeparator);
            }
            startId = positionSeparator + 1;
        }
        return result;
    }

    /**
     * Получим ряд столбцов из строк в integer.
     */
    private static ArrayList getColumnIdInteger(String[] source) {
        // A part that does not parse becomes -1, for example "" or "x". getResultData then places
        // it in no column.
        Integer[] columnIdInteger = new Integer[source.length];
        ArrayList result = new ArrayList(source.length);
        for (int i = 0; i < columnIdInteger.length; i++) {
            try {
                columnIdInteger[i] = new Integer(Integer.parseInt(source[i]));
            } catch (Exception e) {
                columnIdInteger[i] = new Integer(-1); //неправильно введен
            }

        }
        for (int i = 0; i < columnIdInteger.length; i++) {
            result.add(columnIdInteger[i]);
        }
        return result;
    }

    /**
     * Получим массив массива данных колонок, кот тоже является рядом, являясь
     * элементом массива.
     */
    public ArrayList[] getResultData(ArrayList resultColumnId, ArrayList resultData) {
        // Creates one list per column, even when empty, so execute can index every column.
        // resultColumnId and resultData must be parallel, as fillConfigBean leaves them.
        ArrayList[] result = new ArrayList[getColumnCount()];
        for (int j = 0; j < getColumnCount(); j++) {
            result[j] = new ArrayList();
        }
        // Column numbers are 1-based while array slots are 0-based. An item with id 2 lands in
        // result[1] and keeps its order from resultData. Ids outside 1..columnCount are dropped.
        for (int i = 1; i <= getColumnCount(); i++) {
            for (int j = 0; j < resultColumnId.size(); j++) {
                if (resultColumnId.get(j).equals(new Integer(i))) {
                    result[i - 1].add(resultData.get(j));
                }
            }
        }
        return result;
    }

    @Override
    public String execute(Map parameters, long pid, String sitePath) {
        ConnectionPool db = ConnectionPool.getInstance();     
        try {
            // The tree must be loaded before getIdPathForPage and buildLevel, because both only
            // search siteTreeBeans. If loading fails, the tree is empty.
            setSiteTreeBeans( db.loadSiteTree(this.getSiteId(), sitePath)); 
        } catch (DatabaseException ex) {
            Log2.logError(getClass(), ex);
            setSiteTreeBeans(new ArrayList(0));
        }
        // idPath and pid are instance state shared with buildLevel, and both are overwritten on
        // every call.
        idPath = getIdPathForPage(pid, sitePath);
        this.pid = pid;
        String result = "";
        ArrayList[] resultDataArray = null;
        // Starts as the column template. Each column then replaces one <column/> tag.
        String editText = getСolumnCountEdit();
      
        String endSection = getEndBlockStyle();


        String blank = "";
        String blank1 = "";

        // Tests the request map argument, not the configuration field. With a non-empty request
        // map, or a depth of 0 or less, the template is returned with its tags unfilled.
        if (parameters.isEmpty() && getDepth()>0) { 
            // Column layout, for example "1|2|1": source entries 0 and 2 go to column 1 and entry
            // 1 goes to column 2.
            columnArray = getColumnArray();
            String[] columnArrayString = delimitedString(columnArray, separator);
            columnIdArray = getColumnIdInteger(columnArrayString);
            // Must run after columnIdArray is set. fillConfigBean reads that list and replaces it
            // with the ids of the beans it kept, which getResultData then pairs with resultData.
            ArrayList resultData = fillConfigBean();
            resultDataArray = getResultData(columnIdArray, resultData);



            // Column i fills the first remaining <column/> tag. Earlier columns have already
            // consumed the tags before it, so column i ends up in the (i+1)-th tag.
            for (int i = 0; i < getColumnCount(); i++) {

                int level = 0;
                // URL prefix for top-level items. buildLevel appends each section's link plus a
                // slash for deeper levels.
                String link = FrontOffice.URL_PREFIX_SIMPLE + sitePath + "/";
                ArrayList resultDataLevel = new ArrayList(0);
                for (int j = 0; j < resultDataArray[i].size(); j++) {
                    resultDataLevel.add(resultDataArray[i].get(j));
                }
      
                // result is empty on every pass, so blank holds only this column's markup.
                blank = result;

                blank += getBeginBlockStyle();
                // Counter 0 draws the column's source beans. Parent id 0 and an empty html id
                // start the recursion.
                StringBuffer levels = buildLevel(level, 0, "", sitePath, resultDataLevel, link);
                blank1 += levels;
                blank += blank1;

                // Writes begin style, levels and end style into the first remaining <column/> tag.
                editText = TextUtils.replaceFirst(editText, columnTag, blank += endSection);
                blank1 = "";
                result = "";
            }
            result = editText;


        } else {
            result = editText;
        }
        return result;
    }

    @Override
    public void setConfiguration(Map newConfig) {
         // Starts from a fresh copy, so keys from an earlier configuration do not survive.
         parameters = new HashMap();
         if(newConfig != null){
            parameters.putAll( newConfig ); 
         }         

        try {
            // The template comes from the first array element. If the key is missing or its value
            // is not a usable String[], the current template is written back so the saved map
            // still holds it.
            setСolumnCountEdit(((String[]) parameters.get("columnCountEdit"))[0]);

        } catch (Exception e) {
            String[] param = new String[1];
            param[0] = columnCountEdit;
            parameters.put("columnCountEdit", param);
        }
        // The column layout arrives under the key columnArrayServer. It is sanitized, and then
        // setColumnArray strips "undefined" parts.
        if (newConfig.containsKey("columnArrayServer")) {
            setColumnArray(
                    NameSanitizer.sanitize(
                    ((String[]) parameters.get("columnArrayServer"))[0]));
        }

        try {
            // Counts the <column/> tags of the stored template. A failure leaves columnCount
            // unchanged.
            setColumnCount(((String[]) parameters.get("columnCountEdit"))[0]);
        } catch (Exception e) {
        }

        // Name, depth and block styles change only when their key is sent; otherwise they keep
        // their previous values.
        if (newConfig.containsKey("name")) {
            setName(NameSanitizer.sanitize(((String[]) parameters.get("name"))[0]));
        }
        if (newConfig.containsKey("depth")) {                 
            setDepth(((String[]) newConfig.get("depth"))[0]);
        }
        if (newConfig.containsKey("beginBlockStyle")) {
            setBeginBlockStyle(((String[]) newConfig.get("beginBlockStyle"))[0]);

        }
        if (newConfig.containsKey("endBlockStyle")) {
            setEndBlockStyle(((String[]) newConfig.get("endBlockStyle"))[0]);

        }
        if (newConfig.containsKey("showAllLevels")) {
            setShowAllLevels(((String[]) newConfig.get("showAllLevels"))[0]);
                
        }else{            
            // The saved map gets "false", and so does the field when the settings form was sent
            // (the column screen sends the column template alone).
            if (newConfig.containsKey("name")) setShowAllLevels(false);
            String[] param = new String[1];
            param[0] = "false";
            parameters.put("showAllLevels", param);   
        }
        //сброс старых параметров
        //максимальное значение счетчика
        int count = 0;
        // Each per-level list is read from keys with a 0-based suffix, such as
        // beginLevelBlockStyle0 and beginLevelBlockStyle1, stopping at the first missing index.
        // The field is replaced only if index 0 exists, so otherwise the old list stays.
        ArrayList result = new ArrayList(0);
        while (newConfig.containsKey("beginLevelBlockStyle" + count)) {
            result.add(((String[]) newConfig.get("beginLevelBlockStyle" + count))[0]);
            count++;
        }
        if (count != 0) {
            setBeginLevelBlockStyle(result);
        }
        result = new ArrayList(0); //зачистили запасник
        count = 0;
        while (newConfig.containsKey("endLevelBlockStyle" + count)) {
            result.add(((String[]) newConfig.get("endLevelBlockStyle" + count))[0]);
            count++;
        }
        if (count != 0) {
            setEndLevelBlockStyle(result);
        }
        result = new ArrayList(0); //зачистили запасник
        count = 0;
        while (newConfig.containsKey("selectedItemStyle" + count)) {
            result.add(((String[]) newConfig.get("selectedItemStyle" + count))[0]);
            count++;
        }
        if (count != 0) {
            setSelectedItemStyle(result);
        }
        result = new ArrayList(0); //зачистили запасник
        count = 0;
        // No-link styles use keys made of "selectedItemStyle1" followed by the index, so level 0
        // is read from selectedItemStyle10.
        while (newConfig.containsKey("selectedItemStyle1" + count)) {
            result.add(((String[]) newConfig.get("selectedItemStyle1" + count))[0]);
            count++;
        }
        if (count != 0) {
            setSelectedItemStyleNoLink(result);
        }
        result = new ArrayList(0); //зачистили запасник
        count = 0;
        // Produces one flag per level, because the loop runs over the beginLevelBlockStyle
        // indexes. A missing viewIndexPage flag is stored as "false" in both the list and the
        // saved map.
        while (newConfig.containsKey("beginLevelBlockStyle" + count)) {
            if (newConfig.containsKey("viewIndexPage" + count)) {
                result.add(((String[]) newConfig.get("viewIndexPage" + count))[0]);
            } else {
                result.add("false");
                
                String[] param = new String[1];
                param[0] = "false";
                parameters.put("viewIndexPage" + count, param);
            }
            count++;
        }
        if (count != 0) {
            setViewIndexPage(result);
        }
        result = new ArrayList(0); //зачистили запасник
        count = 0;
        while (newConfig.containsKey("noSelectedItemStyle" + count)) {
            result.add(((String[]) newConfig.get("noSelectedItemStyle" + count))[0]);
            count++;
        }
        if (count != 0) {
            setNoSelectedItemStyle(result);
        }
        try {
            // source may be a String[] from a form, a single String of ids, or the list kept from
            // before. The first two are turned into entities; the last is turned back into an id
            // string.
            if (parameters.get("source") != null) {

                String input = "";

                if (parameters.get("source") instanceof String[]) {

                    // Joins the array values with commas and splits the result into words, each
                    // expected to be a numeric id.
                    input = TextUtils.joinCommas(((String[]) parameters.get("source")));
                    source = new ArrayList(WordExtractor.wordList(input));

                    long idCurrent;
                    for (int i = 0; i < source.size(); i++) {
                        // Non-numeric words are dropped. The i-- keeps the loop on the element
                        // that shifted into the freed slot.
                        try { idCurrent = new Long(source.get(i).toString()); }
                        catch (NumberFormatException e) { source.remove(i); i--; continue; }
                        // Only ids above the site id are looked up. A found entity replaces the
                        // word, while a null result or a thrown exception removes the entry.
                        if (idCurrent > getSiteId()) {
                            try {
                                Entity entity =
                                        Engine.getInstance().getEntity(
                                        idCurrent, this.getSiteId());
                                if (entity == null) {


                                    source.remove(i);
                                    i--;
                                } else {
                                    source.set(i, entity);
                                }

                            } catch (Exception e) {
                                source.remove(i);
                                i--;

                            }
                        }
                    }
                } else if (parameters.get("source") instanceof String) {

                    // Same resolution as the branch above, applied to a single string of ids.
                    input = newConfig.get("source").toString();
                    source = new ArrayList(WordExtractor.wordList(input));

                    long idCurrent;
                    for (int i = 0; i < source.size(); i++) {
                        try { idCurrent = new Long(source.get(i).toString()); }
                        catch (NumberFormatException e) { source.remove(i); i--; continue; }
                        if (idCurrent > getSiteId()) {
                            try {
                                Entity entity =
                                        Engine.getInstance().getEntity(
                                        idCurrent, this.getSiteId());
                                if (entity == null) {

                                    source.remove(i);
                                    i--;
                                } else {
                                    source.set(i, entity);
                                }
                            } catch (Exception e) {
                                source.remove(i);
                                i--;
                            }
                        }
                    }
                } else {
                    // Any other stored value: source holds entities, whose ids are collected. The
                    // map receives the id list's string form, e.g. "[12, 15]".
                    int size = source.size();
                    ArrayList ids = new ArrayList(size);

                    for (int i = 0; i < size; i++) {
                        ids.add(new Long(((Entity) source.get(i)).getId()));
                    }
                    parameters.put("source", ids.toString());
                }
            }
        } catch (NullPointerException e) {
            // A NullPointerException here is logged, and the map built so far is still saved
            // below.
            Log2.logError(getClass(), e);
        }

        // Hands the completed map, including the defaults written above, to the inherited
        // setParamsMap.
        setParamsMap(parameters);

    }

    /**
     * Ignores every message. getListenerMessage returns an empty array of message types.
     */
    @Override
    public void notify(int message, long sender, long target,
            String message_data) {
    }

    public int[] getListenerMessage() {
        return new int[0];

    }

    /**
     * Рекурсивная функция построения нужного нам уровня.
     */
    private StringBuffer buildLevel(int counter, long level, String htmlId,
            String sitePath, ArrayList resultDataLevel, String simpleLink) {

        // counter is the level depth, level is the parent id used below level 0, htmlId is the
        // parent item's id prefix and simpleLink is the URL prefix. Returns an empty buffer when
        // the level is hidden or has nothing to draw.
        StringBuffer result = new StringBuffer();
        ElementForMenuBean[] dataForLevel = new ElementForMenuBean[0];     

        Engine driver = Engine.getInstance();
        try {                     
            // Level 0 keeps the column's source order. Deeper levels are the parent's children
            // from the tree, sorted by the beans' natural order.
            if (counter == 0) {
                dataForLevel = (ElementForMenuBean[]) resultDataLevel.toArray(new ElementForMenuBean[0]);
            } else 
            {
                dataForLevel = getBeansForParentId(level); 
                ArrayList viewIndexPage = isViewIndexPage();  
                // A child level whose only entry is an index page is dropped when that level's
                // flag is "false", so such a section shows no sub-list.
                if(counter <viewIndexPage.size() &&
                    dataForLevel.length == 1 && ((String) viewIndexPage.get(counter)).equals("false")&&
                    dataForLevel[0].isIndex()){
                    return result;
                }
                Arrays.sort(dataForLevel);               
            }
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }        
       
        
        // Draws only within depth and within the configured begin styles. For example, depth 3
        // with two begin styles stops after counter 1.
        if (counter < getDepth() && counter < getBeginLevelBlockStyle().size()) {
            if(dataForLevel.length>0){
                result.append((String) getBeginLevelBlockStyle().get(counter));
                // Html ids grow by level: top items are 1, 2, …, and the children of item 2 are
                // 2_1, 2_2.
                if (!htmlId.equals("")) {
                    htmlId = htmlId + "_";
                }
                // Counts only items actually drawn, so skipped sections and hidden index pages
                // leave no gaps in the numbering.
                int id_tag = 1;   
                
                for (int i = 0; i < dataForLevel.length; i++) {                   
                    try {
                                                  
                        if (dataForLevel[i].isSection() ) {
                            String blank = "";
                            // A section links to its first reachable page. A section with none is
                            // skipped entirely.
                            String lin = getAvailableLinkForSection(dataForLevel[i].getId(),                    
                                    simpleLink + dataForLevel[i].getLink()+"/");
                            if (!lin.equals("")) {
                                String selectedItemElement = "";
                                // Uses the same search order as getAvailableLinkForSection, so
                                // this is the bean the link points to. It decides whether the
                                // section leads to the current page.
                                ElementForMenuBean availableBean = getAvailableBeanForSection(dataForLevel[i].getId());
                                
                                // On the path and leading to the current page: no-link style. On
                                // the path otherwise: selected style. Otherwise: the plain style.
                                // Styles are picked by counter, so a list lacking an entry for
                                // this level makes the item throw; the exception is logged and the
                                // item skipped.
                                if (isSelectItem(  dataForLevel[i].getId()) && availableBean.getId()==pid) {
                                    selectedItemElement = (String) getSelectedItemStyleNoLink().get(counter);
                                } else if ( isSelectItem(  dataForLevel[i].getId()) && availableBean.getId()!=pid) {
                                    selectedItemElement = (String) getSelectedItemStyle().get(counter);
                                } else {
                                    selectedItemElement = (String) getNoSelectedItemStyle().get(counter);
                                }
                                String link = "";
                                String selectedItem = dataForLevel[i].getName();
                                
                                result.append(TextUtils.replaceAll(TextUtils.replaceAll(
                                        TextUtils.replaceAll(selectedItemElement,
                                        LINK_TAG,lin),ID_TAG,htmlId + id_tag),ITEM_TAG,
                                        selectedItem));
                                
                                // Descends only into sections on the current path unless all
                                // levels are shown. The child prefix gets the section's link and a
                                // slash.
                                if (isSelectItem( dataForLevel[i].getId()) || isShowAllLevels()) {


                                    result.append(buildLevel(counter + 1, dataForLevel[i].getId(),
                                            htmlId + id_tag,  sitePath, 
                                            resultDataLevel, simpleLink + dataForLevel[i].getLink()+"/"));
                                }
                                id_tag++;
                            }
                        } else {
                            // Index pages are drawn only when the level's flag is not "false".
                            if (!dataForLevel[i].isSection() &&
                                (!((String)isViewIndexPage().get(counter)).equals("false") ||
                                    !dataForLevel[i].isIndex())){
                                String blank = "";                                
                                String selectedItemElement ;
                                // The current page itself, which is on idPath, is drawn without a
                                // link.
                                if ( isSelectItem( dataForLevel[i].getId()) && dataForLevel[i].getId()==pid  ) {
                                    selectedItemElement = (String) getSelectedItemStyleNoLink().get(counter);
                                } else if ( isSelectItem( dataForLevel[i].getId()) && dataForLevel[i].getId()!=pid ) {
                                    selectedItemElement = (String) getSelectedItemStyle().get(counter);
                                } else {
                                    selectedItemElement = (String) getNoSelectedItemStyle().get(counter);
                                }
                                String selectedItem = dataForLevel[i].getName();                               
                                // Page URLs get no trailing slash, unlike section prefixes.
                                String link = simpleLink + dataForLevel[i].getLink();                               
                                blank = TextUtils.replaceAll(TextUtils.replaceAll(
                                              TextUtils.replaceAll(selectedItemElement,
                                               LINK_TAG,link),ID_TAG,htmlId + id_tag),ITEM_TAG,
                                            selectedItem);
                                id_tag++;                            
                                result.append(blank);
                            } 
                        }
                    } catch (Exception e) {
                      Log2.logError(getClass(), e);
                    }
                }
                // Closes the level with the end style for the same counter.
                result.append((String) getEndLevelBlockStyle().get(counter));   
            }
        }
        return result;
    }

    /**
     * Ссылка на первую доступную страницу раздела.
     */
    private String getAvailableLinkForSection(long parentId, String link) {

        // The section's index page wins. Otherwise the sorted children are searched depth first
        // and the first page reached gives the link. For example, section a with no index page
        // whose first child is section b holding page p returns link + "b/p". Returns "" when no
        // page is reachable.
        String result = "";
        ElementForMenuBean buffer = null;
        if (( buffer= getIndexPageBeanForParentId(parentId))!=null) {
            return link + buffer.getLink();
        }

        else {            
            ElementForMenuBean[] dataForLevel = getBeansForParentId(parentId);
            Arrays.sort(dataForLevel);
            for (int i = 0; i < dataForLevel.length; i++) {
                
                if ( dataForLevel[i].isSection()) {
                    String lin = getAvailableLinkForSection( dataForLevel[i].getId(), link
                            + dataForLevel[i].getLink()+"/");
                    if (!lin.equals("")) {
                        return lin;
                    }
                }
                // A page child ends the search even if later children are sections.
                if (!dataForLevel[i].isSection()) {
                    return link + dataForLevel[i].getLink();
                }
            }
        }
        return result;
    }


    /**
     * Данная страница доступна для просмотра.
     */
    private boolean isAvailableData(Data data, String language) {
        // Visibility check for a page or section in a language. Any exception gives false.
        try {
            Engine engine = Engine.getInstance();
            Site s = engine.getSite(getSiteId());

            if (data == null) {
                return false;
                
            } else {
                if (data.isPage()) {
                    Page p = (Page) data;
                    // The language is set on the page before its realization is loaded.
                    p.setLanguage(language);
                    p = engine.loadPageRealization(p, getSiteId());
                    if (p == null) {
                        return false;
                    } else {
                        // A page is visible only in state 40, with status on, with the language
                        // present, and not past a non-zero unpublication time.
                        if (p.getState() != 40) {
                            return false;
                        } else {
                            if (!p.getStatus()) {
                                return false;
                            } else {
                                if (!engine.hasPageLanguage(data.getId(), language, getSiteId())) {

                                    return false;
                                } else {
                                    if (p.getUnpublicationTime() != 0 &&
                                            p.getUnpublicationTime() < System.currentTimeMillis()) {
                                        return false;
                                    }
                                    else return true;
                                }
                            }
                        }
                    }
                } else if (data.isSection()) {
                    Section sec = (Section) data;
                    // A section shown in a language other than the site's language needs a name in
                    // that language.
                    if ((!s.getLanguage().equals(language))
                            && sec.getNameOnLanguage(language) == null) {
                        return false;
                    } else {
                        if (!sec.getStatus()) {
                            return false;
                        } else {
                            // A section must also lead to some page.
                            if (getAvailableLinkForSection(sec.getId(), language).equals("")) {
                                return false;
                            } else {
                                return true;
                            }
                        }
                    }
                } else {
                    // Any other kind of data counts as available.
                    return true;
                }
            }
        }
        catch (Exception e) {
           Log2.logError(getClass(), e);
           return false;
        }
    }

    /**
     * Первый доступный элемент раздела.
     */
    private ElementForMenuBean getAvailableBeanForSection(long parentId) {
        // Returns the bean of the page that getAvailableLinkForSection would link to, or null when
        // the section has no reachable page.
        String result = "";
        ElementForMenuBean buffer = null;
        if (( buffer= getIndexPageBeanForParentId(parentId))!=null) {
            return buffer;
        }

        else {
            ElementForMenuBean[] dataForLevel = getBeansForParentId(parentId);
            Arrays.sort(dataForLevel);
            for (int i = 0; i < dataForLevel.length; i++) {
                if (dataForLevel[i].isSection()) {
                    ElementForMenuBean buf = getAvailableBeanForSection(
                       dataForLevel[i].getId());
                    if (buf != null) {
                        return buf;
                    }
                }
                if ( !dataForLevel[i].isSection()) {
                    return dataForLevel[i];
                }
            }
        }
        return null;
    }

    /**
     * True when the id is the current page or one of the ancestors collected in idPath.
     */
    private boolean isSelectItem(long id) {
        for (int i = 0; i < idPath.length; i++) {
            if (id == idPath[i]) {
                return true;
            }
        }
        return false;

    }

    /**
     * Получим путь к странице по id.
     */
    private long[] getIdPathForPage(long id, String sitePath) {
        // Collects the page id, then its ancestors upward. A section id or an id missing from the
        // tree gives an empty path, so nothing is highlighted.
        long[] pathId = new long[0];
        Long[] idDataPage = new Long[0];
        ArrayList idDataSection = new ArrayList(0);
        ElementForMenuBean parentCurrent = null;

        ElementForMenuBean section1 = null;

        long parentId = 0;
        parentCurrent = getBeanByDataId(id);
        if (parentCurrent == null) {
            return pathId;
        }
        if (!parentCurrent.isSection()) {

                idDataSection.add(new Long(id));
                parentCurrent = getBeanByDataId(
                             parentCurrent.getParentId());


                if (parentCurrent != null) {
                    section1 = getBeanByDataId(
                            parentCurrent.getParentId());
                }
                // An ancestor is added only while the bean above it is also in the tree, so the
                // highest ancestor found is left out. For page 30 in section 20 under section 10,
                // where 10's parent has no bean, the path is [30, 20].
                if (parentCurrent != null && section1 != null) {
                    do {

                        idDataSection.add(new Long(parentCurrent.getId()));
                        parentCurrent = getBeanByDataId(parentCurrent.getParentId());

                        if (parentCurrent == null) {
                            break;
                        } else {
                            section1 = getBeanByDataId(parentCurrent.getParentId());
                        }
                        if (section1 == null) {
                            break;
                        }
                    } while (true);
                }
           
        }
        idDataPage = (Long[]) idDataSection.toArray(new Long[0]);
        pathId = new long[idDataPage.length];
        for (int i = 0; i < idDataPage.length; i++) {
            pathId[i] = idDataPage[i].longValue();
        }
        return pathId;
    }

    /**
     * Проверка, есть данные данные на глубине уровня.
     */
    private boolean isAvailableLevel(Data[] data, String language, int level) {

        // Counts available entries. Pages count only if the level's flag is not "false" or they
        // are not main pages, and a page that throws is logged and not counted.
        int count = 0;
        for (int i = 0; i < data.length; i++) {
            if (isAvailableData(data[i], language)) {
                if (data[i].isPage()) {
                    try {
                        if(!((String)isViewIndexPage().get(level)).equals("false") ||
                            !((Page)data[i]).isMain()){
                            count++;
                        }
                    } catch (Exception ex) {
                        Log2.logError(getClass(), ex);
                    }
                } else if (data[i].isSection()) {
                    count++;
                }
            }
        }
        if (count > 0) {
            return true;
        } 
        else {
            return false;
        }
    }

    /**
     * Путь к конкретному элементу (странице) - одному из списка источник
     * данных.
     */
    public String getSourcePath(int number) {
        // Returns "" when the index is out of range, the entry is not Data, or the lookup fails.
        String result = "";
        try {

            result = Engine.getInstance().getPath(
                    ((Data) source.get(number)).getId(), this.getSiteId());
        } catch (Exception e) {
                Log2.logError(getClass(), e);
        }
        return result;
    }

    /**
     * Сдвигает id источника данных на increment_id и оставляет только
     * существующие элементы.
     */
    public void updateData(Map map) {

        // Acts only on an increment_id entry. Saved ids are shifted by the increment and kept only
        // if an entity exists; for example, 12 and 15 with increment 100 become 112 and 115 if
        // both exist.
        if (map.containsKey("increment_id")) {
            HashMap conf = (HashMap) getConfiguration();
            ArrayList result = new ArrayList(0);
            String[] source = new String[0];
            if (conf.containsKey("source")) {
                try {
                    if (conf.get("source") instanceof String)
                        source = (String[]) WordExtractor.wordList(conf.get("source").toString()).toArray(new String[0]);
                    else
                    source = (String[]) conf.get("source");
                } catch (Exception e) {
                    Log2.logError(getClass(), e);
                }
            }
            long increment = 0;
            try {
                // The increment must be a Long. Otherwise the error is logged and the increment
                // stays 0, so the ids are only rechecked.
                increment = ((Long) map.get("increment_id")).longValue();
            } catch (Exception e) {
                Log2.logError(getClass(), e);
            }
            for (int i = 0; i < source.length; i++) {
                try {
                    // Ids that are not numbers or fail to load are dropped silently.
                    long id = new Long(source[i]).longValue() + increment;
                    Entity entity = Engine.getInstance(
                            ).getEntity(id, this.getSiteId());
                    if (entity != null) {
                        result.add(String.valueOf(entity.getId()));
                    }
                } catch (Exception e) {
                }
            }
            // Writes the surviving ids back as a String[], the form setConfiguration reads.
            conf.put("source", (String[]) result.
                    toArray(new String[0]));
            setParamsMap(conf);
        }
    }

    @Override
    public Object clone() {
        // Copies each declared field reference into a fresh instance. Setting a final field
        // without setAccessible throws IllegalAccessException, which is ignored, so final fields
        // keep the constructor's values. Lists other than source end up shared with this instance.
        SiteMap result = new SiteMap();
        Field[] fields = this.getClass().getDeclaredFields();

        for (int i = 0; i < fields.length; i++) {
            try {
                fields[i].set(result, fields[i].get(this));
            } catch (IllegalAccessException e) {
            }
        }
        // source gets its own shallow ArrayList copy, so removing entries from one list does not
        // change the other.
        result.source = (ArrayList) this.source.clone();
        // Id, name and site id are inherited, so getDeclaredFields did not include them.
        result.setId(this.getId());
        result.setName(this.getName());

        result.setSiteId(this.getSiteId());
        return result;
    }

    public void setColumnArray(String columnArray) {
        // Strips "undefined" entries along with their separator: "1|undefined|2" becomes "1|2",
        // and "undefined" alone becomes "".
        this.columnArray = columnArray;
        this.columnArray = TextUtils.replaceAll(this.columnArray, "undefined|", "");
        this.columnArray = TextUtils.replaceAll(this.columnArray, "|undefined", "");
        this.columnArray = TextUtils.replaceAll(this.columnArray, "undefined", "");
    }

    public String getColumnArray() {
        return columnArray;
    }

    public void setСolumnCountEdit(String columnCountEdit) {
        this.columnCountEdit = columnCountEdit;
    }

    public String getСolumnCountEdit() {
        return columnCountEdit;
    }

    /**
     * Sets the column count from the column tags of the template.
     */
    public void setColumnCount(String param) {
        // Number of <column/> tags, for example 1 for the default template.
        this.columnCount = TextUtils.countOccurrences(param, columnTag, null);
    }

    public int getColumnCount() {
        return columnCount;
    }

    public void setBeginBlockStyle(String beginBlockStyle) {
        this.beginBlockStyle = beginBlockStyle;
    }

    public ArrayList getConfigDataBean() {
        return configDataBean;
    }

    public void setConfigDataBean(ArrayList configDataBean) {
        this.configDataBean = configDataBean;
    }

    public String getBeginBlockStyle() {
        return beginBlockStyle;
    }

    public void setEndBlockStyle(String endBlockStyle) {
        this.endBlockStyle = endBlockStyle;
    }

    /**
     * Finishing tag of each module container.
     */
    public String getEndBlockStyle() {
        return endBlockStyle;
    }

    /**
     * set N of level.
     */
    public void setDepth(int depth) {
        this.depth = depth;
    }
    public void setDepth(String depth) {
         try{
            // A non-numeric value sets depth 1.
            this.depth = Integer.parseInt(depth);
        }catch (Exception e) {
            this.depth = 1; 
        }      
    }
    public int getDepth() {
        return depth;
    }

    /**
     * Starting tag of each level container.
     */
    public void setBeginLevelBlockStyle(ArrayList beginLevelBlockStyle) {
        this.beginLevelBlockStyle = beginLevelBlockStyle;
    }

    /**
     * Начальный тег каждого контейнера уровня.
     */
    public ArrayList getBeginLevelBlockStyle() {
        return beginLevelBlockStyle;
    }

    public void setEndLevelBlockStyle(ArrayList endLevelBlockStyle) {
        this.endLevelBlockStyle = endLevelBlockStyle;
    }

    public ArrayList getEndLevelBlockStyle() {
        return endLevelBlockStyle;
    }

    public void setSelectedItemStyle(ArrayList selectedItemStyle) {
        this.selectedItemStyle = selectedItemStyle;
    }

    public ArrayList getSelectedItemStyle() {
        return selectedItemStyle;
    }

     public void setSelectedItemStyleNoLink(ArrayList selectedItemStyle) {
        this.selectedItemStyleNoLink = selectedItemStyle;
    }

    public ArrayList getSelectedItemStyleNoLink() {
        return selectedItemStyleNoLink;
    }

    public void setNoSelectedItemStyle(ArrayList noSelectedItemStyle) {
        this.noSelectedItemStyle = noSelectedItemStyle;
    }

    public ArrayList getNoSelectedItemStyle() {
        return noSelectedItemStyle;
    }

    /**
     * Get all the pages (data) in the source - which are displayed.
     */
    public void setSource(ArrayList source) {
        // Expected to hold Entity objects, since fillConfigBean casts each entry to Data.
        this.source = source;
    }

    public ArrayList getSource() {
        return source;
    }
    /**
     * Wich provide show index pages.
     */
    public void setViewIndexPage(ArrayList viewIndexPage) {
        this.viewIndexPage = viewIndexPage;
    }

    /**
     * Per-level flags whether index pages are shown.
     */
    public ArrayList isViewIndexPage() {
        return viewIndexPage;
    }
    
    public void setShowAllLevels(boolean showAllLevel) {
         this.showAllLevel = showAllLevel;
    }

     public void setShowAllLevels(String showAllLevel) {
        // Case-insensitive "true" gives true; any other text gives false.
        if (showAllLevel.toLowerCase().equals("true")) {
            this.showAllLevel = true;
        } else {
            this.showAllLevel = false;
        }
    }
    /**
     * Read only regimen - show only current level - or any unfolded.
     */
    public boolean isShowAllLevels() {
        return showAllLevel;
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init() {
    }

    /**
     * Builds menu beans with full links for the elements of
     * {@link SiteMap#source source} and keeps the matching column ids.
     */
    private ArrayList fillConfigBean() {
        // Builds beans only for source entries found in the site tree. Each kept bean's column id
        // is taken from the same index of columnIdArray. An entry without a column id gets -1 and
        // appears in no column.
        ArrayList result = new ArrayList();
        ArrayList resultColumnId = new ArrayList();
        for (int i = 0; i < source.size(); i++) {
            // Each entry is cast to Data, so source must hold resolved entities at this point.
            Entity data =(Data) source.get(i);
            ElementForMenuBean bean = null;
            if(data !=null){
               bean =  getBeanByDataId(data.getId());
            }        
            if(bean != null){
                String link = bean.getLink();
                ElementForMenuBean parent = getBeanByDataId(bean.getParentId());               
                // Prefixes ancestor links until it reaches a bean whose parent id is 0, whose own
                // link is left out. For example, page p in section a under top bean t gives "a/p".
                // A chain that breaks before such a bean leaves parent null, and the entry is
                // dropped.
                while (parent != null && parent.getParentId() != 0) {
                    link = parent.getLink() + "/" + link;
                    parent = getBeanByDataId(parent.getParentId());
                }
                if(parent != null){
                    bean.setLink(link);           
                    result.add(bean);     
                    resultColumnId.add(i < columnIdArray.size() ? columnIdArray.get(i) : new Integer(-1));
                }
            }
        }
        // From here on, columnIdArray is parallel to the returned beans, which getResultData
        // relies on.
        this.columnIdArray = resultColumnId;
        return result;
    }
    
    private ElementForMenuBean getBeanByDataId(long dataId){
        // Returns the cloneBean() result of the first tree bean with this id, or null.
        // fillConfigBean calls setLink on this result.
        for(int i = 0; i<siteTreeBeans.size();i++){
            if(( (ElementForMenuBean)siteTreeBeans.get(i)).getId()==dataId){
                return ((ElementForMenuBean)siteTreeBeans.get(i)).cloneBean();
            }
        }
        return null;
    }
    
    private ElementForMenuBean[] getBeansForParentId(long parentId){
        ArrayList result = new ArrayList(0);
        // Returns the tree's own beans, not cloneBean() results, in tree order. Callers sort the
        // new array.
        for(int i = 0; i<siteTreeBeans.size();i++){
            if(( (ElementForMenuBean)siteTreeBeans.get(i)).getParentId()==parentId){
                result.add(((ElementForMenuBean)siteTreeBeans.get(i)));
            }
        }
        return (ElementForMenuBean[])result.toArray(new ElementForMenuBean[0]);
    }
    private ElementForMenuBean getIndexPageBeanForParentId(long parentId){
        ElementForMenuBean result = null;
        // First non-section child of the parent that is marked as index, in tree order, or null.
        for(int i = 0; i<siteTreeBeans.size();i++){
            result =((ElementForMenuBean)siteTreeBeans.get(i));
            if(!result.isSection() && result.getParentId()==parentId && result.isIndex()){
                return result;
            }
        }
        return null;
    }

    public List getSiteTreeBeans() {
        return siteTreeBeans;
    }

    /**
     * Must be set before any lookup. execute sets it on each call, using an empty list if loading
     * fails.
     */
    public void setSiteTreeBeans(List siteTreeBeans) {
        this.siteTreeBeans = siteTreeBeans;
    }
    /**
     * Reloads the source entities and removes the missing ones.
     */
    private void updateData(){       
            Entity k;
            // Replaces each source entity with a fresh lookup. The i-- after each removal keeps
            // the next entry from being skipped.
            for(int i = 0; i<source.size(); i++) {
               k =(Data) source.get(i);
                try {
                    k = Engine.getInstance().getEntity(k.getId(), getSiteId());
                    if(k!=null){
                         source.set(i,k);
                    } else{
                        source.remove(i);
                        i--;
                    }
                } catch (Exception e) {
                    source.remove(i);
                    i--;
                }
            }
    }
}
