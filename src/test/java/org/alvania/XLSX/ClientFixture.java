/*
 * Test support: the server stand-in on a free port with the seed data, the client pointed at it,
 * and a watcher that answers the program's modal dialogs (recording what they say) so that no
 * test is left waiting on one.
 */
package org.alvania.XLSX;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import olwbstub.OlwbServer;

import org.alvania.XLSX.login.ProcessLogin;
import org.alvania.XLSX.main.Global;
import org.alvania.XLSX.main.XLSXLoader;

public class ClientFixture
{
    public static final File ROOT = new File(System.getProperty("project.root", "."));
    public static final File WORK = new File(System.getProperty("user.dir"));
    public static OlwbServer SERVER;
    public static final List<String> MESSAGES = Collections.synchronizedList(new ArrayList<String>());
    private static final ConcurrentLinkedDeque<Consumer<JDialog>> HANDLERS = new ConcurrentLinkedDeque<Consumer<JDialog>>();
    private static final Set<Window> SEEN = Collections.newSetFromMap(new WeakHashMap<Window, Boolean>());
    private static Thread watcher;

    /** Starts a fresh server, points the client at it and copies the settings file in. */
    public static void startServer() throws Exception
    {
        SERVER = new OlwbServer(new File(ROOT, "stubs/olwb-seed.txt").getPath());
        int port = SERVER.start(0);
        Global.URL = "http://localhost:" + port + "/bbook/";
        Global.SSL_URL = Global.URL;
        Global.TAB_PREF = "OLWB";
        Global.TERMINAL_ID = "TEST-PC";
        Files.copy(new File(ROOT, "xlsxloader.ini").toPath(), new File(WORK, "xlsxloader.ini").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        watchDialogs();
    }

    /** A second, unstarted stand-in on the seed data with one text replaced, for values the shared seed lacks. */
    public static OlwbServer serverWithSeed(String text, String replacement) throws Exception
    {
        File seed = new File("seed-changed.txt");
        Files.write(seed.toPath(), new String(Files.readAllBytes(new File(ROOT, "stubs/olwb-seed.txt").toPath()), "UTF-8")
                .replace(text, replacement).getBytes("UTF-8"));
        return new OlwbServer(seed.getPath());
    }

    /** Starts as the program does (download log table) and logs in as its login does once the form is answered. */
    public static XLSXLoader loginAsAdmin() throws Exception
    {
        org.alvania.XLSX.db.LocalDB.setSqliteConnection();
        org.alvania.XLSX.db.LocalDB.createDownloadsTable();
        org.alvania.XLSX.db.LocalDB.closeSqliteConnection();
        XLSXLoader loader = new XLSXLoader();
        String valid = new ProcessLogin(loader).DBvalidateLogin("admin", "admin".toCharArray());
        if (!valid.equals("Ok"))
            throw new IllegalStateException("login failed: " + valid);
        Global.LATEST_CHROMIUM = true;
        return loader;
    }

    /** The next dialog that appears is handed to handler instead of being answered with its first button. */
    public static void onNextDialog(Consumer<JDialog> handler)
    {
        HANDLERS.add(handler);
    }

    public static String lastMessage()
    {
        return MESSAGES.isEmpty() ? "" : MESSAGES.get(MESSAGES.size() - 1);
    }

    static synchronized void watchDialogs()
    {
        if (watcher != null)
            return;
        watcher = new Thread(() -> {
            while (true)
            {
                try
                {
                    Thread.sleep(100);
                    SwingUtilities.invokeAndWait(ClientFixture::scan);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, "dialog-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void scan()
    {
        for (Window w : Window.getWindows())
        {
            if (!(w instanceof JDialog) || !w.isShowing() || SEEN.contains(w) || "Please wait...".equals(((JDialog) w).getTitle()))
                continue;
            JDialog dialog = (JDialog) w;
            JOptionPane pane = find(dialog, JOptionPane.class);
            if (pane == null && HANDLERS.isEmpty())
                continue;
            SEEN.add(w);
            if (pane != null)
                MESSAGES.add(text(pane.getMessage()));
            Consumer<JDialog> handler = HANDLERS.poll();
            if (handler != null)
                SwingUtilities.invokeLater(() -> handler.accept(dialog));
            else
                press(find(dialog, AbstractButton.class));
        }
    }

    private static String text(Object message)
    {
        if (message instanceof Container)
        {
            StringBuilder sb = new StringBuilder();
            for (JLabel l : all((Container) message, JLabel.class))
                sb.append(l.getText()).append(' ');
            return sb.toString();
        }
        return String.valueOf(message);
    }

    public static <T> T find(Container root, Class<T> type)
    {
        List<T> found = all(root, type);
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T> List<T> all(Container root, Class<T> type)
    {
        List<T> out = new ArrayList<T>();
        for (Component c : root.getComponents())
        {
            if (type.isInstance(c))
                out.add(type.cast(c));
            if (c instanceof Container)
                out.addAll(all((Container) c, type));
        }
        return out;
    }

    /** A generated form's private component, as a user sees it. */
    public static <T> T field(Object form, String name, Class<T> type) throws Exception
    {
        java.lang.reflect.Field f = form.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(form));
    }

    /** Waits up to 20 s for the condition, which an event-thread task or a dialog answer brings about. */
    public static void waitFor(java.util.function.BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean())
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(100);
        }
    }

    public static AbstractButton button(Container root, String text)
    {
        for (AbstractButton b : all(root, AbstractButton.class))
            if (b.getText() != null && b.getText().contains(text))
                return b;
        throw new IllegalStateException("no button " + text);
    }

    /**
     * Picks a file with the frame's open button (jButton1) and its file chooser, then records on
     * which thread the frame's sheet list changes; returns that record, true for the event thread.
     */
    public static List<Boolean> pickAndWatchSheets(Container frame, File f) throws Exception
    {
        List<Boolean> onEventThread = Collections.synchronizedList(new ArrayList<Boolean>());
        field(frame, "jSheets", javax.swing.JComboBox.class).getModel().addListDataListener(new javax.swing.event.ListDataListener()
        {
            public void intervalAdded(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void intervalRemoved(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void contentsChanged(javax.swing.event.ListDataEvent e) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
        });
        onNextDialog(d -> {
            javax.swing.JFileChooser fc = find(d, javax.swing.JFileChooser.class);
            fc.setSelectedFile(f);
            fc.approveSelection();
        });
        press(field(frame, "jButton1", javax.swing.JButton.class));
        return onEventThread;
    }

    /** Picks a text file named like a workbook, and waits until the program says something. */
    public static void pickNonWorkbook(Container frame, String name) throws Exception
    {
        File notes = new File(name).getAbsoluteFile();
        Files.write(notes.toPath(), "plain text, not a workbook".getBytes());
        int before = MESSAGES.size();
        pickAndWatchSheets(frame, notes);
        waitFor(() -> MESSAGES.size() > before);
    }

    /** Clicks as a user does: buttons with mouse handlers get the release, others the action. */
    public static void press(AbstractButton b)
    {
        SwingUtilities.invokeLater(() -> {
            if (b.getActionListeners().length > 0)
                b.doClick();
            else
                b.dispatchEvent(new MouseEvent(b, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 1, 1, 1, false, MouseEvent.BUTTON1));
        });
    }
}
