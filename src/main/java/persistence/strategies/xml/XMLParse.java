package persistence.strategies.xml;

import persistence.ParseException;
import persistence.ProgressNotifier;
import persistence.strategies.ParseStrategy;

import galvatix.ModelArea;

/**
 * Reads a model file written by {@link XMLPersist}.
 */
public class XMLParse implements ParseStrategy {

	@Override
	public ModelArea parseSource(String source) throws ParseException {
		return parseSource(source, null);
	}

	@Override
	public ModelArea parseSource(String source, ProgressNotifier progressNotifier) throws ParseException {
		throw new ParseException("not implemented: " + source);
	}
}
