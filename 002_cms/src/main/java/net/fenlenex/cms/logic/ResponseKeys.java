/*
 * Shared constants: five int flags, each a distinct single power of two so they can be OR-ed into
 * one mask and tested separately, plus string keys for response fields, two edition names and two
 * codes.
 */
package net.fenlenex.cms.logic;

public interface ResponseKeys {

    int FLAG_ONE = 1; //B0000000000000001

    int FLAG_TWO = 2; //B0000000000000010

    /**
     * The flags are not declared in numeric order; only their values decide which bit each one is.
     */
    int FLAG_EIGHT = 8;

    int FLAG_FOUR = 4;

    int FLAG_SIXTEEN = 16;

    String NUMBER = "number";

    String SITES = "sites";

    String SYSTEM_LANGUAGE = "systemLanguage";

    String INSTALLATION = "installation";

    String RESULT = "result";

    String KEY = "key";

    String MIRROR_ARRAY = "mirrorArray";

    String LICENCES = "licences";

    String DESCRIPTION = "description";

    String COMPANY = "company";

    String SITE_NAME = "siteName";

    String LICENSE_TYPE = "licenseType";

    String LICENSE_COUNT = "licenseCount";

    String SYSTEM_VERSION = "systemVersion";

    String PROFESSIONAL = "Professional";

    String STANDARD = "Standard";

    int CODE_ONE = 1;

    int CODE_TWO = 2;
}
