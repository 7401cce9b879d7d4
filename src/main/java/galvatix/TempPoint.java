/*
 * A line end made of a single free point. Callers set the public x and y, getPoints reports them,
 * and compute asks the attached line to recompute against this point. It holds at most one line,
 * the last one added as source or destination. It is not persisted: persist gives null and the id
 * is fixed at -1.
 */
package galvatix;

import java.awt.Point;

import persistence.ComplexItem;

import galvatix.transition.Line;

/**
 * Only used for creating new lines.
 *
 */
public class TempPoint implements LinePoint {
	/**
	 * One reused array: each getPoints call overwrites the same Point with the current x and y, so
	 * a caller holding an earlier result sees it change.
	 */
	private final Point[] P = new Point[] { new Point() };
	private Line line;
	public int x;
	public int y;
	
	@Override
	public void addDest(final Line line) {
		this.line = line;
	}
	
	@Override
	public void addSrc(final Line line) {
		this.line = line;
	}
	
	@Override
	public int border() {
		return 1;
	}	
	
	@Override
	public Point[] getPoints() {
		P[0].x = x;
		P[0].y = y;
		return P;
	}
	
	@Override
	public boolean onlyPoints() {
		return true;
	}
	
	@Override
	public void removeDest(final Line line) {
		// Clears the held line whatever argument is passed, since only one line is kept.
		this.line = null;
	}
	
	@Override
	public void removeSrc(final Line line) {
		this.line = null;
	}
	
	void compute() {
		// Requires an earlier addSrc or addDest; with no line attached this throws a
		// NullPointerException.
		line.compute(this);
	}

	@Override
	public ComplexItem persist() {
		return null;
	}

	@Override
	public long getId() {
		return -1;
	}

	@Override
	public void setId(final long ID) {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
