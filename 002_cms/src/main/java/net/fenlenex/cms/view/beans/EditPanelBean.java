package net.fenlenex.cms.view.beans;

import java.util.Locale;

import javax.servlet.http.HttpSession;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.l10n.PageStatus;

/**
 * This class is the bean for the editpanels.
 * 
 * <br>
 * Its "mode" value is MODE_VIEW or MODE_EDIT.<br><br>
 */
public class EditPanelBean
{
    /** Mode indicators. */
    public static final int MODE_VIEW = 1;
    public static final int MODE_EDIT = 2;
    
	// The "*Button" properties hold the editPanel buttons state.
	// These buttons depend on user's role and the page status.
    private boolean editButton = false;
    private boolean saveAsDraftButton = false;
	private boolean saveAsCompletedButton = false;
    private boolean publishButton = false;
	private boolean rejectButton = false;
    private String style;
    private String status;
    private String author = "";
    private String name;
    private boolean locked = false;
    private boolean publicity;
    private String language;
    private long id;
    private int mode;
    private String template;
    
    /**
     * Prevents creating a bean without its page data.
     */
    private EditPanelBean()
    {

    }

    /**
     * This constructor sets the properties that decide which editpanel buttons
     * are shown (saveAs/save/publish/reject/edit).
     * @param xmlPart
     * @param page
     * @param session
     * @param mode
     * @param isLocked if true, no button property is set.
     */
    public EditPanelBean(XMLPart xmlPart, Page page, HttpSession session, int mode, boolean isLocked)
    {
        Engine logic = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();
		
        User user = (User) session.getAttribute("user");
        Locale locale = user.getLocale();
        this.mode = mode;
        name = xmlPart.getName();
        // True only when both bits 0x08 and 0x20 are set (0x28 = 40). State 40 or 168 gives true,
        // 24 gives false.
        publicity = ((xmlPart.getState() & 0x28) == 40);
        language = xmlPart.getLanguage();
		id = page.getId();
        status = new PageStatus(locale).idToStatus(page.getState()); // PageStatus depends on user's locale   

        try
        {
            // On a DatabaseException template stays null and author stays "". When the author
            // cannot be found, author stays "".
            template = logic.getTemplate(page.getTemplateID(),
	                                      user.getSiteId(), xmlPart.getLanguage()).getName();
	        
            User author = null;
            try
            {
	            author = logic.getUser(page.getAuthorId());
            }
            catch (CacheException ex)
            {
				author = null;		
            }
            
            if (author != null)
            {
                this.author = author.getFirstName() +" "+ author.getLastName();
            }
        }
        catch (DatabaseException ex)
        {     
            Log2.logError(this.getClass(), ex);
        }
        
        // Values 0 to 3 pick a corner and 4 the centre. Any other value uses the top right, like
        // 1.
        switch (user.getLayerPosition())
		{
			case 0:
				style="position:absolute; left:0; top:0;";
				break;

			case 1:
				style="position:absolute; right:0; top:0;";
				break;

			case 2:
				style="position:absolute; left:0; bottom:0;";
				break;

			case 3:
				style="position:absolute; right:0; bottom:0;";
				break;

			case 4:
				style="position:absolute; left:45%; top:40%;";
				break;

			default:
				style="position:absolute; right:0; top:0;";
		}
		
		// Set the lock mode  
		this.locked = isLocked;
		
		try
		{
			// A locked panel keeps every button false.
			if (!isLocked)
			{
				// Capability of the user checked for both own and other users' pages
				boolean publishingRights = logic.hasAnyPermission(user, 768L);
                
				if (page.getAuthorId() == user.getId()) 
				{
					// The editor does not have publishing privileges 
					if (!logic.hasAnyPermission(user, 256L) && !publishingRights)
				    {
                        // "Working" states: bit 1 set, bit 4 set, or both 0x80 and 0x08 set (0x88
                        // = 136).
                        if ( ((xmlPart.getState() & 1) == 1) ||
						     ((xmlPart.getState() & 4) == 4) ||
						     ((xmlPart.getState() & 0x88) == 136))
						{				
							saveAsDraftButton = true;
							saveAsCompletedButton = true;  // one can save the page with the same state.
                            
                        }
					}
					else
					{
						if (  ((xmlPart.getState() & 1) == 1) ||
						      ((xmlPart.getState() & 4) == 4) ||
						      ((xmlPart.getState() & 0x88) == 136))
						{
                            // The document is in a "working" state.
							saveAsDraftButton = true;
							saveAsCompletedButton = true;
							publishButton = true;
						}
						else
						{                            
							// A pending document can be published or rejected
							publishButton = ((xmlPart.getState() & 2) == 2);
						}

						 // Reject is offered on own pages only while bit 2 is set.
						 rejectButton = ((xmlPart.getState() & 2) == 2);          
					}	
				}
                else  // somebody else's page...
				{	
					if (publishingRights)
					{
						if ((xmlPart.getState() & 2) == 2)
						{
							// A page that someone else has requested publishing
							publishButton = true;
							rejectButton = true;	
						}
						else if ( ((xmlPart.getState() & 1) == 1) ||
							      ((xmlPart.getState() & 4) == 4) ||
							      ((xmlPart.getState() & 0x88) == 136))
						{
							// A page that someone else is working on
							// Give the right to save it at its current state and to publish it.
							saveAsDraftButton = true;
							publishButton = true;
						}
					}
					else
					{
						// Without publishing rights, another user's page gets both save buttons
						// whatever its state.
						saveAsDraftButton = true;
						saveAsCompletedButton = true;
					}
				} 
   				           
				// The edit button mode for the currently working page
				if (logic.hasPermission(page, user.getId(), 1048576L, user.getSiteId()))
				{	
					// Granted independently of the publishing checks, but only when not locked.
					editButton = true;
				}
			}
			
		}
		catch (Exception e)
		{
            // Any failure keeps the buttons decided so far; the rest stay false.
            Log2.logError(this.getClass(), e);
        }
    }

    
    
    public boolean isEditButton()
    {
        return editButton;
    }

    public String getStyle()
    {
        return style;
    }

    public String getStatus()
    {
        return status;
    }

    public String getAuthor()
    {
        return author;
    }

    public String getName()
    {
        return name;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public boolean isPublicity()
    {
        return publicity;
    }

    public String getLanguage()
    {
        return language;
    }

    public long getId()
    {
        return id;
    }

    public int getMode()
    {
        return mode;
    }

	public boolean isPublishButton()
	{
		return publishButton;
	}

	public boolean isRejectButton()
	{
		return rejectButton;
	}

	public boolean isSaveAsCompletedButton()
	{
		return saveAsCompletedButton;
	}

	public boolean isSaveAsDraftButton()
	{
		return saveAsDraftButton;
	}

	public String getTemplate()
	{
		return template;
	}
}
