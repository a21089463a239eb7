package net.fenlenex.cms.view.beans;

import java.util.Locale;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.l10n.PageStatus;

/**
 * Bean-обертка для страниц раздела сайта для отображения страниц в
 * представлении.
 */
public class PListBean {
	/**
	 * Уникальный идентификатор страницы
	 */
	private long id;
	/**
	 * Название пользовательской страницы
	 */
	private String name;
	/**
	 * Раздел сайта в котором расположена страница
	 */
	private String section;
	/**
	 * ИФО автора страницы
	 */
	private String author;
	/**
	 * Текстовый статус страницы
	 */
	private String status;
	/**
	 * Текстовое представление доступности страницы
	 */
	private String available;
	/**
	 * языковой тег языка страницы
	 */
	private String language;
	/**
	 * Очередность отображения страниц в разделе сайта
	 */
	private int zIndex;
	/**
	 * Ссылка на ядро Контент Сервера.
	 */
	private Engine engine = Engine.getInstance();
	/**
	 * Ресурсы локалей.
	 */
	private BundleCache cache = new BundleCache();

	/**
	 * Создание Bean-обертки страницы, инициализированной переданными обьектами.
	 *
	 * @param page запрашиваемаяя страница
	 * @param user текущий пользователь
	 * @exception DatabaseException ошибка БД
	 * @exception CacheException ошибка Engine
	 */
	public PListBean(Page page,
					 User user) throws DatabaseException, CacheException {

		User u = null;
		// Text is localized with the user's own locale.
		Locale locale = user.getLocale();

		this.id = page.getId();
		this.name = page.getName();
		this.language = page.getLanguage();
		this.zIndex = page.getZIndex();

		// Failures of the section lookup propagate out of the constructor. Only the author lookup
		// below is tolerated.
		this.section = engine.findSection(page.getParentId(), user.getSiteId()).getName();

		// Only CacheException is caught here, and a missing author gets the localized "deleted
		// user" text. DatabaseException still propagates.
		try {
			u = engine.getUser(page.getAuthorId());
		} catch(CacheException exception) {
			u = null;
		}

		if (u==null)
			this.author = cache.getString(locale, "errors.deleteduser"); //$NON-NLS-1$
		else
			this.author = (new StringBuffer()).append(u.getFirstName()).append(" ").append(u.getLastName()).toString(); //$NON-NLS-1$

		PageStatus status=new PageStatus(locale);

		// Error pages pass Integer.MIN_VALUE instead of their state, so PageStatus gives them a
		// separate text.
		if (!page.isErrorPage())
			this.status = status.idToStatus(page.getState());
		else
			this.status = status.idToStatus(Integer.MIN_VALUE);

		// Availability is stored as localized text from the pagespage.true/false keys, not as a
		// boolean.
		this.available = page.getStatus() ? cache.getString(locale, "pagespage.true") : cache.getString(locale, "pagespage.false"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Получить уникальный идентификатор страницы
	 *
	 * @return уникальный идентификатор страницы
	 */
	public long getId() {
		return id;
	}

	public String getLanguage() {
		return this.language;
	}

	public String getName() {
		return this.name;
	}

	public String getShortName(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(name, length);
	}

	public String getSection() {
		return this.section;
	}

	public String getShortSection(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(section, length);
	}

	public String getAuthor() {
		return this.author;
	}

	public String getShortAuthor(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(author, length);
	}

	public String getStatus() {
		return this.status;
	}

	public String getAvailable() {
		return this.available;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

}
