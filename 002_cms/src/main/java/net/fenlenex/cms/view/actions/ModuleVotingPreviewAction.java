/*
 * Runs the editing screens for a voting module held in the session under "module": it keeps
 * working lists of questions and answers, changes them as requests come in, and copies them into
 * the module when the user confirms. Every request first stores the module through the Engine,
 * then branches on the "mode" parameter to pick the page to forward to. Rows are never deleted;
 * removal only sets the last flag to "true". This keeps list positions stable, because
 * ShowVoteQuery and ShowVoteAnswer use those positions as option values, and later requests send
 * them back as "id" and "answid".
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

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.User;
import net.fenlenex.cms.logic.Engine;
import net.fenlenex.cms.logic.util.Log2;
import net.fenlenex.cms.logic.util.NameSanitizer;
import net.fenlenex.cms.modules.voting.VotingMain;
import net.fenlenex.cms.view.controller.Action;
import net.fenlenex.cms.view.controller.Forward;

/**
 * The two working lists are fields of this instance, so they carry state between requests that
 * this instance serves. "edit" fills them from the module, "ok" copies them back into the module,
 * and "cancel" empties them.
 */
public class ModuleVotingPreviewAction extends Action {
	// the last element of each row is the "removed" flag ("true"/"false")
	private ArrayList queryList=new ArrayList();
	/**
	 * Each answer row is {questionIndex, text, "null", "0", removedFlag}. The first element holds
	 * a question's position in queryList as a decimal string.
	 */
	private ArrayList answerList=new ArrayList();
	private Engine moduleStore=Engine.getInstance();	

	public Forward perform(HttpServlet servlet, HttpServletRequest request,
						   HttpServletResponse response) throws IOException,
															    ServletException
	{
		Map params;
		User user;
		VotingMain module;
		Forward forward = null;
		HttpSession session=request.getSession();
		user=(User)session.getAttribute("user");
		long siteId=user.getSiteId();
		module = (VotingMain)session.getAttribute("module");
		try
		{
			// Runs before any mode is checked, so the module is stored on every request, stamped
			// with the current time. A DatabaseException is only logged, and the request goes on.
			moduleStore.saveModule(module.getType(),module.getName(),module,siteId,user.getId(),System.currentTimeMillis());
		}
		catch(DatabaseException ex)
		{
			Log2.logError(getClass(),ex);
		}
		params = request.getParameterMap();
		// If the request has no parameters, forward stays null and null is returned.
		if(!params.isEmpty()){
			String par = request.getParameter("mode");
			// A missing mode becomes "" and falls through to the final else branch.
			if(par==null) par="";
			if(par.equals("edit")){
				// Reloads the module's stored data first, so the working lists start from what the
				// module holds after the reload.
				module.downLoadDB();
				this.queryList=module.getQueryData();
                this.answerList=module.getAnswerData();
                module.setConfiguration(params);
				forward = new Forward("/jsp/votinglist.jsp");
			}
			else if(par.equals("preview")){
				module.downLoadDB();
                request.setAttribute("html",module.doPreviewVote(params));
                forward = new Forward("/jsp/previewvoting.jsp");
			}
			else if(par.equals("listquery")){
	            session.setAttribute("votequery",this.ShowVoteQuery(0));
	            forward = new Forward("/jsp/iframe_votequery.jsp");
			}
			else if(par.equals("listlastquery")){
	            // On an empty list this passes -1, so no option is marked selected.
	            session.setAttribute("votequery",this.ShowVoteQuery(this.queryList.size()-1));
	            forward = new Forward("/jsp/iframe_votequery.jsp"); 
			} 
			else if(par.equals("addquery")){
				String name=request.getParameter("name");
				String desc=request.getParameter("query");
				// A new question row: name, text, "null" in the third place, and not removed.
				this.queryList.add(new String[]{name,desc,"null","false"});
	            session.setAttribute("votequery",this.ShowVoteQuery(this.queryList.size()-1));
	            forward = new Forward("/jsp/iframe_votequery.jsp"); 
			} 
			else if(par.equals("remquery")){
				// The question's row and every answer whose first element parses to the same index
				// are marked removed. The first question still active then becomes selected. For
				// example, with questions 0, 1 and 2, removing 0 selects 1. If none is left
				// active, selected stays 0, and that row is not rendered.
				int selected=0;
				String[] tab; 
				// "id" must be a numeric index within queryList. Otherwise parseInt or get throws.
				tab=(String[])this.queryList.get(Integer.parseInt(request.getParameter("id")));
				this.queryList.set(Integer.parseInt(request.getParameter("id")),new String[]{tab[0],tab[1],tab[2],"true"});
				for(int z=0;z<this.answerList.size();z++) {
					tab=(String[])this.answerList.get(z);
					if(Integer.parseInt(tab[0])==Integer.parseInt(request.getParameter("id"))) this.answerList.set(z,new String[]{tab[0],tab[1],tab[2],tab[3],"true"});
				}
				for(int z=0;z<this.queryList.size();z++) 
					if(((String[])this.queryList.get(z))[3].equals("false")){selected=z;break;} 
	            session.setAttribute("votequery",this.ShowVoteQuery(selected));
	            return new Forward("/jsp/iframe_votequery.jsp"); 
			} 
			else if(par.equals("editquery")){
				String[] tab=(String[])this.queryList.get(Integer.parseInt(request.getParameter("id")));
				// Replaces name and text but keeps the third element and the removed flag, so
				// editing does not bring back a removed question.
				this.queryList.set(Integer.parseInt(request.getParameter("id")),new String[]{request.getParameter("name"),request.getParameter("query"),tab[2],tab[3]});
	            session.setAttribute("votequery",this.ShowVoteQuery(Integer.parseInt(request.getParameter("id"))));
	            forward = new Forward("/jsp/iframe_votequery.jsp");
			} 
			else if(par.equals("listansw")){ 
				int id=-1;
				// A missing or empty "qid" leaves id at -1, and ShowVoteAnswer then returns an
				// empty string.
				if(request.getParameter("qid")!=null && request.getParameter("qid").length()>0) id=Integer.parseInt(request.getParameter("qid")); 
	            session.setAttribute("voteanswer",this.ShowVoteAnswer(id)); 
	            forward = new Forward("/jsp/iframe_voteansw.jsp"); 
			} 
			else if(par.equals("addansw")){ 
				// The raw "qid" string is stored as given. Later it is parsed with
				// Integer.parseInt in remquery and ShowVoteAnswer, so it must be numeric.
				this.answerList.add(new String[]{request.getParameter("qid"),request.getParameter("name"),"null","0","false"}); 
	            session.setAttribute("voteanswer",this.ShowVoteAnswer(Integer.parseInt(request.getParameter("qid")))); 
	            forward = new Forward("/jsp/iframe_voteansw.jsp"); 
			} 
			else if(par.equals("remansw")){ 
				// "answid" is a position in the whole answerList, not within one question, which
				// matches the option values ShowVoteAnswer emits.
				String[] tab=(String[])this.answerList.get(Integer.parseInt(request.getParameter("answid")));
				this.answerList.set(Integer.parseInt(request.getParameter("answid")),new String[]{tab[0],tab[1],tab[2],tab[3],"true"});
				session.setAttribute("voteanswer",this.ShowVoteAnswer(Integer.parseInt(request.getParameter("qid")))); 
				forward = new Forward("/jsp/iframe_voteansw.jsp");
			}
			else if(par.equals("editansw")){ 
				String[] tab=(String[])this.answerList.get(Integer.parseInt(request.getParameter("answid"))); 
				// Also rewrites the question index from "qid" and resets the removed flag to
				// "false".
				this.answerList.set(Integer.parseInt(request.getParameter("answid")),new String[]{request.getParameter("qid"),request.getParameter("name"),tab[2],tab[3],"false"});
				session.setAttribute("voteanswer",this.ShowVoteAnswer(Integer.parseInt(request.getParameter("qid")))); 
				forward = new Forward("/jsp/iframe_voteansw.jsp");
			} 
			else if(par.equals("ok")){
	            // ArrayList.clone makes a shallow copy: the module gets new lists, but they share
	            // the same String[] rows.
	            module.setQueryData((ArrayList)this.queryList.clone());
	            module.setAnswerData((ArrayList)this.answerList.clone());
	            // Both "pChoice" and "pChoiceName" must be present, since toString is called on
	            // each.
	            String selection=request.getParameter("pChoice").toString();
	            String name=request.getParameter("pChoiceName").toString();
	            if(selection.equals("true")){
	                module.setPersonalChoice(true);
	                module.setPersonalChoiceName(name);
	            }
	            else module.setPersonalChoice(false);  
				forward =  new Forward("/jsp/votingconfig.jsp"); 
			}
			else if(par.equals("save")){
                // Marks the module saved and puts it back in the session before the save handler
                // at savemoduleconfiguration.do runs.
                module.setIsSaved(true);
                session.setAttribute("module",module);
                forward = new Forward("/jsp/savemoduleconfiguration.do");
			}
			else if(par.equals("cancel")){    
                this.queryList.clear();
                this.answerList.clear();
				forward = new Forward("/jsp/votingconfig.jsp"); 
			} 
			else if(par.equals("allcancel")){  
	            // A module saved before has its data cleared and is stored again. One never saved
	            // is deleted by id. In both cases a DatabaseException is only logged.
	            if (module.isSaved())
	            {
	                module.clearData();
	                try
					{
						this.moduleStore.saveModule(module.getType(),module.getName(),module,siteId,user.getId(),System.currentTimeMillis());
					}
					catch(DatabaseException ex)
					{
						Log2.logError(this.getClass(),ex);
					}
	            }
	            else
	            {
					try
					{
						moduleStore.deleteModule(module.getId(),siteId);
					}
					catch(DatabaseException ex)
					{
						Log2.logError(this.getClass(),ex);
					}
	            }
	            forward = new Forward("/jsp/modules.do"); 
			}
			else {	
                forward = new Forward("/jsp/votingconfig.jsp"); 
            }
		}
		return forward;
	}
	
	/**
	 * Builds one option per question not marked removed. The value is the row's list position, and
	 * the label is the sanitized question text (element 1). For example, with rows [A removed, B,
	 * C] and selected=2, the result has options 1 and 2, and 2 is selected.
	 */
	public String ShowVoteQuery(int selected){
		StringBuffer html=new StringBuffer();
		String[] tab;
		for(int i=0;i<this.queryList.size();i++){
			tab=(String[])this.queryList.get(i);
			if(tab[3].equals("false")){
				if(selected==i) html.append("<option value='"+String.valueOf(i)+"' selected='selected'>"+NameSanitizer.sanitize(tab[1])+"</option>");	
				else html.append("<option value='"+String.valueOf(i)+"'>"+NameSanitizer.sanitize(tab[1])+"</option>");
			}
		}
		return html.toString();		
	}
	/**
	 * For iddquest >= 0, lists answers not marked removed whose first element parses to iddquest.
	 * Each option value is the answer's position in the whole list. Any negative argument gives
	 * "".
	 */
	public String ShowVoteAnswer(int iddquest){
		StringBuffer html=new StringBuffer();
		String[] tab;
		if(iddquest>=0)
			for(int i=0;i<this.answerList.size();i++){
				tab=(String[])this.answerList.get(i);
				// Every answer row, removed or not, must have a numeric first element, or parseInt
				// throws here.
				if(Integer.parseInt(tab[0])==iddquest && tab[4].equals("false"))
					html.append("<option value='"+String.valueOf(i)+"'>"+NameSanitizer.sanitize(tab[1])+"</option>");
			}
		return html.toString();		
	}
}
