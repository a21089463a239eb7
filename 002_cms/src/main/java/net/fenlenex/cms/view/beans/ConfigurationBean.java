/*
 * Mutable holder for configuration values: database connection, SMTP, cache, pool and
 * administrator settings. It has no constructor logic and no validation, so every field keeps the
 * Java default (null, 0 or false) until its setter is called. Values are stored and returned
 * exactly as given. The SMTP accessors use an upper-case acronym, which affects the bean property
 * names that callers resolve by introspection.
 */
package net.fenlenex.cms.view.beans;

/**
 * This bean contains public properties to carry configuration data. 
 */
public class ConfigurationBean
{
    /**
     * These String fields stay null until they are set.
     */
    private String dataBaseHost;
    private String dataBaseName;
    private String dataBaseUser;
    private String dataBasePassword;
    private String systemLanguage;
    private String smtpHost;
    /**
     * Stored as a long while the other numeric settings are ints; no unit is applied here.
     */
    private long waitingTime;
    private String administratorLogin;

    /**
     * These stay 0 until they are set, and no range is enforced, so a port of 0 or a negative size
     * passes through unchanged.
     */
    private int dataBaseCode;
    private int dataBasePort;
    private int smtpPort;
    private int cacheSize;

    /**
     * SMTP credentials are returned exactly as stored.
     */
    private String smtpUser;
    private String smtpPassword;
    /**
     * Both flags default to false until they are set.
     */
    private boolean smtpAuthorization;
    private boolean dataBaseDrop;
    private int poolSize;
    
    public String getDataBaseHost()
    {
        return dataBaseHost;
    }
    
    public void setDataBaseHost(String dataBaseHost)
    {
        this.dataBaseHost = dataBaseHost;
    }
    
    public int getDataBasePort()
    {
        return dataBasePort;
    }
    
    public void setDataBasePort(int dataBasePort)
    {
        this.dataBasePort = dataBasePort;
    }
    
    public String getDataBaseName()
    {
        return dataBaseName;
    }
    
    public void setDataBaseName(String dataBaseName)
    {
        this.dataBaseName = dataBaseName;
    }
    
    public String getDataBaseUser()
    {
        return dataBaseUser;
    }
    
    public void setDataBaseUser(String dataBaseUser)
    {
        this.dataBaseUser = dataBaseUser;
    }
    
    public String getDataBasePassword()
    {
        return dataBasePassword;
    }
    
    public void setDataBasePassword(String dataBasePassword)
    {
        this.dataBasePassword = dataBasePassword;
    }
    
    public int getDataBaseCode()
    {
        return dataBaseCode;
    }
    
    public void setDataBaseCode(int dataBaseCode)
    {
        this.dataBaseCode = dataBaseCode;
    }
    
    public String getSystemLanguage()
    {
        return systemLanguage;
    }
    
    public void setSystemLanguage(String systemLanguage)
    {
        this.systemLanguage = systemLanguage;
    }
    
    /**
     * Because the first two letters are upper case, java.beans introspection names this property
     * "SMTPHost", not "smtpHost". The same holds for the other SMTP accessors.
     */
    public String getSMTPHost()
    {
        return smtpHost;
    }
    
    public void setSMTPHost(String smtpHost)
    {
        this.smtpHost = smtpHost;
    }
    
    public int getSMTPPort()
    {
        return smtpPort;
    }
    
    public void setSMTPPort(int smtpPort)
    {
        this.smtpPort = smtpPort;
    }
    
    public int getCacheSize()
    {
        return cacheSize;
    }
    
    public void setCacheSize(int cacheSize)
    {
        this.cacheSize = cacheSize;
    }
    
    public long getWaitingTime()
    {
        return waitingTime;
    }
    
    public void setWaitingTime(long waitingTime)
    {
        this.waitingTime = waitingTime;
    }
    
    public String getAdministratorLogin()
    {
        return administratorLogin;
    }
    
    public void setAdministratorLogin(String administratorLogin)
    {
        this.administratorLogin = administratorLogin;
    }

    public String getSMTPUser()
    {
        return smtpUser;
    }

    public void setSMTPUser(String smtpUser)
    {
        this.smtpUser = smtpUser;
    }

    public String getSMTPPassword()
    {
        return smtpPassword;
    }

    public void setSMTPPassword(String smtpPassword)
    {
        this.smtpPassword = smtpPassword;
    }

    /**
     * Boolean properties use the "is" prefix for their getter, as the JavaBeans convention allows.
     */
    public boolean isSMTPAuthorization()
    {
        return smtpAuthorization;
    }

    public void setSMTPAuthorization(boolean smtpAuthorization)
    {
        this.smtpAuthorization = smtpAuthorization;
    }
    
    public boolean isDataBaseDrop()
    {
        return dataBaseDrop;
    }
    
    public void setDataBaseDrop(boolean dataBaseDrop)
    {
        this.dataBaseDrop = dataBaseDrop;
    }

    public int getPoolSize()
    {
        return poolSize;
    }

    public void setPoolSize(int poolSize)
    {
        this.poolSize = poolSize;
    }
}
