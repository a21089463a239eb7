package net.fenlenex.cms.view.beans;

import java.util.Locale;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Data;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Java-bean класс выполняющий обработку информации принятой из БД по разеделам
 * документарого сайта.
 */
public class SectionListBean {
	/**
	 * Это короткое название раздела документарного сайта
	 */
	private String name;
	/**
	 * Признак доступности раздела в иерархии сайта
	 */
	private String available;
	/**
	 * ИФО администратора раздела
	 */
	private String admin;
	/**
	 * Уникальный идентификатор раздела в рамках путей в иерархии сайта
	 */
	private long id;
	/**
	 * Флаг ссылочного раздела, данный обьект такой не является
	 */
	private boolean link = false;
	/**
	 * Это обьект доступа к ядру Engine - является вариантом реализации шаблона
	 * Singleton.
	 */
	private Engine engine = Engine.getInstance();
	/**
	 * Обьект доступа к ресурсам локалей.
	 */
	private BundleCache cache = new BundleCache();
	/**
	 * Точка отображения раздела в иерархии сайта
	 */
	private int zIndex;

	/**
	 * Это конструктор класса, который создает новый обьект и инициализирует его
	 * навснвании переданных данных.
	 *
	 * @param section это объект раздела по которому породится java-bean обертка
	 * @param locale это локаль языка для которого создается инстанс обьекта
	 * 
	 * @exception DatabaseException ошибка запроса данных из БД
	 * @exception CacheException ошибка запроса данных из кэша
	 */
	public SectionListBean(Data section, Locale locale) throws DatabaseException, CacheException {
		User u = null;
		// The argument must be a Section. Any other Data fails here with ClassCastException.
		Section s = (Section)section;

		this.name = s.getName();
		this.zIndex = s.getZIndex();
		this.id = s.getId();
		// Availability is localized text from the sectionlistbean.yes/no keys.
		this.available = s.getStatus() ? cache.getString(locale, "sectionlistbean.yes") : cache.getString(locale, "sectionlistbean.no"); //$NON-NLS-1$ //$NON-NLS-2$

		// Both lookup failures fall back to the localized "deleted user" text for the
		// administrator.
		try {
			u = engine.getUser(s.getAdminID());
		} catch(DatabaseException exception) {
            u = null;
        } catch (CacheException exception) {
            u = null;
        }

		if (u==null)
			this.admin = cache.getString(locale, "errors.deleteduser"); //$NON-NLS-1$
		else
			this.admin = (new StringBuffer()).append(u.getFirstName()).append(" ").append(u.getLastName()).toString(); //$NON-NLS-1$
	}

	/**
	 * Это метод возвращает shotcat Администратора
	 *
	 * @param lenght это необходимая длинна строки
	 * @return shotcat администратора
	 */
	public String getShortAdmin(int lenght) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(this.admin, lenght);
	}

	/**
	 * Это метод возвращает строковое значение полного имени администратора, если
	 * такое данное указано.
	 *
	 * @return полное имя администратора раздела
	 */
	public String getAdmin() {
		return this.admin;
	}

	/**
	 * Это метод возвращает строковое значение активности записи о разделе
	 *
	 * @return значение доступности подраздела
	 */
	public String isAvailable() {
		// Returns the localized availability text rather than a boolean, despite the "is" prefix.
		return this.available;
	}

	/**
	 * Это метод возвращает ссылку на обьект доступа к ядру Engine
	 *
	 * @return ссылка на обьект доступа к ядру Engine
	 */
	public Engine getEngine() {
		return this.engine;
	}

	/**
	 * Это метод возвращает уникальный идентификатор подраздела.
	 *
	 * @return уникальный идентификатор подраздела
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Это метод возвращает shotcat имени подраздела.
	 *
	 * @param lenght это необходимая длинна строки
	 * @return shotcat имени подраздела
	 */
	public String getShortName(int lenght) {
		return net.fenlenex.cms.logic.util.TextUtils.wrapHtmlLines(this.name, lenght);
	}

	/**
	 * Это метод возвращает имя подраздела.
	 *
	 * @return имя подраздела
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Это метод возвращает признак подраздела, именно является ли он ссылкой
	 * или нет.
	 *
	 * @return признак того, что это есть ссылочный раздел
	 */
	public boolean isLink() {
		// link is only given its initializer, so this always returns false.
		return this.link;
	}

	public int getZIndex() {
		return zIndex;
	}

	public void setZIndex(int zIndex) {
		this.zIndex = zIndex;
	}

}
