package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.l10n.PageStatus;

/**
 * Java-bean класс выполняющий обработку информации принятой из БД по страницам
 * документарого сайта.
 */
public class PageListBean {
	/**
	 * Кодовый номер статуса страницы
	 */
	private int status;
	/**
	 * Короткое название страницы
	 */
	private String name;
	/**
	 * ИФО автора страницы
	 */
	private String author;
	/**
	 * Дата публикации страницы
	 */
	private String publdate;
	/**
	 * Дата снятия с публикации страницы
	 */
	private String unpubldate;
	/**
	 * Признак доступности страницы
	 */
	private String available;
	/**
	 * Имя файла с иконкой обозначения статуса страницы
	 */
	private String image;
	/**
	 * Обозначение статуса страницы в текстовом виде
	 */
	private String alt;
	/**
	 * Номер идентификатора страницы
	 */
	private long id;
	/**
	 * Объект доступа к ядру Engine - является вариантом реализации шаблона
	 * Singleton.
	 */
	private Engine engine = Engine.getInstance();
	/**
	 * Обьект доступа к ресурсам локалей.
	 */
	private BundleCache cache = new BundleCache();
	/**
	 * Очередность отображения страниц в разделе сайта
	 */
	private int zIndex;

	/**
	 * Создать Bean-обертку страницы для отображения в списке страниц.
	 */
	public PageListBean(Data page, Locale locale, long user_id) throws DatabaseException {
		User u = null;
		// The argument must be a Page. Any other Data fails here with ClassCastException.
		Page p = (Page)page;
		this.id=p.getId();
		this.name=p.getName();
		this.zIndex = p.getZIndex();
		// Error pages take the status text for Integer.MIN_VALUE rather than their stored state.
		if (!p.isErrorPage())
			this.alt=(new PageStatus(locale)).idToStatus(p.getState());
		else
			this.alt=(new PageStatus(locale)).idToStatus(Integer.MIN_VALUE);
		// Иконка по коду статуса страницы
		switch (p.getState()) {
            // Only these state codes have icons. Code 1 alone also depends on the error-page flag,
            // and any other code leaves the image name empty.
            case 1:
				if (p.isErrorPage())
					this.image="error_page.gif";
				else
					this.image="icon4s.gif"; //$NON-NLS-1$
				break;
            case 2:
				this.image="icon2s.gif"; //$NON-NLS-1$
				break;
            case 4:
				this.image="icon3s.gif"; //$NON-NLS-1$
				break;
            case 8:
				this.image="icon1s.gif"; //$NON-NLS-1$
				break;
            case 24:
				this.image="icon5s.gif"; //$NON-NLS-1$
				break;
            case 40:
				this.image="icon7s.gif"; //$NON-NLS-1$
				break;
            case 72:
				this.image="icon6s.gif"; //$NON-NLS-1$
				break;
            case 152:
				this.image="icon5s_changed.gif"; //$NON-NLS-1$
				break;
            case 168:
				this.image="icon7s_changed.gif"; //$NON-NLS-1$
				break;
            case 200:
				this.image="icon6s_changed.gif"; //$NON-NLS-1$
				break;
			default:
				this.image=""; //$NON-NLS-1$
				break;
		}
		// Both lookup failures are treated like a missing author and shown with the "deleted user"
		// text.
		try {
			u = engine.getUser(p.getAuthorId());
		} catch(DatabaseException exception) {
			u = null;
		} catch (CacheException exception) {
		    u = null;
		}
		// The raw state code is kept even for error pages, while alt uses the error-page text.
		this.status = p.getState();
		
		if (u==null) {
			this.author = cache.getString(locale, "errors.deleteduser"); //$NON-NLS-1$
		} else {
			this.author = (new StringBuffer()).append(u.getFirstName()).append(" ").append(u.getLastName()).toString(); //$NON-NLS-1$
		}
		
		// Availability is localized text from the pagelistbean.yes/no keys.
		this.available = p.getStatus() ? cache.getString(locale, "pagelistbean.yes") : cache.getString(locale, "pagelistbean.no"); //$NON-NLS-1$ //$NON-NLS-2$
		this.publdate = ""; //$NON-NLS-1$
		// A time of 0 means "not set" and yields an empty string. Any other value, negative
		// included, is formatted as a date.
		if (p.getPublicationTime()!=0)
			this.publdate = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(p.getPublicationTime()));
		
		this.unpubldate = ""; //$NON-NLS-1$
		if (p.getUnpublicationTime()!=0)
			this.unpubldate = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(p.getUnpublicationTime()));
	}

	/**
	 * Get shotcat author
	 *
	 * @param length макисмальная длина строки
	 *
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
	 * Get available
	 *
	 * @return available
	 */
	public String getAvailable() {
		return this.available;
	}

	/**
	 * Get shotcat name
	 *
	 * @param length макисмальная длина строки
	 *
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
	 * Get publish date
	 *
	 * @return publish date
	 */
	public String getPubldate() {
		return this.publdate;
	}

	/**
	 * Get status
	 *
	 * @return status
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Get unpublish date
	 *
	 * @return unpublish date
	 */
	public String getUnpubldate() {
		return this.unpubldate;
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
	 * Get status alt
	 *
	 * @return status alt
	 */
	public String getAlt() {
		return this.alt;
	}

	/**
	 * Get status image
	 *
	 * @return status image
	 */
	public String getImage() {
		return this.image;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}
}
