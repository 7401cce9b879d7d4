/*
 * Default C++ file naming: a component's base file name is just its OoCodeHelper valid name.
 */
package code.cpp;

import code.oo.OoCodeHelper;

import galvatix.ModelComponent;

public class DefaultFilenameGenerator implements FilenameGenerator{
    /******************************************************************************************/
    /*** Returns filename for given ModelComponent. ***/
    /******************************************************************************************/
    @Override
    public String generateFilename(ModelComponent component) {
            // No extension is added here, so callers append HEADER themselves.
            return OoCodeHelper.validName(component);
    }
}
