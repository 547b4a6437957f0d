/*
 * Marks LCDUI command handlers, adding no methods beyond CommandListener's commandAction.
 */
package unnamed;

import javax.microedition.lcdui.CommandListener;

public interface CommandHandler extends CommandListener
{
}
