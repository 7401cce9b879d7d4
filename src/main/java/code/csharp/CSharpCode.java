package code.csharp;

import code.oo.OoCodeTemplate;

import java.io.File;
import java.util.Collection;

import galvatix.ModelComponent;

/**
 * Template to support the translation to different source-code at runtime.
 */
public class CSharpCode extends OoCodeTemplate{

   /**
    * Generates the abstract base-state class.
    * @param directory the target-location
    * @param pack the package
    */
   @Override
   protected void generateGenericState(String directory,String pack){
      // Generated C# base state. entry() calls startTimer() first, then enters children, then
      // starts the THREADS that startTimer() filled. exit() marks the state exited before anything
      // else, interrupts every timer thread except the calling one so a timer that triggers its
      // own exit does not interrupt itself, then stops all activities before awaiting them.
      // setState() keeps a running child of the same type and exits a different one first.
      String code="//generated file\n\nnamespace "+pack+"{\n\nusing System;\nusing System.Threading;\nusing System.Collections;"+
         "\n\npublic abstract class State:Operations{\n\n   /// <summary>\n   /// All child-states of this state (may be empty).\n"+
         "   /// <summary>\n   public readonly State[] CHILDREN;\n\n   protected readonly ArrayList STARTED_ACTIVITIES=new ArrayList();"+
         "\n\n   protected readonly State BASE;\n\n   /// <summary>\n   /// Contains all variables this state-machine accesses to.\n"+
         "   /// <summary>\n   public VariableContainer variables;\n\n   protected Notifier notifier;\n\n   protected bool exited=false;\n\n"+
         "   /// <summary>\n   /// Contains the history states of the state-machine.\n   /// <summary>\n   public HistoryContainer history"+
         ";\n\n   public static readonly EffectContainer effects=new EffectContainer();\n\n   /// <summary>\n"+
         "   /// The parent state of this state, may be <code>null</code>.\n   /// <summary>\n   public State parent;\n\n"+
         "   protected readonly ArrayList THREADS=new ArrayList();\n\n   private readonly int REGION;\n\n   public State(int reg,int r,"+
         "State bs){\n"+"      BASE=bs;\n      CHILDREN=new State[reg];\n      REGION=r;\n   }\n\n"+
         "   protected virtual void do_(){\n      Thread t=new Thread(delegate(){\n"+
         "         foreach("+pack+".ActivityInstance j"+" in STARTED_ACTIVITIES){\n"+
         "            j.await();\n         }\n         lock(BASE){\n"+"            if(!exited){\n               "+
         "BASE.EVENT_();\n            }\n         }\n      });\n      t.Start();\n   }\n\n"+
         "   public virtual void entry(){\n      startTimer();\n      exited=false;\n      notifier.notifyEntry(this);\n"+
         "      foreach(State z in CHILDREN){\n"+"         if(z!=null){z.entry();}\n      }\n      foreach(Thread t in THREADS){\n"+
         "         t.Start();\n      }\n      do_();\n   }\n\n   protected abstract void startTimer();\n\n   public virtual void exit(){\n"+
         "      exited=true;\n      foreach(State z in CHILDREN){\n         if(z!=null){z.exit();}\n      }\n      "+
         "foreach(Thread t in THREADS){\n         if(Thread.CurrentThread!=t){\n"+"            t.Interrupt();\n         }\n      }\n      foreach("
         +pack+".ActivityInstance a in STARTED_ACTIVITIES){\n"+"         a.stop();\n      }\n      foreach("+pack+".ActivityInstance"+
         " a in STARTED_ACTIVITIES){\n         a.await();\n      }\n      notifier.notifyExit(this);\n   }\n\n   public virtual bool join(long i,long state){\n"+
         "      return true;\n   }\n\n   public void removeSelf(){\n      if(parent!=null){\n         exit();\n"+
         "         parent.CHILDREN[REGION]=null;\n      }\n   }\n\n   public State setState(State k){\n"+
         "      if(k.equals(CHILDREN[k.REGION])){\n         if(!CHILDREN[k.REGION].exited){\n"+
         "            return CHILDREN[k.REGION];\n         }\n      }else if(CHILDREN[k.REGION]!=null){\n"+
         "         CHILDREN[k.REGION].exit();\n      }\n      CHILDREN[k.REGION]=k;\n"+"      k.variables=variables;\n      k.parent=this;\n"+
         "      k.notifier=notifier;\n      k.history=history;\n      return k;\n   }\n\n   public void clearState(){\n"+
         "      for(int i=0;i<CHILDREN.Length;i++){\n         if(CHILDREN[i]!=null){\n            CHILDREN[i]=null;\n         }\n      }\n   }\n\n"+
         "   protected bool noBehaviour(){\n      foreach(State s in CHILDREN){\n         if(s!=null){return false;}\n"+"      }\n      foreach("
         +pack+".ActivityInstance a in STARTED_ACTIVITIES){\n         if(a.runs()){return false;}\n      }\n"+"      return true;\n   }\n\n   public bool equals(State"+
         " h){\n      return h!=null ? h.GetType()==GetType() : false;\n   }\n\n   public abstract String getName();"+
         "\n\n   /// <summary>\n   /// Adds a state-listener (all states are affected).\n"+
         "   /// <summary>\n   /// <param name=\"a\">a state-listener</param>\n   public void addStateListener("+
         "StateListener nm){\n      notifier.addStateListener(nm);\n   }\n\n"+
         "   /// <summary>\n   /// Removes a state-listener (all states are affected).\n   /// <summary>\n"+
         "   /// <param name=\"a\">a state-listener</param>\n   public void removeStateListener("+
         "StateListener nm){\n      notifier.removeStateListener(nm);\n   }";
      // One virtual EVENT_ method per trigger. The non-short-circuit | passes the event to every
      // non-exited child even after one has handled it. The result is true if any child handled
      // it.
      for(String trigger:getEvents()){
         String name="EVENT_"+trigger;
         code+="\n\n   public virtual bool "+name+"(){\n      bool c=false;\n      foreach("
            +"State s in CHILDREN){\n"+"         if(s!=null && !s.exited){\n            "+
            "c=c | s."+name+"();\n         }\n      }\n      return c;\n   }";
      }
      // Two braces are needed, one closing the class and one closing the namespace.
      code+="\n}\n}";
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
      // Without specifiers the method is private. With specifiers override is added, so "public",
      // "void", "entry" gives "   public override void entry()".
      String prefix="private ";
      if(access!=null&&!access.isEmpty()){
         prefix=access+" override ";
      }
      return "   "+prefix+ret+" "+name+"()";
   }

   /**
    * Generates the code-command to import a class.
    * @param component the state to add
    * @return import-statement
    */
   @Override
   protected String importStatement(ModelComponent component){
      // Every component gets the same using of the root namespace.
      return "using "+getRoot()+";";
   }

   /**
    * Generates the starting code of a package.
    * @param pack the package
    * @return starting code
    */
   @Override
   protected String namespaceStart(String pack){
      return "namespace "+pack+"{";
   }

   /**
    * Generates the ending code of a package.
    * @return the ending code
    */
   @Override
   protected String namespaceEnd(){
      return "}";
   }

   /**
    * Translates a platform-independent String to C#.
    * @param a the platform-independent expression
    * @return platform-specific translation
    */
   @Override
   protected String translate(String a){
      // Only "boolean" is matched ignoring case, so "Boolean" also becomes bool. All other tokens
      // must match exactly.
      if(a.toLowerCase().equals("boolean")){return "bool";}
      if(a.equals("Object")){return "object";}
      if(a.equals("String")){return "string";}
      if(a.equals("final")){return "readonly";}
      if(a.equals("super")){return "base";}
      if(a.equals("length")){return "Length";}
      if(a.equals("add")){return "Add";}
      // The spaces around extends are part of the token.
      if(a.equals(" extends ")){return ":";}
      // Package parts are joined with an underscore.
      if(a.equals("package_separator")){return "_";}
      if(a.equals("clear")){return "Clear";}
      // Tokens without a mapping pass through unchanged.
      return a;
   }

   /**
    * Generates the timer-method that starts all follow up timers.
    * @param delays the delays
    * @return code for this method
    */
   @Override
   protected String generateTimerMethod(Collection<Long> delays){
      // Without delays the timer body is empty, and THREADS is left as it was.
      if(delays.isEmpty()){return "";}
      // THREADS is cleared on every startTimer() call because entry() starts every thread in the
      // list, and a .NET thread that has already run cannot be started again.
      String m="      System.Threading.Thread thread;\n"+"      THREADS.Clear();\n";
      for(Long delay:delays){
         m+="      thread=new System.Threading.Thread(delegate(){\n";
         m+="         try{\n";
         // The delay is both the sleep in milliseconds and the event name; a delay of 500 gives
         // Sleep(500) followed by EVENT_500().
         m+="            System.Threading.Thread.Sleep("+delay+");\n";
         // The lock on BASE and the exited check make a timer that wakes after exit() fire
         // nothing.
         m+="            lock(BASE){\n";
         m+="               if(!exited){\n";
         m+="                  EVENT_"+delay+"();\n";
         m+="               }\n";
         m+="            }\n";
         // exit() interrupts a sleeping timer, which ends the thread quietly here.
         m+="         }catch(System.Threading.ThreadInterruptedException k){\n";
         m+="            return;\n";
         m+="         }\n";
         m+="      });\n";
         // Background threads let the process end while timers are still sleeping.
         m+="      thread.IsBackground=true;\n";
         m+="      THREADS.Add(thread);\n";
      }
      return m;
   }

   /**
    * Retrieves the file-ending of the source-code.
    * @return the file-ending of this implementation.
    */
   @Override
   protected String fileEnding(){
      return "cs";
   }

   /**
    * Creates the start-snippet of the synchronization expression.
    * @param name variable-name
    * @return start expression
    */
   @Override
   protected String synchronizationStart(String name){
      return "lock("+name+"){";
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
      // The base call belongs to the constructor header, so the body brace is opened after it.
      return ":base("+cmd+"){";
   }

   /**
    * Specifies how to execute a function.
    * @return execution of a function
    */
   @Override
   protected String functionExecution(){
      // Functions are called directly, without a method suffix.
      return "";
   }

}
