package beldetia.marvin.common.swing;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JPanel;

/**
 * Shared resources and molecule drawing for the panels.
 */
public class MolPanel extends JPanel {

    /**
     * Strings shared by the panels and their modules.
     */
    public static final ResourceBundle GRESOURCES = getResourceBundle(MolPanel.class.getName());

    /**
     * Returns the properties that lie beside the named class.
     */
    public static ResourceBundle getResourceBundle(String className) {
        return ResourceBundle.getBundle(className);
    }

    public static JMenu createMenuG(String key, boolean mnemonic) {
        JMenu menu = new JMenu(GRESOURCES.getString(key));
        if (mnemonic) {
            // The mnemonic is the first letter of the localized text, so that text must not be
            // empty.
            menu.setMnemonic(menu.getText().charAt(0));
        }
        return menu;
    }

    /**
     * Draws the molecule on the component with the model point (0, 0) at (x0, y0). The model's y
     * axis points up, the screen's down.
     */
    public static void paintMol(Graphics g, JComponent comp, Molecule mol,
                                double scale, double x0, double y0) {
        for (MolBond b : mol.getBonds()) {
            double x1 = x0 + scale * b.getAtom1().getX(), y1 = y0 - scale * b.getAtom1().getY();
            double x2 = x0 + scale * b.getAtom2().getX(), y2 = y0 - scale * b.getAtom2().getY();
            // The length is clamped to one pixel, so a bond whose ends coincide gives no division
            // by zero.
            double len = Math.max(Math.hypot(x2 - x1, y2 - y1), 1);
            // The lines of a multiple bond lie three pixels apart, across the bond.
            double dx = 3 * (y1 - y2) / len, dy = 3 * (x2 - x1) / len;
            for (int i = 0; i < b.getOrder(); i++) {
                // This centres the lines on the bond axis. For order 2 the offsets are -0.5 and
                // 0.5, and for order 3 they are -1, 0 and 1.
                double off = i - (b.getOrder() - 1) / 2.0;
                g.drawLine((int) Math.round(x1 + off * dx), (int) Math.round(y1 + off * dy),
                           (int) Math.round(x2 + off * dx), (int) Math.round(y2 + off * dy));
            }
        }

        FontMetrics fm = g.getFontMetrics();
        Color color = g.getColor();
        for (MolAtom a : mol.getAtoms()) {
            // Carbon atoms are drawn as bare bond ends.
            if (!a.getSymbol().equals("C")) {
                int w = fm.stringWidth(a.getSymbol());
                int x = (int) Math.round(x0 + scale * a.getX()) - w / 2;
                // The label box spans half the ascent above the atom's point and half below it.
                int y = (int) Math.round(y0 - scale * a.getY()) - fm.getAscent() / 2;
                // The label's box is filled with the background first, so the bond lines under it
                // are hidden.
                g.setColor(comp.getBackground());
                g.fillRect(x, y, w, fm.getAscent());
                g.setColor(color);
                g.drawString(a.getSymbol(), x, y + fm.getAscent());
            }
        }
    }
}
