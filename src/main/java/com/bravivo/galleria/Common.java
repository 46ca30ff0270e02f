/*
 * Shared constants: the server base URL, which the galleria.base_url system property can override,
 * plus preference, cookie, file-picker and user-agent values.
 */
package com.bravivo.galleria;

public class Common {
    static final String ANALOGICO_LK = "LK";
    static final String PREF_KEY = "galleria_pref";
    static final String BASE_URL = System.getProperty("galleria.base_url", "https://galleria.bravivo.com");
    static final String COOKIE_DOMAIN = "galleria.bravivo.com";
    static final int RESULT_PICK_IMAGEFILE = 1001;
    static final String TYPE_IMAGE = "image/*";
    static final String USER_AGENT = "PipaTegaki";
    static final String WORK_FILE = "galleria_work01.png";
}
