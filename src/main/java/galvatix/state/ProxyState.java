/*
 * Draws a rounded box in a model area that stands for a state machine kept in another file, with a
 * «import» label above an editable name, and keeps the absolute path of that file. The constructor
 * attaches hover, drag, selection and popup listeners to the box and both labels. It also
 * registers a model-area file listener that enables the specify-file menu item only while the
 * model area has a file. Path changes go through setFilePath, which resolves relative paths
 * against the model file's directory; setFilePathFromGui also records an undo step, and persist
 * writes the path back as a relative path with forward slashes. Attached lines are kept in two
 * lists and recomputed whenever the box moves or resizes.
 */
package galvatix.state;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.SwingConstants;

import persistence.ComplexItem;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.Utilities;
import galvatix.errors.ErrorListener;
import galvatix.listener.ChangedListener;
import galvatix.popup.DeleteIcon;
import galvatix.popup.ModelComponentPopup;
import galvatix.popup.ParentComponentPopup;
import galvatix.properties.Readable;
import galvatix.pseudo.JoinState;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.undo.Action;

/**
 * Model area component: physical representation of a state machine. The machine is in another file and therefore is
 * part of another model area.
 * 
 * @see StateMachine
 */
public class ProxyState extends ModelComponent {
    
    /**
     * Editable name label; its overridden setNewSize feeds NAME_SIZE and triggers a full relayout.
     */
    private NameLabel nameLabel;
    private final JLabel STEREOTYPE_FIELD; // An import is a stereotype
    /**
     * Shared by every instance and only ever incremented, so the first state created is named
     * plainly and each later one gets the next number as a suffix.
     */
    private static long counter = 0;
    /**
     * Lines ending at this state; addDest keeps it free of duplicates.
     */
    private final ArrayList<Line> IN;
    /**
     * Lines starting at this state; addSrc keeps it free of duplicates.
     */
    private final ArrayList<Line> OUT;
    /**
     * Press position in this component's coordinates, used as the drag anchor; it stays null until
     * the first press, and drags are ignored until then.
     */
    private Point point;
    private final JMenuItem DELETE_MENU_ITEM;
    private final JMenuItem SPECIFY_MENU_ITEM;
    /**
     * Either an absolute path resolved by setFilePath or the empty string for no import; persist
     * and getDeleteFileText test it with isEmpty.
     */
    private String filepath = "";
    private static final String STANDARD_NAME = "Imported";
    private static final String SPECIFY_FILE = Language.getText("specifyFile");
    /**
     * Reused by getPoints on each call, so callers get the same array overwritten with the current
     * corners.
     */
    private final Point[] points = { new Point(), new Point(), new Point(), new Point() };
    private final Point STEREO_SIZE = new Point(); // Width = x; height = y
    private final Point NAME_SIZE = new Point(); // Name's width = x; height = y
    /**
     * Default chooser used by importState; it opens a dialog and passes the chosen absolute path
     * to setFilePathFromGui so the change can be undone.
     */
    private static final ProxyState.FileChooser DEFAULT = new ProxyState.FileChooser() {
        @Override
        public void importFile(final ProxyState state) {
            JFileChooser chooser = null;
            // Without a model file, noModelFile throws before chooser is used, so the lines below
            // only run with a dialog created.
            if (state.getModelArea().getFile() != null) {
                chooser = new JFileChooser(state.getModelArea().getFile().getAbsolutePath());
            }
            else {
                ProxyState.noModelFile();
            }
            chooser.setDialogTitle(Language.getText(ProxyState.FileChooser.TITLE_KEY));
            final String text = Language.getText(ProxyState.FileChooser.IMPORT_KEY);
            // Upper-cases only the first character of the localized text, e.g. a text "import"
            // gives the button label "Import".
            final String buttonText = text.substring(0, 1).toUpperCase() + text.substring(1);
            if (chooser.showDialog(state, buttonText) == JFileChooser.APPROVE_OPTION) {
                state.setFilePathFromGui(chooser.getSelectedFile().getAbsolutePath());
            }
        }
    };
    
    
    /**
     * Creates an instance in the given model area at the given location. The name will be generated.
     * 
     * @param x
     *            x value in screen/model coordinates
     * @param y
     *            y value in screen/model coordinates
     * @param modelarea
     */
    public static ProxyState CreateProxyState(final int x, final int y, final ModelArea modelarea) {
        // Delegates to the private constructor, which also generates the name from the shared
        // counter.
        return new ProxyState(x, y, modelarea);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#delete()
     */
    @Override
    public void delete() {
        // After the superclass removal, this registers an undo step whose undo action re-registers
        // the name, restores ordering and reattaches the file listener. Its redo action reverses
        // both.
        super.delete();
        // Delete name
        final Action ADD = new Action() {
            @Override
            public ModelArea execute() {
                modelarea.NAMES_MANAGER.checkTextfield(nameLabel);
                reorder(0, ModelArea.reorderId());
                modelarea.addFileChangeListener(FILE_CHANGED);
                return modelarea;
            }
        };
        final Action DELETE = new Action() {
            @Override
            public ModelArea execute() {
                modelarea.NAMES_MANAGER.deleteTextfield(nameLabel);
                modelarea.removeFileChangeListener(FILE_CHANGED);
                return modelarea;
            }
        };
        // The pair is added with the restoring action first and the removing action second, the
        // same order makeUndoRedoFilePath uses; DELETE then runs at once so the removal takes
        // effect now.
        modelarea.UNDO_MANAGER.addStep(ADD, DELETE);
        DELETE.execute();
    }
    
    
    /**
     * Creates an instance in the given model area at the given location. The name will be generated.
     * 
     * @param x
     *            x value in screen/model coordinates
     * @param y
     *            y value in screen/model coordinates
     * @param modelarea
     */
    private ProxyState(final int x, final int y, final ModelArea modelarea) {
        this.modelarea = modelarea;
        
        // Popup menu for this component; the two file items below are appended to it.
        this.menu = new ModelComponentPopup(this.getClass().getName().toUpperCase(), this);
        this.SPECIFY_MENU_ITEM = new JMenuItem(ProxyState.SPECIFY_FILE, ParentComponentPopup.ImportIcon.ICON);
        this.SPECIFY_MENU_ITEM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                importState();
            }
        });
        
        // Stays disabled until FILE_CHANGED reports a model file at the end of the constructor or
        // later.
        this.SPECIFY_MENU_ITEM.setEnabled(false);
        this.menu.add(this.SPECIFY_MENU_ITEM);
        
        // Created without text; setFilePath and the file listener fill it in through
        // getDeleteFileText.
        this.DELETE_MENU_ITEM = new JMenuItem(null, ProxyState.ProxyStateDeleteIcon.ICON);
        this.DELETE_MENU_ITEM.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                // A null path makes setFilePath clear the import, and setFilePathFromGui records
                // that as an undoable step.
                setFilePathFromGui(null);
            }
        });
        this.menu.add(this.DELETE_MENU_ITEM);
        this.DELETE_MENU_ITEM.setEnabled(false);
        
        this.add(this.menu);
        
        this.nameLabel = new NameLabel("", modelarea, modelarea.NAMES_MANAGER) {
            @Override
            protected void setNewSize() {
                // Width gets two extra pixels over the measured string bounds; the result goes to
                // NAME_SIZE before setSizeHelper lays out the box.
                final Font font = this.getFont();
                final Rectangle r = font.getStringBounds(this.getText(), this.getFontMetrics(font).getFontRenderContext())
                        .getBounds();
                ProxyState.this.NAME_SIZE.x = r.width + 2;
                ProxyState.this.NAME_SIZE.y = r.height;
                ProxyState.this.setSizeHelper();
            }
        };
        // Name changes are routed to an ErrorListener bound to this component.
        this.nameLabel.addPropertyChangeListener("name", new ErrorListener(this));
        this.IN = new ArrayList<Line>();
        this.OUT = new ArrayList<Line>();
        
        // The «import» text marks the box as an import; its measured size sets the minimum width
        // of the box.
        this.STEREOTYPE_FIELD = new JLabel("\u00abimport\u00bb");
        this.STEREOTYPE_FIELD.setHorizontalAlignment(SwingConstants.CENTER);
        // STEREO_SIZE must be measured before it is used for the bounds below and in setSizeHelper.
        this.calculateHeightWidth();
        
        this.setLayout(null);
        this.add(this.STEREOTYPE_FIELD);
        this.add(this.nameLabel);
        
        // Determine size and location
        this.STEREOTYPE_FIELD.setBounds(5, 5, this.STEREO_SIZE.x, this.STEREO_SIZE.y);
        this.setLocation(x, y);
        // The name label sits directly under the stereotype label, five pixels from the top plus
        // the stereotype height.
        this.nameLabel.setBounds(5, this.STEREO_SIZE.y + 5, this.STEREO_SIZE.x, this.STEREO_SIZE.y + 5);
        // Generate the name
        if (counter > 0) {
            this.nameLabel.setText(ProxyState.STANDARD_NAME + '_' + counter);
        }
        else {
            this.nameLabel.setText(ProxyState.STANDARD_NAME);
        }
        counter++;
        this.setSizeHelper();
        this.addMouseListener(this.modelarea.DISABLED_LISTENER);
        
        // The same drag and hover listeners are attached to the box and both labels below, so
        // pressing or dragging on a label moves the whole state.
        final MouseMotionAdapter DRAG_LISTENER = new MouseMotionAdapter() {
            @Override
            public void mouseDragged(final MouseEvent event) {
                mouseWasDragged(event);
            }
        };
        final MouseAdapter HOVER_LISTENER = new MouseAdapter() {
            @Override
            public void mouseEntered(final MouseEvent e) {
                mouseHasEntered();
            }
            
            
            @Override
            public void mouseExited(final MouseEvent e) {
                // Clearing the hover flag and repainting makes paint fall back to the normal
                // stroke.
                ProxyState.this.mouseOver = false;
                ProxyState.this.repaint();
            }
            
            
            @Override
            public void mousePressed(final MouseEvent e) {
                mousePressedHelp(e);
            }
            
            
            @Override
            public void mouseReleased(final MouseEvent e) {
                // Wrapping the release handling in initiateStep and finishStep groups whatever it
                // changes into one undo step.
                ProxyState.this.modelarea.UNDO_MANAGER.initiateStep();
                mouseWasReleased();
                ProxyState.this.modelarea.UNDO_MANAGER.finishStep();
            }
        };
        // Attached only to the two labels, so clicks on them are forwarded to the state.
        final MouseAdapter CLICK_LISTENER = new MouseAdapter() {
            /*
             * (non-Javadoc)
             * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
             */
            @Override
            public void mouseClicked(final MouseEvent e) {
                // A single right click not yet consumed is redispatched to this state so its own
                // listeners can open the popup; a left click reports the state as selected to the
                // model area.
                if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
                    // Event not yet handled
                    if (!e.isConsumed()) {
                        // Set the popup menu
                        dispatchEvent(e);
                    }
                }
                // Left click
                else if (e.getButton() == MouseEvent.BUTTON1) {
                    // Inform model area selecter
                    getModelArea().getSelectListener().wasSelected(ProxyState.this);
                }
            }
        };
        this.addMouseListener(HOVER_LISTENER);
        this.addMouseMotionListener(DRAG_LISTENER);
        this.nameLabel.addMouseListener(HOVER_LISTENER);
        this.nameLabel.addMouseMotionListener(DRAG_LISTENER);
        this.STEREOTYPE_FIELD.addMouseListener(HOVER_LISTENER);
        this.STEREOTYPE_FIELD.addMouseMotionListener(DRAG_LISTENER);
        this.nameLabel.addMouseListener(CLICK_LISTENER);
        // Both tooltipListener and FILE_CHANGED are instance field initializers, which run before
        // this constructor body, so neither is null here.
        this.nameLabel.addPropertyChangeListener(this.tooltipListener);
        this.STEREOTYPE_FIELD.addMouseListener(CLICK_LISTENER);
        
        // Calling the listener once with the current file brings the specify item and delete text
        // in line right away, and registering it keeps them in line when the model file changes.
        this.FILE_CHANGED.somethingWasChanged(modelarea.getFile());
        this.getModelArea().addFileChangeListener(this.FILE_CHANGED);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#addName()
     */
    @Override
    public void addName() {
        // Registers the current name with the model area's name manager again, undoing deleteName.
        this.modelarea.NAMES_MANAGER.checkTextfield(this.nameLabel);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#deleteName()
     */
    @Override
    public void deleteName() {
        this.modelarea.NAMES_MANAGER.deleteTextfield(this.nameLabel);
    }
    
    
    /**
     * Converts the event to this component's coordinates first, so the stored anchor is right
     * whichever label received the press.
     */
    private void mousePressedHelp(final MouseEvent e) {
        State.translatePoint(e, this);
        this.point = e.getPoint();
        if (e.getButton() == MouseEvent.BUTTON1) {
            this.mouseLeftWasPressed();
        }
    }
    
    
    /**
     * Box width is the wider of the name and the stereotype plus border(); height is the name
     * label's y plus 40. E.g. name 80 and stereotype 50 wide give width 90, and the stereotype x
     * is (80 - 50 + 10) / 2 = 20, which centres it.
     */
    private void setSizeHelper() {
        final int TOP_HEIGHT = this.nameLabel.getY() + 40;
        if (this.NAME_SIZE.x > this.STEREO_SIZE.x) {
            this.setSize(this.NAME_SIZE.x + this.border(), TOP_HEIGHT);
            this.nameLabel.setSize(this.NAME_SIZE.x, this.NAME_SIZE.y);
            this.STEREOTYPE_FIELD.setLocation((this.NAME_SIZE.x - this.STEREO_SIZE.x + this.border()) / 2, 5);
        }
        else {
            this.setSize(this.STEREO_SIZE.x + this.border(), TOP_HEIGHT);
            this.nameLabel.setSize(this.STEREO_SIZE.x, this.NAME_SIZE.y);
            this.STEREOTYPE_FIELD.setLocation(5, 5);
        }
        // Resize the lines starting from or going to this state
        for (final Line line : this.getIt()) {
            line.compute(this);
        }
        for (final Line line : this.getOt()) {
            line.compute(this);
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#setName(java.lang.String)
     */
    @Override
    public void setName(final String s) {
        // Resizes explicitly after setting the text so the box fits the new name.
        this.nameLabel.setText(s);
        this.setSizeHelper();
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getName()
     */
    @Override
    @Readable(name = "name")
    public String getName() {
        return this.nameLabel.getText();
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getIt()
     */
    @Override
    public List<Line> getIt() {
        return this.IN;
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getOt()
     */
    @Override
    public List<Line> getOt() {
        return this.OUT;
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#addOutgoingTransition()
     */
    @Override
    public void addOutgoingTransition() {
        this.modelarea.setupNewTransition(this);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getSyntaxChecker(galvatix.ModelComponent)
     */
    @Override
    public Textfield.SyntaxChecker getSyntaxChecker(final ModelComponent others) {
        // Joined states get the EMPTY checker; all other kinds of component get
        // State.SPECIAL_COMPLETE.
        return (others.getClass() == JoinState.class) ? EMPTY : State.SPECIAL_COMPLETE;
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getPoints()
     */
    @Override
    public Point[] getPoints() {
        // Upper-left
        this.points[0].x = this.getX() + this.border();
        // Corners are inset by border() from the bounds in parent coordinates; e.g. a 90x60 box at
        // (100, 50) gives (110, 60), (180, 60), (180, 100) and (110, 100).
        this.points[0].y = this.getY() + this.border();
        // Upper-right
        this.points[1].x = this.getX() + this.getWidth() - this.border();
        this.points[1].y = this.getY() + this.border();
        // Lower-right
        this.points[2].x = this.getX() + this.getWidth() - this.border();
        this.points[2].y = this.getY() + this.getHeight() - this.border();
        // Lower-left
        this.points[3].x = this.getX() + this.border();
        this.points[3].y = this.getY() + this.getHeight() - this.border();
        return this.points;
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#addSrc(galvatix.transition.Line)
     */
    @Override
    public void addSrc(final Line line) {
        // Adding a line already present leaves the list unchanged.
        if (!this.OUT.contains(line)) {
            this.OUT.add(line);
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#removeSrc(galvatix.transition.Line)
     */
    @Override
    public void removeSrc(final Line line) {
        this.OUT.remove(line);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#addDest(galvatix.transition.Line)
     */
    @Override
    public void addDest(final Line line) {
        // Adding a line already present leaves the list unchanged.
        if (!this.IN.contains(line)) {
            this.IN.add(line);
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#removeDest(galvatix.transition.Line)
     */
    @Override
    public void removeDest(final Line line) {
        this.IN.remove(line);
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#border()
     */
    @Override
    public int border() {
        // Inset used for the corner points and as the extra width in setSizeHelper.
        return 10;
    }
    
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#onlyPoints()
     */
    @Override
    public boolean onlyPoints() {
        return false;
    }
    
    
    private void calculateHeightWidth() {
        // Size of STEREOTYPE_FIELD must be calculated from the string bounds
        final Font font = this.STEREOTYPE_FIELD.getFont();
        // Measures the literal text in the label's font; the label's own preferred size is not
        // used here.
        final Rectangle r = font.getStringBounds(this.STEREOTYPE_FIELD.getText(), this.STEREOTYPE_FIELD.getFontMetrics(font)
                .getFontRenderContext()).getBounds();
        this.STEREO_SIZE.y = r.height;
        this.STEREO_SIZE.x = r.width;
    }
    
    
    /*
     * (non-Javadoc)
     * @see javax.swing.JComponent#paint(java.awt.Graphics)
     */
    @Override
    public void paint(final Graphics gr) {
        final Graphics2D g = (Graphics2D)gr;
        // Check the clicked boolean from the superclass
        if (!this.isClicked && !this.mouseOver) {
            g.setStroke(Line.NORMAL);
        }
        else {
            g.setStroke(State.FAT);
        }
        g.setColor(GraphicsSettings.stateColor);
        // Fill and outline use the same corner rounding; the outline is drawn one pixel in so the
        // stroke is not clipped.
        g.fillRoundRect(0, 0, this.getWidth() - 1, this.getHeight() - 1, 20, 20);
        g.setColor(Color.black);
        g.drawRoundRect(1, 1, this.getWidth() - 2, this.getHeight() - 2, 20, 20);
        // The divider is drawn ten pixels below the stereotype and name labels together;
        // super.paint then draws both labels over the box.
        final int STEREO_DIVIDER_HEIGHT = this.STEREO_SIZE.y + this.nameLabel.getHeight() + 10;
        g.drawLine(1, STEREO_DIVIDER_HEIGHT, this.getWidth(), STEREO_DIVIDER_HEIGHT);
        super.paint(g);
    }
    
    
    /**
     * Does nothing until a press has set the anchor point.
     */
    private void mouseWasDragged(final MouseEvent event) {
        if (this.point == null) {
            return;
        }
        
        State.translatePoint(event, this);
        this.mouseOver = true;
        // Only moves when the superclass drag flag is set. It then shifts the box, updates its
        // parent from the drop position and recomputes every attached line before repainting.
        if (this.isDragged) {
            // Shift component: aloneMove
            this.moveAlone(this.point, event);
            // Resize parent
            this.setNewParent(event);
            // Compute new lines
            for (final Line line : this.IN) {
                line.compute(this);
            }
            for (final Line line : this.OUT) {
                line.compute(this);
            }
            this.repaint();
        }
    }
    
    
    /*
     * (non-Javadoc)
     * @see persistence.Persistence#persist()
     */
    @Override
    public ComplexItem persist() {
        final ComplexItem importedState = new ComplexItem();
        // The item name is the lowercased simple class name, and pos is stored as "x,y".
        importedState.name = this.getClass().getSimpleName().toLowerCase();
        importedState.addItem("id", this.getId());
        importedState.addItem("name", this.getName());
        if (this.getPhysicalParent() != null) {
            importedState.addItem("parent_id", this.getPhysicalParent().getId());
        }
        importedState.addItem("pos", this.getX() + "," + this.getY());
        // Saving a file path requires the model area to have a file, since the path is stored
        // relative to it.
        if (!this.filepath.isEmpty()) {
            final File f = new File(this.filepath);
            final String absPath = this.modelarea.getFile().getAbsolutePath();
            String relPath = convertAbsoluteToRelative(absPath, this.filepath);
            // Backslashes become forward slashes so the saved relative path does not depend on the
            // platform; setFilePath turns them back through replaceSeparators.
            relPath = relPath.replaceAll("\\\\", "/");
            // convertAbsoluteToRelative returns only the directory part ending in a separator, so
            // the file name is appended here; e.g. model /a/b/model.xml and import /a/c/sub.xml
            // give "../c/sub.xml".
            relPath += f.getName();
            importedState.addItem(ProxyState.FILE, relPath);
        }
        return importedState;
    }
    
    
    @Readable(name = "file")
    public String getFilePath() {
        return this.filepath;
    }
    
    
    /**
     * Only forward slashes are changed and only where the platform separator differs; on a system
     * using "/" the path comes back unchanged.
     */
    private static String replaceSeparators(final String path) {
        // Forward slashes become the separator of the file system
        if (path.contains("/") && !File.separator.equals("/")) {
            String ret = "";
            for (int i = 0; i < path.length(); i++) {
                final char c = path.charAt(i);
                if (c == '/') {
                    ret += File.separator;
                }
                else {
                    ret += c;
                }
            }
            return ret;
        }
        // else
        return path;
    }
    
    
    public void setFilePathFromGui(final String path) {
        // An undo step is added only when the stored path actually changed, so choosing the
        // current file again adds nothing to the history.
        final String OLD_PATH = this.filepath;
        this.setFilePath(path);
        if (!this.filepath.equals(OLD_PATH)) {
            this.makeUndoRedoFilePath(OLD_PATH);
        }
    }
    
    
    public final void setFilePath(final String path) {
        // Null and empty both clear the import and disable the delete item; any other path is
        // normalized, made absolute and enables it.
        if (path != null && !path.isEmpty()) {
            // Path may have / or \, the slashes must be adapted to the file system!
            // Import path is a relative path based on the path to the current project.
            // First check if the current path already is absolute
            final String adaptedPath = ProxyState.replaceSeparators(path);
            final File file = new File(adaptedPath);
            if (!file.isAbsolute()) {
                // Make absolute
                final File currentModelAreaFile = this.modelarea.getFile();
                // A relative path can only be resolved against a model file; without one
                // noModelFile throws, leaving filepath and the menu item as they were.
                if (currentModelAreaFile != null) {
                    this.filepath = ProxyState.convertRelativeToAbsolute(currentModelAreaFile.getAbsolutePath(),
                            adaptedPath);
                }
                else {
                    ProxyState.noModelFile();
                }
            }
            else {
                this.filepath = adaptedPath;
            }
            this.DELETE_MENU_ITEM.setEnabled(true);
        }
        else {
            this.filepath = "";
            this.DELETE_MENU_ITEM.setEnabled(false);
        }
        // Runs on both branches so the delete item always shows the current path or the
        // empty-state text.
        this.DELETE_MENU_ITEM.setText(this.getDeleteFileText());
    }
    
    
    /**
     * Logs the problem at severe level and always throws, so callers rely on it never returning.
     */
    private static void noModelFile() throws NullPointerException {
        final String errorMessage = "no model file given";
        Utilities.getLogger().severe(errorMessage);
        throw new NullPointerException(errorMessage);
    }
    
    
    private String getDeleteFileText() {
        String text;
        // The text shows the import relative to the model file only when a path is set and a model
        // file exists; otherwise the generic discard text is used.
        if (this.DELETE_MENU_ITEM.isEnabled() && this.modelarea.getFile() != null) {
            // Popup item text may have an example relative path
            final File file = new File(this.filepath);
            final String relPath = ProxyState.convertAbsoluteToRelative(this.modelarea.getFile()
                    .getAbsolutePath(), this.filepath);
            text = Language.getText("discardFile", relPath + file.getName());
        }
        else {
            text = Language.getText("discardFileEmpty");
        }
        return text;
    }
    
    
    private void makeUndoRedoFilePath(final String path) {
        this.modelarea.UNDO_MANAGER.initiateStep();
        final Action NEW_PATH_ACTION = new Action() {
            // Initialized when the action is created, after setFilePath has already run, so it
            // captures the new path while OLD_PATH holds the earlier one.
            private final String NEW_PATH = ProxyState.this.filepath;
            
            
            @Override
            public ModelArea execute() {
                // Both actions go through setFilePath rather than setFilePathFromGui, so replaying
                // them does not record further undo steps, and each reports the change to the
                // model area.
                ProxyState.this.setFilePath(this.NEW_PATH);
                ProxyState.this.modelarea.getChangedListener().somethingWasChanged(ProxyState.this);
                return ProxyState.this.modelarea;
            }
        };
        final Action OLD_PATH_ACTION = new Action() {
            private final String OLD_PATH = path;
            
            
            @Override
            public ModelArea execute() {
                ProxyState.this.setFilePath(this.OLD_PATH);
                ProxyState.this.modelarea.getChangedListener().somethingWasChanged(ProxyState.this);
                return ProxyState.this.modelarea;
            }
        };
        // Restoring action first and repeating action second, the same order delete() uses.
        this.modelarea.UNDO_MANAGER.addStep(OLD_PATH_ACTION, NEW_PATH_ACTION);
        this.modelarea.UNDO_MANAGER.finishStep();
    }
    
    
    private void importState() {
        // The chooser is a public static field that can be replaced; a null value falls back to
        // the default dialog.
        if (ProxyState.fileChooser == null) {
            ProxyState.fileChooser = ProxyState.DEFAULT;
        }
        ProxyState.fileChooser.importFile(this);
    }
    
    
    /**
     * Resolves relativePath against thisFilePath itself when that is a directory, or else against
     * its parent. getCanonicalPath then collapses ".." parts, e.g. /a/b/model.xml with
     * ../c/sub.xml gives /a/c/sub.xml; an IOException yields null.
     */
    static String convertRelativeToAbsolute(final String thisFilePath, final String relativePath) {
        File thisFile;
        File relativeFile;
        final File f = new File(thisFilePath);
        if (f.isDirectory()) {
            thisFile = f;
        }
        else {
            thisFile = f.getParentFile();
        }
        relativeFile = new File(thisFile, relativePath);
        try {
            return relativeFile.getCanonicalPath();
        }
        catch (final IOException e) {
            return null;
        }
    }
    
    
    /**
     * Builds the directory path from fromFilePath's directory to toFilePath's directory, ending in
     * a separator, or "" when both are the same directory; the file name is not included.
     */
    static String convertAbsoluteToRelative(final String fromFilePath, final String toFilePath) {
        String fromDir;
        String toDir;
        File f = new File(fromFilePath);
        // A path that is not an existing file is treated as a directory in full. The target is an
        // imported file, so its directory is taken even when the file no longer exists.
        if (f.isFile()) {
            fromDir = f.getParent();
        }
        else {
            fromDir = f.getAbsolutePath();
        }
        f = new File(toFilePath);
        if (!f.isDirectory()) {
            toDir = f.getParent();
        }
        else {
            toDir = f.getAbsolutePath();
        }
        // The separator is escaped for the regex split; on a "/" system "/a/b" gives the tokens
        // "", "a", "b".
        final String[] toTokens = toDir.split("\\" + File.separator);
        final String[] fromTokens = fromDir.split("\\" + File.separator);
        int i = 0;
        // Counts the leading directory names both paths share; the empty loop body is intended, as
        // the condition does the work.
        for (i = 0; i < Math.min(fromTokens.length, toTokens.length) && toTokens[i].equals(fromTokens[i]); i++) {}
        // Equal only when both token lists match in full, e.g. /a/b against /a/b gives i = 3 =
        // max.
        if (i == Math.max(fromTokens.length, toTokens.length)) {
            return ""; // Same directory
        }
        String ret = "";
        // One ".." per remaining from-directory, then each remaining to-directory; e.g. from /a/b
        // to /a/c, i = 2, giving "../" then "c/".
        for (int k = fromTokens.length; k > i; k--) {
            ret += ".." + File.separator; // Parent directory symbol
        }
        for (; i < toTokens.length; i++) {
            ret += toTokens[i] + File.separator;
        }
        return ret;
    }
    
    
    /**
     * Pluggable way to let the user choose a file to import for a state; implementations are
     * expected to pass the result to setFilePathFromGui, as the default does.
     */
    public static interface FileChooser {
        static final String TITLE_KEY = "chooseFileImport";
        static final String IMPORT_KEY = "import";
        
        public void importFile(final ProxyState state);
    }
    
    /**
     * Delete-item icon: the shared import icon with a cross painted over it.
     */
    private static class ProxyStateDeleteIcon extends ParentComponentPopup.ImportIcon {
        
        private final static Icon ICON = new ProxyStateDeleteIcon();
        
        
        @Override
        public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
            final Graphics2D gr = (Graphics2D)g;
            // Antialiasing follows the global graphics setting before the base icon and the cross
            // are drawn.
            gr.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
            this.paintBasicIcon(gr, x, y);
            DeleteIcon.paintCross(g, x, y);
        }
    }
    
    private PropertyChangeListener tooltipListener = new PropertyChangeListener() {
        
        /*
         * (non-Javadoc)
         * @see
         * java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
         */
        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            // When the name changes, the name label's tooltip is copied to the box and the
            // stereotype label, so hovering anywhere on the state shows the same tooltip.
            if (evt.getPropertyName().equals("name")) {
                ProxyState.this.setToolTipText(ProxyState.this.nameLabel.getToolTipText());
                ProxyState.this.STEREOTYPE_FIELD.setToolTipText(ProxyState.this.nameLabel.getToolTipText());
            }
        }
    };
    
    /**
     * Attached in the constructor, detached and reattached by the delete and undo actions.
     */
    private final ChangedListener<File> FILE_CHANGED = (new ModelAreaFileChangedListener());
    
    public static FileChooser fileChooser = ProxyState.DEFAULT;
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#getTypeName()
     */
    @Override
    public String getTypeName() {
        return "importedState";
    }
    
    /*
     * (non-Javadoc)
     * @see galvatix.ModelComponent#copyTo(galvatix.ParentComponent, java.awt.Point)
     */
    @Override
    public Hashtable<ModelComponent, ModelComponent> copyTo(final ParentComponent parent, final Point point) {
        // The parent creates the copy while the cursor is set from the given point; the copy gets
        // a copy name and the same file path, and the returned table maps this state to its copy.
        this.setCursor(parent, point);
        final ProxyState newInstance = parent.newProxyState();
        newInstance.setName(this.getCopyName());
        newInstance.setFilePath(this.getFilePath());
        this.restoreCursor(parent, point);
        return ModelComponent.createSingleTable(this, newInstance);
    }
    
    private class ModelAreaFileChangedListener implements ChangedListener<File> {
        
        /*
         * (non-Javadoc)
         * @see galvatix.listener.ChangedListener#somethingWasChanged(java.lang.Object)
         */
        @Override
        public void somethingWasChanged(final File file) {
            // The specify item works only with a model file, and the delete text depends on the
            // model file's location, so both are refreshed on every file change.
            ProxyState.this.SPECIFY_MENU_ITEM.setEnabled(file != null);
            ProxyState.this.DELETE_MENU_ITEM.setText(ProxyState.this.getDeleteFileText());
        }
    }
    
    /**
     * Persistence key under which persist stores the relative import path.
     */
    public static final String FILE = "imported_file";
}
