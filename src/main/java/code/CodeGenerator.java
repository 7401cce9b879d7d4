package code;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;

import javax.swing.JOptionPane;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.Utilities;
import galvatix.errors.ErrorManager;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.pseudo.StartState;
import galvatix.state.Region;
import galvatix.state.State;

/**
 * Class that is to implement to generate a specific code for a ModelArea.
 */
public abstract class CodeGenerator {
    /*********************************************************************************************/
    /*** pre/postcondition: modelArea != null && path != null:                                 ***/
    /*** Implementation of this method should generate necessary code for given modelArea.     ***/
    /*********************************************************************************************/
    public abstract void generateCode(ModelArea modelArea, String path);

    /*********************************************************************************************/
    /*** pre/postcondition: true:                                                              ***/
    /*** Returns a list of Errors.                                                             ***/
    /*********************************************************************************************/
    public abstract List<ErrorManager.Error> getErrors();

    /*********************************************************************************************/
    /*** pre/postcondition: name != null:                                                      ***/
    /*** Sets the root package to be used as root for the generated code.                      ***/
    /*** Returns an error if something was wrong, null else.                                   ***/
    /*********************************************************************************************/
    public abstract Error setRootPackage(String name);

    /*********************************************************************************************/
    /*** pre/postcondition: true:                                                              ***/
    /*** Deletes the directory or file dir, including all contents of a directory.             ***/
    /*********************************************************************************************/
    public static boolean deleteDirectoryOrFile(File dir){
        // A null or missing target counts as already deleted, so repeating a delete still returns
        // true.
        if(dir == null || !dir.exists())
            return true;
        // Children are removed first because File.delete fails on a non-empty directory. The first
        // child that cannot be deleted stops the walk and returns false, and the remaining entries
        // stay in place.
        if(dir.isDirectory()){
            String[] children = dir.list();
            if(children == null)
                return false;
            for(int i = 0; i < children.length; i++){
                if(!deleteDirectoryOrFile(new File(dir,children[i])))
                    return false;
            }
        }
        // The result is the outcome of deleting dir itself, after all its contents are gone.
        return dir.delete(); //succeed
    }

    /*********************************************************************************************/
    /*** pre/postcondition: path != null:                                                      ***/
    /*** Deletes the directory at the given path.                                              ***/
    /*********************************************************************************************/
    public static boolean deleteDirectoryOrFile(String path){
        return deleteDirectoryOrFile(new File(path));
    }

    /*********************************************************************************************/
    /*** pre/postcondition: path != null && fileContent != null:                               ***/
    /*** Writes the given fileContent to given path. Creates missing directories and files.    ***/
    /*********************************************************************************************/
    public static File writeFile(String path, String fileContent){
        return writeToFile(path, fileContent, false);
    }

    /*********************************************************************************************/
    /*** pre/postcondition: path != null && fileContent != null:                               ***/
    /*** Adds fileContent at the end of given file at path. Creates missing directories and files. ***/
    /*********************************************************************************************/
    public static File appendFile(String path, String fileContent){
        return writeToFile(path, fileContent, true);
    }

    /*********************************************************************************************/
    /*** Helper method called by writeFile and appendFile methods                              ***/
    /*********************************************************************************************/
    private static File writeToFile(String path, String fileContent, boolean append){
        // With a null path or content nothing is written and null is returned.
        if(path == null || fileContent == null)
            return null;
        File newFile = null;
        //file, not directory
        if(!path.endsWith(File.separator)) {
            //create the directory if necessary
            int i = path.length()-1;
            // Scans back to the last separator. For "gen/a.h" with '/' as separator, i ends at 3
            // and "gen" is created first. A path with no separator leaves i at -1, so no directory
            // is created.
            while(i >= 0 && path.charAt(i) != File.separatorChar)
                i--;
            //if the directory can't be created nothing happens
            if (i >= 0 && CodeGenerator.createDirectory(path.substring(0,i)) == null)
                return null;
            // A path ending in a separator takes the else branch and only creates that directory.
            newFile = new File(path);
            try (FileWriter writer = new FileWriter(newFile, append)) {
                // With append true the content goes after the existing bytes. With false the file
                // is truncated first.
                writer.write(fileContent);
                writer.flush();
            } catch (IOException e) {
                // An IOException is logged, and null is returned as for a missing directory.
                Utilities.getLogger().log(Level.SEVERE,"Error while writing file " + path + ".",e);
                return null;
            }
        }
        else
            newFile = CodeGenerator.createDirectory(path);
        return newFile;
    }

    /*********************************************************************************************/
    /*** pre/postcondition: path != null, check if directory exist, create if not present      ***/
    /*** Method for creating directory.                                                        ***/
    /*********************************************************************************************/
    public static File createDirectory(String path){
        // File.mkdir makes only the last level, so every prefix ending at a separator is created
        // in turn. "out/a/b" becomes "out", then "out/a", then "out/a/b".
        String prefix = "";
        String pathTemp = path;
        File dir = null;
        // The trailing separator makes the loop also reach and create the last path component.
        if(!pathTemp.endsWith(File.separator))
            pathTemp = pathTemp + File.separator;
        int pathLength = pathTemp.length();
        for(int i = 0; i < pathLength; i++){
            char c = pathTemp.charAt(i);
            if(c == File.separatorChar){
                dir = new File(prefix);
                // An existing directory is passed over. An existing regular file of the same name
                // ends the walk with null.
                if(!dir.exists())
                    dir.mkdir();
                else if(dir.isFile()) //there is an already existing file with the same name
                    return null;
            }
            prefix += c;
        }
        // On success this is the File for the full path; a level that could not be made gives null.
        return dir.isDirectory() ? dir : null;
    }

    /*********************************************************************************************/
    /*** pre/postcondition: fileName != null:                                                  ***/
    /*** Deletes every dot and the following characters up to the next "/" in given fileName. ***/
    /*********************************************************************************************/
    protected static String deleteFileEnding(String fileName){
        // Each dot is cut along with everything after it up to the next '/', so dots in directory
        // names go too. "x.tar.gz" gives "x", and "a.b/c.h" gives "a/c". Only '/' ends a cut.
        return fileName.replaceAll("\\.[^/]*","");
    }

    /*********************************************************************************************/
    /*** pre/postcondition: Representation Invariant:                                          ***/
    /*** Throws an exception with given text while generating the code.                        ***/
    /*********************************************************************************************/
    public static class GenerateCodeException extends RuntimeException {
        public GenerateCodeException(String errorMsg){
            // The given text is wrapped in quotes inside the fixed prefix.
            super("Error while generating code: \"" + errorMsg + "\".");
        }
    }

    /*********************************************************************************************/
    /*** pre/postcondition: Representation Invariant:                                          ***/
    /*** Throws an exception with given text while creating directory or file.                 ***/
    /*********************************************************************************************/
    public static class CreateFileException extends RuntimeException {
        public CreateFileException(String filename){
            super("Error while creating directory or file \"" + filename + "\".");
        }
    }

    /*********************************************************************************************/
    /*** pre/postcondition: true:                                                              ***/
    /*** Returns error when given name is no valid root package name. No error else.           ***/
    /*********************************************************************************************/
    protected static Error checkPackageName(String name){
        // A null result means the name is accepted.
        Error result = null;
        // The empty case is tested first so it gets its own message instead of the pattern error.
        if(name.isEmpty()){
            result = new Error("Empty name for root package not allowed.");
        }
        else if (!name.matches("[_a-zA-Z][_a-zA-Z0-9]*")){
            result = new Error("Error: \"" + name + "\" is no valid package name, is discarded.");
        }
        return result;
    }

    /*********************************************************************************************/
    /*** pre/postcondition: name != null:                                                      ***/
    /*** Returns, if name is a valid file or directory name. Doesn't check for maximum name    ***/
    /*** length!                                                                               ***/
    /*********************************************************************************************/
    static boolean isValidFile(String name){
        // Surrounding blanks are ignored. An all-blank name fails because the pattern needs at
        // least one character.
        return name.trim().matches("^[^<>:;,?\"*|/]+");
    }

    /*********************************************************************************************/
    /*** pre/postcondition: modelArea != null:                                                 ***/
    /*** Shows an dialog with info that code generate is aborted.                              ***/
    /*********************************************************************************************/
    protected static void showAbortDialog(ModelArea modelArea){
        // The modal dialog blocks until it is closed. Only after that is each collected error
        // message logged at INFO level.
        JOptionPane.showMessageDialog(modelArea, Language.getText("generateAbort"), Language.getText("errorModel"), JOptionPane.INFORMATION_MESSAGE);
        for(ErrorManager.Error error : modelArea.ERROR_MANAGER.getAllErrors()){
            Utilities.getLogger().info(error.message);
        }
    }

    /*********************************************************************************************/
    /*** First simple heuristic to get the childComponent relevant for history statement.      ***/
    /*** Pre/postcondition: state != null:                                                     ***/
    /*** Returns first State having childComponent class FlatHistory or DeepHistory, null if none has. ***/
    /*********************************************************************************************/
    public static FlatHistory getHistoryState(State state){
        // The classes are compared exactly, so subclasses of either type are not matched. The cast
        // needs DeepHistory to be a FlatHistory.
        FlatHistory historyComponent = null;
        // In a region, only that region's states are searched. Otherwise only model-area
        // components without a region count. The first match in iteration order wins.
        Region region = state.getRegion();
        if(region != null){
            for (ModelComponent childComponent : region.STATES) {
                if (childComponent.getClass() == FlatHistory.class || childComponent.getClass() == DeepHistory.class) {
                    historyComponent = (FlatHistory) childComponent;
                    break;
                }
            }
        }
        else{
            for(ModelComponent modelComponent : state.getModelArea().ALL_COMPONENTS){
                if((modelComponent.getClass() == FlatHistory.class || modelComponent.getClass() == DeepHistory.class) &&
                        modelComponent.getRegion() == null) {
                    historyComponent = (FlatHistory) modelComponent;
                    break;
                }
            }
        }
        return historyComponent;
    }

    /*********************************************************************************************/
    /*** pre/postcondition: component != null:                                                 ***/
    /*** Checks for StartStates in ModelArea containing component and follows first Transition.******/
    /*** Returns null if no initial state is found.                                            ***/
    /*********************************************************************************************/
    public static ModelComponent getInitialState(ModelComponent component){
        ModelComponent initComp = null;
        StartState start = null;
        // Same lookup as for history states, but at top level "no physical parent" marks a
        // candidate.
        Region region = component.getRegion();

        if(region != null){
            for(ModelComponent child : region.STATES){
                if(child.getClass() == StartState.class){
                    start = (StartState)child;
                    break;
                }
            }
        }
        else{
            for(ModelComponent current : component.getModelArea().ALL_COMPONENTS){
                if(current.getClass() == StartState.class &&
                        current.getPhysicalParent() == null){
                    start = (StartState)current;
                    break;
                }
            }
        }
        //is start found and has at least one outgoing transition?
        if(start != null && start.getOt().size() > 0){
            initComp = start.getOt().get(0).transition.getDest();
        }
        return initComp;
    }

}
