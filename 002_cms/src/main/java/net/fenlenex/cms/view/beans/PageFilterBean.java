package net.fenlenex.cms.view.beans;

/**
 * Фильтр списка страниц.
 */
public class PageFilterBean {
	/**
	 * Название страницы
	 */
	private String title = ""; //$NON-NLS-1$
	/**
	 * Название выбранного раздела сайта
	 */
	private String section = ""; //$NON-NLS-1$
	/**
	 * Код статуса страницы
	 */
	private int status = -1;
	/**
	 * Код автора страницы
	 */
	private String author = ""; //$NON-NLS-1$
	/**
	 * Код признака публичности страницы
	 */
	private int publicity = -1;
	/**
	 * Признак активности фильтра
	 */
	private boolean active = false;
	/**
	 * Колонка с активной сортировкой
	 */
	private int column = 0;
	/**
	 * Порядок сортировки
	 */
	private boolean sort = true;


	/**
	 * Установить значение строки, по которой выполняется отработка фильтра
	 *
	 * @param title значение строки фильтрации
	 */
	public void setTitle(String title) {
		// Setters store values as given, so a null can replace the "" defaults.
		this.title = title;
	}

	/**
	 * Получить значение строки фильтрации
	 *
	 * @return значение строки фильтрации
	 */
	public String getTitle() {
		return this.title;
	}

	/**
	 * Установить раздел сайта
	 *
	 * @param section раздел сайта
	 */
	public void setSection(String section) {
		this.section = section;
	}

	/**
	 * Получить значение раздел сайта
	 *
	 * @return значение раздел сайта
	 */
	public String getSection() {
		return this.section;
	}

	/**
	 * Установить код статуса страницы
	 *
	 * @param status код статуса страницы
	 */
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Получить код статуса страницы
	 *
	 * @return код статуса страницы
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Установить код автора
	 *
	 * @param id код автора
	 */
	public void setAuthor(String id) {
		this.author = id;
	}

	/**
	 * Получить код автора
	 *
	 * @return код автора
	 */
	public String getAuthor() {
		return this.author;
	}

	/**
	 * Установить код признака публичности
	 *
	 * @param status код признака публичности
	 */
	public void setPublicity(int status) {
		this.publicity = status;
	}

	/**
	 * Получить код признака публичности
	 *
	 * @return код признака публичности
	 */
	public int getPublicity() {
		return this.publicity;
	}

	/**
	 * Получить справочный признак активности фильтра на странице
	 * в случае <b>true</b> фильтр активен
	 *
	 * @return признак активности фильтра
	 *
	 */
	public boolean isActive() {
		return this.active;
	}

	/**
	 * Получить признак активности фильтра в виде "on" если фильтр активен
	 * и "off" в противном случае
	 *
	 * @return "on" в случае если фильтр активен и "off" в противном случае
	 */
	public String getActive() {
		return this.active ? "on" : "off"; //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Установить активность фильтра
	 *
	 * @param flag если <b>true</b> то фильтр активен
	 */
	public void setActive(boolean flag) {
		this.active = flag;
	}

	/**
	 * Получить справочный признак доступности сортировки на странице
	 * в случае <b>true</b> сортировка доступа
	 *
	 * @param column колонка для которой производится проверка
	 *
	 * @return признак доступности сортировки
	 *
	 */
	public boolean getAvailableSort(int column) {
		// For the active column this returns the inverse of the current order. Every other column
		// returns true. For example, with column 2 and sort true, column 2 gives false and column
		// 1 gives true.
		if (this.column == column)
			return (!this.sort);
		return true;
	}

	/**
	 * Получить справочный признак активности сортировки на странице
	 *
	 * @param column колонка для которой производится проверка
	 *
	 * @return признак активности сортировки
	 */
	public Boolean getSort(int column) {
		// Returns null for inactive columns so the view can tell "not sorted" apart from either
		// direction.
		if (this.column == column)
			return new Boolean(this.sort);
		return null;
	}

	/**
	 * Получить порядок сортировки
	 *
	 * @return порядок сортировки
	 */
	public boolean getSort() {
		return this.sort;
	}

	/**
	 * Получить номер активной сортировки
	 *
	 * @return номер активной сортировки
	 */
	public int getColumn() {
		return this.column;
	}

	/**
	 * Установить порядок сортировки и номер активной колонки
	 *
	 * @param column номер активной колонки
	 * @param sort порядок сортировки
	 */
	public void setSort(int column, boolean sort) {
		// Column and order are set together with no toggling or range check. The caller decides
		// the direction.
		this.column = column;
		this.sort = sort;
	}

}
