/*
 * Contract for the owner of entry and exit pads: an identifiable line endpoint that pads track
 * through component listeners, with a name checker and an outer flag.
 */
package galvatix.pads;

import java.awt.event.ComponentListener;

import persistence.Identifiable;

import galvatix.LinePoint;
import galvatix.validate.NameChecker;

public interface EntryPointComponent extends LinePoint, Identifiable
{
    void removeComponentListener(ComponentListener cl);
    void addComponentListener(ComponentListener cl);

    boolean isOuter();
    NameChecker getTextfieldChecker();
    String getName();
}
