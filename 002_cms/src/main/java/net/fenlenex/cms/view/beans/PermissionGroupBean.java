package net.fenlenex.cms.view.beans;

/**
 * Обьект класса <b>PermissionGroupBean</b> предназначен для хранения
 * краткой группы разрешений.
 */
public class PermissionGroupBean {
	/**
	 * Краткое название группы разрешений.
	 */
	private String desc;
	/**
	 * Массив разрешений.
	 */
	private PermissionStateBean[] states;

	/**
	 * Конструктор.
	 */
	public PermissionGroupBean() {
	}

	/**
	 * Конструктор.
	 */
	public PermissionGroupBean(String desc, PermissionStateBean[] states) {
		this.desc = desc;
		// The array is stored by reference, not copied. The no-argument constructor leaves desc
		// and states null.
		this.states = states;
	}

	/**
	 * Получить краткое название группы разрешений.
	 * @return краткое название группы разрешений
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * Получить массив разрешений.
	 * @return массив разрешений
	 */
	public PermissionStateBean[] getStates() {
		return states;
	}

}
