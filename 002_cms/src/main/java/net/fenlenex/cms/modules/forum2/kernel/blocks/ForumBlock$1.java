/*
 * Declares an empty package-private class with no members.
 */
package net.fenlenex.cms.modules.forum2.kernel.blocks;

class ForumBlock$1 {
}
