/*
 * Wires the colour dialog to the global drawing settings. Each radio button picks which swatch the
 * chooser writes to, and toColor holds that choice. A colour picked in the chooser becomes that
 * swatch's background, and a background listener on each swatch copies it into the static
 * GraphicsSettings fields and repaints the model area. The checkbox sets the antialiasing hint,
 * and the reset button restores the defaults through the same swatch path. The dialog must be
 * fully built before the controller, and showDialog blocks until the modal dialog closes.
 */
package galvatix.editor;

import java.awt.Color;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;
import javax.swing.WindowConstants;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.Utilities;

/**
 * Controls the ColorDialog.
 */
class ColorDialogController extends WindowAdapter implements
        PropertyChangeListener, ActionListener {

    /**
     * The ColorDialog this Controller reacts to.
     */
    private ColorDialog dialog;
    /**
     * This is the instance where the information of the color chooser is
     * currently directed to.
     */
    private JComponent toColor;
    /**
     * The model area that is repainted when the settings change.
     */
    private ModelArea modelarea;

    /**
     * Constructor.
     *
     * @param dialog The dialog this controller controls.
     * @param modelarea The model area to repaint on changes.
     */
    ColorDialogController(final ColorDialog dialog, final ModelArea modelarea) {
        super();
        this.dialog = dialog;
        this.modelarea = modelarea;
        initDialog();
        this.dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.dialog.addWindowListener(this);
        this.dialog.setResizable(false);
    }

    /**
     * Because the dialog is modal, setVisible does not return until it is closed; with no owner,
     * 10,10 is a screen position.
     */
    void showDialog() {
        dialog.setModal(true);
        dialog.setLocation(10, 10);
        dialog.setVisible(true);
    }

    /**
     * initializes the logic of the dialog.
     */
    private void initDialog() {
        dialog.getText().addActionListener(this);
        dialog.getState().addActionListener(this);
        // The text button starts selected and toColor is set to match, so picks go to the text
        // swatch until the state button is clicked.
        dialog.getText().setSelected(true);
        toColor = dialog.getTextColor();
        dialog.getColorChooserPanel().addPropertyChangeListener(this);
        // setSelected fires no action event, so loading the stored setting here does not call
        // switchAntialiasing.
        dialog.getAntialiasing().setSelected(GraphicsSettings.isAntialiasing());
        dialog.getAntialiasing().addActionListener(this);
        dialog.getResetButton().addActionListener(this);
        // Runs whenever the swatch background changes, whether from the chooser or from setColors,
        // so GraphicsSettings stays equal to what the swatch shows.
        dialog.getTextColor().addPropertyChangeListener("background",
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        GraphicsSettings.textColor = dialog.getTextColor()
                        .getBackground();
                        modelarea.repaint();
                    }
                });
        dialog.getStateColor().addPropertyChangeListener("background",
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent e) {
                        GraphicsSettings.stateColor = dialog.getStateColor()
                        .getBackground();
                        modelarea.repaint();
                    }
                });
        // Loads the stored colours into the swatches after their listeners exist; any listener
        // that fires writes the same colour back.
        setColors();
    }

    @Override
    public void propertyChange(PropertyChangeEvent e) {
        // Other property changes of the chooser panel are ignored. Example: with the state button
        // selected, picking red makes the state swatch red, whose listener sets
        // GraphicsSettings.stateColor to red and repaints.
        if (e.getNewValue() instanceof Color) {
            Color c = (Color) e.getNewValue();
            toColor.setBackground(c);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == dialog.getText()) {
            toColor = dialog.getTextColor();
        } else if (e.getSource() == dialog.getState()) {
            toColor = dialog.getStateColor();
        } else if (e.getSource() == dialog.getAntialiasing()) {
            switchAntialiasing();
        } else if (e.getSource() == dialog.getResetButton()) {
            resetSettings();
        } else {
            String msg = "no suitable object for \"" + e.getSource()
            + "\" found";
            Utilities.getLogger().warning(msg);
        }
    }

    /**
     * reset fontcolor, statecolor and antialiassing
     */
    private void resetSettings() {
        // The checkbox is selected, then switchAntialiasing is called directly because setSelected
        // fires no action event. The defaults go into GraphicsSettings first so that setColors can
        // push them into the swatches.
        dialog.getAntialiasing().setSelected(true);
        switchAntialiasing();
        GraphicsSettings.stateColor = GraphicsSettings.DEFAULT_STATE_COLOR;
        GraphicsSettings.textColor = GraphicsSettings.DEFAULT_TEXT_COLOR;
        setColors();
    }

    private void setColors() {
        dialog.getStateColor().setBackground(GraphicsSettings.stateColor);
        dialog.getTextColor().setBackground(GraphicsSettings.textColor);
    }

    private void switchAntialiasing() {
        // Reads the checkbox state instead of toggling, so calling it twice leaves the same
        // setting.
        if (dialog.getAntialiasing().isSelected()) {
            GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_ON;
        } else {
            GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_OFF;
        }
        modelarea.repaint();
    }
}
