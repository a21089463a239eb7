/*
 * Removes the entries picked in the "did" parameters from the source list of the Calendar stored
 * in the session as "editingmenu". The list is then written back to the calendar, and the calendar
 * is stored in the session again. Any exception is logged and the method still forwards to the
 * second selection page.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.calendar.Calendar;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class EditcalendardelselectAction extends Action {

	Engine calendarManager = Engine.getInstance();
	
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		EntityFormHandler entityHandler = new EntityFormHandler();
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		Locale l = user.getLocale();
        try {
        	Calendar editingMenu = (Calendar)session.getAttribute("editingmenu");
    		String error = null;
    			ArrayList s = editingMenu.getSource();
    			String[] numbers = request.getParameterValues("did");
    			if (numbers != null) {
	    			for (int i = 0; i < numbers.length; ++i) {
		    			for (int j = 0; j < s.size(); ++j) {
		    				// The requested id is parsed again for each comparison against an
		    				// entry's id.
		    				if (((Data)s.get(j)).getId() == Long.parseLong(numbers[i])) {
			    				// Only the first entry with a matching id is removed. The break
			    				// stops the inner loop right after removal, so the shifted indices
			    				// are never walked. An id that appears twice in the list must be
			    				// submitted twice to remove both copies.
			    				s.remove(j);
			    				break;
		    				}
		    			}
	    			}
    			}
    		
    		// The edited list is handed back through setSource before the calendar is stored in
    		// the session again.
    		editingMenu.setSource(s);
    		if (error != null) {
    			request.setAttribute("errormsg", new ErrorMsgBean(error));
    			session.removeAttribute("editingmenu");
    			return new Forward("/jsp/calendar.jsp");
    		} else {
        		session.setAttribute("editingmenu", editingMenu);
    		}
        } catch (Exception e) {
        	// Failures such as a missing "editingmenu" or a non-numeric id are only logged. The
        	// user still reaches the selection page.
        	Log2.logError(getClass(), e);
        }
		return new Forward("/jsp/calendaredit_select2.jsp");
	}

}
