/*
 * Reads the PASSWORD entry from pwd.ini and prints it decrypted. It then round-trips a fixed
 * password through EncryptDecrypt and prints all three forms, and finally rewrites pwd.ini to hold
 * only the newly encrypted entry.
 */
package org.alvania.XLSX.utils;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Properties;

public class CheckEncryption {

    public static void main(String[] args) throws Exception {

        Properties props = new Properties();
        // pwd.ini must already exist in the working directory; otherwise main ends here with an
        // exception and nothing is written.
        FileInputStream sf = new FileInputStream("pwd.ini");
        props.load(sf);
        sf.close();

        System.out.println("From file="+EncryptDecrypt.decrypt(props.getProperty("PASSWORD")));
        String password = "CHANGE_ME_PASSWORD";
        String passwordEnc = EncryptDecrypt.encrypt(password);
        String passwordDec = EncryptDecrypt.decrypt(passwordEnc);

        System.out.println("Plain Text : " + password);
        System.out.println("Encrypted Text : " + passwordEnc);
        System.out.println("Decrypted Text : " + passwordDec);

        // Opening the stream truncates pwd.ini, so any other keys in it are lost. The finally
        // block closes the file even when the append fails.
        Writer output = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream("pwd.ini"), "UTF-8"));

        try {
            output.append("PASSWORD=" + passwordEnc + "\n");
        } finally {
            output.flush();
            output.close();
        }

    }

}
