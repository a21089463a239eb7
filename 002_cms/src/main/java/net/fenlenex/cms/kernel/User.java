/*
 * Holds a system user's account data. The login is stored as the entity name, alongside the
 * password, personal and contact fields, the owning site id and group ids. It also keeps a
 * FlagPair permission and preferences: language, skin, editor type, and layer and menu position
 * numbers. One constructor takes the identifying fields directly. The other derives a user from a
 * parent, taking the parent's site and, through the Engine singleton, that site's system language
 * and editor. isCanLogon combines the logon flag with an optional active date window.
 */
package net.fenlenex.cms.kernel;

import java.util.Comparator;
import java.util.Locale;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.FlagPair;

/**
 * Title: User Description: Represents a user
 *
 */
public class User extends SystemUser {

    public static final int SYSTEM_ADMIN = 1;
    public static final int SITE_ADMIN = 2;
    public static final int ADMIN = 3;
    public static final int WEB_MASTER = 4;
    public static final int EDITOR = 5;
    public static final int TRUSTED_AUTHOR = 6;
    public static final int AUTHOR = 7;
    public static final int DESIGNER = 8;
    public static final int CUSTOMIZED = 9;


    /**
     * Personal information
     */
    private String firstName = ""; // Имя		R
    private String lastName = ""; // Фамилия	R
    private String password = ""; // Пароль	R
    private String email = ""; // Почта		O
    private long siteId;
    /**
     * Starts empty; addGroup and removeGroup replace the array instead of editing it in place.
     */
    private long[] groups = new long[0];
    /**
     * Stays null unless set by setPermission or the parent-based constructor; PermissionComparator
     * dereferences it.
     */
    private FlagPair permission;
    /**
     * Defaults to the language code of the JVM default locale; getLocale builds on it.
     */
    private String language = Locale.getDefault().getLanguage();
    private String skin = "default";
    /**
     * Defaults to 1. The parent-based constructor replaces it with the site's editor when the site
     * is found.
     */
    private int editor = 1; // editor type

    /**
     * This flag is not the only logon condition: isCanLogon also checks the active date window.
     */
    private boolean canLogon = true; // Заблокирован		O

    private String middleName = ""; // Отчество
    private String post = ""; // Должность
    private String department = ""; // Департамент
    private String organization = "";// Организация
    private String chief = ""; // Шеф
    private String deputy = ""; // Замещает
    private String workPhone = ""; // Телефон рабочий
    private String mobilePhone = ""; // Телефон мобильный
    private String homePhone = ""; // Телефон домашний
    private String notes = ""; // Примечания

    /**
     * Both dates are epoch milliseconds. A begin of 0 is always in the past, and an end of 0 means
     * no end, as isCanLogon shows.
     */
    private long beginActiveDate; // Дата начала активности
    private long endActiveDate; // Дата закрытия активности
    private boolean man = true; // Пол
    private long photoId; // Link to the user's photo

    private int layerPosition = 1;
    private int activMenu = 2;
    private int activSubMenu = 1;

    public boolean isUser() {
        return true;
    }

    /**
     * The login becomes the entity name and the password is kept as passed; the remaining fields
     * keep their defaults.
     */
    public User(long parentID, String login, String password, String firstName, String lastName, long siteID) {
        super();

        setName(login);
        setParentId(parentID);

        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.siteId = siteID;
    }

    /**
     * The parent must be non-null. Name and password stay empty here. Example: permission 5 gives
     * a new FlagPair whose state is 5.
     */
    public User(User parent, int permission) throws DatabaseException {
        Engine engine = Engine.getInstance();
        // The site is looked up by the parent's site id. When the lookup returns null, the else
        // branch is taken.
        Site site = engine.getSite(parent.getSiteId());
        setParentId(parent.getId());
        this.siteId = parent.getSiteId();

        // Without a site, the language falls back to the engine's system language and the editor
        // keeps its default of 1.
        if (site != null) {
            language = site.getSystem_language();
            setEditor(site.getEditor());
        } else
            language = engine.getSystem().getLanguage();

        FlagPair userState = new FlagPair();
        userState.setState(permission);
        setPermission(userState);
    }

    public FlagPair getPermission() {
        return permission;
    }

    public void setPermission(FlagPair permission) {
        this.permission = permission;
    }

    /**
     * Login and name are the same value, so setLogin and setName are interchangeable.
     */
    public String getLogin() {
        return getName();
    }

    /**
     * ==================================================================================================================
     * Description: Set language setting
     * ==================================================================================================================
     * @param language
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * ==================================================================================================================
     * Description: Get language setting
     * ==================================================================================================================
     * @return
     */
    public String getLanguage() {
        return this.language;
    }

    /**
     * ==================================================================================================================
     * Description: Get the local of the user
     * ==================================================================================================================
     * @return
     */
    public Locale getLocale() {
        // Uses the language only, with no country: "ru" gives Locale("ru", "").
        return new Locale(language,"");
    }

    /**
     * ==================================================================================================================
     * Description: Set skin setting
     * ==================================================================================================================
     * @param skin
     */
    public void setSkin(String skin) {
        this.skin = skin;
    }

    /**
     * ==================================================================================================================
     * Description: Get skin setting
     * ==================================================================================================================
     * @return
     */
    public String getSkin() {
        return this.skin;
    }

    public void setLogin(String login) {
        setName(login);
    }

    public long getSiteId() {
        return siteId;
    }

    public String getLastName() {
        return lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public String getPost() {
        return post;
    }

    public String getDeparment() {
        return department;
    }

    public String getOrganization() {
        return organization;
    }

    public String getChief() {
        return chief;
    }

    public String getDeputy() {
        return deputy;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getHomePhone() {
        return homePhone;
    }

    public String getNotes() {
        return notes;
    }

    /**
     * Reflects the value passed to setSex; it defaults to true.
     */
    public boolean isMan() {
        return man;
    }

    /**
     * Example with now = 1000: a begin of 1500 returns false. An end of 0 becomes 1001 and passes.
     * An end of 900 returns false. An end of 1000 passes because the check is strict. Only inside
     * the window does the canLogon flag decide.
     */
    public boolean isCanLogon() {
        long currentdate = System.currentTimeMillis();
        if (beginActiveDate > currentdate) {
            return false;
        }
        long endDate = endActiveDate == 0 ? currentdate + 1 : endActiveDate;
        if (endDate < currentdate) {
            return false;
        }
        return canLogon;
    }

    /**
     * Sets the man flag read by isMan; true means man.
     */
    public void setSex(boolean man) {
        this.man = man;
    }

    public void setCanLogon(boolean canLogon) {
        this.canLogon = canLogon;
    }

    public long getBeginActiveDate() {
        return beginActiveDate;
    }

    public long getEndActiveDate() {
        return endActiveDate;
    }

    public void setBeginActiveDate(long beginActiveDate) {
        this.beginActiveDate = beginActiveDate;
    }

    public void setEndActiveDate(long endActiveDate) {
        this.endActiveDate = endActiveDate;
    }

    public void setPost(String post) {
        this.post = post;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public void setChief(String chief) {
        this.chief = chief;
    }

    public void setDeputy(String deputy) {
        this.deputy = deputy;
    }

    public void setWorkPhone(String workPhone) {
        this.workPhone = workPhone;
    }

    public void setMobilePhone(String mobilePhone) {
        this.mobilePhone = mobilePhone;
    }

    public void setHomePhone(String homePhone) {
        this.homePhone = homePhone;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public long[] getGroups() {
        return this.groups;
    }

    /**
     * Stores the given array itself, so later changes to the caller's array show here.
     */
    public void setGroups(long[] list) {
        this.groups = list;
    }

    /**
     * Copies into an array one longer and puts the id last, with no duplicate check: adding 7 to
     * {4, 7} gives {4, 7, 7}. A null groups array throws inside the try and yields false.
     */
    public boolean addGroup(long groupdID) {
        try {
            long[] groups_tmp = new long[this.groups.length + 1];
            System.arraycopy(this.groups, 0, groups_tmp, 0, this.groups.length);
            this.groups = groups_tmp;
            groups[groups.length - 1] = groupdID;
            groups_tmp = null;
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Removes only the first match. Example: removing 7 from {4, 7, 9} finds index 1, copies {4},
     * then copies 9 from index 2, giving {4, 9}. An absent id leaves the array unchanged but still
     * returns true. An empty array fails when allocating length -1, which is caught and returns
     * false.
     */
    public boolean removeGroup(long groupID) {
        try {
            long[] groups_tmp = new long[this.groups.length - 1];
            boolean isfind = false;
            int index_tmp = 0;
            for (int i = 0; i < this.groups.length; i++) {
                if (this.groups[i] == groupID) {
                    isfind = true;
                    index_tmp = i;
                    break;
                }
            }

            if (isfind) {
                System.arraycopy(this.groups, 0, groups_tmp, 0, index_tmp);
                // Copies the tail after the match, which is length minus index minus one elements,
                // shifted left by one.
                System.arraycopy(this.groups,
                                 index_tmp + 1, groups_tmp, index_tmp,
                                 this.groups.length - (index_tmp) - 1);
                this.groups = groups_tmp;
                groups_tmp = null;
            }

            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public int compareTo(Object obj) {
        throw new UnsupportedOperationException(
                "Method compareTo() not yet implemented.");
    }

    public void setPhotoId(long photo_id) {
        this.photoId = photo_id;
    }

    public long getPhotoId() {
        return this.photoId;
    }

    public int getEditor() {
        return editor;
    }

    public void setEditor(int editor) {
        this.editor = editor;
    }

    /**
     * This is an inner class, so it is created through a User instance; it orders users by
     * permission state. Example: states 3 and 5 give -2 when ascending and 2 when descending. A
     * null permission throws NullPointerException.
     */
    public class PermissionComparator implements Comparator {

        boolean ascending;

        public PermissionComparator(boolean ascending) {
            this.ascending = ascending;
        }

        public int compare(Object obj1, Object obj2) {
            int result = ((User) obj1).getPermission().getState() - ((User) obj2).getPermission().getState();
            return ascending ? result : -result;
        }
    }

    public int getLayerPosition() {
		return layerPosition;
	}

	public void setLayerPosition(int layerPosition) {
		this.layerPosition = layerPosition;
	}

	public int getActivMenu() {
		return activMenu;
	}

	public void setActivMenu(int activMenu) {
		this.activMenu = activMenu;
	}

	public int getActivSubMenu() {
		return activSubMenu;
	}

	public void setActivSubMenu(int activSubMenu) {
		this.activSubMenu = activSubMenu;
	}

}
