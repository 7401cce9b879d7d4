/*
 * Builds and runs the main window of a graphical model editor: it loads a model file through
 * StateParser into a ModelArea, shows it above an error panel, and offers open, new, save, undo,
 * redo, image export, colour settings and Java, C# and C++ code generation. The `changed` flag is
 * shared state. It is set through the ChangedListener callback somethingWasChanged, and it drives
 * the save controls, the "*" in the title and the prompts to save before data is discarded. Window
 * geometry, colours, antialiasing, the last generation directory and the help flag are read from
 * SettingsManager at startup and written back on quit. main must call beforeStart,
 * createApplicationFrame, setSize, makeVisible and showHelp in that order, because each step
 * relies on state set by the one before.
 */
package galvatix.editor;

import code.CodeGenerator;
import code.cpp.CppCode;
import code.cpp.VisualCppFilenameGenerator;
import code.csharp.CSharpCode;
import code.java.JavaCode;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import persistence.ParseException;
import persistence.StateParser;
import persistence.strategies.xml.XMLParse;

import galvatix.GraphicsSettings;
import galvatix.Language;
import galvatix.ModelArea;
import galvatix.Utilities;
import galvatix.copy.CopyHandler;
import galvatix.errors.ErrorManager;
import galvatix.listener.ChangedListener;

/**
 * Each model area gets this editor as its ChangedListener, so every edit, undo or redo reaches
 * somethingWasChanged.
 */
public final class Editor implements ChangedListener<Object> {

  /**
   * Parent of every dialog this class opens. It is created first in createApplicationFrame,
   * because embedModelArea and setTitle already use it.
   */
  private JFrame mainFrame;
  private ErrorPanel errorPanel;
  /**
   * Replaced whenever a file is opened or a new model is created. The listeners built once in
   * createApplicationFrame read this field when clicked, so they always act on the area currently
   * shown.
   */
  private ModelArea currentModelArea;

  private JButton undo;
  private JButton redo;
  /**
   * True from the first change after a load or a successful save until the next successful save or
   * load. It is read by enableSave, setTitle, askForSaving and the Ctrl+S action's isEnabled.
   */
  private boolean changed = false;

  /**
   * One settings store shared by the static startup code and the instance code. Values read in
   * beforeStart, setSize and showHelp are written back in quitApplication and showHelp.
   */
  private static final SettingsManager SETTINGS_MANAGER = new SettingsManager();

  private static final Logger LOG = Utilities.getLogger();

  /**
   * Keystroke text used both as the Save menu accelerator and as the key bound in each embedded
   * model area's input map.
   */
  private static final String CONTROL_S = "control S";

  private static final String GENERATE_KEY = "generate";

  private static final String LAST_DIRECTORY = "last_dir";

  private static final String SHOW_HELP = "show_help";

  /**
   * Directory last chosen for code generation. beforeStart turns a missing setting into "", so
   * this is never null afterwards. An empty value means no directory is preset in the chooser, and
   * nothing is stored on quit.
   */
  private static String lastDirectory;

  /**
   * A single thread that only runs the delayed help dialog. It is shut down after the dialog runs
   * and again on quit.
   */
  private static final ScheduledExecutorService HELP_EXECUTOR = Executors.newScheduledThreadPool(1);

  /**
   * Save toolbar button and Save menu item; enableSave enables both only while there are unsaved
   * changes.
   */
  private JComponent saveButton;

  private JComponent saveMenuItem;

  /**
   * Stays null when the icon cannot be read, in which case the frame gets no custom icon.
   */
  static BufferedImage applicationIcon = null;

  static final String VERSION = "2.5";

  /**
   * Main entry of the editor
   *
   * @param args arguments provided. if containing an entry, this will be considered to be a file to
   * be opened
   */
  public static void main(String[] args) {

    // Each argument overwrites file, so file ends up holding the last argument, or null when none
    // was given, which starts with an empty model.
    String file = null;

    for (String value : args) {
      file = value;
    }

    // With two or more arguments only the usage line is printed and no window is opened.
    if (args.length > 1) {
      System.out.println("Usage: java -jar galvatix.jar " + "[filename]");
    } else {
      try {
        // A failure to apply the platform look and feel is only logged; the editor then runs with
        // the default Swing look.
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception ex) {
        LOG.log(Level.WARNING, "couldn't set look and feel \""
                + UIManager.getSystemLookAndFeelClassName() + "\"");
      }

      if (file != null) {
        LOG.log(Level.INFO, "starting SU-galvatix with file \"" + file + "\"");
      } else {
        LOG.log(Level.INFO, "starting SU-galvatix with new file");
      }

      // Has to run before the Editor is built, because the menus and buttons read translated
      // labels and the colour settings are used when drawing.
      beforeStart();

      Editor editor = new Editor();
      editor.createApplicationFrame(file);
      editor.setSize();
      editor.makeVisible();
      editor.showHelp();
    }
  }

  /**
   * Initialization defined at first
   */
  private static void beforeStart() {
    // Translations are loaded first, then addAdditionalTranslations adds the editor's own labels
    // on top of them.
    CopyHandler.activate();
    Language.parseTranslations();
    addAdditionalTranslations();

    readGraphicsSettings();

    // The key is the same "last_dir" that quitApplication writes.
    lastDirectory = SETTINGS_MANAGER.readString(LAST_DIRECTORY);

    if (lastDirectory == null) {
      lastDirectory = "";
    }
  }

  /**
   * Makes the application visible and requests focus for current modelling area.
   */
  private void makeVisible() {
    mainFrame.setVisible(true);
    currentModelArea.requestFocusInWindow();
  }

  /**
   * Loading the application Icon.
   */
  private static void loadApplicationIcon() {
    // The relative path is resolved against this class's package on the classpath.
    URL resource = Editor.class.getResource("icons/stateeditorIcon.png");

    try {
      applicationIcon = ImageIO.read(resource);
    } catch (IOException ex) {
      LOG.log(Level.WARNING, "Failed to load icon for window.");
    }
  }

  static final String CLICK_RIGHT = "clickRight";

  static final String NOT_SHOW = "notShow";

  /**
   * read language file and collect labels are used in the editor
   */
  static void addAdditionalTranslations() {
    // Adds the editor's own labels for the current language from language.properties, located next
    // to this class.
    Language.addTranslationsFromFile(Editor.class.getResourceAsStream(
            "language.properties"), Language.getLanguage());

    Properties properties = new Properties();

    // Locale.GERMAN.toString() is "de", so only that language code gets the German "import" label
    // added here.
    if (Language.getLanguage().equals(Locale.GERMAN.toString())) {
      properties.setProperty("import", "Importieren");
    }

    Language.addTranslations(properties);
  }

  /**
   * Displays Help on the event thread. Execution is deferred for 2 seconds.
   */
  private void showHelp() {

    // When the setting is missing, the help dialog is shown.
    String showHelp = SETTINGS_MANAGER.readString(SHOW_HELP);
    boolean show = true;

    if (showHelp != null) {
      show = Boolean.parseBoolean(showHelp);
    }

    if (show) {
      // The task runs on the executor thread after the 2-second delay and then passes the dialog
      // to the Swing event thread with invokeLater, because Swing components must be created and
      // shown there.
      HELP_EXECUTOR.schedule(() -> SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          HelpDialog hd = new HelpDialog(mainFrame);
          boolean showAgain = hd.showDialog();
          // The negated result of showDialog is stored and read back as the show-help flag at the
          // next start.
          SETTINGS_MANAGER.store(SHOW_HELP, !showAgain);
          // Only this one task is ever scheduled, so the pool can be shut down once it has run.
          HELP_EXECUTOR.shutdown();
        }
      }), 2, TimeUnit.SECONDS);
    }
  }

  /**
   * Loads the file
   *
   * @param fileName filename that is to be loaded
   * @return modelling area containing the modelling objects loaded from file
   */
  private ModelArea loadModelArea(String fileName) {
    // The notifier is handed to the parser as its progress callback and is attached to the main
    // frame.
    LoadProgressNotifier loadProgressNotifier = new LoadProgressNotifier(mainFrame);
    ModelArea modelArea = null;
    // A null file name skips parsing. A parse failure, or a parser that returns null, falls
    // through to the empty-model case below.
    if (fileName != null) {
      try {
        StateParser parser = new StateParser();
        modelArea = parser.parseSource(fileName, loadProgressNotifier);
      } catch (ParseException ex) {
        LOG.log(Level.FINE, "could not parse \"" + fileName + "\"", ex);
        modelArea = null;
      }
    }
    // Every path returns a usable area. A null file name gives an empty model silently, while a
    // failed load gives an empty model plus an error dialog naming the file.
    if (modelArea == null) {
      modelArea = ModelArea.CreateModelArea();

      if (fileName != null) {
        String message = Language.getText("parseError", fileName);
        LOG.log(Level.SEVERE, "File \"" + fileName + "\" could not be parsed, create new empty model.");
        JOptionPane.showMessageDialog(mainFrame, message, Language.getText("error"), JOptionPane.ERROR_MESSAGE);
      }
    }

    return modelArea;
  }

  /**
   * Create the Menu bar for the application and assign listener to the menu items.
   *
   * @param frame main frame.
   */
  private void createMenuBar(JFrame frame) {
    JMenuBar menuBar = new JMenuBar();
    JMenu fileMenu = new JMenu(Language.getText("datei"));
    // The mnemonic is the first character of the translated menu title, so it follows the language
    // in use.
    fileMenu.setMnemonic(fileMenu.getText().charAt(0));
    JMenu helpMenu = new JMenu(Language.getText("hilfe"));
    helpMenu.setMnemonic(helpMenu.getText().charAt(0));
    JMenuItem menuItem;
    JMenuItem save = new JMenuItem(Language.getText("speichern"), createIcon("icons/save.png"));
    save.setToolTipText(Language.getText("speichernTooltip"));
    save.setAccelerator(KeyStroke.getKeyStroke(CONTROL_S));
    save.addActionListener((ActionEvent e) -> {
      saveModelArea();
    });
    fileMenu.add(save);
    // Kept so that enableSave can switch it together with the toolbar Save button.
    saveMenuItem = save;

    menuItem = new JMenuItem(Language.getText("speichernAls"), createIcon("icons/save_as.png"));
    menuItem.setToolTipText(Language.getText("speichernAlsTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveModelAreaAs();
      }
    });
    fileMenu.add(menuItem);

    menuItem = new JMenuItem(Language.getText("bildExportieren"), createIcon("icons/export_image.png"));
    menuItem.setToolTipText(Language.getText("bildExportierenTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        exportImage();
      }
    });
    fileMenu.add(menuItem);

    menuItem = new JMenuItem(Language.getText("farben"), createIcon("icons/color.png"));
    menuItem.setToolTipText(Language.getText("farbenTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        showColorDialog();
      }
    });
    fileMenu.add(menuItem);

    menuItem = new JMenuItem(Language.getText("manual"), createIcon("icons/help.png"));
    menuItem.setToolTipText(Language.getText("manualTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent eae) {
        if (!Utilities.openHelpFile()) {
          // The newlines are replaced in the logged copy so the log entry stays on one line; the
          // dialog keeps the line break.
          LOG.log(Level.WARNING, ("Manual could not be opened.\n"
                  + "Please install a suitable application for showing PDF or HTML files and try again.").replaceAll("\n", " "));
          JOptionPane.showMessageDialog(mainFrame, "Manual could not be opened.\n"
                  + "Please install a suitable application for showing PDF or HTML files and try again.",
                  "Error opening manual", JOptionPane.ERROR_MESSAGE);
        }
      }
    });
    helpMenu.add(menuItem);

    menuItem = new JMenuItem(Language.getText("about"), createIcon("icons/stateeditorIcon.png"));
    menuItem.setToolTipText(Language.getText("aboutTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent ea) {
        showAbout(mainFrame);
      }
    });
    helpMenu.add(menuItem);

    // Quit is added to the File menu after the colour item, so it appears last there, while Manual
    // and About go into the Help menu.
    menuItem = new JMenuItem(Language.getText("beenden"), createIcon("icons/quit.png"));
    menuItem.setToolTipText(Language.getText("beendenTooltip"));
    menuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        quitApplication();
      }
    });
    fileMenu.add(menuItem);

    menuBar.add(fileMenu);
    menuBar.add(helpMenu);

    frame.setJMenuBar(menuBar);
  }

  /**
   * read settings for "textColor", "stateColor" and "antialiasing"
   */
  private static void readGraphicsSettings() {

    // Each stored setting replaces the GraphicsSettings default only when present. Color(int) uses
    // the low 24 bits, so a value stored by getRGB() (for example 0xFFFF0000 for red) reads back
    // as the same opaque colour.
    Integer textColor = SETTINGS_MANAGER.readInteger("text_color");

    if (textColor != null) {
      GraphicsSettings.textColor = new Color(textColor);
    }

    Integer background = SETTINGS_MANAGER.readInteger("background");

    if (background != null) {
      GraphicsSettings.stateColor = new Color(background);
    }

    Boolean antialiasing = SETTINGS_MANAGER.readBoolean("antialiasing");

    if (antialiasing != null) {
      if (antialiasing) {
        GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_ON;
      } else {
        GraphicsSettings.antialiasing = RenderingHints.VALUE_ANTIALIAS_OFF;
      }
    }
  }

  /**
   * Asking user about saving the current modelling Area. stores the settings and closes the window
   */
  private void quitApplication() {
    if (changed) {
      // No cancel option is offered here. The dialog decides whether to save first; quitting
      // stops only when Yes did not save (Save-As chooser cancelled or saving failed).
      if (!askForSaving(false)) {
        return;
      }
    }

    // Saves the frame's current bounds. setSize reads them back at the next start and ignores them
    // if they no longer intersect any screen.
    SETTINGS_MANAGER.store("height", mainFrame.getHeight());

    SETTINGS_MANAGER.store("width", mainFrame.getWidth());

    SETTINGS_MANAGER.store("pos_x", mainFrame.getX());

    // Stored as true only when the frame is maximized both horizontally and vertically.
    SETTINGS_MANAGER.store("full_size", mainFrame.getExtendedState()
            == JFrame.MAXIMIZED_BOTH);

    SETTINGS_MANAGER.store("pos_y", mainFrame.getY());

    SETTINGS_MANAGER.store("text_color", GraphicsSettings.textColor.getRGB());

    SETTINGS_MANAGER.store("background", GraphicsSettings.stateColor.getRGB());

    SETTINGS_MANAGER.store("antialiasing", GraphicsSettings.isAntialiasing());

    // An empty value leaves the previously stored directory untouched.
    if (!lastDirectory.isEmpty()) {
      SETTINGS_MANAGER.store("last_dir", lastDirectory);
    }

    // Flushed before the window is disposed, so the settings are written out before the
    // application goes away.
    SETTINGS_MANAGER.flush();
    LOG.log(Level.INFO, "closing SU-galvatix");
    mainFrame.dispose();
    // The pool's worker thread is not a daemon, so the executor has to be shut down here as well
    // as after the help dialog, or the JVM may keep running once the window is gone. shutdownNow
    // also drops a hint balloon still pending, which would otherwise appear after the window.
    HELP_EXECUTOR.shutdownNow();
  }

  /**
   * Asks user about the location of the file that is to be stored
   */
  private void exportImage() {
    JFileChooser chooser = new JFileChooser();
    File file;

    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileFilter(ImageFileFilter.INSTANCE);
    if (chooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
      file = chooser.getSelectedFile();

      // The image is always written as PNG, whatever the chooser filter shows.
      String format = "png";
      String suffix = "." + format;
      // The check is case-sensitive, so "diagram" becomes "diagram.png" and "diagram.PNG" becomes
      // "diagram.PNG.png".
      if (!file.getName().endsWith(suffix)) {
        file = new File(file.getAbsolutePath() + suffix);
      }

      try {
        currentModelArea.saveAsImage(file.getAbsolutePath(), format);
      } catch (IOException ex) {
        String message = "Error while exporting image in file\n" + "\"" + file.getAbsolutePath() + "\".";
        LOG.log(Level.SEVERE, message, ex);
        JOptionPane.showMessageDialog(mainFrame, message, Language.getText("exportError"), JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * Creates the application frame and setting the other view features
   *
   * @param s filename to load
   */
  private void createApplicationFrame(String s) {
    mainFrame = new JFrame("SU-galvatix "
            + Editor.VERSION);
    loadApplicationIcon();
    mainFrame.setIconImage(applicationIcon);

    // Closing the window does nothing by itself; the window listener further down routes it
    // through quitApplication, which can cancel the close.
    mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    createMenuBar(mainFrame);
    // Holds exactly one child, the scroll pane around the current model area. The open and new
    // handlers empty it before adding the next one.
    final JPanel MODEL_PANEL = new JPanel();
    // The XML strategy has to be registered before embedModelArea parses the initial file.
    StateParser.registerParsingStrategy(new XMLParse());
    // The error panel must exist before embedModelArea gives it the model's error manager.
    createErrorPanel();

    embedModelArea(s, MODEL_PANEL);

    JButton open = new JButton(Language.getText("open"), createIcon("icons/open.png"));
    open.setToolTipText(Language.getText("openTooltip"));
    open.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(ModelFileFilter.INSTANCE);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // For a file, JFileChooser starts in that file's parent directory. For a model not yet
        // saved, getFile() is null and the chooser's default directory is used.
        chooser.setCurrentDirectory(currentModelArea.getFile());
        if (chooser.showOpenDialog(mainFrame)
                == JFileChooser.APPROVE_OPTION) {
          // The save prompt comes after a file has been chosen, so cancelling it leaves the
          // current model and panel untouched.
          if (changed) {
            if (!askForSaving(true)) {
              return;
            }
          }
          for (; MODEL_PANEL.getComponentCount() > 0;) {
            MODEL_PANEL.remove(MODEL_PANEL.getComponent(0));
          }

          embedModelArea(chooser.getSelectedFile().getAbsolutePath(), MODEL_PANEL);
          // embedModelArea already set the title while the old flag could still be set. After
          // afterNewModelAreaLoaded clears `changed`, setTitle runs again so the "*" disappears.
          afterNewModelAreaLoaded();
          setTitle();
        }
      }
    });
    GridBagConstraints constraints = new GridBagConstraints();
    mainFrame.setLayout(new GridBagLayout());
    // gridx keeps its RELATIVE default, so every component added with gridy 0 is placed to the
    // right of the previous one, and the nine buttons share the width equally.
    constraints.weighty = 0.0D;
    constraints.weightx = 0.5D;
    // The buttons stretch only sideways; the model panel below stretches both ways.
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 0;
    mainFrame.add(open, constraints);
    JButton newButton = new JButton(Language.getText("new"), createIcon("icons/new.png"));
    newButton.setToolTipText(Language.getText("newTooltip"));
    newButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (changed) {
          if (!askForSaving(true)) {
            return;
          }
        }
        for (; MODEL_PANEL.getComponentCount() > 0;) {
          MODEL_PANEL.remove(MODEL_PANEL.getComponent(0));
        }

        // Repeats the wiring done by embedModelArea (scroll pane, error manager, change listener)
        // for a fresh empty model instead of a parsed file.
        setCurrentModelArea(ModelArea.CreateModelArea());
        Utilities.addScrollPane(MODEL_PANEL, currentModelArea);
        errorPanel.setErrorManager(currentModelArea.ERROR_MANAGER);
        currentModelArea.setChangedListener(Editor.this);
        afterNewModelAreaLoaded();
        setTitle();
      }
    });
    mainFrame.add(newButton, constraints);
    JButton save = new JButton(Language.getText("speichern"), createIcon("icons/save.png"));
    save.setToolTipText(Language.getText("speichernTooltip"));
    save.addActionListener((ActionEvent e) -> {
      saveModelArea();
    });
    saveButton = save;
    mainFrame.add(save, constraints);
    JButton undoButton = new JButton(Language.getText("undo"), createIcon("icons/undo.png"));
    undoButton.setToolTipText(Language.getText("undoTooltip"));
    undoButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (currentModelArea.UNDO_MANAGER.hasNextUndo()) {
          // execute() returns the area the step changed, and that area is repainted. The step is
          // also reported as a change, which marks the model modified and refreshes the undo and
          // redo buttons.
          ModelArea area = (currentModelArea.UNDO_MANAGER.nextUndoStep().execute());
          somethingWasChanged(null);
          area.repaint();
        }
      }
    });
    mainFrame.add(undoButton, constraints);
    undo = undoButton;

    JButton redoButton = new JButton(Language.getText("redo"), createIcon("icons/redo.png"));
    redoButton.setToolTipText(Language.getText("redoTooltip"));
    redoButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (currentModelArea.UNDO_MANAGER.hasNextRedo()) {
          ModelArea area = (currentModelArea.UNDO_MANAGER.nextRedoStep().execute());
          somethingWasChanged(null);
          area.repaint();
        }
      }
    });
    mainFrame.add(redoButton, constraints);
    redo = redoButton;

    JButton java = new JButton("Java", createIcon("/code/java/generateJavaIcon.gif"));
    java.setToolTipText(generateTooltip(java.getText()));
    java.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CodeGenerator generator = new JavaCode();
        generateCode(generator, currentModelArea, "Java");
      }
    });
    mainFrame.add(java, constraints);
    JButton csharp = new JButton("C#", createIcon("/code/csharp/generateCsIcon.gif"));
    csharp.setToolTipText(generateTooltip(csharp.getText()));
    csharp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CodeGenerator generator = new CSharpCode();
        generateCode(generator, currentModelArea, "C#");
      }
    });
    mainFrame.add(csharp, constraints);

    JButton gnuCpp = new JButton("C++ (GNU)", createIcon("/code/cpp/generateCppIcon.gif"));
    gnuCpp.setToolTipText(generateTooltip("C++ (g++-compiler)"));
    gnuCpp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        CodeGenerator generator = new CppCode();
        generateCode(generator, currentModelArea, "C++");
      }
    });
    mainFrame.add(gnuCpp, constraints);

    JButton msCpp = new JButton("C++ (MS)", createIcon("/code/cpp/generateCppIcon.gif"));
    msCpp.setToolTipText(generateTooltip("C++ (Visual Studio-compiler)"));
    msCpp.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Same generator as the GNU button, except that it uses VisualCppFilenameGenerator to name
        // the generated files.
        CppCode generator = new CppCode();
        generator.setFilenameGenerator(new VisualCppFilenameGenerator());
        generateCode(generator, currentModelArea, "C++");
      }
    });
    mainFrame.add(msCpp, constraints);

    constraints.gridy = 1;
    constraints.weighty = 0.9F;
    constraints.fill = GridBagConstraints.BOTH;
    // Spans all nine buttons of row 0, so the model panel gets the full width and, with weighty
    // 0.9, nearly all the extra height.
    constraints.gridwidth = 9;
    mainFrame.add(MODEL_PANEL, constraints);
    constraints.weighty = 0.0D;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridy = 2;
    // The error panel keeps weighty 0 and a preferred height of 120, so it does not grow when the
    // window is enlarged.
    mainFrame.add(errorPanel, constraints);
    errorPanel.setPreferredSize(new Dimension(500, 120));
    mainFrame.addWindowListener(new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
                quitApplication();
      }
    });

    mainFrame.addComponentListener(new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        currentModelArea.repaint();
      }
    });

    // Runs last because it needs saveButton, saveMenuItem, undo and redo, which are all assigned
    // above.
    afterNewModelAreaLoaded();
  }

  /**
   * Set current modelling area
   *
   * @param currentModelArea of type ModelArea.
   */
  private void setCurrentModelArea(ModelArea currentModelArea) {
    this.currentModelArea = currentModelArea;
  }

  /**
   * to generate tooltip names
   */
  private static String generateTooltip(String language) {
    // Builds, for example, "Code " + the translation of "for" + " Java".
    return "Code " + Language.getText("for") + " " + language;
  }

  /**
   * check change flag and enable or disable save button and save menu item accordingly.
   */
  private void enableSave() {
    // Both controls are enabled only while there are unsaved changes.
    saveButton.setEnabled(changed);
    saveMenuItem.setEnabled(changed);
  }

  /**
   * get rectangle of the screen
   *
   * @return boundary of the screen in rectangle format
   */
  private static Rectangle getScreenBounds() {
    Rectangle rect = new Rectangle();
    // Combines the bounds of every configuration of every screen device. For two 1920x1080 screens
    // side by side starting at (0,0), the result is (0,0,3840,1080).
    GraphicsEnvironment graficsEnvironment
            = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice devices[] = graficsEnvironment.getScreenDevices();
    for (GraphicsDevice device : devices) {
      GraphicsConfiguration[] confs = device.getConfigurations();
      for (GraphicsConfiguration gc : confs) {
        Rectangle bounds = gc.getBounds();
        rect = rect.union(bounds);
      }
    }
    return rect;
  }

  /**
   * set initial frame size and position from the stored settings
   */
  private void setSize() {
    Integer height = SETTINGS_MANAGER.readInteger("height");
    Integer width = SETTINGS_MANAGER.readInteger("width");
    Integer posX = SETTINGS_MANAGER.readInteger("pos_x");
    Integer posY = SETTINGS_MANAGER.readInteger("pos_y");
    Boolean fullSize = SETTINGS_MANAGER.readBoolean("full_size");

    boolean extended = fullSize == null ? false : fullSize;

    // Falls back to a default layout when any of the four values is missing or the saved rectangle
    // no longer overlaps the combined screen area. For example, a 1920x1080 screen gives a
    // 1820x980 frame at (50,50) that is not maximized.
    if (oneIsNull(posX, posY, width, height)
            || !isFrameVisible(new Rectangle(posX, posY, width, height), getScreenBounds())) {
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      height = screenSize.height - 100;
      width = screenSize.width - 100;
      posX = 50;
      posY = 50;
      extended = false;
    }
    mainFrame.setLocation(posX, posY);
    mainFrame.setSize(width, height);
    Utilities.getLogger().info("set location of window at (" + posX + "," + posY + ")");

    // Maximizing after setSize keeps the stored bounds as the size the window returns to when it
    // is restored.
    if (extended) {
      mainFrame.setExtendedState(JFrame.MAXIMIZED_BOTH);
    }
  }

  /**
   * Returns true as soon as one argument is null, and false for no arguments at all.
   */
  private static boolean oneIsNull(Integer... integers) {
    for (Integer integer : integers) {
      if (integer == null) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks whether the frame overlaps the screen
   *
   * @param frame1 of type Rectangle
   * @param screen1 of type Rectangle
   * @return true if the frame intersects the screen
   */
  private static boolean isFrameVisible(Rectangle frame1, Rectangle screen1) {
    return frame1.intersects(screen1);
  }

  /**
   * resets the change state and updates the controls for the current modelling area
   */
  private void afterNewModelAreaLoaded() {
    changed = false;
    enableSave();
    // Revalidates so the layout picks up the scroll pane just added to the model panel.
    mainFrame.revalidate();
    checkUndoRedo();
    // Points copy and paste at the new area, so pasted objects go into the model that is being
    // shown.
    CopyHandler.INSTANCE.setTargetModelArea(currentModelArea);
    currentModelArea.requestFocusInWindow();
  }

  /**
   * Asking for saving.
   *
   * @param cancelable allows to cancel
   * @return false if cancel action chosen or the changes were not saved after Yes. true otherwise
   */
  private boolean askForSaving(boolean cancelable) {
    String message = Language.getText("saveChanges");
    String title = Language.getText("unsavedChanges");
    // With cancelable set to false there is no Cancel button. Closing the dialog yields
    // CLOSED_OPTION, which, like No, reaches the final return true.
    int answer = JOptionPane.showConfirmDialog(mainFrame, message, title,
            (cancelable ? JOptionPane.YES_NO_CANCEL_OPTION : JOptionPane.YES_NO_OPTION));
    if (answer == JOptionPane.CANCEL_OPTION) {
      return false;
    }
    if (answer == JOptionPane.YES_OPTION) {
      // May open the Save-As chooser. If it is cancelled or writing fails, `changed` stays true
      // and the method returns false.
      saveModelArea();
      return !changed;
    }
    return true;
  }

  @Override
  public void somethingWasChanged(Object obj) {
    // Only the first change after a save or load enables saving and adds the "*" to the title.
    // Later changes only refresh undo and redo.
    if (!changed) {
      changed = true;
      enableSave();
      setTitle();
    }
    checkUndoRedo();
  }

  /**
   * add model area to a container
   *
   * @param s filename
   * @param jpanel contains modeling area.
   */
  private void embedModelArea(String s, JPanel jpanel) {
    setCurrentModelArea(loadModelArea(s));
    Utilities.addScrollPane(jpanel, currentModelArea);
    errorPanel.setErrorManager(currentModelArea.ERROR_MANAGER);
    currentModelArea.setChangedListener(this);
    setTitle();
    // Bound with WHEN_IN_FOCUSED_WINDOW, so Ctrl+S works even when the area does not have focus.
    currentModelArea.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(CONTROL_S), "save");

    currentModelArea.getActionMap().put("save", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        saveModelArea();
      }

      @Override
      public boolean isEnabled() {
        // Swing checks isEnabled before firing a key binding, so Ctrl+S does nothing while there
        // are no unsaved changes.
        return changed;
      }
    });
  }

  /**
   * set title of the main frame. add the filename too, if available
   */
  private void setTitle() {
    String filename = null;

    if (currentModelArea.getFile() != null) {
      filename = currentModelArea.getFile().getAbsolutePath();
    }

    // For example "SU-galvatix 2.5 - <absolute path>*". The path is omitted for an unsaved
    // model, and "*" marks unsaved changes.
    mainFrame.setTitle("SU-galvatix "
            + Editor.VERSION
            + (filename != null ? " - " + filename : "")
            + (changed ? "*" : ""));
  }

  private void checkUndoRedo() {
    // Called after every change, undo, redo and load, so the buttons always match the current
    // area's undo history.
    redo.setEnabled(currentModelArea.UNDO_MANAGER.hasNextRedo());
    undo.setEnabled(currentModelArea.UNDO_MANAGER.hasNextUndo());
  }

  /**
   * generate the the code for the given model area. check whether the modelarea is saved at first.
   * If it was not saved the user receives a hint to do so. when no file is selected this is
   * considered as cancel too.
   *
   * @param codeGenerator code generator
   * @param modelArea model area
   * @param targetLanguage targetLanguage.
   */
  private void generateCode(CodeGenerator codeGenerator, ModelArea modelArea, String targetLanguage) {
    // The root package name comes from the model's file name, so an unsaved model cannot be
    // generated and only gets a message.
    if (modelArea.getFile() == null) {
      JOptionPane.showMessageDialog(mainFrame, Language.getText("saveBefore"), Language.getText("notSaved"), JOptionPane.ERROR_MESSAGE);
      return;
    }

    final String filename = getValidPackageName(modelArea.getFile().getName());
    final String GEN_KEY_LANGUAGE = Language.getText(GENERATE_KEY);
    codeGenerator.setRootPackage(filename);

    JFileChooser jfilechooser = new JFileChooser();
    if (!lastDirectory.isEmpty()) {
      jfilechooser.setCurrentDirectory(new File(lastDirectory));
    }
    jfilechooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    // The Approve button shows the translated "generate" text with its first letter in upper case.
    jfilechooser.setApproveButtonText(GEN_KEY_LANGUAGE.substring(0, 1).toUpperCase()
            + GEN_KEY_LANGUAGE.substring(1));
    jfilechooser.setDialogTitle(Language.getText(GENERATE_KEY, targetLanguage));

    if (jfilechooser.showDialog(mainFrame, null) == JFileChooser.APPROVE_OPTION) {
      File selectedDir = jfilechooser.getSelectedFile();
      // Recorded as soon as a directory is approved, even if the overwrite question below is then
      // declined.
      lastDirectory = selectedDir.getAbsolutePath();
      String dirName = selectedDir.getAbsolutePath();
      if (!dirName.endsWith(File.separator)) {
        dirName += File.separator;
      }
      // Checks whether a directory named after the package already exists in the chosen location.
      // Answering anything but Yes stops generation.
      if (new File(dirName + filename).exists()) {
        String question = Language.getText("deleteQuestion", filename);
        final String QUESTION_TITLE = Language.getText("deleteDir");
        int result = JOptionPane.showConfirmDialog(mainFrame, question, QUESTION_TITLE, JOptionPane.YES_NO_OPTION);

        if (result != JOptionPane.YES_OPTION) {
          return;
        }
      }

      try {
        // Any exception from the generator is logged and shown as a generic error dialog, without
        // its details. Problems the generator collects itself are shown through showResult.
        codeGenerator.generateCode(modelArea, selectedDir.getAbsolutePath());
        showResult(codeGenerator.getErrors());
      } catch (Exception exception) {
        LOG.severe(exception.getLocalizedMessage());
        final String UNEXPECTED_ERROR = Language.getText("unexpectedError");
        JOptionPane.showMessageDialog(mainFrame, UNEXPECTED_ERROR + " "
                + Language.getText("whileCodeGeneration"), UNEXPECTED_ERROR, JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  /**
   * displays result to the user. when list of errors is empty, a hint about the successful
   * generation is given to the user. Otherwise the list of errors is displayed.
   *
   * @param list list of errors.
   */
  private void showResult(List<ErrorManager.Error> list) {
    // An empty list means generation succeeded and only a confirmation is shown; otherwise each
    // collected error is listed in a dialog.
    if (list.isEmpty()) {
      JOptionPane.showMessageDialog(mainFrame, Language.getText("generationSuccessful"));
    } else {
      ErrorListDialog dialog = new ErrorListDialog(list, mainFrame);
      dialog.setVisible(true);
    }
  }

  /**
   * save the current modelling area in a new file
   */
  private void saveModelAreaAs() {
    JFileChooser chooser = new JFileChooser();
    File file;
    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
    chooser.setFileFilter(ModelFileFilter.INSTANCE);
    if (chooser.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION) {
      file = chooser.getSelectedFile();
      // The chosen file is assigned to the area before writing, so it stays the model's file even
      // if saving fails. No extension is appended, unlike in exportImage.
      currentModelArea.setFile(file);
      saveModelArea();
    }
  }

  static String getValidPackageName(String fileName) {
    String name = fileName;
    // A leading digit gets a "_" prefix. Then everything from the first dot on is dropped, "-"
    // becomes "_", and the remaining characters other than letters, digits and "_" are removed.
    // For example, "2nd-model.xml" becomes "_2nd_model" and "my model.v2.xml" becomes "mymodel".
    if (fileName.substring(0, 1).matches("[0-9]{1}")) {
      name = "_" + name;
    }
    return name.replaceFirst("\\..*", "").replaceAll("-", "_").replaceAll("[^_a-zA-Z0-9]", "");
  }

  private void createErrorPanel() {
    errorPanel = new ErrorPanel();
    errorPanel.setLocation(1, 1);
    errorPanel.setVisible(true);
  }

  /**
   * save the current model. if required this could get storagepath from the user too. a dialog is
   * shown in case this fails. change-flags is modified required. activate/deactivate save button to
   * allow/deny another save. update title.
   */
  private void saveModelArea() {
    File file = currentModelArea.getFile();
    // Without a file this hands over to saveModelAreaAs, which sets the file and calls back into
    // this method. The return avoids refreshing the controls twice, and cancelling the chooser
    // leaves everything as it was.
    if (file == null) {
      saveModelAreaAs();
      return;
    } else {
      String message = Language.getText("savedFailed", file.getAbsolutePath());
      // `changed` is cleared only on success, so a failed save keeps the "*" and the save controls
      // enabled.
      boolean saved = Utilities.saveModelArea(currentModelArea, file.getAbsolutePath());
      if (!saved) {
        JOptionPane.showMessageDialog(mainFrame, message, Language.getText("error"), JOptionPane.ERROR_MESSAGE);
        LOG.fine("Failed to save model in file \"" + file.getAbsolutePath() + "\".");
      } else {
        LOG.fine("Saved model in file \"" + file.getAbsolutePath() + "\".");
        changed = false;
      }
    }

    enableSave();
    setTitle();
  }

  /**
   * display the about-box in the main frame
   *
   * @param jFrame contains all the frame components.
   */
  static void showAbout(JFrame jFrame) {
    JPanel panel = new JPanel();
    LOG.info("Show information about SU-galvatix " + VERSION + ".");
    panel.setLayout(new BoxLayout(panel, BoxLayout.PAGE_AXIS));

    // The licence text goes into a scroll pane 500x200 in size with a permanent vertical bar. The
    // other texts use the panel's own background so they look like plain labels.
    JTextArea license = createNonEditableTextfield(Utilities.getLicenseText(Language.getLanguage()), panel.getFont(), null, true);
    JScrollPane scrollPane = new JScrollPane(license);

    scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
    scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    scrollPane.setPreferredSize(new Dimension(500, 200));
    license.setMargin(new Insets(4, 4, 4, 4));

    JTextArea programmVersion = createNonEditableTextfield(Language.getText("use") + " "
            + "S(imple) U(ML)-galvatix" + " " + VERSION, panel.getFont(), panel.getBackground(), false);
    // The version line is shown in bold, 3 points larger than the panel font.
    programmVersion.setFont(new Font(programmVersion.getFont().getFontName(), Font.BOLD, programmVersion.getFont().getSize() + 3));
    panel.add(programmVersion);
    String copyrightTitle = "\n" + Language.getText("author") + ": " + "Alex Sample" + "\n"
            + Language.getText("contact") + ": " + "alex.sample@mail.example";

    panel.add(createNonEditableTextfield(copyrightTitle, panel.getFont(), panel.getBackground(), true));

    String publishLicence = "\n" + Language.getText("publishLicense") + ":";
    panel.add(createNonEditableTextfield(publishLicence, panel.getFont(), panel.getBackground(), false));
    panel.add(scrollPane);

    String iconsLegal = "\n" + Language.getText("iconsLegal");
    panel.add(createNonEditableTextfield(iconsLegal, panel.getFont(), panel.getBackground(), false));

    JOptionPane.showMessageDialog(jFrame, panel, Language.getText("about") + " "
            + "SU-galvatix", JOptionPane.INFORMATION_MESSAGE);
  }

  private static ImageIcon createIcon(String path) {
    // Paths starting with "/" are resolved from the classpath root, as for the code-generator
    // icons; other paths are resolved relative to this class's package. A missing file gives null,
    // and the button or menu item then shows only its text.
    URL imgURL = Editor.class.getResource(path);
    if (imgURL != null) {
      return new ImageIcon(imgURL);
    } else {
      LOG.log(Level.WARNING, "Couldn't find icon file: " + path);
      return null;
    }
  }

  private static JTextArea createNonEditableTextfield(String text, Font font, Color background, boolean clicked) {
    JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setAlignmentX(Component.LEFT_ALIGNMENT);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setText(text);

    if (font != null) {
      textArea.setFont(font);
    }
    if (background != null) {
      textArea.setBackground(background);
    }
    // When clicked is false, the selection colours are set to the normal colours, so selecting
    // text shows no highlight. When it is true, a text cursor signals that the text can be
    // selected and copied.
    if (!clicked) {
      textArea.setSelectionColor(textArea.getBackground());
      textArea.setSelectedTextColor(textArea.getForeground());
    } else {
      textArea.setCursor(Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR));
    }
    return textArea;
  }

  private void showColorDialog() {
    ColorDialog colorDialog = new ColorDialog();
    // The controller receives the current model area, so it works on the model shown at the moment
    // the dialog is opened.
    ColorDialogController dialogController = new ColorDialogController(colorDialog, currentModelArea);
    dialogController.showDialog();
  }

  static final String CLOSE = "close";

  static final String HINT = "hint";

  static final String CHOOSE_COLORS = "chooseColors";

  static final String TEXT = "text";

  static final String RESET = "reset";

  static final String STATES = "states";
}
