/*
 * Appends "_id" and a component id to the default file name. Outer entry points and inner exit
 * points take their corresponding point's id, so each paired entry or exit gives one shared name.
 */
package code.cpp;

import galvatix.ModelComponent;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;

public class VisualCppFilenameGenerator extends DefaultFilenameGenerator{

    @Override
    public String generateFilename(ModelComponent component) {
        //names for entry and exits have to be same, so check and get ID used for both
        long id;
        if(component.getClass() == EntryPoint.class){
            if(((EntryPoint)component).isOuter())
                id = ((EntryPoint)component).getCorrespondingPoint().getId();
            else
                id = component.getId();
        }
        else if(component.getClass() == ExitPoint.class){
            if(!((ExitPoint)component).isOuter())
                id = ((ExitPoint)component).getCorrespondingPoint().getId();
            else
                id = component.getId();
        }
        else{
            id = component.getId();
        }
        // For a component whose valid name is s and whose chosen id is 7, the result is s_id7.
        return super.generateFilename(component) + "_id" + id;
    }
}
