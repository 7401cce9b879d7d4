package galvatix.editor;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import galvatix.Language;

class ImageFileFilter extends FileFilter {

    static final String IMAGE_FORMAT = "png";
    /**
     * Single shared instance; the constructor is private.
     */
    static final ImageFileFilter INSTANCE = new ImageFileFilter();

    private ImageFileFilter() {}

    @Override
    public String getDescription() {
        return "PNG-" + Language.getText("image") + " (*."
        + IMAGE_FORMAT + ")";
    }

    @Override
    public boolean accept(File f) {
        // The check is case-sensitive, so "a.PNG" is rejected. Directories pass so the chooser can
        // browse into them.
        return f.isDirectory() || f.getName().endsWith("." + IMAGE_FORMAT);
    }
}
