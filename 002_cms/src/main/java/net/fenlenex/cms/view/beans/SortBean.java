/*
 * Keeps one table's sorted column and direction. It answers, for each column, which direction and
 * image apply, and moves or flips the sort when a column is chosen.
 */
package net.fenlenex.cms.view.beans;

/**
 * Bean-обертка осуществления сортировки коллекции по клонкам таблицы.
 *
 */
public class SortBean {
	private int sortedColumn = 0;
	private int sortDirection = 1;
	public static final int SORT_DIR_ASCENDING = 1;
	public static final int SORT_DIR_DESCENDING = 2;
	public static final int SORT_DIR_NONE = 0;

	private static final String sortFalseImage = "sort_false.gif"; //$NON-NLS-1$
	private static final String sortTrueImage = "sort_true.gif"; //$NON-NLS-1$
	private static final String blankImage = "t.gif"; //$NON-NLS-1$

	public SortBean() {
	}

	/**
	 * Values are stored without checks, so a direction outside 0 to 2 gives a blank image.
	 */
	public SortBean(int sortColumn, int sortDirect) {
		this.sortedColumn = sortColumn;
		this.sortDirection = sortDirect;
	}

	public int getSortedColumn() {
		return this.sortedColumn;
	}

	public int getSortDirection() {
		return this.sortDirection;
	}

	public int getSortDirection(int column) {

		if( column == this.sortedColumn )
			return this.sortDirection;

		return 0;
	}

	public String getSortImage( int column )
	{
		String image = blankImage;
		if( getSortDirection( column ) == SORT_DIR_ASCENDING )
			image = sortFalseImage;
		else if( getSortDirection( column ) == SORT_DIR_DESCENDING )
			image = sortTrueImage;

		return image;
	}

	/**
	 * Choosing the sorted column again flips ascending to descending and any other direction to
	 * ascending. A different column starts ascending: with column 2 ascending, choosing 2 gives
	 * descending, then choosing 5 gives column 5 ascending.
	 */
	public void changeSortColumn(int newColumn) {

		if (newColumn == this.sortedColumn)
			if (this.sortDirection == SORT_DIR_ASCENDING)
				this.sortDirection = SORT_DIR_DESCENDING;
			else
				this.sortDirection = SORT_DIR_ASCENDING;
		else {
			this.sortedColumn = newColumn;
			this.sortDirection = SORT_DIR_ASCENDING;
		}
	}
}
