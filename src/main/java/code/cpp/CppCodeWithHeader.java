package code.cpp;

import galvatix.ModelComponent;

public class CppCodeWithHeader extends CppCode{

    private final String HEADER;

    /******************************************************************************************/
    /*** pre/postcondition: header.isValid():                                                 ***/
    /*** Constructor. Throws IllegalArgumentExcection if given header is not valid.           ***/
    /******************************************************************************************/
    public CppCodeWithHeader(String header) throws IllegalArgumentException{
        // Null and blank input are rejected before the pattern check so they get their own
        // message. The trimmed header is stored.
        if(header == null || header.trim().isEmpty())
            throw new IllegalArgumentException("given header is null or empty");
        if(!isValidHeader(header))
            throw new IllegalArgumentException("\"" + header.trim() + "\" is no valid header");
        this.HEADER = header.trim();
    }

    /******************************************************************************************/
    /*** pre/postcondition: header:                                                           ***/
    /*** Returns, if header contains no forbidden characters in filenames. Doesn't check, if  ***/
    /*** the given header is equal to filename or directory in descendants from CppCode-class.***/
    /******************************************************************************************/
    static boolean isValidHeader(String header){
        // The trimmed header must be non-empty and avoid the listed characters, '^' included.
        return header.trim().matches("[^<>^:;,?\"*|/]+");
    }

    @Override
    protected String generateIncludeStatements(ModelComponent component){
        // The configured header is emitted ahead of every include produced by CppCode.
        String result = CppConstants.INCLUDE + " \"" + HEADER + "\"\n";
        result += super.generateIncludeStatements(component);
        return result;
    }
}
