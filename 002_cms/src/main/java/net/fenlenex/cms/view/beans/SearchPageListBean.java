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
 * Java-bean класс выполняющий обработку информации принятой из БД по страницам
 * документарого сайта.
 *
 */
public class SearchPageListBean {
	/**
	 * КОроткое название страницы раздела
	 */
	private String name;
	/**
	 * Текстовое обозначение статуса страницы
	 */
	private String status;
	/**
	 * Раздел сайта в котором расположена страница сайта
	 */
	private String section;
	/**
	 * ИФО авторв страницы
	 */
	private String author;
	/**
	 * Признак доступности страницы с точки зрения ее администратора
	 */
	private String available;
	/**
	 * Уникальный идентификатор страницы в рамках сайта
	 */
	private long id;
	/**
	 * Обьект доступа к ядру Engine - является вариантом реализации шаблона
	 * Singleton.
	 */
	private Engine engine = Engine.getInstance();
	/**
	 * Обьект доступа к ресурсам локалей.
	 */
	private BundleCache cache = new BundleCache();

	public SearchPageListBean(
		Page page,
		User user) throws DatabaseException, CacheException {

		User u = null;
		// The locale is built from the user's language code with an empty country, not from
		// user.getLocale().
		Locale locale = new Locale(user.getLanguage(), ""); //$NON-NLS-1$

		this.id = page.getId();
		this.name = page.getName();

		// Section lookup failures propagate from the constructor. Only the author lookup below is
		// tolerated.
		this.section = engine.findSection(page.getParentId(), user.getSiteId()).getName();

		// Both lookup failures fall back to the localized "deleted user" text.
		try {
			u = engine.getUser(page.getAuthorId());
		} catch(DatabaseException exception) {
			u = null;
		} catch (CacheException exception) {
		    u = null;
		}

		if (u==null)
			this.author = cache.getString(locale, "errors.deleteduser"); //$NON-NLS-1$
		else
			this.author = (new StringBuffer()).append(u.getFirstName()).append(" ").append(u.getLastName()).toString(); //$NON-NLS-1$

		// The state is passed through as is, with no separate text for error pages.
		this.status = (new PageStatus(locale)).idToStatus(page.getState());
		// Availability is localized text from the pagespage.true/false keys.
		this.available = page.getStatus() ? cache.getString(locale, "pagespage.true") : cache.getString(locale, "pagespage.false"); //$NON-NLS-1$ //$NON-NLS-2$

	}

	/**
	 * Get id
	 *
	 * @return id
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Get shotcat name
	 *
	 * @param length
	 * @return shotcat name
	 */
	public String getShortName(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(this.name, length);
	}

	/**
	 * Get name
	 *
	 * @return name
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get shotcat section
	 *
	 * @param length
	 * @return shotcat section
	 */
	public String getShortSection(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(this.section, length);
	}

	/**
	 * Get section
	 *
	 * @return section
	 */
	public String getSection() {
		return this.section;
	}

	/**
	 * Get shotcat author
	 *
	 * @param length
	 * @return shotcat author
	 */
	public String getShortAuthor(int length) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(this.author, length);
	}

	/**
	 * Get author
	 *
	 * @return author
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * Get status
	 *
	 * @return status
	 */
	public String getStatus() {
		return this.status;
	}

	/**
	 * Get available
	 *
	 * @return available
	 */
	public String getAvailable() {
		return this.available;
	}

}
