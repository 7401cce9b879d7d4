/*
 * Context menu for join-type nodes, forks included, that adds a rotate item to the standard
 * component menu; each rotation is recorded as one undoable step.
 */
package galvatix.pseudo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;

import galvatix.Language;
import galvatix.popup.ModelComponentPopup;

class JoinPopup extends ModelComponentPopup {

	JoinPopup(String label, JoinState state) {
		super(label, state);
		JMenuItem rotate = new JMenuItem(Language.getText("rotate"), RotateIcon.ICON);
		rotate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				state.getModelArea().UNDO_MANAGER.initiateStep();
				state.rotate();
				state.getModelArea().UNDO_MANAGER.finishStep();
			}
		});
		add(rotate);
	}
	
}
