package galvatix.text;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.validate.TextfieldChecker;

/**
 * A Textfield whose background is drawn as a rounded rectangle.
 */
public abstract class RoundCornerTextfield
  extends Textfield
{
  /** Radius of the edges. */
  private static final byte CORNER_RADIUS = 5;

  /**
   * Constructor.
   * @param content content of the textfield.
   * @param modelArea belongs to
   * @param checker checks the content of the textfield.
   */
  public RoundCornerTextfield(final String content, final ModelArea modelArea,
    final TextfieldChecker checker)
  {
    super(content, modelArea, checker);
  }
  
  /** 
   * Redefined paint method, so the edges are rounded. 
   * @param g the graphics.
   */
  public void paint(Graphics g)
  {
    Graphics2D g2 = (Graphics2D) g;
    g.setColor(GraphicsSettings.stateColor);
    // Fills the corners with the state color first, so the area outside the rounded rectangle
    // blends into the enclosing state.
    g.fillRect(0, 0, this.getWidth(), this.getHeight());
    g2.setRenderingHint(
      RenderingHints.KEY_ANTIALIASING,
      GraphicsSettings.antialiasing);
    g2.setColor(getBackground());
    g2.fillRoundRect(0, 0, getWidth(),
      getHeight(), CORNER_RADIUS, CORNER_RADIUS);
    // Paints the inner text pane directly on top of the rounded background.
    TEXTFIELD.paint(g2);
  }

  /**   
   * return the minimal size.
   * @return the minimal size.
   */
  public Dimension getMinimumSize()
  {
    Dimension d = super.getMinimumSize();
    d.width += 1;
    return d;
  }
}
