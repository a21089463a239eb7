package net.fenlenex.cms.logic;

/**
 * Defines a set of default values common for all parts of engine logic
 */
public interface Defaults {  
  /** System default value. It's used as default for example for folder state */
  int DEFAULT_LEVEL = 1;     
  /** a constant with maximum value of int */
  int MAX_VALUE = Integer.MAX_VALUE;  
  /** default limit for number of returned object by major retrieving methods*/
  int DEFAULT_LIMIT = 10;
  /** default depth, especially used for retrieving object interconnection 
   * structure*/
  int DEFAULT_DEPTH = 3;
  /** Default value for priority field */
  int DEFAULT_PRIORITY = 1;

}
