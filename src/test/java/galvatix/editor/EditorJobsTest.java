/*
 * Drives one real editor window, started through Editor.main, through its user jobs in a fixed
 * @Order. The static frame and the files saved under the temporary home are shared, so later tests
 * build on earlier ones: model.xml saved in test 2 is reopened in test 4, and the hint and chooser
 * choices from tests 1 and 9 are checked among the stored settings in test 10. A job that may open
 * a modal dialog is started with later() on the event thread. The test thread then polls with
 * waitFor for the dialog, answers it through onEdt, and waits on the job's latch.
 */
package galvatix.editor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.ModelComponent;
import galvatix.Utilities;
import galvatix.errors.ErrorManager;

/**
 * The jobs of the editor window, run on one editor started through Editor.main as the user starts
 * it. The settings go to a temporary home, so the user's ~/.galvatix is not touched.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EditorJobsTest {

  /**
   * Temporary home that holds the settings, the saved models and the generated code for the whole
   * run.
   */
  private static final File HOME;
  /**
   * The title gains "*" while changes are unsaved and " - " plus the file path once the model has
   * a file.
   */
  private static final String TITLE = "SU-galvatix 2.5";
  private static final File GEN_DIR;

  static {
    try {
      HOME = Files.createTempDirectory("galvatix-home").toFile();
      System.setProperty("user.home", HOME.getAbsolutePath());
      GEN_DIR = new File(HOME, "generated");
      GEN_DIR.mkdirs();
    } catch (Exception e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * Shared by the ordered tests and replaced in test 10 after the editor is restarted.
   */
  private static JFrame frame;

  // ---------------------------------------------------------------- jobs

  @Test
  @Order(1)
  void startShowsWindowMenusToolbarCanvasErrorPanelPopupAndHint() throws Exception {
    // Start time, used to check the delay before the hint appears.
    long start = System.currentTimeMillis();
    Editor.main(new String[0]);
    frame = editorFrame();
    assertEquals(TITLE, frame.getTitle());
    JMenuBar bar = frame.getJMenuBar();
    assertEquals(Language.getText("datei"), bar.getMenu(0).getText());
    assertEquals(Language.getText("hilfe"), bar.getMenu(1).getText());
    assertEquals(Arrays.asList(Language.getText("open"), Language.getText("new"),
            Language.getText("speichern"), Language.getText("undo"), Language.getText("redo"),
            "Java", "C#", "C++ (GNU)", "C++ (MS)"), toolbarTexts());
    List<AbstractButton> labelled = new ArrayList<>();
    for (String text : toolbarTexts()) {
      labelled.add(toolbar(text));
    }
    for (int m = 0; m < 2; m++) {
      for (Component c : bar.getMenu(m).getMenuComponents()) {
        labelled.add((JMenuItem) c);
      }
    }
    for (AbstractButton b : labelled) {
      // A text that still looks like a lowercase key, such as a single lowercase word, means a
      // translation was missing and the key was shown instead.
      assertFalse(b.getText().matches("[a-z]\\w*"), "untranslated " + b.getText());
      assertFalse(b.getToolTipText().matches("[a-z]\\w*"), "untranslated " + b.getToolTipText());
    }
    assertTrue(area().ALL_COMPONENTS.isEmpty());
    assertEquals(0, errorTable().getRowCount());
    assertFalse(saveButton().isEnabled());

    JPopupMenu popup = rightClickCanvas();
    assertEquals(Language.getText("newStartState"), ((JMenuItem) popup.getComponent(0)).getText());
    // The popup's items are addressed by index: 0 is the new start state and 2 is the new state,
    // as addState and test 9 use them.
    assertEquals(Language.getText("newState"), ((JMenuItem) popup.getComponent(2)).getText());
    onEdt(() -> popup.setVisible(false));

    HelpDialog hint = waitFor(() -> visible(HelpDialog.class));
    // 1900 rather than 2000 ms leaves a little slack when checking the two-second delay.
    assertTrue(System.currentTimeMillis() - start >= 1900, "hint comes two seconds after start");
    JCheckBox notShow = find(hint, JCheckBox.class, c -> true);
    assertEquals(Language.getText("notShow"), notShow.getText());
    // Ticking this box is why test 10 expects show_help to be stored as false.
    onEdt(notShow::doClick);
    JButton close = find(hint, JButton.class, b -> b.getText().equals(Language.getText("close")));
    // The close button is driven by a dispatched MOUSE_CLICKED event, not doClick.
    onEdt(() -> close.dispatchEvent(new MouseEvent(close, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, 2, 2, 1, false, MouseEvent.BUTTON1)));
    // Returns non-null, and so ends the wait, only once the hint is no longer displayable.
    waitFor(() -> hint.isDisplayable() ? null : hint);
  }

  @Test
  @Order(2)
  void titleStarAndSaveControlsFollowUnsavedChanges() throws Exception {
    // Any edit marks the model unsaved, which enables both the save button and menu item 0 of the
    // first menu.
    addState();
    assertEquals(TITLE + "*", frame.getTitle());
    assertTrue(saveButton().isEnabled());
    assertTrue(menuItem(0, 0).isEnabled());

    File model = new File(HOME, "model.xml");
    // Menu item 1 saves under a chosen name; the file written here is reopened in test 4.
    await(chooseFile(menuItem(0, 1), model));
    assertEquals(TITLE + " - " + model.getAbsolutePath(), frame.getTitle());
    assertTrue(Files.readString(model.toPath()).contains("<atomicstate"));
    assertFalse(saveButton().isEnabled());
    assertFalse(menuItem(0, 0).isEnabled());
  }

  @Test
  @Order(3)
  void yesWithCancelledSaveAsKeepsTheModelOnNewAndOnClose() throws Exception {
    // The model was just saved, so "new" clears it without asking anything.
    onEdt(toolbar(Language.getText("new"))::doClick);
    assertEquals(TITLE, frame.getTitle());
    ModelArea untitled = area();
    addState();

    // With unsaved changes, "new" asks first. Answering YES and then cancelling the save chooser
    // abandons "new": the same area keeps its one state and the star.
    CountDownLatch job = later(toolbar(Language.getText("new"))::doClick);
    answer(JOptionPane.YES_OPTION);
    onEdt(() -> visibleChooser().cancelSelection());
    await(job);
    assertSame(untitled, area());
    assertEquals(1, untitled.STATES.size());
    assertEquals(TITLE + "*", frame.getTitle());

    // Closing the window takes the same path; with the save cancelled, the frame stays
    // displayable.
    job = later(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
    answer(JOptionPane.YES_OPTION);
    onEdt(() -> visibleChooser().cancelSelection());
    await(job);
    assertTrue(frame.isDisplayable(), "closing stopped, the work is kept");
    assertSame(untitled, area());
  }

  @Test
  @Order(4)
  void openOffersModelFilesAndShowsParseErrorWithCleanTitle() throws Exception {
    File dir = new File(HOME, "models");
    File broken = new File(dir, "broken.xml");
    dir.mkdirs();
    Files.writeString(broken.toPath(), "no model");
    ModelFileFilter filter = ModelFileFilter.INSTANCE;
    // The filter accepts .xml, .smf and directories, but not a name merely ending in "xml" or
    // another extension.
    assertTrue(filter.accept(broken) && filter.accept(new File("a.smf")) && filter.accept(HOME));
    assertFalse(filter.accept(new File("fooxml")) || filter.accept(new File("a.png")));

    CountDownLatch job = later(toolbar(Language.getText("open"))::doClick);
    JFileChooser chooser = waitFor(EditorJobsTest::visibleChooser);
    assertSame(filter, chooser.getFileFilter());
    onEdt(() -> {
      chooser.setSelectedFile(broken);
      chooser.approveSelection();
    });
    // The question before opening is answered NO. Afterwards the area is empty, so the unsaved
    // state from test 3 is gone.
    answer(JOptionPane.NO_OPTION);
    JOptionPane error = waitFor(() -> visible(JOptionPane.class));
    assertEquals(Language.getText("parseError", broken.getAbsolutePath()), error.getMessage());
    onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
    await(job);
    // After the failed parse the title shows neither a path nor a star.
    assertEquals(TITLE, frame.getTitle());
    assertTrue(area().STATES.isEmpty());
    assertFalse(saveButton().isEnabled());

    File saved = new File(HOME, "model.xml");
    // Reopens the model saved in test 2, which holds one state.
    await(chooseFile(toolbar(Language.getText("open")), saved));
    assertEquals(TITLE + " - " + saved.getAbsolutePath(), frame.getTitle());
    assertEquals(1, area().STATES.size());
  }

  @Test
  @Order(5)
  void exportImageWritesPngAndChooserShowsFolders() throws Exception {
    assertTrue(ImageFileFilter.INSTANCE.accept(HOME));
    assertTrue(ImageFileFilter.INSTANCE.accept(new File("a.png")));
    assertFalse(ImageFileFilter.INSTANCE.accept(new File("a.xml")));
    addState();

    File image = new File(HOME, "picture");
    // Menu item 2 exports an image; the chosen name has no extension, and the file is found with
    // ".png" added.
    await(chooseFile(menuItem(0, 2), image));
    // ImageIO.read returns null for data it cannot decode, so a non-null result shows a real image
    // was written.
    assertNotNull(ImageIO.read(new File(HOME, "picture.png")));
  }

  @Test
  @Order(6)
  void coloursDialogChangesColoursAndAntialiasingAndResetRestoresDefaults() throws Exception {
    // Menu item 3 opens the colour dialog, which is modal, so it is started with later.
    CountDownLatch job = later(menuItem(0, 3)::doClick);
    ColorDialog dialog = waitFor(() -> visible(ColorDialog.class));
    onEdt(() -> {
      // The state and text buttons choose which colour the chooser edits, so each click comes
      // before its setSelectedColor.
      dialog.getState().doClick();
      dialog.getColorChooserPanel().getColorSelectionModel().setSelectedColor(Color.ORANGE);
      dialog.getText().doClick();
      dialog.getColorChooserPanel().getColorSelectionModel().setSelectedColor(Color.BLUE);
      dialog.getAntialiasing().doClick();
    });
    // The dialog writes straight into GraphicsSettings' static fields.
    assertEquals(Color.ORANGE, GraphicsSettings.stateColor);
    assertEquals(Color.BLUE, GraphicsSettings.textColor);
    assertFalse(GraphicsSettings.isAntialiasing());

    onEdt(dialog.getResetButton()::doClick);
    assertEquals(GraphicsSettings.DEFAULT_STATE_COLOR, GraphicsSettings.stateColor);
    assertEquals(GraphicsSettings.DEFAULT_TEXT_COLOR, GraphicsSettings.textColor);
    assertTrue(GraphicsSettings.isAntialiasing());
    // Disposing the dialog lets the modal job return, and its latch then opens.
    onEdt(dialog::dispose);
    await(job);
  }

  @Test
  @Order(7)
  void aboutShowsVersionAuthorAndLicenceText() throws Exception {
    String en = Utilities.getLicenseText("en");
    String de = Utilities.getLicenseText("de");
    // The English text must have its paragraph break; the German text must contain none of the
    // English one.
    assertTrue(en.startsWith("This program") && en.contains(".\n\nFor questions"), en);
    assertTrue(de.startsWith("Dieses Programm") && !de.contains("#en") && !de.contains("This"), de);

    // Menu item 1 of the second menu opens the about box.
    CountDownLatch job = later(menuItem(1, 1)::doClick);
    JOptionPane about = waitFor(() -> visible(JOptionPane.class));
    List<String> texts = new ArrayList<>();
    for (JTextArea t : findAll(about, JTextArea.class)) {
      texts.add(t.getText());
    }
    assertTrue(texts.get(0).endsWith("S(imple) U(ML)-galvatix 2.5"), texts.toString());
    assertTrue(texts.get(1).contains("Alex Sample"), texts.toString());
    // The no-argument getLicenseText gives the text for the current language, which must be among
    // the about box's text areas.
    assertTrue(texts.contains(Utilities.getLicenseText()), texts.toString());
    onEdt(() -> about.setValue(JOptionPane.OK_OPTION));
    await(job);
  }

  @Test
  @Order(8)
  void manualIsExtractedAndHandedOnOrTheErrorShows() throws Exception {
    // One second earlier, so a file time rounded down to whole seconds still counts as new.
    long before = System.currentTimeMillis() - 1000;
    CountDownLatch job = later(menuItem(1, 0)::doClick);
    File tmp = new File(System.getProperty("java.io.tmpdir"));
    File extracted = waitFor(() -> {
      // Matches extracted copies whose names start with "manual.html" and end with ".html";
      // listFiles may return null, which counts as no file.
      File[] fs = tmp.listFiles((d, n) -> n.startsWith("manual.html") && n.endsWith(".html"));
      for (File f : fs == null ? new File[0] : fs) {
        if (f.lastModified() >= before && f.length() > 0) {
          return f;
        }
      }
      return null;
    });
    try (InputStream in = Utilities.class.getResourceAsStream("manual.html")) {
      assertArrayEquals(in.readAllBytes(), Files.readAllBytes(extracted.toPath()));
    }
    // If the job returns within two seconds, the manual was handed on. Otherwise it is waiting on
    // the error dialog, which must show MANUAL_ERROR_MESSAGE.
    if (!job.await(2, TimeUnit.SECONDS)) {
      JOptionPane error = waitFor(() -> visible(JOptionPane.class));
      assertEquals(Utilities.MANUAL_ERROR_MESSAGE, error.getMessage());
      onEdt(() -> error.setValue(JOptionPane.OK_OPTION));
      await(job);
    }
  }

  @Test
  @Order(9)
  void errorPanelListsErrorsLiveAndAGenerationWithErrorsListsThemInErrorListDialog()
          throws Exception {
    // Two start states are added through popup item 0; together they give exactly one error row,
    // with its text in column 2.
    JPopupMenu popup = rightClickCanvas();
    onEdt(((JMenuItem) popup.getComponent(0))::doClick);
    onEdt(() -> popup.setVisible(false));
    JPopupMenu second = rightClickCanvas();
    onEdt(((JMenuItem) second.getComponent(0))::doClick);
    onEdt(() -> second.setVisible(false));
    assertEquals(1, errorTable().getRowCount());
    assertEquals(Language.getText("moreThanOneInitialState"), errorTable().getValueAt(0, 2));

    // The model is saved before generating, and the generation chooser picks GEN_DIR, which test
    // 10 expects as last_dir.
    await(chooseFile(menuItem(0, 1), new File(HOME, "errors.xml")));
    CountDownLatch job = chooseFile(toolbar("Java"), GEN_DIR);
    // Confirms the question shown before generation; the listed errors then appear in an
    // ErrorListDialog.
    answer(JOptionPane.OK_OPTION);
    ErrorListDialog list = waitFor(() -> visible(ErrorListDialog.class));
    assertEquals(Language.getText("generationErrors"), list.getTitle());
    JList<?> errors = find(list, JList.class, l -> true);
    assertEquals(1, errors.getModel().getSize());
    assertTrue(errors.getModel().getElementAt(0).toString()
            .contains(Language.getText("moreThanOneInitialState")));
    JButton close = find(list, JButton.class, b -> Language.getText("close").equals(b.getText()));
    onEdt(close::doClick);
    await(job);

    // Undoing the second start state removes the error row. Saving then disables the save button
    // again.
    onEdt(toolbar(Language.getText("undo"))::doClick);
    assertEquals(0, errorTable().getRowCount());
    onEdt(menuItem(0, 0)::doClick);
    assertFalse(saveButton().isEnabled());
    ErrorManager errorManager = area().ERROR_MANAGER;
    List<ModelComponent> two = area().ALL_COMPONENTS.subList(0, 2);
    // Errors with null text are added on the first two components, one row each.
    onEdt(() -> two.forEach(c -> errorManager.addError(c, c, null)));
    assertEquals(2, errorTable().getRowCount(), "errors without text on two elements");
    // removeError with an empty text removes one row per call; the last call clears the table
    // again.
    onEdt(() -> errorManager.removeError(two.get(0), ""));
    assertEquals(1, errorTable().getRowCount());
    onEdt(() -> errorManager.removeError(two.get(1), ""));
  }

  @Test
  @Order(10)
  void quitStoresSettingsAndTheNextStartRestoresThem() throws Exception {
    // The values set here differ from the defaults, so the restart can only show them if they were
    // read back from the file.
    onEdt(() -> frame.setBounds(60, 70, 900, 650));
    Color text = new Color(10, 20, 30);
    Color state = new Color(200, 210, 220);
    GraphicsSettings.textColor = text;
    GraphicsSettings.stateColor = state;
    GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_OFF;

    // Menu item 4 quits: the frame is disposed and the settings file is written under the
    // temporary home.
    onEdt(menuItem(0, 4)::doClick);
    assertFalse(frame.isDisplayable());
    assertTrue(new File(HOME, ".galvatix/settings.properties").isFile());
    SettingsManager stored = new SettingsManager();
    assertEquals(Integer.valueOf(900), stored.readInteger("width"));
    assertEquals(Integer.valueOf(650), stored.readInteger("height"));
    assertEquals(Integer.valueOf(60), stored.readInteger("pos_x"));
    assertEquals(Integer.valueOf(70), stored.readInteger("pos_y"));
    assertEquals(Integer.valueOf(text.getRGB()), stored.readInteger("text_color"));
    assertEquals(Integer.valueOf(state.getRGB()), stored.readInteger("background"));
    assertEquals(Boolean.FALSE, stored.readBoolean("antialiasing"));
    assertEquals(GEN_DIR.getAbsolutePath(), stored.readString("last_dir"));
    assertEquals(Boolean.FALSE, stored.readBoolean("show_help"));

    // Defaults are restored first, so the checks after the restart prove the values were loaded
    // from the file.
    GraphicsSettings.textColor = GraphicsSettings.DEFAULT_TEXT_COLOR;
    GraphicsSettings.stateColor = GraphicsSettings.DEFAULT_STATE_COLOR;
    GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_ON;
    Editor.main(new String[0]);
    frame = editorFrame();
    assertEquals(new Rectangle(60, 70, 900, 650), frame.getBounds());
    assertEquals(text, GraphicsSettings.textColor);
    assertEquals(state, GraphicsSettings.stateColor);
    assertFalse(GraphicsSettings.isAntialiasing());
    // Quits the restarted editor.
    onEdt(menuItem(0, 4)::doClick);
  }

  @Test
  void everyEditorTextHasEnglishAndGerman() throws Exception {
    for (String file : new String[] {"language.properties", "editor/language.properties",
        "errors/errors.properties"}) {
      Properties p = new Properties();
      try (InputStream in = Utilities.class.getResourceAsStream(file)) {
        p.load(in);
      }
      for (String key : p.stringPropertyNames()) {
        // The base is the key up to its last dot; a key without a dot makes substring throw, which
        // fails the test.
        String base = key.substring(0, key.lastIndexOf('.'));
        assertTrue(p.containsKey(base + ".en") && p.containsKey(base + ".de"), file + ": " + key);
      }
    }
  }

  @AfterAll
  static void closeEverything() throws Exception {
    // Disposes every window, including any left open by a failed test.
    onEdt(() -> {
      for (Window w : Window.getWindows()) {
        w.dispose();
      }
    });
  }

  // ---------------------------------------------------------------- helpers

  private static JFrame editorFrame() {
    return waitFor(() -> {
      for (Frame f : Frame.getFrames()) {
        // The title may carry a star or a path, so only its prefix is compared.
        if (f.isShowing() && f.getTitle().startsWith("SU-galvatix")) {
          return (JFrame) f;
        }
      }
      return null;
    });
  }

  private static ModelArea area() {
    return find(frame, ModelArea.class, a -> true);
  }

  private static JTable errorTable() {
    return find(find(frame, ErrorPanel.class, p -> true), JTable.class, t -> true);
  }

  private static List<String> toolbarTexts() {
    List<String> texts = new ArrayList<>();
    // Only buttons that are direct children of the content pane count, in their order there.
    for (Component c : frame.getContentPane().getComponents()) {
      if (c instanceof JButton) {
        texts.add(((JButton) c).getText());
      }
    }
    return texts;
  }

  private static JButton toolbar(String text) {
    return find(frame.getContentPane(), JButton.class, b -> text.equals(b.getText()));
  }

  private static JButton saveButton() {
    return toolbar(Language.getText("speichern"));
  }

  /**
   * Menu 0 is the file menu and menu 1 the help menu, as test 1 checks.
   */
  private static JMenuItem menuItem(int menu, int item) {
    JMenu m = frame.getJMenuBar().getMenu(menu);
    return m.getItem(item);
  }

  /** Right-clicks the empty canvas, as the user does, and returns the popup that opens. */
  private static JPopupMenu rightClickCanvas() throws Exception {
    ModelArea a = area();
    // A right click at (150,150) on the empty MAIN_LAYER, sent as MOUSE_CLICKED with BUTTON3.
    onEdt(() -> a.MAIN_LAYER.dispatchEvent(new MouseEvent(a.MAIN_LAYER, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, 150, 150, 1, false, MouseEvent.BUTTON3)));
    return waitFor(() -> {
      // The popup that opened is found through the menu selection path, since the click returns
      // nothing.
      for (Object e : MenuSelectionManager.defaultManager().getSelectedPath()) {
        if (e instanceof JPopupMenu && ((JPopupMenu) e).isVisible()) {
          return (JPopupMenu) e;
        }
      }
      return null;
    });
  }

  private static void addState() throws Exception {
    JPopupMenu popup = rightClickCanvas();
    onEdt(((JMenuItem) popup.getComponent(2))::doClick);
    onEdt(() -> popup.setVisible(false));
  }

  /** Triggers a job that opens a file chooser and picks the given file in it. */
  private static CountDownLatch chooseFile(AbstractButton trigger, File file) throws Exception {
    // The chooser is modal, so the trigger runs through later. The latch is returned so the caller
    // can first answer any dialogs that follow.
    CountDownLatch job = later(trigger::doClick);
    JFileChooser chooser = waitFor(EditorJobsTest::visibleChooser);
    onEdt(() -> {
      chooser.setSelectedFile(file);
      chooser.approveSelection();
    });
    return job;
  }

  private static JFileChooser visibleChooser() {
    return visible(JFileChooser.class);
  }

  /** Answers the question dialog that the job shows. */
  private static void answer(int option) throws Exception {
    // Waits until the question is hidden, so the next lookup cannot find the same pane again.
    JOptionPane question = waitFor(() -> visible(JOptionPane.class));
    onEdt(() -> question.setValue(option));
    waitFor(() -> question.isShowing() ? null : question);
  }

  /** The first component of the given type in a showing dialog. */
  private static <T extends Component> T visible(Class<T> type) {
    // Checks each showing dialog itself and then its contents. It returns null when nothing
    // matches, which makes waitFor keep polling.
    for (Window w : Window.getWindows()) {
      if (w instanceof JDialog && w.isShowing()) {
        if (type.isInstance(w)) {
          return type.cast(w);
        }
        T found = find((JDialog) w, type, c -> true);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static <T> T find(Container root, Class<T> type, Predicate<T> test) {
    for (T t : findAll(root, type)) {
      if (test.test(t)) {
        return t;
      }
    }
    return null;
  }

  private static <T> List<T> findAll(Container root, Class<T> type) {
    List<T> found = new ArrayList<>();
    // For a dialog only the content pane is searched. The search is depth-first, so find returns
    // the first match in component order.
    for (Component c : root instanceof JDialog ? ((JDialog) root).getContentPane().getComponents()
            : root.getComponents()) {
      if (type.isInstance(c)) {
        found.add(type.cast(c));
      }
      if (c instanceof Container) {
        found.addAll(findAll((Container) c, type));
      }
    }
    return found;
  }

  private static <T> T waitFor(Supplier<T> condition) {
    // Polls every 50 ms for up to 10 seconds. The condition is evaluated on the event thread, and
    // the first non-null result is returned.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      // A one-element array carries the result out of the lambda, which can only capture
      // effectively final variables.
      T[] result = newArray(1);
      try {
        SwingUtilities.invokeAndWait(() -> result[0] = condition.get());
      } catch (Exception e) {
        throw new AssertionError(e);
      }
      if (result[0] != null) {
        return result[0];
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("timed out waiting");
  }

  @SuppressWarnings("unchecked")
  private static <T> T[] newArray(int n) {
    return (T[]) new Object[n];
  }

  private static void onEdt(Runnable r) throws Exception {
    // Blocks until the runnable has run on the event thread. A job that opens a modal dialog would
    // keep it blocked, which is why such jobs go through later.
    SwingUtilities.invokeAndWait(r);
  }

  /** Runs a job that may open modal dialogs; the latch opens once the job has returned. */
  private static CountDownLatch later(Runnable r) {
    // The latch opens only after the job has returned, so await tells whether every dialog it
    // opened was answered.
    CountDownLatch done = new CountDownLatch(1);
    SwingUtilities.invokeLater(() -> {
      r.run();
      done.countDown();
    });
    return done;
  }

  private static void await(CountDownLatch job) throws Exception {
    assertTrue(job.await(10, TimeUnit.SECONDS), "the job returns");
  }
}
