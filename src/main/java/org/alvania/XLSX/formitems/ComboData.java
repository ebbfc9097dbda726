/*
 * Name/value pair whose toString shows only the name in lists.
 */
package org.alvania.XLSX.formitems;

public class ComboData {
  public String name;
  public String value;

  public ComboData(String n, String v){
  name = n;
  value = v;
  }
  public String toString(){
  return name;
  }
}
