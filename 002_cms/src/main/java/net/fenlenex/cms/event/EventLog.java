/*
 * Builds audit (logger) events and module events and hands them to two static named queues, or,
 * for publishModuleEvent, handles one at once. The data-event helpers derive a parent path, a
 * found flag and a language display name from a Data item before enqueuing through
 * queueLoggerEvent. Messages are rendered later: the event type is mapped to a key through
 * EventNames, a localized pattern is read from the Event resource bundle, and MessageFormat fills
 * it with the payload. The bundle and the name table are held through weak references and rebuilt
 * when collected, and the bundle also when the locale changes.
 */
package net.fenlenex.cms.event;

import java.lang.ref.WeakReference;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;

public class EventLog {

  /**
   * Both queues are static and created when the class loads, so every caller in the process shares
   * them; flushEventQueues closes them.
   */
  private static final EventQueue loggerQueue = new EventQueue("LoggerEventQueue");
  private static final EventQueue moduleQueue = new EventQueue("ModuleEventQueue");

  /**
   * Cached bundle for the last requested locale; the weak reference lets the garbage collector
   * drop it, after which lookupEventText loads it again.
   */
  private static WeakReference<ResourceBundle> bundleRef = new WeakReference<ResourceBundle>( null );
  private static final String bundleName = "net.fenlenex.cms.resource.Event";
  /**
   * Same weak caching for the id-to-name table, which otherwise is rebuilt from scratch by the
   * EventNames constructor.
   */
  private static WeakReference<EventNames> namesRef = new WeakReference<EventNames>( null );

  /**
   * The fields take the current clock, the user's id and the user's site id through the setters
   * shown. A null payload becomes an empty array, so later MessageFormat calls always get an
   * array. Returns what enqueue reports.
   */
  public static boolean queueLoggerEvent(int eventType, User user, Object[] payload)
  {
    DispatchedEvent event = new DispatchedEvent();
    event.setDuration(System.currentTimeMillis());
    event.setTime(user.getId());
    event.setTimestamp(user.getSiteId());
    event.setType(eventType);
    event.setPayload( payload != null ? payload : new String[0] );
    return loggerQueue.enqueue(event);
  }

  /**
   * Fills the same fields as publishModuleEvent, but the event goes to the module queue and the
   * result of enqueue is returned.
   */
  public static boolean queueModuleEvent(int type, long ts, long seq, long userId, String moduleName, String info) {
    ModuleEvent me = new ModuleEvent();
    me.setDuration( System.currentTimeMillis());
    me.setTime(userId);
    me.setType(type);
    me.setInfo(info);
    me.setTimestamp( ts);
    me.setSequence( seq);
    me.setModuleName(moduleName);
    return moduleQueue.enqueue(me);
  }

  /**
   * Unlike queueModuleEvent, the event is not queued: handle() runs in the caller before this
   * method returns, so any unchecked exception it throws reaches the caller.
   */
  public static void publishModuleEvent(int type, long ts, long seq, long userId, String moduleName, String info) {
    ModuleEvent me = new ModuleEvent();
    me.setDuration( System.currentTimeMillis());
    me.setTime(userId);
    me.setType(type);
    me.setInfo(info);
    me.setTimestamp( ts);
    me.setSequence( seq);
    me.setModuleName(moduleName);
    me.handle();
  }

  /**
   * Type 83 maps to "userLogin" in EventNames. Payload indices 0 to 4 become arguments {0} to {4}
   * when formatEventMessage applies MessageFormat. The flag is 2 on success and -1 otherwise.
   */
  public static boolean queueLoginEvent(User user, String address, boolean success)
  {
    DispatchedEvent event = new DispatchedEvent();
    event.setType( 83);
    event.setDuration( System.currentTimeMillis());
    event.setTime( user.getId());
    event.setTimestamp( user.getSiteId());
    Integer n = new Integer( -1);
    if (success)
      n = new Integer( 2);
    event.setPayload( new Object[] {user.getFirstName(), user.getLastName(), n, address, user.getLogin()} );
    return loggerQueue.enqueue(event);
  }

  /**
   * Type 8 maps to "attemptUserLogin". No User is available, so only the clock is set, and the
   * payload carries the raw login string, the address and the 2/-1 flag.
   */
  public static boolean queueLoginAttempt(String login, String address, boolean success)
  {
    BaseEvent event = new DispatchedEvent();
    event.setType( 8);
    event.setDuration( System.currentTimeMillis());
    Integer n = new Integer( -1);
    if (success)
      n = new Integer( 2);
    event.setPayload( new Object[] {login, address, n} );
    return loggerQueue.enqueue(event);
  }

  /**
   * Type 84 maps to "userLogout". The payload is first name, last name and login, with no success
   * flag.
   */
  public static boolean queueLogoutEvent(User user)
  {
    DispatchedEvent event = new DispatchedEvent();
    event.setType( 84);
    event.setTime( user.getId());
    event.setTimestamp( user.getSiteId());
    event.setDuration( System.currentTimeMillis());
    event.setPayload( new String[] {user.getFirstName(), user.getLastName(), user.getLogin()} );
    return loggerQueue.enqueue(event);
  }

  /**
   * Queues the payload {name, parent path, found flag, language display name} through
   * queueLoggerEvent.
   */
  public static void logDataEvent(int eventType, User user, Data data, String lang)
    throws DatabaseException
  {
    String name = data.getName();
    String pathName = null;
    if (!(data instanceof Template))
    {
      // Takes the path of the data id in the user's site and cuts off the last "/" + name to leave
      // the parent path. Example: "/news/2020/story" with name "story" gives "/news/2020".
      // lastIndexOf picks the final match if the name also appears earlier in the path.
      pathName = Engine.getInstance().getPath( data.getId(), user.getSiteId());
      int x = pathName.lastIndexOf( "/" + name);
      if ( x>=0) {
        pathName = pathName.substring( 0, x);
      }
    }
    else
    {
      // Templates are not located by path, so they always log an empty path and flag -1.
      pathName = "";
    }
    // The flag is 1 only when a non-empty path remains. A path reduced to "" also yields -1, e.g.
    // "/story" with name "story" cuts at index 0.
    Integer success = new Integer( -1);
    if (pathName != null && pathName.length() > 0) {
      success = new Integer( 1 );
    }
    // The language code is rendered in the user's own locale, e.g. "de" shown to a user with an
    // English locale becomes "German".
    queueLoggerEvent(eventType, user,
      new Object[] {
        name, pathName, success, new Locale( lang).getDisplayLanguage( user.getLocale())
      }
    );
  }

  /**
   * Writes the same four leading entries as logDataEvent, then params. params must not be null.
   * For non-templates, if "/" + name is not found in the path, the whole path is kept.
   */
  public static void logDataEventWithArgs(int eventType, User user, Data data, String lang, Object[] params)
    throws DatabaseException
  {
    String name = data.getName();
    String pathName = null;
    if (!(data instanceof Template))
    {
      pathName = Engine.getInstance().getPath( data.getId(), user.getSiteId());
      int x = pathName.lastIndexOf( "/" + name);
      if ( x>=0) {
        pathName = pathName.substring( 0, x);
      }
    }
    else
    {
      pathName = "";
    }
    Integer success = new Integer( -1);
    if (pathName != null && pathName.length() > 0) {
      success = new Integer( 1 );
    }
    // params is placed after the four fixed entries; with two params the array has six slots, and
    // they land at indices 4 and 5.
    Object[] e = new Object[ params.length+4];
    e[0] = name;
    e[1] = pathName;
    e[2] = success;
    e[3] = new Locale( lang).getDisplayLanguage( user.getLocale());
    System.arraycopy( params, 0, e, 4, params.length);
    queueLoggerEvent( eventType, user, e);
  }

  /**
   * The type's bare event name (empty suffix) is the bundle key, and its value serves as the
   * MessageFormat pattern whose placeholders the payload fills. For an unknown type the pattern is
   * "" and the result is an empty string.
   */
  public static String formatEventMessage(BaseEvent event, Locale lo)
  {
    StringBuffer buffer = new StringBuffer();
    final String key = EventLog.lookupEventText(event.getType(), lo, "");
    final MessageFormat messageFormat = new MessageFormat(key, lo);
    messageFormat.format(event.getPayload(), buffer, new FieldPosition(0));
    return buffer.toString();
  }

  /**
   * Same lookup with the key name + "Description", e.g. type 83 reads "userLoginDescription".
   */
  public static String getEventDescription(int n, Locale lo)
  {
    return lookupEventText(n, lo, "Description");
  }

  private static String lookupEventText(int eventTypeId, Locale lo, String suffix)
  {
    // Locales are compared by reference, so a distinct but equal Locale object also causes
    // getBundle to run again; the newly loaded bundle replaces the cached one.
    ResourceBundle bundle = bundleRef.get();
    if ((bundle == null) || (bundle.getLocale() != lo)) {
      bundle = ResourceBundle.getBundle( bundleName, lo);
      bundleRef = new WeakReference<ResourceBundle>(bundle);
    }
    EventNames names = namesRef.get();
    if (names == null) {
      // EventNames is an inner (non-static) class, so a throwaway EventLog instance is needed to
      // construct it.
      names = (new EventLog()).new EventNames();
      namesRef = new WeakReference<EventNames>(names);
    }
    // Unknown type ids return "" before the bundle is consulted.
    String s = names.getEventName(eventTypeId);
    if (s == null)
      return "";
    // A missing key makes getString throw MissingResourceException, which is swallowed. s then
    // still holds the bare event name without the suffix, so callers get that name instead of a
    // translation.
    try {
      s = bundle.getString(s + suffix);
    }
    catch (Exception ex) {
    }
    if (s == null) {
      return "";
    }
    return s;
  }

  /**
   * Builds a fresh name table on every call and returns its largest key, 99 with the table below.
   * Collections.max would throw NoSuchElementException on an empty table.
   */
  public static int getMaxEventId()
  {
    return Collections.max((new EventLog()).new EventNames().eventNames.keySet()).intValue();
  }

  /**
   * Closes both shared queues, the module queue before the logger queue.
   */
  public static void flushEventQueues() {
    moduleQueue.close();
    loggerQueue.close();
  }

 private class EventNames
  {
    /**
     * Keys are the event type ints passed to the queue methods; values are the key stems looked up
     * in the bundle.
     */
    private HashMap<Integer,String> eventNames = new HashMap<Integer,String>();

    private EventNames()
    {
      eventNames.put( new Integer( 1), "addGroupToPageRight");
      eventNames.put( new Integer( 2), "addGroupToSectionRight");
      eventNames.put( new Integer( 3), "addGroupToSiteRight");
      eventNames.put( new Integer( 4), "addUserInGroup");
      eventNames.put( new Integer( 5), "addUserToPageRight");
      eventNames.put( new Integer( 6), "addUserToSectionRight");
      eventNames.put( new Integer( 7), "addUserToSiteRight");
      eventNames.put( new Integer( 8),  "attemptUserLogin");
      eventNames.put( new Integer( 9), "changePageAttribute");
      eventNames.put( new Integer( 10), "changeTemplateAttribute");
      eventNames.put( new Integer( 11), "changeGroupAttribute");
      eventNames.put( new Integer( 12), "changeGroupRights");
      eventNames.put( new Integer( 13), "changeModuleAttribute");
      eventNames.put( new Integer( 14), "changePageContent");
      eventNames.put( new Integer( 15), "changePageLanguageRealization");
      eventNames.put( new Integer( 16), "changeProfile");
      eventNames.put( new Integer( 17), "changeResourceAttribute");
      eventNames.put( new Integer( 18), "changePageRights");
      eventNames.put( new Integer( 19), "changeSectionAttribute");
      eventNames.put( new Integer( 20), "changeSectionRights");
      eventNames.put( new Integer( 21), "changeSiteSettings");
      eventNames.put( new Integer( 22), "changeSystemSettings");
      eventNames.put( new Integer( 23), "changeTemplateContent");
      eventNames.put( new Integer( 24), "changeTemplateLanguageRealization");
      eventNames.put( new Integer( 25), "changeUserAttribute");
      eventNames.put( new Integer( 26), "changeUserRights");
      eventNames.put( new Integer( 27), "changeMembershipUser");
      eventNames.put( new Integer( 28), "copyPage");
      eventNames.put( new Integer( 29), "copyResource");
      eventNames.put( new Integer( 30), "copySection");
      eventNames.put( new Integer( 31), "createDraftPage");
      eventNames.put( new Integer( 32), "createGroup");
      eventNames.put( new Integer( 33), "createVisitor");
      eventNames.put( new Integer( 34), "createModule");
      eventNames.put( new Integer( 35), "createPageLanguageRealization");
      eventNames.put( new Integer( 36), "createSection");
      eventNames.put( new Integer( 37), "createSectionLanguageRealization");
      eventNames.put( new Integer( 38), "createSite");
      eventNames.put( new Integer( 39), "createSiteLanguageRealization");
      eventNames.put( new Integer( 40), "createTemplate");
      eventNames.put( new Integer( 41), "createTemplateLanguageRealization");
      eventNames.put( new Integer( 42), "createUser");
      eventNames.put( new Integer( 43), "deleteGroup");
      eventNames.put( new Integer( 44), "deleteGroupFromPageRight");
      eventNames.put( new Integer( 45), "deleteGroupFromSectionRight");
      eventNames.put( new Integer( 46), "deleteGroupFromSiteRight");
      eventNames.put( new Integer( 47), "deleteVisitor");
      eventNames.put( new Integer( 48), "deleteMessage");
      eventNames.put( new Integer( 49), "deleteModule");
      eventNames.put( new Integer( 50), "deletePage");
      eventNames.put( new Integer( 51), "deletePageLanguageRealization");
      eventNames.put( new Integer( 52), "deleteResource");
      eventNames.put( new Integer( 53), "deleteSection");
      eventNames.put( new Integer( 54), "deleteSectionLanguageRealization");
      eventNames.put( new Integer( 55), "deleteSite");
      eventNames.put( new Integer( 56), "deleteSiteLanguageRealization");
      eventNames.put( new Integer( 57), "deleteTemplate");
      eventNames.put( new Integer( 58), "deleteTemplateLanguageRealization");
      eventNames.put( new Integer( 59), "deleteUser");
      eventNames.put( new Integer( 60), "deleteUserFromGroup");
      eventNames.put( new Integer( 61), "deleteUserFromPageRight");
      eventNames.put( new Integer( 62), "deleteUserFromSectionRight");
      eventNames.put( new Integer( 63), "deleteUserFromSiteRight");
      eventNames.put( new Integer( 64), "downloadResource");
      eventNames.put( new Integer( 65), "editPage");
      eventNames.put( new Integer( 66), "editTemplate");
      eventNames.put( new Integer( 67), "externalEvent");
      eventNames.put( new Integer( 68), "installModule");
      eventNames.put( new Integer( 69), "movePage");
      eventNames.put( new Integer( 70), "moveResource");
      eventNames.put( new Integer( 71), "moveSection");
      eventNames.put( new Integer( 72), "publicationPage");
      eventNames.put( new Integer( 73), "readMessage");
      eventNames.put( new Integer( 74), "rejectedPage");
      eventNames.put( new Integer( 75), "rollPage");
      eventNames.put( new Integer( 76), "rollTemplate");
      eventNames.put( new Integer( 77), "sendMessage");
      eventNames.put( new Integer( 78), "setErrorPageForSite");
      eventNames.put( new Integer( 79), "uninstalModule");
      eventNames.put( new Integer( 80), "updateVisitor");
      eventNames.put( new Integer( 81), "uploadResource");
      eventNames.put( new Integer( 82), "uploadTemplate");
      eventNames.put( new Integer( 83), "userLogin");
      eventNames.put( new Integer( 84), "userLogout");
      eventNames.put( new Integer( 85), "viewExtendsStatistics");
      eventNames.put( new Integer( 86), "viewStatistics");
      eventNames.put( new Integer( 87), "viewSystemLog");
      eventNames.put( new Integer( 88), "viewSystemSettings");
      eventNames.put( new Integer( 89), "viewSystemState");
      eventNames.put( new Integer( 90), "vizualizingModuleData");
      eventNames.put( new Integer( 91), "waitForPublicationPage");
      eventNames.put( new Integer( 92), "addVisitorInGroup");
      eventNames.put( new Integer( 93), "deleteVisitorFromGroup");
      eventNames.put( new Integer( 94), "createVisitorsGroup");
      eventNames.put( new Integer( 95), "changeVisitorsGroupAttribute");
      eventNames.put( new Integer( 96), "deleteVisitorsGroup");
      eventNames.put( new Integer( 97), "addVisitorsGroupToSiteArea");
      eventNames.put( new Integer( 98), "addVisitorToSiteArea");
      eventNames.put( new Integer( 99), "changeMembershipVisitor");
      eventNames.put( new Integer( 99), "changeMembershipVisitorGroup");
    }

    /**
     * Returns null for an id not in the table, which lookupEventText turns into "".
     */
    private String getEventName(int n)
    {
      return eventNames.get( new Integer( n));
    }
  }
}
