/*
 * A toggle button that paints its template's molecule, or the molecule of a mode set on it, at 14
 * pixels per unit around the button's centre. TemplateHandler joins the buttons to one
 * ButtonGroup, so only one is selected at a time.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.Molecule;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Point2D;

import javax.swing.JToggleButton;

/**
 * A button of the Template Library that shows its template drawn.
 */
public class TemplateButton extends JToggleButton {

    private final int group;
    private Molecule mol;
    private SketchMode currentSketchMode;

    public TemplateButton(int group) {
        this.group = group;
        setPreferredSize(new Dimension(72, 72));
    }

    public int getGroup() {
        return group;
    }

    public Molecule getMol() {
        return mol;
    }

    public void setMol(Molecule mol) {
        this.mol = mol;
        // A new molecule drops any mode applied earlier, so the button shows the new template.
        currentSketchMode = null;
        repaint();
    }

    public SketchMode getSketchMode() {
        // Makes a new mode on each call, holding this button's molecule. Placing clones that mode,
        // so the button's molecule is never moved.
        return new MoleculeSM(mol);
    }

    /**
     * Sets the mode last applied from this button; the button then shows that mode's molecule.
     */
    public void setCurrentSketchMode(SketchMode mode) {
        currentSketchMode = mode;
        repaint();
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Molecule shown = currentSketchMode == null ? mol : currentSketchMode.getMol();
        if (shown != null) {
            Point2D center = shown.calcCenter();
            // The bounding-box centre lands on the button's centre. With centre (1, 2) in a 72 by
            // 72 button, x0 = 36 - 14 = 22 and y0 = 36 + 28 = 64, and the centre is drawn at (22 +
            // 14, 64 - 28) = (36, 36).
            MolPanel.paintMol(g, this, shown, 14,
                              getWidth() / 2 - 14 * center.getX(),
                              getHeight() / 2 + 14 * center.getY());
        }
    }
}
