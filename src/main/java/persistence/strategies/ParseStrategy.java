package persistence.strategies;

import persistence.ParseException;
import persistence.ProgressNotifier;

import galvatix.ModelArea;

public interface ParseStrategy {

	public abstract ModelArea parseSource(String source) throws ParseException;

	/**
	 * progressNotifier may be null; StateParser passes null from its one-argument form.
	 */
	public abstract ModelArea parseSource(String source, ProgressNotifier progressNotifier) throws ParseException;

	/**
	 * This class defines standard phases every parsing strategy should enter. Additionally these phases can be split into more using the
	 * {@link ProgressNotifier#notifyProgress(String, float)} notations.
	 * 
	 * @see ProgressNotifier
	 */
	public class Phases {

		/**
		 * These names are meant as progress messages for notifyProgress.
		 */
		public static final String	START		= "start";
		public static final String	TRANSITIONS	= "transitions";
		public static final String	STATES		= "states";
		public static final String	FINISH		= "finish";

	}
}
