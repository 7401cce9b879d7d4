/*
 * Provides the editing canvas of a state-diagram editor: two transparent, full-size panels are
 * stacked, MAIN_LAYER holding the diagram components and OVERLAY holding the rubber-band rectangle
 * and the preview line of a transition being drawn, and switchToOverlay and switchBack swap which
 * of them is on top. New components are placed at mousePoint and all go through
 * addNewModelComponent, which builds an Action that inserts the component, runs it at once, and
 * also records it with an undo Action when the UndoRedoManager has a step active. Drawing a
 * transition starts with setupNewTransition, follows the pointer through mouse moves on OVERLAY,
 * and ends with the next press there. The area can be saved as a ComplexItem tree (components
 * first, then each reachable transition once) or rendered into an image file. The static counters
 * for component ids and reorder ids are shared by every instance.
 */
package galvatix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

import persistence.ComplexItem;
import persistence.Persistable;

import galvatix.comment.Comment;
import galvatix.copy.CopyHandler;
import galvatix.errors.ErrorManager;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.listener.ChangedListener;
import galvatix.listener.SelectListener;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.popup.ParentComponentPopup;
import galvatix.properties.PropertyComponent;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.ProxyState;
import galvatix.state.Region;
import galvatix.state.State;
import galvatix.transition.Line;
import galvatix.transition.LineP2P;
import galvatix.transition.LineS2P;
import galvatix.transition.Transition;
import galvatix.transition.Vertex;
import galvatix.undo.Action;
import galvatix.undo.UndoRedoManager;
import galvatix.validate.NameChecker;

public class ModelArea extends JComponent implements ParentComponent, Persistable,
        ModelArtefact, PropertyComponent {

    /**
     * Anchor of the rubber-band drag; set on a left press, cleared on release, and the drag
     * handler does nothing while it is null.
     */
    private Point pressPoint;
    /**
     * Preview line from the source component to TEMP_POINT while a transition is being drawn; null
     * otherwise.
     */
    private Line tempLine = null;
    /**
     * Number of start states currently added; a value above 1 keeps the "moreThanOneInitialState"
     * error registered.
     */
    private int startStateCount = 0;
    /**
     * Artefacts given the lowest z values by reorderOverlay while OVERLAY is on top; set by
     * switchToOverlay and cleared by switchBack.
     */
    private ModelArtefact[] movedComponents = null;
    /**
     * Selection rectangle placed on OVERLAY during a left-button drag; components strictly inside
     * it become selected.
     */
    private final GroupElement GROUP = new GroupElement();
    private final MouseMotionListener newTransitionListener;
    private final MouseListener deleteTempListener;
    private ChangedListener<Object> changedListener = ChangedListener.DEFAULT;
    private SelectListener selectListener = SelectListener.DEFAULT;
    private static final String UNSUPPORTED_FILE_FORMAT = "unsupported file format";
    private static long reorderId = 0;
    private BufferedImage bimage;
    private File file = null;
    /**
     * Listeners told about every change of the file; addFileChangeListener keeps it free of
     * duplicates.
     */
    private final ArrayList<ChangedListener<File>> FILE_LISTENER = new ArrayList<>();
    /**
     * Reused by computeMinimumSize and returned directly, so every caller receives the same object
     * and sees its later updates.
     */
    protected final Dimension DIMENSION = new Dimension();
    public final ErrorManager ERROR_MANAGER;
    protected JPopupMenu popup;
    /**
     * Location where the next component is created; set by a right click on MAIN_LAYER or through
     * setMousePoint.
     */
    public Point mousePoint = new Point();
    public final UndoRedoManager UNDO_MANAGER;
    public final NameChecker NAMES_MANAGER = new NameChecker();
    public final ComponentListener COMPONENT_MOVED;
    public static final String COMPONENTS = "components";
    public static final String TRANSITIONS = "transitions";
    public static final String MODEL_AREA = "modelArea";
    /**
     * Shared by all instances, so ids stay distinct across every ModelArea in the program.
     */
    private static long componentId = 0;
    public final DisabledListener DISABLED_LISTENER;
    /**
     * ALL_COMPONENTS holds every added component; STATES only receives the atomic states made by
     * newAtomicState.
     */
    public final ArrayList<ModelComponent> ALL_COMPONENTS = new ArrayList<>();
    public final ArrayList<AtomicState> STATES = new ArrayList<>();
    private ModelComponent source = null;
    /**
     * Free end of the preview line; mouse moves on OVERLAY move it to the pointer.
     */
    public final TempPoint TEMP_POINT = new TempPoint();
    public final JPanel MAIN_LAYER = new JPanel();
    public final JPanel OVERLAY = new JPanel();
    /**
     * Inset subtracted from width and height to get the size of the rounded white frame, drawn
     * from (10,10).
     */
    private static final int MARGIN = 20;
    /**
     * Offset of the first grid dot row and column inside the frame.
     */
    private static final int GRID_START = 19;

    /**
     * Pre-increments, so the first id handed out is 1 and each later call returns one more.
     */
    public static long getId() {
        componentId++;
        return componentId;
    }

    /**
     * Das Konstruktur erzeugt die ModelArea mit den übergebenen Parametern.
     * @param errorManager die {@link ErrorManager}-Instanz, die bei der Analyse
     * des Zustandsdiagramm auftretende Fehler behandelt
     * @param undoManager die {@link UndoRedoManager}-Instanz, die Undo/Redo-Schritte
     * speichert
     * @param disabledListener ermöglicht das selektieren einer oder mehrerer
     * Komponenten
     */
    protected ModelArea(ErrorManager errorManager, UndoRedoManager undoManager,
            DisabledListener disabledListener) {
        bindKeyActions();
        this.setDoubleBuffered(true);
        UNDO_MANAGER = undoManager;
        DISABLED_LISTENER = disabledListener;
        changedListener = ChangedListener.DEFAULT;
        // With no layout manager, children keep the bounds set on them; setBounds below keeps both
        // layers the same size as this area.
        this.setLayout(null);
        ERROR_MANAGER = errorManager;
        // Builds the popup, which is added to MAIN_LAYER, before any click handler can show it.
        makeStandardPopup();
        MAIN_LAYER.setLayout(null);
        this.setFocusable(true);
        OVERLAY.setLayout(null);
        // The same DisabledListener is also added to OVERLAY at the end, so clicks on either layer
        // reach it whichever is on top.
        MAIN_LAYER.addMouseListener(DISABLED_LISTENER);
        MAIN_LAYER.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A single right click stores the click point for new components, clears the
                // selection and opens the popup there; the layers sit at (0,0), so layer
                // coordinates equal this area's coordinates.
                if (e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1) {
                    mousePoint = e.getPoint();
                    DISABLED_LISTENER.componentWasClicked(null);
                    popup.show(ModelArea.this, mousePoint.x, mousePoint.y);
                }
                // The ctrl C and ctrl V bindings sit in the focused input map, so this area must
                // own the focus for copy and paste to fire.
                ModelArea.this.requestFocusInWindow();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1) {
                    leftMouseWasPressed(e);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the anchor ends rubber-band updates; GROUP is removed and MAIN_LAYER is
                // put back on top.
                pressPoint = null;
                OVERLAY.remove(GROUP);
                switchBack();
                OVERLAY.repaint();
                if (e.getButton() == MouseEvent.BUTTON1) {
                    getSelectListener().wasSelected(ModelArea.this);
                }
            }

        });

        // The cached dot row depends on the width, so it is rebuilt on every resize.
        MAIN_LAYER.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                createImage();
                repaint();
            }
        });

        // Attached to added components so that moving or resizing one can grow the preferred size;
        // skipped while this area has no parent, e.g. after gotoModelArea took it out of its
        // container.
        COMPONENT_MOVED = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                if (ModelArea.this.getParent() != null) {
                    checkSize(e.getComponent());
                }
            }

            @Override
            public void componentResized(ComponentEvent e) {
                if (ModelArea.this.getParent() != null) {
                    checkSize(e.getComponent());
                }
            }
        };
        // Moves only matter while a transition is being drawn, i.e. while source is set.
        newTransitionListener = new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (source != null) {
                    mouseWasMoved(e);
                }
            }
        };
        // Any press on OVERLAY ends a pending transition; finishNewTransition does nothing when no
        // source is set.
        deleteTempListener = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                finishNewTransition(e);
            }
        };
        // On release every top-level component is unmarked, and then exactly the ones in
        // LAST_CLICKED are marked again, so the marks match the final selection.
        MAIN_LAYER.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent e) {
                /*remove all
                 */
                for (ModelComponent cm : ModelArea.this.ALL_COMPONENTS) {
                    if (cm.getPhysicalParent() == null) {
                        cm.unmark();
                    }
                }
                /*set marked back
                 */
                for (ModelComponent modelComponent : DISABLED_LISTENER.LAST_CLICKED) {
                    modelComponent.mark();
                }
            }
        });
        MAIN_LAYER.addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseDragged(MouseEvent e) {
                if (pressPoint != null) {
                    // Normalises the rectangle for any drag direction; e.g. press at (100,100) and
                    // drag to (40,150) gives bounds (40,100,60,50).
                    if ((e.getX() < pressPoint.x)) {
                        if (e.getY() < pressPoint.y) {
                            GROUP.setBounds(e.getX(), e.getY(), pressPoint.x - e.getX(), pressPoint.y - e.getY());
                        } else {
                            GROUP.setBounds(e.getX(), pressPoint.y, pressPoint.x - e.getX(), e.getY() - pressPoint.y);
                        }
                    } else {
                        if (e.getY() < pressPoint.y) {
                            GROUP.setBounds(pressPoint.x, e.getY(), e.getX() - pressPoint.x, pressPoint.y - e.getY());
                        } else {
                            GROUP.setBounds(pressPoint.x, pressPoint.y, e.getX() - pressPoint.x, e.getY() - pressPoint.y);
                        }
                    }
                    // The selection is rebuilt from scratch on each drag event, taking only
                    // top-level components (no physical parent) that lie strictly inside GROUP.
                    DISABLED_LISTENER.LAST_CLICKED.clear();
                    for (ModelComponent cm : ModelArea.this.ALL_COMPONENTS) {
                        if (cm.getPhysicalParent() == null && ModelArea.isWithinBounds(GROUP, cm)) {
                            DISABLED_LISTENER.LAST_CLICKED.add(cm);
                            cm.isClicked = true;
                        } else {
                            cm.isClicked = false;
                        }
                        cm.repaint();
                    }//for
                    GROUP.repaint();
                }

            }
        });
        OVERLAY.addMouseMotionListener(newTransitionListener);
        OVERLAY.addMouseListener(deleteTempListener);
        MAIN_LAYER.setOpaque(false);
        OVERLAY.setOpaque(false);
        // addImpl is used because add is overridden to forward to MAIN_LAYER; both layers go to
        // index 0, so MAIN_LAYER, added last, starts on top.
        addImpl(OVERLAY, null, 0);
        addImpl(MAIN_LAYER, null, 0);
        OVERLAY.addMouseListener(DISABLED_LISTENER);
    }

    //<editor-fold defaultstate="collapsed" desc="bindKeyActions">
    private void bindKeyActions() {
        // Ctrl C and ctrl V are mapped to the copy and paste actions of the shared CopyHandler.
        this.getInputMap().put(KeyStroke.getKeyStroke("ctrl C"), "COPY");
        this.getInputMap().put(KeyStroke.getKeyStroke("ctrl V"), "PASTE");
        this.getActionMap().put("COPY", CopyHandler.INSTANCE.COPY_ACTION);
        this.getActionMap().put("PASTE", CopyHandler.INSTANCE.PASTE_ACTION);
    }
    //</editor-fold>

    @Override
    public void delete() {
    }

    @Override
    public ModelArea getModelArea() {
        return this;
    }

    /**
     * One row of dots is cached and stamped onto each grid row in paint. The width is the
     * component width less 30, widths above 20000 are cut to 10000 and widths below 1 raised to 1.
     * For example, a width of 830 gives an 800 pixel row with 80 dots.
     */
    private void createImage() {
        int width = getWidth() - MARGIN - 10;
        // one row of grid dots, width capped
        bimage = new BufferedImage(width > 20000 ? 10000 : Math.max(width, 1), 1, BufferedImage.TYPE_INT_ARGB);
    }

    /**
     * Each start state past the first adds the error again; removeStartState drops it once fewer
     * than two remain.
     */
    public void addStartState(StartState a) {
        startStateCount++;
        if (startStateCount > 1) {
            this.ERROR_MANAGER.addError(this, "moreThanOneInitialState");
        }
    }

    @Override
    @galvatix.properties.Readable(name = "state name")
    public String getName() {
        return "base state";
    }

    //<editor-fold defaultstate="collapsed" desc="ChangedListener">
    public ChangedListener<Object> getChangedListener() {
        return changedListener;
    }

    /**
     * The value given, even null, is passed on to the undo manager; only this area's own field
     * falls back to DEFAULT.
     */
    public void setChangedListener(ChangedListener<Object> changedListener) {
        this.changedListener = changedListener;
        this.UNDO_MANAGER.setChangedListener(changedListener);
        if (this.changedListener == null) {
            this.changedListener = ChangedListener.DEFAULT;
        }
    }
    //</editor-fold>

    public SelectListener getSelectListener() {
        return selectListener;
    }

    public void setSelectListener(SelectListener selectListener) {
        // Same pattern as setChangedListener: the raw value goes to the undo manager, and null is
        // replaced locally by DEFAULT.
        this.selectListener = selectListener;
        this.UNDO_MANAGER.setSelectListener(selectListener);
        if (this.selectListener == null) {
            this.selectListener = SelectListener.DEFAULT;
        }
    }

    /**
     * All comparisons are strict, so a component touching an edge of outer does not count; e.g.
     * outer (0,0,100,100) contains a component at (1,1,98,98) but not one at (0,1,50,50).
     */
    public static boolean isWithinBounds(Component outer, ModelComponent cm) {
        return (cm.getX() > outer.getX() && cm.getY() > outer.getY()
                && cm.getX() + cm.getWidth() < outer.getX() + outer.getWidth()
                && cm.getY() + cm.getHeight() < outer.getY() + outer.getHeight());
    }

    /**
     * Erzeugt eine neue ModelArea.
     */
    public static ModelArea CreateModelArea() {
        // Each area gets its own error manager, undo history and selection listener.
        return new ModelArea(new ErrorManager(), new UndoRedoManager(), new DisabledListener());
    }

    //<editor-fold defaultstate="collapsed" desc="setBounds">
    /**
     * Setzt die Position sowie die Groesse der ModelArea fest.
     *
     * @param x
     * @param y
     * @param width
     * @param height
     */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        // Keeps both layers at the origin and at full size, so events on either layer use this
        // area's coordinates.
        super.setBounds(x, y, width, height);
        MAIN_LAYER.setBounds(0, 0, width, height);
        OVERLAY.setBounds(0, 0, width, height);
    }

    //</editor-fold>
    private void checkSize(Component comp) {
        // Grows the preferred size so a 10 pixel band stays beyond the component, and never
        // shrinks it; e.g. preferred width 600 and a component at x=500 with width 120 gives 620 >
        // 590, so the width becomes 630.
        Dimension d = getPreferredSize();
        if (comp.getX() + comp.getWidth() > d.width - 10) {
            d.width = comp.getX() + comp.getWidth() + 10;
            setPreferredSize(d);
            revalidate();
        }
        if (comp.getY() + comp.getHeight() > d.height - 10) {
            d.height = comp.getY() + comp.getHeight() + 10;
            setPreferredSize(d);
            revalidate();
        }
    }

    /**
     * Takes the farthest right and bottom edges of all MAIN_LAYER children plus 10 pixels; with no
     * children the result is 10 by 10.
     */
    public Dimension computeMinimumSize() {
        int maxX = 0;
        int maxY = 0;
        for (final Component component : this.MAIN_LAYER.getComponents()) {
            int currentValue = component.getX() + component.getWidth();
            if (currentValue > maxX) {
                maxX = currentValue;
            }
            currentValue = component.getY() + component.getHeight();
            if (currentValue > maxY) {
                maxY = currentValue;
            }
        }
        DIMENSION.height = maxY + 10;
        DIMENSION.width = maxX + 10;
        return DIMENSION;
    }

    /**
     * Verschiebt die übergebenen Komponenten in das Overlay, damit diese später ganz oben
     * gezeichnet werden
     *
     * @param movedComponents die Komponenten, die in das Overlay verschoben werden sollen
     */
    public void switchToOverlay(ModelArtefact... movedComponents) {
        // If OVERLAY is already on top, the call returns without replacing movedComponents.
        if (getComponentZOrder(OVERLAY) == 0) {
            return;
        }
        // A call with no arguments stores an empty array, so reorderOverlay then returns 0.
        this.movedComponents = movedComponents;
        setComponentZOrder(OVERLAY, 0);

    }

    /**
     * Verschiebt die in switchToOverlay übergebenen Komponenten zurück in das Hauptfenster.
     */
    public void switchBack() {
        // Does nothing while MAIN_LAYER is already on top; otherwise raises it and forgets the
        // moved artefacts.
        if (this.getComponentZOrder(MAIN_LAYER) == 0) {
            return;
        }
        this.setComponentZOrder(MAIN_LAYER, 0);
        movedComponents = null;
    }

    /**
     * Erzeugt eine neue Transition zu der übergebenen Komponente. Mit dem bestätigen des
     * Vorgangs wird eine Instanz der Klasse {@code LineS2P}, falls diese nicht nur Komponenten
     * ohne Kinder enthält, Ansonsten wird eine Instanz der Klasse {@code LineP2P} angelegt.
     *
     * @param source von dieser Komponente soll die neue Transition ausgehen
     */
    public final void setupNewTransition(ModelComponent source) {
        if (source.onlyPoints()) {
            setupNewTransition(source, LineP2P.class);
        } else {
            setupNewTransition(source, LineS2P.class);
        }
    }

    /**
     * Erzeugt eine neue Transition von der übergebenen Komponente aus. Dabei muss eine Instanz
     * der Klasse {@code Line} oder seiner Subklassen übergeben werden. Diese wird bei Bestätigung
     * instanziiert
     *
     * @param source von dieser Komponente soll die neue Transition ausgehen
     * @param lineClass die Klasse, die instanziiert werden soll
     */
    public final void setupNewTransition(ModelComponent source, Class<? extends Line> lineClass) {
        try {
            // The line class must offer a public constructor taking (LinePoint, TempPoint); the
            // source component is passed as the LinePoint.
            tempLine = lineClass.getConstructor(LinePoint.class, TempPoint.class).newInstance(source, TEMP_POINT);
        } catch (Exception ex) {
            Utilities.getLogger().log(Level.SEVERE, "error while creating new transition", ex);
        }
        // The preview line is registered at both ends, placed on OVERLAY, and OVERLAY is raised so
        // the line is drawn above the diagram.
        this.source = source;
        TEMP_POINT.addDest(this.tempLine);
        this.source.addSrc(tempLine);
        OVERLAY.add(this.tempLine);
        switchToOverlay();
    }

    private void mouseWasMoved(MouseEvent m) {
        // Moves the free end to the pointer, recomputes the line, and passes the deepest component
        // under the pointer together with Line.ENTRY's component to Line.deliverEvents.
        TEMP_POINT.x = m.getX();
        TEMP_POINT.y = m.getY();
        TEMP_POINT.compute();
        Line.deliverEvents(Line.getDeepestComponent(this, m.getPoint()),
                Line.ENTRY.getComponent(), this);
    }

    /**
     * The popup is added to MAIN_LAYER, so its parent is the layer rather than this area.
     */
    protected void makeStandardPopup() {
        popup = new ParentComponentPopup("", this);
        MAIN_LAYER.add(popup);

    }

    @Override
    public Decision newDecision() {
        Decision d = Decision.CreateDecision(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(d);
        return d;
    }

    private void addListener(Component c) {
        c.addComponentListener(COMPONENT_MOVED);
    }

    /**
     * A Vertex gets the movement listener before it is added; the add(Component) overloads below
     * forward to MAIN_LAYER without it.
     */
    public final Component add(Vertex v, int i) {
        addListener(v);
        return MAIN_LAYER.add(v, i);
    }

    public final Component add(Vertex v) {
        addListener(v);
        return MAIN_LAYER.add(v);
    }

    @Override
    public final Component add(Component c) {
        return MAIN_LAYER.add(c);
    }

    @Override
    public Component add(Component c, int i) {
        return MAIN_LAYER.add(c, i);
    }

    @Override
    public ForkState newFork() {
        ForkState fork = ForkState.CreateForkState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(fork);
        return fork;
    }

    @Override
    public AtomicState newAtomicState() {
        // Placed at mousePoint and inserted through addNewModelComponent, which records its own
        // undo step when one is active.
        final AtomicState AS = AtomicState.CreateAtomicState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(AS);
        if (this.UNDO_MANAGER.stepActive()) {
            // Redo puts the state back into STATES; the undo half does nothing itself, because the
            // undo in addNewModelComponent calls removeComponent, which also drops the state from
            // STATES.
            Action redoAction = new Action() {
                @Override
                public ModelArea execute() {
                    STATES.add(AS);
                    return ModelArea.this;
                }
            };
            Action undoAction = new Action() {
                @Override
                public ModelArea execute() {
                    return ModelArea.this;
                }
            };
            this.UNDO_MANAGER.addStep(undoAction, redoAction);
        }
        // Added here directly for the first insertion; redoAction only runs on a later redo.
        STATES.add(AS);
        return AS;
    }

    @Override
    public ComplexState newComplexState() {
        ComplexState CS = ComplexState.CreateComplexState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(CS);
        return CS;
    }

    @Override
    public StartState newStartState() {
        StartState StS = StartState.CreateStartState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(StS);
        return StS;
    }

    @Override
    public JoinState newJoin() {
        JoinState j = JoinState.CreateJoinState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(j);
        return j;
    }

    /**
     * Counterpart of addStartState; at fewer than two start states the duplicate error is removed.
     */
    public void removeStartState() {
        startStateCount--;
        if (startStateCount < 2) {
            ERROR_MANAGER.removeError(this, "moreThanOneInitialState");
        }
    }

    /**
     * Clamps each coordinate to at least 10 so a component cannot sit left of or above the frame;
     * e.g. (4,30) becomes (10,30).
     */
    private static void correctPosition(ModelComponent m) {
        if (m.getX() < 10) {
            m.setLocation(10, m.getY());
        }
        if (m.getY() < 10) {
            m.setLocation(m.getX(), 10);
        }
    }

    /**
     * Gives the component a fresh id and, unless it is an entry or exit point, the movement
     * listener, then builds an insert action that is run at once and reused as the redo.
     */
    public void addNewModelComponent(final ModelComponent COMPONENT) {
        COMPONENT.setId(getId());
        if (COMPONENT.getClass() != ExitPoint.class
                && COMPONENT.getClass() != EntryPoint.class) {
            addListener(COMPONENT);
        }
        final Action ACTION = new Action() {
            // Parent and region are captured when the action is built, so a redo restores them
            // even if the component was detached in between.
            private final State PARENT = COMPONENT.getPhysicalParent();
            private final Region REGION = COMPONENT.getRegion();

            @Override
            public ModelArea execute() {

                ModelArea.this.add(COMPONENT);

                correctPosition(COMPONENT);
                ModelArea.this.ALL_COMPONENTS.add(COMPONENT);
                ModelArea.this.checkSize(COMPONENT);
                if (PARENT != null) {
                    PARENT.addChildComponent(COMPONENT);
                }
                if (REGION
                        != null) {
                    COMPONENT.setRegion(REGION);
                }

                // A fresh reorder id starts the z-order pass for the new component at 0.
                COMPONENT.reorder(0, reorderId());

                COMPONENT.repaint();
                if (COMPONENT instanceof FlatHistory) {
                    ((FlatHistory) COMPONENT).checkIfParent();
                }

                // Compares exact classes, so only plain StartState instances change the
                // start-state count.
                if (COMPONENT.getClass()
                        == StartState.class) {
                    addStartState((StartState) COMPONENT);
                }
                COMPONENT.addName();
                return COMPONENT.getModelArea();

            }
        };
        // An undo is recorded only while the caller holds an active step; otherwise the insertion
        // cannot be undone.
        if (this.UNDO_MANAGER.stepActive()) {
            Action undo = new Action() {
                @Override
                public ModelArea execute() {
                    // Undo reverses the insert: removes the component from lists, layer and
                    // selection, from its parent, drops its errors and name, and lowers the
                    // start-state count if needed.
                    removeComponent(COMPONENT);
                    State parent = COMPONENT.getPhysicalParent();
                    if (parent != null) {
                        parent.deleteChildComponent(COMPONENT);
                    }
                    COMPONENT.repaint();
                    COMPONENT.getModelArea().ERROR_MANAGER.removeError(COMPONENT, null);
                    COMPONENT.deleteName();
                    if (COMPONENT.getClass() == StartState.class) {
                        removeStartState();
                    }
                    return COMPONENT.getModelArea();
                }
            };
            UNDO_MANAGER.addStep(undo, ACTION);
        }
        ACTION.execute();
    }

    /**
     * Runs on a press on OVERLAY; the preview line is deleted before the target is looked up, and
     * the target is the deepest component under the press.
     */
    private void finishNewTransition(final MouseEvent e) {
        if (this.source != null) {
            this.tempLine.delete();
            ModelComponent dest = Line.getDeepestComponent(this,
                    e.getPoint());
            if (this.source.transitionAllowed(dest)) {
                final ModelArea MODELAREA = this;
                final Point POINT = new Point();
                // The preview line's start point is copied before tempLine is cleared, so the new
                // transition starts where the preview did.
                Line.copyPoint(tempLine.START, POINT);
                final Transition ADDED_TRANSITION = Transition.CreateTransition(this,
                        source, dest, POINT);
                final Action REDO_ACTION = new Action() {
                    @Override
                    public ModelArea execute() {
                        ADDED_TRANSITION.addToModelArea(MODELAREA);
                        return MODELAREA;
                    }
                };
                final Action UNDO_ACTION = new Action() {
                    @Override
                    public ModelArea execute() {
                        ADDED_TRANSITION.delete();
                        return MODELAREA;
                    }
                };

                // The new transition forms a step of its own in the undo history, with delete as
                // undo and re-adding to this area as redo.
                UNDO_MANAGER.initiateStep();
                UNDO_MANAGER.addStep(UNDO_ACTION, REDO_ACTION);
                UNDO_MANAGER.finishStep();
            }//if: transitionAllowed
            // Reset whether or not the transition was allowed, so the next press starts fresh and
            // MAIN_LAYER returns to the top.
            tempLine = null;
            source = null;
            switchBack();
            repaint();
        }
    }

    public static boolean hasParent(State ancestor, ModelComponent component) {
        // A null ancestor stands for the root, so everything counts as below it. The component
        // itself is not checked, only its physical parents.
        if (ancestor == null) {
            return true;
        }
        State current = component.getPhysicalParent();
        while (current != null) {
            if (current == ancestor) {
                return true;
            }
            current = current.getPhysicalParent();
        }
        return false;
    }

    /**
     * Removes the component from both lists, the main layer and the selection, so later passes
     * over ALL_COMPONENTS no longer reach it.
     */
    public final void removeComponent(ModelComponent a) {
        STATES.remove(a);
        ALL_COMPONENTS.remove(a);
        remove(a);
        DISABLED_LISTENER.componentUnclicked(a);
    }

    /**
     * Entfernt die <code>Component</code> c von dieser Komponente.
     *
     * @param c die zu entfernede Komponente
     */
    @Override
    public void remove(Component c) {
        // Only MAIN_LAYER children are removed here; OVERLAY content such as GROUP is removed from
        // OVERLAY directly.
        MAIN_LAYER.remove(c);
        MAIN_LAYER.repaint();
    }

    /**
     * Erstellt einen ComplexItem, welcher diese Instanz persistiert.
     *
     * @return der ComplexItem
     */
    @Override
    public ComplexItem persist() {
        // Transitions are gathered through the lines of every component into a set, so a
        // transition reached from both ends is saved once, after all components.
        ComplexItem item = new ComplexItem();
        Set<Transition> transitions = new HashSet<>();
        // For ModelArea itself the item name is "modelarea"; a subclass gets its own lower-cased
        // simple name.
        item.name = this.getClass().getSimpleName().toLowerCase();
        ComplexItem components = item.addPersistableItem();
        components.name = COMPONENTS;
        for (ModelComponent m : this.ALL_COMPONENTS) {
            for (Line l : m.getIt()) {
                transitions.add(l.transition);
            }
            components.addPersistableItem(m.persist());
        }
        ComplexItem transitionsItem = item.addPersistableItem();
        transitionsItem.name = TRANSITIONS;
        for (Transition transition : transitions) {
            transitionsItem.addPersistableItem(transition.persist());
        }
        return item;
    }

    @Override
    public int reorder(int z, long id) {
        // The z and id arguments are ignored: a fresh id is drawn, overlay artefacts take the
        // lowest z values, then each top-level component numbers itself and its children onward.
        long rID = reorderId();
        int nextZ = reorderOverlay(rID);
        for (ModelComponent m : this.ALL_COMPONENTS) {
            if (m.getPhysicalParent() == null) {
                nextZ = m.reorder(nextZ, rID);
            }
        }
        return nextZ;
    }

    final int reorderOverlay(long id) {
        // Returns how many z slots the overlay artefacts used, or 0 when none are recorded.
        if (movedComponents != null) {
            int z = 0;
            for (ModelArtefact modelArtefact : movedComponents) {
                z = modelArtefact.reorder(z, id);
            }
            return z;
        } else {
            return 0;
        }
    }

    public static long reorderId() {
        // Wraps around before overflow, so after Long.MAX_VALUE - 1 the next id is 1, and 0 and
        // Long.MAX_VALUE are never returned.
        if (reorderId == Long.MAX_VALUE) {
            reorderId = 0;
        }
        return ++reorderId;
    }

    @Override
    public EndState newEndState() {
        EndState e = EndState.CreateEndState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(e);
        return e;
    }

    @Override
    public Comment newComment() {
        Comment c = new Comment(mousePoint.x, mousePoint.y, this);
        this.addNewModelComponent(c);
        return c;
    }

    public final void gotoModelArea(ModelArea modelArea) {
        // The copy target is set even when the target is this area or null; only a different,
        // non-null target replaces this area in its parent container.
        CopyHandler.INSTANCE.setTargetModelArea(modelArea);
        if (modelArea != this && modelArea != null) {
            Container container = getParent();
            container.remove(this);
            container.add(modelArea);
            // Selection and hover highlight belong to the area being left, so both are reset.
            DISABLED_LISTENER.LAST_CLICKED.clear();
            if (DISABLED_LISTENER.getLastHighlighted() != null) {
                DISABLED_LISTENER.getLastHighlighted().mouseOver = false;
                DISABLED_LISTENER.setLastHighlighted(null);
            }
            // The incoming area is sized to its content before layout and focus, so scrolling
            // covers all its components.
            modelArea.setPreferredSize(modelArea.computeMinimumSize());
            modelArea.revalidate();
            modelArea.requestFocusInWindow();
            modelArea.repaint();
        }
    }

    /**
     * Returns null here, so isRoot reports true for this area.
     */
    public ComplexState getState() {
        return null;
    }

    @galvatix.properties.Readable(name = "is root")
    public final boolean isRoot() {
        return getState() == null;
    }

    @Override
    public FlatHistory newFlatHistory() {
        FlatHistory FH = FlatHistory.CreateFlatHistory(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(FH);
        return FH;
    }

    @Override
    public DeepHistory newDeepHistory() {
        DeepHistory DH = DeepHistory.CreateDeepHistory(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(DH);
        return DH;
    }

    @Override
    public ProxyState newProxyState() {
        ProxyState p = ProxyState.CreateProxyState(mousePoint.x, mousePoint.y, this);
        addNewModelComponent(p);
        return p;
    }

    /**
     * Clears the selection, anchors the rubber band at the press, and puts a zero-sized GROUP on
     * OVERLAY, which is raised.
     */
    private void leftMouseWasPressed(MouseEvent e) {
        DISABLED_LISTENER.componentWasClicked(null);
        pressPoint = e.getPoint();
        GROUP.setSize(0, 0);
        OVERLAY.add(GROUP);
        switchToOverlay();
    }

    //<editor-fold defaultstate="collapsed" desc="paint">
    /**
     * Zeichnet den Hintergrund der ModelArea.
     *
     * @param g das Graphics-Objekt zum zeichnen.
     */
    @Override
    public void paint(Graphics g) {
        // w and h are the frame size; e.g. a 830 by 220 area gives an 810 by 200 frame from
        // (10,10) and an 800 pixel dot row with dots at x = 0, 10, ..., 790.
        int w = getWidth() - MARGIN;
        int h = getHeight() - MARGIN;
        if (bimage == null) {
            createImage();
        }
        // The dot row is drawn into the cached image on each paint, one dot every 10 pixels.
        Graphics bufferedGraphics = bimage.createGraphics();
        Graphics2D twoDGraphics;
        bufferedGraphics.setColor(Color.darkGray);
        for (int x = 0; x < bimage.getWidth(); x += 10) {
            bufferedGraphics.drawRect(x, 0, 0, 0);
        }
        twoDGraphics = (Graphics2D) g;
        twoDGraphics.setColor(Color.white);
        twoDGraphics.fillRoundRect(10, 10, w, h, 30, 30);
        twoDGraphics.setColor(Color.black);
        int y;
        // The row is stamped from y = 19 in steps of 10 while y < h; with h = 200 that gives rows
        // 19 to 199, and y ends at 209.
        for (y = GRID_START; y < h; y += 10) {
            twoDGraphics.drawImage(bimage, GRID_START, y, null);
        }
        // One extra row of dots is drawn at the y left by the previous loop, i.e. the first step
        // at or below h.
        for (int x = GRID_START; x < w; x += 10) {
            twoDGraphics.drawRect(x, y, 0, 0);
        }
        twoDGraphics.setColor(Color.black);
        // Antialiasing is set just before the outline, after the grid is drawn.
        twoDGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,GraphicsSettings.antialiasing);
        twoDGraphics.drawRoundRect(10, 10, w, h, 30, 30);
        // Children (the two layers and their components) are painted last, above the frame and
        // grid.
        super.paint(twoDGraphics);
    }

    //</editor-fold>
    @galvatix.properties.Readable(name = "file name")
    public File getFile() {
        return file;
    }

    /**
     * Fuegt diesem Modell einen {@link ChangedListener} hinzu, welcher bei einer Aenderung
     * der zugeordneten Datei benachrichtigt wird.
     *
     * @param cl der {@link ChangedListener}
     */
    public void addFileChangeListener(ChangedListener<File> cl) {
        // Adds a listener only once; removal goes through ArrayList.remove, which matches by
        // equals.
        if (!FILE_LISTENER.contains(cl)) {
            FILE_LISTENER.add(cl);
        }
    }

    /**
     * Entfernt einen {@link ChangedListener}, welcher diesem Objekt hinzugefuegt wurde.
     *
     * @param cl der Listener, der entfernt werden soll.
     * @see #addFileChangeListener(ChangedListener)
     */
    public void removeFileChangeListener(ChangedListener<File> cl) {
        FILE_LISTENER.remove(cl);
    }

    /**
     * Festlegen der Datei, welche diesem Objekt zugeordnet ist.
     *
     * @param f
     */
    public final void setFile(File f) {
        // A directory is logged and ignored, leaving the file unchanged and no listener notified;
        // any other file is stored in canonical form and null clears it, and both cases notify the
        // listeners.
        Logger log = Utilities.getLogger();
        try {
            if (f != null) {
                if (f.isDirectory()) {
                    log.warning("given file is directory");
                } else {
                    this.file = f.getCanonicalFile();
                    notifyFileListeners(this.file);
                }
            } else {
                this.file = f;
                notifyFileListeners(this.file);
            }
        } catch (IOException ex) {
            // If canonicalisation fails, the file stays as it was and no listener is told.
            log.log(Level.WARNING, "could not set file", ex);
        }
    }

    private void notifyFileListeners(File file) {
        for (ChangedListener<File> listener : FILE_LISTENER) {
            listener.somethingWasChanged(file);
        }
    }

    /**
     * Speichert das Modell als Bild. Nutzbare Bilddateiformate haengen von der
     * in der JRE implementierten Bildbibliothek ab. Mit {@code
     * ImageIO.getWriterFormatNames} lassen sich die nutzbaren Formate abfragen. Falls als
     * zusaetzlicher Parameter das Format gegeben wird, so wird nicht das Format des Parameters
     * {@code fileName} genutzt.
     *
     * @param fileName der Name sowie der Pfad, in den das Bild gespeichert werden soll.
     * @param formatName das zu nutzende Bilddateiformat
     * @throws IOException falls das Bild nicht gespeichert werden konnte
     */
    public void saveAsImage(String fileName, String formatName) throws IOException {
        // An explicit format must equal one of the writer format names exactly; without one, the
        // first name that matches the file suffix after a dot is taken.
        if (fileName == null || fileName.isEmpty()) {
            throw new IOException("no file name given");
        }
        String[] extensions = ImageIO.getWriterFormatNames();
        String extension = null;//file format name
        if (formatName == null || formatName.isEmpty()) {
            for (String ext : extensions) {
                if (fileName.endsWith("." + ext)) {
                    extension = ext;
                    break;
                }
            }
        } else {
            for (String ext : extensions) {
                if (formatName.equals(ext)) {
                    extension = ext;
                    break;
                }
            }
        }
        if (extension == null) {
            throw new IOException(UNSUPPORTED_FILE_FORMAT);
        }
        // This local shadows the field, so saving an image never changes the file the model is
        // bound to.
        File file = new File(fileName);
        // The image covers the whole area, filled white first, and print draws this area and its
        // children onto it.
        BufferedImage bi = new BufferedImage(getWidth(), getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics g = bi.getGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        g.setColor(Color.BLACK);
        this.print(g);
        // Lowered only after the lookup, for the JPEG test; e.g. a found name "JPG" goes down the
        // JPEG branch.
        extension = extension.toLowerCase();
        if (extension.equals("jpg") || extension.equals("jpeg")) {//jpg Bild berarbeiten
            Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(extension);
            if (!writers.hasNext()) {
                throw new IOException(UNSUPPORTED_FILE_FORMAT);
            }
            ImageWriter writer = writers.next();
            ImageWriteParam param = writer.getDefaultWriteParam();
            // JPEG output goes through an explicit writer with compression quality 1.0.
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(1.0F);
            // The stream is closed by the try-with-resources and the writer disposed in finally,
            // even if writing fails.
            try (FileImageOutputStream fios = new FileImageOutputStream(file)) {
                writer.setOutput(fios);
                writer.write(null, new IIOImage(bi, null, null), param);
                fios.flush();
            } finally {
                writer.dispose();
            }
        } else {
            // All other formats use ImageIO's default writer settings.
            ImageIO.write(bi, extension, file);
        }
    }

    @Override
    public String getTypeName() {
        return MODEL_AREA;
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void setMousePoint(int x, int y) {
        // Sets the location that the new* methods use for the next component.
        mousePoint.x = x;
        mousePoint.y = y;
    }

    @Override
    public void addOffsetMousePoint(int x, int y) {
        // Shifts the placement point; e.g. (50,50) with an offset of (10,-5) becomes (60,45).
        mousePoint.x += x;
        mousePoint.y += y;
    }
}
