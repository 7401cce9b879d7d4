/*
 * Keeps editor window settings such as size, position and the full-size flag in a properties file
 * under the user's home directory. The constructor loads the file once. The read methods return
 * null for a missing key, and readInteger also returns null for a value that does not parse. store
 * changes only the in-memory copy; nothing reaches disk until flush writes every property back,
 * creating the folder when needed.
 */
package galvatix.editor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;

import galvatix.Utilities;

class SettingsManager
{
	private final Properties PROPERTIES;
	
	/**
	 * Static path shared by every instance and fixed when the class loads.
	 */
	private static String file;
	
	static final String HEIGHT = "height", WIDTH = "width", POS_X = "pos_x", POS_Y = "pos_y",
			FULL_SIZE = "full_size";
	
	{
		PROPERTIES = new Properties();
	}
	
	static
	{
		// Built once: the home directory plus ".galvatix/settings.properties", with a
		// separator added only when the home path lacks one.
		file = System.getProperty("user.home");
		
		if(!file.endsWith(File.separator))
		{
			file += File.separator;
		}
		
		file += ".galvatix" + File.separator + "settings.properties";
	}
	
	public SettingsManager()
	{
		try
		{
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
			PROPERTIES.load(bis);
			bis.close();
		}
		catch(IOException e)
		{
			// A missing or unreadable file leaves the properties empty, so every read returns null
			// until a value is stored.
			Utilities.getLogger().warning("No settings could be read.");
		}
	}
	
	public String readString(String key)
	{
		return PROPERTIES.getProperty(key);
	}
	
	public Integer readInteger(String key)
	{
		String str = readString(key);
		
		if(str == null)
		{
			return null;
		}
		
		try
		{
			return Integer.parseInt(str);
		}
		catch(NumberFormatException e)
		{
			Utilities.getLogger().warning("key \""+key+"\" is not an integer");
			return null;
		}
	}
	
	public Boolean readBoolean(String key)
	{
		String str = readString(key);
		
		if(str == null)
		{
			return null;
		}
		
		// Any text other than "true", ignoring case, gives false, so "yes" gives false.
		return Boolean.parseBoolean(str);
	}
	
	public void store(String key, Object value)
	{
		// Null values are skipped, so an existing entry keeps its old value.
		if(value == null)
		{
			return;
		}
		
		PROPERTIES.setProperty(key, value.toString());
	}
	
	public boolean flush()
	{
		try
		{
			File f = new File(file);
			// The parent folder is created first because FileOutputStream does not create missing
			// directories.
			f = f.getParentFile();
			
			if(!f.exists())
			{
				f.mkdirs();
			}
			
			FileOutputStream fos = new FileOutputStream(file);
			
			PROPERTIES.store(fos, "settings for SU-galvatix editor");
			
			fos.close();
			return true;
		}
		catch(IOException e)
		{
			Utilities.getLogger().log(Level.SEVERE, "settings could not be saved");
			return false;
		}	
	}
}
