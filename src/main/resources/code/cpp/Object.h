#ifndef OBJECT_H
#define OBJECT_H

#include <string>

<namespace>{

/**
 * The value of a variable or of a literal; NULL stands for null.
 */
class Object{
public:
   virtual ~Object(){}
};

class Long:public Object{
public:
   long long value;
   Long(long long v):value(v){}
};

class Double:public Object{
public:
   double value;
   Double(double v):value(v){}
};

class Character:public Object{
public:
   char value;
   Character(char v):value(v){}
};

class Boolean:public Object{
public:
   bool value;
   Boolean(bool v):value(v){}
};

class String:public Object{
public:
   std::string value;
   String(const std::string& v):value(v){}
};

}

#endif
