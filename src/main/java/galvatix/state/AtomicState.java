package galvatix.state;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JMenuItem;

import persistence.ComplexItem;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.ParentComponent;
import galvatix.comment.Comment;
import galvatix.popup.ParentComponentPopup;
import galvatix.popup.StateIcon;
import galvatix.pseudo.EndState;
import galvatix.pseudo.StartState;
import galvatix.undo.Action;

/**
 * An {@code AtomicState} may contain {@code State}s, {@code PseudoState}s and
 * {@code TextComment}s. Unlike its name it may still be divided into different
 * regions which may also contain the child components of the {@code AtomicState}
 * .
 */
public class AtomicState extends State {

	public static final String REGIONS = "regions";
	/**used head for iteratively look up all {@code Region}s*/
	private Region head;
	/**keeps reference to the last {@code Region} that was highlighted through
	 * mouse cursor moving to track a removal request.*/
	private Region lastHighlightedRegion;
	/**The {@code JMenuItem} that is used to remove {@code Region}s*/
	private JMenuItem regionRemoveItem = new JMenuItem(Language.getText("removeRegion"), RegionRemoveIcon.ICON);

	/**
	 * Only just {@code CreateAtomicState(int, int, ModelArea)} has access to call the
	 * constructor
	 */
	private AtomicState(int x, int y, ModelArea modelarea) {
		// Starts with exactly one Region, so removing is disabled until a second one exists.
		super(x, y, modelarea);
		addFirstRegion();
		regionRemoveItem.setEnabled(false);
	}

	public void mouseHasExited() {
		super.mouseHasExited();
		//make sure that no region will show a colored border
		Region region = head;
		while (region != null) {
			region.mouseOver = false;
			region = region.bottomRegion;
		}
	}

	public Region getChildRegion() {
		return head;
	}

	public void setToolTipText(String text) {
		super.setToolTipText(text);
		Region region = head;
		while (region != null) {
			region.setToolTipText(text);
			region = region.bottomRegion;
		}
	}

	/**
	 * Finds the {@code Region} in which the {@code ModelComponent} was
	 * detected. And sets the value for the internal variable
	 * lastHighlightedRegion. It starts searching with the head {@code Region}.
	 * This method needs to be called in prior to a {@code ModelComponent} we
	 * want to add will be exactly added to one specific {@code Region}.
	 * 
	 * @param mouseEvent holds actual location reference
	 */
	private void searchRegion(MouseEvent mouseEvent) {
		// Region hits are tested at x = 3 in region coordinates, so only the vertical position of
		// the event picks a region.
		translatePoint(mouseEvent, this);
		Region region = head;
		lastHighlightedRegion = null;
		//if we get out of scope because the physicalparent right above the actual state
		//physicalparent was highlighted
		//its safe to return 'cause eventually no region will be set
		if (mouseEvent.getY() < region.getY()) {
			return;
		}
		while (true) {
			if (region.contains(3, mouseEvent.getY() - region.getY())) {
				region.mouseOver = true;
				lastHighlightedRegion = region;
			} else {
				region.mouseOver = false;
			}
			// Every Region gets its mouseOver flag recomputed and repainted, so at most the hit
			// Region keeps a highlighted border.
			region.repaint();
			if (region.bottomRegion == null) {
				break;
			}
			region = region.bottomRegion;
		}

	}

	public void addChildComponentAt(ModelComponent child, MouseEvent mouseEvent) {
		mouseEvent.translatePoint(-getX(), -getY());
		mouseEvent.setSource(this);
		searchRegion(mouseEvent);
		// The Region is set before addChildComponent runs, so its own center-based lookup is
		// skipped for this child.
		child.setRegion(lastHighlightedRegion);
		if (getPhysicalParent() != this) {
			addChildComponent(child);
			mouseOver = true;
			repaint();
		}
	}

	/**
	 * Searching through the {@code Regions} of the {@code
	 * AtomicState} find the {@code Region} where the
	 * {@code ModelComponent} is located if not already set because it was
	 * manually added.
	 * 
	 */
	public void addChildComponent(ModelComponent child) {
		super.addChildComponent(child);
		if (child.getRegion() == null) {
			// The child's vertical center relative to this state decides its Region, e.g. child y
			// 150, height 20, state y 100 gives 60.
			int y = child.getY() - getY() + child.getHeight() / 2;
			if (y < head.getY()) {
				child.setRegion(head);
			} else {
				Region region = head;
				while (true) {
					if (region.contains(3, y - region.getY())) {
						child.setRegion(region);
						break;
					} else if (region.bottomRegion == null) {
						child.setRegion(region);
						break;
					}
					region = region.bottomRegion;
				}
			}
		}
	}

	public static AtomicState CreateAtomicState(int x, int y, ModelArea modelarea) {
		final AtomicState STATE = new AtomicState(x, y, modelarea);

		// Each menu action below wraps its change in one undo step.
		STATE.menu.setName("STATE");

		ParentComponentPopup popup = new ParentComponentPopup("", STATE);
		concatPopupMenu(STATE.menu, popup);
		//new Region remove MenuItem
		STATE.regionRemoveItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				STATE.modelarea.UNDO_MANAGER.initiateStep();
				STATE.removeRegion();
				STATE.modelarea.UNDO_MANAGER.finishStep();
			}

		});
		STATE.menu.add(STATE.regionRemoveItem);
		//new Region add MenuItem
		JMenuItem regionAddItem = new JMenuItem(Language.getText("addRegion"), RegionAddIcon.ICON);
		regionAddItem.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				STATE.modelarea.UNDO_MANAGER.initiateStep();
				STATE.addRegionAtPoint();
				STATE.modelarea.UNDO_MANAGER.finishStep();
			}
		});
		STATE.menu.add(regionAddItem);

		// Lays out the single initial Region below whatever the superclass places first.
		STATE.placeInnerComponents();
		return STATE;
	}

	public StartState newStartState() {
		//calculating and providing location data for the StartState
		//and adding 
		if (mousePoint.y <= head.getY()) {
			// New components are put one pixel below the top of the head Region so they land
			// inside a Region; mousePoint is relative to this state, hence adding getX and getY.
			mousePoint.y = head.getY() + 1;
		}
		StartState STARTSTATE = StartState.CreateStartState(mousePoint.x + getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(STARTSTATE);
		newComponentAdded(STARTSTATE);
		return STARTSTATE;
	}

	public EndState newEndState() {
		//calculating and providing location data for the EndState
		//and adding 
		if (mousePoint.y <= head.getY()) {
			mousePoint.y = head.getY() + 1;
		}
		EndState ENDSTATE = EndState.CreateEndState(mousePoint.x + getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(ENDSTATE);
		newComponentAdded(ENDSTATE);
		return ENDSTATE;
	}

	/**
	 * Places the {@code Region}s and also the child components. Child
	 * components are set to the {@code Region} under which they are
	 * located, which means each {@code Region} holds his child components in
	 * its {@code STATES} set. This way the size and also the location of
	 * the {@code ModelComponent} can be adjusted.
	 */
	final int placeInnerComponents() {
		//after the parent component has placed the TextComments.
		int y = super.placeInnerComponents();
		// The Regions start where the superclass layout ended; children and the state height shift
		// by the same amount to keep their offsets to the Regions.
		int difference = y - head.getY();
		List<ModelComponent> copy = new ArrayList<ModelComponent>();
		copy.addAll(CHILD_COMPONENTS);
		for (ModelComponent state : copy) {
			state.moveWithParent(0, difference);
		}
		setSize(getWidth(), getHeight() + difference);
		Region actual = head;
		// A 10 pixel margin is kept at the bottom; upper Regions are clipped to it unless their
		// upperBound reaches past it.
		int bottomLimit = getHeight() - 10;
		int regionWidth = getWidth() - 2;
		while (actual.bottomRegion != null) {
			if (y + actual.getHeight() > bottomLimit) {
				//nozzle, if one of the upper Regions has to become higher over the
				//bottom boundaries of the AtomicState cause of a just added PseudoState
				if (bottomLimit <= actual.upperBound()) {
					actual.setBounds(1, y, regionWidth, actual.upperBound() - y);
				} else {
					actual.setBounds(1, y, regionWidth, bottomLimit - y);
				}
			} else {
				actual.setBounds(1, y, regionWidth, actual.getHeight());
			}
			y += actual.getHeight();
			actual = actual.bottomRegion;
		}
		// The last Region takes all remaining height, so the returned y equals the state height.
		actual.setBounds(1, y, regionWidth, getHeight() - y);
		y += actual.getHeight();
		return y;
	}

	/**
	 * The first region is always addressed by the head member variable.
	 */
	private void addFirstRegion() {
		Region region = new Region(this, modelarea.UNDO_MANAGER);
		region.addMouseMotionListener(moveListener);
		region.setToolTipText(getToolTipText());
		region.addMouseListener(clickListener);
		region.addMouseListener(popupSelectListener);
		region.addMouseMotionListener(resizeListener);
		this.add(region);
		head = region;
	}

	/**
	 * Not necessarily public, but helpful to have access from the {@code
	 * ParentComponent} level. It adds a {@code NorthRegion} on top of the
	 * {@code Region} list
	 * 
	 * @param headRegion the {@code NorthRegion} that becomes the new head
	 */
	public final void addRegionAtHead(NorthRegion headRegion) {
		headRegion.setToolTipText(getToolTipText());
		head.headRegion = headRegion;
		headRegion.bottomRegion = head;
		this.add(headRegion);
		//now give the correct mouselistener
		headRegion.addMouseListener(popupSelectListener);
		headRegion.addMouseListener(clickListener);
		regionRemoveItem.setEnabled(true);
		// The new head takes the old head's place and the whole old chain moves down by its
		// height.
		headRegion.setLocation(head.getX(), head.getY());
		moveRegion(head, headRegion.getHeight());
		head = headRegion;
		placeInnerComponents();
	}

	/**Method to detect a place to put a new {@code Region} into
	 * free space detecting the mouse point of this {@code AtomicState}*/
	void addRegionAtPoint() {
		addRegionAtPoint(mousePoint);
	}

	/**
	 * A null point, e.g. no recorded mouse position, adds no Region and no undo step.
	 */
	void addRegionAtPoint(Point whereToSplit) {
		if (whereToSplit == null) {
			return;
		}
		//we have a valid mousePoint location
		//and with valid, we mean, we cant touch the head and we are not at lower
		//Region.lowerLimit from the head border
		//Notice: NorthRegion is also a minimum of 10 pixels of height. 

		//so for splitting Regions under the head it will have to be at least 10 pixels lower
		//same we will also spare 10 pixels space at the tail.
		NorthRegion REGION = new NorthRegion(this, modelarea.UNDO_MANAGER);
		//since the NorthRegion inserts always below the selected Region the REGION.REMOVE action
		//will come to a first active state in the array, while region.ADD will come last. so
		//reversing the REDO order
		modelarea.UNDO_MANAGER.setReversedRedoOrder();
		//first of all decide whether we add a NorthRegion on highest level
		//this check is easy
		if (whereToSplit.y <= head.getY()) {
			setSize(getWidth(), getHeight() + REGION.getHeight());
			addRegionAtHead(REGION);
		} else {
			//find the Region that contains the split point, or the lowest Region
			Region bottom;
			// Stops on the Region whose interval (top, bottom] holds the split point, or on the
			// last Region.
			for (bottom = head; bottom.bottomRegion != null;) {
				if (bottom.getY() < whereToSplit.y && whereToSplit.y <= (bottom.getY() + bottom.getHeight())) {
					break;
				}
				bottom = bottom.bottomRegion;
			}
			List<ModelComponent> copy = new ArrayList<ModelComponent>();
			copy.addAll(bottom.STATES);
			for (ModelComponent modelcomponent : copy) {
				int componentY = modelcomponent.getY() - getY();
				//if the split point lies below the center point of the component
				if (!(whereToSplit.y <= (componentY + modelcomponent.getHeight() / 2)))
					//it will be transferred to the new upper Region
					modelcomponent.setRegion(REGION);
			}
			//now we set the new border Bounds
			REGION.headRegion = bottom.headRegion;
			if (REGION.headRegion == null) {
				this.head = REGION;
			} else {
				bottom.headRegion.bottomRegion = REGION;
			}
			// Example: bottom at y 40 with height 100 split at 90 gives the new Region y 40,
			// height 50, and bottom y 91, height 50.
			REGION.setBounds(bottom.getX(), bottom.getY(), bottom.getWidth(), whereToSplit.y - bottom.getY());
			bottom.setBounds(bottom.getX(), whereToSplit.y + 1, bottom.getWidth(), bottom.getY() + bottom.getHeight() - whereToSplit.y);
			bottom.headRegion = REGION;
			REGION.bottomRegion = bottom;
			this.add(REGION);
			REGION.addMouseListener(popupSelectListener);
			REGION.addMouseListener(clickListener);
			placeInnerComponents();
			//now we have to check in bottom region and new region bounds there state components are fitting 
			for (ModelComponent connected : REGION.STATES) {
				correctHeightPosition(connected);
			}
			//And now the region were the split happened
			for (ModelComponent connected : bottom.STATES) {
				correctHeightPosition(connected);
			}
			regionRemoveItem.setEnabled(true);
		}
		// Undo removes the new Region and redo re-adds it; this also covers the head case.
		modelarea.UNDO_MANAGER.addStep(removeRegionAction(REGION), addRegionAction(REGION));
	}

	/**
	 * Extracted for enabling undo redo for the removal of a {@code Region}
	 * 
	 * @param DELETED_REGION the {@code Region} to remove
	 * @return the action that removes the {@code Region}
	 */
	private Action removeRegionAction(final Region DELETED_REGION) {
		return new Action() {

			/**
			 * Storing a copy of the ModelComponents from the deleted {@code Region}s
			 * {@code ModelComponents} set
			 */
			private List<ModelComponent> states = copyList(DELETED_REGION.STATES);

			@Override
			public ModelArea execute() {
				//reset the linked parent component of the child's
				for (ModelComponent state : states) {
					state.setRegion(DELETED_REGION.bottomRegion);
				}
				//expand the bottom Component to the defined region size
				DELETED_REGION.bottomRegion.setBounds(DELETED_REGION.getX(), DELETED_REGION.getY(), DELETED_REGION.getWidth(),
						DELETED_REGION.bottomRegion.getHeight() + DELETED_REGION.getHeight());
				DELETED_REGION.bottomRegion.computeBounds();
				AtomicState.this.remove(DELETED_REGION);
				if (DELETED_REGION.headRegion == null) {
					AtomicState.this.head = DELETED_REGION.bottomRegion;
				} else {
					DELETED_REGION.headRegion.bottomRegion = DELETED_REGION.bottomRegion;
				}
				DELETED_REGION.bottomRegion.headRegion = DELETED_REGION.headRegion;
				DELETED_REGION.repaint();
				//removing stays possible only while more than one Region is left
				regionRemoveItem.setEnabled(AtomicState.this.head.bottomRegion != null);
				return AtomicState.this.modelarea;
			}
		};
	}

	/**
	 * Returns a copy of the given {@code Collection} of {@code ModelComponent}s.
	 * @param collection of ModelComponents we want a copy off.
	 * @return list of all ModelComponents which where in the given
	 * {@code Collection}.
	 */
	private static List<ModelComponent> copyList(Collection<ModelComponent> collection) {
		List<ModelComponent> list = new ArrayList<ModelComponent>();
		list.addAll(collection);
		return list;
	}

	/**
	 * Extracted for Enabling undo redo for the add method of a new
	 * {@code Region}
	 * 
	 * @param ADDED_REGION the {@code Region} to add
	 * @return the action that adds the {@code Region}
	 */
	private Action addRegionAction(final Region ADDED_REGION) {
		return new Action() {

			// The snapshot is taken when the Action is created; in addRegionAtPoint that is after
			// components moved into the new Region.
			private List<ModelComponent> states = copyList(ADDED_REGION.STATES);

			@Override
			public ModelArea execute() {
				//reset the linked parent component of the child's
				ADDED_REGION.STATES.clear();
				for (ModelComponent state : states) {
					state.setRegion(ADDED_REGION);
				}
				// Undoes the merge: bottomRegion starts again below the restored Region and gives
				// back its height.
				ADDED_REGION.bottomRegion.setBounds(ADDED_REGION.getX(), ADDED_REGION.getY() + ADDED_REGION.getHeight(),
						ADDED_REGION.getWidth(), ADDED_REGION.bottomRegion.getHeight() - ADDED_REGION.getHeight());
				ADDED_REGION.bottomRegion.computeBounds();
				AtomicState.this.add(ADDED_REGION);
				//recreating the headregion link if its not the Region, which should be created
				//as highest Region
				if (ADDED_REGION.headRegion == null) {
					AtomicState.this.head = ADDED_REGION;
				} else {
					ADDED_REGION.headRegion.bottomRegion = ADDED_REGION;
				}
				ADDED_REGION.bottomRegion.headRegion = ADDED_REGION;
				ADDED_REGION.repaint();
				//with the Region back there are at least two, so removing is possible again
				regionRemoveItem.setEnabled(true);
				return AtomicState.this.modelarea;
			}
		};
	}

	/**
	 * Removes the {@code Region} which the lastHighlightedRegion is referenced to
	 * in case it is highlighted. in other case the head {@code Region} of the
	 * {@code AtomicState} will be removed. If an undo step is active, the current
	 * action will be added also to the undo stack.
	 * 
	 */
	void removeRegion() {
		// A Region removed before is no child of this state any more and is not used again.
		if (lastHighlightedRegion != null && lastHighlightedRegion.getParent() == this) {
			Region TO_DELETE;
			// The last Region cannot be removed by merging downward, so its upper neighbour is
			// removed instead.
			if (lastHighlightedRegion.bottomRegion == null) {
				TO_DELETE = lastHighlightedRegion.headRegion;
			} else {
				TO_DELETE = lastHighlightedRegion;
			}
			Action removeAction = removeRegionAction(TO_DELETE);
			if (modelarea.UNDO_MANAGER.stepActive()) {
				// The inverse is recorded before the removal runs, while the Region is still
				// linked into the chain.
				modelarea.UNDO_MANAGER.addStep(addRegionAction(TO_DELETE), removeAction);
			}
			removeAction.execute();
		} else {
			// Falls back to the head and retries; the retry ends because the head is always a
			// child of this state.
			lastHighlightedRegion = head;
			removeRegion();
		}
	}

	public ComplexItem persist() {
		ComplexItem retval = super.persist();
		ComplexItem regionsItem = retval.addPersistableItem();
		regionsItem.name = REGIONS;
		Region region = head;
		// Only the heights of the Regions above the last one are stored, since the last one fills
		// the remaining space; a single Region stores none.
		while (region.bottomRegion != null) {
			regionsItem.addItem("height", region.getHeight());
			region = region.bottomRegion;
		}
		return retval;
	}

	/**
	 * Since a child {@code ModelComponent} may extend beyond the boundaries of
	 * its {@code Region}, the {@code Region} and this {@code AtomicState} are
	 * enlarged to fit it, and the parent is corrected afterwards as well.
	 * 
	 */
	public void correctHeightPosition(final ModelComponent CHILD) {
		final Region REGION = CHILD.getRegion();
		//HEIGHT correction if state is upper than the region
		if (CHILD.getY() - this.getY() <= REGION.getY()) {
			// A child at or above its Region's top is moved one pixel below that top.
			CHILD.moveAlone(CHILD.getX(), this.getY() + REGION.getY() + 1);
		}
		//HEIGHT correction if state extends the region
		final int DIFF = CHILD.getY() + CHILD.getHeight() - this.getY() - REGION.getHeight() - REGION.getY() + 1;
		if (DIFF > 0) {
			if (modelarea.UNDO_MANAGER.stepActive()) {
				Action shrinkRegion = new Action() {
					private Region region = REGION;

					@Override

					public ModelArea execute() {
						// Undo shrinks the Region and the state by the same DIFF and lets
						// placeInnerComponents lay out the Regions again.
						region.setSize(region.getWidth(), region.getHeight() - DIFF);
						//freeing the new free space! directly on the place its free at
						AtomicState.this.setSize(AtomicState.this.getWidth(), AtomicState.this.getHeight() - DIFF);
						region.computeBounds();
						AtomicState.this.placeInnerComponents();
						return AtomicState.this.modelarea;
					}
				};
				Action growRegion = new Action() {
					//inverse new Action !!
					private Region region = CHILD.getRegion();

					@Override
					public ModelArea execute() {
						region.setSize(region.getWidth(), region.getHeight() + DIFF);
						//now moving the lower 'latter' Regions to the place it should be
						moveRegion(region.bottomRegion, DIFF);
						//reserving space on the new place directly its place too!
						AtomicState.this.setSize(AtomicState.this.getWidth(), AtomicState.this.getHeight() + DIFF);
						region.computeBounds();
						AtomicState.this.placeInnerComponents();
						return AtomicState.this.modelarea;
					}
				};
				modelarea.UNDO_MANAGER.addStep(shrinkRegion, growRegion);
			}
			// Region, all lower Regions and the state grow by DIFF so the child fits.
			REGION.setSize(REGION.getWidth(), REGION.getHeight() + DIFF);
			//now moving the lower 'latter' Regions to the place it should be
			moveRegion(REGION.bottomRegion, DIFF);
			//reserving space on the new place directly its place too!
			setSize(getWidth(), getHeight() + DIFF);
		}
		REGION.computeBounds();
		placeInnerComponents();
		//let the parent correct its height too
		if (getPhysicalParent() != null) {
			// Growing this state may overflow the parent's Region in turn, so the correction walks
			// up the parent chain.
			getPhysicalParent().correctHeightPosition(this);
		}
	}

	/**Moves the {@code Region} with all lower {@code Region}s by the dy
	 * component specified.
	 * @param region Start of the chain which will be moved.
	 * @param dy Vector component that will be added to the y component of each
	 *            {@code Region}s location.*/
	private void moveRegion(Region region, int dy) {
		while (region != null) {
			region.moveWithParent(dy);
			region = region.bottomRegion;
		}
	}

	@Override
	public Comment newComment() {
		//calculating and providing location data for the Comment
		//and adding 
		if (mousePoint.y <= head.getY()) {
			mousePoint.y = head.getY() + 1;
		}
		Comment COMMENT = new Comment(mousePoint.x + getX(), mousePoint.y + getY(), modelarea);
		modelarea.addNewModelComponent(COMMENT);
		newComponentAdded(COMMENT);
		return COMMENT;
	}

	public Hashtable<ModelComponent, ModelComponent> copyTo(ParentComponent parentcomponent, Point mousePoint) {
		setCursor(parentcomponent, mousePoint);
		AtomicState copy = parentcomponent.newAtomicState();
		restoreCursor(parentcomponent, mousePoint);
		copy.setName(getCopyName());
		copyInnerTransitions(copy, INNER_TRANSITIONS);
		copy.setSize(getWidth(), getHeight());
		// The size is set before the Regions are split, so every split point from the source falls
		// inside the copy; children are copied after the layout so they find their Regions.
		copyRegions(copy);
		copy.placeInnerComponents();
		Hashtable<ModelComponent, ModelComponent> hashtable = copyChildren(copy);
		if (copy.getPhysicalParent() != null) {
			copy.getPhysicalParent().correctHeightPosition(copy);
		}
		hashtable.put(this, copy);
		return hashtable;
	}
	/**Copies all children of this {@code AtomicState} to the given state at
	 * their relative positions.
	 * @param state State we want re establish children to.*/
	private Hashtable<ModelComponent, ModelComponent> copyChildren(AtomicState state) {
		Hashtable<ModelComponent, ModelComponent> hashtable = new Hashtable<ModelComponent, ModelComponent>();
		if (!CHILD_COMPONENTS.isEmpty()) {
			Point point = new Point(0, 0);
			setMousePoint(state.getX(), state.getY());
			for (ModelComponent modelcomponent : CHILD_COMPONENTS) {
				// Children keep their offset relative to this state in the copy.
				point.x = modelcomponent.getX() - getX();
				point.y = modelcomponent.getY() - getY();
				hashtable.putAll(modelcomponent.copyTo(state, point));
			}
		}
		return hashtable;
	}

	private void copyRegions(AtomicState state) {
		for (Region region = head.bottomRegion; region != null; region = region.bottomRegion) {
			// Splitting at each non-head Region's top recreates the source's Region boundaries in
			// order.
			state.addRegionAtPoint(region.getLocation());
		}
	}

	/**
	 * Icon class which is used to display the {@code AtomicState}s
	 * {@code Region} add {@code MenuItem}
	 * 
	 */
	private static class RegionAddIcon extends RegionIcon {

		private final static Icon ICON = new RegionAddIcon();

		private RegionAddIcon() {
			super();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			super.paintIcon(c, g, x, y);
			// Draws a plus centered at (x + 4, y + 9) over the dashed line of the base icon.
			int LINE_Y = y + 8 + 1;
			Graphics2D g2D = (Graphics2D) g;
			g2D.setStroke(LINE);
			g.drawLine(x + 2, LINE_Y, x + 6, LINE_Y);
			g.drawLine(x + 4, y + 8 - 1, x + 4, y + 8 + 3);
		}
	}

	/**
	 * Icon class which is used to display the {@code AtomicState}s
	 * {@code Region} remove {@code MenuItem}
	 * 
	 */
	private static class RegionRemoveIcon extends RegionIcon {

		private final static Icon ICON = new RegionRemoveIcon();

		private RegionRemoveIcon() {
			super();
		}

		public void paintIcon(Component c, Graphics g, int x, int y) {
			super.paintIcon(c, g, x, y);
			int LINE_Y = y + 8 + 1;
			Graphics2D g2D = (Graphics2D) g;
			g2D.setStroke(LINE);
			g.setColor(Color.RED);
			// A red minus at the same place as the plus of the add icon.
			g.drawLine(x + 2, LINE_Y, x + 6, LINE_Y);
		}
	}

	/**Base class for the region icons which paints the standard icon*/
	private static abstract class RegionIcon extends StateIcon {
		final static Stroke LINE = new BasicStroke(1.3f);

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			super.paintIcon(c, g, x, y);
			int LINE_Y = y + SIZE - 4;
			int limit = x + SIZE;
			// A dashed line at y + 12: 2 pixel dashes every 4 pixels across the 16 pixel width.
			for (int i = x + 1; i < limit; i += 4) {
				g.drawLine(i, LINE_Y, i + 2, LINE_Y);
			}
		}

	}
}
