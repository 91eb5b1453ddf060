/*
 * Keeps one growing molecule and paints it, adding a copy of the current sketch mode's molecule at
 * each mouse click. The mode last passed to setSketchMode decides what a click adds, and a click
 * adds nothing until a mode is set. A TemplateHandler built with this panel opens and hides the
 * Template Library as the View item is ticked, and reads template molecules back through
 * getTemplateMolecules.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.common.swing.ErrorDisplay;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.SDFile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * The sketch: it holds and paints a molecule, and places the chosen template where the user
 * clicks.
 */
public class SketchPanel extends MolPanel {

    /**
     * Pixels per model unit.
     */
    private static final double SCALE = 30;

    /**
     * The sketched molecule, which is package-private; clicks append atoms and bonds straight to
     * its lists. It is painted with the model origin at the panel's top-left corner, so atoms
     * inside the panel have negative y.
     */
    final Molecule molecule = new Molecule();

    /**
     * Reused for the panel's whole life; the library module is loaded only on the first show.
     */
    private final TemplateHandler templateHandler = new TemplateHandler(this);

    /**
     * Its tick both drives the library, showing or hiding it, and is set back from the window's
     * real visibility in templateWindowStatusChanged.
     */
    private final JCheckBoxMenuItem templateItem = new JCheckBoxMenuItem("Template Library");

    /**
     * Null until setSketchMode is called; placeTemplate ignores clicks while it is null or is not
     * a MoleculeSM.
     */
    private SketchMode sketchMode;

    public SketchPanel() {
        setBackground(Color.white);
        setPreferredSize(new Dimension(600, 450));

        templateItem.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    if (templateItem.isSelected()) {
                        // The first show reads every template group, and a read failure can show
                        // an error dialog.
                        templateHandler.showLibrary();
                    } else {
                        templateHandler.hideLibrary();
                    }
                }
            });

        addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // Only a click adds a template, so a press that is dragged elsewhere before
                    // release adds nothing.
                    placeTemplate(e.getX(), e.getY());
                }
            });
    }

    public static void main(String[] args) {
        // The Swing components are built on the event dispatch thread.
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    SketchPanel panel = new SketchPanel();
                    JMenu menu = new JMenu("View");
                    menu.add(panel.templateItem);
                    JMenuBar menuBar = new JMenuBar();
                    menuBar.add(menu);

                    JFrame frame = new JFrame("Sketch");
                    frame.setJMenuBar(menuBar);
                    frame.getContentPane().add(panel);
                    frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                    frame.pack();
                    frame.setVisible(true);
                }
            });
    }

    /**
     * Places a copy of the current template's molecule with its location, or its centre when it
     * has none, under the pointer.
     */
    private void placeTemplate(int x, int y) {
        if (sketchMode instanceof MoleculeSM) {
            // Cloning deep-copies the molecule, so each click adds fresh atoms and the template's
            // own atoms stay where they are.
            Molecule mol = ((SketchMode) sketchMode.clone()).getMol();
            // A stored location is the template's anchor; without one, the centre of its bounding
            // box is used.
            Point2D at = mol.getLocation() == null ? mol.calcCenter() : mol.getLocation();

            for (MolAtom a : mol.getAtoms()) {
                // The anchor moves onto the click, and y is subtracted because the model's y
                // points up. With SCALE 30, a click at (90, 60) puts the anchor at model (3, -2),
                // which paintMol draws at (0 + 30*3, 0 - 30*-2) = (90, 60).
                a.setXY(a.getX() - at.getX() + x / SCALE, a.getY() - at.getY() - y / SCALE);
            }
            // Only atoms and bonds are carried over; the copy's S-groups, properties and location
            // are not added.
            molecule.getAtoms().addAll(mol.getAtoms());
            molecule.getBonds().addAll(mol.getBonds());
            repaint();
        }
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // The origin (0, 0) matches the placement in placeTemplate. Painting after super keeps the
        // white background under the drawing.
        paintMol(g, this, molecule, SCALE, 0, 0);
    }

    public void setSketchMode(SketchMode mode, boolean flag1, boolean flag2, boolean flag3,
                              boolean flag4) {
        // The same mode object serves every later click, since placeTemplate clones it each time.
        sketchMode = mode;
    }

    public TemplateHandler getTemplateHandler() {
        return templateHandler;
    }

    /**
     * Ticks the "Template Library" item when the library's window really shows.
     */
    public void templateWindowStatusChanged() {
        // The window comes from the library module, so this works only after the library has been
        // shown once and the handler holds the module.
        templateItem.setSelected(templateHandler.getWindow().isVisible());
    }

    public void showWindow(Window window) {
        window.setVisible(true);
    }

    public void hideWindow(Window window) {
        // dispose frees the window's native resources; the window can still be shown again later.
        window.dispose();
    }

    public boolean isParentWindowDialog() {
        // False while the panel is not yet in any window.
        return SwingUtilities.getWindowAncestor(this) instanceof Dialog;
    }

    public Dialog getParentDialog() {
        // The cast fails unless the ancestor is a Dialog, so check isParentWindowDialog first;
        // with no ancestor the result is null.
        return (Dialog) SwingUtilities.getWindowAncestor(this);
    }

    public Frame getParentFrame() {
        // The same holds for a Frame, such as the JFrame that main builds.
        return (Frame) SwingUtilities.getWindowAncestor(this);
    }

    public void saveMyTemplates() throws Exception {
        // Writes the My Templates group to the user's home file; I/O failures pass on to the
        // caller.
        templateHandler.saveMyTemplates();
    }

    public Molecule[] getTemplateMolecules(JPanel panel) {
        List<Molecule> mols = new ArrayList<Molecule>();
        // The component order, which is the order buttons were added to the panel, sets the
        // template order. Other components are skipped, and a button without a molecule adds null.
        for (Component comp : panel.getComponents()) {
            if (comp instanceof TemplateButton) {
                mols.add(((TemplateButton) comp).getMol());
            }
        }
        return mols.toArray(new Molecule[0]);
    }

    public void showMultiMoleculeSaveDialog(Molecule[] mols) {
        JFileChooser chooser = new JFileChooser();

        // Cancelling does nothing. A write failure, including one that SDFile detects after
        // closing the file, is shown in a dialog.
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            try {
                SDFile.write(chooser.getSelectedFile(), mols);
            } catch (IOException e) {
                JOptionPane.showMessageDialog(
                    this, e.getMessage(), "Error saving templates", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    public void beginHourglass() {
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endHourglass() {
        // A null cursor makes the panel use its parent's cursor again.
        setCursor(null);
    }

    public JApplet getApplet() {
        // Null when the panel is not inside an applet.
        return (JApplet) SwingUtilities.getAncestorOfClass(JApplet.class, this);
    }

    public ErrorDisplay getErrorDisplay() {
        // Makes a new display on each call, with this panel as the parent of its dialogs.
        return new ErrorDisplay(this);
    }

    public static void allowKeyListener(Component comp, KeyListener listener) {
        comp.addKeyListener(listener);
    }
}
