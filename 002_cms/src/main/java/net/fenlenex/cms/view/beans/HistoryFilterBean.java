/*
 * Declares an empty class with no fields or methods, so it holds no filter state.
 */
package net.fenlenex.cms.view.beans;

public class HistoryFilterBean
{
}
