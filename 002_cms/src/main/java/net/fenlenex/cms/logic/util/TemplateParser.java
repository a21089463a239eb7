/*
 * Cuts links to missing or inactive pages out of markup. Each anchor href yields a parent ID and a
 * page ID, and the page is looked up in the given language. When the page is absent or its status
 * is false, the link is spliced out and the offsets of later links are shifted to match. The
 * modified field starts true and is set to false once any link is cut.
 */
package net.fenlenex.cms.logic.util;

import net.fenlenex.cms.base.exception.DatabaseException;
import net.fenlenex.cms.kernel.Link;
import net.fenlenex.cms.kernel.Page;
import net.fenlenex.cms.logic.Engine;

/**
 * This class provides method to parse and/or alter content.
 */

public class TemplateParser {

	// members
	Engine contentService = Engine.getInstance();
	boolean modified = true;

	/**
	 * Remove dead links from the page.
	 * 
	 * @param fullText
	 * @param language
	 */
	public String removeDeadLinks(String fullText, String language) {
		if (fullText == null)
			return fullText;
		// Holds the text length before each cut so the shift can be computed as new length minus
		// old.
		long length = fullText.length();
		ReferenceFinder referenceFinder = new ReferenceFinder();
		Link[] links = referenceFinder.findAttributeRefs(fullText, "a", "href");
		for (int i = 0; i < links.length; i++) {
			
			long parentID = 0;
			long linkedPageID = 0;
			
			parentID = TextUtils.extractNumber(links[i].getUrl(), true);
			linkedPageID = TextUtils.extractNumber(links[i].getUrl(), false);
			// Only links whose URL yields two positive numbers are checked.
			if (parentID > 0 & linkedPageID > 0) {
				try {
					Page linkedPage = null;
					// A lookup failure leaves the link as it is.
					try {
						linkedPage = contentService.getPage(parentID,
							linkedPageID, language);
					} catch (DatabaseException e) {
						continue;
					}
					if (linkedPage == null || !linkedPage.getStatus()) {
						// remove link
						fullText = fullText.substring(0, (int) links[i]
								.getOrder())
								+ fullText.substring((int) links[i].getLevel(),
										(int) links[i].getCount())
								+ fullText.substring((int) links[i].getSize());
						// apply index shifting
						referenceFinder.shiftRefOffsets(links, i + 1, fullText
								.length()
								- length);
						length = fullText.length();
						modified = false;
					}
				} catch (Exception e) {
				}
			}
		}
		return fullText;
	}

	public boolean isModified() {
		return this.modified;
	}

}
