package net.fenlenex.cms.view.beans;

/**
 * Обьект класса <b>PermissionStateBean</b> предназначен для хранения состояния
 * разрешения.
 */
public class PermissionStateBean {
	/**
	 * true эсли разрешение включено.
	 */
	private boolean enabled=false;
	/**
	 * true эсли разрешение выключено.
	 */
	private boolean disabled=false;
	/**
	 * Уникальный класоворый идентификатор разрешения.
	 */
	private long id;
	/**
	 * Текстовое описание разрешения.
	 */
	private String desc;

	/**
	 * Конструктор.
	 * @param id Уникальный класоворый идентификатор разрешения.
	 * @param desc Текстовое описание разрешения.
	 * @param state Состояние разрешения.
	 */
	public PermissionStateBean(long id, String desc, int state) {
		this.id = id;
		this.desc = desc;
		// -1 means disabled, 0 means neither, and 1 means enabled. Any other value leaves both
		// flags false, as for 0, so enabled and disabled are never both true.
		switch (state) {
			case -1:
				enabled = false;
				disabled = true;
				break;
			case 0:
				enabled = false;
				disabled = false;
				break;
			case 1:
				enabled = true;
				disabled = false;
				break;
		}
	}

	/**
	 * true эсли разрешение включено.
	 * @return состояние разрешения
	 */
	public boolean getEnabled() {
		return enabled;
	}

	/**
	 * true эсли разрешение выключено.
	 * @return состояние разрешения
	 */
	public boolean getDisabled() {
		return disabled;
	}

	/**
	 * Уникальный класоворый идентификатор разрешения.
	 * @return уникальный класоворый идентификатор разрешения
	 */
	public long getId() {
		return this.id;
	}

	/**
	 * Текстовое описание разрешения.
	 * @return текстовое описание разрешения
	 */
	public String getDecs() {
		return this.desc;
	}

}
