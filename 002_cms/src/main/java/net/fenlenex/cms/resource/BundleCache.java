package net.fenlenex.cms.resource;

import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.WeakHashMap;

import javax.servlet.http.HttpServletRequest;

import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;

/**
 * Provides cached access to the resource bundles of the application.
 */
public class BundleCache {
    
    private static WeakHashMap bundleCache = new WeakHashMap();
    public static final String RESOUCE_BASE = "net.fenlenex.cms.resource.Application";
    public static final String HELP_BASE = "net.fenlenex.cms.resource.Help";
    private String baseName = RESOUCE_BASE;
    
    public BundleCache(){
    }
    
    /**
     * Sets the base name for bundle instances.
     * @param base - the base name for instances of bundles
     */
    public BundleCache(String base){
        if (base!=null){
            baseName=base;
        }
    }
    
    public String getString(Locale locale, String key){
        return getBundle(locale).getString(key);
    }

    /**
     * Returns String instance with locale-specific message.
     * IMPORTANT: this method returns string for default Locale.
     * @param key - key for lookup in the resource bundle
     */
    public String getString(String key) {
        return getBundle(Locale.getDefault()).getString(key);
    }
    
    /**
     * Returns String instance with locale-specific message
     * @param key - key for lookup in the resource bundle
     * @param user - User object (usually in the session) passed as parameter to provide the
     * correct locale of translated strings.
     * If this param is null, the locale of the site matching the request host is used,
     * or else the locale of the system settings.
     * @param request - HTTP request invoked by client, whose host selects the site.
     */
    public String getString(String key, User user, HttpServletRequest request) {
        Locale locale = null;
        Site site = null;
        CMSSystem system = null;
        Engine engine = Engine.getInstance();

        try {
            if(user != null) {
                locale = user.getLocale();     
            }
            else{ 
                site = engine.findSiteByUrl(
                        new URL(request.getRequestURL().toString()).getHost());
                if(site != null){
                    locale = new Locale(site.getLanguage(),"");
                }else{
                    system = engine.getSystem();
                    locale = new Locale(system.getLanguage(),"");
                }
                
            }
        } catch (Exception e) {
            locale = new Locale(Engine.currentLanguage());
        }
        return getBundle(locale).getString(key);
    }

    private ResourceBundle getBundle(Locale locale) throws MissingResourceException{
        String cacheKey=new StringBuffer(baseName).append(locale.toString()).toString();
        synchronized(bundleCache){
            ResourceBundle bundle=(ResourceBundle)bundleCache.get(cacheKey);
            if(bundle==null){
                bundle=ResourceBundle.getBundle(baseName, locale);
                bundleCache.put(cacheKey,bundle);
            }
            return bundle;
        }
    }
    public synchronized static String [] getAvaibleLanguages(){
        
        String[] all_languages = Locale.getISOLanguages();
        Locale applocale = Locale.getDefault();
        
        ResourceBundle defaultbundle = ResourceBundle.getBundle(RESOUCE_BASE, applocale);
        ArrayList avail = new ArrayList();
        ResourceBundle bundle = null;
        for(int i = 0; i < all_languages.length; i++) {
            try{
                bundle = ResourceBundle.getBundle(RESOUCE_BASE, new Locale(all_languages[i],""));
            }catch(MissingResourceException mre){
                continue; //no bundle for this language
            }
            if (bundle != defaultbundle){// defaultbundle means no own bundle
                avail.add(all_languages[i]);
            }else if((defaultbundle!=null)&&(bundle==defaultbundle)&&(all_languages[i].equals(applocale.getLanguage())))
                avail.add(applocale.getLanguage());
        }
        return (String[]) avail.toArray(new String[0]);
    }
}
