package net.fenlenex.cms.base;

import java.sql.Connection;

/**
 * State shared by the whole process: the connection that the database installer opened when it
 * set up the data source; null until then.
 */
public class Environment {

    public static Connection sharedConnection = null;

    private Environment() {
    }
}
