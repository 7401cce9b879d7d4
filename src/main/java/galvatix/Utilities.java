/*
 * Static helpers for the application. They wrap a model area in a scroll pane that keeps it at
 * least its minimum size, hand out a shared logger, save a model as UTF-8 XML, open the bundled
 * manual and extract the license text for the current language. The manual and license are
 * class-path resources next to this class; the manual is first copied to a temporary file so the
 * desktop's default application can open it. Saving, opening the manual and reading the license
 * log their I/O failures and report them through a boolean or a localized message.
 */
package galvatix;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JScrollPane;
import javax.swing.JViewport;

import persistence.strategies.xml.XMLPersist;

import galvatix.text.Textfield;

/**
 * A class combining helping methods
 * 
 */
public class Utilities {
	/**
	 * Also the name under which getLogger() fetches the application's shared logger.
	 */
	public static final String ABBR_NAME = "SU-galvatix"; 
	public static final String NAME = "S(imple) U(ML)-galvatix"; 
	public static final String EMAIL = "author@mail.example",
								AUTHOR = "Alex Sample";
	
	public static final String MANUAL_ERROR_MESSAGE = "Manual could not be opened.\nPlease install a suitable application for showing PDF or HTML files and try again.";
	public static final String MANUAL_ERROR_TITLE = "Error opening manual";

	/**
	 * Puts the given model area into a scroll pane and adds that pane to the
	 * given container.
	 * 
	 * @param container the container receiving the scroll pane
	 * @param modelarea the model area to be shown
	 * @return The scroll pane
	 */
	public static Container addScrollPane(final Container container, final ModelArea modelarea) {
		// Sets the JDK-wide switch that makes object sorting use the legacy merge sort, which does
		// not throw when a comparator breaks its contract. The JDK reads it once, so it only takes
		// effect if set before the first such sort in the process.
		System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
		container.setLayout(new BorderLayout());
		final JScrollPane pane = new JScrollPane(modelarea);
		// The JScrollPane constructor has already put the model area into the pane's viewport, so
		// its parent is that viewport.
		final JViewport viewport = (JViewport) modelarea.getParent();
		pane.setDoubleBuffered(true);

		pane.addComponentListener(new ComponentAdapter() {
			public void componentResized(final ComponentEvent e) {
				// Reads the viewport's current view instead of the captured parameter, so a view
				// later swapped into the viewport is the one that gets sized.
				final ModelArea modelarea = (ModelArea) viewport.getComponent(0);
				// On every pane resize the preferred size is reset to the area's computed minimum,
				// and revalidate lets the scroll pane re-lay out its scroll bars.
				modelarea.setPreferredSize(modelarea.computeMinimumSize());
				modelarea.revalidate();
			}
		});

		container.add(pane);
		return pane;
	}

	public static final Logger getLogger() {
		return getLogger(ABBR_NAME);
	}
	
	@Deprecated
	public static final Logger getLogger(final String name) {
		// A null name falls back to the default logger; because ABBR_NAME is not null, this
		// recursion ends after one step.
		return name == null ? getLogger() : Logger.getLogger(name);
	}
	
	public static boolean saveModelArea(final ModelArea modelarea, final String fileName) {
		final File f = new File(fileName);
		try (final FileOutputStream stream = new FileOutputStream(f)) {
			// The file is recorded on the model area after the stream has opened but before
			// anything is written, so a failed write still leaves the new file set.
			modelarea.setFile(f); 
			
			// Converts the model area's persisted item to an XML string and writes it as UTF-8;
			// try-with-resources closes the stream on every path.
			stream.write(new XMLPersist().persist(modelarea.persist()).getBytes("UTF-8"));
			stream.flush();
		} catch(final IOException e) {
			Utilities.getLogger().log(Level.SEVERE, "Error while saving model.", e);
			return false;
		}
		return true;
	}

	/**
	 * Tried in this order: the PDF manual first, the HTML one only if the PDF cannot be extracted
	 * or opened.
	 */
	private static final String[] HELP_FILES = new String[] { "manual.pdf", "manual.html", };

	public static boolean openHelpFile() {
		// Each candidate is copied out of the jar and opened with the desktop's default
		// application. Any exception, from a missing resource to no handler, is logged and the
		// next candidate tried; false means every one failed.
		for(final String file : HELP_FILES) {
			try {
				// File to be opened
				final File f = new File(Utilities.exportResource(file));

				// Opening the manual
				Desktop.getDesktop().open(f);
				return true;
			} catch(final Exception e) {
				getLogger().log(Level.SEVERE, "File \"" + file + "\" couldn't be opened.", e);
				continue;
			}
		}
		
		return false;
	}

	/**
	 * Extract recources inside the jar-file to an external temporary file whose
	 * absolute path is returned at end
	 * 
	 * @param resourceName
	 * @return The absolute path of the extracted file
	 */
	private static String exportResource(final String resourceName) throws Exception {
		InputStream stream = null;
		OutputStream resStreamOut = null;
		File tempFile = null;

		try {

			// The name has no leading slash, so it resolves relative to the galvatix package.
			stream = Utilities.class.getResourceAsStream(resourceName);
			// A missing resource becomes an exception, so openHelpFile moves on to the next
			// candidate.
			if(stream == null) {
				final String excpString = "Couldn't get resource \"" + resourceName + "\" from jar-file.";
				getLogger().log(Level.FINE, excpString);
				throw new Exception(excpString);
			}

			int readBytes;
			// The temporary file created below uses the whole name as prefix and the part from the
			// first dot as suffix. "manual.pdf" therefore gives a name like manual.pdf<digits>.pdf
			// that keeps its extension; a name without a dot would make substring throw.
			final byte[] buffer = new byte[4096];

			// Create temp file
			tempFile = File.createTempFile(resourceName, resourceName.substring(resourceName.indexOf('.'), resourceName.length()));

			// Extract file to temp location
			resStreamOut = new FileOutputStream(tempFile);
			// Copies in 4 KB chunks until read signals end of stream with -1.
			while((readBytes = stream.read(buffer)) > 0) {
				resStreamOut.write(buffer, 0, readBytes);
			}

		} catch(final Exception e) {
			throw e;
		} finally {
			// Deletion at JVM exit is registered in finally, so a partly written file from a
			// failed copy is removed as well.
			if(tempFile != null) {
				tempFile.deleteOnExit();
			}
			// Clean up
			if(stream != null) {
				stream.close();
			}
			if(resStreamOut != null) {
				resStreamOut.close();
			}
		}

		// Reached only when no exception occurred, so tempFile is set here.
		return tempFile.getAbsolutePath();
	}
	
	public static String getLicenseText() {
		// Uses the language currently chosen in Language.
		return getLicenseText(Language.getLanguage());
	}
	
	/**
	 * German reads the lines from the second one up to the first line starting with "#en". Any
	 * other language reads every line after that marker to the end. Consecutive non-blank lines
	 * are joined with one space and each blank line becomes a paragraph break, so "a", "b", "",
	 * "c" gives "a b\n\nc" before Textfield.cutEndStart is applied.
	 */
	public static String getLicenseText(final String language) {
		final InputStream stream = Utilities.class.getResourceAsStream("license.txt");
		
		final StringBuffer sb = new StringBuffer();
		String line;
		
		boolean startIndicatorReached = false;
		boolean gotNonEmptyLine = false;
		
		try {
			// Decoded as ISO-8859-15 rather than the platform default.
			final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "ISO-8859-15"));
			while ((line=reader.readLine()) != null) {
				// Case-insensitive comparison with the language code of Locale.GERMAN; every other
				// code, null included, takes the English branch.
				if (!Locale.GERMAN.getLanguage().equalsIgnoreCase(language)) {
					if (line.startsWith("#en")) {
						startIndicatorReached = true;
					} else {
						if (startIndicatorReached) {
							if (line.trim().isEmpty()) {
								gotNonEmptyLine = false;
								sb.append("\n\n");
							} else {
								sb.append(gotNonEmptyLine ? " " : "").append(line);
								gotNonEmptyLine = true;
							}
						}
					}
				} else {
					// German: skip the first line, stop at the English section
					if (startIndicatorReached) {
						if (line.startsWith("#en")) {
							break;
						} else {
							if (line.trim().isEmpty()) {
								gotNonEmptyLine = false;
								sb.append("\n\n");
							} else {
								sb.append(gotNonEmptyLine ? " " : "").append(line);
								gotNonEmptyLine = true;
							}
						}
					} else {
						// The file's first line only switches German reading on and is itself
						// dropped.
						startIndicatorReached = true;
					}
				}
			}
			reader.close();
			return Textfield.cutEndStart(sb.toString());
		} catch(final IOException e) {
			// On a read failure the localized error text is logged and returned in place of the
			// license.
			final String msg = Language.getText("licenseError");
			Utilities.getLogger().log(Level.WARNING, msg, e);
			return msg;
		}
	}
}
