/*
 * Drives a multi-step editor for a Languages module whose rows are string triples of title,
 * language code and image path. The module being edited lives in the "module" session attribute
 * across requests. "current" holds the selected row index and "oldcurrent" the row last shown in
 * the edit frame, both as strings. perform dispatches on the "mode" parameter; most modes first
 * copy the submitted form fields into a row through updateLanguageFields, so edits survive moving
 * between frames, and then change rows or configuration and forward. buildLanguageOptions supplies
 * the language choices shown for each row.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.languages.Languages;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class LanguagesmoduleAction extends Action
{

  public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
  throws IOException, ServletException
  {
 
     HttpSession session = request.getSession();
     Engine service = Engine.getInstance();
     User user = (User)session.getAttribute("user");
     long site_id = user.getSiteId();
     String language = "";
     Site site = null;
     
     try {
        // If the site lookup fails, the error is logged, site stays null and language stays empty.
        site = Engine.getInstance().getSite(site_id);
        language = site.getLanguage();
     }
     catch(Exception e){
        Log2.logError(this.getClass(), e);
     }     
     
     // A fresh module is only a fallback; most modes replace it with the one kept in the session.
     Languages module = new Languages();
     
     // The full parameter map is later handed to setConfiguration in the preview, save and image
     // modes.
     Map t = (request).getParameterMap();
     
     String mode = (request).getParameter("mode");
     
     if(mode!=null){
       if(mode.equals("iframe1")){
         // Selection defaults to the first row. Removing oldcurrent stops the next iframe2 request
         // from writing form fields into a row that frame did not display.
         if(session.getAttribute("current")==null) session.setAttribute("current", "0");
         
         session.removeAttribute("oldcurrent");
         if(session.getAttribute("module")!=null) module =  (Languages) session.getAttribute("module");
         
         String[][] languages = module.getLanguages();
         // Row count for the list frame.
         session.setAttribute("count", new Integer(languages.length));
         return new Forward("/jsp/iframe1_language.jsp");
       } // end if
       else  if(mode.equals("iframe2")){
            String current="0";
            if(session.getAttribute("module")!=null) module =  (Languages) session.getAttribute("module");
            String[][] languages = module.getLanguages();
            // A clicked row arrives as the "current" parameter; otherwise the stored selection is
            // kept, and row 0 is the default.
            if(request.getParameter("current")!=null){
              current = request.getParameter("current");
              session.setAttribute("current", current);
            }
            else if(session.getAttribute("current")!=null && !session.getAttribute("current").equals("0")){
              current = (String)session.getAttribute("current"); 
            }
            
                        
            // Must run before oldcurrent is updated, because in iframe2 mode the submitted fields
            // belong to the row shown before. E.g. showing row 0 and clicking row 2 saves the form
            // into row 0 and then displays row 2.
            updateLanguageFields(request, session, module);
            
            if(languages.length!=0){  
              Locale locale = new Locale(user.getLanguage(),"");
              request.setAttribute("locale", locale);
              request.setAttribute("languages", buildLanguageOptions(locale, site));
              // attr and icon pass the selected row and its image to the edit frame, and
              // oldcurrent records which row that frame now shows.
              session.setAttribute("attr", languages[Integer.parseInt(current)]);
              session.setAttribute("oldcurrent", current);     
              session.setAttribute("icon", languages[Integer.parseInt(current)][2]);
              session.setAttribute("module", module);
            } 
            else {
              Locale locale = new Locale(user.getLanguage(),"");
              request.setAttribute("locale", locale);
              request.setAttribute("languages", buildLanguageOptions(locale, site)); 
              // With no rows, oldcurrent "-1" makes the next update skip writing.
              session.setAttribute("attr", new String[]{} );
              session.setAttribute("oldcurrent", "-1");
              session.setAttribute("icon", "");
            }
            
            return new Forward("/jsp/iframe2_language.jsp");
       } // end if
       else if(mode.equals("iframe3")) {
          String preview="";
          try{
            // A mid of 0 previews the unsaved module in the session. Otherwise the session copy is
            // used if present, else the stored module is loaded by id for the user's site. A
            // missing or non-numeric mid throws, is logged, and an empty preview is shown.
            if(Long.parseLong(request.getParameter("mid"))==0){ 
              if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
              preview = module.previewLanguage();
              request.setAttribute("html",preview);
              
            }
            else{
              Languages  module1 = null;
              if(session.getAttribute("module")!=null) module1 = (Languages) session.getAttribute("module");
              else {
                module1 = (Languages)(service.getModule(Long.parseLong(request.getParameter("mid")), user.getSiteId()));
              }
              preview = module1.previewLanguage();
              request.setAttribute("html", preview);
            } 
          }// end try block
          catch(Exception e){
            Log2.logError(this.getClass(), e);
          }
          request.setAttribute("html", preview);
          return new Forward("/jsp/previewlanguage.jsp");

       } // end if
       else  if(mode.equals("preview")){
            if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");            
            updateLanguageFields(request, session, module);
            String html="";
            // Applies all request parameters before rendering, so the preview reflects unsaved
            // form values.
            module.setConfiguration(t);
            html = module.previewLanguage();
            session.setAttribute("module", module);
            request.setAttribute("html", html);
            return new Forward("/jsp/previewlanguage.jsp");
          } // end if
          else  if(mode.equals("add")){
              
              if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
              
              // Saves the current row's edits before the list grows.
              updateLanguageFields(request, session, module);
              
              String[][] languages = module.getLanguages();
              ArrayList al = new ArrayList(languages.length);
              for(int i=0; i<languages.length; i++){
                  al.add(languages[i]);
              }
              // New rows are appended blank and the selection returns to row 0; the list frame is
              // then reloaded through this action's iframe1 mode.
              al.add(new String[]{"","",""});
              languages=(String[][])al.toArray(new String[0][0]);
              module.setLanguages(languages);
              
              session.setAttribute("module", module);
              session.setAttribute("current", "0");
              return new Forward("/jsp/languagesmodule.do?mode=iframe1");
          } // end if
          else  if(mode.equals("save")){ 
             
              if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
              updateLanguageFields(request, session, module);
              
              // The configured module stays in the session for the save step, while selection and
              // navigation attributes are cleared.
              module.setConfiguration(t);              
              session.setAttribute("module", module);
              session.removeAttribute("current");
              session.removeAttribute("oldcurrent");
              session.removeAttribute("attr");
              session.removeAttribute("icon");
              session.removeAttribute("treenodeaction");
              session.removeAttribute("treeleafaction");
              session.removeAttribute("returnaction");
              session.removeAttribute("cancelaction");
              session.removeAttribute("iframereturn");
              session.removeAttribute("datatype");
             
              return new Forward("/jsp/savemoduleconfiguration.do");
          } // end if
          else  if(mode.equals("cancel")){
            
              // Unlike save, cancel also drops the module, which discards all unsaved edits.
              session.removeAttribute("module");
              session.removeAttribute("current");
              session.removeAttribute("oldcurrent");
              session.removeAttribute("attr");
              session.removeAttribute("icon");
              session.removeAttribute("treenodeaction");
              session.removeAttribute("treeleafaction");
              session.removeAttribute("returnaction");
              session.removeAttribute("cancelaction");
              session.removeAttribute("iframereturn");
              session.removeAttribute("datatype"); 
            
              return new Forward("/jsp/modules.do");
          } // end if  
          else  if(mode.equals("del")){
              // Defaults to -1, so a request without "current" removes nothing because no row
              // index matches.
              String current="-1";   
              
              if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
              String[][] languages = module.getLanguages();
              if(request.getParameter("current")!=null){
                current = request.getParameter("current");
              }
              
              ArrayList al = new ArrayList(languages.length);
              for(int i=0; i<languages.length; i++){
                  // Rebuilds the list without the row at the given index, e.g. deleting 1 from
                  // three rows keeps rows 0 and 2.
                  if( i != Integer.parseInt(current)) al.add(languages[i]);
              }
              languages=(String[][])al.toArray(new String[0][0]);             
              
              module.setLanguages(languages);
              
              session.setAttribute("current", "0");              
              session.setAttribute("module", module);
             
              return new Forward("/jsp/languagesmodule.do?mode=iframe1");
          } // end if
          else if(mode.equals("image")){
             // Keeps the current edits and configuration before leaving for the image selection
             // page.
             if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
             updateLanguageFields(request, session, module);
             module.setConfiguration(t);
             session.setAttribute("module", module);
           
             return new Forward("/jsp/resources_img.jsp");
          } // end if    
          else if(mode.equals("tree")){
          
             // Sets up resource tree navigation so that returning leads back to this action;
             // datatype 2 is given to the resource list both as a session attribute and in the
             // iframe URL.
             session.setAttribute("treenodeaction", "tree.do");
             session.setAttribute("treeleafaction", "resourceslist.do");   
             session.setAttribute("returnaction", "/jsp/languagesmodule.do");
             session.setAttribute("cancelaction", "/jsp/sections.do");
             session.setAttribute("iframereturn", "/jsp/resourceslist.do?datatype=2");
             session.setAttribute("datatype", new Integer(2));     
            
             return new Forward("/jsp/tree.do");
          } // end if
          else  if(mode.equals("ok")){
              String current="0";
              if(session.getAttribute("module")!=null) module = (Languages)session.getAttribute("module");
              String[][] languages = module.getLanguages();
              if(session.getAttribute("current")!=null) current = (String) session.getAttribute("current");
              String value = ""; 
              // A missing rid, or the literal "undefined", clears the row's image instead of
              // setting one.
              if(request.getParameter("rid")!=null && !request.getParameter("rid").equals("undefined")) value = request.getParameter("rid");
             
              if(value.equals("")){
                languages[Integer.parseInt(current)][2] = "";
              }
              else
              {
                // The image path joins the context, resource id and module site id, e.g. rid 42
                // with site 7 gives CONTEXT + "/resource/id42_sid7".
                String image = FrontOffice.CONTEXT +
                 "/resource/id"+value+"_sid"+module.getSiteId();
                languages[Integer.parseInt(current)][2] = image;
              }
            
              module.setLanguages(languages);
              Locale locale = new Locale(user.getLanguage(),"");
              request.setAttribute("locale", locale);
              request.setAttribute("languages", buildLanguageOptions(locale, site));
              session.setAttribute("attr", languages[Integer.parseInt(current)]);
              session.setAttribute("icon", languages[Integer.parseInt(current)][2]);
              session.setAttribute("module", module);
           
              return new Forward("/jsp/languagesconfig.jsp");
          } // end if   
        } // end if
  

     // Reached with no mode parameter or an unrecognized one, showing the configuration page.
     return new Forward("/jsp/languagesconfig.jsp");

  } // end perform method
  
  
  
  /**
   * Writes the submitted title, language and image into one row of the module, and absent
   * parameters are written as empty strings. In iframe2 mode the target is oldcurrent, the row
   * that frame showed; in other modes it is the current selection from the request or session.
   * Nothing is written when either index is "-1" or the list is empty, and the request must carry
   * a mode parameter.
   */
  private void  updateLanguageFields(HttpServletRequest request, HttpSession session, Languages module)
  {
              
      String languag="";
      String title = "";
      String image = "";
      String current="-1";
      String ocurrent="-1";
      
      String[][] languages = module.getLanguages();
      
      if(session.getAttribute("oldcurrent")!=null) ocurrent = (String)session.getAttribute("oldcurrent");
      
      if(request.getParameter("current")!=null){
        current = request.getParameter("current");
      }
      else if(session.getAttribute("current")!=null){
        current = (String)session.getAttribute("current");  
      }  
      
      if(request.getParameter("languagesel")!=null) languag =  request.getParameter("languagesel");
      if(request.getParameter("title")!=null)  title = request.getParameter("title");
      if(request.getParameter("image")!=null ) image = request.getParameter("image");
            
      if(!current.equals("-1") && languages.length!=0 && !ocurrent.equals("-1")){
       if(request.getParameter("mode").equals("iframe2")){ 
         languages[Integer.parseInt(ocurrent)][0] = title; 
         languages[Integer.parseInt(ocurrent)][1] = languag;
         languages[Integer.parseInt(ocurrent)][2] = image;
       }
       else {
         languages[Integer.parseInt(current)][0] = title; 
         languages[Integer.parseInt(current)][1] = languag;
         languages[Integer.parseInt(current)][2] = image;
       }
      }
      
      module.setLanguages(languages);    
  }
  
  
  
  /**
   * Returns rows of language code and display name covering the site's language realizations plus
   * its main language, sorted by display name in the given locale. After the names are sorted,
   * each is matched back to the first code with the same display name. E.g. realizations de and fr
   * with main language en, for an English viewer, give en/English, fr/French, de/German. Codes
   * sharing a display name all map to the first such code.
   */
  protected String[][] buildLanguageOptions(Locale locale, Site site)
  {
      String[] languageRealizations = site.getLanguageRealizations();
      String[] languages = new String[languageRealizations.length + 1];
      System.arraycopy(languageRealizations, 0, languages, 0,
          languageRealizations.length);
      languages[languageRealizations.length] = site.getLanguage();

      String[] locales = new String[languages.length];
      String[][] options = new String[languages.length][2];
      for (int i = 0; i < languages.length; i++)
        locales[i] = new Locale(languages[i], "").getDisplayLanguage(locale);

      Arrays.sort(locales);
      for (int i = 0; i < languages.length; i++)
        for (int j = 0; j < languages.length; j++)
        {
          if (new Locale(languages[j], "").getDisplayLanguage(locale).equals(locales[i]))
          {
            options[i][0] = languages[j];
            options[i][1] = locales[i];
            break;
          }
        }

      return options;
  }

}
