/*
 * Updates the session's module-list filter from a request and forwards to the module list. A
 * request with col only sets the sort order. Any other request sets the name, type and author
 * filters and the begin and end dates, and it may toggle whether the filter is active. Both kinds
 * of request first set the filter language to the user's language.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Modules list filter action
 */
public class FiltermodulesAction extends Action
{

    /**
     * Process HTTP request to modules list
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @throws IOException in case of IO error
     * @throws ServletException in case of servlet internal error
     * @return forward to view modules list (Forward "/jsp/modulelist.do")
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    throws IOException, ServletException
    {
        HttpSession session = request.getSession();
        User user = (User)session.getAttribute("user");
        Locale locale = user.getLocale();
        ModuleFilterBean myfilter = (ModuleFilterBean)session.getAttribute("modulefilter");
        myfilter.setLang(user.getLanguage());

        String c = request.getParameter("col");

        // When col is present the text, date and status fields are left exactly as they were.
        if (c != null)
        {
            myfilter.setOrderBy(c);
        }
        else
        {
            myfilter.setName(request.getParameter("modn"));
            myfilter.setType(request.getParameter("modt"));
            myfilter.setAuthor(request.getParameter("moda"));
            String tmp = request.getParameter("moddbeg");
            try
            {
                // A missing date becomes an empty string, which cannot be parsed, so the begin
                // bound falls to -1 like any other unreadable input. Dates use the MEDIUM date
                // format of the user's locale.
                if (tmp == null) tmp = "";
                Date d = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).parse(tmp);
                Calendar calendar = Calendar.getInstance(locale);
                calendar.setTime(d);
                myfilter.setDateBeg(calendar.getTime().getTime());
            }
            catch (ParseException e)
            {
                // -1 marks the begin bound as unset.
                myfilter.setDateBeg(-1);
            }
            tmp = request.getParameter("moddend");
            try
            {
                if (tmp == null) tmp = "";
                Date d = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).parse(tmp);
                Calendar calendar = Calendar.getInstance(locale);
                calendar.setTime(d);
                // The parsed end date is the start of that day, and moving it one day later makes
                // the bound cover every time within the chosen end day. For example, a record from
                // late on the end date still falls before the stored value.
                calendar.add(Calendar.DATE, 1);
                myfilter.setDateEnd(calendar.getTime().getTime());
            }
            catch (ParseException e)
            {
                myfilter.setDateEnd(-1);
            }

            // A request without status flips the active flag, so two such submits leave it
            // unchanged.
            if (request.getParameter("status") == null)
            {
                myfilter.setActive(!myfilter.isActive());
            }
        }

        return new Forward("/jsp/modulelist.do");
    }
}
