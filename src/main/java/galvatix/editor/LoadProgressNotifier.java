/*
 * Shows a Swing progress dialog while a file loads and moves it to each percentage a
 * ProgressNotifier caller reports. The static block registers German or English texts with
 * Language before the title is looked up, so the title is ready when the constructor runs.
 * Cancelling the dialog ends the whole application.
 */
package galvatix.editor;

import java.awt.Component;
import java.util.Locale;
import java.util.Properties;

import javax.swing.ProgressMonitor;

import persistence.ProgressNotifier;

import galvatix.Language;
import galvatix.Utilities;

class LoadProgressNotifier extends ProgressMonitor implements ProgressNotifier
{
	private static final String LOADING_KEY 	= "loadingFile";
	private static final String LOADING;
	
	static
	{
		Properties PROPS = new Properties();
		
		if(Language.getLanguage().equals(Locale.GERMAN.toString()))
		{
			PROPS.setProperty(LOADING_KEY, "Lade Datei"   );
			PROPS.setProperty("start", 	   "Starte Laden" );
			PROPS.setProperty("finish",    "Beende Laden" );
		}
		else
		{
			PROPS.setProperty(LOADING_KEY, "Loading file"    );
			PROPS.setProperty("start", "Start loading"   );
			PROPS.setProperty("finish",     	"Finish loading" );
		}
		
		Language.addTranslations(PROPS);
		
		LOADING = Language.getText(LOADING_KEY);
	}
	
	LoadProgressNotifier(Component parent)
	{
		// An empty note, not null, gives the dialog the note line that setNote fills.
		super(parent, LOADING, "", 0, 100);
		
	}
	@Override
	public void notifyProgress(String taskKey, float progress)
	{
		// A null task key falls back to the general loading text. Any other key goes through
		// Language, which the static block filled for "start" and "finish".
		String loadingTaskName = taskKey == null ? LOADING : Language.getText(taskKey);
		// The value is read against the 0 to 100 range set in the constructor, so 42.6 rounds to
		// 43.
		int percent = Math.round(progress);
		
		this.setProgress(percent);
		this.setNote(loadingTaskName+", "+percent+"%");
		
		if(this.isCanceled())
		{
			Utilities.getLogger().info("loading was aborted, application is closed");
			// Cancelling exits the JVM with status 0, not just the load.
			System.exit(0);
		}
	}
}
