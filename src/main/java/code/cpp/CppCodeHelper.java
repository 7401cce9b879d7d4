package code.cpp;

import code.CodeGenerator;
import code.oo.OoCodeHelper;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.history.FlatHistory;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.State;
import galvatix.transition.Line;

/**
 * Holds only static helpers.
 */
public abstract class CppCodeHelper {

    /*********************************************************************************************/
    /*** Generates name for the namespace in which state, with ID given by statePostfix, is defined
    /*** Example outer: statePostfix:_myObject ==> namespace: _myObject
    /*** Example : parentState:complexState1, parentState:complexState2 statePostfix:_o
    /*** ==> namespace: _o_complexState1_complexState2
    /*********************************************************************************************/
    public static String namespaceForState(ModelComponent component, String statePostfix){
        // Each logic parent is prepended, so the outermost ends up first. With postfix "_o" and
        // parents A (outer) and B, the loop gives "A_B_", then "_o_A_B_".
        String result = "";
        State parent = component.getLogicParent();
        while(parent != null){
            result = parent.getName() + "_" + result;
            parent = parent.getLogicParent();
        }
        result = statePostfix + "_" + result;
        // Cuts the trailing underscore. "_o_A_B_" gives "_o_A_B", and with no parent "_o_" gives
        // "_o".
        return result.substring(0,result.length() - 1);
    }

    /****************************************************************************************************/
    /*** Writes the header file, which includes the headers of all states, in given directory.
    /*** statePostfix contains the namespace which is used in the header.
    /****************************************************************************************************/
    static void writeIncludeHeader(HashMap<ModelArea, String> subStatemachines, String directory, String statePostfix, CppCode generator){
        // generate pre-processor definitions and set namespace
        String headerCode = CppCodeHelper.generatePreProcessorDefinitions(CppConstants.INCLUDE_HEADER);
        // The using directive lets code that includes this header refer to the state classes
        // unqualified.
        headerCode += "\n\nusing namespace " + statePostfix + ";";

        // generate includes of all State.h files by iterating over subStatemachines with key:modelArea and value:directory
        for(ModelArea modelArea : subStatemachines.keySet()){
            headerCode += generateIncludeStatementForModelarea(modelArea, subStatemachines.get(modelArea), generator);
        }

        //write global header file
        headerCode += "\n\n#endif\n\n";
        CodeGenerator.writeFile(directory + File.separator + CppConstants.INCLUDE_HEADER + CppConstants.HEADER, headerCode);
    }

    /*****************************************************************************************/
    /*** Generates include statement for given components children (regions or AtomicState). ***/
    /*****************************************************************************************/
    private static String generateIncludeStateChildren(State state, String fileDir, CppCode generator){
        String result = "";
        for(ModelComponent child : state.CHILD_COMPONENTS){
            result += generateIncludeForComponent(child, fileDir, generator);
        }
        return result;
    }

    /*****************************************************************************************/
    /*** pre/postcondition: modelComponent != null: :                                          ***/
    /*** Returns the include statement for given ModelComponent, preceded by the include     ***/
    /*** statements of its children. Pseudo states, outer entry points and inner exit points ***/
    /*** get no include.                                                                     ***/
    /*****************************************************************************************/
    private static String generateIncludeForComponent(ModelComponent component, String fileDir, CppCode generator){
        String result = "";
        // The exact class checks come before isPseudo. Outer entry points and inner exit points
        // are skipped, and the other entry and exit points get an include.
        if(component.getClass() == EntryPoint.class){
            if(((EntryPoint) component).isOuter())
                return result;
        }
        else if(component.getClass() == ExitPoint.class){
            if(!((ExitPoint) component).isOuter())
                return result;
        }
        else if(component.isPseudo())
            return result; //no include for pseudo states

        // Descendant includes come before the component's own include. For a complex state, its
        // sub state machine comes first, then its direct children.
        if(component.getClass() == ComplexState.class){
            ComplexState complex = (ComplexState) component;
            result += generateIncludeStatementForModelarea(complex.getChildArea(), fileDir, generator);
            result += generateIncludeStateChildren(complex, fileDir, generator);
        }
        else if(component.getClass() == AtomicState.class)
            result += generateIncludeStateChildren((AtomicState)component, fileDir, generator);
        //read folder from logicalParents
        State tempParent = component.getLogicParent();
        String folder = "";
        while(tempParent != null) {
            // Builds the folder from outer to inner. Parents S1 (outer) and S2 give
            // "CHILD_S1/CHILD_S2/", assuming validName keeps those names. '/' is used because the
            // path goes into a C++ include.
            folder = CppConstants.CHILD_PREFIX + OoCodeHelper.validName(tempParent) + "/" + folder;
            tempParent = tempParent.getLogicParent();
        }
        return result +  "\n\n#include \"" + fileDir + "/" + folder + generator.generateFilename(component) + CppConstants.HEADER + "\"";
    }

    /*****************************************************************************************/
    /*** pre/postcondition: modelArea != null, fileDir applicable for file system:            ***/
    /*** Generates include statement for given ModelArea. The ModelArea is usually root area ***/
    /*** or sub state machine.                                                               ***/
    /*****************************************************************************************/
    private static String generateIncludeStatementForModelarea(ModelArea modelArea, String fileDir, CppCode generator){
        String result = "";
        for(ModelComponent child : modelArea.ALL_COMPONENTS){
            // Only top-level components start here. Nested ones are reached through
            // generateIncludeForComponent.
            if(child.getPhysicalParent() == null)
                result += generateIncludeForComponent(child,fileDir, generator);
        }
        return result;
    }


    public static String generateIfStatement(String name){
        // "name" yields "if(isTrue(name)". The opening parenthesis of the if is left for the
        // caller to close.
        return "if" + "(isTrue(" + name + ")" ;
    }

    /*****************************************************************************************/
    /*** Generates the HistoryContainer.h file, from given historySet in given directory.    ***/
    /*****************************************************************************************/
    static void generateHistoryContainer(HashSet<FlatHistory> historySet, String directory, String namespace) {
        //generate pre-processor definitions
        String historyContainerCode = CppCodeHelper.generatePreProcessorDefinitions(CppConstants.HISTORY_CONTAINER) + "\n\n";
        // Several history states can share one variable name. add returns false on a repeat, so
        // each name is declared once.
        HashSet<String> usedHistories = new HashSet<>();

        //generate include of State
        historyContainerCode += "#include \"" + CppConstants.STATE + CppConstants.HEADER + "\"\n\n";

        //generate history container class declaration
        historyContainerCode += "namespace " + namespace + "{\n\n";
        historyContainerCode += "class " + CppConstants.HISTORY_CONTAINER + "{\n";
        historyContainerCode += "public:\n";
        //generate variable definitions
        for(FlatHistory historyState : historySet){
            //generate only if not already generated
            if(usedHistories.add(OoCodeHelper.generateHistoryVariableName(historyState)))
                historyContainerCode += "\n" + CppConstants.INDENT + CppConstants.STATE + "* " + OoCodeHelper.generateHistoryVariableName(historyState) + ";\n";
        }

        // Closes the class, then the namespace.
        historyContainerCode += "};\n}\n\n";

        //generate post-processor definitions
        historyContainerCode += "#endif\n";
        CodeGenerator.writeFile(directory + File.separator + CppConstants.HISTORY_CONTAINER + CppConstants.HEADER, historyContainerCode);
    }

    /*****************************************************************************************/
    /*** Returns the fully qualified name of given ModelComponent.                           ***/
    /*** The namespace is built from postfixRest, packageName and the logic parents.         ***/
    /*** Needed for e.g. function calls from different context.                              ***/
    /*****************************************************************************************/
    public static String generateFullQualifiedName(ModelComponent component, String packageName, String postfixRest){
        // Package "p", rest "r" and one parent S give "r_p_S::" followed by the component's valid
        // name.
        return namespaceForState(component, postfixRest + "_" + packageName) + "::" + OoCodeHelper.validName(component);
    }


    static void generateVariableContainer(HashSet<String> variables, String directory, String namespace){
        //generate pre-processor definitions
        String variableContainerCode = CppCodeHelper.generatePreProcessorDefinitions(CppConstants.VARIABLE_CONTAINER) + "\n\n";
        //generate include for object variables
        variableContainerCode += "#include \"Object" + CppConstants.HEADER + "\"\n\n";


        //generate variable container class declaration
        variableContainerCode += "namespace " + namespace + "{\n\n";
        variableContainerCode += "class " + CppConstants.VARIABLE_CONTAINER + "{\n";
        variableContainerCode += "public:\n";
        //generate variable definitions
        for(String variable : variables){
            // "x" becomes "Object* VAR_x;". The set prevents duplicates, but member order is
            // unspecified.
            variableContainerCode += "\n" + CppConstants.INDENT + "Object* " + CppConstants.VAR_PREFIX + variable + ";\n";
        }

        variableContainerCode += "};\n}\n\n";
        //generate post-processor definitions
        variableContainerCode += "#endif\n";
        CodeGenerator.writeFile(directory + File.separator + CppConstants.VARIABLE_CONTAINER + CppConstants.HEADER, variableContainerCode);
    }

    /*****************************************************************************************/
    /*** Generates pre-processor definitions (using C/C++ macros).                           ***/
    /*****************************************************************************************/
    public static String generatePreProcessorDefinitions(String header){
        // The guard macro is the header name in upper case: "HistoryContainer" gives
        // "HISTORYCONTAINER". No newline follows the #define, so callers add their own.
        String result = "#ifndef " + header.toUpperCase() + "\n";
        result += "#define " + header.toUpperCase();
        return result;
    }

    /******************************************************************************************/
    /*** Returns the destination of the first transition for which ModelComponent.isLogicParent ***/
    /*** holds with given ModelComponent, or null if there isn't one.                         ***/
    /******************************************************************************************/
    static ModelComponent isCommonParentOfStateSet(List<Line> transitionsAtPosition, ModelComponent destOfLastTransition){
        // The first transition in list order whose destination passes the check decides the
        // result.
        for(Line transition : transitionsAtPosition){
            if(ModelComponent.isLogicParent(transition.transition.getDest(), destOfLastTransition))
                return transition.transition.getDest();
        }
        return null;
    }

    /******************************************************************************************/
    /*** Generates the declarations of entry and exit for a history state.                   ***/
    /******************************************************************************************/
    static String generateHistoryHandler(FlatHistory historyState){
        String result = "";
        String indentation = CppConstants.INDENT;
        // entry is only declared, while exit gets an empty inline body.
        result += "public:\n";
        //declaration of entry
        result += indentation + CppConstants.VIRTUAL_VOID + " entry();\n\n";
        //declaration of exit
        result += indentation + CppConstants.VIRTUAL_VOID + " exit(){\n";
        result += indentation + "}\n";
        return result;
    }

}
