/*
 * Handles the new-page workflow in one of three ways, chosen by request parameters. A request with
 * cancel and pid unlocks the existing page if there is one, drops the draft from the session and
 * returns to the session's cancelaction. A request with ok and pid binds the chosen template to
 * the page, gives it its own XML part and its own copy of the template's content token, then
 * creates or updates it and opens the editor. Any other request builds a draft page, stores it in
 * the session as epage for the later ok request, and shows the attribute form. The session
 * attributes epage, cancelaction, returnaction and hint carry state between these requests, and
 * failures become hints shown on returnaction.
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
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * Create new page 
 */

public class NewpageAction extends Action{
    
    /**
     * One Engine instance is taken when the action is constructed and is shared by every request
     * this action handles.
     */
    Engine pageLogic = Engine.getInstance();
    
    /**
     * Process the specified HTTP request, and create the corresponding HTTP
     * response (or forward to another web component that will create it).
     * Return a <code>Forward</code> instance describing where and how
     * control should be forwarded.
     *
     * @param servlet The Servlet
     * @param request The HTTP request we are processing.
     * @param response The HTTP response we are creating
     * @return Next controller to which forward to
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest  request,
                           HttpServletResponse response) throws IOException, ServletException {
        // Extract attributes we will need
        BundleCache cache = new BundleCache();
        HttpSession session = request.getSession();
        // The session must already hold cancelaction, because toString is called on it here,
        // outside the try block.
        String cancelaction = session.getAttribute("cancelaction").toString();
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        String cancel = request.getParameter("cancel");
        String pid_string = request.getParameter("pid");
        String  ok = request.getParameter("ok");
        String tid_string = request.getParameter("tid");
        
        try {
            Site site = pageLogic.getSite(user.getSiteId());
            pageLogic.refreshSite(site.getId());
            session.setAttribute("site_language", site.getLanguage());
            
            // Cancelling only does something when a pid is sent. A pid of 0 means the page was
            // never stored, so there is nothing to unlock and only the session draft is dropped.
            if (cancel != null && pid_string != null){
                long pid = Long.parseLong(pid_string);
                if (pid != 0){
                    Page data = pageLogic.getPage(pid, user.getSiteId(), site.getLanguage());
                    pageLogic.unlockEntity(data, session.getId());
                }
                
                session.removeAttribute("epage");
                return (new Forward(cancelaction));
            }
            
            // tid must be numeric here as well as pid. A parse failure is caught by the final
            // catch-all, which logs it and forwards to cancelaction.
            if (ok != null && pid_string != null){
                long pid = Long.parseLong(pid_string);
                
                long tid = Long.parseLong(tid_string);
                
                Page p = null;
                
                // pid 0 takes the draft that the form request stored under epage, instead of
                // loading a stored page.
                if (pid == 0){ //New Page
                    p = (Page) session.getAttribute("epage");
                    
                } else {
                    p = pageLogic.getPage(pid, user.getSiteId(), site.getLanguage());
                }
                p.setTemplateID(tid);
                Template template = pageLogic.getTemplate(tid, user.getSiteId(), site.getLanguage());
                // The page takes the template's language rather than the site language it was
                // loaded with.
                p.setLanguage(template.getLanguage());
                p.setLastModified(System.currentTimeMillis());
                
                XMLPart xp = null;
                
                // XMLID 0 means the page has no XML part yet. One is saved first and the returned
                // object is kept, then it is filled from the page and updated. For a new page the
                // data id set here is corrected after createData below.
                if (p.getXMLID()== 0 ){
                    xp = new XMLPart();
                    xp = pageLogic.saveXmlPart(xp, user.getSiteId());
                    
                    xp.setDataID(p.getId());
                    xp.setLanguage(p.getLanguage());
                    xp.setName(p.getName());
                    xp.setLastModified(p.getLastModified());
                    
                    pageLogic.updateXmlPart(xp, user.getSiteId(), user.getId(), session.getId());
                    
                } else {
                    xp = pageLogic.getXmlPart(p.getXMLID(), user.getSiteId());
                }
                
                // The template's XML part gives the content token. Its value goes into a newly
                // saved token, so the page edits its own copy and the template's token is never
                // touched.
                XMLPart tempXP = pageLogic.getXmlPart(template.getXMLID(), user.getSiteId());
                
                Token tempT = pageLogic.getToken(tempXP.getContentID(), user.getSiteId());
                
                Token t = new Token(tempT.getValue());
                
                t = pageLogic.saveToken(t, user.getSiteId());
                xp.setContentID(t.getId());
                // The author is set on the page first, so that the XML part copies the current
                // user as author. The page's other metadata is then mirrored into the part before
                // it is updated.
                p.setAuthorID(user.getId());
                xp.setAuthorId(p.getAuthorId());
                xp.setBegin_date(p.getPublicationTime());
                xp.setEnd_date(p.getUnpublicationTime());
                xp.setLastModified(p.getLastModified());
                xp.setStatus(p.getStatus());
                xp.setSummary(p.getSummary());
                xp.setTitle(p.getTitle());
                xp.setState(p.getState());
                xp.setName(p.getName());
                pageLogic.updateXmlPart(xp, user.getSiteId(), user.getId(), session.getId());
                // The page must reference its XML part before it is created or updated, so the
                // stored page points at it.
                p.setXMLID(xp.getId());
                
                // createData returns the stored page with its real id. The XML part is then linked
                // back to that id and updated again, and a data event with code 31 is logged for
                // it.
                if (pid == 0 ){
                    p = (Page) pageLogic.createData(p, user.getSiteId(), user.getId(), session.getId());
                    xp.setDataID(p.getId());
                    xp.setLanguage(p.getLanguage());
                    xp.setName(p.getName());
                    pageLogic.updateXmlPart(xp, user.getSiteId(), user.getId(), session.getId());
                    EventLog.logDataEvent(31, user, p, p.getLanguage());
                } else {
                    pageLogic.updateData(p, user.getSiteId(), user.getId(), session.getId());
                }
                
                session.removeAttribute("epage");
                session.setAttribute("returnaction", cancelaction);
                // The editor opens with the page's id. The return action is set to the original
                // cancel target, so leaving the editor goes back there.
                return (new Forward("/jsp/viewedit.do?pid=" + p.getId()));
            }
            
            // The form branch starts here. With no writable sections the user is sent back to
            // returnaction with a warning hint.
            Section[] sections = pageLogic.getWritableSections(user);
            
            if (sections.length == 0){
                String head = cache.getString(locale,"errorbox.warning_title");
                String body = cache.getString(locale,"errors.nosections");
                session.setAttribute("hint", new ErrorBoxBean(head, body));
                return (new Forward(session.getAttribute("returnaction").toString()));
            }
            
            Section currentdir = (Section) session.getAttribute("curdir");
            
            // The draft goes into the first writable section by default. It uses the current
            // directory only when one is set in the session and the permission check on it passes.
            long tmp_did = sections[0].getId();
            
            
            boolean ok_acess =  pageLogic.hasPermission(currentdir, user.getId(), 1048576L, user.getSiteId());
            
            if (currentdir != null && ok_acess) {
                tmp_did = currentdir.getId();
            }
            
            // The draft is named "newpage", placed in the chosen section and owned by the current
            // user. It is stored in the session at the end of this branch, not in the database.
            Page page = new Page("newpage",tmp_did, user.getId(),0,1);
            
            page.setAuthorID(user.getId());
            
            Vector temp = new Vector();
            
            // Draft templates are filtered out. If all templates are drafts the result is empty
            // and the no-templates hint is shown.
            Template[] templates = pageLogic.getTemplates(user.getSiteId());
             for (int i = 0; i < templates.length; i++) {
                 if (!templates[i].isDraft()) {
                     temp.add(templates[i]);
                 } 
             }
            templates = new Template[temp.size()];
            temp.toArray(templates);
            long image = 0;
            
            if (templates.length > 0){
                
                request.setAttribute("epage",page);
                // The locale's medium date pattern is upper-cased for the form. For example, a
                // pattern such as dd.MM.yyyy becomes DD.MM.YYYY.
                SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale);
                String dateformat = sdf.toPattern();
                dateformat = dateformat.toUpperCase();
                
                request.setAttribute("dateformat",dateformat);
                long now = System.currentTimeMillis();
                // A fresh draft has no publication time, so the start date shown is today's date
                // in the user's locale.
                if (page.getPublicationTime() != 0){
                    now = page.getPublicationTime();
                }
                String termfrom = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale).format(new Date(now));

                // The end date stays empty unless an unpublication time is set.
                String termtill = "";
                if (page.getUnpublicationTime() != 0){
                    termtill = DateFormat.getDateInstance(SimpleDateFormat.MEDIUM, locale).format(new Date(page.getUnpublicationTime()));
                }

                request.setAttribute("termfrom", termfrom);
                request.setAttribute("termtill", termtill);
                
                request.setAttribute("sections",sections);
                // Later errors and returns now go back to template selection instead of the
                // previous page.
                session.setAttribute("returnaction","/jsp/seltemplate.do");
                session.setAttribute("submenu","newpage");
                // -1 is the value these page forms receive when the page has no image, as
                // NewpagelanguageAction also does for an image id of 0.
                request.setAttribute("image", new Long(-1));
                // This draft is what the ok branch reads back when it gets pid 0.
                session.setAttribute("epage",page);
                request.setAttribute("heading",cache.getString(locale, "navigation.newpage"));
                request.setAttribute("disabledextensions", FrontOffice.dizabledExtensions);
                request.setAttribute("invalidFNameSymbols", TextUtils.unsafeCharString(true));
                return (new Forward("/jsp/pageattr.jsp"));
                
            } else{
                String head = cache.getString(locale,"errorbox.warning_title");
                String body = cache.getString(locale,"errors.notemplates");
                session.setAttribute("hint", new ErrorBoxBean(head, body));
                return (new Forward(session.getAttribute("returnaction").toString()));
            }
            
            
            
        } catch (DatabaseException dbEx) {
            // Database failures go to the generic error page instead of a hint.
            return (new ErrorForward(request,cache.getString(locale,"errors.databaseexception")));
        } catch (ResourceStoreException resourceEx) {
            // Resource-store and cache failures each show a warning hint with their own message
            // and return to returnaction.
            String head = cache.getString(locale,"errorbox.warning_title");
            String body = cache.getString(locale,"errors.logicexception");
            session.setAttribute("hint", new ErrorBoxBean(head, body));
            return (new Forward(session.getAttribute("returnaction").toString()));
        } catch (CacheException cacheEx) {
            String head = cache.getString(locale,"errorbox.warning_title");
            String body = cache.getString(locale,"errors.entitynotfoundexception");
            session.setAttribute("hint", new ErrorBoxBean(head, body));
            return (new Forward(session.getAttribute("returnaction").toString()));
        } catch (LogicRuntimeException e) {
             // no page license
             String head = cache.getString(locale,"errorbox.warning_title");
             String body = cache.getString(locale,"errors.notPageLicense");
             session.setAttribute("hint", new ErrorBoxBean(head, body));
             return (new Forward(session.getAttribute("returnaction").toString()));
        }catch (Exception e) {
            // Any other failure, including a bad number in pid or tid, is only logged, and control
            // continues to the cancel forward below.
            Log2.logError(getClass(), e);
        }
        
        
        // cancelaction is read from the session again here, so the branches above can still change
        // it.
        return (new Forward(session.getAttribute("cancelaction").toString()));
        
    } // END perform method
    
    
}
