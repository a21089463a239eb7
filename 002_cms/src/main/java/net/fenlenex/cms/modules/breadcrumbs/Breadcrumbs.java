package net.fenlenex.cms.modules.breadcrumbs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.DisabledInStandard;

/**
 * Представление строки "Вы здесь". Показывает текущее местоположение посетителя на сайте.
 * Например: Главная -> о фирме -> регистрация. Другими словами Хлебные крошки.
 */
public class Breadcrumbs extends AbstractModule implements DisabledInStandard {
    
    private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.breadcrumbs.module";
	/**
	 * This is both the default size and an exclusive upper bound. setConfiguration accepts only
	 * values from 1 to 254.
	 */
	static final int MAX = 255;
	
	private int nameSize = MAX; //Размер имени данного раздела(Предельно допустимая).
    
    private String dividingSymbol = "->";
    
    private String mainPageName = "";
    
    /**
     * Метка в шаблоне ссылки, заменяемая на URL.
     */
    private String url = "<url/>";
    
    /**
     * Метка в шаблоне ссылки, заменяемая на имя представления.
     */
    private String data = "<data/>";
    
    /**
     * Типичный стиль для персональных представлений разделов и страниц сайта.
     * Содержит URL и само имя как составные части.
     */
    private String referenceStyle = new StringBuffer().append("<a href = \"").append(url).append("\">").append(data).append("</a>").toString();
    

    /**
     * Производит начальную инициализацию имени.
     */
    public Breadcrumbs() {
        super();
        // По дефолту.
        this.setName("newBreadcrumbs");
        
        } /* construction. */	
    
    
    @Override
    protected ResourceBundle getResourceBundle(String language) {
        ResourceBundle rb = 
          ResourceBundle.getBundle(
              RESOUCE_BASE, new Locale(language, ""));
        return rb;
        }    

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("rawtypes")
    @Override
    public String execute(final Map paramMap, final long id, final String language) {
        // The trail is built from the site root down to the current page.
        String result = "";
        String hrefClose = "";
        String url = "";
        String name = ""; //То как это предстает на экране.
        
        final Engine engine = Engine.getInstance();
        // Despite its name, this local holds the site id used for every lookup below.
        final long serialVersionUID = this.getSiteId();
        
        // The path runs from the page up to the root, for example [42, 7, 1] for page 42 in
        // section 7 of site 1. Counting i down visits index i - 1 from the root first. An empty
        // path yields "".
        final long[] idPatCurrentPage = getIdPathForPage(id, language);
        // Обход пути начинается с корня сайта.
        for (int i = idPatCurrentPage.length; 0 < i; i--) {
            
            // A failure on one element is logged and that element is skipped. The rest of the
            // trail is still built.
            try {
                final Data data = engine.getData(idPatCurrentPage[i - 1], serialVersionUID);
                // A section is shown through its own page, which is first resolved for the
                // requested language.
                if (true == data.isSection()) { 
                    final Section sectionData = (Section) data;
                    Page page = engine.getHomePage(idPatCurrentPage[i - 1], serialVersionUID);
                    if (page != null) {
                        page.setLanguage(language);
                        page = engine.loadPageRealization(page, serialVersionUID);
                    } /* if null. */
                    // If no page resolves, or a check below fails, the section adds neither a link
                    // nor a divider.
                    if (page != null) {
                        // Оба бита состояния 0x28 должны быть выставлены.
                        if (0x28 == (page.getState() & 0x28)) {
                            if (page.getStatus() == true) {
                                // The name in the requested language is preferred, then the
                                // default name. A site overrides both with its own name.
                                name = sectionData.getNameOnLanguage(language);
                                if (null == name) {
                                    name = sectionData.getName(); // По дефолту.
                                    } /* if null. */                            
                                if (data.isSite()) {
                                    // Корень сайта представляется именем сайта.
                                    name = data.getName();
                                    } /* if. */
                                
                                url = engine.getEntityUrl(page.getId(), this.getSiteId(), language);
                                
                                // This holds only at the root. The main page name replaces the
                                // root's name when one is set.
                                if (idPatCurrentPage.length == i) {
                                    // Корень сайта: имя главной страницы, если оно задано.
                                    if (null == this.getMainPageName(false)) {
                                        hrefClose = name;
                                    } else {
                                        hrefClose = this.getMainPageName(false);
                                        } /* else. */
                                } else {
                                    hrefClose = sectionData.getNameOnLanguage(language);
                                    if (null == hrefClose) {
                                        hrefClose = sectionData.getName();
                                        } /* if null. */
                                    
                                    if (data.isSite()) {
                                        hrefClose = data.getName();
                                        } /* if. */
                                    } /* else. */

                                // This holds at i == 2, for the section directly above the page at
                                // index 0. If that page is the section's own page, the title is
                                // added as plain text and the trail ends here. Without this, the
                                // section and its page would both appear.
                                if (((i - 1) - 1) == 0) {
                                    final Data dataOfPage = engine.getData(idPatCurrentPage[(i - 1) - 1], serialVersionUID);
                                    final Page pageOfPage = (Page) dataOfPage;
                                    if (page.equals(dataOfPage)) {
                                        // Это все для главной странице.
                                        result += this.sizePlacing(hrefClose);
                                        return result;
                                        } /* if. */
                                    } /* if. */
                              
                                final String href = this.getReference(url, this.sizePlacing(hrefClose));
                                // A divider follows every link except one at index 0.
                                result += ((i - 1) == 0) ? href : href + this.getDividingSymbol(false);
                                } /* if. */
                            } /* if */
                    } /* if null. */                    
                } else {
                    //Ссылка быть не может.
                    final Page page = (Page) data;
                    
                    // The current page is plain text, not a link. Its title is truncated like the
                    // other names.
                    result += this.sizePlacing(engine.
                            getPageRealName(this.getSiteId(), page.getId(), language));
                    } /* a page. */
                
            } catch (Exception e2) {
                Log2.logError(this.getClass(), e2);
            } /* try. */
        } /* for. */
        
        return result;
    } /* execute. */

    /**
     * Возвращает предварительно подготовленную ссылку по шаблону referenceStyle
     * с подстановкой необходимых параметров.
     * @param url - URL предстоящей ссылки.
     * @param title - заголовок или название ссылки в зависимости от измены представления предварительно проверена на размер.
     * @return построенная и проверенная ссылка.
     */
    public String getReference(final String url, final String title) {
        // The URL marker is replaced before the name marker, so a "<data/>" inside the URL would
        // also become the title. A template without the markers is returned unchanged.
        final String href = TextUtils.replaceAll(TextUtils.replaceAll(this.getReferenceStyle(false), this.url, url), this.data, title);
        return href;
        } /* getRefference. */

    public void destroy() {
        } /* destroy. */

    
    public void init() {
        } /* init. */


@SuppressWarnings("rawtypes")
public void setConfiguration(final Map map) {
    final HashMap<String, Object> mapping = new HashMap<String, Object>();
      if (map != null) {
          mapping.putAll(map);
          } /* if null. */
      
    try {
        // Values outside 1..254 are silently ignored. A missing key or an unparsable number is
        // logged. In both cases the current size is kept.
        final int nameSize0 = Integer.parseInt(((String[]) map.get("nameSize"))[0]);
        if (nameSize0 > 0 && nameSize0 < MAX) {
            this.setNameSize(nameSize0);
            } /* if. */
        } catch (final Exception e) {
            Log2.logError(this.getClass(), e);
            } /* try */

    try {
        final String dividingSymbol0 = ((String[]) map.get("dividingSymbol"))[0];
        // An empty divider is ignored, keeping "->" or the previously set one.
        if (dividingSymbol0.length() > 0) {
            this.setDividingSymbol(dividingSymbol0);
            } /* if. */        
        } catch (final Exception e) {
            Log2.logError(this.getClass(), e);
            } /* try. */
    
    try {
        // The value is stored as given. An empty string means no main page name, since
        // getMainPageName then returns null.
        final String mainPageName0 = ((String[]) map.get("mainPageName"))[0];
        this.setMainPageName(mainPageName0);    
        } catch (final Exception e) {
            Log2.logError(this.getClass(), e);
            } /* try. */    
    
    try {
        // The template is expected to contain "<url/>" and "<data/>".
        final String referenceStyle = ((String[]) map.get("personal___Reference___Style"))[0];
        this.setReferenceStyle(referenceStyle);
        } catch (final Exception e) {
            Log2.logError(this.getClass(), e);
            } /* try. */
    
    try {
        // A missing "name" key throws a NullPointerException, which is logged, and the current
        // name is kept.
        final String name0 = ((String[]) map.get("name"))[0];
        final String correctName = NameSanitizer.sanitize(name0);
        this.setName(correctName);
        } catch (final NullPointerException e) {
            Log2.logError(this.getClass(), e);
            } /* try. */
    
    setParamsMap(mapping);
    } /* setConfiguration */

    /**
     * @param nameSize - размер.
     */
    public void setNameSize(final int nameSize) {
        this.nameSize = nameSize;
    } /* setNameSize. */
    
    /**
     * @param dividingSymbol на что разделяет представления разделов и страниц, например "->"
     */
    public void setDividingSymbol(final String dividingSymbol) {
        this.dividingSymbol = dividingSymbol;
    } /* setDividingSymbol. */
    
    /**
     * @param mainPageName представление главной страницы
     */
    public void setMainPageName(final String mainPageName) {
        this.mainPageName = mainPageName;
    } /* setMainPageName. */
    
    /**
     * Возвращает строку соответственно предельно допустимого размера.
     * @param name - читаемое имя представления страницы или раздела или имя сайта.
     * @return - строку соответственно размера.
     */
    public String sizePlacing(final String name) {
        // For example, with nameSize 5, "Contacts" becomes "Conta" and "Home" is unchanged. A null
        // name throws.
        return (name.length() >= this.getNameSize()) ? name.substring(0, this.getNameSize()) : name;
    } /* sizePlacing. */
    
    /**
     * Задает шаблон ссылки.
     * @param referenceStyle - шаблон ссылки с метками URL и имени.
     */
    public void setReferenceStyle(final String referenceStyle) {
        this.referenceStyle = referenceStyle;
    } /* setReferenceStyle.*/
    
    /**
     * Возвращает предельно допустимый размер.
     * @return - размер.
     */
    public int getNameSize() {
        return this.nameSize;
    } /* getNameSize. */
    
    
    /**
     * Возвращает то на что разделим.
     * @param isSafeR - если true, символ возвращается обработанным NameSanitizer.
     * @return - то на что разделим.
     */
    public String getDividingSymbol(final boolean isSafeR) {
        if (isSafeR) {
            return NameSanitizer.sanitize(dividingSymbol);
            } /* if true. */        
        return this.dividingSymbol;
    } /* getDividingSymbol. */

    /**
     * Возвращает представление главной страницы.
     * @param isSafeR если true, имя возвращается обработанным NameSanitizer.
     * @return - имя главной страницы или null, если оно не задано.
     */
    public String getMainPageName(final boolean isSafeR) {
        // An empty name gives null whichever flag is passed. Only true sanitizes a non-empty name.
        if (isSafeR && mainPageName.length() > 0) {
            return NameSanitizer.sanitize(mainPageName);
            } /* if safe. */
        
        if (isSafeR && mainPageName.length() == 0) {
            return null;
            } /* if. */        
        return (mainPageName.length() > 0) ? this.mainPageName : null;
    } /* getMainPageName. */

    /**
     * Персональное представление раздела или страницы сайта.
     * @param isSafeR если true контент станет закодирован.
     * @return - персональный шаблон представления раздела или страницы сайта.
     */
    public String getReferenceStyle(final boolean isSafeR) {
        if (isSafeR) {
            return NameSanitizer.sanitize(referenceStyle);
            } /* if true. */
        return referenceStyle;
        } /* getReferenceStyle. */    

    
    /**
     * Возвращает путь идентификаторов от страницы до корня сайта.
     * @param idOfPage - идентификатор страницы, с которой начинается путь.
     * @return Массив длинных чисел представляющие последовательность идентфикаторов страниц и разделов сайта.
     */
    private long[] getIdPathForPage(final long idOfPage, final String language) {
        
        long[] idPathForCurrentPage = {};
        final Long[] idSectionForCurrentPage = {};
        final ArrayList<Long> idSectionForCurrentPageAL = new ArrayList<Long>(0);
        
        long serialVersionUID = this.getSiteId();
        final Engine engine = Engine.getInstance();
        long idOfEntity = 0L; Data entity = null;
        
        try {
            
            // Only a page starts a path. For a section or an unknown id, the empty array is
            // returned.
            entity = engine.getData(idOfPage, serialVersionUID);
            if (null != entity && true == entity.isPage()) {
                idSectionForCurrentPageAL.add(new Long(idOfPage)); // Сначала текущая страница.
                entity = engine.getData(entity.getParentId(), serialVersionUID);
                // Parents are followed until a site is reached. If a lookup returns null, the
                // exception is logged and the empty array is returned, because the result is
                // filled only at the end.
                while (false == entity.isSite()) {
                    idSectionForCurrentPageAL.add(new Long(entity.getId()));
                    entity = engine.getData(entity.getParentId(), serialVersionUID);
                    } /* while section. */   
                
                // The site id always comes last, so the caller visits the root first.
                idSectionForCurrentPageAL.add(new Long(entity.getId()));
                
                Long[] idSectionForCurrentPageAL2 = idSectionForCurrentPageAL.toArray(new Long[] {});
                
                idPathForCurrentPage = new long[idSectionForCurrentPageAL2.length];
                for (int i = 0; i < idSectionForCurrentPageAL2.length; i++) {
                    idPathForCurrentPage[i] = idSectionForCurrentPageAL2[i].longValue();
                    } /* for. */
                return idPathForCurrentPage;
                } /* if. */
            
        } catch (Exception e) {
            Log2.logError(this.getClass(), e);
            } /* try. */

        
        return idPathForCurrentPage;
        } /* getIdPathForPage.*/

    public void notify(int message, long sender, long target, String message_data) {
        }

    /**
     * An empty array means the module listens to no messages.
     */
    public int[] getListenerMessage() {
        return new int[0];
        } /* getListenerMessage */

} /* Breadcrumbs */
