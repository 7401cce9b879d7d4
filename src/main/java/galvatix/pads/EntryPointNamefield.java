/*
 * Name label for a pad. It copies its text to the paired pad whenever it is enabled or disabled,
 * picks a tooltip by the pad's exact class, and keeps the labels of inner pads inside their
 * parent.
 */
package galvatix.pads;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.state.NameLabelChecker;
import galvatix.transition.ExternalTextfield;
import galvatix.validate.NameChecker;

/**
 * The textfield where the user can give the pad a distinct name
 */

public class EntryPointNamefield extends ExternalTextfield
{
    private final EntryPoint ENTRY_POINT;

    EntryPointNamefield(String name, EntryPoint pad, ModelArea modelArea, NameChecker nc)
    {
        super(name, pad, nc, modelArea, null);
        if(!pad.isOuter())
        {
            // Labels of inner pads stop reacting to the model area's COMPONENT_MOVED listener.
            removeComponentListener(MODELAREA.COMPONENT_MOVED);
        }
        syntaxChecker = new NameLabelChecker(TEXTFIELD);
        ENTRY_POINT = pad;
    }

    public void setEnabled(boolean b)
    {
        super.setEnabled(b);
        ENTRY_POINT.propagateTextChange(getText());
    }

    protected String getStandardToolTipText()
    {
        // An exact class test, so any subclass, such as ExitPoint, gets the exit text.
        if(ENTRY_POINT.getClass() == EntryPoint.class) return Language.getText(EntryPoint.ENTRY_POINT);
        return Language.getText(ExitPoint.EXIT_POINT);
    }

    public void moveAlone(int x, int y)
    {
        if(ENTRY_POINT.isOuter()) super.moveAlone(x, y);
        else
        {
            // Inner labels are clamped to the parent with no margin at top and left and 10 pixels
            // at right and bottom. With parent width 200, label width 50 and x of 180, x becomes
            // 140.
            if(x < 0) x = 0;
            else if(x + getWidth() > (getParent()).getWidth() - 10) x = getParent().getWidth() - getWidth() - 10;
            if(y < 0) y = 0;
            else if(y + getHeight() > getParent().getHeight() - 10) y = getParent().getHeight() - getHeight() - 10;
            super.moveAlone(x, y);
        }
    }

    public void moveWithParent(int x, int y)
    {
        // x and y are offsets added to the current location.
        moveAlone(getX() + x, getY() + y);
    }
}
