/*
 * A Swing action with its own list of listeners. When the action fires, each listener receives a
 * copy of the event that carries the action's fixed command instead of the menu item's text. One
 * action can be added to several menus, either appended or inserted at a given index with an icon.
 */
package beldetia.marvin.swing;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

public class MAction extends AbstractAction {

    private final String command;
    private final List<ActionListener> listeners = new ArrayList<ActionListener>();

    public MAction(String command, String name) {
        this(command, name, null);
    }

    public MAction(String command, String name, KeyStroke accelerator) {
        super(name);
        this.command = command;
        // The two-argument constructor passes a null key stroke, which leaves the action without
        // an accelerator.
        putValue(ACCELERATOR_KEY, accelerator);
    }

    public void addActionListener(ActionListener l) {
        listeners.add(l);
    }

    public void addTo(JMenu menu) {
        menu.add(this);
    }

    public void addTo(JMenu menu, int index, Icon icon) {
        JMenuItem item = new JMenuItem(this);
        item.setIcon(icon);
        menu.insert(item, index);
    }

    public void actionPerformed(ActionEvent e) {
        // The listeners tell actions apart by the command, whatever the menu item's text is.
        ActionEvent ev = new ActionEvent(e.getSource(), e.getID(), command);
        for (ActionListener l : listeners) {
            l.actionPerformed(ev);
        }
    }
}
