package quarivia;
import java.awt.*;
import java.net.*;
import java.util.*;
import javax.swing.*;

/**
 * The phone: main, the Swing window (shown in a frame unless headless or a service) and the API_*
 * functions that WpApiServer dispatches, grouped by part below.
 */
public class QuariVia extends JPanel {
    boolean afterstartdone = false;
    boolean asynccfgsave = false;
    CallInfo asyncrec_call = null;
    boolean asyncrec_statuschanged = false;
    boolean auto_call = false;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    int auto_register = 0;
    int[] blinkiglines = null;
    JButton button1 = new JButton("Connect");
    JButton button2 = new JButton("Call");
    JButton button3 = new JButton("Show log");
    JButton button4 = new JButton("Clear");
    JButton button5 = new JButton("Send SIP");
    String cfgproxyaddress = "";
    String color_background = "";
    String color_buton_background = "";
    String color_buton_foreground = "";
    String color_edit_background = "";
    String color_edit_foreground = "";
    String color_label_background = "";
    String color_label_foreground = "";
    String color_other_foreground = "";
    static String commandline = "";
    PhoneCore common = null;
    Locale deflocale = null;
    Color deftextcolor = null;
    JTextField field_authusername = new JTextField(16);
    JTextField field_callto = new JTextField(16);
    JTextField field_displayname = new JTextField(16);
    JPasswordField field_password = new JPasswordField(16);
    JTextField field_server = new JTextField(16);
    JTextField field_username = new JTextField(16);
    int generatedhkeys = 0;
    boolean hascalltosetting = false;
    boolean isStandalone = false;
    Boolean iscompact = null;
    JButton jButton1 = new JButton("1");
    JButton jButton10 = new JButton("*");
    JButton jButton11 = new JButton("0");
    JButton jButton12 = new JButton("#");
    JButton jButton13 = new JButton("Chat");
    JButton jButton14 = new JButton("Call");
    JButton jButton15 = new JButton("Hang up");
    JButton jButton16 = new JButton("Log");
    JButton jButton17 = new JButton("Hang up");
    JButton jButton18 = new JButton("Accept");
    JButton jButton19 = new JButton("Reject");
    JButton jButton2 = new JButton("2");
    JButton jButton20 = new JButton("Hold");
    JButton jButton21 = new JButton("Mute");
    JButton jButton22 = new JButton("Transfer");
    JButton jButton23 = new JButton("Settings");
    JButton jButton24 = new JButton("Conference");
    JButton jButton25 = new JButton("Voicemail");
    JButton jButton26 = new JButton("Speaker");
    JButton jButton27 = new JButton("Microphone");
    JButton jButton28 = new JButton("");
    JButton jButton29 = new JButton("Log");
    JButton jButton3 = new JButton("3");
    JButton jButton30 = new JButton("Video");
    JButton jButton31 = new JButton("Screen share");
    JButton jButton4 = new JButton("4");
    JButton jButton5 = new JButton("5");
    JButton jButton6 = new JButton("6");
    JButton jButton7 = new JButton("7");
    JButton jButton8 = new JButton("8");
    JButton jButton9 = new JButton("9");
    JCheckBox jCheckBox1 = new JCheckBox("Save settings");
    JLabel jLabel1 = new JLabel("Auth username");
    JLabel jLabel1xx = new JLabel("");
    JLabel jLabel2 = new JLabel("Speaker");
    JLabel jLabel3 = new JLabel("Microphone");
    JLabel jLabel4 = new JLabel("Display name");
    JSlider jSlider1 = new JSlider(0, 100, 50);
    JSlider jSlider2 = new JSlider(0, 100, 50);
    JSlider jSlider3 = new JSlider(0, 100, 50);
    JSlider jSlider4 = new JSlider(0, 100, 50);
    JTextArea jTextArea1 = new JTextArea(6, 30);
    JScrollPane jScrollPane1 = new JScrollPane(jTextArea1);
    JLabel label1 = new JLabel("Password");
    JLabel label2 = new JLabel("Username");
    JLabel label3 = new JLabel("Call to");
    JLabel label4 = new JLabel("Server");
    JLabel label5 = new JLabel("");
    JLabel label7 = new JLabel("");
    LogFrame logframe = null;
    Thread mainthread = null;
    javax.swing.Timer maintimer = null;
    int modulestatus = 0;
    String oldstatustext = "";
    String origproxyaddress = "";
    int runtimerdone = 0;
    String serverdomainandport = "";
    int sipstackstartfrom = 0;
    static int stopfromapi = 0;
    boolean usestatuscolors = false;
    String usr_proxydomainandport = "";
    WpApiServer wpapi = null;
    boolean wpthreadrunning = false;
    boolean wrongserveraddress = false;

    /** Looks for the video tools (ffmpeg 1, ffplay 2: the sum); video is ready when ffmpeg is there. The line is not used (-1). */
    int ProcessCfgvideo(int line) { return Video.tools(common); }
    /** The codec choices (the window has no codec widgets): they go to the fields the media reads. */
    void SetCodec(String codecs) { PhoneCore.codec = codecs; }
    void SetPrefCodec(String codec) { PhoneCore.prefCodec = codec; }
    void SetPrefVCodec(String codec) { PhoneCore.prefVCodec = codec; }
    void SetVCodec(String codecs) { PhoneCore.vCodec = codecs; }

    JFrame frame = null;
    java.util.concurrent.ConcurrentLinkedQueue<String> statusQueue = new java.util.concurrent.ConcurrentLinkedQueue<String>();

    /** Each argument key=value becomes a line of the command line; then the start-up sequence runs. */
    public static void main(String[] args) {
        StringBuilder sb = new StringBuilder("\r\n");
        for (String a : args) sb.append(a).append("\r\n");
        commandline = sb.toString();
        QuariVia phone = new QuariVia();
        PhoneCore settings = new PhoneCore();
        phone.common = settings;
        settings.attach(phone);
        new ConfigInitializer(phone, settings).onInit();
        if (GraphicsEnvironment.isHeadless() || PhoneCore.isService) {
            settings.log(3, "EVENT,running without window");
            return;
        }
        SwingUtilities.invokeLater(() -> phone.showWindow());
    }

    void showWindow() {
        frame = new JFrame(PhoneCore.appName);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosed(java.awt.event.WindowEvent e) { API_Exit(); }
        });
        frame.getContentPane().add(this);
        frame.pack();
        frame.setVisible(true);
    }

    String GetFieldAuthusername() { return field_authusername.getText().trim(); }
    String GetFieldCallto() { return field_callto.getText().trim(); }
    String GetFieldDisplayname() { return field_displayname.getText().trim(); }
    String GetFieldPwd() { return new String(field_password.getPassword()); }
    String GetFieldServer() { return field_server.getText().trim(); }
    String GetFieldUsername() { return field_username.getText().trim(); }
    void SetFieldAuthusername(String s) { field_authusername.setText(s); }
    void SetFieldCallto(String s, boolean fromConfig) { field_callto.setText(s); }
    void SetFieldDisplayname(String s) { field_displayname.setText(s); }
    void SetFieldPwd(String s) { field_password.setText(s); }
    void SetFieldServer(String s, boolean fromConfig, int source) { field_server.setText(s); }
    void SetFieldUsername(String s) { field_username.setText(s); }

    /** Starts the API server, the program's bridge to JavaScript and other programs. */
    void InitJSObj() {
        if (wpapi != null) return;
        new WpApiServer(common).startThreads();
    }
    void LoadSettings() { common.loadStored(); }
    void PutToDebugLog(int level, String text) { common.log(level, text); }
    void LogEnvironment() {
        common.log(3, "EVENT,environment: java " + System.getProperty("java.version") + ", os " + System.getProperty("os.name")
                + ", workdir " + common.workDir + ", datadir " + common.dataDir + ", headless " + GraphicsEnvironment.isHeadless());
    }
    void TranslateGUI() {
        for (Component c : getComponents())
            if (c instanceof AbstractButton) ((AbstractButton) c).setText(common.translate(((AbstractButton) c).getText()));
    }
    URL getDocumentBase() { return null; }
    String getParameter(String name) { String v = common.getString(name, ""); return v.length() > 0 ? v : null; }
    int getParameter(String name, int def) { return common.getInt(name, def); }
    void parseDOCParams(String query) {
        for (String p : query.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) common.setParam(p.substring(0, i), common.unescape(p.substring(i + 1)), true, 2, false);
        }
    }

    /** Status text from any thread; the main timer puts it into the window. */
    void SetStatusText(String text) {
        if (text == null) return;
        statusQueue.add(text);
        if (common.logLevel >= 4) common.log(4, "EVENT,status: " + text);
    }
    /** The main timer's work: queued status texts into the window, and a status resend for a new API client. */
    void QuariviaTick() {
        String s;
        while ((s = statusQueue.poll()) != null) {
            oldstatustext = s;
            label5.setText(s);
            label5.setForeground(usestatuscolors && s.toLowerCase(Locale.ROOT).contains("fail") ? Color.red : deftextcolor == null ? Color.black : deftextcolor);
        }
        if (asyncrec_statuschanged) {
            asyncrec_statuschanged = false;
            if (common.callManager != null) common.callManager.requestStatusUpdate();
        }
    }

    /** Lays out the widgets and wires their actions to the API functions. */
    void jbInit() {
        setLayout(new BorderLayout(4, 4));
        JPanel fields = new JPanel(new GridLayout(0, 2, 4, 2));
        JComponent[] rows = {label4, field_server, label2, field_username, label1, field_password, jLabel1, field_authusername, jLabel4, field_displayname, label3, field_callto};
        for (JComponent c : rows) fields.add(c);
        fields.add(jCheckBox1);
        fields.add(button1);
        JPanel pad = new JPanel(new GridLayout(4, 3, 2, 2));
        JButton[] keys = {jButton1, jButton2, jButton3, jButton4, jButton5, jButton6, jButton7, jButton8, jButton9, jButton10, jButton11, jButton12};
        for (JButton b : keys) {
            pad.add(b);
            b.addActionListener(e -> dialKey(b.getText()));
        }
        JPanel buttons = new JPanel(new GridLayout(0, 4, 2, 2));
        JComponent[] btns = {button2, jButton14, jButton15, jButton17, jButton18, jButton19, jButton20, jButton21, jButton22, jButton24, jButton13, jButton25, jButton30, jButton31, jButton23, jButton16, jButton29, jButton26, jButton27, jButton28};
        for (JComponent c : btns) buttons.add(c);
        JPanel volume = new JPanel(new GridLayout(0, 3, 2, 2));
        volume.add(jLabel2); volume.add(jSlider1); volume.add(jSlider3);
        volume.add(jLabel3); volume.add(jSlider2); volume.add(jSlider4);
        JPanel status = new JPanel(new GridLayout(0, 1));
        status.add(label5); status.add(jLabel1xx); status.add(label7);
        JPanel center = new JPanel(new BorderLayout(4, 4));
        center.add(pad, BorderLayout.WEST);
        center.add(buttons, BorderLayout.CENTER);
        center.add(volume, BorderLayout.SOUTH);
        JPanel debug = new JPanel(new BorderLayout());
        debug.add(jScrollPane1, BorderLayout.CENTER);
        JPanel dbtn = new JPanel(new GridLayout(1, 3));
        dbtn.add(button3); dbtn.add(button4); dbtn.add(button5);
        debug.add(dbtn, BorderLayout.SOUTH);
        JPanel south = new JPanel(new BorderLayout());
        south.add(status, BorderLayout.NORTH);
        south.add(debug, BorderLayout.CENTER);
        add(fields, BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        add(south, BorderLayout.SOUTH);

        button1.addActionListener(e -> connectPressed());
        for (JButton b : new JButton[] {button2, jButton14}) b.addActionListener(e -> API_Call(-1, GetFieldCallto(), -1, 2, 2));
        for (JButton b : new JButton[] {jButton15, jButton17}) b.addActionListener(e -> API_Hangup(-1, ""));
        jButton18.addActionListener(e -> API_Accept(-1, -1, 0, -2, -2));
        jButton19.addActionListener(e -> API_Reject(-1));
        jButton20.addActionListener(e -> API_Hold(-1, !API_IsOnHold(-1)));
        jButton21.addActionListener(e -> API_Mute(-1, !API_IsMuted(-1), -1));
        jButton22.addActionListener(e -> API_TransferDialog());
        jButton24.addActionListener(e -> API_Conf(GetFieldCallto()));
        jButton13.addActionListener(e -> {
            String msg = JOptionPane.showInputDialog(this, "Message to " + GetFieldCallto());
            if (msg != null) API_SendChat(-1, GetFieldCallto(), "", msg, 0);
        });
        for (JButton b : new JButton[] {jButton16, jButton29}) b.addActionListener(e -> API_ShowLog());
        jButton23.addActionListener(e -> chooseDevices());
        jButton25.addActionListener(e -> API_CheckVoicemail(-1));
        jButton26.addActionListener(e -> API_Mute(-1, !common.speakerMuted, 1));
        jButton27.addActionListener(e -> API_Mute(-1, !common.micMuted, 0));
        jButton30.addActionListener(e -> API_SoftphoneVideoCall(GetFieldCallto()));
        jButton31.addActionListener(e -> API_ScreenShare(GetFieldCallto()));
        jSlider1.addChangeListener(e -> API_SetVolume(1, jSlider1.getValue(), -2));
        jSlider3.addChangeListener(e -> API_SetVolume(1, jSlider3.getValue(), -2));
        jSlider2.addChangeListener(e -> API_SetVolume(0, jSlider2.getValue(), -2));
        jSlider4.addChangeListener(e -> API_SetVolume(0, jSlider4.getValue(), -2));
        button3.addActionListener(e -> { synchronized (common.logBuffer) { jTextArea1.setText(common.logBuffer.toString()); } });
        button4.addActionListener(e -> jTextArea1.setText(""));
        button5.addActionListener(e -> API_SendSIP(jTextArea1.getText()));
    }

    void dialKey(String key) {
        if (common.isCallActive()) API_Dtmf(-1, key);
        else field_callto.setText(field_callto.getText() + key);
    }

    /** Connect: register with the entered server, username and password (saved when the box is ticked). */
    void connectPressed() {
        if (jCheckBox1.isSelected()) {
            common.saveSetting("serveraddress", GetFieldServer());
            common.saveSetting("username", GetFieldUsername());
            common.saveSetting("password", GetFieldPwd());
        }
        API_Register(GetFieldServer(), GetFieldUsername(), GetFieldPwd(), GetFieldAuthusername(), GetFieldDisplayname());
    }

    /** Settings: choose the audio and the video device. */
    void chooseDevices() {
        String[] audio = API_GetAudioDeviceList(0).split("\r?\n");
        Object a = JOptionPane.showInputDialog(this, "Audio device", "Settings", JOptionPane.PLAIN_MESSAGE, null, audio, API_GetAudioDevice(0));
        if (a != null) API_SetAudioDevice(-1, a.toString(), 1);
        String[] video = API_GetVideoDeviceList(0, false).split("\r?\n");
        Object v = JOptionPane.showInputDialog(this, "Video device", "Settings", JOptionPane.PLAIN_MESSAGE, null, video, API_GetVideoDevice());
        if (v != null) API_SetVideoDevice(v.toString());
    }

    // ---- Start, log, version and paths ----
    boolean API_AddLog(int level, String text) {
        if (text == null || text.length() < 1) return false;
        common.log(level, "EVENT,API log: " + text);
        return true;
    }
    /** Opens the log window showing the log (not possible without a display). */
    boolean API_ShowLog() {
        if (GraphicsEnvironment.isHeadless()) return false;
        SwingUtilities.invokeLater(() -> {
            if (logframe == null) {
                logframe = new LogFrame(common);
                logframe.setTitle(common.translate("Logs"));
                logframe.setSize(640, 480);
                common.registerWindow(logframe);
            }
            logframe.setVisible(true);
        });
        return true;
    }
    String API_GetVersion() { return PhoneCore.intToStr(PhoneCore.version); }
    String API_GetExeVersion() { return PhoneCore.intToStr(PhoneCore.version); }
    String API_GetBuildNumber() { return PhoneCore.intToStr(PhoneCore.buildNumber); }
    String API_GetBindir() { return common.baseDir; }
    String API_GetWorkdir() { return common.workDir; }
    String API_GetAltWorkdir() { return common.dataDir; }
    String API_GetLogPath() { return common.logPath.length() > 0 ? common.logPath : common.dataDir; }
    /** The web page tells that its GUI started: the phone is no longer treated as stopped. */
    boolean API_GuiStarted() {
        common.guiStopped = false;
        return true;
    }

    // ---- API server: tests, parameters, files, contacts, lists, HTTP, licence, device ----
    String API_Test() { return "OK: API test"; }
    String API_TestEx() {
        return "OK: API test, version " + PhoneCore.intToStr(PhoneCore.version) + ", sip state " + PhoneCore.intToStr(common.sipState)
            + ", api clients " + PhoneCore.intToStr(wpapi == null || wpapi.clients == null ? 0 : wpapi.clients.size());
    }
    String API_TestEcho(String echo) { return echo; }
    String API_TestPrint() {
        String s = "API_TestPrint from " + PhoneCore.appName + " " + PhoneCore.intToStr(PhoneCore.version);
        System.out.println(s);
        common.log(1, "EVENT," + s);
        return s;
    }
    /** A sample with reserved and non-ASCII characters, URL-encoded, for checking a client's decoding. */
    String API_TestEncoded() {
        try { return "OK: " + URLEncoder.encode("a b&c=d?e/f<g>\"h\" \u00e1rv\u00edzt\u0171r\u0151", "UTF-8"); } catch (Throwable t) { return "ERROR: " + t; }
    }
    String API_TestService() { return "OK: " + (PhoneCore.isService ? "service" : "application") + ", api " + (wpapi == null ? "stopped" : "running"); }
    String API_HTTPKeepAlive() { return "OK: keepalive"; }
    boolean API_CheckConnection() { return wpapi != null && !wpapi.terminated; }
    /** A web page (re)loaded: the phone resets its per-session state and resends what is cached. */
    boolean API_IsNewBrowserConnection() {
        if (wpapi != null) wpapi.onNewBrowserSession();
        return wpapi != null;
    }
    /** The state is sent again as notifications (on the next tick). */
    boolean API_RequestStatus() {
        oldstatustext = "";
        asyncrec_statuschanged = true;
        return true;
    }

    /** Several key=value pairs, one per line (or separated by CRLF); each is set as by API_SetParameter. */
    boolean API_SetParameters(String list) {
        boolean any = false;
        for (String p : (list == null ? "" : list).split("CRLF|[\r\n]+")) {
            if (p.indexOf('=') > 0) any |= setApiParam(common.textBefore(p, "=", false), common.textAfter(p, "=", false));
        }
        // the settings are read again as at start, once for all, so the new values take effect
        if (any) new ConfigInitializer(this, common).loadSettings();
        return any;
    }
    boolean API_SetParameter(String param, String value) {
        if (!setApiParam(param, value)) return false;
        // the settings are read again as at start, so the new value takes effect
        new ConfigInitializer(this, common).loadSettings();
        return true;
    }
    /** Set through the API, the value wins over the command line and the config files for every later read. */
    boolean setApiParam(String param, String value) {
        if (param == null || param.trim().length() < 1 || value == null) return false;
        common.setParam(param.trim(), value.trim(), true, 1, true);
        return true;
    }
    String API_GetParameter(String param) { return param == null || param.trim().length() < 1 ? "" : common.getString(param.trim(), ""); }
    String API_GetConfigHash() { return common.fingerprint(new TreeMap<String,String>(common.params) + "|" + new TreeMap<String,String>(common.apiParams) + "|" + new TreeMap<String,String>(common.stored)); }
    boolean API_DelSettings(int level) { return common.resetSettings(level, 40); }

    /** A file name inside the data directory as a path, or "" when the name is empty or the path leaves the directory. */
    String dataFile(String name) {
        if (name == null || name.trim().length() < 1) return "";
        try {
            java.io.File dir = new java.io.File(common.dataDir.length() > 0 ? common.dataDir : ".").getCanonicalFile();
            java.io.File f = new java.io.File(dir, name.trim()).getCanonicalFile();
            return f.getPath().startsWith(dir.getPath() + java.io.File.separator) ? f.getPath() : "";
        } catch (Throwable t) { return ""; }
    }
    boolean API_SaveFile(String name, String content) {
        String f = dataFile(name);
        if (f.length() < 1) return false;
        new java.io.File(f).getParentFile().mkdirs();
        common.writeFile(content == null ? "" : content, f);
        return common.fileExists(f);
    }
    String API_LoadFile(String name) {
        String f = dataFile(name);
        if (f.length() < 1) return "ERROR: invalid file name: " + name;
        if (!common.fileExists(f)) return "ERROR: file not found: " + name;
        return common.readFile(f);
    }
    /** Uploads to the filetransferurl setting (POST, ?filename=NAME). */
    boolean API_SaveFileRemote(String name, String content) {
        if (name == null || name.trim().length() < 1 || PhoneCore.fileTransferUrl.length() < 1) return false;
        try {
            String u = PhoneCore.fileTransferUrl + (PhoneCore.fileTransferUrl.indexOf('?') >= 0 ? "&" : "?") + "filename=" + URLEncoder.encode(name.trim(), "UTF-8");
            return !common.httpRequest(u, content == null ? "" : content, null).startsWith("ERROR");
        } catch (Throwable t) { return false; }
    }
    /** Downloads from the filetransfer_web location (GET of location + NAME). */
    String API_LoadFileRemoteSync(String name) {
        if (name == null || name.trim().length() < 1) return "ERROR: no file name";
        if (PhoneCore.fileTransferWeb.length() < 1) return "ERROR: no file transfer url";
        return common.httpRequest(PhoneCore.fileTransferWeb + name.trim(), null, null);
    }
    /** As API_LoadFileRemoteSync, answered at once; the content follows as notification LOADFILE,NAME,CONTENT. */
    String API_LoadFileRemote(String name) {
        if (name == null || name.trim().length() < 1) return "ERROR: no file name";
        new Thread(() -> common.postNotification("LOADFILE," + name.trim() + "," + API_LoadFileRemoteSync(name), 301), "loadfile").start();
        return "OK: loading " + name.trim();
    }

    // contacts: one per line "name=...;sip=...;phone=...;speeddial=...", stored as the setting "contacts";
    // a contact is found by its name, SIP address or phone number
    static final String[] contactFields = {"name", "sip", "phone", "speeddial"};
    ArrayList<String[]> loadContacts() { return parseContacts(common.getString("contacts", "")); }
    ArrayList<String[]> parseContacts(String list) {
        ArrayList<String[]> l = new ArrayList<String[]>();
        for (String line : (list == null ? "" : list).split("CRLF|[\r\n]+")) {
            String[] c = parseContact(line, null);
            if (c[0].length() > 0 || c[1].length() > 0 || c[2].length() > 0) l.add(c);
        }
        return l;
    }
    String[] parseContact(String s, String[] c) {
        if (c == null) c = new String[] {"", "", "", ""};
        for (String kv : s.split(";")) {
            String k = common.textBefore(kv, "=", false).trim().toLowerCase(Locale.ROOT);
            for (int i = 0; i < 4; i++) if (contactFields[i].equals(k)) c[i] = common.textAfter(kv, "=", false).trim();
        }
        return c;
    }
    String contactLine(String[] c) { return "name=" + c[0] + ";sip=" + c[1] + ";phone=" + c[2] + ";speeddial=" + c[3]; }
    String contactsText(ArrayList<String[]> l) {
        StringBuilder sb = new StringBuilder();
        for (String[] c : l) sb.append(contactLine(c)).append("\r\n");
        return sb.toString();
    }
    boolean saveContacts(ArrayList<String[]> l) {
        common.saveSetting("contacts", contactsText(l));
        return true;
    }
    int findContact(ArrayList<String[]> l, String key) {
        key = key == null ? "" : key.trim();
        for (int i = 0; key.length() > 0 && i < l.size(); i++)
            for (int j = 0; j < 3; j++) if (l.get(i)[j].equalsIgnoreCase(key)) return i;
        return -1;
    }
    synchronized boolean setContactField(String name, int field, String value) {
        if (name == null || name.trim().length() < 1) return false;
        ArrayList<String[]> l = loadContacts();
        int i = findContact(l, name);
        if (i < 0) l.add(new String[] {name.trim(), "", "", ""});
        l.get(i < 0 ? l.size() - 1 : i)[field] = value == null ? "" : value.trim();
        return saveContacts(l);
    }
    String getContactField(String name, int field) {
        ArrayList<String[]> l = loadContacts();
        int i = findContact(l, name);
        return i < 0 ? "" : field < 0 ? contactLine(l.get(i)) : l.get(i)[field];
    }
    synchronized boolean API_SetContacts(String list) { return saveContacts(parseContacts(list)); }
    String API_GetContacts() { return contactsText(loadContacts()); }
    synchronized boolean API_AddContact(String params) {
        String[] c = parseContact(params == null ? "" : params, null);
        if (c[0].length() < 1 && c[1].length() < 1 && c[2].length() < 1) return false;
        ArrayList<String[]> l = loadContacts();
        int i = findContact(l, c[0].length() > 0 ? c[0] : c[1].length() > 0 ? c[1] : c[2]);
        if (i >= 0) l.set(i, c); else l.add(c);
        return saveContacts(l);
    }
    synchronized boolean API_SetContact(String name, String params) {
        if (name == null || name.trim().length() < 1) return false;
        ArrayList<String[]> l = loadContacts();
        int i = findContact(l, name);
        if (i < 0) l.add(parseContact(params == null ? "" : params, new String[] {name.trim(), "", "", ""}));
        else parseContact(params == null ? "" : params, l.get(i));
        return saveContacts(l);
    }
    String API_GetContact(String name) { return getContactField(name, -1); }
    synchronized boolean API_DelContact(String name) {
        ArrayList<String[]> l = loadContacts();
        int i = findContact(l, name);
        if (i < 0) return false;
        l.remove(i);
        return saveContacts(l);
    }
    boolean API_SetContactName(String name, String value) { return setContactField(name, 0, value); }
    boolean API_SetContactSIP(String name, String value) { return setContactField(name, 1, value); }
    boolean API_SetContactPhone(String name, String value) { return setContactField(name, 2, value); }
    boolean API_SetContactSpeedDial(String name, String value) { return setContactField(name, 3, value); }
    String API_GetContactName(String name) { return getContactField(name, 0); }
    String API_GetContactSIP(String name) { return getContactField(name, 1); }
    String API_GetContactPhone(String name) { return getContactField(name, 2); }
    String API_GetContactSpeedDial(String name) { return getContactField(name, 3); }
    /** Users (separated by comma, semicolon or line) that are not contacts yet are added, with their name as SIP address. */
    synchronized boolean API_PushContactlist(String userlist) {
        ArrayList<String[]> l = loadContacts();
        for (String u : (userlist == null ? "" : userlist).split("CRLF|[,;\r\n]+"))
            if (u.trim().length() > 0 && findContact(l, u) < 0) l.add(new String[] {u.trim(), u.trim(), "", ""});
        return saveContacts(l);
    }

    // block and allow lists: comma separated numbers or users, the config keys blacklist and whitelist
    boolean setList(boolean black, String list) {
        list = list == null ? "" : list.trim();
        if (black) common.blacklist = list; else common.whitelist = list;
        common.saveSetting(black ? "blacklist" : "whitelist", list);
        return true;
    }
    synchronized boolean addToList(boolean black, String entry) {
        String list = black ? common.blacklist : common.whitelist;
        if (entry == null || entry.trim().length() < 1) return false;
        for (String x : list.split(",")) if (x.trim().equalsIgnoreCase(entry.trim())) return true;
        return setList(black, list.trim().length() > 0 ? list.trim() + "," + entry.trim() : entry.trim());
    }
    boolean API_SetBlacklist(String list) { return setList(true, list); }
    String API_GetBlacklist() { return common.blacklist; }
    boolean API_AddToBlacklist(String entry) { return addToList(true, entry); }
    boolean API_SetWhitelist(String list) { return setList(false, list); }
    String API_GetWhitelist() { return common.whitelist; }
    boolean API_AddToWhitelist(String entry) { return addToList(false, entry); }

    // HTTP requests to any HTTP server: the answer body, or "ERROR: ..."
    String API_HTTPGet(String url) { return url == null || url.trim().length() < 1 ? "ERROR: no url" : common.httpRequest(url, null, null); }
    String API_HTTPPost(String url, String data) { return url == null || url.trim().length() < 1 ? "ERROR: no url" : common.httpRequest(url, data == null ? "" : data, null); }
    /** GET without data, POST with data. */
    String API_HTTPReq(String url, String data) { return data == null || data.length() < 1 ? API_HTTPGet(url) : API_HTTPPost(url, data); }
    /** As API_HTTPReq, answered at once; the answer follows as notification HTTPANSWER,URL,ANSWER. */
    String API_HTTPReqAsync(String url, String data) {
        if (url == null || url.trim().length() < 1) return "ERROR: no url";
        new Thread(() -> common.postNotification("HTTPANSWER," + url.trim() + "," + API_HTTPReq(url, data), 302), "httpreq").start();
        return "OK: request sent";
    }
    String API_HTTPReqAsyncFavafone(String url, String data) { return API_HTTPReqAsync(url, data); }

    // licence: the phone stays in demo mode; a key is stored and checked for its form only
    boolean API_HasLicenseLimit() { return !PhoneCore.isLicenseOk(); }
    boolean API_LcExpired() { return common.licenseStatus == 1; }
    /** Stores the key; licenseStatus 2 when it looks like a key, else 1; the dialog shows on the next start. */
    boolean API_EnterLicKey(String key) {
        key = key == null ? "" : key.trim();
        boolean looksValid = key.matches("[A-Za-z0-9][A-Za-z0-9\\-]{14,62}[A-Za-z0-9]");
        common.licenseStatus = looksValid ? 2 : 1;
        common.saveSetting("lickey", key);
        common.saveInt("licensestatus", common.licenseStatus);
        return looksValid;
    }
    boolean API_CanShowLicKeyUserInput() { return !PhoneCore.isLicenseOk() && !PhoneCore.isService && !GraphicsEnvironment.isHeadless(); }

    // device and state
    /** A random id made once and kept with the settings. */
    synchronized String API_GetDeviceID() {
        String id = common.getString("deviceid", "").trim();
        if (id.length() < 1) {
            id = UUID.randomUUID().toString();
            common.saveSetting("deviceid", id);
        }
        return id;
    }
    /** True when the user's number (username) is configured. */
    boolean API_NumExists() { return common.getString("username", "").trim().length() > 0; }
    boolean API_SetSSID(String ssid) {
        common.ssidVal = ssid == null ? "" : ssid.trim();
        common.saveSetting("ssidval", common.ssidVal);
        return true;
    }
    /** Keeps the changed numbers; xdidchange then counts the next three starts down. */
    boolean API_SetDIDChange(String did1, String did2, String fromcode) {
        if (did1 == null || did1.trim().length() < 1) return false;
        common.saveSetting("did1", did1.trim());
        common.saveSetting("did2", did2 == null ? "" : did2.trim());
        common.saveSetting("didfromcode", fromcode == null ? "" : fromcode.trim());
        common.xdidChange = 3;
        common.saveInt("xdidchange", common.xdidChange);
        return true;
    }
    /** Once, after ten successful calls. */
    boolean API_NeedRatingRequest() {
        if (common.allSuccCallCount < 10 || common.getBool("ratingrequested", false)) return false;
        common.saveSetting("ratingrequested", "true");
        return true;
    }
    boolean API_IsEncrypted() { return PhoneCore.encrypt; }
    /** The settings were cleared or the phone is stopping: the client should start it again. */
    boolean API_ShouldReset() { return common.settingsCleared || common.stopping; }
    boolean API_ShouldResetBeforeCall() { return API_ShouldReset() || common.sipState < 2; }
    /** No call is active or pending, so stopping the phone loses nothing. */
    boolean API_MightStop() { return !common.isCallActive() && !common.isCallPending(); }
    /** The adbtlc codes 914 (A) and 741 (B): the change is kept with the settings; the licence is not touched. */
    boolean API_SetAChange() { common.saveSetting("abchange", "A"); return true; }
    boolean API_SetBChange() { common.saveSetting("abchange", "B"); return true; }

    // notifications
    boolean API_JSSendTest(int count) {
        for (int i = 1; i <= count; i++) common.postNotification("TEST," + PhoneCore.intToStr(i) + "," + PhoneCore.intToStr(count), 303);
        return count > 0;
    }
    String API_Poll() { return common.takeNotifications(); }
    String API_PollSync() { return API_Poll(); }

    // ---- SIP stack and registration ----
    boolean noUnregister = false;

    Registrar account() { return Registrar.main(common); }
    boolean API_StartStack() { return common.sipStack.start(); }
    /** Starts the stack and registers with what is set (unless register is false). */
    boolean API_Start() {
        if (!API_StartStack()) return false;
        Registrar r = account();
        r.load();
        return !common.getBool("register", true) || r.server.length() < 1 || r.username.length() < 1 || r.register();
    }
    boolean API_Start2() { return API_Start(); }
    /** Unregisters, restarts the stack and registers again the accounts that were registered. */
    boolean API_ReStart() {
        java.util.List<Registrar> was = new ArrayList<Registrar>();
        if (common.registrar != null) for (Registrar r : common.registrar.all()) if (r.wanted) { was.add(r); r.unregister(); }
        for (Registrar r : was) r.waitDone(2000);
        common.sipStack.stop();
        boolean ok = API_StartStack();
        for (Registrar r : was) r.register();
        return ok;
    }
    /** Unregisters (waiting for the answer unless fast) and stops the SIP stack; the program keeps running. */
    boolean API_Stop(int fast) {
        API_Unregister(fast > 0 ? 0 : 1);
        common.sipStack.stop();
        return true;
    }
    /** Unregisters (unless API_NoUnregister was called), stops the stack and ends the program. */
    boolean API_Exit() {
        common.log(3, "EVENT,exit");
        if (!noUnregister) API_Unregister(1);
        common.sipStack.stop();
        new Thread(() -> { PhoneCore.sleep(300); System.exit(0); }, "exit").start();
        return true;
    }
    boolean API_ExitEx() { return API_Exit(); }
    boolean API_NoUnregister() { noUnregister = true; return true; }
    boolean API_SetCredentials(String server, String username, String password, String authname, String displayname) {
        if (server.length() > 0) SetFieldServer(server, false, 1);
        SetFieldUsername(username);
        SetFieldPwd(password);
        SetFieldAuthusername(authname);
        SetFieldDisplayname(displayname);
        common.md5Auth = "";
        account().load();
        return true;
    }
    /** Credentials with md5 = MD5(username:realm:password) instead of the password. */
    boolean API_SetCredentialsMD5(String server, String username, String md5, String realm) {
        if (server.length() > 0) SetFieldServer(server, false, 1);
        SetFieldUsername(username);
        SetFieldPwd("");
        common.md5Auth = md5;
        common.realm = realm;
        account().load();
        return true;
    }
    /** Takes the credentials that are given, then registers. */
    boolean API_Register(String server, String username, String password, String authname, String displayname) {
        if (username.length() > 0) API_SetCredentials(server, username, password, authname, displayname);
        else if (server.length() > 0) SetFieldServer(server, false, 1);
        return API_RegisterNoParam();
    }
    boolean API_RegisterNoParam() {
        Registrar r = account();
        r.load();
        return r.register();
    }
    /** Extra accounts "server,username,password[,authname[,displayname]]" separated by ';' (licence level above 30). */
    boolean API_RegisterEx(String accounts) {
        if (common.licenseLevel <= 30) {
            common.log(2, "WARNING,extra accounts need a licence");
            return false;
        }
        Registrar main = account();
        boolean ok = true;
        for (String a : accounts.split("[;\r\n]+")) {
            String[] f = (a + ",,,,").split(",", -1);
            if (f[0].trim().length() < 1 || f[1].trim().length() < 1) continue;
            Registrar r = main.find(f[1].trim(), f[0].trim());
            if (r == main) continue;
            if (r == null) main.extra.add(r = new Registrar(common));
            r.server = f[0].trim(); r.username = f[1].trim(); r.password = f[2].trim(); r.authUsername = f[3].trim(); r.displayName = f[4].trim();
            ok &= r.register();
        }
        return ok;
    }
    /** Unregisters all accounts; waitfor 1 waits for the answers. */
    boolean API_Unregister(int waitfor) {
        if (common.registrar == null) return false;
        boolean sent = false;
        for (Registrar r : common.registrar.all()) sent |= r.unregister();
        if (waitfor > 0) for (Registrar r : common.registrar.all()) r.waitDone(common.waitForUnregister > 0 ? common.waitForUnregister : 3000);
        return sent;
    }
    /** Unregisters one account (the main one when account is empty); stopallsessions 1 also ends all calls. */
    boolean API_Unregister(String account, String server, int waitfor, int stopallsessions) {
        if (stopallsessions > 0) API_Hangup(-2, "");
        Registrar r = common.registrar == null || account.length() < 1 ? common.registrar : common.registrar.find(account, server);
        if (r == null) return false;
        boolean sent = r.unregister();
        if (waitfor > 0) r.waitDone(3000);
        return sent;
    }
    /** Unregisters and clears username, password and MD5 credentials, also from the saved settings. */
    boolean API_ClearCredentials() {
        Registrar r = account();
        r.unregister();
        SetFieldUsername("");
        SetFieldPwd("");
        SetFieldAuthusername("");
        common.md5Auth = "";
        r.username = r.password = r.authUsername = r.md5 = "";
        common.saveSetting("username", "");
        common.saveSetting("password", "");
        return true;
    }
    /** Sets the SIP server address; true when it resolves. */
    boolean API_ServerInit(String address) {
        SetFieldServer(address, false, 1);
        common.serverAddress = address;
        account().load();
        return address.length() > 0 && !SipStack.address(address).isUnresolved();
    }
    boolean API_IsRegistered() { return common.registrar != null && common.registrar.status == Registrar.REGISTERED; }
    boolean API_IsRegisteredEx() {
        if (common.registrar != null) for (Registrar r : common.registrar.all()) if (r.status == Registrar.REGISTERED) return true;
        return false;
    }
    /** The stack runs and the registration that is wanted is up. */
    boolean API_IsOnline() { return common.sipState >= 2 && (common.registrar == null || !common.registrar.wanted || API_IsRegistered()); }
    String API_GetRegFailReason(boolean extended) { return common.registrar == null ? "" : common.registrar.failText(extended); }
    Registrar findAccount(String domain, String username, String sipusername, boolean strict) {
        String u = username.length() > 0 ? username : sipusername;
        if (common.registrar == null || u.length() < 1) return common.registrar;
        return common.registrar.find(u, strict ? domain : "");
    }
    int API_GetAccountRegState(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        Registrar r = findAccount(domain, username, sipusername, strict);
        return r == null ? Registrar.NONE : r.status;
    }
    String API_GetAccountRegStateString(String domain, String proxy, String username, String sipusername, boolean pushnotify, boolean strict) {
        Registrar r = findAccount(domain, username, sipusername, strict);
        return r == null ? "Not registered" : r.statusText;
    }
    String API_GetProfileStatusText(String username) { return API_GetAccountRegStateString("", "", username, "", false, false); }
    String API_GetMySIPURI(boolean all) {
        Registrar m = account();
        if (m.username.length() < 1) m.load();
        StringBuilder sb = new StringBuilder();
        for (Registrar r : all ? m.all() : java.util.List.of(m)) sb.append(sb.length() > 0 ? "," : "").append(r.uri());
        return sb.toString();
    }
    /** Sends a keep-alive to the server (the registrar's when empty) now and then every keepaliveival seconds (25 by default). */
    boolean API_NATKeepAlive(String server) {
        Registrar r = calls().account();
        r.keepAliveTarget = server.length() > 0 ? server : r.proxy.length() > 0 ? r.proxy : r.server;
        if (!API_StartStack() || !common.sipStack.keepAlive(r.keepAliveTarget)) return false;
        r.keepAliveAt = PhoneCore.now() + (common.keepAliveInterval > 0 ? common.keepAliveInterval : 25) * 1000;
        return true;
    }
    /** Sends OPTIONS to username@server (the server itself without username); the answer comes as CAPABILITY,uri,code,reason,allowed methods. */
    boolean API_CapabilityRequest(String server, String username) {
        Registrar r = calls().account();
        String srv = server.length() > 0 ? server : r.server;
        if (srv.length() < 1 || !API_StartStack()) return false;
        String uri = "sip:" + (username.length() > 0 ? username + "@" : "") + srv;
        SipStack.Msg m = common.sipStack.request("OPTIONS", uri, r);
        m.add("Accept", "application/sdp");
        return common.sipStack.send(m, r, (req, res) -> {
            if (res.code >= 200) common.postNotification("CAPABILITY," + uri + "," + res.code + "," + res.reason + "," + String.join(", ", res.getAll("Allow")), 273);
        });
    }

    // ---- Calls: place, receive, control, lines, state, SIP details ----
    CallManager calls() { return common.callManager; }
    static String dir(int direction, String def) { return direction >= 0 && direction < CallManager.DIRS.length ? CallManager.DIRS[direction] : def; }
    boolean API_Call(int line, String peer, int calltype, int audiodirection, int videodirection) { return calls().dial(line, peer, dir(audiodirection, "sendrecv")) != null; }
    boolean API_CallEx(int line, String peer, int calltype) { return API_Call(line, peer, calltype, 2, 2); }
    boolean API_Accept(int line, int calltype, int strict, int audiodirection, int videodirection) { return calls().accept(calls().find(line, 1 << CallManager.INCOMING)); }
    boolean API_Reject(int line) { return API_RejectEx(line, ""); }
    /** Rejects with the reason phrase, or with "486 Busy" code and phrase (603 Decline by default). */
    boolean API_RejectEx(int line, String reasontext) { return calls().reject(calls().find(line, 1 << CallManager.INCOMING), reasontext); }
    boolean API_Ignore(int line) { return calls().ignore(calls().find(line, 1 << CallManager.INCOMING)); }
    boolean API_Forward(int line, String peer) { return calls().forward(calls().find(line, 1 << CallManager.INCOMING), peer); }
    /** BYE, CANCEL while ringing out, reject while ringing in; line -2 ends all calls. */
    boolean API_Hangup(int line, String reasontext) {
        boolean ok = false;
        if (line == -2) for (CallInfo c : calls().all(CallManager.BUSY)) ok |= calls().hangup(c, reasontext);
        return line == -2 ? ok : calls().hangup(calls().find(line, CallManager.BUSY), reasontext);
    }
    boolean API_Hold(int line, boolean hold) { return calls().hold(calls().find(line, CallManager.INCALL), hold ? "sendonly" : "sendrecv"); }
    /** direction: 0 inactive, 1 (and -1) sendonly, 2 sendrecv (resume), 3 recvonly; media: audio only here. */
    boolean API_Hold(int line, int direction, int media) { return calls().hold(calls().find(line, CallManager.INCALL), dir(direction, "sendonly")); }
    boolean API_HoldChange(int line) { return API_Hold(line, !API_IsOnHold(line)); }
    boolean API_IsOnHold(int line) {
        CallInfo c = calls().find(line, CallManager.INCALL);
        return c != null && c.localHold;
    }
    boolean API_Transfer(int line, String peer, int calltype) { return calls().transfer(calls().find(line, CallManager.INCALL), peer); }
    /** Asks for the transfer target in the window (not possible without a display). */
    boolean API_TransferDialog() {
        if (GraphicsEnvironment.isHeadless()) return false;
        String to = JOptionPane.showInputDialog(this, common.translate("Transfer to"));
        return to != null && API_Transfer(-1, to, -2);
    }
    boolean API_Dtmf(int line, String dtmf) { return calls().dtmf(calls().find(line, CallManager.INCALL), dtmf == null ? "" : dtmf.trim()); }
    boolean API_Info(int line, String msg) { return calls().info(calls().find(line, CallManager.INCALL), "text/plain", msg); }
    boolean API_SendUSSD(int line, String method, String ussd) { return ussd.length() > 0 && calls().ussd(calls().find(line, CallManager.INCALL), method, ussd); }

    boolean API_SetLine(int line) {
        if (line < 1 || line > calls().maxLines()) return false;
        calls().curLine = line;
        return true;
    }
    int API_GetLine() { return calls().curLine; }
    /** The line by number, Call-ID or peer. */
    boolean API_SetLineEx(String line) {
        int l = PhoneCore.parseInt(line.trim(), 0) > 0 ? PhoneCore.parseInt(line.trim(), 0) : CallIDToLine(line.trim());
        for (CallInfo c : calls().all(CallManager.BUSY)) if (l < 1 && c.peer.equals(line.trim())) l = c.line;
        return API_SetLine(l);
    }
    String LineToCallID(int line) {
        CallInfo c = calls().find(line, CallManager.ANY);
        return c == null ? "" : c.callId;
    }
    /** The line of the call with this Call-ID, 0 when none. */
    int CallIDToLine(String callid) {
        CallInfo c = calls().byCallId(callid, CallManager.ANY);
        return c == null ? 0 : c.line;
    }
    /** The Call-ID that the next call takes: the one given, else a new one. */
    String API_NextCallID(String callid) {
        if (callid.trim().length() > 0) calls().nextCallId = callid.trim();
        else if (calls().nextCallId.length() < 1) calls().nextCallId = SipStack.token(20) + "@quarivia";
        return calls().nextCallId;
    }
    /** A parameter of a line (line <= 0: all lines) that its calls read before the setting (customsipheader, dtmfmode, ...). */
    boolean API_SetLineParameter(int line, String param, String value, int permanent) { return calls().setParam(line, param.trim().toLowerCase(Locale.ROOT), value, permanent > 0); }
    String API_GetLineParameter(int line, String param) {
        String p = param.trim().toLowerCase(Locale.ROOT);
        return calls().lineParam(Math.max(0, line), p, calls().lineParam(0, p, common.getString(p, "")));
    }

    /** The state of the line's call (CallManager.IDLE..FINISHED); not strict: of the call the line stands for. */
    int API_GetStatus(int line, int strict) {
        CallInfo c = strict > 0 ? calls().lineCall(line) : calls().find(line, CallManager.BUSY);
        if (c == null) c = calls().lineCall(line);
        return c == null ? CallManager.IDLE : c.status;
    }
    int API_GetLineStatus(int line) { return API_GetStatus(line, 1); }
    String API_GetLineStatusText(int line) {
        CallInfo c = calls().lineCall(line);
        return c == null ? CallManager.TEXT[0] : calls().text(c);
    }
    /** line,status text,peer,peer name,direction,call-id,codec,seconds connected,reason */
    String API_GetLineDetails(int line) {
        CallInfo c = calls().lineCall(line);
        return c == null ? "" : calls().details(c);
    }
    /** The call that matters most (ringing in, connected, being set up) as "status text,peer", else the registration status. */
    String API_GetGlobalStatus() {
        CallInfo c = calls().find(-1, 1 << CallManager.INCOMING);
        if (c == null) c = calls().find(-1, CallManager.INCALL);
        if (c == null) c = calls().find(-1, CallManager.PENDING);
        if (c != null) return calls().text(c) + "," + c.peer;
        return common.registrar == null ? CallManager.TEXT[0] : common.registrar.statusText;
    }
    boolean API_IsInCall() { return common.isCallActive(); }
    int API_GetCurrentConnectedCallCount() { return calls().all(CallManager.INCALL).size(); }
    String API_GetLastCallDetails() { return calls().lastCallDetails; }
    String API_GetDiscReasonText(String line) {
        CallInfo c = PhoneCore.parseInt(line.trim(), 0) > 0 ? calls().lineCall(PhoneCore.parseInt(line.trim(), 0)) : null;
        return c != null ? c.reason : calls().lastReason;
    }
    String API_GetCallerID(int line) {
        CallInfo c = calls().find(line, 1 << CallManager.INCOMING);
        if (c == null) c = calls().find(line, CallManager.ANY);
        return c == null ? "" : c.peer;
    }
    String API_GetIncomingDisplay(int line) {
        CallInfo c = calls().find(line, 1 << CallManager.INCOMING);
        return c == null ? "" : c.peerName.length() > 0 ? c.peerName : c.peer;
    }

    boolean API_SetUUI(int line, String value, int fortarget) { return calls().setParam(line, "sip_uui", value.trim(), true); }
    /** "Name: value" headers (CRLF-separated) for the INVITEs and answers of a line (line <= 0: all lines); empty: cleared. */
    boolean API_SetSIPHeader(int line, String hdr) {
        int l = Math.max(0, line);
        return calls().setParam(l, "customsipheader", hdr.trim().length() < 1 ? "" : common.mergeList(calls().lineParam(l, "customsipheader", ""), hdr, false), true);
    }
    /** An SDP line for the session (type 0) or the audio section (type 1); empty: cleared. */
    boolean API_SetSDPField(int line, String field, int type) {
        int l = Math.max(0, line);
        String key = type == 1 ? "customsdpmediafield" : "customsdpfield";
        return calls().setParam(l, key, field.trim().length() < 1 ? "" : common.mergeList(calls().lineParam(l, key, ""), field, true), true);
    }
    String API_GetSIPHeader(int line, String hdr) { return calls().header(calls().find(line, CallManager.ANY), hdr, false); }
    String API_GetSIPHeaderInternal(int line, String hdr) { return calls().header(calls().find(line, CallManager.ANY), hdr, true); }
    String API_GetSDPField(int line, String field) { return CallManager.sdpField(calls().find(line, CallManager.ANY), field); }
    /** dir 0 received, 1 sent; type 0 any message, 1 INVITE, 2 response. */
    String API_GetSIPMessage(int line, int dir, int type) { return calls().message(calls().find(line, CallManager.ANY), dir, type); }
    String API_GetLastRecSIPMessage(String line) {
        int l = PhoneCore.parseInt(line.trim(), 0);
        SipStack.Msg m = calls().lastRecv;
        return l > 0 ? calls().message(calls().lineCall(l), 0, 0) : m == null ? "" : m.toString();
    }
    String API_GetLastRecInvite() { return calls().lastRecInvite == null ? "" : calls().lastRecInvite.toString(); }
    String API_GetLastSentInvite() { return calls().lastSentInvite == null ? "" : calls().lastSentInvite.toString(); }
    /** msg: a method (in the line's dialog, or to target), or a whole SIP message; body as text/plain. */
    boolean API_SendSIPMessage(int line, String msg, String body, String account, String target) {
        if (msg.contains("SIP/2.0")) return API_SendSIP(msg);
        return calls().sendRequest(target.trim().length() > 0 ? null : calls().find(line, CallManager.BUSY), msg, body, "text/plain", account.trim(), target);
    }
    boolean API_SendSIP(String msg) { return msg.trim().length() > 0 && calls().sendRaw(msg); }
    /** The RTP header extension (profile, hex data) of the line's calls (line <= 0: all lines); empty: none. */
    boolean API_RTPHeaderExtension(int line, int profile, String extension) {
        String hex = extension.trim().length() < 1 ? "" : String.format("%04x", profile & 0xffff) + extension.trim();
        if (!calls().setParam(line, "rtpheaderextension", hex, true)) return false;
        for (CallInfo c : calls().all(CallManager.BUSY)) if (line <= 0 || c.line == line) c.rtpExtension = CallManager.extension(hex);
        return true;
    }
    /** ED-137 push-to-talk: the RTP header extension (profile 0x0167) with PTT type (3 bits), squelch bit and PTT id (6 bits). */
    boolean API_ED137PTT(int line, int ptt, int pttid) {
        return API_RTPHeaderExtension(line, 0x0167, String.format("%08x", (ptt & 7) << 29 | (Math.max(0, pttid) & 0x3f) << 22));
    }

    // ---- Audio: mute, volume, devices, conference, recording, sounds ----
    // dev: 0 microphone, 1 speaker, 2 ringer (-1: microphone and speaker); direction of mute: 0 microphone,
    // 1 speaker, 2 both, other values the microphone. Line < 1: all lines.
    volatile int soundRun = 0;  // a new local sound or API_PlaySound(0) ends the one playing

    /** Lets the user choose microphone and speaker (needs a display). */
    boolean API_AudioDevice() {
        if (GraphicsEnvironment.isHeadless()) return false;
        SwingUtilities.invokeLater(() -> {
            for (int dev = 0; dev < 2; dev++) {
                Object a = JOptionPane.showInputDialog(this, dev == 0 ? "Microphone" : "Speaker", "Audio device", JOptionPane.PLAIN_MESSAGE,
                    null, API_GetAudioDeviceList(dev).split("\r\n"), API_GetAudioDevice(dev));
                if (a != null) API_SetAudioDevice(dev, a.toString(), 1);
            }
        });
        return true;
    }
    /** Conference: with a peer that call is placed first (calls); the lines' audio is mixed here. */
    boolean API_Conf(String peer) { return API_ConfEx(-1, peer, true, -1); }
    boolean API_ConfEx(int line, String peer, boolean add, int confline) {
        boolean done = false;
        if (peer != null && peer.trim().length() > 0) {
            // a peer is called into the conference, which then holds all the calls
            CallInfo c = calls().dial(-1, peer.trim(), "sendrecv");
            if (c == null) return false;
            c.conference = add;
            done = true;
            line = -1;
        }
        for (CallInfo c : common.mediaCalls) if (line < 1 || c.line == line || c.line == confline) {
            c.conference = add;
            done = true;
        }
        return done;
    }
    String API_GetAudioDevice(int dev) {
        String n = dev == 0 ? common.audioDeviceIn : dev == 2 ? common.audioDeviceRing : common.audioDeviceOut;
        if (n.length() > 0) return n;
        java.util.List<javax.sound.sampled.Mixer.Info> l = CallChannel.devices(dev != 0);
        return l.isEmpty() ? "" : l.get(0).getName();
    }
    /** The device names, one a line. */
    String API_GetAudioDeviceList(int dev) {
        Set<String> names = new LinkedHashSet<String>();
        for (int out = 0; out < 2; out++)
            if (out == 0 ? dev != 1 && dev != 2 : dev != 0) for (javax.sound.sampled.Mixer.Info m : CallChannel.devices(out == 1)) names.add(m.getName());
        return String.join("\r\n", names);
    }
    /** Chooses a device by name (or a part of it; "" or "default": the default device); false when none has that name. */
    boolean API_SetAudioDevice(int dev, String name, int immediate) {
        name = name == null ? "" : name.trim();
        boolean reset = name.length() < 1 || name.equalsIgnoreCase("default");
        javax.sound.sampled.Mixer.Info in = CallChannel.findDevice(name, false), out = CallChannel.findDevice(name, true);
        if (!reset && (dev == 0 ? in == null : dev > 0 ? out == null : in == null && out == null)) {
            common.log(2, "ERROR,no audio device " + name);
            return false;
        }
        if (dev < 1 && (reset || in != null)) common.saveSetting("audiodevicein", common.audioDeviceIn = reset ? "" : in.getName());
        if ((dev < 0 || dev == 1) && (reset || out != null)) common.saveSetting("audiodeviceout", common.audioDeviceOut = reset ? "" : out.getName());
        if (dev == 2) common.saveSetting("audiodevicering", common.audioDeviceRing = reset ? "" : out.getName());
        if (immediate > 0 || common.changeAudioDevImmediate)
            for (CallInfo c : common.mediaCalls) {
                if (c.callChannel != null) c.callChannel.reopen = true;
                if (c.sessionChannel != null) c.sessionChannel.reopen = true;
            }
        return true;
    }
    int API_GetVolume(int dev, int line) { return dev == 0 ? common.micVolume : dev == 2 ? common.ringVolume : common.speakerVolume; }
    /** Volume 0..100 (100: the level as it comes, 50: half). */
    boolean API_SetVolume(int dev, int volume, int line) {
        volume = Math.max(0, Math.min(100, volume));
        if (dev == 0) common.saveInt("micvolume", common.micVolume = volume);
        else if (dev == 2) common.saveInt("ringvolume", common.ringVolume = volume);
        else common.saveInt("speakervolume", common.speakerVolume = volume);
        return true;
    }
    void LoadVolumeSettings(boolean speaker) {
        int v = speaker ? (common.speakerVolume = common.loadVolume(true, common.speakerVolume)) : (common.micVolume = common.loadVolume(false, common.micVolume));
        for (JSlider s : speaker ? new JSlider[] {jSlider1, jSlider3} : new JSlider[] {jSlider2, jSlider4}) if (s != null) s.setValue(v);
    }
    /** Is the microphone muted (for all lines or on this line)? */
    boolean API_IsMuted(int line) {
        if (common.micMuted || line < 1) return common.micMuted;
        for (CallInfo c : common.mediaCalls) if (c.line == line && c.micMuted) return true;
        return false;
    }
    boolean API_IsSpeaking() { return API_VAD(-1); }
    /** Voice activity of the local side (the microphone) on the line. */
    boolean API_VAD(int line) {
        for (CallInfo c : common.mediaCalls) if ((line < 1 || c.line == line) && c.sessionChannel != null && c.sessionChannel.isSpeaking()) return true;
        return false;
    }
    boolean API_Mute(int line, boolean mute, int direction) {
        boolean mic = direction != 1, spk = direction == 1 || direction == 2, found = line < 1;
        if (line < 1) {
            if (mic) common.micMuted = mute;
            if (spk) common.speakerMuted = mute;
        }
        for (CallInfo c : common.mediaCalls) if (line < 1 || c.line == line) {
            if (mic) c.micMuted = mute && line > 0;
            if (spk) c.speakerMuted = mute && line > 0;
            found = true;
        }
        return found;
    }
    boolean API_MuteEx(int line, boolean mute, int direction) { return API_Mute(line, mute, direction); }
    /**
     * Plays a WAV file (none with isring: the built-in ring tone) on the local device (islocal) and/or into the
     * calls (toremotepeer); looping repeats it; start 0 stops. False when the file does not exist.
     */
    boolean API_PlaySound(int start, String file, int looping, boolean async, boolean islocal, boolean toremotepeer, int line, String audiodevice, boolean isring) {
        if (start < 1) {
            soundRun++;
            for (CallInfo c : common.mediaCalls) if (c.sessionChannel != null && (line < 1 || c.line == line)) c.sessionChannel.sound = null;
            return true;
        }
        String f = file == null ? "" : file.trim();
        if (f.length() > 0 && !new java.io.File(f).isAbsolute()) f = new java.io.File(common.dataDir, f).getPath();
        if (f.length() < 1 ? !isring : !new java.io.File(f).isFile()) {
            common.log(2, "ERROR,no sound file " + f);
            return false;
        }
        boolean ok = false;
        if (toremotepeer)
            for (CallInfo c : common.mediaCalls) if (c.sessionChannel != null && (line < 1 || c.line == line)) ok |= c.sessionChannel.playSound(f, looping > 0);
        if (!islocal) return ok;
        final String sf = f, dev = audiodevice != null && audiodevice.length() > 0 ? audiodevice : isring && common.audioDeviceRing.length() > 0 ? common.audioDeviceRing : common.audioDeviceOut;
        final int run = ++soundRun, vol = isring ? common.ringVolume : common.speakerVolume;
        Runnable r = () -> {
            javax.sound.sampled.SourceDataLine out = null;
            try {
                out = (javax.sound.sampled.SourceDataLine) CallChannel.openLine(common, true, dev);
                byte[] b = new byte[Rtp.FRAME];
                do {
                    javax.sound.sampled.AudioInputStream in = CallChannel.openSound(sf);
                    for (int n; soundRun == run && (n = in.read(b)) > 0; ) {
                        Rtp.scale(b, n, vol);
                        out.write(b, 0, n - n % 2);
                    }
                    in.close();
                } while (looping > 0 && soundRun == run);
                out.drain();
            } catch (Throwable t) { common.logException(2, "PlaySound", t); }
            if (out != null) out.close();
        };
        if (!async) r.run();
        else PhoneCore.daemon(r, "PlaySound").start();
        return true;
    }
    /** The ring tone of an incoming call (start false: stop it): the ringtone file, else the built-in tone. */
    boolean ring(boolean start) {
        if (start && common.ringtone.length() > 0 && API_PlaySound(1, common.ringtone, 1, true, true, false, -1, "", true)) return true;
        return API_PlaySound(start ? 1 : 0, "", 1, true, true, false, -1, "", true);
    }
    boolean API_RecFiles_Clear() {
        synchronized (common.recFiles) { common.recFiles.clear(); }
        return true;
    }
    /** Deletes the recorded files. */
    boolean API_RecFiles_Del() {
        synchronized (common.recFiles) {
            for (String f : common.recFiles) new java.io.File(f).delete();
            common.recFiles.clear();
        }
        return true;
    }
    boolean API_RecFiles_Upload() { return API_RecFiles_UploadEx("", ""); }
    /** Uploads the files (list separated by commas; empty: the recorded ones) to target (empty: voicerechttp_addr, else voicerecftp_addr). */
    boolean API_RecFiles_UploadEx(String filelist, String target) {
        java.util.List<String> files = new ArrayList<String>();
        if (filelist == null || filelist.trim().length() < 1) synchronized (common.recFiles) { files.addAll(common.recFiles); }
        else for (String f : filelist.split("[,;]")) if (f.trim().length() > 0) files.add(f.trim());
        String to = target != null && target.trim().length() > 0 ? target.trim() : common.voiceRecHttpAddr.length() > 0 ? common.voiceRecHttpAddr : common.voiceRecFtpAddr;
        boolean ok = to.length() > 0 && files.size() > 0;
        for (String f : files) ok &= to.length() > 0 && uploadRecording(f, to);
        return ok;
    }
    /** HTTP: POST to the address ([filename] replaced, else a filename parameter added); FTP: stored under the address. */
    boolean uploadRecording(String file, String to) {
        try {
            java.io.File f = new java.io.File(file);
            if (!f.isAbsolute()) f = new java.io.File(common.dataDir, file);
            byte[] data = java.nio.file.Files.readAllBytes(f.toPath());
            String name = URLEncoder.encode(f.getName(), "UTF-8");
            boolean ftp = to.toLowerCase(Locale.ROOT).startsWith("ftp");
            URLConnection c = new URL(ftp ? to + (to.endsWith("/") ? "" : "/") + name + ";type=i" : to.contains("[filename]")
                ? to.replace("[filename]", name) : to + (to.contains("?") ? "&" : "?") + "filename=" + name).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            if (!ftp) c.setRequestProperty("Content-Type", "audio/wav");
            try (java.io.OutputStream o = c.getOutputStream()) { o.write(data); }
            int code = c instanceof HttpURLConnection ? ((HttpURLConnection) c).getResponseCode() : 200;
            common.log(3, "EVENT,recording uploaded: " + f + " answer " + PhoneCore.intToStr(code));
            return code < 300;
        } catch (Throwable t) { common.logException(2, "upload " + file, t); }
        return false;
    }
    /** Starts (startstop not 0) or stops recording the line's calls; with no call and now 0 the next call is recorded. */
    boolean API_VoiceRecord(int startstop, int now, String filename, int line) {
        // recording needs licence level 30 and voicerecordallowed, as at start
        if (startstop != 0 && (common.licenseLevel < 30 || common.voiceRecordAllowed < 1)) {
            common.addWarning("WARNING,voice record " + common.licenseWarning);
            return false;
        }
        boolean any = false;
        for (CallInfo c : common.mediaCalls) if (line < 1 || c.line == line) {
            if (startstop == 0) CallChannel.stopRecording(common, c);
            else if (CallChannel.startRecording(common, c, filename).length() < 1) continue;
            any = true;
        }
        if (startstop == 0) common.recordNextCall = false;
        else if (!any && now == 0) common.recordNextCall = any = true;
        return any || startstop == 0;
    }
    boolean API_Record(int record) { return API_VoiceRecord(record, 0, "", -1); }

    // ---- Chat and SMS, voicemail, presence, BLF ----
    // the work is done by common.subscriber (Subscriber: SUBSCRIBE/NOTIFY, MESSAGE, the notifications)
    /** The conversation with the peer so far ("> " sent, "< " received); with a window, asks for a message to send. */
    String API_Chat(String peer) {
        String p = peer == null ? "" : peer.trim();
        if (p.length() < 1) return "ERROR: no peer";
        if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeLater(() -> {
            String msg = JOptionPane.showInputDialog(this, common.subscriber.history(p) + "\nMessage to " + p);
            if (msg != null) API_SendChat(-1, p, "", msg, 0);
        });
        return common.subscriber.history(p);
    }
    boolean API_CheckBLF(String userlist) { return common.subscriber.subscribeAll(Subscriber.DIALOG, userlist); }
    boolean API_CheckPresence(String userlist) { return common.subscriber.subscribeAll(Subscriber.PRESENCE, userlist); }
    /** Subscribes to message-summary for the account (voicemailnum when set); the counts come as VOICEMAIL,... */
    boolean API_CheckVoicemail(int line) {
        // voicemail needs licence level 30, as at start
        if (common.licenseLevel < 30) {
            common.addWarning("WARNING,voicemail " + common.licenseWarning);
            return false;
        }
        return common.subscriber.checkVoicemail();
    }
    boolean API_DisableBLF(String userlist) { return common.subscriber.unsubscribe(Subscriber.DIALOG, userlist); }
    /** The watched status as a number: 0 unknown, 1 offline, 2 online (and other open states), 3 away, 4 busy. */
    String API_GetContactPresence(String name) { return PhoneCore.intToStr(Subscriber.code(API_GetContactPresenceStr(name))); }
    /** The watched status of the user, or of the contact with that name. */
    String API_GetContactPresenceStr(String name) {
        String n = name == null ? "" : name.trim();
        Map<String, String> p = common.subscriber.presence;
        return p.getOrDefault(n, p.getOrDefault(getContactField(n, 1), "unknown"));
    }
    String API_GetPresenceStatus() { return common.lastPresence.length() > 0 ? common.lastPresence : "online"; }
    boolean API_NewUser(String user) { return common.subscriber.newUser(user); }
    /** A message to the peer (users separated by comma: to each); group chats are not part of this build, group is not used. */
    boolean API_SendChat(int line, String peer, String group, String message, int msgid) { return common.subscriber.sendChat(peer, message, msgid, false); }
    boolean API_SendChatIsComposing(int line, String peer) {
        return peer != null && peer.trim().length() > 0 && common.subscriber.message(peer.trim(), Subscriber.COMPOSING, Subscriber.composing("active"), 0);
    }
    /** A message to the peer: plain text, or with ims3gpp_sms the 3GPP SMS form (application/vnd.3gpp.sms). */
    boolean API_SendSMS(int line, String peer, String message, int msgid) { return common.subscriber.sendChat(peer, message, msgid, true); }
    boolean API_SetPresenceStatus(String status) { return common.subscriber.setPresence(status); }
    /** Ends all subscriptions of this phone (presence, BLF, voicemail). */
    boolean API_Unsubscribe() { return common.subscriber.unsubscribe(null, null); }

    // ---- Video and screen sharing ----
    // (Video.java: the SDP, the ffmpeg/ffplay processes, devices; direction: 0 inactive, 1 sendonly, 2 sendrecv, 3 recvonly)
    /** Adds video to a call in progress: calltype 2 shares the screen (sending only), else the camera with the direction. */
    boolean API_AddVideo(int line, int calltype, int direction) { return Video.add(common, calls().find(line, CallManager.INCALL), calltype == 2, calltype == 2 ? 1 : Video.bits(dir(direction, "sendrecv"))); }
    String API_GetIncomingVideoEndpoint(int line) { return Video.endpoint(calls().lineCall(line), true); }
    String API_GetVideoDevice() { return Video.device(common); }
    String API_GetVideoDeviceList(int async, boolean strict) { return Video.deviceList(common, async > 0, strict); }
    String API_GetVideoEndpoint(int line) { return Video.endpoint(calls().lineCall(line), false); }
    boolean API_IsIncomingVideo() { return Video.pending(common, "") != null; }
    boolean API_ScreenShare(String peer) { return Video.call(common, peer, true); }
    boolean API_ScreenShareAccept(String peer) { return Video.answer(common, Video.pending(common, peer), true, 2); }
    boolean API_ScreenShareReject(String peer) { return Video.answer(common, Video.pending(common, peer), false, 0); }
    boolean API_SetVideoDevice(String devicename) { return Video.setDevice(common, devicename); }
    boolean API_SoftphoneScreenshare(String peer) { return API_ScreenShare(peer); }
    boolean API_SoftphoneVideoCall(String peer) { return Video.call(common, peer, false); }
    boolean API_StopVideo(int line, int direction) { return Video.stopVideo(common, calls().find(line, CallManager.INCALL), direction); }
    boolean API_VideoAccept(int accept, int direction, boolean remember) { return Video.accept(common, accept, dir(direction, common.videoAutoSend > 0 ? "sendrecv" : "recvonly"), remember); }
    boolean API_VideoPreview(int line, int type) { return Video.preview(common, line, type); }
}
