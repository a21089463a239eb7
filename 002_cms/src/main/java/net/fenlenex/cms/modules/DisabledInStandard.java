package net.fenlenex.cms.modules;

/**
 * Interface that marks a module as disabled in the standard edition of the CMS
 */
public interface DisabledInStandard {

}
