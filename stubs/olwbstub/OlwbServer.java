/*
 * Stand-in for the online-workbook server, which can't be had here. A small HTTP server on the
 * JDK's com.sun.net.httpserver that answers the web procedures the client calls under
 * http://localhost:PORT/bbook/<package>.<procedure>, in the line formats the client parses, from
 * the data of a seed file. Uploads change that data for the server's lifetime: staged rows show
 * on the staging page, rows loaded into a sheet show in its downloads and key lookups.
 *
 * Start: java -cp CLASSPATH olwbstub.OlwbServer PORT stubs/olwb-seed.txt
 */
package olwbstub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class OlwbServer
{
    static class User
    {
        String name, password, mustChange, role;
        int id;
        /** The ids of the workbooks the user belongs to. */
        List<String> workbooks = new ArrayList<String>();
    }

    static class Sheet
    {
        String workbook, no, name;
        List<String> columns = new ArrayList<String>();
        List<String> types = new ArrayList<String>();
        List<String[]> rows = new ArrayList<String[]>();
    }

    static class Request
    {
        String proc;
        Map<String, String> params = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();

        String get(String name)
        {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A reply: its body, content type and, for a download, the file name. */
    static class Reply
    {
        byte[] body;
        String type = "text/plain; charset=UTF-8";
        String fileName;

        Reply(String text)
        {
            body = text.getBytes(StandardCharsets.UTF_8);
        }
    }

    final Map<String, User> users = new LinkedHashMap<String, User>();
    final List<String> roles = new ArrayList<String>();
    final Map<String, String[]> workbooks = new LinkedHashMap<String, String[]>();
    final Map<String, Sheet> sheets = new LinkedHashMap<String, Sheet>();
    final List<String[]> templates = new ArrayList<String[]>();
    final List<String[]> reports = new ArrayList<String[]>();
    final Map<String, String> sessions = new HashMap<String, String>();
    /** Staged uploads: workbook, sheet, user, source, rows. */
    final List<String[]> staged = new ArrayList<String[]>();
    /** Files kept by load_to_temp and the webcam page, by procedure and number. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<String, byte[]>();
    HttpServer http;

    public OlwbServer(String seedFile) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(seedFile), StandardCharsets.UTF_8))
        {
            if (line.startsWith("#") || line.trim().isEmpty())
                continue;
            String[] f = line.split("\\|", -1);
            if (f[0].equals("USER"))
                addUser(f[1], f[2], f[3], f[4]);
            else if (f[0].equals("ROLE"))
                roles.add(f[1]);
            else if (f[0].equals("WORKBOOK"))
                workbooks.put(f[1], new String[] {f[2], f[3]});
            else if (f[0].equals("SHEET"))
            {
                Sheet s = new Sheet();
                s.workbook = f[1];
                s.no = f[2];
                s.name = f[3];
                for (String c : f[4].split(","))
                {
                    s.columns.add(c.replace(":DATE", ""));
                    s.types.add(c.endsWith(":DATE") ? "DATE" : "VARCHAR2");
                }
                sheets.put(f[1] + "/" + f[2], s);
            }
            else if (f[0].equals("ROW"))
                sheets.get(f[1] + "/" + f[2]).rows.add(f[3].split("~#", -1));
            else if (f[0].equals("TEMPLATE"))
                templates.add(Arrays.copyOfRange(f, 1, f.length));
            else if (f[0].equals("REPORT"))
                reports.add(Arrays.copyOfRange(f, 1, f.length));
        }
        for (User u : users.values())
            u.workbooks.addAll(workbooks.keySet());
    }

    User addUser(String name, String password, String mustChange, String role)
    {
        User u = new User();
        u.name = name;
        u.password = password;
        u.mustChange = mustChange;
        u.role = role;
        u.id = users.size() + 1;
        users.put(name, u);
        return u;
    }

    public int start(int port) throws IOException
    {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop()
    {
        http.stop(0);
    }

    public static void main(String[] args) throws Exception
    {
        OlwbServer server = new OlwbServer(args.length > 1 ? args[1] : "stubs/olwb-seed.txt");
        int port = server.start(Integer.parseInt(args.length > 0 ? args[0] : "8080"));
        System.out.println("Online workbook stand-in at http://localhost:" + port + "/bbook/");
    }

    void handle(HttpExchange ex) throws IOException
    {
        Reply reply;
        try
        {
            reply = answer(parse(ex));
        }
        catch (Exception e)
        {
            reply = new Reply("ERROR: " + (e.getMessage() != null ? e.getMessage() : e.toString()));
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if (reply.fileName != null)
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + reply.fileName + "\"");
        ex.sendResponseHeaders(200, reply.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(reply.body);
        out.close();
    }

    /** The one place that reads a request: query string, form body or multipart body. */
    static Request parse(HttpExchange ex) throws IOException
    {
        Request r = new Request();
        String path = ex.getRequestURI().getPath();
        r.proc = path.substring(path.lastIndexOf('/') + 1);
        addQuery(r, ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("boundary=") && body.length > 0)
        {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary)))
            {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0)
                    continue;
                String head = part.substring(0, headEnd);
                String value = part.substring(headEnd + 4);
                if (value.endsWith("\r\n"))
                    value = value.substring(0, value.length() - 2);
                java.util.regex.Matcher m = java.util.regex.Pattern.compile("; name=\"([^\"]*)\"").matcher(head);
                String name = m.find() ? m.group(1) : "";
                byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
                if (head.contains("filename="))
                    r.files.put(name, bytes);
                else
                    r.params.put(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
        else if (body.length > 0)
            addQuery(r, new String(body, StandardCharsets.UTF_8));
        return r;
    }

    static void addQuery(Request r, String query)
    {
        if (query == null)
            return;
        for (String pair : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
                r.params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    synchronized Reply answer(Request r) throws Exception
    {
        switch (r.proc)
        {
            case "olwb_utils.do_login":
                return new Reply(doLogin(r.get("p_username").toUpperCase(), r.get("p_password")));
            case "axs_security.upd_change_password":
                return new Reply(changePassword(r));
            case "olwb_utils.log_message":
                System.out.println("log " + r.get("p_username") + ": " + r.get("p_msg"));
                return new Reply("Ok");
            case "bbsmis_utils.get_column_attr":
                return new Reply(columnAttributes());
        }
        // Some calls carry no session (the key lookup, the admin calls); one that does must be live.
        if (r.params.containsKey("p_session_id") && !sessions.containsKey(r.get("p_session_id")))
            return new Reply("ERROR: Invalid or expired session");
        switch (r.proc)
        {
            case "olwb_utils.get_workbooks":
                return new Reply(getWorkbooks(users.get(sessions.get(r.get("p_session_id")))));
            case "olwb_utils.get_sheets":
                return new Reply(getSheets(workbook(r)));
            case "olwb_utils.get_column_head_for_dl":
                return new Reply(columnHeads(sheet(r)));
            case "olwb_utils.get_column_data":
                return new Reply(columnData(sheet(r), r));
            case "olwb_utils.load_to_staging":
                return new Reply(stageQuickUpload(sheet(r), r));
            case "olwb_utils.load_to_workbook":
                return new Reply(loadToWorkbook(sheet(r), r));
            case "olwb_delimit_ext.download_to_csv":
                return new Reply(downloadCsv(sheet(r), r.get("p_col_str")));
            case "olwb_admin_ext.list_user_roles":
                return new Reply(String.join(",", roles));
            case "olwb_admin_ext.update_user":
                return new Reply(updateUser(r));
            case "olwb_admin_ext.get_user_ids":
                return new Reply(userIds(r.get("p_users")));
            case "olwb_admin.add_user_to_workbook":
                return new Reply(addUserToWorkbook(r));
            case "olwb_admin.copy_permissions":
                return new Reply(copyPermissions(r));
            case "olwb_delimit.get_templates":
                return new Reply(getTemplates(r));
            case "olwb_delimit.get_custom_reports":
                return new Reply(getCustomReports(r));
            case "olwb_delimit.get_headers":
                return new Reply(templateHeaders(template(r.get("p_id")), r.get("p_with_col_id").equals("Y")));
            case "olwb_delimit.get_download_columns":
                return new Reply(downloadColumns(template(r.get("p_id"))));
            case "olwb_delimit.get_headers_for_template":
                return new Reply(headersForTemplate(template(r.get("p_id"))));
            case "olwb_delimit.load_to_staging":
            case "olwb_delimit.load_to_staging_for_batch":
                return new Reply(stageDelimitUpload(r));
            case "olwb_delimit.main":
                return page(stagingPage(sheet(r)));
            case "olwb_main":
                return page(workbookPage(r));
            case "olwb_reports_template.run_report_direct":
                return stampFile(r);
            case "olwb_reports_template.run_report_lu":
                return page(lookupPage(r));
            case "olwb_xlsx_stamper.download_xlsx":
                return templateWorkbook(r.get("p_doc_id"));
            case "olwb_pdf_stamper.get_form":
                return pdfForm(sheet(r));
            case "olwb_pdf_stamper.get_workbook_data":
                return new Reply(workbookData(sheet(r), r.get("p_data_id")));
            case "olwb_pdf_stamper.load_to_temp":
            case "olwb_webcam.upload_picture":
                return new Reply(keepUpload(r));
        }
        return new Reply("ERROR: Unknown procedure " + r.proc);
    }

    String doLogin(String name, String password)
    {
        User u = users.get(name);
        if (name.isEmpty() || password.isEmpty())
            return "ERROR: Username and password are required";
        if (u == null || !u.password.equals(password))
            return "XXX";
        if (u.mustChange.equals("Y"))
            return "DO_CHANGE";
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, u.name);
        return session;
    }

    String changePassword(Request r)
    {
        User u = users.get(r.get("p_username").toUpperCase());
        if (u == null)
            return "ERROR: Unknown user " + r.get("p_username");
        if (r.get("p_password").length() < 4)
            return "ERROR: The password must have at least 4 characters";
        u.password = r.get("p_password");
        u.mustChange = "N";
        return "CHANGED";
    }

    String[] workbook(Request r) throws Exception
    {
        String[] wb = workbooks.get(r.get("p_workbook_id"));
        if (wb == null)
            throw new Exception("Unknown workbook " + r.get("p_workbook_id"));
        return wb;
    }

    Sheet sheet(Request r) throws Exception
    {
        workbook(r);
        Sheet s = sheets.get(r.get("p_workbook_id") + "/" + r.get("p_sheet_no"));
        if (s == null)
            throw new Exception("Unknown sheet " + r.get("p_sheet_no") + " of workbook " + r.get("p_workbook_id"));
        return s;
    }

    String[] template(String id) throws Exception
    {
        for (String[] t : templates)
            if (t[1].equals(id.split(";")[0]))
                return t;
        throw new Exception("Unknown template " + id);
    }

    static String lines(List<String> lines)
    {
        StringBuilder sb = new StringBuilder();
        for (String l : lines)
            sb.append(l).append("\n");
        return sb.toString();
    }

    /** The workbooks the user belongs to. */
    String getWorkbooks(User u)
    {
        List<String> out = new ArrayList<String>();
        for (Map.Entry<String, String[]> e : workbooks.entrySet())
            if (u.workbooks.contains(e.getKey()))
                out.add(e.getKey() + "#" + e.getValue()[0] + "#" + e.getValue()[1]);
        return lines(out);
    }

    String getSheets(String[] wb)
    {
        List<String> out = new ArrayList<String>();
        for (Sheet s : sheets.values())
            if (workbooks.get(s.workbook) == wb)
                out.add(s.no + "#" + s.name);
        return lines(out);
    }

    static String letter(int i)
    {
        return (i >= 26 ? letter(i / 26 - 1) : "") + (char) ('A' + i % 26);
    }

    String columnHeads(Sheet s)
    {
        List<String> out = new ArrayList<String>();
        out.add("N,,(All columns),0");
        for (int i = 0; i < s.columns.size(); i++)
            out.add("N," + letter(i) + "," + s.columns.get(i) + "," + (i + 1));
        return lines(out);
    }

    static String value(String[] row, int col)
    {
        return col < row.length ? row[col] : "";
    }

    /** One line per posted key: the key, then the current value of each named column (a space when empty). */
    String columnData(Sheet s, Request r) throws Exception
    {
        String[] cols = r.get("p_cols").split(",");
        int headerRows = Integer.parseInt(r.get("p_header_row").trim());
        String[] keys = new String(r.files.get("p_file"), StandardCharsets.UTF_8).split("\n", -1);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i + 1 < keys.length || (i < keys.length && !keys[i].isEmpty()); i++)
        {
            String key = keys[i];
            StringBuilder sb = new StringBuilder(key.isEmpty() ? " " : key);
            String[] match = null;
            for (String[] row : s.rows)
                if (value(row, Integer.parseInt(cols[0]) - 1).equals(key.trim()))
                    match = row;
            for (String c : cols)
            {
                int col = Integer.parseInt(c) - 1;
                String v = i < headerRows ? s.columns.get(col) : match == null ? "" : value(match, col);
                sb.append("~#").append(v.isEmpty() ? " " : v);
            }
            out.add(sb.toString());
        }
        return lines(out);
    }

    static String fileText(byte[] bytes) throws IOException
    {
        if (bytes.length > 1 && (bytes[0] & 0xff) == 0x1f && (bytes[1] & 0xff) == 0x8b)
            bytes = new GZIPInputStream(new ByteArrayInputStream(bytes)).readAllBytes();
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** upload.dat of the quick upload: terminal, user, source, mapping, header (colN~#...), rows. */
    String stageQuickUpload(Sheet s, Request r) throws Exception
    {
        String[] lines = fileText(r.files.get("p_file")).split("\n");
        if (lines.length < 5)
            return "ERROR: The upload file is incomplete";
        String[] header = lines[4].split("~#");
        for (String h : header)
            if (!h.startsWith("col") || Integer.parseInt(h.substring(3)) > s.columns.size())
                return "ERROR: Unknown column " + h + " in sheet " + s.name;
        int n = stage(s, lines[1], lines[2] + " " + r.get("p_message"), Arrays.copyOfRange(lines, 5, lines.length));
        return n + " row(s) loaded to staging for sheet " + s.name + " (mapping " + lines[3] + ")";
    }

    int stage(Sheet s, String user, String source, String[] rows)
    {
        int n = 0;
        for (String row : rows)
            if (!row.isEmpty() && !row.startsWith("XLSX_SHEET_LABEL="))
            {
                staged.add(new String[] {s.workbook, s.no, user, source, row});
                n++;
            }
        return n;
    }

    /** upload.dat of the delimited uploads: terminal, user, file, then the file's rows (header first). */
    String stageDelimitUpload(Request r) throws Exception
    {
        String[] t = template(r.get("p_delimit_id"));
        r.params.put("p_sheet_no", t[2]);
        Sheet s = sheet(r);
        String[] lines = fileText(r.files.get("p_file")).split("\n");
        if (lines.length < 4)
            return "ERROR: The upload file holds no rows";
        String header = lines[3];
        String expected = t[3].equals("Excel") ? null : String.join("~#", s.columns);
        if (expected != null && !header.replace("\"", "").equals(expected))
            return "ERROR: The file header (" + header + ") does not match the template (" + expected + ")";
        int n = stage(s, lines[1], r.get("p_filename") + " " + r.get("p_message"), Arrays.copyOfRange(lines, 4, lines.length));
        return n + " row(s) staged for " + t[9] + (r.proc.endsWith("_for_batch") ? " (batch)" : "");
    }

    /** upload.dat of a new sheet: terminal, user, then the sheet's rows, header row first. */
    String loadToWorkbook(Sheet s, Request r) throws Exception
    {
        String[] lines = fileText(r.files.get("p_file")).split("\n");
        if (lines.length < 3)
            return "ERROR: The upload file holds no rows";
        List<String> header = new ArrayList<String>(Arrays.asList(lines[2].split("~#", -1)));
        if (r.get("p_gen_uk").equals("Y"))
            header.add(0, "UK");
        if (!r.get("p_preserve_header").equals("Y"))
        {
            s.columns = header;
            s.types = new ArrayList<String>();
            for (int i = 0; i < header.size(); i++)
                s.types.add("VARCHAR2");
        }
        if (!r.get("p_append").equals("Y"))
            s.rows.clear();
        int n = 0;
        for (int i = 3; i < lines.length; i++)
        {
            if (lines[i].isEmpty())
                continue;
            String row = lines[i];
            if (r.get("p_gen_uk").equals("Y"))
                row = (s.rows.size() + 1) + "~#" + row;
            s.rows.add(row.split("~#", -1));
            n++;
        }
        return n + " row(s) loaded into sheet " + s.name + ", which now holds " + s.rows.size() + " row(s)";
    }

    /** Column types, the header, then the rows, of the columns listed in colStr (all when empty). */
    String downloadCsv(Sheet s, String colStr)
    {
        List<Integer> cols = new ArrayList<Integer>();
        for (String c : colStr.split(","))
            if (!c.trim().isEmpty() && Integer.parseInt(c.trim()) <= s.columns.size())
                cols.add(Integer.parseInt(c.trim()) - 1);
        if (cols.isEmpty())
            for (int i = 0; i < s.columns.size(); i++)
                cols.add(i);
        List<String> out = new ArrayList<String>();
        List<String[]> all = new ArrayList<String[]>();
        all.add(s.types.toArray(new String[0]));
        all.add(s.columns.toArray(new String[0]));
        all.addAll(s.rows);
        for (String[] row : all)
        {
            List<String> f = new ArrayList<String>();
            for (int c : cols)
                f.add("\"" + value(row, c).replace("\"", "\"\"") + "\"");
            out.add(String.join(",", f));
        }
        return lines(out);
    }

    String columnAttributes()
    {
        List<String> out = new ArrayList<String>();
        Sheet s = sheets.values().iterator().next();
        for (int i = 0; i < s.columns.size(); i++)
            out.add(s.columns.get(i) + "," + s.types.get(i));
        return lines(out);
    }

    String updateUser(Request r)
    {
        String name = r.get("p_username2").toUpperCase();
        if (name.isEmpty() || r.get("p_password").isEmpty())
            return "ERROR: A username and password are required";
        if (!r.get("p_password").equals(r.get("p_password2")))
            return "ERROR: The passwords are not equal";
        User u = users.containsKey(name) ? users.get(name) : addUser(name, "", "Y", "VIEWER");
        u.password = r.get("p_password");
        return "User " + name + " has been saved successfully";
    }

    String addUserToWorkbook(Request r) throws Exception
    {
        User u = users.get(r.get("p_user_to_add").toUpperCase());
        if (u == null)
            return "ERROR: Unknown user " + r.get("p_user_to_add");
        String[] wb = workbook(r);
        if (!u.workbooks.contains(r.get("p_workbook_id")))
            u.workbooks.add(r.get("p_workbook_id"));
        return "Ok: " + u.name + " added to workbook " + wb[0];
    }

    String userIds(String names)
    {
        List<String> ids = new ArrayList<String>();
        for (String n : names.split(","))
        {
            User u = users.get(n.trim());
            for (User r : users.values())
                if (u == null && r.role.equals(n.trim()))
                    u = r; // a role stands for the first user who has it
            if (u == null)
                return "ERROR: Unknown user " + n;
            ids.add(String.valueOf(u.id));
        }
        return String.join(",", ids);
    }

    String copyPermissions(Request r)
    {
        User to = null, from = null;
        for (User u : users.values())
        {
            if (String.valueOf(u.id).equals(r.get("p_id")))
                to = u;
            if (String.valueOf(u.id).equals(r.get("p_from_id")))
                from = u;
        }
        if (to == null || from == null)
            return "ERROR: Unknown user id";
        to.role = from.role;
        return "Ok: " + to.name + " now has the permissions of " + from.name;
    }

    String getTemplates(Request r) throws Exception
    {
        workbook(r);
        List<String> out = new ArrayList<String>();
        for (String[] t : templates)
            if (t[0].equals(r.get("p_workbook_id")))
                out.add(t[1] + "!" + t[2] + "!" + t[3] + "!" + t[4] + "!" + t[5] + "!" + t[6] + "!" + t[7] + "!" + t[8] + "~!" + t[9]);
        return lines(out);
    }

    String getCustomReports(Request r) throws Exception
    {
        String[] t = template(r.get("p_delimit_main_id"));
        List<String> out = new ArrayList<String>();
        out.add("0;" + t[1] + ";" + t[2] + "~!Default report (all columns)");
        for (String[] rep : reports)
            if (rep[2].equals(t[1]))
                out.add(rep[1] + ";" + rep[2] + ";" + rep[3] + "~!" + rep[4]);
        return lines(out);
    }

    Sheet templateSheet(String[] t)
    {
        return sheets.get(t[0] + "/" + t[2]);
    }

    String templateHeaders(String[] t, boolean withColId)
    {
        Sheet s = templateSheet(t);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < s.columns.size(); i++)
            out.add((withColId ? (i + 1) + ":" : "") + s.columns.get(i));
        return String.join(t[4], out) + "\n";
    }

    String downloadColumns(String[] t)
    {
        Sheet s = templateSheet(t);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < s.columns.size(); i++)
            out.add((i + 1) + "!" + letter(i) + "!" + s.columns.get(i) + "!No!" + (i == 0 ? "N" : "Y"));
        return String.join(t[4], out) + "\n";
    }

    String headersForTemplate(String[] t)
    {
        Sheet s = templateSheet(t);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < s.columns.size(); i++)
        {
            out.add(i + "_COL_HEAD=" + s.columns.get(i));
            List<String> values = new ArrayList<String>();
            for (String[] row : s.rows)
                if (!values.contains(value(row, i)))
                    values.add(value(row, i));
            if (i > 0 && values.size() > 1)
                out.add(i + "_COL_LOOKUPS=" + String.join("~#", values));
        }
        return lines(out);
    }

    static Reply page(String html)
    {
        Reply r = new Reply("<html><body>" + html + "</body></html>");
        r.type = "text/html; charset=UTF-8";
        return r;
    }

    static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    String stagingPage(Sheet s)
    {
        StringBuilder sb = new StringBuilder("<h2>Staged uploads: " + esc(s.name) + "</h2><table border=1>");
        int n = 0;
        for (String[] st : staged)
            if (st[0].equals(s.workbook) && st[1].equals(s.no))
            {
                sb.append("<tr><td>").append(esc(st[2])).append("</td><td>").append(esc(st[3]))
                        .append("</td><td>").append(esc(st[4].replace("~#", " | "))).append("</td></tr>");
                n++;
            }
        return sb.append("</table><p>").append(n).append(" staged row(s)</p>").toString();
    }

    String workbookPage(Request r) throws Exception
    {
        String[] wb = workbook(r);
        StringBuilder sb = new StringBuilder("<h2>" + esc(wb[0] + "-" + wb[1]) + "</h2>");
        for (Sheet s : sheets.values())
        {
            if (!s.workbook.equals(r.get("p_workbook_id")))
                continue;
            sb.append("<h3>").append(esc(s.name)).append("</h3><table border=1><tr>");
            for (String c : s.columns)
                sb.append("<th>").append(esc(c)).append("</th>");
            sb.append("</tr>");
            for (String[] row : s.rows)
            {
                sb.append("<tr>");
                for (int i = 0; i < s.columns.size(); i++)
                    sb.append("<td>").append(esc(value(row, i))).append("</td>");
                String ids = "p_workbook_id=" + s.workbook + "&p_sheet_no=" + s.no + "&p_data_id=" + (s.rows.indexOf(row) + 1);
                sb.append("<td><a href=\"olwb_pdf_stamper.get_form?p_file_name=").append(s.name).append(".pdf&p_pdf_stamper_id=1&")
                        .append(ids).append("\">PDF form</a></td><td><a href=\"olwb_webcam.upload_picture?").append(ids)
                        .append("\">Webcam</a></td></tr>");
            }
            sb.append("</table>");
        }
        return sb.toString();
    }

    String[] report(String id) throws Exception
    {
        for (String[] rep : reports)
            if (rep[1].equals(id))
                return rep;
        throw new Exception("Unknown report " + id);
    }

    /**
     * The file a stamped report comes back as: settings lines, then per sheet its label, column
     * attributes, headings (row:column:text) and rows, keyed by their first column.
     */
    Reply stampFile(Request r) throws Exception
    {
        String[] rep = report(r.get("p_id"));
        String[] t = template(rep[2]);
        Sheet s = templateSheet(t);
        List<String> out = new ArrayList<String>();
        out.add("WORKBOOK_ID=" + s.workbook + ":" + s.no);
        out.add("CUSTOM_REPORT_ID=" + rep[1]);
        out.add("CUSTOM_REPORT_PARMS=" + r.get("p_vals"));
        out.add("XLSX_PK_PREFIX=");
        out.add("XLSX_PK_LABEL=" + s.columns.get(0));
        out.add("XLSX_EXISTING_TABS_ONLY=" + (r.get("p_existing_tabs_only").equals("Y") ? "Y" : "N"));
        out.add("XLSX_REMOVE_NON_MATCHED_PKS=" + (r.get("p_rem_non_matched_pks").equals("Y") ? "Y" : "N"));
        out.add("XLSX_DOC_ID=" + rep[5]);
        out.add("XLSX_SHEET_LABEL=" + s.name);
        List<String> attr = new ArrayList<String>(), head = new ArrayList<String>();
        for (int i = 0; i < s.columns.size(); i++)
        {
            attr.add("dt=" + s.types.get(i) + ":rf=N:nf=");
            head.add("0:" + letter(i) + ":" + s.columns.get(i));
        }
        out.add("XLSX_HEADER_ATTR=" + String.join("~#", attr));
        out.add(String.join("~#", head));
        for (String[] row : s.rows)
        {
            List<String> f = new ArrayList<String>();
            for (int i = 0; i < s.columns.size(); i++)
                f.add(value(row, i).replace("\n", "!>!"));
            out.add(String.join("~#", f));
        }
        byte[] body = lines(out).getBytes(StandardCharsets.UTF_8);
        Reply reply = new Reply("");
        reply.type = "application/octet-stream";
        if (t[6].equals("Y"))
        {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            java.util.zip.GZIPOutputStream zip = new java.util.zip.GZIPOutputStream(gz);
            zip.write(body);
            zip.close();
            body = gz.toByteArray();
        }
        reply.body = body;
        reply.fileName = "custom_reports_xlsx_stamp_" + rep[1] + (t[6].equals("Y") ? ".gz" : ".dat");
        return reply;
    }

    /** A kept template workbook: a cover sheet that names the report; none for other ids. */
    Reply templateWorkbook(String docId) throws Exception
    {
        for (String[] rep : reports)
            if (!docId.equals("0") && rep[5].equals(docId))
            {
                org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
                wb.createSheet("Cover").createRow(0).createCell(0).setCellValue(rep[4]);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                wb.write(bytes);
                Reply reply = new Reply("");
                reply.body = bytes.toByteArray();
                reply.type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
                reply.fileName = rep[4].replace(" ", "_") + ".xlsx";
                return reply;
            }
        return new Reply("");
    }

    String lookupPage(Request r) throws Exception
    {
        Sheet s = sheet(r);
        StringBuilder sb = new StringBuilder("<h2>Lookup: " + esc(r.get("p_vals")) + "</h2><ul>");
        for (String[] row : s.rows)
            if (String.join(" ", row).contains(r.get("p_vals")))
                sb.append("<li>").append(esc(String.join(" | ", row))).append("</li>");
        return sb.append("</ul>").toString();
    }

    static String fieldName(String column)
    {
        return column.replace(" ", "_");
    }

    /** A fillable PDF form with one text field a column of the sheet. */
    Reply pdfForm(Sheet s) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        com.lowagie.text.Document doc = new com.lowagie.text.Document();
        com.lowagie.text.pdf.PdfWriter writer = com.lowagie.text.pdf.PdfWriter.getInstance(doc, bytes);
        doc.open();
        doc.add(new com.lowagie.text.Paragraph(s.name + " form"));
        for (int i = 0; i < s.columns.size(); i++)
        {
            float y = 760 - 40 * i;
            com.lowagie.text.pdf.PdfContentByte cb = writer.getDirectContent();
            cb.beginText();
            cb.setFontAndSize(com.lowagie.text.pdf.BaseFont.createFont(), 10);
            cb.setTextMatrix(40, y + 6);
            cb.showText(s.columns.get(i));
            cb.endText();
            com.lowagie.text.pdf.TextField field = new com.lowagie.text.pdf.TextField(writer,
                    new com.lowagie.text.Rectangle(150, y, 450, y + 24), fieldName(s.columns.get(i)));
            writer.addAnnotation(field.getTextField());
        }
        doc.close();
        Reply reply = new Reply("");
        reply.body = bytes.toByteArray();
        reply.type = "application/pdf";
        return reply;
    }

    /** One line a column of row data_id (1-based): type:field=value. */
    String workbookData(Sheet s, String dataId) throws Exception
    {
        int n = Integer.parseInt(dataId) - 1;
        if (n < 0 || n >= s.rows.size())
            throw new Exception("Unknown row " + dataId + " of sheet " + s.name);
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < s.columns.size(); i++)
            out.add(s.types.get(i) + ":" + fieldName(s.columns.get(i)) + "=" + value(s.rows.get(n), i));
        return lines(out);
    }

    String keepUpload(Request r)
    {
        byte[] file = r.files.get("p_file");
        if (file == null || file.length == 0)
            return "ERROR: No file was sent";
        String name = r.proc + "/" + (uploads.size() + 1);
        uploads.put(name, file);
        return "Saved " + file.length + " byte(s) as " + name;
    }
}
