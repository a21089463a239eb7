package net.fenlenex.cms.modules.simplemenu;

import java.io.Serializable;

/**
 * A simple menu as an item of a list of menus: its module id and name.
 */
public class MenuItem implements Serializable {

    static final long serialVersionUID = 2769147286043916582L;

    private long id;
    private String name;

    public void setId(long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
