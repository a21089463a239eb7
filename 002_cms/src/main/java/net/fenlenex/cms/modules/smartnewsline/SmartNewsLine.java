package net.fenlenex.cms.modules.smartnewsline;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.base.ConnectionPool;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.logic.util.WordExtractor;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.view.beans.base.ElementForMenuBean;
import net.fenlenex.cms.view.servlets.FrontOffice;

public class SmartNewsLine extends AbstractModule {

	private static final String DATE_TAG = "<date/>";
	private static final String TITLE_TAG = "<title/>";
	private static final String SUMMARY_TAG = "<summary/>";
	private static final String IMAGE_LINK_TAG = "<image_link/>";
	private static final String NEWS_LINK_TAG = "<news_link/>";
	private static final String RESOUCE_BASE = "net.fenlenex.cms.modules.smartnewsline.module";

	/**
	 * Настройка модуля
	 */
	private HashMap parameters = new HashMap();

	/**
	 * Разделы, из которых происходит отбор новостей
	 */
	private ArrayList source = new ArrayList(0);
	
	/**
	 * Определяет HTML-конструкции, которыми начинается весь блок новостей.
	 * По умолчанию: {@literal <table>}
	 */
	private String beginBlockStyle = "<table>";
	
	/**
	 * Определяет HTML-конструкции, которыми заканчивается весь блок новостей.
	 * По умолчанию: {@literal </table>}
	 */
	private String endBlockStyle = "</table>";
	
	/**
	 * Определяет стиль одной новости в блоке. Теги
	 * {@literal <date/>}, {@literal <title/>}, {@literal <summary/>}
	 * {@literal <news_link/>}, {@literal <image_link/>} определяют положение
	 * даты, заголовка, краткого описания, ссылки на новость и ссылки на
	 * картинку соответсвенно.
	 * 
	 * По умолчанию: {@literal <tr><td><date/></td></tr><tr><td><a style="color:red" href="<news_link/>"><title/></a></td></tr><tr><td colspan="2"><summary/></td></tr>}
	 */
	private String newsBlockStyle = "<tr><td><date/></td></tr><tr><td><a style=\"color:red\" href=\""
			+ NEWS_LINK_TAG
			+ "\"><title/></a></td></tr><tr><td colspan=\"2\"><summary/></td></tr>";
	
	/**
	 * Ссылка на картинку, которая отображается при невыбранном ресурсе
	 */
	private String defaultImageLink = "";
	
	/**
	 * Имя для ресурса, указывающее на картинку, которая отображается при невыбранном ресурсе
	 */
	private String defaultImageIdName = "";
	
	private final String NEWS_COUNT_FIELD_NAME = "newsCount";
	
	/**
	 * Параметр, отображающий количество новостей для SmartNewsLine. По умолчанию: 1
	 */
	private int newsCount = 1;
	
	/**
	 * Параметр, показывающий - нужно ли выводить все новости из отобранных разделов, по умолчанию - true
	 */
	private boolean showAllNews = true;

	/**
	 * Список отобранных для просмотра новостей.
	 */
	private List newsBeans = new ArrayList();

	/**
	 * True - все новости должны быть выведены, False - ограничиваем вывод значением поля newsCount
	 * @param showAllNews Значение флага, определяющего вывод всех новостей из раздела.
	 */
	public void setShowAllNews(boolean showAllNews) {
		this.showAllNews = showAllNews;
	}
	
	/**
	 * True - все новости должны быть выведены, False - ограничиваем вывод значением поля newsCount
	 * @param showAllNews Значение флага, определяющего вывод всех новостей из раздела.
	 */
	public void setShowAllNews(String showAllNews) {
		// Matching "true" ignores case, and any other text means false. Null throws.
		if (showAllNews.toLowerCase().equals("true")) {
			this.showAllNews = true;
		}
		else {
			this.showAllNews = false;
		}
	}
	
	/**
	 * @return True - все новости должны быть выведены, False - ограничиваем вывод значением поля newsCount
	 */
	public boolean isShowAllNews() {
		return this.showAllNews;
	}
	
	/**
	 * Установить количество выводимых новостей
	 * @param count Количество новостей
	 */
	public void setNewsCount(int count){
		this.newsCount = count;
	}
	
	/**
	 * @return Количество выводимых новостей
	 */
	public int getNewsCount() {
		return this.newsCount;
	}

	public SmartNewsLine() {

		super();

		setName("newSmartNewsLine");

	}

	protected ResourceBundle getResourceBundle(String locale) {

		return ResourceBundle.getBundle(RESOUCE_BASE, new Locale(locale, ""));

	}

	/**
	 * Returns direct children only; deeper descendants are not included.
	 */
	private ArrayList getBeansForParentId(long id) {

		ArrayList beans = new ArrayList(0);

		for (int i = 0; i < newsBeans.size(); i++) {

			ElementForMenuBean bean = (ElementForMenuBean) newsBeans.get(i);

			if ((bean.getParentId() == id) && (!bean.isSection())
					&& (bean.isNews())) {
				beans.add(bean);
			}

		}

		return beans;

	}

	// Возвращает элемент по идентификатору данных
	private ElementForMenuBean getBeanByDataId(long id) {

		for (int i = 0; i < newsBeans.size(); i++) {

			if (((ElementForMenuBean) newsBeans.get(i)).getId() == id) {

				return ((ElementForMenuBean) newsBeans.get(i)).cloneBean();
			}
		}

		return null;

	}

	// получить путь к странице
	private String getPathForPage(long id) {

		long[] ls = new long[0];

		Long[] longs = new Long[0];

		String page_path = "";

		Engine engine = Engine.getInstance();

		long parent_id = 0;

		Entity entity = null;

		ElementForMenuBean bean = getBeanByDataId(id);

		if (bean != null && !bean.isSection()) {

			page_path = page_path + bean.getLink();

			bean = getBeanByDataId(bean.getParentId());

			if (bean != null && getBeanByDataId(bean.getParentId()) != null) {

				do {
					page_path = bean.getLink() + "/" + page_path;
					bean = getBeanByDataId(bean.getParentId());

				} while (bean != null && getBeanByDataId(bean.getParentId()) != null);

				return page_path;
			}
		}
		return page_path;
	}

	/**
	 * On every call, reloads the site's menu elements for this locale. If that fails, it logs and
	 * renders from the previously loaded list. Only non-section news lying directly under each
	 * source section is taken, then sorted and cut to the count.
	 */
	public String execute(Map data, long element_id, String locale) {

		Engine engine = Engine.getInstance();

		// Стилизуем начало блока
		
		String result = getBeginBlockStyle();

		int count = 0;

		String link = "";

		ArrayList properties = new ArrayList();

		String simpleLocalePrefix = FrontOffice.URL_PREFIX_SIMPLE
				+ locale + "/";

		long sources[] = this.getSectionIds();

		ConnectionPool pool = ConnectionPool.getInstance();

		try {
			this.setNewsBeans(pool.loadSiteTree(getSiteId(), locale));
		} catch (DatabaseException e1) {
			Log2.logError(getClass(), e1);
			this.setNewsBeans(new ArrayList(0));
		}

		for (int i = 0; i < sources.length; i++) {

			ArrayList beans = getBeansForParentId(sources[i]);

			properties.addAll(beans);

		}
		
		ElementForMenuBean[] beans_new = (ElementForMenuBean[]) properties.toArray(new ElementForMenuBean[0]);

		sortByData(beans_new);
		
		String date = "";
		String image = "";
		String subject = "";
		String link_for_news = "";
		String short_text = "";

		int numberOfNews;
		
		if (this.isShowAllNews()) {
			numberOfNews = beans_new.length;
		}
		else {
			// Takes the smaller of the found count and newsCount. For example, 7 found with
			// newsCount 3 renders 3, and 2 found with newsCount 5 renders 2. A count of 0 or below
			// renders only the begin and end styles.
			numberOfNews = (beans_new.length < getNewsCount()) ? beans_new.length : getNewsCount();
		}
		
		for (int i = 0; i < numberOfNews; i++) {

			date = "";
			image = "";
			subject = "";
			link_for_news = "";
			short_text = "";
			
			String newsBlockStyle = this.getNewsBlockStyle();
			
			String item = "";
			
			link = simpleLocalePrefix + this.getPathForPage(beans_new[i].getId());
			
			if (beans_new[i].hasImage()) {
				
				image = FrontOffice.CONTEXT + "/resource/id" + beans_new[i].getImageId() + "_sid" + getSiteId();
				
			}
			else {
				image = this.getDefaultImageLink();
			}
			
			if (beans_new[i].isHasSummary()) {

				short_text = beans_new[i].getSummary();
				
			}
			
			subject = beans_new[i].getTitle();
			
			// Tags are replaced one after another on the growing text, so text inserted by an
			// earlier step is scanned by the later ones. The date uses the MEDIUM style of the
			// given locale.
			item = TextUtils.replaceAll(newsBlockStyle, DATE_TAG, DateFormat
					.getDateInstance(DateFormat.MEDIUM, new Locale(locale))
					.format(new Date(beans_new[i].getPublishDate())));

			item = TextUtils.replaceAll(item, SUMMARY_TAG, short_text);
			
			item = TextUtils.replaceAll(item, TITLE_TAG, subject);
			
			item = TextUtils.replaceAll(item, NEWS_LINK_TAG, link);
		
			item = TextUtils.replaceAll(item, IMAGE_LINK_TAG, image);
		
			result = result + item;
			
		}		

		result += this.getEndBlockStyle();
		
		return result;

	}

	// Сортировка новостей по дате публикации
	private void sortByData(ElementForMenuBean[] array) {
		for (int i = 0; i < array.length; i++) {
			for (int j = i+1; j < array.length; j++) {
				if (array[j].getPublishDate() > array[i].getPublishDate()) {
					ElementForMenuBean swap = array[j];
					array[j] = array[i];
					array[i] = swap;
				}
			}
		}
	}

	// Вернуть идентификаторы разделов
	private long[] getSectionIds() {

		// Each source element must be a Data here.
		long ids[] = new long[source.size()];

		for (int i = 0; i < source.size(); i++) {

			ids[i] = ((Data) source.get(i)).getId();

		}

		return ids;

	}
	
	/**
	 * Returns "" and logs if the lookup fails, including when pos is out of range.
	 */
	public String getSourcePath(int pos) {

		String path = "";

		try {

			path = Engine.getInstance().getPath(((Data) source.get(pos)).getId(),
					this.getSiteId());

		} catch (Exception e) {

			Log2.logError(getClass(), e);

		}

		return path;

	}

	/**
	 * @return Вернет true, если дата подходит
	 */
	private boolean isIvailableData(Page entity, String path) {

		Engine engine = Engine.getInstance();

		// проверяем, страница только опубликована или удалена

		if ((entity.getState() & 40) != 40) {
			return false;
		} else {
			// проверяем, страница активна ли
			if (!entity.getStatus()) {
				return false;
			} else {
				// проверяем - новость это или нет, если нет, то дальше не
				// проверяем
				if (!entity.isNews()) {
					return false;
				} else {
					// проверяем, не снята ли новость с публикации
					if ((entity.getUnpublicationTime() != 0)
							&& (entity.getUnpublicationTime() < System
									.currentTimeMillis()))
						return false;
					else
						// проверяем видимость страницы
						try {
							if (engine.hasPageLanguage(entity.getId(), path,
									this.getSiteId()))
								return true;
							else
								return false;
						} catch (Exception e) {
							return false;
						}
				}
			}
		}
	}

	public void destroy() {

	}

	public void init() {

	}

	// Установка настроек модуля
	public void setConfiguration(Map map) {

		parameters = new HashMap();

		if (map == null)
			map = new HashMap();
		parameters.putAll(map);

		if (map.containsKey("name")) {

			this.setName(NameSanitizer.sanitize(((String[]) parameters.get("name"))[0]));

		}
		
		if (map.containsKey("beginBlockStyle")) {
			this.setBeginBlockStyle(((String[]) map.get("beginBlockStyle"))[0]);		
		}

		if (map.containsKey("endBlockStyle")) {
			this.setEndBlockStyle(((String[]) map.get("endBlockStyle"))[0]);
		}
		
		if (map.containsKey("newsBlockStyle")) {
			this.setNewsBlockStyle(((String[]) map.get("newsBlockStyle"))[0]);
		}
		
		if (map.containsKey("defaultImageLink")) {
			this.setDefaultImageLink(((String[]) map.get("defaultImageLink"))[0]);
		}
		
		if (map.containsKey("defaultImageName")) {
			this.setDefaultImageName(((String[]) map.get("defaultImageName"))[0]);
		}

		if (map.containsKey(this.NEWS_COUNT_FIELD_NAME)) {
			// A non-numeric value throws NumberFormatException out of this method.
			this.setNewsCount(Integer.parseInt(((String[]) map.get(this.NEWS_COUNT_FIELD_NAME))[0]));
		}

		if (map.containsKey("showAllNews")) {
			this.setShowAllNews(((String[]) map.get("showAllNews"))[0]);
		}
		else {
			String[] vals = {"false"};
			this.parameters.put("showAllNews", vals);
		}
		
		try {

			if (parameters.get("source") != null) {

				String source = "";

				// Set именно такого типа в ситуации, когда страница только
				// создана,
				// поэтому параметров нет, следует обнулить таблицу и установить
				// данные из map

				if (parameters.get("source") instanceof String[]) {

					source = TextUtils
							.joinCommas((String[]) parameters.get("source"));

					this.source = new ArrayList(WordExtractor.wordList(source));

					// Теперь id's разделов в source

					for (int i = 0; i < this.source.size(); i++) {
						try {
							long id = new Long(this.source.get(i).toString());
							Entity entity = Engine.getInstance().getEntity(
									id, getSiteId());
							if (entity != null) {
								this.source.set(i, entity);
							} else {
								this.source.remove(i);
								i--;
							}
						} catch (Exception E) {
							// Если не разобранно просто удаляем не
							// разобранный
							this.source.remove(i);
							i--;
						}
					}

				} else if (parameters.get("source") instanceof String) {

					source = map.get("source").toString();
					this.source = new ArrayList(WordExtractor.wordList(source));
					// Теперь id's разделов в source

					for (int i = 0; i < this.source.size(); i++) {
						try {
							long id = new Long(this.source.get(i).toString());
							Entity entity = Engine.getInstance().getEntity(
									id, getSiteId());
							if (entity != null) {
								this.source.set(i, entity);
							} else {
								this.source.remove(i);
								i--;
							}
						} catch (Exception E) {
							// Если не разобранно просто удаляем не
							// разобранный
							this.source.remove(i);
							i--;
						}
					}

				}

				else {

					// Теперь в source лежат сущности,
					// собираем их идентификаторы

					ArrayList ids = new ArrayList();
					for (int i = 0; i < this.source.size(); i++)
						ids.add(new Long(((Entity) this.source.get(i))
								.getId()));

					parameters.put("source", ids.toString());

				}

			}
		} catch (NullPointerException npe) {

			Log2.logError(this.getClass(), npe);
		}

		this.setParamsMap(parameters);

	}

	/**
	 * Shifts every stored source id by increment_id and keeps only ids that resolve to an entity.
	 * For example, ids {"10","12"} with increment 100 look up 110 and 112. A missing or non-Long
	 * increment is logged and counts as 0. A String source is split into its ids; any other source
	 * that is not String[] is logged and ends up as an empty array.
	 */
	public void updateData(Map data) {

		if (data.containsKey("increment_id")) {
			HashMap conf = (HashMap) getConfiguration();
			ArrayList result = new ArrayList(0);

			String[] ids = new String[0];
			long increment = 0;

			if (conf.containsKey("source")) {
				try {

					if (conf.get("source") instanceof String)
						ids = (String[]) WordExtractor.wordList(conf.get("source").toString()).toArray(new String[0]);
					else
					ids = (String[]) conf.get("source");
				} catch (Exception e) {

					Log2.logError(this.getClass(), e);

				}
			}

			try {

				increment = ((Long) data.get("increment_id")).longValue();
			} catch (Exception e) {

				Log2.logError(this.getClass(), e);
			}

			Entity entity = null;

			for (int i = 0; i < ids.length; i++) {

				try {
					long remoteId = new Long(ids[i]).longValue();

					entity = Engine.getInstance().getEntity(
							remoteId + increment, this.getSiteId());

					if (entity != null) {

						result.add(String.valueOf(entity.getId()));

					}

				} catch (Exception ex) {
				}

			}

			conf.put("source", (String[]) result.toArray(new String[0]));

			this.setParamsMap(conf);

		}

	}

	/**
	 * Copies every declared field by reflection, so the copy shares parameters and newsBeans.
	 * Fields that cannot be set, such as finals, are skipped silently. The copy then gets its own
	 * source list, but the elements in that list are still shared.
	 */
	public Object clone() {

		SmartNewsLine newModule = new SmartNewsLine();

		Field[] fields = this.getClass().getDeclaredFields();

		for (int i = 0; i < fields.length; i++) {

			try {

				fields[i].set(newModule, fields[i].get(this));

			} catch (Exception e) {
			}
		}

		newModule.source = (ArrayList) source.clone();

		newModule.setId(this.getId());
		
		newModule.setSiteId(this.getSiteId());
		
		newModule.setName(this.getName());
		
		return newModule;
	}

	public void notify(int message, long sender, long target,
			String message_data) {
	}

	public int[] getListenerMessage() {
		return new int[0];
	}

	/**
	 * Установить разделы-источники, из которых отбираются новости.
	 * @param source Список разделов
	 */
	public void setSource(ArrayList source) {
		this.source = source;

	}

	public ArrayList getSource() {
		return this.source;
	}
	
	/**
	 * Установить стиль для начала всего блока новостей
	 * @param style Стиль для блока
	 */
	public void setBeginBlockStyle(String style) {
		this.beginBlockStyle = style;
	}
	
	/**
	 * @return Стиль для блока новостей
	 */
	public String getBeginBlockStyle() {
		return this.beginBlockStyle;
	}

	/**
	 * Установить стиль для конца всего блока новостей
	 * @param style Стиль для блока
	 */
	public void setEndBlockStyle(String style) {
		this.endBlockStyle = style;
	}
	
	/**
	 * @return Стиль для блока новостей
	 */
	public String getEndBlockStyle() {
		return this.endBlockStyle;
	}
	
	/**
	 * Установить стиль для отображаемых в модуле новостей
	 * @param style Стиль-разметка для одной новости
	 */
	public void setNewsBlockStyle(String style) {
		this.newsBlockStyle = style;
	}
	
	/**
	 * @return Текущий стиль для новостей
	 */
	public String getNewsBlockStyle() {
		return this.newsBlockStyle;
	}

	/**
	 * Установить ссылку по-умолчанию на картинку, если у новости не выбрана ни одна из картинок
	 * @param image Ссылка на картинку
	 */
	public void setDefaultImageLink(String image) {
		this.defaultImageLink = image;
	}
	
	/**
	 * @return Ссылка по умолчанию на картинку для новостей.
	 */
	public String getDefaultImageLink() {
		return this.defaultImageLink;
	}
	
	/**
	 * Установка имени ресурса, указывающего на картинку по-умолчанию для новости
	 * @param name Имя используемого ресурса
	 */
	public void setDefaultImageName(String name) {
		this.defaultImageIdName = name;
	}
	
	/**
	 * @return Имя ресурса для картинки по-умолчанию
	 */
	public String getDefaultImageName() {
		return this.defaultImageIdName;
	}

	/**
	 * @return Список новостей на обработку
	 */
	public List getNewsBeans() {
		return newsBeans;
	}

	/**
	 * Уставнока списка новостей на обработку.
	 * @param newsBeans Список новостей.
	 */
	public void setNewsBeans(List newsBeans) {
		this.newsBeans = newsBeans;
	}

}
