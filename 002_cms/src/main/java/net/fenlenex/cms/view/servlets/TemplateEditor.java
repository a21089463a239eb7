/*
 * Serves the browser-based template editor through one synchronized handler that picks a single
 * branch from the request parameters. Most branches write Java-serialized objects for the editor
 * applet: the derived flag, placeholders, the site tree, the module tree, the image map and the
 * resource tree. The getfile branch returns the template's HTML URL-encoded. A request without
 * data writes the applet page. A request with data stores the template as two tokens, markup and
 * stylesheet, tied to the template through an XMLPart and a Limits record. Database, resource
 * store and cache failures put a message bean into the session and forward away; the first two
 * also unlock the template.
 */
package net.fenlenex.cms.view.servlets;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.swing.tree.DefaultMutableTreeNode;

import net.fenlenex.cms.cache.CacheException;
import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.event.EventLog;
import net.fenlenex.cms.kernel.CMSSystem;
import net.fenlenex.cms.kernel.Entity;
import net.fenlenex.cms.kernel.Limits;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.kernel.Resource;
import net.fenlenex.cms.kernel.Section;
import net.fenlenex.cms.kernel.Site;
import net.fenlenex.cms.kernel.Template;
import net.fenlenex.cms.kernel.Token;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.kernel.XMLPart;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.exception.ResourceStoreException;
import java.net.URLEncoder;
import net.fenlenex.cms.logic.naming.EditableXslBuilder;
import net.fenlenex.cms.logic.naming.TemplateTransformer2;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.ModuleTagProcessor;
import net.fenlenex.cms.logic.util.Pair;
import net.fenlenex.cms.logic.util.PageIndexer;
import net.fenlenex.cms.logic.util.TemplateParser;
import net.fenlenex.cms.modules.AbstractModule;
import net.fenlenex.cms.modules.ModuleSupport;
import net.fenlenex.cms.resource.BundleCache;
import net.fenlenex.cms.view.beans.ErrorBoxBean;
import net.fenlenex.cms.view.beans.ErrorMessageBean;
import net.fenlenex.cms.view.beans.ModuleType;
import net.fenlenex.cms.view.beans.ModulesDescriptionBean;
import net.fenlenex.cms.view.beans.ResourceType;
import net.fenlenex.cms.view.beans.UserTreeNode;
import net.fenlenex.cms.view.support.ActiveSessionListener;
import net.fenlenex.cms.view.support.PageHtmlUtil;
import net.fenlenex.cms.view.support.RequestViewHelper;

/**
 * Объект этого класса собирает информацию, необходимую для работы апплета редактора шаблонов,
 * и подключает этот апплет в браузере пользователя.
 */

public class TemplateEditor extends ContextualizableServlet {
	/*данные*/
	private Engine contentService;
	/**
	 * Set anew on every request from the "language" parameter or the site's language; because
	 * execute is synchronized, writeEditorApplet reads the value of the request being handled.
	 */
	private String language; //язык, с которым работает редактор
	/**
	 * Guards the name check and creation of a brand-new template so the hasTemplateName test and
	 * the createData that follows run as one step.
	 */
	private Object lock = new Object();
	                        
	/**
	 * Construct web-view servlet.
	 */

	public TemplateEditor() {
		// Taken once when the servlet is built; every load and save below goes through this
		// engine.
		this.contentService = Engine.getInstance();
	}

	/*I. Методы обработки запросов*/
	    /**
		 * This method takes a user request (parameters' inspection) and looks up
		 * the user's session. It prepares the response stream for the information
		 * (text/html).
		 * 
		 * The applet will be returned with custom parameters (template's name)
		 * set for the applet.
		 * 
		 * Also, the method is used to send required information to the applet when,
		 * for example menu, list of resources and other data are required.
		 * 
		 * @param request client request
		 * @param response serialized information writes here
		 * @throws ServletException in case of failures
		 * @throws IOException when communication problems occurs (connection is cut off)
		 */
	public synchronized void execute(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
		//0~~~~~~~~ инициализация
		HttpSession session=request.getSession();
		// The session must already carry a "user" attribute; its locale is used for every error
		// message looked up below.
		User user=(User)session.getAttribute("user");
		Locale loc=user.getLocale();
		// Must run before the first getParameter call, otherwise parameters are already decoded
		// and the UTF-8 setting is ignored.
		request.setCharacterEncoding("UTF-8");
		response.setContentType("text/html; "+CMSSystem.getCharset());
		response.setHeader("Cache-Control","no-cache");
	    response.setHeader("Pragma","no-cache"); //страницу нельзя кэшировать
		
		//1~~~~~~~~ текущая обработка
		Template template=new Template();
		// Each of the following parameters selects one branch; the checks below run in a fixed
		// order, so getDerived wins over getNEAs, then delete_temp, tree, modules, images,
		// resources, getfile, and finally open or save.
		String tid=request.getParameter("tid"); //id шаблона
		String getFile = request.getParameter("getfile"); //тогда отдаем содержимое шаблона.
		String isPreviewModulePlace=request.getParameter("preview");
		String deleteTemp=request.getParameter("delete_temp");
		String tree=request.getParameter("tree");
		String modules=request.getParameter("modules");
		String imagestree=request.getParameter("images");
		String resources=request.getParameter("resources");
		String menu=request.getParameter("menu");
		this.language = request.getParameter("language");
							
		try {
			Site site=this.contentService.getSite(user.getSiteId());
			// Without a language parameter the editor works in the site's default language.
			if (language==null) this.language=site.getLanguage();
		    /*
		     * отдаем признак производного шаблона
		     */
			if (request.getParameter("getDerived")!=null){
				// The reply keeps the text/html content type set above; the client must read it
				// with readBoolean.
				template=contentService.getTemplate(Long.parseLong(tid),user.getSiteId(),this.language);
				ObjectOutputStream out=new ObjectOutputStream(response.getOutputStream());
				out.writeBoolean(template.isDerived());
				out.flush(); //Oпустошаем буфер,задействованный при записи
				out.close();
				return;
			}
			/*
			 * NEAPlaceHolders
			 */
			if (request.getParameter("getNEAs")!=null){ 
				template=this.contentService.getTemplate(Long.parseLong(tid),user.getSiteId(),this.language);
				ArrayList neas=new ArrayList();
				ObjectOutputStream out=new ObjectOutputStream(response.getOutputStream());
				// A non-derived template sends an empty list, so the client always receives an
				// ArrayList.
				if (template.isDerived()) neas=template.getNEAPlaceHolders();
				out.writeObject(neas);
				out.flush(); //Oпустошаем буфер,задействованный при записи
				out.close();
				return;
			}
			/*
			 * удаление временных копий
			 */
			if (deleteTemp!=null){
				// delete_temp carries a template id. On success the response stays empty; on
				// failure the error is only logged and control falls through to the branch chain
				// below.
				try{
					Template temp=this.contentService.getTemplate(Long.parseLong(deleteTemp),user.getSiteId(),this.language);
					this.contentService.deleteData(temp,user.getSiteId(),session.getId());
					return;
				} catch (Exception e){
					Log2.logError(this.getClass(),e);
				} 
			}
		    if (tree != null) {//структура сайта
		        Object xml=null;
				// tid must be a numeric string here, or parseLong throws.
				long templateId=Long.parseLong(tid); //taking information form request: it's template's id
		        template=contentService.getTemplate(templateId,user.getSiteId(),this.language); //loading template
		        String siteType = site.getName();
		        // The root node carries the site's name and id; buildSectionTree then fills in its
		        // sections in the editing language.
		        UserTreeNode top = new UserTreeNode(contentService.getSite(user.getSiteId()).getName(),user.getSiteId(),false);
				DefaultMutableTreeNode root = new DefaultMutableTreeNode(top);
		        RequestViewHelper.buildSectionTree(root,user.getSiteId(),user.getSiteId(),this.language);
				response.setContentType("application/x-java-serialized-object");
		        ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
		        out.writeObject(root);
		        out.flush(); //Oпустошаем буфер,задействованный при записи
			
  		    } else if (modules!=null){
		    	Object xml=null;
			    ModuleType[] types=this.contentService.getModuleTypes(user.getSiteId());
			    ModulesDescriptionBean[] avaibleModules = ModuleSupport.getAvaibleModules(this.getServletContext().getRealPath(""));
		    	String[][] description=new String[avaibleModules.length][2];
		    	// Descriptions are built once per session and reused. Row j stays aligned with
		    	// avaibleModules[j]: column 0 holds the type description and column 1 the module
		    	// description. The cached rows are only correct while the module list keeps the
		    	// same order and length.
		    	if (session.getAttribute("modulelist")==null){
			        for (int i=0;i<description.length;i++)
			        {
			          	AbstractModule module=null;
			        	try
			        	{
			              	// Each available module class is created reflectively, only to ask it
			              	// for its texts in the user's language.
			              	Class c=Class.forName(avaibleModules[i].getClassName());
			              	module=(AbstractModule)c.newInstance();
			            }catch (Exception e) {
			                Log2.logError(this.getClass(),e);
			            }
			            description[i][1]=module.getDescription(user.getLanguage());
			            description[i][0]=module.getTypeDescription(user.getLanguage());
	            	} 
	            	session.setAttribute("modulelist",description);//описания модулей храним в сессии
		    	}else description=(String[][])session.getAttribute("modulelist");
			    //заменяем тип модуля его описанием
			    for (int i=0; i<types.length;i++){
			    	for (int j=0;j<avaibleModules.length;j++){
			    		if(types[i].getType().equals(avaibleModules[j].getName())){
			    			types[i].setType(description[j][0]);
			    		}
			    	}
			    }
			    DefaultMutableTreeNode root;
			    root = new DefaultMutableTreeNode(new ModuleType(0,"available modules")); //root is "Available modules"
			    // Records descriptions already turned into group nodes. For example, types news,
			    // news and poll give two groups: news with two leaves and poll with one.
			    Vector nodesWithModuleType=new Vector();
			    for (int i=0;i<types.length;i++){
		            DefaultMutableTreeNode node; 
		            String type=types[i].getType();
		            if (!nodesWithModuleType.contains(type)){
		            	nodesWithModuleType.add(type);
					    node = new DefaultMutableTreeNode(new ModuleType(0,type)); //get module's description instead name
					    node.setAllowsChildren(true);
				        addModuleNodes(node,type,types);
					 	root.add(node);
	    		    }
     			}
			    response.setContentType("application/x-java-serialized-object");
			    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
			    out.writeObject(root);
			    out.flush();
  		    } else if (imagestree!=null) { //sending images
			    // Maps a resource id, as a Long, to a Pair of its URL and name. Only resources
			    // whose type starts with "image" from sections the user may write are included; a
			    // repeated id keeps the last entry.
			    Hashtable images=new Hashtable();
		   		{
					Section[] ss=this.contentService.getWritableSections(user);
					ArrayList resourceList = new ArrayList();
					for (int i=0;i<ss.length;i++){
						Resource[]rr=this.contentService.getResources(user.getSiteId(),ss[i].getId());
						resourceList.addAll(Arrays.asList(rr));
					}
					Resource resource;
					for (Iterator i=resourceList.iterator(); i.hasNext();) {
				    	resource = (Resource)i.next();
				    	if (resource.getType().startsWith("image"))
				    		images.put(new Long(resource.getId()),new Pair(contentService.getEntityUrl(resource.getId(),site.getId(),null),resource.getName()));
				    }	
		   		}
				response.setContentType("application/x-java-serialized-object");
		        ObjectOutputStream out=new ObjectOutputStream(response.getOutputStream());
		        out.writeObject(images);
		        out.flush(); //Oпустошаем буфер,задействованный при записи
		   					
			    
		    }	else if (resources!=null){
			  	Object xml=null;
			    // The root of the resource tree is the site itself, marked with type "section" so
			    // the client treats it as a folder.
			    ResourceType resourceType = new ResourceType(); 
			    resourceType.setId(site.getId());
			    resourceType.setName(site.getName());
			    resourceType.setType("section");
			    DefaultMutableTreeNode root = new DefaultMutableTreeNode(resourceType);
			    RequestViewHelper.buildResourceTree(root,site.getId(),user);
			    response.setContentType("application/x-java-serialized-object");
			    ObjectOutputStream out = new ObjectOutputStream(response.getOutputStream());
           		out.writeObject(root);
                out.flush(); //Oпустошаем буфер,задействованный при записи     	
        	}	else if (getFile != null) { //если в запросе имеется строка getfile, то нужно
		    							//отправить код шаблона, и больше ничего.
		        long templateId=Long.parseLong(getFile);
				
				/*
				 * если id=0 то шаблон новый и возвращаем пусто
				 */
				String htmlTemplate = "";
				if (templateId != 0){
					template=this.contentService.getTemplate(templateId,user.getSiteId(),this.language);
					//если у шаблона нет XSL, создаем пустые части шаблона
					if (template.getXSLID()==0){  
						EditableXslBuilder builder=new EditableXslBuilder("",""); //объект для создания 
						//скелета таблицы и xslt.
				    	Token token=new Token(builder.getTemplate()); 
   	    				Entity en=this.contentService.saveToken(token,user.getSiteId());
   	    				XMLPart xmlP=new XMLPart();
	    				xmlP.setContentID(en.getId());
	    				XMLPart xmlPart=this.contentService.saveXmlPart(xmlP,user.getSiteId()); //save a new part
						
						token=new Token(builder.getStylesheet());
   	    				en=this.contentService.saveToken(token,user.getSiteId());
	    				Limits limits=new Limits();
	    				// This Limits record stores the stylesheet token's id through setMaxCount
	    				// and the XMLPart's id through setWarnSize; the lookups below read them
	    				// back the same way.
	    				limits.setMaxCount(en.getId());
	    				limits.setWarnSize(xmlPart.getId());
	    				Limits newLimits=this.contentService.saveLimits(limits,user.getSiteId());
	    				template.setXMLID(xmlPart.getId());
	    				template.setXSLID(newLimits.getId());
	    				newLimits.setMinSize(template.getId());
	    				newLimits.setEnabled(true);
	    				template.setDraft(true);
	    				newLimits.setLanguage(this.language);
	    				newLimits.setAuthorId(user.getId());
	    				template.setAuthorId(user.getId());
	    				this.contentService.updateLimits(newLimits,user.getSiteId(),user.getId(),session.getId()); //сохранили объект лимитов
	    				xmlPart.setDataID(template.getId());
	    				xmlPart.setLanguage(this.language);
	    				this.contentService.updateXmlPart(xmlPart,user.getSiteId(),user.getId(),session.getId()); //сохранили объект пейджпарт
				    }
	    			TemplateTransformer2 transformer=this.contentService.getTransformSource(templateId,user.getSiteId(),this.language);
			    	// если шаблона нет приходит null, проверяем
	    			if (transformer==null){
			          BundleCache bCache=new BundleCache();
			          String errorMessage=bCache.getString(loc,"templateeditor.notemplate");
			          session.setAttribute("globalerror",new ErrorMessageBean(errorMessage,session.getAttribute("returnaction").toString(),user.getSiteId()));
			          this.getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request,response);
			          return;
			    	}
	    			String sourceCode=transformer.getHtml();
	    			sourceCode=PageHtmlUtil.ensureHtmlStructure(sourceCode);
	    			TemplateParser templ=new TemplateParser();
	    			// The HTML is first given a full document structure and then passed through
	    			// removeDeadLinks in the current language.
	    			htmlTemplate=templ.removeDeadLinks(sourceCode,this.language);
			   		// When the parser reports no modification, both stored tokens are rebuilt from
			   		// the cleaned HTML and the HTML is read again through a fresh transform.
			   		if (!templ.isModified()) //сохраняем заново шаблон и таблицу стилей
			    	{
				    	EditableXslBuilder builder=new EditableXslBuilder(htmlTemplate,"");
						XMLPart part = this.contentService.getXmlPartRealization(template.getId(),this.language,user.getSiteId());
						Token xmlTk=this.contentService.getToken(part.getContentID(),user.getSiteId());
						xmlTk.setValue(builder.getTemplate());
	    				this.contentService.updateToken(xmlTk,user.getSiteId(),user.getId(),templateId);
				    		
						Limits limits=this.contentService.getLimitsRealization(template.getId(),this.language,user.getSiteId());
						// getMaxCount holds the stylesheet token id, matching the way the skeleton
						// above was linked.
						Token xslTk=this.contentService.getToken(limits.getMaxCount(),user.getSiteId());	
						xslTk.setValue(builder.getStylesheet());
	    				this.contentService.updateToken(xslTk,user.getSiteId(),user.getId(),templateId);
						
						htmlTemplate=this.contentService.getTransformSource(templateId,user.getSiteId(),this.language).getHtml();
				    }
			    }
	    		PrintWriter out = response.getWriter();	
				// The applet receives the whole page as one URL-encoded UTF-8 string, so for
				// example "<b> x" is sent as "%3Cb%3E+x".
				htmlTemplate = URLEncoder.encode(htmlTemplate, "UTF-8");
	    		out.write(htmlTemplate);
	    		out.flush();
	    	} else {
			    	
		        String data = request.getParameter("data");
 				// No data parameter means the editor page is requested; any data means a save.
 				if (data == null) {
 					//открытие шаблона
                    if (tid!=null){
 	    	    		try{
 	    	    			long templateId=Long.parseLong(tid);
 	    	    			// An id of 0, or a missing tid, leaves the blank Template from the
 	    	    			// start, so the editor opens empty.
 	    	    			if (templateId!=0){
								template=this.contentService.getTemplate(templateId,user.getSiteId(),this.language);
				    	    	// A missing template is turned into a CacheException and handled
				    	    	// like the one in the outer catch: a warning hint and a forward to
				    	    	// the return action.
				    	    	if (template == null) throw new CacheException();
 	    	    			}
 	    	    		}
				    			catch (DatabaseException dbe) {
				    				
		        		             Log2.logError(this.getClass(),dbe);
		        		             // The template is unlocked and its id removed from the
		        		             // session listener's list before the error page is shown, so
		        		             // the entity is not left held by this session.
		        		             this.contentService.unlockEntity(template,session.getId());
			                  		 ActiveSessionListener ul=(ActiveSessionListener)session.getAttribute("userlistener");
		                      		 ul.getList().remove(new Long(template.getId()));
		      						 BundleCache bCache=new BundleCache();
		      						 String errorMessage=bCache.getString(loc,"errors.databaseexception");
		      						 session.setAttribute("globalerror",new ErrorMessageBean(errorMessage,session.getAttribute("returnaction").toString(),-1));
		      						 this.getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request,response);
		      						 return;
				    			} catch (CacheException ce){
  	        						BundleCache bCache=new BundleCache();
 	        						String warning=bCache.getString(loc,"errorbox.warning_title");
	        						String errorMessage=bCache.getString(loc,"errors.entitynotfoundexception");
	                                session.setAttribute("hint",new ErrorBoxBean(warning,errorMessage));
	        						this.getServletContext().getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request,response);
	        						return;
				    			}
    	    		} //открываем редактор
		    		// Derived templates go to handleDerivedTemplate, which writes nothing, so such
		    		// a request gets an empty response.
		    		if (template.isDerived()) {
		    			handleDerivedTemplate(request,response,template);
		    		} else{
		    			writeEditorApplet(request,response,template);
		    		}
         		} else {
         			/*сохраняем шаблон--------------------------------*/
         			String name = request.getParameter("name");
               		// A save without a name parameter ends with an empty response.
               		if (name == null)return;
	         		if (isPreviewModulePlace != null) {
            			template=new Template();
			    		template.setAuthorId(user.getId());
			    		template.setName("");
			    		template.setLanguage(this.language);
						// In preview mode the module tags in the posted data are expanded with the
						// request's parameters before the markup is split into template and
						// stylesheet.
						String htmlTemplate=(new ModuleTagProcessor()).replaceModules(data,request.getParameterMap(),user.getSiteId(),user.getSiteId(),this.language);
            			EditableXslBuilder builder=new EditableXslBuilder(htmlTemplate,"");
				    	Token token=new Token(builder.getTemplate()); 
   	    				Entity en=this.contentService.saveToken(token,user.getSiteId());
   	    				XMLPart xmlP=new XMLPart();
	    				xmlP.setContentID(en.getId());
	    				XMLPart xmlPart=this.contentService.saveXmlPart(xmlP,user.getSiteId()); //save a new part
						
						token=new Token(builder.getStylesheet());
   	    				en=this.contentService.saveToken(token,user.getSiteId());
	    				Limits limits=new Limits();
	    				limits.setMaxCount(en.getId());
	    				limits.setWarnSize(xmlPart.getId());
	    				limits.setAuthorId(user.getId());
	    				Limits newLimits=this.contentService.saveLimits(limits,user.getSiteId());
	    				template.setXMLID(xmlPart.getId());
	    				template.setXSLID(newLimits.getId());
	    				// createData returns the stored template, whose id only now exists; the
	    				// Limits and XMLPart are therefore updated afterwards to point back to it.
	    				template=(Template) this.contentService.createData(template,user.getSiteId(),user.getId(),session.getId());
	    				long templateId=template.getId();
	    				newLimits.setMinSize(templateId);
	    				newLimits.setLanguage(template.getLanguage());
	    				this.contentService.updateLimits(newLimits, user.getSiteId(), user.getId(), session.getId());
	    				xmlPart.setDataID(templateId);
	    				xmlPart.setLanguage(template.getLanguage());
	    				this.contentService.updateXmlPart(xmlPart, user.getSiteId(),user.getId(), session.getId());
	    				ServletOutputStream out=response.getOutputStream();
	    				// The new template's id is the whole reply, printed as decimal text.
	    				out.print(templateId);//returns template's id
	    				out.flush();
	    				return;
	         		} else {
	         			// For a save, name holds the template id as a number, with 0 meaning a new
	         			// template; a non-numeric value makes parseLong throw.
	         			long reference_id = Long.parseLong(name);
         		 		String type = request.getParameter("type");
		        		if (reference_id != 0) {
			        			/*открытие существующей темплейт*/
	    	              	template=this.contentService.getTemplate(reference_id,user.getSiteId(),this.language);
	         			    if (template == null) throw new CacheException();
	        				// The type parameter must be present; only the value "draft" marks the
	        				// template as a draft.
	        				template.setDraft(type.equals("draft"));	        				
	    	          		String htmlTemplate=PageHtmlUtil.ensureHtmlStructure(data);
            	
            				EditableXslBuilder builder=new EditableXslBuilder(htmlTemplate,"");
							XMLPart part = this.contentService.getXmlPartRealization(template.getId(),this.language,user.getSiteId());

							//обновляем enabled в зависимости от сохраняемого шаблона: драфт или нет
	        				Limits limits=this.contentService.getLimitsRealization(template.getId(),this.language, user.getSiteId());
	        				// The Limits enabled flag is set to the template's draft state.
	        				limits.setEnabled(template.isDraft());
	    					this.contentService.updateLimits(limits, user.getSiteId(), user.getId(), session.getId());
	    				        								
	    					// Every page built on this template is reindexed through PageIndexer.
	    					Page[] pages = this.contentService.getTemplatePages(template.getId(),user.getSiteId());
	    					PageIndexer pIndex = new PageIndexer();
	    					for (int i=0;i<pages.length;i++){
	    						pIndex.updatePage(pages[i],user.getSiteId());
	    					}
							
           					Token xslToken=this.contentService.getToken(limits.getMaxCount(),user.getSiteId());
           					// equalsValue must run before setValue because it compares against the
           					// stored value. The non-short-circuit & calls both comparisons. For
           					// example, an unchanged stylesheet with changed markup gives true &
           					// false, which is false, so a backup is made.
           					boolean transfEqual=xslToken.equalsValue(builder.getStylesheet());
							xslToken.setValue(builder.getStylesheet());
	        				this.contentService.updateToken(xslToken,user.getSiteId(),user.getId(),reference_id);
							
       	    				Token xmlToken=this.contentService.getToken(part.getContentID(),user.getSiteId());
       	    				transfEqual=transfEqual&xmlToken.equalsValue(builder.getTemplate());
							xmlToken.setValue(builder.getTemplate());
	    					
	        				this.contentService.updateToken(xmlToken,user.getSiteId(),user.getId(),reference_id);
	    					if (!transfEqual)
	    							this.contentService.createBackup(user.getSiteId(),template, xmlToken, xslToken,user.getId());	    					
	    					//все сохранено, отпускаем шаблон
	    					this.contentService.unlock(reference_id,session.getId());
	    					ActiveSessionListener ul=(ActiveSessionListener)session.getAttribute("userlistener");
		            		ul.getList().remove(new Long(reference_id));
		                      
	    					EventLog.logDataEvent(23, user, template, this.language);
	                  
	          				/*существующей темплейт - конец*/
	          				
		          		} else {
		          		 			
		                    synchronized (this.lock) {
		                    	String dcName=request.getParameter("new_name");
		                    	// A name already used in the site makes the reply -1 and creates
		                    	// nothing.
		                    	if (false==this.contentService.hasTemplateName(user.getSiteId(),dcName)){
			        				template.setLanguage(this.language);
		          					String htmlTemplate=PageHtmlUtil.ensureHtmlStructure(data);

            						EditableXslBuilder builder=new EditableXslBuilder(htmlTemplate,"");
							    	Token token=new Token(builder.getTemplate()); 
   		    						Token xmlT=this.contentService.saveToken(token,user.getSiteId());
									XMLPart part=new XMLPart();
	    							part.setContentID(xmlT.getId()); 
	    							part=this.contentService.saveXmlPart(part,user.getSiteId()); //save a new part
									token=new Token(builder.getStylesheet()); 			    	
									Token xslT=this.contentService.saveToken(token,user.getSiteId());

				    				Limits limits=new Limits();
				    				limits.setMaxCount(xslT.getId());
				    				limits.setWarnSize(part.getId());
				    				
				    				limits=this.contentService.saveLimits(limits,user.getSiteId());
				    				template.setXMLID(part.getId());
				    				template.setXSLID(limits.getId());
				    				template.setAuthorId(user.getId());
				    				template.setName((dcName!=null)?dcName:"new template");
				    				template.setNotes("");
				    				template.setDraft(type.equals("draft"));
				    				// createData runs only when the editing language is the site's
				    				// language; for any other language, the backup and back-links
				    				// below use the template object as it stands.
				    				if (this.language.equals(site.getLanguage())){
				    					template=(Template)this.contentService.createData(template, user.getSiteId(), user.getId(), session.getId());
				    				}
				    				this.contentService.createBackup(user.getSiteId(), template, xmlT, xslT,user.getId());
	    							limits.setMinSize(template.getId());
	    							limits.setLanguage(template.getLanguage());
	    							limits.setAuthorId(user.getId());
	    							limits.setEnabled(template.isDraft());
	    							this.contentService.updateLimits(limits,user.getSiteId(),user.getId(),session.getId()); //сохранили объект лимитов
    								part.setDataID(template.getId());
    								part.setLanguage(template.getLanguage());
    								this.contentService.updateXmlPart(part,user.getSiteId(),user.getId(),session.getId());
 
    								PrintWriter out=response.getWriter();
    								// The reply is the template's id as text, which the client
    								// tells apart from the -1 duplicate-name answer.
    								out.print(template.getId());
    								out.flush(); 
    								out.close();
    							} else {// если шаблон с таким именем уже есть, шлем в ответ -1
    								PrintWriter out=response.getWriter();
    								out.print(-1);
    								out.flush(); 			    		
    								out.close(); 
    							}
		                    }//exit synchronized
		          		}//new template
         			}
         		}//save/load
		    }
    	} catch (DatabaseException e) {
        	// A database failure unlocks the current template, removes its id from the session
        	// listener's list and forwards to the error page with the return action.
        	Log2.logError(this.getClass(),e);
        	this.contentService.unlockEntity(template,session.getId());
             ActiveSessionListener ul=(ActiveSessionListener)session.getAttribute("userlistener");
             ul.getList().remove(new Long(template.getId()));
			 BundleCache bCache=new BundleCache();
			 String errorMessage=bCache.getString(loc,"errors.databaseexception");
			 session.setAttribute("globalerror",new ErrorMessageBean(errorMessage,session.getAttribute("returnaction").toString(),-1));
			 this.getServletContext().getRequestDispatcher(response.encodeURL("/jsp/error_drill.jsp")).forward(request,response);
			 return;
    	} catch (ResourceStoreException e) {
    		 // A resource store failure does the same cleanup but shows a warning hint and returns
    		 // to the page named by "returnaction" instead of the error page.
    		 Log2.logError(this.getClass(),e);
    		 this.contentService.unlockEntity(template,session.getId());
             ActiveSessionListener ul=(ActiveSessionListener)session.getAttribute("userlistener");
             ul.getList().remove(new Long(template.getId()));

    		 BundleCache bCache=new BundleCache();
    		 String warning=bCache.getString(loc,"errorbox.warning_title");
    		 String errorMessage=bCache.getString(loc,"errors.logicexception");
             session.setAttribute("hint",new ErrorBoxBean(warning,errorMessage));
    		 this.getServletContext().getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request,response);
    		 return;
    	} catch (CacheException ce){
  			// A missing entity needs no unlock; it only sets the warning hint and forwards back.
  			BundleCache bCache=new BundleCache();
	 		String warning=bCache.getString(loc,"errorbox.warning_title");
    		String errorMessage=bCache.getString(loc,"errors.entitynotfoundexception");
            session.setAttribute("hint",new ErrorBoxBean(warning,errorMessage));
    		this.getServletContext().getRequestDispatcher(session.getAttribute("returnaction").toString()).forward(request,response);
    		return;
		}
	}
	/**
	 * Gets the derived template from execute but writes nothing to the response.
	 */
	void handleDerivedTemplate(HttpServletRequest request,HttpServletResponse response,Template template){
		// для производных шаблонов ничего не отправляется
	}	
	
	 /**
	    * This method is used to prepare a module list to be returned to the caller.
	    * Modules of the given type are added as leaf nodes under the parent node.
	    * @param parent the parent node
	    * @param type the module type
	    * @param types set of modules
	    */
	    void addModuleNodes(DefaultMutableTreeNode parent,String type, ModuleType[] types) {
	        // Adds a leaf for every module whose type equals the given type exactly; each node keeps
	        // the module id and name.
	        for (int i=0;i<types.length;i++) {
	                ModuleType module = types[i];
	                String moduleType=module.getType();
	                if (moduleType.equals(type)){
		                String name=module.getName();
					    long id=module.getId();
					    DefaultMutableTreeNode node = new DefaultMutableTreeNode(new ModuleType(id,name));
					    node.setAllowsChildren(false); //отменили детей
					    parent.add(node);
	                }	
	        }
	    } 
	void writeEditorApplet(HttpServletRequest request,HttpServletResponse response,Template template) {
		// Needs the same session "user" as execute and reads the language field that execute set
		// for this request.
		HttpSession session=request.getSession();
		User user=(User)session.getAttribute("user");
		Locale loc=user.getLocale();
        String protocol=request.getRequestURL().toString(); 
        // Forwarded from an action: the URL is the one the browser asked for, not /templateeditor.
        String forwardedUri=(String)request.getAttribute("javax.servlet.forward.request_uri");
        if (forwardedUri!=null)
        	protocol=protocol.substring(0,protocol.length()-request.getRequestURI().length())+forwardedUri;
        String requestUrl=protocol;
        if (protocol.indexOf("jsp")!=-1)
        	protocol=protocol.substring(0,protocol.indexOf("jsp"));
		String classpath="HTMLEditor.jar"; //по умолчанию
		String jarPath=this.getServletContext().getRealPath("applet");
		//локализованный архив апплета, если он есть
		File localizedJar=new File(jarPath+"/HTMLEditor_"+loc.getLanguage()+".jar");
		if (localizedJar.exists())
                	classpath=localizedJar.getName();
			
        try {
            PrintWriter out=response.getWriter();
            out.print("<html><head>");
		    // The template name and language are HTML-escaped. The session id, numeric ids and
		    // locale are written unquoted as they are.
		    out.print("<title>"+escapeHtml(template.getName())+"</title></head>");
            out.print("<body topMargin=0 leftMargin=0 rightMargin=0 A4=\"\" marginheight=\"0\" marginwidth=\"0\">");
            out.print("<applet code=\"net.fenlenex.cms.visualeditor.htmlcoder.HTMLEditor.class\"");
            out.print(" archive=\"");
            out.print(classpath);
            out.print("\" codebase=\"../applet\" name=\"WYSIWYG\"");
            out.print(" width=\"100%\" height=\"99%\" align=\"center\">");
            out.print("<param name=file_name value=\""+escapeHtml(template.getName())+"\">");
            out.print("<param name=sessionid value="+session.getId()+">");
            out.print("<param name=virtual_path value="+protocol+">");
            out.print("<param name=file_id value="+template.getId()+">");
            out.print("<param name=siteId value="+user.getSiteId()+">");
            out.print("<param name=locale value="+user.getLanguage()+">");
            out.print("<param name=language value=\""+escapeHtml(this.language)+"\">");
            out.print("<param name=\"image\" value=\"../skins/common/img/logo.gif\">");
            // The return action is sent with the FrontOffice.CONTEXT prefix so the applet can
            // build an address from it.
            out.print("<param name=returnaction value="+FrontOffice.CONTEXT+session.getAttribute("returnaction").toString()+">");
            // A browser without applets shows what the element holds: the link to the editor's plain form.
            out.print("<a href=\"../applet/index.jsp?file_id="+template.getId()+"&amp;language="+escapeHtml(this.language)+"\">"+escapeHtml(new BundleCache().getString(loc,"templateeditor.open"))+"</a>");
            out.print("</applet>");
            //скрытый фрейм с адресом clientchecking
            StringBuffer ck = new StringBuffer(requestUrl);
            // For example, ".../cms/edittemplate.do" becomes ".../cms/clientchecking"; the other
            // actions that open the editor give the same folder.
            int ind = ck.indexOf("edittemplate.do");
            if (ind==-1){
            	ind = ck.indexOf("savetemplate.do");
            }
            // When neither action name occurs, the URL is cut just after its last slash, so
            // ".../cms/other.do" also becomes ".../cms/clientchecking".
            if (ind==-1) ind = ck.lastIndexOf("/")+1;
            ck.setLength(ind);
            ck.append("clientchecking");
            // encodeURL can add the session id to the frame address for clients without cookies.
            out.print("<iframe src=\""+response.encodeURL(ck.toString())+"\" width=0 height=0></iframe>");
            out.print("</body></html>");
                            
			
        } catch (IOException e) {
         	// A failure to get the writer or to write is only logged; the client may get a partial
         	// page or none at all.
         	Log2.logError(this.getClass(),e);
        }

        
	}

	/**
	 * Экранирует спецсимволы HTML; для null возвращает "null".
	 */
	private static String escapeHtml(String text) {
		if (text == null) return "null";
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Five characters are replaced with entities and all others are copied unchanged, so
			// a<"b" becomes a&lt;&quot;b&quot;.
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
