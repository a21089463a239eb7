/*
 * Handles the configuration screens for a forum module being edited, dispatching on the "mode"
 * request parameter to helpers that edit the page framework code, the per-mode block layout, block
 * settings and a list of users created with role 1. The Forum2 instance under edit travels in the
 * session attribute "module"; every helper reads it there, uses a fresh Forum2 when it is absent,
 * changes it, and several store it back. A layout is keyed by "type_event" and kept in three
 * parallel lists on the framework (mode keys, per-frame class-name arrays, full-string flags),
 * which updateModeConfig keeps aligned by index. Layout forms post numbered fields className<i>,
 * selectFrame<i>, isResult<i> and fullString<i> from 0 upward, read by buildFrameConfig and
 * hasFullString. Each helper ends by forwarding to a JSP page or to the module save action.
 */
package net.fenlenex.cms.view.actions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.forum2.Forum2;
import net.fenlenex.cms.modules.forum2.kernel.base.ForumDataBase;
import net.fenlenex.cms.modules.forum2.kernel.blocks.AbstractBlock;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * Declares no fields, so one instance holds nothing between requests; all working state lives in
 * the request and in the session attributes "module", "user", "block" and "languages".
 */
public class Forum2configAction extends Action {

    /**
     * Reads the session user and the edited module, then routes on an exact, case-sensitive match
     * of "mode". With no mode parameter it shows the main config page with fullString set to
     * false; an unrecognised mode shows the list page without setting the list attributes that
     * showConfigList would provide.
     */
    @SuppressWarnings("unchecked")
	public Forward perform(HttpServlet servlet, HttpServletRequest request, HttpServletResponse response)
	        throws IOException, ServletException {

        Engine engine = Engine.getInstance();
        // Fallback used when the session holds no module under edit; the session value replaces it
        // below when present.
        Forum2 module = new Forum2();

        HttpSession sess = request.getSession();

        Map parMap = request.getParameterMap();
        

        // The session must hold a User under "user", since getSiteId is called on it directly.
        User user = (User) sess.getAttribute("user");
        long siteId = user.getSiteId();

        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }

        String mode = "";
        if (module != null && request.getParameter("mode") != null) {
            mode = request.getParameter("mode");

            if (mode.equals("savemodule")) {
				return saveModule(request);

            } else if (mode.equals("cancel")) {
                // Removing the attribute means the next visit without a stored module starts again
                // from a new Forum2.
                sess.removeAttribute("module");
                return new Forward("/jsp/modules.do");

            } else if (mode.equals("editframework")) {
                return editFramework(request);

            } else if (mode.equals("editblock")) {
                return editBlock(request);

            } else if (mode.equals("saveframework")) {
                return saveFramework(request);

            } else if (mode.equals("saveblock")) {
                return saveBlock(request);

            } else if (mode.equals("previewframework")) {
                return previewFramework(request);

            } else if (mode.equals("structure")) {
                return showStructure(request);

            } else if (mode.equals("move")) {
                return moveBlock(request);

            } else if (mode.equals("config_list")) {
                return showConfigList(request);

            } else if (mode.equals("admins")) {
                return showAdminsConfig(request);

            } else if (mode.equals("admins_iframe")) {

                // Re-renders the user list frame with an empty error key, leaving the module
                // unchanged.
                loadAdminList(request, module, "");

                return new Forward("/jsp/forum2_admins_iframe.jsp");

            } else if (mode.equals("admins_del")) {

                return deleteAdmin(request);

            } else if (mode.equals("admins_edit")) {

                return editAdmin(request);

            } else if (mode.equals("admins_add")) {

                return addAdmin(request);

            } else {
                return new Forward("/jsp/forum2_main_list.jsp");
            }
        } else {
            // Without a mode the page is the first config screen, so the layout-wide fullString
            // flag starts as false.
            request.setAttribute("fullString", new Boolean(false));
            return new Forward("/jsp/forum2_main_config.jsp");
        }
    }

    /**
     * Adds a role 1 user unless the posted login already belongs to one of getUsersByType(1), then
     * reloads the list with the resulting error key. The duplicate check uses exact equals and
     * runs only when "login" is present; without it a user is still created, just with no login
     * set. Example: an existing login "root" and a posted "root" set errorKey to
     * "admins.dublicateUser", skip creation and show that key in the frame.
     */
    private Forward addAdmin(HttpServletRequest request) {
    	
        net.fenlenex.cms.modules.forum2.kernel.objects.User[] listAdmins = null;
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        listAdmins = module.getKernel().getModule().getUsersByType(1);
        String errorKey = "";
        for (int i = 0; i < listAdmins.length; i++) {
            if (request.getParameter("login") != null) {
                if (listAdmins[i].getLogin(false).equals(
                        request.getParameter("login"))) {
                    errorKey = "admins.dublicateUser";
                    break;
                }
            }
        }
        // An empty errorKey means no duplicate was found, so creation proceeds.
        if (errorKey.equals("")) {
        
            ForumDataBase forumDB = module.getKernel().getForumDataBase();
            
            
            // The new user is bound to the edited module's id, the session user's site and the
            // kernel's forum database before it is filled in.
            net.fenlenex.cms.modules.forum2.kernel.objects.User admin = new net.fenlenex.cms.modules.forum2.kernel.objects.User(module.getId(), user.getSiteId(), forumDB);

            admin.setRole(1);

            // Only the fields that were posted are set; locale comes from the "locale1" field.
            if (request.getParameter("login") != null) {
                admin.setLogin(request.getParameter("login"));
            }
            if (request.getParameter("passwd") != null) {
                admin.setPassword(request.getParameter("passwd"));
            }
            if (request.getParameter("locale1") != null) {
                admin.setLocale(request.getParameter("locale1"));
            }
            // Registration time is stored as epoch milliseconds; the screen name is always the
            // fixed text set next.
            admin.setRegistrationDate(System.currentTimeMillis());
            admin.setScreenName("ADMINISTRATOR");

            // addUser returns the stored id, which is written back onto the object.
            long adminId = module.getKernel().getModule().addUser(admin);
            admin.setId(adminId);
        }

        // The list is reloaded in both branches so the frame reflects the add or shows the
        // duplicate error.
        loadAdminList(request, module, errorKey);
        return new Forward("/jsp/forum2_admins_iframe.jsp");

    }

    /**
     * Updates the user whose id is posted as "adminId"; only posted fields overwrite stored
     * values, so an omitted "passwd" keeps the current password. With no adminId nothing is
     * changed and the list is simply reloaded.
     */
    @SuppressWarnings("unchecked")
	private Forward editAdmin(HttpServletRequest request) {

        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        long id = -1;
        net.fenlenex.cms.modules.forum2.kernel.objects.User admin = null;
        if (request.getParameter("adminId") != null) {
            // Long.parseLong throws NumberFormatException on a non-numeric value; a posted "-1"
            // behaves the same as no id.
            id = Long.parseLong(request.getParameter("adminId"));
        }
        if (id != -1) {
            admin = module.getKernel().getModule().getUser(id);
            if (request.getParameter("login") != null) {
                admin.setLogin(request.getParameter("login"));
            }
            if (request.getParameter("passwd") != null) {
                admin.setPassword(request.getParameter("passwd"));
            }
            if (request.getParameter("locale1") != null) {
                admin.setLocale(request.getParameter("locale1"));
            }

            module.getKernel().getModule().updateUser(admin);
        }


        loadAdminList(request, module, "");
        return new Forward("/jsp/forum2_admins_iframe.jsp");
    }

    /**
     * Renders a preview of posted framework code without keeping it: the current code is saved,
     * the posted code is set so getPreviewFrameWork renders it, then the saved code is put back.
     * Dropping the restore step would leave the edited module holding the unsaved preview code.
     */
    private Forward previewFramework(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        // A missing "code" parameter previews an empty framework.
        String previewCode = "";
        if (request.getParameter("code") != null) {
            previewCode = request.getParameter("code");
        }

        String currentCode = module.getKernel().getFrameWork().getFrameWork();
        module.getKernel().getFrameWork().setFrameWork(previewCode);

        request.setAttribute("code", module.getKernel().getFrameWork()
                .getPreviewFrameWork());
        module.getKernel().getFrameWork().setFrameWork(currentCode);

        return new Forward("/jsp/forum2_preview_framework.jsp");
    }

    /**
     * Saves the layout posted for the previously shown mode key, then renders the structure view
     * for that same key. Example: oldBlockType "topic" and oldBlockEvent "view" give key
     * "topic_view"; with both absent the key is "_". The module is not stored back to the session
     * here.
     */
    private Forward showStructure(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String oldBlockType = "";
        String oldBlockEvent = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }

        module = updateModeConfig(request.getParameterMap(), oldBlockType
                + "_" + oldBlockEvent, module);

        request.setAttribute("code", module.getKernel().getFrameWork()
                .getStructureFrameWork(oldBlockType + "_" + oldBlockEvent,
                        module.getAvaibleBlocks()));

        return new Forward("/jsp/forum2_main_structure.jsp");
    }

    /**
     * Applies the whole parameter map as configuration to the block whose available-block entry
     * has index 0 equal to "blockType", using index 1 of that entry as the key for getBlock. The
     * first match with a non-null block is saved and ends the search. A missing blockType, no
     * match, or only null blocks return the config page with fullString false.
     */
    private Forward saveBlock(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String blockType = "";
        if (request.getParameter("blockType") != null) {
            blockType = request.getParameter("blockType");
        } else {
            request.setAttribute("fullString", new Boolean(false));
            return new Forward("/jsp/forum2_main_config.jsp");
        }

        AbstractBlock bl = null;

        // Each element of getAvaibleBlocks is cast to a String array and read at indexes 0 and 1,
        // so every entry needs at least two elements.
        ArrayList langsBlock = module.getAvaibleBlocks();
        for (int i = 0; i < langsBlock.size(); i++) {

            String blockInfo[] = (String[]) langsBlock.get(i);

            if (blockInfo[0].equals(blockType)) {

                bl = module.getKernel().getBlock(blockInfo[1]);
                
                if (bl != null) {
                    bl.setConfiguration(request.getParameterMap());
                    module.getKernel().setBlock(bl);
                    sess.setAttribute("module", module);
                    return new Forward("/jsp/forum2_main_config.jsp");
                }

            }
        }

        request.setAttribute("fullString", new Boolean(false));
        return new Forward("/jsp/forum2_main_config.jsp");
    }

    /**
     * Replaces the framework code with the posted "code" and keeps the module in the session. The
     * frame count is read before and after the change: going from 3 frames to 2 removes the stored
     * layout, while code with the same count keeps it.
     */
    private Forward saveFramework(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String code = "";
        if (request.getParameter("code") != null) {
            code = request.getParameter("code");
        } else {
            // Without posted code nothing changes and the config page is shown again.
            request.setAttribute("fullString", new Boolean(false));
            return new Forward("/jsp/forum2_main_config.jsp");
        }
        int countColumns = module.getKernel().getFrameWork().getCountFrame();
        module.getKernel().getFrameWork().setFrameWork(code);

        // a different number of frames invalidates the stored block layout
        if (countColumns != module.getKernel().getFrameWork().getCountFrame()) {
            module.getKernel().getFrameWork().removeConfig();
        }

        sess.setAttribute("module", module);
        return new Forward("/jsp/forum2_main_config.jsp");
    }

    /**
     * Saves the layout for the previous mode key and the posted module name, then opens the
     * settings page of the block named by "type". getBlockConfigJSPPath supplies the page, and the
     * block goes into the session under "block" for that page. The search does not stop at the
     * first match, so bl ends as the result for the last matching entry. The block page opens only
     * when the path is non-empty and bl is non-null; otherwise the config page is shown with
     * fullString false.
     */
    private Forward editBlock(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String jspFileName = "";
        String oldBlockType = "";
        String oldBlockEvent = "";
        String name1 = "";
        String type = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }
        if (request.getParameter("name1") != null) {
            name1 = request.getParameter("name1");
        }
        if (request.getParameter("type") != null) {
            type = request.getParameter("type");
        }

        // The posted layout is folded into the module before the name and session update, so
        // leaving this screen does not lose changes made on it.
        module = updateModeConfig(request.getParameterMap(), oldBlockType
                + "_" + oldBlockEvent, module);

        jspFileName = module.getKernel().getBlockConfigJSPPath(type);

        module.setName(name1);
        sess.setAttribute("module", module);

        AbstractBlock bl = null;

        ArrayList langsBlock = module.getAvaibleBlocks();
        for (int i = 0; i < langsBlock.size(); i++) {

            String blockInfo[] = (String[]) langsBlock.get(i);

            if (blockInfo[0].equals(type)) {

                bl = module.getKernel().getBlock(blockInfo[1]);
                if (bl != null) {
                    sess.setAttribute("block", bl);
                }
            }
        }

        if (!jspFileName.equals("") && bl != null) {
            return new Forward(jspFileName);
        } else {
            request.setAttribute("fullString", new Boolean(false));
            return new Forward("/jsp/forum2_main_config.jsp");
        }

    }

    /**
     * Moves one block one place left or right inside the layout of the given mode key and
     * re-renders the structure view. "number" holds the class name to move and "move" the
     * direction. A missing "move" parameter, an empty direction or a key not in the mode list
     * re-render the current structure unchanged. Unlike showStructure, the posted layout fields
     * are not saved here.
     */
    private Forward moveBlock(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String oldBlockType = "";
        String oldBlockEvent = "";
        String type = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }
        if (request.getParameter("move") != null) {
            type = request.getParameter("move");
        } else {
            request.setAttribute("code", module.getKernel().getFrameWork()
                    .getStructureFrameWork(oldBlockType + "_" + oldBlockEvent,
                            module.getAvaibleBlocks()));
            return new Forward("/jsp/forum2_main_structure.jsp");
        }

        if (!type.equals("")) {
            String number = "";

            if (request.getParameter("number") != null) {
                number = request.getParameter("number");
            }

            // The empty list is replaced at once by the framework's stored config, whose index i
            // matches index i of the mode list.
            ArrayList frameWorkConfig = new ArrayList(0);
            ArrayList eventsBlocks = module.getKernel().getFrameWork().getModeList();
            frameWorkConfig = module.getKernel().getFrameWork().getFrameWorkConfig();

            for (int i = 0; i < eventsBlocks.size(); i++) {
                if (((String) eventsBlocks.get(i)).equals(oldBlockType
                        + "_" + oldBlockEvent)) {
                    // Only the frame list at the matching index is passed to moveItem; the updated
                    // config is then written back and the module stored in the session before
                    // rendering.
                    frameWorkConfig.set(i, moveItem(number, type,
                            (ArrayList) frameWorkConfig.get(i)));
                    module.getKernel().getFrameWork().setFrameWorkConfig(frameWorkConfig);

                    sess.setAttribute("module", module);
                    request.setAttribute("code", module.getKernel()
                            .getFrameWork().getStructureFrameWork(
                                    oldBlockType + "_" + oldBlockEvent,
                                    module.getAvaibleBlocks()));

                    return new Forward("/jsp/forum2_main_structure.jsp");
                }
            }
        }

        request.setAttribute("code", module.getKernel().getFrameWork()
                .getStructureFrameWork(oldBlockType + "_" + oldBlockEvent,
                        module.getAvaibleBlocks()));
        return new Forward("/jsp/forum2_main_structure.jsp");
    }

    /**
     * Removes the user whose id is posted as "adminId" and reloads the list; with no id the list
     * is reloaded unchanged. Long.parseLong throws on a non-numeric id.
     */
    @SuppressWarnings("unchecked")
	private Forward deleteAdmin(HttpServletRequest request) {

        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        long id = -1;

        if (request.getParameter("adminId") != null) {
            id = Long.parseLong(request.getParameter("adminId"));
        }
        if (id != -1) {
            module.getKernel().getModule().removeUser(id);
        }

        loadAdminList(request, module, "");
        return new Forward("/jsp/forum2_admins_iframe.jsp");

    }

    /**
     * Prepares the user settings page: like editBlock it first saves the layout for the previous
     * mode key and the posted name and stores the module, then puts BundleCache's available
     * language codes into the session under "languages".
     */
    @SuppressWarnings("unchecked")
	private Forward showAdminsConfig(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String jspFileName = "";
        String oldBlockType = "";
        String oldBlockEvent = "";
        String name1 = "";
        String type = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }
        if (request.getParameter("name1") != null) {
            name1 = request.getParameter("name1");
        }
        if (request.getParameter("type") != null) {
            type = request.getParameter("type");
        }

        module = updateModeConfig(request.getParameterMap(), oldBlockType
                + "_" + oldBlockEvent, module);

        jspFileName = module.getKernel().getBlockConfigJSPPath(type);

        module.setName(name1);
        sess.setAttribute("module", module);

        String[] langs = BundleCache.getAvaibleLanguages();
        sess.setAttribute("languages", langs);

        return new Forward("/jsp/forum2_admins_config.jsp");
    }

    /**
     * Shows the frame layout of the mode key built from "blockType" and "blockEvent"; both must be
     * non-empty, else the config page gets one empty frame per framework column and fullString
     * false. Unless "first" is posted, the layout of the previously shown key is saved first and
     * stored in the session. A key that is missing, or whose stored layout has no frames, is shown
     * as empty frames; for 3 columns that is a list of three empty String arrays with count 3.
     */
    private Forward showConfigList(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String blockType = "";
        String blockEvent = "";

        if (request.getParameter("blockType") != null) {
            blockType = request.getParameter("blockType");
        }

        if (request.getParameter("blockEvent") != null) {
            blockEvent = request.getParameter("blockEvent");
        }

        if (!blockType.equals("") && !blockEvent.equals("")) {
            ArrayList list = new ArrayList(0);

            ArrayList modeList = module.getKernel().getFrameWork().getModeList();
            ArrayList fullStr = module.getKernel().getFrameWork().getFullString();
            ArrayList confList = module.getKernel().getFrameWork().getFrameWorkConfig();
            if (request.getParameter("first") == null) {

                String oldBlockType = "";
                String oldBlockEvent = "";

                if (request.getParameter("oldBlockType") != null) {
                    oldBlockType = request.getParameter("oldBlockType");
                }

                if (request.getParameter("oldBlockEvent") != null) {
                    oldBlockEvent = request.getParameter("oldBlockEvent");
                }

                module = updateModeConfig(request.getParameterMap(), oldBlockType
                        + "_" + oldBlockEvent, module);

                // The lists are read again after the update so the lookup below sees the entry
                // just written, including a key newly appended by updateModeConfig.
                modeList = module.getKernel().getFrameWork().getModeList();
                fullStr = module.getKernel().getFrameWork().getFullString();
                confList = module.getKernel().getFrameWork().getFrameWorkConfig();

                sess.setAttribute("module", module);
            }

            for (int i = 0; i < modeList.size(); i++) {
                if (((String) modeList.get(i)).equals(blockType + "_" + blockEvent)) {
                    list = (ArrayList) confList.get(i);
                    // The flag at the same index as the key belongs to that key, since the three
                    // lists are kept aligned.
                    Boolean fullStringFlag = (Boolean) fullStr.get(i);
                    int countColumns = module.getKernel().getFrameWork()
                            .getCountFrame();
                    request.setAttribute("list", list);
                    request
                            .setAttribute("count", new Integer(countColumns));
                    request.setAttribute("fullString", fullStringFlag);
                    break;
                }
            }
            if (list.size() == 0) {

                int countColumns = module.getKernel().getFrameWork().getCountFrame();
                ArrayList conf = new ArrayList(0);

                for (int i = 0; i < countColumns; i++) {
                    conf.add(new String[0]);
                }
                request.setAttribute("list", conf);
                request.setAttribute("count", new Integer(countColumns));
                request.setAttribute("fullString", new Boolean(false));
            }
            return new Forward("/jsp/forum2_main_list.jsp");
        }

        // Reached only when the block type or event is missing; the same empty-frames attributes
        // go to the config page instead of the list page.
        int countColumns = module.getKernel().getFrameWork().getCountFrame();
        ArrayList conf = new ArrayList(0);

        for (int i = 0; i < countColumns; i++) {
            conf.add(new String[0]);
        }
        request.setAttribute("list", conf);
        request.setAttribute("count", new Integer(countColumns));
        request.setAttribute("fullString", new Boolean(false));
        return new Forward("/jsp/forum2_main_config.jsp");
    }

    /**
     * Saves the layout for the previous mode key and the posted name, stores the module, and shows
     * the current framework code in the editor page.
     */
    private Forward editFramework(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String oldBlockType = "";
        String oldBlockEvent = "";
        String name1 = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }
        if (request.getParameter("name1") != null) {
            name1 = request.getParameter("name1");
        }
        module = updateModeConfig(request.getParameterMap(), oldBlockType
                + "_" + oldBlockEvent, module);
        module.setName(name1);
        sess.setAttribute("module", module);

        request.setAttribute("code", module.getKernel().getFrameWork()
                .getFrameWork());
        return new Forward("/jsp/forum2_framework_edit.jsp");
    }

    /**
     * Last step before saving: folds the posted layout and name into the module, stores it in the
     * session and hands off to the module save action, which finds the module there.
     */
    private Forward saveModule(HttpServletRequest request) {
        HttpSession sess = request.getSession();
        Forum2 module = new Forum2();
        if (sess.getAttribute("module") != null) {
            module = (Forum2) sess.getAttribute("module");
        }
        User user = (User) sess.getAttribute("user");
        
        String oldBlockType = "";
        String oldBlockEvent = "";
        String name1 = "";

        if (request.getParameter("oldBlockType") != null) {
            oldBlockType = request.getParameter("oldBlockType");
        }

        if (request.getParameter("oldBlockEvent") != null) {
            oldBlockEvent = request.getParameter("oldBlockEvent");
        }
        if (request.getParameter("name1") != null) {
            name1 = request.getParameter("name1");
        }
        AbstractModule abstrModule = null;
        abstrModule = updateModeConfig(request.getParameterMap(), oldBlockType
                + "_" + oldBlockEvent, module);
        abstrModule.setName(name1);
        sess.setAttribute("module", abstrModule);

        return new Forward("/jsp/savemoduleconfiguration.do");
    }

    /**
     * Writes the layout posted in parMap into the entry for the given mode key and returns the
     * same module. For an existing key, the frame config at its index is rebuilt with the old
     * config as the order reference and its flag replaced. An unknown key is appended to all three
     * lists together, so they stay the same length and index-aligned. Example: mode list
     * ["topic_view"] and key "forum_list" put the new key, config and flag at index 1 of each
     * list.
     */
    @SuppressWarnings("unchecked")
	private Forum2 updateModeConfig(Map parMap, String mode, Forum2 module) {

        ArrayList modeList = module.getKernel().getFrameWork().getModeList();
        ArrayList fullString = module.getKernel().getFrameWork().getFullString();
        ArrayList list = module.getKernel().getFrameWork().getFrameWorkConfig();

        for (int i = 0; i < modeList.size(); i++) {
            if (((String) modeList.get(i)).equals(mode)) {
                list.set(i, buildFrameConfig(parMap, (ArrayList) list.get(i)));
                module.getKernel().getFrameWork().setModeList(modeList);
                module.getKernel().getFrameWork().setFrameWorkConfig(list);

                // The stored flag is true when any posted block row asks for full string, false
                // otherwise.
                if (hasFullString(parMap)) {
                    fullString.set(i, new Boolean(true));
                } else {
                    fullString.set(i, new Boolean(false));
                }

                module.getKernel().getFrameWork().setFullString(fullString);

                return module;
            }

        }

        // mode not configured yet: append a new entry
        list.add(buildFrameConfig(parMap, null));
        modeList.add(mode);

        module.getKernel().getFrameWork().setModeList(modeList);
        module.getKernel().getFrameWork().setFrameWorkConfig(list);

        if (hasFullString(parMap)) {
            fullString.add(new Boolean(true));
        } else {
            fullString.add(new Boolean(false));
        }
        module.getKernel().getFrameWork().setFullString(fullString);
        return module;
    }

    /**
     * Turns the numbered form rows into a list of frames, each a String array of class names. Rows
     * are read from 0 until className<i> is missing, and each present className<i> needs a
     * selectFrame<i>. A frame of "-1" leaves the block out; any other value is parsed as a frame
     * index, the list is grown to reach it, and the name is appended there. When conf is given,
     * each frame is reordered to follow it.
     */
    @SuppressWarnings("unchecked")
	private ArrayList buildFrameConfig(Map parMap, ArrayList conf) {

        String className = "";
        String selectFrame = "";
        String isResult = "";

        ArrayList list = new ArrayList(0);
        int ind = 0;
        // Pre-sizes the list with one empty frame per posted row; 3 rows give 3 empty frames,
        // although a row may name a frame beyond that.
        while (parMap.containsKey("className" + ind)) {
            ind++;
            list.add(new String[0]);
        }

        int i = 0;
        while (true) {

            if (parMap.containsKey("className" + i)) {
                className = (((String[]) parMap.get("className" + i))[0]);
            } else {
                break;
            }

            selectFrame = (((String[]) parMap.get("selectFrame" + i))[0]);

            isResult = "";

            String[] cl = new String[0];

            if (!selectFrame.equals("-1")) {

                // Grows the list so the chosen index exists; frame "5" with only 3 frames adds
                // empty frames 3, 4 and 5.
                while (list.size() <= Integer.parseInt(selectFrame)) {
                    list.add(new String[0]);
                }

                // An empty frame gets a new one-element array; otherwise the array is copied into
                // one a slot longer and the name placed last.
                if (((String[]) list.get(Integer.parseInt(selectFrame))).length == 0) {
                    cl = new String[1];
                    cl[0] = className;
                } else {
                    cl = (String[]) list.get(Integer.parseInt(selectFrame));
                    String[] tmp = new String[cl.length + 1];

                    System.arraycopy(cl, 0, tmp, 0, cl.length);

                    cl = tmp;
                    cl[cl.length - 1] = className;

                }

                list.set(Integer.parseInt(selectFrame), cl);

                if (parMap.containsKey("isResult" + i)) {
                    isResult = (((String[]) parMap.get("isResult" + i))[0]);
                }

                // result blocks are also added to the first frame
                if (isResult.equals("true")) {
                    // Example: row 0 is "A" in frame 1 and row 1 is "B" in frame 1 with isResult1
                    // "true"; the result is frame 0 = ["B"] and frame 1 = ["A","B"].
                    cl = (String[]) list.get(0);
                    String[] tmp = new String[cl.length + 1];

                    System.arraycopy(cl, 0, tmp, 0, cl.length);

                    cl = tmp;
                    cl[cl.length - 1] = className;

                    list.set(0, cl);
                }
            }
            i++;
        }

        // keep the previous order of blocks that are still present, then append the new ones
        if (conf != null) {
            // For frame k, names from the old frame are taken in their old order, each new entry
            // matched at most once so repeated names count separately; unmatched new names follow
            // in posted order, and names no longer posted drop out. Example: old ["A","B","C"] and
            // new ["C","D","A"] give ["A","C","D"]. Frames past the end of conf are treated as
            // having an empty old frame.
            for (int k = 0; k < list.size(); k++) {
                String[] existOldCl = k < conf.size() ? (String[]) conf.get(k) : new String[0];
                String[] newCl = (String[]) list.get(k);

                // Every new entry is either matched once or appended once, so z reaches exactly
                // newCl.length and tmp ends with no empty slots.
                String[] tmp = new String[newCl.length];
                boolean existFlag = true;
                int z = 0;
                boolean[] used = new boolean[newCl.length];
                for (int x = 0; x < existOldCl.length; x++) {
                    for (int u = 0; u < newCl.length; u++) {
                        if (!used[u] && existOldCl[x].equals(newCl[u])) {
                            tmp[z] = existOldCl[x];
                            z++;
                            used[u] = true;
                            break;
                        }
                    }
                }

                for (int x = 0; x < newCl.length; x++) {
                    existFlag = !used[x];

                    if (existFlag) {
                        tmp[z] = newCl[x];
                        z++;
                    }
                }

                list.set(k, tmp);

            }

        }

        return list;
    }

    /**
     * Swaps the first occurrence of item with its neighbour in the given direction and returns the
     * same list. Frames are searched in order; an occurrence at the edge (the last for "right",
     * index 0 for "left") is skipped and the search goes on to later occurrences. Example:
     * ["A","B","C"] with "B" and "right" becomes ["A","C","B"]. Other directions or a missing item
     * leave the list unchanged.
     */
    private ArrayList moveItem(String item, String direction, ArrayList list) {
        for (int i = 0; i < list.size(); i++) {
            String[] cl = (String[]) list.get(i);
            for (int j = 0; j < cl.length; j++) {

                if (cl[j].equals(item)) {
                    if (direction.equals("right")) {
                        if (j < cl.length - 1) {

                            // The swap changes the frame array in place; set stores that same
                            // array back.
                            String tmp = cl[j + 1];
                            cl[j + 1] = cl[j];
                            cl[j] = tmp;

                            list.set(i, cl);
                            return list;
                        }
                    } else if (direction.equals("left")) {
                        if (j > 0) {

                            String tmp = cl[j - 1];
                            cl[j - 1] = cl[j];
                            cl[j] = tmp;

                            list.set(i, cl);
                            return list;
                        }

                    }
                }
            }
        }

        return list;
    }

    /**
     * Returns true when any row from 0 up has fullString<i> with first value "true". The scan ends
     * at the first missing className<i>, so rows after a gap are ignored: with className0 and
     * className2 only row 0 is checked.
     */
    @SuppressWarnings("unchecked")
	private boolean hasFullString(Map parMap) {
        int i = 0;
        while (true) {

            if (!parMap.containsKey("className" + i)) {
                break;
            }

            if (parMap.containsKey("fullString" + i)) {

                if (((String[]) parMap.get("fullString" + i))[0].equals("true")) {
                    return true;
                }

            }
            i++;
        }
        return false;
    }

    /**
     * Puts the users returned by getUsersByType(1) onto the request as four parallel arrays (ids,
     * logins, passwords, locales) aligned by index, together with the error key, which is "" when
     * there is nothing to report. The user frame page reads these attributes.
     */
    private void loadAdminList(HttpServletRequest request, Forum2 module,
            String errorKey) {
        net.fenlenex.cms.modules.forum2.kernel.objects.User[] listAdmins = module.getKernel().getModule().getUsersByType(1);

        Long[] listIds = new Long[listAdmins.length];
        String[] listAdm = new String[listAdmins.length];
        String[] listPass = new String[listAdmins.length];
        String[] listLang = new String[listAdmins.length];

        for (int i = 0; i < listAdmins.length; i++) {
            listIds[i] = new Long(listAdmins[i].getId());
            listAdm[i] = new String(listAdmins[i].getLogin(false));
            listPass[i] = new String(listAdmins[i].getPassword(false));
            listLang[i] = new String(listAdmins[i].getLocale());
        }

        request.setAttribute("listAdmins", listAdm);
        request.setAttribute("listLangs", listLang);
        request.setAttribute("listIds", listIds);
        request.setAttribute("listPassW", listPass);
        request.setAttribute("error", errorKey);
    }

}
