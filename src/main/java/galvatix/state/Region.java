package galvatix.state;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.HashSet;

import javax.swing.JComponent;

import galvatix.ModelArea;
import galvatix.ModelArtefact;
import galvatix.ModelComponent;
import galvatix.pseudo.StartState;
import galvatix.undo.Action;
import galvatix.undo.UndoRedoManager;

/**
 * A horizontal strip of an AtomicState. The regions of one state form a vertical chain linked
 * through headRegion and bottomRegion. Each region keeps its own states and reports an error once
 * it holds more than one start state.
 */
public class Region extends JComponent implements ModelArtefact
{
  /** Error code that shows there is already a start-state in this region. */
  public static final String START_STATE_ERROR =
    "moreThanOneInitialState";
  /** Error code for the error message. */
  private static final String ERROR_IN_REGION =
    "moreThanOneInitialStateInOneRegion";
  /** Initial size for a region. */
  final static int INITIAL_SIZE = 10;
  /** Minimum size for a region. */
  static final int MIN_SIZE = 2;
  /** ID for each region. */
  private static long id = 0;
  /** State this region belongs to. */
  final AtomicState STATE;
  /** ID of this region. */
  private final long ID;
  /** All states owned by this region. */
  public final HashSet<ModelComponent> STATES
    = new HashSet<ModelComponent>();
  /** Cached upper bound, other regions can not grow smaller than this value. */
  private int cachedUpperBound;
  /** Cached lower bound. */
  private int cachedLowerBound;
  /** Number of start states in this region. */
  private short startStates = 0;
  /** Global undo manager. */
  final UndoRedoManager UNDO_MANAGER;
  /**
   * Holds the height before a split happens, that way the old size can be
   * restored easily.
   */
  private int savedHeight;
  /** Holds the y position before a split happens. */
  private int savedY;
  /** The region above this region. */
  public Region headRegion = null;
  /** The region below this region. */
  public Region bottomRegion = null;
  /**
   * When true, paint draws the dotted fill; otherwise nothing is drawn.
   */
  boolean mouseOver = false;

  /**
   * Constructor.
   * @param state State this region belongs to.
   * @param manager Controls undo / redo.
   */
  Region(AtomicState state, UndoRedoManager manager)
  {
    STATE = state;
    // Pre-increment, so the first region gets ID 1.
    ID = ++id;
    UNDO_MANAGER = manager;
    // Width stays 0 until the owning state lays the region out.
    setSize(0, INITIAL_SIZE);
    this.addMouseListener(STATE.getModelArea().DISABLED_LISTENER);
  }

  /**
   * Restores the whole chain: first this region and those below it, then those above it, so this
   * region is not restored twice. Only meaningful after saveYHeight has run.
   */
  void restoreYHeight()
  {
    for (Region temp = this; temp != null; temp = temp.bottomRegion)
    {
      temp.setSize(temp.getWidth(), temp.savedHeight);
      temp.setLocation(temp.getX(), temp.savedY);
    }

    for (Region temp = headRegion; temp != null; temp = temp.headRegion)
    {
      temp.setSize(temp.getWidth(), temp.savedHeight);
      temp.setLocation(temp.getX(), temp.savedY);
    }
  }

  /**
   * Records y and height of every region in the chain, in the same walk order as restoreYHeight.
   */
  void saveYHeight()
  {
    for (Region temp = this; temp != null; temp = temp.bottomRegion)
    {
      temp.savedHeight = temp.getHeight();
      temp.savedY = temp.getY();
    }

    for (Region temp = headRegion; temp != null; temp = temp.headRegion)
    {
      temp.savedHeight = temp.getHeight();
      temp.savedY = temp.getY();
    }
  }

  public void paint(Graphics graphics)
  {
    if (mouseOver)
    {
      graphics.setColor(Color.black);
      // One row image with a dot every 10 pixels, stamped every 10 pixels from y 5. A height of 30
      // gives rows at 5, 15 and 25.
      final BufferedImage dottedLine =
        new BufferedImage(
        getWidth(),
        1,
        BufferedImage.TYPE_INT_ARGB);
      final Graphics dottedLineGraph = dottedLine.createGraphics();
      dottedLineGraph.setColor(Color.darkGray);
      for (int x = 0; x < dottedLine.getWidth(); x += 10)
      {
        // A rectangle with width and height 0 draws a single pixel.
        dottedLineGraph.drawRect(x, 0, 0, 0);
      }
      for (int y = 5; y < getHeight(); y += 10)
      {
        graphics.drawImage(dottedLine, 0, y, null);
      }
    }

  }

  /**
   * Moves the height of the regions.
   * @param y new y position of the top of this region.
   */
  void moveDown(int y)
  {
    // Has no effect on the last region of the chain.
    if (bottomRegion != null)
    {
      // The new top has passed this region's bottom edge, so this region collapses to height 0 and
      // pushes the region below to the same y.
      if (y >= getY() + getHeight())
      {
        setBounds(getX(), y, getWidth(), 0);
        bottomRegion.moveDown(y);
      }
      else
      {
        // Keeps the bottom edge fixed. With y 10, height 50 and a new top of 20, the height
        // becomes 40.
        setBounds(getX(), y, getWidth(), getHeight() - y + getY());
      }
    }
  }

  /**
   * y is the new bottom edge. Reaching or passing the top collapses this region and pushes the
   * region above; the topmost region keeps a height of 2.
   */
  void moveUp(int y)
  {
    if (y <= getY())
    {
      if (headRegion != null)
      {
        setBounds(getX(), y, getWidth(), 0);
        headRegion.moveUp(y);
      }
      else
      {
        setBounds(getX(), y, getWidth(), MIN_SIZE);
      }
    }
    else
    {
      setSize(getWidth(), y - getY());
    }
  }

  /**
   * Add a state to this region.
   * @param modelComponent the state to add.
   */
  public void addState(final ModelComponent modelComponent)
  {
    STATES.add(modelComponent);
    // Exact class match, so subclasses of StartState are not counted.
    if (modelComponent.getClass() == StartState.class)
    {
      startStates++;
      // Raised on the second start state; removeState clears it once the count is back to 1 or
      // less.
      if (startStates > 1)
      {
        STATE.getModelArea().ERROR_MANAGER.addError(
          this,
          ERROR_IN_REGION);
      }
    }
    // Marks both bounds as not computed, so the next query recomputes them.
    cachedUpperBound = -1;
    cachedLowerBound = -1;
  }

  /**
   * Remove a state from this region.
   * @param modelComponent the state to remove.
   */
  public void removeState(final ModelComponent modelComponent)
  {
    STATES.remove(modelComponent);
    if (modelComponent.getClass() == StartState.class)
    {
      startStates--;
      if (startStates <= 1)
      {
        STATE.getModelArea().ERROR_MANAGER.removeError(
          this,
          ERROR_IN_REGION);
      }
    }
    cachedUpperBound = -1;
    cachedLowerBound = -1;
  }

  /**
   * Returns the name of this region.
   * @return the name of this region.
   */
  public String toString()
  {
    return STATE.toString() + "_region_" + ID;
  }

  private void moveWithParentHelp(final int dy)
  {
    setLocation(getX(), getY() + dy);
    // Marks both bounds as not computed, so the next query recomputes them.
    cachedUpperBound = -1;
    cachedLowerBound = -1;
    for (ModelComponent modelComponent : STATES)
    {
      modelComponent.moveWithParent(0, dy);
    }
  }

  /**
   * Move the region up or down.
   * @param dy vertical distance to move.
   */
  public void moveWithParent(final int dy)
  {
    moveWithParentHelp(dy);
    // Only records an undo step while one is open. Undo and redo call the helper directly, so
    // replaying never records another step.
    if ((UNDO_MANAGER != null) && UNDO_MANAGER.stepActive())
    {
      final Action redo = new Action()
      {
        public ModelArea execute()
        {
          moveWithParentHelp(dy);
          return STATE.getModelArea();
        }
      };
      final Action undo = new Action()
      {
        public ModelArea execute()
        {
          moveWithParentHelp(-dy);
          return STATE.getModelArea();
        }
      };

      UNDO_MANAGER.addStep(undo, redo);
    }
  }

  /**
   * Computes how far this region can be shrunk.
   */
  void computeBounds()
  {
    // Bounds are offsets from the top of STATE.
    cachedLowerBound = -1;
    cachedUpperBound = -1;
    int yStates = -1;
    Region temp = this;
    // Walks up from this region and stops at the first one that holds a state; the upper bound is
    // the lowest state bottom there. For example, STATE at y 100 and a state at y 130 with height
    // 20 give 50.
    while (yStates == -1)
    {
      for (ModelComponent modelComponent : temp.STATES)
        {
        yStates = modelComponent.getY() + modelComponent.getHeight() - STATE.getY();
        if (yStates > cachedUpperBound)
        {
          cachedUpperBound = yStates;
        }
      }
      if (temp.headRegion != null)
      {
        temp = temp.headRegion;
      }
      else
      {
        break;
      }
    }
    while (temp.headRegion != null)
    {
      temp = temp.headRegion;
    }
    // The lower bound starts at the inner height of STATE and is lowered to the highest state top
    // in the first non-empty region below.
    cachedLowerBound = STATE.getHeight() - STATE.border();
    if (cachedUpperBound == -1)
    {
      // With no state at or above this region, the y of the topmost region is used.
      cachedUpperBound = temp.getY();
    }
    temp = bottomRegion;
    yStates = -1;
    while ((temp != null) &&  (yStates == -1))
    {
      for (ModelComponent modelComponent : temp.STATES)
      {
        yStates = modelComponent.getY() - STATE.getY();
        if (yStates < cachedLowerBound)
        {
          cachedLowerBound = yStates;
        }
      }
      temp = temp.bottomRegion;
    }

  }

  /**
   * Gets the minimum number of pixel this region can be shrunk.
   * @return the upper bound.
   */
  int upperBound()
  {
    // -1 means not computed; the bounds are computed lazily on first request.
    if (cachedUpperBound == -1)
    {
      computeBounds();
    }
    return cachedUpperBound;
  }

  /**
   * Gets the minimum distance this region can be shrunk in relation to its bottom
   * end.
   * @return the lower bound.
   */
  int lowerBound()
  {
    if (cachedLowerBound == -1)
    {
      computeBounds();
    }
    return cachedLowerBound;
  }
  ///////////////////MODELARTEFACT////////////////////////////////////////
  /**
   * reorder.
   * @param index int
   * @param id long
   * @return int
   */
  public int reorder(final int index, final long id)
  {
    return 0;
  }

  /**
   * delete.
   */
  public void delete()
  {
  }

  /**
   * getModelArea.
   * @return ModelArea
   */
  public ModelArea getModelArea()
  {
    return STATE.getModelArea();
  }

  /**
   * getComponent.
   * @return JComponent
   */
  public JComponent getComponent()
  {
    return this;
  }

  /**
   * getName.
   * @return String
   */
  public String getName()
  {
    // Returns the owning state's name, unlike toString, which adds the region ID.
    return STATE.toString();
  }

}
