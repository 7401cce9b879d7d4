package galvatix;

import java.awt.Point;

import persistence.Identifiable;

import galvatix.transition.Line;

/**
 * <p>
 * This interface defines methods for all galvatix-components that are able to support {@link galvatix.transition.Line}s.
 * </p>
 * 
 * @see galvatix.state.State
 */
public interface LinePoint extends Identifiable {

	/**
	 * Returns the current points the Line components should be attached to. Every point should be represented by a {@link Point} object.
	 * 
	 * @return Visual anchor points for attached {@link Line}s.
	 */
	public Point[] getPoints();

	/**
	 * Source and destination lines are registered separately, each with its own add and remove.
	 */
	public void addSrc(Line line);

	public void removeSrc(Line line);

	public void addDest(Line line);

	public void removeDest(Line line);

	public int border();

	boolean onlyPoints();

}
