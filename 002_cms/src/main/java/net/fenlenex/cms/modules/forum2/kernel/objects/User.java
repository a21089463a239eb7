package net.fenlenex.cms.modules.forum2.kernel.objects;

import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;

/**
 * This class describes the forum user. The object of this class is received by
 * calls "getUser()" and "getUsersInterval()" class Module object. Method save
 * the user, are not present, and to save changes to this object is executed by
 * calling the method Module.updateUser
 */
public class User extends ForumObject {
    /**
     * These role codes are also the values that Module.getUsersByType expects. New users default
     * to USER (3).
     */
    public final static int ADMINISTRATOR = 1;
    public final static int MODERATOR = 2;
    public final static int USER = 3;

    private long registrationDate = 0;
    private String login = "";
    private String password = "";
    private String screenName = "";
    private String securityQuestion = "";
    private String answer = "";
    private String jobTitle = "";
    private String firsName = "";
    private String lastName = "";
    private String company = "";
    private String email = "";
    private String country = "";
    private int role = USER;

    private long lastVisitDate = 0;

    private long newVisitDate = 0;
    private boolean blocked = false;
    private long blockedTime = 0;
    private String currentIp = "";
    /**
     * The list starts empty, not null. The setter and getter share the same array, so changes a
     * caller makes to it show up in this user.
     */
    private String[] listIp = new String[0];

    /**
     * The locale has no default and is null until set.
     */
    private String locale;


    public User(long moduleId, long siteId, ForumDataBase dataBase) {
        super(moduleId, siteId, dataBase);
    }

    /**
     * Sets date of registration.
     *
     * @param date user registration date
     */
    public void setRegistrationDate(long date) {
        this.registrationDate = date;
    }

    /**
     * Returns date of registration.
     *
     * @return date of registration
     */
    public long getRegistrationDate() {
        return registrationDate;
    }

    /**
     * Set the name of user.
     *
     * @param name the name of user
     */
    public void setScreenName(String name) {
        // Double quotes are removed on input, so the stored name never contains them, sanitized or
        // not.
        this.screenName = TextUtils.replaceAll(name,"\"","");
    }

    /**
     * Returns full name of user.
     *
     * @param sanitize if you want to sanitize the string
     * @return full name of user
     */
    public String getScreenName(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.screenName);

        return this.screenName;
    }

    /**
     * Sets user nick.
     *
     * @param name user logn-name
     */
    public void setLogin(String name) {
        this.login = TextUtils.replaceAll(name,"\"","");;
    }

    /**
     * Returns log-name of the user.
     *
     * @param sanitize if you want to sanitize the string
     * @return log-name of the user
     */
    public String getLogin(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.login);

        return this.login;
    }

    /**
     * Set password.
     *
     * @param password user's password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Return User's password.
     *
     * @param sanitize if you want to sanitize the string
     * @return User's password
     */
    public String getPassword(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.password);

        return this.password;
    }

    /**
     * Sets security question.
     *
     * @param question security question
     */
    public void setSecurityQuestion(String question) {
        this.securityQuestion = question;
    }

    /**
     * Returns question security question
     *
     * @param sanitize not used
     * @return security question
     */
    public String getSecurityQuestion(boolean sanitize) {
        return this.securityQuestion;
    }

    /**
     * Sets the answer on security question.
     *
     * @param answer answer on security question
     */
    public void setAnswer(String answer) {
        this.answer = answer;
    }

    /**
     * Returns the answer on security question
     *
     * @param sanitize not used
     * @return the answer on security question
     */
    public String getAnswer(boolean sanitize) {
        return this.answer;
    }

    /**
     * Sets the post of user in the company.
     *
     * @param post       position
     */
    public void setJobTitle(String post) {
        this.jobTitle = TextUtils.replaceAll(post,"\"","");;
    }

    /**
     * Returns the position of user in the company.
     *
     * @param sanitize if you want to sanitize the string
     * @return position of user
     */
    public String getJobTitle(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.jobTitle);

        return this.jobTitle;
    }

    /**
     * Sets name of user.
     *
     * @param name user name
     */
    public void setFirstName(String name) {
        this.firsName = TextUtils.replaceAll(name,"\"","");;
    }

    /**
     * Returns name of user.
     *
     * @param sanitize if you want to sanitize the string
     * @return name of user
     */
    public String getFirstName(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.firsName);

        return this.firsName;
    }

    /**
     * Sets last name of user.
     *
     * @param lastName user last name
     */
    public void setLastName(String lastName) {
        // Unlike the first name, login, screen name and job title, the last name is stored with
        // any quotes it has.
        this.lastName = lastName;
    }

    /**
     * Returns last name of user.
     *
     * @param sanitize if you want to sanitize the string
     * @return last name of user
     */
    public String getLastName(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.lastName);

        return this.lastName;
    }

    /**
     * Sets email of user.
     *
     * @param email user's email
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * Returns email address.
     *
     * @param sanitize if you want to sanitize the string
     * @return email address
     */
    public String getEmail(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.email);

        return this.email;
    }

    /**
     * Sets country.
     *
     * @param country user's country
     */
    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * Returns the name of a country.
     *
     * @param sanitize if you want to sanitize the string
     * @return the name of a country
     */
    public String getCountry(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.country);

        return this.country;
    }

    /**
     * Sets the work-place of user.
     *
     * @param company place of work of user
     */
    public void setCompany(String company) {
        this.company = company;
    }

    /**
     * Returns the work-place of user.
     *
     * @param sanitize if you want to sanitize the string
     * @return the work-place of user
     */
    public String getCompany(boolean sanitize) {
        if (sanitize)
            return NameSanitizer.sanitize(this.company);

        return this.company;
    }

    /**
     * Sets user role.
     *
     * @param role the role of user
     */
    public void setRole(int role) {
        this.role = role;
    }

    /**
     * Returns the role of user.
     *
     * @return the role of user
     */
    public int getRole() {
        return role;
    }

    /**
     * Sets date last logged user.
     *
     * @param lastVisitDate date last logged user
     */
    public void setLastVisitDate(long lastVisitDate) {
        this.lastVisitDate = lastVisitDate;
    }

    /**
     * Returns date last logged user.
     *
     * @return date last logged user
     */
    public long getLastVisitDate() {
        return this.lastVisitDate;
    }

    public long getNewVisitDate() {
        return newVisitDate;
    }

    public void setNewVisitDate(long newVisitDate) {
        this.newVisitDate = newVisitDate;
    }

    // the block time is given in days and ends counting from the last visit date
    public boolean isBlocked() {
        // The block time is in days, counted from lastVisitDate. For 3 days that is
        // 3*24*60*60*1000 = 259,200,000 ms, computed in long. A block time of 0 never expires.
        if (this.blocked && this.getBlockedTime() != 0 && System.currentTimeMillis() - this.getLastVisitDate() >= this.getBlockedTime() * 24 * 60 * 60 * 1000)
            this.setBlocked(false);
        return blocked;
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }


    public long getBlockedTime() {
        return blockedTime;
    }

    public void setBlockedTime(long blockedTime) {
        this.blockedTime = blockedTime;
    }

    public void setBlockedTime(String blockedTime) {
        long blockTime = 0;
        // A null argument throws NullPointerException. An empty string sets the block time to 0.
        if (!blockedTime.equals("")) {
            try {
                blockTime = Long.parseLong(blockedTime);
                // A nonzero block time restarts the count from now by overwriting lastVisitDate,
                // since isBlocked measures from that date. "0" leaves the date unchanged.
                if (blockTime != 0)
                    this.setLastVisitDate(System.currentTimeMillis());
                // A non-numeric string never reaches this line, so the previous block time and
                // date stay as they were.
                this.setBlockedTime(blockTime);
            } catch (NumberFormatException e) {

            }
        } else
            this.setBlockedTime(0);

    }

    /**
     * Returns current ip user
     *
     * @return current ip user
     */
    public String getCurrentIp() {
        return currentIp;
    }

    /**
     * Sets current ip user
     *
     * @param ip user ip
     */
    public void setCurrentIp(String ip) {
        currentIp = ip;
    }

    /**
     * Returns ip's user
     *
     * @return ip's user
     */
    public String[] getListIp() {
        return listIp;
    }

    /**
     * Sets ip's
     *
     * @param ip user ip
     */
    public void setListIp(String[] ip) {
        this.listIp = ip;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }


}
