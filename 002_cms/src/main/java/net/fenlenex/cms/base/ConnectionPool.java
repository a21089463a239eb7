/*
 * Collects the CMS's database access behind one process-wide object that holds a JDBC connection
 * pool and a set of stores, one for each area such as users, sites, pages, templates, resources,
 * messages, modules, statistics and visitors. initialize has to run first. It builds the MySQL URL
 * from the settings, creates the pool, lets the installer prepare the schema, and only then
 * publishes the pool in the static dataSource that isReady and getPool report. A synchronized
 * accessor creates each store on its first use and keeps it for the life of the facade. Nearly
 * every other method forwards its arguments to one store and returns that store's result. Module
 * and statistics calls reach their stores through cache wrappers, and getSite reads through
 * EntityCache instead of the site store.
 */
package net.fenlenex.cms.base;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import net.fenlenex.cms.base.cache.ModuleCache;
import net.fenlenex.cms.base.cache.ResultCache;
import net.fenlenex.cms.base.dao.mysql.SiteDao;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.DatabaseException2;
import net.fenlenex.cms.base.exception.DuplicateLanguageException;
import net.fenlenex.cms.base.exception.DuplicateNameException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.base.exception.GetConnectionException;
import net.fenlenex.cms.base.exception.RealizationDeleteException;
import net.fenlenex.cms.base.exception.SiteLanguageExistsException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.base.dao.mysql.BackupDao;
import net.fenlenex.cms.base.dao.mysql.ContentReferenceStore;
import net.fenlenex.cms.base.dao.mysql.ContentStorage;
import net.fenlenex.cms.base.dao.mysql.ContentVersionStore;
import net.fenlenex.cms.base.dao.mysql.DatabaseInstaller;
import net.fenlenex.cms.base.dao.mysql.EntityDao;
import net.fenlenex.cms.base.dao.mysql.GroupRepository;
import net.fenlenex.cms.base.dao.mysql.HistoryDao;
import net.fenlenex.cms.base.dao.mysql.KeyTableCopierImpl;
import net.fenlenex.cms.base.dao.mysql.LanguageDao;
import net.fenlenex.cms.base.dao.mysql.MessageDao;
import net.fenlenex.cms.base.dao.mysql.ModuleStore;
import net.fenlenex.cms.base.dao.mysql.MySqlUserRepository;
import net.fenlenex.cms.base.dao.mysql.PageDao;
import net.fenlenex.cms.base.dao.mysql.ResourceStore;
import net.fenlenex.cms.base.dao.mysql.RightsStorage;
import net.fenlenex.cms.base.dao.mysql.SchedulerDao;
import net.fenlenex.cms.base.dao.mysql.SectionDao;
import net.fenlenex.cms.base.dao.mysql.SiteTableCopier;
import net.fenlenex.cms.base.dao.mysql.StatisticsDao;
import net.fenlenex.cms.base.dao.mysql.SystemDao;
import net.fenlenex.cms.base.dao.mysql.TemplateDao;
import net.fenlenex.cms.base.dao.mysql.UsabilityStore;
import net.fenlenex.cms.base.dao.mysql.VisitorDao;
import net.fenlenex.cms.base.dao.mysql.VisitorSiteAreaDao;
import net.fenlenex.cms.base.dao.mysql.VisitorsGroupStore;
import net.fenlenex.cms.base.pool.BasicConnectionPool;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.config.AppSettings;
import net.fenlenex.cms.event.BaseEvent;
import net.fenlenex.cms.event.TimedEvent;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.Unit;
import net.fenlenex.cms.kernel.Upload;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.Visitor;
import net.fenlenex.cms.kernel.VisitorsGroup;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.simplemenu.Style;
import net.fenlenex.cms.view.beans.BackupBean;
import net.fenlenex.cms.view.beans.ModuleFilterBean;
import net.fenlenex.cms.view.beans.ModuleType;
import net.fenlenex.cms.visitor.VisitorInfo;

/**
 * The data facade that Engine holds as its backend: each member hands on to the store that does
 * the work.
 */
public class ConnectionPool {

    /**
     * The JDBC driver of the connections; mysql-connector-j still holds this class.
     */
    private static final String DRIVER_CLASS = "com.mysql.jdbc.Driver";

    /**
     * The pool of database connections, null until initialize has set the database up.
     */
    public static net.fenlenex.cms.base.pool.ConnectionPool dataSource = null;

    /**
     * The single facade, created lazily by getInstance and never replaced once set.
     */
    private static ConnectionPool instance = null;

    /**
     * The DataBase/Code of the settings the facade was initialized with; 1 is MySQL.
     */
    private static int databaseType = 0;

    /**
     * Hands out the connections. It is set at the start of initialize, so that the stores which
     * the installer uses already reach the database while dataSource is still null.
     */
    private BasicConnectionPool connections = null;

    /**
     * The installer, made on first use. Once initialize has run it, it holds the installation's
     * own connection, which saveState and install need.
     */
    private DatabaseService installer = null;

    /**
     * Each store field below stays null until its accessor first creates it. The accessors
     * synchronize on this facade, so two threads making the first call still get one shared store,
     * and every later call returns that same object.
     */
    private DataService entities = null;
    private SiteService sites = null;
    private SectionService sections = null;
    private PageService pages = null;
    private TemplateService templates = null;
    private XmlService documents = null;
    private ContentService contents = null;
    private ResourceService files = null;
    private UserManager users = null;
    private GroupService groups = null;
    private CmsSystemService system = null;
    private EventService history = null;
    private MessageService messages = null;
    /**
     * Holds a ModuleCache that wraps the ModuleStore, so every module and style call of the facade
     * passes through that wrapper.
     */
    private ModuleService modules = null;
    /**
     * Holds a ResultCache wrapped around the StatisticsDao, so every visit statistics call of the
     * facade passes through that wrapper.
     */
    private StatisticsService statistics = null;
    private ReferenceService references = null;
    /**
     * Backed by UsabilityStore and used only by the dependency methods: saveDependencies,
     * getDependencies and deleteDependencies.
     */
    private IdAssignment dependencies = null;
    private BackupService backups = null;
    private SchedulerService scheduler = null;
    private VisitorService visitors = null;
    private VisitorsGroupService visitorGroups = null;
    private VisitorAccessService visitorAccess = null;
    private DataRightsService rights = null;
    private IndexService indexes = null;
    private LanguageService languages = null;
    /**
     * Backed by SiteTableCopier and handed out by getStatisticsStore.
     */
    private EntityRegistry entityTable = null;

    /**
     * Private, so getInstance is the only way to get a facade and the lazily made stores are
     * shared by all callers.
     */
    private ConnectionPool() {
    }

    /**
     * The one facade of the process. The stores are made on first use, since each of them looks
     * this instance up when it is made.
     */
    public static synchronized ConnectionPool getInstance() {
        // getInstance is static synchronized, so two threads that both see null on the first call
        // cannot each create a facade: the second one waits and then finds the first one's
        // instance.
        if (instance == null) {
            instance = new ConnectionPool();
        }
        return instance;
    }

    /**
     * Stays false while initialize is still running the installer, even though connections is
     * already set at that point, and stays false for good if initialize threw.
     */
    public static boolean isReady() {
        return dataSource != null;
    }

    /**
     * Returns null until initialize has completed without an exception.
     */
    public static net.fenlenex.cms.base.pool.ConnectionPool getPool() {
        return dataSource;
    }

    /**
     * 0 until initialize parses DataBase/Code. If that setting is not a number, the value from an
     * earlier initialize, or 0, is kept.
     */
    public static int getDatabaseType() {
        return databaseType;
    }

    /**
     * Opens the connection pool from the DataBase settings and System/PoolSize, then lets the
     * installer create what a fresh database lacks and bring the schema up to the build number.
     * dataSource is published only when all of that has succeeded.
     */
    public synchronized boolean initialize(AppSettings settings) throws DatabaseException2 {
        StringBuffer url = new StringBuffer().append("jdbc:mysql://")
            .append(settings.getString(AppSettings.databaseHost)).append(":")
            .append(settings.getString(AppSettings.databasePort)).append("/")
            .append(settings.getString(AppSettings.databaseName));
        String[] parameters = settings.getStrings(AppSettings.databaseParameters);
        for (int i = 0; i < parameters.length; i++) {
            url.append(i == 0 ? '?' : '&').append(parameters[i]);
        }
        // The pool size falls back to DEFAULT_MAX_SIZE when System/PoolSize is not a number.
        // Integer.parseInt also throws NumberFormatException for null, so a missing setting ends
        // in the same empty catch and keeps the default.
        int size = net.fenlenex.cms.base.pool.ConnectionPool.DEFAULT_MAX_SIZE;
        try {
            size = Integer.parseInt(settings.getString(AppSettings.systemPoolSize));
        } catch (NumberFormatException e) {
        }
        try {
            // A DataBase/Code that cannot be parsed is ignored in the same way, leaving the
            // previous databaseType.
            databaseType = Integer.parseInt(settings.getString(AppSettings.databaseCode));
        } catch (NumberFormatException e) {
        }
        // The pool is stored in the field before the installer runs, so getConnection already
        // works for the stores that the installer drives, while dataSource still marks the facade
        // as not ready.
        connections = BasicConnectionPool.getInstance(DRIVER_CLASS, url.toString(),
            settings.getString(AppSettings.databaseUser), settings.getString(AppSettings.databasePassword), size);
        // Reuses the installer that cleanup, register, install and saveState also get, so the
        // installer's state set during initialize is seen by those later calls.
        DatabaseService database = installer();
        try {
            // install runs before attach. A DatabaseException from either call is rethrown as
            // DatabaseException2 with the same message and the original as its cause. Any
            // exception leaves dataSource null, while connections keeps the pool that was already
            // made.
            database.install(settings);
            database.attach(settings);
        } catch (DatabaseException e) {
            throw new DatabaseException2(e.getMessage(), e);
        }
        // Publishing the pool is the last step, so isReady turns true only after the installer has
        // finished both calls without an exception.
        dataSource = connections;
        // Success is always reported as true; failure is reported only by an exception.
        return true;
    }

    /**
     * Throws GetConnectionException until initialize has assigned the pool. Each connection taken
     * here should go back through releaseConnection, as cleanup does in its finally block.
     */
    public Connection getConnection() throws GetConnectionException {
        if (connections == null) {
            throw new GetConnectionException();
        }
        return connections.getConnection();
    }

    /**
     * Does nothing before a pool exists. cleanup calls this from finally even when getConnection
     * failed, so connection can be null here.
     */
    public void releaseConnection(Connection connection) {
        if (connections != null) {
            connections.releaseConnection(connection);
        }
    }

    /** Closes a statement, together with its result set, if it was opened; a failure is logged. */
    public static void closeStatement(Statement statement) {
        // The null check lets callers close, from a finally block, a statement that was never
        // opened.
        if (statement != null) {
            try {
                statement.close();
            } catch (SQLException e) {
                // The SQLException is logged and swallowed, so closing in a finally block never
                // replaces an exception that is already propagating.
                Log2.logError(ConnectionPool.class, e);
            }
        }
    }

    public int getConnectionCount() {
        // Reports how many connections the pool has created, or 0 before initialize.
        return connections == null ? 0 : connections.getCreatedCount();
    }

    public int getMaxConnections() {
        // 0 before initialize, otherwise the pool's current limit, which setMaxConnections can
        // change later.
        return connections == null ? 0 : connections.getMaxSize();
    }

    /**
     * Closes the idle connections, so that the next requests open fresh ones.
     */
    public void refresh() {
        // A no-op before initialize; afterwards it hands the pool's closeAll call through.
        if (connections != null) {
            connections.closeAll();
        }
    }

    /**
     * Creates the DatabaseInstaller once and returns the same object after that. The lock on this
     * facade keeps concurrent first calls from making two installers.
     */
    private synchronized DatabaseService installer() {
        if (installer == null) {
            installer = new DatabaseInstaller();
        }
        return installer;
    }

    /**
     * Deletes the rows with id 0 that failed inserts leave in the users table and the site
     * tables.
     */
    public void cleanup() throws DatabaseException {
        // Borrows one pool connection for the installer's cleanup and returns it afterwards.
        // Before initialize, the GetConnectionException is turned into a DatabaseException whose
        // message is the exception's toString.
        Connection connection = null;
        try {
            connection = getConnection();
            installer().cleanup(connection);
        } catch (GetConnectionException e) {
            throw new DatabaseException(e.toString(), e);
        } finally {
            // Runs even when the installer's cleanup throws, so the borrowed connection always
            // goes back to the pool.
            releaseConnection(connection);
        }
    }

    /**
     * Hands the given connection details straight to the installer's checkDatabase, without
     * touching the pool, and returns the installer's int result as it is.
     */
    public int register(String host, String port, String user, String password, String database) {
        return installer().checkDatabase(host, port, user, password, database);
    }

    public void install(AppSettings settings) throws DatabaseException2 {
        // Runs the installer's install again outside initialize; this sets neither connections nor
        // dataSource.
        installer().install(settings);
    }

    public void saveState() throws DatabaseException {
        // Passes no pool connection; the installer's shutdown works with what it holds itself.
        installer().shutdown();
    }

    // ---- stores, made on first use

    private synchronized DataService entities() {
        // Every store accessor from here on follows this pattern: create on the first call under
        // the facade's lock, then return the same object. Private accessors are reached only
        // through this facade's own methods, while the public ones also let other code call the
        // store directly.
        if (entities == null) {
            entities = new EntityDao();
        }
        return entities;
    }

    private synchronized SiteService sites() {
        if (sites == null) {
            // The site store, reached only through the facade's site methods and countUsers.
            sites = new SiteDao();
        }
        return sites;
    }

    public synchronized SectionService getSectionStore() {
        if (sections == null) {
            sections = new SectionDao();
        }
        return sections;
    }

    public synchronized PageService getPageStore() {
        if (pages == null) {
            pages = new PageDao();
        }
        return pages;
    }

    public synchronized TemplateService getTemplateStore() {
        if (templates == null) {
            templates = new TemplateDao();
        }
        return templates;
    }

    /**
     * The template store, which answers whether a site's template table holds a name.
     */
    public TemplateService getContentGuard() {
        // Returns the very same TemplateService object as getTemplateStore, so both names share
        // one store and its state.
        return getTemplateStore();
    }

    public synchronized XmlService getXslStore() {
        if (documents == null) {
            // ContentVersionStore serves the Limits and XMLPart methods and the owner id lookups.
            documents = new ContentVersionStore();
        }
        return documents;
    }

    public synchronized ContentService getFileStore() {
        if (contents == null) {
            // ContentStorage serves the Token methods: saveToken, updateToken, deleteToken and
            // getTokenIds.
            contents = new ContentStorage();
        }
        return contents;
    }

    public synchronized ResourceService getContentStore() {
        if (files == null) {
            // ResourceStore serves all resource methods, including the three that read an
            // HttpServletRequest.
            files = new ResourceStore();
        }
        return files;
    }

    public synchronized UserManager getAccessStore() {
        if (users == null) {
            // MySqlUserRepository serves the user methods and is also handed to the site store by
            // createSiteFromTemplate.
            users = new MySqlUserRepository();
        }
        return users;
    }

    public synchronized GroupService getGroupStore() {
        if (groups == null) {
            groups = new GroupRepository();
        }
        return groups;
    }

    private synchronized CmsSystemService system() {
        if (system == null) {
            // SystemDao serves getSystem and saveSystem only.
            system = new SystemDao();
        }
        return system;
    }

    private synchronized EventService history() {
        if (history == null) {
            // HistoryDao serves all event methods of the facade.
            history = new HistoryDao();
        }
        return history;
    }

    public synchronized MessageService getMailStore() {
        if (messages == null) {
            messages = new MessageDao();
        }
        return messages;
    }

    public synchronized ModuleService getMenuStore() {
        if (modules == null) {
            // The ModuleStore is made only inside the ModuleCache, so this facade never reaches it
            // directly.
            modules = new ModuleCache(new ModuleStore());
        }
        return modules;
    }

    private synchronized StatisticsService statistics() {
        if (statistics == null) {
            // The StatisticsDao is made only inside the ResultCache, so this facade never reaches
            // it directly.
            statistics = new ResultCache(new StatisticsDao());
        }
        return statistics;
    }

    public synchronized ReferenceService getReferenceStore() {
        if (references == null) {
            references = new ContentReferenceStore();
        }
        return references;
    }

    private synchronized IdAssignment dependencies() {
        if (dependencies == null) {
            dependencies = new UsabilityStore();
        }
        return dependencies;
    }

    public synchronized BackupService getBackupStore() {
        if (backups == null) {
            backups = new BackupDao();
        }
        return backups;
    }

    private synchronized SchedulerService scheduler() {
        if (scheduler == null) {
            scheduler = new SchedulerDao();
        }
        return scheduler;
    }

    public synchronized VisitorService getVisitorAccess() {
        if (visitors == null) {
            // VisitorDao serves the visitor methods and creates the visitor table in touchSite.
            visitors = new VisitorDao();
        }
        return visitors;
    }

    public synchronized VisitorsGroupService getGroupAccess() {
        if (visitorGroups == null) {
            // VisitorsGroupStore serves the visitor group methods and creates the group tables in
            // touchSite.
            visitorGroups = new VisitorsGroupStore();
        }
        return visitorGroups;
    }

    private synchronized VisitorAccessService visitorAccess() {
        if (visitorAccess == null) {
            // VisitorSiteAreaDao serves the two access lists and creates the access tables in
            // touchSite.
            visitorAccess = new VisitorSiteAreaDao();
        }
        return visitorAccess;
    }

    public synchronized DataRightsService getUserDataStore() {
        if (rights == null) {
            // Callers receive a DataRightsService backed by RightsStorage.
            rights = new RightsStorage();
        }
        return rights;
    }

    public synchronized IndexService getIndexStore() {
        if (indexes == null) {
            // Callers receive an IndexService backed by KeyTableCopierImpl.
            indexes = new KeyTableCopierImpl();
        }
        return indexes;
    }

    public synchronized LanguageService getXmlStore() {
        if (languages == null) {
            // Callers receive a LanguageService backed by LanguageDao.
            languages = new LanguageDao();
        }
        return languages;
    }

    public synchronized EntityRegistry getStatisticsStore() {
        if (entityTable == null) {
            // Callers receive an EntityRegistry backed by SiteTableCopier.
            entityTable = new SiteTableCopier();
        }
        return entityTable;
    }

    // ---- system

    public CMSSystem getSystem() throws DatabaseException {
        return system().getSystem();
    }

    public CMSSystem saveSystem(CMSSystem cmsSystem) throws DatabaseException {
        // Returns whatever CMSSystem the store hands back from the save, which need not be the
        // object passed in.
        return system().saveSystem(cmsSystem);
    }

    // ---- users and groups

    public User findUserOnSite(String login, String password, long siteId) throws DatabaseException {
        // The login check is limited to one site here, while findUser below asks the store by
        // login and password without a site id.
        return getAccessStore().findUser(login, password, siteId);
    }

    public User findUser(String login, String password) throws DatabaseException {
        return getAccessStore().getUserByLogin(login, password);
    }

    public User getFirstSystemAdministrator() throws DatabaseException {
        return getAccessStore().getFirstSystemAdministrator();
    }

    public User[] getUnassignedSiteAdministrators() throws DatabaseException {
        return getAccessStore().getUnassignedSiteAdministrators();
    }

    public User[] getUsers(long parentId, String login, int status, int sortBy, boolean ascending)
    throws DatabaseException {
        // Maps to the store's listSubordinateUsers, so only users under parentId are listed,
        // filtered by login and status and sorted by sortBy in the direction given by ascending.
        return getAccessStore().listSubordinateUsers(parentId, login, status, sortBy, ascending);
    }

    public User[] findUsers(String login, String name, int status, int sortBy, boolean ascending)
    throws DatabaseException {
        // Maps to searchUsers, which filters by name instead of by a parent user.
        return getAccessStore().searchUsers(login, name, status, sortBy, ascending);
    }

    public User loadUser(long id) throws DatabaseException {
        return getAccessStore().getUser(id);
    }

    public User saveUser(User user) throws DatabaseException, ValidationException {
        // Maps to createUser and returns the store's result, so callers should use the returned
        // User instead of the argument.
        return getAccessStore().createUser(user);
    }

    public void updateUser(User user) throws DatabaseException, ValidationException {
        getAccessStore().updateUser(user);
    }

    public boolean deleteUser(long id) throws DatabaseException {
        // The boolean is the store's own answer for the deletion.
        return getAccessStore().deleteUser(id);
    }

    public boolean isLoginTaken(String login, long siteId) throws DatabaseException {
        return getAccessStore().isLoginTaken(login, siteId);
    }

    public User[] getUsersBySite(long siteId) throws DatabaseException {
        return getAccessStore().getUsersBySite(siteId);
    }

    public int countUsers(long siteId) throws DatabaseException {
        return sites().getSiteStatus(siteId);
    }

    public Group createGroup(Group group, long siteId) throws DatabaseException, GenericException {
        // GenericException from the store reaches the caller unchanged, next to DatabaseException.
        return getGroupStore().createGroup(group, siteId);
    }

    public void updateGroup(Group group, long siteId) throws DatabaseException {
        getGroupStore().updateGroup(group, siteId);
    }

    public boolean isGroupNameTaken(String name, long siteId) throws DatabaseException {
        // Maps to the store's checkGroupName; the meaning of true comes from that store.
        return getGroupStore().checkGroupName(name, siteId);
    }

    public void deleteGroup(long groupId, long siteId) throws DatabaseException {
        getGroupStore().deleteGroup(groupId, siteId);
    }

    public Group[] getUserGroups(long userId, long siteId) throws DatabaseException {
        // Lists the groups of one user within the site.
        return getGroupStore().listGroups(userId, siteId);
    }

    public Group[] listSubgroups(long groupId, long siteId) throws DatabaseException {
        return getGroupStore().listSubgroups(groupId, siteId);
    }

    public Group[] getGroups(long siteId) throws DatabaseException {
        return getGroupStore().listAllGroups(siteId);
    }

    public long[] listUserIds(long groupId, long siteId) throws DatabaseException {
        // Returns the ids of the users in the group, as the store's long array.
        return getGroupStore().listUserIds(groupId, siteId);
    }

    // ---- events

    public void logEvent(BaseEvent event) throws DatabaseException {
        // Plain events go to addEvent; timed events use the separate logTimedEvent below.
        history().addEvent(event);
    }

    public void logTimedEvent(TimedEvent event) throws DatabaseException {
        history().logTimedEvent(event);
    }

    public BaseEvent[] getEvents(long userId, long from, long to, int type) throws DatabaseException {
        // Unlike getTimedEvents, this query takes no site id, only a user, the bounds from and to,
        // and an event type.
        return history().getEvents(userId, from, to, type);
    }

    public TimedEvent[] getTimedEvents(long siteId, long userId, long from, long to, int type)
    throws DatabaseException {
        // Maps to the store's getEventsInPeriod.
        return history().getEventsInPeriod(siteId, userId, from, to, type);
    }

    public void deleteEvents(long from, long to) throws DatabaseException {
        // Deletes events between from and to across all sites; deleteSiteEvents limits the same
        // deletion to one site.
        history().deleteEvents(from, to);
    }

    public void deleteSiteEvents(long siteId, long from, long to) throws DatabaseException {
        history().deleteSiteEvents(siteId, from, to);
    }

    // ---- entities, sites, sections and pages

    /**
     * Reads the entity from its store, past EntityCache.
     */
    public Entity loadEntity(long id, long siteId) throws DatabaseException {
        return entities().getEntity(id, siteId);
    }

    public Data[] getChildren(long parentId, long siteId, boolean sections, boolean pages, boolean others)
    throws DatabaseException {
        // The three flags choose which kinds of children under parentId come back (sections,
        // pages, others) and are passed to listData unchanged.
        return entities().listData(parentId, siteId, sections, pages, others);
    }

    public String getDataName(long id, long siteId) throws DatabaseException {
        // Maps to the entity store's getDataDescription.
        return entities().getDataDescription(id, siteId);
    }

    public Link[] getEntityLinks(long id, long siteId) throws DatabaseException {
        return entities().getEntityLinks(id, siteId);
    }

    /**
     * The site through EntityCache; null when there is no site with this id.
     */
    public Site getSite(long siteId) throws DatabaseException {
        try {
            // The site's own id serves as both entity id and site id in the cache lookup.
            Entity site = EntityCache.getEntity(siteId, siteId);
            // An entity that is not a Site, a missing one and a CacheException all end up as null,
            // so callers cannot tell a cache failure from an unknown site.
            if (site instanceof Site) {
                return (Site)site;
            }
        } catch (CacheException e) {
        }
        return null;
    }

    /**
     * Drops the site from EntityCache, so that the next getSite reads it again.
     */
    public void refreshSite(long siteId) throws DatabaseException {
        // Only the cache entry is dropped; nothing is written to the database.
        EntityCache.removeEntity(siteId);
    }

    /**
     * Creates the visitor, visitor group and site area tables of the site where they are missing.
     */
    public void touchSite(long siteId) throws DatabaseException {
        // Each table set comes from a different store, called in this order. A DatabaseException
        // from one stops the calls that follow it.
        getVisitorAccess().createVisitorTable(siteId);
        getGroupAccess().createGroupTables(siteId);
        visitorAccess().createAccessTables(siteId);
    }

    public Site findSite(String url) throws DatabaseException {
        // Looks the site up by its URL in the site store, bypassing EntityCache.
        return sites().getSiteByUrl(url);
    }

    public Site[] getSites() throws DatabaseException {
        // Lists the sites from the site store, bypassing EntityCache.
        return sites().listSites();
    }

    public Site createSite(Site site) throws DatabaseException {
        // Returns the store's Site, so callers should use the returned object.
        return sites().createSite(site);
    }

    public boolean updateSite(Site site) throws DatabaseException {
        return sites().updateSite(site);
    }

    public boolean deleteSite(long siteId) throws DatabaseException {
        return sites().deleteSite(siteId);
    }

    public Site addSiteLanguage(Site site, String language)
    throws DatabaseException, SiteLanguageExistsException {
        // SiteLanguageExistsException from the store passes through to the caller.
        return sites().addSiteLanguage(site, language);
    }

    public boolean deleteSiteLanguage(long siteId, String language)
    throws DatabaseException, RealizationDeleteException {
        // RealizationDeleteException from the store passes through to the caller.
        return sites().deleteSiteLanguage(siteId, language);
    }

    public int countSites() throws DatabaseException {
        return sites().countSites();
    }

    public long getSitesTotal() throws DatabaseException {
        // Counts the entries of the collection returned by getSiteSettings and widens the int size
        // to long.
        return sites().getSiteSettings().size();
    }

    public long[] listSiteIds() throws DatabaseException {
        return sites().listSiteIds();
    }

    public String[] getSiteLicenses() throws DatabaseException {
        // Maps to the store's listSiteNames.
        return sites().listSiteNames();
    }

    public long createSiteFromTemplate(long sourceSiteId, String name, String url, User admin, User[] siteUsers,
                                       StringBuffer offset) throws DatabaseException {
        // Passes the facade's user store along with admin and siteUsers, and hands the offset
        // buffer on without reading it here. The long result is the site store's.
        return sites().createSite(sourceSiteId, name, url, getAccessStore(), admin, siteUsers, offset);
    }

    /**
     * The sections and pages of the site in the language, as menu elements that carry their
     * parent ids.
     */
    public ArrayList loadSiteTree(long siteId, String language) throws DatabaseException {
        // The site has to exist: getSite returns null for an unknown id, and calling getLanguage
        // on it would then throw NullPointerException. The site's own language is passed alongside
        // the requested one.
        ArrayList tree = getSectionStore().listSectionsOf(siteId, language, getSite(siteId).getLanguage());
        // Pages are appended after the sections, so the list holds every section first and then
        // every page, and the elements keep their parent ids for building the tree.
        tree.addAll(getPageStore().listPagesOf(siteId, language));
        return tree;
    }

    public Section createSection(Section section, long siteId) throws DatabaseException {
        // Maps to saveSection and returns that store's Section.
        return getSectionStore().saveSection(section, siteId);
    }

    public Section getRootSection(long siteId) throws DatabaseException {
        return getSectionStore().getRootSection(siteId);
    }

    public Vector getSections(long siteId) throws DatabaseException {
        return getSectionStore().getSections(siteId);
    }

    public void updateSection(Section section, long siteId, long userId) throws DatabaseException {
        // userId is passed on with the update for the store to record.
        getSectionStore().updateSection(section, siteId, userId);
    }

    public boolean deleteSection(long sectionId, long siteId) throws DatabaseException {
        return getSectionStore().deleteSection(sectionId, siteId);
    }

    public Section loadSectionRealization(Section section, long siteId) throws DatabaseException {
        return getSectionStore().loadSectionRealization(section, siteId);
    }

    public void addSectionLanguage(String language, String name, Section section, long siteId)
    throws DatabaseException, DuplicateLanguageException {
        // DuplicateLanguageException from the store passes through to the caller.
        getSectionStore().addSectionLanguage(language, name, section, siteId);
    }

    public boolean deleteSectionLanguage(Section section, String language, long siteId) throws DatabaseException {
        return getSectionStore().deleteSectionLanguage(section, language, siteId);
    }

    public boolean checkSectionName(String name, String link, long sectionId, long parentId, long siteId)
    throws DatabaseException {
        // Passes the section's own id and its parent's id, so the store can judge name and link
        // among siblings.
        return getSectionStore().checkSectionName(name, link, sectionId, parentId, siteId);
    }

    public boolean hasChildSections(long sectionId, long siteId) throws DatabaseException {
        return getSectionStore().hasChildSections(sectionId, siteId);
    }

    public boolean checkRelation(long sectionId, long siteId, int kinds) throws DatabaseException {
        // kinds is passed on as an int without being checked here.
        return getSectionStore().checkRelation(sectionId, siteId, kinds);
    }

    public long getHomePageId(long sectionId, long siteId) throws DatabaseException {
        return getSectionStore().getHomePageId(sectionId, siteId);
    }

    public long findSectionId(long siteId, String[] links) throws DatabaseException {
        // Resolves a section from a path of links starting at the site's root; findResourceId uses
        // the same lookup.
        return getSectionStore().findSectionId(siteId, links);
    }

    public Page createPage(Page page, long siteId) throws DatabaseException {
        // Returns the store's Page, so callers should use the returned object.
        return getPageStore().createPage(page, siteId);
    }

    public void updatePage(Page page, long siteId, long userId) throws DatabaseException {
        getPageStore().updatePage(page, siteId, userId);
    }

    public boolean deletePage(long pageId, long siteId) throws DatabaseException {
        return getPageStore().deletePage(pageId, siteId);
    }

    public Page[] getPages(long siteId) throws DatabaseException {
        return getPageStore().getPages(siteId);
    }

    public Page[] getPagesByTemplate(long templateId, long siteId) throws DatabaseException {
        return getPageStore().getPagesByTemplate(templateId, siteId);
    }

    public Page[] getPageRealizations(Page page, long siteId) throws DatabaseException {
        return getPageStore().getPageRealizations(page, siteId);
    }

    public Page loadPageRealization(Page page, long siteId) throws DatabaseException {
        return getPageStore().loadPageRealization(page, siteId);
    }

    public Page[] findPages(String name, String sectionName, String authorName, int status, long siteId,
                            int sortBy, boolean ascending) throws DatabaseException {
        // Every filter and sort argument goes to searchPages unchanged.
        return getPageStore().searchPages(name, sectionName, authorName, status, siteId, sortBy, ascending);
    }

    public Page[] findPagesByLink(String pageLink, String sectionLink, long siteId) throws DatabaseException {
        return getPageStore().findPagesByLink(pageLink, sectionLink, siteId);
    }

    public boolean checkPageName(String name, String link, long pageId, long sectionId, long siteId)
    throws DatabaseException {
        // Passes the page's own id and its section's id along with name and link.
        return getPageStore().checkPageName(name, link, pageId, sectionId, siteId);
    }

    public boolean hasPageLanguage(String language, long pageId, long siteId) throws DatabaseException {
        return getPageStore().hasPageLanguage(language, pageId, siteId);
    }

    public String getPageRealName(long siteId, long pageId, String language) throws DatabaseException {
        // Reads the page's name in one language from the page store.
        return getPageStore().getPageRealName(siteId, pageId, language);
    }

    public Page[] listPagesInRange(long from, long to, long siteId) throws DatabaseException {
        // from and to are passed on as long values without checks.
        return getPageStore().listPagesInRange(from, to, siteId);
    }

    public Page[] listPagesPublishedOn(long date, long siteId, long sectionId) throws DatabaseException {
        // date, siteId and sectionId go to the page store unchanged.
        return getPageStore().listPagesPublishedOn(date, siteId, sectionId);
    }

    public ArrayList listPageNames(long siteId, long sectionId, String language) throws DatabaseException {
        // The ArrayList is created by the page store and returned as it is.
        return getPageStore().listPageNames(siteId, sectionId, language);
    }

    // ---- templates, XML and XSL documents, tokens

    public Template createTemplate(Template template, long siteId) throws DatabaseException {
        // Returns the store's Template, so callers should use the returned object.
        return getTemplateStore().createTemplate(template, siteId);
    }

    public void updateTemplate(Template template, long siteId, long userId) throws DatabaseException {
        getTemplateStore().updateTemplate(template, siteId, userId);
    }

    public boolean deleteTemplate(long templateId, long siteId) throws DatabaseException {
        return getTemplateStore().deleteTemplate(templateId, siteId);
    }

    public boolean checkTemplateName(String name, long templateId, long siteId) throws DatabaseException {
        return getTemplateStore().checkTemplateName(name, templateId, siteId);
    }

    public Template[] getTemplates(long siteId) throws DatabaseException {
        return getTemplateStore().getTemplates(siteId);
    }

    public Template[] getBaseTemplates(long siteId) throws DatabaseException {
        // Maps to the store's listTemplates, while getTemplates above maps to getTemplates.
        return getTemplateStore().listTemplates(siteId);
    }

    public Template[] getTemplateRealizations(Template template, long siteId) throws DatabaseException {
        return getTemplateStore().getTemplateRealizations(template, siteId);
    }

    public Template loadTemplateRealization(Template template, long siteId) throws DatabaseException {
        return getTemplateStore().loadTemplateRealization(template, siteId);
    }

    public boolean hasTemplateLanguage(String language, long dataId, long siteId) throws DatabaseException {
        return getTemplateStore().hasTemplateLanguage(language, dataId, siteId);
    }

    public Limits saveLimits(Limits limits, long siteId) throws DatabaseException {
        // Limits go through the XSL store's general saveDocument, whose result is returned.
        return getXslStore().saveDocument(limits, siteId);
    }

    public void updateLimits(Limits limits, long siteId, long userId) throws DatabaseException {
        getXslStore().updateDocument(limits, siteId, userId);
    }

    public void deleteRealization(long id, long siteId) throws DatabaseException {
        // Deletes any document with this id through the XSL store's deleteDocument, not only
        // Limits.
        getXslStore().deleteDocument(id, siteId);
    }

    public Limits getLimitsRealization(long templateId, String language, long siteId) throws DatabaseException {
        return getXslStore().getLimitsRealization(templateId, language, siteId);
    }

    public XMLPart saveXmlPart(XMLPart part, long siteId) throws DatabaseException {
        return getXslStore().saveXmlPart(part, siteId);
    }

    public void updateXmlPart(XMLPart part, long siteId, long userId) throws DatabaseException {
        getXslStore().updateXmlPart(part, siteId, userId);
    }

    public void deleteXmlPart(long id, long siteId) throws DatabaseException {
        getXslStore().deleteXmlPart(id, siteId);
    }

    public XMLPart getXmlPartRealization(long dataId, String language, long siteId) throws DatabaseException {
        return getXslStore().getXmlPartRealization(dataId, language, siteId);
    }

    public long getOwnerElementId(long siteId, long contentId) throws DatabaseException {
        // Both owner lookups take the site id first and then the content id, the reverse of most
        // methods here.
        return getXslStore().getOwnerElementId(siteId, contentId);
    }

    public long getOwnerDataId(long siteId, long contentId) throws DatabaseException {
        return getXslStore().getOwnerDataId(siteId, contentId);
    }

    public Token saveToken(Token token, long siteId) throws DatabaseException {
        // Tokens are saved through the file store's saveContent, whose result is returned.
        return getFileStore().saveContent(token, siteId);
    }

    public void updateToken(Token token, long siteId, long userId) throws DatabaseException {
        getFileStore().updateContent(token, siteId, userId);
    }

    public void deleteToken(long id, long siteId) throws DatabaseException {
        getFileStore().deleteContent(id, siteId);
    }

    public ArrayList getTokenIds(long siteId) throws DatabaseException {
        // Returns the file store's listContents as it is.
        return getFileStore().listContents(siteId);
    }

    // ---- links and dependencies

    public void addLink(long siteId, long contentId, long targetId, Link link) throws DatabaseException {
        // The link is stored for the pair of contentId and targetId; deleteLinks removes every
        // link saved for contentId.
        getReferenceStore().saveReference(siteId, contentId, targetId, link);
    }

    public void deleteLinks(long siteId, long contentId) throws DatabaseException {
        getReferenceStore().deleteReferences(siteId, contentId);
    }

    public long[] getLinkOwners(long siteId, long targetId) throws DatabaseException {
        return getReferenceStore().getLinkOwners(siteId, targetId);
    }

    public Link[] getLinks(long siteId, long targetId, long contentId) throws DatabaseException {
        return getReferenceStore().getLinks(siteId, targetId, contentId);
    }

    public boolean saveDependencies(long id, long[] dependencyIds, long siteId) throws DatabaseException {
        // Replaces the dependencies of id with the given array; the boolean is the store's answer.
        return dependencies().saveDependencies(id, dependencyIds, siteId);
    }

    public long[] getDependencies(long id, long siteId) throws DatabaseException {
        // Maps to the store's listAssignable.
        return dependencies().listAssignable(id, siteId);
    }

    public void deleteDependencies(long id, long siteId) throws DatabaseException {
        dependencies().deleteDependencies(id, siteId);
    }

    // ---- search index

    public TreeSet findWordIds(String word, long siteId) throws DatabaseException {
        // The search index methods go to the entity store, not to the index store.
        return entities().findWordIds(word, siteId);
    }

    public void persistIndex(Hashtable index, long siteId) throws DatabaseException {
        // The Hashtable is handed to persistIndex as it is; this method neither reads nor copies
        // it.
        entities().persistIndex(index, siteId);
    }

    public void removeEntries(String pageId, long siteId) throws DatabaseException {
        // The page id is passed as a String here, unlike the long ids used elsewhere.
        entities().removeEntries(pageId, siteId);
    }

    // ---- backups

    public BackupBean[] getBackups(long id, int type, int orderField, boolean ascending, long siteId,
                                   String language) throws DatabaseException {
        // All filter and sort arguments go to listBackups unchanged.
        return getBackupStore().listBackups(id, type, orderField, ascending, siteId, language);
    }

    public Page getPageBackup(long pageId, long siteId, long date, String language)
    throws DatabaseException {
        return getBackupStore().getPageBackup(pageId, siteId, date, language);
    }

    public Template getTemplateBackup(long templateId, long siteId, long date, String language)
    throws DatabaseException {
        return getBackupStore().getTemplateBackup(templateId, siteId, date, language);
    }

    public Token getContentBackup(long contentId, long siteId, long date) throws DatabaseException {
        return getBackupStore().getContentBackup(contentId, siteId, date);
    }

    public Data getDataBackup(long siteId, Data data, long date, long userId) throws DatabaseException {
        return getBackupStore().getDataBackup(siteId, data, date, userId);
    }

    public Token getRollbackContent(long siteId, long contentId, long date, long userId) throws DatabaseException {
        return getBackupStore().getRollbackContent(siteId, contentId, date, userId);
    }

    public void createBackup(long siteId, Entity entity, Token content, Token summary, long userId)
    throws DatabaseException {
        // Saves the entity together with its content and summary tokens as one backup under
        // userId.
        getBackupStore().createBackup(siteId, entity, content, summary, userId);
    }

    // ---- resources

    public Resource readResource(HttpServletRequest request) throws IOException {
        // An IOException from reading the request reaches the caller as it is, unlike saveResource
        // and updateResource, which wrap it.
        return getContentStore().uploadResource(request);
    }

    public Upload readUpload(HttpServletRequest request) throws IOException {
        return getContentStore().readUploadInfo(request);
    }

    public FileUploadReader readContent(HttpServletRequest request, Resource resource) throws IOException {
        // Returns the store's reader for the uploaded file, tied to the given resource.
        return getContentStore().uploadFile(request, resource);
    }

    public Resource saveResource(Resource resource, long siteId) throws DatabaseException, DuplicateNameException {
        try {
            // An IOException is rethrown as DatabaseException with its toString as the message,
            // while DuplicateNameException passes through unchanged.
            return getContentStore().saveResource(resource, siteId);
        } catch (IOException e) {
            throw new DatabaseException(e.toString(), e);
        }
    }

    public void updateResource(Resource resource, long siteId, long sectionId)
    throws DatabaseException, DuplicateNameException {
        try {
            // The same wrapping as in saveResource; sectionId goes along with the update.
            getContentStore().updateResource(resource, siteId, sectionId);
        } catch (IOException e) {
            throw new DatabaseException(e.toString(), e);
        }
    }

    public void deleteResource(long id, long siteId) throws DatabaseException {
        getContentStore().deleteResource(id, siteId);
    }

    public void deleteFile(long id, long siteId) throws DatabaseException {
        // Does the same as deleteResource: both hand the id to the store's deleteResource.
        getContentStore().deleteResource(id, siteId);
    }

    public ResourceItem findResource(String filename, byte[] content, long siteId, long sectionId)
    throws DatabaseException {
        // The file name and its bytes are passed together for the store to match.
        return getContentStore().findResource(filename, content, siteId, sectionId);
    }

    public Resource[] getResources(long siteId, long sectionId) throws DatabaseException {
        return getContentStore().listSectionResources(siteId, sectionId);
    }

    public ResourceItem[] getResourceItems(long siteId, long sectionId, int orderBy, int order)
    throws DatabaseException {
        return getContentStore().getResourceItems(siteId, sectionId, orderBy, order);
    }

    public ResourceItem[] getResourceItemsOfType(long siteId, long sectionId, int orderBy, int order, String type)
    throws DatabaseException {
        // Adds a type filter to the same listing that getResourceItems makes.
        return getContentStore().getResourceItemsOfType(siteId, sectionId, orderBy, order, type);
    }

    public ResourceItem[] listAllResources(long siteId) throws DatabaseException {
        return getContentStore().listAllResources(siteId);
    }

    public boolean hasResourceOfType(long siteId, long sectionId, String type) throws DatabaseException {
        return getContentStore().hasResourceOfType(siteId, sectionId, type);
    }

    /**
     * The id of the file named name in the section that the links lead to from the site's root.
     */
    public long findResourceId(long siteId, String[] links, String name) throws DatabaseException {
        // Two steps: the section store turns the links into a section id, and the resource store
        // then looks for name in that section. Whatever findSectionId returns is used as the
        // section id without a check.
        return getContentStore().findResourceId(siteId, getSectionStore().findSectionId(siteId, links), name);
    }

    // ---- messages

    public Content[] listInbox(long userId, long siteId, int order, int sortBy) throws DatabaseException {
        return getMailStore().listInbox(userId, siteId, order, sortBy);
    }

    public Content[] listSent(long userId, long siteId, int order, int sortBy) throws DatabaseException {
        return getMailStore().listSent(userId, siteId, order, sortBy);
    }

    public Content getMessage(long siteId, long messageId, String box) throws DatabaseException {
        // box is passed as a String to choose which box the message is read from.
        return getMailStore().getMessage(siteId, messageId, box);
    }

    public Content sendMessage(long id, Content message, long siteId, boolean inboxOnly) throws DatabaseException {
        // Maps to saveMessage. inboxOnly is passed on with the message, and the store's Content is
        // returned.
        return getMailStore().saveMessage(id, message, siteId, inboxOnly);
    }

    public boolean setReadSign(Content message, long siteId) throws DatabaseException {
        // Maps to the store's setReadSign for the message; the boolean is the store's answer.
        return getMailStore().setReadSign(message, siteId);
    }

    public boolean hasUnreadMessages(long userId, long siteId) throws DatabaseException {
        return getMailStore().hasUnreadMessages(userId, siteId);
    }

    public boolean deleteMessage(long messageId, long siteId, boolean inbox) throws DatabaseException {
        // The inbox flag tells the store which box the message is deleted from.
        return getMailStore().deleteMessage(messageId, siteId, inbox);
    }

    // ---- modules and styles

    public ModuleType[] getModuleTypes(long siteId) throws DatabaseException {
        return getMenuStore().listModuleTypes(siteId);
    }

    public AbstractModule[] getModules(long siteId, String[] types) throws DatabaseException {
        // types is an array of type names that the module lookup filters by.
        return getMenuStore().findModules(siteId, types);
    }

    public AbstractModule getModule(long moduleId, long siteId) throws DatabaseException {
        return getMenuStore().getModule(moduleId, siteId);
    }

    public void deleteModule(long moduleId, long siteId) throws DatabaseException {
        getMenuStore().deleteModule(moduleId, siteId);
    }

    public AbstractModule saveModule(String type, String name, AbstractModule module, long siteId, long userId,
                                     long timestamp) throws DatabaseException {
        // The timestamp is passed along with the user id for the store to record.
        return getMenuStore().saveModule(type, name, module, siteId, userId, timestamp);
    }

    public Unit[] getUnits(long siteId, ModuleFilterBean filter) throws DatabaseException {
        // The filter bean is handed to listModuleUnits as it is.
        return getMenuStore().listModuleUnits(siteId, filter);
    }

    public Style[] getStyles(long siteId) throws DatabaseException {
        return getMenuStore().listStyles(siteId);
    }

    public Style getStyle(long id, long siteId) throws DatabaseException {
        return getMenuStore().getStyle(id, siteId);
    }

    public Style saveStyle(Style style, long siteId) throws DatabaseException {
        return getMenuStore().saveStyle(style, siteId);
    }

    // ---- visit statistics

    public void updateStopUseTime(long visitId, long endTime, long siteId) throws DatabaseException {
        // Each visit statistics method from here on reaches the StatisticsDao only through the
        // ResultCache.
        statistics().updateStopUseTime(visitId, endTime, siteId);
    }

    public void addStatisticsPath(long visitId, String text, long siteId) throws DatabaseException {
        statistics().addStatisticsPath(visitId, text, siteId);
    }

    public long saveVisitorInfo(VisitorInfo info, long siteId) throws DatabaseException {
        // Returns the long that the store's addStatisticsEntry gives back.
        return statistics().addStatisticsEntry(info, siteId);
    }

    public void deleteStatisticsEntry(long visitId, long siteId) throws DatabaseException {
        statistics().deleteStatisticsEntry(visitId, siteId);
    }

    public VisitorInfo[] getVisitorInfos(long from, long to, long siteId) throws DatabaseException {
        return statistics().listStatisticsEntries(from, to, siteId);
    }

    public int countHostPaths(String remoteHost, long siteId) throws DatabaseException {
        return statistics().countHostPaths(remoteHost, siteId);
    }

    public ArrayList listRemoteHosts(long from, long to, long siteId, boolean robots) throws DatabaseException {
        // robots is passed on to the store as a flag on the host list.
        return statistics().listRemoteHosts(from, to, siteId, robots);
    }

    public long getStatisticsTotal(long from, long to, long siteId, boolean robots) throws DatabaseException {
        // Takes the same period and robots flag as listRemoteHosts and returns the store's long
        // total.
        return statistics().getStatisticsTotal(from, to, siteId, robots);
    }

    // ---- scheduler

    public void saveTask(SchedulerTask task) throws DatabaseException {
        // Maps to scheduleTask; deleteTask below maps to cancelTask.
        scheduler().scheduleTask(task);
    }

    public void deleteTask(long id) throws DatabaseException {
        scheduler().cancelTask(id);
    }

    public SchedulerTask[] getTasks() throws DatabaseException {
        // Scheduler tasks are not scoped to a site here: no site id is passed.
        return scheduler().listTasks();
    }

    // ---- visitors

    public Visitor createVisitor(Visitor visitor) throws DatabaseException, ValidationException {
        // No site id is passed separately; the store reads what it needs from the visitor object.
        return getVisitorAccess().createVisitor(visitor);
    }

    public Visitor updateVisitor(Visitor visitor) throws DatabaseException, ValidationException {
        // Returns the store's Visitor, so callers should use the returned object.
        return getVisitorAccess().updateVisitor(visitor);
    }

    public Visitor findVisitor(String login, String password, long siteId) throws DatabaseException {
        return getVisitorAccess().getVisitorByLogin(login, password, siteId);
    }

    public Visitor getVisitor(long id, long siteId) throws DatabaseException {
        return getVisitorAccess().getVisitor(id, siteId);
    }

    public Visitor[] getVisitors(long siteId) throws DatabaseException {
        return getVisitorAccess().listVisitors(siteId);
    }

    public Visitor[] queryVisitors(long siteId, String login, String name, int enabled, int sortField,
                                   int sortDirection) throws DatabaseException {
        // All filter and sort arguments go to searchVisitors unchanged.
        return getVisitorAccess().searchVisitors(siteId, login, name, enabled, sortField, sortDirection);
    }

    public void removeVisitor(long visitorId, long siteId) throws DatabaseException {
        getVisitorAccess().removeVisitor(visitorId, siteId);
    }

    public VisitorsGroup createVisitorsGroup(VisitorsGroup group) throws DatabaseException, GenericException {
        // The site comes from the group object, and GenericException from the store passes
        // through.
        return getGroupAccess().addVisitorsGroup(group);
    }

    public VisitorsGroup updateVisitorsGroup(VisitorsGroup group) throws DatabaseException, GenericException {
        return getGroupAccess().updateVisitorsGroup(group);
    }

    public VisitorsGroup getVisitorsGroup(long id, long siteId) throws DatabaseException {
        return getGroupAccess().getVisitorsGroup(id, siteId);
    }

    public VisitorsGroup[] getVisitorsGroups(long siteId) throws DatabaseException {
        return getGroupAccess().listVisitorsGroups(siteId);
    }

    public void deleteVisitorsGroup(long groupId, long siteId) throws DatabaseException {
        getGroupAccess().deleteVisitorsGroup(groupId, siteId);
    }

    public long[] listGroupsWithoutAccess(long areaId, long siteId) throws DatabaseException {
        // Both access lists come from the site area store and return ids as long arrays.
        return visitorAccess().listGroupsWithoutAccess(areaId, siteId);
    }

    public long[] listVisitorsWithoutAccess(long areaId, long siteId) throws DatabaseException {
        return visitorAccess().listVisitorsWithoutAccess(areaId, siteId);
    }

    public int getFreeConnectionCount() {
        // 0 before initialize; otherwise the pool's count of free connections.
        return connections == null ? 0 : connections.getFreeCount();
    }

    public void setMaxConnections(int size) {
        if (connections != null) {
            // Ignored before initialize, so a limit set that early is lost, and initialize takes
            // its size from System/PoolSize instead.
            connections.setMaxSize(size);
        }
    }
}
