/*
 * Draws a button as a rounded rectangle outline, with the State.FAT stroke while the mouse is over
 * it and Line.NORMAL otherwise. It listens to its own mouse events: entering and leaving set the
 * hover flag and repaint, while clicks, presses and releases do nothing.
 */
package galvatix.state;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

import galvatix.transition.Line;

class UpButton
  extends JComponent
  implements MouseListener
{

  /**
   * Written by mouseEntered and mouseExited, read by paint.
   */
  boolean mouseOver = false;

  /**
   * Constructor.
   */
  UpButton()
  {
    setOpaque(false);
    setEnabled(true);
    // Registers itself, so hover events on this button reach its own handlers.
    addMouseListener(this);
  }

  /**
   * paint.
   * @param g Graphics
   */
  public void paint(final Graphics g)
  {
    final Graphics2D g2 = (Graphics2D) g;
    if (mouseOver)
    {
      g2.setStroke(State.FAT);
      // The hover outline is one pixel larger: on a 20x20 button it is 18x18, against 17x17 below.
      g2.drawRoundRect(1, 1, getWidth() - 2, getHeight() - 2, 5, 5);
    }
    else
    {
      g2.setStroke(Line.NORMAL);
      g2.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, 5, 5);
    }
  }

  ///////////////Mouselistener////////////////////////////////////////////
  /**
   * mouseClicked.
   * @param mouseEvent MouseEvent
   */
  public void mouseClicked(MouseEvent mouseEvent)
  {
  }

  /**
   * mousePressed.
   * @param mouseEvent MouseEvent
   */
  public void mousePressed(MouseEvent mouseEvent)
  {
  }

  /**
   * mouseReleased.
   * @param mouseEvent MouseEvent
   */
  public void mouseReleased(MouseEvent mouseEvent)
  {
  }

  /**
   * mouseEntered.
   * @param mouseEvent MouseEvent
   */
  public void mouseEntered(MouseEvent mouseEvent)
  {
    mouseOver = true;
    // Without repaint the new flag would not show until some other redraw.
    repaint();
  }

  /**
   * mouseExited.
   * @param mouseEvent MouseEvent
   */
  public void mouseExited(MouseEvent mouseEvent)
  {
    mouseOver = false;
    repaint();
  }
}
