/*
 * Renders either a link that opens a print page in a new window or, on that print template page,
 * the content of selected editable regions of another page. Settings come in through
 * setConfiguration, where each value is a String array and only its first element is read. The
 * link targets redirect.do with the template page id and parameters that switch execute into its
 * extraction branch. setRegionName keeps regionsList in step with regionName, and
 * getPrintVersionPage uses that list to pick which regions to copy.
 */
package net.fenlenex.cms.modules.printversion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;

import net.fenlenex.cms.kernel.ErrorDetail;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

public class PrintVersion extends AbstractModule implements DisabledInStandard {
    
    
    /**
     * Base name that getResourceBundle passes to ResourceBundle.getBundle.
     */
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.printversion.module";
    
    /**
     * Empty, so getListenerMessage reports no message codes; notify has no body to match.
     */
    private int[] messages = {};
    /**
     * Placeholder inside the style markup that execute and getPreview swap for a JavaScript
     * statement.
     */
    private final String ACTION_TAG = "<action/>";
    private String description = "print version";
    private String printVersionStyle = "<a href=\"javascript:<action/>\">Print version</a>";
    private String image="";
    private String imageName="";
    
    private String regionName = "MainText";
    /**
     * Region names parsed from regionName; getPrintVersionPage compares region keys against it
     * after stripping REGION_PREFIX.
     */
    private ArrayList regionsList= new ArrayList();
    /**
     * Kept as text but parsed with Long.parseLong in execute whenever the enable parameter is
     * present, so it must then hold a numeric page id.
     */
    private String templateID="0";
    private String templateName="";

    /**
     * Leading part of each editable region key; its length is cut off before the key is looked up
     * in regionsList.
     */
    private final String REGION_PREFIX = "E_E_";
    
    /**
    * Creates a new instance of the print version module.
    **/
    public PrintVersion() {
        setName("newPrintVersion");
        // Runs the setter so regionsList starts as ["MainText"] instead of empty.
        setRegionName(regionName);
    }
    
    /**
    * Sets the configuration parameters of the module.
    * @param conf A map with configuration parameters for this module.
    **/
    
    public void setConfiguration(Map conf)  {
        // Copy of all entries, including keys not handled below, which setParamsMap stores at the
        // end.
        Map map = new HashMap();
        if(conf!=null) map.putAll(conf);
        
        if(conf.containsKey("image")){
            setImage(((String[])conf.get("image"))[0]);
        }
        
        if(conf.containsKey("imagename")){
            setImageName(((String[])conf.get("imagename"))[0]);
        }
        if(conf.containsKey("templateid")){
            setTemplateID(((String[])conf.get("templateid"))[0]);
        }
        if(conf.containsKey("templatename")){
            setTemplateName(((String[])conf.get("templatename"))[0]);
        }
        
        if (conf.containsKey("name")) {
            // The configured name is passed through NameSanitizer before it becomes the module
            // name.
            String name = NameSanitizer.sanitize(((String[])conf.get("name"))[0]);
            setName(name);
        }
        
        if (conf.containsKey("description")) {
            setDescription(((String[])conf.get("description"))[0]);
        }
        if (conf.containsKey("regionname")) {
            setRegionName(((String[])conf.get("regionname"))[0]);
        }
        
        if (conf.containsKey("printVersionStyle")) {
            setPrintVersionStyle(((String[])conf.get("printVersionStyle"))[0]);
        }
        // Stores the copy made at the start, not the map passed in.
        setParamsMap(map);
    }
    
    /**
    * Returns the list of message codes this module listens to.
    * @return An int array containing the list of message codes.
    **/
    public int[] getListenerMessage() {
        return messages;
    }
    

    
    
    public void notify(int message, long sender, long target, String message_data) {
    }
    
    /**
    * Renders the print version link, or, when called on the print template page
    * with the module enabled, the content of the selected regions of the printed page.
    *
    * @param paramsMap request parameters.
    * @param pageId the page being rendered.
    * @param language language of the page.
    * @return the rendered HTML.
    */
    
    public String execute(Map paramsMap, long pageId, String language) {
        boolean enabled = false;
        String returnString = "";
        // Any non-null value under "enable" turns it on; the value itself is not checked.
        if (paramsMap.get("enable") != null) {
            enabled = true;
        }
        // Extraction runs only when enabled and rendered on the template page: with templateID
        // "42", pageId 42 and enable set, region content is returned; every other case yields the
        // link.
        if(enabled && pageId == Long.parseLong(this.templateID) ){
            if (paramsMap.get("pid_print") != null) {
                long pid;
                try {
                    // Only the first value is used; a non-numeric value is logged and the method
                    // returns "error". Without pid_print the result stays "".
                    pid = Long.parseLong((((String[])paramsMap.get("pid_print"))[0]));
                } catch (NumberFormatException e) {
                    Log2.logError(this.getClass(), e);
                    return "error";
                }
                returnString += getPrintVersionPage(pid, getSiteId(), language);
                
            }
        } else {
            Engine engine = Engine.getInstance();
            String elementIDs="";
            // With templateID "42", language "en", site 3 and pageId 7, this begins
            // "redirect.do?pid=42&language=en&sid=3", then adds enable=yes and pid_print=7 under
            // the names encodeParameter returns, and finally mAll_module_pageId=7.
            String path="redirect.do?pid="+templateID+"&language="+language+"&sid="+getSiteId();//Redirect directly to the right printversion page
            path += "&";
            path+=encodeParameter("enable");
            path+= "=yes&";
            path+= encodeParameter("pid_print")+"="+pageId;
            path +="&mAll_module_pageId="+pageId;
            
            String aStyle =getPrintVersionStyle(false);
            String action=ACTION_TAG;
            // The placeholder becomes a call to the openPrintVersion function defined in the
            // script appended next.
            aStyle=TextUtils.replaceAll(aStyle,action,   "openPrintVersion();");
            StringBuffer sb = new StringBuffer(aStyle);
            sb.append("<script language=\"JavaScript\">");
            // Opens the URL in a new "_blank" window with an empty feature string.
            sb.append("function openPrintVersion(){  window.open(\"");
            sb.append(path);
            sb.append("\" ,\"_blank");
            sb.append("\",\"");
            sb.append("\"); }");
            sb.append("</script>");
            returnString=sb.toString();
        }
        return returnString;
    }
    
    /**
     * Renders page pid in full, then for each editable region whose key is configured, copies the
     * text between the end of the region's code marker and the next occurrence of its source
     * string after that marker. Copied pieces are joined in the order of getEditableRegions and
     * returned without the rest of the page; any exception gives "error".
     */
    public String getPrintVersionPage(long pid, long templateSiteId, String language) {
        
        String returnString = "";
        Engine engine=Engine.getInstance();
        String actionString="";
        try {
            TemplateTransformer templateTransformer =  engine.getConvertedData(pid,language,templateSiteId, false);
            ErrorDetail regionContent = null;
            Vector regionsVector = templateTransformer.getEditableRegions();
            // The full page is rendered first because region bounds are found by searching this
            // text.
            returnString = templateTransformer.render(templateSiteId, false);
            if(!regionsVector.isEmpty()){
                for(int i=0;i<regionsVector.size();i++){
                    ErrorDetail thisRegion=(ErrorDetail) regionsVector.get(i);
                    // The key is the text between the first two double quotes of the region code,
                    // so a code like x="E_E_Side" gives key[1] "E_E_Side" and, after the prefix is
                    // cut, "Side".
                    String[] key = thisRegion.getCode().split("\"");
                    
                    // skip regions that are not configured for printing
                    if(!regionsList.contains(key[1].substring(REGION_PREFIX.length(),key[1].length()))) {
                        thisRegion = null;
                    }
                    if(thisRegion != null) {
                        int index=returnString.indexOf(thisRegion.getCode());
                        int startindex=index+thisRegion.getCode().length();
                        String sourceString=thisRegion.getSource();
                        // Searching from index makes the end marker the first match after the
                        // region's start, not one earlier in the page.
                        int endIndex=returnString.indexOf(sourceString,index);
                        String thisRegionContent=returnString.substring(startindex,endIndex);
                        actionString += thisRegionContent;
                    }
                }
            } else {
                // With no editable regions nothing is copied and the result is "".
                returnString = "";
            }
            
            actionString += "";
            // Replaces the rendered page, so only the selected region content is returned.
            returnString=actionString;
            
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            returnString = "error";
        }
        return returnString;
    }
    
    /**
     * Same markup as the live link, but the placeholder becomes "void(0);" so clicking does
     * nothing.
     */
    public String getPreview() {
        
        String aStyle =getPrintVersionStyle(false);
        String action=ACTION_TAG;
        aStyle=TextUtils.replaceAll(aStyle,action,   "void(0);");
        return aStyle;
    }
    
    
    /**
    * Gets the resource bundle depending on the page's language.
    * @param language Language of the page.
    * @return The resource bundle depending on the page's language.
    **/
    protected ResourceBundle getResourceBundle(String language) {
        // Locale is built from the language alone with an empty country, so bundle lookup falls
        // back by language.
        Locale locale = new Locale(language,"");
        ResourceBundle resourceBundle =
            ResourceBundle.getBundle(RESOUCE_BASE, locale);
        return resourceBundle;
    }
    
    
    
    
    /*
     *
     * Setter and getter functions
     *
     */
    
    
    public void setImage(String image){
        this.image = image;
    }
    
    
    public String getImage(){
        return image;
    }
    
    
    public void setImageName(String imageName){
        this.imageName=imageName;
    }
    
    public String getImageName(){
        return imageName;
    }
    
    
    public void setRegionName(String regionName){
        this.regionName=regionName;
        
        // A comma-separated list is split with whitespace around commas ignored, so "MainText ,
        // Side" gives "MainText" and "Side". Each call replaces the earlier list.
        // The constructor applies the default region name.
        this.regionsList.clear();
        String[] names = regionName.split("\\s*,\\s*");
        for(int i=0; i<names.length; i++) {
            this.regionsList.add(names[i]);
        }
    }
    
    public String getTemplateID(){
        return templateID;
    }
    
    public void setTemplateID(String tid){
        this.templateID = tid;
    }
    
    
    public String getTemplateName(){
        return templateName;
    }
    
    public void setTemplateName(String tname){
        this.templateName=tname;
    }
    
    
    public String getRegionName(){
        return regionName;
    }
    
    public void setDescription(String description) {
        this.description = description;
    }
    
    public String getDescription() {
        return this.description;
    }
    
    
    /*
    * Initialization functions
    **/
    
    public void init() { }
    
    public void destroy()  { }
    
    /**
     * true returns the NameSanitizer form of the style; execute and getPreview request the raw
     * form.
     */
    public String getPrintVersionStyle(boolean toHTML) {
        if(toHTML) {
            return NameSanitizer.sanitize(printVersionStyle);
        } else {
            return printVersionStyle;
        }
    }
    
    public void setPrintVersionStyle(String printVersionStyle) {
        this.printVersionStyle = printVersionStyle;
    }
    
}
