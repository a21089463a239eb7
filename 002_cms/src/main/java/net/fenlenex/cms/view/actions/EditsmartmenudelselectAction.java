/*
 * Deletes chosen entries from the source list of the SmartMenu module held in session "module".
 * perform is synchronized, so calls on the same action instance run one at a time. Each "did" id
 * removes its matching entry; the list is set back on the module, the module is stored again and
 * the user goes to smartmenuselect2.jsp. Any exception is logged and leads to an error page that
 * returns to the session's "returnaction".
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
import net.fenlenex.cms.modules.smartmenu.SmartMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class EditsmartmenudelselectAction extends Action
{
	public synchronized Forward perform(HttpServlet httpServlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		Engine dataManager = Engine.getInstance();
		Locale locale;
		EntityFormHandler efh = new EntityFormHandler();

		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		locale = user.getLocale();

		try
		{
			SmartMenu module = (SmartMenu)session.getAttribute("module");
			String changeid = null;
			ArrayList source = module.getSource();

			String[] strSelectedData = request.getParameterValues("did");
			if(strSelectedData != null)
			{
				for(int j=0; j < strSelectedData.length; j++)
				{
					// The break stops at the first match, so each listed id removes at most one
					// entry, and ids with no match are skipped. A non-numeric id throws into the
					// catch below.
					for(int i=0; i < source.size(); i++)
					{
						// Found the object
						if((((Data)source.get(i))).getId() == Long.parseLong(strSelectedData[j]))
						{
							source.remove(i);
							break;
						}
					}
				}
			}
			module.setSource(source);

			// changeid is still null here, so the module is stored and the smartmenuselect2.jsp
			// forward follows.
			if(changeid == null)
			{
				session.setAttribute("module", module);
			}
			else
			{
				request.setAttribute("errormsg", new ErrorMsgBean(changeid));
				session.setAttribute("module", module);
				return new Forward("/jsp/menu.do?fromedit=true");
			}
		}
		catch(Exception re)
		{
			// Log and report here
			Log2.logError(this.getClass(), re);
			BundleCache resources = new BundleCache();
			return new ErrorForward(request, resources.getString(locale,"errors.resourcebaseexception"),session.getAttribute("returnaction").toString());
		}
		return new Forward("/jsp/smartmenuselect2.jsp");
	}
}
