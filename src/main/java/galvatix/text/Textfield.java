package galvatix.text;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.plaf.basic.BasicTextPaneUI;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import persistence.ComplexItem;
import persistence.Persistable;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.undo.Action;
import galvatix.validate.TextfieldChecker;

/**
 * Superclass of all textfields in the state modeler. It fires a "name"
 * property change when its text is checked. It also automatically resizes.
 */
public abstract class Textfield
  extends JPanel
  implements Persistable, TextComponent
{
  /** Checks the syntax of the text of a textfield. */
  public interface SyntaxChecker
  {
    /** 
     * Returns true if the syntax is valid. 
     * @param text the text.
     * @return the syntax.
     */
    public boolean checkSyntax(String text);

    /** 
     * Returns the error as a plain html string. 
     * @return the error.
     */
    public String getLastError();

    /**
     * Returns the style of the text. If this method returns null, no style will
     * be set. The default return value is null.
     * @return the style.
     */
    public Document getStyle();
  }

  /** Abstract SyntaxChecker class. */
  public abstract static class DefaultSyntaxChecker
    implements SyntaxChecker
  {
    /** 
     * checksSyntax.
     * @param text the syntax
     * @return true if the syntax is valid.
     */
    public abstract boolean checkSyntax(String text);

    /**
     * Returns the error as a plain html string.
     * @return the last error.
     */
    public abstract String getLastError();

    /**
    * Returns the style of the text. If this method returns null, no style will
    * be set. The default return value is null.
    * @return the style.
    */
    public Document getStyle()
    {
      return null;
    }
  }
  /** Overlay that is used to grab the mouselistener of all component below. */
  public final JPanel OVERLAY = new JPanel();
  /**
   * Text at the last mouse press while not editable. makeUndoEditStep compares against it to
   * decide whether an edit changed anything.
   */
  private String backup;
  /** Parent modelArea. */
  protected final ModelArea MODELAREA;
  /**
   * Drives the red foreground of TEXTFIELD.
   */
  private boolean hasError = false;
  /**
  * The textfieldchecker that checks the content of many textfields. It grays
  *  out the textfields that are invalid if there are several of them.
  */
  private TextfieldChecker textfieldChecker;
  /** SyntaxChecker if there is one. */
  protected SyntaxChecker syntaxChecker = null;
  /** Signs before int or float. */
  private static final String SIGN = "(\\+|-){0,1}\\ *";
  /** regular expresion for a name. */
  public static final String NAME = "[_a-zA-Z][_a-zA-Z0-9]*";
  /** regular expresion for an integer. */
  public static final String INTEGER =
    "\\ *" + SIGN + "(0|([1-9][0-9]*))\\ *";
  /** regular expresion for a character. */
  public static final String CHARACTER =
    "\\ *(('[^']')|('\\\\''))\\ *";
  /** regular expresion for a float. */
  public static final String FLOAT =
    "\\ *" + SIGN + "([0-9]+\\.[0-9]+)\\ *";
  /** regular expresion for a string. */
  public static final String STRING =
    "\\ *\"([^\"]|(\\\\\"))*\"\\ *";
  /** Regular expression for a valid state name, i.e. letters and numbers are
   * allowed. */
  public static final String STATE_NAME =
    "[_a-zA-Z0-9]+";
  //////////////////KEYLISTENER///////////////////////////////////////////////////////
  private class TextfieldKeyListener
    extends KeyAdapter
  {
    /**
     * Empty constructor.
     */
    public TextfieldKeyListener()
    {
    }

    public void keyPressed(KeyEvent keyEvent)
    {
      if (keyEvent.getKeyCode() == ENTER_KEY)
      {
        MODELAREA.DISABLED_LISTENER.deleteLastEdited();
      }
    }
  } //////////////////KEYLISTENER///////////////////////////////////////////////////////

  /**
   * Same value as KeyEvent.VK_ENTER.
   */
  public final static int ENTER_KEY = KeyEvent.VK_ENTER;
  /** The real textfield. Will not get registered as a listener. */
  public final JTextComponent TEXTFIELD = new JTextPane()
  {
    public Color getForeground()
    {
      // The color is decided on each call, so switching hasError takes effect at the next repaint
      // without calling setForeground.
      return hasError ? Color.red : GraphicsSettings.textColor;
    }

    public Color getDisabledTextColor()
    {
      // The pane is disabled whenever it is not being edited, so disabled text must use the same
      // color.
      return getForeground();
    }

  };

  public Textfield(final String content, final ModelArea modelArea, final TextfieldChecker checker)
  {

    this.MODELAREA = modelArea;
    textfieldChecker = checker;
    // The pane starts disabled and not editable; a double click handled by TextfieldMouseListener
    // turns editing on.
    TEXTFIELD.setEnabled(false);
    putClientProperty("name", content);

    OVERLAY.setOpaque(false);
    // With no layout manager, setBounds sizes both children to the full panel.
    this.setLayout(null);
    this.setDoubleBuffered(true);
    TEXTFIELD.setText(content);
    TEXTFIELD.setUI(new BasicTextPaneUI());
    // This listener casts the event source to Textfield, so clicks must reach TEXTFIELD with this
    // panel as source, as mouseWasClicked arranges.
    TEXTFIELD.addMouseListener(
      new TextfieldMouseListener(modelArea.DISABLED_LISTENER));
    TEXTFIELD.addMouseListener(MODELAREA.DISABLED_LISTENER);
    TEXTFIELD.addKeyListener(new TextfieldKeyListener());
    TEXTFIELD.setEditable(false);
    TEXTFIELD.setBorder(javax.swing.BorderFactory.createEmptyBorder());
    TEXTFIELD.setOpaque(false);
    TEXTFIELD.setBackground(null);
    TEXTFIELD.setForeground(null);
    setDefaultBackground();
    // OVERLAY is added first and so gets index 0, which places it on top of TEXTFIELD where it
    // receives all mouse events.
    add(OVERLAY);
    add(TEXTFIELD);
    OVERLAY.addMouseListener(new MouseAdapter()
    {
      public void mouseClicked(MouseEvent me)
      {
        mouseWasClicked(me);
      }

      public void mouseEntered(MouseEvent me)
      {
        dispatchEvent(me);
      }

      public void mousePressed(MouseEvent me)
      {
        // Overlay and pane share bounds starting at 0,0, so re-sourced events need no coordinate
        // translation. While editing, presses go to the pane and mark the model changed. Otherwise
        // the text is saved as the undo baseline and the panel's own listeners get the event.
        if (TEXTFIELD.isEditable())
        {
          me.setSource(TEXTFIELD);
          MODELAREA.getChangedListener().somethingWasChanged(null);
          TEXTFIELD.dispatchEvent(me);
        }
        else
        {
          backup = TEXTFIELD.getText();
          dispatchEvent(me);
        }
      }

      public void mouseReleased(MouseEvent me)
      {
        if (TEXTFIELD.isEditable())
        {
          me.setSource(TEXTFIELD);
          TEXTFIELD.dispatchEvent(me);
        }
        else
        {
          dispatchEvent(me);
        }
      }
    });
    OVERLAY.addMouseMotionListener(new MouseMotionListener()
    {
      public void mouseDragged(MouseEvent me)
      {
        if (TEXTFIELD.isEditable())
        {
          me.setSource(TEXTFIELD);
          TEXTFIELD.dispatchEvent(me);
        }
        else
        {
          dispatchEvent(me);
        }
      }

      public void mouseMoved(MouseEvent me)
      {
        dispatchEvent(me);
      }
    });
  }

  private void mouseWasClicked(MouseEvent me)
  {
    // The source is set to this panel so that TextfieldMouseListener's cast succeeds. The pane
    // always gets the click; the panel's own listeners get it only while not editing.
    me.setSource(this);
    if (!TEXTFIELD.isEditable())
    {
      dispatchEvent(me);
    }
    TEXTFIELD.dispatchEvent(me);
  }

  /**
   * Sets a new textfieldchecker for this field.
   * @param textfieldChecker textfieldChecker
   */
  public void setTextfieldChecker(final TextfieldChecker textfieldChecker)
  {
    // Passing the same checker does nothing. The field leaves the old checker before joining the
    // new one; with null, checkText falls back to the syntax checker.
    if (textfieldChecker == this.textfieldChecker)
    {
      return;
    }
    if (this.textfieldChecker != null)
    {
      this.textfieldChecker.deleteTextfield(this);
    }
    this.textfieldChecker = textfieldChecker;
    if (this.textfieldChecker != null)
    {
      this.textfieldChecker.checkTextfield(this);
    }
  }

  /**
   * Returns the textfieldchecker.
   * @return the textfieldchecker.
   */
  public TextfieldChecker getTextfieldChecker()
  {
    return textfieldChecker;
  }

  /** Sets the bounds and resizes the inner textfield and the overlay to the
   * same width and height.
   * @param x x
   * @param y y
   * @param width width
   * @param height height
   */
  public void setBounds(int x, int y, int width, int height)
  {
    super.setBounds(x, y, width, height);
    TEXTFIELD.setBounds(0, 0, width, height);
    OVERLAY.setBounds(0, 0, width, height);
  }

  /**
   * Returns the text of this textfield.
   * @return the text.
   */
  public synchronized String getText()
  {
    // TEXTFIELD is still null if this runs before the field initializers, for example from within
    // the JPanel constructor.
    if (TEXTFIELD != null)
    {
      return TEXTFIELD.getText();
    }
    return null;
  }

  /**
   * getFontMetrics.
   * @param font Font
   * @return FontMetrics
   */
  public FontMetrics getFontMetrics(Font font)
  {
    return TEXTFIELD.getFontMetrics(font);
  }

  /**
   * setEditable.
   * @param editable boolean
   */
  public void setEditable(final boolean editable)
  {
    if (editable)
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }
    else
    {
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      // Leaving edit mode records the edit as an undo step, but only while a step is open.
      if (MODELAREA.UNDO_MANAGER.stepActive())
      {
        makeUndoEditStep();
      }
    }
    TEXTFIELD.setEditable(editable);
  }

  /** Sets a new text, checks it and adapts the size. All
   * text changes must be done with this metod.
   * @param text new text for this field.
   */
  public synchronized void setText(final String text)
  {
    // The text must not be null, since filterText trims it.
    TEXTFIELD.setText(filterText(text));
    checkText();
    setNewSize();
  }

  private void makeUndoEditStep()
  {
    // No step is recorded when the text is unchanged since the last press.
    if (TEXTFIELD.getText().equals(backup))
    {
      return;
    }
    final Action redo = new Action()
    {
      // Captured when the action is built, so later edits do not change what redo restores.
      final String NEW = TEXTFIELD.getText();

      public ModelArea execute()
      {
        setText(NEW);
        // Both undo and redo leave the field disabled.
        setEnabled(false);
        return MODELAREA;
      }
    };
    final Action undo = new Action()
    {
      final String OLD = backup;

      public ModelArea execute()
      {
        setText(OLD);
        setEnabled(false);
        return MODELAREA;
      }
    };
    MODELAREA.UNDO_MANAGER.addStep(undo, redo);
  }

  /**
   * setEnabled.
   * @param enabled boolean
   */
  public void setEnabled(boolean enabled)
  {
    TEXTFIELD.setEnabled(enabled);
    // Re-sets the current text so that it is trimmed, checked and resized again, and a "name"
    // change is fired.
    setText(getText());
  }

  /**
   * isEditable.
   * @return boolean
   */
  public boolean isEditable()
  {
    return TEXTFIELD.isEditable();
  }

  /**
   * Checks the text with the textfieldChecker, or else with the syntaxChecker.
   */
  private void checkText()
  {
    // A textfieldChecker takes precedence over the syntax checker; with neither, the text counts
    // as valid.
    if (textfieldChecker != null)
    {
      textfieldChecker.checkTextfield(this);
    }
    else
    {
      if (!checkSyntax())
      {
        setError(syntaxChecker.getLastError());
      }
      else
      {
        setNormal();
      }
    }
  }

  /**
   * This method just returns OVERLAY.getToolTipText().<br>
   * See also setToolTipText()
   * @return String
   */
  public String getToolTipText()
  {
    // Read from OVERLAY, since it lies on top and receives the mouse.
    return OVERLAY.getToolTipText();
  }

  /**
   * Adapts the standard layout for the textfield.
   */
  public void setNormal()
  {
    hasError = false;
    setToolTipText(getStandardToolTipText());
    // The old value is null, so the change is always fired, even when the text is unchanged.
    firePropertyChange("name", null, getText());
  }

  /**
   * Returns the standardTooltipText.
   * @return the standardTooltipText.
   */
  protected abstract String getStandardToolTipText();

  /** Redefined to use the tooltipText of OVERLAY, which lies above the text.
   * @param text see super
   */
  public void setToolTipText(String text)
  {
    OVERLAY.setToolTipText(text);
  }

  /**
   * hasError.
   * @return boolean
   */
  public boolean hasError()
  {
    return hasError;
  }

  /**
   * Sets the standard layout for errorfields.
   * @param msg the error message.
   */
  public void setError(final String msg)
  {
    hasError = true;
    setToolTipText(msg);
    // Fires the error message, not the text, as the new "name" value.
    firePropertyChange("name", null, msg);
  }

  /**
   * Checks the Syntax. Returns false if the syntax is not valid and true if
   * it is valid or no syntaxChecker is defined.
   * @return the result of the syntax check.
   */
  public boolean checkSyntax()
  {
    if (syntaxChecker != null)
    {
      boolean result = syntaxChecker.checkSyntax(getText());
      if (syntaxChecker.getStyle() != null)
      {
        // Each non-null style replaces the pane's document.
        TEXTFIELD.setDocument(syntaxChecker.getStyle());
      }
      return result;
    }
    else
    {
      return true;
    }
  }

  /**
   * This updates the textfield so it has the minimum size needed by the text.
   */
  protected void setNewSize()
  {
    final Dimension d = getMinimumSize();
    // Width only grows, while height always follows the text. A field 80 wide that needs 60 stays
    // 80; one that needs 100 becomes 100.
    if ((getWidth() < d.width)||(getHeight() != d.height))
    {
      setSize(d.width, d.height);
    }
  }

  /**
   * Removes leading and trailing whitespace.
   * @param text the string that will be cut.
   * @return the string without leading and trailing whitespace.
   */
  public static String cutEndStart(final String text)
  {
    // The text must not be null.
    return text.trim();
  }

  /**
   * Filters the text before it is set in the textfield.
   * Returns the string without leading and trailing whitespace.
   * @param text text.
   * @return the string without leading and trailing whitespace.
   */
  protected String filterText(String text)
  {
    return cutEndStart(text);
  }

  /**
   * Deletes the component.
   */
  public void delete()
  {
    // Drops the last-edited reference first so the listener does not keep a removed field. The
    // field must still have a parent.
    if (MODELAREA.DISABLED_LISTENER.getLastEdited() == this)
    {
      MODELAREA.DISABLED_LISTENER.setLastEdited(null);
    }
    getParent().remove(this);
    if (textfieldChecker != null)
    {
      textfieldChecker.deleteTextfield(this);
    }
  }

  /**
   * Sets the background to the default background, i.e GRAY.
   */
  public void setDefaultBackground()
  {
    setBackground(GraphicsSettings.GRAY_NORMAL);
  }

  /**
   * This method forces the minimal size to be large enough for the text
   * that is currently in the textfield and returns it.
   * @return the minimum size of this textfield.
   */
  public Dimension getMinimumSize()
  {
    Rectangle r = null;
    final Font font = this.getFont();
    // Read through the getter, so a subclass overriding it decides which checker is used here.
    final SyntaxChecker syntaxChecker = this.getSyntaxChecker();
    ArrayList<?> list = null;
    boolean correct = false;
    if (syntaxChecker != null)
    {
      correct = syntaxChecker.checkSyntax(getText());
    }
    // Segment styling is used only when the text passes the syntax check; otherwise the whole text
    // is measured in the plain font.
    if (correct && (syntaxChecker.getStyle() != null))
    {
      list = (ArrayList<?>) syntaxChecker.getStyle().getProperty("segments");
    }
    int index = 0;
    if ((list != null) && !list.isEmpty())
    {
      // entries come in pairs: segment length, then font style
      for (int i = 0; i < list.size(); i++)
      {
        // For example, "ab cd" with [2, BOLD, 3, null] measures "ab" in bold and " cd" in plain,
        // summing widths and keeping the larger height. Lengths must not run past the end of the
        // text, or substring throws.
        final String s = getText().substring(index, index + ((Integer) list.get(i)).intValue());
        index += ((Integer) list.get(i)).intValue();
        i++;
        final Font ft;
        final Integer style = (Integer) list.get(i);
        if (style != null)
        {
          ft = font.deriveFont(style.intValue());
        }
        else
        {
          ft = font;
        }
        final Rectangle r2 = getStringBounds(ft, TEXTFIELD, s);
        if (r == null)
        {
          r = r2;
        }
        else
        {
          if (r2.height > r.height)
          {
            r.height = r2.height;
          }
          r.width += r2.width;
        }
      }
    }
    else
    {
      r = getStringBounds(font, TEXTFIELD, getText());
    }
    return new Dimension(r.width, r.height);
  }

  //////////////////////STATIC//////////////////////
  
  /**
   * Calculates the size in pixel of a string in a textcomponent that uses the
   * font.
   * @param font the text will be calculated with this font.
   * @param comp this component will be used to get the render context.
   * @param text the text that will be calculated.
   * @return the bounds of the text in an textcomponent.
   */
  public static Rectangle getStringBounds(Font font, Component comp, String text)
  {
	FontMetrics fontmetrics = comp.getFontMetrics(font);
    FontRenderContext fontrendercontext = fontmetrics.getFontRenderContext();
    // Null text is measured as an empty string.
    Rectangle2D rec = font.getStringBounds(text == null ? "" : text,
      fontrendercontext);
    // Rounds up, with 0.5 added to the height: 15.2 gives 16, and 15.6 gives 17.
    return new Rectangle((int) Math.ceil(rec.getWidth()),
      (int) Math.ceil(rec.getHeight() + 0.5));
  }
  ////////////////////END OF STATIC//////////////////////
  
  /**
   * persist.
   * @return ComplexItem
   */
  public ComplexItem persist()
  {
    ComplexItem temp = new ComplexItem();
    // Saved as item "text_field" with the text under key "text".
    temp.name = "text_field";
    temp.addItem("text", getText());
    return temp;
  }

  /**
   * getName.
   * @return String
   */
  public String getName()
  {
    return getText();
  }
  ///////////////////////////GETTER-SETTER/////////////////////////////////////
  /** Redefined.
   * @see galvatix.text.TextComponent#getModelArea()
   * @return the modelArea.
   */
  public ModelArea getModelArea()
  {
    return MODELAREA;
  }

  /**
   * Sets the syntaxChecker.
   * @param syntaxChecker syntaxChecker.
   */
  public void setSyntaxChecker(final SyntaxChecker syntaxChecker)
  {
    this.syntaxChecker = syntaxChecker;
  }

  /**
   * Returns the syntaxChecker.
   * @return the syntaxChecker.
   */
  public SyntaxChecker getSyntaxChecker()
  {
    return syntaxChecker;
  }
}
