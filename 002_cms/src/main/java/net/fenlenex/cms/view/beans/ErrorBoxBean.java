package net.fenlenex.cms.view.beans;

/**
 * This bean class constitutes a holder for a hint box text and title.
 **/
public class ErrorBoxBean
{
	/**
	 * Fixed at construction; actions store it in the session as "hint".
	 */
	private String title, msg;

	/**
	 * This Constructor sets the title and msg properties.
	 * @param _title
	 * @param _message
	 */
	public ErrorBoxBean(String _title, String _message)
	{
		title = _title;
		msg = _message;
	}

	/**
	 * This method returns the msg property.
	 * @return msg
	 */
	public String getMsg()
	{
		return msg;
	}

	/**
	 * This method returns the title property.
	 * @return title
	 */
	public String getTitle()
	{
		return title;
	}
}
