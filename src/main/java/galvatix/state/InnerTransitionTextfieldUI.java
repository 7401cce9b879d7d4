package galvatix.state;

import java.awt.Rectangle;

import javax.swing.plaf.basic.BasicTextPaneUI;

class InnerTransitionTextfieldUI extends BasicTextPaneUI {

	protected Rectangle getVisibleEditorRect() {
		Rectangle r = super.getVisibleEditorRect();
		// Position and height stay as computed; only the width is reported as unlimited. A field
		// of size zero has no rectangle.
		if (r != null) {
			r.width = Integer.MAX_VALUE;
		}
		return r;
	}
}
