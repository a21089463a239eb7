/*
 * Drives the module install page: it lists the modules found under the web application's root,
 * shows their descriptions, installs an uploaded module, reverts or confirms that install, and
 * uninstalls by index. The "iframe" parameter picks the step. Steps pass state through session
 * attributes: "modulelist" caches type and description pairs, and "install" sets "name",
 * "description" and "corect", which "back" and "finish" then read.
 */
package net.fenlenex.cms.view.actions;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.upload.FileUploadReader;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

public class ModuleinstallAction extends Action {
	Engine moduleStore=Engine.getInstance();
	/**
	 * Being synchronized, this method handles only one request at a time on this instance, so
	 * installs and uninstalls through it never overlap.
	 */
	public synchronized Forward perform(HttpServlet servlet, HttpServletRequest request,
										HttpServletResponse response) throws IOException,
							   			ServletException{
		User user;
		ModulesDescriptionBean[] mod;
		String[][] modules;
		HttpSession session=request.getSession();
		user=(User)session.getAttribute("user");
		mod=ModuleSupport.getAvaibleModules(servlet.getServletContext().getRealPath(""));
		
		// Each row is {typeDescription, description} for the module at the same index in mod. The
		// array is replaced by the cached one when the session already holds it.
		modules=new String[mod.length][2];		
		if((String[][])session.getAttribute("modulelist")==null){
			
			for(int i=0;i<modules.length;i++){
				AbstractModule aMod=null;
				try
				{
					// If the class can't be loaded or instantiated, the error is logged and that
					// row keeps null entries.
					aMod=(AbstractModule)Class.forName(mod[i].getClassName()).newInstance();
					modules[i][1]=aMod.getDescription(user.getLanguage());
					modules[i][0]=aMod.getTypeDescription(user.getLanguage());
				}
				catch(Exception ex)
				{
					Log2.logError(this.getClass(),ex);
				}
			}
			session.setAttribute("modulelist",modules);
		}
		else modules=(String[][])session.getAttribute("modulelist");
		String module;
		module=request.getParameter("iframe");
		// Without an "iframe" parameter, the request falls through to the default install page.
		if(module!=null){
			
			if(module.equals("modules")){
				session.setAttribute("module",modules);
				return new Forward("/jsp/iframe1_installmodule.jsp");
			}
			else if(module.equals("description")){
				String descrIndx=request.getParameter("activ");
				String  descr="";
				// With no "activ" index the first module's description is shown, and with an empty
				// module list an empty one. Otherwise "activ" must be a valid numeric index.
				if(descrIndx==null && modules.length!=0)
				{descr=modules[0][1];
					session.setAttribute("description", descr);
				}else if(modules.length!=0){
					String tab[];
					tab=modules[Integer.parseInt(descrIndx)];
					session.setAttribute("description", tab[1]);
				}else{session.setAttribute("description", "");}
				return new Forward("/jsp/iframe2_installmodule.jsp");
			}
			else if(module.equals("install")){
				// Drops the cache so the next request rebuilds it, including any module just
				// installed.
				session.removeAttribute("modulelist");
				FileUploadReader up=new FileUploadReader();
				InputStream is=up.readStream(request);
				// If the upload yields no stream, control falls through to the default install
				// page.
				if(is!=null){
					String instModule=ModuleSupport.installModule(is,servlet.getServletContext().getRealPath(""),user.getLanguage());
					if(instModule.equals("error")){
						session.setAttribute("description", "");
						session.setAttribute("name", "error");
						session.setAttribute("corect", "false");
										return new Forward("/jsp/installmodulenext.jsp");}    
								else
									if(instModule.equals("exists")){
										session.setAttribute("description", "");
										session.setAttribute("name", "exists");
										session.setAttribute("corect", "false");
										return new Forward("/jsp/installmodulenext.jsp");
									}
								else
								{	// result has the form "name||description"
									// Any result other than "error" or "exists" must contain "||".
									// For example, "Poll||Simple voting" gives name "Poll" and
									// description "Simple voting".
									String name=instModule.substring(0,instModule.indexOf("||"));
									String descr=instModule.substring(instModule.indexOf("||")+2,instModule.length());
									session.setAttribute("name", name);
									session.setAttribute("description", descr);
									session.setAttribute("corect", "true");
									return new Forward("/jsp/installmodulenext.jsp");}}
						}else	if(module.equals("back")){
							int currentModId=-1;	  
							// Expects "corect" to have been set by an earlier install step.
							// Reverting happens only after a successful install.
							if(((String)session.getAttribute("corect")).equals("true"))
							{
								String modName=(String)session.getAttribute("name");
								// Finds the module whose type description equals the stored name,
								// uninstalls it with the flag false, and stops at the first match.
								for(int i=0;i<mod.length;i++)
									if(modName.equals(modules[i][0]))
									{currentModId=i;
										ModuleSupport.unInstall(mod[i],servlet.getServletContext().getRealPath(""),false);
										break;}
								if(currentModId!=-1){	
									// Deletes both plugin descriptor names: a module named "a.b"
									// removes "a.b.xml" and "a_b.xml".
									new File(servlet.getServletContext().getRealPath("")+"/"+"WEB-INF/plugins"+"/"+mod[currentModId].getName()+".xml").delete();
									new File(servlet.getServletContext().getRealPath("")+"/"+"WEB-INF/plugins"+"/"+mod[currentModId].getName().replace('.','_')+".xml").delete();
								}   
								session.removeAttribute("modulelist");
							}
							return new Forward("/jsp/installmodule.jsp");
						}else	if(module.equals("finish")){
							String	modName	=(String)session.getAttribute("name");
							// Queues a log event carrying the installed module's name, then clears
							// the cached list and the name.
							EventLog.queueLoggerEvent(68,user,new String[]{modName});
							session.removeAttribute("modulelist");
							session.removeAttribute("name");
							return new Forward("/jsp/installmodule.jsp");
						}else if(module.equals("uninstall")){
							int currentModId=-1;	
							boolean found=true;	
							String id=request.getParameter("module");
							// "module" must be a numeric index into mod, or parseInt or the array
							// access throws.
							currentModId=Integer.parseInt(id);
							EventLog.queueLoggerEvent(79,user,new String []{mod[currentModId].getName()});
							ModuleSupport.unInstall(mod[currentModId],servlet.getServletContext().getRealPath(""),found);
							// Only the descriptor with dots replaced by underscores is deleted
							// here.
							new File(servlet.getServletContext().getRealPath("")+"/"+"WEB-INF/plugins"+"/"+mod[currentModId].getName().replace('.','_')+".xml").delete();	  
							session.removeAttribute("modulelist");
							return new Forward("/jsp/installmodule.jsp");}
				
		}
		
		return new Forward("/jsp/installmodule.jsp");

	}

}
