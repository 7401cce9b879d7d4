package galvatix;

import javax.swing.JComponent;

/**
 * This interface defines methods for all components displayed in the {@link ModelArea}.
 * 
 * @see galvatix.ModelArea
 */
public interface ModelArtefact {

	/**
	 * Assigns an order position to this component relative to the given parent.
	 * 
	 * @param orderId
	 *            the order position
	 * @param parentId
	 *            the id of the parent
	 */
	public int reorder(int orderId, long parentId);

	public void delete();

	public String getName();
	
	public ModelArea getModelArea();
	
	/**
	 * The Swing component that shows this artefact in the ModelArea.
	 */
	public JComponent getComponent();
}
