/*
 * Works out, once per user, which menus and submenus of the admin interface the user may open, and
 * serves the colours, submenu page paths and start action the menu view needs. The constructor
 * asks the Engine singleton for each permission flag. getStartActionForUser then looks up the
 * user's stored menu and submenu numbers in menuActions and checks them against the menu flags and
 * menuEnabled. The tab state used by getColor and getSubmenu is separate: activeMenu is a
 * zero-based index into colors and submenuPaths, while the user's numbers are one-based.
 */
package net.fenlenex.cms.view.beans;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;

public class MainMenuBean
{

  /**
   * Shared Engine instance, used both for the permission checks in the constructor and for the
   * unread-message lookup in getColor.
   */
  private Engine permissions = Engine.getInstance();
  private User user = null;

  /**
   * colors and submenuPaths are indexed by activeMenu, so valid tab indexes are 0 to 7; anything
   * else makes getColor() and getSubmenu() throw ArrayIndexOutOfBoundsException.
   */
  private final String[] colors =
    {"red", "blue", "lilac", "green", "blue2", "yellow", "beige", "lightblue"};
  private final String[] submenuPaths =
      new String[]{"/jsp/adminsubmenu.jsp",//0
      "/jsp/messagessubmenu.jsp",          //1
      "/jsp/sitesubmenu.jsp",              //2
      "/jsp/usersubmenu.jsp",              //3
      "/jsp/visitorsubmenu.jsp",  //4
      "/jsp/ressubmenu.jsp",              //5
      "/jsp/profilesubmenu.jsp",        //6
      "/jsp/helpsubmenu.jsp"};            //7

  /**
   * Row is the user's menu number minus one and column the submenu number minus one, so a submenu
   * constant below indexes its row after subtracting one: SITE_PAGES is 4 and gives
   * menuActions[2][3], "pages.do". Empty strings stand where no action exists, and their
   * menuEnabled entries start false.
   */
  private final String menuActions[][] =
      new String[][]{
      // Administration
      {"statistics.do",
      "",
      "sitesettings.do",
      "systemsettings.do",
      "sites.do",
      "sysstate.do",
      "pagesforerrorpage.do",
      "actionlog.do" },
      // Messages
        {"inmessages.do",
      "outmessages.do"},
        // Site
      {"sitetree.do",
      "",
      "",
      "pages.do",
      "sections.do",
      "templates.do",
      "modules.do",
      "searchpages.do"},
      // Users
      {"groups.do",
      "users.do"},
      // Visitors
      {"visitorsgroups.do",
      "visitors.do",
      "",
      "visitorsareas.do"},
      {"resources.do"},
      {"profile.do"},
      {"help.do"}
    };

  /**
   * Same shape as menuActions. Not final: isSubmenuAllowed clears entries the user lacks and never
   * sets one back, so cleared entries stay false for the life of this bean.
   */
  private boolean[][] menuEnabled =
      new boolean[][] {
      // Administration
      {true,
      false,
      true,
      true,
      true,
      true,
      true,
      true},
      // Messages
      {true,
      true},
      // Site
      {true,
      false,
      false,
      true,
      true,
      true,
      true,
      true},
      // Users
      {true,
      true},
      // Visitors
      {true,
      true,
      false,
      true},
      {true},
      {true},
      {true}
    };

  private boolean admin = true;
  private boolean messages = true;
  private boolean site = true;
  private boolean users = true;
  private boolean resources = true;
  private boolean profileEnabled = true;
  private boolean helpEnabled = true;

  private boolean visitors = true;

  private boolean siteSitetree = true;
  private boolean siteSections = true;
  private boolean siteTemplates = true;
  private boolean siteSurfedit = true;
  private boolean sitePages = true;
  private boolean siteExport = true;

  private boolean adminSites = true;
  private boolean adminSiteParam = true;
  private boolean adminSystemParam = true;
  private boolean adminStatistics = true;
  private boolean adminActionLog = true;

  private boolean usersUsers = true;
  private boolean usersGroups = true;

  private boolean visitorsUsers = true;
  private boolean visitorsGroups = true;
  private boolean visitorsRegions = true;
  /**
   * Zero-based tab index, default 2, so with no setActive call getColor() gives "lilac" and
   * getSubmenu() gives "/jsp/sitesubmenu.jsp".
   */
  private int activeMenu = 2;

  // Administration menu constants
  public final static int ADMINISTRATION_STATISTICS = 1;
  public final static int ADMINISTRATION_HELP = 2;
  public final static int ADMINISTRATION_SITESETTINGS = 3;
  public final static int ADMINISTRATION_SYSTEMSETTINGS = 4;
  public final static int ADMINISTRATION_SITES = 5;
  public final static int ADMINISTRATION_SYSTEMSTATE = 6;
  public final static int ADMINISTRATION_SITE_ERROR_PAGE = 7;
  public final static int ADMINISTRATION_ACTION_LOG = 8;
  // Messages
  public final static int MESSAGES_INCOMING = 1;
  public final static int MESSAGES_SENT = 2;
  public final static int MESSAGES_HELP = 3;
// SITE
  public final static int SITE_SITETREE = 1;
  public final static int SITE_SURFANDEDIT = 2;
  public final static int SITE_SURFANDVIEW = 3;
  public final static int SITE_PAGES = 4;
  public final static int SITE_SECTIONS = 5;
  public final static int SITE_TEMPLATES = 6;
  public final static int SITE_MODULES = 7;
  public final static int SITE_SEARCH = 8;
  public final static int SITE_HELP = 9;
//USERS
  public final static int USERS_GROUPS = 1;
  public final static int USERS_USERS = 2;
  public final static int USERS_HELP = 3;
  public final static int USERS_GUESTS = 4;
//VISITORS
  public final static int VISITOR_GROUPS = 1;
  public final static int VISITOR_USERS = 2;
  public final static int VISITOR_HELP = 3;
  public final static int VISITOR_REGIONS = 4;
//   RESOURCES
  public final static int RESOURCES_HELP = 1;
//    PROFILE
  public final static int PROFILE_HELP = 1;
//    HELP
  public final static int HELP_ABOUTPROGRAM = 1;

  public final static int UNEXISTING_SUBMENU = -1;


  private int activeSubmenu = 1;

  /**
   * Each flag is read once here, so later permission changes reach the menus only through a new
   * bean. Top-level menus other than visitors are checked with hasAnyPermission, submenus with
   * hasAllPermissions, and the masks are passed as given.
   */
  public MainMenuBean(User user)
      throws DatabaseException, CacheException
  {
    this.user = user;
    user.getPermission();
    admin = permissions.hasAnyPermission(user, 41943169L);
    messages = permissions.hasAnyPermission(user, 16777216L);
    users = permissions.hasAnyPermission(user, 753666L);
    visitors = permissions.hasAllPermissions(user, 33554432L);
    resources = permissions.hasAnyPermission(user, 2048L);
    site = permissions.hasAnyPermission(user, 263036L);
    adminSites = permissions.hasAllPermissions(user, 8388608L);
    adminSiteParam = permissions.hasAllPermissions(user, 128L);
    adminSystemParam = permissions.hasAllPermissions(user, 1L);
    adminStatistics = permissions.hasAllPermissions(user, 33554432L);
    // Always true, so isSubmenuAllowed never clears the action log cell [0][7].
    adminActionLog = true;
    siteSitetree = permissions.hasAllPermissions(user, 32L);
    siteSections = permissions.hasAllPermissions(user, 4L);
    siteTemplates = permissions.hasAllPermissions(user, 8L);
    siteSurfedit = permissions.hasAllPermissions(user, 64L);
    sitePages = permissions.hasAllPermissions(user, 64L);
    siteExport = permissions.hasAllPermissions(user, 16L);
    // Reuses the users menu flag, so a user who sees the Users menu always gets its users entry.
    usersUsers = users;
    usersGroups = permissions.hasAllPermissions(user, 524288L);
  }

  /**
   * Returns the action for the user's stored menu and submenu, or null when access is denied or
   * the numbers fall outside menuActions, because the index exception is swallowed with result
   * still null. A negative submenu becomes the first entry: menu 3 with submenu -1 gives
   * "sitetree.do" if allowed, while submenu 0 gives index -1 and so null.
   */
  public String getStartActionForUser()
  {
    int menu = user.getActivMenu() - 1;
    int submenu = user.getActivSubMenu() - 1;

    if(user.getActivSubMenu() < 0)
    {
      submenu = 0;
    }
    String result = null;
    try
    {
      result = menuActions[menu][submenu];
      if (!isAccessible())
      {
        return null;
      }
    }
    catch (Exception ex)
    {
    }
    return result;
  }

  private boolean isAccessible()
  {
    if (!isMenuAllowed())
    {
      return false;
    }
    if (!isSubmenuAllowed())
    {
      return false;
    }
    return true;
  }

  /**
   * Clears the menuEnabled cells the user lacks before reading the cell for the current menu and
   * submenu. System settings gate cells [0][3] and [0][5], site settings [0][2] and [0][6], and
   * templates [2][5] and [2][6]. For an index outside the table the stack trace is printed and the
   * result stays false.
   */
  private boolean isSubmenuAllowed()
  {
    boolean result = false;
    if (!hasAdminSites())
    {
      menuEnabled[0][4] = false;
    }
    if (!hasAdminSystemParam())
    {
      menuEnabled[0][3] = false;
    }
    if (!hasAdminSystemParam())
    {
      menuEnabled[0][5] = false;
    }
    if (!hasAdminSiteParam())
    {
      menuEnabled[0][2] = false;
    }
    if (!hasAdminSiteParam())
    {
      menuEnabled[0][6] = false;
    }
    if (!hasAdminStatistics())
    {
      menuEnabled[0][0] = false;
    }
    if (!hasAdminActionLog())
    {
      menuEnabled[0][7] = false;
    }
    if (!hasUsersGroups())
    {
      menuEnabled[3][0] = false;
    }
    if (!hasUsersUsers())
    {
      menuEnabled[3][1] = false;
    }
    if (!hasSiteSitetree())
    {
      menuEnabled[2][0] = false;
    }
    if (!hasSiteSections())
    {
      menuEnabled[2][4] = false;
    }
    if (!hasSiteTemplates())
    {
      menuEnabled[2][5] = false;
    }
    if (!hasSiteTemplates())
    {
      menuEnabled[2][6] = false;
    }
    if (!hasVisitorsGroups())
    {
      menuEnabled[4][0] = false;
    }
    if (!hasVisitorsUsers())
    {
      menuEnabled[4][1] = false;
    }
    if (!hasVisitorsRegions())
    {
      menuEnabled[4][3] = false;
    }
    int menu, submenu;
    try
    {
      menu = user.getActivMenu() - 1;
      submenu = user.getActivSubMenu() - 1;

      if(user.getActivSubMenu() < 0)
      {
        submenu = 0;
      }
      result = menuEnabled[menu][submenu];
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }

    return result;
  }

  /**
   * Only menu numbers 1 to 6 are checked against their flags; any other number, including 7 and 8,
   * passes here and is left to isSubmenuAllowed.
   */
  private boolean isMenuAllowed()
  {
    switch (user.getActivMenu())
    {
      case 1:
        if (!hasAdmin())
        {
          return false;
        }
        break;
      case 2:
        if (!hasMessages())
        {
          return false;
        }
        break;
      case 3:
        if (!hasSite())
        {
          return false;
        }
        break;
      case 4:
        if (!hasUsers())
        {
          return false;
        }
        break;
      case 5:
        if (!hasVisitors())
        {
          return false;
        }
        break;
      case 6:
        if (!hasResources())
        {
          return false;
        }
    }
    return true;
  }


  public boolean hasAdmin()
  {
    return admin;
  }

  public boolean hasMessages()
  {
    return messages;
  }

  public boolean hasSite()
  {
    return site;
  }

  public boolean hasUsers()
  {
    return users;
  }

  public boolean hasResources()
  {
    return resources;
  }

  public boolean hasAdminSites()
  {
    return adminSites;
  }

  public boolean hasAdminSiteParam()
  {
    return adminSiteParam;
  }

  public boolean hasAdminSystemParam()
  {
    return adminSystemParam;
  }

  public boolean hasAdminStatistics()
  {
    return adminStatistics;
  }

  public boolean hasAdminActionLog()
  {
    return adminActionLog;
  }

  public boolean hasSiteSitetree()
  {
    return siteSitetree;
  }

  public boolean hasSiteSections()
  {
    return siteSections;
  }

  public boolean hasSiteTemplates()
  {
    return siteTemplates;
  }

  public boolean hasSiteSurfedit()
  {
    return siteSurfedit;
  }

  public boolean hasSitePages()
  {
    return sitePages;
  }

  public boolean hasSiteExport()
  {
    return siteExport;
  }

  public boolean hasUsersUsers()
  {
    return usersUsers;
  }

  public boolean hasUsersGroups()
  {
    return usersGroups;
  }

  public boolean hasVisitors()
  {
    return visitors;
  }


  public boolean hasVisitorsUsers()
  {
    return visitorsUsers;
  }

  public boolean hasVisitorsRegions()
  {
    return visitorsRegions;
  }

  public boolean hasVisitorsGroups()
  {
    return visitorsGroups;
  }

  /**
   * menuIndex is a zero-based tab index compared with activeMenu; index 1, the messages tab, is
   * the only inactive tab that asks the Engine for unread messages. A failed lookup is logged and
   * shown as gray, the same as having no unread messages.
   */
  public String getColor(int menuIndex)
  {
    String color = null;
    if (menuIndex == activeMenu)
    {
      color = getColor();
    }
    else if (menuIndex == 1)
    {
      // the messages tab flashes while there is something new for the user
      boolean log = false;
      try
      {
        // The check is keyed by both the user's id and site id.
        log = permissions.hasUnreadMessages(user.getId(), user.getSiteId());
      }
      catch (Exception ex)
      {
        Log2.logError(getClass(), ex);
      }
      if (log)
      {
        color = "blue_flash";
      }
      else
      {
        color = "gray";
      }
    }
    else
    {
      color = "gray";
    }
    return color;
  }

  public String getColor()
  {
    return this.colors[this.activeMenu];
  }

  public String getSubmenu()
  {
    String submenu = null;
    submenu = submenuPaths[activeMenu];
    return submenu;
  }



  /**
   * Not range-checked; see colors for the valid indexes.
   */
  public void setActive(int menuIndex)
  {
    this.activeMenu = menuIndex;
  }

  /**
   * Stored and returned only; the lookups in this class use the user's submenu number instead.
   */
  public int getActiveSubmenu()
  {
    return this.activeSubmenu;
  }

  public void setActiveSubmenu(int newSubmenuIndex)
  {
    activeSubmenu = newSubmenuIndex;
  }
}
