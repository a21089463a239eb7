package net.fenlenex.cms.event;

/**
 * Action codes carried as the int type of BaseEvent. Zero is BaseEvent.NONE, so the codes start at
 * 1.
 */
public interface SystemEventConstants {

    // Actions related to the security of the system:
    int ADD_GROUP_TO_PAGE_RIGHT = 1; // Add User Group on page Right

    int ADD_GROUP_TO_SECTION_RIGHT = 2; // Add User Group on section rights

    int ADD_GROUP_TO_SITE_RIGHT = 3; // Add User Group on site right

    int ADD_USER_IN_GROUP = 4; // Add user to group

    int ADD_USER_TO_PAGE_RIGHT = 5; // Add user to page rights

    int ADD_USER_TO_SECTION_RIGHT = 6; // Add user to section rights

    int ADD_USER_TO_SITE_RIGHT = 7; // Add user to site rights

    int ATTEMPT_USER_LOGIN = 8; // Attempt of user login

    int CHANGE_ATTR_PAGE = 9; // Change page attribute

    int CHANGE_ATTR_TEMPLATE = 10; // Change template attribute

    int CHANGE_GROUP_ATTR = 11; // Change user group attributes

    /**
     * Codes 1 to 91 follow the names in near-alphabetical order. The number, not the position,
     * identifies an action.
     */
    int CHANGE_GROUP_RIGHTS = 12;

    int CHANGE_MODULE_ATTR = 13;

    int CHANGE_PAGE_CONTENT = 14;

    int CHANGE_PAGE_LANGUAGE_REALIZATION = 15;

    int CHANGE_PROFILE = 16;

    int CHANGE_RESOURCE_ATTR = 17;

    int CHANGE_RIGHTS_PAGE = 18;

    int CHANGE_SECTION_ATTR = 19;

    int CHANGE_SECTION_RIGHTS = 20;

    int CHANGE_SITE_SETTINGS = 21;

    int CHANGE_SYSTEM_SETTINGS = 22;

    int CHANGE_TEMPLATE_CONTENT = 23;

    int CHANGE_TEMPLATE_LANGUAGE_REALIZATION = 24;

    int CHANGE_USER_ATTR = 25;

    int CHANGE_USER_RIGTHTS = 26;

    int CHANGES_MEMBERSHIP_USER = 27; // Change user membership

    int COPY_PAGE = 28;

    int COPY_RESOURCE = 29;

    int COPY_SECTION = 30;

    int CREATE_DRAFT_PAGE = 31;

    int CREATE_GROUP = 32;

    int CREATE_VISITOR = 33; // Add visitor

    int CREATE_MODULE = 34;

    int CREATE_PAGE_LANGUAGE_REALIZATION = 35;

    int CREATE_SECTION = 36;

    int CREATE_SECTION_LANGUAGE_REALIZATION = 37;

    int CREATE_SITE = 38;

    int CREATE_SITE_LANGUAGE_REALIZATION = 39;

    int CREATE_TEMPLATE = 40;

    int CREATE_TEMPLATE_LANGUAGE_REALIZATION = 41;

    int CREATE_USER = 42; // Add User

    int DELETE_GROUP = 43;

    int DELETE_GROUP_FROM_PAGE_RIGHT = 44; // Delete a User Group on page Rights

    int DELETE_GROUP_FROM_SECTION_RIGHT = 45; // Delete User Group on section rights

    int DELETE_GROUP_FROM_SITE_RIGHT = 46; // Delete User Group on site rights

    int DELETE_VISITOR = 47;

    int DELETE_MESSAGE = 48;

    int DELETE_MODULE = 49;

    int DELETE_PAGE = 50;

    int DELETE_PAGE_LANGUAGE_REALIZATION = 51;

    int DELETE_RESOURCE = 52;

    int DELETE_SECTION = 53;

    int DELETE_SECTION_LANGUAGE_REALIZATION = 54;

    int DELETE_SITE = 55;

    int DELETE_SITE_LANGUAGE_REALIZATION = 56;

    int DELETE_TEMPLATE = 57;

    int DELETE_TEMPLATE_LANGUAGE_REALIZATION = 58;

    int DELETE_USER = 59;

    int DELETE_USER_FROM_GROUP = 60;

    int DELETE_USER_FROM_PAGE_RIGHT = 61;

    int DELETE_USER_FROM_SECTION_RIGHT = 62;

    int DELETE_USER_FROM_SITE_RIGHT = 63;

    int DOWNLOAD_RESOURCE = 64;

    int EDIT_PAGE = 65;

    int EDIT_TEMPLATE = 66;

    int EXTERNAL_EVENT = 67; // External Event

    int INSTALL_MODULE = 68;

    int MOVE_PAGE = 69;

    int MOVE_RESOURCE = 70;

    int MOVE_SECTION = 71;

    int PUBLICATION_PAGE = 72;

    int READ_MESSAGE = 73;

    int REJECTED_PAGE = 74; // Page rejected

    int ROLL_PAGE = 75;

    int ROLL_TEMPLATE = 76;

    int SEND_MESSAGE = 77;

    int SET_ERROR_PAGE_FOR_SITE = 78;

    int UNINSTALL_MODULE = 79;

    int UPDATE_VISITOR = 80; // Update visitor

    int UPLOAD_RESOURCE = 81;

    int UPLOAD_TEMPLATE = 82;

    int USER_LOGIN = 83; // User login

    int USER_LOGOUT = 84; // User logout

    int VIEW_EXTENDS_STATISTICS = 85;

    int VIEW_STATISTICS = 86;

    int VIEW_SYSTEM_LOG = 87;

    int VIEW_SYSTEM_SETTINGS = 88;

    int VIEW_SYSTEM_STATE = 89;

    int VIZUALIZING_MODULE_DATA = 90;

    int WAIT_FOR_PUBLICATION_PAGE = 91;

    /**
     * To add a visitor to a group
     */
    int ADD_VISITOR_IN_GROUP = 92;
    
    
    
    /**
     * From 92 on, codes are appended after the earlier block, regardless of name order.
     */
    int DELETE_VISITOR_FROM_GROUP = 93;
    
    int CREATE_VISITORS_GROUP = 94;

    int CHANGE_VISITORS_GROUP_ATTR = 95;

    int DELETE_VISITORS_GROUP = 96;

      
    int ADD_VISITORS_GROUP_TO_SITE_AREA = 97;
    
    
    int ADD_VISITOR_TO_SITE_AREA = 98;
    /**
     * To change the visitor membership
     */
    int CHANGES_MEMBERSHIP_VISITOR = 99;
    
    /**
     * To change the visitor group membership
     */
    int CHANGES_MEMBERSHIP_VISITOR_GROUP = 99;
}
