/*
 * Maps a model component to the base name of its generated file.
 */
package code.cpp;

import galvatix.ModelComponent;

public interface FilenameGenerator {

    public String generateFilename(ModelComponent component);
}
