/*
 * An entry pad variant drawn with a cross and labelled exit, whose outer flag is stored inverted.
 * The constructor passes !outer, so the stored IS_OUTER is flipped while isOuter() flips it back.
 * An outer exit pad therefore reports isOuter() as true but, through IS_OUTER, collects outgoing
 * lines like an inner entry pad.
 */
package galvatix.pads;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.state.State;

/**
 * The exit point of a state node
 */
public class ExitPoint extends EntryPoint
{
    public static final String EXIT_POINT = "exitPoint";

    public ExitPoint(int x, int y, EntryPointComponent sc, ModelArea ma, boolean outer)
    {
        super(x,y,sc,ma, !outer);
        
        NAME_LABEL.setText("exit");
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
        g2.setColor(Color.black);
        // Two diagonals form a cross over the inherited circle.
        g2.drawLine(2, 2, DIAMETER - 4, DIAMETER - 4);
        g2.drawLine(2, DIAMETER - 4, DIAMETER - 4, 3);
    }

    /*
     * Exit points only apply the basic transition check instead of the inherited rules.
     */
    public boolean transitionAllowed(ModelComponent start)
    {
        return basicTransitionCheck(start);
    }

    public boolean isOuter()
    {
        return !super.isOuter();
    }

    public boolean isPseudo()
    {
        return !isOuter();
    }

    /**
     * Skips one level, returning the logic parent of the inherited logic parent.
     */
    public State getLogicParent()
    {
        return super.getLogicParent().getLogicParent();
    }

    public String getTypeName()
    {
        return EXIT_POINT;
    }
}
