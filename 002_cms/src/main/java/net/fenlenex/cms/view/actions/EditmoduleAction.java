/*
 * Builds the list of module types the user can choose from and forwards to choosemodule.jsp.
 * Available modules come from ModuleSupport, scanned from the web application's real path. The
 * DEMO_SITE_NAME module is kept only when the user's site URL equals DEMO_HOST or "localhost".
 * Each remaining module's class is instantiated by reflection to get its type description in the
 * user's language. Names and descriptions are published as parallel request arrays "names" and
 * "typedescription".
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class EditmoduleAction extends Action {
    private static final String DEMO_HOST  = "demos.cms-vendor.example";
    private static final String DEMO_SITE_NAME = "M1.DemoSite";

    Engine contentLogic = Engine.getInstance();

    public Forward perform(
            HttpServlet servlet,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException,
            ServletException {

        User u = (User) request.getSession().getAttribute("user");
        Locale l = u.getLocale();

        // The site URL defaults to an empty string, so if the lookup fails the demo module is
        // hidden rather than an error being shown.
        String site = "";
        try {
            site = contentLogic.getSite(u.getSiteId())
                    .getURL();
        } catch (DatabaseException e) {
            Log2.logError(this.getClass(), e);
        }

        String[] names = null;
        String[] tdescriptions = null;

        ModulesDescriptionBean[] modulesDescription = ModuleSupport
                .getAvaibleModules(servlet.getServletContext().getRealPath(""));

        // With no module descriptions, both request attributes are set to null.
        if (modulesDescription != null) {

            ArrayList mddb = new ArrayList();

            // the demo site module is offered only on the demo host or localhost
            for (int i = 0; i < modulesDescription.length; i++) {
                // Null entries are skipped; a module passes when the site matches either host or
                // when it is not the demo module.
                if (modulesDescription[i] != null) {
                    if (site.equals(DEMO_HOST)
                            || site.equals("localhost")
                            || !modulesDescription[i].getName().equals(
                                    DEMO_SITE_NAME)) {
                        mddb.add(modulesDescription[i]);
                    }
                }
            }

            // Both arrays are sized from the filtered list, so index i refers to the same module
            // in each.
            names = new String[mddb.size()];
            tdescriptions = new String[mddb.size()];

            for (int i = 0; i < mddb.size(); i++) {
                String n = ((ModulesDescriptionBean) mddb.get(i)).getName();
                String cn = ((ModulesDescriptionBean) mddb.get(i))
                        .getClassName();

                AbstractModule module = null;

                try {
                    // Reflection needs an accessible no-argument constructor; any failure is
                    // logged and leaves the module null.
                    module = (AbstractModule) Class.forName(cn).newInstance();
                } catch (Exception ex) {
                    Log2.logError(this.getClass(), ex);
                }

                names[i] = n;
                // A module that could not be instantiated is still listed by name, with an empty
                // description.
                tdescriptions[i] = module == null ? ""
                        : module.getTypeDescription(u.getLanguage());
            }
        }

        request.setAttribute("names", names);
        request.setAttribute("typedescription", tdescriptions);
        return new Forward("/jsp/choosemodule.jsp");
    }

}
