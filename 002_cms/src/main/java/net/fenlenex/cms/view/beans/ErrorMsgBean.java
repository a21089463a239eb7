package net.fenlenex.cms.view.beans;

/**
 * This is a JavaBean holding an error message.
 **/
public class ErrorMsgBean
{
	private String errormsg;
	
	public ErrorMsgBean()
	{
		// Empty rather than null, so printing it shows nothing.
		errormsg = "";	
	}

	public ErrorMsgBean(String msg)
	{
		errormsg = msg;
	}

	public void setErrormsg(String msg)
	{
		errormsg = msg;
	}
	
	public String getErrormsg()
	{
		return errormsg;
	}
	
	/**
	 * Lets the bean be printed directly as its message.
	 */
	public String toString()
	{
		return errormsg;
	}
}
