/*
 * Holds the display data for one page backup entry: the timestamp, the author's id and state, plus
 * a derived author name, status icon file and alt text. The constructor resolves the author
 * through the Engine and reads the locale from the "user" attribute of the current request's
 * session via ContextFactory, so it can only be built while such a request is being handled. The
 * locale is kept so that getLocalizedDate formats the timestamp in that user's language. The
 * setters change single fields and do not recompute the derived icon, alt text or author name.
 */
package net.fenlenex.cms.view.beans;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.context.ContextFactory;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.l10n.PageStatus;

/**
 * This bean contains the properties of a page backup entry.
 */
public class BackupBean
{
    /**
     * Milliseconds since the epoch, as required by new Date(date) in getLocalizedDate.
     */
    private long   date;
    private long   userId;
    /**
     * Captured once in the constructor and reused for every later date formatting.
     */
    private Locale locale;
    private String authorName;
    private int    state;
    private String image;
    private String alt;
    
    public BackupBean(long date, long userId, int state) throws DatabaseException
    {
        Engine engine = Engine.getInstance();
        BundleCache bundleCache = new BundleCache();

        User temp = null;
        try
        {
            // A CacheException leaves temp as null, so the entry is shown with the deleted-user
            // text.
            temp = engine.getUser(userId);
        }
        catch (CacheException ex)
        {
            temp = null;
        }
        catch (DatabaseException ex)
        {
            // A DatabaseException is only logged; temp stays null, so this case also shows the
            // deleted-user text.
            Log2.logError(this.getClass(), ex);
        }

        this.state = state;
        this.date = date;
        this.userId = userId;
        
        // Get the locale of the user of the current request
        locale = ((User) ContextFactory.getFactory().getContext().getRequest().getSession(false).getAttribute("user")).getLocale();

        if (temp == null)
        {
            // User has been deleted
            authorName = bundleCache.getString(locale, "errors.deleteduser");
        }
        else
        {
            // First and last name joined by a single space.
            authorName = temp.getFirstName() + " " + temp.getLastName();
        }

        // Status icon
        switch(state)
        {
            case 1:
                image = "icon4s.gif";
                break;

            case 2:
                image = "icon2s.gif";
                break;

            case 4:
                image = "icon3s.gif";
                break;

            case 8:
                image = "icon1s.gif";
                break;

            case 24:
                image = "icon5s.gif";
                break;

            case 40:
                image = "icon7s.gif";
                break;

            case 72:
                image = "icon6s.gif";
                break;

            // Modified pages icons
            case 152:
                image = "icon5s_changed.gif";
                break;

            case 168:
                image = "icon7s_changed.gif";
                break;

            case 200:
                image = "icon6s_changed.gif";
                break;

            // Any state code not listed above, for example 3, gets "t.gif".
            default:
                image = "t.gif";
                break;
        }

        // The alt text is derived from the same state code and locale as the icon.
        alt = new PageStatus(locale).idToStatus(state);    
    }

    public long getDate()
    {
        return date;
    }

    public long getUserID()
    {
        return userId;
    }
    
    public void setDate(long date)
    {
        this.date = date;
    }
    
    public void setUserID(long userId)
    {
        this.userId = userId;
    }

    public String getLocalizedDate()
    {
        String tmp;
        // Date and time are formatted separately, both in MEDIUM style and the stored locale, from
        // the same instant, then joined with a space.
        tmp = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(date));
        tmp += " ";
        tmp += DateFormat.getTimeInstance(DateFormat.MEDIUM, locale).format(new Date(date));

        return tmp;
    }

    public String getAuthorName()
    {
        return authorName;
    }

    public int getState()
    {
        return state;
    }

    /**
     * Only the field changes; image and alt keep the values computed for the old state.
     */
    public void setState(int state)
    {
        this.state = state;
    }

    public String getImage()
    {
        return image;
    }

    public void setImage(String image)
    {
        this.image = image;
    }

    public String getAlt()
    {
        return alt;
    }

    public void setAlt(String alt)
    {
        this.alt = alt;
    }
}
