package galvatix;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <p>
 * This class parses and stores all available translations from the resource "language.properties" for the application. Furthermore it supplies
 * the mechanism {@link Language#getText(String, String...)} to return the translation according to a language set as the system default.
 * </p>
 */
public class Language
{

	//#------------------------------ members -------------------------------/
	/**
	 * Properties storing all parsed translations.
	 */
	private static final Properties	I10N			= new Properties();

	/**
	 * LOG for logging the progress information.
	 */
	private static final Logger		LOG				= Utilities.getLogger();

	/**
	 * Array of supported languages. The first element is the default language, if the given language isn't supported, e.g. "zh" for chinese.
	 */
	private static final Locale[]	SUPPORTED_LANGUAGES	= { Locale.ENGLISH, Locale.GERMAN };

	//#------------------------------ methods -------------------------------/
	/**
	 * <p>
	 * Parses all translations for the system language from the resource "language.properties" next to this class.
	 * </p>
	 */
	public static void parseTranslations()
	{
		// The resource is resolved next to Language.class, in the same package.
		addTranslationsFromFile(Language.class.getResourceAsStream( "language.properties"), Language.getLanguage());
	}

	/**
	 * Loads all translations of the given language from given input stream and appends it to the already parsed translations.
	 * @param languageFileInputStream {@link InputStream} to translation resource of expected <i>.properties</i> file format
	 * @param language to parse the translations or null for all languages and for language-agnostic keys
	 */
	public static void addTranslationsFromFile( InputStream languageFileInputStream, String language )
	{
		try
		{
			Properties toParse = new Properties();
			BufferedInputStream input = new BufferedInputStream( languageFileInputStream );
			toParse.load(input);
			// Closed only on success. A failed read, including a missing resource, logs a warning
			// and keeps the translations already loaded.
			input.close();
			String lang = "";
			int len = 0;
			// With null, lang is empty and len 0, so every key matches and is stored unchanged.
			if( language == null )
			 {
				 //allow any languages
			 }
			else
			 {
				// Keys are lowercased before comparison but the language is not, so it must be
				// given in lower case.
				lang = language.trim();
				len = lang.length();
				// Keys are expected as <name>.<lang>. For "menu.open.de" with "de", 3 characters
				// are cut, leaving "menu.open".
				++len; //plus length of '.' format separator!
			 }
			for (Map.Entry<Object, Object> e : toParse.entrySet()) //parse all translations for given language
			{
				if( e.getKey().toString().toLowerCase().endsWith(lang) )
				 {
					String translation = e.getKey().toString();
					checkExistingKey(translation);
					// Entries with the same stripped key overwrite earlier ones, including those
					// from earlier calls.
					I10N.setProperty(translation.substring( 0, translation.length() - len).trim(), e.getValue().toString());
				}
			}
		}
		catch ( IOException e )
		{
			LOG.log(Level.WARNING, "no translations could be read");
		}
	}
	
	/**
	 * <p>Parses the language translations according to <code>language</code> parameter.</p>
	 * 
	 * @param language
	 *            The language translations to parse.
	 */
	public static void parseTranslations(String language)
	{
		 addTranslationsFromFile(Language.class.getResourceAsStream("language.properties"), language);
	}
	
	/**
	 * Add translations in the format described in {@link #getText(String, String...)} from an extern source to this system. This is theoretically possible multiple times, even while
	 * the application is in use. But it is guaranteed that currently displayed text is not being updated automatically.
	 * 
	 * @param externTranslations
	 *            containing translation tuples as described in {@link #getText(String, String...)}.
	 */
	public static void addTranslations( Properties externTranslations )
	{
		// Null or empty input is ignored. Keys are trimmed, values stored as given, and existing
		// keys overwritten.
		if (externTranslations == null || externTranslations.isEmpty())
			return;
		for (Object key : externTranslations.keySet())
		 {
			checkExistingKey(key);
			I10N.setProperty(key.toString().trim(), externTranslations.getProperty(key.toString()));
		 }
	}

	private static void checkExistingKey( Object key )
	{
		Logger log = Utilities.getLogger();
		// The lookup is skipped unless INFO is loggable.
		if( log.isLoggable(Level.INFO) && I10N.containsKey(key.toString()) )
			{
				log.log(Level.INFO, "translation for key \"" + key.toString() + "\" is replaced");
			}
	}

	/**
	 * Retrieves the default language for this application from static field the first entry of SUPPORTED_LANGUAGES.
	 */
	/*packaged*/ static String getDefaultLanguage()
	{
		// The first entry is the fallback, so the order of SUPPORTED_LANGUAGES matters.
		return SUPPORTED_LANGUAGES[0].getLanguage();
	}
	
	/**
	 * The language used by the operating system of the user, e.g. "de" for a German system.
	 * 
	 * The current implementation just returns the default language if the system language is not supported.
	 * 
	 * @return the system language if supported, else the default language.
	 * @see Language#parseTranslations()
	 */
	public static String getLanguage()
	{
		// Only the language part counts, so a German-speaking Austrian locale yields "de".
		// Unsupported languages fall back to the default.
		Locale sys = Locale.getDefault();
		if( isSupported( sys.getLanguage() ) )
			return sys.getLanguage();
		return getDefaultLanguage( );
	}

	private static boolean isSupported( String lang )
	{
		boolean found=false;
		for (Locale loc : SUPPORTED_LANGUAGES)
		 {
			found = loc.getLanguage().equals(lang);
			if( found ) break;
		 }
		return found;
	}

	/**
	 * <p>
	 * Retrieves the translation for the given key <code>key</code> according to the system language, i.e. the language used in the system. It returns <code>key</code> if no translation can be
	 * provided. The key is not allowed to be <code>null</code> or empty.
	 * </p>
	 * <p>
	 * <b>HINT</b><br>
	 * The translation is dependent on the used system language, i.e. if the systems language is German then the German translation is returned, if the system language is English or any
	 * other supported language, for that translation the English (default) translation is returned.
	 * </p>
	 * <p>
	 * <b>EXAMPLE</b><br>
	 * <code>Language.getText( "key_A" )</code> returns "text" etc.<br>
	 * </p>
	 * 
	 * @param key
	 *            that has to map to a specific translation in the "language.properties" file.
	 * 
	 * @return The translation if possible, otherwise the <code>key</code> itself.
	 * @throws NullPointerException
	 *             iff <code>key</code> is null or empty.
	 */
	public static String getText( String key )
	{
		// The cast selects the varargs overload with a null array rather than an array holding
		// null.
		return Language.getText( key, (String[])null );
	}
	
	/**
	 * Returns correct translation for provided key from translation container {@link #I10N}.
	 * 
	 * @param key of related translation
	 * @return translation if sufficient key provided
	 * @throws NullPointerException if given <code>key</code> is null or blank.
	 */
	private static String checkKeyGetTranslation( String	key)
	{
		// Blank keys are logged as SEVERE and rejected; the lookup uses the trimmed key.
		if( key == null || key.trim().isEmpty() )
		 {
			String warn = "no translation when given key is null or empty";
			LOG.log(Level.SEVERE, warn);
			throw new NullPointerException("key is null or empty");
		 }
		return I10N.getProperty(key.trim());		
	}
	
	/**
	 * <p>
	 * Retrieves the translation for the given key <code>key</code> according to the system language, i.e. the language used in the system. It returns <code>key</code> if no translation can be
	 * provided. The key is not allowed to be <code>null</code> or empty.
	 * </p>
	 * <p>
	 * <b>HINT</b><br>
	 * The translation is dependent on the used system language, i.e. if the systems language is German then the German translation is returned, if the system language is English or any
	 * other supported language, for that translation the English (default) translation is returned. Every parameter <code>params[index]</code> within braces <code>{index}</code> is replaced by the
	 * correct parameter of <code>param[index]</code>.
	 * </p>
	 * <p>
	 * <b>EXAMPLE</b><br>
	 * <code>Language.getText( "key_A", "C", "D" )</code> with reference to the "language.properties" file.<br>
	 * </p>
	 * 
	 * @param key
	 *            that has to map to a specific translation in the "language.properties" file.
	 * @param params
	 *            values that replace the placeholders <code>{index}</code> in the translation.
	 * @return The translation if possible, otherwise the <code>key</code> itself.
	 * @throws NullPointerException
	 *             iff <code>key</code> is null or empty or a <code>param</code> is <code>null</code>, then <b>NO</b> translation is provided.
	 */
	public static String getText(String key, String... params)
	{
		String translation = checkKeyGetTranslation( key );

		//error handling
		if( (translation == null) || (translation.isEmpty()) )
		 {
			if(params == null || params.length==0)
				LOG.log(Level.WARNING, "no translation for key \""+key+"\" available");
			else
			 {
				// Parameters are only listed in the warning here, so a null parameter prints as
				// "null" without throwing.
				String sum = "";
				for (String string : params)
					sum +=  string + ", ";
				// Safe, since at least one parameter added ", ".
				sum = sum.substring(0,sum.length()-2); //delete last separator
				LOG.log(Level.WARNING, "no translation for key \""+key+"\" and parameter(s) {"+sum+"} available");
			 }
			return key;
		 }
		
		
		if( params == null )
			params = new String[]{};
		int i=0;
		//parse/fill in parameters
		for (String param : params)
		{
			// The null check applies only once a translation exists. Earlier parameters may
			// already be substituted, but nothing is returned.
			if( param == null )
			{
				String warn = "parameter \"" + param + "\" is null";
				LOG.log(Level.WARNING, warn);
				throw new NullPointerException(warn);
			}
			// Replaces every occurrence of {i}, counted from 0. Example: "Open {0} of {1}" with
			// params "a" gives "Open a of {1}".
			translation = translation.replace("{"+i+"}", param); //for example parses "{0}" --> "some text"
			++i;
		}
		// Removes any placeholder still left, then trims. The example above ends as "Open a of".
		return translation.replaceAll("\\{[0-9]+[0-9]*\\}", "").trim(); // Removes ignored parameters from translation
	}

}
