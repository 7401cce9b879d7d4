/*
 * File chooser filter that accepts directories and files ending in .xml or .smf. Its description
 * is built from the same endings list, and one shared instance is reached through INSTANCE.
 */
package galvatix.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import galvatix.Language;

class ModelFileFilter extends FileFilter 
{
	private static final String[] FILE_ENDINGS = {"xml", "smf"};
	
	static final ModelFileFilter INSTANCE = new ModelFileFilter();
	
	private ModelFileFilter()
	{}
			
	@Override
	public String getDescription() 
	{
		String description = "SU-galvatix " + Language.getText("files") + " (";
		
		for(String ending: FILE_ENDINGS)
		{
			description += "*."+ending + ", ";
		}
			
		// Cuts the trailing ", " the loop leaves, so two endings give "(*.xml, *.smf)".
		description = description.substring(0, description.length()-2) + ")";
		return description;
	}
	
	@Override
	public boolean accept(File f) 
	{
		String name = f.getName();
		
		for(String ending: FILE_ENDINGS)
		{
			// A directory passes on the first pass whatever its name. The match is case-sensitive,
			// so "A.XML" is rejected.
			if(name.endsWith("." + ending) || f.isDirectory())
			{
				return true;
			}
		}
		
		return false;
	}
}
