/*
 * Lists the site's units for the current user, filtered by the ModuleFilterBean in the session. It
 * replaces each unit's type key with a localized type description, which is cached per session.
 * For non-English users it may re-sort by that description, because the order from the Engine
 * follows the raw type keys. A DatabaseException becomes an error page with a localized message.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;

public class ModulelistAction extends Action
{
	private Engine unitStore=Engine.getInstance();

	public Forward perform(HttpServlet servlet, HttpServletRequest request,
						   HttpServletResponse response) throws IOException,
					   		ServletException{
		User user;
		HttpSession session=request.getSession();
		user=(User)session.getAttribute("user");
		Locale l=user.getLocale();
		// The same filter drives both the query and the re-sort. Only an order-by value of 1
		// re-sorts, with sort direction 1 meaning ascending.
		ModuleFilterBean filter=(ModuleFilterBean)session.getAttribute("modulefilter");
		Unit[] units=null;
		try
		{
			units=this.unitStore.getUnits(user.getSiteId(),filter);
			for(int i=0;i<units.length;i++){
				// A type not found in the module table becomes "", so such units sort before all
				// others in ascending order.
				units[i].setType(lookupTypeDescription(units[i].getType(),servlet,session,user));			
			}
			// type descriptions are localized, so non-English lists are re-sorted here
			if(!user.getLanguage().equals(Locale.ENGLISH.getLanguage()))
				if(filter.getOrderBy()==1)
					if(filter.getSortDirect()==1)
						Arrays.sort(units,new AscComparator());
					else Arrays.sort(units,new DescComparator());
					
			request.setAttribute("units",units);
		}
		catch(DatabaseException ex)
		{
			Log2.logError(this.getClass(),ex);

			// The error message is looked up in the user's locale before building the error
			// forward.
			String msg=new BundleCache().getString(l,"errors.databaseexception");
			return new ErrorForward(request,msg);	
		}
		return new Forward("/jsp/modulelist.jsp");
	}
	
	/**
	 * On the first call in a session it loads every available module class and builds a TreeMap.
	 * Each module's name maps to its description, and name plus "type" maps to its type
	 * description; the map is then kept in the session. For example, a module named "voting" gives
	 * keys "voting" and "votingtype". Later calls only read the map. Null entries and classes that
	 * fail to load are skipped.
	 */
	private String lookupTypeDescription(String type, 
										 HttpServlet servlet, 
										 HttpSession session, User user){ 
		
		String nameModule ="";
		TreeMap tableOfModules = new TreeMap();
		if ((session.getAttribute("tableOfModules")) == null)          {
			String desc [] = new String[0];
			String typ[] = new String[0];
			ModulesDescriptionBean[] mod; 
			mod = ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath(""));			
			if(mod!=null) {
				desc = new String [mod.length]; 
				typ = new String [mod.length];
				for (int i = 0; i < mod.length; i++) {     
					if(mod[i] == null) continue;
					String className = mod[i].getName();
					String loadClass = mod[i].getClassName(); 
					AbstractModule module = null; 
					
					try {			
						module = (AbstractModule)Class.forName(loadClass).newInstance();    
					}
					catch (Exception e) {
						Log2.logError(this.getClass(), e); 				
						continue;
					}
					String description = module.getDescription(user.getLanguage());
					String typeDescription = module.getTypeDescription(user.getLanguage());
					tableOfModules.put(className, description); 
					tableOfModules.put(className+"type", typeDescription);
					desc[i] = typeDescription; 
					typ[i] = className;
				}
			} 	
			session.setAttribute("tableOfModules", tableOfModules);
			// Returns "" when the map has no type description for this key.
			if (tableOfModules.get(type+"type")!= null) 
				nameModule = (String)tableOfModules.get(type+"type");     
		}else {
			tableOfModules = (TreeMap)session.getAttribute("tableOfModules");
			if (tableOfModules.get(type+"type")!= null) 
				nameModule = (String)tableOfModules.get(type+"type");       				
		}
		return nameModule;
		} 



/**
 * Comparator for arrays of Unit objects comparing their 'type' field.
 * Sorts ASC (ascending).
 * 
 */
private class AscComparator implements Comparator
{
	/**
	 * Used only after types are replaced by descriptions, so it orders units by the text the user
	 * sees.
	 */
	public int compare(Object o1, Object o2)
	{
		String s1=((Unit)o1).getType();
		String s2=((Unit)o2).getType();
		// String.compareTo compares UTF-16 code units, so the order is case-sensitive: "Zebra"
		// sorts before "apple".
		return (s1.compareTo(s2));
	}

}

/**
 * Comparator for arrays of Unit objects comparing their 'type' field.
 * Sorts DESC (descending).
 * 
 */private class DescComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		String s1=((Unit)o1).getType();
		String s2=((Unit)o2).getType();
		// The operands are swapped relative to AscComparator, which reverses the order.
		return (s2.compareTo(s1));
	}

}

/**
 * Comparator for arrays of Unit objects comparing their 'author' field.
 * Sorts ASC (ascending).
 * 
 */
private class AscNameComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		String s1=((Unit)o1).getAuthor();
		String s2=((Unit)o2).getAuthor();
		// Orders units by author with the same case-sensitive comparison.
		return (s1.compareTo(s2));
	}

}

/**
 * Comparator for arrays of Unit objects comparing their 'author' field.
 * Sorts DESC (descending).
 * 
 */private class DescNameComparator implements Comparator
{
	public int compare(Object o1, Object o2)
	{
		String s1=((Unit)o1).getAuthor();
		String s2=((Unit)o2).getAuthor();
		// The reverse of AscNameComparator, again by swapping the operands.
		return (s2.compareTo(s1));
	}

}

}
