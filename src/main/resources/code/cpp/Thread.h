#ifndef THREAD_H
#define THREAD_H

#include <chrono>
#include <condition_variable>
#include <mutex>
#include <thread>

<namespace>{

class Thread;

/**
 * What a thread's routine receives: the argument given to the thread, and the thread.
 */
struct THREAD{
   void* ptr;
   Thread* thread;
};

/**
 * Takes the threads whose routine has ended (push_back) and the threads their owner no longer
 * refers to (release); a thread is deleted once both have happened.
 */
class ThreadList{
public:
   void push_back(Thread* t);
   void release(Thread* t);

private:
   std::mutex mutex;
};

/**
 * A thread that runs routine(THREAD*) once started; its sleep ends early when it is interrupted.
 */
class Thread{
public:
   static ThreadList THREAD_TO_DESTROY;

   Thread(void* (*routine)(void*),void* ptr):routine(routine),interrupted(false),finished(false),released(false){
      data.ptr=ptr;
      data.thread=this;
   }

   void start(){
      std::thread(&Thread::run,this).detach();
   }

   void threadSleep(long long ms){
      std::unique_lock<std::mutex> l(mutex);
      condition.wait_for(l,std::chrono::milliseconds(ms),[this]{return interrupted;});
   }

   void interrupt(){
      std::lock_guard<std::mutex> l(mutex);
      interrupted=true;
      condition.notify_all();
   }

private:
   friend class ThreadList;

   static void run(Thread* t){
      t->routine(&t->data);
   }

   void* (*routine)(void*);
   THREAD data;
   std::mutex mutex;
   std::condition_variable condition;
   bool interrupted;
   bool finished;
   bool released;
};

inline void ThreadList::push_back(Thread* t){
   bool done;
   {
      std::lock_guard<std::mutex> l(mutex);
      t->finished=true;
      done=t->released;
   }
   if(done){
      delete t;
   }
}

inline void ThreadList::release(Thread* t){
   bool done;
   {
      std::lock_guard<std::mutex> l(mutex);
      t->released=true;
      done=t->finished;
   }
   if(done){
      delete t;
   }
}

}

#endif
