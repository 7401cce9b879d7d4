#ifndef ACTION_H
#define ACTION_H

<namespace>{

class ActivityInstance;

/**
 * The body of a do-activity; it should end soon after instance->stopped() becomes true.
 */
class Action{
public:
   virtual ~Action(){}
   virtual void run(ActivityInstance* instance)=0;
};

}

#endif
