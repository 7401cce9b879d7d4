/*
 * Shows a modal list of errors owned by the given frame. Each error is wrapped in an item whose
 * toString gives the bold element name and the message. The items are sorted by element name and
 * fill a JList in a scroll pane, between an explanatory label and a close button. All the work
 * happens in the constructor; the caller still has to make the dialog visible.
 */
package galvatix.editor;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import galvatix.Language;
import galvatix.errors.ErrorManager;

/**
 * This Dialog shows a list of errors in a simple table.
 * <p>
 * This dialog is modal. A frame must be specified.
 */
class ErrorListDialog extends JDialog {

    /**
     * Wraps an Error for display in the list.
     */
    private static class ErrorListItem {

        private ErrorManager.Error e;

        private ErrorListItem(ErrorManager.Error e) {
            this.e = e;
        }

        @Override
        public String toString() {
            // JList's default renderer displays toString, and the html wrapper lets the element
            // name be bold; element must be non-null here.
            return "<html><b>" + e.element.getName() + "</b>: "
            + e.message + "</html> ";
        }
    }

    /**
     * Constructor.
     */
    ErrorListDialog(final Collection<ErrorManager.Error> errors, JFrame f) {
        super(f);

        setTitle(Language.getText("generationErrors"));
        setModal(true);

        List<ErrorListItem> items = errors.stream()
            .map(e -> new ErrorListItem(e)).collect(Collectors.toList());
        items.sort(new Comparator<ErrorListItem>() {

            @Override
            public int compare(ErrorListItem e1, ErrorListItem e2) {
                // Ascending, case-sensitive String order, so a name "B" sorts before "a".
                return e1.e.element.getName().compareTo(e2.e.element.getName());
            }

        });

        JList<ErrorListItem> list = new JList<>(
            items.toArray(new ErrorListItem[0]));
        JScrollPane errorListScrollPane = new JScrollPane(list);

        getContentPane().setLayout(new GridBagLayout());

        // One constraints object serves all three rows; later rows change only some fields, so
        // gridx 0, weightx .5 and the others carry over.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(10, 5, 10, 5);
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weightx = .5;
        gridBagConstraints.weighty = 0;
        JLabel label = new JLabel("<html>" + Language.getText("generationFailed")
                                  + "</html>");
        getContentPane().add(label, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(0, 5, 10, 5);
        // Only the list row has vertical weight, so extra height on resize goes to the list.
        gridBagConstraints.weighty = .5;
        getContentPane().add(errorListScrollPane, gridBagConstraints);

        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.fill = GridBagConstraints.NONE;
        gridBagConstraints.weighty = 0;
        JButton button = new JButton(Language.getText("close"));
        getContentPane().add(button, gridBagConstraints);
        button.addActionListener(e -> dispose());

        pack();
        setLocationRelativeTo(f);
        // The 300 by 200 minimum is set after pack and limits resizing from then on.
        setMinimumSize(new Dimension(300, 200));
    }

}
