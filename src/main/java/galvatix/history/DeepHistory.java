/*
 * Deep history pseudo state that reuses the flat history's size, transitions and mouse handling.
 * Its overrides draw "H*" instead of "H", report the state as not shallow, give its own type name
 * and make the deep copy through the parent.
 */
package galvatix.history;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import galvatix.GraphicsSettings;
import galvatix.ModelArea;
import galvatix.ParentComponent;
import galvatix.pseudo.PseudoState;

public class DeepHistory extends FlatHistory 
{				
	public DeepHistory(int x, int y, ModelArea ma)
	{
		super(x, y, ma);
	}
		
	@Override
	public void paint(Graphics g)
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		
		g2.setColor(GraphicsSettings.stateColor);
		g2.fillOval(0, 0, DIAMETER, DIAMETER);
		g2.setColor(Color.black);
		g2.drawOval(0, 0, DIAMETER, DIAMETER);
		
		// The inner ring marks a selected or hovered state and sits one pixel inside the 19 pixel
		// outline.
		if(isClicked || mouseOver)
		{
			g2.drawOval(1, 1, INNER_DIAMETER, INNER_DIAMETER);
		}
		
		// x 4 and baseline 15 (DIAMETER-4) fit the wider "H*" inside the circle, where the flat
		// history uses x 6 for "H".
		paintHStar(g2, 4, DIAMETER-4);
	}
	
	public static void paintHStar(Graphics2D g2, int x, int y)
	{
		/* sign */
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, GraphicsSettings.antialiasing);
		
		g2.setFont(FONT);
	
		g2.drawString("H*", x, y);
	}
	
	public static DeepHistory CreateDeepHistory(int x, int y, ModelArea ma)
	{
		return  new DeepHistory(x, y, ma);
	}

	@Override
	public boolean isShallow() 
	{
		return false;
	}

	@Override
	public String getTypeName() 
	{
		return "deepHistory";
	}
	
	@Override
	protected PseudoState getCopyState(ParentComponent parent)
	{
		return parent.newDeepHistory();
	}
}
