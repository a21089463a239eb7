/*
 * Plain bean holding three text values, domain, type and count, with getters and setters that
 * store them unchanged; count is kept as a string.
 */
package net.fenlenex.cms.view.beans;

public class InfoLicenseBean
{
  private String domain;
  private String type;
  private String count;


  public String getDomain()
  {
    return domain;
  }

  public void setDomain(String domain)
  {
    this.domain = domain;
  }

  public String getType()
  {
    return type;
  }

  public void setType(String type)
  {
    this.type = type;
  }

  public String getCount()
  {
    return count;
  }

  public void setCount(String count)
  {
    this.count = count;
  }

}
