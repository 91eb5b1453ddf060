/*
 * A module driven by string callbacks: "setMolPanel" stores the panel that windows and dialogs are
 * placed against, and "showURL" opens the given URL as read-only HTML in a 500 by 400 window. Set
 * the panel first, since with a null panel the window is centred on the screen.
 */
package beldetia.marvin.common.swing;

import beldetia.marvin.util.CallbackIface;

import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * The help viewer module: a window showing an HTML page.
 */
public class Help implements CallbackIface {

    private MolPanel molPanel;

    public Object callback(String action, Object data) {
        if (action.equals("setMolPanel")) {
            molPanel = (MolPanel) data;
        }
        else if (action.equals("showURL")) {
            // If the page cannot be loaded, the editor pane's constructor throws IOException and
            // no window is made.
            try {
                JEditorPane page = new JEditorPane((URL) data);
                page.setEditable(false);

                JFrame frame = new JFrame(MolPanel.GRESOURCES.getString("help"));
                frame.getContentPane().add(new JScrollPane(page));
                frame.setSize(500, 400);
                frame.setLocationRelativeTo(molPanel);
                frame.setVisible(true);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                    molPanel, e.getMessage(), "Help", JOptionPane.ERROR_MESSAGE);
            }
        }
        // Every action returns null, and unknown actions are ignored.
        return null;
    }
}
