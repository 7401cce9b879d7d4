package galvatix;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ListIterator;
import java.util.logging.Level;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.Document;

import persistence.ComplexItem;

import galvatix.comment.Comment;
import galvatix.copy.CopyHandler;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.parser.CompilerNode;
import galvatix.parser.TransitionParser;
import galvatix.parser.TransitionTextfieldFormatter;
import galvatix.popup.DeleteIcon;
import galvatix.popup.ModelComponentPopup;
import galvatix.properties.PropertyComponent;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.Region;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;
import galvatix.transition.Transition;
import galvatix.undo.Action;
import galvatix.validate.TransitionChecker;

public abstract class ModelComponent extends JComponent implements ModelArtefact, LinePoint, PropertyComponent {
  private final TransitionChecker TRANSITION_CHECKER = new TransitionChecker();

  // attributes for all ModelComponents
  public static final String PARENT_ID = "parent_id";
  public static final String SIZE = "size";
  public static final String NAME = "name";
  public static final String POSITION = "pos";
  public static final String ID = "id";

  // transition string
  public static final String TRANSITION = Transition.class.getSimpleName().toLowerCase();

  private State parent;
  private State oldParent;
  private Region region;
  private JPopupMenu standard;
  private int ignoreEventCounter = 0;
  private long rid = -1;
  private boolean isMarked = false;

  protected ModelArea modelarea;
  protected long idn = 0;
  protected int xOld;
  protected int yOld;
  protected int wOld;
  protected int hOld;
  protected boolean mouseOver = false;
  protected boolean isClicked = false;
  protected boolean isDragged = false;
  protected JPopupMenu menu = null;

  // checks a complete transition text and keeps a styled copy of the last faulty input
  protected static final Textfield.SyntaxChecker COMPLETE = new Textfield.SyntaxChecker(){
    private TransitionParser tp = null;
    private DefaultStyledDocument doc = null;

    @Override
    public synchronized boolean checkSyntax(String s){
      // The document and parser are rebuilt on every call. Calls are synchronized because this
      // single static checker is shared.
      this.doc = new DefaultStyledDocument();
      this.tp = new TransitionParser(new TransitionTextfieldFormatter(this.doc));

      if(this.tp.TRANSITION(s, CompilerNode.PARSE_ONLY)){
        return true;
      }

      // Only failed input is copied into the document, so getStyle holds a styled copy of the last
      // faulty text.
      try{
        this.doc.replace(0, this.doc.getLength(), s, null);
      }
      catch(BadLocationException e){
        Utilities.getLogger().log(Level.WARNING, "error while adding styled text", e);
      }

      return false;
    }

    @Override
    public String toString(){
      return "event [condition] / action()";
    }

    @Override
    public synchronized String getLastError(){
      // This is only valid after checkSyntax has run at least once, because tp starts as null.
      return this.tp.getLastError();
    }

    @Override
    public synchronized Document getStyle(){
      return this.doc;
    }
  };

  protected static final Textfield.SyntaxChecker CONDITION = new Textfield.DefaultSyntaxChecker(){
    private final TransitionParser TP = new TransitionParser();

    @Override
    public boolean checkSyntax(String s){
      // Blank text is accepted before parsing. One parser serves all calls, so its last error may
      // come from an earlier input.
      return Textfield.cutEndStart(s).isEmpty() || this.TP.C(s, CompilerNode.PARSE_ONLY);
    }

    @Override
    public String toString(){
      return "[condition]";
    }

    @Override
    public String getLastError(){
      return this.TP.getLastError();
    }
  };

  public static final Textfield.SyntaxChecker ACTION = new Textfield.DefaultSyntaxChecker(){
    private TransitionParser tp = null;

    @Override
    public boolean checkSyntax(String s){
      this.tp = new TransitionParser();
      // The parser runs before the blank test, so getLastError always reflects the latest input.
      // It is null before the first check.
      return this.tp.A(s, CompilerNode.PARSE_ONLY) || Textfield.cutEndStart(s).isEmpty();
    }

    @Override
    public String toString(){
      return "/ action()";
    }

    @Override
    public String getLastError(){
      return this.tp.getLastError();
    }
  };

  public static final Textfield.SyntaxChecker EMPTY = new Textfield.DefaultSyntaxChecker(){
    @Override
    public boolean checkSyntax(String s){
      return Textfield.cutEndStart(s).isEmpty();
    }

    @Override
    public String toString(){
      return "";
    }

    @Override
    public String getLastError(){
      return "";
    }
  };

  /**
   * This sets only the field; the parent's child list and the region are left unchanged.
   */
  public void setParentState(State s){
    this.parent = s;
  }

  public void print(final Graphics g){
    // Hover, drag and click flags are cleared only while printing so the output shows no
    // interaction highlight, then they are restored.
    boolean wasMouseOver = this.mouseOver;
    boolean wasDragged = this.isDragged;
    boolean wasClicked = this.isClicked;

    this.mouseOver = this.isDragged = this.isClicked = false;

    super.print(g);

    this.mouseOver = wasMouseOver;
    this.isDragged = wasDragged;
    this.isClicked = wasClicked;
  }
  
  protected ModelComponent(){
    this.standard = new JPopupMenu("");

    JMenuItem delete = new JMenuItem(State.REMOVE, DeleteIcon.ICON);
    delete.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent e) {
        deleteAll();
      }
    });

    this.standard.add(delete);

    if(CopyHandler.copyingIsActivated()){
      JMenuItem copy = new JMenuItem(ModelComponentPopup.COPY, ModelComponentPopup.CopyIcon.ICON);

      copy.addActionListener(new ActionListener(){

        @Override
        public void actionPerformed(ActionEvent e) {
          copyAll();
        }
      });

      this.standard.add(copy);
    }

    this.add(this.standard);

    this.addMouseListener(new MouseAdapter(){
      public void mouseClicked(MouseEvent e){
        if(e.getButton() == MouseEvent.BUTTON3 && e.getClickCount() == 1){
          showPopup(e);
        }

        getModelArea().requestFocusInWindow();
      }

      public void mouseReleased(MouseEvent e) {
        if (e.getButton() == MouseEvent.BUTTON1) {
          modelarea.getSelectListener().wasSelected(ModelComponent.this);
        }
      }
    });
  }

  private void showPopup(MouseEvent e){
    translatePoint(e, this);

    // The shared menu appears only when this element belongs to a selection of more than one.
    // Otherwise its own menu is shown, or nothing if none is set.
    if(this.modelarea.DISABLED_LISTENER.LAST_CLICKED.contains(this) && this.modelarea.DISABLED_LISTENER.LAST_CLICKED.size() > 1){
      this.standard.show(this, e.getX(), e.getY());
    }
    else if(this.menu != null){
      this.menu.show(this, e.getX(), e.getY());
    }
  }



  private void deleteAll(){
    this.modelarea.UNDO_MANAGER.initiateStep();

    // This loop works on a snapshot array, so changes to the selection list during deletion do not
    // affect it.
    ModelComponent[] components = this.modelarea.DISABLED_LISTENER.LAST_CLICKED.toArray(new ModelComponent[0]);

    boolean contains = this.modelarea.DISABLED_LISTENER.LAST_CLICKED.contains(this);

    for(ModelComponent c : components){
      c.delete();
      c.isClicked = false;
    }

    // If this element is not part of the selection, it is deleted as well. All deletions form a
    // single undo step.
    if(!contains){
      this.isClicked = false;
      this.delete();
    }

    this.modelarea.DISABLED_LISTENER.LAST_CLICKED.clear();

    this.modelarea.UNDO_MANAGER.finishStep();
  }

  private void copyAll(){
    CopyHandler.INSTANCE.copy(this.modelarea.DISABLED_LISTENER.LAST_CLICKED);
  }

  /**
   * Checks in each move step whether an adjustment
   * of the current state's parent state should
   * be made.
   *
   * @param e
   */
  protected final void setNewParent(MouseEvent e){
    // Only every fifth call does the search. The four calls in between just keep the current
    // parent highlighted, and the counter restarts at zero after each real check.
    if(this.ignoreEventCounter < 4){
      this.ignoreEventCounter++;

      if(this.parent != null){
        this.parent.mouseOver = true;
      }

      return;
    }

    this.ignoreEventCounter = 0;

    // This rewrites the event itself into model area coordinates, so the caller sees the
    // translated point afterwards.
    ModelComponent.translatePoint(e, this.modelarea);

    AtomicState newp = null;
    boolean changedp = true;

    Point p = e.getPoint();

    // The search starts from the current parent while the pointer is still over it. This cast
    // assumes that parent is an AtomicState.
    if(this.parent != null && overAnotherComponent(p, this.parent)){
      newp = (AtomicState)this.parent;
    }

    // Each pass goes one nesting level deeper: it takes the first state whose physical parent is
    // the current candidate and which contains the point. It stops at the innermost such state and
    // never picks this element itself.
    while(changedp){
      changedp = false;

      for(AtomicState s : this.modelarea.STATES){
        if(s != this && newp != s && s.getPhysicalParent() == newp &&  overAnotherComponent(p, s)){
          newp = s;
          changedp = true;

          break;
        }
      }
    }

    if(this.parent != null){
      if(newp != this.parent){
        this.parent.mouseHasExited();
        this.parent.deleteChildComponent(this);

        if(newp != null){
          newp.addChildComponentAt(this, e);
        }
      }
      // same parent
      else{
        // Even when the parent is unchanged, the element is added again with the event rather than
        // skipped.
        newp.addChildComponentAt(this, e);
      }
    }
    // no parent set, yet
    else if(newp != null){
      newp.addChildComponentAt(this, e);
    }
  }

  /**
   * Checks whether an element is located within a state
   * when the mouse button is released. If this is the case,
   * then this becomes the element's parent.
   */
  protected void setNewParent(){
    boolean changedp = true;

    AtomicState newp = null;

    // This is the same descent as during dragging, but it tests whole bounds instead of the
    // pointer position.
    while(changedp){
      changedp = false;

      for(AtomicState s : this.modelarea.STATES){
        if(s.getPhysicalParent() == newp && ModelArea.isWithinBounds(s, this) && s != this){
          newp = s;
          changedp = true;

          break;
        }
      }
    }

    if(this.parent != null){
      if(newp != this.parent){
        this.parent.mouseHasExited();
        this.parent.deleteChildComponent(this);

        if(newp != null){
          newp.addChildComponent(this);
        }
      }
      // same parent
      else{
        // When the parent is unchanged, the region is cleared before the element is added again.
        this.setRegion(null);
        newp.addChildComponent(this);
      }
    }
    // no parent set, yet
    else if(newp != null){
      newp.addChildComponent(this);
    }
  }

  /**
   * Returns the superordinate state for the current state.
   *
   * @return Returns a state if there is a superordinate
   * one or null.
   */
  public State getPhysicalParent(){
    return this.parent;
  }

  /**
   * Moves this element alone (without any dependencies).
   * Only the transitions are redrawn.
   *
   * @param x New pixel location on the x-axis.
   * @param y New pixel location on the y-axis.
   */
  public void moveAlone(int x, int y){
    int nx = this.getX();
    int ny = this.getY();
    int dx = x - nx;
    int dy = y - ny;

    this.setLocation(x, y);

    this.moveTransition(dx, dy);
  }

  /**
   * Moves all selected elements at once by the distance of the mouse movement,
   * keeping every element at least 10 pixels away from the top and left border.
   *
   * @param p The original point corresponding to the first mouse click.
   * @param e Current mouse clicked point.
   */
  protected void moveAlone(Point p, MouseEvent e){
    int dx = e.getX() - p.x;
    int dy = e.getY() - p.y;

    ListIterator<ModelComponent> iter = this.modelarea.DISABLED_LISTENER.LAST_CLICKED.listIterator();

    ModelComponent c;

    while(iter.hasNext()){
      c = iter.next();

      // dx and dy only ever grow here, so after the loop they satisfy every selected element.
      // Example: elements at x=15 and x=40 with dx=-12 give dx=-5, so the first element lands
      // exactly at x=10.
      if(c.getX() + dx < 10){
        dx = 10 - c.getX();
      }

      if(c.getY() + dy < 10){
        dy = 10 - c.getY();
      }
    }

    // The same iterator now walks back from the end, so the elements move in reverse list order.
    while(iter.hasPrevious()){
      c = iter.previous();
      c.moveCommon(dx, dy);
    }
  }

  /**
   * Updates the outgoing and incoming transitions
   * because the position of the element has
   * changed.
   *
   * @param dx
   * @param dy
   */
  protected void moveTransition(final int dx, final int dy){
    Line t;

    ModelComponent otherEnd;

    for(ListIterator<Line> iter = this.getOt().listIterator(); iter.hasNext();){
      t = iter.next();
      otherEnd = t.transition.getDest();

      // If both ends are marked, the whole line is shifted by the offset instead of being
      // recomputed.
      if(this.isMarked() && otherEnd.isMarked()){
        t.transition.moveWithParent(dx, dy);
      }
      else{
        t.compute(this);
      }
    }

    for(ListIterator<Line> iter = this.getIt().listIterator(); iter.hasNext();){
      t = iter.next();
      otherEnd = t.transition.getSrc();

      // An incoming line from a marked source is skipped here because the source already shifts it
      // as one of its outgoing lines.
      if(this.isMarked() && otherEnd.isMarked()){
        // moved together with its marked source
      }
      else{
        t.compute(this);
      }
    }
  }

  /**
   * Sets the drawing order of this element and its transitions,
   * starting at the given layer.
   *
   * @param z Legt die Schicht fest in der Tabelle.
   * @return Neue Schicht.
   */
  @Override
  public int reorder(int z, long reorderId){
    // A component already visited in this reorder pass keeps its layer, so transitions that lead
    // back to it cannot cause endless recursion.
    if(this.rid == reorderId){
      return z;
    }
    else{
      this.rid = reorderId;
    }

    // In Swing a lower z-order index is painted on top. This element gets layer z, its incoming
    // and then its outgoing transitions take the following layers, and the next free layer is
    // returned.
    this.getParent().setComponentZOrder(this, z++);

    Line t;

    for(ListIterator<Line> iter = this.getIt().listIterator(); iter.hasNext();){
      t = iter.next();
      z = t.transition.reorder(z, reorderId);
    }

    for(ListIterator<Line> iter = this.getOt().listIterator(); iter.hasNext();){
      t = iter.next();
      z = t.transition.reorder(z, reorderId);
    }

    this.repaint();

    return z;
  }

  /**
   * Sets the name of this state.
   *
   * @param name New name.
   */
  public abstract void setName(String name);

  /**
   * Checks whether a given modelcomponent (second parameter)
   * is covered by the technical parent-child relationships
   * of another component (first parameter).
   *
   * @param mc Source modelcomponent for the parent-child search
   * @param parent Possible parent.
   * @return True, if mc has parent as parent and otherwise false.
   */
  public static boolean isTechnicalParent(ModelComponent mc, Object parent){
    // This walks the physical parent chain of mc; mc itself is never compared with parent.
    if(parent == null || mc == null){
      return false;
    }

    State technicalparent = mc.getPhysicalParent();

    while(technicalparent != null){
      if(technicalparent == parent){
        return true;
      }

      technicalparent = technicalparent.getPhysicalParent();
    }

    return false;
  }

  /**
   * Checks whether the parameters
   * have a logical parent state.
   *
   * @param mc
   * @param parent
   * @return
   */
  public static boolean isLogicParent(ModelComponent mc, Object parent){
    if(mc == parent || mc == null){
      return false;
    }

    State logicalparent = mc.getLogicParent();

    while(logicalparent != null){
      if(logicalparent == parent){
        return true;
      }

      logicalparent = logicalparent.getLogicParent();
    }

    return false;
  }

  /**
   * Returns the logical parent of a state.
   * Logical parent is the physical parent,
   * or the state of the modelarea if there
   * is no physical parent.
   */
  public State getLogicParent(){
    // A top-level element reports the model area's state as its logical parent.
    return this.getPhysicalParent() == null? this.getModelArea().getState() : this.getPhysicalParent();
  }

  public static boolean overAnotherComponent(Point p, Component c){
    // p must be in the coordinates of c's parent.
    return c.contains(p.x - c.getX(), p.y - c.getY());
  }

  public void delete(){
    // a1 removes the element (redo) and a2 restores it (undo). Both captured the parent when they
    // were created, so undo restores the parent the element had at delete time.
    Action a1 = new Action(){
      private State p = parent;

      public ModelArea execute(){
        modelarea.removeComponent(ModelComponent.this);

        if(this.p != null){
          p.deleteChildComponent(ModelComponent.this);
        }

        modelarea.repaint();
        modelarea.ERROR_MANAGER.removeError(ModelComponent.this, null);

        isMarked = false;
        isClicked = false;
        isDragged = false;

        return modelarea;
      }
    };

    Action a2 = new Action(){
      private State p = parent;

      public ModelArea execute(){
        if(this.p != null){
          p.addChildComponent(ModelComponent.this);
        }

        modelarea.addNewModelComponent(ModelComponent.this);

        // Only the exact AtomicState class goes back into STATES, not its subclasses.
        if(ModelComponent.this.getClass() == AtomicState.class){
          modelarea.STATES.add((AtomicState) ModelComponent.this);
        }

        modelarea.repaint();

        return modelarea;
      }
    };

    this.modelarea.UNDO_MANAGER.addStep(a2, a1);

    // Each transition's delete must remove its line from this list, or this loop never ends.
    while(!this.getIt().isEmpty()){
      this.getIt().get(0).transition.delete();
    }

    while(!this.getOt().isEmpty()){
      this.getOt().get(0).transition.delete();
    }

    // The removal step is registered first and then carried out directly.
    a1.execute();
  }

  public String toString(){
    return this.getClass().getSimpleName();
  }

  public void addName(){}

  public void deleteName(){}

  /**
   * Stores id, name, parent id, size and position
   * of this element.
   *
   * @return Item with the basic attributes of this element.
   */
  public ComplexItem persist(){
    ComplexItem item = new ComplexItem();
    item.name = this.getClass().getSimpleName().toLowerCase();
    item.addItem(ID, this.getId());
    item.addItem(NAME, this.getName());

    if(this.getPhysicalParent() != null){
      item.addItem(PARENT_ID, this.getPhysicalParent().getId());
    }

    // This is stored as "width,height" without a space, for example "120,40". The readable getters
    // use ", " instead.
    item.addItem(SIZE, this.getWidth() + "," + this.getHeight());
    item.addItem(POSITION, this.getX() + "," + this.getY());

    return item;
  }

  @galvatix.properties.Readable(name = "id")
  public long getId() {
    return this.idn;
  }

  @Override
  public void setId(final long id){
    this.idn = id;
  }

  public void moveCommon(int x, int y){
    this.moveWithParent(x, y);
  }

  /**
   * Moves this element by the given offset
   * together with its transitions.
   *
   * @param x
   * @param y
   */
  public void moveWithParent(int x, int y){
    this.setLocation(this.getX() + x, y + this.getY());
    this.moveTransition(x, y);
  }

  public ModelArea getModelArea(){
    return this.modelarea;
  }

  public abstract List<Line> getIt();

  public abstract List<Line> getOt();

  public abstract void addOutgoingTransition();

  /**
   * Assigns the current state to a group.
   *
   * @param r Assign group.
   */
  public void setRegion(Region r){
    // Setting the same region again does nothing. The element leaves the old region before joining
    // the new one.
    if(this.region == r){
      return;
    }

    if(this.region != null){
      this.region.removeState(this);
    }

    this.region = r;

    if(this.region != null){
      this.region.addState(this);
    }
  }

  /**
   * Returns the region this element belongs to.
   *
   * @return The region of this element or null.
   */
  public Region getRegion(){
    return this.region;
  }

  protected void mouseWasReleased(){
    if(this.isDragged){
      this.isDragged = false;

      List<Action[]> steps = new ArrayList<>();

      // The other selected elements get their new parent at release time. Their transition steps
      // are queued and added after every element's own move step.
      for(ModelComponent tmp : this.modelarea.DISABLED_LISTENER.LAST_CLICKED){
        if(tmp != this){
          tmp.setNewParent();

          List<Action[]> temp = tmp.componentWasMoved();

          if(temp != null){
            steps.addAll(temp);
          }
        }
      }

      List<Action[]> temp = this.componentWasMoved();

      if(temp != null){
        steps.addAll(temp);
      }

      for(Action[] step : steps){
        this.modelarea.UNDO_MANAGER.addStep(step[0], step[1]);
      }
    }

    if(getPhysicalParent() != null){
      getPhysicalParent().mouseHasExited();
    }
  }

  protected List<Action[]> componentWasMoved(){
    // Only a change of position counts here, so a pure resize returns null.
    if(getX() == this.xOld && getY() == this.yOld){
      return null;
    }

    if(this.parent != null){
      this.parent.correctHeightPosition(this);
      this.parent.adaptWidthToChild(this);
    }

    final Action a1 = new Action(){
      private final int OX = xOld;
      private final int OY = yOld;
      private final State OLD_PARENT = oldParent;

      public ModelArea execute(){
        // Marking is switched off during the move so that moveAlone recomputes every line instead
        // of shifting lines between marked ends.
        boolean b = isMarked();

        isMarked = false;

        moveAlone(this.OX, this.OY);

        isMarked = b;

        if(getPhysicalParent() != null){
          getPhysicalParent().deleteChildComponent(ModelComponent.this);
        }

        if(this.OLD_PARENT != null){
          this.OLD_PARENT.addChildComponent(ModelComponent.this);
        }

        reorder(0, ModelArea.reorderId());
        checkAllTransitions();
        recalculateTransitionsDeep();

        return modelarea;
      }
    };

    final Action a2 = new Action(){
      final int NX = getX();
      final int NY = getY();
      final State NEW_PARENT = getPhysicalParent();

      public ModelArea execute(){
        boolean b = isMarked();

        isMarked = false;

        moveAlone(this.NX, this.NY);

        isMarked = b;

        if(getPhysicalParent() != null){
          getPhysicalParent().deleteChildComponent(ModelComponent.this);
        }

        if(this.NEW_PARENT != null){
          this.NEW_PARENT.addChildComponent(ModelComponent.this);
        }

        reorder(0, ModelArea.reorderId());
        checkAllTransitions();
        recalculateTransitionsDeep();

        return modelarea;
      }
    };

    checkAllTransitions();

    this.modelarea.UNDO_MANAGER.addStep(a1, a2);

    this.recalculateTransitions();

    List<Action[]> steps = new ArrayList<>();
    Action[] action;

    for(Line t : this.getOt()){
      // Undo entries for lines that move with a marked destination are collected only while an
      // undo step is active. An empty result is returned as null.
      if(this.modelarea.UNDO_MANAGER.stepActive()){
        if(t.transition.getDest().isMarked() && this.isMarked()){
          action = t.transition.makeMoveUndo(getX() - this.xOld, getY() - this.yOld);

          steps.add(action);
        }
      }
    }

    return steps.isEmpty()? null : steps;
  }

  public void recalculateTransitionsDeep(){
    this.recalculateTransitions();
  }

  /**
   * If the current state has been moved,
   * then the transitions are recalculated.
   */
  protected void recalculateTransitions() {
    for (Line t : this.getIt()) {
      t.compute(this);
    }
    for (Line t : this.getOt()) {
      t.compute(this);
    }
  }

  /**
   * Checks all outgoing and incoming transitions
   * of this element at both of their ends.
   */
  public void checkAllTransitions(){
    Transition t;

    for(Line l : this.getOt()){
      t = l.transition;

      t.getDest().checkIncomingTransition(t);
      this.checkOutgoingTransition(t);
    }

    for(Line l : this.getIt()){
      t = l.transition;

      t.getSrc().checkOutgoingTransition(t);
      this.checkIncomingTransition(t);
    }
  }

  protected void makeResizeUndo(){
    if(this.getHeight() == this.hOld && this.getWidth() == this.wOld){
      return;
    }

    final int w = this.getWidth();
    final int h = this.getHeight();

    final Action a1 = new Action(){
      final int W = w;
      final int H = h;
      
      public ModelArea execute(){
        setSize(W, H);
        
        return modelarea;
      }
    };

    final Action a2 = new Action(){
      final int W = wOld;
      final int H = hOld;

      public ModelArea execute(){
        setSize(W, H);

        return modelarea;
      }
    };

    // The first argument restores the old size (undo) and the second applies the new size (redo).
    this.modelarea.UNDO_MANAGER.addStep(a2, a1);
  }

  /**
   * Is called when the left mouse button is pressed
   * on this element. Starts dragging, saves the
   * position data of the selected elements and
   * brings them to the front.
   */
  protected void mouseLeftWasPressed(){
    this.isDragged = true;

    this.modelarea.getChangedListener().somethingWasChanged(this);

    // Position and parent are saved before reordering so that later undo steps can restore them.
    // If this element is not selected, it is handled on its own.
    for(ModelComponent m : this.modelarea.DISABLED_LISTENER.LAST_CLICKED){
      m.saveComponentData();
      m.reorder(0, ModelArea.reorderId());
    }

    if(!this.modelarea.DISABLED_LISTENER.LAST_CLICKED.contains(this)){
      this.reorder(0, ModelArea.reorderId());
      this.saveComponentData();
    }

    this.modelarea.DISABLED_LISTENER.componentWasClicked(this);
  }

  public void mark(){
    this.isMarked = true;
  }

  public void unmark(){
    this.isMarked = false;
  }

  private void saveComponentData(){
    this.oldParent = getPhysicalParent();
    this.xOld = getX();
    this.yOld = getY();
    this.wOld = getWidth();
    this.hOld = getHeight();
  }

  public static boolean basicTransitionCheck(ModelComponent comp) {
    if (comp == null) {
      return false;
    } else if (comp.getClass() == ExitPoint.class) {
      return !((ExitPoint) comp).isOuter();
    } else if (comp.getClass() == EntryPoint.class) {
      return ((EntryPoint) comp).isOuter();
    } else {
      return comp.getClass() != StartState.class && comp.getClass() != Comment.class;
    }
  }

  public Region getChildRegion(){
    return null;
  }

  public boolean transitionAllowed(final ModelComponent comp){
    return basicTransitionCheck(comp);
  }

  /**
   * Is called when the mouse pointer enters a state.
   * Unless a component is being dragged, the state is
   * highlighted and drawn on top of everything else.
   */
  protected void mouseHasEntered(){
    // Highlighting is skipped while something is being dragged. Otherwise the element is drawn at
    // the overlay layer with a fresh reorder id.
    if(!this.modelarea.DISABLED_LISTENER.isComponentCurrentlyDragged()){
      this.mouseOver = true;

      this.modelarea.DISABLED_LISTENER.setLastHighlighted(this);

      long id = ModelArea.reorderId();

      this.reorder(this.modelarea.reorderOverlay(id), id);

      this.repaint();
    }
  }

  public TransitionChecker getTransitionChecker(){
    return this.TRANSITION_CHECKER;
  }

  public abstract Textfield.SyntaxChecker getSyntaxChecker(ModelComponent curState);

  public boolean isPseudo(){
    return false;
  }

  /**
   * Returns the nesting depth of this element's region.
   * Is the state not in a group, the number
   * zero is returned.
   *
   * @return Group number or zero.
   */
  public int getRegionNumber(){
    Region r = this.getRegion();

    if(r == null){
      return 0;
    }

    // A region without a head region also yields zero, the same as no region. A region nested
    // inside one other yields 1.
    int max = -1;

    while(r != null){
      max++;
      r = r.headRegion;
    }

    return max;
  }

  public boolean checkOutgoingTransition(Transition t){
    return true;
  }

  public boolean checkIncomingTransition(Transition t){
    return true;
  }

  public void compute(){
    for(Line t : this.getOt()){
      t.compute(this);
    }

    for(Line t : this.getIt()){
      t.compute(this);
    }
  }

  /**
   * Korrigiert einen MoueEvent in Bezug zu einem anderen Komponent.
   * Z.B. um festzustellen, an welcher Stelle in einem beliebigen
   * Panel sich das MouseEvent befindet. Findet dabei sowohl eine
   * Korrektur der lokalen <code>Point p</code>-Variablen innerhalb
   * <code>MouseEvent</code> als auch der Komponente statt.
   * @param e MouseEvent, das korrigiert werden soll.
   * @param comp Komponente zu der die Koordinaten korrigiert werden sollen.
   */
  public static void translatePoint(MouseEvent e, Component comp){
    Component c = e.getComponent();

    // This adds each ancestor's offset while climbing from the source to comp. Example: the point
    // (5,5) in a child at (20,30) inside a panel at (100,50) becomes (125,85) in comp. If comp is
    // not an ancestor, the climb runs to null and the source becomes null.
    while(c != comp && c != null){
      e.translatePoint(c.getX(), c.getY());
      c = c.getParent();
    }

    e.setSource(c);
  }

  @galvatix.properties.Readable(name = "size")
  public final String getSizeString(){
    return getWidth() + ", " + getHeight();
  }

  @galvatix.properties.Readable(name = "position")
  public final String getPositionString(){
    return getX() + ", " + getY();
  }

  public JComponent getComponent() {
    return this;
  }

  public boolean isMarked(){
    return this.isMarked;
  }

  public abstract Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent parent, Point p);

  protected void setCursor(ParentComponent cursorMoveToComp, Point p){
    if(p != null){
      // The offset added here is removed again by restoreCursor with the same point. Without a
      // point, the mouse point is set to this element's location.
      cursorMoveToComp.addOffsetMousePoint(p.x, p.y);
    }
    else{
      cursorMoveToComp.setMousePoint(this.getX(), this.getY());
    }
  }

  protected void restoreCursor(ParentComponent cursorMoveToComp, Point p){
    if(p != null){
      cursorMoveToComp.addOffsetMousePoint(-p.x, -p.y);
    }
  }

  protected static Hashtable<ModelComponent, ModelComponent> createSingleTable(ModelComponent key, ModelComponent value) throws NullPointerException{
    // Hashtable rejects null keys and values anyway. This check just gives the error an explicit
    // message.
    if(key == null || value == null){
      throw new NullPointerException("key or value is null");
    }

    Hashtable<ModelComponent, ModelComponent> h = new Hashtable<>();
    h.put(key, value);

    return h;
  }

  protected String getCopyName(){
    String name;

    int i = 1;

    boolean labelExists;

    // This tries name_copy_1, name_copy_2 and so on until no component in the model area uses the
    // name. Example: with "A_copy_1" taken, "A" becomes "A_copy_2".
    do{
      labelExists = false;
      name = this.getName() + "_copy_" + i++;

      for(ModelComponent m : this.getModelArea().ALL_COMPONENTS){
        if(name.equals(m.getName())){
          labelExists = true;

          break;
        }
      }
    }while(labelExists);

    return name;
  }
}
