package net.fenlenex.cms.view.actions;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.view.beans.EventFilterBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Set actions history view filter
 */
public class FilterhistoryAction extends Action
{

    /**
     * Process HTTP actions history view request
     * @param servlet catalogue servlet
     * @param request HTTP request
     * @param response HTTP response
     * @return forward to view actions log list (Forward "/jsp/actionloglist.do")
     */
    public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) 
    {
        // The session must hold a user and an event filter.
        HttpSession session = request.getSession();
        Locale locale = ((User) session.getAttribute("user")).getLocale();
        String status = request.getParameter("status");

        EventFilterBean efilter = (EventFilterBean)session.getAttribute("eventfilter");

        // The toggle runs before parsing, so it takes effect even if a field fails to parse.
        if (status == null) efilter.setActive(!efilter.isActive());

        // Fields are set in order and the first failure is only logged, so fields set before it
        // keep their new values and later ones keep their old values.
        try
        {

            efilter.setUserId(Long.parseLong(request.getParameter("user")));
            efilter.setEventId(new Integer(request.getParameter("event")));
            if (!request.getParameter("from").equals(""))
            {
                efilter.setFrom(parseDateTime(request.getParameter("from"), locale));
            }
            else
            {
                // An empty start stores 0, the epoch, so there is no lower bound.
                efilter.setFrom(0);
            }
            efilter.setTo(parseDateTime(request.getParameter("to"), locale));

        }
        catch (Exception e)
        {
            Log2.logError(getClass(), e);
        }

        return new Forward("/jsp/actionloglist.do");
    }

    /**
     * Parse date time from text form
     * @param time text time
     * @param locale user locale
     * @return long time
     */
    private long parseDateTime(String time, Locale locale)
    {
        // Date and time are read in the user's locale, in MEDIUM style.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, locale);
        Date date;
        try
        {
            date = df.parse(time);
        }
        catch (Exception e)
        {
            // Text that does not parse, including an empty end time, becomes the current time.
            date = new Date(System.currentTimeMillis());
        }
        return date.getTime();
    }
}
