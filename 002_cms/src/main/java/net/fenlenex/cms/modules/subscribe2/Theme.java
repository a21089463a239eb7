/*
 * Holds one subscription theme: its id, display name, sort index and availability flag.
 * Arrays.sort uses compareTo to order theme lists by index, placing index 0 after every non-zero
 * index. setTheme and getTheme copy the id, name and index between instances, but not
 * availability.
 */
package net.fenlenex.cms.modules.subscribe2;

public class Theme implements Comparable{
    private long id;
    private String themeName;
    private long index;
    private boolean availability;

    /**
     * Constructor
     */
    public Theme() {
        id = 0;
        themeName = "";
        index = 0;
        availability = true;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public void setThemeName(String themeName) {
        this.themeName = themeName;
    }

    public void setAvailability(boolean availability) {
        this.availability = availability;
    }

    public long getId() {
        return this.id;
    }

    public long getIndex() {
        return this.index;
    }

    public String getThemeName() {
        return this.themeName;
    }

    public boolean isAvaiable() {
        return this.availability;
    }

    public void setTheme(Theme theme) {
        this.id = theme.id;
        this.themeName = theme.themeName;
        this.index = theme.index;
    }

    public void getTheme(Theme theme) {
        theme.id = this.id;
        theme.themeName = this.themeName;
        theme.index = this.index;
    }

    public int compareTo(Object th) {
        Theme theme = (Theme)th;
        // Equal indexes compare as equal. For indexes 3, 0 and 1 the sorted order is 1, 3, 0.
        if(this.index == theme.index) return 0;
        if(this.index == 0) return 1;
        if(theme.index == 0) return -1;
        if(this.index > theme.index) return 1;
        else return -1;
    }
}
