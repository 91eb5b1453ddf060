/*
 * Runs a template library dialog for a sketch panel, with a tree of template groups on the left
 * and, on the right, a card panel that holds one scrollable button panel per group. Other code
 * drives it through string commands sent to callback. "create" must come first, because it stores
 * the sketch panel and builds the actions, tree and card panel. "setGroup" and "updateGroup" then
 * register button panels. When a template button's item state changes, the template is applied to
 * the sketch panel in the S-group state chosen in the Groups menu. templatePanel is the panel most
 * recently registered, and the save-as, column layout and re-apply steps all work on it.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MoleculeSM;
import beldetia.marvin.sketch.SketchMode;
import beldetia.marvin.sketch.TemplateSet;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.swing.TemplateButton;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.SwingUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class TemplateFrame
    implements CallbackIface,
               ActionListener, ContainerListener, ItemListener, KeyListener, WindowListener {

    /**
     * S-group display states selectable in the Groups menu.
     */
    private static final String expandCommand = "expand";
    private static final String contractCommand = "contract";
    private static final String ungroupCommand = "ungroup";

    /**
     * The currently selected S-group display state.
     */
    private String groupState = expandCommand;

    /**
     * Holds the components for the new template viewer.
     */
    private JComponent contentComponent;

    /**
     * The menubar of the main dialog.
     */
    private JMenuBar menuBar;

    /**
     * The sketch panel this frame is associated with.
     */
    private SketchPanel sketchPanel;

    /**
     * The panel showing the templates.
     */
    private JPanel templatePanel;

    /**
     * Main container component.
     */
    private JDialog mainDialog;

    /**
     * Inner dialog for size changing.
     */
    private JDialog sizeDialog;

    /**
     * Text field for the number of columns in <code>templatePanel</code>.
     */
    private JTextField columnsField;

    /**
     * OK button in <code>sizeDialog</code>.
     */
    private JButton okButton;

    /**
     * False means "Add New Items" mode, matching the radio item that starts selected; the value is
     * passed to createTemplateButton when layoutTemplates creates buttons.
     */
    private boolean insertNew = false;

    /**
     * Supplies the window close action, which buildMenuBar adds to the File menu.
     */
    private BasicActions actions;

    /**
     * Each of these four actions sends its command string ("save", "saveAs", "refresh", "help") to
     * actionPerformed.
     */
    private MAction saveAction;
    private MAction saveAsAction;
    private MAction refreshAction;
    private MAction helpAction;


    /**
     * Holds one row per template set, and the row index of the selection becomes selectedGroup;
     * "groupSelected" property changes are fired on this component.
     */
    private JTree groupTree;
    /**
     * Uses a CardLayout that stores one scroll pane per group under the name "card" plus the group
     * index, e.g. "card2".
     */
    private JPanel cardPanel;

    /**
     * Hidden root whose children are added in setTemplateGroup order, so a child's position equals
     * its tree row.
     */
    private DefaultMutableTreeNode rootNode;
    /**
     * Row index of the selected tree entry; isVisibleGroup compares against it.
     */
    int selectedGroup = 0;

    /**
     * The current number of columns in <code>templatePanel</code>.
     */
    int columns = 3;

    /**
     * One shared instance, reused for each FormLayout cell added in buildContent.
     */
    CellConstraints cellConstraints = new CellConstraints();

    /**
     * Localized strings container
     */
    private static final ResourceBundle
        resourceBundle = MolPanel.getResourceBundle(TemplateFrame.class.getName());


    /**
     * Called once from "create", before the menu bar is built, because buildMenuBar adds these
     * action fields to its menus.
     */
    private void createActions() {
        actions = new BasicActions();

        actions.addWindowCloseAction(mainDialog, this);

        saveAction =
            new MAction("save",
                        BasicActions.RESOURCES.getString("save"),
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_S));
        saveAction.addActionListener(this);

        saveAsAction =
            new MAction("saveAs",
                        BasicActions.RESOURCES.getString("saveAs"));
        saveAsAction.addActionListener(this);

        refreshAction =
            new MAction("refresh",
                        "Refresh",
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_R));
        refreshAction.addActionListener(this);

        helpAction =
            new MAction("help",
                        MolPanel.GRESOURCES.getString("help"),
                        SwingUtil.getCommandKeyStroke(KeyEvent.VK_H));
        helpAction.addActionListener(this);
    }


    /**
     * Dispatches on the command string. "isVisibleGroup" returns a Boolean, the two getters return
     * the tree or the dialog, and every other command, including an unknown one, returns null.
     */
    public Object callback(String action, Object data) {
        if (action.equals("create")) {
            sketchPanel = (SketchPanel) data;
            createActions();
            // Must run before the dialog is built, because buildContent puts groupTree and
            // cardPanel into the split pane.
            initCardPanel();
            callback("show", null);
        }
        else if (action.equals("setGroup")) {
            // The data array holds an Integer group index, the TemplateSet and its button panel,
            // in that order.
            Object[] params = (Object[])data;
            setTemplateGroup(((Integer) params[0]).intValue(), (TemplateSet)params[1], (JPanel) params[2] );
        }
        else if (action.equals("updateGroup")) {
            // The data array holds an Integer group index and the replacement button panel.
            Object[] params = (Object[])data;
            updateTemplateGroup(((Integer) params[0]).intValue(),(JPanel) params[1] );
        }
        else if (action.equals("update")) {
            // A property change whose old and new values are equal is not delivered, so an old
            // value different from selectedGroup is made up to force listeners to rerun. For
            // example, selectedGroup 0 gives old value 1, and selectedGroup 3 gives 2.
            int oldGroup = selectedGroup;
            if (selectedGroup == 0)
                oldGroup = 1;
            else
                oldGroup --;
            groupTree.firePropertyChange("groupSelected", oldGroup, selectedGroup);
        }
        else if(action.equals("isVisibleGroup")) {
            // The data is an Integer row index; the result is true only for the row now selected.
            int group = ((Integer)data).intValue();

            return Boolean.valueOf(selectedGroup == group);
        }
        else if (action.equals("getPropertyComponent")) {
            return groupTree;
        }
        else if (action.equals("getWindow")) {
            return mainDialog;
        }
        else if (action.equals("show")) {
            // The dialog is rebuilt when the sketch panel now sits in a different window than the
            // dialog's owner. The listener is first removed from the old dialog so it cannot send
            // window events to this frame, then the old dialog is disposed.
            if (mainDialog == null ||
                mainDialog.getOwner() != SwingUtilities.getWindowAncestor(sketchPanel)) {

                if (mainDialog != null) {
                    mainDialog.removeWindowListener(this);
                    mainDialog.dispose();
                }
                mainDialog = createDialog();
            }

            // Runs for both a newly built dialog and a reused one.
            sketchPanel.showWindow(mainDialog);
        }
        else if (action.equals("hide")) {
            // Goes through the same path as a user close, with a synthetic event whose source is
            // mainDialog. "show" must have run first, since a WindowEvent cannot be built with a
            // null source.
            windowClosing(new WindowEvent(mainDialog, 0));
        }

        return null;
    }


    /**
     * The bar is built once and reused each time createDialog rebuilds the dialog.
     */
    private JMenuBar getMenuBar() {
        if (menuBar == null) {
            menuBar = buildMenuBar();
        }
        return menuBar;
    }


    /**
     * Builds the File, Groups, Options and Help menus; createActions must already have set the
     * action fields used here.
     */
    private JMenuBar buildMenuBar() {
        ActionListener listener;
        JMenu menu;
        ButtonGroup group;

        JMenuBar menuBar = new JMenuBar();

        menu = BasicActions.createFileMenu();
        menuBar.add(menu);

        saveAction.addTo(menu);
        saveAsAction.addTo(menu);
        refreshAction.addTo(menu);

        actions.getWindowCloseAction().addTo(menu);

        // Stores the chosen state and re-applies every selected button in templatePanel, so the
        // new S-group state takes effect without another click.
        listener = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    groupState = e.getActionCommand();
                    applySelectedTemplates();
                }
            };

        // Makes the three states exclusive; Expand starts selected to match the initial
        // groupState.
        group = new ButtonGroup();

        JRadioButtonMenuItem radioItem;
        menu = new JMenu("Groups");
        menuBar.add(menu);
        radioItem = new JRadioButtonMenuItem("Expand", true);
        radioItem.setActionCommand(expandCommand);
        radioItem.addActionListener(listener);
        group.add(radioItem);
        menu.add(radioItem);

        radioItem = new JRadioButtonMenuItem("Ungroup");
        radioItem.setActionCommand(ungroupCommand);
        radioItem.addActionListener(listener);
        group.add(radioItem);
        menu.add(radioItem);

        radioItem = new JRadioButtonMenuItem("Contract");
        radioItem.setActionCommand(contractCommand);
        radioItem.addActionListener(listener);
        group.add(radioItem);
        menu.add(radioItem);


        menu = MolPanel.createMenuG("optionsMenu", true);
        menuBar.add(menu);

        // Both items are handled by one branch of actionPerformed, which sets insertNew.
        ButtonGroup rbgroup = new ButtonGroup();
        JRadioButtonMenuItem rbItem;

        rbItem = new JRadioButtonMenuItem("Insert New Items");
        rbItem.setActionCommand("option.insert");
        rbItem.addActionListener(this);
        rbgroup.add(rbItem);
        menu.add(rbItem);

        rbItem = new JRadioButtonMenuItem("Add New Items");
        rbItem.setActionCommand("option.add");
        rbItem.setSelected(true);
        rbItem.addActionListener(this);
        rbgroup.add(rbItem);
        menu.add(rbItem);


        menu.addSeparator();

        // Its "option.size" command opens the column count dialog.
        JMenuItem item = new JMenuItem("Set Number of Columns");
        item.setMnemonic('C');
        item.addActionListener(this);
        item.setActionCommand("option.size");
        menu.add(item);

        menu = MolPanel.createMenuG("help", true);
        menuBar.add(menu);

        helpAction.addTo(menu, 0, null);

        return menuBar;
}



   /**
    * The owner is the sketch panel's parent dialog or frame, which "show" later compares with the
    * panel's current window to decide whether to rebuild. The content and menu bar are reused
    * across rebuilds, and this frame listens for the dialog's close events.
    */
   private JDialog createDialog() {
        JDialog dialog;

        if (sketchPanel.isParentWindowDialog()) {
            dialog = new JDialog(sketchPanel.getParentDialog());
        } else {
            dialog = new JDialog(sketchPanel.getParentFrame());
        }

        dialog.addWindowListener(this);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(getContentComponent(), BorderLayout.CENTER);
        dialog.setJMenuBar(getMenuBar());

        dialog.setTitle("Template Library");

        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        return dialog;
    }

    /**
     * Built once on first use, so later dialogs share the same split pane.
     */
    private JComponent getContentComponent() {
        if (contentComponent == null) {
            contentComponent = buildContent();
        }
        return contentComponent;
    }

    /**
     * The guard makes repeated "create" calls keep the existing tree and cards instead of losing
     * registered groups.
     */
    private void initCardPanel() {
        if(cardPanel != null)
            return;

        initTree();

        cardPanel = new JPanel();
        cardPanel.setLayout(new CardLayout(1,1));
        cardPanel.setPreferredSize(new Dimension(300,300));
    }

    /**
     * Puts the group tree in a scroll pane on the left and the card panel on the right;
     * initCardPanel must have run, or both are null.
     */
    private JComponent buildContent() {

        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true);
        split.setBorder(null);
        JComponent treePanel;
        JScrollPane scroller;

        scroller = new JScrollPane(groupTree);
        scroller.setPreferredSize(new Dimension(170,300));

        treePanel = new JPanel();
        treePanel.setLayout(new FormLayout("pref:grow", "fill:default:grow"));
        treePanel.add(scroller, cellConstraints.xywh(1,1,1,1));

        split.setLeftComponent(treePanel);

        JComponent buttonPanel;

        buttonPanel = new JPanel();
        buttonPanel.setLayout(new FormLayout("pref:grow", "fill:default:grow"));
        buttonPanel.add(cardPanel, cellConstraints.xywh(1,1,1,1));

        split.setRightComponent(buttonPanel);


        return split;


    }

    /**
     * The root is hidden so each template set shows as a top-level row; because the children are
     * leaves, row numbers match insertion order.
     */
    private void initTree() {
        groupTree = new JTree();

        rootNode = new DefaultMutableTreeNode("Template categories");

        groupTree.setModel(new DefaultTreeModel(rootNode));
        groupTree.setRootVisible(false);
        groupTree.setShowsRootHandles(true);
        groupTree.addTreeSelectionListener(
            new TreeSelectionListener() {
                public void valueChanged(TreeSelectionEvent e) {
                    int newGroup = groupTree.getRowForPath(groupTree.getSelectionPath());
                    // Fired before selectedGroup is updated, so listeners get the previous row as
                    // the old value and the new row as the new value.
                    groupTree.firePropertyChange("groupSelected", selectedGroup, newGroup);
                    selectedGroup = newGroup;
                }
            }
        );
    }

    /**
     * Adds a tree node and a card for a new template set, but does not show the card. A new model
     * is set because adding to rootNode directly sends no tree model event, so without it the tree
     * would not show the node.
     */
    public void setTemplateGroup(int index, TemplateSet tg, JPanel panel) {
        templatePanel = panel;
        // Only buttons added to the panel later get an item listener here, through componentAdded;
        // buttons already in it are not touched.
        refreshContainerListener(panel);

        rootNode.add(new DefaultMutableTreeNode(tg.getName()));
        groupTree.setModel(new DefaultTreeModel(rootNode));
        JScrollPane scroller = new JScrollPane(panel);

        cardPanel.add(scroller,"card" + index);

    }

    /**
     * Wraps the replacement panel in a new scroll pane, registers it under the group's card name
     * and shows that card at once.
     */
    public void updateTemplateGroup(int index, JPanel panel) {
        templatePanel = panel;
        refreshContainerListener(panel);
        // Gives every button already in the panel exactly one item listener from this frame.
        reattachItemListeners();

        JScrollPane scroller = new JScrollPane(panel);
        cardPanel.add(scroller,"card" + index);
        ((CardLayout)cardPanel.getLayout()).show(cardPanel, "card" + index);
    }

    /**
     * Commands with no action command are ignored. The OK button is matched by source because its
     * "sizeDialog.okay" command has no string branch, and the text field, which has no command
     * set, is matched the same way.
     */
    public void actionPerformed(ActionEvent ev) {
        Object source = ev.getSource();
        String action = ev.getActionCommand();

        if (action == null) {
            return;
        }

        if (action.equals("save")) {
            try {
                sketchPanel.saveMyTemplates();
            }
            catch (Exception e) {
                JOptionPane.showMessageDialog(
                    sketchPanel,
                    e.getMessage(),
                    "Error saving My Templates",
                    JOptionPane.ERROR_MESSAGE);
            }
        }
        else if (action.equals("saveAs")) {
            // Saves the templates of the panel last passed to setTemplateGroup or
            // updateTemplateGroup, which is not necessarily the visible card.
            Molecule[] templates = sketchPanel.getTemplateMolecules(templatePanel);
            sketchPanel.showMultiMoleculeSaveDialog(templates);
        }
        else if (action.equals("refresh")) {
            sketchPanel.getTemplateHandler().reloadMyTemplates();
        }
        else if (action.equals("help")) {
            showHelp();
        }
        else if (action.equals("option.insert") || action.equals("option.add")) {
            insertNew = action.equals("option.insert");
        }
        else if (action.equals("option.size")) {
            showSizeDialog();
        }
        else if (action.equals("sizeDialog.cancel")) {
            closeSizeDialog();
        }
        else if (source == okButton) {
            // An invalid count disables OK and leaves the dialog open; a valid count lays out the
            // buttons again, which also closes the dialog.
            if (isValidColumnCount()) {
                columns = Integer.parseInt(columnsField.getText());
                layoutTemplates();
            }
            else {
                okButton.setEnabled(false);
            }
        }
        else if (source == columnsField && isValidColumnCount()) {
            // Pressing Enter in the field applies the count only when it is valid; otherwise
            // nothing happens.
            columns = Integer.parseInt(columnsField.getText());
            layoutTemplates();
        }
    }


    public void itemStateChanged(ItemEvent e) {
        Object source = e.getSource();

        // Only TemplateButton sources are handled; focus then moves back to the sketch panel.
        if (source instanceof TemplateButton) {
            applyTemplate((TemplateButton)source);
            sketchPanel.requestFocus();
        }
    }


    public void windowOpened(WindowEvent e) {}
    /**
     * Closing the main dialog hides it and also closes any open size dialog; closing the size
     * dialog only disposes it.
     */
    public synchronized void windowClosing(WindowEvent e) {
        Object source = e.getSource();

        if (source == mainDialog) {
            sketchPanel.hideWindow(mainDialog);
            closeSizeDialog();
        }
        else if (source == sizeDialog) {
            closeSizeDialog();
        }
    }


    /**
     * The hourglass started here is always ended in the finally block. Without an applet, the help
     * file is loaded from the classpath into the help module; inside an applet, it opens relative
     * to the code base in a new browser window.
     */
    protected void showHelp() {
        sketchPanel.beginHourglass();

        JApplet applet = sketchPanel.getApplet();
        String helpURLname = null;
        URL helpURL = null;

        try {
            String helpFileName = resourceBundle.getString("helpFile");

            if (applet == null) {
                helpURL = getClass().getResource("/" + helpFileName);

                CallbackIface helpCallback = (CallbackIface)MarvinModule.load("common.swing.Help", sketchPanel);
                helpCallback.callback("setMolPanel", sketchPanel);
                helpCallback.callback("showURL", helpURL);
            } else {
                URL codeBase = applet.getCodeBase();

                try {
                    URL htmlHelpURL = new URL(codeBase, helpFileName);
                    applet.getAppletContext().showDocument(htmlHelpURL, "_blank");

                } catch (MalformedURLException mue) {
                    mue.printStackTrace();
                }
            }
        } catch (SecurityException exc) {
            sketchPanel.getErrorDisplay().firewallError(exc, helpURLname);
        } finally {
            sketchPanel.endHourglass();
        }
    }


    /**
     * The null check lets this run safely more than once, and clearing the field stops later
     * events from the disposed dialog matching sizeDialog.
     */
    private void closeSizeDialog() {
        if (sizeDialog != null) {
            sizeDialog.setVisible(false);
            sizeDialog.dispose();
            sizeDialog = null;
        }
    }


    public void windowClosed(WindowEvent e) {
        /* Notify the sketch panel that this window is closed. The size dialog's
           close is ignored; sizeDialog is already null when it arrives. */
        if (e.getSource() == mainDialog) {
            sketchPanel.templateWindowStatusChanged();
        }
    }


    public void windowIconified(WindowEvent e) {}
    public void windowDeiconified(WindowEvent e) {}
    public void windowActivated(WindowEvent e) {}
    public void windowDeactivated(WindowEvent e) {}


    /**
     * A new modal dialog is built on each call, replacing the columnsField and okButton fields
     * that actionPerformed and keyReleased compare sources against.
     */
    private void showSizeDialog() {
        // dialog is created
        JDialog dialog = new JDialog(mainDialog);
        sizeDialog = dialog;
        dialog.setModal(true);
        Container content = dialog.getContentPane();

        GridBagLayout bag = new GridBagLayout();
        GridBagConstraints cons = new GridBagConstraints();

        content.setLayout(bag);

        FontMetrics fm = sketchPanel.getFontMetrics(sketchPanel.getFont());

        cons.gridx = 0;
        cons.gridy = 0;
        // Pads the label and field horizontally by the width of two characters in the sketch
        // panel's font.
        cons.ipadx = fm.stringWidth("aa");

        JLabel label = new JLabel("Columns:");
        cons.gridx = 0;
        bag.setConstraints(content.add(label), cons);

        // Starts with the current column count, selected so typing replaces it.
        columnsField = new JTextField(String.valueOf(computeColumnCount()));
        columnsField.setName("sizeDialog.columnsTxt");
        columnsField.addActionListener(this);
        // keyReleased checks key events from this field, validating each edit and closing the
        // dialog on Escape.
        SketchPanel.allowKeyListener(columnsField, this);
        columnsField.selectAll();

        cons.fill = GridBagConstraints.BOTH; // component grows in both dimensions
        cons.gridx = 1;
        bag.setConstraints(content.add(columnsField), cons);

        // The second row spans both columns and holds the OK and Cancel buttons.
        cons.gridy++;
        cons.gridx = 0;
        cons.gridwidth = 2;
        cons.fill = GridBagConstraints.BOTH; // component grows in both dimensions
        cons.weightx = 1.0;

        JPanel panel = new JPanel();
        bag.setConstraints(content.add(panel), cons);

        panel.add(okButton = new JButton("OK"));
        okButton.setActionCommand("sizeDialog.okay");
        okButton.setMnemonic('O');
        okButton.addActionListener(this);

        JButton button;
        panel.add(button = new JButton("Cancel"));
        button.setActionCommand("sizeDialog.cancel");
        button.setMnemonic('C');
        button.addActionListener(this);

        dialog.addWindowListener(this);
        dialog.pack();
        dialog.setLocationRelativeTo(mainDialog);
        sketchPanel.showWindow(dialog);
    }


    /**
     * Casts every child of templatePanel to TemplateButton, so the panel must hold only template
     * buttons.
     */
    private void applySelectedTemplates() {
        int i;

        for (i = 0; i < templatePanel.getComponentCount(); i++) {
            TemplateButton comp = (TemplateButton)templatePanel.getComponent(i);
            if (comp.isSelected()) {
                applyTemplate(comp);
            }
        }
    }


    /**
     * Does nothing unless the button's mode is a MoleculeSM. If the button's molecule has
     * S-groups, it works on a clone of the mode, tags the clone's molecule with groupState and
     * transforms it; otherwise the mode is used as it is. The chosen mode is stored on the button
     * and set on the sketch panel.
     */
    private void applyTemplate(TemplateButton source) {
        SketchMode template = source.getSketchMode();

        if ((template == null) || !(template instanceof MoleculeSM)) {
            return;
        }

        Molecule tmol = source.getMol();

        // Expand keeps the groups expanded and removes the ligand atoms; ungroup dissolves the
        // groups; any other state contracts them, removes the ligands and moves the molecule to
        // its computed center.
        if (tmol.getSgroupCount() > 0) {
            if (groupState.equals(expandCommand)) {
                template = (SketchMode)template.clone();
                Molecule gmol = template.getMol();
                gmol.setProperty("sgroupState", groupState);
                removeSgroupLigands(gmol);
            } else if (groupState.equals(ungroupCommand)) {
                template = (SketchMode)template.clone();
                Molecule gmol = template.getMol();
                gmol.setProperty("sgroupState", groupState);
                gmol.ungroupSgroups();
            } else {
                template = (SketchMode)template.clone();
                Molecule gmol = template.getMol();
                gmol.setProperty("sgroupState", groupState);
                gmol.contractSgroups();
                removeSgroupLigands(gmol);

                gmol.setLocation(gmol.calcCenter());
            }
        }

        source.setCurrentSketchMode(template);

        sketchPanel.setSketchMode(
            template, false, false, false, false);
    }


    /**
     * Removes the S-group ligand atoms from the molecule.
     */
    private static void removeSgroupLigands(Molecule molecule) {
        // A null result means there are no ligands, so nothing is removed.
        MolAtom[] ligands = molecule.getSgroupLigands();

        if (ligands != null) {
            for (int i = 0; i < ligands.length; i++) {
                molecule.removeNode(ligands[i]);
            }
        }
    }


    /**
     * Escape closes the dialog; any other key re-validates, so with 5 buttons typing "6", "0" or
     * "abc" disables OK and "3" enables it.
     */
    public void keyReleased(KeyEvent e) {
        Object source = e.getSource();
        int keycode = e.getKeyCode();

        if (source == columnsField) {
            if (keycode == KeyEvent.VK_ESCAPE) {
                closeSizeDialog();
                return;
            }
            okButton.setEnabled(isValidColumnCount());
        }
    }


    public void keyPressed(KeyEvent e) {}
    public void keyTyped(KeyEvent e) {}

    /**
     * Valid means an integer from 1 to the number of buttons in templatePanel, inclusive; text
     * that is not a number is invalid.
     */
    private boolean isValidColumnCount() {
        try {
            int colcount = Integer.parseInt(columnsField.getText());
            return colcount > 0 && colcount <= templatePanel.getComponentCount();
        }
        catch (NumberFormatException e) {}

        return false;
    }


    /**
     * Places the buttons in row-major order. With 3 columns and 7 buttons, indices 0–2 fill row 0,
     * 3–5 fill row 1 and 6 starts row 2. gy starts at -1 so that index 0 moves it to row 0.
     */
    private void layoutTemplates() {
        try {
            TemplateButton comp;

            // relayout the comps
            GridBagLayout bag = (GridBagLayout)templatePanel.getLayout();
            GridBagConstraints cons;
            int count, gx = -1, gy = -1, i, group = -1;

            count = templatePanel.getComponentCount();

            for (i = 0; i < count; i++) {
                comp = (TemplateButton)templatePanel.getComponent(i);
                // The group of the last button is reused for any new buttons and for
                // templateChanged; it stays -1 if the panel is empty.
                group = comp.getGroup();
                cons = bag.getConstraints(comp);
                // The integer expression equals i exactly when i is a multiple of columns, which
                // starts a new row.
                if ((i / columns) * columns == i) { // new row, e.g. 5 % 3 == 2 or 5 / 3 * 3 == 3
                    gx = 0;
                    ++gy;
                }
                else {
                    ++gx;
                }

                cons.gridx = gx;
                cons.gridy = gy;
                bag.setConstraints(comp, cons);
                comp.invalidate();
                comp.repaint();
            }

            /* add new items */
            for (i = count; i < columns; i++) {
                comp = sketchPanel.getTemplateHandler().createTemplateButton(insertNew, group);
                comp.setMol(new Molecule());
                cons = new GridBagConstraints();
                cons.gridx = i;
                cons.gridy = 0;
                cons.gridwidth = 1;
                cons.gridheight = 1;
                cons.fill = GridBagConstraints.BOTH;
                cons.weighty = 1;
                cons.weightx = 1;

                templatePanel.add(comp);
                bag.setConstraints(comp, cons);
                count++;
            }

            // Marks the last button of each full row with "endrow" "E" and clears it on the
            // others. With 3 columns, indices 2 and 5 are marked, and a seventh button at index 6
            // is not.
            for (i = 0; i < count; i++) {
                comp = (TemplateButton)templatePanel.getComponent(i);

                comp.getMol().setProperty(
                "endrow", ((i + 1) / columns) * columns == i + 1 ? "E" : null);
            }

            // Resizes the dialog to fit the new grid before the template handler is told of the
            // change.
            mainDialog.pack();

            sketchPanel.getTemplateHandler().templateChanged(group, templatePanel, false);
        }
        catch (NumberFormatException e) {}

        // The size dialog is closed on every path through this method.
        closeSizeDialog();
    }


    /**
     * Returns the largest gridx plus one; buttons at gridx 0, 1 and 2 give 3, and an empty panel
     * gives 1.
     */
    private int computeColumnCount() {
        int maxx = 0;
        GridBagLayout bag = (GridBagLayout)templatePanel.getLayout();
        GridBagConstraints cons;

        for (int i = 0; i < templatePanel.getComponentCount(); i++) {
            cons = bag.getConstraints(templatePanel.getComponent(i));
            if (cons.gridx > maxx) {
                maxx = cons.gridx;
            }
        }

        return maxx + 1;
    }


    /**
     * Children that are not TemplateButtons are ignored; removing first keeps repeated calls from
     * adding a second listener.
     */
    private void refreshItemListener(Component comp) {
        if (comp instanceof TemplateButton) {
            ((TemplateButton)comp).removeItemListener(this); // no double listeners
            ((TemplateButton)comp).addItemListener(this);
        }
    }


    /**
     * Lets componentAdded hook up buttons later added to this panel, for example by
     * layoutTemplates.
     */
    private void refreshContainerListener(JPanel panel) {
        panel.removeContainerListener(this); // no double listeners
        panel.addContainerListener(this);
    }


    /**
     * Reattaches item listeners to the template buttons in the panel.
     */
    private void reattachItemListeners() {
        // Goes through the current children of templatePanel, the panel just registered in
        // updateTemplateGroup.
        for (int i = 0; i < templatePanel.getComponentCount(); i++) {
            refreshItemListener(templatePanel.getComponent(i));
        }
    }


    /**
     * Runs for each child added to a registered panel, so the new button applies its template when
     * its item state changes.
     */
    public void componentAdded(ContainerEvent e) {
        refreshItemListener(e.getChild());
    }


    public void componentRemoved(ContainerEvent e) {}
}
