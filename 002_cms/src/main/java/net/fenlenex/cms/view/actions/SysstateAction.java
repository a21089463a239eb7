/*
 * Gathers a system-state snapshot for systemstate.jsp. It places in request attributes the JVM's
 * total and free memory in megabytes, every system property with long values broken into
 * 80-character HTML lines, the container's server info and the number of active sessions. An
 * optional gc parameter first asks the JVM to run finalization and garbage collection. The session
 * must hold a menu bean and a user, and the servlet context must hold the active-session registry;
 * any exception while collecting ends in an ErrorForward. A successful visit queues an event-log
 * entry.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.SessionRegistry;

public class SysstateAction extends Action {

	/**
	 * Set once in the constructor from the Engine singleton, and used only by checkPermission.
	 */
	private Engine contentLogic;
	
	public SysstateAction(){
		this.contentLogic = Engine.getInstance();
	}
	
	public Forward perform(HttpServlet servlet, HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
		
		HttpSession session = req.getSession();
		
		// Any value of gc, even an empty one, triggers collection, and it runs before the memory
		// figures are read.
		if(req.getParameter("gc") != null){
			System.runFinalization();
			System.gc();
		}
		// Declared outside the try so the catch can use it; if the failure came before the user
		// was read, the locale is still null when the error text is looked up.
		Locale userLocale = null;
        try {
        	// A missing menu bean throws here and lands in the catch below.
        	MainMenuBean menuBean = (MainMenuBean) session.getAttribute("menu");
			menuBean.setActiveSubmenu(6);
			
	        session.setAttribute("submenu", "systemstate");
	        User user = (User) session.getAttribute("user");
	        userLocale = user.getLocale();
			// totalMemory and freeMemory are read in two separate calls, so the pair does not come
			// from one single instant.
			req.setAttribute("memtotal", formatMemory( Runtime.getRuntime().totalMemory(), userLocale ));
			req.setAttribute("memfree", formatMemory( Runtime.getRuntime().freeMemory(), userLocale ));
			req.setAttribute("properties", systemProperties());
			req.setAttribute("contextProperties", contextProperties(servlet.getServletContext(), userLocale));
			// The registry is cast from a context attribute, and its size is passed to the page as
			// a string.
			req.setAttribute("activeUsers", String.valueOf(((SessionRegistry) servlet.getServletContext().getAttribute("activesessions")).getSize()));
			// Queued only after every attribute was set, so a snapshot that failed is not
			// recorded.
			EventLog.queueLoggerEvent(89, user, null);
        } catch (Exception ex) {
            BundleCache bCache = new BundleCache();
            // Every exception, whatever its cause, is reported with the invalid-session text.
            return new ErrorForward(req, bCache.getString(userLocale, "errors.invalidsession"));
        }
		return new Forward("/jsp/systemstate.jsp");
	}

	
	/**
	 * Converts bytes to megabytes with exactly two decimals in the given locale; for example,
	 * 268435456 bytes gives 256.00, or 256,00 in a German locale.
	 */
	private String formatMemory(long mem, Locale locale)
	{
	    NumberFormat ff = NumberFormat.getNumberInstance( locale );
	    ff.setMinimumFractionDigits( 2 );
	    ff.setMaximumFractionDigits( 2 );
	    return ff.format( mem / (1024.0 * 1024) );
	}

	/**
	 * Maps a localized label to the container's server info, so the map's key changes with the
	 * user's locale.
	 */
	private Map contextProperties(ServletContext servletContext, Locale locale){
		BundleCache bCache = new BundleCache();
		Map properties = new HashMap();
		properties.put(bCache.getString(locale, "systemstatepage.contextProperties.serverInfo"), servletContext.getServerInfo());
		
        
		return properties;
	}
	
    /**
     * Copies each system property into a new map and inserts <br> after every full 80-character
     * chunk. A 200-character value becomes characters 0–79, <br>, 80–159, <br>, then the last 40.
     * A value of exactly 80 characters gets no break, because the loop needs more than 80
     * characters left.
     */
    private Map systemProperties()
    {
    	final int lineLenght = 80;
        final Hashtable<Object,Object> syspropTable = System.getProperties();
        final Map<Object,String> smap = new HashMap(); 
        for (Map.Entry<Object,Object> e : syspropTable.entrySet()) {
            String value = e.getValue().toString();
            String html = "";
            int length = 0;
            while((value.length() - length) > lineLenght){
            	html += value.substring(length, length + lineLenght) + "<br>";
            	length += lineLenght;
            }
            html += value.substring(length);
            smap.put( e.getKey(), html);
        }
        return smap;
    }
    
    /**
     * Returns true when hasAnyPermission accepts the value 8388608 for the user; an exception
     * counts as false.
     */
    public boolean checkPermission(User user) {
		user.getPermission();
		
		try {
			return contentLogic.hasAnyPermission(user, 8388608L);
		} catch (Exception e) {
			return false;
		}
	}
}
