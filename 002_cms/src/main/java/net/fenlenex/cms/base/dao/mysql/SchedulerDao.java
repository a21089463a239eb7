package net.fenlenex.cms.base.dao.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Map;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.SchedulerService;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.scheduler.SchedulerTask;
import net.fenlenex.cms.logic.util.Log2;

/**
 * This class is a JDBC based database dependent connector to scheduler service
 */
public class SchedulerDao implements SchedulerService{

	/**
	 * Connection pool instance
	 */
	private ConnectionPool connections = ConnectionPool.getInstance();

	// Database Table and field names

	/**
	 * The database table name
	 */
	public static final String TABLE = "scheduler";

	/**
	 * the ID column name (primary key)
	 */
	public static final String ID = "id";
	
	/**
	 * the name of the scheduled task, string
	 */
	public static final String NAME = "name";

	/**
	 * the period of the scheduled event
	 */
	public static final String PERIOD = "period";

	/**
	 * the time when task is scheduled
	 */
	public static final String SCHEDULE_TIME = "scheduleTime";

	/**
	 * the class name identifying the job
	 */
	public static final String CLASS_NAME = "className";

	/**
	 * the configuration object
	 */
	public static final String CONFIG = "config";
	
	/**
	 * the reloadable value of the task
	 */
	public static final String RELOADABLE = "reloadable";

	/**
	 * Execution counter
	 */
	public static final String EXECS = "execs";
	
	/**
	 * Execution failure counter
	 */
	public static final String FAILS = "fails";	
	
	/**
	 * This flag indicates if the task runs synchronously
	 */
	public static final String SYNCHRONOUS = "synchronous";	
	
	/**
	 * The constructor checks if the required tables exist and creates them if necessary.
	 */
	public SchedulerDao(){
		// A failed table check is only logged, so the object is still built and later calls fail
		// at the database instead.
		try{
			createTable();
		}catch (DatabaseException ex){
			Log2.logError(getClass(), ex);
		}
	}

	/**
	 * Create the table if it does not exist
	 * 
	 * @throws DatabaseException
	 *             on database errors
	 */
	public void createTable() throws DatabaseException {
		Connection c = null;
		try {
			// the query string is to describe the table
			String q = "create table if not exists " + TABLE + " ( " +

			ID + " bigint unsigned primary key auto_increment, "

			+ NAME + " varchar(255), "

			+ PERIOD + " bigint unsigned not null, "

			+ SCHEDULE_TIME + " bigint unsigned not null, "

			+ CLASS_NAME + " varchar(255) not null, "

			+ CONFIG + " blob not null, "

			+ RELOADABLE + " bigint not null, "

			+ SYNCHRONOUS + " int not null, "

			+ EXECS + " bigint not null default 0, "

			+ FAILS + " bigint not null default 0)";

			// If getConnection throws, c stays null and the finally block passes null to
			// releaseConnection.
			c = connections.getConnection();
			Statement st = c.createStatement();

			// execute the query
			st.executeUpdate(q);

			st.close();
		} catch (Exception ex) {
			Log2.logError(this.getClass(), ex);
			throw new DatabaseException(ex.toString(),ex);
		} finally {
			connections.releaseConnection(c);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.fenlenex.cms.base.SchedulerService#scheduleTask(net.fenlenex.cms.logic.scheduler.SchedulerTask)
	 */
	public void scheduleTask(SchedulerTask task) throws DatabaseException {
		Connection c = null;
		try {
			c = connections.getConnection();
			StringBuffer sb = new StringBuffer();
			// REPLACE rewrites the whole row for this primary key, so every column, including
			// execs and fails, takes the task's current values. The id is appended as a number;
			// under MySQL's default mode an id of 0 makes auto_increment assign a new one.
			sb.append("REPLACE INTO ").append(TABLE).append(" SET ");
			sb.append(ID).append(" = ").append(task.getId()).append(", ");
			sb.append(PERIOD).append(" = ?, ");
			sb.append(SCHEDULE_TIME).append(" = ?, ");
			sb.append(CLASS_NAME).append(" = ?, ");
			sb.append(CONFIG).append(" = ?, ");
			sb.append(NAME).append(" = ?, ");
			sb.append(RELOADABLE).append(" = ?, ");
			sb.append(SYNCHRONOUS).append(" = ?, ");
			sb.append(EXECS).append(" = ?, ");
			sb.append(FAILS).append(" = ?");

			// Placeholder indexes 1 to 9 follow the SET order above, starting at period because
			// the id is not a placeholder.
			PreparedStatement s = c.prepareStatement(sb.toString());
			
			s.setLong(1, task.getPeriod());
			s.setLong(2, task.getScheduleTime());
			// The runtime class name is stored so listTasks can rebuild the task with
			// Class.forName, which needs a public no-argument constructor.
			s.setString(3, task.getClass().getName());
			s.setObject(4, task.getConfiguration());
			s.setString(5, task.getName());
			s.setLong(6, task.getReloadable());
			// Stored as 1 or 0; fillTask treats any nonzero value as true.
			s.setInt(7, task.isSynchronous() ? 1 : 0);
			s.setLong(8, task.getExecCount());
			s.setLong(9, task.getFailCount());
			
			s.executeUpdate();
			
			s.close();		
		}catch (Exception e) {
			Log2.logError(getClass(), e);
			// throw an app exception
			throw new DatabaseException(e.toString(),e);
		} finally {
			connections.releaseConnection(c);
		}
	}


	public void cancelTask(long taskId) throws DatabaseException {
		Connection c = null;
		try {
			c = connections.getConnection();
			String q = "delete from " + TABLE + " where " + ID + " = " + taskId;

			Statement s = c.createStatement();
			s.executeUpdate(q);

			s.close();
		}catch (Exception e) {
			Log2.logError(getClass(), e);
			// throw an app exception
			throw new DatabaseException(e.toString(),e);
		} finally {
			connections.releaseConnection(c);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see net.fenlenex.cms.base.SchedulerService#listTasks()
	 */
	public SchedulerTask[] listTasks() throws DatabaseException {
		Connection c = null;
		ArrayList list = new ArrayList();
		try {
			c = connections.getConnection();
			String q = "select * from " + TABLE;

			Statement st = c.createStatement();
			try {
			ResultSet rs = st.executeQuery(q);

			while(rs.next()){
				try {
					// Only a missing class skips its row. Instantiation, access or cast failures
					// reach the outer catch and fail the whole listing.
					list.add(fillTask(rs, (SchedulerTask) Class.forName(rs.getString(CLASS_NAME)).newInstance()));
				} catch (ClassNotFoundException ex) {
					Log2.logError(getClass(), ex);
				}
			}

			} finally {
				st.close();
			}
		}catch (Exception ex) {
			Log2.logError(getClass(), ex);
			// throw an app exception
			throw new DatabaseException(ex.toString(), ex);
		} finally {
			connections.releaseConnection(c);
		}
		// An empty table gives an empty array, never null.
		return (SchedulerTask[]) list.toArray(new SchedulerTask[list.size()]);
	}

	/**
	 * Fill a task object with content
	 * @param rs the resultset to get contents
	 * @param task the task to fill
	 * @return the filled task
	 * @throws SQLException
	 */
	private SchedulerTask fillTask(ResultSet rs, SchedulerTask task) throws SQLException{
		// The className column is not read here: the caller built the task from it.
		task.setConfiguration((Map) rs.getObject(CONFIG));
		task.setPeriod(rs.getLong(PERIOD));
		task.setScheduleTime(rs.getLong(SCHEDULE_TIME));
		task.setId(rs.getLong(ID));
		task.setSynchronous(rs.getInt(SYNCHRONOUS)!=0);
		task.setReloadable(rs.getLong(RELOADABLE));
		task.setName(rs.getString(NAME));
		task.setExecCount(rs.getLong(EXECS));
		task.setFailCount(rs.getLong(FAILS));
		return task;
	}
}
