/*
 * Adds another language version to an existing page whose id is kept in the session. The first
 * request lists the languages of non-draft template realizations that no realization of the page
 * uses yet. It stores a fresh XML part for the page in the session as exml and shows the attribute
 * form. A later request with ok and language takes that same session XML part and fills it with a
 * new copy of the content token of the template in that language. It then saves the part, makes a
 * backup and opens the editor. Cancel returns to the page-language overview.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Create a new page language 
 */

public class NewpagelanguageAction extends Action {
    
    
    /**
     * One Engine instance is taken when the action is constructed and is used by every request.
     */
    Engine pageLogic = Engine.getInstance();
    
    public Forward perform(HttpServlet servlet, HttpServletRequest  request,
                           HttpServletResponse response) throws IOException, ServletException {
        // Extract attributes we will need
        BundleCache cache = new BundleCache();
        HttpSession session = request.getSession();
        
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String language = request.getParameter("language");
        String cancel = request.getParameter("cancel");
        // The page id comes from the session, not from the request. A missing or non-numeric value
        // throws out of perform, because the outer try only catches DatabaseException.
        String pid_string = (String) session.getAttribute("pid");
        String  ok = request.getParameter("ok");
        // This is the XML part stored by the form request below. The ok branch depends on that
        // form request having run first in the same session.
        XMLPart xmlPart = (XMLPart) session.getAttribute("exml");
        
        try{
            Site site = pageLogic.getSite(user.getSiteId());
            
            long pid = Long.parseLong(pid_string);
            
            // The page is loaded in the site language. Its template id is then reused to look up
            // the template in whichever language is chosen.
            Page p = pageLogic.getPage(pid, site.getId(), site.getLanguage());
            
            long tid = p.getTemplateID();
            
           
            if (cancel != null){
                return (new Forward("/jsp/pagelanguage.do"));
            }
            
            if (ok != null && language != null){
                try{
                    // The template is fetched by the page's template id in the requested language.
                    // The page object only gets the new language in memory and is not saved here.
                    Template template = pageLogic.getTemplate(tid, user.getSiteId(), language);
                    p.setLanguage(language);
                    
                    xmlPart.setDataID(p.getId());
                    xmlPart.setLanguage(p.getLanguage());
                    
                    XMLPart tempXP = pageLogic.getXmlPart(template.getXMLID(), user.getSiteId());
                    
                    Token tempT = pageLogic.getToken(tempXP.getContentID(),user.getSiteId());
                    
                    // The content is copied into a new token, so the new language version does not
                    // share the template's token. The session XML part then points at it and is
                    // saved.
                    Token t = new Token(tempT.getValue());
                    t = pageLogic.saveToken(t, user.getSiteId());
                    xmlPart.setContentID(t.getId());
                    pageLogic.saveXmlPart(xmlPart, user.getSiteId());
                    pageLogic.createBackup(user.getSiteId(), p, t, null, user.getId());
                    return (new Forward("/jsp/viewedit.do?pid=" + p.getId() + "&language=" + language));
                    
                }catch(java.lang.NumberFormatException  e){
                    return (new ErrorForward(request, e.getMessage()));
                    
                } catch(DatabaseException dbEx){
                    String head = cache.getString(locale,"errorbox.databaseexception");
                    session.getAttribute("returnaction").toString();
                    return (new ErrorForward(request, head, "/jsp/pagelanguage.do"));
                }catch (Exception e) {
                    Log2.logError(getClass(), e);
                    return (new ErrorForward(request, e.getMessage()));
                }
            }
            
            Vector temp = new Vector();
            
            Template ptemplate = pageLogic.getTemplate(tid, site.getId(), site.getLanguage());
            
            // Both arrays hold every language version, of the template and of the page
            // respectively.
            Template[] templates = pageLogic.getTemplateRealizations(ptemplate, user.getSiteId());
            
            Page[] pages = pageLogic.getPageRealizations(p, site.getId());
            
            // A language is offered only if its template is not a draft and the page has no
            // version in it yet. For example, templates in en, de and fr with pages in en and de
            // leave only fr.
            for (int i = 0; i < templates.length; i++) {
                 if (!templates[i].isDraft()) {
                
                    boolean ok_ = true;
                    for (int j = 0; j < pages.length; j++) {
                        if (templates[i].getLanguage().equals(pages[j].getLanguage())){
                            ok_ = false;
                            break;
                        }
                    }
                    
                    if (ok_) {
                        temp.add(templates[i]);
                     }
                 }
               
            }
            
            templates = new Template[temp.size()];
            temp.toArray(templates);
            // languages[i] is the language of templates[i], and it feeds the form's language
            // choice.
            String[] languages = new String[templates.length];
            
            if (templates.length > 0){
                
                for (int i=0; i<templates.length;i++){
                    languages[i]= templates[i].getLanguage();
                }
                
                // A new XML part is built each time the form is shown, replacing any earlier exml,
                // with the current user as author and the page as its data.
                xmlPart  = new  XMLPart();
                xmlPart.setAuthorId(user.getId());
                
                xmlPart.setDataID(p.getId());
                
                session.setAttribute("exml",xmlPart);
                
                SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
                String dateformat = sdf.toPattern();
                dateformat = dateformat.toUpperCase();

                 // Unlike the new-page form, an unset publication time leaves the start date empty
                 // instead of filling in today.
                 String termfrom = "";
                 if (p.getPublicationTime() != 0){
                     termfrom = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale).format(new Date(p.getPublicationTime()));
                 }
                 String termtill = "";
                 if (p.getUnpublicationTime() != 0){
                     termtill = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale).format(new Date(p.getUnpublicationTime()));
                 }

                 request.setAttribute("languages",languages);
                 request.setAttribute("dateformat",dateformat);
                 request.setAttribute("termfrom", termfrom);
                 request.setAttribute("termtill", termtill);
                
                session.setAttribute("submenu","newpage");
                
                // An image id of 0 is passed to the form as -1.
                if (p.getImageId() == 0){
                    request.setAttribute("image", new Long(-1));
                } else {
                    request.setAttribute("image", new Long(p.getImageId()));
                }
                
                request.setAttribute("hassummary", new Boolean(p.isHasSummary()));
                request.setAttribute("newpage","true");
                request.setAttribute("language","");
                request.setAttribute("heading",cache.getString(locale, "navigation.newpagelanguage"));
                return (new Forward("/jsp/pagelanguageattr.jsp"));
                
            } else {
                // When every non-draft template language already has a page version, a warning
                // hint is set and the user goes back to the overview.
                String head = cache.getString(locale,"errorbox.warning_title");
                String body = cache.getString(locale,"errors.nolanguageexception");
                session.setAttribute("hint", new ErrorBoxBean(head, body));
                return (new Forward("/jsp/pagelanguage.do"));
            }
            
        } catch(DatabaseException dbEx){
           // Database errors from the lookups outside the ok branch go to the generic error page.
           return (new ErrorForward(request,cache.getString(locale,"errors.databaseexception")));
        }
        
    }
    
    
   
}
