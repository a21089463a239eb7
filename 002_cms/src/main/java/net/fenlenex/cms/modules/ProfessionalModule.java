package net.fenlenex.cms.modules;

/**
 * Interface is used to mark module such as professional
 */
public interface ProfessionalModule {

}
