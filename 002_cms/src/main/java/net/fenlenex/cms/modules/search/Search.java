package net.fenlenex.cms.modules.search;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.PageIndexer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

/**
 * Search class implements search functionality of CMS.
 */
public class Search extends AbstractModule implements Serializable, DisabledInStandard
{
  /**
   * This value must stay unchanged so that previously serialized modules can still be read.
   */
  static final long serialVersionUID = 6758925101260212464L;//generated serialVersionUID
  private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.search.search";
  /**
   * These fields are not serialized. createVectorsFromExpression rebuilds them on every search,
   * and one call's values stay on the instance until the next call.
   */
  private transient Vector andWords, orWords, notWords;//vettori per la ricerca avanzata
  private transient ArrayList stringWords = new ArrayList();//ArrayList per la ricerca di frasi "..."

  /**
   * Object of this class used for full-text search.
   */
  private transient PageIndexer searchEngine = new PageIndexer();

  /**
   * This is the row position shared between execute and visibleSearchResult. After rendering it
   * holds the end index of the rows shown.
   */
  private transient int index;

  /**
   * Current expression which we were searched.
   */
  private transient String currentFindExpression;

  /**
   * Id of output template.
   */
  private long outputTemplateId;
  private String align = "center";

  private String target = "_blank";
  private String findButtonName = "Ok";

  /**
   * Count of pages on result page.
   */
  private int pagesResultCount = 10;

  //il linguaggio corrente
  private String language = "";

  /**
   * Event types this module listens to.
   */
  private int[] events = {55, 49};
  private String headerBeginStyle = "<span style = \"color:Red;font-weight:bold;font:larger;text-align:center;\">";
  private String headerEndStyle = "</span>";
  private String nameBeginStyle = "<td><span style=\"font-weight:bold;\">";
  private String nameEndStyle = "</span></td>";
  private String resultTableBeginStyle = "<table cellpadding=\"0\" width=\"100%\" cellspacing=\"0\">";
  private String resultTableEndStyle = "</table>";
  private String numberingBeginStyle = "<td align=\"left\" valign=\"top\">";
  private String numberingEndStyle = "</td>";
  private String tableRowBeginStyle = "<tr>";
  private String tableRowEndStyle = "</tr>";
  private String descriptionBeginStyle = "<td><i>";
  private String descriptionEndStyle = "</i></td>";
  private String separatorStyle = "<br>";
  /**
   * -1 selects the resultString template, 0 gives no numbering, 1 puts the number before the row
   * and 2 puts it after.
   */
  private int listType = -1;//lista delle pagine
  /**
   * 0 puts the title first and 1 puts the summary first.
   */
  private int nameDescriptionOrder = 0; //posizione del nome e abstract 0 default = nome,description 1.description,nome

  /**
   * Full path to resource.
   */
  private String resource = "";
  private String resourceName = "";
  private int formType = 0;
  private String pagesNotFound = "pages not found";
  /**
   * search_form is replaced with the rendered search form.
   */
  private String searchPosition = " <search_form/> <br> <b> search result </b> <br> ";
  /**
   * page_count is replaced with the total number of pages found, not the number on this page.
   */
  private String description = " found <page_count/> pages ";
  /**
   * Used only by the template branch of visibleSearchResult.
   */
  private String resultString = "<tr>  <td> <number_page/><span style=\"color:blue\"> <name_page/> </span> </td> </tr> <tr><td><span style=\"color:tomato\"> <summary_page/></span></td></tr>";
  private String beginPagesLineStyle = "";
  private String endPagesLineStyle = "";
  private String findFormSourceText = "";
  private String classNameForLinkPage = "";
  private String classNameForLinkNavigation = "";
  private String next = "next";
  private String back = "back";

  /**
   * Default constructor.
   */
  public Search()
  {
    setName("newsearch");
    // Used only when formType is 2. The find_form_action, find_field_attr and submit_action
    // placeholders are filled in visibleSearchForm.
    findFormSourceText = "<form style='padding: 0px; margin: 0px;' <find_form_action/> >"
            + "<input type='text' <find_field_attr/> >"
            + "<input align='absmiddle' type='button' onClick=\"<submit_action/>\" >"
            + "</form>";
  }

  /**
   * Sets data supplied from control component to this module.
   * @param data It is Map supplied from control component
   * witch used for setting fields of module.
   */
  public void setConfiguration(Map data)
  {
    String tempStr;//temp String
    HashMap tempMap = new HashMap();
    if (data != null)
    {
      // The incoming map is copied, so defaults added below go into the stored parameters and not
      // into the caller's map.
      tempMap.putAll(data);
    }
    //get module"s name
    try
    {
      // Every parameter is optional. A missing key yields a null array, and indexing it throws a
      // NullPointerException. That exception is caught, and the current value is kept. A null data
      // map is handled the same way for each key.
      tempStr = ((String[]) data.get("name"))[0];
      this.setName(NameSanitizer.sanitize(tempStr));
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }
    //get outputTemplateId
    try
    {
      // This key is read as a single String, unlike the others, which are String arrays.
      tempStr = (String) data.get("outputTemplateId");
      if (tempStr != null)
      {
        this.setOutputTemplateId(Long.parseLong(tempStr));
      }
      else
      {
        // When no template id is supplied, the current id is written into the stored parameters so
        // that they always contain one.
        tempMap.put("outputTemplateId", Long.toString(outputTemplateId));
      }
    }
    catch (NumberFormatException nfe)
    {
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }
    //"align"
    try
    {
      String tmp = ((String[]) (data.get("align")))[0];
      this.setAlign(NameSanitizer.sanitize(tmp));
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }
    //"target"
    try
    {
      String tmp = ((String[]) (data.get("_target")))[0];
      this.setTarget(NameSanitizer.sanitize(tmp));
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito

    }
    //"findButtonImagePath"
    try
    {
      tempStr = ((String[]) (data.get("findButtonImagePath")))[0];
      this.setResource(tempStr);
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito

    }
    //"findButtonName"
    try
    {
      tempStr = ((String[]) (data.get("findButtonName")))[0];
      this.setFindButtonName(tempStr);
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }

    try
    {
      String imagePath = ((String[]) (data.get("buttonType")))[0];
      if (imagePath != null)
      {
        // "0" selects a text submit button and "1" an image button. Any other value selects the
        // custom form text.
        if (imagePath.equals("0"))
        {
          this.formType = 0;
        }
        else if (imagePath.equals("1"))
        {
          this.formType = 1;
        }
        else
        {
          this.formType = 2;
        }
      }
    }
    catch (Exception ne)
    {
    }

    try
    {
      this.setResourceName(((String[]) (data.get("findButtonImageName")))[0]);
    }
    catch (Exception ne)
    {
    }

    try
    {
      // A non-numeric count is ignored, and the previous count is kept.
      int i = Integer.parseInt(((String[]) (data.get("pagesResultCount")))[0]);
      this.setPagesResultCount(i);
    }
    catch (NumberFormatException nfe)
    {
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito

    }
    //"headerBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("headerBeginStyle"))[0];
      setHeaderBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }
    //"headerEndStyle"
    try
    {
      tempStr = ((String[]) data.get("headerEndStyle"))[0];
      setHeaderEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //parametro non gestito
    }
    //"nameBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("nameBeginStyle"))[0];
      setNameBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"nameEndStyle"
    try
    {
      tempStr = ((String[]) data.get("nameEndStyle"))[0];
      setNameEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"descriptionBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("descriptionBeginStyle"))[0];
      setDescriptionBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"descriptionEndStyle"
    try
    {
      tempStr = ((String[]) data.get("descriptionEndStyle"))[0];
      setDescriptionEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"separatorStyle"
    try
    {
      tempStr = ((String[]) data.get("separatorStyle"))[0];
      setSeparatorStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }

    //"nameDescriptionOrder"
    try
    {
      String nd = ((String[]) data.get("nameDescriptionOrder"))[0];
      setNameDescriptionOrder(NameSanitizer.sanitize(nd));
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    try
    {
      String nd = ((String[]) data.get("listType"))[0];
      // The value must equal one of the localized list labels; an unknown label leaves listType
      // unchanged.
      setlistType(NameSanitizer.sanitize(nd));
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"findFormSourceText"
    try
    {
      tempStr = ((String[]) data.get("findFormSourceText"))[0];
      setFindFormSourceText(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"resultTableBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("resultTableBeginStyle"))[0];
      setResultTableBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"resultTableEndStyle"
    try
    {
      tempStr = ((String[]) data.get("resultTableEndStyle"))[0];
      setResultTableEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"tableRowBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("tableRowBeginStyle"))[0];
      setTableRowBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"tableRowEndStyle"
    try
    {
      tempStr = ((String[]) data.get("tableRowEndStyle"))[0];
      setTableRowEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"numberingBeginStyle"
    try
    {
      tempStr = ((String[]) data.get("numberingBeginStyle"))[0];
      setNumberingBeginStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"numberingEndsStyle"
    try
    {
      tempStr = ((String[]) data.get("numberingEndsStyle"))[0];
      setNumberingEndStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"pageNotFound"
    try
    {
      tempStr = ((String[]) data.get("pageNotFound"))[0];
      setPagesNotFound(tempStr);
      // When a not-found text is supplied, the stored parameters also get the listType entry
      // "nome". This happens after setlistType has already run on the original data, so the field
      // is not changed by it.
      String[] value = new String[1];

      value[0] = "nome";
      tempMap.put("listType", value);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }

    //"searchPosStyle"
    try
    {
      tempStr = ((String[]) data.get("searchPosStyle"))[0];
      this.setSearchPosition(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }

    //"description"
    try
    {
      tempStr = ((String[]) data.get("description"))[0];
      this.setDescriptionText(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }

    //"set the  resultString "
    try
    {
      tempStr = ((String[]) data.get("resultString"))[0];
      this.setResultString(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //beginPagesLineStyle

    try
    {
      tempStr = ((String[]) data.get("linkStyleBegin"))[0];
      this.setBeginPagesLineStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }

    //endPagesLineStyle

    try
    {
      tempStr = ((String[]) data.get("linkStyleEnd"))[0];
      this.setEndPagesLineStyle(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //"className"
    try
    {
      tempStr = ((String[]) data.get("classNamePage"))[0];
      setClassNameLinkPage(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //navgation
    try
    {
      tempStr = ((String[]) data.get("classNameNavigation"))[0];
      setClassNameLinkNavigation(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //set back
    try
    {
      tempStr = ((String[]) data.get("back"))[0];
      setBack(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }
    //set next

    try
    {
      tempStr = ((String[]) data.get("next"))[0];
      setNext(tempStr);
    }
    catch (NullPointerException ne)
    {
      //all parameters are optional
    }


    // The stored parameter map is the copy with the defaults added above.
    setParamsMap(tempMap);
  }

  /**
   * Abstract method for executing of application logic.
   *
   * @param request It is Map containing request parameters.
   *For instance, this field may used for determine name of
   *user which entering to system.
   * @param sessionId Id of session on which object is executing.
   * @param lang current user language
   *
   * @return Result of execution as HTML page.
   */
  public String execute(Map request, long sessionId, String lang)
  {
    try
    {
      index = Integer.parseInt(((String[]) request.get("index"))[0]);
    }
    catch (NumberFormatException ex)
    {
      index = 0;
    }
    catch (NullPointerException ne)
    {
      //If attribute index not appeared in the request parameter,
      //startIndex equal to 0
      index = 0;
    }
    if (request.get("prev") != null)
    {
      try
      {
        // The index carried by the result links is the end of the page that was shown, not its
        // start. Going back therefore finds the start of the page shown and subtracts one page
        // length. With 10 per page and rows 21-25 shown, the link carries 25, and the previous
        // page starts at row 11. Negative results are clamped to 0 later in visibleSearchResult.
        index = ((index - 1) / pagesResultCount - 1) * pagesResultCount;

      }
      catch (NumberFormatException ex)
      {
        Log2.logError(getClass(), ex);
      }
      catch (NullPointerException ne)
      {
        //If attribute index not appeared in the request parameter,
        //startIndex equal to 0
      }
    }
    if (request.get("page") != null)
    {
      try
      {
        // This runs after the prev step, so an explicit page number overrides both index and prev.
        // Page numbers are 1-based: page 3 with 10 per page gives 30 - 10 = 20, the first row of
        // the third page.
        index = pagesResultCount * (Integer.parseInt(((String[]) request.get("page"))[0])) - pagesResultCount;

      }
      catch (NumberFormatException ne)
      {
      }
      catch (NullPointerException ne)
      {
        //If attribute index not appeared in the request parameter,
        //startIndex equal to 0
      }
    }

    // Without find in the request, only the empty search form is shown.
    if (request.get("find") == null)
    {
      return visibleSearchForm("", lang, false);
    }
    else
    {
      currentFindExpression = ((String[]) request.get("find"))[0];
    }
    createVectorsFromExpression(currentFindExpression);
    long currentSiteId = getSiteId();
    String lan;
    //Object of Engine class using as proxy for work with data base.
    Engine engine = Engine.getInstance();
    try
    {
      // The site's own language is used for the search and the result links, not the lang
      // argument. The lang argument is used only when the form is rendered without results.
      lan = ((Site) engine.getData(currentSiteId, currentSiteId)).getLanguage();
      return visibleSearchResult(
              findAdvanced(andWords, orWords, notWords, stringWords, currentSiteId, lan),
              currentFindExpression, lan, false);
    }
    catch (CacheException ce)
    {
      Log2.logError(getClass(), ce);
    }
    catch (DatabaseException de)
    {
      Log2.logError(getClass(), de);
    }
    // Reached only after a cache or database error, which is logged; the module then renders
    // nothing.
    return "";
  }

  /**
   * private method for private filed:Vector andWords, orWords, notWords;  ArrayList stringWords;
   *
   * @param findString a stringa of search;
   */
  private void createVectorsFromExpression(String findString)
  {
    String s = findString.toLowerCase();
    andWords = new Vector(2);
    orWords = new Vector(2);
    notWords = new Vector(2);
    stringWords = new ArrayList();

    StringTokenizer st = new StringTokenizer(s, " ");
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      Vector tx;
      // The first character decides the role of each token. A leading + means the word is
      // required, a leading - means it is excluded, and a leading quote starts a phrase. Any other
      // token is an optional word. All words are lowercased first.
      switch (((token.toCharArray())[0]))
      {
        case '+':
          andWords.add(token.substring(1));
          break;
        case '-':
          notWords.add(token.substring(1));
          break;
        case '"':
          boolean closed = (token.length() > 1) && token.endsWith("\"");
          StringBuffer sb = new StringBuffer(closed ? token.substring(1, token.length() - 1) : token.substring(1));
          StringBuffer temTokenFragment;//Точнее фрагменты строки подуздака между "...."
          // A phrase not closed in its first token swallows the following tokens until one ends
          // with a quote, and that quote is stripped. For example, "big red" car gives the phrase
          // big red and the optional word car. An unclosed quote takes the rest of the expression.
          while (!closed && st.hasMoreTokens())
          {
            temTokenFragment = new StringBuffer(" ");
            temTokenFragment.append(st.nextToken());
            if (temTokenFragment.toString().endsWith("\""))
            {
              sb.append(temTokenFragment.substring(0, temTokenFragment.length() - 1));
              break;
            }
            sb.append(temTokenFragment);
          }
          // Each phrase is stored as the vector returned by TextUtils.findAllMatches, not as a
          // plain string.
          tx = TextUtils.findAllMatches(sb.toString());
          stringWords.add(tx);
          break;
        default:
          orWords.add(token);
      }
    }
  }

  /**
   * search  in pages that have positive and  that not have negative vector
   *
   * @param positiv Contains words which must have.
   * @param negative Contains words which must not be contain.
   * @return Page Object
   */
  private Page[] findString(Vector positiv, Vector negative)
  {
    Page[] pageArray = null;
    Engine ee = Engine.getInstance();
    long currentSiteId = getSiteId();

    try
    {
      // The engine takes the negative vector first and the positive vector second.
      pageArray = ee.searchPages(negative, positiv, currentSiteId);
    }
    catch (Exception ex)
    {
      pageArray = new Page[0];
    }
    return pageArray;
  }

  /**
   * Performs advanced find.
   *
   * @param and Contains words which must be contain.
   * @param or Contains words which may be contain.
   * @param not Contains words which must not be contain.
   * @param st Contains phrases which may be contain.
   * @param siteId It is a indificator site.
   * @param lang It is a language's name.
   * @return Result of find.
   */
  private Page[] findAdvanced(Vector and, Vector or, Vector not, ArrayList st, long siteId, String lang)
  {
    Page[] pageArray = null;
    Page[] phrasePages = null;
    ArrayList resultU = new ArrayList();
    Vector phraseHits;
    Vector resultPages;
    Vector resultVc;

    boolean contain;

    try
    {
      // The statistics object is created only for the side effects of its constructor; the
      // reference is not kept.
      new SearchStatisticsGathering(and, or, not, this);
      pageArray = createArray(searchEngine.searchPages(and, or, not, siteId), siteId, lang);

      for (int i = 0; i < st.size(); i++)
      {
        resultVc = new Vector();
        // Each phrase is first searched as a set of required-free, exclusion-free words. The pages
        // found are then passed with the phrase's words to the phrase lookup.
        phrasePages = createArray(searchEngine.searchPages((Vector) st.get(i), new Vector(0), new Vector(0), siteId), siteId, lang);
        for (int k = 0; k < phrasePages.length; k++)
        {
          resultVc.add(phrasePages[k]);
        }
        // findString turns any failure into an empty array, so one failing phrase does not abort
        // the search.
        resultU.add(findString(resultVc, (Vector) st.get(i)));
      }

      phraseHits = new Vector();
      for (int i = 0; i < resultU.size(); i++)
      {
        for (int k = 0; k < ((Page[]) resultU.get(i)).length; k++)
        {
          phraseHits.add(((Page[]) resultU.get(i))[k]);
        }
      }
      resultPages = new Vector();
      for (int i = 0; i < pageArray.length; i++)
      {
        resultPages.add(pageArray[i]);
      }

      // The results of the word search come first. Each phrase hit is appended only if no page
      // with the same id is already in the list. Because resultPages grows as pages are appended, a page
      // found by two phrases also appears once. Hits from the word search itself are not compared
      // with each other.
      for (int i = 0; i < phraseHits.size(); i++)
      {
        contain = true;
        for (int k = 0; k < resultPages.size(); k++)
        {
          if (((Page) phraseHits.get(i)).getId() == ((Page) resultPages.get(k)).getId())
          {
            contain = false;
            break;
          }
        }
        if (contain)
        {
          resultPages.add((Page) phraseHits.get(i));
        }
      }
      return (Page[]) resultPages.toArray(new Page[0]);

    }
    catch (DatabaseException ex)
    {
      Log2.logError(getClass(), ex);
    }
    // Reached only after a DatabaseException, which is logged; the caller then renders the
    // not-found output.
    return new Page[0];
  }

  /**
   * Loads the pages with the given ids and keeps the visible ones.
   * @param likePages Ids of pages as strings.
   * @param currentSiteId It is a indificator site.
   * @param lang It is a language's name.
   * @return Page Object.
   */
  private Page[] createArray(Vector likePages, long currentSiteId, String lang)
  {
    ArrayList arrayList = new ArrayList();
    Engine ee = Engine.getInstance();

    for (Iterator iter = likePages.iterator();
            iter.hasNext();)
    {
      // Every id in the vector must be a decimal string; it is parsed before the try block.
      long pageId = Long.parseLong((String) iter.next());
      try
      {
        Page page = ee.getPage(pageId, currentSiteId, lang);
        if (page != null)
        {
          //only pages with status set and state bits 40 are listed
          if ((page.getStatus()) && ((page.getState() & 40) == 40))
          {
            arrayList.add(page);
          }
        }
      }
      catch (DatabaseException e)
      {
        Log2.logError(getClass(), e);
      }
    }
    return (Page[]) arrayList.toArray(new Page[0]);
  }

  /**
   * Get a bundle for all of language
   * @param language a string contain language's name
   * @return A ResourceBundle object
   */
  protected ResourceBundle getResourceBundle(String language)
  {
    // The language string becomes a Locale with no country, so the normal ResourceBundle fallback
    // to the base bundle applies.
    return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(language, ""));
  }

  /**
   * Sets attribute which described align of images on HTML page.
   * @param align It is String of align to set.
   */
  public void setAlign(String align)
  {
    this.align = align;
  }

  /**
   * Gets align of method's images.
   * @return String for getting align
   */
  public String getAlign()
  {
    return this.align;
  }

  /**
   * Sets target of forms on HTML page.
   * @param target String of target to set.
   */
  public void setTarget(String target)
  {
    this.target = target;
  }

  /**
   * Gets target of forms on HTML page.
   * @return Target of forms to get.
   */
  public String getTarget()
  {
    return this.target;
  }

  public String getFindButtonName()
  {
    return findButtonName;
  }

  public void setFindButtonName(String s)
  {
    this.findButtonName = s;
  }

  /**
   * Creates a part of form on HTML page.
   * @param s Search text shown in the field.
   * @param lang It is a language's name.
   * @param previewMode it is a settings showed on administration
   * @return String with returned form.
   */
  private String visibleSearchForm(String s, String lang, boolean previewMode)
  {
    // In the three form variants the text field and the button use the encoded names of find and
    // okButton. execute reads find from the request.
    String findEncoding = encodeParameter("find");
    String okButtonEncoding = encodeParameter("okButton");
    String hidden = "";
    // The search text is sanitized before it is written into the value attribute.
    s = NameSanitizer.sanitize(s);
    String pageUrl = "#";
    Engine ee = Engine.getInstance();
    // In preview the form posts to "#". Otherwise it posts back to the output template page of
    // this site.
    if (previewMode == false)
    {
      pageUrl = new StringBuffer().append("redirect.do?sid=").append(this.getSiteId()).append(
              "&language=").append(encodeUrlValue(lang)).append(
              "&pid=").append(getOutputTemplateId()).toString();
    }
    String str;
    if (formType == 0)
    { // если сдержимое считать как текст.
      str = new StringBuffer().append("<form name='findForm' id='findForm' method='post' action='").append(
              pageUrl).append("' target='").append(this.getTarget()).append("' style='padding: 0px; margin: 0px;'>").append(
              "<p>").append("<input name='").append(findEncoding).append("' type='text' ").append(
              "id='").append(findEncoding).append("' value='").append(s).append(
              "' /><input name='").append(okButtonEncoding).append("' type='submit' ").append(
              "id='").append(okButtonEncoding).append("' value='").append(this.getFindButtonName()).append(
              "' />").append("</p></form>").toString();
    }
    else if (formType == 1)
    { //defolt
      str = new StringBuffer().append("<form name='findForm' id='findForm' method='post' action='").append(
              pageUrl).append("' target='").append(this.getTarget()).append("' style='padding: 0px; margin: 0px;'>").append(
              "<p>").append("<input name='").append(findEncoding).append("' type='text' ").append(
              "id='").append(findEncoding).append("' value='").append(s).append("'/>").append("<input name='").append(okButtonEncoding).append("' type='image' ").append("id='").append(okButtonEncoding).append("' src='").append(this.getResource()).append("' value='").append(this.getFindButtonName()).append("' align='absmiddle' />").append("</p></form>").toString();
    }
    else
    {
      //текстовы дизайн
      str = TextUtils.replaceAll(this.getFindFormSourceText(), "<find_form_action/>",
              new StringBuffer().append("name='findForm' id='findForm' method='post' action='").append(
              pageUrl).append("' target='").append(this.getTarget()).append("'").toString());
      str = TextUtils.replaceAll(str, "<find_field_attr/>",
              new StringBuffer().append(" name='").append(findEncoding).append("'").append(
              " id='").append(findEncoding).append("' value='").append(s).append("'").toString());
      // The submit script refers to the form by the name findForm, which is set only through the
      // find_form_action placeholder. A custom form text therefore needs both placeholders.
      str = TextUtils.replaceAll(str, "<submit_action/>", "document.findForm.submit()");

    }
    return str;
  }

  /**
   * Creates a part of form on HTML page.
   * @param pagesArray Pages found.
   * @param contain Search text shown in the form.
   * @param language It is a language's name.
   * @param previewMode it is a settings showed on administration
   * @return A String with returned form.
   */
  private String visibleSearchResult(Page[] pagesArray, String contain, String language, boolean previewMode)
  {
    StringWriter writer = new StringWriter();

    // index can arrive negative from the prev step or too large from a page number, so it is
    // clamped to 0..length before indexing the array.
    if (index < 0)
    {
      index = 0;
    }
    if (index > pagesArray.length)
    {
      index = pagesArray.length;
    }
    // endIndex is the exclusive end of this page's rows. For example, 25 pages, 10 per page and
    // index 20 give endIndex 25. It is 0 only when there are no pages at all, which selects the
    // not-found branch.
    int endIndex = Math.min(pagesArray.length, index + pagesResultCount);
    if (endIndex > 0)
    {
      writer.write(TextUtils.replaceAll(this.getSearshPosition(), "<search_form/>", visibleSearchForm(contain, language, previewMode)));
      writer.write(TextUtils.replaceAll(this.getDescriptionText(), "<page_count/>", String.valueOf(pagesArray.length)));

      long currentSiteId = getSiteId();
      writer.write(resultTableBeginStyle); //tabel           
      Engine engine = Engine.getInstance();
      String pageUrl = "";
      if (listType == 0)//none no numbering
      {

        String startUrl = new StringBuffer().append(this.getNameBeginStyle()).append("<a href=\"").toString();
        String middleUrl = "\" >";
        String endUrl = new StringBuffer().append("</a>").append(this.getNameEndStyle()).toString();
        while (index < endIndex)
        {
          Page currentPage = pagesArray[index++];
          try
          {
            pageUrl = "#";
            if (previewMode == false)
            {
              pageUrl = engine.getEntityUrl(currentPage.getId(), getSiteId(), language);
            }
          }
          catch (Exception ex)
          {
            Log2.logError(getClass(), ex);
          }
          //condizione per pagine visibili
          if (((currentPage.getState() & 40) == 40) && (currentPage.getStatus()))
          {
            if (nameDescriptionOrder == 0)//nome desccrizione
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(tableRowEndStyle).toString());
            }
            else //здесь перепутано.( desccrizione nome)
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(tableRowEndStyle).toString());
            }
          }
        }
      }
      else
        if (listType == 1)//numbering lifght
      {

        String startUrl = new StringBuffer().append(this.getNameBeginStyle()).append("<a href=\"").toString();
        String middleUrl = "\" >";
        String endUrl = new StringBuffer().append("</a>").append(this.getNameEndStyle()).toString();
        String numberString = "";
        while (index < endIndex)
        {
          Page currentPage = pagesArray[index++];
          try
          {
            pageUrl = "#";
            if (previewMode == false)
            {
              pageUrl = engine.getEntityUrl(currentPage.getId(), getSiteId(), language);
            }
          }
          catch (Exception ex)
          {
            Log2.logError(getClass(), ex);
          }
          // index has already been incremented, so the number shown is 1-based. Pages skipped by
          // the visibility check below still use up a number.
          numberString = new StringBuffer().append(numberingBeginStyle).append(index).append(numberingEndStyle).toString();
          //condizione per pagine visibili
          if (((currentPage.getState() & 40) == 40) && (currentPage.getStatus()))
          {
            if (nameDescriptionOrder == 0)//nome desccrizione
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(numberString).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(tableRowEndStyle).toString());
            }
            else //здесь перепутано.( desccrizione nome)
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(numberString).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(tableRowEndStyle).toString());
            }
          }

        }
      }
      else
        if (listType == 2)//numbering right
      {
        String startUrl = new StringBuffer().append(this.getNameBeginStyle()).append("<a href=\"").toString();
        String middleUrl = "\" >";
        String endUrl = new StringBuffer().append("</a>").append(this.getNameEndStyle()).toString();
        String numberString;
        while (index < endIndex)
        {
          Page currentPage = pagesArray[index++];
          try
          {
            pageUrl = "#";
            if (previewMode == false)
            {
              pageUrl = engine.getEntityUrl(currentPage.getId(), getSiteId(), language);
            }
          }
          catch (Exception ex)
          {
            Log2.logError(getClass(), ex);
          }
          numberString = new StringBuffer().append(numberingBeginStyle).append(index).append(numberingEndStyle).toString();
          if (((currentPage.getState() & 40) == 40) && (currentPage.getStatus()))
          {
            if (nameDescriptionOrder == 0) //nome desccrizione
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(numberString).append(tableRowEndStyle).toString());
            }
            else //здесь перепутано.( desccrizione nome)
            {
              writer.write(new StringBuffer().append(tableRowBeginStyle).append(this.getDescriptionBeginStyle()).append(currentPage.getSummary()).append(this.getDescriptionEndStyle()).append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).append(numberString).append(tableRowEndStyle).toString());
            }
          }
        }
      }
      else //input di nuove formate
      {
        // The template branch, used when listType is none of 0, 1 or 2 (the default is -1), fills
        // the number_page, name_page and summary_page placeholders of resultString.
        String startUrl = new StringBuffer().append("<a class=\"").append(getClassNameLinkPage()).append("\" href=\"").toString();
        String middleUrl = "\" >";
        String endUrl = "</a>";
        while (index < endIndex)
        {
          Page currentPage = pagesArray[index++];
          try
          {
            pageUrl = "#";
            if (previewMode == false)
            {
              pageUrl = engine.getEntityUrl(currentPage.getId(), getSiteId(), language);
            }
          }
          catch (Exception ex)
          {
            Log2.logError(getClass(), ex);
          }
          if (((currentPage.getState() & 40) == 40) && (currentPage.getStatus()))
          {
            String readString;
            //numberin page
            readString = TextUtils.replaceAll(getResultString(), "<number_page/>", String.valueOf(index));
            //url string
            readString = TextUtils.replaceAll(readString, "<name_page/>", new StringBuffer().append(startUrl).append(pageUrl).append(middleUrl).append(currentPage.getTitle()).append(endUrl).toString());
            //summary
            readString = TextUtils.replaceAll(readString, "<summary_page/>", currentPage.getSummary());
            writer.write(readString);
          }
        }
      }
      writer.write(resultTableEndStyle);//table
      //read countpage
      if (pagesResultCount < pagesArray.length) //paginazione ....
      {
        // Ceiling division: 25 pages at 10 per page gives 2 with remainder 5, so 3 page links.
        int readCountpage = pagesArray.length / pagesResultCount;
        if (pagesArray.length % pagesResultCount > 0) //if !=0
        {
          readCountpage++;
        }
        // In preview the links become "#" followed by the parameters, so they do not leave the
        // page.
        String readString = new StringBuffer().append("redirect.do?sid=").append(this.getSiteId()).append("&language=").append(encodeUrlValue(language)).append("&pid=").append(getOutputTemplateId()).toString();
        if (previewMode) //
        {
          readString = "#";
        }

        // startUrl ends with an ampersand and middleUrl starts with one. The varying parameter,
        // such as page, prev or next, goes between them.
        String startUrl = new StringBuffer().append("<a class=\"").append(getClassNameLinkNavigation()).append("\" href=\"").append(readString).append("&").toString();

        // The links carry index and length, both equal to the end of the rows just written,
        // because the loop has advanced index to endIndex. They also carry the current expression,
        // so the next request can repeat the search without the form.
        String middleUrl = new StringBuffer().append("&").append(encodeParameter("index", new StringBuffer().append("").append(index).toString())).append("&").append(encodeParameter("length", new StringBuffer().append("").append(endIndex).toString())).append("&").append(encodeParameter("find", this.currentFindExpression)).append("\">").toString();
        String endUrl = "</a>&nbsp;";

        writer.write(getBeginPagesLineStyle());//begin
        // After the loop, index equals pagesResultCount only when the first page was shown in
        // full, so the back link is left out there. With 25 pages and 10 per page, the back link
        // is shown on pages 2 and 3.
        if (index != pagesResultCount) // prev view
        {
          writer.write(new StringBuffer().append(startUrl).append(encodeParameter("prev", "true")).append(middleUrl).append("<b>").append(this.getBack()).append("</b>").append(endUrl).toString());
        }
        //Any link.     
        int currentPage = (index - 1) / pagesResultCount;
        for (int i = 1; i <= readCountpage; i++)
        {
          if (i != (currentPage + 1))
          {
            writer.write(new StringBuffer().append(startUrl).append(encodeParameter("page", new StringBuffer().append("").append(i).toString())).append(middleUrl).append(i).append(endUrl).toString());
          }
          else
          {
            writer.write(new StringBuffer().append(i).append("&nbsp;").toString());
          }
        }
        //next link      
        if (index != pagesArray.length)
        {
          writer.write(new StringBuffer().append(startUrl).append(encodeParameter("next")).append(middleUrl).append("<b>").append(this.getNext()).append("</b>").append(endUrl).toString());
        }
        writer.write(getEndPagesLineStyle());//end    
      }
    }
    else
    { //not result
      writer.write(TextUtils.replaceAll(this.getSearshPosition(), "<search_form/>", visibleSearchForm(contain, language, previewMode)));
      writer.write(new StringBuffer().append(this.getHeaderBeginStyle()).append(this.getPagesNotFound()).append(this.getHeaderEndStyle()).toString());
    }
    return writer.toString();
  }

  /**
   * When user want use a "PreView" was called this method, for
   * show data about view and what user would be saw().
   *
   * @return HTML representation of module.
   */
  public String getPreviewHtml()
  {
    String str = "";
    String lang = language;
    String contain = "search query";
    str = visibleSearchForm("", lang, true);
    long siteId = getSiteId();
    // Fifteen sample pages are more than the default ten per page, so the preview also shows the
    // pages line.
    Page[] array = new Page[15];//prove che lunghezza della pagina visibile piu piccola
    for (int i = 0; i < array.length; i++)
    {
      Page page = new Page();
      page.setSummary(new StringBuffer().append("page summary ").append(i).toString());
      page.setName(new StringBuffer().append("page name ").append(i).toString());
      page.setTitle(new StringBuffer().append("page name ").append(i).toString());
      try
      {
        //gestion page is "view" o not
        page.setState(40);
      }
      catch (Exception ne)
      {
      }
      page.setStatus(true);
      array[i] = page;
    }
    // index is instance state left over from the last execute, so it is reset to show the first
    // page.
    index = 0;
    return visibleSearchResult(array, contain, lang, true);
  }

  /**
   * Encodes a value for use as a URL query parameter value.
   * @param value Value to encode.
   * @return Encoded value.
   */
  private static String encodeUrlValue(String value)
  {
    // A null value returns null, which a StringBuffer appends as the text null.
    if (value == null)
    {
      return null;
    }
    try
    {
      // UTF-8 is always supported by the platform, so the empty-string fallback is not reached in
      // practice.
      return URLEncoder.encode(value, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      return "";
    }
  }

  private void readObject(ObjectInputStream ois)
          throws ClassNotFoundException, IOException
  {
    ois.defaultReadObject();
    // searchEngine is transient, so it must be recreated after deserialization. The other
    // transient fields are rebuilt by execute before use.
    searchEngine = new PageIndexer();
  }

  /**
   * whith method is present pages not found
   * @return a String for pagei not found.
   */
  public String getPagesNotFound()
  {
    return this.pagesNotFound;
  }

  /**
   *
   * @param lang a String to set why is present if page not found
   */
  public void setPagesNotFound(String lang)
  {
    this.pagesNotFound = lang;
  }

  public String getOutputTemplateName()
  {
    String name;// template's name at output template.
    Engine engine = Engine.getInstance(); //proxy object
    long currentSiteId = getSiteId();

    try
    {
      String lang = ((Site) engine.getData(currentSiteId, currentSiteId)).getLanguage();

      // A template id of 0 means that no template is set, and the name is empty.
      if (this.outputTemplateId == 0)
      {
        name = "";
      }
      else
      {
        name = engine.getTemplate(this.outputTemplateId, currentSiteId, lang).getName();
      }
    }
    catch (CacheException ce)
    {
      Log2.logError(getClass(), ce);
      name = "";
    }
    catch (DatabaseException de)
    {
      Log2.logError(getClass(), de);
      name = "";
    }
    catch (NullPointerException ne)
    {
      Log2.logError(getClass(), ne);
      name = "";
    }
    return name;
  }

  /**
   *
   * @return  a long type this is number for template
   */
  private long getOutputTemplateId()
  {
    return this.outputTemplateId;
  }

  /**
   *
   * @param id a long type set a number for template
   */
  public void setOutputTemplateId(long id)
  {
    this.outputTemplateId = id;
  }

  /**
   *
   * @return int how much pages visibils.
   */
  public int getPagesResultCount()
  {
    return this.pagesResultCount;
  }

  /**
   *
   * @param value how much is page visible
   */
  public void setPagesResultCount(int value)
  {
    this.pagesResultCount = value;
  }

  /**
   * Sets header beginning style.
   * @param style HTML tag as a string representation.
   */
  public void setHeaderBeginStyle(String style)
  {
    this.headerBeginStyle = style;
  }

  /**
   * Gets header beginning style.
   * @return HTML style as a String.
   */
  public String getHeaderBeginStyle()
  {
    return this.headerBeginStyle;
  }

  /**
   * Sets header end style.
   * @param style HTML tag as a String representation.
   */
  public void setHeaderEndStyle(String style)
  {
    this.headerEndStyle = style;
  }

  /**
   * Get a header end style.
   * @return HTML style as a String.
   */
  public String getHeaderEndStyle()
  {
    return this.headerEndStyle;
  }

  /**
   * Sets name beginning style.
   * @param style HTML tag as a String representation.
   */
  public void setNameBeginStyle(String style)
  {
    this.nameBeginStyle = style;
  }

  /**
   * Gets name beginning style.
   * @return HTML tag as a String representation.
   */
  public String getNameBeginStyle()
  {
    return this.nameBeginStyle;
  }

  /**
   * Sets name end style.
   * @param style HTML tag as a String.
   */
  public void setNameEndStyle(String style)
  {
    this.nameEndStyle = style;
  }

  /**
   * Gets name end style.
   * @return String.
   */
  public String getNameEndStyle()
  {
    return this.nameEndStyle;
  }

  /**
   * Sets Description beginning style.
   * @param style String.
   */
  public void setDescriptionBeginStyle(String style)
  {
    this.descriptionBeginStyle = style;
  }

  /**
   * Gets description beginning style.
   * @return String.
   */
  public String getDescriptionBeginStyle()
  {
    return this.descriptionBeginStyle;
  }

  /**
   * Sets description end style.
   * @param style String.
   */
  public void setDescriptionEndStyle(String style)
  {
    this.descriptionEndStyle = style;
  }

  /**
   * Gets description end style.
   * @return String.
   */
  public String getDescriptionEndStyle()
  {
    return this.descriptionEndStyle;
  }

  /**
   * Sets separator style.
   * @param style String.
   */
  public void setSeparatorStyle(String style)
  {
    this.separatorStyle = style;
  }

  /**
   * Gets separator style.
   * @return String.
   */
  public String getSeparatorStyle()
  {
    return this.separatorStyle;
  }

  /**
   *
   * @param lang Localized name of the list type.
   */
  public void setlistType(String lang)
  {
    // The comparison is against localized labels from the bundle, so the configured value must be
    // the exact label text.
    if ((lang.compareTo(getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listNone")) == 0))
    {
      listType = 0;
    }
    else if ((lang.compareTo(getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listLeft")) == 0))
    {
      listType = 1;
    }
    else if ((lang.compareTo(getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listRight")) == 0))
    {
      listType = 2;
    }
  }

  /**
   * Gets current mode name for marker list type where l 0,1,2 number
   * @param l it is int type may be only values 0,1,2 others
   * @return  list types name.
   */
  public String getlistType(int l)
  {
    if (l == 0)
    {
      return getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listNone");
    }
    else if (l == 1)
    {
      return getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listLeft");
    }
    else
    {
      // Any value other than 0 or 1, including the default -1, returns the listRight label.
      return getResourceBundle("net.fenlenex.cms.modules.search.search").getString("listRight");
    }
  }

  /**
   * Gets current value type List.
   * @return int value list type.
   */
  public int getlistTypeInt()
  {
    return listType;
  }

  /**
   * set position of name and description
   * @param sg
   */
  public void setNameDescriptionOrder(String sg)
  {
    if ((sg.compareTo(getResourceBundle("net.fenlenex.cms.modules.search.search").getString("nameDescription")) == 0))
    {
      nameDescriptionOrder = 0;
    }
    else
    {
      // Any value that does not equal the nameDescription label selects summary first.
      nameDescriptionOrder = 1;
    }
  }

  /**
   * set position of name and description
   * @param b
   * @return String
   */
  public String getNameDescriptionOrder(int b)
  {
    //nome-description or description-nome
    String retString = "";
    if (b == 0)
    {
      retString = getResourceBundle("net.fenlenex.cms.modules.search.search").getString("nameDescription");
    }
    else
    {
      retString = getResourceBundle("net.fenlenex.cms.modules.search.search").getString("descriptionName");
    }
    return retString;
  }

  /**
   * get name and describction order.
   * @return int
   */
  public int getNameDescriptionOrderInt()
  {
    return nameDescriptionOrder;
  }

  /**
   * get Text source for textformatt (find)
   * @return source
   */
  public String getFindFormSourceText()
  {
    return this.findFormSourceText;
  }

  /**
   * set  source text
   * @param data source
   */
  public void setFindFormSourceText(String data)
  {
    this.findFormSourceText = data;
  }

  /**
   * set Result table begin
   * @param data String
   */
  public void setResultTableBeginStyle(String data)
  {
    this.resultTableBeginStyle = data;
  }

  /**
   * get Result table begin
   * @return String
   */
  public String getResultTableBeginStyle()
  {
    return this.resultTableBeginStyle;
  }

  /**
   * set result table end
   * @param data String
   */
  public void setResultTableEndStyle(String data)
  {
    this.resultTableEndStyle = data;
  }

  /**
   * get result table end
   * @return String
   */
  public String getResultTableEndStyle()
  {
    return this.resultTableEndStyle;
  }

  /**
   * set numbering begin
   * @param data String
   */
  public void setNumberingBeginStyle(String data)
  {
    this.numberingBeginStyle = data;
  }

  /**
   * get numnering begin
   * @return String
   */
  public String getNumberingBeginStyle()
  {
    return this.numberingBeginStyle;
  }

  /**
   * set numbering end style
   * @param data String
   */
  public void setNumberingEndStyle(String data)
  {
    this.numberingEndStyle = data;
  }

  /**
   * get numbering end style
   * @return String
   */
  public String getNumberingEndStyle()
  {
    return this.numberingEndStyle;
  }

  /**
   * set table row begin style
   * @param data String
   */
  public void setTableRowBeginStyle(String data)
  {
    this.tableRowBeginStyle = data;
  }

  /**
   * get searsh position
   * @return String
   */
  public String getSearshPosition()
  {
    return searchPosition;
  }

  /**
   *set search position
   * @param data String
   */
  public void setSearchPosition(String data)
  {
    this.searchPosition = data;
  }

  /**
   * get result string for search
   * @return String
   */
  public String getResultString()
  {
    return resultString;
  }

  /**
   * set a string result
   * @param data Strings
   */
  public void setResultString(String data)
  {
    this.resultString = data;
  }

  /**
   * get table row begin style
   * @return String
   */
  public String getTableRowBeginStyle()
  {
    return this.tableRowBeginStyle;
  }

  /**
   * set table row end style
   * @param data String
   */
  public void setTableRowEndStyle(String data)
  {
    this.tableRowEndStyle = data;
  }

  /**
   * get table row end style
   * @return String
   */
  public String getTableRowEndStyle()
  {
    return this.tableRowEndStyle;
  }

  /**
   * Was called when event which in event listener, for example
   * all events, was occurred and object of module registered on this
   * events, was notified about this event.
   *
   * @param eventType Type of event occured.
   * @param container Id of container in which this event was occurred.
   * @param primaryKey It is Id of container in which event was occurred.
   * @param description It is a description of occurred event.
   */
  public void notify(int eventType, long container, long primaryKey, String description)
  {
    switch (eventType)
    {
      // Event 55 deletes all statistics databases, whatever the container.
      case 55:
      {
        SearchStatisticsDataBase sdb = new SearchStatisticsDataBase(this);
        sdb.deleteAllDataBases();
        break;
      }
      case 49:
      {
        // Event 49 deletes this module's statistics only when the event concerns this module's own
        // id.
        if (container == this.getId())
        {
          SearchStatisticsDataBase sdb = new SearchStatisticsDataBase(this);
          sdb.deleteDataBase();
        }
        break;
      }
    }
  }

  /**
   * Get type of events in which object of module was registered.
   *
   * @return Array of event types listened by current module.
   */
  public int[] getListenerMessage()
  {
    return this.events;
  }

  /**
   * Sets resource to be contained on button for user inferace interaction.
   * @param s String to set.
   */
  public void setResource(String s)
  {
    this.resource = s;
  }

  /**
   * Get resource has been set.
   * @return src to image for search.
   */
  public String getResource()
  {
    return this.resource;
  }

  public void setDescriptionText(String s)
  {
    this.description = s;
  }

  /**
   * Gets description text.
   * @return Description text.
   */
  public String getDescriptionText()
  {
    return this.description;
  }

  /**
   *  set "found x page", where x =(int)n; and text before Bold etc...
   * @param s String to set.
   */
  public void set(String s)
  {
    // This writes the same field as setDescriptionText.
    this.description = s;
  }

  /**
   *
   * @return Markup written before the pages line.
   */
  public String getBeginPagesLineStyle()
  {
    return beginPagesLineStyle;
  }

  /**
   *
   * @param s Markup written before the pages line.
   */
  public void setBeginPagesLineStyle(String s)
  {
    this.beginPagesLineStyle = s;
  }

  /**
   *
   * @return Markup written after the pages line.
   */
  public String getEndPagesLineStyle()
  {
    return this.endPagesLineStyle;
  }

  /**
   *
   * @param s Markup written after the pages line.
   */
  public void setEndPagesLineStyle(String s)
  {
    this.endPagesLineStyle = s;
  }

  /**
   * It is a class for create concrete links,
   * mat be different color from navigation links.
   * @return String
   */
  public String getClassNameLinkPage()
  {
    return this.classNameForLinkPage;
  }

  /**
   * Set class name for writing search's result
   * @param s String to set.
   */
  public void setClassNameLinkPage(String s)
  {
    this.classNameForLinkPage = s;
  }

  /**
   *
   * @return Text of the back link.
   */
  public String getBack()
  {
    return this.back;
  }

  /**
   *
   * @param s Text of the back link.
   */
  public void setBack(String s)
  {
    this.back = s;
  }

  /**
   *
   * @return Text of the next link.
   */
  public String getNext()
  {
    return this.next;
  }

  /**
   *
   * @param s Text of the next link.
   */
  public void setNext(String s)
  {
    this.next = s;
  }

  /**
   *
   * @return A class name for links.
   */
  public String getClassNameLinkNavigation()
  {
    return this.classNameForLinkNavigation;
  }

  /**
   * Sets style class for link name.
   * @param s String to set.
   */
  public void setClassNameLinkNavigation(String s)
  {
    this.classNameForLinkNavigation = s;
  }

  /**
   * Sets name of resource.
   * @param s String to set.
   */
  public void setResourceName(String s)
  {
    this.resourceName = s;
  }

  /**
   * Gets name of resource.
   * @return String representing name of resource.
   */
  public String getResourceName()
  {
    return this.resourceName;
  }

  /**
   * Performs any initialization this module need.
   */
  public void init()
  {
  }

  /**
   * Gets data about form type choosed.
   * @return Integer representing choosed form.
   */
  public int getFormType()
  {
    return this.formType;
  }

  /**
   * Dispose any resources which was occupied by this module.
   */
  public void destroy()
  {
    Engine engine = Engine.getInstance();
    SearchStatisticsDataBase ssdb = new SearchStatisticsDataBase(this);
    try
    {
      // Statistics are deleted for every site, not only for this module's site. A database error
      // stops the loop, and the error is logged.
      long[] siteIds = engine.listSiteIds();
      for (int i = 0; i < siteIds.length; i++)
      {
        ssdb.deleteAllDataBasesForSite(siteIds[i]);
      }
    }
    catch (DatabaseException ex)
    {
      Log2.logError(getClass(), ex);
    }
  }
}
