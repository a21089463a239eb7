package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.for_.content.Content;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.MessageListBean;
import net.fenlenex.cms.view.beans.SortBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Action assembling and returning alist of messages in inbox or outbox
 * for forwarding to the displaying JSP page corresponding the value of
 * an attribute in the current user's session with the name 'messagedirection'.
 */

public class MessagelistAction extends Action {

	private Engine logicFacade = Engine.getInstance();
	/**
	 * Subjects longer than 43 characters are cut to 40 and end in "...", so a listed subject is at
	 * most 43 characters long.
	 */
	private int maxTextLength = 43;
	
	/**
	 * Requires "user" and "messagedirection" in the session; a missing "messagefilter" starts as the
	 * default sort that MessagesAction sets. Any direction other than "in" is treated as the outbox.
	 */
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		BundleCache resourceproxy = new BundleCache();
		ArrayList messagelist = new ArrayList();
		HttpSession session = request.getSession();
		User user = (User) session.getAttribute("user");
		Locale userlocale = user.getLocale();
		String messagetype = session.getAttribute("messagedirection").toString();
		if (session.getAttribute("messagefilter") == null) session.setAttribute("messagefilter", new SortBean(3,2));
		SortBean messagefilter = (SortBean) session.getAttribute("messagefilter");
		int totalcount=0, unreadcount=0;
		int sortby = getMessageSortCode(messagetype, messagefilter);	// defines the names of the columns to order the returned resultset by
		int sortorder = 0;	// defines the order to apply to the resultst counded by the sortby value
		// sort directions 0, 1 and 2 map to the database order codes 10, 11 and 12
		switch (messagefilter.getSortDirection(messagefilter.getSortedColumn())) {
			case 0 :
				sortorder = 10;
				break;
			case 1 :
				sortorder = 11;
				break;
			case 2 :
				sortorder = 12;
				break;
		}
		// Stays an empty array when nothing is found, so the page always receives an array and
		// never null.
		MessageListBean[] messages = new MessageListBean[] {};
		Content[] messageresult = new Content[] {};
		try {
			if (messagetype.equals("in")) {
				messageresult = logicFacade.listInbox(user.getId(), user.getSiteId(), sortorder, sortby);
			} else {
				messageresult = logicFacade.listSent(user.getId(), user.getSiteId(), sortorder, sortby);
			}
			// totalcount and unreadcount count every loaded message, including those left out of
			// the list below, so they can exceed the number of listed beans.
			if (messageresult.length > 0) {
				totalcount = messageresult.length;
				User tmpuser = null;
				MessageListBean[] liststorage = new MessageListBean[totalcount];
				for (int i=0; i < totalcount; i++) {
					try {
						if (messagetype.equals("in")) {
							tmpuser = logicFacade.getUser(messageresult[i].getAuthorId());
						} else {
							tmpuser = logicFacade.getUser(messageresult[i].getTimestamp());
						}
					} catch (CacheException be) {
						 //ignore it
					} catch (DatabaseException e) {
						 //ignore it
					}
					//take care of the 'unread messages' entry
					if (! messageresult[i].isPublished()) {
						unreadcount++;
					}
					// This fallback name is shown whenever no user object was found for the author
					// or recipient.
					String username = resourceproxy.getString(userlocale,"errors.deleteduser");
					if (tmpuser != null) {
						username = (new StringBuffer().append(tmpuser.getFirstName()).append(" ").append(tmpuser.getLastName())).toString();
					}
					int type=(messageresult[i].getKind());
					Content value=messageresult[i];

                    //the following if-block checks if the communicated message is related to a module.
                    //if this is the case an additional check will be done if the module has been
                    //deleted in the meantime. If the module is deleted, the message is deleted
                    //and still listed this time. Otherwise a message without subject is deleted and
                    //left out of the list.
                    if (type==1) {
                    	// The site language is the default. It is replaced by the text between
                    	// <!--" and "--> when that marker is found; if extraction throws, the site
                    	// language is kept.
                    	String messagebody = logicFacade.getMessage(user.getSiteId(), messageresult[i].getId(), messagetype).getValue();
                    	String language = logicFacade.getSite(user.getSiteId()).getLanguage();
                    	try {
                    		language = TextUtils.substringBetween(messagebody,"<!--\"","\"-->",1,1);
                    	} catch (Exception e) {
							Log2.logError(getClass(), e);
						}
						String modID="";
                        // The module id is the text between "onclick='go(" and the next ")". For
                        // example, "onclick='go(42)'" yields "42".
                        if (messagebody.indexOf("onclick='go(")!=-1) {
                        	modID = messagebody.substring(messagebody.indexOf("onclick='go(")+ "onclick='go(".length(),messagebody.indexOf(")",messagebody.indexOf("onclick='go(")));
                        	Long longo = new Long(modID);
                        	// When no target is found, the message is deleted and still falls
                        	// through to the list below.
                        	if (logicFacade.getModule(longo.longValue(), user.getSiteId())==null) {
                        		logicFacade.deleteMessage(messageresult[i].getId(),user.getSiteId(),true);
                            } else {
                                if (messageresult[i].getAuthorName()==null) {
                                	if (messagetype.equals("in")) {
                                		logicFacade.deleteMessage(messageresult[i].getId(),user.getSiteId(),true);
                                	} else {
                                		logicFacade.deleteMessage(messageresult[i].getId(),user.getSiteId(),false);
                                	}
                                	// Skips the add below, so this message is deleted and not
                                	// listed.
                                	continue;
                            	}
                            }
                        }
						messagelist.add(new MessageListBean(messageresult[i].getId(), messageresult[i].getKind(),username, truncateText(messageresult[i].getAuthorName()), messageresult[i].getCreatedAt(), messageresult[i].isPublished(), userlocale));
					} else {
						//verify if the message has a subject or not. in the first case return a
						//message object which has the subject sanitized for display. In the second case
						//the message is deleted from its box ("in": the inbox, otherwise the sent box)
						//and left out of the list.
						if (messageresult[i].getAuthorName() != null) {
							// Truncation happens before sanitizing, so the 43-character limit
							// counts raw subject characters.
							messagelist.add(new MessageListBean(messageresult[i].getId(), messageresult[i].getKind(),username,NameSanitizer.sanitize(truncateText(messageresult[i].getAuthorName())), messageresult[i].getCreatedAt(), messageresult[i].isPublished(), userlocale));
						} else {
							if (messagetype.equals("in")) {
                        		logicFacade.deleteMessage(messageresult[i].getId(),user.getSiteId(),true);
                        	} else {
                        		logicFacade.deleteMessage(messageresult[i].getId(),user.getSiteId(),false);
                        	}
						}
					}
				}
				// The order follows the database result for sortorder and sortby, minus the
				// skipped messages.
				messages = (MessageListBean[]) messagelist.toArray(new MessageListBean[] {});
			}
		} catch (DatabaseException e) {
			String errortitle = resourceproxy.getString(userlocale, "errorbox.error_title");
			String errortext = resourceproxy.getString(userlocale, "errors.databaseexception");
			session.setAttribute("hint", new ErrorBoxBean(errortitle, errortext));
			// The error box travels in the session attribute "hint", and an empty list is shown.
		}
		request.setAttribute("messagelist", messages);
		request.setAttribute("totalmessages", new Integer(totalcount));
		request.setAttribute("unreadmessages", new Integer(unreadcount));
		return new Forward("/jsp/messagelist.jsp");
	}

	/**
	 * this method returns a code to be used to sort the resulting MessageListBeans by a specific type from the database. it is dependent from the column user has clicked to sort
	 * @param messagetype "in" | "out"
	 * @return int containing
	 * 			13	sort by message type
	 * 			14	sort by sender (inbox only)
	 * 			15	sort by recipient (outbox only)
	 * 			16	sort by subject
	 * 			17	sort by date sent
	 */
	private int getMessageSortCode(String messagetype, SortBean sortby) {
		// An unknown column leaves 0.
		int sortcode = 0;
		switch (sortby.getSortedColumn()) {
			case 0: 	// sort type
				sortcode = 13;
				break;
			case 1:		// sort from/to
				// Column 1 means the sender for the inbox and the recipient for the outbox.
				if (messagetype.equals("in")) {
					sortcode = 14;
				} else {
					sortcode = 15;
				}
				break;
			case 2:		// sort by subject
				sortcode = 16;
				break;
			case 3:		// sort by date sent
				sortcode = 17;
				break;
		}
		return sortcode;
	}

	/**This method truncates a String to the length defined in maxTextLength, ending it with "...".
	 * @param tocut String containing text to be truncated
	 * @return truncated nameCMSLabel
	 */
	private String truncateText(String tocut) {
		StringBuffer nameCMSLabel = new StringBuffer();
		// tocut must not be null. For example, a 50-character subject becomes its first 40
		// characters plus "...", while exactly 43 characters are returned unchanged.
		if (tocut.length()>maxTextLength) {
			nameCMSLabel=nameCMSLabel.append(tocut.substring(0,(maxTextLength-3))).append("...");
		} else {
			return tocut;
		}
		return nameCMSLabel.toString();
	}
}
