/*
 * Builds, once at construction, the menu and submenu maps a profile page can list, copying the
 * permission decisions already made by a MainMenuBean. populate reads the top-level flags and
 * calls a helper per menu, and each helper reads the matching submenu flags, so later changes to
 * the menu bean do not reach these maps. Profile and help are always added; resources and profile
 * carry empty submenu maps. HashMap gives no iteration order, so a view that needs a fixed order
 * must sort.
 */
package net.fenlenex.cms.view.beans;

import java.util.HashMap;

/**
 * Holds the menus and submenus available to the user, keyed by their resource
 * keys, with the menu and submenu codes of MainMenuBean as values.
 */
public class MenuForProfileBean
{
  /**
   * Top-level codes are one-based, like the menu numbers MainMenuBean switches on and subtracts
   * one from to index menuActions, so SITE, 3, is row 2 there.
   */
  public final static int ADMINISTRATION = 1;
  public final static int MESSAGES = 2;
  public final static int SITE = 3;
  public final static int USERS = 4;
  public final static int EXTRANET = 5;
  public final static int RESOURCES = 6;
  public final static int PROFILE = 7;
  public final static int HELP = 8;
  /**
   * The same key is used in both maps, so a menu's submenus are found under the key with which the
   * menu itself was stored.
   */
  public final static String ADMINISTRATION_KEY = "mainmenupage.admin";
  public final static String MESSAGES_KEY = "mainmenupage.messages";
  public final static String SITE_KEY = "mainmenupage.site";
  public final static String USERS_KEY = "mainmenupage.users";
  public final static String EXTRANET_KEY = "mainmenupage.visitors";
  public final static String RESOURCES_KEY = "mainmenupage.resources";
  public final static String PROFILE_KEY = "mainmenupage.profile";
  public final static String HELP_KEY = "mainmenupage.help";
  private MainMenuBean menuBean = null;
  private HashMap menus = new HashMap();
  private HashMap submenus = new HashMap();

  public MenuForProfileBean(MainMenuBean menuBean)
  {
    this.menuBean = menuBean;
    populate();
  }
  
  private void populate()
  {
    if (menuBean.hasAdmin())
    {
      menus.put(ADMINISTRATION_KEY, new Integer(ADMINISTRATION));
      HashMap adminSubmenus = adminSubmenus();
      submenus.put(ADMINISTRATION_KEY, adminSubmenus);
    }
    
    if (menuBean.hasMessages())
    {
      menus.put(MESSAGES_KEY, new Integer(MESSAGES));
      HashMap messagesSubmenus = messagesSubmenus();
      submenus.put(MESSAGES_KEY, messagesSubmenus);
    }
    
    if (menuBean.hasSite())
    {
      menus.put(SITE_KEY, new Integer(SITE));
      submenus.put(SITE_KEY, siteSubmenus());
    }
    
    if (menuBean.hasUsers())
    {
      menus.put(USERS_KEY, new Integer(USERS));
      submenus.put(USERS_KEY, usersSubmenus());
    }
    
    if (menuBean.hasVisitors())
    {
      menus.put(EXTRANET_KEY, new Integer(EXTRANET));
      submenus.put(EXTRANET_KEY, visitorsSubmenus());
    }
    
    if (menuBean.hasResources())
    {
     menus.put(RESOURCES_KEY, new Integer(RESOURCES));
     submenus.put(RESOURCES_KEY, new HashMap());
    }
    menus.put(PROFILE_KEY, new Integer(PROFILE));
    submenus.put(PROFILE_KEY, new HashMap());
    
    menus.put(HELP_KEY, new Integer(HELP));
    submenus.put(HELP_KEY, helpSubmenus());
  }

  /**
   * Mirrors the cells isSubmenuAllowed clears: system settings gate both system settings and
   * system state, site settings gate site settings and the error page. The action log entry is
   * always added because MainMenuBean sets that flag true. ADMINISTRATION_HELP never appears.
   */
  private HashMap adminSubmenus()
  {
    HashMap adminSubmenus = new HashMap();
    if (menuBean.hasAdminSites())
    {
      adminSubmenus.put("adminsubmenupage.sites", new Integer(MainMenuBean.ADMINISTRATION_SITES));
    }
    if (menuBean.hasAdminSystemParam())
    {
      adminSubmenus.put("adminsubmenupage.syssettings",
          new Integer(MainMenuBean.ADMINISTRATION_SYSTEMSETTINGS));
      adminSubmenus.put("adminsubmenupage.sysstate", new Integer(MainMenuBean.ADMINISTRATION_SYSTEMSTATE));
    }
    if (menuBean.hasAdminSiteParam())
    {
      adminSubmenus.put("adminsubmenupage.sitesettings", 
          new Integer(MainMenuBean.ADMINISTRATION_SITESETTINGS));
      adminSubmenus.put("adminsubmenupage.errorPage", 
          new Integer(MainMenuBean.ADMINISTRATION_SITE_ERROR_PAGE));
    }
    if (menuBean.hasAdminStatistics())
    {
      adminSubmenus.put("adminsubmenupage.statistic",
          new Integer(MainMenuBean.ADMINISTRATION_STATISTICS));
    }
    if (menuBean.hasAdminActionLog())
    {
      adminSubmenus.put("adminsubmenupage.actionlog",
          new Integer(MainMenuBean.ADMINISTRATION_ACTION_LOG));
    }
    return adminSubmenus;
  }

  /**
   * Both entries are added unconditionally once the messages menu is shown.
   */
  private HashMap messagesSubmenus()
  {
    HashMap messagesSubmenus = new HashMap();
    messagesSubmenus.put("messagessubmenupage.incoming", new Integer(MainMenuBean.MESSAGES_INCOMING));
    messagesSubmenus.put("messagessubmenupage.outgoing", new Integer(MainMenuBean.MESSAGES_SENT));
    return messagesSubmenus;
  }

  /**
   * A user with the users menu always gets the users entry, since MainMenuBean copies that flag
   * from the menu flag.
   */
  private HashMap usersSubmenus()
  {
    HashMap usersSubmenus = new HashMap();
    if (menuBean.hasUsersGroups())
    {
      usersSubmenus.put("usersubmenu.groups", new Integer(MainMenuBean.USERS_GROUPS));
    }
    if (menuBean.hasUsersUsers())
    {
      usersSubmenus.put("usersubmenu.users", new Integer(MainMenuBean.USERS_USERS));
    }
    return usersSubmenus;
  }

  private HashMap helpSubmenus()
  {
    HashMap helpSubmenus = new HashMap();
    helpSubmenus.put("helpsubmenupage.about", new Integer(MainMenuBean.HELP_ABOUTPROGRAM));
    return helpSubmenus;
  }

  /**
   * Pages and search are added for anyone who sees the site menu; the templates flag gates both
   * templates and modules, as it gates cells [2][5] and [2][6] in MainMenuBean. The surf-and-edit
   * and surf-and-view codes are never added.
   */
  private HashMap siteSubmenus()
  {
    HashMap siteSubmenus = new HashMap();
    if (menuBean.hasSiteSitetree())
    {
      siteSubmenus.put("sitesubmenu.sitetree", new Integer(MainMenuBean.SITE_SITETREE));
    }
    siteSubmenus.put("sitesubmenu.pages", new Integer(MainMenuBean.SITE_PAGES));
    if (menuBean.hasSiteSections())
    {
      siteSubmenus.put("sitesubmenu.sections", new Integer(MainMenuBean.SITE_SECTIONS));
    }
    if (menuBean.hasSiteTemplates())
    {
      siteSubmenus.put("sitesubmenu.templates", new Integer(MainMenuBean.SITE_TEMPLATES));
      siteSubmenus.put("sitesubmenu.modules", new Integer(MainMenuBean.SITE_MODULES));
    }
    siteSubmenus.put("sitesubmenu.search", new Integer(MainMenuBean.SITE_SEARCH));
    return siteSubmenus;
  }

  /**
   * Each entry depends only on its own flag, so a user with the visitors menu but none of the
   * three flags gets an empty map.
   */
  private HashMap visitorsSubmenus()
  {
    HashMap extranetSubmenus = new HashMap();
    if (menuBean.hasVisitorsGroups())
    {
      extranetSubmenus.put("visitorsubmenu.groups", new Integer(MainMenuBean.VISITOR_GROUPS));
    }
    if (menuBean.hasVisitorsUsers())
    {
      extranetSubmenus.put("visitorsubmenu.users", new Integer(MainMenuBean.VISITOR_USERS));
    }
    if (menuBean.hasVisitorsRegions())
    {
      extranetSubmenus.put("visitorsubmenu.regions", new Integer(MainMenuBean.VISITOR_REGIONS));
    }
    return extranetSubmenus;
  }  
  
  /**
   * Returns the internal map itself, so changes by the caller alter this bean's content.
   */
  public HashMap getMenus()
  {
    return menus;
  }
  
  public HashMap getSubmenus()
  {
    return submenus;
  }
  
}
