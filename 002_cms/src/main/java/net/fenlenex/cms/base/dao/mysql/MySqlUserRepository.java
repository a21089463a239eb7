/*
 * Stores and loads users in a MySQL users table through a shared JDBC connection pool, covering
 * creation, lookup by id, login and site, filtered listings, group membership, deletion and
 * copying between sites. Each public method borrows a connection from the pool and releases it in
 * its finally block. Any failure is logged and rethrown wrapped, as DatabaseException or, in
 * copyUsers, as RuntimeException. Rows become User objects in fillUser, which borrows a second
 * connection to read the user's groups from the per-site table _<siteId>_user_group. Most text
 * fields go through TextUtils.passBytes with FlagPair.initialLevel when written and
 * FlagPair.initialMode when read, while login and the three name fields are stored as plain
 * strings.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.NameKeeper;
import net.fenlenex.cms.base.UserManager;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.ValidationException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.cache.EntityCache;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.FlagPair;
import net.fenlenex.cms.logic.StateMasks;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;

/**
 * UserManager implemented over JDBC; no per-call state lives in fields, since every method works
 * on locals and a connection it borrows itself.
 */
public class MySqlUserRepository implements UserManager
{
    /**
     * Pool singleton used by every method: each one takes a connection with getConnection and
     * hands it back with releaseConnection in finally, even when getConnection itself threw and
     * the connection is still null.
     */
    private ConnectionPool database = ConnectionPool.getInstance();
    
    /**
     * Create a new user with a newly generated identifier.
     * @param user the user to store.
     * @return the stored user.
     */
    public User createUser(User user) throws DatabaseException, ValidationException
    {
        // Both booleans are written as 1 or 0, and fillUser turns them back into booleans by
        // comparing with 1.
        int sex, status;
        Connection connection = null;
        PreparedStatement prepState = null;
        
        try{
            connection = this.database.getConnection();
            // The new identifier is drawn on the same borrowed connection before anything is
            // written to the users table.
            long photoId = GlobalIdGenerator.nextId(connection);
            
            if (user.isMan())
                sex = 1;
            else
                sex = 0;
            
            if(user.isCanLogon())
                status = 1;
            else
                status = 0;
            
            // The id is set on the passed object before the insert, so the caller's User carries
            // it even if the insert then fails; on success this same object is returned.
            user.setId(photoId);
            
            // Numeric values (ids, the permission pair, dates, sex, photo id, status) are appended
            // into the SQL text, while the 21 text and menu values use placeholders numbered in
            // their order in the VALUES list, so adding a column means renumbering every
            // placeholder after it.
            prepState = connection.prepareStatement(new StringBuffer()
            .append("INSERT INTO users (ID, parentID, rightEnabled, rightDisabled,")
            .append("login,password, siteID, firstname, middlename, lastname, email, activation_date,")
            .append("block_date, sex, position, department, organization, chief,")
            .append("deputy, work_phone, mobile_phone, home_phone, photo, notes, skin,")
            .append("language, status, editor, layer_pos, activ_menu, activ_submenu) VALUES (")
            .append(photoId).append(",").append(user.getParentId()).append(",").append(user.getPermission().getAllowed())
            .append(",").append(user.getPermission().getDenied()).append(",?,?,").append(user.getSiteId()).append(",?,?,?,?,")
            .append(user.getBeginActiveDate()).append(",").append(user.getEndActiveDate()).append(",").append(sex)
            .append(",?,?,?,?,?,?,?,?,").append(user.getPhotoId()).append(",?,?,?,").append(status).append(",?,?,?,?)")
            .toString());
            
            // Login, and the first, middle and last names at 3 to 5, are stored as plain strings;
            // every other text field is put through passBytes first, and fillUser reads those
            // columns back through passBytes with initialMode.
            prepState.setString(1, user.getLogin());
            // getBytes uses the platform default charset, as does new String in fillUser; a null
            // password or any other null text field throws here and surfaces as a
            // DatabaseException.
            prepState.setBytes(2, TextUtils.passBytes(FlagPair.initialLevel, user.getPassword().getBytes()));
            prepState.setString(3, user.getFirstName());
            prepState.setString(4, user.getMiddleName());
            prepState.setString(5, user.getLastName());
            prepState.setBytes(6, TextUtils.passBytes(FlagPair.initialLevel, user.getEmail().getBytes()));
            prepState.setBytes(7, TextUtils.passBytes(FlagPair.initialLevel, user.getPost().getBytes()));
            prepState.setBytes(8, TextUtils.passBytes(FlagPair.initialLevel, user.getDeparment().getBytes()));
            prepState.setBytes(9, TextUtils.passBytes(FlagPair.initialLevel, user.getOrganization().getBytes()));
            prepState.setBytes(10, TextUtils.passBytes(FlagPair.initialLevel, user.getChief().getBytes()));
            prepState.setBytes(11, TextUtils.passBytes(FlagPair.initialLevel, user.getDeputy().getBytes()));
            prepState.setBytes(12, TextUtils.passBytes(FlagPair.initialLevel, user.getWorkPhone().getBytes()));
            prepState.setBytes(13, TextUtils.passBytes(FlagPair.initialLevel, user.getMobilePhone().getBytes()));
            prepState.setBytes(14, TextUtils.passBytes(FlagPair.initialLevel, user.getHomePhone().getBytes()));
            prepState.setBytes(15, TextUtils.passBytes(FlagPair.initialLevel, user.getNotes().getBytes()));
            prepState.setBytes(16, TextUtils.passBytes(FlagPair.initialLevel, user.getSkin().getBytes()));
            prepState.setBytes(17, TextUtils.passBytes(FlagPair.initialLevel, user.getLanguage().getBytes()));
            // The last four placeholders, 18 to 21, are editor, layer position and the two menu
            // values, written as plain integers.
            prepState.setInt(18, user.getEditor());
            prepState.setInt(19, user.getLayerPosition());
            prepState.setInt(20, user.getActivMenu());
            prepState.setInt(21, user.getActivSubMenu());
            prepState.executeUpdate();
            // Closed here on success and again in finally; the second close is wrapped so its
            // exception is swallowed.
            prepState.close();
            
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            // Every failure, including a null field or an id generator error, leaves as
            // DatabaseException with the original exception as cause.
            throw new DatabaseException("An error has been occured in createUserMySQL"+exception.toString(), exception);
        }finally{
            if(prepState != null)
                try{ prepState.close(); }catch(Exception ignored){}
            this.database.releaseConnection(connection);
        }

        return user;
    }
    
    /**
     * Find a user by identifier.
     * @param userId the user identifier.
     * @return the user or null if such one is not found.
     */
    public User getUser(long userId) throws DatabaseException
    {
        Connection connection = null;
        User user = null;

        try{
            connection = this.database.getConnection();
            Statement statement = connection.createStatement();
            // userId is a long, so appending it places a plain number into the query text.
            ResultSet resultSet = statement.executeQuery(new StringBuffer()
            .append("select * from users where ID=").append(userId).toString());
            
            // At most one row is read; an unknown id leaves user null, so the method returns null
            // rather than throwing.
            if(resultSet.next())
                user = fillUser(resultSet);
            
            resultSet.close();
            statement.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in findUserMySQL"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }

        return user;
    }
    
    /**
     * Find user from login and password.
     * @param login the user's login.
     * @param password the user's password.
     * @param siteId the site identifier.
     * @return the user or null if such one is not found.
     */
    public User findUser(String login, String password, long siteId) throws DatabaseException
    {
        User user = null;
        Connection connection = null;

        try{
            connection = this.database.getConnection();
            PreparedStatement prepState = connection.prepareStatement("select * from users where"+
            " (login=? and password=?)"+
            " and siteid = ?");
            prepState.setString(1, login);
            // The password goes through the same passBytes call used when storing, so the match
            // compares stored bytes with stored bytes and the query never holds the plain
            // password.
            prepState.setBytes(2, TextUtils.passBytes(FlagPair.initialLevel, password.getBytes()));
            prepState.setLong(3, siteId);
            ResultSet resultSet = prepState.executeQuery();

            // Only the first matching row is used; if several users share login, password and
            // site, which one comes back is up to the database.
            if(resultSet.next())
                user = fillUser(resultSet);
            
            resultSet.close();
            prepState.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in createUserMySQL(String, String, long)"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }

        return user;
    }
    
    /**
     * Find a system administrator from login and password.
     * @param login the user's login.
     * @param password the user's password.
     * @return the user or null if such one is not found.
     */
    public User getUserByLogin(String login, String password) throws DatabaseException
    {
        User user = null;
        Connection connection = null;

        try{
            connection = this.database.getConnection();
            // Unlike findUser there is no site filter; the match is limited to rows whose
            // rightEnabled equals exactly this constant, the same value
            // getFirstSystemAdministrator and searchUsers use.
            PreparedStatement prepState = connection.prepareStatement(
            "SELECT * FROM users WHERE (login = ? AND password = ?)"+
            " AND rightEnabled = 8445955");
            prepState.setString(1, login);
            prepState.setBytes(2, TextUtils.passBytes(FlagPair.initialLevel, password.getBytes()));
            ResultSet resultSet = prepState.executeQuery();

            // No matching row leaves user null, which is what the method returns.
            if(resultSet.next())
                user = fillUser(resultSet);
            
            resultSet.close();
            prepState.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in findSysAdminMySQL"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }

        return user;
    }
    
    /**
     * Find the system administrator with the lowest identifier.
     * @return the user or null if such one is not found.
     */
    public User getFirstSystemAdministrator() throws DatabaseException
    {
        User user = null;
        Connection connection = null;

        try{
            connection = this.database.getConnection();
            // Ordering by id ascending with limit 1 picks the lowest id among rows carrying that
            // rightEnabled value.
            String sql = 
            "SELECT * FROM users WHERE rightEnabled = 8445955"+
            " order by id asc limit 1";

            Statement statement = connection.createStatement();
            ResultSet resultset = statement.executeQuery(sql);

            if(resultset.next())
                user = fillUser(resultset);

            resultset.close();
            statement.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in findSysAdminMySQL"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }

        return user;
    }
    
    /**
     * Find all site administrators which belong to no site.
     * @return all found administrators.
     */
    public User[] getUnassignedSiteAdministrators() throws DatabaseException
    {
        // Starts as an empty array, but every failure throws, so callers get either the whole
        // result or an exception, never a partial list.
        User[] sysAdmins = new User[0];
        
        ArrayList entities = new ArrayList();
        Connection connection = null;
        
        try{
            connection = this.database.getConnection();
            Statement statement = connection.createStatement();
            
            // siteId = 0 selects rows without a site; BINARY(firstname) sorts by raw bytes, so for
            // ASCII names every upper-case initial sorts before any lower-case one, e.g. "Zed"
            // before "adam".
            ResultSet resultset = statement.executeQuery("SELECT * FROM users"+
            " WHERE rightEnabled = 51080174"+
            " AND siteId = 0 ORDER BY BINARY(firstname)");
            
            // fillUser borrows another pool connection for each row while this one is still held,
            // so each row needs a second connection to be free.
            while (resultset.next()) 
                entities.add(fillUser(resultset));
            resultset.close();
            statement.close();
            
            // Copying into a sized User array keeps the returned element type User rather than
            // Object.
            sysAdmins = new User[entities.size()];
            entities.toArray(sysAdmins);
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            throw new DatabaseException("An error has been occured in findAllSiteAdminsMySQL"+exception.toString(), exception); 
        }finally{
            this.database.releaseConnection(connection);
        }

        return sysAdmins;
    }
    
    /**
     * Check whether a login is already used.
     * @param login the login to look for.
     * @param siteId the site identifier; if positive, only that site and
     * users without a site are searched.
     * @return true if the login is already used by a user.
     */
    public boolean isLoginTaken(String login, long siteId) throws DatabaseException
    {
        Connection connection = null;
        
        try{
            connection = this.database.getConnection();
            PreparedStatement prepState;
            // With a positive site the check covers that site plus users without a site: siteId 7
            // sees logins in sites 7 and 0 but not in site 8. Zero or a negative value searches
            // every row.
            if(siteId > 0){
                prepState = connection.prepareStatement(new StringBuffer()
                .append("select id from users where login=? AND (siteID = ? OR siteID = 0)").toString());
                prepState.setString(1, login);
                prepState.setLong(2, siteId);	
            }else{
                prepState = connection.prepareStatement(new StringBuffer()
                .append("select id from users where login=?").toString());
                prepState.setString(1, login);
            }
            
            ResultSet resultSet = prepState.executeQuery();
            
            // One row is enough to answer true; the result set and statement are closed before the
            // early return, and finally still releases the connection.
            if(resultSet.next()){
                resultSet.close();
                prepState.close();
                return true;
            }
            
            resultSet.close();
            prepState.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in checkUserMySQL"+exception.toString(), exception);
        }finally{
            database.releaseConnection(connection);
        }
        
        return false;
    }
    
    /**
     * Find all users which belong to the specified site.
     * @param siteId the site identifier.
     * @return all users which belong to the site.
     */
    public User[] getUsersBySite(long siteId) throws DatabaseException
    {
        ArrayList entries = new ArrayList();
        Connection connection = null;
        
        try{
            connection = database.getConnection();
            Statement statement = connection.createStatement();
            // Passing 0 returns the users that have no site, the same rows isLoginTaken treats as
            // shared.
            ResultSet resultSet = statement.executeQuery(new StringBuffer()
            .append("select * from users where siteID=").append(siteId).toString());
            
            while(resultSet.next())
                entries.add(fillUser(resultSet));
            resultSet.close();
            statement.close();
            
            User[] users = new User[entries.size()];
            entries.toArray(users);
            
            // Returned from inside try; finally still runs and releases the connection.
            return users;
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            throw new DatabaseException("An error has been occured in findAllUsersMySQL"+exception.toString(), exception);
        }finally{
            database.releaseConnection(connection);
        }
    }
    
    /**
     * List the subordinate users.
     * @param parentId the parent identifier.
     * @param login the part of the login.
     * @param status the status.
     * @param sortBy the index of the field by which the items must be sorted.
     * @param ascending the ascending flag.
     * @return the users.
     */
    public User[] listSubordinateUsers(long parentId, String login, int status,
    int sortBy, boolean ascending) throws DatabaseException
    {
        ArrayList entries = new ArrayList();
        // The login, status and sort clauses built below are rebuilt by collectSubordinateUsers
        // for every deeper level of the tree.
        String sql = new StringBuffer().append("select * from users where parentID=")
        .append(parentId).toString();
        
        // A non-empty login becomes a LIKE pattern: ? maps to _ and * to %, and if neither appears
        // the text is wrapped in % for a contains match. Example: "ad*n" becomes "ad%n", while
        // "bob" becomes "%bob%". login must not be null.
        if(!login.equals("")){
            boolean useWildcards = false;
            
            if(login.indexOf("?") != -1)
                useWildcards = true;
            // replace swaps every occurrence at once, so each of these loops runs its body at most
            // once.
            while(login.indexOf("?") != -1)
                login = login.replace('?', '_');
            
            if(login.indexOf("*") != -1)
                useWildcards = true;
            while(login.indexOf("*") != -1)
                login = login.replace('*', '%');
            
            if(!useWildcards)
                login = new StringBuffer().append("%").append(login).append("%").toString();
            sql = new StringBuffer().append(sql).append(" and login like ?").toString();
        }
        
        // status -1 adds no filter, 0 selects status 0, and any other value selects status 1.
        if(status != -1)
            if(status == 0)
                sql = sql+" and status=0";
            else
                sql = sql+" and status=1";
        
        String orderMode;
        if(ascending)
            orderMode = "ASC";
        else
            orderMode = "DESC";
        // 0 sorts by login, 2 by first name and 3 by status; 1 or any other value adds no ORDER BY
        // and leaves the order to the database. UCASE inside BINARY makes the byte order ignore
        // letter case.
        switch(sortBy){
            case 0:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY BINARY(UCASE(login)) ").append(orderMode).toString();
                break;
            case 2:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY BINARY(UCASE(firstname)) ").append(orderMode).toString();
                break;
            case 3:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY status ").append(orderMode).toString();
        }
        
        Connection connection = null;
        
        try{
            connection = database.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            // The only placeholder is the login pattern, present exactly when the login clause was
            // appended above.
            if(!login.equals(""))
                statement.setString(1, login);
            ResultSet resultSet = statement.executeQuery();
            
            // Each user is added before its own subtree, giving a pre-order walk: a child's
            // descendants come before the child's next sibling. The filters apply at every level,
            // so descendants of a user that fails the login or status filter are never reached.
            while(resultSet.next()){
                Entity entity = fillUser(resultSet);
                entries.add(entity);
                // Each recursion level borrows its own pool connection while the levels above
                // still hold theirs, so a deep tree holds one connection per level at once, plus
                // one briefly for each fillUser call.
                collectSubordinateUsers(entries, entity.getId(), login,
                status, sortBy, ascending);
            }
            
            resultSet.close();
            statement.close();
            
            User[] users = new User[entries.size()];
            entries.toArray(users);
            
            return users;
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            throw new DatabaseException("An error has been occured in findSubbordinateUsers()"+exception.toString(), exception);
        }finally{
            database.releaseConnection(connection);
        }
    }
    
    /**
     * Search system and site administrators.
     * @param login the part of the login.
     * @param name the part of the first or last name.
     * @param status the status.
     * @param sortBy the index of the field by which the items must be sorted.
     * @param ascending the ascending flag.
     * @return the found administrators.
     */
    public User[] searchUsers(String login, String name, int status,
    int sortBy, boolean ascending)
    throws DatabaseException
    {
        ArrayList entries = new ArrayList();
        String sql;
        // Only rows whose rightEnabled equals one of these two constants are searched, the values
        // used by getUserByLogin and getUnassignedSiteAdministrators respectively.
        sql = "SELECT * FROM users where rightEnabled in (8445955, 51080174)";
        
        // Same wildcard conversion as in listSubordinateUsers: "ad*n" becomes "ad%n" and "bob"
        // becomes "%bob%".
        if(!login.equals("")){
            boolean useWildcards = false;
            
            if(login.indexOf("?") != -1)
                useWildcards = true;
            while(login.indexOf("?") != -1)
                login = login.replace('?', '_');
            
            if(login.indexOf("*") != -1)
                useWildcards = true;
            while(login.indexOf("*") != -1)
                login = login.replace('*', '%');
            
            if(!useWildcards)
                login = "%"+login+"%";
            
            sql = sql+" and login like ?";
        }
        
        // The name pattern is tested against first name and last name, so one name binds two
        // placeholders; name must not be null.
        if(!name.equals("")){
            boolean useWildcards = false;
            
            if(name.indexOf("?") != -1)
                useWildcards = true;
            while(name.indexOf("?") != -1)
                name = name.replace('?', '_');
            
            if(name.indexOf("*") != -1)
                useWildcards = true;
            while(name.indexOf("*") != -1)
                name = name.replace('*', '%');
            
            if(!useWildcards)
                name = "%"+name+"%";
            
            sql = sql+" AND ((firstname LIKE ?) OR (lastname LIKE ?))";
        }
        
        // -1 leaves status unfiltered, 0 selects status 0 and any other value selects status 1.
        if(status != -1)
            if(status == 0)
                sql = sql+" and status=0";
            else
                sql = sql+" and status=1";
        
        String orderMode;
        if(ascending)
            orderMode = "ASC";
        else
            orderMode = "DESC";
        // Same sort codes as listSubordinateUsers: 0 login, 2 first name, 3 status, anything else
        // unsorted.
        switch(sortBy){
            case 0:
                sql = sql+" ORDER BY BINARY(UCASE(login)) "+orderMode;
                break;
            case 2:
                sql = sql+" ORDER BY BINARY(UCASE(firstname)) "+orderMode;
                break;
            case 3:
                sql = sql+" ORDER BY status "+orderMode;
        }
        
        Connection connection = null;
        
        try{
            connection = database.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            // Placeholder positions depend on which filters are present: with both, login is 1 and
            // name is 2 and 3; with only a name, name is 1 and 2.
            int index = 1;
            if(!login.equals(""))
                statement.setString(index++, login);
            if(!name.equals("")){
                statement.setString(index++, name);
                statement.setString(index++, name);
            }
            ResultSet resultset = statement.executeQuery();
            
            // A flat list; unlike listSubordinateUsers no subordinates are followed.
            while(resultset.next())
                entries.add(fillUser(resultset));
            resultset.close();
            statement.close();
            
            User[] sAdmins = new User[entries.size()];
            entries.toArray(sAdmins);
            
            return sAdmins;
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            throw new DatabaseException("An error has been occured in findSiteSysAdmins()"+exception.toString(), exception);
        }finally{
            database.releaseConnection(connection);
        }
    }
    
    /**
     * Collect all subordinate based on the specified user.
     * @param entries the collected users.
     * @param parentId the parent identifier.
     * @param login the part of the login.
     * @param status the status.
     * @param sortBy the index of the field by which the items must be sorted.
     * @param ascending the ascending flag.
     * @return the collection with the subordinates.
     */
    private ArrayList collectSubordinateUsers(ArrayList entries, long parentId,
    String login, int status, int sortBy, boolean ascending) throws DatabaseException
    {
        // Mirrors the query of listSubordinateUsers for one parent; entries is shared with the
        // caller and appended to in place, and the same list is returned.
        String sql = new StringBuffer().append("select * from users where parentID=")
        .append(parentId).toString();
        
        if(!login.equals("")){
            boolean useWildcards = false;
            
            if(login.indexOf("?") != -1)
                useWildcards = true;
            while(login.indexOf("?") != -1)
                login = login.replace('?', '_');
            
            if(login.indexOf("*") != -1)
                useWildcards = true;
            while(login.indexOf("*") != -1)
                login = login.replace('*', '%');
            
            if(!useWildcards)
                login = new StringBuffer().append("%").append(login).append("%").toString();
            sql = new StringBuffer().append(sql).append(" and login like ?").toString();
        }
        
        // Same status rule: -1 adds nothing, 0 selects status 0, anything else status 1.
        if(status != -1)
            if(status == 0)
                sql = sql+" and status=0";
            else
                sql = sql+" and status=1";
        
        String orderMode;
        if(ascending)
            orderMode = "ASC";
        else
            orderMode = "DESC";
        switch(sortBy){
            case 0:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY BINARY(UCASE(login)) ").append(orderMode).toString();
                break;
            case 2:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY BINARY(UCASE(firstname)) ").append(orderMode).toString();
                break;
            case 3:
                sql = new StringBuffer().append(sql)
                .append(" ORDER BY status ").append(orderMode).toString();
        }
        
        Connection connection = null;
        
        try{
            connection = this.database.getConnection();
            PreparedStatement statement = connection.prepareStatement(sql);
            // Binds the pattern only when the login clause exists, keeping the placeholder count
            // at zero or one.
            if(!login.equals(""))
                statement.setString(1, login);
            ResultSet resultSet = statement.executeQuery();
            
            // Recursion stops at a level where the query returns no rows.
            while(resultSet.next()){
                Entity entity = fillUser(resultSet);
                entries.add(entity);
                collectSubordinateUsers(entries, entity.getId(), login, status,
                sortBy, ascending);
            }
            
            resultSet.close();
            statement.close();
            
            return entries;
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            // A failure at any depth is wrapped here, then wrapped again by each enclosing level,
            // because every recursive call sits inside its caller's try.
            throw new DatabaseException("An error has been occured in findSubbordinateTempUsers()"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }
    }
    
    /**
     * Update an existing user and, for a user of a site, the user's groups.
     * @param user the user to update.
     */
    public void updateUser(User user) throws DatabaseException, ValidationException
    {
        Connection connection = null;
        
        try{
            connection = this.database.getConnection();
            // This statement serves the group table queries below; the main update uses its own
            // prepared statement.
            Statement statement = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            int sex, status;
            
            if(user.isMan())
                sex = 1;
            else
                sex = 0;
            
            if(user.isCanLogon())
                status = 1;
            else
                status = 0;
            
            // The twenty placeholders, in order, are login, password, first name, last name,
            // email, middle name, position through language, then layer position and the two menu
            // values. This differs from createUser, where middle name is 4 rather than 6. siteID
            // is not in the SET list, so this method never changes a user's site.
            PreparedStatement prepState = connection.prepareStatement(new StringBuffer()
            .append("UPDATE users SET parentID=").append(user.getParentId()).append(", rightEnabled=").append(user.getPermission().getAllowed())
            .append(", rightDisabled=").append(user.getPermission().getDenied()).append(", login = ?, password = ?, firstname = ?, lastname = ?, email = ?,")
            .append("activation_date = ").append(user.getBeginActiveDate()).append(", block_date = ").append(user.getEndActiveDate())
            .append(", middlename = ?,sex = ").append(sex).append(",position = ?, department = ?, organization = ?, chief = ?, deputy = ?,")
            .append("work_phone = ?, mobile_phone = ?, home_phone = ?, notes = ?, skin = ?,")
            .append("language = ?, status = ").append(status).append(", photo = ").append(user.getPhotoId()).append(", editor = ").append(user.getEditor())
            .append(", layer_pos = ?, activ_menu=?,activ_submenu=? ")
            .append("where ID = ").append(user.getId())
            .toString());
            
            prepState.setString(1, user.getLogin());
            prepState.setBytes(2, TextUtils.passBytes(FlagPair.initialLevel, user.getPassword().getBytes()));
            prepState.setString(3, user.getFirstName());
            prepState.setString(4, user.getLastName());
            prepState.setBytes(5, TextUtils.passBytes(FlagPair.initialLevel, user.getEmail().getBytes()));
            prepState.setString(6, user.getMiddleName());
            prepState.setBytes(7, TextUtils.passBytes(FlagPair.initialLevel,  user.getPost().getBytes()));
            prepState.setBytes(8, TextUtils.passBytes(FlagPair.initialLevel, user.getDeparment().getBytes()));
            prepState.setBytes(9, TextUtils.passBytes(FlagPair.initialLevel, user.getOrganization().getBytes()));
            prepState.setBytes(10, TextUtils.passBytes(FlagPair.initialLevel, user.getChief().getBytes()));
            prepState.setBytes(11, TextUtils.passBytes(FlagPair.initialLevel, user.getDeputy().getBytes()));
            prepState.setBytes(12, TextUtils.passBytes(FlagPair.initialLevel, user.getWorkPhone().getBytes()));
            prepState.setBytes(13, TextUtils.passBytes(FlagPair.initialLevel, user.getMobilePhone().getBytes()));
            prepState.setBytes(14, TextUtils.passBytes(FlagPair.initialLevel, user.getHomePhone().getBytes()));
            prepState.setBytes(15, TextUtils.passBytes(FlagPair.initialLevel, user.getNotes().getBytes()));
            prepState.setBytes(16, TextUtils.passBytes(FlagPair.initialLevel, user.getSkin().getBytes()));
            prepState.setBytes(17, TextUtils.passBytes(FlagPair.initialLevel, user.getLanguage().getBytes()));
            prepState.setInt(18, user.getLayerPosition());
            prepState.setInt(19, user.getActivMenu());
            prepState.setInt(20, user.getActivSubMenu());
            // The row is chosen by user.getId(); an id with no row updates nothing and raises no
            // error.
            prepState.executeUpdate();
            
            prepState.close();
            
            // Group membership is synced only for users of a site, because the group table name is
            // built from the site id.
            if(user.getSiteId() > 0){
                // Every membership of the user is deleted first and the current groups are then
                // inserted, so the table ends up matching getGroups().
                statement.executeUpdate(new StringBuffer()
                .append("delete from _").append(user.getSiteId()).append("_user_group")
                .append(" where userID=").append(user.getId()).toString());
                
                for(int i = 0; i < user.getGroups().length; i++){
                    ResultSet resultset = statement.executeQuery(new StringBuffer()
                    .append("select * from _").append(user.getSiteId()).append("_user_group")
                    .append(" where userID=").append(user.getId()).append(" and groupID=")
                    .append(user.getGroups()[i]).toString());
                    
                    // The existence check stops a group listed twice from producing two rows:
                    // groups {5, 5, 9} insert 5 on the first pass, find it on the second, and
                    // leave rows for 5 and 9.
                    if(!resultset.next())
                        statement.executeUpdate(new StringBuffer()
                        .append("insert into _").append(user.getSiteId()).append("_user_group")
                        .append(" (userID,groupID) values (")
                        .append(user.getId()).append(",").append(user.getGroups()[i]).append(")")
                        .toString());
                    
                    resultset.close();
                }
            }
            
            statement.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            
            throw new DatabaseException("An error has been occured in updateUserMySQL() "+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }
    }
    
    /**
     * Delete a user unless the user is a site administrator still assigned
     * to a site; the user's subordinates and site data pass to the user's parent.
     * @param userId the user identifier.
     * @return true if the user has been deleted.
     */
    public boolean deleteUser(long userId) throws DatabaseException
    {
        boolean deleted = false;
        long siteId = 0;
        long parentId = 0;
        long photoId = 0;
        long rightEnabled = 0;
        int flag = 0;
        Connection connection = null;
        
        try{
            connection = this.database.getConnection();
            Statement statement = connection.createStatement();
            
            // A missing user leaves every value at 0, skips all work and returns false.
            ResultSet resultSet = statement.executeQuery(new StringBuffer()
            .append("select siteID, parentID, photo, rightEnabled from users where ID=").append(userId).toString());
            if(resultSet.next()){
                siteId = resultSet.getLong("siteID");
                parentId = resultSet.getLong("parentID");
                photoId = resultSet.getLong("photo");
                rightEnabled = resultSet.getLong("rightEnabled");
                
                Statement stat = connection.createStatement();
                // flag becomes 1 if any site names this user as its admin.
                ResultSet rez = statement.executeQuery(new StringBuffer()
                .append("SELECT id FROM site WHERE adminID = ").append(userId).toString());
                if(rez.next())
                    flag = 1;	
                
                rez.close();
                stat.close();
                
                // The user is kept only when rightEnabled equals StateMasks.STATE_2 and the user
                // administers a site; every other combination goes on to delete.
                if(rightEnabled != StateMasks.STATE_2 ||
                        (rightEnabled == StateMasks.STATE_2) && (flag == 0) ){
                    EntityCache.removeEntity(photoId);
                    statement.executeUpdate(new StringBuffer()
                    .append("delete from users where ID=").append(userId).toString());
                    
                    // For a user of a site, its membership rows and its row in the site's entity
                    // table are removed as well.
                    if(siteId > 0){
                        statement.executeUpdate(new StringBuffer()
                        .append("delete from _").append(siteId).append("_user_group").append(" where userID=")
                        .append(userId).toString());
                        statement.executeUpdate(new StringBuffer()
                        .append("delete from _").append(siteId).append("_entity").append(" where ID=")
                        .append(userId).toString());
                    }
                    
                    // Children move up one level: deleting user 10 whose parent is 4 makes 10's
                    // children point to 4. A top-level user with parent 0 leaves its children with
                    // parent 0.
                    statement.executeUpdate(new StringBuffer()
                    .append("update users set parentID=").append(parentId).append(" where parentID=")
                    .append(userId).toString());
                    
                    if(siteId > 0){
                        stat = connection.createStatement();
                        // Cached xml entries by this author are evicted before their author is
                        // reassigned to the parent, so the cache does not keep copies that still
                        // name the old author.
                        rez = statement.executeQuery(new StringBuffer()
                        .append("select ID from _").append(siteId).append("_xml where authorID=")
                        .append(userId).toString());
                        while(rez.next()){
                            EntityCache.removeEntity(rez.getLong("ID"));
                        }
                        
                        statement.executeUpdate(new StringBuffer().append("update _")
                        .append(siteId).append("_xml set authorID=").append(parentId)
                        .append(" where authorID=").append(userId).toString());
                        
                        // Sections administered by the user get the same treatment: cache
                        // eviction, then adminID passed to the parent.
                        rez = statement.executeQuery(new StringBuffer().append("select ID from _").append(siteId)
                        .append("_section where adminID=").append(userId).toString());
                        while(rez.next()){
                            EntityCache.removeEntity(rez.getLong("ID"));
                        }
                        
                        statement.executeUpdate(new StringBuffer()
                        .append("update _").append(siteId).append("_section set ")
                        .append("adminID=").append(parentId).append(" where adminID=").append(userId).toString());
                        
                        // Data rights are evicted from the cache and then deleted rather than
                        // passed to the parent.
                        rez = statement.executeQuery(new StringBuffer().append("select dataID from _")
                        .append(siteId).append("_user_data_right where userID=").append(userId).toString());
                        while(rez.next()){
                            EntityCache.removeEntity(rez.getLong("dataID"));
                        }
                        
                        rez.close();
                        stat.close();
                        
                        statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId)
                        .append("_user_data_right where userID=").append(userId).toString());
                        
                        // The photo is evicted, its file removed through the pool, and its file
                        // and entity rows deleted; these steps run even when photoId is 0.
                        EntityCache.removeEntity(photoId);
                        
                        ConnectionPool.getInstance().deleteFile(photoId, siteId);
                        statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId)
                        .append("_file where ID=").append(photoId).toString());
                        
                        statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId)
                        .append("_entity where ID=").append(photoId).toString());
                        
                        // Messages the user received in this site are deleted outright.
                        statement.executeUpdate(new StringBuffer().append("delete from _").append(siteId)
                        .append("_sentbox where receiverID=").append(userId).toString());
                    }
                    
                    // Set only when the delete branch ran; a protected site admin or an unknown id
                    // both return false.
                    deleted = true;
                }
            }
            
            resultSet.close();
            statement.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in deleteUserMySQL()"+exception.toString(), exception);
        }finally{
            this.database.releaseConnection(connection);
        }
        
        return deleted;
    }
    
    /**
     * This is private utility method which fills an user with data.
     * @param resultSet the result set received after a query.
     * @return the filled user.
     */
    private User fillUser(ResultSet resultSet) throws DatabaseException
    {
        Connection connection = null;
        User sysAdmin;
        
        try{
            // A connection of its own is taken only for the group query; the result set being read
            // belongs to the caller's connection.
            connection = database.getConnection();
            Statement statement = connection.createStatement();
            
            // The constructor takes parent, login, password, first and last name and site; the
            // password and every other byte column are read back through passBytes with
            // initialMode and decoded with the default charset.
            sysAdmin = new User(resultSet.getLong("parentID"),
                    resultSet.getString("login"),
                    new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("password"))),
                    resultSet.getString("firstname"),
                    resultSet.getString("lastname"),
                    resultSet.getLong("siteID"));
            sysAdmin.setId(resultSet.getLong("ID"));
            sysAdmin.setEmail(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("email"))));
            sysAdmin.setMiddleName(resultSet.getString("middlename"));
            // The allowed and denied values are restored as the FlagPair that createUser and
            // updateUser write back as rightEnabled and rightDisabled.
            sysAdmin.setPermission(new FlagPair(resultSet.getLong("rightEnabled"),resultSet.getLong("rightDisabled")));
            sysAdmin.setBeginActiveDate(resultSet.getLong("activation_date"));
            sysAdmin.setEndActiveDate(resultSet.getLong("block_date"));
            sysAdmin.setChief(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("chief"))));
            sysAdmin.setDepartment(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("department"))));
            sysAdmin.setDeputy(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("deputy"))));
            sysAdmin.setOrganization(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("organization"))));
            sysAdmin.setHomePhone(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("home_phone"))));
            sysAdmin.setMobilePhone(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("mobile_phone"))));
            sysAdmin.setWorkPhone(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("work_phone"))));
            sysAdmin.setPhotoId(resultSet.getLong("photo"));
            sysAdmin.setNotes(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("notes"))));
            sysAdmin.setPost(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("position"))));
            sysAdmin.setLanguage(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("language"))));
            sysAdmin.setSkin(new String(TextUtils.passBytes(FlagPair.initialMode, resultSet.getBytes("skin"))));
            // 1 maps to true and any other value to false, matching the 1 or 0 written by
            // createUser and updateUser.
            sysAdmin.setSex(resultSet.getInt("sex") == 1);
            sysAdmin.setCanLogon(resultSet.getInt("status") == 1);
            sysAdmin.setEditor(resultSet.getInt("editor"));
            sysAdmin.setLayerPosition(resultSet.getInt("layer_pos"));
            sysAdmin.setActivMenu(resultSet.getInt("activ_menu"));
            sysAdmin.setActivSubMenu(resultSet.getInt("activ_submenu"));
            
            // Groups are loaded only for users of a site; a user with site 0 gets no groups added.
            if(resultSet.getLong("siteId") > 0){
                Statement stat = connection.createStatement();
                ResultSet rez = statement.executeQuery(new StringBuffer()
                .append("select groupID from _").append(sysAdmin.getSiteId())
                .append("_user_group").append(" where userID=").append(sysAdmin.getId())
                .toString());
                
                while(rez.next())
                    sysAdmin.addGroup(rez.getLong("groupID"));
                
                rez.close();
                stat.close();
            }
            statement.close();
        }catch(Exception exception){
            Log2.logError(getClass(), exception);
            throw new DatabaseException("An error has been occured in fillUserMySQL()"+exception.toString(), exception);
        }finally{
            // The extra connection is returned on every path, so a caller reading many rows does
            // not keep one per row.
            this.database.releaseConnection(connection);
        }
        
        return sysAdmin;
    }
    
    /**
     * Copy all users of a source site into a target site, shifting their
     * identifiers by the given offset.
     * 
     * @param sourceSiteId the source site identifier.
     * @param targetSiteId the target site identifier, also the lowest value returned.
     * @param idOffset the offset added to the copied identifiers.
     * @return the highest user identifier after the copy.
     */
    public long copyUsers(long sourceSiteId, long targetSiteId, long idOffset)
    {
        // If the copy finds no higher id, the target site id itself is returned.
        long maxId = targetSiteId;

	Connection connection = null;
	String table = null;

	try {
            connection = database.getConnection();
            Statement statement = connection.createStatement();

            NameKeeper nghost = new UserManager.UserTable("");

            // The name comes from the current time in milliseconds; as a TEMPORARY table it is
            // visible only on this connection.
            table = "ut_" + System.currentTimeMillis();
            // Snapshot of the source site's rows, so the id changes below touch only the copy
            // until the insert.
            statement.executeUpdate("CREATE TEMPORARY TABLE "
		+ table + " SELECT * FROM " + nghost.getTableName()
		+ " WHERE siteID = "
		+ sourceSiteId);

            // The root is the first row with parentID 0 in the whole users table, not just the
            // source site; with no such row, getLong throws and the copy fails.
            ResultSet result = statement.executeQuery("SELECT ID FROM "
		+ nghost.getTableName()
		+ " WHERE parentID = 0");

            result.next();
            long rootId = result.getLong(1);

		// Parents are shifted by the same offset as ids, so copied users point to copied parents;
		// 0 and the root stay, so top-level copies hang from the same root. Example: with offset
		// 1000, parent 3 becomes 1003, while a parent equal to rootId is left as is.
		statement.executeUpdate("UPDATE " + table + " SET "
			+ "parentID = parentID + " + idOffset
			+ " WHERE parentID != 0 AND parentID != " + rootId);

		// With no column list, the SELECT must give values in the users table's column order. Ids
		// get the offset, siteID becomes the target, a non-zero photo is shifted and 0 stays 0:
		// with offset 1000, ID 5 with photo 40 becomes 1005 with photo 1040.
		statement.executeUpdate("INSERT INTO "
			+ nghost.getTableName()
			+ " SELECT ID + " + idOffset + ", parentID"
			+ ", rightEnabled, rightDisabled, "
			+ "login, password, "
			+ targetSiteId + " as siteID, activation_date, block_date"
			+ ", firstname, middlename, lastname"
			+ ", email, sex, position"
			+ ", department, organization, chief"
			+ ", deputy, work_phone, mobile_phone"
			+ ", home_phone, IF (photo, photo + " + idOffset + ", 0)" + ", notes"
			+ ", skin, language, status"
			+ ", editor, activ_menu"
			+ ", activ_submenu, layer_pos FROM " + table);

		// Dropped here on success; on failure the catch block drops it.
		statement.executeUpdate("DROP TABLE " + table);

		// MAX is taken over the whole table, so ids belonging to other sites count too.
		ResultSet resultsSet = statement.executeQuery("SELECT MAX(ID) FROM "
						+ nghost.getTableName());
		resultsSet.next();
		maxId = Math.max(maxId, resultsSet.getLong(1));

		statement.close();
	} catch (Exception exception) {
            Log2.logError(getClass(), exception);
            // Cleanup runs only when the table name was set and a connection exists; errors during
            // the drop are swallowed so the original exception is the one rethrown.
            if (table != null && connection != null) {
                try {
                    Statement dropStatement = connection.createStatement();
                    dropStatement.executeUpdate("DROP TEMPORARY TABLE IF EXISTS " + table);
                    dropStatement.close();
                } catch (Exception ignored) {
                }
            }
            // Unchecked, unlike the other methods, so callers that only catch DatabaseException do
            // not handle it.
            throw new RuntimeException("An error has been occured in countUsers()" + exception.toString(), exception);
	}finally{
            // The connection is released after any cleanup in the catch block, which needs that
            // same connection to see the temporary table.
            database.releaseConnection(connection);
	}

        return maxId;
    }
}
