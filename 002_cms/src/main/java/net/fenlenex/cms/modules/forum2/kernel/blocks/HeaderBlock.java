/*
 * Builds the forum's breadcrumb header as HTML by filling placeholder tags in mutable string
 * templates through TextUtils.replaceAll. getHtmlCode stores the request map, then resolves a mode
 * from the request or from a LinkParser, folds editing and posting modes into topic or message
 * views, and dispatches to one of four generators. The topic and message views prepend JavaScript
 * functions that write ids and a mode into forum_block_form and submit it, so the breadcrumb links
 * can navigate. setConfiguration can replace the templates, separator, root name and header text
 * from String[] values.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

import java.util.HashMap;
import java.util.Map;

import net.fenlenex.cms.logic.util.TextUtils;
import net.fenlenex.cms.modules.forum2.kernel.Kernel;
import net.fenlenex.cms.modules.forum2.kernel.objects.Category;
import net.fenlenex.cms.modules.forum2.kernel.objects.Forum;
import net.fenlenex.cms.modules.forum2.kernel.objects.Module;
import net.fenlenex.cms.modules.forum2.kernel.objects.Topic;

public class HeaderBlock extends AbstractBlock {

	// javascript
	private String goRootFunction = new StringBuffer()
			.append(
					"<script> \n function go_root_forHeader () {\ndocument.forum_block_form.")
			.append(encodeParameter("forum_mode")).append(".value = \"")
			.append("ForumBlock_category").append("\";\n").append(
					"document.forum_block_form.submit() \n").append("}\n ")
			.append("</script>").toString();

	/**
	 * Its parameters are forumId, categoryId and start, in that order. They go into fields whose
	 * names pass through the inherited encodeParameter, the mode is set to ForumBlock_topic, and
	 * appParam is called before the form is submitted.
	 */
	private String goForumFunction = new StringBuffer()
			.append(
					"<script> \n function go_forum_forHeader (forumId,categoryId,start) {\ndocument.forum_block_form.")
			.append(encodeParameter("ForumBlock_categoryId")).append(
					".value=").append("categoryId; \n").append(
					"document.forum_block_form.").append(
					encodeParameter("ForumBlock_forumId")).append(".value=")
			.append("forumId; \n").append("document.forum_block_form.").append(
					encodeParameter("ForumBlock_start")).append(
					".value=").append("start; \n").append(
					"document.forum_block_form.").append(
					encodeParameter("forum_mode")).append(".value=").append(
					"\"").append("ForumBlock_topic").append(
					"\"; \n").append(
					"appParam(categoryId,forumId,-1,start,\"\");").append(
					"document.forum_block_form.submit() \n").append(
					"}\n </script>").toString();

	/**
	 * Shown only by generateHtml_Forum and replaceable through setStandartHeaderText or the
	 * "title" configuration key.
	 */
	private String standartHeaderText = new StringBuffer().append(
			"Welcom to the M1 Forums... Welcom to the M1 Forums... Welcom to ")
			.append(
					"the M1 Forums...Welcom to the M1 Forums... Welcom to the ")
			.append("M1 Forums... Welcom to the M1 Forums...Welcom ")
			.append("to the M1 Forums... Welcom to the M1 Forums... ")
			.append("Welcom to the M1 Forums... ...")
			.append(" ... ... ...").toString();

	/**
	 * Placed between breadcrumb entries and replaceable through the "linkSeparator" key.
	 */
	private String link_separator = "»";

	private String string_root = "Forums";

	/**
	 * The tag fields must stay declared above link_string and headerBlockHtml, because Java
	 * rejects a field initializer that reads a field declared later.
	 */
	private String LINK_ACTION_TAG = "<link_action_tag/>";

	private String LINK_NAME_TAG = "<link_name_tag/>";

	private String LINK_TAG = "<links_tag/>";

	private String TEXT_TAG = "<text_tag/>";

	/**
	 * A javascript: href runs whatever replaces LINK_ACTION_TAG, and LINK_NAME_TAG becomes the
	 * visible text.
	 */
	private String link_string = new StringBuffer()
			.append(
					"<a href =\"javascript:")
			.append(LINK_ACTION_TAG)
			.append(
					"\" style=\"color:#878787;\" >").append(LINK_NAME_TAG)
			.append("</a>").toString();

	/**
	 * Breadcrumb links go in the small span at LINK_TAG and the body text goes at TEXT_TAG.
	 */
	private String headerBlockHtml = new StringBuffer()
			.append("<h5 class=\"redhead\" style=\"border-left:5px solid #E8E8E8; border-bottom:0px;padding-left:5px\">FORUM M1</h5><br><span style=\"font-size:10px\">")
			.append(LINK_TAG).append("</span><br><br>")
			.append(TEXT_TAG).toString();

	public HeaderBlock(Kernel k) {
		super(k);

	}

	public String getStandartHeaderText() {
		return standartHeaderText;
	}

	public void setStandartHeaderText(String standartHeaderText) {
		this.standartHeaderText = standartHeaderText;
	}

	/**
	 * Chains getModule, getCategory and getFoum without null checks, so each lookup must resolve.
	 */
	public String getStandartForumText(long categoryId, long forumId) {
		return getModule().getCategory(categoryId).getFoum(forumId)
				.getSummary(false);
	}

	public void setRootName(String s) {

		this.string_root = s;
	}

	public String getRootName() {

		return string_root;
	}

	public void setLinkSeparator(String s) {
		link_separator = s;
	}

	public String getLinkSeparator() {

		return link_separator;
	}

	public String getLinkStyle() {

		return link_string;
	}

	/**
	 * Replaces the whole page template, which needs LINK_TAG and TEXT_TAG for the breadcrumb and
	 * text to appear.
	 */
	public void setTableStyle(String s) {
		this.headerBlockHtml = s;
	}

	public String getTableStyle() {
		return headerBlockHtml;
	}

	/**
	 * The replacement needs LINK_ACTION_TAG and LINK_NAME_TAG, or the generators cannot insert an
	 * action or a name.
	 */
	public void setLinkStyle(String string) {
		link_string = string;
	}

	/**
	 * The root name appears as plain text, not a link, and no script is prepended.
	 */
	public String generateHtml_Forum() {
		String text = "";
		text = getStandartHeaderText();
		text = TextUtils.replaceAll(headerBlockHtml, TEXT_TAG, text);
		return TextUtils.replaceAll(text, LINK_TAG, getRootName());
	}

	/**
	 * Renders the root as a clickable link with empty body text and prepends go_root_forHeader,
	 * which the link calls.
	 */
	public String generateRootLink() {
		String goRoot = goRootFunction;
		String linkActionGoRoot = "go_root_forHeader ();";
		String text = "";
		String link = TextUtils.replaceAll(link_string, LINK_ACTION_TAG,
				linkActionGoRoot);
		link = TextUtils.replaceAll(link, LINK_NAME_TAG, getRootName());
		text = TextUtils.replaceAll(headerBlockHtml, TEXT_TAG, text);
		text = goRoot + text;
		return TextUtils.replaceAll(text, LINK_TAG, link);
	}

	/**
	 * If the module, category or forum is not found, only the root script is returned, with no
	 * header markup.
	 */
	public String generateHtml_Topic(long category, long forum) {
		String goRoot = goRootFunction;
		String linkActionGoRoot = "go_root_forHeader ();";

		String text;
		Module module = getModule();
		if (module == null)
			return goRoot;
		Category cat_obj = module.getCategory(category);
		if (cat_obj == null)
			return goRoot;
		Forum forum_obj = cat_obj.getFoum(forum);
		if (forum_obj == null)
			return goRoot;
		text = forum_obj.getSummary(false);
		String link = TextUtils.replaceAll(link_string, LINK_ACTION_TAG,
				linkActionGoRoot);
		link = TextUtils.replaceAll(link, LINK_NAME_TAG, getRootName());

		text = TextUtils.replaceAll(headerBlockHtml, TEXT_TAG, text);

		String html = goRoot + text;

		// With root "Forums", separator "»" and forum name "A&B", the span holds the root link
		// followed by "»A&amp;B".
		html = TextUtils.replaceAll(html, LINK_TAG, link + getLinkSeparator()
				+ escapeHtml(forum_obj.getName(false)));
		return html;

	}

	/**
	 * Escapes & < > " and ', for example a<b gives a&lt;b. Null returns null.
	 */
	private static String escapeHtml(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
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

	/**
	 * Both scripts are prepended because the breadcrumb links call both. If any lookup fails, only
	 * those scripts come back.
	 */
	public String generateHtml_Message(long category, long forum, long topic) {
		String goForum = goForumFunction + "\n" + goRootFunction + "\n";

		String text = "";
		Module module = getModule();
		if (module == null)
			return goForum;
		Category cat_obj = module.getCategory(category);
		if (cat_obj == null)
			return goForum;
		Forum forum_obj = cat_obj.getFoum(forum);
		if (forum_obj == null)
			return goForum;
		Topic topic_obj = forum_obj.getTopic(topic);
		if (topic_obj == null)
			return goForum;

		/**
		 * first link
		 */
		String link = TextUtils.replaceAll(link_string, LINK_ACTION_TAG,
				"go_root_forHeader ();");
		link = TextUtils.replaceAll(link, LINK_NAME_TAG, getRootName());
		String html = "";
		/**
		 * second link
		 */
		String link2 = TextUtils.replaceAll(link_string, LINK_ACTION_TAG,
				"go_forum_forHeader ("+String.valueOf(forum)+","+String.valueOf(category)+","+"0"+");");
		// The action built above passes forum before category, matching the parameter order of
		// go_forum_forHeader. For forum 7 and category 3 it reads go_forum_forHeader (7,3,0);,
		// which always starts at 0.
		link2 = TextUtils.replaceAll(link2, LINK_NAME_TAG, escapeHtml(forum_obj
				.getName(false)));

		String finalLink = link + "\n" + getLinkSeparator() + link2 + "\n";

		text = TextUtils.replaceAll(headerBlockHtml, TEXT_TAG, text);

		html = goForum + text;

		// Gives root link, separator, forum link, separator, escaped topic name, with TEXT_TAG
		// left empty.
		html = TextUtils.replaceAll(html, LINK_TAG, finalLink + getLinkSeparator() + escapeHtml(topic_obj.getName()));

		return html;
	}

	/**
	 * Each value is expected to be a String[] whose first element is used. The map must not be
	 * null, because the null check guards only the copy and containsKey runs regardless.
	 */
	public void setConfiguration(Map map) {
		Map reqMap = new HashMap();
		if (map != null)
			reqMap.putAll(map);
		if (map.containsKey("linkSeparator")) {
			String s = null;
			try {
				// A wrong type or an empty array is swallowed here, so the previous separator
				// stays.
				s = ((String[]) map.get("linkSeparator"))[0];
				setLinkSeparator(s);
			} catch (Exception e) {
			}
		}
		if (map.containsKey("listStyle")) {
			String s = null;
			try {
				s = ((String[]) map.get("listStyle"))[0];
				setLinkStyle(s);
			} catch (Exception e) {
			}

		}
		if (map.containsKey("title")) {
			String s = null;
			try {
				s = ((String[]) map.get("title"))[0];
				setStandartHeaderText(s);
			} catch (Exception e) {
			}

		}
		if (map.containsKey("tableStyle")) {
			String s = null;
			try {
				s = ((String[]) map.get("tableStyle"))[0];
				setTableStyle(s);
			} catch (Exception e) {
			}

		}
		if (map.containsKey("rootName")) {
			String s = null;
			// This key has no try block, so a wrong type or an empty array throws and setConfiMap
			// is never reached.
			s = ((String[]) map.get("rootName"))[0];
			setRootName(s);
		}
		// Gets a HashMap copy, so later changes to the caller's map do not reach it.
		setConfiMap(reqMap);
	}

	/**
	 * No-op; the kernel is already passed to the constructor.
	 */
	public void init(Kernel k) {

	}

	public String getHtmlCode(Map reqMap, long refid, String prefix,
			boolean preview) {
		this.reqMap = reqMap;
		// Gives a second source of mode and ids when the request comes from a link action.
		LinkParser parser = new LinkParser();

		// With neither forum_mode nor a link action, the plain header with text is shown.
		if (reqMap.containsKey("forum_mode") || parser.isLinkAction()) {
			String mode = getCurrentMode();

			// The parser's mode is used only when getCurrentMode returns null, and mode must be
			// non-null after this or the equals calls below throw.
			if (mode == null && parser.isLinkAction())
				mode = parser.mode;

			// менюшку редактирования темы выводим в заголовке также, как и саму
			// тему.
			if (mode.equals("ForumBlock_move_topic"))
				mode = "ForumBlock_topic";
			// после postar'а нового сообщения выводится тема, в которой оно было
			// опубликовано

			if (mode.equals("ForumBlock_submit_message")) {
				// "true" leads to the topic view, "false" or "edit_message" to the message view.
				// Any other value, or a missing key, leaves the mode unmatched, so it ends at
				// generateRootLink.
				String _new_message = null;
				if (reqMap.containsKey("ForumBlock_new_message"))
					_new_message = ((String[]) reqMap
							.get("ForumBlock_new_message"))[0];
				if (_new_message != null && _new_message.equals("true"))
					mode = "ForumBlock_topic";
				else if (_new_message != null && (_new_message.equals("false")
						|| _new_message.equals("edit_message")))
					mode = "ForumBlock_message";
			}
			// Uses the same mapping as the submit branch above.
			if (mode.equals("ForumBlock_add_message")) {
				String _new_message = null;
				if (reqMap.containsKey("ForumBlock_new_message"))
					_new_message = ((String[]) reqMap
							.get("ForumBlock_new_message"))[0];

				if (_new_message != null && _new_message.equals("true"))
					mode = "ForumBlock_topic";
				else if (_new_message != null && (_new_message.equals("false")
						|| _new_message.equals("edit_message")))
					mode = "ForumBlock_message";
			}

			if (mode.equals("ForumBlock_category")) {
				return generateHtml_Forum();
			}
			// Ids default to 0. A NumberFormatException keeps whatever was parsed before it, so
			// forumId "5" with categoryId "x" gives forum 5, category 0.
			long forumId = 0;
			long categoryId = 0;
			long topicId = 0;
			long start = 0;
			long category = 0;
			String _text = "";
			String _status = "";
			String _userName = "";
			String _sort = "";
			String _order = "";

			if (mode.equals("ForumBlock_topic")) {
				// Parser ids are used only when the parser's own mode equals the resolved mode.
				if (mode.equals(parser.mode)) {
					forumId = parser.forumId;
					categoryId = parser.categoryId;
				} else {
					// All four request keys must be present, because casting and indexing a
					// missing value throws NullPointerException.
					String _forumId = ((String[]) reqMap.get("ForumBlock_forumId"))[0];
					String _categoryId = ((String[]) reqMap
							.get("ForumBlock_categoryId"))[0];
					String _topicId = ((String[]) reqMap
							.get("ForumBlock_topicId"))[0];
					String _start = ((String[]) reqMap
							.get("ForumBlock_start"))[0];
					try {
						forumId = Long.parseLong(_forumId);
						categoryId = Long.parseLong(_categoryId);
						// A null first element leaves start at 0.
						if (_start != null)
							start = Long.parseLong(_start);
					} catch (NumberFormatException nfe) {
					}
				}
				return generateHtml_Topic(categoryId, forumId);
			} else if (mode.equals("ForumBlock_message")) {
				// Same as the topic branch, but topicId is also taken and must parse.
				if (mode.equals(parser.mode)) {
					forumId = parser.forumId;
					categoryId = parser.categoryId;
					topicId = parser.topicId;
				} else {

					String _forumId = ((String[]) reqMap.get("ForumBlock_forumId"))[0];
					String _categoryId = ((String[]) reqMap
							.get("ForumBlock_categoryId"))[0];
					String _topicId = ((String[]) reqMap
							.get("ForumBlock_topicId"))[0];
					String _start = ((String[]) reqMap
							.get("ForumBlock_start"))[0];
					try {
						forumId = Long.parseLong(_forumId);
						categoryId = Long.parseLong(_categoryId);
						topicId = Long.parseLong(_topicId);
						if (_start != null)
							start = Long.parseLong(_start);
					} catch (NumberFormatException nfe) {
					}
				}
				return generateHtml_Message(categoryId, forumId, topicId);
			} else {
				// Any other mode, including posting modes that stayed unresolved, shows only the
				// root link.
				return generateRootLink();
			}

		} else
			return generateHtml_Forum();

	}

	/**
	 * No resources are held, so there is nothing to release.
	 */
	public void destroy() {
	}

}
