/*
 * Loads the language realizations of the current user's site, sorts them for display in the user's
 * locale, and hands the sorted array to the site languages iframe JSP.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.LocaleNameComparator;

public class SitelanguageslistAction extends net.fenlenex.cms.view.controller.Action {

    public Forward perform (HttpServlet servlet, HttpServletRequest request, 
        HttpServletResponse response)
        throws IOException, ServletException 
    {

        Engine               ds = Engine.getInstance();
        User                 user = (User)request.getSession().getAttribute("user");
        
        Locale               currentLocale = user.getLocale();

        try
        {
            // The site is looked up by the session user's site id, so a user only ever sees their
            // own site's languages.
            String[]             langsArr = ds.getSite(user.getSiteId()).getLanguageRealizations();
            
            // Arrays.sort reorders the returned array in place, using a comparator built from the
            // user's current locale.
            Arrays.sort(langsArr, new LocaleNameComparator(currentLocale));
                
            request.setAttribute("languages", langsArr);
        }
        catch (DatabaseException ne)
        {
            // Only the message of the DatabaseException is kept. Its cause and stack trace are not
            // carried into the IOException.
            throw new IOException (ne.getMessage());
        }
        
        return new Forward("/jsp/iframe_sitelanguages.jsp");
    }
}
