/*
 * Turns a state machine model into object-oriented source files, leaving target-language syntax to
 * subclasses through abstract hooks such as namespaceStart, overrideMethod and translate.
 * generateCode resets the per-run sets, recreates the root-package directory, then writes one
 * class per non-pseudo component, building its handlers as strings through generateTransition and
 * its helpers. That walk fills the event, variable, function, activity and history sets, so
 * BaseState and the container classes must be written afterwards. Proxy states import other model
 * files under a temporarily switched base, and problems found on the way collect in errors.
 */
package code.oo;

import code.CodeGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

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
 * This technology template uses some classes that are generated besides the components.
 * These generated files provide everything the generated code needs to run a state machine.
 * A part of the statically provided classes are generated in the generateStaticComponents()-method.
 * The remainder of the static code is located in resource files that are appended at an empty
 * file. To achieve this, the result of the method "fileEnding()" is used. Both possibilities
 * can be used in the subclasses of this class.
 */
public abstract class OoCodeTemplate extends CodeGenerator {

    /**
     * Prefix of each package segment that packageFromModelComponent adds for a logic ancestor of a
     * state.
     */
    public static final String CHILD_PREFIX = "CHILD_";
    /**
     * Name of the field in generated classes that holds the HistoryContainer; history setters and
     * unsetters write history.<name>.
     */
    public static final String HISTORY = "history";
    public static final String FUNCTION_PREFIX = "FUNCTION_";
    public static final String ACTIVITY_PREFIX = "ACTIVITY_";
    public static final String VAR_PREFIX = "VAR_";
    /**
     * Prefix of generated handler methods; the empty event yields the bare EVENT_ method that end
     * states and internal default actions call on BASE.
     */
    public static final String HANDLER_PREFIX = "EVENT_";
    /**
     * Token passed through translate and never emitted literally, so each subclass chooses its own
     * package separator.
     */
    public static final String PACKAGE_SEPARATOR = "package_separator";
    protected static final String VARIABLE_CONTAINER = "VariableContainer";
    protected static final String ACTION_CONTAINER = "EffectContainer";
    protected static final String HISTORY_CONTAINER = "HistoryContainer";
    public static final String STATE = "State";
    /**
     * Prefix of the long bit-mask fields a state holds for each join whose orthogonal state it is.
     */
    public static final String JOIN_VAR = "join_";
    public static final String INITIAL_STATE_FOUND = "Initial state found.";
    /**
     * Header line written at the top of static component files before their resource content is
     * appended.
     */
    public static final String GENERATED_FILE = "//generated file";
    /**
     * Output path; generateCode sets it to the chosen directory with the root package name
     * appended, and every class file is written beneath it.
     */
    private String directory = "";
    /**
     * Event names collected across all generated classes; generateBaseState emits one synchronized
     * delegating handler for each non-empty name.
     */
    private final HashSet<String> EVENTS = new HashSet<>();
    private final HashSet<String> VARIABLES = new HashSet<>();
    private final HashSet<String> FUNCTIONS = new HashSet<>();
    private final HashSet<String> ACTIVITIES = new HashSet<>();
    /**
     * History pseudostates met while walking components, deep ones included; each yields a field
     * in HistoryContainer.
     */
    private final HashSet<FlatHistory> HISTORY_PARENTS = new HashSet<>();
    /**
     * Problems found during the latest run; null until generateCode first runs, then replaced by a
     * fresh list on each run.
     */
    private ArrayList<ErrorManager.Error> errors;
    /**
     * Package segment under the root for generated state classes; generateProxyState swaps it
     * while generating an imported model and restores it afterwards.
     */
    private String base = "basestate";
    /**
     * Root package name; stays null until setRootPackage accepts a name, in which case
     * generateCode derives one from the model file name.
     */
    private String root = null;
    /**
     * Maps a model file's path to the setState snippet that installs its initial state, or to null
     * when there is none or the file could not be parsed, so each imported file is parsed and
     * generated once per run.
     */
    private final HashMap<String, String> GENERATED = new HashMap<>();
    /**
     * Parser shared by all transitions; generateJoin and the OoCodeHelper event lookups feed
     * trigger text through it.
     */
    private final TransitionParser PARSER = new TransitionParser();
    public static final String I = "   ";

    protected String getBase() {
        return base;
    }

    protected String getRoot() {
        return root;
    }

    /**
     * Normalises the name with Textfield.cutEndStart, treating null as empty, and stores it only
     * when checkPackageName returns no error; on error the previous root is kept and the error is
     * returned.
     */
    @Override
    public Error setRootPackage(String rootPackage) {
        rootPackage = Textfield.cutEndStart(rootPackage == null ? "" : rootPackage);
        Error err = checkPackageName(rootPackage);
        if (err == null)
            root = rootPackage;
        return err;
    }

    /**
     * Runs one whole generation; synchronized because every run resets and fills the shared sets,
     * directory and base. Throws when the model area has no file or when the root package name
     * derived from it is invalid.
     */
    @Override
    public synchronized void generateCode(ModelArea mA, String directory) {
        if (mA.getFile() == null)
            throw new RuntimeException("No file for modelarea given, abort generating.");
        if (root == null) {
            Error err = setRootPackage(deleteFileEnding(mA.getFile().getName()));
            if (err != null)
                throw new GenerateCodeException(err.getMessage());
        }
        // A model with known errors produces no code: the dialog is shown and the model's errors
        // become this run's errors.
        if (mA.ERROR_MANAGER.hasErrors()) {
            showAbortDialog(mA);
            errors = new ArrayList<>(mA.ERROR_MANAGER.getAllErrors());
        } else {
            errors = new ArrayList<>();
            this.directory = directory;
            EVENTS.clear();
            GENERATED.clear();
            // The empty-named event stands for triggerless transitions and is seeded on every run;
            // generateBaseState skips it when writing delegating handlers.
            EVENTS.add("");
            VARIABLES.clear();
            FUNCTIONS.clear();
            HISTORY_PARENTS.clear();
            ACTIVITIES.clear();
            File dir;
            // An empty or null directory means the current working directory.
            if (this.directory == null || this.directory.isEmpty())
                this.directory = "." + File.separator;

            dir = new File(this.directory);
            boolean success = true;
            // A plain file occupying the output path is replaced by a directory; an existing
            // directory is reused as is.
            if (dir.exists()) {
                if (dir.isFile()) {
                    dir.delete();
                    success = dir.mkdir();
                }
            } else
                success = dir.mkdir();
            if (!success)
                throw new CreateFileException(this.directory);

            // The separator is added before the root name so the path becomes <directory>/<root>.
            if (!this.directory.endsWith(File.separator)) {
                this.directory += File.separator;
            }
            this.directory += root;
            // The root-package directory is wiped and recreated, so files from earlier runs never
            // mix with new ones.
            prepareRootDirectory();
            // The main model's own path is cached first, so a proxy state that imports this same
            // file reuses its initial-state snippet instead of parsing it again.
            GENERATED.put(mA.getFile().getAbsolutePath(), generateInitialState(mA));
            generateModelArea(mA);

            // Container and base classes come after generateModelArea, because they are built from
            // the events, variables, functions, activities and histories that the component walk
            // collects.
            generateGenericState(this.directory, root);
            generateStaticComponents();
            generateBaseState(mA, this.directory, root);
            generateEffectContainer(FUNCTIONS, ACTIVITIES, this.directory, root);
            generateVariableContainer(VARIABLES, this.directory, root);
            generateHistoryContainer(HISTORY_PARENTS, this.directory, root);
        }
    }

    /**
     * Deletes whatever exists at directory, a file or a whole tree, and creates an empty
     * directory; either failure raises CreateFileException naming the root package.
     */
    private void prepareRootDirectory() {
        File dir = new File(directory);
        boolean success = true;
        if (dir.exists()) {
            if (dir.isFile())
                success = dir.delete();
            else
                success = deleteDirectoryOrFile(dir);
        }
        if (!success)
            throw new CreateFileException(root);
        success = dir.mkdir();
        if (!success)
            throw new CreateFileException(root);
    }

    /**
     * Generates the classes of all components in this model area.
     */
    private void generateModelArea(ModelArea mA) {
        // Joins are grouped once per area before any class is written, since a state's class needs
        // the joins it owns; nested complex states recurse through this method with their own
        // area.
        HashMap< ModelComponent, HashSet<JoinState>> joins = collectJoins(mA);
        for (ModelComponent mC : mA.ALL_COMPONENTS) {
            generateModelComponent(mC, joins);
        }
    }

    /**
     * Groups the area's join states by the orthogonal state they synchronize; exact class
     * comparison means subclasses of JoinState are not grouped. Example: joins j1 and j2 sharing
     * orthogonal state S give {S: {j1, j2}}.
     */
    private static HashMap<ModelComponent, HashSet<JoinState>> collectJoins(ModelArea mA) {
        HashMap<ModelComponent, HashSet<JoinState>> joins = new HashMap<>();
        for (ModelComponent mC : mA.ALL_COMPONENTS) {
            if (mC.getClass() == JoinState.class) {
                JoinState join = (JoinState) mC;
                ModelComponent orthogonal = join.getOrthogonalState();
                HashSet<JoinState> joinSet = joins.get(orthogonal);
                if (joinSet == null) {
                    joinSet = new HashSet<>();
                    joinSet.add(join);
                    joins.put(orthogonal, joinSet);
                } else
                    joinSet.add(join);
            }
        }
        return joins;
    }

    /**
     * Emits the code a state runs when its transition reaches a join: with no outgoing line it
     * just exits, otherwise it reports its arrival bit to the orthogonal state's join method and,
     * if that completes the join, follows the join's first outgoing line, while a branch that does
     * not complete it removes itself.
     */
    private String generateJoin(ModelComponent source, JoinState join, String indent, ArrayList<CompilerNode> outerNodes) {
        String r = "";
        if (join.getOt().isEmpty())
            r += indent + "exit();\n";
        else {
            ModelComponent orthogonal = join.getOrthogonalState();
            String p = "";
            ModelComponent mS = source;
            // Builds one parent. step per physical level between the source and the orthogonal
            // state that owns the join field; the orthogonal state must be a physical ancestor of
            // the source.
            while (mS != orthogonal) {
                mS = mS.getPhysicalParent();
                p += "parent.";
            }
            // The loop stops at the first incoming line whose source is this state, or a choice or
            // fork in this state's region; the index it reaches is that line's bit position.
            long i = 0;
            for (Line l : join.getIt()) {
                ModelComponent s = l.transition.getSrc();
                if (s == source || (s.getClass() == Decision.class || s.getClass() == ForkState.class)
                        && JoinState.getRegionNumber(s, orthogonal) == JoinState.getRegionNumber(source, orthogonal))
                    break;
                else
                    i++;
            }
            // The join's outgoing trigger text is parsed so its actions run with the continuing
            // transition, and its functions and variables are recorded for the container classes.
            CompilerNode node = new CompilerNode();
            PARSER.TRANSITION(join.getOt().get(0).transition.getTrigger().getText(), node);
            copyActionsVariables(node);
            // A choice and the later branches of a fork pass no nodes.
            if (outerNodes == null)
                outerNodes = new ArrayList<>();
            if (!node.isEmpty())
                outerNodes.add(node);
            // Arrival over incoming line i is bit 2^i: with three incoming lines, the second
            // line's source passes 2L, and the join method in the orthogonal state reports
            // completion once its field reaches 7L. The branch that does not complete clears its
            // history entry before removeSelf.
            r += indent + "if(" + p + "join(" + join.getId() + "L," + Math.round(Math.pow(2, i)) + "L)){\n"
                    + generateTransition(source, join.getOt().get(0).transition.getDest(), indent + I, outerNodes)
                    + indent + "}else{\n"
                    + (source instanceof State ? generateHistoryUnsetter((State) source, indent + I) : "")
                    + indent + I + "removeSelf();\n"
                    + indent + "}\n";
        }
        return r;
    }

    /**
     * Handles a transition into an end state: climbs from the source's physical parent to the end
     * state's physical parent, which must lie on that chain, and removes the ancestor sitting
     * directly under it (the source itself when both share a parent), runs the actions, then calls
     * BASE.EVENT_() so triggerless handlers get a chance to fire.
     */
    private String generateEndState(ModelComponent source, EndState end, String indent, ArrayList<CompilerNode> outerNodes) {
        String r = "";
        ModelComponent ancestor = source.getPhysicalParent();
        String p = "";
        while (ancestor != end.getPhysicalParent()) {
            ancestor = ancestor.getPhysicalParent();
            p += "parent.";
        }
        // Only a state sets a history; a start state or an entry point has none to unset.
        if (source instanceof State)
            r += generateHistoryUnsetter((State) source, indent);
        r += indent + p + "removeSelf();\n";
        r += generateActions(indent, outerNodes);
        r += indent + "BASE." + HANDLER_PREFIX + "();\n";
        return r;
    }

    /**
     * Each outgoing branch of the fork becomes its own transition from the original source,
     * emitted one after another; only the first branch receives the incoming actions, so they
     * appear once.
     */
    private String generateFork(ModelComponent source, ForkState fork, String indent, ArrayList<CompilerNode> outerNodes) {
        String r = "";
        ArrayList<CompilerNode> nodes = outerNodes;
        for (Line l : fork.getOt()) {
            r += generateTransition(source, l.transition.getDest(), indent, nodes);
            nodes = null;
        }
        return r;
    }

    /**
     * Wraps a handler's transition with the m1, m2, m3 locals and enters m3 once the chain is
     * built; end-state targets need none of this and go straight to generateTransition.
     */
    private String generateHandlerTransition(ModelComponent source, ModelComponent dest, String indent,
                                             ArrayList<CompilerNode> nodes, boolean transit) {
        if (dest.getClass() == EndState.class)
            return generateTransition(source, dest, indent, nodes);
        String innerIndent = indent;
        String r = "";
        // With transit set, a fresh block scopes the declarations; it is used for the
        // unconditional default written at method-body level, while guarded branches already sit
        // inside their own if block.
        if (transit) {
            innerIndent += I;
            r += indent + "{\n";
        }
        r += generateStateVariables(innerIndent)
                + innerIndent + "m3=null;\n"
                + generateTransition(source, dest, innerIndent, nodes)
                + innerIndent + "if(m3!=null){m3.entry();}\n";
        if (transit)
            r += indent + "}\n";
        return r;
    }

    /**
     * Emits the statements that move control from source to dest, dispatching on the target's
     * kind. For real states and history targets it picks the level whose child is replaced: inward
     * moves set children of this, outward moves clear and re-enter the ancestor, a self transition
     * rebuilds from its parent, and other moves rebuild from the first common logic parent.
     * Pseudostates go to their helpers, and entry and exit points are followed to their
     * corresponding point.
     */
    private String generateTransition(ModelComponent source, ModelComponent dest, String indent,
                                       ArrayList<CompilerNode> nodes) {
        String r = "";
        // Actions are rendered once here; the fork, join and end-state helpers receive the raw
        // nodes instead and place them themselves.
        String actions = generateActions(indent, nodes);
        if (!dest.isPseudo() || dest.getClass() == DeepHistory.class || dest.getClass() == FlatHistory.class) {
            if (ModelComponent.isLogicParent(dest, source)) {
                r += indent + "m2=this;\n";
                r += setChildState(source, dest, actions, indent);
            } else if (ModelComponent.isLogicParent(source, dest)) {
                ModelComponent mS = source;
                String p = "";
                while (mS != dest) {
                    p += "parent.";
                    mS = mS.getLogicParent();
                }
                r += indent + "exit();\n";
                r += indent + p + "clearState();\n";
                r += actions;
                r += indent + p + "entry();\n";
            } else {
                // Self transition: the state exits and is rebuilt as a fresh child of its logic
                // parent, with m2 starting at that parent.
                if (source == dest) {
                    r += indent + "exit();\n";
                    r += indent + "m2=parent;\n";
                    r += setChildState(source.getLogicParent(), dest, actions, indent);
                } else {
                    State commonParent = OoCodeHelper.logicFirstCommonParent(source, dest);
                    // Different regions of the common parent mean the source sits in another
                    // orthogonal branch: the source's ancestor directly under the common parent
                    // (the source itself if it is directly under it) removes itself after the
                    // source's history entry is cleared, and the target is set in its own region.
                    // source must be a State here, since it is cast.
                    if (JoinState.getRegionNumber(dest, commonParent) != JoinState.getRegionNumber(source, commonParent)) {
                        ModelComponent mS = source;
                        String p = "";
                        while (mS.getLogicParent() != commonParent) {
                            mS = mS.getLogicParent();
                            p += "parent.";
                        }
                        r += generateHistoryUnsetter((State) source, indent);
                        r += indent + p + "removeSelf();\n";
                        r += indent + "m2=" + p + "parent" + ";\n";
                        r += setChildState(commonParent, dest, actions, indent);
                    } else {
                        // Same region: p counts steps from the source's parent to the common
                        // parent, and setting the new child there replaces the whole branch that
                        // contained the source.
                        ModelComponent mS = source.getLogicParent();
                        String p = "";
                        while (mS != commonParent) {
                            p += "parent.";
                            mS = mS.getLogicParent();
                        }
                        r += indent + "m2=" + p + "parent" + ";\n";
                        r += setChildState(commonParent, dest, actions, indent);
                    }
                }
            }
        } else if (dest.getClass() == Decision.class)
            r += actions
                    + generateDecision(source, (Decision) dest, indent);
        else if (dest.getClass() == ForkState.class)
            r += generateFork(source, (ForkState) dest, indent, nodes);
        else if (dest.getClass() == JoinState.class)
            r += generateJoin(source, (JoinState) dest, indent, nodes);
        else if (dest.getClass() == EndState.class)
            r += generateEndState(source, (EndState) dest, indent, nodes);
        else if (dest.getClass() == EntryPoint.class) {
            // An entry point stands for its corresponding point, which the transition follows
            // recursively; without one, an error is recorded and this path emits no code.
            EntryPoint en = ((EntryPoint) dest).getCorrespondingPoint();
            if (en == null) {
                ErrorManager.Error err = new ErrorManager.Error();
                err.message = Language.getText("noPad", dest.getName());
                err.element = dest;
                errors.add(err);
            } else
                r += generateTransition(source, en, indent, nodes);
        } else if (dest.getClass() == ExitPoint.class) {
            // Exit points follow the same rule: the corresponding point must exist, otherwise an
            // error is recorded.
            ExitPoint ex = (ExitPoint) ((ExitPoint) dest).getCorrespondingPoint();
            if (ex == null) {
                ErrorManager.Error err = new ErrorManager.Error();
                err.message = Language.getText("noPad", dest.getName());
                err.element = dest;
                errors.add(err);
            } else
                r += generateTransition(source, ex, indent, nodes);
        }
        return r;
    }

    /**
     * Builds the statements that install dest and every intermediate logic ancestor under child,
     * walking upward from dest but prepending each level, so the emitted order runs from the level
     * just below child down to dest. m2 must already hold the state whose child is set; m3 keeps
     * the first level whose setState returned the new m1. Actions follow the whole chain. child
     * must be a logic ancestor of dest. Example: child C > A > B with dest B emits A's creation,
     * then B's, then the actions.
     */
    private String setChildState(ModelComponent child, ModelComponent dest, String actions, String indent) {
        String r = "";
        String levelCode = "";
        ModelComponent mC = dest;
        do {
            // History targets are expanded by setHistoryState; DeepHistory is handled through the
            // FlatHistory overload.
            if (mC.getClass() == DeepHistory.class)
                levelCode += setHistoryState(indent, (DeepHistory) mC);
            else if (mC.getClass() == FlatHistory.class)
                levelCode += setHistoryState(indent, (FlatHistory) mC);
            else
                levelCode += indent + "m1=" + generateNewStateStatement(mC, mC.getRegionNumber(), base, root) + ";\n"
                        + indent + "m2=m2.setState(m1);\n";

            levelCode += indent + "if(m3==null && m2==m1){\n"
                    + indent + I + "m3=m2;\n"
                    + indent + "}\n" + r;
            r = levelCode;
            levelCode = "";
            // The level directly under child is the last one prepended, so the walk stops there.
            if (mC.getLogicParent() == child) {
                r += actions == null ? "" : actions;
                break;
            }
            mC = mC.getLogicParent();
        } while (true);
        return r;
    }

    /**
     * Restores the state recorded in history.<var>: if one is recorded it is re-attached to m2,
     * and for a shallow history its children are cleared so it starts over from its own initial
     * states. With nothing recorded, the else branch installs the history's first outgoing target
     * under the history's logic parent; with no default or an end-state default, nothing is
     * installed.
     */
    private String setHistoryState(String indent, FlatHistory history) {
        String pr = indent + "m1=" + HISTORY + "." + OoCodeHelper.generateHistoryVariableName(history) + ";\n"
                + indent + "if(m1!=null){\n"
                + indent + I + "m2=m2.setState(m1);\n";
        if (history.isShallow())
            pr += indent + I + "m1.clearState();\n";
        pr += indent + "}";
        ModelComponent defaultTarget = null;
        if (!history.getOt().isEmpty())
            defaultTarget = history.getOt().get(0).transition.getDest();
        if (defaultTarget == null || defaultTarget.getClass() == EndState.class)
            pr += "\n";
        else {
            pr += "else{\n";
            pr += setChildState(history.getLogicParent(), defaultTarget, null, indent + I);
            pr += indent + "}\n";
        }
        return pr;
    }

    /**
     * Writes initChildren for a state with regions: regions are numbered 0, 1, and so on along
     * bottomRegion, and each empty CHILDREN slot gets a new instance of its region's first start
     * state. Example: two regions where only the lower one has a start state give CHILDREN[0]=null
     * and a setState of that start state with region 1.
     */
    private String generateChildInitializer(AtomicState mC) {
        String r = "\n";
        // A state without child components gets no initChildren, matching
        // generateAtomicStateEntry, which calls it only when children exist.
        if (mC.CHILD_COMPONENTS.isEmpty())
            return r;
        Region region = mC.getChildRegion();
        int i = 0;
        r += I + "private void initChildren(){\n";
        while (region != null) {
            StartState init = null;
            r += I + I + "if(CHILDREN[" + i + "]==null){\n";
            for (ModelComponent child : region.STATES) {
                if (child.getClass() == StartState.class) {
                    init = (StartState) child;
                    r += I + I + I + "setState(" + generateNewStateStatement(init, i, base, root) + ");\n";
                    break;
                }
            }
            if (init == null)
                r += I + I + I + "CHILDREN[" + i + "]=null;\n";
            r += I + I + "}\n";
            region = region.bottomRegion;
            i++;
        }
        r += I + "}\n\n";
        return r;
    }

    /**
     * A complex state has a single child area, so only slot 0 is filled, with the first start
     * state found; without a start state the method body is empty.
     */
    private String generateChildInitializer(ComplexState mC) {
        String r = "\n";
        r += I + "private void initChildren(){\n";
        for (ModelComponent child : mC.getChildArea().ALL_COMPONENTS) {
            if (child.getClass() == StartState.class) {
                r += I + I + "if(CHILDREN[" + 0 + "]==null){\n";
                StartState init = (StartState) child;
                r += I + I + I + "setState(" + generateNewStateStatement(init, init.getRegionNumber(), base, root) + ");\n";
                r += I + I + "}\n";
                break;
            }
        }
        r += I + "}\n\n";
        return r;
    }

    /**
     * Returns an exit override only when the state has an exit event; the base exit runs before
     * this state's exit actions. A guard on exit aborts the whole run.
     */
    private String generateStateExit(Event exit) {
        String r = "";
        if (exit != null) {
            r += "\n" +
                    overrideMethod("public", "void", "exit") + "{\n"
                    + I + I + translate("super") + ".exit();\n";
            for (Condition cond : exit.CONDITIONS) {
                if (cond.CONDITION != null && !cond.CONDITION.isEmpty())
                    throw new RuntimeException("Code generation aborted: no condition for exit allowed !");
                r += generateActions(I + I, cond.ACTIONS);
            }
            r += I + "}\n";
        }
        return r;
    }

    /**
     * Returns the body lines of an entry method: without an entry event, the base entry runs and
     * then the state registers itself as the history value; with one, the entry actions and the
     * history registration run before the base entry. A guard on entry aborts the run.
     */
    private String generateStateEntry(State mC, Event entry) {
        String r = "";
        String hist = generateHistorySetter(mC);
        if (entry == null) {
            r += I + I + translate("super") + ".entry();\n";
            if (!hist.isEmpty())
                r += hist;
            return r;
        } else
            for (Condition cond : entry.CONDITIONS) {
                if (cond.CONDITION != null && !cond.CONDITION.isEmpty())
                    throw new RuntimeException("Code generation aborted: no condition for entry allowed !");
                r += generateActions(I + I, cond.ACTIONS);
            }
        r += hist
                + I + I + translate("super") + ".entry();\n";
        return r;
    }

    /**
     * When CodeGenerator.getHistoryState gives a history for this state, the generated entry
     * stores this in that history's container field, which setHistoryState reads later.
     */
    private static String generateHistorySetter(State mC) {
        String r = "";
        FlatHistory history = CodeGenerator.getHistoryState(mC);
        if (history != null)
            r += I + I + HISTORY + "." + OoCodeHelper.generateHistoryVariableName(history) + "=this;\n";
        return r;
    }

    /**
     * Counterpart of the setter: clears the history field when the state leaves through a join, an
     * end state or a cross-region move, so a later history entry finds null and takes its default.
     */
    private static String generateHistoryUnsetter(State mC, String indent) {
        String r = "";
        // child history entry
        FlatHistory history = CodeGenerator.getHistoryState(mC);
        if (history != null)
            r += indent + HISTORY + "." + OoCodeHelper.generateHistoryVariableName(history) + "=null;\n";
        return r;
    }

    /**
     * A leaf state's entry override holds only its entry code; a state with child regions first
     * runs initChildren, then the entry code, then resets every join field it owns to 0 so each
     * join counts only arrivals since this entry.
     */
    private String generateAtomicStateEntry(AtomicState mC, Event entry, HashSet<JoinState> joins) {
        String r = "";
        String entryCode = generateStateEntry(mC, entry);
        if (mC.CHILD_COMPONENTS.isEmpty()) {
            if (!entryCode.isEmpty()) {
                r += "\n" +
                        overrideMethod("public", "void", "entry") + "{\n"
                        + entryCode;
                r += I + "}\n";
            }
        } else {
            r += generateChildInitializer(mC)
                    + overrideMethod("public", "void", "entry") + "{\n"
                    + I + I + "initChildren();\n";
            if (entryCode.isEmpty())
                r += I + I + translate("super") + ".entry();\n";
            else
                r += entryCode;
            if (joins != null) {
                for (JoinState join : joins)
                    r += I + I + JOIN_VAR + join.getId() + "=0L;\n";
            }
            r += I + "}\n";
        }
        return r;
    }

    /**
     * Complex states always get initChildren and an entry override, even without an entry event,
     * since generateStateEntry then still calls the base entry.
     */
    private String generateComplexStateEntry(ComplexState mC, Event entry) {
        String r = generateChildInitializer(mC)
                + overrideMethod("public", "void", "entry") + "{\n"
                + I + I + "initChildren();\n"
                + generateStateEntry(mC, entry);
        r += I + "}\n";
        return r;
    }

    /**
     * Newlines become spaces so the text stays a single-line comment.
     */
    protected String generateSingleLineComment(String comment) {
        return "//" + comment.replace("\n", " ");
    }

    /**
     * Writes the class for one component. Pseudostates produce no class; history ones are only
     * remembered for HistoryContainer. Otherwise the class gets join fields and a join method if
     * it owns joins, a handler per event, a startTimer for numeric events, proxy code, a
     * constructor and getName, and is written under the path built from base and its logic
     * parents; a complex state then recurses into its child area.
     */
    private void generateModelComponent(ModelComponent mC, HashMap<ModelComponent, HashSet<JoinState>> joins) {
        if (mC.isPseudo()) {
            if (mC.getClass() == FlatHistory.class)
                HISTORY_PARENTS.add((FlatHistory) mC);
            else if (mC.getClass() == DeepHistory.class)
                HISTORY_PARENTS.add((DeepHistory) mC);
            return;
        }
        int reg = 0;
        String name = OoCodeHelper.validName(mC);
        String r = generateSingleLineComment("generated file") + "\n\n";
        r += namespaceStart(packageFromModelComponent(mC, base, root)) + "\n\n";
        r += importStatement(mC) + "\n\n";
        r += "public class " + name + translate(" extends ") + "State" + "{\n";
        //methods:
        Map<String, Event> events = OoCodeHelper.getOuterEvents(mC, PARSER);
        if (mC.getClass() == AtomicState.class || mC.getClass() == ComplexState.class) {
            OoCodeHelper.getInnerEvents((State) mC, events, PARSER);
            if (!events.containsKey("entry"))
                events.put("entry", null);
            if (!events.containsKey("exit"))
                events.put("exit", null);
        }
        HashSet<JoinState> joinSet = joins.get(mC);
        // Only atomic states get join code: one long field per join and a join(i, state) method
        // that ORs in the arrival bit and reports whether every incoming line has arrived.
        // Example: a join with id 4 and three incoming lines yields if(i==4L){join_4|=state;
        // return join_4==7L;}.
        if (mC.getClass() == AtomicState.class && joinSet != null && !joinSet.isEmpty()) {
            boolean first = true;
            r += "\n";
            for (JoinState j : joinSet)
                r += I + "private long " + JOIN_VAR + j.getId() + ";\n";
            r += "\n" +
                    joinMethod() + "{\n";
            for (JoinState j : joinSet) {
                if (first) {
                    first = false;
                    r += I + I;
                } else
                    r += I + I + "else ";
                r += "if(i==" + j.getId() + "L){\n"
                        + I + I + I + JOIN_VAR + j.getId() + "|=state;\n"
                        + I + I + I + "return " + JOIN_VAR + j.getId() + "==" +
                        Math.round(Math.pow(2.0, j.getIt().size()) - 1) + "L;\n"
                        + I + I + "}";
            }
            r += "\n" + I + I + "return false;\n"
                    + I + "}\n";
        }
        // Passes this class's events to OoCodeHelper.copyGlobalEvents together with EVENTS, the
        // set generateBaseState later reads.
        OoCodeHelper.copyGlobalEvents(events, EVENTS);
        for (String originalEvent : events.keySet()) {
            Event e = events.get(originalEvent);
            r += generateEventHandler(originalEvent, e, mC, joinSet);
            // Guard and action nodes of each event are walked after its handler is emitted, so
            // referenced functions, variables and activities end up in the container classes.
            if (e != null)
                for (Condition cond : e.CONDITIONS) {
                    for (CompilerNode n : cond.ACTIONS)
                        copyActionsVariables(n);
                    copyActionsVariables(cond.CONDITION);
                }
        }
        // Numeric event names are time triggers; their delays feed the subclass's
        // generateTimerMethod.
        r += "\n" + overrideMethod("protected", "void", "startTimer") + "{\n";
        r += generateTimerMethod(extractTimeTriggers(events.keySet()));
        r += I + "}\n";
        // Counts the regions for the constructor's region count; proxy and complex states are set
        // to exactly one.
        Region region = mC.getChildRegion();
        while (region != null) {
            reg++;
            region = region.bottomRegion;
        }
        if (mC.getClass() == ProxyState.class) {
            reg = 1;
            r += generateProxyState((ProxyState) mC);
        }
        if (mC.getClass() == ComplexState.class) {
            reg = 1;
        }
        r += "\n" + generateConstructor(name, reg) + "\n";
        r += generateGetName(mC);
        r += "}\n" + namespaceEnd();
        // The file path follows directoryFromModelComponent with the current base, so an imported
        // model's classes land under their own base directory.
        writeSpecificCodeFile(directory + File.separator + OoCodeHelper.directoryFromModelComponent(mC, base) + name, r);
        if (mC.getClass() == ComplexState.class)
            generateModelArea(((ComplexState) mC).getChildArea());
    }

    /**
     * Keeps only the event names that OoCodeHelper.isNumber accepts, parsed as long delays.
     */
    private List<Long> extractTimeTriggers(Collection<String> keySet) {
        ArrayList<Long> list = new ArrayList<>();
        for (String s : keySet)
            if (OoCodeHelper.isNumber(s))
                list.add(Long.parseLong(s));
        return list;
    }

    /**
     * Generates the entry override of a proxy state, which installs the initial state of another
     * model file. A missing path is an error. An uncached file is parsed and all its classes
     * generated under a base of import_<name>_id<id>; a parse failure is recorded and cached as
     * null. The entry then installs the cached snippet, or leaves CHILDREN[0] null.
     */
    private String generateProxyState(ProxyState state) {
        String r = "";
        if (state.getFilePath().isEmpty()) {
            ErrorManager.Error err = new ErrorManager.Error();
            err.element = state;
            err.message = Language.getText("noFile");
            errors.add(err);
        } else {
            String init = null;
            StateParser parser = new StateParser();
            String path = state.getFilePath();
            ModelArea mA;
            // A cached null, from a failed parse or a file without a usable initial state, gives
            // the no-initial-state entry without recording a new error.
            if (GENERATED.containsKey(path))
                init = GENERATED.get(path);
            else {
                String savedBase = base;
                ModelComponent startState = null;
                try {
                    mA = parser.parseSource(path);
                } catch (ParseException e) {
                    mA = null;
                }
                base = "import_" + state.getName() + "_id" + state.getId();
                if (mA == null) {
                    ErrorManager.Error err = new ErrorManager.Error();
                    err.element = state;
                    err.message = Language.getText("notParsable", path);
                    errors.add(err);
                    GENERATED.put(path, null);
                } else {
                    // The top-level start state has no physical parent and its area belongs to no
                    // state; when several match, the last one wins.
                    for (ModelComponent mC : mA.ALL_COMPONENTS)
                        if (mC.getClass() == StartState.class && mC.getPhysicalParent() == null
                                && mC.getModelArea().getState() == null) {
                            startState = mC;
                            Utilities.getLogger().log(Level.FINE, INITIAL_STATE_FOUND);
                        }
                    if (startState != null && !startState.getOt().isEmpty())
                        init = "setState(new " + packageFromModelComponent(startState, base, root) + "." + OoCodeHelper.validName(startState) + "(" +
                                0 + ",BASE));\n";
                    // Caching before generateModelArea means a proxy inside the imported model
                    // that points back to this path finds the entry and does not import it again.
                    GENERATED.put(path, init);
                    generateModelArea(mA);
                    parser = null;
                    startState = null;
                    mA = null;
                    System.gc();
                }
                // base is restored even after a failed parse, so later classes of the current
                // model keep their package.
                base = savedBase;
            }
            r += "\n" + overrideMethod("public", "void", "entry") + "{\n";
            if (init != null)
                r += I + I + init;
            else
                r += I + I + "CHILDREN[" + 0 + "]=null;//no initial state found\n";
            r += I + I + translate("super") + ".entry();\n"
                    + I + "}\n";
        }
        return r;
    }

    /**
     * Routes entry, exit and do to their own builders, which only plain and complex states may
     * have; any other component kind raises GenerateCodeException. Every other name becomes a
     * regular handler.
     */
    private String generateEventHandler(String originalEvent, Event e, ModelComponent mC, HashSet<JoinState> joins) {
        if (originalEvent.equals("entry")) {
            if (mC.getClass() == AtomicState.class)
                return generateAtomicStateEntry((AtomicState) mC, e, joins);
            else if (mC.getClass() == ComplexState.class)
                return generateComplexStateEntry((ComplexState) mC, e);
            else
                throw new GenerateCodeException("entry");
        } else if (originalEvent.equals("exit")) {
            if (mC.getClass() == AtomicState.class || mC.getClass() == ComplexState.class)
                return generateStateExit(e);
            else
                throw new GenerateCodeException("exit");
        } else if (originalEvent.equals("do")) {
            if (mC.getClass() == AtomicState.class || mC.getClass() == ComplexState.class)
                return generateDoHandler(e);
            else
                throw new GenerateCodeException("do");
        } else
            return generateRegularEventHandler(originalEvent, e, mC);
    }

    /**
     * The generated do_ forgets the previously started activity instances, then for each do action
     * takes a new instance from effects.ACTIVITY_<name>, records it and starts it, before calling
     * the base do_. Each action node must contain an ACTIVITY node.
     */
    private String generateDoHandler(Event e) {
        String r = "\n" +
                overrideMethod("protected", "void", "do_") + "{\n"
                + I + I + "STARTED_ACTIVITIES." + translate("clear") + "();\n"
                + I + I + root + ".ActivityInstance i;\n";
        for (Condition cond : e.CONDITIONS)
            for (CompilerNode node : cond.ACTIONS) {
                r += I + I + "i=effects." + ACTIVITY_PREFIX + node.getNode(CompilerNode.Type.ACTIVITY).terminal + ".getInstance();\n"
                        + I + I + "STARTED_ACTIVITIES." + translate("add") + "(i);\n"
                        + I + I + "i.start();\n";
            }
        r += I + I + translate("super") + ".do_();\n";
        r += I + "}\n";
        return r;
    }

    /**
     * Builds the handler for one event. Named events override EVENT_<name> and return at once when
     * the base handler reports it handled; numeric time events are private and skip that. Guarded
     * conditions form an if/else-if chain, and at most one unguarded condition is allowed, handled
     * last as the default. A guarded branch without target only runs its actions and falls through
     * to the default, while one with a target transitions, notifies and returns true.
     */
    private String generateRegularEventHandler(String originalEvent, Event e, ModelComponent mC) {
        Condition nullCond = null;
        boolean first = true;
        String r = "\n";
        if (!OoCodeHelper.isNumber(originalEvent))
            r += overrideMethod("public", translate("boolean"), HANDLER_PREFIX + originalEvent) + "{\n";
        else
            r += I + "private " + translate("boolean") + " " + HANDLER_PREFIX + originalEvent + "(){\n";
        if (!OoCodeHelper.isNumber(originalEvent))
            r += I + I + "if(" + translate("super") + "." + HANDLER_PREFIX + originalEvent + "()){return true;}\n";
        for (Condition cond : e.CONDITIONS) {
            if (cond.CONDITION == null || cond.CONDITION.isEmpty()) {
                if (nullCond != null)
                    throw new GenerateCodeException("double empty condition");
                else
                    nullCond = cond;
            } else {
                if (first) {
                    first = false;
                    r += I + I + OoCodeHelper.generateIfStatement(compileNode(cond.CONDITION)) + "){\n";
                } else
                    r += "else " + OoCodeHelper.generateIfStatement(compileNode(cond.CONDITION)) + "){\n";
                if (cond.GOAL == null)
                    r += generateActions(I + I + I, cond.ACTIONS);
                else if (originalEvent.equals("")) {
                    r += I + I + I + "if(noBehaviour()){\n"
                            + generateHandlerTransition(mC, cond.GOAL, I + I + I + I, cond.ACTIONS, false)
                            + I + I + I + I + "notifier.notifyEvent(this,\"" + originalEvent + "\");\n"
                            + I + I + I + I + "return true;\n"
                            + I + I + I + "}\n";
                } else
                    r += generateHandlerTransition(mC, cond.GOAL, I + I + I, cond.ACTIONS, false)
                            + I + I + I + "notifier.notifyEvent(this,\"" + originalEvent + "\");\n"
                            + I + I + I + "return true;\n";
                r += I + I + "}";
            }
        }
        // The line of the if/else-if chain is closed only when one was written.
        if (!first)
            r += "\n";
        if (nullCond != null) {
            if (nullCond.GOAL != null) {
                // Triggerless default: guarded by noBehaviour(), returning false when it does not
                // fire.
                if (originalEvent.equals("")) {
                    r += I + I + "if(noBehaviour()){\n"
                            + generateHandlerTransition(mC, nullCond.GOAL, I + I + I, nullCond.ACTIONS, false)
                            + I + I + I + "notifier.notifyEvent(this,\"" + originalEvent + "\");\n"
                            + I + I + I + "return true;\n"
                            + I + I + "}\n";
                    r += I + I + "return false;\n";
                } else {
                    // Named-event default: an unconditional transition, so its locals get their
                    // own block with transit set.
                    r += generateHandlerTransition(mC, nullCond.GOAL, I + I, nullCond.ACTIONS, true)
                            + I + I + "notifier.notifyEvent(this,\"" + originalEvent + "\");\n"
                            + I + I + "return true;\n";
                }
            } else {
                // A default without target runs its actions, notifies, then calls BASE.EVENT_() so
                // triggerless handlers run after those actions.
                r += generateActions(I + I, nullCond.ACTIONS)
                        + I + I + "notifier.notifyEvent(this,\"" + originalEvent + "\");\n"
                        + I + I + "BASE." + HANDLER_PREFIX + "();\n"
                        + I + I + "return true;\n";
            }
        } else
            r += I + I + "return false;\n";
        r += I + "}\n";
        return r;
    }

    protected abstract void generateGenericState(String directory, String rootPackage);

    /**
     * Declares the three locals of the transition code: m1 the newly created state, m2 the state
     * whose child is being set, m3 the state to enter afterwards.
     */
    private static String generateStateVariables(String indent) {
        return indent + STATE + " m1,m2,m3;\n";
    }

    /**
     * Looks up <name>.code relative to the runtime class, so the package of the concrete subclass
     * decides which resource files are used.
     */
    private void appendResource(String name, File dest) {
        // The writer appends, because writeSpecificCodeFile has already written the
        // generated-file header. An I/O error closes both and stops the generation.
        try (InputStream s = getClass().getResourceAsStream(name + ".code");
                FileWriter w = new FileWriter(dest, true)) {
            // The resource is copied byte by byte between namespaceStart and namespaceEnd of the
            // root package.
            int c = s.read();
            w.write(namespaceStart(root) + "\n\n");
            while (c != -1) {
                w.write(c);
                c = s.read();
            }
            w.write("\n" + namespaceEnd());
            w.flush();
        } catch (IOException e) {
            System.err.println("Error while generating classes: " + e.getMessage() + '.');
            throw new CreateFileException(dest.getPath());
        }
    }

    /**
     * Writes a file for each given static component and appends the code of its resource file.
     */
    protected final void generateStaticComponents(String... components) {
        // Each name is both the output file name, to which writeSpecificCodeFile adds the ending,
        // and the name of the resource appended to it.
        String prefix = directory + File.separator;
        for (String component : components) {
            File f = writeSpecificCodeFile(prefix + component, GENERATED_FILE + "\n\n");
            appendResource(component, f);
        }
    }

    /**
     * Default set of eight static classes; subclasses may override to change the list.
     */
    protected void generateStaticComponents() {
        generateStaticComponents("Function", "Operations", "StateListener", "Notifier",
                "Action", "Activity", "ActivityInstance", "ActionContainer");
    }

    @Override
    public List<ErrorManager.Error> getErrors() {
        // Returns the live list of the latest run, or null before any run.
        return errors;
    }

    /**
     * Returns the setState snippet for the model's top-level start state, or null when none exists
     * or it has no outgoing line; the last matching start state is used.
     */
    private String generateInitialState(ModelArea mA) {
        ModelComponent init = null;
        for (ModelComponent mC : mA.ALL_COMPONENTS)
            if (mC.getClass() == StartState.class && mC.getPhysicalParent() == null
                    && mC.getModelArea().getState() == null) {
                init = mC;
                Utilities.getLogger().log(Level.FINE, INITIAL_STATE_FOUND);
            }
        String initComp = null;
        if (init != null && !init.getOt().isEmpty()) {
            initComp = "setState(new " + packageFromModelComponent(init, base, root) + "." + OoCodeHelper.validName(init) + "(" +
                    0 + ",BASE));\n";
        }
        return initComp;
    }

    /**
     * Writes BaseState, the root of the generated machine: its constructor creates the notifier,
     * variable and history containers and installs the first top-level start state with this as
     * base, else leaves slot 0 null. entry and each collected named event are wrapped in
     * synchronization on this and delegate to State, so calls made on BaseState are serialized. It
     * must run after all components are generated, since it reads EVENTS.
     */
    protected void generateBaseState(ModelArea mA, String directory, String rootPackage) {
        String r = namespaceStart(rootPackage) + "\n\n";
        r += "/**\n";
        r += " * The base state of the state machine.\n";
        r += " */\n";
        r += "public class BaseState" + translate(" extends ") + rootPackage + "." + STATE + "{\n\n";
        r += I + "public BaseState()" + superConstructorCall("1,-1,null") + "\n";
        r += I + I + "notifier=new NotifierImpl();\n";
        r += I + I + "variables=new VariableContainer();\n";
        r += I + I + HISTORY + "=new HistoryContainer();\n";
        ModelComponent init = null;
        for (ModelComponent mC : mA.ALL_COMPONENTS)
            if (mC.getClass() == StartState.class && mC.getPhysicalParent() == null
                    && mC.getModelArea().getState() == null) {
                init = mC;
                break;
            }
        // Without a usable start state the machine starts with an empty slot 0.
        if (init == null || init.getOt().isEmpty()) {
            r += I + I + "CHILDREN[" + 0 + "]=null;\n";
        } else
            r += I + I + "setState(new " + packageFromModelComponent(init, getBase(), rootPackage)
                    + "." + OoCodeHelper.validName(init) + "(" +
                    0 + ",this));\n";

        r += I + "}";
        r += "\n\n" +
                overrideMethod("public", "void", "entry") + "{\n"
                + I + I + synchronizationStart("this") + "\n"
                + I + I + I + translate("super") + ".entry();\n"
                + I + I + synchronizationEnd("this") + "\n"
                + I + "}\n\n";
        r += overrideMethod("protected", "void", "do_") + "{\n" +
                I +
                "}\n\n";
        for (String s : this.getEvents())
            if (!s.isEmpty())
                r += overrideMethod("public", translate("boolean"), HANDLER_PREFIX + s) + "{\n"
                        + I + I + synchronizationStart("this") + "\n"
                        + I + I + I + "return " + translate("super") + "." + HANDLER_PREFIX + s + "();\n"
                        + I + I + synchronizationEnd("this") + "\n"
                        + I + "}\n\n";
        r += overrideMethod("public", translate("String"), "getName") + "{\n"
                + I + I + "return \"BaseState\";\n"
                + I + "}";
        r += "\n\n" +
                overrideMethod("protected", "void", "startTimer") + "{\n"
                + I + "}\n";
        r += "}\n" + namespaceEnd();
        writeSpecificCodeFile(directory + File.separator + "BaseState", r);
    }

    /**
     * The model name is inserted unchanged as a string literal.
     */
    private String generateGetName(ModelComponent mC) {
        return overrideMethod("public", translate("String"), "getName") + "{\n"
                + I + I + "return \"" + mC.getName() + "\";\n"
                + I + "}\n";
    }

    protected abstract String generateTimerMethod(Collection<Long> delays);

    /**
     * Recursively records every function or procedure, variable and activity named in a parse
     * tree, feeding EffectContainer and VariableContainer; null is ignored.
     */
    private void copyActionsVariables(CompilerNode node) {
        if (node == null)
            return;
        if (node.type == CompilerNode.Type.FUNC || node.type == CompilerNode.Type.PROC)
            FUNCTIONS.add(node.terminal);
        else if (node.type == CompilerNode.Type.VAR)
            VARIABLES.add(node.terminal);
        else if (node.type == CompilerNode.Type.ACTIVITY)
            ACTIVITIES.add(node.terminal);
        for (CompilerNode child : node.getNodes())
            copyActionsVariables(child);
    }

    /**
     * Emits a choice inline in the source's handler: the choice's triggerless conditions become an
     * if/else-if chain, each branch transitioning from the original source, with the single
     * unguarded condition as the final else or, without guards, as the only path. A choice without
     * a triggerless event produces no code, and a second unguarded condition aborts the run.
     */
    private String generateDecision(ModelComponent source, Decision decision, String indent) {
        String pr = "";
        Map<String, Event> events = OoCodeHelper.getOuterEvents(decision, PARSER);
        Event e = events.get("");
        if (e != null) {
            boolean first = true;
            Condition nullCond = null;
            for (Condition cond : e.CONDITIONS) {
                if (cond.CONDITION == null || cond.CONDITION.isEmpty()) {
                    if (nullCond != null)
                        throw new RuntimeException("Code generation aborted: double empty condition !");
                    else
                        nullCond = cond;
                } else {
                    // Guards are recorded here because pseudostates get no class, so
                    // generateModelComponent never walks them.
                    copyActionsVariables(cond.CONDITION);
                    if (first) {
                        first = false;
                        pr += indent + OoCodeHelper.generateIfStatement(compileNode(cond.CONDITION)) + "){\n";
                    } else
                        pr += "else " + OoCodeHelper.generateIfStatement(compileNode(cond.CONDITION)) + "){\n";
                    pr += generateTransition(source, cond.GOAL, indent + I, null)
                            + indent + "}";
                }
            }
            if (nullCond != null) {
                if (!first) {
                    pr += "else{\n";
                    pr += generateTransition(source, nullCond.GOAL, indent + I, null)
                            + indent + "}\n";
                } else
                    pr += generateTransition(source, nullCond.GOAL, indent, null);
            } else
                pr += "\n";
        }
        return pr;
    }

    /**
     * Takes overrideMethod's no-argument form, drops its last character, which must be the closing
     * parenthesis, and adds the two translated long parameters, so join() becomes join(long i,long
     * state).
     */
    private String joinMethod() {
        String r = overrideMethod("public", translate("boolean"), "join");
        return r.substring(0, r.length() - 1) + translate("long") + " i," + translate("long") + " state)";
    }

    /**
     * Language hooks: importStatement gives a class's imports, namespaceStart and namespaceEnd
     * wrap each file, and fileEnding is the extension without its dot.
     */
    protected abstract String importStatement(ModelComponent elem);

    protected abstract String namespaceStart(String name);

    protected abstract String namespaceEnd();

    protected abstract String fileEnding();

    /**
     * Returns the end of a constructor header including the base-class call with the given
     * arguments; the constructor body follows it.
     */
    protected abstract String superConstructorCall(String param);

    protected abstract String synchronizationStart(String lock);

    protected abstract String synchronizationEnd(String lock);

    /**
     * Returns a method header without its opening brace; callers append the brace and body.
     */
    protected abstract String overrideMethod(String access, String type, String name);

    /**
     * Maps keywords, type names and the PACKAGE_SEPARATOR token to the target language.
     */
    protected abstract String translate(String original);

    /**
     * Text placed between a Function field and its argument list in compiled calls.
     */
    protected abstract String functionExecution();

    /**
     * Returns the live set, not a copy, so subclasses see events as they are collected.
     */
    protected final Set<String> getEvents() {
        return EVENTS;
    }

    /**
     * Appends a dot and fileEnding unless the name already ends with it, then writes through
     * CodeGenerator.writeFile and returns that file.
     */
    protected final File writeSpecificCodeFile(String fileName, String content) {
        if (!fileName.endsWith(fileEnding()))
            fileName += "." + fileEnding();
        return writeFile(fileName, content);
    }

    /**
     * One public Object field VAR_<name> per collected variable; compiled expressions reference
     * them as variables.VAR_<name>.
     */
    void generateVariableContainer(HashSet<String> variables, String directory, String rootPackage) {
        String r = "//generated file\n\n" + namespaceStart(rootPackage) + "\n\n";
        r += "public class VariableContainer{\n";
        for (String s : variables)
            r += "\n" +
                    I + "public " + translate("Object") + " " + VAR_PREFIX + s + ";\n";
        r += "}\n" + namespaceEnd();
        writeSpecificCodeFile(directory + File.separator + "VariableContainer", r);
    }

    /**
     * One State field per distinct history variable name; the names set keeps two histories that
     * map to the same name from producing duplicate fields.
     */
    void generateHistoryContainer(HashSet<FlatHistory> historyParents, String directory, String rootPackage) {
        String r = "//generated file\n\n" + namespaceStart(rootPackage) + "\n\n";
        r += "public class HistoryContainer{\n";
        HashSet<String> names = new HashSet<>();
        for (FlatHistory parent : historyParents) {
            String name = OoCodeHelper.generateHistoryVariableName(parent);
            if (names.add(name))
                r += "\n" +
                        I + "public State " + name + ";\n";
        }
        r += "}\n" + namespaceEnd();
        writeSpecificCodeFile(directory + File.separator + "HistoryContainer", r);
    }

    /**
     * Builds the package of a component: root, base, then one CHILD_<name> segment per logic
     * ancestor from outermost to nearest, since each ancestor is prepended while walking up.
     * Example: state B inside top-level state A gives root, basestate and CHILD_A joined by the
     * translated separator.
     */
    String packageFromModelComponent(ModelComponent mC, String base, String rootPackage) {
        String r = "";
        ModelComponent parent = mC.getLogicParent();
        while (parent != null) {
            r = translate(PACKAGE_SEPARATOR) + CHILD_PREFIX + OoCodeHelper.validName(parent) + r;
            parent = parent.getLogicParent();
        }
        r = rootPackage + translate(PACKAGE_SEPARATOR) + base + r;
        return r;
    }

    /**
     * One Function field per function or procedure and one final Activity field per activity;
     * compiled calls and do handlers reach them through effects.
     */
    private void generateEffectContainer(Set<String> functions, Set<String> activities, String directory, String rootPackage) {
        String r = "//generated file\n\n" + namespaceStart(rootPackage) + "\n\n";
        r += "public class EffectContainer{\n";
        for (String s : functions)
            r += "\n" + generateSingleFunction(s, I) + "\n";
        for (String s : activities)
            r += "\n" +
                    I + "public " + translate("final") + " Activity " + ACTIVITY_PREFIX + s + "=new Activity();\n";
        r += "}\n" + namespaceEnd();
        writeSpecificCodeFile(directory + File.separator + "EffectContainer", r);
    }

    /**
     * Overridable; the default declares a public Function field initialised to null, which
     * compiled calls test before invoking it.
     */
    protected String generateSingleFunction(String name, String indent) {
        return indent + "public Function " + FUNCTION_PREFIX + name + "=null;";
    }

    /**
     * Emits a constructor taking the region index and the base state and forwarding the region
     * count with both. Example: reg 2 gives the base call built from 2,reg,bs.
     */
    String generateConstructor(String name, int reg) {
        String r = "   public " + name + "(int reg," + STATE + " bs)" + superConstructorCall(reg + ",reg,bs") + "\n";
        r += "   }\n";
        return r;
    }

    /**
     * Translates a parse tree into target-language text. Function calls become null-checked
     * conditional expressions and procedures null-guarded statements, both passing this first;
     * comparisons, boolean and arithmetic operators become helper calls on two compiled operands;
     * any other type emits its terminal followed by its compiled children. Example: x = f(1)
     * becomes variables.VAR_x=effects.FUNCTION_f!=null ? effects.FUNCTION_f<exec>(this,1) : null;
     * where <exec> is functionExecution().
     */
    public String compileNode(CompilerNode node) {
        if (node == null || node.isEmpty())
            return "";
        String code = "";
        if (node.type == CompilerNode.Type.FUNC) {
            code += "effects." + FUNCTION_PREFIX + node.terminal + "!=null ? effects." + FUNCTION_PREFIX + node.terminal +
                    functionExecution() + "(this";
            for (CompilerNode n : node.getNodes())
                code += "," + compileNode(n);
            code += ") : null";
        } else if (node.type == CompilerNode.Type.PROC) {
            code += "if(effects." + FUNCTION_PREFIX + node.terminal + "!=null){effects." + FUNCTION_PREFIX +
                    node.terminal + functionExecution() + "(this";
            for (CompilerNode n : node.getNodes())
                code += "," + compileNode(n);
            code += ");}";
        } else if (node.type == CompilerNode.Type.ASSIGN)
            code += compileNode(node.getNode(0)) + "=" + compileNode(node.getNode(1)) + ";";
        else if (node.type == CompilerNode.Type.FLOAT || node.type == CompilerNode.Type.INTEGER ||
                node.type == CompilerNode.Type.CHAR)
            code += node.terminal;
        else if (node.type == CompilerNode.Type.VAR)
            code += "variables." + VAR_PREFIX + node.terminal;
        else if (node.type == CompilerNode.Type.BOOL)
            code += node.terminal;
        else if (node.type == CompilerNode.Type.COMPARE) {
            String op;
            // Any comparison operator other than the five listed maps to notEqual.
            if (node.terminal.equals("="))
                op = "equal(";
            else if (node.terminal.equals(">="))
                op = "equalOrBigger(";
            else if (node.terminal.equals("<="))
                op = "equalOrLesser(";
            else if (node.terminal.equals("<"))
                op = "lesser(";
            else if (node.terminal.equals(">"))
                op = "bigger(";
            else
                op = "notEqual(";
            code += op + compileNode(node.getNode(0)) + "," + compileNode(node.getNode(1)) + ")";
        } else if (node.type == CompilerNode.Type.BOP) {
            String op = "";
            // & maps to logicAnd; every other boolean operator becomes logicOr.
            if (node.terminal.equals("&"))
                op += "logicAnd(";
            else
                op += "logicOr(";
            code += op + compileNode(node.getNode(0)) + "," + compileNode(node.getNode(1)) + ")";
        } else if (node.type == CompilerNode.Type.EQ)
            code += "equal(" + compileNode(node.getNode(0)) + "," + compileNode(node.getNode(1)) + ")";
        else if (node.type == CompilerNode.Type.AOP) {
            String op;
            // Operators other than plus, minus and times fall to arithmeticDivision.
            if (node.terminal.equals("+"))
                op = "arithmeticAddition(";
            else if (node.terminal.equals("-"))
                op = "arithmeticSubtraction(";
            else if (node.terminal.equals("*"))
                op = "arithmeticMultiplication(";
            else
                op = "arithmeticDivision(";
            code += op + compileNode(node.getNode(0)) + "," + compileNode(node.getNode(1)) + ")";
        } else if (node.type == CompilerNode.Type.NOT)
            code += "logicNo(" + compileNode(node.getNode(0)) + ")";
        else if (node.type == CompilerNode.Type.NULL)
            code += "null";
        else {
            code += node.terminal == null ? "" : node.terminal;
            for (CompilerNode n : node.getNodes())
                code += compileNode(n);
        }
        return code;
    }

    /**
     * An EXP node is flattened so each child expression gets its own line; any other node is one
     * line.
     */
    private String generateAction(String indent, CompilerNode node) {
        String code = "";
        if (node.type == CompilerNode.Type.EXP)
            for (CompilerNode child : node.getNodes())
                code += generateAction(indent, child);
        else
            code += indent + compileNode(node) + "\n";
        return code;
    }

    /**
     * Renders action nodes one line each; the indentation must consist only of spaces, null
     * meaning none, and null nodes yield an empty string.
     */
    String generateActions(String indentation, ArrayList<CompilerNode> nodes) {
        if (indentation != null && !indentation.matches(" *"))
            throw new IllegalArgumentException("indentation can only contain space-characters");
        String pr = "";
        if (nodes != null)
            for (CompilerNode n : nodes)
                pr += generateAction(indentation == null ? "" : indentation, n);
        return pr;
    }

    /**
     * Constructor expression for a state class in the given region, passing BASE as the base
     * state.
     */
    String generateNewStateStatement(ModelComponent mC, int region, String base, String rootPackage) {
        return "new " + packageFromModelComponent(mC, base, rootPackage) + "." + OoCodeHelper.validName(mC) + "(" +
                region + "," + "BASE" + ")";
    }
}
