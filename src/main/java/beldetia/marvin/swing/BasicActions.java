package beldetia.marvin.swing;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.SwingUtil;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ResourceBundle;

import javax.swing.JMenu;

public class BasicActions {

    /**
     * Loaded when the class initializes, so a missing bundle makes the class unusable.
     */
    public static final ResourceBundle
        RESOURCES = ResourceBundle.getBundle("beldetia.marvin.swing.BasicActions");

    private MAction windowCloseAction;

    public static JMenu createFileMenu() {
        JMenu menu = new JMenu(RESOURCES.getString("file"));
        // The mnemonic is always F, whatever the localized text is.
        menu.setMnemonic(KeyEvent.VK_F);
        return menu;
    }

    /**
     * The close action asks the owner to hide the window. The window is only handed on, since
     * the owner may register the action before the window exists.
     */
    public void addWindowCloseAction(final Window window, final CallbackIface owner) {
        // This replaces any earlier close action; getWindowCloseAction returns only the last one.
        windowCloseAction =
            new MAction("close",
                        RESOURCES.getString("close"),
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_W));
        windowCloseAction.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The window is passed as the callback data, and the owner decides how to hide
                    // it.
                    owner.callback("hide", window);
                }
            });
    }

    public MAction getWindowCloseAction() {
        return windowCloseAction;
    }
}
