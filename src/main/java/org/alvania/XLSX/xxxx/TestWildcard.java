/*
 * Holds only an empty main method, so running it does nothing.
 */
package org.alvania.XLSX.xxxx;

public class TestWildcard
{

  public static void main(String args[]){

  }

}
