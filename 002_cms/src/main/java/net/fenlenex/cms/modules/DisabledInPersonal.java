package net.fenlenex.cms.modules;

/**
 * Interface that marks a module as disabled in the personal version of the CMS
 */
public interface DisabledInPersonal {

}
