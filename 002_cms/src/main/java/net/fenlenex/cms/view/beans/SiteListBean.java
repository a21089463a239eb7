package net.fenlenex.cms.view.beans;

import net.fenlenex.cms.kernel.Site;

/**
 * Java-bean класс для преобразования представления данных о нескольких сайтах
 * CMS, и выдачи данных этих сайтов в представление web-интерфейса этих сайтов.
 */
public class SiteListBean {
	/**
	 * это короткое название сайта
	 */
	private String name;
	/**
	 * это основное доменное имя сайта
	 */
	private String domain;
	/**
	 * это числовой идентификатор сайта контент сервера
	 */
	private long id;

	/**
	 * конструирует новый Java-bean по переданным данным - создание стандартного
	 * представления записи о сайте в CMS.
	 *
	 * @param site объект доступа к информация о сайте CMS(Content Server)
	 */
	public SiteListBean(Site site) {
		// Values are copied once at construction, so later changes to the Site are not reflected.
		this.name = site.getName();
		// The domain holds site.getURL() exactly as returned.
		this.domain = site.getURL();
		this.id = site.getId();
	}

	/**
	 * геттер для имени сайта
	 *
	 * @return значение короткого имени сайта
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Это геттер для получения основного доменного имени сайта
	 *
	 * @return основное доменное имя cайта
	 */
	public String getDomain() {
		return this.domain;
	}

	/**
	 * Это геттер, посредством которого возвращается числовой идентификатор сайта
	 *
	 * @return числовой идентификатор сайта
	 */
	public long getId() {
		return this.id;
	}

}
