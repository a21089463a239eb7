/*
 * Renders a calendar block for front-office pages: a list of news items published on a chosen day
 * under the configured source sections, followed by the HTML and script that set up a flat
 * JavaScript calendar. setConfiguration runs first. It reads request-style String[] parameters,
 * resolves the source1 ids into entities and records a copy of the parameters. execute reads day,
 * month and year from the request and calls visibleResult, which reloads the site tree into
 * newsBeans and fills the begin, news and end templates. It then appends script tags and a
 * Calendar.setup call whose disable function leaves only days with publications selectable.
 */
package net.fenlenex.cms.modules.calendar;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

/**
 * <p>Title: Calendar </p>
 *
 * <p>Description: This module shows calendar.
 **/

public class Calendar extends AbstractModule implements DisabledInStandard {

  static final long serialVersionUID = -3275215218773328346L;

  /**
   * Base name of the resource bundle loaded by getResourceBundle.
   */
  private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.calendar.calendar";

  /**
   * Helper that converts the range and lists publication dates, languages, themes and section
   * names; readObject rebuilds it after deserialization.
   */
  private CalendarAdapter adapter;

  private boolean mondayFirst;
  private boolean weekNumbers;
  private boolean visibleIndex;
  private long sectionId;
  /**
   * Name of the calendar language script under jsCalendar/lang, written into a script URL by
   * execute.
   */
  private String currentLanguage;
  /**
   * Kept in the form returned by adapter.adaptRangeDate and written unchanged into the
   * Calendar.setup call. The default is already a script array literal.
   */
  private String range;

  /**
   * File name of the stylesheet under jsCalendar/theme, written into the link tag by execute.
   */
  private String currentTheme;
  private String containerStyle;
  private String outputPageSummaryStyle;
  private String outputPageNameStyle;
  /**
   * Placeholders replaced in the news template for each item. CALENDAR_TAG is replaced once in the
   * whole assembled output.
   */
  private static final String DATE_TAG = "<date/>";
  private static final String TITLE_TAG = "<title/>";
  private static final String SUMMARY_TAG = "<summary/>";
  private static final String IMAGE_LINK_TAG = "<image_link/>";
  private static final String NEWS_LINK_TAG = "<news_link/>";
  private static final String CALENDAR_TAG = "<calendar/>";

  /*
   * Attributes used to display the pages. These attributes are reconfigurable
   */
  private String beginBlockStyle;
  /**
   * The begin, end and news templates are joined into the output. Each news block is the news
   * template with its tags filled for one item.
   */
  private String endBlockStyle;
  private String newsBlockStyle;
  private String defaultImageLink;
  private String defaultImageIdName;
  private String rootPath;

  /**
   * Holds ids while setConfiguration parses source1, then the resolved entities; getSectionIds
   * casts each element to Data.
   */
  ArrayList source;
  /**
   * Site tree loaded by visibleResult on each render; getBeansForDate and getBeanByDataId read it,
   * so they need that load first.
   */
  private List newsBeans;

  /**
   * Creates the calendar module.
   *
   **/
  public Calendar() {
    adapter = new CalendarAdapter();
    mondayFirst = true;
    weekNumbers = false;
    visibleIndex = false;
    // Default range is already in the script array form that execute writes out.
    range = "[2000, 2009]";
    containerStyle = "float: right; margin-left: 1em; margin-bottom: 1em;";
    outputPageSummaryStyle = "";
    outputPageNameStyle = "font-weight : bold;";

    // The default begin template places the calendar container before the news table.
    beginBlockStyle = "<calendar/><table>";
    endBlockStyle = "</table>";
    newsBlockStyle = "<tr><td><date/></td></tr><tr><td><a style=\"color:red\" href=\"<news_link/>\"><title/></a></td></tr><tr><td colspan=\"2\"><summary/></td></tr>";

    defaultImageLink = "";
    defaultImageIdName = "";

    rootPath = "";
    source = new ArrayList(0);

    setName("newcalendar");
  }

  /**
   * Set the configuration of the module
   *
   * @param map Map with parameters
   **/
  public void setConfiguration(Map map) {
    // cpParams collects the incoming parameters plus defaults for missing keys and is stored by
    // setParamsMap at the end.
    Map cpParams = new HashMap();
    if (map!=null) {
      cpParams.putAll(map);
    }
    if (map.containsKey("beginBlockStyle")) {
      setBeginBlockStyle(((String[])map.get("beginBlockStyle"))[0]);
    }
    if (map.containsKey("endBlockStyle")) {
      setEndBlockStyle(((String[])map.get("endBlockStyle"))[0]);
    }
    if (map.containsKey("newsBlockStyle")) {
      setNewsBlockStyle(((String[])map.get("newsBlockStyle"))[0]);
    }
    if (map.containsKey("defaultImageLink")) {
      setDefaultImageLink(((String[])map.get("defaultImageLink"))[0]);
    }
    if (map.containsKey("defaultImageName")) {
      setDefaultImageIdName(((String[])map.get("defaultImageName"))[0]);
    }
    try {
      // When a String[] key is absent, the lookup throws NullPointerException, which is logged;
      // the field keeps its current value. The same holds for language, theme, range and
      // containerStyle below.
      setName(NameSanitizer.sanitize(((String[])map.get("name"))[0]));
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    try {
      if (map.get("source1")!=null) {
        String s = "";
        if (map.get("source1") instanceof String[]) {
          s = TextUtils.joinCommas((String[])map.get("source1"));
          // Splits the joined ids into words, then replaces each id with its entity. Ids that
          // resolve to null or throw are removed, and the index steps back so the next element is
          // not skipped. Example: "12, 7, 30" where 7 fails gives [entity 12, entity 30].
          source = new ArrayList(WordExtractor.wordList(s));
          for (int i1 = 0; i1<source.size(); i1++) {
            long id = (new Long(source.get(i1).toString())).longValue();
            Entity p;
            try {
              p = Engine.getInstance().getEntity(id, getSiteId());
              if (p!=null) {
                source.set(i1, p);
              } else {
                source.remove(i1);
                i1--;
              }
            } catch (Exception ex) {source.remove(i1);i1--;}
          }
        } else if (map.get("source1") instanceof String) {
          s = map.get("source1").toString();
          source = new ArrayList(WordExtractor.wordList(s));
          for (int i1 = 0; i1<source.size(); i1++) {
            long id = (new Long(source.get(i1).toString())).longValue();
            Entity p;
            try {
              p = Engine.getInstance().getEntity(id, getSiteId());
              if (p!=null) {
                source.set(i1, p);
              } else {
                source.remove(i1);
                i1--;
              }
            } catch (Exception ex) {source.remove(i1);i1--;}
          }
        } else {
          // For any other value type, the current source entities are turned back into Long ids
          // and their list text is put into the incoming map. cpParams was copied earlier and does
          // not see this.
          for (int i1 = 0; i1<source.size(); i1++) {
            source.set(i1, new Long(((Entity)source.get(i1)).getId()));
          }
          map.put("source1", source.toString());
        }
      }
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    try {
      // sectionId is read as a plain String, not a String[]. An array value throws
      // ClassCastException, which is logged. When the key is absent, the current id is recorded in
      // cpParams as text.
      String sectionId = (String)map.get("sectionId");
      if (sectionId != null) {
        setSectionId(Long.parseLong(sectionId));
      } else {
        cpParams.put("sectionId", Long.toString(this.sectionId));
      }
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);
    } catch (ClassCastException cEx) {Log2.logError(getClass(), cEx);}
    try {
      setCurrentLanguage(NameSanitizer.sanitize(((String[])map.get("language"))[0]));
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    try {
      setCurrentTheme(NameSanitizer.sanitize(((String[])map.get("theme"))[0]));
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    try {
      setRange(NameSanitizer.sanitize(((String[])map.get("range"))[0]));
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    try {
      setContainerStyle(NameSanitizer.sanitize(((String[])map.get("containerStyle"))[0]));
    } catch (NullPointerException npEx) {Log2.logError(getClass(), npEx);}
    if (map.containsKey("mondayFirst")) {
      // Only the exact text "true" turns the flag on. When the key is absent, "false" is recorded
      // in cpParams but the field keeps its value, and mondayFirst defaults to true.
      setMondayFirst(((String[])map.get("mondayFirst"))[0].equals("true"));
    } else {
      cpParams.put("mondayFirst", new String[] {"false"});
    }
    if (map.containsKey("weekNumbers")) {
      setWeekNumbers(((String[])map.get("weekNumbers"))[0].equals("true"));
    } else {
      cpParams.put("weekNumbers", new String[] {"false"});
    }

    // Runs last so the stored map includes the defaults added above.
    setParamsMap(cpParams);
  }

  public String execute(Map params, long pageId, String siteName) {
    long siteId = getSiteId();
    //returns module execute result for front readers
    String day = null;
    String month = null;
    String year = null;
    try {
      // If any of the three keys is missing, the NullPointerException is swallowed. The values
      // read before it stay set and the rest stay null.
      day = ((String[])params.get("day"))[0];
      month = ((String[])params.get("month"))[0];
      year = ((String[])params.get("year"))[0];
    } catch (NullPointerException npEx) {
    }
    StringWriter sWriter = new StringWriter();
    // The news list for the requested day comes first in the output; it also holds the container
    // div that the calendar script fills.
    sWriter.write(visibleResult(new CalendarDate(day, month, year).getMls(), siteName));
    Engine e = Engine.getInstance();
    String frontofficeContext = FrontOffice.CONTEXT;
    String pagePath = getPagePath(pageId, siteName);
    sWriter.write("<link rel=\"stylesheet\" type=\"text/css\" media=\"all\" href=\"" + frontofficeContext + "/jsp/js/jsCalendar/theme/" + getCurrentTheme() + "\" />");
    sWriter.write("<script type=\"text/javascript\" src=\"" + frontofficeContext + "/jsp/js/jsCalendar/calendar.js\"></script>");
    sWriter.write("<script type=\"text/javascript\" src=\"" + frontofficeContext + "/jsp/js/jsCalendar/lang/" + getCurrentLanguage() + "\"></script>");
    sWriter.write("<script type=\"text/javascript\" src=\"" + frontofficeContext + "/jsp/js/jsCalendar/calendar-setup.js\"></script>");
    // The click handler reloads the page with the clicked date. JavaScript getMonth is zero-based:
    // clicking 5 March 2008 sends year=2008, month=2, day=5. The date_sel below feeds those values
    // back into new Date(2008, 2, 5), which selects the same day.
    sWriter.write("<script type=\"text/javascript\">"
                  + "function dateChanged(calendar) " +
                  "{if (calendar.dateClicked) " +
                  "{var y = calendar.date.getFullYear();var m = calendar.date.getMonth(); var d = calendar.date.getDate();" +
                  "window.location = '" + pagePath + "?" + encodeParameter("year") + "='" + " + y + '&" + encodeParameter("month") + "=' + m + '&" + encodeParameter("day") + "=' + d" +
                  "}");
    // Request values are written into the script, so only plain numbers are accepted
    if (day!=null && month!=null && year!=null
        && day.matches("\\d+") && month.matches("\\d+") && year.matches("\\d+")) {
      // Closes the dateChanged function opened in the script above; the if block inside it was
      // closed there.
      sWriter.write("};");
      sWriter.write("Calendar.setup({range: " + range + ", mondayFirst: " +
                    mondayFirst + ", weekNumbers: " + weekNumbers +
                    ", flat: \"calendar-container\"" + ", date_sel: new Date(" + year + ", " + month + ", " + day + " )" +
                    ", flatCallback : dateChanged, disableFunc : " +
                    createDisableFunction() + "});");
    } else {
      sWriter.write("};");
      // Without a complete numeric date, date_sel is left out.
      sWriter.write("Calendar.setup({range: " + range + ", mondayFirst: " +
                    mondayFirst + ", weekNumbers: " + weekNumbers +
                    ", flat: \"calendar-container\"" +
                    ", flatCallback : dateChanged, disableFunc : " +
                    createDisableFunction() + "});");
    }
    sWriter.write("</script>");
    return sWriter.toString();
  }

  private String getContainer() {
    // The id matches the flat: "calendar-container" option in Calendar.setup, so the script draws
    // the calendar inside this div.
    return "<div style=\"" + getContainerStyle() + "\" " +
        "id=\"calendar-container\"></div>";
  }

  protected ResourceBundle getResourceBundle(String currentLang) {
    // The locale has the language only, with an empty country, so the bundle lookup uses
    // language-level files.
    Locale currentLocale = new Locale(currentLang, "");
    return ResourceBundle.getBundle(RESOUCE_BASE, currentLocale);
  }

  /**
   * Set the language of the calendar
   *
   * @param language String
   **/
  public void setCurrentLanguage(String language) {
    currentLanguage = language;
  }

  /**
   * Get the language of the calendar
   *
   * @return language String
   **/
  public String getCurrentLanguage() {
    return currentLanguage;
  }

  /**
   * Set the monday first
   *
   * @param mondayFirst boolean
   **/
  public void setMondayFirst(boolean mondayFirst) {
    this.mondayFirst = mondayFirst;
  }

  /**
   * Get the flag of the monday first
   *
   * @return mondayFirst boolean
   **/
  public boolean isMondayFirst() {
    return mondayFirst;
  }

  /**
   * Set the week number
   *
   * @param weekNumbers boolean
   **/
  public void setWeekNumbers(boolean weekNumbers) {
    this.weekNumbers = weekNumbers;
  }

  /**
   * Get the flag of the week number
   *
   * @return weekNumbers boolean
   **/
  public boolean isWeekNumbers() {
    return weekNumbers;
  }

  /**
   * Set the range
   *
   * @param range String
   **/
  public void setRange(String range) {
    // Stored in adapted form; getRange converts it back for display.
    this.range = adapter.adaptRangeDate(range);
  }

  /**
   * Get the range
   *
   * @return range String
   **/
  public String getRange() {
    return adapter.getAdaptRangeDate(range);
  }

  /**
   * Set the current theme
   *
   * @param currentTheme String
   **/
  public void setCurrentTheme(String currentTheme) {
    this.currentTheme = currentTheme;
  }

  /**
   * Get the current theme
   *
   * @return currentTheme String
   **/
  public String getCurrentTheme() {
    return currentTheme;
  }

  /**
   * Get the languages
   *
   * @param defaultLocale Locale
   * @return Map
   **/
  public Map getLanguages(Locale defaultLocale) {
    // Both lookups use rootPath, which stays empty until setRootPath is called.
    return adapter.getLanguages(defaultLocale, rootPath);
  }

  /**
   * Get the themes
   *
   * @param defaultLocale Locale
   * @return Map
   **/
  public Map getThemes(Locale defaultLocale) {
    // defaultLocale is not passed on; only rootPath is used.
    return adapter.getThemes(rootPath);
  }

  /**
   * Get the section
   *
   * @return Section
   **/
  public String getSection() {
    return adapter.getSectionName(sectionId, getSiteId());
  }

  /**
   * Set the identificator of the section
   *
   * @param sectionId long
   **/
  public void setSectionId(long sectionId) {
    this.sectionId = sectionId;
  }

  /**
   * Is used for the custom reading of the object
   **/
  private void readObject(ObjectInputStream ois) throws
      ClassNotFoundException,
      IOException {
    // After the default fields are restored, the adapter is replaced by a fresh instance.
    ois.defaultReadObject();
    adapter = new CalendarAdapter();
  }

/**
 * Get the identificators of the sections
 *
 * @return long[]
 */
  private long[] getSectionIds() {
    // Requires source to hold entities, as left by setConfiguration, because each element is cast
    // to Data.
    long sectionIds[] = new long[source.size()];
    for (int i = 0; i < source.size(); i++)
      sectionIds[i] = ((Data)source.get(i)).getId();
    return sectionIds;
  }

  /**
   * Get the beans, which have the certain parent identificator and publication date
   *
   * @param date long
   * @param id long
   * @return List
   **/
  private ArrayList getBeansForDate(long date, long id) {
    // Builds a window from 00:00:00.000 to 23:59:59.999 of the given day in the default time zone.
    // Both ends are inclusive.
    java.util.Calendar someDay = java.util.Calendar.getInstance();
    someDay.setTime(new Date(date));
    someDay.set(java.util.Calendar.HOUR_OF_DAY, 0);
    someDay.set(java.util.Calendar.MINUTE, 0);
    someDay.set(java.util.Calendar.SECOND, 0);
    someDay.set(java.util.Calendar.MILLISECOND, 0);
    long beginTime = someDay.getTime().getTime();
    someDay.set(java.util.Calendar.HOUR_OF_DAY, 23);
    someDay.set(java.util.Calendar.MINUTE, 59);
    someDay.set(java.util.Calendar.SECOND, 59);
    someDay.set(java.util.Calendar.MILLISECOND, 999);
    long finishTime = someDay.getTime().getTime();
    ArrayList _beans = new ArrayList(0);
    ElementForMenuBean _bean;

    for (int i = 0; i < newsBeans.size(); i++) {
      _bean = (ElementForMenuBean)newsBeans.get(i);
      // Keeps only news items, not sections, that sit directly under the given parent and were
      // published inside the window.
      if (_bean.getParentId() == id && !_bean.isSection() && _bean.isNews())
        if (_bean.getPublishDate() >= beginTime && _bean.getPublishDate() <= finishTime)
          _beans.add(_bean);
    }
    return _beans;
  }

  /**
   * Sort the beans by its dates. The newest beans first in the list.
   *
   * @param _beans ElementForMenuBean[]
   **/
  private void sortByData(ElementForMenuBean[] _beans) {
    ElementForMenuBean _bean;
    // Exchange sort, newest first, quadratic in length; equal dates are not swapped. Example with
    // dates [1, 3, 2]: the first pass gives [3, 1, 2], then comparing 2 with 1 gives [3, 2, 1].
    for (int i = 0; i < _beans.length; i++) {
      for (int j = i + 1; j < _beans.length; j++) {
        if (_beans[j].getPublishDate() > _beans[i].getPublishDate()) {
          _bean = _beans[j];
          _beans[j] = _beans[i];
          _beans[i] = _bean;
        }
      }
    }
  }

  /**
   * Get the certain beans by identificator.
   *
   * @param dataId long
   * @return ElementForMenuBean
   **/
  private ElementForMenuBean getBeanByDataId(long dataId) {
    // Linear search of newsBeans. A match is returned through cloneBean; when there is no match,
    // the result is null.
    for (int i = 0; i < newsBeans.size(); i++) {
      if (((ElementForMenuBean)newsBeans.get(i)).getId() == dataId)
        return ((ElementForMenuBean)newsBeans.get(i)).cloneBean();
    }
    return null;
  }

  /**
   * Get the path to the certain page.
   *
   * @param dataId long
   * @return String
   **/
  private String getPathForPage(long dataId) {
    long[] pList = {};
    Long[] lS = {};
    String pathForPage = "";
    Engine e = Engine.getInstance();

    /*
     * Get the beans for the page and all its parents, then build the path
     * from their links.
     */
    long parentId = 0;
    ElementForMenuBean pageToStart = null;
    ElementForMenuBean pageToStartParent = null;
    // Starts from the page's link and prepends each ancestor's link while that ancestor's own
    // parent is also in newsBeans, so the topmost found ancestor is left out. Example: root 1,
    // section "news" under 1, page "item" under it gives "news/item". A section or unknown id
    // gives an empty path.
    pageToStart = getBeanByDataId(dataId);
    if (pageToStart != null && !pageToStart.isSection()) {
      pathForPage += pageToStart.getLink();
      pageToStartParent = getBeanByDataId(pageToStart.getParentId());

      if (pageToStartParent != null && getBeanByDataId(pageToStartParent.getParentId()) != null) {
        do {
          pathForPage = pageToStartParent.getLink() + "/" + pathForPage;
          pageToStartParent = getBeanByDataId(pageToStartParent.getParentId());
        } while (pageToStartParent != null && getBeanByDataId(pageToStartParent.getParentId()) != null);
      } //Get the path to the page
    } //else path empty
    return pathForPage;
  }

  /**
   * Get the generated view.
   *
   * @param date long
   * @param siteName String
   * @return String
   **/
  private String visibleResult(long date, String siteName) {
    StringWriter sWriter = new StringWriter();
    ArrayList resultPages = new ArrayList();
    // Item links are this prefix plus the path from getPathForPage.
    String urlPrefix = FrontOffice.URL_PREFIX_SIMPLE + siteName + "/";
    long[] sectionIds = getSectionIds();
    ConnectionPool connectionPool = ConnectionPool.getInstance();
    // News beans are reloaded on every render. On a database error the failure is logged and
    // no news is shown.
    try {
      // Must run before getBeansForDate, which reads newsBeans.
      setNewsBeans(connectionPool.loadSiteTree(getSiteId(), siteName));
    } catch (DatabaseException e) {
      Log2.logError(getClass(), e);
      setNewsBeans(new ArrayList(0));
    }
    for (int i = 0; i < sectionIds.length; i++) {
      resultPages.addAll(getBeansForDate(date, sectionIds[i]));
    }
    ElementForMenuBean[] resultBeans = (ElementForMenuBean[])resultPages.toArray(new
        ElementForMenuBean[0]);

    // Items from all source sections are merged before sorting, so the output is ordered by date
    // across sections.
    sortByData(resultBeans);
    Engine e = Engine.getInstance();
    String result = getBeginBlockStyle();
    String title = "";
    String tied = "";
    String name = "";
    String date_ = "";
    String image = "";

    int q = 0;
    String temp_ = "";
    int beansSize = resultBeans.length;
    for (int k = 0; k < beansSize; k++) {
      name = "";
      date_ = "";
      tied = "";
      temp_ = "";
      image = "";
      // Each item starts from a fresh copy of the news template. A tag that is missing from the
      // template is just not filled.
      temp_ = getNewsBlockStyle();
      name = "";
      name += urlPrefix + getPathForPage(resultBeans[k].getId());

      if (resultBeans[k].hasImage()) {
        // Items with their own image link to the resource URL built from the image id and site id;
        // others use the configured default link.
        image = FrontOffice.CONTEXT + "/resource/id" + resultBeans[k].getImageId() + "_sid" + getSiteId();
      } else {
        image = getDefaultImageLink();
      }
      if (resultBeans[k].isHasSummary()) {
        tied = resultBeans[k].getSummary();
      }
      title = resultBeans[k].getTitle();
      // The date is formatted in MEDIUM style with a locale built from the site name.
      temp_ = TextUtils.replaceAll(temp_, DATE_TAG,
                          DateFormat.getDateInstance(DateFormat.MEDIUM,
          new Locale(siteName)).format(new Date(resultBeans[k].
          getPublishDate())));
      temp_ = TextUtils.replaceAll(temp_, SUMMARY_TAG, tied);
      temp_ = TextUtils.replaceAll(temp_, TITLE_TAG, title);
      temp_ = TextUtils.replaceAll(temp_, NEWS_LINK_TAG, name);
      temp_ = TextUtils.replaceAll(temp_, IMAGE_LINK_TAG, image);

      result += temp_;
    }
    result += getEndBlockStyle();
    // The container replacement runs on the whole assembled text, so a calendar tag in the begin,
    // news or end template receives the div.
    result = TextUtils.replaceAll(result, CALENDAR_TAG, getContainer());
    return result;
  }

  /**
   * Is used to determine whether the page has the correspond dates and properties
   *
   * @param page Page
   * @param siteName String
   * @return boolean
   **/
  private boolean isIvailableData(Page page, String siteName) {
    Engine e = Engine.getInstance();
    // Both bits of the 0x28 mask must be set in the page state. The page must also be active and a
    // news page, and its unpublication time, when non-zero, must not have passed.
    if ( (page.getState() & 0x28) != 0x28) {
      return false;
    }
    if (!page.getStatus()) {
      return false;
    }
    if (!page.isNews()) {
      return false;
    }
    if (page.getUnpublicationTime() != 0)
      if (page.getUnpublicationTime() < System.currentTimeMillis())
        return false;
    try {
      // Passes only if the engine reports the page in the site's language; any exception from that
      // check yields false.
      if (e.hasPageLanguage(page.getId(), siteName, getSiteId()))
        return true;
    } catch (Exception ex) {
      return false;
    }
    return false;
  }

  /**
   * Creates disabale function in JSCalendar
   **/
  private String createDisableFunction() {
    StringWriter sWriter = new StringWriter();
    sWriter.write("function (date) {return ");
    // Builds "function (date) {return !(A || B);}", where each term matches one publication day,
    // so only those days stay enabled. With no dates, it returns true, which disables every day.
    CalendarDate[] dateArray = adapter.getPublicationDateArray(getSource(), getSiteId());
    if (dateArray.length != 0) {
      sWriter.write("!(");
      for (int i = 0; i < dateArray.length - 1; i++) {
        sWriter.write(createElement(dateArray[i]) + " || ");
      }
      sWriter.write(createElement(dateArray[dateArray.length - 1]));
      sWriter.write(")");
    } else {
      sWriter.write("true");
    }
    sWriter.write(";}");
    return sWriter.toString();
  }

  /**
   * Get the path to the correspond section
   *
   * @param index int
   * @return String
   **/
  public String getSourcePath(int index) {
    String _path = "";
    try {
      Engine e = Engine.getInstance();
      // Any failure, such as an index outside source, is logged and an empty path is returned.
      _path = e.getPath( ( (Data) source.get(index)).getId(), getSiteId());
    } catch (Exception ex) {
      Log2.logError(getClass(), ex);
    }
    return _path;
  }

  /**
   * Set the source
   *
   * @param source ArrayList
   **/
  public void setSource(ArrayList source) {
    this.source = source;
  }

  /**
   * Get the source
   *
   * @return source ArrayList
   **/
  public ArrayList getSource() {
    return source;
  }

  private String createElement(CalendarDate date) {
    // Compares the script date's day, month and full year with the values the CalendarDate
    // reports.
    return "((date.getDate() == " + date.getDate() + ") && (date.getMonth() == " + date.getMonth() + ") && (date.getFullYear() == " + date.getYear() + "))";
  }

  /**
   * Getters and setters
   **/

  public String getContainerStyle() {
    return containerStyle;
  }

  public void setContainerStyle(String containerStyle) {
    this.containerStyle = containerStyle;
  }

  public String getOutputPageNameStyle() {
    return outputPageNameStyle;
  }

  public String getOutputPageSummaryStyle() {
    return outputPageSummaryStyle;
  }

  public void setOutputPageNameStyle(String outputPageNameStyle) {
    this.outputPageNameStyle = outputPageNameStyle;
  }

  public void setOutputPageSummaryStyle(String outputPageSummaryStyle) {
    this.outputPageSummaryStyle = outputPageSummaryStyle;
  }

  public boolean isVisibleIndex() {
    return visibleIndex;
  }

  public void setVisibleIndex(boolean visibleIndex) {
    this.visibleIndex = visibleIndex;
  }

  public void setRootPath(String rootPath) {
    this.rootPath = rootPath;
  }

  /**
   * No message handling; getListenerMessage lists no messages.
   */
  public void notify(int message, long sender, long target, String message_data) {
  }

  public int[] getListenerMessage() {
    int[] inListeners = {};
    return inListeners;
  }

  public void destroy() {
  }

  public void init() {
  }

  public Object clone() {
    // Copies every field declared in this class by reflection. Fields that cannot be set, such as
    // static finals, throw and are skipped. source is then given its own shallow list copy, so
    // entities stay shared. The id, site id and name belong to the superclass and are copied
    // separately.
    Calendar _cl = new Calendar();
    Field[] fields = getClass().getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      try {
        fields[i].set(_cl, fields[i].get(this));
      } catch (IllegalAccessException iae) {
        iae.toString();
      } catch (IllegalArgumentException iare) {
        iare.toString();
      }
    }
    _cl.source = (ArrayList)source.clone();
    _cl.setId(getId());
    _cl.setSiteId(getSiteId());
    _cl.setName(getName());
    return _cl;
  }

  public String getBeginBlockStyle() {
    return beginBlockStyle;
  }

  public void setBeginBlockStyle(String beginBlockStyle) {
    this.beginBlockStyle = beginBlockStyle;
  }

  public String getEndBlockStyle() {
    return endBlockStyle;
  }

  public void setEndBlockStyle(String endBlockStyle) {
    this.endBlockStyle = endBlockStyle;
  }

  public String getNewsBlockStyle() {
    return newsBlockStyle;
  }

  public void setNewsBlockStyle(String newsBlockStyle) {
    this.newsBlockStyle = newsBlockStyle;
  }

  public String getDefaultImageIdName() {
    return defaultImageIdName;
  }

  public void setDefaultImageIdName(String defaultImageIdName) {
    this.defaultImageIdName = defaultImageIdName;
  }

  public String getDefaultImageLink() {
    return defaultImageLink;
  }

  public void setDefaultImageLink(String defaultImageLink) {
    this.defaultImageLink = defaultImageLink;
  }

  public List getNewsBeans() {
    return newsBeans;
  }

  public void setNewsBeans(List newsBeans) {
    this.newsBeans = newsBeans;
  }
}
