/*
 * Stores and reads user groups of one site in MySQL tables whose names embed the site id, such as
 * "_7_group_of_user" and "_7_user_group" for site 7. Most public methods borrow a connection from
 * the shared pool, run their statements, log any exception, rethrow it wrapped in a
 * DatabaseException, and give the connection back in finally. Every read that returns groups
 * passes each row through mapGroup, which builds the Group and then loads its member user ids with
 * a second query on its own pooled connection. createGroup, updateGroup and deleteGroup write the
 * group row together with its entity row or membership rows, while createGroupTable copies a
 * site's group and membership tables under a new prefix with shifted ids.
 */
package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.GroupService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.exception.GenericException;
import net.fenlenex.cms.base.id.GlobalIdGenerator;
import net.fenlenex.cms.kernel.Group;
import net.fenlenex.cms.logic.BitFlags;
import net.fenlenex.cms.logic.util.Log2;

/**
 * Holds no state besides the pool reference, so every call works only through the connection it
 * borrows for that call.
 */
public class GroupRepository implements GroupService
{
    private ConnectionPool database;

    public GroupRepository()
	{
		// The pool comes from ConnectionPool.getInstance(), and each method takes and returns its
		// own connection from it.
		database = ConnectionPool.getInstance();
	}

    /**
     * Checks that the name is unused, takes a new id from GlobalIdGenerator, defaults the
     * permission, then inserts the entity row before the group row. It returns the same Group
     * object it was given, now carrying the new id. Because the catch block takes any Exception, a
     * duplicate name's GenericException reaches the caller wrapped in a DatabaseException if
     * GenericException extends Exception.
     */
    public Group createGroup(Group group, long siteId) throws DatabaseException, GenericException
    {
        Connection databaseConnection = null;

        try
        {
            // Stelle Verbindung zur DB her
            databaseConnection = database.getConnection();

            // Erzeuge Anfrage
            Statement query = databaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);

            // Untersuche, ob eine Gruppe mit gleichem Namen bereits existiert
            PreparedStatement nameQuery =
				databaseConnection.prepareStatement("select * from _" + siteId + "_group_of_user where name=?");
            nameQuery.setString(1, group.getName());
            ResultSet groups = nameQuery.executeQuery();
            if (groups.next())
            {
                // The statements are closed by hand before the throw because the finally block
                // only releases the connection.
                groups.close();
                nameQuery.close();
                query.close();
                throw new GenericException();
            }
            groups.close();
            nameQuery.close();

            // Erzeuge Datensatz; hierfür erfragen wir nun die id
            long groupId = GlobalIdGenerator.nextId(databaseConnection);
            group.setId(groupId);

            // falls kein recht vorhanden ist, ein leeres recht anlegen
            if (group.getPermission() == null)
                group.setPermission(new BitFlags(0L));

            // mache einen Eintrag in der entitytabelle
            query.executeUpdate("insert into _" + siteId +
                                "_entity values (" + groupId + ",'_" + siteId +
                                "_group_of_user')");
            query.close();

            // Schreibe Group Information in eine Prepared Statement
            PreparedStatement insertGroupOfUser = databaseConnection.prepareStatement(
                "insert into _" + siteId + "_group_of_user (ID,parentID,rights,name,notes)" +
                " values (" + groupId + "," + group.getParentId() + "," +
                group.getPermission().getBits() + ",?,?)");
            insertGroupOfUser.setString(1, group.getName());
            insertGroupOfUser.setString(2, group.getNotes());

            insertGroupOfUser.executeUpdate();
            insertGroupOfUser.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(),e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
        return group;
    }


    /**
     * Prüft, ob eine bestimmte Gruppe für einen Betreiber Account
     * bereits verwendet wird oder nicht
     *
     * @param groupName	Name der Gruppe
     * @param siteId	Site Id des Betreibers
     */
    public boolean checkGroupName(String groupName, long siteId)
    throws DatabaseException
    {
        // Starts as true and drops to false only when no row has this name, so true means the name
        // is already taken.
        boolean result = true;
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            PreparedStatement getGroup = databaseConnection.prepareStatement(
			        "select * from _" + siteId + "_group_of_user where name=?");
            getGroup.setString(1, groupName);
            ResultSet group = getGroup.executeQuery();
            if (!group.next())
                result = false;
            group.close();
            getGroup.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
        return result;
    }


    /**
     * Holt die Ids aller Benutzer einer Benutzergruppe.
     *
     * @param groupId	Group ID
     * @param siteId	Site ID
     */
    public long[] listUserIds(long groupId, long siteId)
    throws DatabaseException
    {
        // Collects the ids as boxed Long values, because the count is unknown until the result set
        // is read, and then copies them into a primitive array. A group without members yields an
        // array of length 0.
        ArrayList userIDs = new ArrayList();
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement listGroupIds = databaseConnection.createStatement();
            ResultSet userIdList = listGroupIds.executeQuery(
			        "select userID from _" + siteId + "_user_group where groupID=" + groupId);
            while (userIdList.next())
                userIDs.add(new Long(userIdList.getLong("userID")));
            userIdList.close();
            listGroupIds.close();

            // wandle ArrayList in ein Array um
            long[] userIds = new long[userIDs.size()];
            for (int i = 0; i < userIDs.size(); i++)
                userIds[i] = ((Long)userIDs.get(i)).longValue();
            return userIds;
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Gibt die Gruppe mit Gruppen Id groupId und der Site Id
     * siteId zurück.
     *
     * @param groupId	Gruppen Id
     * @param siteId	Site Id
     */
    public Group getGroup(long groupId, long siteId)
    throws DatabaseException
    {
        // Stays null when no row has this ID, which is what the caller then receives.
        Group returnValue = null;
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement groupQuery = databaseConnection.createStatement();
            ResultSet group = groupQuery.executeQuery(
				"select * from _" + siteId + "_group_of_user where ID=" + groupId);
            // Only the first matching row is mapped.
            if (group.next())
                returnValue = mapGroup(group,siteId);
            group.close();
            groupQuery.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
        return returnValue;
    }


    /**
     * Listet alle Gruppen auf, in denen der Benutzer mit der
     * uid userId enthalten ist.
     *
     * @param userId	User ID
     * @param siteId	Site ID
     */
    public Group[] listGroups(long userId, long siteId)
    throws DatabaseException
    {
        // Reads the user's membership rows and runs one group query per row. A membership whose
        // group row is missing is skipped, so the result can be shorter than the number of
        // memberships. Each mapGroup call borrows a second pooled connection while this method
        // still holds its own.
        ArrayList result = new ArrayList();
        Connection databaseConnection = null;
        
        try 
        {
            databaseConnection = database.getConnection();

            // Frage ab, in welchen Gruppen der Benutzer ist
            Statement getGroupIds = databaseConnection.createStatement();
            ResultSet groupIds = getGroupIds.executeQuery(
            "select * from _" + siteId + "_user_group where userID=" + userId);
            while (groupIds.next())
            {
                // Frage nun für jede Gruppe ab, wie sie lautet
                Statement getGroup = databaseConnection.createStatement();
                ResultSet group = getGroup.executeQuery(
				"select * from _" + siteId + "_group_of_user where ID=" +
					groupIds.getLong("groupID"));
                if (group.next())
                    result.add(mapGroup(group,siteId));
                group.close();
                getGroup.close();
            }
            groupIds.close();
            getGroupIds.close();

            // Wandle result zu einem echten Array um
            Group[] result2 = new Group[result.size()];
            result.toArray(result2);
            return result2;
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Listet alle Untergruppen der Gruppe mit der Id groupId auf.
     *
     * @param groupId	Die Gruppe, deren Untergruppen berechnet werden sollen.
     * @param siteId	id des operators
     */
    public Group[] listSubgroups(long groupId, long siteId)
    throws DatabaseException
    {
        // Returns only the direct children whose parentID equals groupId; deeper descendants are
        // not followed.
        ArrayList result = new ArrayList();
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement getGroups = databaseConnection.createStatement();
            ResultSet group = getGroups.executeQuery(
			    "select * from _" + siteId + "_group_of_user where parentID=" + groupId);

            while (group.next())
                result.add(mapGroup(group,siteId));
            group.close();
            getGroups.close();

            Group[] result2 = new Group[result.size()];
            result.toArray(result2);
            return result2;
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * listet alle Benutzergruppen des Betreibers siteId auf.
     *
     * @param siteId	id des operators
     */
    public Group[] listAllGroups(long siteId)
    throws DatabaseException
    {
        // Returns every group row of the site in the order the database delivers, since the query
        // has no ORDER BY.
        ArrayList result = new ArrayList();
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement getGroups = databaseConnection.createStatement();
            ResultSet groups = getGroups.executeQuery(
			    "select * from _" + siteId + "_group_of_user");
            while (groups.next())
                result.add(mapGroup(groups, siteId));
            groups.close();
            getGroups.close();

            Group[] result2 = new Group[result.size()];
            result.toArray(result2);
            return result2;
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Gibt die Id der Elterngruppe der Gruppe mit der uid groupId zurück,
     * oder 0, falls die Gruppe nicht existiert.
     *
     * @param groupId	Gruppenid
     * @param siteId	id des operators
     */
    public long getParentGroupId(long groupId, long siteId)
    throws DatabaseException
    {
        // Gives 0 when no row has this ID, so a caller cannot tell a missing group from one whose
        // stored parentID is 0.
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement getSubgroupNumber = databaseConnection.createStatement();
            ResultSet group = getSubgroupNumber.executeQuery(
				"select parentID from _" + siteId + "_group_of_user where ID=" + groupId);
            if (group.next())
            {
                // The value is read before the result set is closed, since it cannot be read
                // afterwards.
                long parentId = group.getLong("parentID");
                group.close();
                getSubgroupNumber.close();
                return parentId;
            }
            group.close();
            getSubgroupNumber.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
        return 0;
    }


    /**
     * Aktualisiert eine bestehende Gruppe des Betreibers siteId
     * samt ihrer Benutzerzuordnungen.
     *
     * @param group <b>Group-Objekt</b>
     * @param siteId	Site ID
     */
    public void updateGroup(Group group, long siteId)
    throws DatabaseException
    {
        // Rewrites parent, rights, name and notes of the row with group.getId(), then rebuilds the
        // membership rows from group.getUserIds(). Unlike createGroup, this method does not
        // default the permission, so a null permission ends in a DatabaseException.
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            // Erzeuge Anfrage
            Statement query = databaseConnection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
            
            // Ändere Name und Beschreibung
            PreparedStatement updateGroup =
			    databaseConnection.prepareStatement("update _" + siteId +
				"_group_of_user set parentID=" + group.getParentId() +
                ",rights=" + group.getPermission().getBits() +
				",name=?,notes=? where ID=" + group.getId());
            updateGroup.setString(1, group.getName());
            updateGroup.setString(2, group.getNotes());
            updateGroup.executeUpdate();
            updateGroup.close();

            // Erst alle Zuweisungen aus _user_group löschen,
            query.executeUpdate("delete from _" + siteId + "_user_group where groupID=" + group.getId());
            // dann neu erstellen
            long[] userIds = group.getUserIds();
            for (int i = 0; i < userIds.length; i++)
            {
                // The lookup skips repeated ids in the list; for ids [5,5], the first pass inserts
                // 5, and the second pass finds that row and inserts nothing.
                ResultSet groupAssignment = query.executeQuery("select * from _" +
				siteId + "_user_group where groupID=" + group.getId() + " and userID=" +
				userIds[i]);
                if (!groupAssignment.next())
                        query.executeUpdate("insert into _" + siteId +
                                "_user_group (groupID,userID) values (" + group.getId() +
                                "," + userIds[i] + ")");
                groupAssignment.close();
            }
            query.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Löscht eine Gruppe.
     *
     * @param groupId	Gruppenid
     * @param siteId	id des operators
     */
    public void deleteGroup(long groupId, long siteId)
    throws DatabaseException
    {
        // Removes the group row, its memberships, its data rights and its entity row in four
        // separate statements. Subgroups are not changed, so their parentID still holds groupId
        // afterwards.
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement delete = databaseConnection.createStatement();
            delete.executeUpdate("delete from _" + siteId + "_group_of_user where ID=" + groupId);
            delete.executeUpdate("delete from _" + siteId + "_user_group where groupID=" + groupId);
            delete.executeUpdate("delete from _" + siteId + "_group_data_right where groupID=" + groupId);
            delete.executeUpdate("delete from _" + siteId + "_entity where ID=" + groupId);
            delete.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
            throw new DatabaseException(e.toString(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Maps the row the caller's result set currently points to, so the caller must already have
     * called next() and received true. It reads the columns parentID, name, notes, ID and rights,
     * then loads the member user ids on a connection of its own. Errors are wrapped without
     * logging, and the calling method logs them and wraps them a second time.
     */
    private Group mapGroup(ResultSet rs, long siteId)
    throws DatabaseException
    {
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();
            databaseConnection.createStatement().close();
			    
            Group group = new Group(rs.getLong("parentID"),
                                    rs.getString("name"));
            group.setNotes(rs.getString("notes"));
            group.setId(rs.getLong("ID"));
            // The stored long becomes a BitFlags value, the reverse of the getBits() call used
            // when writing.
            group.setPermission(new BitFlags(rs.getLong("rights")));
            
            Statement higherquery = databaseConnection.createStatement();
            // The member query runs on the new connection, because the caller's result set is
            // still open on another statement.
            ResultSet userids = higherquery.executeQuery(
			    "select userID from _" + siteId + "_user_group where " +
                "groupID=" + group.getId());
            while (userids.next())
                group.addUser(userids.getLong("userID"));
            userids.close();
            higherquery.close();
            
            return group;
        }
        catch (Exception e)
        {
            throw new DatabaseException(e.toString(),e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
    }


    /**
     * Kopiert die Gruppen und Benutzerzuordnungen aus den Tabellen mit dem
     * Präfix sourcePrefix in neue Tabellen mit dem Präfix targetPrefix und erhöht dabei die Ids um offset.
     *
     * @param sourcePrefix		Präfix der Tabellen, die gelesen werden sollen
     * @param targetPrefix	Präfix der neuen Tabellen
     * @param offset	Wert, um den die Ids erhöht werden
     */
    public long createGroupTable(String sourcePrefix, String targetPrefix, long offset)
    {
        // Uses CREATE TABLE ... SELECT to copy the group and membership tables, adding offset to
        // every ID, parentID, groupID and userID; with offset 1000, group 42 with parent 7 becomes
        // 1042 with parent 1007. Because of IF NOT EXISTS, an existing target table is left as it
        // is and nothing is copied into it. Errors are only logged, and the method returns 0 in
        // every case.
        Connection databaseConnection = null;

        try
        {
            databaseConnection = database.getConnection();

            Statement factory = databaseConnection.createStatement();
            GroupService.GroupTable groupTableDB = new GroupService.GroupTable(targetPrefix);
            // The target name comes from GroupTable(targetPrefix), and the source name is
            // sourcePrefix plus the same suffix. Both names are passed through quoteIdentifier,
            // and offset is concatenated as a number.
            factory.executeUpdate("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(groupTableDB.getTableName()) +
                " SELECT " + "ID" + " + " + offset + " AS ID, "
                + "parentID" + " + " + offset + " AS parentID, "
                + "rights" + ", "
                + "name" + ", "
                + "notes" + " FROM " +
                quoteIdentifier(sourcePrefix + groupTableDB.suffix()));
            // The membership table is copied the same way, so that its shifted groupID values
            // match the shifted group ids above.
            GroupService.UserGroupTable userGroupTableDB = new GroupService.UserGroupTable(targetPrefix);
            factory.executeUpdate("CREATE TABLE IF NOT EXISTS " + quoteIdentifier(userGroupTableDB.getTableName()) +
                " SELECT " + "groupID" + " + " + offset + " AS groupID, "
                + "userID" + " + " + offset + " AS userID FROM " +
                quoteIdentifier(sourcePrefix + userGroupTableDB.suffix()));
            factory.close();
        }
        catch (Exception e)
        {
            Log2.logError(this.getClass(), e);
        }
        finally
        {
            database.releaseConnection(databaseConnection);
        }
        return 0;
    }


    /**
     * Wraps a name in backticks and doubles any backtick inside it, as MySQL identifier quoting
     * requires; for example, a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String name)
    {
        return "`" + name.replace("`", "``") + "`";
    }
}
