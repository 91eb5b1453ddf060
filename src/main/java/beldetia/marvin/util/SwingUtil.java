package beldetia.marvin.util;

import java.awt.Toolkit;

import javax.swing.KeyStroke;

public class SwingUtil {

    /**
     * Returns the key with the platform's menu shortcut modifier.
     */
    public static KeyStroke getCommandKeyStroke(int key) {
        // This is Control on most platforms and Command on macOS.
        return KeyStroke.getKeyStroke(key, Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx());
    }
}
