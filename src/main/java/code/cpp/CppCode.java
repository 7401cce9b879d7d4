/*
 * Translates a state-machine model into C++ source: one header per state class, a .cpp per state
 * for out-of-line event handlers, and shared headers such as State.h, BaseState.h and the effect,
 * variable, history and include containers. generateCode resets the per-run collections and
 * recreates the output directory. It then walks every component of the model area, recursing into
 * complex-state child areas and into models imported by proxy states. While walking, it collects
 * event names, variables, functions, activities and history states into shared sets. The shared
 * headers are written only after the walk, because they are built from those sets. Generated
 * transition code works through the C++ locals m1, m2 and m3, which are declared by
 * generateHandlerTransition and filled in by setChildState.
 */
package code.cpp;

import code.CodeGenerator;
import code.oo.OoCodeHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import persistence.ParseException;
import persistence.StateParser;

import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.Utilities;
import galvatix.errors.ErrorManager;
import galvatix.history.DeepHistory;
import galvatix.history.FlatHistory;
import galvatix.pads.EntryPoint;
import galvatix.pads.ExitPoint;
import galvatix.parser.CompilerNode;
import galvatix.parser.Condition;
import galvatix.parser.Event;
import galvatix.parser.TransitionParser;
import galvatix.pseudo.Decision;
import galvatix.pseudo.EndState;
import galvatix.pseudo.ForkState;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.ProxyState;
import galvatix.state.Region;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;

/**
 * Holds its working state in instance fields that live across one generateCode call, so runs are
 * serialized by the synchronized entry point.
 */
public class CppCode extends CodeGenerator {

    /**
     * Output path. generateCode sets it to the caller's directory, forces a trailing separator and
     * appends root, so every later write lands inside the root folder.
     */
    protected String directory = "";
    /**
     * Name of the model area currently being generated, used in namespaces and directories.
     * generateProxyState swaps it for an import-specific name while an imported model is generated
     * and restores it afterwards.
     */
    protected String base = "base";
    /**
     * Stays null until setRootPackage accepts a name; generateCode then derives it from the model
     * file name on the first run only.
     */
    protected String root = null;

    /**
     * Event names gathered from all states. resetState seeds the empty name, so State.h always
     * gets the completion hook EVENT_ that end states and internal actions call.
     */
    private final HashSet<String> EVENTS = new HashSet<>();
    private final HashSet<String> VARIABLES = new HashSet<>();
    private final HashSet<String> FUNCTIONS = new HashSet<>();
    private final HashSet<String> ACTIVITIES = new HashSet<>();
    /**
     * Out-of-line handler bodies of the component being generated. Each entry starts with
     * "EVENT_name(){", and writeCodeFile prefixes it with a return type and class qualifier.
     */
    private final ArrayList<String> EXTERN_CODE = new ArrayList<>();
    /**
     * History pseudo-states met during the walk, handed to CppCodeHelper to declare one stored
     * pointer per history.
     */
    private final HashSet<FlatHistory> HISTORY_PARENTS = new HashSet<>();
    /**
     * Maps a model file path to the setState statement that starts its initial state, or to null.
     * A model imported by several proxies is therefore parsed and generated only once, and
     * failures are not retried.
     */
    private final HashMap<String, String> GENERATED_FILES = new HashMap<>();
    /**
     * Every model area generated in this run, with its base name, for the include header.
     */
    private final HashMap<ModelArea, String> GENERATED_ROOTAREAS = new HashMap<>();
    private final ArrayList<ErrorManager.Error> ERRORS = new ArrayList<>();
    private final TransitionParser PARSER = new TransitionParser();

    /**
     * Decides the file name of each state's header and .cpp; replaceable through
     * setFilenameGenerator but never null.
     */
    private FilenameGenerator filenameGenerator = new DefaultFilenameGenerator();

    /**
     * Order matters: the directory is prepared before any writes, the model area is walked before
     * the shared headers, and the shared headers read the sets the walk filled. Errors found
     * during the walk land in ERRORS, not in exceptions.
     */
    @Override
    public synchronized void generateCode(ModelArea model, String outputDirectory) {
        if (model.getFile() == null) {
            throw new RuntimeException("No file for modelarea given, abort generating.");
        }

        // The root namespace is fixed once per instance: a later model with another file name
        // keeps the first root.
        if (root == null) {
            Error err = setRootPackage(deleteFileEnding(model.getFile().getName()));
            if (err != null) {
                throw new GenerateCodeException(err.getMessage());
            }
        }

        // The check runs before resetState, so an aborted run leaves the previous run's
        // collections untouched, except the errors, which become the model's errors.
        if (model.ERROR_MANAGER.hasErrors()) {
            showAbortDialog(model);
            ERRORS.clear();
            ERRORS.addAll(model.ERROR_MANAGER.getAllErrors());
            return;
        }

        resetState();

        //create root directory
        directory = outputDirectory;
        // A null or empty output path means the current directory; no directory is created for it
        // here.
        if (directory == null || directory.isEmpty()) {
            directory = "." + File.separator;
        } else {
            File dir = new File(directory);
            boolean success = true;
            // A plain file in the way is removed and replaced with a directory. Only the mkdir
            // result decides success.
            if (dir.exists()) {
                if (dir.isFile()) {
                    dir.delete();
                    success = dir.mkdir();
                }
            } else {
                success = dir.mkdir();
            }
            if (!success) {
                throw new CreateFileException(directory);
            }
        }
        // Example: an output of "gen" becomes "gen" plus the separator plus root, so the generated
        // tree always sits in its own folder.
        if (!directory.endsWith(File.separator)) {
            directory += File.separator;
        }
        directory += root;
        // Wipes any earlier output at directory so stale files from removed states cannot survive.
        prepareRootDirectory();

        // The top model is registered before walking, so a proxy that imports the same file reuses
        // this statement instead of generating the model again.
        GENERATED_FILES.put(model.getFile().getAbsolutePath(), generateInitialState(model));
        GENERATED_ROOTAREAS.put(model, base);
        generateModelArea(model);

        // put own state to model location and write it
        generateGenericState();
        generateStaticComponents();
        generateBaseState(model);

        // write effects
        generateEffectContainer(FUNCTIONS, ACTIVITIES, directory, root);
        CppCodeHelper.generateVariableContainer(VARIABLES, directory, root);
        CppCodeHelper.generateHistoryContainer(HISTORY_PARENTS, directory, root);
        CppCodeHelper.writeIncludeHeader(GENERATED_ROOTAREAS, directory, root, this);
    }

    /**
     * EVENTS is seeded with "" only after the clear, so the completion event survives every reset.
     */
    private void resetState() {
        ERRORS.clear();
        EVENTS.clear();
        GENERATED_FILES.clear();
        GENERATED_ROOTAREAS.clear();
        EVENTS.add("");
        VARIABLES.clear();
        FUNCTIONS.clear();
        HISTORY_PARENTS.clear();
        ACTIVITIES.clear();
        EXTERN_CODE.clear();
    }

    /**
     * By now directory includes root. Whatever exists there, file or whole tree, is deleted, then
     * one fresh directory is made. Either step failing aborts with the root name.
     */
    private void prepareRootDirectory() {
        boolean success = true;
        File file = new File(directory);
        if (file.exists()) {
            if (file.isFile()) {
                success = file.delete();
            } else {
                success = deleteDirectoryOrFile(file);
            }
        }
        if (!success) {
            throw new CreateFileException(root);
        }
        if (!file.mkdir()) {
            throw new CreateFileException(root);
        }
    }


    /* Generate source for model area */

    private void generateModelArea(ModelArea model) {
        // extract joins
        HashMap<ModelComponent, HashSet<JoinState>> joins = collectJoins(model);

        // generate components
        for (ModelComponent component : model.ALL_COMPONENTS) {
            // Complex states recurse from inside generateModelComponent, so nested areas are
            // written depth-first.
            generateModelComponent(component, joins);
        }
    }

    // map joins by orthogonal state
    private static HashMap<ModelComponent, HashSet<JoinState>> collectJoins(ModelArea model) {
        HashMap<ModelComponent, HashSet<JoinState>> joins = new HashMap<>();

        for (ModelComponent component : model.ALL_COMPONENTS) {
            if (component.getClass() == JoinState.class) {
                JoinState join = (JoinState) component;
                ModelComponent parent = join.getOrthogonalState();
                HashSet<JoinState> joinSet = joins.get(parent);
                if (joinSet == null) {
                    joinSet = new HashSet<>();
                    joinSet.add(join);
                    joins.put(parent, joinSet);
                } else {
                    joinSet.add(join);
                }
            }
        }

        return joins;
    }


    /* Generate join */

    private String generateJoin(ModelComponent src, JoinState join, String tab, List<CompilerNode> actions) {
        String text = "";

        if (join.getOt().isEmpty()) {
            // no transition -> exit orthogonal state
            text += tab + "exit();\n";
        } else {
            // mark for join
            // count orthogonal parents of src
            ModelComponent orth = join.getOrthogonalState();
            // Each physical level between src and the orthogonal state adds one "parent->".
            // Example: src directly inside a region of that state gives "parent->join(...)".
            ModelComponent p = src;
            String level = "";
            while (p != (orth)) {
                level += "parent->";
                p = p.getPhysicalParent();
            }

            // count position of src in orthogonal line; a choice or fork in the region of src
            // stands for src
            int i = 0;
            // If no incoming line matches, i ends equal to the number of incoming lines, and the
            // bit lies outside the mask join() compares against.
            for (Line o : join.getIt()) {
                ModelComponent s = o.transition.getSrc();
                if (s == src || (s.getClass() == Decision.class || s.getClass() == ForkState.class)
                        && JoinState.getRegionNumber(s, orth) == JoinState.getRegionNumber(src, orth)) {
                    break;
                } else {
                    i++;
                }
            }
            // The trigger text of the first outgoing line is parsed and run as an extra action
            // after the incoming transition's actions. Its variables and functions are recorded so
            // the containers declare them.
            CompilerNode cond = new CompilerNode();
            PARSER.TRANSITION(join.getOt().get(0).transition.getTrigger().getText(), cond);
            copyActionsVariables(cond);
            // the later branches of a fork pass no actions
            if (actions == null) {
                actions = new ArrayList<>();
            }
            if (!cond.isEmpty()) {
                actions.add(cond);
            }

            // generate join
            text += tab + "if(" + level + "join(" + join.getId() + "L," + (Math.round(Math.pow(2, i))) + "L)){\n";

            // append join transition
            text += generateTransition(src, join.getOt().get(0).transition.getDest(), tab + "   ", actions);
            text += tab + "}else{\n";

            // if not, unset history transitions
            if (src instanceof State) {
                text += generateHistoryUnsetter((State) src, tab + "   ");
            }

            // remove state
            text += tab + "   " + "removeSelf();\n";
            text += tab + "}\n";
        }
        return text;
    }

    /**
     * Removes the state that owns the end state's region, runs the actions, then fires the
     * completion event from the root, so enclosing states can react to the finished region.
     */
    private String generateEndState(ModelComponent src, EndState end, String tab, List<CompilerNode> actions) {
        String text = "";

        // clear history
        ModelComponent ancestor = src.getPhysicalParent();
        // Example: src and end in the same region leave level empty, so the current state removes
        // itself. One extra nesting level gives "parent->removeSelf()".
        String level = "";
        while (ancestor != (end.getPhysicalParent())) {
            ancestor = ancestor.getPhysicalParent();
            level += "parent->";
        }
        // only a state sets a history; a start state or an entry point has none to unset
        if (src instanceof State) {
            text += generateHistoryUnsetter((State) src, tab + "   ");
        }

        // remove state
        text += tab + level + "removeSelf();\n";

        // execute actions
        text += generateActions(tab, actions);

        // append event
        text += tab + "BASE" + "->" + "EVENT_" + "();\n";

        return text;
    }

    /**
     * Every outgoing line is generated as a separate transition from src. Only the first receives
     * the actions, and later lines pass null, so the actions run once per fork.
     */
    private String generateFork(ModelComponent src, ForkState fork, String tab, List<CompilerNode> actions) {
        String text = "";

        // clone states to dest transition
        List<CompilerNode> acts = actions;
        for (Line o : fork.getOt()) {
            text += generateTransition(src, o.transition.getDest(), tab, acts);
            acts = null;
        }
        return text;
    }


    /* Generate transitions */

    private String generateHandlerTransition(ModelComponent src, ModelComponent dest, String tab, List<CompilerNode> actions) {
        // An end state creates no new state, so it needs no locals and no entry call.
        if (dest.getClass() == EndState.class) {
            // node is end -> generate direct
            return generateTransition(src, dest, tab, actions);
        }

        // destination is normal state (atomic or complex) or history -> clone new state
        // define variables
        String text = generateStateVariables(tab);
        text += tab + "m3=NULL;\n";

        // generate transition
        text += generateTransition(src, dest, tab, actions);

        // set default entry event
        text = text + (tab + "if(m3!=NULL){m3->entry();}\n");

        // return
        return text;
    }

    /**
     * Destinations that are real states or histories are handled by their relation to currentNode.
     * Other pseudo-states dispatch to their own generators. Entry and exit points are replaced by
     * their corresponding point and resolved again. When that point is missing, an error is
     * recorded and no code is emitted.
     */
    private String generateTransition(ModelComponent currentNode, ModelComponent dest, String tab, List<CompilerNode> actions) {
        String text = "";

        if (!dest.isPseudo() || dest.getClass() == DeepHistory.class || dest.getClass() == FlatHistory.class) {
            // transition source is already set, only dest remains
            String actionText = generateActions(tab, actions);
            // setChildState climbs from dest up to currentNode, so this branch covers a dest
            // nested inside currentNode: new children are created below this without exiting it.
            if (ModelComponent.isLogicParent(dest, currentNode)) { // dest is logical parent
                text += tab + "m2=this;\n";
                text += setChildState(currentNode, dest, actionText, tab);
            } else if (ModelComponent.isLogicParent(currentNode, dest)) { // dest is already exited
                // exit current state and enter dest state
                ModelComponent parent = currentNode;
                String parentPrefix = "";
                // One "parent->" per logical level. Example: dest two levels above gives
                // "parent->parent->clearState()" and then "parent->parent->entry()".
                while (parent != dest) {
                    parentPrefix += "parent->";
                    parent = parent.getLogicParent();
                }
                text += tab + "exit();\n";
                text += tab + parentPrefix + "clearState();\n";
                text += actionText;
                text += tab + parentPrefix + "entry();\n";
            } else if (currentNode == dest) {
                // exit the state first
                text += tab + "exit();\n";
                text += tab + "m2=parent;\n";
                text += setChildState(currentNode.getLogicParent(), dest, actionText, tab);
            } else {
                // first exit current state and set state to dest parent, then set state
                State firstParent = OoCodeHelper.logicFirstCommonParent(currentNode, dest);
                if (JoinState.getRegionNumber(dest, firstParent) != JoinState.getRegionNumber(currentNode, firstParent)) {
                    // remove state
                    ModelComponent logicParent = currentNode;
                    String parentIdent = "";
                    // The prefix holds one "parent->" per level between currentNode and
                    // firstParent, not counting firstParent itself. Example: a source two levels
                    // below gets "parent->", and after the "parent" suffix below the result is
                    // m2=parent->parent.
                    while (logicParent.getLogicParent() != firstParent) {
                        logicParent = logicParent.getLogicParent();
                        parentIdent = parentIdent + "parent->";
                    }
                    // The cast assumes currentNode is a State whenever this branch is reached.
                    text += generateHistoryUnsetter((State) currentNode, tab);
                    text += tab + parentIdent + "removeSelf();\n";
                    parentIdent += "parent";

                    // set Pointer
                    text += tab + "m2=" + parentIdent + ";\n";
                    text += setChildState(firstParent, dest, actionText, tab);
                } else {
                    // in orthogonal region -> no remove of state required
                    ModelComponent logicParent = currentNode;
                    String parentIdent = "";
                    while (logicParent.getLogicParent() != firstParent) {
                        logicParent = logicParent.getLogicParent();
                        parentIdent = parentIdent + "parent->";
                    }
                    parentIdent += "parent";

                    // set Pointer
                    text += tab + "m2=" + parentIdent + ";\n";
                    text += setChildState(firstParent, dest, actionText, tab);
                }
            }
        } else { // transition destination is simple state or special dummy state
            if (dest.getClass() == Decision.class) {
                text += generateDecision(currentNode, (Decision) dest, actions, tab);
            } else if (dest.getClass() == ForkState.class) {
                text += generateFork(currentNode, (ForkState) dest, tab, actions);
            } else if (dest.getClass() == JoinState.class) {
                text += generateJoin(currentNode, (JoinState) dest, tab, actions);
            } else if (dest.getClass() == EndState.class) {
                text += generateEndState(currentNode, (EndState) dest, tab, actions);
            } else if (dest.getClass() == EntryPoint.class) {
                EntryPoint e = (EntryPoint) dest;
                EntryPoint corr = e.getCorrespondingPoint();
                if (corr == null) {
                    ErrorManager.Error err = new ErrorManager.Error();
                    err.message = Language.getText("noPad", dest.getName());
                    err.element = dest;
                    ERRORS.add(err);
                } else {
                    text += generateTransition(currentNode, corr, tab, actions);
                }
            } else if (dest.getClass() == ExitPoint.class) {
                ExitPoint e = (ExitPoint) ((ExitPoint) dest).getCorrespondingPoint();
                if (e == null) {
                    ErrorManager.Error err = new ErrorManager.Error();
                    err.message = Language.getText("noPad", dest.getName());
                    err.element = dest;
                    ERRORS.add(err);
                } else {
                    text += generateTransition(currentNode, e, tab, actions);
                }
            }
        }
        return text;
    }

    /**
     * Requires currentNode to be a logical ancestor of dest, otherwise the climb never stops at
     * it. Each level's statements are prepended, so the output creates the outermost new state
     * first. Example: dest C in B in currentNode A emits B's creation, then C's, then tail, which
     * holds the transition actions.
     */
    private String setChildState(ModelComponent currentNode, ModelComponent dest, String tail, String tab) {
        // calculate hierarchy
        ModelComponent parent = dest;
        String text = "";
        String ret = "";
        while (true) {
            // set next level
            if (parent.getClass() == DeepHistory.class) {
                ret = setHistoryState(tab, (DeepHistory) parent);
            } else if (parent.getClass() == FlatHistory.class) {
                ret = setHistoryState(tab, (FlatHistory) parent);
            } else {
                // new state statement
                ret = (tab + "m1=" + generateNewStateStatement(parent, parent.getRegionNumber(), root + "_" + base) + ";\n");
                ret = (ret + tab + "m2=m2->setState(m1);\n");
            }
            // m3 keeps the first level whose setState result is the new object itself.
            // generateHandlerTransition later calls entry() on that one.
            ret = (ret + (tab + "if(m3==NULL && m2==m1){\n"));
            ret = (ret + (tab + "   " + "m3=m2;\n"));
            ret = (ret + (tab + "}\n"));
            text = ret + text;
            if (parent.getLogicParent() == currentNode) {
                text = text + (tail == null ? "" : tail);
                return text;
            }
            parent = parent.getLogicParent();
        }
    }

    /**
     * Reuses the state stored by the history when one is set. A shallow history clears that
     * state's own children, so only one level is restored. If nothing is stored, the history's
     * first outgoing transition is built as the default, unless it is missing or leads to an end
     * state.
     */
    private String setHistoryState(String tab, FlatHistory history) {
        String text = tab + "m1=" + "history" + "->" + OoCodeHelper.generateHistoryVariableName(history) + ";\n";
        text += tab + "if(m1!=NULL){\n";
        text += tab + "   " + "m2=m2->setState(m1);\n";
        if (history.isShallow()) {
            text += tab + "   " + "m1->clearState();\n";
        }
        // The closing brace has no newline, so either a plain newline or an else branch can follow
        // it.
        text += tab + "}";

        // get default transition of history state
        ModelComponent dest = null;
        if (!history.getOt().isEmpty()) {
            dest = history.getOt().get(0).transition.getDest();
        }

        if (dest == null || dest.getClass() == EndState.class) {
            // no default transition -> new line
            text += "\n";
        } else {
            // generate transition for else case
            text += "else{\n";
            text += setChildState(history.getLogicParent(), dest, null, tab + "   ");
            text += tab + "}\n";
        }
        return text;
    }

    // initializes children when complex state gets entered
    private String generateChildInitializer(AtomicState state) {
        String text = "\n";
        // Without child components no initChildren is emitted; generateAtomicStateEntry checks the
        // same condition before calling it.
        if (state.CHILD_COMPONENTS.isEmpty()) {
            return text;
        }
        Region region = state.getChildRegion();
        int i = 0;
        text += "private:\n";
        text += "   void initChildren(){\n";
        while (region != null) {
            StartState start = null;
            //search start state
            text += "      if(CHILDREN[" + i + "]==NULL){\n";
            for (ModelComponent c : region.STATES) {
                if (c.getClass() == StartState.class) {
                    //set state
                    start = (StartState) c;
                    text += "         setState(" + generateNewStateStatement(start, i, root + "_" + base) + ");\n";
                    break;
                }
            }
            if (start == null) {
                text += "         CHILDREN[" + i + "]=NULL;\n";
            }
            text += "      }\n";
            region = region.bottomRegion;
            i++;
        }
        text += "   }\n\n";
        return text;
    }

    /**
     * A complex state has a single slot 0, filled from the first start state of its child area. If
     * there is none, initChildren has an empty body.
     */
    private String generateChildInitializer(ComplexState state) {
        String text = "\n";
        StartState start = null;
        ModelArea area = state.getChildArea();
        text += "private:\n";
        text += "   void initChildren(){\n";
        for (ModelComponent c : area.ALL_COMPONENTS) {
            if (c.getClass() == StartState.class) {
                //set state
                text += "      if(CHILDREN[0]==NULL){\n";
                start = (StartState) c;
                text += "         setState(" + generateNewStateStatement(start, start.getRegionNumber(), root + "_" + base) + ");\n";
                text += "      }\n";
                break;
            }
        }
        text += "   }\n\n";
        return text;
    }

    /**
     * Example result: "new <namespace>::<ClassName>(1,BASE)", where the number is the slot the new
     * state takes in its parent.
     */
    protected String generateNewStateStatement(ModelComponent c, int regionNumber, String baseName) {
        return "new " + CppCodeHelper.namespaceForState(c, baseName)
                + "::"
                + OoCodeHelper.validName(c)
                + "(" + regionNumber + "," + "BASE" + ")";
    }


    /* Generate states */
    /* Generate exit */

    private String generateStateExit(Event outerEvent) {
        String text = "";
        if (outerEvent != null) {
            // public -> call parent exit
            text += "\npublic:\n";
            text += "   virtual void exit(){\n";
            text += "      State::exit();\n";

            // generate exit event
            for (Condition condition : outerEvent.CONDITIONS) { // search for condition
                if (condition.CONDITION != null && !condition.CONDITION.isEmpty()) {
                    throw new RuntimeException("Code generation aborted: no condition for exit allowed !");
                }
                // set regular transition
                text += generateActions("      ", condition.ACTIONS);
            }
            text += "   }\n";
        }
        return text;
    }

    /* Generate entry */

    private String generateStateEntry(State c, Event outerEvent) {
        String text = "";
        String historyBody = generateHistorySetter(c);

        // execute entry actions
        if (outerEvent != null) {
            for (Condition condition : outerEvent.CONDITIONS) { // search for condition
                if (condition.CONDITION != null && !condition.CONDITION.isEmpty()) {
                    throw new RuntimeException("Code generation aborted: no condition for entry allowed !");
                }
                text += generateActions("      ", condition.ACTIONS);
            }
            text += historyBody;

            // set parent entry
            text += "      State::entry();\n";
        } else {
            text += "      State::entry();\n";
            if (!historyBody.isEmpty()) {
                text += historyBody;
            }
        }
        return text;
    }

    /* Generate history variables */

    private static String generateHistoryUnsetter(State parent, String tab) {
        // remove self pointer from history variable
        String text = "";
        FlatHistory history = CodeGenerator.getHistoryState(parent);
        if (history != null) {
            text += tab + "history" + "->" + OoCodeHelper.generateHistoryVariableName(history) + "=NULL;\n";
            text += tab + "references--;\n";
        }
        return text;
    }

    /**
     * Before storing this, the previously stored state loses one reference, so each stored state
     * holds exactly one count from its history.
     */
    private static String generateHistorySetter(State parent) {
        // search for flat history state
        String text = "";
        FlatHistory history = CodeGenerator.getHistoryState(parent);
        if (history != null) {
            text += "      if(history->" + OoCodeHelper.generateHistoryVariableName(history) + "!=NULL){\n";
            // remove old entry
            text += "         history->" + OoCodeHelper.generateHistoryVariableName(history) + "->references--;\n";
            text += "      }\n";

            // set self pointer to history variable
            text += "      history->" + OoCodeHelper.generateHistoryVariableName(history) + "=this;\n";
            text += "      references++;\n";
        }
        return text;
    }


    /* Generate state method */

    private String generateAtomicStateEntry(AtomicState cmp, Event e, HashSet<JoinState> joins) {
        String text = "";
        // generate entry state of this state
        String entry = generateStateEntry(cmp, e);

        // Childless states get an override only when the entry text is non-empty.
        if (!cmp.CHILD_COMPONENTS.isEmpty()) {
            text += generateChildInitializer(cmp);
            text += "public:\n";
            text += "   virtual void entry(){\n";

            // set child states
            text += "      initChildren();\n";

            // set event
            if (entry.isEmpty()) {
                text += "      State::entry();\n";
            } else {
                text += entry;
            }

            // reset join variables
            if (joins != null) {
                for (JoinState j : joins) {
                    text += "      join_" + j.getId() + "=0L;\n";
                }
            }

            text += "   }\n";

        } else if (!entry.isEmpty()) {
            text += "public:\n";
            text += "\n   virtual void entry(){\n";
            text += entry;
            text += "   }\n";
        }
        return text;
    }

    /**
     * Same shape as the atomic case but without join counters, because counters are only declared
     * for atomic states.
     */
    private String generateComplexStateEntry(ComplexState cmp, Event outerEvent) {
        String text = generateChildInitializer(cmp);
        text += "\n";
        text += "public:\n";

        // set event
        text += "   virtual void entry(){\n";

        // set children in entry event
        text += "      initChildren();\n";

        // call super entry
        text += generateStateEntry(cmp, outerEvent);

        text += "   }\n";
        return text;
    }


    /* Generate model component */

    private void generateModelComponent(ModelComponent c, HashMap<ModelComponent, HashSet<JoinState>> joins) {
        if (c.isPseudo()) {
            if (c.getClass() == FlatHistory.class) {
                HISTORY_PARENTS.add((FlatHistory) c);
            } else if (c.getClass() == DeepHistory.class) {
                HISTORY_PARENTS.add((DeepHistory) c);
            }
            return;
        }

        // valid filename
        String validname = OoCodeHelper.validName(c);
        String text = CppCodeHelper.generatePreProcessorDefinitions(validname + "_" + c.getId()) + "\n\n";

        // namespace
        String baseName = root + "_" + base;
        text += "namespace " + CppCodeHelper.namespaceForState(c, baseName) + "{\n\n";

        // class
        text += "class " + validname + ":public " + root + "::" + "State" + "{\n";

        // merge event
        Map<String, Event> outerEvents = OoCodeHelper.getOuterEvents(c, PARSER);
        // Atomic and complex states also merge their internal events. The entry and exit keys are
        // forced so their handlers are always generated, even with a null event.
        if (c.getClass() == AtomicState.class || c.getClass() == ComplexState.class) {
            OoCodeHelper.getInnerEvents((State) c, outerEvents, PARSER);

            if (!outerEvents.containsKey("entry")) {
                outerEvents.put("entry", null);
            }
            if (!outerEvents.containsKey("exit")) {
                outerEvents.put("exit", null);
            }
        }

        // generate counters, if has joins
        int regionNumber = 0;
        HashSet<JoinState> joinSet = joins.get(c);
        // Counters and join() exist only for atomic states that own joins. join() ORs in the
        // caller's bit and reports whether all incoming bits are set.
        if (c.getClass() == AtomicState.class && joinSet != null && !joinSet.isEmpty()) {
            // generate variables
            boolean first = true;
            text += "private:\n";
            for (JoinState join : joinSet) {
                text += "   " + "long join_" + join.getId() + ";\n";
            }
            text += "   \n";

            // create set method
            text += "   " + "bool join(long i,long state){\n";
            for (JoinState join : joinSet) {
                if (first) {
                    text += "      ";
                    first = false;
                } else {
                    text += "      else ";
                }
                text += "if(i==" + join.getId() + "L){\n";
                text += "         join_" + join.getId() + "|=state;\n";
                // The mask has one bit per incoming line. Example: three lines compare against
                // 2^3-1 = 7L.
                text += "         return join_" + join.getId() + "==" + (Math.round(Math.pow(2, join.getIt().size()) - 1)) + "L;\n";
                text += "      }";
            }
            // An id that matches no join reports completion at once.
            text += "\n      return true;\n";
            text += "   }\n\n";
        }

        // create event handler
        OoCodeHelper.copyGlobalEvents(outerEvents, EVENTS);
        // Each handler may append bodies to EXTERN_CODE. The variables, functions and activities
        // named in the actions and guards are recorded for the containers.
        for (String e : outerEvents.keySet()) {
            Event outerEvent = outerEvents.get(e);
            // add outer events
            text += generateEventHandler(e, outerEvent, c, joinSet);
            // add actions of outer event to variables
            if (outerEvent != null) {
                for (Condition condition : outerEvent.CONDITIONS) {
                    for (CompilerNode node : condition.ACTIONS) {
                        copyActionsVariables(node);
                    }
                    copyActionsVariables(condition.CONDITION);
                }
            }
        }

        // create cpp file containing all functions
        writeCodeFile(c);
        EXTERN_CODE.clear();

        // create timer events
        text += generateTimer(c, outerEvents, base, root);

        // count regions
        Region reg = c.getChildRegion();
        while (reg != null) {
            reg = reg.bottomRegion;
            regionNumber++;
        }
        if (c.getClass() == ProxyState.class) {
            regionNumber = 1;
            text += generateProxyState((ProxyState) c);
        }
        if (c.getClass() == ComplexState.class) {
            regionNumber = 1;
        }

        // create default constructor for aggregation
        text += "\n";
        text += generateConstructorDestructor(validname, regionNumber) + "\n";

        // generate get name event
        text += generateGetName(c);

        // generate class end
        text += "};\n\n";

        // namespace end
        text += "}\n\n";

        // generate hook
        text += "#endif\n";
        writeFile(directory + File.separator + OoCodeHelper.directoryFromModelComponent(c, base) + generateFilename(c) + ".h", text);

        // Recursing after the write means a child area's files never interleave with this header's
        // text.
        if (c.getClass() == ComplexState.class) {
            // generate child area
            generateModelArea(((ComplexState) c).getChildArea());
        }
    }

    /**
     * regions becomes the child-slot count of the State base class, and reg is the slot this
     * object takes in its parent.
     */
    protected String generateConstructorDestructor(String validname, int regions) {
        String text = "";

        // constructors
        text += "public:\n";
        text += "   " + validname + "(int reg," + "State" + "* base):State(" + regions + ",reg,base){\n";
        text += "   }\n\n";

        // destructor
        text += "   virtual ~" + validname + "(){\n";
        text += "   }\n";
        return text;
    }

    /**
     * Nothing is written when the component has no out-of-line bodies. Each body becomes "bool
     * <qualified class>::EVENT_name(){...}".
     */
    private void writeCodeFile(ModelComponent component) {
        if (EXTERN_CODE.isEmpty()) {
            return;
        }
        String targetName = directory + File.separator + OoCodeHelper.directoryFromModelComponent(component, base) + generateFilename(component);
        String code = "";

        if (!targetName.endsWith(".cpp")) { // add ending, if needed
            targetName = targetName + ".cpp";
        }

        // add includes
        code += generateIncludeStatements(component) + "\n";

        // add all functions
        for (String act : EXTERN_CODE) {
            code += "bool " + CppCodeHelper.generateFullQualifiedName(component, base, root) + "::" + act + "\n";
        }
        writeFile(targetName, code);
    }

    /**
     * Defines the proxy's entry() out of line with the imported model's start statement.
     * writeCodeFile runs earlier for the same component, so an existing .cpp is appended to rather
     * than overwritten, which keeps its handlers and avoids duplicate includes.
     */
    private void writeProxyStateCodeFile(ProxyState state, String methodBody) {
        String targetName = directory + File.separator + OoCodeHelper.directoryFromModelComponent(state, base) + generateFilename(state);
        String code = "";

        if (!targetName.endsWith(".cpp")) { // add ending, if needed
            targetName = targetName + ".cpp";
        }
        File f = new File(targetName);

        // define init method
        code += "void " + CppCodeHelper.namespaceForState(state, root + "_" + base) + "::" + OoCodeHelper.validName(state) + "::entry(){\n";
        code += "   " + methodBody;
        code += "   State::entry();\n";
        code += "}\n";

        if (!f.exists()) {
            writeFile(targetName, generateIncludeStatements(state) + "\n" + code);
        } else {
            appendFile(targetName, code);
        }
    }

    /**
     * One "../" is always present, plus one for each logical ancestor. Example: a state with a
     * single logical parent includes "../../State.h".
     */
    protected String generateIncludeStatements(ModelComponent state) {
        String text = "";
        String path = "../";
        String includeStatement = "#include \"";

        ModelComponent parent = state.getLogicParent();
        while (parent != null) {
            path += "../";
            parent = parent.getLogicParent();
        }

        //generate base State include
        text += includeStatement + path + "State" + ".h\"\n";

        //generate state declarations include
        text += includeStatement + path + "StateDeclarations" + ".h\"\n";
        return text;
    }

    /**
     * Builds the proxy's entry. An empty file path records an error and leaves the child slot
     * empty. Otherwise the imported model is parsed once per path, generated under its own base
     * name, and its start statement is reused for every proxy that names the same path.
     */
    private String generateProxyState(ProxyState s) {
        String ret = "";
        if (s.getFilePath().isEmpty()) {
            // error
            ErrorManager.Error err = new ErrorManager.Error();
            err.element = s;
            err.message = Language.getText("noFile");
            ERRORS.add(err);

            // generate default entry event
            ret += "\n";
            ret += "   virtual void entry(){\n";
            ret += "      CHILDREN[0]=NULL;\n";
            ret += "      State::entry();\n";
            ret += "   }\n";
        } else {
            // parse imported hsm
            StateParser parser = new StateParser();
            String path = s.getFilePath();
            String source = null;

            // read and parse statements
            if (GENERATED_FILES.containsKey(path)) {
                source = GENERATED_FILES.get(path);
            } else {
                String tmpBase = base;

                ModelArea area = null;
                try {
                    area = parser.parseSource(path);
                } catch (ParseException ex) {
                    Utilities.getLogger().log(Level.SEVERE, ex.getMessage());
                }
                // Set before the parse result is checked and restored below on both paths.
                // Example: proxy "P" with id 5 generates under "import_P_id5".
                base = "import_" + s.getName() + "_id" + s.getId();

                if (area == null) {
                    // error
                    ErrorManager.Error err = new ErrorManager.Error();
                    err.element = s;
                    err.message = Language.getText("notParsable", path);
                    ERRORS.add(err);
                    // Caching null makes later proxies to the same path skip parsing and get the
                    // empty entry without a second error.
                    GENERATED_FILES.put(path, null);
                } else {
                    // extract initial state
                    ModelComponent init = null;
                    // Keeps the last top-level start state found, whereas generateBaseState stops
                    // at the first.
                    for (ModelComponent c : area.ALL_COMPONENTS) {
                        if (c.getClass() == StartState.class && (c.getPhysicalParent() == null && c.getModelArea().getState() == null)) {
                            initialStateFound();
                            init = c;
                        }
                    }

                    // generate init method
                    if (init != null && !init.getOt().isEmpty()) {
                        source = "setState(new " + CppCodeHelper.namespaceForState(init, root + "_" + base)
                                + "::"
                                + OoCodeHelper.validName(init) + "(0," + "BASE" + "));\n";
                    }
                    GENERATED_FILES.put(path, source);

                    // generate files
                    GENERATED_ROOTAREAS.put(area, base);
                    generateModelArea(area);
                }
                base = tmpBase;
            }

            ret += "\n";
            // source is null after a parse failure or when the import has no top-level start state
            // with an outgoing transition.
            if (source != null) {
                ret += "   virtual void entry();\n";
                writeProxyStateCodeFile(s, source);
            } else {
                ret += "   virtual void entry(){\n";
                ret += "      CHILDREN[0]=NULL;//no initial state found\n";
                ret += "      State::entry();\n";
                ret += "   }\n";
            }
        }
        return ret;
    }

    // creates a c++ eventhandler string
    private String generateEventHandler(String eventName, Event outerEvent, ModelComponent src, HashSet<JoinState> joins) {
        if (eventName.equals("entry")) {
            if (src.getClass() == AtomicState.class) {
                return generateAtomicStateEntry((AtomicState) src, outerEvent, joins);
            } else if (src.getClass() == ComplexState.class) {
                return generateComplexStateEntry((ComplexState) src, outerEvent);
            } else {
                throw new GenerateCodeException("entry");
            }
        } else if (eventName.equals("exit")) {
            if (src.getClass() == AtomicState.class || src.getClass() == ComplexState.class) {
                return generateStateExit(outerEvent);
            } else {
                throw new GenerateCodeException("exit");
            }
        } else if (eventName.equals("do")) {
            if (src.getClass() == AtomicState.class || src.getClass() == ComplexState.class) {
                return generateDoHandler(outerEvent);
            } else {
                throw new GenerateCodeException("do");
            }
        } else {
            return generateRegularEventHandler(eventName, outerEvent, src);
        }
    }


    /* Eventhandling */
    /* Generate Timer */

    protected String generateTimer(ModelComponent c, Map<String, Event> events, String base, String root) {
        String text = "";
        for (String eventName : events.keySet()) {
            text += generateTimerMethod(c, eventName);
        }
        text += "\nprotected:\n";
        text += "   virtual void startTimer(){\n";
        text += "      THREADS.clear();\n";

        //add timers to Thread list
        for (String eventName : events.keySet()) {
            text += generateTimerInitializer(eventName);
        }
        text += "   }\n";
        return text;
    }

    /**
     * The thread sleeps for the event's numeric value, then fires the event under BASE's lock only
     * if the state has not exited meanwhile. It drops its reference and queues its own thread for
     * destruction.
     */
    private static String generateTimerMethod(ModelComponent cmp, String eventName) {
        if (!OoCodeHelper.isNumber(eventName)) {
            return "";
        }
        String tab = "   ";
        String validName = OoCodeHelper.validName(cmp);

        String text = "\nprivate:\n";

        // generate timer method
        text += tab + "static void* " + "TIMER_" + eventName + "(void *s){\n";
        text += tab + tab + "THREAD* t=(THREAD*)s;\n";
        text += tab + tab + validName + "* state=(" + validName + "*)t->ptr;\n";
        text += tab + tab + "t->thread->threadSleep(" + eventName + ");\n";
        text += tab + tab + "state->BASE->lock();\n";
        text += tab + tab + "if(!state->exited){\n";
        text += tab + tab + tab + "state->" + "EVENT_" + eventName + "();\n";
        text += tab + tab + "}\n";
        text += tab + tab + "state->references--;\n";
        text += tab + tab + "state->BASE->unlock();\n";
        text += tab + tab + "Thread::THREAD_TO_DESTROY.push_back(t->thread);\n";
        text += tab + tab + "return NULL;\n";
        text += tab + "}\n";
        return text;
    }

    private static String generateTimerInitializer(String eventName) {
        String text = "";
        if (OoCodeHelper.isNumber(eventName)) {
            text += "      THREADS.push_back(new Thread(" + "TIMER_" + eventName + ",this));\n";
        }
        return text;
    }


    /* Generate do */

    protected String generateDoHandler(Event event) {
        String text = "\nprotected:\n";
        text += "   virtual void do_(){\n";
        text += "      STARTED_ACTIVITIES.clear();\n";
        text += "      ActivityInstance *i;\n";

        // go through all nodes
        for (Condition c : event.CONDITIONS) {
            for (CompilerNode a : c.ACTIONS) {
                text += "      i=effects->ACTIVITY_" + a.getNode(CompilerNode.Type.ACTIVITY).terminal + "->getInstance();\n";
                text += "      STARTED_ACTIVITIES.push_back(i);\n";
                text += "      i->start();\n";
            }
        }
        text += "      State::do_();\n";
        text += "   }\n";
        return text;
    }


    /* General eventhandler */

    private String generateRegularEventHandler(String eventName, Event event, ModelComponent src) {
        Condition empty = null;

        // set header
        String text = "EVENT_" + eventName + "(){\n";
        String methodHeader;
        if (!OoCodeHelper.isNumber(eventName)) {
            // published
            methodHeader = "\npublic:\n    virtual bool " + "EVENT_" + eventName + "();\n";
            text += "   if(State::" + "EVENT_" + eventName + "()){return true;}\n";
        } else {
            // timer event
            methodHeader = "\nprivate:\n   bool " + "EVENT_" + eventName + "();\n";
        }

        // go through all nodes
        boolean first = true;
        // Example: event "go" with guard x>1 leading to S2 and an unguarded action yields
        // "if(bigger(...)){...return true;}" followed by the action block and "return true".
        for (Condition condition : event.CONDITIONS) {
            if (condition.CONDITION != null && !condition.CONDITION.isEmpty()) {
                // condition found
                if (first) {
                    first = false;
                    text += "   " + CppCodeHelper.generateIfStatement(compileNode(condition.CONDITION)) + "){\n";
                } else {
                    text += "else " + CppCodeHelper.generateIfStatement(compileNode(condition.CONDITION)) + "){\n";
                }

                // A guard without a target only runs its actions and does not return, so control
                // falls through to the unguarded handling below.
                if (condition.GOAL == null) {
                    text += generateActions("      ", condition.ACTIONS);
                } else {
                    // The completion event moves only when noBehaviour() allows it, so a state
                    // that still has work does not leave on completion.
                    if (eventName.equals("")) {
                        text += "      if(noBehaviour()){\n";
                        text += generateHandlerTransition(src, condition.GOAL, "         ", condition.ACTIONS);
                        // notify listeners
                        text += "         notifier->notifyEvent(this,\"" + eventName + "\");\n";
                        text += "         return true;\n";
                        text += "      }\n";
                    } else {
                        text += generateHandlerTransition(src, condition.GOAL, "      ", condition.ACTIONS);
                        // notify listeners
                        text += "      notifier->notifyEvent(this,\"" + eventName + "\");\n";
                        text += "      return true;\n";
                    }
                }
                text += "   }";
            } else if (empty != null) {
                // A second unguarded condition for the same event cannot be ordered, so generation
                // stops.
                throw new GenerateCodeException("double empty condition");
            } else {
                empty = condition;
            }
        }

        if (!first) {
            text += "\n";
        }
        if (empty != null) { // empty condition found
            if (empty.GOAL != null) { // transition exists
                text += generateExternalAction(eventName, src, empty);
            } else { // only action
                text += generateInternalAction(eventName, empty);
            }
        } else {
            text += "   return false;\n";
        }
        // terminate event calling methods
        text += "}\n";

        // append to code
        EXTERN_CODE.add(text);

        // append to header
        return methodHeader;
    }

    /**
     * Used for an unguarded transition. For the completion event, a false noBehaviour() leaves the
     * handler returning false.
     */
    protected String generateExternalAction(String eventName, ModelComponent src, Condition condition) {
        String text = "";
        if (eventName.equals("")) {
            text += "   if(noBehaviour()){\n";
            text += generateHandlerTransition(src, condition.GOAL, "      ", condition.ACTIONS);
            // notify listeners
            text += "      notifier->notifyEvent(this,\"" + eventName + "\");\n";
            text += "      return true;\n";
            text += "   }\n";
            text += "   return false;\n";
        } else {
            text += generateHandlerTransition(src, condition.GOAL, "   ", condition.ACTIONS);
            // notify listeners
            text += "   notifier->notifyEvent(this,\"" + eventName + "\");\n";
            text += "   return true;\n";
        }
        return text;
    }

    /**
     * Runs the actions without changing state, then fires the completion event from the root so
     * states waiting on completion can react.
     */
    protected String generateInternalAction(String eventName, Condition condition) {
        String text = generateActions("   ", condition.ACTIONS);
        // notify listeners
        text += "   notifier->notifyEvent(this,\"" + eventName + "\");\n";

        // set event to children
        text += "   BASE->" + "EVENT_" + "();\n";
        text += "   return true;\n";
        return text;
    }

    // read text chars from resource shipped in jar
    protected final String readFromResource(String name) throws IOException {
        String text = "";
        InputStream stream = getClass().getResourceAsStream(name);
        int b = stream.read();
        while (b != -1) {
            text += (char) b;
            b = stream.read();
        }
        stream.close();
        return text;
    }

    /**
     * Overridable list of event names. generateGenericState writes one child dispatcher per name.
     */
    protected Set<String> getHookEvents() {
        return EVENTS;
    }

    /**
     * Builds State.h from the fragment with its namespace placeholder filled in, then closes the
     * class and namespace. A missing resource only prints a message, and generation continues with
     * an empty prefix.
     */
    private void generateGenericState() {

        String text = "";
        try {
            text += readFromResource("State.fragment");
        } catch (IOException e) {
            System.err.println("Error while generating class: " + "State");
        }
        text = text.replaceAll("<namespace>", "namespace " + root);

        // generate general method calls
        for (String event : getHookEvents()) {
            String handler = "EVENT_" + event;
            // The bitwise | makes every live child receive the event even after one has already
            // returned true.
            text += "\n\n   virtual bool " + handler + "(){\n"
                    + "   " + "   " + "bool c=false;\n"
                    + "   " + "   " + "State* s;\n"
                    + "   " + "   " + "for(int i=0;i<children;i++){\n"
                    + "   " + "   " + "   " + "s=CHILDREN[i];\n"
                    + "   " + "   " + "   " + "if(s!=NULL && !s->exited){\n"
                    + "   " + "   " + "   " + "   " + "c=c | s->" + handler + "();\n"
                    + "   " + "   " + "   " + "}\n"
                    + "   " + "   " + "}\n"
                    + "   " + "   " + "return c;\n"
                    + "   " + "}";
        }
        // write file
        text += "\n};\n\n}\n";
        text += "#endif\n";
        writeFile(directory + File.separator + "State" + ".h", text);
    }

    // variable initializer
    private static String generateStateVariables(String tab) {
        return tab + "State" + " *m1,*m2,*m3;\n";
    }

    /**
     * Appends to an existing file instead of replacing it, so the marker line written by
     * generateStaticComponents stays on top. Any I/O failure becomes a CreateFileException.
     */
    private void appendResource(String name, File out) {
        try (InputStream stream = getClass().getResourceAsStream(name);
                FileWriter stateHeader = new FileWriter(out, true)) {

            // read text chars and write at the same time
            String text = "";
            int b = stream.read();
            while (b != -1) {
                text += (char) b;
                b = stream.read();
            }
            stateHeader.write(text.replaceAll("<namespace>", "namespace " + root));
            stateHeader.flush();
        } catch (IOException e) {
            System.err.println("Error while generating classes: " + e.getMessage() + ".");
            throw new CreateFileException(out.getPath());
        }
    }

    //append static files to project root
    private void generateStaticComponents() {
        String dir = directory + File.separator;
        for (String file : getStaticComponents()) {
            File result = writeFile(dir + makeFilename(file), "//generated file\n\n");
            appendResource(file, result);
        }
    }

    /**
     * Keeps the text from the last "/" on, slash included. Example: "/code/cpp/Action.h" gives
     * "/Action.h".
     */
    private static String makeFilename(String s) {
        return s.substring(s.lastIndexOf("/"));
    }

    // returns components to add as resources in jar
    protected List<String> getStaticComponents() {
        return convertToFqnList(
                CppCode.class,
                Arrays.asList("Action.h",
                        "Activity.h",
                        "ActivityInstance.h",
                        "Notifier.h",
                        "Function.h",
                        "Notifier.h",
                        "Monitor.h",
                        "Object.h",
                        "Operations.h",
                        "StateListener.h",
                        "Thread.h",
                        "State.cpp"));
    }

    /**
     * Example: package code.cpp with "Thread.h" gives "/code/cpp/Thread.h".
     */
    protected static List<String> convertToFqnList(Class<? extends Object> clazz, List<String> src) {
        String prefix = "/" + clazz.getPackage().getName().replaceAll("\\.", "/") + "/";
        return src.stream().map(i -> prefix + i).collect(Collectors.toList());
    }

    /**
     * Returns the live list, which the next generateCode call clears or replaces.
     */
    @Override
    public List<ErrorManager.Error> getErrors() {
        return ERRORS;
    }

    /**
     * A top-level start state has no physical parent and its area belongs to no state. The last
     * one found with an outgoing transition yields the statement; otherwise the result is null.
     */
    private String generateInitialState(ModelArea model) {
        ModelComponent init = null;
        for (ModelComponent c : model.ALL_COMPONENTS) {
            if (c.getClass() == StartState.class && (c.getPhysicalParent() == null && c.getModelArea().getState() == null)) {
                initialStateFound();
                init = c;
            }
        }

        String source = null;
        if (init != null && !init.getOt().isEmpty()) {
            source = "setState(new " + CppCodeHelper.namespaceForState(init, root + "_" + base)
                    + "::"
                    + OoCodeHelper.validName(init) + "(0," + "BASE" + "));\n";
        }
        return source;
    }

    private static void initialStateFound() {
        Utilities.getLogger().log(Level.FINE, "Initial state found.");
    }

    /**
     * Writes the root state class. Its entry creates the first top-level start state, or leaves
     * slot 0 empty when there is none or it has no outgoing transition. Every non-empty event gets
     * a locked wrapper, while the completion event keeps State's unlocked dispatcher.
     */
    private void generateBaseState(ModelArea model) {
        String text = "";
        try {
            text += readFromResource("BaseState.fragment");
        } catch (IOException e) {
            System.err.println("Error while generating class: BaseState.fragment.");
        }
        text = text.replaceAll("<namespace>", "namespace " + root);
        text += "\n";

        // search for start state of whole hsm
        ModelComponent init = null;
        for (ModelComponent c : model.ALL_COMPONENTS) {
            if (c.getClass() == StartState.class && (c.getPhysicalParent() == null && c.getModelArea().getState() == null)) {
                init = c;
                break;
            }
        }

        // entry method
        text += "   virtual void entry(){\n";
        if (init != null && !init.getOt().isEmpty()) {
            // set state
            text += "      setState(" + generateNewStateStatement(init, 0, root + "_" + base) + ");\n";
        } else {
            text += "      CHILDREN[0]=NULL;\n";
        }
        text += "      State::entry();\n";
        text += "   }";

        // exec methods in children
        for (String event : EVENTS) {
            if (!event.isEmpty()) {
                String handler = "EVENT_" + event;
                text += "\n\n";
                text += generateBaseEventHandler(handler);
            }
        }
        // write file
        text += "\n\n};\n\n}\n\n";
        text += "#endif\n";
        writeFile(directory + File.separator + "BaseState" + ".h", text);
    }

    /**
     * The lock pairs with the timer threads, which lock BASE before firing, so external calls and
     * timers never dispatch at the same time.
     */
    protected String generateBaseEventHandler(String handler) {
        String text = "";
        text += "   bool " + handler + "(){\n";
        text += "      lock();\n";
        text += "      bool b=State::" + handler + "();\n";
        text += "      unlock();\n";
        text += "      return b;\n";
        text += "   }";
        return text;
    }

    /**
     * The model name is placed between quotes unchanged.
     */
    private static String generateGetName(ModelComponent cmp) {
        String text = "";
        text += "public:\n";
        text += "   virtual std::string getName(){\n";
        text += "      return \"" + cmp.getName() + "\";\n";
        text += "   }\n";
        return text;
    }

    /**
     * Walks the whole expression tree. Functions and procedures share one set, because both become
     * FUNCTION_ members of the effect container.
     */
    private void copyActionsVariables(CompilerNode n) {
        if (n == null) {
            return;
        }
        if (n.type == CompilerNode.Type.FUNC || n.type == CompilerNode.Type.PROC) {
            FUNCTIONS.add(n.terminal);
        } else if (n.type == CompilerNode.Type.VAR) {
            VARIABLES.add(n.terminal);
        } else if (n.type == CompilerNode.Type.ACTIVITY) {
            ACTIVITIES.add(n.terminal);
        }
        for (CompilerNode c : n.getNodes()) {
            copyActionsVariables(c);
        }
    }

    /**
     * Uses the decision's completion event: guarded transitions form an if / else chain and the
     * single unguarded one becomes the else branch, or the only transition when there are no
     * guards. The same actions go to every branch, but only one runs at runtime. A decision with
     * no such event emits nothing.
     */
    private String generateDecision(ModelComponent src, Decision decision, List<CompilerNode> actions, String tab) {
        String text = "";
        Map<String, Event> events = OoCodeHelper.getOuterEvents(decision, PARSER);
        Event outerEvent = events.get("");

        // generate conditions
        if (outerEvent != null) {

            // search default transition
            Condition defTrans = null;
            boolean first = true;
            for (Condition condition : outerEvent.CONDITIONS) {
                if (condition.CONDITION != null && !condition.CONDITION.isEmpty()) {
                    copyActionsVariables(condition.CONDITION);

                    if (first) {
                        first = false;
                        text += tab + CppCodeHelper.generateIfStatement(compileNode(condition.CONDITION)) + "){\n";
                    } else {
                        text += "else " + CppCodeHelper.generateIfStatement(compileNode(condition.CONDITION)) + "){\n";
                    }
                    text += generateTransition(src, condition.GOAL, tab + "   ", actions);
                    text += tab + "}";
                } else if (defTrans != null) {
                    throw new RuntimeException("Code generation aborted: double empty condition !");
                } else {
                    defTrans = condition;
                }
            }

            if (defTrans != null) {
                if (!first) { // set else case condition
                    text += "else{\n";
                    text += generateTransition(src, defTrans.GOAL, tab + "   ", actions);
                    text += (tab + "}\n");
                } else { // default case only
                    text += generateTransition(src, defTrans.GOAL, tab, actions);
                }
            } else {
                // Without a default branch, a newline ends the chain, and no branch is taken when
                // every guard fails.
                text += "\n";
            }
        }
        return text;
    }

    /**
     * Null is treated as an empty name before trimming. root changes only when the check passes;
     * otherwise the error is returned and the old root stays.
     */
    @Override
    public Error setRootPackage(String name) {
        name = Textfield.cutEndStart(name == null ? "" : name);
        Error err = checkPackageName(name);
        if (err == null) {
            root = name;
        }
        return err;
    }

    public void setFilenameGenerator(FilenameGenerator filenameGenerator) {
        if (filenameGenerator == null) {
            throw new NullPointerException("filename generator is null");
        }
        this.filenameGenerator = filenameGenerator;
    }

    public final String generateFilename(ModelComponent c) {
        return filenameGenerator.generateFilename(c);
    }

    // generates empty container with all extern activities, simple types are not necessary
    protected void generateEffectContainer(HashSet<String> functions, HashSet<String> activities, String directory, String root) {
        String text = CppCodeHelper.generatePreProcessorDefinitions("EffectContainer") + "\n\n";
        text += "#include \"Function.h\"\n";
        text += "#include \"Activity.h\"\n";
        text += "\n";
        text += "namespace " + root + "{\n\n";
        text += "class EffectContainer{\n";
        text += "public:";

        for (String function : functions) {
            text += String.format("\n   Function* FUNCTION_%s;\n", function);
        }
        for (String activity : activities) {
            text += String.format("\n   Activity* ACTIVITY_%s;\n", activity);
        }
        // write constructor
        text += "\n   EffectContainer(){";
        for (String function : functions) {
            text += String.format("\n      FUNCTION_%s=NULL;", function);
        }
        for (String activity : activities) {
            text += String.format("\n      ACTIVITY_%s=new Activity();", activity);
        }
        text += "\n   }\n";
        text += "};\n}\n\n";
        text += "#endif\n";

        writeFile(directory + File.separator + "EffectContainer" + ".h", text);
    }

    /**
     * Closes an execute call with the argument count and the compiled arguments. Example: f(a,b)
     * gives "execute(this,2,<a>,<b>)".
     */
    private String generateArgs(CompilerNode n) {
        String text = "";
        int length = n.getNodes().size();
        text += ("," + (length));
        for (CompilerNode node : n.getNodes()) {
            text += ",";
            text += compileNode(node);

        }
        text += ")";
        return text;
    }

    private String newRoot() {
        return "new " + root + "::";
    }

    /**
     * Maps the parsed expression tree to calls on the runtime's wrapper classes. Literals keep
     * their terminal text inside root wrappers. An unknown comparison falls back to notEqual, an
     * operator other than "&" to logicOr, and an unknown arithmetic operator to division. Other
     * node types emit their terminal followed by their compiled children. Example: x > 3 gives
     * "bigger(variables->VAR_x,new <root>::Long(3))".
     */
    public String compileNode(CompilerNode n) {
        String text = "";

        if (n == null) {
            return "";
        }
        if (n.isEmpty()) {
            return "";
        }
        if (n.type == CompilerNode.Type.FUNC) {
            // A function call yields NULL when no implementation is assigned. A procedure call is
            // skipped entirely in that case.
            text += "effects->FUNCTION_" + n.terminal + "!=NULL ? " + "effects->FUNCTION_" + n.terminal + "->execute(this";
            text += generateArgs(n);
            text += " : NULL";
        } else if (n.type == CompilerNode.Type.PROC) {
            text += "if(effects->FUNCTION_" + n.terminal + "!=NULL){" + "effects->FUNCTION_" + n.terminal + "->execute(this";
            text += generateArgs(n);
            text += ";}";
        } else if (n.type == CompilerNode.Type.ASSIGN) {
            text += "setPtr(" + compileNode(n.getNode(0)) + "," + compileNode(n.getNode(1)) + ")";
            text += ";";
        } else if (n.type == CompilerNode.Type.FLOAT) {
            return newRoot() + "Double(" + n.terminal + ")";
        } else if (n.type == CompilerNode.Type.STRING) {
            return newRoot() + "String(" + n.terminal + ")";
        } else if (n.type == CompilerNode.Type.INTEGER) {
            return newRoot() + "Long(" + n.terminal + ")";
        } else if (n.type == CompilerNode.Type.CHAR) {
            return newRoot() + "Character(" + n.terminal + ")";
        } else if (n.type == CompilerNode.Type.VAR) {
            return "variables->VAR_" + n.terminal;
        } else if (n.type == CompilerNode.Type.BOOL) {
            return newRoot() + "Boolean(" + n.terminal + ")";
        } else if (n.type == CompilerNode.Type.COMPARE) {
            if (n.terminal.equals("=")) {
                text += "equal(";
            } else if (n.terminal.equals(">=")) {
                text += "equalOrBigger(";
            } else if (n.terminal.equals("<=")) {
                text += "equalOrLesser(";
            } else if (n.terminal.equals("<")) {
                text += "lesser(";
            } else if (n.terminal.equals(">")) {
                text += "bigger(";
            } else {
                text += "notEqual(";
            }
            text += compileNode(n.getNode(0)) + "," + compileNode(n.getNode(1)) + ")";
        } else if (n.type == CompilerNode.Type.BOP) {
            if (n.terminal.equals("&")) {
                text += "logicAnd(";
            } else {
                text += "logicOr(";
            }
            text += compileNode(n.getNode(0)) + "," + compileNode(n.getNode(1)) + ")";
        } else if (n.type == CompilerNode.Type.EQ) {
            text += "equal(";
            text += compileNode(n.getNode(0)) + "," + compileNode(n.getNode(1)) + ")";
        } else if (n.type == CompilerNode.Type.AOP) {
            if (n.terminal.equals("+")) {
                text += "arithmeticAddition(";
            } else if (n.terminal.equals("-")) {
                text += "arithmeticSubtraction(";
            } else if (n.terminal.equals("*")) {
                text += "arithmeticMultiplication(";
            } else {
                text += "arithmeticDivision(";
            }
            text += compileNode(n.getNode(0)) + "," + compileNode(n.getNode(1)) + ")";
        } else if (n.type == CompilerNode.Type.NOT) {
            text += "logicNo(" + compileNode(n.getNode(0)) + ")";
        } else if (n.type == CompilerNode.Type.NULL) {
            text += "NULL";
        } else {
            text = (n.terminal != null) ? n.terminal : "";
            for (CompilerNode child : n.getNodes()) {
                text += compileNode(child);
            }
        }
        return text;
    }

    /**
     * Expression-list nodes are flattened, so each contained action gets its own indented line.
     */
    private String generateAction(String tab, CompilerNode node) {
        String action = "";

        if (node.type == CompilerNode.Type.EXP) {
            for (CompilerNode child : node.getNodes()) {
                action += generateAction(tab, child);
            }
        } else {
            action += tab + compileNode(node) + "\n";
        }
        return action;
    }

    /**
     * A null list yields no code, and a null tab means no indentation.
     */
    protected final String generateActions(String tab, List<CompilerNode> actions) {
        String action = "";
        if (actions == null) {
            return "";
        }
        for (CompilerNode n : actions) {
            action += generateAction(tab == null ? "" : tab, n);
        }
        return action;
    }
}
