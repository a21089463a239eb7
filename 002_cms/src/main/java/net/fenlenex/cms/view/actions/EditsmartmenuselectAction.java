/*
 * Handles the smart menu selection page in one of two ways. With an "up" parameter, the entries at
 * the indices in "select2" are shifted one place within the SmartMenu module's source list, and
 * their new indices are saved as session "selected". Otherwise each id in "did" is loaded through
 * Engine.getData and appended to the source. Both ways end at smartmenuselect2.jsp, and only the
 * adding way turns exceptions into an error page.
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

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.smartmenu.SmartMenu;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorMsgBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

public class EditsmartmenuselectAction extends Action
{
	public EditsmartmenuselectAction()
	{
		super();
	}

	public Forward perform(HttpServlet httpServlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		Engine dataManager = Engine.getInstance();
		Locale locale;
		EntityFormHandler efh = new EntityFormHandler();

		HttpSession session = request.getSession();
		User user = (User)session.getAttribute("user");
		locale = user.getLocale();

		// Reset on every request, so an add, or a move with nothing selected, leaves no selection.
		session.setAttribute("selected",new ArrayList(0));

		if(request.getParameter("up") != null)
		{
			String[] selectsource = request.getParameterValues("select1");
			String[] selectdest = request.getParameterValues("select2");
			if(selectdest == null)
				selectdest = new String[0];

			// Remove entries in source, insert to temp
			ArrayList mem = new ArrayList();
			ArrayList memdest = ((SmartMenu)session.getAttribute("module")).getSource();

			// Insert to temp
			for(int i=0; i < selectdest.length; i++)
			{
				// Entries are copied out before any removal, so each index still names the entry
				// the user chose.
				mem.add(memdest.get(Integer.parseInt(selectdest[i])));
			}

			// Remove from source, Take care of previous removals
			for(int i=selectdest.length-1; i >= 0; i--)
			{
				// Removing in reverse array order keeps the lower indices valid when they arrive
				// ascending. With [a,b,c,d] and selection 1,3, d goes first and then b, leaving
				// [a,c].
				memdest.remove(Integer.parseInt(selectdest[i]));
			}

			// Now move them. that's why removed and held in temp
			for(int i=0; i < selectdest.length; i++)
			{
				// Destination position - up
				int newposition = Integer.parseInt(selectdest[i]);
				// Ok to do up
				if(request.getParameter("up").equals("true"))
					newposition += 1;
				else
					newposition -= 1; // Down

				// "true" adds one and any other value subtracts one; clamping then keeps
				// ArrayList.add in range. With [a,b,c,d], selecting 2 with anything but "true"
				// removes c and inserts it at 1, giving [a,c,b,d] with selection "1". Selecting 0
				// the same way gives -1, which is clamped to 0, so a stays first.
				if(newposition < 0)
					newposition = 0;
				if(newposition > memdest.size())
					newposition = memdest.size();

				// Move to dest
				memdest.add(newposition, mem.get(i));

				// Change selection
				selectdest[i] = new StringBuffer().append("").append(newposition).toString();
			}
			// The rewritten index strings replace the empty list set at the start and become the
			// page's new selection.
			session.setAttribute("selected",CollectionUtils.toArrayList(selectdest));
			return new Forward("/jsp/smartmenuselect2.jsp");
		}
		else
		{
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
						// Entries are appended in "did" order with no duplicate check, so an id
						// sent twice appears twice in the source.
						source.add(dataManager.getData(Long.parseLong(strSelectedData[j]), user.getSiteId()));
					}
				}
				module.setSource(source);

				if(changeid == null)
				{
					session.setAttribute("module", module);
				}
				else
				{
					request.setAttribute("errormsg", new ErrorMsgBean(changeid));
					session.setAttribute("module", module);
					return new Forward("/jsp/smartmenu.do?fromedit=true");
				}
			}
			catch(Exception re)
			{
				// Ignore here
				Log2.logError(this.getClass(), re);
				BundleCache resources = new BundleCache();
				return new ErrorForward(request, resources.getString(locale,"errors.resourcebaseexception"),session.getAttribute("returnaction").toString());
			}
		}
		return new Forward("/jsp/smartmenuselect2.jsp");
	}
}
