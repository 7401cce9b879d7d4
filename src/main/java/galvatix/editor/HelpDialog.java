/*
 * Shows a hint in a modal, undecorated balloon cut to a rounded 300 by 150 shape. With a null
 * layout every child is placed by hand: a painted rounded background, a checkbox, a close button
 * and a large centred label in front. Mouse press and drag listeners let the user move the window
 * by dragging it. showDialog starts a growth animation, blocks while the dialog is open, then
 * returns the checkbox state.
 */
package galvatix.editor;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.RoundRectangle2D;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.Utilities;
import galvatix.text.Textfield;

/**
 * Dialog that displays a help-hint in a balloon. A component is specified
 * and the dialog is placed relative to it; the dialog is modal.
 * <p>
 * When the dialog is closed, it returns true if the checkbox "don't show
 * again" was selected.
 */
class HelpDialog extends JDialog {

    /**
     * Point of the last press relative to the dialog, used by the drag listener.
     */
    private int pressX, pressY;
    private final static int WIDTH = 300, HEIGHT = 150, BORDER = 10;
    private JCheckBox cb = null;

    HelpDialog(final Component owner) {
        super();
        setSize(WIDTH, HEIGHT);
        setUndecorated(true);
        setResizable(false);
        addMouseListener(new MouseAdapter() {

            @Override
            public void mousePressed(final MouseEvent e) {
                pressX = e.getX();
                pressY = e.getY();
            }
        });
        addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseDragged(final MouseEvent e) {
                // Shifts the window by the offset between the drag point and the press point.
                // Example: pressed at (20, 30) and dragged to (25, 32), it moves 5 right and 2
                // down. Since the event is relative to the window, which has moved, the grabbed
                // point stays under the cursor.
                setLocation(getX() + e.getX() - pressX, getY() + e.getY() - pressY);
            }
        });
        setBackground(null);
        // A null layout keeps the sizes and locations set in fillFrame.
        setLayout(null);
        // owner is used only for placement; the dialog is created without one.
        setLocationRelativeTo(owner);
        setModal(true);

        // create shape and apply
        double arc = 20.;
        // x and y stay 0, and the arc of 20 matches the BORDER * 2 arc the background is painted
        // with.
        RoundRectangle2D.Double shape = new RoundRectangle2D.Double();
        shape.archeight = arc;
        shape.arcwidth = arc;
        shape.height = HEIGHT;
        shape.width = WIDTH;
        setShape(shape);
        fillFrame();
    }

    /**
     * Show the help.
     *
     * @return Whether the checkbox "don't show again" was checked.
     */
    boolean showDialog() {
        // The animation runs on its own thread because setVisible blocks on a modal dialog; each
        // resize is handed to the event thread. The height grows from 0 to 150 in 5-pixel steps
        // every 15 ms, which is 31 steps of about 465 ms in total.
        new Thread("resizeThread") {

            @Override
            public void run() {
                int h = 0;
                try {
                    while (h <= HEIGHT) {
                        sleep(15L);
                        // h changes on each pass, so a final copy is handed to the lambda.
                        final int height = h;
                        SwingUtilities.invokeLater(() -> setSize(WIDTH, height));
                        repaint();
                        h += 5;
                    }
                } catch (InterruptedException e) {
                    Utilities.getLogger().log(Level.FINE, "resizing interrupted", e);
                }
            }
        }.start();
        setVisible(true);
        // Read only after setVisible returns, when the dialog has closed.
        return cb == null ? false : cb.isSelected();
    }

    /**
     * Fill the frame with the content.
     */
    private void fillFrame() {
        JLabel text = new JLabel() {

            @Override
            public void paint(final Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                // Follows the global antialiasing setting that the colour dialog changes.
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    GraphicsSettings.antialiasing);
                super.paint(g2);
            }
        };
        // The size is scaled by 1.5 and truncated, so a 13-point font gives 19.
        text.setFont(new Font(text.getFont().getName(), Font.PLAIN,
                              (int) (text.getFont().getSize() * 1.5)));
        text.setText("<html><b>" + Language.getText("hint") + ":</b><br/>"
                     + Language.getText("clickRight") + "</html>");
        text.setHorizontalAlignment(JLabel.CENTER);
        text.setVerticalAlignment(JLabel.CENTER);
        text.setForeground(Color.BLACK);
        text.setLocation(0, 0);
        text.setSize(WIDTH, HEIGHT);

        JComponent border = new JComponent() {

            @Override
            public void paint(final Graphics g) {
                Graphics2D g2 = (Graphics2D) g;
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                                    GraphicsSettings.antialiasing);
                g2.setColor(GraphicsSettings.stateColor);
                // Width and height are one less than the dialog so the 1-pixel outline drawn next
                // stays inside the window.
                g2.fillRoundRect(0, 0, HelpDialog.WIDTH - 1, HelpDialog.HEIGHT - 1, BORDER * 2,
                                 BORDER * 2);
                g2.setColor(Color.GRAY);
                g2.drawRoundRect(0, 0, HelpDialog.WIDTH - 1, HelpDialog.HEIGHT - 1, BORDER * 2,
                                 BORDER * 2);
            }
        };
        border.setLocation(0, 0);
        border.setSize(WIDTH, HEIGHT);

        // button to close the dialoge.
        JButton close = new JButton(Language.getText("close"));
        close.setMargin(new Insets(0, 1, 0, 1));
        // The darker state colour is only applied under a look and feel other than the system one.
        if (!UIManager.getSystemLookAndFeelClassName().equals(
                UIManager.getLookAndFeel().getClass().getName())) {
            close.setBackground(GraphicsSettings.stateColor.darker());
        }
        close.setSize(close.getPreferredSize());
        // Bottom-right corner with a 10-pixel margin; a 60 by 24 button lands at (230, 116).
        close.setLocation(WIDTH - BORDER - close.getWidth(),
                          HEIGHT - BORDER - close.getHeight());

        close.addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(final MouseEvent e) {
                dispose();
            }
        });

        // checkbox to hide future help
        cb = new JCheckBox(Language.getText("notShow"));
        Rectangle cbSize = Textfield.getStringBounds(cb.getFont(), cb,
                                                     cb.getText());
        cb.setSize(cbSize.width + 30, cbSize.height);
        cb.setSize(cb.getPreferredSize());
        cb.setBackground(GraphicsSettings.stateColor);
        // Bottom-left corner, mirroring the close button.
        cb.setLocation(BORDER, HEIGHT - cb.getHeight() - BORDER);

        add(border);
        // Each component inserted at index 0 goes in front of those added before it. The label
        // ends up in front, then the close button, then the checkbox, with the background behind
        // all of them.
        add(cb, 0);
        add(close, 0);
        add(text, 0);
    }
}
