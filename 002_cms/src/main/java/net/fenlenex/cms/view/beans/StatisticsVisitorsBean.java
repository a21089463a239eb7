/*
 * Holds one row of visitor statistics as display strings: host, visit and hit counts, last visit
 * time, host totals, language, year and an array of totals. Every field starts as an empty string
 * or a zero-length array, so getters return null only after a setter has stored null. getClone
 * makes a shallow copy through Object.clone, so the copy and the original share the same total
 * array.
 */
package net.fenlenex.cms.view.beans;

import net.fenlenex.cms.logic.util.Log2;

/**
 * Статистика посетителей
 */
public class StatisticsVisitorsBean implements Cloneable 
{
	/**
	 * data fields
	 */
	
	private String host				= "";
	private String countVisits		= "";
	private String countVisitsPage	= "";						
	private String countHits		= "";
	private String lastTimeVisits	= "";
    private String totalHosts       = "";
    private String totalUniqueHosts = "";
	private String language			= "";
	private String year				= ""; 
	/**
	 * Starts as a zero-length array rather than null, so code that loops over getTotal() on a
	 * fresh bean runs zero times.
	 */
	private String[] total			= new String[0];

	
	public void setHost(String host) 
	{
		this.host = host;
	}

    public void setCountVisits(String countVisits) 
    {
        this.countVisits = countVisits;
    }


    public void setcountVisitsPage(String countVisitsPage) 
    {
        this.countVisitsPage = countVisitsPage;
    }


    public void setCountHits(String countHits) 
    {
        this.countHits = countHits;
    }


    public void setLastTimeVisits(String lastTimeVisits) 
    {
        this.lastTimeVisits = lastTimeVisits;
    }

    public String getHost() 
    {
        return host;
    }

    public String getCountVisits() 
    {
        return countVisits;
    }

    public String getCountVisitsPage() 
    {
        return countVisitsPage;
    }

    public String getCountHits() 
    {
        return countHits;
    }

    public String getLastTimeVisits() 
    {
        return lastTimeVisits;
    }

    public void setTotalHosts(String totalHosts) 
    {
        this.totalHosts = totalHosts;
    }

    public void setTotalUniqueHosts(String totalUniqueHosts) 
    {
        this.totalUniqueHosts = totalUniqueHosts;
    }

    public String getTotalHosts() 
    {
        return totalHosts;
    }

    public String getTotalUniqueHosts() 
    {
        return totalUniqueHosts;
    }
    
    public String[] getTotal()
    {
    	return total;
    }
    
    /**
     * Stores the reference as given, so later changes to the caller's array show up here, and a
     * null argument is kept as null.
     */
    public void setTotal(String[] total)
    {
    	this.total = total;
    }

	/**
	 * @return Returns the language.
	 */
	public String getLanguage() 
	{
		return language;
	}

	/**
	 * @param language The language to set.
	 */
	public void setLanguage(String language) 
	{
		this.language = language;
	}

	/**
	 * @return Returns the year.
	 */
	public String getYear() 
	{
		return year;
	}

	/**
	 * @param year The year to set.
	 */
	public void setYear(String year) 
	{
		this.year = year;
	}

    /**
     * Object.clone succeeds here because the class implements Cloneable. If it ever threw, the
     * error is logged and null is returned, so callers must handle null.
     */
    public StatisticsVisitorsBean getClone()
    {
    	StatisticsVisitorsBean cloneBean = null;
    	try {
			cloneBean = (StatisticsVisitorsBean)this.clone();
		} catch (CloneNotSupportedException e) {
			Log2.logError(this.getClass(), e);
		}
    	
    	return cloneBean;
    }
}
