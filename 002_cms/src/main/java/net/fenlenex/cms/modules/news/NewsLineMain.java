/*
 * Builds a JavaScript array of news pages gathered from the sections in the configured source,
 * with the newest publication time first. setConfiguration resolves the source ids into entities,
 * and updateData shifts the stored ids by an increment. execute reads each section's children,
 * filters them through isIvailableData and a second set of page checks, sorts them and writes one
 * five-string row per article. At the top level the script is followed by the jscode template,
 * with its linename tag replaced by the array name.
 */
package net.fenlenex.cms.modules.news;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import jregex.Matcher;
import jregex.Pattern;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class NewsLineMain extends AbstractModule implements DisabledInStandard {
    static final long serialVersionUID = 638332718074197276L;

    /**
     * Configured entities; execute uses only the entries that are sections.
     */
    Vector source = new Vector();
    String jscode = 
        "<script></script>";
    
    boolean script = true;
    
    HashMap parameters = new HashMap();
    
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.news.module"; 
    
    long siteId;
    
    public NewsLineMain() {
        super();
        setName("newline");
    }
    
    /**
     * The first element of each String[] value is used, and a missing key is logged. siteid is
     * parsed before source because the source ids are resolved against siteId.
     */
    public void setConfiguration(Map params) {
        parameters = new HashMap();
        if ( parameters != null )
            parameters.putAll(params);
        try { setName(NameSanitizer.sanitize(((String[])params.get("name"))[0])); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }
        try { setJscode(((String[])params.get("jscode"))[0]); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }
        try { siteId = new Long(((String[])params.get("siteid"))[0]).longValue(); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }
        
        if ( params.get("source") != null )
        {
            String ids = "";
            
            if ( parameters.get("source") instanceof String[] ) {
                ids = TextUtils.joinCommas((String[])parameters.get("source"));
                source = new Vector(WordExtractor.wordList(ids));
                // Each word becomes its entity. Non-numeric or unknown ids are removed, and i--
                // keeps the index on the element that moved into the freed slot.
                for ( int i=0; i < source.size(); i++ ) {
                    try {
                        long id = new Long(source.get(i).toString()).longValue();
                        Entity data2 = Engine.getInstance().getEntity(id, siteId);
                        if ( data2 != null ) source.set(i, data2);
                        else { source.remove(i); i--; }
                    }
                    catch (Exception e) { source.remove(i); i--; }
                }
            }
            else
            if ( params.get("source") instanceof String ) {
                // Parametr for a module may be String.
                ids = params.get("source").toString();
                source = new Vector(WordExtractor.wordList(ids));
                for ( int i=0; i < source.size(); i++ ) {
                    try {
                        long id = new Long(source.get(i).toString()).longValue();
                        Entity data2 = 
                            Engine.getInstance().getEntity(id, siteId);
                        if ( data2 != null ) source.set(i, data2);
                        else { source.remove(i); i--; }
                    }
                    catch (Exception e) { source.remove(i); i--; }
                }
            }
            else {
                // For any other value type the parameter is rewritten as the text of the current
                // ids, such as [5, 9], which requires the entries to be Entity objects already.
                Vector sourceIds = new Vector();
                for (int i=0; i<source.size(); i++)
                    sourceIds.add(new Long(((Entity)source.get(i)).getId()));
                parameters.put("source", sourceIds.toString());
            }
        }
        // The copy, with any rewritten source, is what the base class receives.
        setParamsMap(parameters);
    }

    
    /**
     * @param params a Map containing a message type id (String key)
     * and relative object.
     */
    public void updateData(Map params) {        
        // Shifts each stored id by increment_id and keeps only the shifted ids that resolve to an
        // entity. Example: 5 and 9 with increment 100 become 105 and 109 when both exist. The
        // result is stored back as a String[].
        if ( params.containsKey("increment_id") ) {
            HashMap currentParams = (HashMap)getConfiguration();
            ArrayList source = new ArrayList(0);
            String[] savesource = new String[0];
            if ( currentParams.containsKey("source") ) { 
                try {
                    if ( currentParams.get("source") instanceof String ) {
                        // A plain string source is split into words, and each word is converted to
                        // a String one by one.
                        Object[] words = WordExtractor.wordList(currentParams.get("source").toString()).toArray();
                        savesource = new String[words.length];
                        for ( int i=0; i < words.length; i++ ) savesource[i] = words[i].toString();
                    } else
                    savesource = (String[])currentParams.get("source"); 
                } catch ( Exception e ) { 
                    Log2.logError(getClass(), e);
                }
            }
            
            long parent = 0;
            try {
                // Without a usable Long increment the offset stays 0.
                parent = ((Long)params.get("increment_id")).longValue();
            } catch ( Exception e ) { 
                Log2.logError(getClass(), e);
            }
            
            for ( int i=0; i < savesource.length; i++ ){
                long child;
                try  {
                    child = new Long(savesource[i]).longValue();     
                    Entity data2 = Engine.getInstance().getEntity(child+parent, getSiteId());
                    if ( data2 != null )
                        source.add(String.valueOf(data2.getId()));
                } catch ( Exception e ) {  }
            }
            currentParams.put("source",(String [])source.toArray(new String [] {}));
            setParamsMap(currentParams);
        }
    }

    /**
     * @param pageLanguage the language of the page.
     */
    public String execute(Map params, long pageId, String pageLanguage) {
    	try {
            long siteId = getSiteId();
            Engine engine = Engine.getInstance();
            Map map = parameters;
            String resultString = "";
            StringBuffer arrays = new StringBuffer();
            int c, j;
            resultString = ( script ? "<script>" : "") 
                + word(getName()) + "=[";
            ArrayList newsList = new ArrayList(0);
            for ( c=0; c < source.size(); c++ )
            {
                Data data = (Data)source.get(c);
                // Only section entries contribute. Their children of type code 4 are read, and
                // children that are not pages are skipped.
                if ( !data.isSection() ) continue;
                try {
                Data[] tree = engine.getChildrenOfType(data.getId(), getSiteId(), 4L);
                for ( j=0; j<tree.length; j++ ) {
                    if ( !tree[j].isPage() ) continue;
                    Data branch = tree[j];
                    if ( !isIvailableData((Page)branch, pageLanguage) ) continue;
                    newsList.add(branch);
                }}
                catch (Exception e) {
                	Log2.logError(getClass(), e);
                }
            }
            
            Data[] resultData = (Data[])newsList.toArray(new Data[] {} );
            
            // Exchange sort into descending publication time, in which slot c takes the newest
            // remaining page. Example: times 10, 30, 20 become 30, 10, 20 after c=0, then 30, 20,
            // 10 after c=1.
            for ( c=0; c < resultData.length; c++ )
                for ( j=c+1; j < resultData.length; j++ )
                    if ( ((Page)resultData[j]).getPublicationTime() 
                            > ((Page)resultData[c]).getPublicationTime() ) {
                        Data tmpdata = resultData[j];
                        resultData[j] = resultData[c];
                        resultData[c] = tmpdata;
                        tmpdata = null;
                    }

            // url, name, summary, image, publication time
            String url, imgUrl, shortDesc, fulldesc, pageUrl, articleName;
            url = imgUrl = shortDesc = fulldesc = pageUrl = articleName = "";
            for ( c=0; c<resultData.length; c++ )
            {
                url = imgUrl = shortDesc = fulldesc = 
                    pageUrl = articleName = "";
                Page news = (Page)resultData[c];
                // Repeats the isIvailableData checks except the unpublication time; both bits of
                // the mask 0x28 (which equals 40) must be set in the state.
                if ( (news.getState() & 0x28) != 40 ) {
                    continue;
                }
                if ( !news.getStatus() ) continue;
                if ( !news.isNews() ) continue;
                if ( !engine.hasPageLanguage(news.getId(), pageLanguage, siteId) )
                    continue;
                String path = "";
                try {
                    // A failed URL lookup is logged, and the row is written with an empty URL.
                    path = engine.getEntityUrl(news.getId(), getSiteId(), pageLanguage);
                } catch (Exception e ) {
                    Log2.logError(getClass(), e);
                }
                pageUrl = path;
                String nullValue = "E_";
                // The shown name is the page's real name in the requested language. It is made
                // single-line, stripped of a trailing .htm or .html and script-escaped, so
                // report.htm gives report.
                nullValue = 
                    engine.getPageRealName(siteId, news.getId(), pageLanguage);
                articleName = TextUtils.toSingleLine(nullValue);
                if ( articleName.toLowerCase().endsWith(".htm") )
                  articleName = articleName.substring(0, articleName.length()-4);
                if ( articleName.toLowerCase().endsWith(".html") )
                  articleName = articleName.substring(0, articleName.length()-5);
                articleName = TextUtils.toScriptText(articleName);
                nullValue = "";
                // Image 77 on site 3 gives CONTEXT + /resource/id77_sid3.
                if ( news.isHasImage() )
                    imgUrl = FrontOffice.CONTEXT + "/resource/id" + news.getImageId() + "_sid" + siteId;
                // The summary is script-escaped but not made single-line here.
                if ( news.isHasSummary() )
                    shortDesc = TextUtils.toScriptText(news.getSummary());
                // The fifth field is the raw publication time written as a decimal number.
                fulldesc = news.getPublicationTime() + "";
                // Each row holds five single-quoted values: page URL, name, summary, image URL and
                // time.
                resultString = 
                    resultString + "'" + pageUrl + "'" + "," + "'" + articleName
                        + "'" + "," + "'" + shortDesc + "'" + 
                        "," + "'" + imgUrl + "'," 
                        + "'" + fulldesc + "',\n";
            } 
            // Drops the ",\n" after the last row; with no rows the result ends as E_name=[].
            if ( !resultString.endsWith("[") )
                resultString = 
                resultString.substring(0, resultString.length() - 2);
            // arrays stays empty here, so only the closing script tag follows the bracket.
            resultString = resultString + "]\n" + arrays.toString() + 
                ( script ? "</script>" : "");
            // Only script output appends the jscode template.
            if ( script ) resultString += "\n" + getFinalJS();
            arrays = null;
            url = imgUrl = shortDesc = fulldesc = pageUrl = articleName = null;
            resultData = null;
            return resultString;
         }
         catch ( Exception e ) { 
        	Log2.logError(getClass(), e);
            // On failure an HTML comment with the exception text replaces the script.
            return "<!--debug:error:"+ e.toString() +"-->";
         }
         finally {}
    }

    protected ResourceBundle getResourceBundle(String lang) {
        // A locale with a language only is used, and the usual ResourceBundle fallback applies.
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(lang, ""));
    }

    public void init() {
        // Nothing to do.
    }

    public void destroy() {
        // Nothing to do
    }

    /**
     * Joins every match of the word pattern and prefixes E_ unless the result already starts with
     * e_ in any case. It is static, so it uses no instance state.
     */
    public static String word(String name) {
        String nonEmpty = "";
        Matcher m = HtmlPatterns.WORD_CASE_INSENSITIVE.matcher(name);
        while ( m.find() )
            nonEmpty += m.group(0);
        return ( nonEmpty.toLowerCase().startsWith("e_") ? "" : "E_") + nonEmpty;
    }

    private String getFinalJS() {
        String res = this.jscode;
        // Every linename tag, in any case and with inner spaces allowed, becomes the array name
        // written by execute.
        String find = "<\\s*linename\\s*>";
        Pattern p = new Pattern(find, "i");
        String replace = word(getName());
        return p.replacer(replace).replace(res);
    }

    public String getSourcePath(int index, User user) throws DatabaseException {
        // index addresses source, and that element must be a Data; the path is resolved for the
        // user's site.
        return Engine.getInstance().getPath(((Data)source.get(index)).getId(), user.getSiteId());
    }

    /**
     * @return the source.
     */
    public java.util.Vector getSource()
    {
        return source;
    }

    /**
     * @param source the source to set.
     */
    public void setSource(java.util.Vector source)
    {
        this.source = source;
    }

    /**
     * @return the jscode.
     */
    public String getJscode()
    {
        return jscode;
    }

    /**
     * @param jscode the jscode to set.
     */
    public void setJscode(String jscode)
    {
        this.jscode = jscode;
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Copies each declared field by reflection, and static final fields fail silently. source
        // gets its own vector, and the name is copied separately.
        NewsLineMain obj = new NewsLineMain();
        Field[] arr = getClass().getDeclaredFields();
        for ( int i=0; i<arr.length; i++ ) {
            try { arr[i].set(obj, arr[i].get(this)); }
            catch ( Exception e ) {}
        }
        obj.source = (Vector)source.clone();
        obj.setName(getName());
        return obj;
    }

    /**
     * This method is not used for this class
     */
    public void notify(int message, long sender, long target, String message_data) { }

    /**
     * This method is not used for this class
     */
    public int[] getListenerMessage() {
        // Subscribes to no messages.
        return new int[0];
    }
    
    /**
     * A page qualifies when both bits of the mask 0x28 are set in its state, its status is true,
     * it is marked as news, it is not past a nonzero unpublication time, and it exists in the
     * language. Zero means no end time, whereas unpublication 1000 against current time 2000
     * excludes the page. A failing language lookup also returns false.
     */
    private boolean isIvailableData(Page page, String language) {
    	Engine engine = Engine.getInstance();
        if ( (page.getState() & 0x28) != 40 ) {
        	return false;
        }
        if ( !page.getStatus() ) return false;
        if ( !page.isNews() ) return false;
        if ( page.getUnpublicationTime() != 0 
        		&& page.getUnpublicationTime() < System.currentTimeMillis() )
        	return false;
        try {
        if ( !engine.hasPageLanguage(page.getId(), language, getSiteId()) )
        	return false;
        } catch ( Exception e ) { return false; }
        return true;
    }
}
