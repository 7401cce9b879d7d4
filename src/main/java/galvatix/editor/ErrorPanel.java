package galvatix.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;

import galvatix.Language;
import galvatix.errors.ErrorManager;
import galvatix.errors.ReportListener;

/**
 * A panel that displays a list of errors. The errors are tied to the model
 * (actually the <code>ErrorManager</code>) that is currently displayed in the
 * main <code>Editor</code> Window.
 *
 * If an error appears, disappears or if the currently handled ErrorManager is
 * changed, this is detected and the list is refreshed.
 */
class ErrorPanel extends JPanel implements ReportListener {

    /**
     * Simple model for errors. The underlying list may change at all times;
     * rows in the table are binded to a row in the list.
     */
    private class ErrorTableModel extends AbstractTableModel {

        /**
         * columns in the displayed table.
         */
        private final String[] COLUMNS;

        /**
         * Constructor.
         *
         * @param columns the column headers
         */
        private ErrorTableModel(final String[] columns) {
            super();
            COLUMNS = columns;
        }

        @Override
        public Object getValueAt(final int rowIndex, final int columnIndex) {

            ErrorManager.Error e = ERRORS.get(rowIndex);
            switch (columnIndex) {
            case 0:
                // Column 0 shows the 1-based position in the sorted list. For example, row 0 shows
                // 1.
                return rowIndex + 1;
            case 1:
                return e.element.getName();
            // Every column after 1 shows the message.
            default:
                return e.message;
            }
        }

        @Override
        public String getColumnName(final int column) {
            return COLUMNS[column];
        }

        @Override
        public int getRowCount() {
            return ERRORS.size();
        }

        @Override
        public int getColumnCount() {
            return COLUMNS.length;
        }

        @Override
        public boolean isCellEditable(final int rowIndex, final int columnIndex) {
            return false;
        }
    }

    private static class ErrorCellRenderer extends DefaultTableCellRenderer {

        /**
         * One shared border adds 5 pixels of padding on the left and right of each cell.
         */
        private static final Border BORDER = BorderFactory
        .createEmptyBorder(0, 5, 0, 5);

        @Override
        public Component getTableCellRendererComponent(final JTable table,
                final Object value, final boolean isSelected,
                final boolean hasFocus, final int row, final int column) {
            Component c = super.getTableCellRendererComponent(table, value,
                                                              isSelected, hasFocus, row, column);
            // The border is set after the super call, which sets its own border, so this padding
            // replaces it.
            setBorder(BORDER);
            return c;
        }
    }

    /**
     * The model that holds the errors.
     */
    private ErrorManager em = null;
    /**
     * The table where the errors are displayed.
     */
    private JTable errorTable;
    /**
     * The errors.
     */
    private final List<ErrorManager.Error> ERRORS = new LinkedList<>();

    /**
     * Constructor.
     */
    ErrorPanel() {
        super();
        setLayout(new BorderLayout());
        String[] columnLabels = new String[]{"#",
                                             Language.getText("errorComponent"),
                                             Language.getText("errorDescription")};
        errorTable = new JTable(new ErrorTableModel(columnLabels));
        JTableHeader tableHeader = errorTable.getTableHeader();
        tableHeader.setReorderingAllowed(false);
        // The header keeps its font name and size and only becomes bold.
        tableHeader.setFont(new Font(tableHeader.getFont().getFontName(),
                                     Font.BOLD, tableHeader.getFont().getSize()));
        JScrollPane scrollPane = new JScrollPane(errorTable);
        scrollPane.setMinimumSize(new Dimension(500, 100));
        // The index of the last column, 2, is passed; that column is the one that absorbs width
        // changes.
        setupColumns(columnLabels.length - 1);
        errorTable.getColumnModel().getColumn(columnLabels.length - 1)
        .setPreferredWidth(700);
        // When the table is resized, the adjustment goes to the last column only.
        errorTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
        add(scrollPane);
    }

    /**
     * Setups the at whole table with rows/columns. Note that all cells of a
     * table have an ErrorCellRenderer.
     */
    private void setupColumns(int dynColumn) {
        TableColumn firstColumn = errorTable.getColumnModel().getColumn(0);
        // The row-number column is capped at 30 pixels.
        firstColumn.setMaxWidth(30);
        ErrorCellRenderer cr = new ErrorCellRenderer();
        firstColumn.setCellRenderer(cr);
        TableColumn secondColumn = errorTable.getColumnModel().getColumn(1);
        secondColumn.setPreferredWidth(200);
        secondColumn.setCellRenderer(cr);
        TableColumn thirdColumn = errorTable.getColumnModel().getColumn(dynColumn);
        // The description column cannot be resized by the user.
        thirdColumn.setResizable(false);
        thirdColumn.setCellRenderer(cr);
    }

    /**
     * Registers to the <code>ErrorManager</code> and sets it's errors to the
     * display.
     */
    void setErrorManager(final ErrorManager errorManager) {
        // Unregister from the previous manager so its reports no longer refresh this panel.
        // errorManager must not be null.
        if (em != null) {
            em.removeReportListener(this);
        }
        em = errorManager;
        em.addReportListener(this);
        showErrors(em.getAllErrors());
    }

    @Override
    public void errorReported(final ErrorManager.Error e, final ErrorManager errorManager) {
        // The whole list is reloaded from the reporting manager instead of applying the single
        // change.
        showErrors(errorManager.getAllErrors());
    }

    @Override
    public void errorRemoved(final ErrorManager.Error e, final ErrorManager errorManager) {
        showErrors(errorManager.getAllErrors());
    }

    /**
     * Set errors to be displayed and refresh list. The errors will be sorted
     * according to the component names.
     */
    private void showErrors(final Collection<ErrorManager.Error> errors) {
        // ERRORS is cleared and refilled rather than replaced, because the table model holds this
        // same list.
        ERRORS.clear();
        ERRORS.addAll(errors);
        ERRORS.sort(new Comparator<ErrorManager.Error>() {

            @Override
            public int compare(ErrorManager.Error e, ErrorManager.Error e2) {
                // Errors without an element sort first. For example, B, none, A becomes none, A,
                // B.
                if (e.element == null) {
                    if (e2.element == null) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else {
                    if (e2.element == null) {
                        return 1;
                    }
                }
                return e.element.getName().compareTo(e2.element.getName());
            }
        });
        errorTable.revalidate();
        errorTable.repaint();
    }
}
