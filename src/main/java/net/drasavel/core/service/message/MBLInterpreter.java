/*
 * Turns MBL code into text in the given language.
 */
package net.drasavel.core.service.message;

import net.drasavel.core.api.Lang;

public interface MBLInterpreter {

    String executeMBL(String mblCode, Lang lang);
}
