package beldetia.marvin.sketch.swing;

import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.Molecule;
import beldetia.struc.SDFile;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Loads the template groups, hands them to the Template Library module and answers its calls.
 */
public class TemplateHandler implements PropertyChangeListener {

    /**
     * The index in this array is the group number used in all module calls. My Templates must stay
     * at MY_TEMPLATES.
     */
    private static final String[] GROUP_NAMES = {"Rings", "Groups", "My Templates"};
    private static final int MY_TEMPLATES = 2;

    private final SketchPanel sketchPanel;
    private final ButtonGroup buttonGroup = new ButtonGroup();
    /**
     * One panel per group, replaced by setGroup and templateChanged.
     */
    private final JPanel[] panels = new JPanel[GROUP_NAMES.length];
    /**
     * Null until the library is first shown.
     */
    private CallbackIface templateFrame;

    TemplateHandler(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }

    private static File getMyTemplatesFile() {
        // The file lies under the user's home directory; saveMyTemplates creates its folder.
        return new File(System.getProperty("user.home"), ".beldetia/mytemplates.sdf");
    }

    /**
     * Shows the Template Library; the first time, the module is loaded and handed the groups.
     */
    void showLibrary() {
        if (templateFrame != null) {
            templateFrame.callback("show", null);
            return;
        }
        for (int i = 0; i < GROUP_NAMES.length; i++) {
            Molecule[] templates = readGroup(i);
            // A group that failed to read gets an empty panel, so every index has one.
            setGroup(i, templates == null ? new Molecule[0] : templates);
        }

        // The module is loaded by name through the sketch panel's class loader.
        templateFrame = (CallbackIface) MarvinModule.load("sketch.swing.modules.TemplateFrame",
                                                          sketchPanel);
        // "create" must come before the groups are handed over, and "update" after them.
        templateFrame.callback("create", sketchPanel);
        for (int i = 0; i < GROUP_NAMES.length; i++) {
            TemplateSet set = new TemplateSet(GROUP_NAMES[i], sketchPanel.getTemplateMolecules(panels[i]));
            templateFrame.callback("setGroup", new Object[] {Integer.valueOf(i), set, panels[i]});
        }
        ((JComponent) templateFrame.callback("getPropertyComponent", null))
            .addPropertyChangeListener("groupSelected", this);
        templateFrame.callback("update", null);
    }

    void hideLibrary() {
        // The library must have been shown once, since templateFrame is null before that.
        templateFrame.callback("hide", null);
    }

    Window getWindow() {
        return (Window) templateFrame.callback("getWindow", null);
    }

    public void propertyChange(PropertyChangeEvent e) {
        int group = ((Integer) e.getNewValue()).intValue();
        // The tree reports -1 when its selection is cleared.
        if (group >= 0) {
            templateFrame.callback("updateGroup", new Object[] {Integer.valueOf(group), panels[group]});
        }
    }

    /**
     * Reads a group's templates: Rings and Groups from the resources, My Templates from the
     * user's file (none when it is absent). A failure is shown, and null returned.
     */
    private Molecule[] readGroup(int group) {
        File file = getMyTemplatesFile();
        // The reader is closed by try-with-resources, also when reading fails.
        try (Reader in = group < MY_TEMPLATES
                 ? new InputStreamReader(getClass().getResourceAsStream(GROUP_NAMES[group] + ".sdf"),
                                         StandardCharsets.UTF_8)
                 : file.exists() ? new FileReader(file, StandardCharsets.UTF_8) : new StringReader("")) {
            return SDFile.read(in).toArray(new Molecule[0]);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(
                sketchPanel, e.getMessage(), "Error reading templates", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    /**
     * Builds the group's panel of buttons; a row ends after each template marked endrow = E.
     */
    private void setGroup(int group, Molecule[] templates) {
        // Each call builds a new panel. The module sees it only once it is handed on with setGroup
        // or updateGroup.
        panels[group] = new JPanel(new GridBagLayout());
        int gx = 0, gy = 0;

        for (Molecule mol : templates) {
            TemplateButton button = createTemplateButton(false, group);
            button.setMol(mol);
            GridBagConstraints cons = new GridBagConstraints();
            // If the third template is marked endrow, the first three fill cells (0,0), (1,0) and
            // (2,0), and the fourth goes to (0,1).
            cons.gridx = gx++;
            cons.gridy = gy;
            cons.fill = GridBagConstraints.BOTH;
            // Equal weights share spare space evenly among the cells.
            cons.weightx = 1;
            cons.weighty = 1;
            panels[group].add(button, cons);
            if ("E".equals(mol.getProperty("endrow"))) {
                gx = 0;
                gy++;
            }
        }
    }

    public void reloadMyTemplates() {
        // On a read failure the old group stays; the error has already been shown.
        Molecule[] templates = readGroup(MY_TEMPLATES);

        if (templates != null) {
            setGroup(MY_TEMPLATES, templates);
            // Only a shown group is refreshed here. A hidden one gets the new panel when it is
            // selected, through propertyChange.
            if (((Boolean) templateFrame.callback("isVisibleGroup", Integer.valueOf(MY_TEMPLATES)))
                    .booleanValue()) {
                templateFrame.callback("updateGroup",
                                       new Object[] {Integer.valueOf(MY_TEMPLATES), panels[MY_TEMPLATES]});
            }
        }
    }

    /**
     * Returns a new empty button of the group, joined to the others so one is selected at a time.
     * The caller places it.
     */
    public TemplateButton createTemplateButton(boolean insertNew, int group) {
        TemplateButton button = new TemplateButton(group);
        // One button group serves all groups, so selection is exclusive across the whole library.
        buttonGroup.add(button);
        return button;
    }

    /**
     * Keeps the relaid panel as the group's; its buttons hold the group's templates.
     */
    public void templateChanged(int group, JPanel panel, boolean changed) {
        // A later save reads this panel's buttons.
        panels[group] = panel;
    }

    void saveMyTemplates() throws IOException {
        File file = getMyTemplatesFile();
        // The folder is created first, since the writer cannot create it.
        file.getParentFile().mkdirs();
        SDFile.write(file, sketchPanel.getTemplateMolecules(panels[MY_TEMPLATES]));
    }
}
