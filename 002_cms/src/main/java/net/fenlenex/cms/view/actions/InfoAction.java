/*
 * Builds the system information page by placing uptime, license rows, installation details and the
 * installed modules on the request, then forwarding to the info JSP. perform reads the session
 * user for locale and permission and derives uptime from a servlet-context start time. It turns
 * the engine's flat license summary into beans only for users whose permission state is 1. Module
 * names are replaced with type descriptions by getModuleTypeDescription, which builds a
 * per-session lookup table on first use and only reads it afterwards. The session must already
 * hold "user" and "menu" attributes.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.InfoLicenseBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class InfoAction extends Action
{
    
  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {  
     HttpSession session = request.getSession();
     User user = (User)session.getAttribute("user");
     // Locale and permission both come from the logged-in user, so a missing "user" session
     // attribute makes this throw NullPointerException.
     Locale locale = user.getLocale();
    
     // worktime
     long startTime = ((Long)(servlet.getServletContext()).getAttribute("starttime")).longValue();
     // Uptime in milliseconds since the "starttime" context attribute, which must hold a Long;
     // integer division then gives whole minutes, e.g. 150000 ms becomes 2.
     long worktime = System.currentTimeMillis() - startTime;
     request.setAttribute("worktime", new Long(worktime/60/1000));
                    
     
     // Only permission state 1 sees the license table; every other user gets an empty array, so
     // the page never receives null.
     if(user.getPermission().getState()==1){
     
       String[] info = null;
       int createdColumns = 3; // domain, license type, count
    
       // The summary is flat: repeated triples of domain, license type code and count, followed by
       // one last element holding the trial flag as text parsed by Boolean.valueOf.
       info = Engine.getInstance().getLicenseSummary();     
       boolean trialLicense = Boolean.valueOf(info[info.length-1]).booleanValue();
       // One bean per triple; integer division drops the trailing flag, e.g. 7 elements give 2
       // beans.
       InfoLicenseBean[] licenses = new InfoLicenseBean[info.length/createdColumns];
       
       BundleCache cache = new BundleCache();
       String competition = cache.getString(locale, "infopage.competitionLicense");    
       String individual = cache.getString(locale, "infopage.individualLicense");
       String trial = cache.getString(locale, "infopage.trialLicense");
       
       int creationCursor = 0;
       // The bound stops before the trailing flag, and each pass advances i three times, once per
       // field; with 7 elements it reads indices 0-2 and then 3-5.
       for(int i=0, l=info.length-1; i<l; ){
         InfoLicenseBean license = new InfoLicenseBean();
         
         String host = info[i];
         // An empty domain is shown with the localized unknown-domain label instead.
         if(!host.equals("")) license.setDomain(host);
         else license.setDomain(cache.getString(locale, "infopage.unknownDomain"));
         ++i;
         
         int type = Integer.parseInt(info[i]);
         // Code 1 is labelled individual, code 2 competition, and anything else unknown; under a
         // trial license the trial label is appended after a space.
         switch(type){
           case 1:
               if(!trialLicense) license.setType(individual);
               else license.setType(new StringBuffer().append(individual).append(" ").append(trial).toString());
               break;
           case 2:
               if(!trialLicense) license.setType(competition);
               else license.setType(new StringBuffer().append(competition).append(" ").append(trial).toString());
               break;
           default: license.setType(cache.getString(locale, "infopage.unknownLicense"));
         }
         ++i;
         
         license.setCount(info[i]);  
         ++i;
         
         licenses[creationCursor++] = license;
       }
       
       request.setAttribute("licenses", licenses);
     }
     else {
       request.setAttribute("licenses", new InfoLicenseBean[0]);  
     }
     
     AppSettings settings = new AppSettings();
     
     // company
     Object company = settings.getString(AppSettings.licenseCompany);
     request.setAttribute("company", company);
     
     // buildnumber
     Object buildNumber = settings.getString(AppSettings.systemBuildNumber);
     request.setAttribute("buildNumber", buildNumber);
     
     // system version
     Object systemVersion = Engine.getInstance().getEdition();
     request.setAttribute("systemVersion", systemVersion);   
     
     // installdate
     Object dd = settings.getString(AppSettings.systemInstallationDate);
     long d = Long.parseLong((String)dd);
     // The installation date is stored as epoch milliseconds in a string; style 2 is
     // DateFormat.MEDIUM, rendered in the user's locale.
     String installdate = DateFormat.getDateInstance(2, locale).format(new Date(d));
     (request).setAttribute("installdate", installdate);
     
     // modules
     ModulesDescriptionBean[] modules = (ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath("")));
     // Each module bean's name is overwritten with its type description, which is an empty string
     // when none was found.
     for(int i=0; i<modules.length; i++){
         modules[i].setName(getModuleTypeDescription(modules[i].getName(), servlet, session, user));
     }
     request.setAttribute("modules", modules);
     
     // menu
     MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
     // Highlights the first submenu entry; a MainMenuBean must already be in the session.
     menu.setActiveSubmenu(1);
     
     // locale
     request.setAttribute("locale", locale);
    
     return new Forward("/jsp/info.jsp");
  }
   
   
    
  /**
   * Returns the value stored under the module name plus "type", or an empty string. The first call
   * in a session instantiates every available module class, asks each for its description and type
   * in the user's language, and caches both in the "tableOfModules" session attribute. Later calls
   * only read that map, so modules added afterwards stay undescribed until a new session.
   */
  private String getModuleTypeDescription(String moduleName, HttpServlet servlet, HttpSession session, User user){
       String str="";
       String nameMy="";
       TreeMap module_table = new TreeMap();

       if(session.getAttribute("tableOfModules")==null){
         String[] module_name={};
         String[] module_preview={};
         ModulesDescriptionBean[] availModules = ModuleSupport.getAvaibleModules
           (servlet.getServletContext().getRealPath(""));
          
         if(availModules!=null){
           module_name = new String[availModules.length];
           module_preview = new String[availModules.length];

           for(int i=0; i<availModules.length; i++){
            if(availModules[i]!=null){
              nameMy         = availModules[i].getName();
              String className = availModules[i].getClassName();

              AbstractModule myModule = null;
              try{
                // Modules are created reflectively from their class name; any failure is logged
                // and that module is left out of the table.
                myModule    = (AbstractModule)(Class.forName(className)).newInstance(); 
              }
              catch(Exception e){
                Log2.logError(this.getClass(), e);
                continue;
              }

              String description = myModule.getDescription(user.getLanguage());
              String type        = myModule.getTypeDescription(user.getLanguage());

              module_table.put(nameMy, description);
              // Type descriptions share the map with descriptions and are told apart only by the
              // "type" suffix on the key.
              module_table.put(new StringBuffer().append(nameMy).append("type").toString(), type);
             
              module_name[i]=type;
              module_preview[i]=nameMy;
            }
           }  
         }
         // Stored even when empty, so the scan runs at most once per session.
         session.setAttribute("tableOfModules", module_table);
         if(module_table.get(new StringBuffer().append(moduleName).append("type").toString())!=null){
            str = (String) module_table.get(new StringBuffer().append(moduleName).append("type").toString());
         }
       }
       else {
         TreeMap modules = (TreeMap)session.getAttribute("tableOfModules");       
         if(modules.get(new StringBuffer().append(moduleName).append("type").toString())!=null)
         {  
           str = (String) modules.get(new StringBuffer().append(moduleName).append("type").toString());
         }
       }

       return str;
  }
      
      
} // end class
