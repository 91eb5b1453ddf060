/*
 * Reports a denied access to a URL in a modal error dialog placed over the given parent component,
 * joining the URL and the exception's message.
 */
package beldetia.marvin.common.swing;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows errors to the user in message dialogs.
 */
public class ErrorDisplay {

    private final Component parent;

    public ErrorDisplay(Component parent) {
        this.parent = parent;
    }

    public void firewallError(SecurityException e, String url) {
        JOptionPane.showMessageDialog(
            parent,
            "Access to " + url + " was denied:\n" + e.getMessage(),
            "Security Error",
            JOptionPane.ERROR_MESSAGE);
    }
}
