package net.fenlenex.cms.view.beans;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;

/**
 * This class holds properties used to create a proper error output.
 *
 * Besides the message and the return URL it holds the contact information
 * of the administrative user of the given site.
 *
 * The 'Ok' button is only presented if a return URL is given.
 */
public class ErrorMessageBean
{
	 private String message;
	 private String url = null;
	 private String email = null;
	 private String telephone = null;

	/** Creates an error message without a return URL. */
	public ErrorMessageBean(String message)
	{
		// With url null the OK button is hidden. Site id -1 is passed on to the admin lookup.
		this(message, null, -1);
	}

	/** Creates an error message that redirects to 
	  * the specified URL when the "Ok" button is pressed. */
	 public ErrorMessageBean(String message, String defaultLocation, long siteId)
	 {
		 this.message = message;
		 url = defaultLocation;

		 // Query the administrator of the site; if this fails with a checked exception,
		 // fall back to the engine's default administrator.
		 User admin = null;
		 Engine engine = Engine.getInstance();
		 try
		 {
			 // Only checked exceptions fall back to the default administrator. A RuntimeException
			 // leaves admin null with no fallback.
			 admin = engine.getUser(engine.getSite(siteId).getAdminID());
		 }
		 catch (RuntimeException e)
		 {
			 // Ignored.
		 }
		 catch (Exception e)
		 {
			 try
			 {
				admin = engine.getSupportUser();
			 }
			 catch (Exception ex)
			 {
				 // Ignored, no contact information is available.
			 }
		 }

		 // Without an admin, email and telephone stay null.
		 if (admin != null)
		 {
			 telephone = admin.getWorkPhone();
			 email =  admin.getEmail();
		 }
	 }

	/** This method returns the message property. */
	public String getMessage() { return message; }

	/** This method returns the URL where the application should be redirected to. */
	public String getUrl() { return url; }

	/** This method returns the administrative user's email. */
	public String getEmail() { return email; }

	/** This method returns the administrative user's telephone. */
	 public String getTelephone() { return telephone; }

	 /** This method returns whether the OK button should be displayed or not. */
	 public boolean isOkButton() { return url != null; }
}
