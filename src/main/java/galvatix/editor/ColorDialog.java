/*
 * Builds the colour settings window as a five-row grid: a text radio button with its colour
 * swatch, a state radio button with its swatch, the first panel of a JColorChooser, an
 * antialiasing checkbox and a reset button. The dialog registers no listeners of its own. It only
 * exposes its components through package-level getters so ColorDialogController can wire them. The
 * two radio buttons share one ButtonGroup, so choosing one deselects the other. The constructor
 * lays out all components before sizing, because the minimum size is taken from the packed result.
 */
package galvatix.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.colorchooser.AbstractColorChooserPanel;

import galvatix.Language;

/**
 * View for ColorDialogController. This Panel contains the colours for fonts and
 * states and an option to enable/disable antialiasing.
 */
class ColorDialog extends JDialog {

    /**
     * Each call returns a new object with a 5-pixel left inset. Callers change the insets in place
     * (for example insets.right = 5 for the swatches), and a shared object would carry those
     * changes into other rows.
     */
    private static GridBagConstraints getStandardGridBagConstraints() {
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(0, 5, 0, 0);
        return c;
    }

    /**
     * A simple JPanel that renders a border around itself.
     */
    private class ColorPanel extends JPanel {

        /**
         * The swatch has no content, so its background colour is all it shows. The black line
         * border keeps it visible even when that colour matches the dialog.
         */
        private ColorPanel() {
            super();
            this.setBorder(BorderFactory.createLineBorder(Color.BLACK));
        }
    }

    /**
     * Taken from a JColorChooser in createDialog; the controller listens for its property changes
     * to learn the picked colour.
     */
    private AbstractColorChooserPanel colorChooserPanel = null;
    private JRadioButton text, state;
    /**
     * Swatches whose background holds the text and state colours; the controller writes into them
     * and listens for their background changes.
     */
    private JPanel textColor, stateColor;
    private JCheckBox antialiasing;
    private JButton reset;

    /**
     * Constructor - initializes lay-outs and necessary elements.
     */
    ColorDialog() {
        super();
        createDialog();
        // Must follow createDialog, since pack only measures components that have already been
        // added.
        shapeSize();
        setIconImage(Editor.applicationIcon);
        setTitle(Language.getText("chooseColors"));
    }

    /**
     * create elements and organize them in the dialog (lay-out).
     */
    private void createDialog() {
        ButtonGroup group = new ButtonGroup();

        GridBagLayout layout = new GridBagLayout();
        this.setLayout(layout);

        text = new JRadioButton(Language.getText("text"));
        group.add(text);
        GridBagConstraints c = getStandardGridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        layout.setConstraints(this.text, c);
        this.add(text);

        // Spans two columns from column 1 with weightx .5 so the swatch takes the spare width; the
        // extra right inset of 5 keeps it off the dialog edge.
        textColor = new ColorPanel();
        c = getStandardGridBagConstraints();
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 0;
        c.weightx = .5;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets.right = 5;
        layout.setConstraints(textColor, c);
        this.add(textColor);

        state = new JRadioButton(Language.getText("states"));
        group.add(state);
        c = getStandardGridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        c.gridx = 0;
        c.weightx = 0;
        c.gridy = 1;
        c.anchor = GridBagConstraints.WEST;
        layout.setConstraints(this.state, c);
        this.add(state);

        stateColor = new ColorPanel();
        c = getStandardGridBagConstraints();
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 1;
        c.insets.right = 5;
        c.weightx = .5;
        c.gridwidth = 2;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(stateColor, c);
        this.add(stateColor);

        JColorChooser cc = new JColorChooser();
        // Only the first of the chooser's panels is used; the JColorChooser itself is never added
        // to the dialog.
        colorChooserPanel = cc.getChooserPanels()[0];
        c = getStandardGridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 2;
        c.gridwidth = 2;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(colorChooserPanel, c);
        // Adding the panel to this dialog on the next line reparents it, since a Swing component
        // has only one parent, so it appears here and not inside the chooser.
        cc.setPreviewPanel(colorChooserPanel);
        this.add(colorChooserPanel);

        antialiasing = new JCheckBox(Language.getText("antialiasing"));
        c = getStandardGridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 3;
        c.weightx = 0;
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        layout.setConstraints(antialiasing, c);
        this.add(antialiasing);

        reset = new JButton(Language.getText("reset"));
        reset.setToolTipText(Language.getText("resetColors"));
        c = getStandardGridBagConstraints();
        c.gridx = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridy = 4;
        c.gridwidth = 2;
        c.weightx = 0;
        c.insets.top = 10;
        c.anchor = GridBagConstraints.WEST;
        // NONE replaces the HORIZONTAL fill set above, so the button keeps its preferred width
        // instead of stretching across both columns.
        c.fill = GridBagConstraints.NONE;
        layout.setConstraints(reset, c);
        this.add(reset);
    }

    /**
     * sets the minimum size to the packed size plus a small margin.
     */
    private void shapeSize() {
        // Example: a packed size of 400 by 300 gives a minimum of 410 by 310.
        pack();
        Dimension minSize = getSize();
        minSize.height += 10;
        minSize.width += 10;
        setMinimumSize(minSize);
    }

    AbstractColorChooserPanel getColorChooserPanel() {
        return colorChooserPanel;
    }

    JButton getResetButton() {
        return reset;
    }

    JRadioButton getText() {
        return text;
    }

    JComponent getTextColor() {
        return textColor;
    }

    JRadioButton getState() {
        return state;
    }

    JComponent getStateColor() {
        return stateColor;
    }

    JCheckBox getAntialiasing() {
        return antialiasing;
    }
}
