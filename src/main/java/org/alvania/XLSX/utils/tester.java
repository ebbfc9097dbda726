/*
 * Prints to standard output whatever EncryptDecrypt.encrypt returns for a fixed password string.
 */
package org.alvania.XLSX.utils;

public class tester {

    public static void main(String[] args) throws Exception {

        String encrypted = EncryptDecrypt.encrypt("CHANGE_ME_PASSWORD");
        System.out.println(encrypted);
    }
}
