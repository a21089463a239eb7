/*
 * Shows the module administration page by listing each installed module found under the web
 * application's root path with its type description as session "typelist". perform also resets the
 * menu state and drops any module being edited. getTypeDescription builds, once per session, a
 * table of each module's description and type description by instantiating the module classes, and
 * later calls only read that table. checkPermission allows the page only when
 * hasAnyPermission(user, 8) is true.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModulesAction extends Action {

    private Engine logicService = Engine.getInstance();
    
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {

        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");

        session.setAttribute("submenu", "modules");
        session.setAttribute("returnaction", "/jsp/modules.do");
        session.setAttribute("cancelaction", "/jsp/modules.do");

        String[][] typelist = new String[0][2];


        ModulesDescriptionBean[] modulesbase = ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath(""));

        typelist = new String[modulesbase.length][2];

        for(int i=0; i<modulesbase.length; i++)
        {
            typelist[i][0] = modulesbase[i].getName();
            typelist[i][1] = getTypeDescription(modulesbase[i].getName(), servlet, session, user);
        }
        session.setAttribute("typelist", typelist);
        // Removing "module" ends any module edit in progress, since the posting, print-version and
        // send-to-friend actions read their module from that attribute.
        session.removeAttribute("module");

        MainMenuBean menu = (MainMenuBean)session.getAttribute("menu");
        menu.setActiveSubmenu(7);
        
        // The filter bean is created once per session, in the user's language, and kept across
        // later visits.
        if(session.getAttribute("modulefilter") == null)
            session.setAttribute("modulefilter", new ModuleFilterBean(user.getLanguage()));

        return new Forward("/jsp/modules.jsp");
    }
    
    private String getTypeDescription(String typename, HttpServlet servlet, HttpSession session, User user)
    {
        String result = "";
        TreeMap table = new TreeMap();
        // The table is built on the first call in a session and reused afterwards, so descriptions
        // keep the language of the user at that call, and modules added later get no description
        // until a new session.
        if(session.getAttribute("tableOfModules") ==  null)
        {
            String allNames[] = new String[0];
            String allClassNames[] = new String[0];

            ModulesDescriptionBean[] modulesbase = ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath(""));
            if (modulesbase != null)
            {
                allNames = new String[modulesbase.length];
                allClassNames = new String[modulesbase.length];
                AbstractModule tempbean = null;
                String name = "";
                String classname = "";
                String description = "";
                String typedescription = "";
                for(int i=0; i<modulesbase.length; i++)
                {
                    if (modulesbase[i] != null)
                    {   
                        name = modulesbase[i].getName();
                        classname = modulesbase[i].getClassName();
                        tempbean = null;
                        try { 
                            // A class that cannot be loaded or instantiated is logged and skipped,
                            // leaving no entry, so its module gets the empty description.
                            tempbean = (AbstractModule)Class.forName(classname).newInstance(); 
                        } catch(Exception ex) {Log2.logError(getClass(), ex);}
                        if (tempbean == null)
                            continue;
                        description = tempbean.getDescription(user.getLanguage());
                        typedescription = tempbean.getTypeDescription(user.getLanguage());
                        // One map holds both values: the plain name keys the description and the
                        // name plus "type" keys the type description, so module news is looked up
                        // under newstype.
                        table.put(name,description);
                        table.put(name+"type",typedescription);
                        allNames[i] = typedescription;
                        allClassNames[i] = name;
                    }
                }
            }

            session.setAttribute("tableOfModules", table);
            if(table.get(typename+"type") != null)
                result = (String)table.get(typename+"type");
        }
        else
        {
            table = (TreeMap)session.getAttribute("tableOfModules");
            if(table.get(typename+"type") != null)
                result = (String)table.get(typename+"type");
        }
        return result;
    }



    public boolean checkPermission(User user) {
        user.getPermission();
        try
        {
            // Any exception from the permission check denies access instead of propagating.
            return logicService.hasAnyPermission(user, 8);
        }
        catch(Exception ex) { return false; }
    }
}
