/*
 * Handles requests for the print-version module's editor, where the mode parameter selects a
 * preview of the session module, a resource tree picker, the template page or storing a chosen
 * template. Any other mode, and any of these branches that finds no module in the session, ends on
 * print_attr.jsp. The resource tree comes from buildSectionJson, which walks sections recursively
 * through the engine and writes a JavaScript array literal with names escaped by jsString.
 * iconList supplies the icon paths that its numeric icon indexes point into, and tree, icons and
 * path prefix reach the resource page through session attributes.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.printversion.PrintVersion;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModuleprintversionAction extends Action {

    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        HttpSession session = request.getSession();
        Engine core = Engine.getInstance();
        User user = (User)session.getAttribute("user");
        String mode = "";

        String language = "";
        long sid = 0;
        // Without a logged-in user the site id stays 0, and that 0 is still used for the language
        // lookup below.
        if (user != null) {
            sid = user.getSiteId();
        }
        PrintVersion newPrintVersionModuleObj = new PrintVersion();

        String copyPrintVersionConfig = "0";

        // Copying the parameter to a request attribute makes both the parameter and an attribute
        // set earlier in the request take precedence over the site's configured language.
        if(request.getParameter("language") != null)
            request.setAttribute("language", request.getParameter("language"));

        if (request.getAttribute("language") != null)
            language = String.valueOf(request.getAttribute("language"));
        else {
            try {
                // The site is fetched as the entity whose id equals the site id; a failed lookup
                // is logged and leaves the language empty.
                Site fsite = (Site)core.getEntity(sid, sid);
                language = fsite.getLanguage();
            } catch (Exception e) {Log2.logError(getClass(), e);}
        }

        if (request.getParameter("mode") != null)
            mode = request.getParameter("mode");

        if (mode.equals("preview"))
        {
            // If the session holds no module, this and the template and select branches skip their
            // work and fall through to print_attr.jsp.
            newPrintVersionModuleObj = (PrintVersion)session.getAttribute("module");
            if (newPrintVersionModuleObj != null) {
                newPrintVersionModuleObj.setConfiguration(request.getParameterMap());

                request.setAttribute("html", newPrintVersionModuleObj.getPreview());

                return new Forward("/jsp/previewprintversion.jsp");
            }
        }
        else if(mode.equals("resource"))
        {
            // Unlike the language lookup, this branch reads the user's site id directly and so
            // requires a user in the session.
            return resourceTree(user.getSiteId(), session);
            }
            else if(mode.equals("template"))
            {
                newPrintVersionModuleObj = (PrintVersion)session.getAttribute("module");
                if (newPrintVersionModuleObj != null) {
                    newPrintVersionModuleObj.setConfiguration(request.getParameterMap());
                    session.setAttribute("module",newPrintVersionModuleObj);
                    return new Forward("/jsp/printversiontempl.jsp");
                }

            }
            else if(mode.equals("select"))
            {
                // Only a nonzero tid selects a template; a missing tid counts as 0 and leads
                // straight to the attribute page.
                long tid = 0;
                if (request.getParameter("tid") != null)
                    tid = Long.parseLong(request.getParameter("tid"));
                if ((tid != 0))
                {
                    newPrintVersionModuleObj = (PrintVersion)session.getAttribute("module");
                    Entity tempentity = null;
                    if (newPrintVersionModuleObj != null) {
                        try {
                            tempentity = core.getTemplate(tid,user.getSiteId(),language);
                        } catch (DatabaseException e) {
                            Log2.logError(getClass(), e);

                            // A failed template lookup resets the module to an empty name and id
                            // "0", the same id this branch treats as no selection.
                            newPrintVersionModuleObj.setTemplateName("");
                            newPrintVersionModuleObj.setTemplateID("0");

                            return new Forward("/jsp/print_attr.jsp");
                        }
                        newPrintVersionModuleObj.setTemplateName(tempentity.getName());
                        newPrintVersionModuleObj.setTemplateID(Long.toString(tempentity.getId()));

                        return new Forward("/jsp/print_attr.jsp");
                    }

                }
            }

            return new Forward("/jsp/print_attr.jsp");
        }

//------------------------Build Resource Tree
    protected Forward resourceTree(long sid, HttpSession session){
        // The sid argument is used as the id of the root section while the user's site id scopes
        // the lookup; perform passes the user's site id for both.
        Engine logicService = Engine.getInstance();
        User user = (User)session.getAttribute("user");
        // Kept as "[null]" when the root section cannot be loaded, so the page still receives an
        // array literal.
        String fresourceActionsTree = "[null]";

        try {
            fresourceActionsTree = buildSectionJson(
                    (Section)logicService.getEntity(sid, user.getSiteId()), user.getSiteId());
        }
        catch(DatabaseException dbe){Log2.logError(getClass(), dbe);}
        catch (CacheException cc){Log2.logError(getClass(), cc);}

        session.setAttribute("tree", fresourceActionsTree);
        session.setAttribute("icons",iconList());
        // All three attributes hold script literal text: the tree array, the icon array and a path
        // prefix that already includes its quotes.
        session.setAttribute("prefix", "\"../rsview\"");
        return new Forward("/jsp/printresource.jsp");
    }


//------------------------Resource Tree Icon List
    protected String iconList()
    {
        // Position in this array is the icon index buildSectionJson writes for each resource: 0
        // application, 1 audio, 2 image, 3 text, 6 video, 7 x-world, 8 anything else. Entries 4
        // and 5 are never selected by it.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append("\"../skins/default/img/application.gif\",");
        sb.append("\"../skins/default/img/audio.gif\",");
        sb.append("\"../skins/default/img/image.gif\",");
        sb.append("\"../skins/default/img/text.gif\",");
        sb.append("\"../skins/default/img/image.gif\",");
        sb.append("\"../skins/default/img/text.gif\",");
        sb.append("\"../skins/default/img/video.gif\",");
        sb.append("\"../skins/default/img/x-world.gif\",");
        sb.append("\"../skins/default/img/unknown.gif\"]");
        return  sb.toString();
    }

//------------------------Build Resource Tree
    protected String buildSectionJson(Section section, long sid)
    {
        // Each section becomes [id,"name",,, [children and resources] ,], so the nested list
        // follows two empty slots. For example, section 12 named Root with no children and no
        // resources yields [12,"Root",,, [null] ,], with line breaks around the inner list.
        StringBuffer sb = new StringBuffer();
        sb.append("[");
        sb.append(section.getId() + ","); // section ID
        sb.append("\"" + jsString(section.getName()) + "\","); // section title
        sb.append(",,");
        Engine logicService = Engine.getInstance();
        Data[] childs;
        try {
            // Only children of type 1 are read, each cast to Section for the recursive call; if
            // this read fails the whole section, its name included, becomes [null].
            childs = logicService.getChildrenOfType(section.getId(), sid, 1L);
        } catch (DatabaseException dbe) {
            return  "[null]";
        }
        sb.append("\n[");
        for (int i = 0; i < childs.length; i++) {
            sb.append(buildSectionJson((Section)childs[i],sid));
            if (i == childs.length-1) {
                ;
            }
            else {
                sb.append(",");
            }
        }
        ResourceItem[] resources = null;
        try {
            // If the resource read fails, the child list built so far is closed with ]] and
            // returned, so the section keeps its children but lacks the trailing ,] of the normal
            // form.
            resources = logicService.getResourceItems(sid, section.getId(), 0, 0);
        } catch (DatabaseException dbe) {
            return  sb.toString()+"]]";
        }
        // The bitwise OR is zero only when both counts are zero, and then null is the list's only
        // element; when both are non-empty a comma separates the last child from the first
        // resource.
        if ((childs.length|resources.length)==0) {
            sb.append("null"); // array of data -> empty
        }
        else {
            if ((resources.length!=0) & (childs.length!=0)) {
                sb.append(",");
            }
        }
        for (int i = 0; i < resources.length; i++) {
            // A resource row is [id,"name",id,sid,null,icon], with the resource id written twice.
            sb.append("[");
            sb.append(resources[i].getId() + ","); // resource ID
            sb.append("\"" + jsString(resources[i].getName()) + "\","); // resource title
            sb.append(""+resources[i].getId() + "," +sid+",");
            sb.append("null");
            // For type image/png the part before the slash is image, which gives icon index 2.
            String type = resources[i].getType();
            String MIMEmain = "";
            String MIMEsub = "";
            // A type without "/" leaves the main type empty, which selects the last icon index, 8.
            if(type.indexOf("/") != -1)
                MIMEmain = type.substring(0,type.indexOf("/"));
            // icon index from the main MIME type
            sb.append("," + (MIMEmain.equals("application")?"0":
                (MIMEmain.equals("audio")?"1":
                    (MIMEmain.equals("image")?"2":
                        (MIMEmain.equals("text")?"3":
                            (MIMEmain.equals("video")?"6":
                                (MIMEmain.equals("x-world")?"7":"8")))))));
            sb.append("]");
            if (i == resources.length-1) {
                ;
            }
            else {
                sb.append(",");
            }
        }
        sb.append("]\n");
        sb.append(",]");

        return sb.toString();
    }

    private static String jsString(String value)
    {
        // String.valueOf turns a null name into the text null.
        String s = String.valueOf(value);
        StringBuffer out = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\' || c == '\'' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x2028 || c == 0x2029) {
                String hex = Integer.toHexString(c);
                out.append("\\u");
                for (int k = hex.length(); k < 4; k++)
                    out.append('0');
                out.append(hex);
            }
            else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
