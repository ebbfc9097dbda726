/*
 * Exercises the login flow of ProcessLogin from the dialogs to the saved file. Each test
 * registers, with ClientFixture.onNextDialog, one answer for every dialog it expects, in the order
 * they should appear, and then calls doProcessLogin, which brings those dialogs up. Results are
 * read from the static Global fields, from the ClientFixture.MESSAGES list and from login.ini in
 * the working directory. Most tests delete login.ini first so that an earlier run cannot satisfy
 * their checks. The last test points Global.SSL_URL at a local capturing server for its two calls
 * and restores it afterwards.
 */
package org.alvania.XLSX.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.alvania.XLSX.ClientFixture;
import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.utils.EncryptDecrypt;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class LoginTest
{
    /**
     * Runs once for the whole class, so all tests talk to the same server and can see what other
     * tests changed there, such as a changed password.
     */
    @BeforeClass
    public static void server() throws Exception
    {
        ClientFixture.startServer();
    }

    /** Fills the login form and presses the given button. */
    static void answerLogin(String user, String password, String button)
    {
        // JPasswordField extends JTextField, so one search finds both kinds of field: password
        // fields get the password and every other text field gets the user.
        ClientFixture.onNextDialog((JDialog d) -> {
            for (JTextField f : ClientFixture.all(d, JTextField.class))
                f.setText(f instanceof JPasswordField ? password : user);
            ClientFixture.press(ClientFixture.button(d, button));
        });
    }

    /**
     * Removes all of the loader's own window listeners and adds one that only counts windowClosing
     * events. Tests can then count closings while the loader's usual closing handling never runs.
     */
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
        // Without saved details at the start, the file read below can only have been written by
        // this login.
        new File("login.ini").delete();
        answerLogin("clerk", "clerk", " Login ");
        new ProcessLogin(loaderThatRecordsClosing(new AtomicInteger())).doProcessLogin();

        // The user is stored upper-cased, so typing "clerk" gives "CLERK".
        assertEquals("CLERK", Global.USERNAME);
        assertFalse(Global.SESSION_ID.isEmpty());
        Properties props = new Properties();
        FileInputStream in = new FileInputStream("login.ini");
        props.load(in);
        in.close();
        assertEquals("clerk", props.getProperty("USERNAME"));
        // The saved ID must not hold the password as plain text, yet it must decrypt back to it
        // with EncryptDecrypt.
        assertFalse(props.getProperty("ID").contains("clerk"));
        assertEquals("clerk", EncryptDecrypt.decrypt(props.getProperty("ID")));
    }

    @Test
    public void emptyFieldsAndWrongPasswordsCloseAfterThreeFailures() throws Exception
    {
        new File("login.ini").delete();
        AtomicInteger closings = new AtomicInteger();
        int before = ClientFixture.MESSAGES.size();
        // The empty form must bring the "valid username" message and not an "Invalid Login" one,
        // because the count below allows exactly three of those, one per wrong password.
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
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly the number of matches even when the text ends with the phrase. For example, "a
        // Invalid Login b Invalid Login" gives three pieces, counted as 2.
        assertEquals(said, 3, said.split("Invalid Login", -1).length - 1);
        assertTrue(said, said.contains("tried to login too many times"));
        // By the end of this script exactly two windowClosing events must have reached the loader,
        // as counted by the listener from loaderThatRecordsClosing.
        assertEquals(2, closings.get());
        // No attempt in this script logs in successfully, so nothing may be saved.
        assertFalse(new File("login.ini").exists());
    }

    @Test
    public void userWhoMustChangeThePasswordChangesItFirst() throws Exception
    {
        // Answers for a user who must set a new password: the change dialog gets the same value in
        // every password field before Change is pressed.
        answerLogin("newbie", "start", " Login ");
        ClientFixture.onNextDialog(d -> {
            for (JPasswordField f : ClientFixture.all(d, JPasswordField.class))
                f.setText("fresh1");
            ClientFixture.press(ClientFixture.button(d, "Change"));
        });
        // This OK answers the success message that the "changed successfully" assertion reads.
        ClientFixture.onNextDialog(d -> ClientFixture.press(ClientFixture.button(d, "OK")));
        // A one-element array lets the lambda hand back what it read, because a lambda can only
        // capture effectively final locals.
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
        // A second ProcessLogin without a loader checks against the server that the new password
        // is now accepted; DBvalidateLogin must return "Ok" for it.
        assertEquals("Ok", new ProcessLogin(null).DBvalidateLogin("newbie", "fresh1".toCharArray()));
    }

    /** Answers each login form with the next step of the script, other dialogs with OK (a change form: Close, or the password when asked). */
    static void answerEachLoginForm(List<String[]> script, List<String> titles, String newPassword)
    {
        // Each handler registers the next one before it presses anything, so the answer is in
        // place before the press can bring up the following dialog. Dialogs whose title does not
        // start with Login are recorded in titles and do not use up a script step.
        ClientFixture.onNextDialog(d -> {
            if (!d.getTitle().startsWith("Login"))
            {
                titles.add(d.getTitle());
                answerEachLoginForm(script, titles, newPassword);
                boolean change = d.getTitle().equals("Change Password");
                if (change && newPassword != null)
                    for (JPasswordField f : ClientFixture.all(d, JPasswordField.class))
                        f.setText(newPassword);
                ClientFixture.press(ClientFixture.button(d, change ? (newPassword != null ? "Change" : "Close") : "OK"));
                return;
            }
            String[] step = script.remove(0); // user, password, save ticked, change ticked, button
            // A next answer is registered only while steps remain. It carries "clerk" as the new
            // password only when this step ticks Change and types "clerk": the step
            // clerk/wrong/N/Y passes null, while clerk/clerk/N/Y passes "clerk".
            if (!script.isEmpty())
                answerEachLoginForm(script, titles, step[3].equals("Y") && step[1].equals("clerk") ? "clerk" : null);
            for (JTextField f : ClientFixture.all(d, JTextField.class))
                f.setText(f instanceof JPasswordField ? step[1] : step[0]);
            // Only boxes whose text starts with Save or Change are touched. step[2] decides Save
            // and step[3] decides Change, and a box is ticked for "Y".
            for (JCheckBox box : ClientFixture.all(d, JCheckBox.class))
                if (box.getText().startsWith("Save") || box.getText().startsWith("Change"))
                    box.setSelected((box.getText().startsWith("Save") ? step[2] : step[3]).equals("Y"));
            ClientFixture.press(ClientFixture.button(d, step[4]));
        });
    }

    @Test
    public void changeAfterLoginOnlyFollowsAValidLoginAndOtherButtonsAreNoFailedLogins() throws Exception
    {
        new File("login.ini").delete();
        AtomicInteger closings = new AtomicInteger();
        int before = ClientFixture.MESSAGES.size();
        List<String> titles = new ArrayList<String>();
        // Three Updater Log presses with the right password come first; they must not count as
        // failures, because the "too many times" close is asserted absent. Then come a wrong
        // password with Change ticked, the right one with Change ticked, and a plain login.
        List<String[]> script = new ArrayList<String[]>(Arrays.asList(
                new String[] {"clerk", "clerk", "N", "N", " Updater Log "},
                new String[] {"clerk", "clerk", "N", "N", " Updater Log "},
                new String[] {"clerk", "clerk", "N", "N", " Updater Log "},
                new String[] {"clerk", "wrong", "N", "Y", " Login "},
                new String[] {"clerk", "clerk", "N", "Y", " Login "},
                new String[] {"clerk", "clerk", "N", "N", " Login "}));
        answerEachLoginForm(script, titles, null);
        new ProcessLogin(loaderThatRecordsClosing(closings)).doProcessLogin();

        String said = String.join("\n", ClientFixture.MESSAGES.subList(before, ClientFixture.MESSAGES.size()));
        assertFalse(said, said.contains("too many times"));
        assertEquals(0, closings.get());
        // the wrong password gets no change form; the right one gets one, and the change succeeds
        assertEquals(said, 1, said.split("Invalid Login", -1).length - 1);
        assertEquals(titles.toString(), 1, titles.stream().filter(t -> t.equals("Change Password")).count());
        assertTrue(said, said.contains("changed successfully"));
        assertEquals("CLERK", Global.USERNAME);
        // "Save login details" was not ticked, so nothing was saved, the change included
        assertFalse(new File("login.ini").exists());
    }

    @Test
    public void thePasswordTravelsInTheRequestBodyNotTheUrl() throws Exception
    {
        List<String> seen = new ArrayList<String>();
        // Port 0 lets the system pick a free port, which is read back with getAddress. For each
        // request the handler adds the URI and then the body, so seen holds two entries per
        // request, in order.
        HttpServer capture = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        capture.createContext("/", ex -> {
            seen.add(ex.getRequestURI().toString());
            seen.add(new String(ex.getRequestBody().readAllBytes(), "UTF-8"));
            // Every request gets the same short reply; the test checks only what was sent.
            byte[] reply = "XXX".getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        capture.start();
        // The real SSL_URL is put back in finally, so later tests reach the shared server again
        // even if a call throws.
        String url = Global.SSL_URL;
        Global.SSL_URL = "http://127.0.0.1:" + capture.getAddress().getPort() + "/bbook/";
        try
        {
            ProcessLogin login = new ProcessLogin(null);
            login.DBvalidateLogin("clerk", "s3cret-pw".toCharArray());
            login.DBchangePassword("clerk", "n3w-pw".toCharArray(), "n3w-pw".toCharArray());
        }
        finally
        {
            Global.SSL_URL = url;
            capture.stop(0);
        }
        // Entries 0 and 1 are the login's URI and body; entries 2 and 3 are those of the password
        // change.
        assertTrue(seen.get(0), seen.get(0).contains("do_login?p_username=clerk") && !seen.get(0).contains("s3cret-pw"));
        assertTrue(seen.get(1), seen.get(1).contains("s3cret-pw"));
        assertTrue(seen.get(2), seen.get(2).contains("upd_change_password") && !seen.get(2).contains("n3w-pw"));
        assertTrue(seen.get(3), seen.get(3).contains("n3w-pw"));
    }
}
