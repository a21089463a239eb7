package net.fenlenex.cms;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.annotations.ServletContainerInitializersStarter;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.plus.annotation.ContainerInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/**
 * Runs the web application for a test class: a copy of the built web root (the exploded war that
 * "mvn verify" makes before the tests) in an embedded Jetty on a free port, a fresh database
 * cms_test_NAME for it, and a GreenMail SMTP server that the installation points the system at.
 *
 * <pre>
 * static WebTestSupport cms;
 * &#64;BeforeClass public static void up() throws Exception { cms = WebTestSupport.startInstalled("sites"); }
 * &#64;AfterClass public static void down() throws Exception { cms.stop(); }
 * ... cms.browser().get("/jsp/sites.do"), cms.queryLong("select count(*) from site") ...
 * </pre>
 */
public class WebTestSupport {

    public static final String DB_URL = "jdbc:mysql://127.0.0.1:3306/";
    public static final String DB_USER = "cms_test";
    public static final String DB_PASSWORD = "cms_test";
    public static final String ADMIN = "admin";
    public static final String ADMIN_PASSWORD = "admin-pw";
    public static final String LICENCE = "PERS-0001-0002-0003";

    private final String database;
    private final Path folder;
    private final Path webRoot;
    private Server server;
    private int port;
    private final GreenMail mail;
    private final int smtpPort;
    private Browser browser;

    private WebTestSupport(String name) throws Exception {
        database = System.getProperty("cms.dbprefix", "cms_test_") + name;
        try (Connection c = DriverManager.getConnection(DB_URL, "root", "")) {
            Statement st = c.createStatement();
            st.execute("DROP DATABASE IF EXISTS " + database);
            st.execute("CREATE DATABASE " + database);
            for (String host : new String[] {"localhost", "127.0.0.1"}) {
                st.execute("CREATE USER IF NOT EXISTS '" + DB_USER + "'@'" + host + "' IDENTIFIED BY '" + DB_PASSWORD + "'");
                st.execute("GRANT ALL ON `cms\\_test\\_%`.* TO '" + DB_USER + "'@'" + host + "'");
            }
        }
        folder = Files.createTempDirectory("cms-" + name + "-");
        webRoot = folder.resolve("webapp");
        copy(Path.of(System.getProperty("cms.webapp", "target/cms-1.0")), webRoot);
        // the shipped settings, even where the built web root was installed by a run (jetty:run-exploded)
        Files.copy(Path.of("002_cms/src/main/webapp/WEB-INF/config/settings.xml"),
            webRoot.resolve("WEB-INF/config/settings.xml"), StandardCopyOption.REPLACE_EXISTING);
        smtpPort = freePort();
        mail = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        startServer();
        browser = new Browser();
    }

    /** Server, database and mail server, before the installation. */
    public static WebTestSupport start(String name) throws Exception {
        return new WebTestSupport(name);
    }

    /** Server, database and mail server, installed, with browser() signed in as the administrator. */
    public static WebTestSupport startInstalled(String name) throws Exception {
        WebTestSupport support = new WebTestSupport(name);
        support.install();
        support.browser().login(ADMIN, ADMIN_PASSWORD);
        return support;
    }

    private void startServer() throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext context = new WebAppContext();
        context.setContextPath("/");
        context.setWar(webRoot.toString());
        context.setTempDirectory(Files.createDirectories(folder.resolve("work")).toFile());
        context.setThrowUnavailableOnStartupException(true);
        // the JSP engine, as a container that scans no annotations starts it
        context.setAttribute("org.eclipse.jetty.containerInitializers",
            Arrays.asList(new ContainerInitializer(new JettyJasperInitializer(), null)));
        context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
        context.addBean(new ServletContainerInitializersStarter(context), true);
        server.setHandler(context);
        server.start();
        port = connector.getLocalPort();
    }

    /** Stops the web application and starts it again on the same web root (its settings kept). */
    public void restart() throws Exception {
        server.stop();
        startServer();
        browser = new Browser();
    }

    /** Stops the servers; drops the database and deletes the copy unless -Dcms.keep=true. */
    public void stop() throws Exception {
        server.stop();
        mail.stop();
        if (Boolean.getBoolean("cms.keep")) {
            System.err.println("kept: " + folder + ", database " + database);
            return;
        }
        try (Connection c = DriverManager.getConnection(DB_URL, "root", "")) {
            c.createStatement().execute("DROP DATABASE IF EXISTS " + database);
        }
        try (Stream<Path> files = Files.walk(folder)) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
    }

    /**
     * Installs the system through its forms as a new user does: language, licence number, the
     * installation form (this database, the SMTP server of the test, the administrator). Ends on
     * the login page.
     */
    public void install() throws Exception {
        Browser b = new Browser();
        b.get("/jsp/backoffice");
        b.get("/jsp/backoffice?language=en");
        b.post("/jsp/commitinstall.do", "license", LICENCE);
        Page login = b.post("/jsp/commitinstall.do", installForm());
        assertTrue(login.body, login.body.contains("name=\"_login\""));
    }

    /** The fields of a correct installation form, as name, value pairs (to change one, edit the array). */
    public String[] installForm() {
        return new String[] {"server", "127.0.0.1", "port", "3306", "username", DB_USER,
            "password", DB_PASSWORD, "db_name", database, "smtphost", "127.0.0.1",
            "smtpport", String.valueOf(smtpPort), "admin_login", ADMIN, "admin_password", ADMIN_PASSWORD,
            "max_c", "100", "waiting_time", "1800000", "system_language", "en"};
    }

    /** The browser of the test: after startInstalled, signed in as the administrator. */
    public Browser browser() {
        return browser;
    }

    /** A second browser, with a session of its own. */
    public Browser newBrowser() {
        return new Browser();
    }

    /** http://localhost:PORT, the address of the back office and of a site whose URL is localhost. */
    public String base() {
        return "http://localhost:" + port;
    }

    public int port() {
        return port;
    }

    public String database() {
        return database;
    }

    /** The copy of the web root that the server runs (WEB-INF/config/settings.xml, WEB-INF/log/M1.log). */
    public Path webRoot() {
        return webRoot;
    }

    /** The SMTP server that the installed system sends to: mail().getReceivedMessages(). */
    public GreenMail mail() {
        return mail;
    }

    public int smtpPort() {
        return smtpPort;
    }

    // ---- a site and its users

    /**
     * As the administrator (browser()): a site administrator made on the users screens and the site
     * "localhost" for him made on the sites screens. Returns a new browser signed in as him.
     */
    public Browser siteAdmin(String login, String password) throws Exception {
        browser.get("/jsp/users.do");
        newUser(browser, "2", login, password, "Site", "Admin");
        browser.get("/jsp/sites.do");
        browser.get("/jsp/createsite.do");
        browser.post("/jsp/commitsitesettings.do", "sid", "0", "name", "Site", "url", "localhost",
            "admin", queryString("select ID from users where login = ?", login), "language", "en",
            "system_language", "en", "smtphost", "127.0.0.1", "smtpport", String.valueOf(smtpPort));
        Browser admin = newBrowser();
        assertTrue(admin.login(login, password).body.contains("logout.do"));
        return admin;
    }

    /** A user made by the signed-in user on the main options of a new user (role id as text). */
    public Page newUser(Browser by, String role, String login, String password, String first, String last)
        throws Exception {
        by.get("/jsp/newuser.do");
        return by.upload("/jsp/commituser.do?mark=main", "photo", "", new byte[0], "role", role, "login", login,
            "passwd", password, "firstname", first, "lastname", last, "gender", "true",
            "email", login + "@example.org", "enable", "true");
    }

    /** A group made by the signed-in site administrator on the groups screens; returns its id. */
    public String newGroup(Browser by, String name) throws Exception {
        by.get("/jsp/groups.do");
        by.get("/jsp/editgroup.do?create=1");
        by.post("/jsp/editgroup.do", "mark", "main", "name", name, "notes", "");
        return queryString("select ID from _" + queryString("select ID from site where url = 'localhost'")
            + "_group_of_user where name = ?", name);
    }

    /**
     * As the site administrator of "localhost": a template of the given HTML (module tags in it) made
     * on the templates screens and in the template editor, and a page of it in the site's root, made
     * on the pages screens and published. Returns the page's id; the page is at /en/NAME.
     */
    public String publishedPage(Browser admin, String name, String html) throws Exception {
        String pid = newPage(admin, name, html, "datefrom",
            java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, java.util.Locale.ENGLISH)
                .format(new java.util.Date()), "datetill", "", "publicity", "true", "zindex", "0", "summary", "");
        admin.get("/jsp/viewedit.do?pid=" + pid + "&publish=1&language=en");
        return pid;
    }

    /**
     * As the site administrator of "localhost": a template of the given HTML (editable regions marked
     * with TemplateBeginEditable) made on the templates screens and in the template editor, and a
     * draft page NAME of it in the site's root, made on the pages screens. Returns the page's id.
     */
    public String draftPage(Browser admin, String name, String html) throws Exception {
        return newPage(admin, name, html, "datefrom", "", "datetill", "", "zindex", "0", "summary", "");
    }

    /** The template and the page of publishedPage and draftPage; attributes follow the page's section. */
    private String newPage(Browser admin, String name, String html, String... attributes) throws Exception {
        String site = queryString("select ID from site where url = 'localhost'");
        admin.post("/jsp/savetemplate.do", "create", "true", "name", name, "notes", "", "status", "false");
        String tid = queryString("select ID from _" + site + "_template where name = ?", name);
        admin.post("/templateeditor", "data", html, "name", tid, "type", "template", "language", "en");
        admin.get("/jsp/pages.do");
        admin.get("/jsp/newpage.do");
        admin.upload("/jsp/changepageattr.do?pid=0", "image", "", new byte[0], Stream.concat(Stream.of("name", name,
            "link1", name, "title", name, "section", site), Stream.of(attributes)).toArray(String[]::new));
        admin.post("/jsp/newpage.do", "pid", "0", "tid", tid, "ok", "Create page");
        return queryString("select ID from _" + site + "_page where name = ?", name);
    }

    /**
     * As the signed-in user: the first editable region of a page opened in the editor from the page's
     * edit view (viewedit.do, then SurfEdit's edit button), its text replaced and saved ("Save and
     * close"). Returns the page that follows: the page in its edit view.
     */
    public Page editText(Browser by, String pid, String language, String text) throws Exception {
        by.get("/jsp/viewedit.do?pid=" + pid + "&language=" + language);
        Page editor = by.get("/surfedit?edit=true&pid=" + pid + "&language=" + language + "&number=0");
        assertTrue(editor.body, editor.body.contains("name=\"data\""));
        return by.post("/jsp/surfedit", "applet", "true", "pid", pid, "number", "0", "language", language,
            "saved", "true", "command", "exit", "data", text);
    }

    // ---- the database of the test

    /** A connection to the database of the test (close it). */
    public Connection connect() throws SQLException {
        return DriverManager.getConnection(DB_URL + database, "root", "");
    }

    /** The rows of a query, each an array of its columns as strings; ? are bound to the params. */
    public List<String[]> query(String sql, Object... params) throws SQLException {
        try (Connection c = connect(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<String[]> rows = new ArrayList<>();
            try (ResultSet rs = ps.executeQuery()) {
                int columns = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    String[] row = new String[columns];
                    for (int i = 0; i < columns; i++) {
                        row[i] = rs.getString(i + 1);
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /** The first column of the first row, or null when there is no row. */
    public String queryString(String sql, Object... params) throws SQLException {
        List<String[]> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    public long queryLong(String sql, Object... params) throws SQLException {
        return Long.parseLong(queryString(sql, params));
    }

    // ---- HTTP

    /** A page as the browser got it, after the redirects. */
    public static class Page {
        public final int status;
        public final String url;
        public final String body;

        Page(int status, String url, String body) {
            this.status = status;
            this.url = url;
            this.body = body;
        }

        public String toString() {
            return status + " " + url + "\n" + body;
        }
    }

    /** One browser: its own session cookie; follows redirects. Paths start with "/". */
    public class Browser {
        private final HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager())
            .followRedirects(HttpClient.Redirect.NORMAL).connectTimeout(Duration.ofSeconds(10)).build();

        public Page get(String path) throws IOException, InterruptedException {
            return send(HttpRequest.newBuilder(uri(path)).GET());
        }

        /** A form POST of name, value pairs (a name may come more than once). */
        public Page post(String path, String... fields) throws IOException, InterruptedException {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                if (body.length() > 0) {
                    body.append('&');
                }
                body.append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return send(HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        }

        /**
         * A multipart POST (an upload): name, value pairs of text fields, then one file field with
         * its file name and content.
         */
        public Page upload(String path, String fileField, String fileName, byte[] content, String... fields)
            throws IOException, InterruptedException {
            String boundary = "----cms" + System.nanoTime();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < fields.length; i += 2) {
                body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fields[i]
                    + "\"\r\n\r\n" + fields[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
            }
            body.writeBytes(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
            body.writeBytes(content);
            body.writeBytes(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            return send(HttpRequest.newBuilder(uri(path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())));
        }

        /** The answer to a form POST as bytes (a download). */
        public byte[] download(String path, String... fields) throws IOException, InterruptedException {
            StringBuilder body = new StringBuilder();
            for (int i = 0; i < fields.length; i += 2) {
                body.append(i > 0 ? "&" : "").append(URLEncoder.encode(fields[i], StandardCharsets.UTF_8))
                    .append('=').append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
            }
            return client.send(HttpRequest.newBuilder(uri(path)).header("Content-Type",
                "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        }

        /** Signs in through the login page; returns the page that follows. */
        public Page login(String login, String password) throws IOException, InterruptedException {
            get("/jsp/backoffice");
            return post("/jsp/login.do", "_login", login, "_passwd", password);
        }

        public Page logout() throws IOException, InterruptedException {
            return get("/jsp/logout.do");
        }

        private URI uri(String path) {
            return URI.create(path.startsWith("http") ? path : base() + path);
        }

        private Page send(HttpRequest.Builder request) throws IOException, InterruptedException {
            HttpResponse<byte[]> response = client.send(request.timeout(Duration.ofSeconds(60)).build(),
                HttpResponse.BodyHandlers.ofByteArray());
            Charset charset = StandardCharsets.UTF_8;
            String type = response.headers().firstValue("Content-Type").orElse("");
            int at = type.toLowerCase().indexOf("charset=");
            if (at >= 0) {
                charset = Charset.forName(type.substring(at + 8).trim());
            }
            return new Page(response.statusCode(), response.uri().toString(), new String(response.body(), charset));
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static void copy(Path from, Path to) throws IOException {
        assertTrue("no built web application at " + from + " (the tests run in mvn verify)", Files.isDirectory(from));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path source : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
