package org.alvania.XLSX.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.utils.EncryptDecrypt;
import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest
{
    @BeforeClass
    public static void server() throws Exception
    {
        ClientFixture.startServer();
    }

    /** Fills the login form and presses the given button. */
    static void answerLogin(String user, String password, String button)
    {
        ClientFixture.onNextDialog((JDialog d) -> {
            for (JTextField f : ClientFixture.all(d, JTextField.class))
                f.setText(f instanceof JPasswordField ? password : user);
            ClientFixture.press(ClientFixture.button(d, button));
        });
    }

    static XLSXLoader loaderThatRecordsClosing(AtomicInteger closings)
    {
        XLSXLoader loader = new XLSXLoader();
        for (WindowListener l : loader.getWindowListeners())
            loader.removeWindowListener(l);
        loader.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                closings.incrementAndGet();
            }
        });
        return loader;
    }

    @Test
    public void loginSavesThePasswordEncrypted() throws Exception
    {
        new File("login.ini").delete();
        answerLogin("clerk", "clerk", " Login ");
        new ProcessLogin(loaderThatRecordsClosing(new AtomicInteger())).doProcessLogin();

        assertEquals("CLERK", Global.USERNAME);
        assertFalse(Global.SESSION_ID.isEmpty());
        Properties props = new Properties();
        FileInputStream in = new FileInputStream("login.ini");
        props.load(in);
        in.close();
        assertEquals("clerk", props.getProperty("USERNAME"));
        assertFalse(props.getProperty("ID").contains("clerk"));
        assertEquals("clerk", EncryptDecrypt.decrypt(props.getProperty("ID")));
    }

    @Test
    public void emptyFieldsAndWrongPasswordsCloseAfterThreeFailures() throws Exception
    {
        new File("login.ini").delete();
        AtomicInteger closings = new AtomicInteger();
        int before = ClientFixture.MESSAGES.size();
        answerLogin("", "", " Login ");
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "OK")));
        for (int i = 0; i < 3; i++)
        {
            answerLogin("admin", "wrong" + i, " Login ");
            ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "OK")));
        }
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "OK")));
        answerLogin("admin", "admin", " Exit ");
        new ProcessLogin(loaderThatRecordsClosing(closings)).doProcessLogin();

        String said = String.join("\n", ClientFixture.MESSAGES.subList(before, ClientFixture.MESSAGES.size()));
        assertTrue(said, said.contains("valid username"));
        assertEquals(said, 3, said.split("Invalid Login", -1).length - 1);
        assertTrue(said, said.contains("tried to login too many times"));
        assertEquals(2, closings.get());
        assertFalse(new File("login.ini").exists());
    }

    @Test
    public void userWhoMustChangeThePasswordChangesItFirst() throws Exception
    {
        answerLogin("newbie", "start", " Login ");
        ClientFixture.onNextDialog(d -> {
            for (JPasswordField f : ClientFixture.all(d, JPasswordField.class))
                f.setText("fresh1");
            ClientFixture.press(ClientFixture.button(d, "Change"));
        });
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "OK")));
        String[] shown = new String[1];
        // the form comes back holding the new password, and logs in with what it shows
        ClientFixture.onNextDialog(d -> {
            shown[0] = String.valueOf(ClientFixture.find(d, JPasswordField.class).getPassword());
            ClientFixture.press(ClientFixture.button(d, " Login "));
        });
        new ProcessLogin(loaderThatRecordsClosing(new AtomicInteger())).doProcessLogin();

        assertTrue(ClientFixture.MESSAGES.toString(), ClientFixture.MESSAGES.toString().contains("changed successfully"));
        assertEquals("fresh1", shown[0]);
        assertEquals("NEWBIE", Global.USERNAME);
        assertEquals("Ok", new ProcessLogin(null).DBvalidateLogin("newbie", "fresh1".toCharArray()));
    }
}
