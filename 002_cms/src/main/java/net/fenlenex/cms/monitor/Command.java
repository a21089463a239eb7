/*
 * Answers monitoring queries about the running web application: memory, uptime, active sessions,
 * log contents and size, cache state, the formatted license key and online visitor counts. Each
 * public query takes a single Object argument and returns a boxed value or a String, so
 * invokeCommand can reach any of them by name through reflection. Liveness and uptime read the
 * "starttime" context attribute, and the session queries read "activesessions" from the
 * ServletContext given to the constructor. Cache and visitor figures come from static EntityCache
 * and StatsUtil calls.
 */
package net.fenlenex.cms.monitor;

import java.io.File;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.servlet.ServletContext;

import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.logging.LogEntry;
import net.fenlenex.cms.logic.util.logging.LogReader;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.visitor.StatsUtil;

public class Command {
    
    /**
     * Source of the "starttime" and "activesessions" attributes and of the real path used for the
     * log file; only the public constructor sets it.
     */
    private ServletContext servletContext = null;
    
    private Command() {}

    public Command(ServletContext context) {
        servletContext = context;
    }
    /**
     * Invokes the public method of this class named methodName that takes a
     * single Object argument, passing arg to it, and returns its result.
     * Returns null if the method is missing or fails.
     */
    protected synchronized Object invokeCommand(String methodName, Object arg) {

        Object ret = null;
        // Every command is looked up with exactly one parameter of type Object, so a public method
        // with any other signature cannot be reached by name.
        Class oClass = new Object().getClass();
        try {
            ret = getClass().getMethod(methodName, new Class[]{oClass}).invoke(this, new Object[]{arg});
        } catch (Exception e) {
            // Covers a missing method, an unsuitable argument and any exception thrown inside the
            // command; in every such case ret stays null.
            Log2.logError(getClass(), e);
        }
        return ret;
    }

    public Boolean isWorking(Object input) {
        // Liveness depends only on whether the start time attribute is present, not on its value.
        if (servletContext.getAttribute("starttime") != null) {
            return new Boolean("true");
        } else {
            return new Boolean("false");
        }
    }

    public Long totalMemory(Object input) {
        return new Long(Runtime.getRuntime().totalMemory());
    }

    public Long freeMemory(Object input) {
        return new Long(Runtime.getRuntime().freeMemory());
    }

    public Integer usersInSystem(Object input) {
        // Stays 0 when no session registry has been stored in the context.
        Integer answer = new Integer(0);
        Object sessionRegistry = servletContext.getAttribute("activesessions");
        if (sessionRegistry != null) {
            SessionRegistry registry = (SessionRegistry) sessionRegistry;
            answer = new Integer(registry.getSize());
        }
        return answer;
    }

    public Long workTime(Object input) {
        // -1 means no start time is recorded. Otherwise the result is elapsed milliseconds: a
        // start of 1000 read at 61000 gives 60000. The attribute must be a Long.
        Long answer = new Long("-1");
        Object startTime = servletContext.getAttribute("starttime");
        if (startTime != null) {
            answer = new Long(System.currentTimeMillis() - ((Long) startTime).longValue());
        }
        return answer;
    }

    public Boolean cmdGc(Object input) {
        try {
            Runtime.getRuntime().gc();
        } catch (Exception e) {
            return new Boolean("false");
        }
        return new Boolean("true");
    }
    public Long systemLogSize(Object input) {
        // -1 means the log file does not exist under the application's WEB-INF/log directory;
        // otherwise the result is its length in bytes.
        Long ret = new Long(-1);
        String logFileName = servletContext.getRealPath("") + File.separator + "WEB-INF" + 
            File.separator + "log" + File.separator + "M1.log";
        File file = new File(logFileName);
        if(file.exists()) {
            ret = new Long(file.length());
        }
        return ret;
    }
    public String licenseNumber(Object input) {
        String ret = "-";
        String keyStr = new AppSettings().getString(AppSettings.licenseNumber);
        
        try {
            
            StringBuffer sb = new StringBuffer(keyStr);

            // An empty key yields "-".
            if(sb.length() > 0) {
                // Groups the key in blocks of four. Each insertion shifts the rest one place
                // right, so the next insertion point is five further on. For "abcdefgh" one dash
                // goes in at 4, the length becomes 9 and the loop ends, giving "ABCD-EFGH".
                for(int i=4; i < sb.length(); i+=5 ) {
                    sb.insert(i, '-');
                }
                return sb.toString().toUpperCase();
            } else {
                return ret;
            }
        } catch(Exception ex) {
            // "no key" is returned only after an exception here has been logged.
            Log2.logError(getClass(), ex);
        }
        return "no key";
    }
    public String cmdGetLog(Object input) {
        
        // input must be a Long array whose first two elements are the start and end of the range
        // passed to LogReader.readEntries.
        long dateFrom = ((Long[])input)[0];
        long dateTo = ((Long[])input)[1];
        String ls = System.getProperty("line.separator");
        StringWriter sw = new StringWriter();
        try {
            LogEntry[] list = LogReader.readEntries(dateFrom, dateTo);
            for (int i = 0; i < list.length; i++) {
                sw.write(list[i].toString());
                sw.write(ls);
            }
        }
        catch(OutOfMemoryError oome){
            // Entries already written stay in the result, and the localized too-long notice is
            // appended after them.
            sw.write(new BundleCache().getString(Locale.ENGLISH, "log.toolonglog"));
        }
        return sw.toString();
    }
    public String fullDescriptionForUsersInSystem(Object input) {
        String ls = System.getProperty("line.separator");
        StringBuffer sb = new StringBuffer();
        
            // Each listed session adds a line break, a tab, the user's name and login, and the
            // name and URL of the user's site.
            Object sessionRegistry = servletContext.getAttribute("activesessions");
            if (sessionRegistry != null) {
                SessionRegistry registry = (SessionRegistry) sessionRegistry;
                Enumeration ids = registry.getSessionIds();
                while (ids.hasMoreElements()) {
                    String sessionId = (String)ids.nextElement();
                    // Any failure for one session, such as a missing user or site, drops that
                    // session from the text without stopping the loop.
                    try {
                        javax.servlet.http.HttpSession session = registry.getSession(sessionId);
                        User user = (User)session.getAttribute("user");
                        Engine engine = Engine.getInstance();
                        Site site = engine.getSite(user.getSiteId());
                        sb.append(new StringBuffer().append(ls)
                        .append("\tUser: ")
                        .append(user.getFirstName()).append(" ").append(user.getLastName())
                        .append(" (").append(user.getLogin()).append(") site - ")
                        .append(site.getName()).append(" (")
                        .append(site.getURL()).append(")").toString());
                        }
                        catch(Exception e1){}
                    }
                }
        return sb.toString();
    }
    public Integer maxCacheSize(Object input) {
        return new Integer(EntityCache.getCapacity());
    }
    public Boolean clearCache(Object input) {
        try {
            EntityCache.clearCache();
        }
        catch(Exception exception) {
                // False only if clearing throws; true otherwise.
                return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }
    public Integer usersOnSites(Object siteId) {
        
        int ret = 0;
        if(siteId != null)
        {
            // siteId is a comma-separated String of site keys, and each trimmed key's count is
            // added. For example, "3, 7" gives countForKey("3") + countForKey("7").
            StringTokenizer st = new StringTokenizer((String)siteId, ",");
            while(st.hasMoreTokens()) {
                String id = st.nextToken().trim();
                ret += StatsUtil.countForKey(id);
            }
        }
        else
        {
            // Without a site list the overall online count is returned.
            ret = StatsUtil.getOnlineCount();
            
        }
        return new Integer(ret);
    }
}
