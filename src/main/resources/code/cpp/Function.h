#ifndef FUNCTION_H
#define FUNCTION_H

#include <cstdarg>
#include "Object.h"

<namespace>{

class State;

/**
 * A function or procedure of the model: f(a,b) calls execute(state,2,a,b), whose further
 * arguments are Object*.
 */
class Function{
public:
   virtual ~Function(){}
   virtual Object* execute(State* state,int count,...)=0;
};

}

#endif
