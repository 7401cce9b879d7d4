/*
 * Keeps a model area's error manager in step with one text field's syntax state. On each change
 * the field's old entry is removed. If the field still reports an error, a new entry is added,
 * keyed by the field and carrying the event's new value as its message.
 */
package galvatix.errors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import galvatix.ModelArtefact;
import galvatix.text.Textfield;

public class ErrorListener implements PropertyChangeListener
{
	private ModelArtefact component;
	
	public ErrorListener(ModelArtefact component)
	{
		this.component = component;
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		// Every event source is assumed to be a Textfield; any other source throws
		// ClassCastException.
		Textfield textfield = (Textfield) evt.getSource();
		
		component.getModelArea().ERROR_MANAGER.removeError(textfield);
		
		if(textfield.hasError())
		{
			String errorMessage = evt.getNewValue().toString();
			
			if(errorMessage != null && !errorMessage.trim().isEmpty())
			{
				errorMessage = errorMessage.trim();
			}
			
			component.getModelArea().ERROR_MANAGER.addError(textfield, component, errorMessage);
		}
	}
}
