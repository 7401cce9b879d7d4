package code.java;

import code.oo.OoCodeHelper;
import code.oo.OoCodeTemplate;

import java.io.File;
import java.util.Collection;
import java.util.Map;

import galvatix.ModelComponent;
import galvatix.parser.Event;
import galvatix.parser.TransitionParser;
import galvatix.state.AtomicState;
import galvatix.state.ComplexState;
import galvatix.state.State;

/**
 * Template to support the translation to different source-code at runtime.
 */
public class JavaCode extends OoCodeTemplate{

   /** the variable for the executor-service */
   private static final String EXECUTOR_VARIABLE="ses";

   /** function to persist */
   private static final String PERSIST_FUNCTION="persist";

   /** class persisting every state */
   private static final String PERSIST_CLASS="StatePersister";

   /**
    * Generates the abstract base-state class.
    * @param directory the target-location
    * @param pack the package
    */
   @Override
   protected void generateGenericState(String directory,String pack){
      // Generated Java base state. Unlike the C# version, entry() enters the children before
      // startTimer() and do_(). exit() only calls shutdown() on the executor, and by default a
      // ScheduledThreadPoolExecutor still runs delayed tasks after shutdown, so the exited check
      // inside each scheduled task is what suppresses late events. do_() waits for all started
      // activities and then fires BASE.EVENT_() under the BASE lock unless the state has exited.
      String code="//generated file\n\n"+"package "+pack+";\n\nimport java.util.ArrayList;\n"+"import java.util.concurrent.ScheduledExecutorService;\n\n"+
         "public abstract class State extends Operations{\n\n   /**\n    * All child-states of this state (may be empty).\n"+
         "    */\n   public final State[] CHILDREN;\n\n"+
         "   protected final ArrayList<"+pack+".ActivityInstance> STARTED_ACTIVITIES=new ArrayList();\n\n"+
         "   protected final State BASE;\n\n"+"   /**\n    * Contains all variables this state-machine accesses to.\n"+
         "    */\n   public VariableContainer variables;\n\n"+"   /**\n    * The event-notifier for all states.\n    */\n"+
         "   protected Notifier notifier;\n\n"+
         "   protected boolean exited=false;\n\n"+
         "   /**\n    * Contains the history states of the state-machine.\n"+"    */\n   public HistoryContainer history"+
         ";\n\n   public static final EffectContainer effects=new EffectContainer();\n\n"+"   /**\n    * The parent state of this state, may be <code>null</code>.\n"+"    */\n   public "+
         "State parent;\n\n"+"   /**\n    * The service to start all threads for the delayed triggers.\n    */\n"+
         "   protected ScheduledExecutorService "+EXECUTOR_VARIABLE+"=null;\n\n"+"   private final int REGION;\n\n"+"   public State(int reg,int r,State base){\n"+
         "      BASE=base;\n      CHILDREN=new State[reg];\n      REGION=r;\n   }\n\n"+
         "   protected void do_(){\n      Thread t=new Thread(){\n         @Override\n         public void run(){\n            for("+
         pack+".ActivityInstance j:STARTED_ACTIVITIES){\n               j.await();\n            }\n            synchronized(BASE){\n"+
         "               if(!exited){\n                  BASE.EVENT_();\n               }\n            }\n         }\n      };\n      t.start();\n   }\n\n"+
         "   public void entry(){\n      exited=false;\n      notifier.notifyEntry(this);\n"+
         "      for(State z:CHILDREN){\n         if(z!=null){z.entry();}\n      }\n      startTimer();\n      do_();\n   }\n\n"+
         "   /**\n    * To be overwritten in derived classes.\n    */\n   protected abstract void startTimer();\n\n"+"   public void exit(){\n      exited=true;\n"+
         "      for(State z:CHILDREN){\n         if(z!=null){z.exit();}\n      }\n      if("+EXECUTOR_VARIABLE+"!=null){\n"+
         "         "+EXECUTOR_VARIABLE+".shutdown();\n      }\n      for("+pack+".ActivityInstance a:STARTED_ACTIVITIES){\n         a.stop();\n      }\n      for("+
         pack+".ActivityInstance a:STARTED_ACTIVITIES){\n         a.await();\n      }\n      notifier.notifyExit(this);\n   }\n\n"+
         "   public boolean join(long i,long state){\n      return true;\n   }\n\n"+
         "   public void removeSelf(){\n      if(parent!=null){\n         exit();\n"+"         parent.CHILDREN[REGION]=null;\n"+
         "      }\n   }\n\n"+"   public State setState(State k){\n      if(k.equals(CHILDREN[k.REGION])){\n"+
         "         if(!CHILDREN[k.REGION].exited){\n            return CHILDREN[k.REGION];\n"+
         "         }\n      }else if(CHILDREN[k.REGION]!=null){\n         CHILDREN[k.REGION].exit();\n"+"      }\n      CHILDREN[k.REGION]=k;\n"+
         "      k.variables=variables;\n"+"      k.parent=this;\n      k.notifier=notifier;\n"+"      k.history=history;\n      return k;\n   }\n\n"+
         "   public void clearState(){\n      for(int i=0;i<CHILDREN.length;i++){\n"+
         "         if(CHILDREN[i]!=null){\n            CHILDREN[i]=null;\n"+"         }\n      }\n   }\n\n"+
         "   protected final boolean noBehaviour(){\n      for(State s:CHILDREN){\n"+
         "         if(s!=null){return false;}\n      }\n      for("+pack+".ActivityInstance"+
         " a:STARTED_ACTIVITIES){\n         if(a.runs()){return false;}\n      }\n      return true;\n   }\n\n   public boolean equals(State h){\n"+
         "      return h!=null ? h.getClass()==getClass() : false;\n   }\n\n   public abstract String getName();"+
         "\n\n   /**\n    * Adds a state-listener (all states are affected).\n"+
         "    * @param nm a state-listener\n"+"    */\n   public void addStateListener(StateListener nm){\n"+
         "      notifier.addStateListener(nm);\n   }\n\n"+"   /**\n    * Removes a state-listener (all states are affected).\n"+
         "    * @param nm a state-listener\n    */\n"+"   public void removeStateListener(StateListener"+
         " nm){\n      notifier.removeStateListener(nm);\n   }";
      for(String trigger:getEvents()){
         String handler="EVENT_"+trigger;
         // One EVENT_ method per trigger. The non-short-circuit | passes the event to every
         // non-exited child, and the result is true if any child handled it.
         code+="\n\n   public boolean "+handler+"(){\n      boolean c=false;\n      for("
            +"State s:CHILDREN){\n"+"         if(s!=null && !s.exited){\n"+
            "            c=c | s."+handler+"();\n"+"         }\n      }\n      return c;\n   }";
      }
      // Only the class brace is closed, since a Java package declaration opens no block.
      code+="\n}";
      writeSpecificCodeFile(directory+File.separator+"State",code);
   }

   /**
    * Generates the code snippet to override a method.
    * @param access specifiers like modifiers
    * @param ret the return-type
    * @param name the method-name
    * @return code-snippet
    */
   @Override
   protected String overrideMethod(String access,String ret,String name){
      // The prefix starts as an indent and @Override is always written on its own line, so
      // "public", "void", "entry" gives "   @Override\n   public void entry()".
      String prefix="   ";
      if(access!=null&&!access.isEmpty()){
         prefix+=access+" ";
      }
      return "   @Override\n"+prefix+ret+" "+name+"()";
   }

   /**
    * Generates the code-command to import a class.
    * @param mc the state to add
    * @return import-statement
    */
   @Override
   protected String importStatement(ModelComponent mc){
      // The State import is always present.
      String statement="import "+getRoot()+".State;";
      Map<String,Event> triggers=OoCodeHelper.getOuterEvents(mc,new TransitionParser());
      // The exact class is compared, so subclasses of AtomicState or ComplexState do not add their
      // inner events.
      if(mc.getClass()==AtomicState.class||mc.getClass()==ComplexState.class){
         OoCodeHelper.getInnerEvents((State)mc,triggers,new TransitionParser());
      }
      // A numeric trigger name means a delayed trigger, which needs TimeUnit and Executors. The
      // loop stops at the first one so the imports appear only once.
      for(String s:triggers.keySet()){
         if(OoCodeHelper.isNumber(s)){
            statement+="\nimport java.util.concurrent.TimeUnit;";
            statement+="\nimport java.util.concurrent.Executors;";
            break;
         }
      }
      return statement;
   }

   /**
    * Generates the starting code of a package.
    * @param pack the package
    * @return starting code
    */
   @Override
   protected String namespaceStart(String pack){
      return "package "+pack+";";
   }

   /**
    * Generates the ending code of a package.
    * @return the ending code
    */
   @Override
   protected String namespaceEnd(){
      // Empty because a package declaration has no closing part.
      return "";
   }

   /**
    * Translates a platform-independent String to java.
    * @param a the platform-independent expression
    * @return platform-specific translation
    */
   @Override
   protected String translate(String a){
      // Only the package separator needs translating. All other tokens are already Java.
      if(a.equals("package_separator")){return ".";}
      return a;
   }

   /**
    * Generates the timer-method that starts all follow up timers.
    * @param delays the delays
    * @return code for this method
    */
   @Override
   protected String generateTimerMethod(Collection<Long> delays){
      // poolSize counts the delays, one thread per delay. Delays {100, 2500}
      // give newScheduledThreadPool(2) followed by two schedule calls.
      int poolSize=0;
      String m="";
      if(!delays.isEmpty()){
         for(Long delay:delays){
            poolSize++;
            m+="      "+EXECUTOR_VARIABLE+".schedule(new Runnable(){\n";
            m+="         @Override\n";
            m+="         public void run(){\n";
            m+="            synchronized(BASE){\n";
            m+="               if(!exited){\n";
            m+="                  EVENT_"+delay+"();\n";
            m+="               }\n";
            m+="            }\n";
            m+="         }\n";
            // The delay is in milliseconds and also names the event, so 100 schedules EVENT_100()
            // after 100 ms.
            m+="      },"+delay+",TimeUnit.MILLISECONDS);\n";
         }
         // The executor is created in front of the schedule calls so it exists before they run. It
         // is created anew on each startTimer() call because exit() shuts it down, and a shut-down
         // executor rejects new tasks.
         m=initializeExecutionService(poolSize)+m;
      }
      return m;
   }

   /**
    * Initializes the executor-service for scheduled events (only initialized if needed).
    * @param poolSize pool-size of this service
    * @return executor-service initialization
    */
   private static String initializeExecutionService(int poolSize){
      String code="";
      // A pool size of zero yields no initialization line.
      if(poolSize>0){
         code+="      "+EXECUTOR_VARIABLE+"=Executors.newScheduledThreadPool("+poolSize+");\n";
      }
      return code;
   }

   /**
    * Retrieves the file-ending of the source-code.
    * @return the file-ending of this implementation.
    */
   @Override
   protected String fileEnding(){
      return "java";
   }

   /**
    * Creates the start-snippet of the synchronization expression.
    * @param name variable-name
    * @return start expression
    */
   @Override
   protected String synchronizationStart(String name){
      return "synchronized("+name+"){";
   }

   /**
    * Creates the ending-snippet of the synchronization expression.
    * @param name variable-name
    * @return ending expression
    */
   @Override
   protected String synchronizationEnd(String name){
      return "}";
   }

   /**
    * Provides the code for a super-constructor-invocation of a class.
    * @param cmd constructor-arguments
    * @return code for this invocation
    */
   @Override
   protected String superConstructorCall(String cmd){
      // Java opens the constructor body first because super(...) must be its first statement.
      return "{\n      super("+cmd+");";
   }

   /**
    * Specifies how to execute a function.
    * @return execution of a function
    */
   @Override
   protected String functionExecution(){
      // Functions are invoked through their execute method.
      return ".execute";
   }

   /**
    * Generates the static components, shared by all instances.
    */
   @Override
   protected void generateStaticComponents(){
      super.generateStaticComponents();
      // The persister class is generated after the shared static components.
      generateStaticComponents(PERSIST_CLASS);
   }

   /**
    * Generates the declaration of a single function; the persist-function uses the state-persister.
    * @param function the function-name
    * @param variable the leading code of the declaration
    * @return code for this declaration
    */
   @Override
   protected String generateSingleFunction(String function,String variable){
      // The persist function is bound to a StatePersister instance, and every other function uses
      // the inherited declaration. With variable "   " the result is "   public Function
      // FUNCTION_persist=new StatePersister();".
      if(function.equals(PERSIST_FUNCTION)){
         String m=variable+"public Function FUNCTION_"+function+"=";
         m+="new "+PERSIST_CLASS+"();";
         return m;
      }
      return super.generateSingleFunction(function,variable);
   }

}
