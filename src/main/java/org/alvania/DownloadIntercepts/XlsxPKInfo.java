/*
 * Pairs a PK string with an integer index in a mutable holder.
 */
package org.alvania.DownloadIntercepts;

public class XlsxPKInfo {

	public String PK = "";
	public int index = 0;
	public XlsxPKInfo(String pk, int idx) {
		PK = pk;
		index = idx;
	}	
}
