/*
 * Tests the template library end to end through Swing, starting the real program with its home
 * directory set to a fresh temporary folder. Each test begins with the sketch window found and the
 * library dialog opened, and every window is disposed afterwards. All component access goes
 * through run, which blocks until the task has finished on the event thread, or through waitFor,
 * which polls on that thread until a window or component appears. Menu items that open modal
 * dialogs are posted with invokeLater so that the test thread is not held until the dialog closes.
 */
package beldetia.marvin.sketch.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.struc.Molecule;
import beldetia.struc.SDFile;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the Template Library as a user reaches it: the sketch window from main, the library
 * opened by its "Template Library" item.
 */
class TemplateLibraryTest {

    /**
     * JUnit creates a new directory for each test, so files written by one test never reach
     * another.
     */
    @TempDir
    File home;

    private SketchPanel sketch;
    private JCheckBoxMenuItem item;
    private JDialog library;

    @BeforeEach
    void openLibrary() throws Exception {
        // Set before main starts, so paths the program builds from user.home fall inside the
        // temporary directory, such as the .beldetia folder used by the My Templates tests.
        System.setProperty("user.home", home.getPath());
        SketchPanel.main(new String[0]);
        JFrame frame = (JFrame) window("Sketch");
        // Assumes the sketch panel is the first child of the frame's content pane and the library
        // toggle is the first item of the first menu.
        sketch = (SketchPanel) frame.getContentPane().getComponent(0);
        item = (JCheckBoxMenuItem) frame.getJMenuBar().getMenu(0).getItem(0);
        run(() -> item.doClick());
        library = (JDialog) window("Template Library");
    }

    @AfterEach
    void disposeWindows() throws Exception {
        // Disposing every window, including dialogs a failed test left open, stops window() in the
        // next test from matching a stale window with the same title.
        run(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    void openingShowsGroupsAndFirstGroup() throws Exception {
        JTree tree = find(library, JTree.class).get(0);
        // Three visible rows, the third being My Templates; group 0 starts selected and shows
        // three buttons.
        assertEquals(3, tree.getRowCount());
        assertEquals("My Templates", tree.getPathForRow(2).getLastPathComponent().toString());
        assertEquals(3, shownButtons(0).size());
    }

    @Test
    void selectingGroupShowsItsButtons() throws Exception {
        selectGroup(1);
        assertEquals(2, shownButtons(1).size());
    }

    @Test
    void pickedTemplateIsPlacedWhereSketchIsClicked() throws Exception {
        run(() -> shownButtons(0).get(0).doClick());
        // The expected counts and centre are those of the whole sketch molecule after this one
        // placement.
        clickSketch(300, 150);
        assertEquals(6, sketch.molecule.getAtoms().size());
        assertEquals(6, sketch.molecule.getBonds().size());
        assertEquals(10, sketch.molecule.calcCenter().getX(), 1e-9);
        assertEquals(-5, sketch.molecule.calcCenter().getY(), 1e-9);
    }

    @Test
    void buttonAddedToShownPanelIsJoined() throws Exception {
        run(() -> {
            // The new button borrows the molecule of the second shown button and is added to that
            // panel afterwards, so selecting it proves that late additions join the panel's
            // buttons; the result is five atoms.
            TemplateButton button = sketch.getTemplateHandler().createTemplateButton(false, 0);
            button.setMol(shownButtons(0).get(1).getMol());
            shownButtons(0).get(0).getParent().add(button);
            button.doClick();
        });
        clickSketch(100, 100);
        assertEquals(5, sketch.molecule.getAtoms().size());
    }

    @Test
    void groupsMenuExpandsUngroupsAndContracts() throws Exception {
        selectGroup(1);
        run(() -> shownButtons(1).get(0).doClick());
        // The atom counts trace the menu's effect: the first placement gives 3 atoms, the
        // ungrouped placement adds 4 (7), and the contracted one adds a single atom at index 7
        // whose symbol is COOH.
        clickSketch(100, 100);
        assertEquals(3, sketch.molecule.getAtoms().size());
        menuItem("Ungroup").doClick();
        clickSketch(200, 100);
        assertEquals(7, sketch.molecule.getAtoms().size());
        menuItem("Contract").doClick();
        clickSketch(300, 100);
        assertEquals(8, sketch.molecule.getAtoms().size());
        assertEquals("COOH", sketch.molecule.getAtoms().get(7).getSymbol());
    }

    @Test
    void columnsDialogChecksCountAndRelaysGroup() throws Exception {
        JTextField field = openColumnsDialog();
        JButton ok = find(SwingUtilities.getWindowAncestor(field), JButton.class).get(0);
        for (String count : new String[] {"0", "4"}) {
            // The field is checked on key release, so a release is sent after each text change;
            // both 0 and 4 must leave OK disabled.
            run(() -> { field.setText(count); release(field, KeyEvent.VK_0); });
            assertFalse(ok.isEnabled());
        }
        // Escape closes the dialog without applying, so the field stops showing.
        run(() -> release(field, KeyEvent.VK_ESCAPE));
        assertFalse(field.isShowing());

        // With 2 columns and three buttons, button 1 sits at gridx 1 in row 0 and button 2 wraps
        // to gridx 0, gridy 1; the row's last button is tagged endrow E and the final one is not.
        setColumns("2");
        List<TemplateButton> buttons = shownButtons(0);
        GridBagLayout bag = (GridBagLayout) buttons.get(0).getParent().getLayout();
        assertEquals(1, bag.getConstraints(buttons.get(1)).gridx);
        assertEquals(0, bag.getConstraints(buttons.get(2)).gridx);
        assertEquals(1, bag.getConstraints(buttons.get(2)).gridy);
        assertEquals("E", buttons.get(1).getMol().getProperty("endrow"));
        assertEquals(null, buttons.get(2).getMol().getProperty("endrow"));
    }

    @Test
    void refreshThenSaveMyTemplates() throws Exception {
        selectGroup(2);
        File file = new File(home, ".beldetia/mytemplates.sdf");
        file.getParentFile().mkdirs();
        // Puts a three-molecule file where the program keeps My Templates, so Refresh must reload
        // it from disk and show three buttons.
        Files.copy(getClass().getResourceAsStream("Rings.sdf"), file.toPath());
        run(() -> menuItem("Refresh").doClick());
        assertEquals(3, shownButtons(2).size());

        // With one column every template ends its own row, so all three saved molecules carry
        // endrow E.
        setColumns("1");
        run(() -> menuItem("Save").doClick());
        List<Molecule> saved = SDFile.read(new FileReader(file));
        assertEquals(3, saved.size());
        for (Molecule mol : saved) {
            assertEquals("E", mol.getProperty("endrow"));
        }
    }

    @Test
    void failedSaveShowsError() throws Exception {
        // A plain file named .beldetia blocks the program's folder, so Save fails; the test passes
        // once the error window appears.
        new File(home, ".beldetia").createNewFile();
        SwingUtilities.invokeLater(() -> menuItem("Save").doClick());
        window("Error saving My Templates");
    }

    @Test
    void saveAsWritesCurrentGroup() throws Exception {
        selectGroup(1);
        SwingUtilities.invokeLater(() -> menuItem("Save As...").doClick());
        JFileChooser chooser = find(window("Save"), JFileChooser.class).get(0);
        File file = new File(home, "groups.sdf");
        run(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); });
        // The empty task runs only after events queued earlier, including the work triggered by
        // approving the chooser, so the file is complete before it is read.
        run(() -> { });
        List<Molecule> saved = SDFile.read(new FileReader(file));
        assertEquals(2, saved.size());
        // The first template of group 1 is saved with 4 atoms, one Sgroup and one ligand.
        assertEquals(4, saved.get(0).getAtoms().size());
        assertEquals(1, saved.get(0).getSgroupCount());
        assertEquals(1, saved.get(0).getSgroupLigands().length);
    }

    @Test
    void closeHidesLibraryAndUnticksItem() throws Exception {
        run(() -> menuItem("Close").doClick());
        run(() -> { });
        assertFalse(library.isVisible());
        assertFalse(item.isSelected());

        run(() -> item.doClick());
        assertTrue(library.isVisible());
        // Sending WINDOW_CLOSING has the same effect as closing from the title bar, which must
        // also untick the item.
        run(() -> library.dispatchEvent(new WindowEvent(library, WindowEvent.WINDOW_CLOSING)));
        run(() -> { });
        assertFalse(library.isVisible());
        assertFalse(item.isSelected());
    }

    @Test
    void helpOpensHelpPage() throws Exception {
        run(() -> menuItem("Help").doClick());
        JEditorPane page = find(window("Help"), JEditorPane.class).get(0);
        // The page may fill in after the window shows, so the text is polled until it names the
        // library.
        waitFor(() -> page.getText().contains("Template Library") ? page : null);
    }

    private void selectGroup(int row) throws Exception {
        run(() -> find(library, JTree.class).get(0).setSelectionRow(row));
    }

    /**
     * Collects only showing buttons in component tree order and asserts that each belongs to the
     * given group, which also checks that no other group's buttons are visible.
     */
    private List<TemplateButton> shownButtons(int group) {
        List<TemplateButton> shown = new ArrayList<TemplateButton>();
        for (TemplateButton b : find(library, TemplateButton.class)) {
            if (b.isShowing()) {
                assertEquals(group, b.getGroup());
                shown.add(b);
            }
        }
        return shown;
    }

    private void clickSketch(int x, int y) throws Exception {
        // A single click with button 1 is dispatched directly, without separate press and release
        // events.
        run(() -> sketch.dispatchEvent(new MouseEvent(sketch, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1,
                                                      false, MouseEvent.BUTTON1)));
    }

    /**
     * Only the direct entries of each top-level menu are searched; a missing item fails the test
     * with its text as the message.
     */
    private JMenuItem menuItem(String text) {
        JMenuBar bar = library.getJMenuBar();
        for (int i = 0; i < bar.getMenuCount(); i++) {
            for (Component c : bar.getMenu(i).getMenuComponents()) {
                if (c instanceof JMenuItem && ((JMenuItem) c).getText().equals(text)) {
                    return (JMenuItem) c;
                }
            }
        }
        throw new AssertionError(text);
    }

    private JTextField openColumnsDialog() throws Exception {
        // The columns dialog is modal, so the click is posted and the first visible window owned
        // by the library is awaited instead.
        SwingUtilities.invokeLater(() -> menuItem("Set Number of Columns").doClick());
        return waitFor(() -> {
            for (Window w : library.getOwnedWindows()) {
                if (w.isVisible()) {
                    return find(w, JTextField.class).get(0);
                }
            }
            return null;
        });
    }

    private void setColumns(String count) throws Exception {
        JTextField field = openColumnsDialog();
        // postActionEvent acts like pressing Enter in the field; the following empty task lets the
        // resulting layout change finish.
        run(() -> { field.setText(count); field.postActionEvent(); });
        run(() -> { });
    }

    private static void release(Component comp, int key) {
        comp.dispatchEvent(new KeyEvent(comp, KeyEvent.KEY_RELEASED, 0, 0, key, KeyEvent.CHAR_UNDEFINED));
    }

    private static Window window(String title) throws Exception {
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                // Windows that are neither Frame nor Dialog get a null title and so never match.
                String t = w instanceof Frame ? ((Frame) w).getTitle()
                    : w instanceof Dialog ? ((Dialog) w).getTitle() : null;
                if (w.isVisible() && title.equals(t)) {
                    return w;
                }
            }
            return null;
        });
    }

    /**
     * Searches depth first, adding each component before its children, and does not enter windows
     * the container owns.
     */
    private static <T> List<T> find(Container container, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Component c : container.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    private static void run(Runnable task) throws Exception {
        // invokeAndWait does not return until the task ends, so a task that shows a modal dialog
        // would block here until that dialog closes.
        SwingUtilities.invokeAndWait(task);
    }

    /**
     * Runs the call on the event thread until it answers other than null, for at most ten seconds.
     */
    private static <T> T waitFor(Callable<T> call) throws Exception {
        // 100 tries with 100 ms sleeps give the ten seconds.
        for (int i = 0; i < 100; i++) {
            // A FutureTask runs only once, so each try needs a new one; get does not wait because
            // the task has already run, and an exception thrown by the call surfaces as an
            // ExecutionException.
            FutureTask<T> task = new FutureTask<T>(call);
            SwingUtilities.invokeAndWait(task);
            if (task.get() != null) {
                return task.get();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }
}
