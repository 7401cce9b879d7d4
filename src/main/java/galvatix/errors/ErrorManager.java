package galvatix.errors;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import galvatix.Language;
import galvatix.ModelArtefact;

public class ErrorManager 
{
	/**
	 * Errors with equal message and element are stored once. The reporter plays no part in
	 * equality.
	 */
	private final HashSet<Error> ERRORS = new HashSet<>();
	
	private final HashSet<ReportListener> REPORT_LISTENERS = new HashSet<>();
	
	static
	{
		// Error texts are loaded once, when the class is first used.
		Language.addTranslationsFromFile(ErrorManager.class.getResourceAsStream("errors.properties"),Language.getLanguage());
	}
	
	/**
	 * same as {@link ErrorManager#addError(Object, galvatix.ModelArtefact, java.lang.String)
	 * }
	 * @param ma
	 * @param message 
	 * @throws NullPointerException if <code>ma</code> is <code>null</code>
	 */
	public void addError(ModelArtefact ma, String message)
	{
		// The artefact serves as both reporter and element, and the message key is translated
		// here.
		this.addError(ma, ma, message == null ? null : Language.getText(message));
	}
	
	/**
	 * adds an error, with the reporter that should be used as a key.
	 * @param reporter the object that should be used to access the error later
	 * @param ma the model-artefact that is responsible
	 * @param message the error-message
	 * @throws NullPointerException if <code>ma</code> is <code>null</code>
	 */
	public final void addError(Object reporter, ModelArtefact ma, String message)
	{
		if(ma == null)
		{
			throw new NullPointerException("model-artefact must not be null");
		}
		
		// A null message is stored as "". removeError leaves "" untranslated, so the two still
		// match.
		message = message == null ? "" : message;
		
		final Error ERR = new Error();
		ERR.reporter = reporter;
		ERR.message = message;
		ERR.element = ma;
		
		ERRORS.add(ERR);
		// Listeners hear of every add, even when an equal error was already in the set.
		reportNewError(ERR);
	}
	
	/**
	 * Remove errors from the given model-artefact with the message as a key. if <code>message</code>
	 * is null, remove all the errors that belong to the <code>ma</code>
	 * @param ma
	 * @param message 
	 */
	public void removeError(ModelArtefact ma, String message)
	{
		final Error ERR = new Error();
		ERR.element = ma;
		ERR.message = message;
		
		if(ERR.message == null)
		{
			// Removed errors are gathered first and reported only after the set has changed.
			final HashSet<Error> REM = new HashSet<>();
			
			ERRORS.removeIf(new Predicate<Error>() {
				@Override
				public boolean test(Error t) {
					// Matches the artefact by identity, not by equals.
					if(t.element == ma)
					{
						REM.add(t);
						return true;
					}
					
					return false;
				}
			});
			
			for(Error rem : REM)
			{
				reportRemovedError(rem);
			}
		}
		else
		{
			if(!ERR.message.trim().isEmpty())
			{
				// Translated the same way addError(ma, message) does, so this probe equals the
				// stored error.
				ERR.message = Language.getText(ERR.message);
			}
			
			ERRORS.remove(ERR);
			// Listeners are told even when no matching error was stored.
			reportRemovedError(ERR);
		}

	}
	
	/**
	 * removes all errors that were created for the given object (parameter <code>reporter</code> in
	 * {@link #addError(java.lang.Object, galvatix.ModelArtefact, java.lang.String) }
	 * , or <code>ma</code> in {@link #addError(galvatix.ModelArtefact, java.lang.String)}).
	 * @param reporter 
	 */
	public void removeError(Object reporter)
	{
		final HashSet<Error> REM = new HashSet<>();
		
		ERRORS.removeIf(new Predicate<Error>() {
			@Override
			public boolean test(Error t) 
			{
				if(t.reporter == reporter)
				{
					REM.add(t);
					return true;
				}

				return false;
			}
		});
		
		for(Error rem : REM)
		{
			reportRemovedError(rem);
		}
	}
	
	/**
	 * returns an unmodifiable copy of all errors
	 * @return
	 */
	public Collection<Error> getAllErrors()
	{
		// A snapshot: later changes to the manager do not show in it.
		return Collections.unmodifiableCollection(new HashSet<>(ERRORS));
	}
	
	/**
	 * checks if this manager has any errors
	 * @return 
	 */
	public boolean hasErrors()
	{
		return !ERRORS.isEmpty();
	}
	
	/**
	 * returns all the errors that belong to the given model-artefact
	 * @param ma
	 * @return a set of all the errors that belong to <code>ma</code>
	 */
	public Set<Error> getErrorFor(ModelArtefact ma)
	{
		return ERRORS.stream().filter((e)->{return e.element == ma;}).collect(Collectors.toSet());
	}
	
	/**
	 * adds a listener which will be notified if some errors are added/removed
	 * @param listener
	 */
	public void addReportListener(ReportListener listener)
	{
		if(listener != null)
		{
			this.REPORT_LISTENERS.add(listener);
		}
	}
	
	/**
	 * removes the given listener, if it is in the list
	 * @param listener
	 */
	public void removeReportListener(ReportListener listener)
	{
		this.REPORT_LISTENERS.remove(listener);
	}
	
	/**
	 * removes all the listeners
	 */
	public void removeAllReportListeners()
	{
		REPORT_LISTENERS.clear();
	}
	
	private void reportNewError(Error e)
	{
		// The listeners sit in a HashSet, so they are called in no fixed order.
		for(ReportListener l : REPORT_LISTENERS)
		{
			l.errorReported(e, this);
		}
	}
	
	private void reportRemovedError(Error e)
	{
		for(ReportListener l : REPORT_LISTENERS)
		{
			l.errorRemoved(e, this);
		}
	}
	
	/**
	 * an error has a message and the element
	 */
	public static class Error
	{
		public Object reporter;
		
		public String message;
		public ModelArtefact element;
		
		{
			reporter = null;
			
			message = null;
			element = null;
		}
		
		@Override
		public boolean equals(Object o)
		{
			if(o == null)
			{
				return false;
			}
			
			if(!(o instanceof Error))
			{
				return false;
			}
			
			// Equal message and element; the reporter plays no part.
			return Objects.equals(message, ((Error) o).message) && Objects.equals(element, ((Error) o).element);
		}
		
		@Override
		public int hashCode()
		{
			return (message != null ? message.hashCode() : 31) * (element != null ? element.hashCode() : 7);
		}
	}
}
