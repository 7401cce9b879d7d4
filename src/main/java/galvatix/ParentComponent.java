/*
 * Declares a factory with one creation method per kind of state-chart element, from pseudo states
 * and history nodes to atomic, complex and proxy states and comments. It also declares two setters
 * for a mouse point and a getter for the model area.
 */
package galvatix;

import galvatix.comment.Comment;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.ProxyState;

/**
 * For creating new ModelComponents.
 *
 */
public interface ParentComponent {
	public void setMousePoint(int x, int y);
	public void addOffsetMousePoint(int x, int y);
	
	public JoinState newJoin();
	public ForkState newFork();
	/**
	 * Comment.getCopyState gets its copy through this method and then sets only the text.
	 */
	public Comment newComment();
	public AtomicState newAtomicState();
	public Decision newDecision();
	public ComplexState newComplexState();
	public StartState newStartState();
	public EndState newEndState();
	public FlatHistory newFlatHistory();
	public DeepHistory newDeepHistory();
	public ProxyState newProxyState();
	
	public ModelArea getModelArea();
}
