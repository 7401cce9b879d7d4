package galvatix.text;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import galvatix.DisabledListener;
import galvatix.GraphicsSettings;

/**
 * Handles left clicks on a Textfield. A single click marks it as last edited and highlights it; a
 * double click turns on editing.
 */
class TextfieldMouseListener
  extends MouseAdapter
{
  private DisabledListener disabledListener;
  /**
   * Constructor.
   * @param l DisabledListener
   */
  TextfieldMouseListener(final DisabledListener l)
  {
    disabledListener = l;
  }

  /**
   * mouseClicked.
   * @param e MouseEvent
   */
  public void mouseClicked(final MouseEvent e)
  {
    if (e.isConsumed())
    {
      return;
    }
    Textfield tf;
    if (e.getButton() == MouseEvent.BUTTON1)
    {
      // The source must be a Textfield; Textfield re-sources clicks to itself before dispatching
      // them to the pane.
      tf = (Textfield)e.getSource();
      disabledListener.setLastEdited(tf);
      if (e.getClickCount() == 1)
      {
        tf.setBackground(GraphicsSettings.GRAY_FOCUSED);
      }
      else if ((e.getClickCount() > 1) &&
        (!tf.isEditable()))
      {
        tf.setEditable(true);
        tf.setEnabled(true);
        // The keys typed next go to the text, not to the component focused before.
        tf.TEXTFIELD.requestFocusInWindow();
      }
    }
  }

}
