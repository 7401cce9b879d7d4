/*
 * Generic callback that receives the changed object; DEFAULT is a shared do-nothing instance.
 */
package galvatix.listener;

public interface ChangedListener<T>
{
    public ChangedListener<Object> DEFAULT = new ChangedListener<Object>()
    {

        public void somethingWasChanged(Object where)
        {

        }
    };

    void somethingWasChanged(T where);

}
