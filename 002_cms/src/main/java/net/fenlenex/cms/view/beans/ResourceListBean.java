package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.kernel.ResourceItem;
import net.fenlenex.cms.resource.BundleCache;

/**
 * Java-bean класс выполняющий обработку информации принятой из БД по ресурсам
 * документарого сайта.
 */
public class ResourceListBean {

	private String resourceName;
	private long id;
	private String fileName;
	private long size;
	private String type;
	private String date;
	private String icon;

	/**
	 * The no-argument constructor leaves every field at its default: null strings and zero
	 * numbers.
	 */
	public ResourceListBean() {
	}

	public ResourceListBean( ResourceItem resource, Locale locale )
	{
		BundleCache cache = new BundleCache();

		this.id = resource.getId();
		this.resourceName = resource.getName();
		this.fileName = resource.getLocation();
		// size is taken from getRank(), and the date is formatted from getSortOrder() read as
		// milliseconds.
		this.size = resource.getRank();
		this.type = resource.getType();
		this.date = DateFormat.getDateInstance(
			DateFormat.MEDIUM, locale).format( new Date (resource.getSortOrder()));

		String maintype = "";
		// The main type is the part before the first "/". For example, "image/png" gives the
		// "image" icon, while "foo/bar" or a type without "/" gives "unknown".
		if (this.type != null && this.type.indexOf("/") != -1)
			maintype = this.type.substring(0, this.type.indexOf("/"));
		if (maintype.equals("application"))
			this.icon = "application";
		else
		if (maintype.equals("audio"))
			this.icon = "audio";
		else
		if (maintype.equals("image"))
			this.icon = "image";
		else
		if (maintype.equals("text"))
			this.icon = "text";
		else
		if (maintype.equals("video"))
			this.icon = "video";
		else
		if (maintype.equals("x-world"))
			this.icon = "x-world";
		else
			this.icon = "unknown";

		// Для неопределившихся типов дается стандартное текстовое значение
		if (this.type == null || this.type.length() == 0 || this.type.equalsIgnoreCase("unknown"))
			this.type = cache.getString(locale, "resourceslistpage.type_unknown");

	}

	/**
	 * Get resourcename
	 *
	 * @return resourcename
	 */
	public String getResourcename() {
		return this.resourceName;
	}

	/**
	 * Get filename
	 *
	 * @return filename
	 */
	public String getFilename() {
		return this.fileName;
	}

	/**
	 * Get size
	 *
	 * @return size
	 */
	public long getSize() {
		return this.size;
	}

	/**
	 * Get resource type
	 *
	 * @return type
	 */
	public String getType() {
		return this.type;
	}

	/**
	 * Get publish date
	 *
	 * @return publish date
	 */
	public String getDate() {
		return this.date;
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
	 * Get resource icon
	 *
	 * @return resource icon
	 */
	public String getIcon() {
		return this.icon ;
	}

}
