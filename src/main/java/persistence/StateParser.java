/*
 * Composite parser that delegates to a static registry of ParseStrategy objects, shared by all
 * instances, and returns the model from the first strategy that parses the source. Strategies are
 * tried in HashSet iteration order, which is unspecified, so when several accept the same source,
 * which one wins is not fixed.
 */
package persistence;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import persistence.strategies.ParseStrategy;

import galvatix.ModelArea;
import galvatix.Utilities;

public final class StateParser implements ParseStrategy {

	private static final Set<ParseStrategy>	PARSING_STRATEGIES	= new HashSet<>();

	/**
	 * Null is ignored, and a strategy equal to one already registered is not added again.
	 */
	public static void registerParsingStrategy(ParseStrategy strategy) {
		if (strategy == null)
			return;
		if (!PARSING_STRATEGIES.contains(strategy))
			PARSING_STRATEGIES.add(strategy);
	}
	
	public static void unregisterParsingStrategy(ParseStrategy strategy) {
		if (strategy == null)
			return;
		PARSING_STRATEGIES.remove(strategy);
	}
	
	public static void unregisterAllParsingStrategies() {
		PARSING_STRATEGIES.clear();
	}
	
	@Override
	public ModelArea parseSource(String source) throws ParseException {
		return parseSource(source, null);
	}

	/**
	 * A strategy's ParseException is logged at FINE together with the source, and the next
	 * strategy is tried; any other exception propagates at once. Having no strategies, or every
	 * one failing, ends in ParseException.
	 */
	@Override
	public ModelArea parseSource(String source, ProgressNotifier progressNotifier) throws ParseException {
		if (PARSING_STRATEGIES.isEmpty())
			throw new ParseException("No parsing strategy registered.");
		for (ParseStrategy parsingStrategy : PARSING_STRATEGIES) {
			try {
				return parsingStrategy.parseSource(source, progressNotifier);
			} catch (ParseException e) {
				Utilities.getLogger().log(Level.FINE, "error parsing source \"" + source + "\"", e);
			}
		}
		throw new ParseException("No parsing strategy was able to parse the file correctly.");
	}
}
