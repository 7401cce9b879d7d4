package galvatix.listener;

import galvatix.properties.PropertyComponent;

/**
 * Listener to handle component selection basically between Property- and containing Window.
 */
public interface SelectListener
{
    /**
     * Shared no-op instance so a listener can always be held without null checks.
     */
    public SelectListener DEFAULT = new SelectListener()
    {
        public void wasSelected(PropertyComponent component)
        {

        }
    };

    public void wasSelected(PropertyComponent component);
}
