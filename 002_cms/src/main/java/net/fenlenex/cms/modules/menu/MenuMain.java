/*
 * Builds a JavaScript menu from a configured list of pages and sections. setConfiguration turns
 * form parameters into settings and resolves the comma-separated source ids into entities,
 * updateData shifts those ids by an increment, and execute renders them. execute writes one array
 * literal named after the module, with one five-string row per visible entry. For each section it
 * calls itself with its fields swapped to the section's children, and appends the nested arrays
 * after the main one. At the top level the jscode template follows the script, with its menuname
 * tag replaced by the same array name; source, parameters, the name and the script flag are the
 * state these steps share.
 */
package net.fenlenex.cms.modules.menu;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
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
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.logic.util.HtmlPatterns;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * The module for displays a menu of the current site.
 */
public class MenuMain extends AbstractModule implements Cloneable,  DisabledInStandard {
    static final long serialVersionUID = 5793486229793172946L;

    /**
     * The data source for displaying in the menu.
     * All the data is resolved from the Data ids from this list.
     */
    java.util.Vector source = new Vector();
    
    /**
     * Site against which setConfiguration resolves source ids; it is parsed from the siteid
     * parameter, so that parameter must be read before source. execute and updateData call
     * getSiteId() instead.
     */
    long siteId;
    
    /**
     * The menu code for insering to the page <head> directly.
     * The tag <menuname> in the code is replaced by the menu name.
     */
    String jscode =
        "<script></script>";

    /**
     * A code must be generated in the script form.
     * It's switched off while nested section menus are generated.
     */
    private boolean script = true;
    
    /**
     * The module parameters.
     */
    HashMap parameters = new HashMap();
    
    /**
     * Base name of the bundle that getResourceBundle loads; a locale is added to it per language.
     */
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.menu.module";
    
    /**
     * Default constructor.
     */
    public MenuMain() {
        super();
        // Default name until setConfiguration receives a name parameter; execute turns it into the
        // JavaScript array name through word().
        setName("newmenu");
    }
    
    
    /**
     * Each parameter value is expected as a String[], and only its first element is used. A
     * missing key throws NullPointerException, which is logged and leaves that setting unchanged.
     */
    public void setConfiguration(java.util.Map params) {
        // A new copy is made, so the source rewrite below changes only the stored map and not the
        // caller's; a null map gives an empty configuration.
        parameters = new HashMap();
        if ( params != null )
            parameters.putAll(params);
        
        try { setName(NameSanitizer.sanitize(((String[])parameters.get("name"))[0])); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }

        try { setJscode(((String[])parameters.get("jscode"))[0]); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }

        try { siteId = new Long(((String[])parameters.get("siteid"))[0]).longValue(); }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }
        
        try {
            if ( parameters.get("source") != null ) {
                String data = "";
                if ( parameters.get("source") instanceof String[] ) {
                    // The String[] values are joined into one comma-separated text and split back
                    // into words, each expected to be an entity id.
                    data = TextUtils.joinCommas(
                                    (String[])parameters.get("source"));
                    source =
                    new Vector(WordExtractor.wordList(data));
                    // Each word is replaced in place by its entity. Words that are not numbers, or
                    // that have no entity on the site, are removed, and i-- keeps the index on the
                    // element that moved into the freed slot. Example: for 5, x, 9 the x is
                    // removed at i=1, i drops to 0, and the next pass reads 9 at index 1.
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
                else
                if ( parameters.get("source") instanceof String ) {
                    // Parametr for a module may be String.
                    data = params.get("source").toString();
                    // Same resolution as the String[] branch, for a source given as one plain
                    // string such as "5, 9".
                    source =
                        new Vector(WordExtractor.wordList(data));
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
                    // Any other type stores the ids of the current source as the Vector text,
                    // e.g. "[5, 9]". The elements must be Entity objects at this point.
                    Vector sourceIds = new Vector();
                    for (int i=0; i<source.size(); i++)
                        sourceIds.add(new Long(((Entity)source.get(i)).getId()));
                    // Only the stored copy of the parameters gets the id text; the source vector
                    // itself is left as it was.
                    parameters.put("source", sourceIds.toString());
                }
            }
        }
        catch (NullPointerException e) { Log2.logError(getClass(), e); }
        // The map handed to the base class is the copy, including any rewritten source text.
        setParamsMap(parameters);
    }
    
    
    
    /**
     * @param params a Map containing a message type id (String key)
     * and relative object.
     */
    public void updateData(Map params) {        
        // Runs only for an increment_id message. Each stored source id is shifted by that
        // increment, and only shifted ids that resolve to an entity are kept. Example: source "5,
        // 9" with increment_id 100 looks up 105 and 109; if only 105 exists, source becomes
        // {"105"}. The local list shadows the field, so only the configuration map changes here.
        if ( params.containsKey("increment_id") ) {
            HashMap currentParams = (HashMap)getConfiguration();
            ArrayList source = new ArrayList(0);
            String[] savesource = new String[0];
            if ( currentParams.containsKey("source") ) { 
                try {
                    // A String source is split into its ids. Any other type that is not a String[]
                    // leaves savesource empty, and the source below becomes an empty array.
                    if ( currentParams.get("source") instanceof String )
                        savesource = (String[])WordExtractor.wordList(currentParams.get("source").toString()).toArray(new String[0]);
                    else
                    savesource = (String[])currentParams.get("source"); 
                } catch ( Exception e ) { 
                    Log2.logError(getClass(), e);
                }
            }
            
            long parent = 0;
            // A missing or non-Long increment is logged, and the offset stays 0, so the ids are
            // checked unshifted.
            try {
                parent = ((Long)params.get("increment_id")).longValue();
            } catch ( Exception e ) { 
                Log2.logError(getClass(), e);
            }
            
            // Ids that fail to parse or to load are dropped without logging.
            for ( int i=0; i < savesource.length; i++ ){
                long child;
                try  {
                    child = new Long(savesource[i]).longValue();     
                    Entity data2 = 
                        Engine.getInstance().getEntity(
                                    child + parent, getSiteId());
                    if ( data2 != null )
                        source.add(String.valueOf(data2.getId()));
                } catch ( Exception e ) {  }
            }
            // The result is stored as a String[], the form that setConfiguration reads first.
            currentParams.put(
                    "source",(String [])source.toArray(new String [] {}));
            setParamsMap(currentParams);
        }
    }
    
    /**
     * @param pageLanguage the language of the page.
     */
    public String execute(
                    Map params, long pageId, String pageLanguage) {
        Engine engine = Engine.getInstance();
        // Every call holds the engine monitor, including the recursive calls for sections, which
        // Java's reentrant locking allows. Another thread's execute on this module therefore waits
        // and cannot see the fields that the section branch swaps temporarily.
        synchronized(engine) {
        try {
        long siteId = getSiteId();
        Map map = parameters;
        Site site = engine.getSite(siteId);
        String resultString = "";
        StringBuffer arrays = new StringBuffer();
        // Opens the array literal, for example <script>E_top=[ at the top level; nested calls
        // write no script tag.
        resultString = 
            (script ? "<script>" : "") + word(getName()) + "=[";
        // Only nested section menus are sorted, by the natural order of their child entries; the
        // top level keeps the configured order.
        if ( !script ) { Collections.sort(source); }
        for ( int c=0; c < source.size(); c++ ) {
            Data data = (Data)source.get(c);
            String url = "";
            String name = "";
            String subUrl = "";
            String description = "";
            String imgUrl = "";
            // A page gets a row only when a realization exists, both bits of the mask 0x28 (which
            // equals 40) are set in its state, its status is true, and the page exists in the
            // requested language. Otherwise it is skipped and no row is written.
            if ( data instanceof Page ) {
                subUrl = "";
                imgUrl = "";
                description = "";
                String menu = "";
                String imgSrc = "";
                Page master = (Page)data;
                // The language is set on the source entry itself before its realization is loaded,
                // so the entry keeps that language afterwards.
                master.setLanguage(pageLanguage);
                Page personal = engine.loadPageRealization(master, siteId);
                if ( personal == null ) continue;
                if ( (personal.getState() & 0x28) != 40 ) {
                    continue;
                }
                if ( !personal.getStatus() ) continue;
                if ( !engine.hasPageLanguage(data.getId(), pageLanguage, site.getId()) )
                    continue;
                String path = "";
                // A failed URL lookup is logged and leaves the URL empty, but the row is still
                // written.
                try {
                    path = engine.getEntityUrl(
                            data.getId(), siteId, pageLanguage);
                } catch (Exception e ) {
                    Log2.logError(getClass(), e);
                }
                url = path;
                XMLPart content = 
                    (XMLPart)engine.getEntity(personal.getXMLID(), siteId);
                name = TextUtils.toSingleLine(engine.getPageRealName(siteId,
                        personal.getId(), pageLanguage));
                // A trailing .htm or .html is cut from the shown name, so about.html becomes
                // about; the .htm test cannot match a name that ends in .html.
                if ( name.toLowerCase().endsWith(".htm") )
                    name = name.substring(0, name.length()-4);
                if ( name.toLowerCase().endsWith(".html") )
                    name = name.substring(0, name.length()-5);
                // Image and summary are read from the master entry, not the realization. Image 77
                // on site 3 gives CONTEXT + /resource/id77_sid3.
                if ( ((Page)data).isHasImage() )
                    imgUrl = FrontOffice.CONTEXT + 
                    "/resource/id" + ((Page)data).getImageId() + "_sid"
                    + siteId ;
                if ( ((Page)data).isHasSummary() )
                    description = 
                        TextUtils.toSingleLine(((Page)data).getSummary());
            }
            else
            if ( data instanceof Section ) {
                Section master = (Section)data;
                master = engine.loadSectionRealization(master, siteId);
                // Sections are skipped when the page language differs from the site language and
                // no name exists in it, or when the status is false. In the site language a
                // missing translation falls back to the plain name.
                if ( !site.getLanguage().equals(pageLanguage)
                    && master.getNameOnLanguage(pageLanguage) == null) { continue; }
                if ( !master.getStatus() ) continue;
                // Points at the nested array built below, whose name is derived from the same
                // "mid" + id text through word().
                url = "show_menu=" + word("mid" + master.getId()); 
                String sectName = master.getNameOnLanguage(pageLanguage);
                if ( sectName == null ) sectName = master.getName();
                name = TextUtils.toSingleLine(sectName);
                String redirectPage = "";
                // subUrl is the section home page's URL, but only when that page passes the same
                // language, status and state checks as pages; any exception, such as a missing
                // home page, leaves it empty.
                try {
                    Page redirect = engine.getSectionHomePage(master, siteId);
                    if ( engine.hasPageLanguage(
                            redirect.getId(), pageLanguage, siteId) 
			     && redirect.getStatus() 
		    	     && (redirect.getState() & 0x28)
				 == 40	)
                    {
                        String path = "";
                        try {
                            path = engine.getEntityUrl(
                                redirect.getId(), siteId, pageLanguage);
                        } catch (Exception e) {
                            Log2.logError(getClass(), e);
                        }
                        redirectPage = path;
                    }
                } catch (Exception e) { 
                    redirectPage = "";
                }
                subUrl = redirectPage;
                // The nested menu reruns execute on this object with the children as source, an
                // empty parameter map, script output off and the nested array's name. Every
                // swapped field is saved first and restored afterwards, because the outer loop
                // keeps reading source and would otherwise walk the children. The nested call
                // catches its own exceptions, so the restore steps are reached even when it fails.
                Data[] tree = engine.getChildren(data.getId(), siteId);
                HashMap subMap = new HashMap();
                Vector masterSource = 
                    net.fenlenex.cms.logic.util.CollectionUtils.toVector(tree);
                Vector saveSource = source;
                source = masterSource;
                Map saveMap = parameters;
                parameters = subMap;
                String savename = getName();
                boolean saveScript = script;
                script = false;
                setName(word("mid" + data.getId()));
                // Nested arrays collect in arrays and are written after this array's closing
                // bracket, in the order their sections are reached.
                arrays.append(execute(subMap, pageId, pageLanguage));
                masterSource = null;
                script = saveScript;
                setName(savename);
                source = saveSource;
                parameters = (HashMap)saveMap;
                saveMap = null;  
            }
            // Each row holds five quoted strings: url, subUrl, name, description and image URL.
            // Name and description are script-escaped; the URLs are written unchanged.
            resultString += "'" + url + "', '" + subUrl + "', '" 
                + TextUtils.toScriptText(name) + "', '" 
                + TextUtils.toScriptText(description) 
                +"', '" + imgUrl + "',\n";
         }
         // Removes the ",\n" after the last row, so ...'img',\n becomes ...'img'; an empty array
         // still ends with [ and is left as it is.
         if ( !resultString.endsWith("[") )
            resultString = resultString
                .substring(0, resultString.length() - 2);
         resultString = resultString + "]\n" + arrays.toString() + 
            ( script ? "</script>" : "");
         // Only the top level appends the jscode template after the script.
         if ( script ) resultString += "\n" + getFinalJS();
         arrays = null;
         return resultString;
         }
         catch ( Exception e ) { 
            Log2.logError(getClass(), e);
            // On failure an HTML comment with the exception text is returned in place of the
            // script.
            return "<!--debug:error:"+ e.toString() +"-->";
         }  
         finally {}
        }
    }

    protected ResourceBundle getResourceBundle(String lang) {
        // Uses a locale with a language only, such as de; the usual ResourceBundle fallback
        // applies, and a missing bundle throws MissingResourceException.
        return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(lang, ""));
    }

    /**
     * Joins every match of the word pattern into one identifier and prefixes E_ unless it already
     * starts with e_ in any case. Example: matches giving mid12 return E_mid12, while e_top is
     * returned unchanged.
     */
    public String word(String name) {
        String nonEmpty = "";
        Matcher m = HtmlPatterns.WORD_CASE_INSENSITIVE.matcher(name);
        while ( m.find() )
            nonEmpty += m.group(0);
        return ( nonEmpty.toLowerCase().startsWith("e_") ? "" : "E_")
            + nonEmpty;
    }
    
    /**
     * @return the source.
     */
    public java.util.Vector getSource()
    {
        return source;
    }
    
    /**
     * index addresses source, and that element must be a Data; the path is resolved for the
     * requester's site.
     */
    public String getSourcePath(int index, User requester) throws DatabaseException {
        return Engine.getInstance().getPath(
                    ((Data)source.get(index)).getId(), requester.getSiteId());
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
     * Replaces every menuname tag in jscode, in any case and with spaces allowed inside the
     * brackets such as < MenuName >, by the same array name that execute writes.
     */
    private String getFinalJS() {
        String res = this.jscode;
        String find = "<\\s*menuname\\s*>";
        Pattern p = new Pattern(find, "i");
        String replace = word(getName());
        return p.replacer(replace).replace(res);
    }
    
    public void init() {
        // Nothing to do.
    }

    public void destroy() {
        // Nothing to do.
    }
    
    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() {
        // Copies each field declared by the runtime class into a new instance by reflection;
        // static final fields cannot be set and are skipped by the empty catch. References such as
        // the parameters map stay shared between the copies, but source gets its own vector
        // holding the same entries.
        MenuMain obj = new MenuMain();
        Field[] arr = getClass().getDeclaredFields();
        for ( int i=0; i<arr.length; i++ ) {
            try { arr[i].set(obj, arr[i].get(this)); }
            catch ( Exception e ) {}
        }
        obj.source = (Vector)source.clone();
        // The name is not among this class's declared fields, so it is copied separately.
        obj.setName(getName());
        return obj;
    }

    /**
     * This method is not used for this class
     */
    public void notify(
            int message, long sender, long target, String message_data) { }

    /**
     * This method is not used for this class
     */
    public int[] getListenerMessage() {
        // Subscribes to no messages.
        return new int[0];
    }
}
