/*
 * Numbers each kind of tree node from 0 to 35 and gives each number a printable name. Each name in
 * jjtNodeName sits at the index equal to its constant's value, so the constants and the array must
 * keep the same order and length, or a lookup by constant returns the wrong name or goes out of
 * bounds.
 */
package com.tordetix.gtl.compiler;

/**
 * Interface fields are implicitly public static final, so implementing classes can use these names
 * unqualified.
 */
public interface GTLParserTreeConstants
{
  public int JJTPROG = 0;
  public int JJTLIBRARY = 1;
  public int JJTVERSION = 2;
  public int JJTID = 3;
  public int JJTATTRIBUTE = 4;
  public int JJTTASKNAME = 5;
  public int JJTTASKDESC = 6;
  public int JJTSTRUCTDEF = 7;
  public int JJTDATASEG = 8;
  public int JJTDATADEF = 9;
  public int JJTDIMENSIONDEF = 10;
  public int JJTFUNCTIONDEF = 11;
  public int JJTPARAMDEF = 12;
  public int JJTCOMPSTAT = 13;
  public int JJTSTATEMENT = 14;
  public int JJTASSIGNMENT = 15;
  public int JJTVARREF = 16;
  public int JJTEXPRESSION = 17;
  public int JJTEXPR0 = 18;
  public int JJTEXPR1 = 19;
  public int JJTEXPR2 = 20;
  public int JJTEXPR3 = 21;
  public int JJTFUNCTIONCALL = 22;
  public int JJTFUNCTIONSTAT = 23;
  public int JJTCONTINUE = 24;
  public int JJTBREAK = 25;
  public int JJTWHILESTAT = 26;
  public int JJTIFSTAT = 27;
  public int JJTRETURNSTAT = 28;
  public int JJTNEWSTAT = 29;
  public int JJTEXPRESSIONLIST = 30;
  public int JJTFREESTAT = 31;
  public int JJTFORSTAT = 32;
  public int JJTSWITCHSTAT = 33;
  public int JJTSWITCHCASE = 34;
  public int JJTSWITCHDEFAULT = 35;


  /**
   * Entry i names constant i; for example JJTEXPR3 is 21 and index 21 holds "Expr3", so adding a
   * kind means appending both a constant and a name.
   */
  public String[] jjtNodeName = {
    "Prog",
    "Library",
    "Version",
    "ID",
    "Attribute",
    "TaskName",
    "TaskDesc",
    "StructDef",
    "DataSeg",
    "DataDef",
    "DimensionDef",
    "FunctionDef",
    "ParamDef",
    "CompStat",
    "Statement",
    "Assignment",
    "VarRef",
    "Expression",
    "Expr0",
    "Expr1",
    "Expr2",
    "Expr3",
    "FunctionCall",
    "FunctionStat",
    "Continue",
    "Break",
    "WhileStat",
    "IfStat",
    "ReturnStat",
    "NewStat",
    "ExpressionList",
    "FreeStat",
    "ForStat",
    "SwitchStat",
    "SwitchCase",
    "SwitchDefault",
  };
}
