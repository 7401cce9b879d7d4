/*
 * Builds small state machines with the editor's model API, saves them through
 * Utilities.saveModelArea, and in some tests reopens them through StateParser with the XML
 * strategy. It then runs the Java, C++ and C# generators on them. Java output is compiled with the
 * platform compiler, loaded through a URLClassLoader and driven by reflection. C++ output is built
 * with g++ and run as a process, and its printed lines are compared. Every test works inside the
 * one temporary directory: saved models, generated trees, compiled classes and the g++ binary all
 * go there, and tests that need g++ or a display are skipped by assumptions.
 */
package code;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import code.cpp.CppCode;
import code.cpp.CppCodeWithHeader;
import code.cpp.VisualCppFilenameGenerator;
import code.csharp.CSharpCode;
import code.java.JavaCode;
import persistence.ParseException;
import persistence.StateParser;
import persistence.strategies.xml.XMLParse;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.Utilities;
import galvatix.errors.ErrorManager;
import galvatix.pseudo.Decision;
import galvatix.pseudo.JoinState;
import galvatix.pseudo.StartState;
import galvatix.state.AtomicState;
import galvatix.state.ProxyState;
import galvatix.transition.Transition;

/**
 * Generates code from saved models through the generators the editor's buttons use, and compiles
 * (and runs) the output.
 */
class CodeGenerationTest {

    /**
     * JUnit gives each test a fresh directory; generateCode(m, dir) is expected to write below
     * dir/<model file name>, which is where the tests look (tiny, done, orth, other).
     */
    @TempDir
    Path dir;

    @BeforeAll
    static void registerLoader() {
        // Registered once for the class, before any test calls StateParser.parseSource in
        // tinyModel.
        StateParser.registerParsingStrategy(new XMLParse());
    }

    /**
     * start -> A, A -> B on "go [count < 3] / count := count + 1", B -> P on "imp", where P imports
     * inner.xml (start -> I); saved as tiny.xml and opened again.
     */
    private ModelArea tinyModel() throws ParseException {
        // inner.xml is written first, so the file P points to exists before tiny.xml is saved and
        // reopened.
        ModelArea inner = ModelArea.CreateModelArea();
        // Each factory call places the new component at the last mouse point, so every component
        // is preceded by a setMousePoint.
        inner.setMousePoint(20, 20);
        Transition.CreateTransition(inner, inner.newStartState(), state(inner, "I", 100, 20));
        save(inner, "inner");

        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        StartState start = m.newStartState();
        AtomicState a = state(m, "A", 100, 20);
        AtomicState b = state(m, "B", 300, 20);
        m.setMousePoint(500, 20);
        ProxyState p = m.newProxyState();
        p.setName("P");
        p.setFilePath(dir.resolve("inner.xml").toString());
        Transition.CreateTransition(m, start, a);
        Transition.CreateTransition(m, a, b).setLabelText("go [count < 3] / count := count + 1");
        Transition.CreateTransition(m, b, p).setLabelText("imp");
        save(m, "tiny");
        // The reopened model is returned, not m, so generation runs on what the parser rebuilt
        // from the file.
        return new StateParser().parseSource(dir.resolve("tiny.xml").toString());
    }

    private static AtomicState state(ModelArea m, String name, int x, int y) {
        m.setMousePoint(x, y);
        AtomicState s = m.newAtomicState();
        s.setName(name);
        return s;
    }

    private ModelArea save(ModelArea m, String name) {
        // The model is saved before generating because, with no root package set, the package and
        // directory names come from the file name (see
        // fileNameThatIsNoPackageNameStopsGeneration).
        assertTrue(Utilities.saveModelArea(m, dir.resolve(name + ".xml").toString()));
        return m;
    }

    /** Compiles every .java file below src with the platform compiler and loads the classes. */
    private ClassLoader compileJava(Path src) throws IOException {
        // All classes go to dir/classes, which the loader below reads; -nowarn keeps the run's
        // output to errors.
        List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir.resolve("classes").toString()));
        try (Stream<Path> files = Files.walk(src)) {
            files.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
        }
        // Null streams send compiler messages to the console; any result but 0 means a compile
        // error and fails the test.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return new URLClassLoader(new URL[] { dir.resolve("classes").toUri().toURL() });
    }

    /**
     * Only public fields are found, so the generated members read here must be public.
     */
    private static Object field(Object o, String name) throws ReflectiveOperationException {
        return o.getClass().getField(name).get(o);
    }

    private static Object call(Object o, String method) throws ReflectiveOperationException {
        return o.getClass().getMethod(method).invoke(o);
    }

    /** Waits until the state in the first child slot of s has the given name. */
    private static void awaitActive(Object s, String name) throws Exception {
        // Transitions of the generated machine take effect asynchronously, so this polls 250 times
        // at 20 ms, about five seconds, before failing.
        for (int i = 0; i < 250; i++) {
            Object child = Array.get(field(s, "CHILDREN"), 0);
            if (child != null && name.equals(call(child, "getName")))
                return;
            Thread.sleep(20);
        }
        throw new AssertionError(name + " was not entered");
    }

    private String run(Path workDir, String... command) throws Exception {
        // Standard error is merged in, so a failed build or run shows its messages in the
        // assertion below.
        Process p = new ProcessBuilder(command).directory(workDir.toFile()).redirectErrorStream(true).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS), String.join(" ", command));
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.exitValue(), out);
        return out;
    }

    private static boolean hasGpp() {
        try {
            // A missing g++ makes start() throw, which is caught and counts as not installed, like
            // a nonzero exit.
            return new ProcessBuilder("g++", "--version").start().waitFor() == 0;
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    void javaFromSavedModelCompilesAndRuns() throws Exception {
        ModelArea m = tinyModel();
        JavaCode generator = new JavaCode();
        generator.generateCode(m, dir.toString());
        assertEquals(List.of(), generator.getErrors());

        Object machine = compileJava(dir.resolve("tiny")).loadClass("tiny.BaseState").getConstructor().newInstance();
        Object variables = field(machine, "variables");
        // Set before entry, so the guard count < 3 reads 0 on the first go.
        variables.getClass().getField("VAR_count").set(variables, 0);
        call(machine, "entry");
        awaitActive(machine, "A");
        // 0 < 3 holds, so the transition fires, returns true and the action stores 1 as a Long.
        assertEquals(true, call(machine, "EVENT_go"));
        assertEquals(1L, field(variables, "VAR_count"));
        awaitActive(machine, "B");
        // B has no transition on go, so the event is refused and returns false.
        assertEquals(false, call(machine, "EVENT_go"));
        assertEquals(true, call(machine, "EVENT_imp"));
        // After imp the machine's first slot holds P, whose own first slot must reach I, the inner
        // model's state.
        awaitActive(Array.get(field(machine, "CHILDREN"), 0), "I");
        call(machine, "exit");
    }

    @Test
    void cppFromSavedModelCompilesAndRunsWithGpp() throws Exception {
        assumeTrue(hasGpp(), "g++ is not installed");
        ModelArea m = tinyModel();
        // The C++ driver registers a listener that prints each entered state, waits about five
        // seconds under the machine's lock for A, fires go and prints its result and the counter.
        Files.writeString(dir.resolve("main.cpp"), String.join("\n",
                "#include <chrono>",
                "#include <cstdio>",
                "#include <thread>",
                "#include \"tiny/BaseState.h\"",
                "using namespace tiny;",
                "struct Printer:public StateListener{",
                "   void stateEntered(State* s){ std::printf(\"enter %s\\n\",s->getName().c_str()); }",
                "   void stateExited(State*){}",
                "   void eventFired(State*,const std::string&){}",
                "};",
                "int main(){",
                "   BaseState m;",
                "   Printer p;",
                "   m.addStateListener(&p);",
                "   m.variables->VAR_count=new Long(0);",
                "   m.entry();",
                "   for(int i=0;i<250;i++){",
                "      m.lock();",
                "      bool a=m.CHILDREN[0]!=NULL && m.CHILDREN[0]->getName()==\"A\";",
                "      m.unlock();",
                "      if(a){ break; }",
                "      std::this_thread::sleep_for(std::chrono::milliseconds(20));",
                "   }",
                "   bool r=m.EVENT_go();",
                "   std::printf(\"go %d %lld\\n\",r,dynamic_cast<Long*>(m.variables->VAR_count)->value);",
                "   m.exit();",
                "   return 0;",
                "}", ""));
        // The start state's name is taken from the reopened model because the editor names it, and
        // it appears in the expected output.
        String startName = m.ALL_COMPONENTS.stream().filter(c -> c instanceof StartState).findFirst().get().getName();
        CppCode ms = new CppCode();
        ms.setFilenameGenerator(new VisualCppFilenameGenerator());
        // Both the default file naming and the Visual C++ naming must build and behave alike; each
        // pass regenerates into dir/tiny and rebuilds machine.
        for (CppCode generator : List.of(new CppCode(), ms)) {
            generator.generateCode(m, dir.toString());
            assertEquals(List.of(), generator.getErrors());
            // -Werror makes any warning fail the build; source paths are relative to dir because
            // run() uses dir as working directory.
            List<String> command = new ArrayList<>(List.of("g++", "-std=c++11", "-Wall", "-Werror", "-pthread", "-I.", "-o", "machine", "main.cpp"));
            try (Stream<Path> files = Files.walk(dir.resolve("tiny"))) {
                command.addAll(files.filter(p -> p.toString().endsWith(".cpp")).map(p -> dir.relativize(p).toString())
                        .collect(Collectors.toList()));
            }
            run(dir, command.toArray(new String[0]));
            // Expected lines: the base state, the start state, A, then B once go fires; "go 1 1"
            // is the true result and the counter raised from 0 to 1.
            assertEquals("enter BaseState\nenter " + startName + "\nenter A\nenter B\ngo 1 1\n",
                    run(dir, "./machine"));
        }
    }

    /** A start state may lead straight to an end state; all generators used to throw a ClassCastException. */
    @Test
    void startStateToEndStateGenerates() throws Exception {
        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        StartState start = m.newStartState();
        m.setMousePoint(200, 20);
        Transition.CreateTransition(m, start, m.newEndState());
        save(m, "done");

        // C# and C++ only have to generate without throwing here; only the Java output is compiled
        // and run.
        new CSharpCode().generateCode(m, dir.resolve("cs").toString());
        new CppCode().generateCode(m, dir.resolve("cpp").toString());
        JavaCode generator = new JavaCode();
        generator.generateCode(m, dir.toString());
        Object machine = compileJava(dir.resolve("done")).loadClass("done.BaseState").getConstructor().newInstance();
        call(machine, "entry");
        // Once the machine enters the end state, its first slot is expected to become empty; the
        // loop waits for that.
        for (int i = 0; i < 250 && Array.get(field(machine, "CHILDREN"), 0) != null; i++)
            Thread.sleep(20);
        assertEquals(null, Array.get(field(machine, "CHILDREN"), 0));
    }

    /**
     * An orthogonal state O: region 0 goes from O1 on "a" through a choice into the join, region 1
     * from O2 straight into the join; the join leads to Z. Java used to throw a NullPointerException,
     * and both generators gave the choice's branch a bit that never completed the join.
     */
    @Test
    void choiceIntoJoinCompletesTheJoin() throws Exception {
        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        StartState start = m.newStartState();
        AtomicState o = state(m, "O", 100, 20);
        o.setSize(400, 300);
        o.setMousePoint(20, 40);
        StartState start0 = o.newStartState();
        o.setMousePoint(80, 30);
        AtomicState o1 = o.newAtomicState();
        o1.setName("O1");
        o.setMousePoint(250, 40);
        Decision choice = o.newDecision();
        o.setMousePoint(20, 200);
        StartState start1 = o.newStartState();
        o.setMousePoint(80, 190);
        AtomicState o2 = o.newAtomicState();
        o2.setName("O2");
        o.setMousePoint(10, 150);
        // The region is added through O's popup menu, as a user would, at the mouse point set on O
        // just before; the region numbers asserted below confirm O1 and the choice in region 0 and
        // O2 in region 1.
        menuItem(o, "addRegion").doClick();
        m.setMousePoint(600, 100);
        JoinState join = m.newJoin();
        AtomicState z = state(m, "Z", 700, 100);
        Transition.CreateTransition(m, start, o);
        Transition.CreateTransition(m, start0, o1);
        Transition.CreateTransition(m, start1, o2);
        Transition.CreateTransition(m, o1, choice).setLabelText("a");
        Transition.CreateTransition(m, choice, join).setLabelText("[true]");
        Transition.CreateTransition(m, o2, join);
        Transition.CreateTransition(m, join, z);
        save(m, "orth");
        // An error would abort generation with a dialog, as abortedGenerationReportsTheModelErrors
        // shows, so the model must be error free.
        assertFalse(m.ERROR_MANAGER.hasErrors(), m.ERROR_MANAGER.getAllErrors().toString());
        assertEquals(0, JoinState.getRegionNumber(choice, o));
        assertEquals(1, JoinState.getRegionNumber(o2, o));

        CppCode cpp = new CppCode();
        cpp.generateCode(m, dir.resolve("cpp").toString());
        // The join's incoming transitions get bits by their order in getIt(): the first gets 1L,
        // the second 2L. So the choice's branch expects 1L if it comes first, else 2L.
        String bit = choice == join.getIt().get(0).transition.getSrc() ? "1L" : "2L";
        // The choice is passed when O1 handles "a", so the join call for that branch is looked for
        // in O1's source.
        assertTrue(Files.readString(dir.resolve("cpp/orth/base/CHILD_AtomicState_O/AtomicState_O1.cpp"))
                .contains("join(" + join.getId() + "L," + bit + ")"));

        new JavaCode().generateCode(m, dir.toString());
        Object machine = compileJava(dir.resolve("orth")).loadClass("orth.BaseState").getConstructor().newInstance();
        call(machine, "entry");
        awaitActive(machine, "O");
        Object orthogonal = Array.get(field(machine, "CHILDREN"), 0);
        awaitActive(orthogonal, "O1");
        // Waits until region 1 is empty, that is until O2 has run straight into the join, so that
        // "a" then completes the join from region 0.
        for (int i = 0; i < 250 && Array.get(field(orthogonal, "CHILDREN"), 1) != null; i++)
            Thread.sleep(20);
        assertEquals(true, call(machine, "EVENT_a"));
        // Completing the join leaves O and enters Z.
        awaitActive(machine, "Z");
        call(machine, "exit");
    }

    private static JMenuItem menuItem(Component c, String key) {
        // Only direct children of c are searched for a popup. Items are matched by their text in
        // the current language, so the key must be one that Language knows.
        for (Component k : ((java.awt.Container) c).getComponents())
            if (k instanceof JPopupMenu)
                for (Component item : ((JPopupMenu) k).getComponents())
                    if (item instanceof JMenuItem && ((JMenuItem) item).getText().equals(Language.getText(key)))
                        return (JMenuItem) item;
        throw new AssertionError("no menu item " + key);
    }

    /**
     * A model with errors aborts generation with a dialog; afterwards the generator reports the
     * model's errors, so the editor lists them instead of failing (Java) or claiming success (C++).
     */
    @Test
    void abortedGenerationReportsTheModelErrors() throws Exception {
        // Skipped when no display is available, since the dialog cannot be shown.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the abort dialog needs a display");
        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        m.newStartState();
        m.setMousePoint(20, 100);
        m.newStartState();
        save(m, "twice");
        // Copied before generating so the generator's report can be compared as a set, ignoring
        // order.
        List<ErrorManager.Error> modelErrors = new ArrayList<>(m.ERROR_MANAGER.getAllErrors());
        assertFalse(modelErrors.isEmpty());

        for (CodeGenerator generator : List.of(new JavaCode(), new CppCode())) {
            // Generation runs on its own thread so this thread can find and close the dialog it
            // opens.
            Thread t = new Thread(() -> generator.generateCode(m, dir.toString()));
            t.start();
            JDialog dialog = null;
            // Polls up to 500 times at 20 ms, about ten seconds, for any showing JDialog.
            for (int i = 0; i < 500 && dialog == null; i++) {
                Thread.sleep(20);
                for (Window w : Window.getWindows())
                    if (w instanceof JDialog && w.isShowing())
                        dialog = (JDialog) w;
            }
            assertNotNull(dialog, "no abort dialog");
            // Disposed on the event thread, like any change to a Swing window.
            SwingUtilities.invokeAndWait(dialog::dispose);
            t.join(10000);
            assertEquals(new HashSet<>(modelErrors), new HashSet<>(generator.getErrors()));
            // The aborted run must leave no output directory for the model.
            assertFalse(new File(dir.toFile(), "twice").exists());
        }
    }

    /** The header of CppCodeWithHeader is included in quotes, so g++ takes the state files. */
    @Test
    void headerIncludeCompiles() throws Exception {
        assumeTrue(hasGpp(), "g++ is not installed");
        ModelArea m = tinyModel();
        // The generator's header name is written as the first include of each state file; an empty
        // pch.h is enough for g++ to find it through -I.
        new CppCodeWithHeader("pch.h").generateCode(m, dir.toString());
        Files.writeString(dir.resolve("pch.h"), "");
        Path state = dir.resolve("tiny/base/AtomicState_A.cpp");
        assertTrue(Files.readString(state).startsWith("#include \"pch.h\"\n"));
        // Only one state file is syntax-checked, which proves the quoted include resolves.
        run(dir, "g++", "-std=c++11", "-fsyntax-only", "-I.", dir.relativize(state).toString());
    }

    /** A C++ generator used again for another model includes none of the first model's headers. */
    @Test
    void cppGeneratorUsedAgainIncludesOnlyTheNextModel() throws Exception {
        CppCode generator = new CppCode();
        generator.generateCode(tinyModel(), dir.toString());
        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        Transition.CreateTransition(m, m.newStartState(), state(m, "S", 100, 20));
        save(m, "other");
        // Without this the generator would use its earlier root package; with it, the declarations
        // go under dir/other.
        generator.setRootPackage("other");
        generator.generateCode(m, dir.toString());
        String header = Files.readString(dir.resolve("other/StateDeclarations.h"));
        assertTrue(header.contains("AtomicState_S.h"), header);
        // A header of the first model's state would show that the reused generator still holds the
        // first model's states.
        assertFalse(header.contains("AtomicState_A.h"), header);
    }

    /** With no root package set, a model file name that is no package name stops generation. */
    @Test
    void fileNameThatIsNoPackageNameStopsGeneration() throws Exception {
        ModelArea m = ModelArea.CreateModelArea();
        m.setMousePoint(20, 20);
        StartState start = m.newStartState();
        m.setMousePoint(200, 20);
        Transition.CreateTransition(m, start, m.newEndState());
        save(m, "my-model");
        for (CodeGenerator generator : List.of(new JavaCode(), new CppCode()))
            assertThrows(CodeGenerator.GenerateCodeException.class, () -> generator.generateCode(m, dir.toString()));
        // No directory may have been made from a missing package name.
        assertFalse(new File(dir.toFile(), "null").exists());
    }
}
