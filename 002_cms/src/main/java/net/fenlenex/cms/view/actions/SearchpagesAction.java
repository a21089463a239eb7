/*
 * Runs the front-end page search for the logged-in user and forwards to either the search form or
 * the results page. Search terms and an optional from/till date range come from the request when
 * the form submits with toframe, and otherwise from the values this action saved in the session on
 * its previous run. Page ids found by PageIndexer are loaded through the Engine singleton,
 * narrowed by publication date and by phrase through Engine.searchPages, then filtered by a
 * per-page permission check before being wrapped in SearchPageListBean objects for the view.
 * checkPermission reports whether the user holds any permission in a fixed key mask.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import net.fenlenex.cms.logic.util.CollectionUtils;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.PageIndexer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.MainMenuBean;
import net.fenlenex.cms.view.beans.SearchPageListBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.ErrorForward;
import net.fenlenex.cms.view.controller.Forward;
import net.fenlenex.cms.view.support.EntityFormHandler;

/*
* <p>Title: jSearchpages Action class</p>
* <p>Description: Action servicing Search Pages on front end</p>
*/
public class SearchpagesAction extends Action{

  Engine contentService = Engine.getInstance();
  /**
   * Used only for the database error text; the date warnings below each build their own
   * BundleCache.
   */
  BundleCache bundleCache = new BundleCache();

  public Forward perform(HttpServlet servlet,HttpServletRequest request,
                 HttpServletResponse response)
                  throws IOException, ServletException {


    // Create form beans for this Action
    EntityFormHandler formHandler = new EntityFormHandler();

    // Retrieve various session objects we will need
    HttpSession session = request.getSession();

    // Records whether the request carried a start parameter, as the string "true" or "false",
    // overwriting the previous value on every call.
    if(request.getParameter("start") != null){
      session.setAttribute("start", "true");
    }else{
      session.setAttribute("start", "false");
    }

    // The session must already hold "menu" and "user"; both are dereferenced without a null check.
    MainMenuBean mainMenu = (MainMenuBean)session.getAttribute("menu");
    mainMenu.setActiveSubmenu(8);

    User user = (User)session.getAttribute("user");

    String allWords = "";
    String oneWord = "";
    String noWords = "";
    String phrase = "";
    String from = "";
    String till = "";
    // If search parameters from search.jsp are passed via request - save them
    // else check in the session for them, or set to null string
    if(request.getParameter("toframe") != null){
      allWords = request.getParameter("all_words");
      oneWord = request.getParameter("one_word");
      noWords = request.getParameter("no_words");
      phrase = request.getParameter("phrase");
      from = request.getParameter("from");
      till = request.getParameter("till");
    }else{
      allWords = (String)session.getAttribute("all_words");
      oneWord = (String)session.getAttribute("one_word");
      noWords = (String)session.getAttribute("no_words");
      phrase = (String)session.getAttribute("phrase");
      from = (String)session.getAttribute("from");
      till = (String)session.getAttribute("till");
    }

    // Prepares defaults for all needed variables including dates which
    // are not present on HTML form when action is called directly
    Locale locale = new Locale(user.getLanguage(), "");
    // The same formatter parses the entered dates and reformats them below, so accepted date input
    // follows the user's language.
    DateFormat callendar = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);
    // The pattern of that MEDIUM format is upper-cased and handed to the view as a hint; a pattern
    // such as dd.MM.yyyy would become DD.MM.YYYY.
    String dateFormat = ((SimpleDateFormat)callendar).toPattern().toUpperCase();
    // Missing values become empty strings, so word extraction and the date parses never see null;
    // an empty date then fails to parse without counting as an error.
    if(allWords == null) allWords = "";
    if(oneWord == null) oneWord = "";
    if(noWords == null) noWords = "";
    if(phrase == null) phrase = "";
    if(from == null) from = "";
    if(till == null) till = "";
    Page[] model_pages = new Page[0];
    SearchPageListBean[] pages = new SearchPageListBean[0];

    PageIndexer indexer = new PageIndexer();
    // Phrase words also count as ordinary search words; the space keeps the last word of allWords
    // apart from the first word of phrase, so "red" and "big car" give "red big car".
    Vector words = new Vector(WordExtractor.wordSet(allWords+" "+phrase));
    // Words from one_word go into minusWords and words from no_words go into fixedWords;
    // indexer.searchPages receives them in that order.
    Vector minusWords = new Vector(WordExtractor.wordSet(oneWord));
    Vector fixedWords = new Vector(WordExtractor.wordSet(noWords));
    // phraseWords is passed to Engine.searchPages later and also helps decide whether a date-only
    // search is in effect.
    Vector phraseWords = TextUtils.findAllMatches(phrase);
    try{
      // Figure out indexing language
      Site site = (Site)this.contentService.findSection(
                        user.getSiteId(),user.getSiteId());
      // Look up matching page ids in the index
      Vector wordsFound = indexer.searchPages(words, minusWords,
                                fixedWords, user.getSiteId());
      Vector v_model_pages = new Vector();
      for(int z = 0; z < wordsFound.size(); z++){
        // Each index hit is a String holding a numeric page id.
        java.lang.Long id = new java.lang.Long((String)wordsFound.get(z));
        Page page = this.contentService.getPage(id.longValue(),
                                  user.getSiteId(), site.getLanguage());
        // Ids whose page cannot be loaded are skipped.
        if(page != null) v_model_pages.add(page);
      }

      boolean dateError = false;
      long fromDate = 0;
      try{
        // An empty or unparseable from leaves fromDate at 0, meaning no lower bound; only
        // non-empty text that fails to parse stores the warning hint.
        fromDate = callendar.parse(from).getTime();
      }catch(ParseException e){
        fromDate = 0;
        if(from != null && from.length() > 0){
          dateError = true;
          BundleCache cache = new BundleCache();
          String heading = cache.getString(locale, "errorbox.warning_title");
          String text = cache.getString(locale, "searchPagesAction.parseError");
          session.setAttribute("hint",
              new ErrorBoxBean(heading, text));
        }
      }

      long tillDate = 0;
      try{
        tillDate = callendar.parse(till).getTime();
      }catch(ParseException e){
        tillDate = 0;
        boolean same = (till == null || till.length() < 1);

        // A till error stores a hint only when from has not already stored one, so at most one
        // warning is set.
        if(! same && !dateError){
          BundleCache cache = new BundleCache();
          String heading = cache.getString(locale, "errorbox.warning_title");
          String text = cache.getString(locale, "searchPagesAction.parseError");
          session.setAttribute("hint",
                 new ErrorBoxBean(heading, text));
          dateError = true;
        }
      }

      if(!dateError){
        // When both bounds are set and reversed, for example from parsing to a later day than
        // till, a warning is stored and both bounds are cleared, so the search runs without dates.
        if(fromDate != 0 && tillDate != 0 && fromDate > tillDate){
          BundleCache cache = new BundleCache();
          String heading = cache.getString(locale, "errorbox.warning_title");
          String text = cache.getString(locale, "searchPagesAction.parseError");
          session.setAttribute("hint",
              new ErrorBoxBean(heading, text));
          fromDate = 0;
          tillDate = 0;
          // Do not check for date search in this case - dates from HTML text
          // form are not valid and should not be accounted for in search
        }
      }


      // Zero means "no bound" throughout, so conditioned is true when at least one date was
      // accepted.
      boolean conditioned = ((fromDate != 0)|(tillDate != 0));

      // When only dates are given and every word list is empty, the index hits are replaced with
      // every page of the site, so the date filters have something to narrow.
      if(conditioned & (words.size() == 0) & (fixedWords.size() == 0)
         & (minusWords.size() == 0) & (phraseWords.size() == 0)){
        v_model_pages = CollectionUtils.toVector(this.contentService.findPages(
            user.getSiteId(), 0, false, "", "", "", -1, -1));
      }

      // Filter by date value
      if(fromDate != 0){
        // The accepted date is rewritten in the formatter's own form, so the value saved to the
        // session appears as the formatter prints it.
        from = callendar.format(new Date(fromDate));
        for(int i = 0; i < v_model_pages.size(); i++){
          // remove(i--) steps back after a removal so the element that slid into slot i is checked
          // next; a page published exactly at fromDate is kept.
          if(((Page)v_model_pages.get(i)).getPublicationTime() < fromDate) v_model_pages.remove(i--);
        }
      }

      // Filter by date value
      if(tillDate != 0){
        till = callendar.format(new Date(tillDate));
        for(int i = 0; i < v_model_pages.size(); i++){
          // Same removal pattern; pages published after tillDate are dropped, and a page published
          // exactly at tillDate is kept.
          if(((Page)v_model_pages.get(i)).getPublicationTime() > tillDate)
           v_model_pages.remove(i--);
        }
      }

      // Only the date-filtered candidates are passed, together with phraseWords and the site id;
      // the returned array is what the permission loop checks.
      model_pages = this.contentService.searchPages(phraseWords,
                       v_model_pages, user.getSiteId());

      // Get rid of pages that current user does not have permissions to see
      Vector<SearchPageListBean> result_pages = new Vector<SearchPageListBean>();
      pages = new SearchPageListBean[model_pages.length];
      for(int i = 0; i < model_pages.length; i++){
        // Each page is checked for the current user against the fixed key 4194304L; pages that
        // fail the check are left out, so the result can be shorter than model_pages.
        if(this.contentService.hasPermission(model_pages[i], new java.lang.Long(user.getId()),
                           4194304L, user.getSiteId())){
          result_pages.add(new SearchPageListBean(model_pages[i], user));
        }
      }
      // Sized exactly, so toArray fills this array instead of allocating another.
      pages = new SearchPageListBean[result_pages.size()];
      // Stuff vector contents into array for the page
      result_pages.toArray(pages);
    }
    catch(DatabaseException e){
      String error = this.bundleCache.getString(locale, "errors.databaseexception");
      // returnaction still holds the value from the previous action, because this action writes it
      // only further down; nothing is saved to the session on this path.
      return new ErrorForward(request, error, session.getAttribute("returnaction").
                                            toString());
    }

    catch(ResourceStoreException e){
      // Resource and cache failures are only logged; the method still saves the form values and
      // forwards, with pages holding whichever array it had when the failure happened.
      Log2.logError(getClass(), e);
    }
    catch(CacheException e){
      Log2.logError(getClass(), e);
    }

    // Save the entered information back so user does not have to retype
    session.setAttribute("all_words", allWords);
    session.setAttribute("one_word", oneWord);
    session.setAttribute("no_words", noWords);
    session.setAttribute("phrase", phrase);
    // from and till are saved in reformatted form when they parsed, and as typed otherwise.
    session.setAttribute("from", from);
    session.setAttribute("till", till);

    // Set remaining attributes before forwarding
    request.setAttribute("pageslist", pages);
    request.setAttribute("dateformat", dateFormat);


    session.setAttribute("returnaction", "/jsp/searchpages.do");
    session.setAttribute("cancelaction", "/jsp/searchpages.do");
    // The searchpages=true parameter makes a return through this address take the results-page
    // branch below.
    session.setAttribute("iframereturn", "/jsp/searchpages.do?searchpages=true");
    session.setAttribute("submenu", "search");

    // Forward request to a different page depending on if search.jsp on
    // front end called the action on actual search or page has to be
    // refreshed
    if(request.getParameter("searchpages") != null){
      return new Forward("/jsp/searchpages.jsp");
    }else{
      return new Forward("/jsp/search.jsp");
    }
  }

  /**
   * Returns true only when Engine.hasAnyPermission reports one of the keys in the fixed mask
   * 263036L; any exception counts as no permission.
   */
  public boolean checkPermission(User user){
   user.getPermission();

   long keys = 263036L;
   try{
     if(this.contentService.hasAnyPermission(user, keys)){
       return true;
     }else
       return false;
   }catch(Exception e){
     return false;
   }

 }

}
