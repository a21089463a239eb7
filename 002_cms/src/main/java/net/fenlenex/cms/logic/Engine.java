/*
 * Serves as the single process-wide entry point through which the rest of the CMS reads and writes
 * users, groups, sites, sections, pages, templates, resources, messages, visitors and statistics.
 * Most methods forward to the ConnectionPool backend, while single-entity reads go through
 * EntityCache and most writes evict the touched ids from it. Writes that can clash between editors
 * first take an in-memory lock in the shared lockedEntities vector, keyed by entity id and owned
 * by a session id, and release it afterwards. Saving content re-registers the internal links found
 * in its markup, and publishing or withdrawing a page rewrites those links in every owning token
 * by inserting or removing a '#' prefix. Permissions are long bit masks combined from a user's own
 * allow/deny pair and the bits of its groups. activate or activateWith must succeed before the
 * backend is usable; the first success schedules the stored tasks and an hourly ReloadTask that
 * rebuilds the per-site license table.
 */
package net.fenlenex.cms.logic;

import javax.imageio.ImageIO;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.security.Key;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.transform.TransformerException;

import jregex.Pattern;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.backup.SiteBackup;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.base.exception.DuplicateLanguageException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.context.Context;
import net.fenlenex.cms.context.ContextFactory;
import net.fenlenex.cms.event.BaseEvent;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.event.TimedEvent;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Element;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.SiteArea;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.exception.LogicException;
import net.fenlenex.cms.logic.exception.LogicRuntimeException;
import net.fenlenex.cms.logic.exception.ProcessingException;
import net.fenlenex.cms.logic.exception.ResourceNotFoundException;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.exception.TemplateParseException;
import net.fenlenex.cms.logic.exception.TransformException;
import net.fenlenex.cms.logic.image.decoder.ImageLoader;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.scheduler.TaskScheduler;
import net.fenlenex.cms.logic.naming.TemplateTransformer;
import net.fenlenex.cms.logic.naming.TemplateTransformer2;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.DependencyFinder;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.LongArrays;
import net.fenlenex.cms.logic.util.PageIndexer;
import net.fenlenex.cms.logic.util.ReferenceFinder;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.common.mail.MailSender;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInPersonal;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.BackupBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModuleType;
import net.fenlenex.cms.view.servlets.FrontOffice;
import net.fenlenex.cms.view.support.SessionRegistry;
import net.fenlenex.cms.visitor.VisitorInfo;

/**
 * Mixes static state shared by every caller (the lock list, backend, lock timeout, verbose flag
 * and singleton) with per-instance state: the license table, memory monitor and delayed indexer
 * thread. getInstance creates the one instance on first use, and several static helpers reach
 * instance methods through it.
 */
public class Engine {
    /**
     * Milliseconds, 10,000 by default, that deleteSectionContent tolerates a run of consecutive
     * ResourceStoreExceptions on children before aborting. The clock starts at the first failure
     * of the run and restarts after any success. Changed through setLockTimeout.
     */
    private static long lockTimeout = 10*1000L;
    /**
     * Shared backend that nearly every method delegates to. The constructor sets it from
     * ConnectionPool.getInstance and shutdown sets it to null, after which any delegating call
     * throws NullPointerException until getInstance builds a new Engine.
     */
    private static ConnectionPool backend = null;
    /**
     * Singleton built by getInstance. sendNotification and several instance methods call through
     * this field rather than this, so getInstance must have run before them.
     */
    private static Engine instance = null;
    public static Key key = null;
    /**
     * ensureBackend holds this monitor while it inspects the backend and the pool's data source.
     */
    public static Object lockMonitor = new Object();
    /**
     * applyFlags logs the previous value and then stores the localized license error text it is
     * about to throw.
     */
    private static String lastError;
    /**
     * Set from bit 2 by applyFlags and reported as the last element of getLicenseSummary.
     * findSiteByUrl also reads it when deciding whether a LogicRuntimeException is rethrown.
     */
    private static boolean verbose = true;
    /**
     * License info per site, keyed by site id as a decimal string, or cleanSite1, cleanSite2 and
     * so on for entries that match no site. Each value is a map holding siteName, licenseType and
     * licenseCount strings. ReloadTask and reindexLicenses replace the whole map while holding the
     * monitor of the old instance.
     */
    private HashMap siteLicenses = new HashMap(0);
    public static final boolean DEBUG = false;

    /**
     * One SessionToken per held lock. lock, unlock and isLocked find entries with indexOf, so each
     * lookup is linear in the number of held locks. SessionToken.equals decides which entries
     * count as the same entity.
     */
    private static Vector lockedEntities = new Vector();
    /**
     * Started by the constructor and stopped by shutdown.
     */
    private MemoryMonitor memoryMonitor;
    /**
     * Background thread started in the constructor that keeps delayed jobs keyed by XML part id.
     * updateData, saveXmlPart and updateXmlPart cancel the jobs for a part and queue new ones at
     * its publication and unpublication times. deleteXmlPart cancels them.
     */
    private DelayedTaskThread indexer;

    /**
     * Private, so getInstance controls creation. Each construction binds the static backend and
     * starts two new threads: the memory monitor and the indexer.
     */
    private Engine() {
        backend = ConnectionPool.getInstance();
        memoryMonitor = new MemoryMonitor();
        indexer = new DelayedTaskThread();
        indexer.start();
    }

    /**
     * Builds the license list that ReloadTask indexes into siteLicenses. The loop bound is 1, so
     * only sites[0] is described, and every entry gets licenseType "1" and licenseCount "3". When
     * there are no sites, sites[0] throws inside the inner try, so the entry still appears, with
     * an empty name. The outer catch runs only when getSites itself throws, and it adds the same
     * single entry with an empty name.
     */
    private ArrayList describeLicenses() {
        ArrayList result = new ArrayList();
        try {
            Site[] sites = getSites();
            for (int i=0;i<1;i++) {
                HashMap sinfo = new HashMap();
                try {
                    sinfo.put("siteName",sites[i].getURL());
                } catch (Exception e) {
                    sinfo.put("siteName","");
                }
                sinfo.put("licenseType",String.valueOf(1));
                sinfo.put("licenseCount",String.valueOf(3));
                result.add(sinfo);
            }
            return result;
        } catch (Exception e) {
            HashMap sinfo = new HashMap();
            sinfo.put("siteName","");
            sinfo.put("licenseType",String.valueOf(1));
            sinfo.put("licenseCount",String.valueOf(3));
            result.add(sinfo);
        }
        return result;
    }

    /**
     * Synchronized on the class, so concurrent first calls still create a single Engine. After
     * shutdown clears instance, the next call builds a fresh one, starting new background threads.
     */
    public static synchronized Engine getInstance() {
        if (instance == null) {
            instance = new Engine();
        }
        return instance;
    }

    /**
     * Bit 0x10 logs the previous lastError, stores the localized 'errors.unknownLicenseError' text
     * and throws LogicRuntimeException without changing verbose. Otherwise bit 2 alone sets
     * verbose. For example, 0x12 throws, 0x02 sets verbose to true, and 0x01 sets it to false.
     */
    public static void applyFlags(int flags) {
        if ((flags & 0x10) == 0x10) {
            Log2.log(Log2.WARN_LEVEL, Engine.class, lastError);
            lastError = new BundleCache().getString(new Locale(currentLanguage()),
                                                    "errors.unknownLicenseError");
            throw new LogicRuntimeException(lastError);
        }
        if ((flags & 2) == 2) {
            verbose = true;
        }
        else {
            verbose = false;
        }
    }

    /**
     * Falls back to English whenever the system record cannot be read, including before the
     * backend is initialized, so callers always get a language code.
     */
    public static String currentLanguage() {
        String lang;
        try {
            lang = Engine.getInstance().getSystem().getLanguage();
        } catch (Exception e) {
            lang = Locale.ENGLISH.getLanguage();
        }
        return lang;
    }

    /**
     * Hands a one-off ReloadTask to the scheduler. Unlike activateWith, it sets neither a period
     * nor a reloadable interval on the task.
     */
    public void scheduleReload() {
        ReloadTask task = new ReloadTask(this);
        TaskScheduler.getInstance().schedule(task);
    }

    public void ensureBackend() {
        synchronized(Engine.lockMonitor) {
            if (Engine.backend != null) {
                if (ConnectionPool.dataSource != null) {
                }
            }
        }
    }

    /**
     * Flattens the license table into name, type and count triples in map iteration order, then
     * appends the verbose flag, so n sites give 3n+1 strings. The copy and the flag are taken
     * under the table's monitor so the loop runs without holding it. HashMap.clone is shallow, so
     * the inner per-site maps are shared with the table.
     */
    public String[] getLicenseSummary() {
        HashMap sl;
        boolean xverbose;
        synchronized(siteLicenses) {
            sl = (HashMap)siteLicenses.clone();
            xverbose = verbose;
        }
        ArrayList result = new ArrayList();
        for (Object value : sl.values()) {
            HashMap sinfo = (HashMap)value;
            result.add(sinfo.get("siteName"));
            result.add(sinfo.get("licenseType"));
            result.add(sinfo.get("licenseCount"));
        }
        result.add(String.valueOf(xverbose));
        return (String[])result.toArray(new String[0]);
    }

    /**
     * Rekeys license entries by the id of the site whose URL equals siteName. Entries with no
     * matching site, or whose lookup throws DatabaseException, get cleanSite1, cleanSite2 and so
     * on in list order. Two entries naming the same site share a key and the later one wins. A
     * null list gives an empty map.
     */
    private static HashMap indexSites(ArrayList license) {
        HashMap result = new HashMap();
        int counter = 1;
        if (license != null) {
            for (int i=0;i<license.size();i++) {
                HashMap sinfo = (HashMap)license.get(i);
                String name = (String)sinfo.get("siteName");
                Entity site = null;
                try {
                    site = Engine.getInstance().findSiteByUrl(name);
                } catch (DatabaseException e) {
                    Log2.logError(Engine.class,e);
                }
                String siteKey;
                if (site != null) {
                    siteKey = String.valueOf(site.getId());
                } else {
                    siteKey = "cleanSite"+(counter++);
                }
                result.put(siteKey, sinfo);
            }
            return result;
        }
        return result;
    }

    /**
     * Activates with a freshly constructed AppSettings.
     */
    public synchronized boolean activate() throws DatabaseException2{
        return activateWith(new AppSettings());
    }

    /**
     * Throws DatabaseException2 unless the settings are both licensed and database-configured.
     * Only the call that finds ConnectionPool.dataSource unset initializes the pool and schedules
     * work. Later calls just store state and return true.
     */
    public synchronized boolean activateWith(final AppSettings settings)
        throws DatabaseException2{
        if (!settings.isLicensed() || !settings.isDatabaseConfigured()) {
            throw new DatabaseException2();
        } else {
            synchronized (backend) {
                if (ConnectionPool.dataSource == null) {
                    // Initialization happens under the backend's monitor, so two activations
                    // cannot both see a null data source and initialize twice.
                    boolean result = backend.initialize(settings);
                    if (result) {
                        TaskScheduler scheduler = TaskScheduler.getInstance();
                        try {
                            // Stored tasks are scheduled first. A DatabaseException while loading
                            // them is logged and activation still proceeds.
                            SchedulerTask[] tasks = getTasks();
                            for (int i=0;i<tasks.length;i++) {
                                scheduler.schedule(tasks[i]);
                            }
                        } catch (DatabaseException e) {
                            Log2.logError(getClass(), e);
                        }
                        // The reload runs once right away so siteLicenses is filled immediately,
                        // then is scheduled with a one-hour period.
                        ReloadTask reloadtask = new ReloadTask(this);
                        reloadtask.setPeriod(ReloadTask.HOUR_MS);
                        reloadtask.setReloadable(ReloadTask.HOUR_MS);
                        reloadtask.execute();
                        scheduler.schedule(reloadtask);
                        // save current state
                        storeState();
                    }
                    // When initialization fails, nothing is scheduled, state is not stored, and
                    // false is returned.
                    return result;
                } else {
                    storeState();
                    return true;
                }
            }
        }
    }

    public void refreshBackend() {
        backend.refresh();
    }

    public User loadUser(final String username, final String password,
                         final long siteId) throws DatabaseException {
        // Site-scoped credential lookup only; findUserOnSite adds the global fallback.
        return backend.findUserOnSite(username, password, siteId);
    }

    /**
     * This method loads user by login and password from given site,
     * and if it is not on site it load him by login and password
     * globally
     */
    public User findUserOnSite(String username, String password, Site site)
        throws DatabaseException {
        User result;
        if (site != null) {
            result = backend.findUserOnSite(username, password, site.getId());
            if (result == null) {
                result = instance
                    .loadUserByCredentials(username,password);
            }
        }
        else {
            result = instance
                .loadUserByCredentials(username,password);
        }
        return result;
    }

    public CMSSystem getSystem() throws DatabaseException {
        return backend.getSystem();
    }

    public CMSSystem saveSystem(CMSSystem system)
    throws DatabaseException {
        return backend.saveSystem(system);
    }

    public User loadUserByCredentials(final String username, final String password)
        throws DatabaseException {
        return backend.findUser(username, password);
    }

    public User getFirstSystemAdministrator() throws DatabaseException {
        return backend.getFirstSystemAdministrator();
    }

    public User[] getUnassignedSiteAdministrators() throws DatabaseException {
        return backend.getUnassignedSiteAdministrators();
    }

    /**
     * Sort code 1 is not passed to the backend. Users are loaded with sort code 0 ascending and
     * ordered in memory by permission. Any other code is sorted by the backend.
     */
    public User[] getUsers(long parent, int sortBy, boolean ascending)
    throws DatabaseException {
        User[] result;
        if (sortBy == 1) {
            result = backend.getUsers(parent,"",-1,0,true);
            // The throwaway User exists only because PermissionComparator is an inner class and
            // needs an enclosing instance to be created.
            Arrays.sort(result, (new User(0L,"","","","",0L)).new PermissionComparator(ascending));
        } else {
            result = backend.getUsers(parent,"",-1,sortBy,ascending);
        }
        return result;
    }

    /**
     * Unlike getUsers, passes sort code 1 to the backend as well and then re-sorts by permission
     * in memory.
     */
    public User[] findUsers(long parent, final String mask, int enabled, int sortBy,
        boolean ascending) throws DatabaseException {
        User[] result = backend.getUsers(parent,mask,enabled,sortBy,ascending);
        if (sortBy == 1) {
            Arrays.sort(result, (new User(0L,"","","","",0L)).new PermissionComparator(ascending));
        }
        return result;
    }

    /**
     * Finds users by mask and group and keeps those of the given type
     * (0 - all types), except the site administrator.
     */
    public User[] findUsersOfType(long siteAdminId, String mask, int type,
                        String group, int enabled, int sortBy,
                        boolean ascending)
            throws DatabaseException {
        // The backend query runs before the type check, so an invalid type still costs a query.
        User[] tempUsers = backend.findUsers(mask,group,enabled,sortBy,ascending);
        // Any type other than 0 (all), 1 or 2 yields an empty array.
        if (type != 1 & type != 2 & type != 0) {
            return new User[0];
        }
        ArrayList filteredUsers = new ArrayList(tempUsers.length);
        for (int i=0;i<tempUsers.length;i++) {
            User user = tempUsers[i];
            if (user.getId() != siteAdminId
                && (type == 0 | user.getPermission().getState() == type)) {
                // Sort code 1 only splits users in two. When ascending, system administrators are
                // appended and everyone else is pushed to the front; when descending, the reverse.
                // Each push to the front reverses the relative order of the users pushed.
                if (sortBy == 1) {
                    if (ascending == (user.getPermission().getState() == User.SYSTEM_ADMIN)) {
                        filteredUsers.add(user);
                    } else {
                        filteredUsers.add(0,user);
                    }
                } else {
                    filteredUsers.add(user);
                }
            }
        }
        return (User[])filteredUsers.toArray(new User[0]);
    }

    /**
     * Tries the cache under site id 0 first, and falls back to backend.loadUser on a miss or
     * CacheException. The loaded user is not put into the cache by this method.
     */
    public User getUser(final long id) throws DatabaseException, CacheException {
        User user = null;
        try {
            user = (User)EntityCache.getEntity(id, 0L);
        } catch (CacheException e) {
        }
        if (user == null) {
            user = backend.loadUser(id);
        }
        return user;
    }

    public User saveUser(User entity) throws DatabaseException, ValidationException {
        return backend.saveUser(entity);
    }

    public boolean isLoginTaken(final String name, final long siteId)
    throws DatabaseException {
        return backend.isLoginTaken(name,siteId);
    }

    /**
     * A new user (id 0) is saved without locking. An existing user must get the lock or
     * ResourceStoreException is thrown. The user is then updated, evicted and unlocked.
     */
    public void updateUser(final User user, final String sessionId)
    throws DatabaseException, ResourceStoreException, ValidationException {
        if (user.getId() == 0L) {
            saveUser(user);
        } else {
            if (!lockEntity((Entity)user,sessionId)) {
                throw new ResourceStoreException("User locked!");
            }
            // A site administrator bound to a site also gets an entry in that site's user
            // permissions. FlagPair(-1, 0) passes an allowed value with every bit set. Saving the
            // site goes through updateData under the same session; a failure there is only logged.
            if (user.getPermission().getState() == User.SITE_ADMIN
                && user.getSiteId() > 0L) {
                Data site = getSite(user.getSiteId());
                site.getUserPermissions().put(new Long(user.getId()),
                        new FlagPair(-1L, 0L));
                try {
                    updateData(site, user.getSiteId(),user.getId(),sessionId);
                } catch (Exception e) {
                    Log2.logRoot("cannot set site admin's permisions on site:");
                    Log2.logError(getClass(), e);
                }
            }
            backend.updateUser(user);
            EntityCache.removeEntity(user.getId());
            unlockEntity(user,sessionId);
        }
    }

    /**
     * On success, clears the entire entity cache rather than evicting one id.
     */
    public void updateGroup(final Group data,final long siteID,final String sessionId )
    throws DatabaseException, ResourceStoreException {
        if (lockEntity(data,sessionId)) {
            backend.updateGroup(data,siteID);
            EntityCache.clearCache();
            unlockEntity(data,sessionId);
        }
        else {
            throw new ResourceStoreException("Group locked!");
        }
    }

    public Group createGroup(Group group,long siteID)
    throws DatabaseException, GenericException {
        return backend.createGroup(group,siteID);
    }

    public boolean isGroupNameTaken(final String name, final long siteID) throws DatabaseException {
        return backend.isGroupNameTaken(name,siteID);
    }

    /**
     * Locks by raw id under the session. A lock held by another session gives
     * ResourceStoreException.
     */
    public void deleteGroup(final long id,final long siteId,final String sessionId)
    throws DatabaseException,ResourceStoreException {
        if (lock(id,sessionId)) {
            backend.deleteGroup(id,siteId);
            EntityCache.removeEntity(id);
            unlock(id,sessionId);
        }
        else {
            throw new ResourceStoreException("Group locked!");
        }
    }

    /**
     * Returns the backend's result once the lock is granted; a refused lock always throws instead.
     */
    public boolean deleteUser(final long id,final String sessionId)
    throws DatabaseException,ResourceStoreException {
        if (lock(id,sessionId)) {
            boolean result = backend.deleteUser(id);
            EntityCache.removeEntity(id);
            unlock(id,sessionId);
            return result;
        }
        throw new ResourceStoreException("User locked!");
    }

    public Group[] getUserGroups(final long userId,final long siteId)
    throws DatabaseException {
        return backend.getUserGroups(userId, siteId);
    }

    /**
     * Returns null on a cache miss, on a swallowed CacheException, or when the id holds a
     * non-Group. Unlike getUser there is no backend fallback, so callers that dereference the
     * result need the group to be cached for that site.
     */
    public Group getGroup(long groupId, final long siteId) throws DatabaseException, CacheException {
        Entity entity = null;
        try {
            entity = EntityCache.getEntity(groupId, siteId);
        } catch (CacheException e) {
        }
        if (entity instanceof Group) {
            return (Group)entity;
        }
        return null;
    }

    public Group[] listSubgroups(final long id,final long siteId)
    throws DatabaseException {
        return backend.listSubgroups(id, siteId);
    }

    /**
     * Returns the site groups that are not among the groups of the user.
     */
    public Group[] getGroupsNotIn(final long parentId,final long userId,
                    final long siteId) throws DatabaseException {
        // first holds the groups of userId and second holds the site's groups. The result is the
        // site groups with no matching id in first; the check is a nested loop, so the cost is
        // n·m.
        Group[] first = backend.getUserGroups(userId, siteId);
        Group[] second = backend.listSubgroups(parentId, siteId);
        ArrayList result = new ArrayList();
        boolean found = false;
        for (int j=0; j<second.length; j++) {
            for (int i=0; i<first.length; i++) {
                found = false;
                if (second[j].getId() == first[i].getId()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(second[j]);
            }
        }
        Group[] returnResult = new Group[result.size()];
        result.toArray(returnResult);
        return returnResult;
    }

    /**
     * Membership 0 keeps every user from findUsers. A code that FlagPair.fromState does not map
     * keeps users whose permission equals none of the pairs for states 1 to 8 and who can log on
     * (or any, when enabled is -1). Any other code delegates to filterUsersByRole. A non-empty
     * group string is then used as a case-insensitive wildcard over 'first middle last' names, not
     * over group membership.
     */
    public User[] filterUsers(String mask, int membership, String group,
                    int enabled, long parentId, int sortBy, boolean ascending)
                    throws DatabaseException {
        User[] users;
        if (membership == 0) {
            users = findUsers(parentId,mask,enabled,sortBy,ascending);
        } else if (FlagPair.fromState(membership) == null) {
            ArrayList withRole = new ArrayList();
            User[] allUsers = findUsers(parentId,mask,enabled,sortBy,ascending);
            // States 1 to 8 are collected first so the second pass can keep the rest; indexOf
            // compares with User.equals.
            for (int i=1;i<9;i++) {
                FlagPair fp = FlagPair.fromState(i);
                for (int j=0;j<allUsers.length;j++) {
                    if (allUsers[j].getPermission().equals(fp)) {
                        withRole.add(allUsers[j]);
                    }
                }
            }
            ArrayList withoutRoles = new ArrayList();
            for (int i=0;i<allUsers.length;i++) {
                if (withRole.indexOf(allUsers[i]) == -1
                    && (allUsers[i].isCanLogon() || enabled == -1)) {
                    withoutRoles.add(allUsers[i]);
                }
            }
            User[] withoutRolesArray = new User[withoutRoles.size()];
            withoutRoles.toArray(withoutRolesArray);
            users = withoutRolesArray;
        } else {
            users = filterUsersByRole(mask,FlagPair.fromState(membership),group,enabled,
                                 parentId,sortBy,ascending);
        }

        if (!group.equals("")) {
            // turn the wildcard mask into a regular expression
            int index;
            String regex = group;
            String converted = "";

            while ((index = regex.indexOf("*")) != -1) {
                converted += regex.substring(0, index) + ".*";
                regex = regex.substring(index + 1);
            }
            regex = converted + regex;

            while ((index = regex.indexOf("?")) != -1) {
                regex = regex.substring(0, index) + "." + regex.substring(index + 1);
            }

            ArrayList result = new ArrayList();
            for (int i=0;i<users.length;i++) {
                // Names are joined with single spaces, so a null middle name contributes the text
                // 'null' between the spaces.
                String searchData = users[i].getFirstName() + " "
                                  + users[i].getMiddleName() + " "
                                  + users[i].getLastName();
                if (new Pattern(regex,"i").matcher(searchData).find()) {
                    result.add(users[i]);
                }
            }
            users = new User[result.size()];
            result.toArray(users);
            return users;
        }
        return users;
    }

    /**
     * Keeps users whose permission pair equals membership exactly. Users who cannot log on are
     * dropped unless enabled is -1, on top of the enabled filter already passed to findUsers.
     */
    public User[] filterUsersByRole(String mask, FlagPair membership, String group,
                    int enabled, long parentId, int sortBy,
                    boolean ascending) throws DatabaseException {
        ArrayList withRole = new ArrayList();
        User[] users = findUsers(parentId,mask,enabled,sortBy,ascending);
        for (int i=0;i<users.length;i++) {
            if (users[i].getPermission().equals(membership)
                && (users[i].isCanLogon() || enabled == -1)){
                withRole.add(users[i]);
            }
        }
        User[] result = new User[withRole.size()];
        withRole.toArray(result);
        return result;
    }

    /**
     * Calculate aggregated user rights from the user's own and group permissions.
     * @return Complete rights of given user in the form of long value.
     */
    public long getEffectivePermissions(final User user)
    throws DatabaseException, CacheException {
        // A group bit counts only where the user's own pair neither allows nor denies that bit, so
        // explicit denies beat group grants and explicit allows are always kept. Example: allowed
        // 0b0001, denied 0b0010, group bits 0b0111. The gaps are ...11100, so the groups add
        // 0b0100 and the result is 0b0101.
        long[] groups = user.getGroups();
        long allowNotExplicitly = ~(user.getPermission().getDenied()
                                    | user.getPermission().getAllowed());
        long groupPermission = 0L;
        long siteId = user.getSiteId();
        for (int i=0;i<groups.length;i++) {
            // Each group id is resolved through getGroup, which has no backend fallback, so every
            // group the user lists must be cached for the user's site.
            groupPermission |= getGroup(groups[i],siteId).getPermission().getBits();
        }
        BitFlags flags = new BitFlags(user.getPermission().getAllowed());
        flags.setFlag(allowNotExplicitly & groupPermission, true);
        return flags.getBits();
    }

    /**
     * Compare access rights of given user to test value.
     */
    public boolean hasAllPermissions(final User user, final long compared)
    throws DatabaseException, CacheException{
        // True only when every bit of compared is present. compared 0 always gives true. For
        // example, 768 needs both 512 and 256.
        return (compared & getEffectivePermissions(user)) == compared;
    }

    public Data[] getChildren(final long parentId,final long siteID) throws DatabaseException {
        // The three true flags ask the backend for all three kinds of children that
        // getChildrenOfType can select.
        return backend.getChildren(parentId,siteID,true,true,true);
    }

    /**
     * type is a bit mask: 1, 4 and 8 each switch on one of the backend's three kind flags, in that
     * order. setUserPermissionOnPages passes 4 and treats every result as a Page.
     */
    public Data[] getChildrenOfType(long parentId,long siteID,long type) throws DatabaseException {
        return backend.getChildren(parentId,siteID
            ,(type & 1L) != 0L
            ,(type & 4L) != 0L
            ,(type & 8L) != 0L);
    }

    public boolean checkSectionName(String name, String link, long sectionId, long parentId,
        long siteId) throws DatabaseException {
        return backend.checkSectionName(name,link,sectionId,parentId,siteId);
    }

    /**
     * Replaces data's user and group tables with copies of its parent's tables. Hashtable.clone is
     * shallow, so the copied FlagPair and BitFlags values are shared with the parent. A section's
     * admin then gets a fresh pair allowing bits 2097152, 1048576 and 4194304. Only the in-memory
     * object changes; callers such as createData persist it.
     */
    public boolean inheritPermissions(Data data, long siteId, long userId, String sessionId)
            throws DatabaseException, CacheException, ResourceStoreException{
        try {
            Hashtable groups = (Hashtable)
                ((Data)EntityCache.getEntity(data.getParentId(),siteId)).getGroupPermissions()
                    .clone();
            Hashtable subjects = (Hashtable)
                ((Data)EntityCache.getEntity(data.getParentId(),siteId))
                    .getUserPermissions().clone();
            // The lock is taken after reading the parent, so a missing parent fails with
            // NullPointerException before any lock exists.
            if (!lockEntity(data,sessionId)) {
                ResourceStoreException ex =
                    new ResourceStoreException("Object with id="
                                                    + data.getId()
                                                    + "is locked; "
                                                    +"cannot inherit rights "
                                                    +"from ancestor");
                Log2.logError(getClass(),ex);
                throw ex;
            }
            data.setGroupPermissions(groups);
            data.setUserPermissions(subjects);
            // The parent is evicted even though only the child's tables changed.
            EntityCache.removeEntity(data.getParentId());
            FlagPair flag = new FlagPair();
            flag.setAllowDeny(2097152L,true,false);
            flag.setAllowDeny(1048576L,true,false);
            flag.setAllowDeny(4194304L,true,false);
            if (data.isSection()) {
                data.getUserPermissions().put(new Long(((Section)data).getAdminID()), flag);
            }
            unlockEntity(data, sessionId);
            return true;
        } catch (NullPointerException e) {
            unlockEntity(data,sessionId);
            Log2.logError(getClass(),e);
            return false;
        }
    }

    public void logEvent(BaseEvent event) throws DatabaseException {
        backend.logEvent(event);
    }

    public void logTimedEvent(TimedEvent event) throws DatabaseException {
        backend.logTimedEvent(event);
    }

    public BaseEvent[] getEvents(long userId, long from, long to, int type) throws DatabaseException {
        return backend.getEvents(userId, from, to, type);
    }

    public TimedEvent[] getTimedEvents(long siteId, long userId, long from,
        long to, int type) throws DatabaseException{
        return backend.getTimedEvents(siteId, userId, from, to, type);
    }

    public void deleteEvents(long fromDate, long toDate) throws DatabaseException {
        backend.deleteEvents(fromDate, toDate);
    }

    public void deleteSiteEvents(long siteId, long fromDate, long toDate) throws DatabaseException {
        backend.deleteSiteEvents(siteId, fromDate, toDate);
    }

    /**
     * @param data data as Section,Page or Template
     * @return Data with new id
     */
    public Data createData(final Data data, final long siteId,final long userId, final String sessionId)
    throws DatabaseException, CacheException ,ResourceStoreException{
        if (data.isSection()) {
            inheritPermissions(data,siteId,userId,sessionId);
            Site site = getSite(siteId);
            ((Section)data).addLanguageRealization(site.getLanguage(),
                                                                     data.getName());
            return backend.createSection((Section)data,siteId);
        }
        if (data.isPage()) {
            Page page = (Page)data;
            inheritPermissions(page, siteId, userId, sessionId);

            /* Copy page write rights to users having 768 permission */
            Entity author = null;
            // A missing author means no users are granted the extra pair. A CacheException is
            // ignored silently; a DatabaseException is logged.
            try {
                author = getUser(page.getAuthorId());
            } catch (CacheException e) {
            } catch (DatabaseException e) {
                Log2.logError(getClass(),e);
            }
            if (author != null) {
                // Candidates are the users under the author's parent, loaded with sort code 0
                // ascending.
                User[] users = instance.getUsers(author.getParentId(),0,true);
                for (int j=0;j<users.length;j++) {
                    // 768 is 512 | 256, so both bits must be in the user's effective set. Such
                    // users get FlagPair(5242880, 0), and 5242880 is 4194304 | 1048576.
                    if (hasAllPermissions(users[j],768L)){
                        page.getUserPermissions().put
                            (   new Long(users[j].getId())
                            ,   new FlagPair(5242880L, 0L)
                            );
                    }
                }
            }
            Page p = backend.createPage(page,siteId);
            // The backend's returned page is indexed, so the index sees the id it was given.
            new PageIndexer().updatePage(p,siteId);
            return p;
        }
        if (data.isTemplate()) {
            return backend.createTemplate((Template)data,siteId);
        }
        return null;
    }

    /**
     * Takes the entity's lock and evicts it, then handles exactly one kind in order: site,
     * section, page or template. A refused lock throws ResourceStoreException naming the data.
     */
    public void updateData(Data data, final long siteID, final long userId, final String sessionId)
    throws DatabaseException
    ,ResourceStoreException, CacheException {
        if (lockEntity(data,sessionId)) {
            EntityCache.removeEntity(data.getId());
            if (data.isSite()) {
                backend.updateSite((Site)data);
                unlockEntity(data,sessionId);
                return;
            }
            if (data.isSection()) {
                backend.updateSection((Section)data, siteID, userId);
                unlockEntity(data,sessionId);
                return;
            }
            if (data.isPage()) {
                Page page = (Page)data;
                // Pending index jobs for the page's XML part are cancelled before new ones are
                // queued, so a changed date never leaves an old job behind. A time of 0 queues
                // nothing.
                indexer.cancel(page.getXMLID());
                if (page.getPublicationTime() != 0L) {
                    indexer.schedule(page.getPublicationTime(),page.getXMLID(),
                        siteID);
                }
                if (page.getUnpublicationTime() != 0L) {
                    indexer.schedule(page.getUnpublicationTime(),page.getXMLID(),
                        siteID);
                }
                try {
                    // 0x28 is 8 | 32. Both state bits and a true status enable links to the page;
                    // otherwise every link to it is disabled with a '#'. For example, state 40 or
                    // 41 qualifies, state 8 does not.
                    if ((page.getState() & 0x28) == 40
                        && page.getStatus()) {
                        // A page without a cached XML part gets a CacheException here, which is
                        // logged as a warning so the save still proceeds.
                        enableReferences(getXmlPart(page.getXMLID(), siteID), siteID, userId);
                    } else {
                        disableReferences(getXmlPart(page.getXMLID(), siteID), siteID, userId);
                    }
                } catch (CacheException e) {
                    Log2.log(Log2.WARN_LEVEL, getClass(), "No xml - cannot update references");
                }
                backend.updatePage(page, siteID, userId);
                // With a non-zero XML id, the part and its content token are evicted so the next
                // read sees the saved content, and the page is re-indexed.
                if (page.getXMLID() != 0L) {
                    XMLPart part = getXmlPart(page.getXMLID(), siteID);
                    EntityCache.removeEntity(part.getId());
                    EntityCache.removeEntity(getToken(part.getContentID(),siteID).getId());
                    new PageIndexer().updatePage(page, siteID);
                }
                unlockEntity(data,sessionId);
                return;
            }
            if (data.isTemplate()) {
                backend.updateTemplate((Template)data,siteID,userId);
                Template template = (Template)data;
                // The refresh runs only when the template has an XSL id. Its XML part and content
                // token are evicted. The Limits record at that id takes enabled from isDraft, the
                // author, and the message from the notes. It is saved under the same session, and
                // its token (id limits.getMaxCount()) evicted. Every page using the template is
                // then re-indexed.
                if (template.getXSLID() != 0L) {
                    XMLPart part = getXmlPart(template.getXMLID(),siteID);
                    EntityCache.removeEntity(part.getId());
                    Token xml = getToken(part.getContentID(),siteID);
                    EntityCache.removeEntity(xml.getId());

                    Limits limits = getLimits(template.getXSLID(),siteID);
                    limits.setEnabled(template.isDraft());
                    limits.setAuthorId(template.getAuthorId());
                    limits.setMessage(template.getNotes());
                    updateLimits(limits,siteID,userId,sessionId);
                    EntityCache.removeEntity(limits.getId());
                    Token xsl = getToken(limits.getMaxCount(),siteID);
                    EntityCache.removeEntity(xsl.getId());

                    Page[] p = backend.getPagesByTemplate(template.getId(),siteID);
                    PageIndexer pageIndexer = new PageIndexer();
                    for (int i=0;i<p.length;i++) {
                        pageIndexer.updatePage(p[i],siteID);
                    }
                }
                unlockEntity(data,sessionId);
                return;
            }
            return;
        }
        throw new ResourceStoreException(data.getName() + " is locked!");
    }

    /**
     * Sections are refused with IllegalArgumentException; removeSection handles them. A page is
     * removed from the index and each realization's links are disabled, its outgoing link records
     * deleted and any shadow part removed, before the image resource and the page. A template's
     * realizations and base part lose their outgoing link records before the template is deleted.
     */
    public void deleteData(final Data data,final long siteId,final String sessionId
                 )throws DatabaseException, ResourceStoreException {

        if (lockEntity(data,sessionId)) {
            EntityCache.removeEntity(data.getId());
            if (data.isSection()) {
                throw new IllegalArgumentException(
                    "Section cannot be removed by this method. Use Engine.removeSection()");
            }
            if (data.isPage()) {
                new PageIndexer().removePageEntries(data.getId(), siteId);
                Page[] pages = getPageRealizations((Page)data,siteId);
                for (int i=0;i<pages.length;i++) {
                    XMLPart part = getXmlPartRealization(((Page)data).getId(),
                                      pages[i].getLanguage(), siteId);
                    try {
                        disableReferences(getXmlPartRealization(((Page)data).getId(),
                                           pages[i].getLanguage(), siteId),
                                       siteId,
                                       backend.getUsersBySite(siteId)[0].getId());
                        deleteLinks(siteId, part.getContentID());
                    } catch (CacheException e) {
                    }
                    long shadowId = part.getShadowPageId();
                    // A positive shadow page id points to a shadow XML part. Its token is deleted
                    // under the same session, then the part. A CacheException means it is already
                    // gone and is logged at info level.
                    if (shadowId > 0L) {
                        try {
                            deleteToken(getXmlPart(shadowId,siteId).getContentID(),siteId,sessionId);
                            backend.deleteXmlPart(shadowId,siteId);
                        } catch (CacheException ex) {
                            Log2.log(Log2.INFO_LEVEL, getClass(),
                                "Cannot delete shadow XML with id="+shadowId
                                + " 'cause it already removed.");
                        }
                    }
                }
                backend.deleteResource(((Page)data).getImageId(),siteId);
                backend.deletePage(data.getId(),siteId);
            }
            if (data.isTemplate()) {
                new PageIndexer().removePageEntries(data.getId(), siteId);
                // For each realization, link records owned by both its XML token and its Limits
                // token (getMaxCount) are deleted.
                Template[] templates = getTemplateRealizations((Template)data,siteId);
                for (int i=0;i<templates.length;i++) {
                    deleteLinks(siteId, getXmlPartRealization(((Template)data).getId(),
                                          templates[i].getLanguage(),siteId)
                                .getContentID());
                    deleteLinks(siteId, getLimitsRealization(((Template)data).getId(),
                                          templates[i].getLanguage(),siteId)
                                .getMaxCount());
                }
                // The template's own XML and Limits tokens lose their link records too; a missing
                // entry is skipped.
                try {
                    deleteLinks(siteId, getXmlPart(((Template)data)
                                                .getXMLID(),siteId).getContentID());
                    deleteLinks(siteId, getLimits(((Template)data)
                                                .getXSLID(),siteId).getMaxCount());
                } catch (CacheException e) {
                }
                backend.deleteTemplate(data.getId(),siteId);
            }
            unlockEntity(data,sessionId);
            return;
        }
        throw new ResourceStoreException(data.getName() + " is locked!");
    }

    /**
     * Perform check if class specified has personal restriction.
     * @param className Class name for search restrictions
     * @return false if the class is restricted in Personal Edition, true otherwise
     */
    public boolean isAllowedInPersonal(String className) {
        try {
            // Instantiates the class through its no-argument constructor just to test the marker
            // interface. A class that cannot be loaded or constructed therefore counts as not
            // allowed.
            return !(Class.forName(className).newInstance() instanceof DisabledInPersonal);
        } catch (Throwable e) {
            Log2.logError(getClass(),e);
            return false;
        }
    }

    /**
     * Unlike most cached getters here, a CacheException propagates; a non-Data entity gives null.
     */
    public Data getData(long dataId, long siteId) throws DatabaseException, CacheException {
        Entity entity = EntityCache.getEntity(dataId, siteId);
        if (entity instanceof Data) {
            return (Data)entity;
        }
        return null;
    }

    public String getDataName(final long id,final long siteId)
    throws DatabaseException {
        return backend.getDataName(id,siteId);
    }

    /**
     * Returns null for a cache failure, a missing entry, or a non-Section. A Site id returns the
     * site, since Site values are Sections.
     */
    public Section findSection(long id,final long siteId)
    throws DatabaseException {
        Data data;
        try {
            data = (Data)EntityCache.getEntity(id,siteId);
        } catch (CacheException e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        if (data instanceof Section) {
            return (Section)data;
        }
        return null;
    }

    public Page loadPageRealization(Page page, long siteId) throws DatabaseException{
        return backend.loadPageRealization(page,siteId);
    }

    /**
     * Returns null on a cache miss or when the id holds no Page. Otherwise it sets the requested
     * language and returns the backend's realization for it.
     */
    public Page getPage(long pageId,long siteId,String language)
    throws DatabaseException {
        Entity entity = null;
        try {
            entity = EntityCache.getEntity(pageId,siteId);
        } catch (CacheException e) {
        }
        Page page = null;
        if (entity != null && entity instanceof Page) {
            page = (Page)entity;
        }
        if (page != null) {
            page.setLanguage(language);
            page = loadPageRealization(page,siteId);
        }
        return page;
    }

    public Page[] getPages(long siteId) throws DatabaseException{
        return backend.getPages(siteId);
    }

    /**
     * @return Array of realizations of the page on other languages.
     */
    public Page[] getPageRealizations(Page page,long siteId) throws DatabaseException{
        return backend.getPageRealizations(page,siteId);
    }

    public boolean checkPageName(String name,String link,long pageId,long sectionId,long siteId)
    throws DatabaseException {
        return backend.checkPageName(name,link,pageId,sectionId,siteId);
    }

    /**
     * Locks the entity for the session.
     * @return true if the lock was acquired, false if it is already locked or entity is null
     */
    public boolean lockEntity(final Entity entity, String sessionId) {
        if (entity != null) {
            return lock(entity.getId(),sessionId);
        }
        return false;
    }

    /**
     * A null entity counts as unlocked and returns true.
     */
    public boolean unlockEntity(Entity entity,String sessionId) {
        if (entity != null) {
            return unlock(entity.getId(),sessionId);
        }
        return true;
    }

    /**
     * Grants the lock when no token for the id exists, adding one for this session. The check and
     * the add run under the vector's monitor, so two sessions cannot both win. A re-grant adds no
     * second token, so one unlock releases the entity however many times lock succeeded. A null
     * session id can take a free lock but never re-acquire one.
     */
    public boolean lock(final long id,final String sessionId) {
        SessionToken token = new SessionToken();
        token.id = id;
        token.sessionId = sessionId;
        synchronized (lockedEntities) {
            // SessionToken equality compares the id only, so isLocked finds a lock without a
            // session id. A lock that this session holds already is granted again; another
            // session's lock refuses it.
            int held = lockedEntities.indexOf(token);
            if (held == -1) {
                lockedEntities.add(token);
                return true;
            }
            return sessionId != null && sessionId.equals(((SessionToken)lockedEntities.get(held)).sessionId);
        }
    }

    public boolean isEntityLocked(final Entity entity) {
        return isLocked(entity.getId());
    }

    /**
     * Reads without taking the vector's monitor. Vector.indexOf is itself synchronized, so the
     * answer is a snapshot that may change right after.
     */
    public boolean isLocked(final long id) {
        SessionToken token = new SessionToken();
        token.id = id;
        if (lockedEntities.indexOf(token) == -1) {
            return false;
        }
        return true;
    }

    /**
     * Removes every token for the id whose stored session id equals the argument, and reports
     * whether any was removed. Tokens of other sessions for the same id are stepped over. After a
     * removal the index stays put because the next element has shifted into it.
     */
    public boolean unlock(long id,final String sessionId) {
        SessionToken token = new SessionToken();
        token.id = id;
        boolean result = false;
        try {
            synchronized(lockedEntities) {
                int i = 0;
                while ((i = lockedEntities.indexOf(token,i)) != -1) {
                    if (((SessionToken)lockedEntities.get(i))
                        .sessionId.equals(sessionId)) {
                        lockedEntities.remove(i);
                        result = true;
                        continue;
                    }
                    i++;
                }
                return result;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            Log2.logError(getClass(),e);
        }
        return result;
    }

    public static long getLockTimeout() {
        return Engine.lockTimeout;
    }

    public static void setLockTimeout(long timeout) {
        Engine.lockTimeout = timeout;
    }

    /**
     * This method return privileges limited by global (site) permission.
     * @return int[] Array filled by values from interval [1..8]
     */
    public int[] getPrivileges(final long userId) throws DatabaseException, CacheException {
        int[] rights = new int[0];
        ArrayList rightsList = new ArrayList();
        User user = getUser(userId);
        if (hasAllPermissions(user, 32768L)) {
            rightsList.add(new Long(1L));
        }
        if (hasAllPermissions(user, 2L)) {
            rightsList.add(new Long(2L));
        }
        if (hasAllPermissions(user, 65536L)) {
            rightsList.add(new Long(3L));
        }
        if (hasAllPermissions(user, 131072L)) {
            rightsList.add(new Long(7L));
            rightsList.add(new Long(8L));
            rightsList.add(new Long(5L));
            rightsList.add(new Long(6L));
            rightsList.add(new Long(4L));
        }
        rights = new int[rightsList.size()];
        for (int i=0;i<rightsList.size();i++) {
            rights[i] = ((Long)rightsList.get(i)).intValue();
        }
        return rights;
    }

    /**
     * Constructing new bitflags object from session and latest user permissions.
     */
    public BitFlags getPermissionFlags(final User user, final long permission)
    throws DatabaseException, CacheException{
        return new BitFlags(getEffectivePermissions(user) & permission);
    }

    /**
     * Returns the same three descriptors for bits 4194304, 1048576 and 2097152 with empty labels,
     * whatever user and object are given; only the locale varies.
     */
    public PermissionDescriptor[] describeUserPermissions(User user,Data object,Locale locale) {
        object.getUserPermissions();
        PermissionDescriptor[] pd = new PermissionDescriptor[3];
        pd[0] = new PermissionDescriptor(4194304L,0L,"",locale);
        pd[1] = new PermissionDescriptor(1048576L,0L,"",locale);
        pd[2] = new PermissionDescriptor(2097152L,0L,"",locale);
        return pd;
    }

    /**
     * Builds the same three descriptors as describeUserPermissions; only the locale varies.
     */
    public PermissionDescriptor[] describeGroupPermissions(Group group,Data object,Locale locale) {
        object.getUserPermissions();
        PermissionDescriptor[] pd = new PermissionDescriptor[3];
        pd[0] = new PermissionDescriptor(4194304L,0L,"",locale);
        pd[1] = new PermissionDescriptor(1048576L,0L,"",locale);
        pd[2] = new PermissionDescriptor(2097152L,0L,"",locale);
        return pd;
    }

    /**
     * Lists the allowed single bits 2^0 to 2^18 that belong to one of five masks, each paired with
     * its mask. Several combined or higher bits are then adjusted. The user's language, with no
     * country, picks the descriptor locale.
     */
    public PermissionDescriptor[] describeAllowedPermissions(final User user) {
        ArrayList p = new ArrayList();
        Locale loc = new Locale(user.getLanguage(),"");
        for (int i=0;i<19;i++) {
            long aBits = 0L;
            // (bit | mask) == mask holds exactly when the bit lies inside mask; if several masks
            // held it, the later test would win. For example, bit 512 lies only in 0x4037c =
            // 263036, and bit 2048 only in 0x800. Math.pow is exact for these powers, so the casts
            // lose nothing.
            if (((long)Math.pow(2.0,i) | 0x2800081L) == 41943169L) {
                aBits = 41943169L;
            }
            if (((long)Math.pow(2.0,i) | 0x6000L) == 24576L) {
                aBits = 24576L;
            }
            if (((long)Math.pow(2.0,i) | 0x800L) == 2048L) {
                aBits = 2048L;
            }
            if (((long)Math.pow(2.0,i) | 0x4037cL) == 263036L) {
                aBits = 263036L;
            }
            if (((long)Math.pow(2.0,i) | 0xb8002L) == 753666L) {
                aBits = 753666L;
            }
            // Bits outside all five masks are never listed, even when allowed.
            if (aBits != 0L
                && user.getPermission().isAllowed((long)Math.pow(2.0,i))) {
                p.add(new PermissionDescriptor((long)Math.pow(2.0,i),aBits,"",loc));
            }
        }
        // Removal relies on PermissionDescriptor.equals. The single 512 entry is dropped here so
        // that 768 (512 | 256) can be offered below as one combined entry.
        p.remove(new PermissionDescriptor(512L, 263036L, "", loc));
        // Bits 2^19, 2^23, 2^24 and 2^25 lie above the loop's range and are added here when
        // allowed. 2^19 pairs with 0xb8002 and 2^23 and 2^25 with 0x2800081, the masks that
        // contain them; 2^24 pairs with itself.
        if (user.getPermission().isAllowed(768L)) {
            p.add(new PermissionDescriptor(768L, 263036L, "", loc));
        }
        if (user.getPermission().isAllowed(524288L)) {
            p.add(new PermissionDescriptor(524288L, 753666L, "", loc));
        }
        if (user.getPermission().isAllowed(8388608L)) {
            p.add(new PermissionDescriptor(8388608L, 41943169L, "", loc));
        }
        if (user.getPermission().isAllowed(16777216L)) {
            p.add(new PermissionDescriptor(16777216L, 16777216L, "", loc));
        }
        if (user.getPermission().isAllowed(33554432L)) {
            p.add(new PermissionDescriptor(33554432L, 41943169L, "", loc));
        }
        // The 8192 entry (inside 0x6000) and the 16 entry (inside 0x4037c) are withdrawn after the
        // additions.
        p.remove(new PermissionDescriptor(8192L, 24576L, "", loc));
        p.remove(new PermissionDescriptor(16L, 263036L, "", loc));

        PermissionDescriptor[] pa = new PermissionDescriptor[p.size()];
        p.toArray(pa);
        return pa;
    }

    public long[] listUserIds(final long id,final long siteId) throws DatabaseException {
        return backend.listUserIds(id, siteId);
    }

    public Resource readResource(final HttpServletRequest request)
    throws IOException {
        return backend.readResource(request);
    }

    /**
     * @param data Searched object
     * @param user id of the user who made searching
     * @param permission Bitmask for searching object
     * @return true if object has any flag of the mask set for the user
     */
    public boolean hasPermission(final Data data,final long user,final long permission,final long siteID)
    throws DatabaseException, ResourceStoreException, CacheException {
        return hasPermission(data,new Long(user),permission,siteID);
    }

    /**
     * Per-object counterpart of getEffectivePermissions. The user's explicit pair on data keeps
     * its allowed bits and shields the bits it names from group grants. Group bits come only from
     * groups the user belongs to that also appear in data's group table. True when any bit of
     * permission survives, not all of them, unlike hasAllPermissions.
     */
    public boolean hasPermission(Data data, Long user, final long permission, final long siteID)
    throws DatabaseException, ResourceStoreException, CacheException {
        if (user == null) {
            throw new ResourceStoreException("USER is NULL in method isCanPermissionTo!");
        }
        long allowNotExplicitly = -1L;
        // Starts as -1, all bits set, so with no explicit entry every group bit may grant.
        if (data.getUserPermissions().containsKey(user)) {
            allowNotExplicitly = ~(((FlagPair)data.getUserPermissions().get(user)).getDenied()
                | ((FlagPair)data.getUserPermissions().get(user)).getAllowed());
        }
        long groupPermission = 0L;
        // The user must be cached for this site; a null entry fails at getGroups with
        // NullPointerException.
        User cachedUser = (User)EntityCache.getEntity(user.longValue(),siteID);
        Group[] groups = new Group[cachedUser.getGroups().length];
        ArrayList groupsAssignedToPage =
            new ArrayList(data.getGroupPermissions().keySet());
        ArrayList assignedGroups = new ArrayList();
        ArrayList groupsFin = new ArrayList();
        // Group keys of data are turned into cached Group objects so indexOf below can match them
        // with Group.equals against the user's groups.
        for (int i=0;i<groupsAssignedToPage.size();i++) {
            assignedGroups.add((Group)EntityCache.getEntity(((Long)groupsAssignedToPage.get(i)).longValue(),
                                                            siteID));
        }
        for (int i=0;i<groups.length;i++) {
            groups[i] = (Group)EntityCache.getEntity(cachedUser.getGroups()[i], siteID);
            if (assignedGroups.indexOf(groups[i]) != -1) {
                groupsFin.add(groups[i]);
            }
        }
        Group[] groupsFound = new Group[groupsFin.size()];
        groupsFin.toArray(groupsFound);
        for (int i=0;i<groupsFound.length;i++) {
            // Group table values are BitFlags, while user table values are FlagPair.
            groupPermission |= ((BitFlags)data.getGroupPermissions()
                .get(new Long(groupsFound[i].getId()))).getBits();
        }
        BitFlags flags = new BitFlags(0L);
        try {
            // Without an explicit pair the lookup yields null and the call throws, leaving flags
            // at 0, so only group bits can grant.
            flags = new BitFlags(((FlagPair)data.getUserPermissions().get(user)).getAllowed());
        } catch (Exception e) {
            // no explicit permissions for this user
        }
        flags.setFlag(allowNotExplicitly & groupPermission, true);
        // For example, permission 1048576 against effective bits 5242880 gives 1048576, which is
        // non-zero, so the result is true.
        if ((flags.getBits() & permission) == 0L) {
            return false;
        }
        return true;
    }

    /**
     * Filters findPages by bit 4194304 through hasPermission. A page whose check throws
     * ResourceStoreException is logged and left out. A CacheException ends the loop but still
     * returns the pages collected so far.
     */
    public Page[] findAccessiblePages(long userId,long siteId,int sortBy,boolean ascending,String name,
                                String sectionName,String authorName,int stage,
                                int status)
    throws DatabaseException, CacheException{
        ArrayList result = new ArrayList();
        try {
            Page[] pagesAll = findPages(siteId,sortBy,ascending,name,
                                          sectionName,authorName,stage,status);
            for (int i=0; i<pagesAll.length; i++) {
                try {
                    if (hasPermission(pagesAll[i],new Long(userId),4194304L,siteId)) {
                        result.add(pagesAll[i]);
                    }
                } catch (ResourceStoreException e) {
                    Log2.logError(getClass(),e);
                }
            }
        } catch (CacheException e) {
            Log2.logError(getClass(),e);
        }
        return (Page[])result.toArray(new Page[0]);
    }

    /**
     * Stage -1 means no stage filter. Sort code 3 is still passed to the backend, then redone in
     * memory with Page.StateOrder. A stage filter keeps only pages whose state equals stage
     * exactly, not pages that merely have those bits.
     */
    public Page[] findPages(long siteId,int sortBy,boolean ascending,String name,
                                String sectionName,String authorName,int stage,
                                int status) throws DatabaseException{
        // Fast path: neither the in-memory sort nor the stage filter is needed.
        if (sortBy != 3 && stage == -1) {
            return backend.findPages(name,sectionName,authorName,status,siteId,sortBy,ascending);
        }
        Page[] result = backend.findPages(name,sectionName,authorName,status,siteId,sortBy,ascending);
        if (sortBy == 3) {
            Arrays.sort(result, (new Page()).new StateOrder(ascending));
        }
        if (stage != -1) {
            ArrayList selectedStage = new ArrayList();
            for (int i=0;i<result.length;i++) {
                if (result[i].getState() == stage) {
                    selectedStage.add(result[i]);
                }
            }
            result = new Page[selectedStage.size()];
            selectedStage.toArray(result);
            return result;
        }
        return result;
    }

    public Section getRootSection(long siteId) throws DatabaseException {
        return backend.getRootSection(siteId);
    }

    public boolean hasChildSections(long id, long siteId) throws DatabaseException {
        return backend.hasChildSections(id, siteId);
    }

    /**
     * Returns the pages whose converted content (or that of any realization)
     * contains the given words in sequence.
     */
    public Page[] searchPages(Vector words, Vector pages, long siteId)
    throws DatabaseException, CacheException {
        Set found = new HashSet();
        StringBuffer expression = new StringBuffer("");
        for (int i=0;i<words.size()-1;i++) {
            expression.append((String)words.get(i) + "(\\W|&\\w+;|<[^>]*>)+");
        }
        if (words.size() > 0) {
            expression.append((String)words.lastElement());
        }
        Pattern pattern = new Pattern(expression.toString(), "uis");
        for (int i=0;i<pages.size();i++) {
            Page page = (Page)pages.get(i);
            String text;
            try {
                // Rendered text comes from getConvertedData without shadow. Any failure, including
                // a null transformer, is logged and the page is skipped.
                text = getConvertedData(page.getId(), page.getLanguage(), siteId, false).getTemplate();
            } catch (Exception e) {
                Log2.logError(getClass(), e);
                continue;
            }
            if (pattern.matcher(text).find()) {
                // found is a set, so a page is added at most once, and a match in a realization
                // adds the base page, not the realization.
                found.add(pages.get(i));
            }
            Page[] realizations = backend.getPageRealizations(page, siteId);
            for (int j=0;j<realizations.length;j++) {
                Page realization = realizations[j];
                String realizationText;
                try {
                    realizationText = getConvertedData(realization.getId(), realization.getLanguage(), siteId, false).getTemplate();
                } catch (Exception e) {
                    Log2.logError(getClass(), e);
                    continue;
                }
                if (pattern.matcher(realizationText).find()) {
                    found.add(pages.get(i));
                }
            }
        }
        Page[] result = new Page[found.size()];
        found.toArray(result);
        return result;
    }

    /**
     * Empties a section recursively. A child section is deleted only when its own content was
     * fully removed; pages and templates go through deleteData. Direct resources are deleted only
     * when nothing depends on them. Any kept child or resource makes the result false.
     */
    public boolean deleteSectionContent(Section section, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        boolean result = true;
        Data[] children = getChildren(section.getId(), siteId);
        ResourceItem[] resources = getResourceItems(siteId, section.getId(), 0, 0);
        long startTime = System.currentTimeMillis();
        long failures = 0L;
        for (int i=0;i<children.length;i++) {
            // startTime marks the start of the current run of failures. It is reset on every
            // iteration that begins with no failure pending.
            if (failures == 0L) {
                startTime = System.currentTimeMillis();
            }
            if (children[i].isSection()) {
                if (deleteSectionContent((Section)children[i], siteId, sessionId)) {
                    backend.deleteSection(children[i].getId(), siteId);
                    EntityCache.removeEntity(children[i].getId());
                } else {
                    result = false;
                }
            }
            try {
                if (!children[i].isSection()) {
                    deleteData(children[i], siteId, sessionId);
                }
                failures = 0L;
            } catch (ResourceStoreException e) {
                Log2.logError(getClass(), e);
                failures += 1L;
                // Checked only after a failure. With the default 10,000 ms, failures at 0 ms and
                // 10,001 ms with no success between them abort the whole operation.
                if (System.currentTimeMillis() - startTime > lockTimeout) {
                    throw new ResourceStoreException("Object locked more than lock timeout;operation is incomplete");
                }
            }
        }
        for (int i=0;i<resources.length;i++) {
            // A resource that something still depends on is kept, which makes the result false.
            if (getDependencies(resources[i].getId(), siteId).length == 0) {
                deleteResource(resources[i].getId(), siteId, sessionId);
            } else {
                result = false;
            }
        }
        return result;
    }

    public void removeSection(Section section, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException, TransformException {
        // The section is evicted both before and after deletion so no cached copy outlives it.
        EntityCache.removeEntity(section.getId());
        // A first pass may fail only because resources were still referenced by content it
        // deleted. A second pass retries before giving up with TransformException.
        if (deleteSectionContent(section, siteId, sessionId)) {
            backend.deleteSection(section.getId(), siteId);
        } else {
            if (!deleteSectionContent(section, siteId, sessionId)) {
                throw new TransformException("Section has undeletable resources");
            }
            backend.deleteSection(section.getId(), siteId);
        }
        EntityCache.removeEntity(section.getId());
    }

    /**
     * Resolves a page realization to its XML and XSL tokens and wraps their values in a
     * TemplateTransformer. The XML comes from the realization's part, or from the shadow part
     * PageShadowing resolves when shadow is true. The XSL comes from the template realization's
     * Limits record. A page missing from the cache gives null.
     */
    public TemplateTransformer getConvertedData(long pageId, String language, long siteId, boolean shadow)
    throws DatabaseException, TransformerException, CacheException,
           ProcessingException, ResourceStoreException {
        Page page = (Page)EntityCache.getEntity(pageId, siteId);
        if (page == null) {
            return null;
        }
        // A page without an XML id is only logged; the lookups below then fail and the method
        // returns null.
        if (page.getXMLID() == 0L) {
            Log2.logRoot("Attention: we are inside Engine.getConvertedData() if (p.getXMLID() == 0)");
        }
        page.setLanguage(language);
        Page realization = loadPageRealization(page, siteId);
        try {
            XMLPart part = shadow
                ? (XMLPart)EntityCache.getEntity(PageShadowing.resolveShadowId(realization.getId(), siteId, language), siteId)
                : (XMLPart)EntityCache.getEntity(realization.getXMLID(), siteId);
            Template template = (Template)EntityCache.getEntity(realization.getTemplateID(), siteId);
            template.setLanguage(language);
            Template templateRealization = instance.loadTemplateRealization(template, siteId);
            // A template realization without an XSL id is reported as ProcessingException, which
            // the catch below turns into a logged null.
            if (templateRealization.getXSLID() == 0L) {
                throw new ProcessingException();
            }
            Limits xsl = (Limits)EntityCache.getEntity(templateRealization.getXSLID(), siteId);
            // The Limits record points at the XSL token through getMaxCount, and the part at the
            // XML token through getContentID.
            return new TemplateTransformer(((Token)EntityCache.getEntity(xsl.getMaxCount(), siteId)).getValue(),
                ((Token)EntityCache.getEntity(part.getContentID(), siteId)).getValue());
        } catch (Throwable e) {
            Log2.logError(getClass(), e);
            return null;
        }
    }

    /**
     * A derived template takes its XSL from the parent template's realization but its XML part
     * from its own.
     */
    public TemplateTransformer2 getTransformSource(long templateId, long siteId, String language)
    throws DatabaseException, CacheException {
        Template template = getTemplate(templateId, siteId, language);
        XMLPart part = getXmlPartRealization(templateId, language, siteId);
        Limits xsl = getLimitsRealization(template.isDerived() ? template.getParentTemplateId() : templateId,
            language, siteId);
        return new TemplateTransformer2(((Token)EntityCache.getEntity(xsl.getMaxCount(), siteId)).getValue(),
            ((Token)EntityCache.getEntity(part.getContentID(), siteId)).getValue());
    }

    /**
     * Same pattern as getPage: null on a miss or non-Template, otherwise the realization for
     * language.
     */
    public Template getTemplate(long id, long siteId, String language) throws DatabaseException {
        Entity entity = null;
        try {
            entity = EntityCache.getEntity(id, siteId);
        } catch (CacheException e) {
        }
        Template template = null;
        if (entity instanceof Template) {
            template = (Template)entity;
        }
        if (template != null) {
            template.setLanguage(language);
            template = loadTemplateRealization(template, siteId);
        }
        return template;
    }

    public boolean checkTemplateName(String name, long id, long siteId) throws DatabaseException {
        return backend.checkTemplateName(name, id, siteId);
    }

    public Template[] getTemplates(long siteId) throws DatabaseException {
        return backend.getTemplates(siteId);
    }

    public Template[] getBaseTemplates(long siteId) throws DatabaseException {
        return backend.getBaseTemplates(siteId);
    }

    public Template[] getTemplateRealizations(Template template, long siteId) throws DatabaseException {
        return backend.getTemplateRealizations(template, siteId);
    }

    public Template loadTemplateRealization(Template template, long siteId) throws DatabaseException {
        return backend.loadTemplateRealization(template, siteId);
    }

    public Limits saveLimits(Limits limits, long siteId) throws DatabaseException {
        return backend.saveLimits(limits, siteId);
    }

    /**
     * Refuses with ResourceStoreException when another session holds the id's lock.
     */
    public void deleteRealization(long id, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        if (!lock(id, sessionId)) {
            throw new ResourceStoreException("Entity is blocked!");
        }
        backend.deleteRealization(id, siteId);
        EntityCache.removeEntity(id);
        unlock(id, sessionId);
    }

    /**
     * Before deletion, links to the part elsewhere are disabled with '#', using the site's first
     * user, and any pending index job for the id is cancelled. A part missing from the cache skips
     * the link step.
     */
    public void deleteXmlPart(long id, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        if (!lock(id, sessionId)) {
            throw new ResourceStoreException("Entity is blocked!");
        }
        try {
            disableReferences(getXmlPart(id, siteId), siteId, getUsersBySite(siteId)[0].getId());
        } catch (CacheException e) {
        }
        indexer.cancel(id);
        backend.deleteXmlPart(id, siteId);
        EntityCache.removeEntity(id);
        unlock(id, sessionId);
    }

    public XMLPart getXmlPartRealization(long dataId, String language, long siteId) throws DatabaseException {
        return backend.getXmlPartRealization(dataId, language, siteId);
    }

    public Limits getLimitsRealization(long templateId, String language, long siteId) throws DatabaseException {
        return backend.getLimitsRealization(templateId, language, siteId);
    }

    /**
     * After the token, the link records it owns are deleted too.
     */
    public void deleteToken(long id, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        if (!lock(id, sessionId)) {
            throw new ResourceStoreException("id " + id + " is locked");
        }
        backend.deleteToken(id, siteId);
        deleteLinks(siteId, id);
        EntityCache.removeEntity(id);
        unlock(id, sessionId);
    }

    /**
     * Index jobs are rescheduled from the part's begin and end dates before the save, a date of 0
     * meaning none. The jobs use the id the part carries at that moment.
     */
    public XMLPart saveXmlPart(XMLPart part, long siteId) throws DatabaseException {
        indexer.cancel(part.getId());
        if (part.getBegin_date() != 0L) {
            indexer.schedule(part.getBegin_date(), part.getId(), siteId);
        }
        if (part.getEnd_date() != 0L) {
            indexer.schedule(part.getEnd_date(), part.getId(), siteId);
        }
        return backend.saveXmlPart(part, siteId);
    }

    /**
     * Registers links against the saved token so they carry its id, once with each registerLinks
     * mode.
     */
    public Token saveToken(Token token, long siteId) throws DatabaseException {
        Token saved = backend.saveToken(token, siteId);
        registerLinks(saved, siteId, true);
        registerLinks(saved, siteId, false);
        return saved;
    }

    /**
     * Adds a realization named after the site in its own language before creation, then runs a
     * ReloadTask once right away.
     */
    public Site createSite(Site site) throws DatabaseException {
        site.addLanguageRealization(site.getLanguage(), site.getName());
        Site created = backend.createSite(site);
        if (!verbose) {
        }
        ReloadTask reloadtask = new ReloadTask(this);
        reloadtask.setPeriod(ReloadTask.HOUR_MS);
        reloadtask.setReloadable(ReloadTask.HOUR_MS);
        reloadtask.execute();
        return created;
    }

    /**
     * Rekeys current entries through indexSites. For example, a site whose URL changed to an
     * entry's siteName now matches that entry by id, and a deleted site's entry falls back to a
     * cleanSiteN key.
     */
    private void reindexLicenses() {
        synchronized (siteLicenses) {
            ArrayList licenses = new ArrayList(siteLicenses.size());
            for (Object value : siteLicenses.values()) {
                licenses.add(value);
            }
            siteLicenses = indexSites(licenses);
        }
    }

    public Site addSiteLanguage(Site site, String language)
    throws DatabaseException, SiteLanguageExistsException {
        return backend.addSiteLanguage(site, language);
    }

    /**
     * Licenses are reindexed only when the backend reports that the update succeeded.
     */
    public boolean updateSite(Site site) throws DatabaseException {
        boolean updated = backend.updateSite(site);
        if (updated) {
            reindexLicenses();
        }
        return updated;
    }

    /**
     * Invalidates every registered session whose 'user' attribute belongs to the site, queueing a
     * logout event first. A null registry skips the sweep but still clears the cache.
     */
    public void unloadSite(long siteId, SessionRegistry registry) {
        if (registry != null) {
            Enumeration ids = registry.getSessionIds();
            while (ids.hasMoreElements()) {
                // Users of the unloaded site are logged out and their sessions invalidated before
                // the site is deleted or restored.
                HttpSession session = registry.getSession(ids.nextElement().toString());
                if (session != null) {
                    User user = (User)session.getAttribute("user");
                    if (user != null && user.getSiteId() == siteId) {
                        EventLog.queueLogoutEvent(user);
                        session.invalidate();
                    }
                }
            }
        }
        // The whole cache is cleared, because entries of the unloaded site may be held under many
        // ids.
        EntityCache.clearCache();
    }

    /**
     * Unloads first so no session of the site survives, then deletes it, runs a reload
     * immediately, and reindexes licenses only when the backend reports success.
     */
    public boolean deleteSite(long siteId, SessionRegistry registry) throws DatabaseException {
        unloadSite(siteId, registry);
        boolean deleted = backend.deleteSite(siteId);
        ReloadTask reloadtask = new ReloadTask(this);
        reloadtask.setPeriod(ReloadTask.HOUR_MS);
        reloadtask.setReloadable(ReloadTask.HOUR_MS);
        reloadtask.execute();
        if (deleted) {
            reindexLicenses();
        }
        return deleted;
    }

    public boolean deleteSiteLanguage(long siteId, String language)
    throws DatabaseException, RealizationDeleteException {
        // The site is evicted first so its cached realizations are not reused after the language
        // goes.
        EntityCache.removeEntity(siteId);
        return backend.deleteSiteLanguage(siteId, language);
    }

    /**
     * Evicts both the record and the entity at limits.getMinSize(), which notifyInaccessible loads
     * as a Template.
     */
    public void updateLimits(Limits limits, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        if (!lockEntity(limits, sessionId)) {
            throw new ResourceStoreException(limits.toString() + " is locked");
        }
        backend.updateLimits(limits, siteId, userId);
        unlockEntity(limits, sessionId);
        EntityCache.removeEntity(limits.getId());
        EntityCache.removeEntity(limits.getMinSize());
    }

    /**
     * Uses the same index rescheduling and the same 0x28-plus-status rule as pages in updateData.
     * Link errors are logged rather than thrown. The part and the data it belongs to (getDataID)
     * are evicted after the save.
     */
    public void updateXmlPart(XMLPart part, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException, CacheException {
        if (!lockEntity(part, sessionId)) {
            throw new ResourceStoreException(part.toString() + " is locked");
        }
        indexer.cancel(part.getId());
        if (part.getBegin_date() != 0L) {
            indexer.schedule(part.getBegin_date(), part.getId(), siteId);
        }
        if (part.getEnd_date() != 0L) {
            indexer.schedule(part.getEnd_date(), part.getId(), siteId);
        }
        try {
            if ((part.getState() & 0x28) == 40 && part.getStatus()) {
                enableReferences(part, siteId, getUsersBySite(siteId)[0].getId());
            } else {
                disableReferences(part, siteId, getUsersBySite(siteId)[0].getId());
            }
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        backend.updateXmlPart(part, siteId, userId);
        unlockEntity(part, sessionId);
        EntityCache.removeEntity(part.getId());
        EntityCache.removeEntity(part.getDataID());
    }

    /**
     * Rebuilds the token's link records before saving it: old outgoing links are deleted, then
     * registered again in both modes. If dataId names a page, the page is re-indexed and its
     * dependencies rebuilt with DependencyFinder.collectPageIds; a template uses
     * collectTemplateIds. Database and cache errors inside are logged, and the token is evicted
     * afterwards.
     */
    public void updateToken(Token token, long siteId, long userId, long dataId)
    throws DatabaseException, ResourceStoreException, CacheException {
        try {
            Data data = (Data)EntityCache.getEntity(dataId, siteId);
            deleteLinks(siteId, token.getId());
            registerLinks(token, siteId, true);
            registerLinks(token, siteId, false);
            backend.updateToken(token, siteId, userId);
            if (data instanceof Page) {
                new PageIndexer().updatePage((Page)data, siteId);
                instance.saveDependencies(dataId, DependencyFinder.collectPageIds((Page)data, siteId), siteId);
            } else if (data instanceof Template) {
                instance.saveDependencies(dataId, DependencyFinder.collectTemplateIds((Template)data, siteId), siteId);
            }
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        } catch (CacheException e) {
            Log2.logError(getClass(), e);
        }
        EntityCache.removeEntity(token.getId());
    }

    /**
     * Locks by id, and updateData locks the same id again under the same session, which lock
     * grants. updateData releases it for the kinds it handles, so the later unlockEntity may find
     * nothing left to remove.
     */
    public void renameData(long id, String name, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException, CacheException {
        if (!lock(id, sessionId)) {
            throw new ResourceStoreException("Entity is locked");
        }
        Data data = (Data)EntityCache.getEntity(id, siteId);
        data.setName(name);
        updateData(data, siteId, userId, sessionId);
        unlockEntity(data, sessionId);
        EntityCache.removeEntity(id);
    }

    /**
     * Requires bit 1048576 for the user on the new parent, otherwise LogicException. Only parentId
     * changes. Data goes through updateData, and any other entity is treated as a Resource.
     */
    public void moveEntity(long id, long newParentId, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException, CacheException,
           LogicException, DuplicateNameException {
        Data parent = (Data)EntityCache.getEntity(newParentId, siteId);
        if (!hasPermission(parent, userId, 1048576L, siteId)) {
            throw new LogicException("User cannot write to section " + parent.getName());
        }
        Entity entity = EntityCache.getEntity(id, siteId);
        entity.setParentId(newParentId);
        if (entity.isData()) {
            updateData((Data)entity, siteId, userId, sessionId);
        } else {
            updateResource((Resource)entity, siteId, userId, sessionId);
        }
        EntityCache.removeEntity(id);
    }

    /**
     * Id 0 gives a new empty Resource rather than null; a CacheException gives null.
     */
    public Resource getResource(long id, long siteId) throws DatabaseException, CacheException {
        try {
            if (id != 0L) {
                return (Resource)EntityCache.getEntity(id, siteId);
            }
            return new Resource();
        } catch (CacheException e) {
            return null;
        }
    }

    /**
     * Clones the cached entity, reparents the clone, and creates it as a new entity after checking
     * bit 1048576 on the target. A page also gets copies of its image, its XML part and token, and
     * any shadow part. A section is created and its resources and children are copied into it
     * recursively. A site is refused, other data goes through createData, and a bare resource is
     * saved as new.
     */
    public Entity copyEntity(long id, long newParentId, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException, CacheException,
           LogicException, DuplicateNameException {
        Data parent = (Data)EntityCache.getEntity(newParentId, siteId);
        if (!hasPermission(parent, userId, 1048576L, siteId)) {
            throw new LogicException("User cannot write to section " + parent.getName());
        }
        Entity entity = (Entity)EntityCache.getEntity(id, siteId).clone();
        entity.setParentId(newParentId);
        if (entity instanceof Data) {
            Data data = (Data)entity;
            if (data instanceof Page) {
                Page page = (Page)data;
                Resource resource = getResource(page.getImageId(), siteId);
                if (resource != null) {
                    try {
                        resource.setContent(resource.getContent());
                        // Random suffixes, for example name 'logo' becoming 'logo0.42...', keep
                        // the copy's name and filename distinct from the original's.
                        resource.setName(resource.getName() + Math.random());
                        resource.setFilename(resource.getFilename() + Math.random());
                        EntityCache.removeEntity(resource.getId());
                        saveResource(resource, siteId);
                        page.setImageId(resource.getId());
                    } catch (Exception e) {
                        Log2.logError(getClass(), e);
                    }
                }
                XMLPart part = (XMLPart)EntityCache.getEntity(page.getXMLID(), siteId).clone();
                Token token = (Token)EntityCache.getEntity(part.getContentID(), siteId).clone();
                // The token copy is saved first so the part copy can point at the new token id.
                part.setContentID(backend.saveToken(token, siteId).getId());
                XMLPart copy = backend.saveXmlPart(part, siteId);
                page.setXMLID(copy.getId());
                // 0x88 is 8 | 128, the same test createShadow uses for an existing shadow. When
                // both bits are set, the shadow part and its token are copied and the copy is
                // pointed at the new shadow.
                if ((copy.getState() & 0x88) == 136) {
                    XMLPart shadow = (XMLPart)EntityCache.getEntity(copy.getShadowPageId(), siteId).clone();
                    Token shadowToken = (Token)EntityCache.getEntity(shadow.getContentID(), siteId).clone();
                    shadow.setContentID(backend.saveToken(shadowToken, siteId).getId());
                    copy.setShadowPageId(backend.saveXmlPart(shadow, siteId).getId());
                    backend.updateXmlPart(copy, siteId, userId);
                }
                inheritPermissions(page, siteId, userId, sessionId);
                try {
                    // The part was saved before the page existed, so it is saved again once
                    // createPage returns the page's id.
                    copy.setDataID(backend.createPage(page, siteId).getId());
                    backend.updateXmlPart(copy, siteId, userId);
                } catch (DatabaseException e) {
                    Log2.logError(getClass(), e);
                }
                new PageIndexer().updatePage((Page)data, siteId);
                EntityCache.removeEntity(id);
                return data;
            }
            if (data instanceof Section) {
                Section section = (Section)data.clone();
                backend.createSection(section, siteId);
                // Resources, listed with orderBy 0 and order 1, come before child data, so they
                // are copied first.
                List children = new ArrayList(Arrays.asList(getResourceItems(siteId, data.getId(), 0, 1)));
                children.addAll(Arrays.asList(getChildren(data.getId(), siteId)));
                for (int i=0;i<children.size();i++) {
                    copyEntity(((Entity)children.get(i)).getId(), section.getId(), siteId, userId, sessionId);
                }
                return section;
            }
            if (data instanceof Site) {
                throw new ResourceStoreException("Can't copy site");
            }
            inheritPermissions(data, siteId, userId, sessionId);
            createData(data, siteId, userId, sessionId);
            EntityCache.removeEntity(id);
            return data;
        }
        saveResource((Resource)entity, siteId);
        EntityCache.removeEntity(id);
        return entity;
    }

    /**
     * @return false if the given id is among the ancestors of the section
     */
    public boolean isNotAncestor(long ancestorId, long sectionId, long siteId)
    throws CacheException, DatabaseException {
        long parentId;
        for (Entity entity = (Section)EntityCache.getEntity(sectionId, siteId);
             !(entity instanceof Site);
             entity = (Section)EntityCache.getEntity(parentId, siteId)) {
            parentId = entity.getParentId();
            if (parentId == ancestorId) {
                return false;
            }
        }
        return true;
    }

    /**
     * A duplicate name on a system resource is retried once with random name and filename; a
     * second duplicate propagates. For other resources the first duplicate is rethrown.
     */
    public Resource saveResource(Resource resource, long siteId)
    throws DatabaseException, DuplicateNameException {
        try {
            return backend.saveResource(resource, siteId);
        } catch (DuplicateNameException e) {
            if (resource.isSystem()) {
                resource.setName("" + Math.random());
                resource.setFilename("" + Math.random());
                return backend.saveResource(resource, siteId);
            }
            throw e;
        }
    }

    /**
     * A null resource is ignored. On a duplicate name the lock is released. A system resource is
     * then only renamed in memory to random values and the method returns without saving again;
     * other resources rethrow.
     */
    public void updateResource(Resource resource, long siteId, long userId, String sessionId)
    throws DatabaseException, ResourceStoreException, DuplicateNameException {
        if (resource != null) {
            if (!lockEntity(resource, sessionId)) {
                throw new ResourceStoreException(resource.toString() + " is blocked!");
            }
            try {
                backend.updateResource(resource, siteId, userId);
                EntityCache.removeEntity(resource.getId());
                unlockEntity(resource, sessionId);
            } catch (DuplicateNameException e) {
                unlockEntity(resource, sessionId);
                if (resource.isSystem()) {
                    resource.setName("" + Math.random());
                    resource.setFilename("" + Math.random());
                    return;
                }
                throw e;
            }
        }
    }

    public void deleteResource(long id, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        // Id 0 is ignored, so callers may pass a page's unset image id.
        if (id != 0L) {
            if (!lock(id, sessionId)) {
                throw new ResourceStoreException("ID " + id + " is blocked!");
            }
            backend.deleteResource(id, siteId);
            EntityCache.removeEntity(id);
            unlock(id, sessionId);
        }
    }

    public Token getToken(long id, long siteId) throws DatabaseException {
        try {
            return (Token)EntityCache.getEntity(id, siteId);
        } catch (CacheException e) {
            return null;
        }
    }

    public XMLPart getXmlPart(long id, long siteId) throws DatabaseException, CacheException {
        return (XMLPart)EntityCache.getEntity(id, siteId);
    }

    public Limits getLimits(long id, long siteId) throws DatabaseException, CacheException {
        return (Limits)EntityCache.getEntity(id, siteId);
    }

    /**
     * Keeps sections on which the user has bit 1048576 through hasPermission. A section whose
     * check throws ResourceStoreException is logged and skipped.
     */
    public Section[] getWritableSections(User user) throws DatabaseException, CacheException {
        Vector sections = backend.getSections(user.getSiteId());
        ArrayList list = new ArrayList();
        for (int i=0;i<sections.size();i++) {
            try {
                if (hasPermission((Data)sections.get(i), new Long(user.getId()), 1048576L, user.getSiteId())) {
                    list.add(sections.get(i));
                }
            } catch (ResourceStoreException e) {
                Log2.logError(getClass(), e);
            }
        }
        Section[] result = new Section[list.size()];
        list.toArray(result);
        return result;
    }

    public BackupBean[] getBackups(long entityId, int type, int orderField, boolean ascending, long siteId, String language)
    throws DatabaseException {
        return backend.getBackups(entityId, type, orderField, ascending, siteId, language);
    }

    /**
     * Locks the page id, loads the realization for language, asks the backend for the page backup
     * at date, and evicts the realization before unlocking.
     */
    public Page deletePageRealization(long pageId, long siteId, long date, String sessionId, String language)
    throws DatabaseException, ResourceStoreException, CacheException {
        if (!lock(pageId, sessionId)) {
            throw new ResourceStoreException("entity is locked");
        }
        Page page = (Page)EntityCache.getEntity(pageId, siteId);
        page.setLanguage(language);
        Page realization = loadPageRealization(page, siteId);
        backend.getPageBackup(realization.getId(), siteId, date, language);
        EntityCache.removeEntity(realization.getId());
        unlock(pageId, sessionId);
        return realization;
    }

    public Template getTemplateBackup(long templateId, long siteId, long date, String language) throws DatabaseException {
        return backend.getTemplateBackup(templateId, siteId, date, language);
    }

    public Token getContentBackup(long contentId, long siteId, long date) throws DatabaseException {
        return backend.getContentBackup(contentId, siteId, date);
    }

    /**
     * Locks both the data and the source id, releasing the first if the second is refused. data is
     * restored from its backup at date through updateData, then its content is replaced by the
     * rollback content of sourceId at that date. Returns true whenever no exception escapes.
     */
    public boolean createRealization(long siteId, Data data, long sourceId, long date, long userId,
                                     String sessionId)
    throws DatabaseException, ResourceStoreException, CacheException {
        if (!lockEntity(data, sessionId)) {
            throw new ResourceStoreException("Entity is locked");
        }
        if (!lock(sourceId, sessionId)) {
            unlockEntity(data, sessionId);
            throw new ResourceStoreException("Entity is locked");
        }
        Data realization = backend.getDataBackup(siteId, data, date, userId);
        updateData(realization, siteId, userId, sessionId);
        updateToken(backend.getRollbackContent(siteId, sourceId, date, userId), siteId, userId, realization.getId());
        unlockEntity(realization, sessionId);
        unlock(sourceId, sessionId);
        EntityCache.removeEntity(sourceId);
        EntityCache.removeEntity(realization.getId());
        return true;
    }

    public void createBackup(long siteId, Entity entity, Token content, Token summary, long userId)
    throws DatabaseException {
        backend.createBackup(siteId, entity, content, summary, userId);
    }

    /**
     * Retrieve array of users, except currently present in page UserPermissions
     */
    public User[] getUsersWithoutPermissions(Data entity, long siteId, long parentId, int sortBy, boolean ascending)
    throws DatabaseException, CacheException {
        Enumeration enumFlags = entity.getUserPermissions().keys();
        ArrayList users = CollectionUtils.toArrayList(backend.getUsers(parentId, "", -1, sortBy, ascending));
        users.add(EntityCache.getEntity(parentId, siteId));
        while (enumFlags.hasMoreElements()) {
            Entity usr = EntityCache.getEntity(((Long)enumFlags.nextElement()).longValue(), siteId);
            if (users.indexOf(usr) != -1) {
                users.remove(users.indexOf(usr));
            }
        }
        if (sortBy == 1) {
            ArrayList sorted = new ArrayList();
            for (int j=1;j<10;j++) {
                for (int i=0;i<users.size();i++) {
                    if (((User)users.get(i)).getPermission().getState() == j) {
                        if (ascending) {
                            sorted.add(users.get(i));
                        } else {
                            sorted.add(0, users.get(i));
                        }
                    }
                }
            }
            users = sorted;
        }
        return (User[])users.toArray(new User[0]);
    }

    /**
     * Retrieve array of groups, except currently present in page GroupPermissions
     */
    public Group[] getGroupsWithoutPermissions(Data entity, long siteId, long parentId)
    throws DatabaseException, CacheException {
        Enumeration enumFlags = entity.getGroupPermissions().keys();
        ArrayList groups = CollectionUtils.toArrayList(backend.listSubgroups(parentId, siteId));
        while (enumFlags.hasMoreElements()) {
            Entity grp = EntityCache.getEntity(((Long)enumFlags.nextElement()).longValue(), siteId);
            if (groups.indexOf(grp) != -1) {
                groups.remove(groups.indexOf(grp));
            }
        }
        return (Group[])groups.toArray(new Group[0]);
    }

    public Site getSite(long siteId) throws DatabaseException {
        return backend.getSite(siteId);
    }

    public Site findSiteByUrl(String url) throws DatabaseException {
        try {
            ensureBackend();
        } catch (LogicRuntimeException e) {
            // A LogicRuntimeException is swallowed only when the frame two levels up its stack
            // belongs to a class whose name ends in FrontOffice and verbose is false; otherwise it
            // propagates.
            if (!e.getStackTrace()[2].getClassName().endsWith("FrontOffice") || verbose) {
                throw e;
            }
        }
        Site site = backend.findSite(url);
        if (site == null) {
            if (url.toLowerCase().startsWith("www.")) {
                site = backend.findSite(url.substring(4));
            } else {
                site = backend.findSite("www." + url);
            }
        }
        return site;
    }

    /**
     * @return true if the user has any of the given permissions
     */
    public boolean hasAnyPermission(User user, long permission)
    throws DatabaseException, CacheException {
        if ((permission & getEffectivePermissions(user)) == 0L) {
            return false;
        }
        return true;
    }

    public Resource[] getResources(long siteId, long parentDataID) throws DatabaseException {
        return backend.getResources(siteId, parentDataID);
    }

    public ResourceItem[] getResourceItems(long siteId, long parentId, int orderBy, int order)
    throws DatabaseException {
        return backend.getResourceItems(siteId, parentId, orderBy, order);
    }

    public ResourceItem[] getResourceItemsOfType(long siteId, long parentId, int orderBy, int order, String type)
    throws DatabaseException {
        return backend.getResourceItemsOfType(siteId, parentId, orderBy, order, type);
    }

    public ResourceItem[] listAllResources(long siteId) throws DatabaseException {
        return backend.listAllResources(siteId);
    }

    /**
     * Clears bit 1048576 in place in every user pair (neither allowed nor denied) and every group
     * flag set of the page; the page is not saved here. Any table value that is not a FlagPair is
     * cast to BitFlags.
     */
    public void revokeCreate(Page data) {
        Hashtable userPermissions = data.getUserPermissions();
        Hashtable groupPermissions = data.getGroupPermissions();
        ArrayList all = new ArrayList(userPermissions.values());
        all.addAll(groupPermissions.values());
        for (int i=0;i<all.size();i++) {
            Object elem = all.get(i);
            if (elem instanceof FlagPair) {
                ((FlagPair)elem).setAllowDeny(1048576L, false, false);
            } else {
                ((BitFlags)elem).setFlag(1048576L, false);
            }
        }
    }

    public Content[] listInbox(long userId, long siteId, int order, int sortBy) throws DatabaseException {
        return backend.listInbox(userId, siteId, order, sortBy);
    }

    public Content getMessage(long siteId, long messageId, String box) throws DatabaseException {
        return backend.getMessage(siteId, messageId, box);
    }

    public Content[] listSent(long userId, long siteId, int order, int sortBy)
    throws DatabaseException {
        return backend.listSent(userId, siteId, order, sortBy);
    }

    /**
     * An email goes out only when both sendNotif and isEmail are true, before the message is
     * stored. The content's author name becomes the mail subject, its value the body, and id the
     * recipient.
     */
    public Content sendMessage(final long id, Content content, final long siteId,
            final boolean sendNotif, final boolean isEmail)
            throws DatabaseException {
        if (sendNotif && isEmail) {
            sendNotification(content.getAuthorName(), content.getValue(), id, false);
        }
        return backend.sendMessage(id, content, siteId, sendNotif);
    }

    public boolean setReadSign(Content message, long siteId) throws DatabaseException {
        return backend.setReadSign(message, siteId);
    }

    public boolean hasUnreadMessages(long userId, long siteId) throws DatabaseException {
        return backend.hasUnreadMessages(userId, siteId);
    }

    public boolean deleteMessage(long messageId, long siteId, boolean inbox) throws DatabaseException {
        return backend.deleteMessage(messageId, siteId, inbox);
    }

    public Page getSectionHomePage(Section section, final long siteID) throws DatabaseException {
        return getHomePage(section.getId(), siteID);
    }

    public Group[] getGroups(long siteId) throws DatabaseException {
        return backend.getGroups(siteId);
    }

    public User[] getUsersBySite(long siteId) throws DatabaseException {
        return backend.getUsersBySite(siteId);
    }

    public Site[] getSites() throws DatabaseException {
        return backend.getSites();
    }

    public Upload readUpload(HttpServletRequest request) throws IOException {
        return backend.readUpload(request);
    }

    public void updateStopUseTime(long visitId, long stopUseTime, long siteId) throws DatabaseException {
        backend.updateStopUseTime(visitId, stopUseTime, siteId);
    }

    public void addStatisticsPath(final long visitId, final String path, final long siteId)
    throws DatabaseException {
        backend.addStatisticsPath(visitId, path, siteId);
    }

    public long saveVisitorInfo(VisitorInfo visitorInfo, long siteId) throws DatabaseException {
        return backend.saveVisitorInfo(visitorInfo, siteId);
    }

    public void deleteStatisticsEntry(final long visitId, final long siteId) throws DatabaseException {
        backend.deleteStatisticsEntry(visitId, siteId);
    }

    public VisitorInfo[] getVisitorInfos(final long from, final long to, final long siteId)
    throws DatabaseException {
        return backend.getVisitorInfos(from, to, siteId);
    }

    public ResourceItem findResource(String filename, byte[] content, long siteId, long sectionId)
    throws DatabaseException {
        return backend.findResource(filename, content, siteId, sectionId);
    }

    public ModuleType[] getModuleTypes(long siteId) throws DatabaseException {
        return backend.getModuleTypes(siteId);
    }

    public AbstractModule[] getModules(long siteId, String[] moduleNames) throws DatabaseException {
        return backend.getModules(siteId, moduleNames);
    }

    public void deleteModule(long moduleId, long siteId) throws DatabaseException {
        backend.deleteModule(moduleId, siteId);
    }

    public AbstractModule getModule(long moduleId, long siteId) throws DatabaseException {
        return backend.getModule(moduleId, siteId);
    }

    public AbstractModule saveModule(String type, String moduleName, AbstractModule module,
                                     long siteId, long userId, long timestamp)
    throws DatabaseException {
        return backend.saveModule(type, moduleName, module, siteId, userId, timestamp);
    }

    public Entity getEntity(long id, long siteId) throws DatabaseException, CacheException {
        return EntityCache.getEntity(id, siteId);
    }

    public Unit[] getUnits(long siteId, ModuleFilterBean filter) throws DatabaseException {
        return backend.getUnits(siteId, filter);
    }

    public Style[] getStyles(long siteId) throws DatabaseException {
        return backend.getStyles(siteId);
    }

    public Style getStyle(long id, long siteId) throws DatabaseException {
        return backend.getStyle(id, siteId);
    }

    public Style saveStyle(Style style, long siteId, String sessionId)
    throws DatabaseException, ResourceStoreException {
        if (!lockEntity(style, sessionId)) {
            throw new ResourceStoreException("Style is locked");
        }
        Style saved = backend.saveStyle(style, siteId);
        unlockEntity(style, sessionId);
        EntityCache.removeEntity(style.getId());
        return saved;
    }

    public static boolean isReady() {
        return ConnectionPool.isReady();
    }

    /**
     * ids must hold Long values; each is unlocked under the same session.
     */
    public void unlockIds(ArrayList ids, String sessionId) {
        for (int i=0;i<ids.size();i++) {
            unlock(((Long)ids.get(i)).longValue(), sessionId);
        }
    }

    /**
     * All entities locked by the session will be unlocked
     */
    public void unlockAll(String sessionId) {
        synchronized(lockedEntities) {
            int i = 0;
            while (i<lockedEntities.size()) {
                try {
                    if (((SessionToken)lockedEntities.get(i))
                        .sessionId.equals(sessionId)) {
                        lockedEntities.remove(i);
                        continue;
                    }
                    i++;
                } catch (Throwable t) {
                    Log2.log(Log2.WARN_LEVEL, getClass(),
                        "Exception in unlockAll(). Removing entry " +
                        lockedEntities.get(i) + " from locked list");
                    Log2.logError(getClass(), t);
                    lockedEntities.remove(i);
                }
            }
        }
    }

    public FileUploadReader readContent(HttpServletRequest request, Resource resource)
    throws IllegalArgumentException, IOException {
        return backend.readContent(request, resource);
    }

    public void cleanup() throws DatabaseException {
        backend.cleanup();
    }

    /**
     * Grants read permission for the user on every ancestor of the data up to the site.
     */
    public void grantReadToAncestors(Data data, final long userId, final long grantedId,
                                     final long siteId, String sessionId)
    throws DatabaseException, CacheException, ResourceStoreException {
        FlagPair readFlag = new FlagPair(4194304L, 0L);
        while (!(data instanceof Site)) {
            data = (Data)EntityCache.getEntity(data.getParentId(), siteId);
            // An existing pair is changed in place through allow. An ancestor without one gets
            // readFlag, the same FlagPair object for every such ancestor.
            FlagPair par = (FlagPair)data.getUserPermissions().get(new Long(grantedId));
            if (par == null) {
                data.getUserPermissions().put(new Long(grantedId), readFlag);
            } else {
                par.allow(4194304L);
            }
            updateData(data, siteId, userId, sessionId);
        }
    }

    public int countHostPaths(String remoteHost, long siteId) throws DatabaseException {
        return backend.countHostPaths(remoteHost, siteId);
    }

    public ArrayList listRemoteHosts(long startDate, long endDate, long siteId, boolean robots)
    throws DatabaseException {
        return backend.listRemoteHosts(startDate, endDate, siteId, robots);
    }

    public long getStatisticsTotal(long startDate, long endDate, long siteId, boolean robots)
    throws DatabaseException {
        return backend.getStatisticsTotal(startDate, endDate, siteId, robots);
    }

    /**
     * Looks the resource up in the author's site, replaces its content and date and saves it. A
     * duplicate-name error is ignored, and the in-memory resource is returned either way.
     */
    public Resource replaceResourceContent(long id, InputStream image, long authorID)
    throws DatabaseException, CacheException, IOException {
        User user = getUser(authorID);
        Resource result = getResource(id, user.getSiteId());
        result.setContent(image);
        result.setDate(new Date().getTime());
        try {
            backend.updateResource(result, user.getSiteId(), authorID);
        } catch (DuplicateNameException e) {
        }
        return result;
    }

    public Page[] listPagesInRange(long from, long to, long siteId) throws DatabaseException {
        return backend.listPagesInRange(from, to, siteId);
    }

    /**
     * Tries two decoders in turn, first the project's ImageLoader and then ImageIO; success in
     * either gives true. ImageIO.read returns null for formats it cannot read, so flush throws and
     * that attempt counts as failure.
     */
    public static boolean isImage(byte[] image) {
        boolean result = false;
        try {
            ImageLoader jpeg = new ImageLoader();
            jpeg.load(new BufferedInputStream(new ByteArrayInputStream(image)));
            jpeg.getImage().flush();
            result = true;
        } catch (Throwable t) {
        }
        try {
            ImageIO.read(new ByteArrayInputStream(image)).flush();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Calls getContentIStream once per attempt, so the second check sees data only if the resource
     * supplies a readable stream on each call.
     */
    public static boolean isImageResource(Resource image) {
        boolean result = false;
        try {
            ImageLoader jpeg = new ImageLoader();
            jpeg.load(new BufferedInputStream(image.getContentIStream()));
            jpeg.getImage().flush();
            result = true;
        } catch (Throwable t) {
        }
        try {
            ImageIO.read(image.getContentIStream()).flush();
            result = true;
        } catch (Throwable t) {
        }
        return result;
    }

    public void deleteDependencies(long id, long siteId) throws DatabaseException {
        backend.deleteDependencies(id, siteId);
    }

    public Page[] listPagesPublishedOn(long date, long siteId, long sectionId) throws DatabaseException {
        return backend.listPagesPublishedOn(date, siteId, sectionId);
    }

    public Page[] getTemplatePages(long templateId, long siteId) throws DatabaseException {
        return backend.getPagesByTemplate(templateId, siteId);
    }

    /**
     * @param subject Message subject;
     * @param body HTML message body;
     * @param authorId id of the user the message is sent to;
     * @param acceptNow true to send the body as an HTML multipart message.
     */
    public static void sendNotification(String subject, String body,
                                        long authorId, boolean acceptNow) {
        // Sends nothing unless the recipient's site has isOnEmail set. Every error, including an
        // unknown user or a getInstance that never ran, is logged and never thrown.
        try {
            User owner = instance.getUser(authorId);
            Site site = instance.getSite(owner.getSiteId());
            MailSender sender = new MailSender(site);
            if (site.isOnEmail()) {
                if (!acceptNow) {
                    sender.sendTo(owner.getEmail(), subject, body);
                } else {
                    // With acceptNow, the body is wrapped as one text/html part using the system
                    // charset, and a user without an email address is skipped.
                    String email = owner.getEmail();
                    if (email != null) {
                        MimeMultipart multi = new MimeMultipart();
                        MimeBodyPart part = new MimeBodyPart();
                        part.setContent(body, "text/html; " + CMSSystem.getCharset());
                        multi.addBodyPart(part);
                        sender.sendToMultipart(email, subject, "", multi);
                    }
                }
            }
        } catch (Exception e) {
            Log2.logError(Engine.class, e);
        }
    }

    /**
     * Depth-first pass over all descendants. Each child copies its parent's tables, and sections
     * recurse into their own children. The result turns false when listing children fails, when
     * inheritPermissions throws for a child, or when a child section's pass returns false; the
     * remaining children are still processed.
     */
    public boolean inheritPermissionsRecursively(Data data, long siteId, long userId, String sessionId) {
        boolean result = true;
        Data[] children;
        try {
            children = getChildren(data.getId(), siteId);
        } catch (DatabaseException e) {
            return false;
        }
        for (int i=0;i<children.length;i++) {
            try {
                inheritPermissions(children[i], siteId, userId, sessionId);
            } catch (Exception e) {
                result = false;
            }
            if (children[i] instanceof Section) {
                result &= inheritPermissionsRecursively(children[i], siteId, userId, sessionId);
            }
        }
        return result;
    }

    public Resource getResourceByUrl(final String url, long siteId) throws DatabaseException {
        try {
            return (Resource)EntityCache.getEntity(getResourceId(url, siteId), siteId);
        } catch (CacheException e) {
            return null;
        }
    }

    /**
     * Trims '/', spaces and backslashes at both ends, then recognizes three URL forms under
     * FrontOffice.CONTEXT. Any other URL, or a form whose id cannot be parsed, gives 0.
     */
    public long getResourceId(String url, final long siteId) throws DatabaseException {
        url = TextUtils.trimSet("/ \\", url, true, true);
        if (url.toLowerCase().startsWith(FrontOffice.CONTEXT + "/resource/")) {
            try {
                int c = url.indexOf('?');
                if (c == -1) {
                    c = url.length();
                }
                // Slashes become underscores and a trailing '_' closes the id. For example,
                // CONTEXT + '/resource/id42/logo.gif' yields '..._resource_id42_logo.gif_', and
                // the digits between '_id' and the next '_' give 42.
                String path = url.substring(0, c).replace('/', '_') + "_";
                int start = path.toLowerCase().indexOf("_id") + "_id".length();
                return Long.parseLong(path.substring(start, path.indexOf("_", start)));
            } catch (Exception e) {
                return 0L;
            }
        }
        if (url.toLowerCase().startsWith(FrontOffice.CONTEXT + "/rsview")) {
            try {
                // '?' becomes '&' and a trailing '&' closes the value, so 'rsview?x=1&id=7' reads
                // id 7.
                String query = url.replace('?', '&') + "&";
                int start = query.toLowerCase().indexOf("&id=") + "&id=".length();
                return Long.parseLong(query.substring(start, query.indexOf("&", start)));
            } catch (Exception e) {
                return 0L;
            }
        }
        if (!url.toLowerCase().startsWith(FrontOffice.CONTEXT + "/res/")) {
            return 0L;
        }
        // Everything after '/res/' splits into folder links and a final file name. For example,
        // 'a/b/c.gif' gives folders [a, b] and name 'c.gif'.
        String path = url.substring((FrontOffice.CONTEXT + "/res/").length());
        ArrayList list = new ArrayList();
        int nextSlash = path.indexOf('/');
        do {
            if (nextSlash == -1) {
                list.add(path);
                break;
            }
            list.add(path.substring(0, nextSlash));
            path = path.substring(nextSlash + 1);
            nextSlash = path.indexOf('/');
        } while (path != null);
        if (list.size() == 0) {
            return 0L;
        }
        String resourceName = list.remove(list.size()-1).toString();
        try {
            return backend.findResourceId(siteId, (String[])list.toArray(new String[0]), resourceName);
        } catch (Exception e) {
            e.printStackTrace();
            list.remove(0);
            return backend.findResourceId(siteId, (String[])list.toArray(new String[0]), resourceName);
        }
    }

    /**
     * URLs in the resource forms go to getResourceByUrl. Anything else is tried as a page, then
     * with a trailing '/' so a section URL resolves to its home page; null if both fail. The
     * resource test here is case-sensitive, while getResourceId lower-cases.
     */
    public Entity resolveUrl(String url, long siteId) throws DatabaseException {
        if (url.startsWith(FrontOffice.CONTEXT + "/res/")
            | url.startsWith(FrontOffice.CONTEXT + "/rsview")
            | url.startsWith(FrontOffice.CONTEXT + "/resource/")) {
            return getResourceByUrl(url, siteId);
        }
        try {
            return resolvePage(url, siteId);
        } catch (ResourceNotFoundException e) {
            try {
                return resolvePage(url + '/', siteId);
            } catch (ResourceNotFoundException ne) {
                return null;
            }
        }
    }

    /**
     * Returns the XML part a link points at. Leading '#' characters, the mark of disabled links,
     * are stripped first. Page links are matched by their last two segments and then the whole
     * ancestor chain. When no page matches, ResourceNotFoundException tells the caller to retry
     * with '/', and a URL already ending in '/' is treated as a section whose home page
     * realization is returned.
     */
    public XMLPart resolvePage(String url, long siteId)
    throws DatabaseException, ResourceNotFoundException {
        String original = url;
        while (url.startsWith("#")) {
            url = url.substring(1);
        }
        String trimmed = TextUtils.trimSet("/ \\", url, true, true);

        // A redirect link carries the page and site ids. Without a redirect URL the page's main
        // XML part is returned; otherwise that string is passed as the language to
        // getXmlPartRealization for the embedded site.
        if (trimmed.toLowerCase().startsWith("../jsp/redirect.do")) {
            long pageId = TextUtils.extractNumber(trimmed, true);
            long pageSiteId = TextUtils.extractNumber(trimmed, false);
            String redirectUrl = TextUtils.extractRedirectUrl(trimmed.toLowerCase());
            try {
                if (redirectUrl == null) {
                    return getXmlPart(((Page)EntityCache.getEntity(pageId, pageSiteId)).getXMLID(), siteId);
                }
                return getXmlPartRealization(pageId, redirectUrl, pageSiteId);
            } catch (CacheException e) {
                return null;
            }
        }
        if (!trimmed.toLowerCase().startsWith(FrontOffice.URL_PREFIX_SIMPLE)) {
            return null;
        }
        String path = trimmed.substring(FrontOffice.URL_PREFIX_SIMPLE.length());
        ArrayList list = new ArrayList();
        int nextSlash = path.indexOf('/');
        do {
            if (nextSlash == -1) {
                list.add(path);
                break;
            }
            list.add(path.substring(0, nextSlash));
            path = path.substring(nextSlash + 1);
            nextSlash = path.indexOf('/');
        } while (path != null);
        if (list.size() == 0) {
            Page home = getHomePage(siteId, siteId);
            if (home == null) {
                return null;
            }
            try {
                return getXmlPart(home.getXMLID(), siteId);
            } catch (CacheException e) {
                return null;
            } catch (DatabaseException e) {
                return null;
            }
        }
        // A bare language segment, for example 'en', becomes ['en', ''], so the lookup below
        // always has at least two segments.
        if (list.size() == 1) {
            list.add("");
        }
        // The first segment is the language. It is then replaced by the site's link so the list's
        // head lines up with the site when ancestors are compared.
        String language = list.get(0).toString();
        list.set(0, backend.getSite(siteId).getLink());
        // The last segment is the page link and the one before it the parent's link;
        // matchesPagePath then checks the remaining ancestors.
        Page[] pages = backend.findPagesByLink((String)list.get(list.size()-1),
                                               (String)list.get(list.size()-2), siteId);
        for (int i=0;i<pages.length;i++) {
            // matchesPagePath removes entries from the list it is given, so each candidate gets
            // its own copy.
            if (matchesPagePath(new ArrayList(list), pages[i], siteId)) {
                pages[i].setLanguage(language);
                Page page = loadPageRealization(pages[i], siteId);
                try {
                    return (XMLPart)EntityCache.getEntity(page.getXMLID(), siteId);
                } catch (CacheException e) {
                    return null;
                }
            }
        }
        if (!original.endsWith("/")) {
            throw new ResourceNotFoundException();
        }
        Entity section = findSectionByUrl(original, siteId);
        if (section == null) {
            return null;
        }
        Entity home = getHomePage(section.getId(), siteId);
        if (home == null) {
            return null;
        }
        // The home page is cloned before its language is set.
        Page page = (Page)home.clone();
        page.setLanguage(language);
        Page realization = loadPageRealization(page, siteId);
        try {
            return (XMLPart)EntityCache.getEntity(realization.getXMLID(), siteId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Strips one trailing '/', takes the path after URL_PREFIX_SIMPLE (case-sensitive, untrimmed),
     * and replaces the language segment with the site link. A path with no folder segment returns
     * the site itself. Otherwise sections whose link equals the last segment are checked, and the
     * first whose ancestors match the rest of the path is returned.
     */
    public Section findSectionByUrl(String url, long siteId) throws DatabaseException {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        if (!url.startsWith(FrontOffice.URL_PREFIX_SIMPLE)) {
            return null;
        }
        String path = url.substring(FrontOffice.URL_PREFIX_SIMPLE.length());
        ArrayList list = new ArrayList();
        int nextSlash = path.indexOf('/');
        do {
            if (nextSlash == -1) {
                list.add(path);
                break;
            }
            list.add(path.substring(0, nextSlash));
            path = path.substring(nextSlash + 1);
            nextSlash = path.indexOf('/');
        } while (path != null);

        list.set(0, backend.getSite(siteId).getLink());
        if (list.size() < 2) {
            return getSite(siteId);
        }
        Vector secs = backend.getSections(siteId);
        for (int i=0;i<secs.size();i++) {
            // The filter compares links exactly; the ancestor check below ignores case.
            if (!((Section)secs.get(i)).getLink().equals(list.get(list.size()-1))) {
                secs.remove(i);
                i--;
            }
        }
        for (int i=0;i<secs.size();i++) {
            if (matchesSectionPath((List)list, (Section)secs.get(i), siteId)) {
                return (Section)secs.get(i);
            }
        }
        return null;
    }

    /**
     * Drops the list's last element, the section's own link already matched by the caller, so the
     * caller's list shrinks. It then compares each parent's link with the remaining elements from
     * the end, ignoring case. For [site, a, b], b's parent must be 'a' and a's parent the site's
     * link. Any exception, such as a missing parent, gives false.
     */
    public boolean matchesSectionPath(List list, Section section, long siteId) throws DatabaseException {
        Data ret = section;
        list.remove(list.size()-1);
        try {
            for (int i=list.size()-1;i>=0;i--) {
                ret = getData(ret.getParentId(), siteId);
                if (!ret.getLink().equalsIgnoreCase((String)list.get(i))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Drops the page link and its parent's link, which findPagesByLink already matched, then
     * starts at the page's parent and compares each higher ancestor with the remaining elements
     * from the end. The list is changed in place, which is why resolvePage passes a copy.
     */
    public boolean matchesPagePath(ArrayList list, Entity entity, long siteId) throws DatabaseException {
        list.remove(list.size()-1);
        list.remove(list.size()-1);
        Data ret;
        try {
            ret = getData(entity.getParentId(), siteId);
        } catch (CacheException e) {
            return false;
        }
        try {
            for (int i=list.size()-1;i>=0;i--) {
                ret = getData(ret.getParentId(), siteId);
                if (!ret.getLink().equalsIgnoreCase((String)list.get(i))) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public String getLink(long entityId, long siteId, String language)
    throws DatabaseException, CacheException {
        String path = getDataPath(entityId, siteId, language);
        // Sections, including a site, get a trailing '/' so the link names the folder rather than
        // a page.
        if ((Data)EntityCache.getEntity(entityId, siteId) instanceof Section) {
            path += "/";
        }
        return path;
    }

    /**
     * Joins '/link' for each ancestor below the site, outermost first, after URL_PREFIX_SIMPLE and
     * the language. For example, a page 'item' in section 'news' gives prefix + 'en/news/item'. An
     * id naming the site gives prefix + 'en', and id 0 gives ''.
     */
    public String getDataPath(long entityId, long siteId, final String language)
    throws DatabaseException, CacheException {
        if (entityId == 0L) {
            return "";
        }
        Data data = (Data)EntityCache.getEntity(entityId, siteId);
        StringBuffer result = new StringBuffer();
        while (!(data instanceof Site)) {
            result.insert(0, "/" + data.getLink());
            data = (Data)EntityCache.getEntity(data.getParentId(), siteId);
        }
        if (result.length() < 1) {
            return FrontOffice.URL_PREFIX_SIMPLE + language;
        }
        return FrontOffice.URL_PREFIX_SIMPLE + language + result.toString();
    }

    /**
     * Pages use getPageUrl and sections their data path plus '/'. Resources map to CONTEXT +
     * '/res/' plus folder path and file name; any other entity gives null. Id 0 gives ''.
     */
    public String getEntityUrl(long id, long siteId, final String language)
    throws CacheException, DatabaseException {
        if (id == 0L) {
            return "";
        }
        Entity entity = EntityCache.getEntity(id, siteId);
        if (entity instanceof Page) {
            return getPageUrl((Page)entity, siteId, language);
        }
        if (entity instanceof Section) {
            return getDataPath(id, siteId, language) + "/";
        }
        if (entity instanceof Resource) {
            // The folder's data path loses its 'prefix + language + /' head. For example, logo.gif
            // in section news/img gives CONTEXT + '/res/news/img/logo.gif'. language may be null,
            // since the same text is added and removed.
            if (entity.getParentId() != siteId) {
                return FrontOffice.CONTEXT + "/res/"
                     + getDataPath(entity.getParentId(), siteId, language).substring((FrontOffice.URL_PREFIX_SIMPLE + language + "/").length())
                     + "/" + ((Resource)entity).getFilename();
            }
            return FrontOffice.CONTEXT + "/res/" + ((Resource)entity).getFilename();
        }
        return null;
    }

    /**
     * Joins the links from the page up to, but not including, the site; substring(1) drops the
     * leading '/' because the format already supplies one after the language.
     */
    public String getPageUrl(Page entity, long siteId, String language)
    throws DatabaseException, CacheException {
        StringBuffer result = new StringBuffer();
        for (Data me = entity; !(me instanceof Site); me = (Data)EntityCache.getEntity(me.getParentId(), siteId)) {
            result.insert(0, "/" + me.getLink());
        }
        return FrontOffice.URL_PREFIX_SIMPLE + language + "/" + result.toString().substring(1);
    }

    /**
     * Puts the same pair object into the table of every page directly under the section, not
     * deeper, and saves each page through the backend without locking or cache eviction. userId is
     * both the key and the updating user.
     */
    public void setUserPermissionOnPages(Section section, final long userId, FlagPair permissionMask, long siteId)
    throws DatabaseException {
        Data[] pages = getChildrenOfType(section.getId(), siteId, 4L);
        for (int i=0;i<pages.length;i++) {
            pages[i].getUserPermissions().put(new Long(userId), permissionMask);
            backend.updatePage((Page)pages[i], siteId, userId);
        }
    }

    /**
     * Same as setUserPermissionOnPages for a group, with one shared BitFlags object; userId is
     * passed to the backend as the updating user.
     */
    public void setGroupPermissionOnPages(Section section, final long groupId, BitFlags permissionMask,
                                          long siteId, long userId)
    throws DatabaseException {
        Data[] pages = getChildrenOfType(section.getId(), siteId, 4L);
        for (int i=0;i<pages.length;i++) {
            pages[i].getGroupPermissions().put(new Long(groupId), permissionMask);
            backend.updatePage((Page)pages[i], siteId, userId);
        }
    }

    /**
     * Collects href, src and background attributes of any tag in the token's markup, using
     * ReferenceFinder's pattern search when addRedirections is true and its plain tag search
     * otherwise. Only internal URLs count: those starting with URL_PREFIX_SIMPLE or
     * '../jsp/redirect.do'. Each one that resolves is stored as a link from the token to the
     * target and to every enclosing section; the rest are dropped from the local list.
     */
    public void registerLinks(Token token, long siteId, boolean addRedirections) {
        ReferenceFinder ref = new ReferenceFinder();
        ArrayList links = new ArrayList();
        String xml = token.getValue();
        if (addRedirections) {
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefsByPattern(xml, "\\w+", "href", false)));
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefsByPattern(xml, "\\w+", "src", false)));
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefsByPattern(xml, "\\w+", "background", false)));
        } else {
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefs(xml, "\\w+", "href", false)));
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefs(xml, "\\w+", "src", false)));
            links.addAll(CollectionUtils.toArrayList(ref.findTagRefs(xml, "\\w+", "background", false)));
        }
        for (int i=0;i<links.size();i++) {
            Link link = (Link)links.get(i);
            String url = link.getUrl().trim();
            // '#' marks a disabled link, so it is stripped before the internal test. The stored
            // Link keeps its original URL with the '#', which prefixLinks relies on to skip it.
            while (url.startsWith("#")) {
                url = url.substring(1);
            }
            if (url.startsWith(FrontOffice.URL_PREFIX_SIMPLE) ||
                url.startsWith("../jsp/redirect.do")) {
                try {
                    Entity content = resolveUrl(url, siteId);
                    if (content == null) {
                        links.remove(i);
                        i--;
                    } else {
                        backend.addLink(siteId, token.getId(), content.getId(), link);
                        addBackwardLinks(token.getId(), link, siteId);
                    }
                } catch (DatabaseException e) {
                    links.remove(i);
                    i--;
                }
            } else {
                links.remove(i);
                i--;
            }
        }
    }

    /**
     * Registers the link for every enclosing section of its path.
     */
    private void addBackwardLinks(long tokenId, Link link, long siteId) throws DatabaseException {
        String path = TextUtils.trimSet("#", link.getUrl(), false, false);
        int nextSlash = path.lastIndexOf('/');
        while (true) {
            if (nextSlash == -1) {
                backend.addLink(siteId, tokenId, findSectionByUrl(path, siteId).getId(), link);
                return;
            }
            path = path.substring(0, nextSlash);
            if (path == null || path.length() <= FrontOffice.URL_PREFIX_SIMPLE.length() + 3) {
                break;
            }
            if (findSectionByUrl(path, siteId) != null) {
                backend.addLink(siteId, tokenId, findSectionByUrl(path, siteId).getId(), link);
            }
            nextSlash = path.lastIndexOf('/');
        }
    }

    /**
     * For each realization of the page, points every stored link to its XML part at getDataPath
     * for the page in that realization's language.
     */
    public void updatePageLinks(Page page, long siteId, long userId) throws DatabaseException, CacheException {
        Page[] pages = getPageRealizations(page, siteId);
        for (int i=0;i<pages.length;i++) {
            String newLink = getDataPath(page.getId(), siteId, pages[i].getLanguage());
            rewriteLinks(backend.getLinkOwners(siteId, pages[i].getXMLID()), siteId, pages[i].getXMLID(), newLink, userId);
        }
    }

    /**
     * Passes a null language, which getEntityUrl can accept for resources.
     */
    public void updateResourceLinks(Resource image, long siteId, long userId) throws DatabaseException, CacheException {
        String path = getEntityUrl(image.getId(), siteId, null);
        rewriteLinks(backend.getLinkOwners(siteId, image.getId()), siteId, image.getId(), path, userId);
    }

    /**
     * Adds '#' to every not-yet-disabled link that targets this XML part, in every owning token.
     * Failures are logged with the part's id, name and language, and never thrown.
     */
    public void disableReferences(XMLPart entity, long siteId, long userId) throws DatabaseException, CacheException {
        try {
            prefixLinks(backend.getLinkOwners(siteId, entity.getId()), siteId, entity.getId(), "#", userId);
        } catch (Exception e) {
            if (entity != null) {
                Log2.logRoot("Cannot disable references on page with xmlid = "
                             +entity.getId() + ";name = "
                             +entity.getName() + ";language = "
                             +entity.getLanguage());
            }
            Log2.logError(getClass(), e);
        }
    }

    /**
     * Reverses disableReferences: for each owning token, every leading '#' of a link to the part
     * is cut out of the markup. The token is then saved and its link records rebuilt from the new
     * text. Synchronized on the Engine, so it never overlaps prefixLinks or another call of
     * itself.
     */
    public synchronized void enableReferences(XMLPart entity, long siteId, long userId)
    throws DatabaseException, CacheException {
        try {
            long[] linkOwners = backend.getLinkOwners(siteId, entity.getId());
            for (int i=0;i<linkOwners.length;i++) {
                Token owner = (Token)getEntity(linkOwners[i], siteId);
                if (owner != null) {
                    Link[] links = backend.getLinks(siteId, entity.getId(), owner.getId());
                    // Links are processed in Link's natural order, and each edit's length change
                    // goes to shiftRefOffsets so the offsets still to be used line up with the
                    // edited markup.
                    Arrays.sort(links);
                    ReferenceFinder ref = new ReferenceFinder();
                    for (int j=0;j<links.length;j++) {
                        String xml = owner.getValue();
                        String url = links[j].getUrl().trim();
                        int offset = 0;
                        // remove the "#" that disabled the reference
                        while (url.startsWith("#")) {
                            // getPriority is the offset of the URL's first character in the
                            // markup. Each pass removes one '#' there, and offset counts the
                            // removals as a negative shift.
                            xml = xml.substring(0, (int)links[j].getPriority())
                                + xml.substring((int)links[j].getPriority() + 1);
                            url = url.substring(1);
                            offset--;
                        }
                        owner.setValue(xml);
                        ref.shiftRefOffsets(links, j, offset);
                    }
                    backend.updateToken(owner, siteId, userId);
                    // Old records are deleted and registration rerun on a fresh cache read of the
                    // token, so stored offsets match the saved text.
                    backend.deleteLinks(siteId, linkOwners[i]);
                    registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, true);
                    registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, false);
                }
            }
        } catch (Exception e) {
            if (entity != null) {
                Log2.logRoot("Cannot enable references on page with xmlid = "
                             +entity.getId() + ";name = "
                             +entity.getName() + ";language = "
                             +entity.getLanguage());
            }
            Log2.logError(getClass(), e);
        }
    }

    /**
     * Inserts prefix before each link to targetId that does not already start with '#', in sorted
     * order, shifting the later offsets by the prefix length. Owners that no longer load only have
     * their link records deleted.
     */
    private synchronized void prefixLinks(long[] linkOwners, long siteId, long targetId, String prefix, long userId)
    throws CacheException, DatabaseException {
        for (int i=0;i<linkOwners.length;i++) {
            Token owner = (Token)getEntity(linkOwners[i], siteId);
            if (owner != null) {
                Link[] links = backend.getLinks(siteId, targetId, owner.getId());
                Arrays.sort(links);
                ReferenceFinder ref = new ReferenceFinder();
                boolean wasModified = false;
                for (int j=0;j<links.length;j++) {
                    String xml = owner.getValue();
                    // For example, prefix '#' at offset 6 turns 'href="/x"' into 'href="#/x"', and
                    // every later link moves one character right.
                    if (!links[j].getUrl().startsWith("#")) {
                        xml = xml.substring(0, (int)links[j].getPriority())
                              + prefix
                              + xml.substring((int)links[j].getPriority());
                        wasModified = true;
                        ref.shiftRefOffsets(links, j, prefix.length());
                    }
                    owner.setValue(xml);
                }
                if (wasModified) {
                    // tell the author about inaccessible references
                    notifyInaccessible(linkOwners[i], targetId, siteId);
                }
                backend.updateToken(owner, siteId, userId);
                backend.deleteLinks(siteId, linkOwners[i]);
                registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, true);
                registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, false);
            } else {
                backend.deleteLinks(siteId, linkOwners[i]);
            }
        }
    }

    /**
     * Tells the author of the element owning the token, through an internal message and an email,
     * that a referenced page can no longer be reached. An XMLPart owner is described by its data's
     * name, and nothing is sent when that name is empty. Any other owner is treated as Limits
     * whose getMinSize is a template id.
     */
    public void notifyInaccessible(long ownerId, long targetId, long siteId)
    throws CacheException, DatabaseException {
        BundleCache cache = new BundleCache();
        Element inst = (Element)EntityCache.getEntity(backend.getOwnerElementId(siteId, ownerId), siteId);
        long author = inst.getAuthorId();
        Locale locale = ((User)EntityCache.getEntity(author, siteId)).getLocale();
        String sourceName = getDataName(((XMLPart)EntityCache.getEntity(targetId, siteId)).getDataID(), siteId);
        String inaccessibleLang = new Locale(inst.getLanguage(), "").getDisplayLanguage(locale);
        String templateName;
        String message;
        if (inst instanceof XMLPart) {
            templateName = getDataName(((XMLPart)inst).getDataID(), siteId);
            if (templateName.length() == 0) {
                return;
            }
            message = cache.getString(locale, "mail.page_inaccessible");
        } else {
            message = cache.getString(locale, "mail.template_inaccessible");
            templateName = ((Template)EntityCache.getEntity(((Limits)inst).getMinSize(), siteId)).getName();
        }
        // %1 becomes the unreachable data's name, %2 an HTML comment holding the owner's language
        // code, %3 the page or template name, and %4 the owner's language as displayed in the
        // author's locale.
        message = TextUtils.replaceAll(message, "%1", sourceName);
        message = TextUtils.replaceAll(message, "%2", "<!--\"" + inst.getLanguage() + "\"-->");
        message = TextUtils.replaceAll(message, "%3", templateName);
        message = TextUtils.replaceAll(message, "%4", inaccessibleLang);
        Content n = new Content(author, message, cache.getString(locale, "mail.inaccessible_title"));
        n.setTimestamp(author);
        n.setKind(1);
        n.setCreatedAt(System.currentTimeMillis());
        sendMessage(author, n, siteId, true, true);
    }

    /**
     * For each owning token, replaces the URL of every internal link to targetId with prefix,
     * keeping a query part when the URL has a '?' and a '#' if it had any. For example,
     * '#P/en/old' with prefix 'P/en/new', where P is URL_PREFIX_SIMPLE, becomes '#P/en/new'.
     * Owners that no longer load only lose their link records.
     */
    private void rewriteLinks(long[] linkOwners, long siteId, long targetId, String prefix, long userId)
    throws CacheException, DatabaseException {
        for (int i=0;i<linkOwners.length;i++) {
            Token owner = (Token)getEntity(linkOwners[i], siteId);
            if (owner != null) {
                Link[] links = backend.getLinks(siteId, targetId, owner.getId());
                Arrays.sort(links);
                ReferenceFinder ref = new ReferenceFinder();
                for (int j=0;j<links.length;j++) {
                    int offset = 0;
                    String xml = owner.getValue();
                    // Any number of leading '#' collapse to one in the rewritten URL.
                    while (links[j].getUrl().startsWith("#")) {
                        links[j].setUrl(links[j].getUrl().substring(1));
                        offset = 1;
                    }
                    if (links[j].getUrl().startsWith(FrontOffice.URL_PREFIX_SIMPLE) |
                        links[j].getUrl().startsWith(FrontOffice.CONTEXT + "/res/")) {
                        String propertyUrl = (offset != 0 ? "#" : "")
                                      + prefix
                                      + (links[j].getUrl().indexOf('?') == -1 ? ""
                                         : "?" + TextUtils.substringBetween(links[j].getUrl(), "?", "", 1, -1));
                        // The span from getPriority to getTimestamp, the old URL in the markup, is
                        // replaced by the new one.
                        owner.setValue(xml.substring(0, (int)links[j].getPriority())
                            + propertyUrl
                            + xml.substring((int)links[j].getTimestamp()));
                        ref.shiftRefOffsets(links, j, propertyUrl.length() - links[j].getUrl().length());
                    }
                }
                backend.updateToken(owner, siteId, userId);
                backend.deleteLinks(siteId, linkOwners[i]);
                registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, true);
                registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, false);
            } else {
                backend.deleteLinks(siteId, linkOwners[i]);
            }
        }
    }

    /**
     * Rewrites every stored link to the section so its own segment becomes newSlug. oldref and
     * newref are the section path in the site's default language before and after the change, for
     * example P/en/news and P/en/latest. The section's link is changed and saved inside the owner
     * loop, so that happens only when at least one owner token loads. Cache errors are logged and
     * stop the rest.
     */
    public void renameSectionLink(Section folder, String newSlug, long siteId, long userId)
    throws DatabaseException {
        try {
            String oldref = getDataPath(folder.getId(), siteId, getSite(siteId).getLanguage());
            String newref = oldref.substring(0, oldref.length() - folder.getLink().length()) + newSlug;
            long[] linkOwners = backend.getLinkOwners(siteId, folder.getId());
            for (int i=0;i<linkOwners.length;i++) {
                Token owner = (Token)getEntity(linkOwners[i], siteId);
                if (owner != null) {
                    Link[] links = backend.getLinks(siteId, folder.getId(), owner.getId());
                    Arrays.sort(links);
                    ReferenceFinder ref = new ReferenceFinder();
                    String xml = owner.getValue();
                    for (int j=0;j<links.length;j++) {
                        int offset = 0;
                        while (links[j].getUrl().startsWith("#")) {
                            links[j].setUrl(links[j].getUrl().substring(1));
                            offset = 1;
                        }
                        String target = TextUtils.buildPath(newref, TextUtils.extractPathSegment(links[j].getUrl()));
                        int oldLength = xml.length();
                        int oldMapLength = TextUtils.buildPath(oldref,
                            TextUtils.extractPathSegment(links[j].getUrl())).length();
                        // Rebuilds each link as an optional '#', the new path, then the rest of
                        // the URL after the part matching the old path. The whole-text length
                        // change becomes the shift for the links after this one.
                        xml = xml.substring(0, (int)links[j].getPriority())
                            + (offset != 0 ? "#" : "")
                            + target
                            + links[j].getUrl().substring(oldMapLength)
                            + xml.substring((int)links[j].getTimestamp());
                        ref.shiftRefOffsets(links, j, xml.length() - oldLength);
                    }
                    owner.setValue(xml);
                    backend.updateToken(owner, siteId, userId);
                    folder.setLink(newSlug);
                    backend.updateSection(folder, siteId, userId);
                    backend.deleteLinks(siteId, linkOwners[i]);
                    registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, true);
                    registerLinks((Token)getEntity(linkOwners[i], siteId), siteId, false);
                }
            }
        } catch (CacheException ex) {
            Log2.logError(getClass(), ex);
        }
    }

    /**
     * For each realization, points stored links to its XML part at getPageUrl in that
     * realization's language.
     */
    public void rewritePageLinks(Page page, long siteId, long userId) throws DatabaseException, CacheException {
        Page[] pages = getPageRealizations(page, siteId);
        for (int i=0;i<pages.length;i++) {
            Page realization = pages[i];
            String newLink = getPageUrl(realization, siteId, realization.getLanguage());
            rewriteLinks(backend.getLinkOwners(siteId, realization.getXMLID()), siteId, realization.getXMLID(), newLink, userId);
        }
    }

    public void rewriteResourceLinks(Resource image, long siteId, long userId) throws DatabaseException, CacheException {
        String path = getEntityUrl(image.getId(), siteId, null);
        rewriteLinks(backend.getLinkOwners(siteId, image.getId()), siteId, image.getId(), path, userId);
    }

    /**
     * The backend's -1 means no home page. Database errors are logged and give null.
     */
    public Page getHomePage(final long sectionId, final long siteId) {
        try {
            long home = backend.getHomePageId(sectionId, siteId);
            if (home == -1L) {
                return null;
            }
            return (Page)backend.loadEntity(home, siteId);
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
            return null;
        }
    }

    public void deleteLinks(final long siteId, final long ownerId) throws DatabaseException {
        backend.deleteLinks(siteId, ownerId);
    }

    /**
     * Finds getAuthorId by reflection, so any entity with a public no-argument getAuthorId works;
     * if it is missing or the call fails, the method returns null. An author missing from the
     * cache gives the localized 'errors.deleteduser' text.
     */
    public String getAuthorName(Entity entity, long siteId, Locale locale) throws DatabaseException {
        BundleCache cache = new BundleCache();
        Method method;
        try {
            method = entity.getClass().getMethod("getAuthorId");
        } catch (Exception e) {
            Log2.log(Log2.INFO_LEVEL, getClass(), "Object not fave method getAuthorId!!!!!!");
            Log2.logError(getClass(), e);
            return null;
        }
        long user;
        try {
            // Method.invoke boxes the primitive long result, hence the cast to Long.
            user = ((Long)method.invoke(entity)).longValue();
        } catch (Exception e) {
            Log2.log(Log2.INFO_LEVEL, getClass(), "Method not invoke");
            Log2.logError(getClass(), e);
            return null;
        }
        User authorUser;
        try {
            authorUser = (User)EntityCache.getEntity(user, siteId);
        } catch (CacheException e) {
            return cache.getString(locale, "errors.deleteduser");
        }
        if (authorUser == null) {
            return cache.getString(locale, "errors.deleteduser");
        }
        return authorUser.getFirstName() + " " + authorUser.getLastName();
    }

    public String getPageRealName(long siteId, long pageId, final String language) throws DatabaseException {
        return backend.getPageRealName(siteId, pageId, language);
    }

    public void addSectionLanguage(String language, final String name,
                                   Section section, final long siteId)
    throws DatabaseException, DuplicateLanguageException {
        backend.addSectionLanguage(language, name, section, siteId);
    }

    public Section loadSectionRealization(Section entity, final long siteId) throws DatabaseException {
        return backend.loadSectionRealization(entity, siteId);
    }

    public boolean deleteSectionLanguage(Section entity, String language, long siteId) throws DatabaseException {
        return backend.deleteSectionLanguage(entity, language, siteId);
    }

    public boolean hasPageLanguage(long page, String language, long siteId) throws DatabaseException {
        return backend.hasPageLanguage(language, page, siteId);
    }

    public boolean hasTemplateLanguage(long templateId, String language, long siteId) throws DatabaseException {
        return backend.hasTemplateLanguage(language, templateId, siteId);
    }

    /**
     * Builds a new, unsaved User with id 0 and fixed contact details; nothing is loaded or stored.
     */
    public User getSupportUser() {
        User admin = new User(0L, "", "", "", "", 0L);
        admin.setEmail("support@cms.example");
        admin.setWorkPhone("+00-000-000-00-00");
        return admin;
    }

    /**
     * Stops the scheduler and the memory monitor, then clears the static singleton, backend and
     * key so a later getInstance starts over.
     */
    public synchronized void shutdown() {
        TaskScheduler.shutdown();
        memoryMonitor.stopMonitor();
        key = null;
        memoryMonitor = null;
        instance = null;
        backend = null;
        System.gc();
    }

    /**
     * Any error, including a backend cleared by shutdown, gives 0.
     */
    public int getSiteCount() {
        try {
            return (int)backend.getSitesTotal();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Keys are site ids as decimal strings, matching indexSites. A missing entry, a missing field
     * (Integer.parseInt(null) throws NumberFormatException), or a non-numeric value gives 0.
     */
    private int getLicenseValue(long siteId, String name) {
        int result = 0;
        HashMap linfo = (HashMap)siteLicenses.get(String.valueOf(siteId));
        if (linfo != null) {
            try {
                result = Integer.parseInt((String)linfo.get(name));
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    public int getLicenseType(final long siteId) {
        return getLicenseValue(siteId, "licenseType");
    }

    public int getLicenseCount(final long siteId) {
        return getLicenseValue(siteId, "licenseCount");
    }

    /**
     * Throws once the site count reaches the number of license entries. For example, with one
     * entry, any further site is refused as soon as one exists.
     */
    public void checkSiteLicense(Locale locale) throws DatabaseException {
        if (backend.countSites() >= siteLicenses.size()) {
            throw new LogicRuntimeException(new BundleCache().getString(locale, "errors.notSiteLicense"));
        }
    }

    public void touchSite(long siteId) throws DatabaseException {
        backend.touchSite(siteId);
    }

    public void refreshSite(long siteId) throws DatabaseException {
        backend.refreshSite(siteId);
    }

    /**
     * Accepts every session id.
     */
    public boolean isSessionValid(String sessionID) {
        return true;
    }

    /**
     * A site URL is a host name (labels of letters, digits and hyphens, separated by dots), as
     * FrontOffice compares it with the request's host.
     */
    public boolean isValidUrl(String url) {
        // Each label starts and ends with a letter or digit and may contain hyphens inside; labels
        // are joined by single dots. For example, 'a-b.c1' passes, while 'a-.c', '-a.c', 'a..c'
        // and 'a.c:80' fail, and null is false.
        return url != null && url.matches("[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");
    }

    /**
     * Applies the same 0x28-plus-status rule as updateData to the part, acting as the site's first
     * user.
     */
    public void refreshReferences(long xmlID, long siteId) throws DatabaseException, CacheException {
        XMLPart part = (XMLPart)EntityCache.getEntity(xmlID, siteId);
        long authorID = backend.getUsersBySite(siteId)[0].getId();
        if ((part.getState() & 0x28) == 40 && part.getStatus()) {
            enableReferences(part, siteId, authorID);
        } else {
            disableReferences(part, siteId, authorID);
        }
    }

    /**
     * Rewrites internal links in rendered content into redirect.do URLs passed through
     * response.encodeURL, which may add a session id. The href of a, area, base and link and the
     * src of iframe and frame are examined. Each is resolved as a page, then with '/'; links that
     * do not resolve stay unchanged.
     */
    public String encodeLinks(HttpServletResponse response, String content, long siteId)
    throws DatabaseException {
        ArrayList links = new ArrayList();
        ReferenceFinder ref = new ReferenceFinder();
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "a", "href")));
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "area", "href")));
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "base", "href")));
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "link", "href")));
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "iframe", "src")));
        links.addAll(CollectionUtils.toArrayList(ref.findAttributeRefs(content, "frame", "src")));
        Link[] hrefs = new Link[links.size()];
        links.toArray(hrefs);
        Arrays.sort(hrefs);
        for (int i=0;i<hrefs.length;i++) {
            String url = hrefs[i].getUrl().trim();
            XMLPart resolved = null;
            try {
                resolved = resolvePage(url, siteId);
            } catch (ResourceNotFoundException e) {
                try {
                    resolved = resolvePage(url + "/", siteId);
                } catch (ResourceNotFoundException e1) {
                    resolved = null;
                }
            } catch (Exception e) {
            }
            if (resolved == null) {
                continue;
            }
            int offset = 0;
            // Leading '#' characters are removed from the content itself, so disabled links that
            // still resolve become live in the output.
            while (url.startsWith("#")) {
                content = content.substring(0, (int)hrefs[i].getPriority())
                        + content.substring((int)hrefs[i].getPriority() + 1);
                url = url.substring(1);
                offset--;
            }
            if (url.toLowerCase().trim().startsWith(FrontOffice.URL_PREFIX_SIMPLE)) {
                // For example, a link to a page with data id 12 on site 3 in 'en' becomes CONTEXT
                // + '/jsp/redirect.do?pid=12&sid=3&language=en' before URL encoding.
                String redirect = response.encodeURL(FrontOffice.CONTEXT
                                + "/jsp/redirect.do"
                                + "?pid=" + resolved.getDataID()
                                + "&sid=" + siteId
                                + "&language=" + resolved.getLanguage());
                long end = content.length();
                // The new URL replaces the span up to getTimestamp moved back by the '#' removals,
                // and the total length change is passed on as the shift for later links.
                content = content.substring(0, (int)hrefs[i].getPriority())
                        + redirect
                        + content.substring((int)hrefs[i].getTimestamp() + offset);
                offset = (int)(offset + (content.length() - end));
            }
            ref.shiftRefOffsets(hrefs, i, offset);
        }
        return content;
    }

    public boolean saveDependencies(long id, long[] dependencyIds, long siteId) throws DatabaseException {
        return backend.saveDependencies(id, dependencyIds, siteId);
    }

    public long[] getDependencies(final long id, final long siteId) throws DatabaseException {
        return backend.getDependencies(id, siteId);
    }

    public int register(String system, String language, String sessionId, String occupation, String project) {
        return backend.register(system, language, sessionId, occupation, project);
    }

    public Template[] getUserTemplates(User user) throws DatabaseException, CacheException {
        ArrayList list = new ArrayList();
        Section[] sections = getWritableSections(user);
        for (int i=0;i<sections.length;i++) {
            sections[i].getId();
        }
        return (Template[])list.toArray(new Template[0]);
    }

    /**
     * Creates a shadow copy of the approved page realization on the given language.
     */
    public XMLPart createShadow(Page page, String newLanguage, long siteId)
        throws DatabaseException, TemplateParseException, CacheException {
        Page copy = (Page)page.clone();
        copy.setLanguage(newLanguage);
        Page realization = loadPageRealization(copy, siteId);
        if ((realization.getState() & 8) == 0) {
            throw new TemplateParseException("Page not approved and CANNOT be shadowed");
        }
        if ((realization.getState() & 0x88) == 0x88) {
            return (XMLPart)EntityCache.getEntity(realization.getShadowPageId(), siteId);
        }
        XMLPart newHome = (XMLPart)EntityCache.getEntity(realization.getXMLID(), siteId);
        EntityCache.removeEntity(newHome.getId());
        Token token = (Token)EntityCache.getEntity(newHome.getContentID(), siteId);
        EntityCache.removeEntity(token.getId());
        backend.saveToken(token, siteId);
        newHome.setContentID(token.getId());
        XMLPart oldHome = (XMLPart)EntityCache.getEntity(page.getXMLID(), siteId);
        newHome.setDataID(0L);
        newHome.setShadowPageId(0L);
        newHome.setState(1);
        try {
            oldHome.setState(168);
        } catch (Exception e) {
            Log2.logError(getClass(), e);
        }
        backend.saveXmlPart(newHome, siteId);
        oldHome.setShadowPageId(newHome.getId());
        backend.updateXmlPart(oldHome, siteId, oldHome.getAuthorId());
        EntityCache.removeEntity(oldHome.getId());
        return newHome;
    }

    /**
     * Standalone timing of 200,000 HashMap get calls and then 200,000 containsKey calls against
     * 100,000 string keys, so half the lookups miss; each duration is printed in milliseconds.
     */
    public static void measureLookups(String[] args) {
        HashMap map = new HashMap();
        String[] keyArray = new String[200000];
        for (int i=0;i<200000;i++) {
            keyArray[i] = "" + i;
        }
        for (int i=0;i<100000;i++) {
            map.put("" + i, "" + Math.random());
        }
        long time = System.currentTimeMillis();
        for (int i=0;i<200000;i++) {
            map.get(keyArray[i]);
        }
        System.out.println(System.currentTimeMillis() - time);
        long containsKeyStart = System.currentTimeMillis();
        for (int i=0;i<200000;i++) {
            map.containsKey(keyArray[i]);
        }
        System.out.println(System.currentTimeMillis() - containsKeyStart);
    }

    /**
     * Walks from the section up to the site, loading each section's realization. Returns true on
     * reaching the site and false as soon as one realization has no name in language; the site
     * itself is never checked.
     */
    public boolean hasLanguageUpToSite(Section section, String language, long siteId) throws DatabaseException {
        Section n = (Section)section.clone();
        do {
            if (section instanceof Site) {
                return true;
            }
            n = backend.loadSectionRealization(section, siteId);
            section = findSection(section.getParentId(), siteId);
        } while (n.getNameOnLanguage(language) != null);
        return false;
    }

    public boolean checkRelation(long siteId, long sectionId, int kinds) throws DatabaseException {
        return backend.checkRelation(sectionId, siteId, kinds);
    }

    public boolean hasResourceOfType(long siteId, long sectionId, String type) throws DatabaseException {
        return backend.hasResourceOfType(siteId, sectionId, type);
    }

    public long findSectionId(long siteId, String[] links) throws DatabaseException {
        return backend.findSectionId(siteId, links);
    }

    public Link[] getEntityLinks(long id, long siteId) throws DatabaseException {
        return backend.getEntityLinks(id, siteId);
    }

    /**
     * Copies template site siteId through the backend, which writes an increment id into the
     * buffer; that buffer must end up holding a decimal number or Long.parseLong throws. Every
     * token of the new site is then passed through updateToken under the site's admin, which
     * rebuilds its links, page index entries and dependencies for the new ids.
     */
    public long createSiteFromTemplate(long siteId, String name, String url,
                                       User admin, User[] users)
        throws Exception {
        StringBuffer incrementId = new StringBuffer("");
        long result = backend.createSiteFromTemplate(siteId, name, url, admin, users, incrementId);
        Section site = getSite(result);
        ConnectionPool pool = ConnectionPool.getInstance();
        ArrayList tokens = pool.getTokenIds(result);
        int size = tokens.size();
        for (int i=0;i<size;i++) {
            long tokenId = ((Long)tokens.get(i)).longValue();
            Token token = getToken(tokenId, result);
            long dataId = pool.getOwnerDataId(result, tokenId);
            updateToken(token, result, site.getAdminID(), dataId);
        }
        ModuleType[] moduleTypes = getModuleTypes(result);
        Map parameters = new HashMap();
        // Each module of the new site receives the increment id as 'increment_id' and is saved
        // under the admin with the current time.
        parameters.put("increment_id", new Long(Long.parseLong(incrementId.toString())));
        for (int i=0;i<moduleTypes.length;i++) {
            AbstractModule module = getModule(moduleTypes[i].getId(), result);
            module.updateData(parameters);
            saveModule(module.getType(), module.getName(), module, result,
                       site.getAdminID(), System.currentTimeMillis());
        }
        return result;
    }

    public void saveTask(SchedulerTask task) throws DatabaseException {
        backend.saveTask(task);
    }

    public void deleteTask(long id) throws DatabaseException {
        backend.deleteTask(id);
    }

    public SchedulerTask[] getTasks() throws DatabaseException {
        return backend.getTasks();
    }

    public long[] listSiteIds() throws DatabaseException {
        return backend.listSiteIds();
    }

    public int countUsers(long siteId) throws DatabaseException {
        return backend.countUsers(siteId);
    }

    public boolean hasTemplateName(final long siteId, final String name) throws DatabaseException {
        return backend.getContentGuard().hasTemplateName(siteId, name);
    }

    public boolean backupSite(long siteId, OutputStream out) {
        return new SiteBackup().backupSite(siteId, out);
    }

    /**
     * Licenses are reindexed only when the restore reports success.
     */
    public boolean restoreSite(InputStream in, long siteId, SessionRegistry reg) {
        boolean result = new SiteBackup().restoreSite(in, siteId, reg);
        if (result) {
            reindexLicenses();
        }
        return result;
    }

    public static Context getContext() {
        return ContextFactory.getFactory().getContext();
    }

    public void setMonitorInterval(int intervalMs) {
    }

    public int getMonitorInterval() {
        return 0;
    }

    public int getConnectionCount() {
        return backend.getConnectionCount();
    }

    public int getMaxConnections() {
        return backend.getMaxConnections();
    }

    public ArrayList listPageNames(final long siteId, long sectionId, String language) throws DatabaseException {
        return backend.listPageNames(siteId, sectionId, language);
    }

    public Visitor createVisitor(Visitor visitor) throws DatabaseException, ValidationException {
        return backend.createVisitor(visitor);
    }

    public Visitor updateVisitor(final Visitor visitor) throws DatabaseException, ValidationException {
        return backend.updateVisitor(visitor);
    }

    public Visitor findVisitor(String login, String password, long siteId) throws DatabaseException {
        return backend.findVisitor(login, password, siteId);
    }

    public Visitor getVisitor(long id, long siteId) throws DatabaseException {
        return backend.getVisitor(id, siteId);
    }

    public Visitor[] getVisitors(long siteId) throws DatabaseException {
        return backend.getVisitors(siteId);
    }

    public Visitor[] queryVisitors(long siteId, String login, String name,
                                   int enabled, int sortField, int sortDirection) throws DatabaseException {
        return backend.queryVisitors(siteId, login, name, enabled, sortField, sortDirection);
    }

    public void removeVisitor(long visitorId, long siteId) throws DatabaseException {
        backend.removeVisitor(visitorId, siteId);
    }

    public VisitorsGroup createVisitorsGroup(VisitorsGroup group) throws DatabaseException, GenericException {
        return backend.createVisitorsGroup(group);
    }

    public VisitorsGroup updateVisitorsGroup(VisitorsGroup group) throws DatabaseException, GenericException {
        return backend.updateVisitorsGroup(group);
    }

    public VisitorsGroup getVisitorsGroup(long id, long siteId) throws DatabaseException {
        return backend.getVisitorsGroup(id, siteId);
    }

    public VisitorsGroup[] getVisitorsGroups(long siteId) throws DatabaseException {
        return backend.getVisitorsGroups(siteId);
    }

    public void deleteVisitorsGroup(long groupId, long siteId) throws DatabaseException {
        backend.deleteVisitorsGroup(groupId, siteId);
    }

    /**
     * @return true if the visitor, directly or through one of its groups, belongs to the site area
     */
    public boolean isVisitorAllowed(long rangeId, Visitor visitor) {
        boolean result = false;
        try {
            SiteArea range = (SiteArea)getEntity(rangeId, visitor.getSiteId());
            if (range != null) {
                if (LongArrays.indexOf(visitor.getId(), range.getVisitorsIds()) == -1) {
                    long[] groupIds = range.getVisitorGroupsIds();
                    for (int i=0;i<groupIds.length;i++) {
                        VisitorsGroup group = getVisitorsGroup(groupIds[i], visitor.getSiteId());
                        if (group != null
                            && LongArrays.indexOf(visitor.getId(), group.getVisitorsIds()) != -1) {
                            return true;
                        }
                    }
                    return result;
                }
                result = true;
            }
        } catch (CacheException e) {
            Log2.logError(getClass(), e);
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }
        return result;
    }

    public long[] listGroupsWithoutAccess(long areaId, long siteId) throws DatabaseException {
        return backend.listGroupsWithoutAccess(areaId, siteId);
    }

    public long[] listVisitorsWithoutAccess(long areaId, long siteId) throws DatabaseException {
        return backend.listVisitorsWithoutAccess(areaId, siteId);
    }

    public void install(AppSettings settings) throws DatabaseException2 {
        backend.install(settings);
    }

    public String getEdition() {
        return "Personal";
    }

    /**
     * A failure to save state is logged and not thrown.
     */
    public void storeState() {
        try {
            backend.saveState();
        } catch (DatabaseException e) {
            Log2.logError(getClass(), e);
        }
    }

    /**
     * Path of the data made of the names of its ancestors up to and including the site, for
     * example "/site/news/item". An entity that cannot be loaded gives "".
     */
    public String getPath(long entityId, long siteId) throws DatabaseException {
        StringBuffer result = new StringBuffer();
        try {
            Data data = (Data)EntityCache.getEntity(entityId, siteId);
            while (!(data instanceof Site)) {
                result.insert(0, "/" + data.getName());
                data = (Data)EntityCache.getEntity(data.getParentId(), siteId);
            }
            result.insert(0, "/" + data.getName());
        } catch (CacheException e) {
            Log2.logError(getClass(), e);
            return "";
        }
        return result.toString();
    }

    /**
     * Number of pooled connections that are free at the moment.
     */
    public int getMinAvailablePoolSize() {
        // A momentary reading, which can change as soon as connections are taken or returned.
        return backend.getFreeConnectionCount();
    }

    /**
     * Sets the largest number of connections the pool may open.
     */
    public void setPoolSize(int size) {
        backend.setMaxConnections(size);
    }

    /**
     * Replaces the old parent's URL at the start of the entity's URL with the new parent's. For
     * example, P/en/a/x with old parent P/en/a/ and new parent P/en/b/ gives P/en/b/x. The URLs
     * are read from the current tree, so the entity must still sit under oldParentId. Cache errors
     * give ''.
     */
    private String computeMovedLink(long id, long oldParentId, long newParentId, String language, long siteId)
    throws DatabaseException {
        String link;
        String oldParentLink;
        String newParentLink;
        try {
            link = getEntityUrl(id, siteId, language);
            oldParentLink = getEntityUrl(oldParentId, siteId, language);
            newParentLink = getEntityUrl(newParentId, siteId, language);
        } catch (CacheException e) {
            Log2.logRoot("Cannot get entity link while moving section");
            Log2.logError(getClass(), e);
            return "";
        }
        return newParentLink + link.substring(oldParentLink.length());
    }

    /**
     * Maps the current URL of the section and of everything under it, resources first and then
     * child data, recursively, to the URL after the move, and adds each visited id to ids.
     * Recursion keeps the original parent ids because every descendant's URL begins with the old
     * parent's URL. Cache errors are logged and end the collection early.
     */
    private Map collectMovedLinks(long id, long oldParentId, long newParentId, String language,
                                  long siteId, ArrayList ids)
    throws DatabaseException {
        Map map = new HashMap();
        try {
            map.put(getEntityUrl(id, siteId, language),
                    computeMovedLink(id, oldParentId, newParentId, language, siteId));
            ids.add(new Long(id));
            List children = new ArrayList(Arrays.asList(getResourceItems(siteId, id, 0, 1)));
            children.addAll(Arrays.asList(getChildren(id, siteId)));
            for (int i=0;i<children.size();i++) {
                Entity entity = (Entity)children.get(i);
                ids.add(new Long(entity.getId()));
                if (entity instanceof Section) {
                    map.putAll(collectMovedLinks(entity.getId(), oldParentId, newParentId, language, siteId, ids));
                } else {
                    map.put(getEntityUrl(entity.getId(), siteId, language),
                            computeMovedLink(entity.getId(), oldParentId, newParentId, language, siteId));
                }
            }
        } catch (CacheException e) {
            Log2.log(Log2.WARN_LEVEL, getClass(), "Cannot find all section childs while moving section");
            Log2.logError(getClass(), e);
        }
        // Entries whose current URL came back as the empty string are dropped.
        map.remove("");
        return map;
    }

    /**
     * Minimum-priority thread that checks the heap every 30 seconds. When used memory has grown by
     * more than one sixteenth of the baseline, it runs finalization and garbage collection and
     * takes a new baseline.
     */
    private class MemoryMonitor implements Runnable {
        private long baseFreeMemory = 0,
                     baseTotalMemory = 0;
        private int intervalMs = 30000;
        private Thread thread = new Thread(this);
        private Runtime runtime = Runtime.getRuntime();

        private MemoryMonitor() {
            baseTotalMemory = runtime.totalMemory();
            baseFreeMemory = runtime.freeMemory();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }

        public void run() {
            // stopMonitor sets thread to null, so the loop ends after the current sleep without an
            // interrupt.
            while (thread == Thread.currentThread()) {
                try {
                    Thread.sleep(intervalMs);
                }
                catch (InterruptedException e) {
                    return;
                }
                long usedMemory = runtime.totalMemory() - runtime.freeMemory();
                long baseUsedMemory = baseTotalMemory - baseFreeMemory;
                // For example, with a baseline of 160 MB used, the threshold is 160 >> 4 = 10 MB,
                // so more than 170 MB in use triggers a collection.
                if ((usedMemory - baseUsedMemory) > (baseUsedMemory >> 4)) {
                    runtime.runFinalization();
                    runtime.gc();
                    baseTotalMemory = runtime.totalMemory();
                    baseFreeMemory = runtime.freeMemory();
                }
                Thread.yield();
            }
        }

        private void stopMonitor() {
            thread = null;
        }
    }

    /**
     * Scheduler task that reports site license data to every configured mirror host and then
     * rebuilds the engine's license table from describeLicenses. Its configuration is always
     * empty.
     */
    private static class ReloadTask extends SchedulerTask {
        private static final long HOUR_MS = 60 * 60 * 1000;
        private final Engine engine;

        private ReloadTask(Engine engine) {
            this.engine = engine;
        }

        public void execute() {
            reloadSites();
        }

        public Map getConfiguration() {
            return new HashMap();
        }

        public void setConfiguration(Map map) {
        }

        /**
         * Sends the map as a gzip-compressed Java serialized object in the request body. Opening
         * the response stream completes the exchange, and the caller only closes it.
         * setDefaultUseCaches also changes the default for URLConnections created later in the
         * JVM.
         */
        private InputStream postSnapshot(String host, Map sn) throws IOException {
            URLConnection conn = new URL(host).openConnection();
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cache-Control", "no-store");
            conn.setRequestProperty("pragma", "no-cache");
            conn.setDoOutput(true);

            ObjectOutputStream out = new ObjectOutputStream(
                new GZIPOutputStream(conn.getOutputStream()));
            out.writeObject(sn);
            out.close();

            return conn.getInputStream();
        }

        /**
         * An IOException from one host is ignored and the next host is tried. The table is rebuilt
         * whatever the hosts answer, under the old table's monitor.
         */
        private void reloadSites() {
            Map snapshot = new HashMap();
            snapshot.put("sites", collectSiteLicenses());
            String[] hosts = new AppSettings().getStrings(AppSettings.licenseMirror);
            for (int i=0;i<hosts.length;i++) {
                String host = hosts[i];
                try {
                    postSnapshot(host, snapshot).close();
                } catch (IOException e) {
                }
            }
            synchronized (engine.siteLicenses) {
                engine.siteLicenses = Engine.indexSites(engine.describeLicenses());
            }
        }

        private void cleanup() {
        }

        /**
         * Uses the system language, falling back to English when it cannot be read.
         */
        private String localizeMessage(String message) {
            Locale defaultLocale;
            try {
                defaultLocale = new Locale(engine.getSystem().getLanguage());
            } catch (Exception e) {
                defaultLocale = Locale.ENGLISH;
            }
            return new BundleCache().getString(defaultLocale, message);
        }

        /**
         * 'Professional' maps to 2 and 'Standard' to 1, ignoring case. Any other string is logged
         * and, like a non-string, leaves CMSSystem.CURRENT_TYPE_OF_LICENCE.
         */
        private int parseLicenceType(Object license) {
            int type = CMSSystem.CURRENT_TYPE_OF_LICENCE;
            if (license instanceof String) {
                String l = (String)license;
                if ("Professional".equalsIgnoreCase(l)) {
                    type = 2;
                } else if ("Standard".equalsIgnoreCase(l)) {
                    type = 1;
                } else {
                    Log2.log(Log2.WARN_LEVEL, getClass(), "System version not install. "
                                                          + l + " != "
                                                          + "Professional"
                                                          + " or "
                                                          + "Standard");
                }
            }
            return type;
        }

        /**
         * Reads the backend's flat array as key and value pairs; for example, ['a', '3', 'b', '1']
         * gives {a=3, b=1}. Any error, such as a non-numeric value or an odd length, returns the
         * pairs read so far.
         */
        private HashMap collectSiteLicenses() {
            HashMap sites = new HashMap();
            try {
                String[] sls = backend.getSiteLicenses();
                for (int i=0;i<sls.length;i+=2) {
                    sites.put(sls[i], new Integer(sls[i+1]));
                }
                return sites;
            } catch (Exception e) {
            }
            return sites;
        }
    }

}
