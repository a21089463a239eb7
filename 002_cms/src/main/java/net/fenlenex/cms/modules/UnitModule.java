/*
 * Represents a module as a Unit named by its type, always reporting itself as a module.
 */
package net.fenlenex.cms.modules;

import net.fenlenex.cms.kernel.Unit;

public class UnitModule extends Unit {

    public UnitModule( String type, long id ) {
        setName( type );
        setId( id );
    }

    public boolean isModule() {
        return true;
    }

}
