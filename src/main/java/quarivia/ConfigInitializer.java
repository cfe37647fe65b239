/*
 * Builds the startup configuration of a QuariVia phone by merging several sources into one
 * PhoneCore, then pushing the result into static PhoneCore fields and into the phone's Swing
 * widgets. onInit runs seven steps in a fixed order: initSettings, loadConfig, loadSettings,
 * applyConfig2, applyConfig, applySettings and applyStartupSettings. Each step sits in its own
 * try, so a failed step is logged and the next one still runs on whatever state it left behind.
 * The sources are the static QuariVia.commandline text (key=value lines separated by CR LF),
 * config files searched in several directories, the query part of the document URL, and stored
 * settings read through PhoneCore getters. Getters mostly pass the current field as fallback, and
 * later reads of an alias key replace earlier ones, so step order and read order decide which
 * value wins. The fields settings and mX hold the same PhoneCore object.
 */
package quarivia;
import java.awt.Color;
import java.nio.charset.Charset;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import java.net.URL;
import java.util.Locale;

/**
 * Runs the startup sequence of a QuariVia. It merges the command line, config files, document URL
 * parameters and stored settings into one PhoneCore.
 */
public class ConfigInitializer {
    /**
     * The phone whose fields, getters and widgets the steps read and write. initSettings and the
     * later steps dereference it without a null check, so it must be set before onInit is called.
     */
    QuariVia phone = null;
    /**
     * The PhoneCore that collects the merged configuration. It may be null at construction;
     * initSettings then creates one, attaches the phone to it and publishes it as phone.common.
     */
    PhoneCore settings = null;
    // loadSettings names the same PhoneCore mX.
    PhoneCore mX = null;

    /**
     * Only stores the two references and points mX at the same PhoneCore. Nothing is read or
     * initialised until onInit runs.
     */
    public ConfigInitializer(QuariVia phone, PhoneCore settings) {
        this.phone = phone;
        this.settings = settings;
        this.mX = settings;
    }

    /**
     * Runs the whole startup sequence once per instance. settings.ready is false while the steps
     * run and is set again only in the final block, so code that checks ready treats a half-built
     * configuration as not ready. onInit also clears the static command line and registers this
     * PhoneCore as PhoneCore.current.
     */
    public void onInit() {
        try {
            // Re-entry guard. A second onInit call returns at once, even if the first call failed
            // part way, because initStarted is set before any step runs.
            if (this.initStarted) {
                return;
            }
            this.initStarted = true;
            if (this.settings != null) {
                // ready stays false until the final block below sets it again. That block runs
                // after all seven steps, whatever they throw.
                this.settings.ready = false;
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn000", th);
        }
        // This is only a warning: an existing main thread at this point is logged at level 3 and
        // init continues normally.
        if (this.phone != null && this.phone.mainthread != null) {
            this.phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        // Each step has its own try, so an exception is logged under its own tag (OnInitInnn1 to
        // OnInitInnn7). The following steps still run on whatever values the failed step had
        // already written.
        try {
            initSettings();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn1", th);
        }
        try {
            // loadConfig reads its values through settings after initSettings has merged the
            // command line, the config files and the URL parameters into it. Its directory and
            // port choices are read again by the later steps.
            loadConfig();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn2", th);
        }
        try {
            // loadSettings reads the large block of account, codec, media, transport and
            // call-handling keys, using the mX alias of the same PhoneCore.
            loadSettings();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn3", th);
        }
        try {
            // applyConfig2 works out the server address, may run autoprovisioning, and fills the
            // server, proxy, username and auth-username fields.
            applyConfig2();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn4", th);
        }
        try {
            // applyConfig shows the licence dialogs and reads the tunneling, custom header,
            // external API and video keys.
            applyConfig();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn5", th);
        }
        try {
            // applySettings sets the codecs, decides the AEC, denoise and AGC modes and codec
            // levels, and applies the look and feel and colours.
            applySettings();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn6", th);
        }
        try {
            // applyStartupSettings sets the password and call target, shows or hides widgets, and
            // starts the main timer. It must run last because it depends on values set by the
            // steps before it.
            applyStartupSettings();
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn7", th);
        }
        // A step above may have reset the stored settings. In that case the stored values are
        // reloaded and readCommandlineParams runs again. Since readCommandlineParams removes lines
        // from QuariVia.commandline as it handles them, this second pass only sees lines a
        // previous pass left unread.
        if (this.settings.settingsCleared) {
            this.settings.settingsCleared = false;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead B");
            readCommandlineParams();
            this.settings.loadStored();
            this.settings.settingsCleared = false;
        }
        try {
            // The command line is emptied once all steps have run. Any later readCommandlineParams
            // call then returns at its first check.
            QuariVia.commandline = "";
            this.settings.ready = true;
            // Publishes this instance's settings as the static PhoneCore.current. With several
            // phones in one class loader, the one that finishes init last is the one stored there.
            PhoneCore.current = this.settings;
            // instanceCounted makes sure this phone adds to the static PhoneCore.instanceCount
            // once. This class never decrements that count.
            if (!this.instanceCounted) {
                this.instanceCounted = true;
                PhoneCore.instanceCount++;
                // A count above 1 means several phones share the static PhoneCore fields of one
                // class loader. That case is logged at level 2; a single instance is logged only
                // at level 5.
                if (PhoneCore.instanceCount > 1) {
                    if (this.settings.traceLevel >= 2) {
                        this.settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                    }
                } else if (this.settings.traceLevel >= 5) {
                    this.settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.intToStr(PhoneCore.instanceCount));
                }
            }
            if (this.settings.logLevel >= 6) {
                this.phone.PutToDebugLog(6, "EVENT," + PhoneCore.appName + " main init finished");
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn888", th);
        }
    }

    /**
     * First startup step. It picks the data directory and reset rules from the command line, reads
     * the main and server config files and the document URL query, and loads stored settings. It
     * then applies the command line and reads the early settings, and repeats part of this once if
     * a reset happened on the way. modulestatus guards it: 5 to 9 means already done and returns;
     * values below 1 or from 10 up are reset to 1; 1 to 4 are kept.
     */
    private void initSettings() {
        // Example: modulestatus 6 logs and returns without touching anything. Modulestatus 0 or 12
        // falls through and is reset to 1. Modulestatus 3 runs with 3 kept.
        if (this.phone.modulestatus >= 5 && this.phone.modulestatus < 10) {
            this.phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.intToStr(this.phone.modulestatus));
            return;
        }
        if (this.phone.modulestatus < 1 || this.phone.modulestatus >= 5) {
            this.phone.modulestatus = 1;
        }
        try {
            // A missing PhoneCore is created here and wired both ways. settings, mX and
            // phone.common all point to the new object, and attach is given the phone.
            if (this.settings == null) {
                this.settings = new PhoneCore();
                this.mX = this.settings;
                this.phone.common = this.settings;
                this.settings.attach(this.phone);
                this.phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable th) {
            // The static logger is used here because settings may still be null if construction
            // itself failed.
            PhoneCore.logStaticError("ERROR: err424", th);
        }
        this.settings.setContext("wmain");
        this.phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The JVM's default locale is saved once in phone.deflocale, before it may be
            // overwritten just below.
            if (this.phone.deflocale == null) {
                this.phone.deflocale = Locale.getDefault();
            }
            // Outside embedded and standalone mode, and unless keepLocale is set, the JVM default
            // locale is switched to English for the rest of the process. This affects every later
            // call that relies on the default locale.
            if (!PhoneCore.keepLocale && !PhoneCore.embeddedMode && !PhoneCore.standaloneMode) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.setlocaledef", th);
        }
        try {
            // A fresh six-slot array; the loop writes indexes 1 to 4 and leaves 0 and 5 at the
            // array's initial zero.
            this.phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                this.phone.blinkiglines[i] = 0;
            }
        } catch (Throwable th) {
        }
        // Cleared before the command line is examined, so the checks at the end of this method
        // react only to a reset raised during this pass.
        this.settings.settingsCleared = false;
        try {
            // The command line is CR LF separated. The lookups below search for CR LF in front of
            // the key, so a key on the very first line matches only if the text begins with CR LF.
            // For example "\r\nloglevel=5\r\n" yields 5, while "loglevel=5\r\n" at the start is
            // not found here; readCommandlineParams still handles that line later.
            if (QuariVia.commandline.length() > 0) {
                // The data directory is taken first, so the stored settings are read from and
                // written to the one that userdirectory names.
                if (QuariVia.commandline.indexOf("\r\nuserdirectory=") >= 0) {
                    // textBetween takes the text from after the key up to the next CR LF. So
                    // "\r\nuserdirectory= data \r\n" yields "data" after trim, which is then
                    // passed through expandPath and, if non-empty, used below.
                    String ud = this.settings.expandPath(this.settings.textBetween(QuariVia.commandline, "\r\nuserdirectory=", "\r\n", false).trim());
                    if (ud.length() > 0) {
                        // The directory is handed to ensureDirectory and then becomes both dataDir
                        // and appDir. Stored settings are therefore read from and written to that
                        // one location.
                        this.settings.ensureDirectory(ud);
                        this.settings.dataDir = this.settings.normalizePath(ud);
                        this.settings.appDir = this.settings.dataDir;
                        // Stored settings are loaded now, from the new directory. The fingerprint
                        // and server-detail comparisons below then see values saved there.
                        this.phone.LoadSettings();
                    }
                }
                // Read this early because the two reset checks just below depend on it. parseInt
                // is given the current value as its fallback.
                if (QuariVia.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0) {
                    this.settings.resetOnConfigChange = PhoneCore.parseInt(this.settings.textBetween(QuariVia.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false).trim(), this.settings.resetOnConfigChange);
                }
                // The stored fingerprint of the previous command line. On a first run it is empty,
                // and the check below then cannot reset.
                String oldFingerprint = this.settings.getString("oldcommandline", "");
                // A reset needs resetOnConfigChange above 1 and a stored fingerprint that differs,
                // ignoring case, from the current one. Values 0 and 1 never reset here. With 2,
                // changing any command-line line between two starts calls resetSettings(0, 19).
                if (this.settings.resetOnConfigChange > 1 && oldFingerprint.length() > 0 && !oldFingerprint.equalsIgnoreCase(this.settings.fingerprint(QuariVia.commandline))) {
                    this.settings.resetSettings(0, 19);
                }
                // The new fingerprint is saved whether or not a reset happened, so the next start
                // compares against this command line.
                this.settings.saveSetting("oldcommandline", this.settings.fingerprint(QuariVia.commandline));
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    // loglevel is applied at once through applyLogLevel, so the rest of startup
                    // already logs at the requested level.
                    this.settings.logLevel = PhoneCore.parseInt(this.settings.textBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.settings.logLevel);
                    this.settings.applyLogLevel();
                }
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    // handleexceptions lands in a static field shared by every PhoneCore in the
                    // class loader, not only this one.
                    PhoneCore.handleExceptions = PhoneCore.parseInt(this.settings.textBetween(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneCore.handleExceptions);
                }
                // An explicit resetsettings=true line wipes stored settings and clears the four
                // caches, but only when resetOnConfigChange is above 0. The match is on the exact
                // lowercase text framed by CR LF on both sides, so "True" or a trailing space does
                // not trigger it.
                if (this.settings.resetOnConfigChange > 0 && QuariVia.commandline.indexOf("\r\nresetsettings=true\r\n") >= 0) {
                    this.settings.resetSettings(0, 18);
                    if (this.settings.paramCache != null) {
                        this.settings.paramCache.clear();
                    }
                    if (this.settings.userCache != null) {
                        this.settings.userCache.clear();
                    }
                    if (this.settings.historyCache != null) {
                        this.settings.historyCache.clear();
                    }
                    if (this.settings.stateCache != null) {
                        this.settings.stateCache.clear();
                    }
                }
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone preparse command line", th);
        }
        try {
            // The config file is searched in this order: PhoneCore.configFileName as given, then
            // in appDir, workDir, baseDir and homeDir. baseDir is skipped when it equals workDir,
            // and homeDir when it equals baseDir, so the same path is not probed twice. The first
            // hit wins and the rest are not checked.
            String configPath = "";
            if (this.settings.fileExists(PhoneCore.configFileName)) {
                configPath = PhoneCore.configFileName;
            } else if (this.settings.fileExists(this.settings.appDir + PhoneCore.configFileName)) {
                configPath = this.settings.appDir + PhoneCore.configFileName;
            } else if (this.settings.workDir.length() > 0 && this.settings.fileExists(this.settings.workDir + PhoneCore.configFileName)) {
                configPath = this.settings.workDir + PhoneCore.configFileName;
            } else if (this.settings.baseDir.length() > 0 && !this.settings.workDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.baseDir + PhoneCore.configFileName)) {
                configPath = this.settings.baseDir + PhoneCore.configFileName;
            } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + PhoneCore.configFileName)) {
                configPath = this.settings.homeDir + PhoneCore.configFileName;
            } else if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                if (this.settings.fileExists("wpcfg.ini")) {
                    configPath = "wpcfg.ini";
                } else if (this.settings.fileExists(this.settings.appDir + "wpcfg.ini")) {
                    configPath = this.settings.appDir + "wpcfg.ini";
                } else if (this.settings.workDir.length() > 0 && this.settings.fileExists(this.settings.workDir + "wpcfg.ini")) {
                    configPath = this.settings.workDir + "wpcfg.ini";
                } else if (this.settings.baseDir.length() > 0 && !this.settings.workDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.baseDir + "wpcfg.ini")) {
                    configPath = this.settings.baseDir + "wpcfg.ini";
                } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + "wpcfg.ini")) {
                    configPath = this.settings.homeDir + "wpcfg.ini";
                }
            }
            // An empty configPath means no file was found. The block is then skipped and settings
            // keep what the command line gave them.
            if (configPath.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + configPath);
                String configText = this.settings.readFile(configPath);
                // The server details from the previous run are fetched before parsing, because the
                // save below replaces them.
                String oldServerDetails = this.settings.getString("oldserverdetails", "");
                // parseConfig in mode 1 applies the file and returns its server-details text,
                // which is compared with the stored copy.
                String serverDetails = this.settings.parseConfig(configText, 1);
                // a changed server section resets the settings and parses the file again
                if (this.settings.resetOnConfigChange > 1 && !this.settings.settingsCleared && serverDetails.length() > 0 && oldServerDetails.length() > 0 && !serverDetails.equalsIgnoreCase(oldServerDetails) && this.settings.resetSettings(0, 19)) {
                    this.settings.parseConfig(configText, 1011);
                }
                // Saved whenever the file produced details, so the next start compares against
                // this file's section.
                if (serverDetails.length() > 0) {
                    this.settings.saveSetting("oldserverdetails", serverDetails);
                }
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.fileparams", th);
        }
        try {
            // The server-side file follows a shorter search: the current path, appDir, baseDir and
            // homeDir, without the workDir and wpcfg.ini steps of the main file. It is parsed with
            // mode 111 after the main file.
            String serverConfigPath = "";
            if (this.settings.fileExists(PhoneCore.serverConfigFileName)) {
                serverConfigPath = PhoneCore.serverConfigFileName;
            } else if (this.settings.fileExists(this.settings.appDir + PhoneCore.serverConfigFileName)) {
                serverConfigPath = this.settings.appDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.baseDir.length() > 0 && this.settings.fileExists(this.settings.baseDir + PhoneCore.serverConfigFileName)) {
                serverConfigPath = this.settings.baseDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + PhoneCore.serverConfigFileName)) {
                serverConfigPath = this.settings.homeDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.fileExists(PhoneCore.serverConfigFileName)) {
                serverConfigPath = PhoneCore.serverConfigFileName;
            }
            if (serverConfigPath.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + serverConfigPath);
                this.settings.parseConfig(this.settings.readFile(serverConfigPath), 111);
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.fileparams", th);
        }
        // The URL query is read unless noDocParams is set. settings.getBaseUrl comes first and
        // phone.getDocumentBase is the fallback; exceptions from the latter are swallowed.
        if (!PhoneCore.noDocParams) {
            try {
                URL baseUrl = this.settings.getBaseUrl();
                if (baseUrl == null) {
                    try {
                        baseUrl = this.phone.getDocumentBase();
                    } catch (Throwable th) {
                    }
                }
                if (baseUrl != null) {
                    String url = baseUrl.toString();
                    // Everything after the first '?' goes to parseDOCParams. For example
                    // "page.html?a=1&b=2" passes "a=1&b=2". A URL without '?' is ignored.
                    if (url != null && url.indexOf("?") > -1) {
                        this.settings.log(5, "EVENT,read doc parameters");
                        this.phone.parseDOCParams(url.substring(url.indexOf("?") + 1));
                    }
                }
            } catch (Throwable th) {
                // URL failures are logged unless quietUrlErrors or embeddedMode is set.
                if (!PhoneCore.quietUrlErrors && !PhoneCore.embeddedMode) {
                    this.settings.logException(5, "phone.loadurlparams", th);
                }
            }
        }
        // Stored settings are loaded, then the command-line lines are applied through setParam,
        // then the early settings are read with version checks. Command-line values are therefore
        // applied after the stored ones are loaded, and the version checks see both.
        this.phone.LoadSettings();
        readCommandlineParams();
        loadFirstSettings(true);
        // A reset during this pass (server section, fingerprint or version change) reloads stored
        // settings and reapplies leftover command-line lines. The early settings are then read
        // again with checkVersions false, which skips the version checks, so this repeat cannot
        // reset again.
        if (this.settings.settingsCleared) {
            this.settings.settingsCleared = false;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead A");
            readCommandlineParams();
            this.settings.loadStored();
            loadFirstSettings(false);
            this.settings.settingsCleared = false;
        }
        // initDone is set only when the method reaches its end. The early return for modulestatus
        // 5 to 9 leaves it as it was.
        this.settings.initDone = true;
    }

    /**
     * Takes QuariVia.commandline one CR LF terminated line at a time and turns each usable line
     * into a setParam call with source 777 and the force flag. At most 2000 lines are handled per
     * call. Because the text shrinks as lines are taken, a later call only sees what is left.
     * Values already set through the API are kept in place of the command-line value.
     */
    private void readCommandlineParams() {
        try {
            if (QuariVia.commandline.length() < 1) {
                return;
            }
            if (this.settings.traceLevel >= 5) {
                this.settings.log(5, "EVENT,read commandline parameters");
            }
            // consume the command line one "key=value" (or "key:value") line at a time
            for (int i = 0; i < 2000; i++) {
                if (QuariVia.commandline.length() < 1) {
                    return;
                }
                // The line is removed from the command line before it is examined. A line that is
                // skipped, or that throws, is therefore gone; an exception ends the whole pass
                // through the catch outside the loop.
                String line = this.settings.textBefore(QuariVia.commandline, "\r\n", false);
                QuariVia.commandline = this.settings.textAfter(QuariVia.commandline, "\r\n", false);
                // Three characters is the shortest line that can hold a key, a separator and a
                // value, such as "a=b".
                if (line.length() >= 3) {
                    String rawKey = "";
                    String rawValue = "";
                    // '=' takes precedence over ':', and a separator in the first position does
                    // not count because indexOf must be above 0. For "server=host:5060" the '='
                    // branch gives key "server" and value "host:5060"; for "port:5060" the ':'
                    // branch gives key "port".
                    if (line.indexOf('=') > 0) {
                        rawKey = this.settings.textBefore(line, "=", false);
                        rawValue = this.settings.textAfter(line, "=", false);
                    } else if (line.indexOf(':') > 0) {
                        rawKey = this.settings.textBefore(line, ":", false);
                        rawValue = this.settings.textAfter(line, ":", false);
                    }
                    String key = rawKey.trim();
                    String value = rawValue.trim();
                    // Lines with no usable separator leave key and value empty and are dropped
                    // here. So are keys starting with '#', '/' or '-', which lets the command line
                    // carry comments and switches.
                    if (key.length() >= 1 && value.length() >= 1 && key.charAt(0) != '#' && key.charAt(0) != '/' && key.charAt(0) != '-') {
                        // A non-empty API value means the key was set programmatically, and that
                        // value wins over the command line.
                        String apiValue = this.settings.getApiParam(key);
                        if (apiValue.length() <= 0) {
                            // One pair of surrounding double quotes is stripped from the value and
                            // then from the key. "\"a b\"" becomes "a b", while a single '"'
                            // stays, since the length must exceed 1.
                            if (value.length() > 1 && value.charAt(0) == '\"' && value.charAt(value.length() - 1) == '\"') {
                                value = value.substring(1, value.length() - 1).trim();
                            }
                            if (key.length() > 1 && key.charAt(0) == '\"' && key.charAt(key.length() - 1) == '\"') {
                                key = key.substring(1, key.length() - 1).trim();
                            }
                            // unescape runs after the quotes are removed, so escapes inside quoted
                            // values are decoded too.
                            String paramValue = this.settings.unescape(value);
                            boolean force = false;
                            // Three literal values are special. "DEF" swaps in the built-in
                            // default for the key and forces it, or drops the line when there is
                            // no default. "NULL" forces an empty value. "undefined" drops the
                            // line.
                            if (paramValue.length() == 3 && paramValue.equals("DEF")) {
                                paramValue = this.settings.lookupDefault(this.settings.defaults, key);
                                if (paramValue == null) {
                                    continue;
                                }
                                force = true;
                            } else if (paramValue.length() == 4 && paramValue.equals("NULL")) {
                                paramValue = "";
                                force = true;
                            } else if (paramValue.length() == 9 && paramValue.equals("undefined")) {
                                continue;
                            }
                            // The pair is passed to recordParam and then applied with setParam. A
                            // true result from setParam raises paramsChanged.
                            this.settings.recordParam(key, paramValue);
                            if (this.settings.setParam(key, paramValue, true, 777, force)) {
                                this.settings.paramsChanged = true;
                            }
                        } else if (this.settings.logLevel > 5) {
                            // Logged only at logLevel above 5, showing both the kept API value and
                            // the ignored command-line value.
                            this.phone.PutToDebugLog(6, "EVENT,keep parameter for " + key + " set by API (" + apiValue + ") instead of cmdline (" + value + ")");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.commandlineparams", th);
        }
    }

    /**
     * Reads settings needed early. With checkVersions true it also checks version changes and may
     * reset stored settings.
     */
    private void loadFirstSettings(boolean checkVersions) {
        try {
            // A negative handleexceptions is replaced with 1; 0 and positive values are kept.
            PhoneCore.handleExceptions = this.settings.getInt("handleexceptions", PhoneCore.handleExceptions);
            if (PhoneCore.handleExceptions < 0) {
                PhoneCore.handleExceptions = 1;
            }
            // changesystemsettings 0 calls the static disableSystemChanges; other values leave
            // system changes enabled.
            PhoneCore.changeSystemSettings = this.settings.getInt("changesystemsettings", PhoneCore.changeSystemSettings);
            if (PhoneCore.changeSystemSettings == 0) {
                PhoneCore.disableSystemChanges();
            }
            // A configured configfilename is normalised and becomes the instance's config file
            // name. The server file name is then configfilenameex, or the name defaultConfigFileEx
            // derives from the new name. An empty value leaves both names unchanged.
            String configFileName = this.settings.normalizePath(this.settings.getString("configfilename", ""));
            if (configFileName.length() > 0) {
                this.settings.configFileName = configFileName;
                this.settings.serverConfigFileName = this.settings.normalizePath(this.settings.getString("configfilenameex", this.settings.defaultConfigFileEx(configFileName)));
            }
            this.settings.singleInstance = this.settings.getBool("singleinstance", this.settings.singleInstance);
            this.settings.autoCfgSave = this.settings.getInt("autocfgsave", this.settings.autoCfgSave);
            // Without checkVersions the method stops here. This is how the re-read after a reset
            // avoids the version checks below.
            if (!checkVersions) {
                return;
            }
            // i is the second argument later passed to resetSettings: 20 by default, 201 when a
            // config version change caused the reset.
            int i = 20;
            // An explicit resetsettings value can request a reset on its own; parseBool falls back
            // to false for empty or unknown text.
            boolean doReset = this.settings.parseBool(this.settings.getString("resetsettings", ""), false);
            PhoneCore.configVersion = this.settings.getInt("configversion", PhoneCore.configVersion);
            PhoneCore.prevConfigVersion = this.settings.getInt("prevconfigversion", PhoneCore.prevConfigVersion);
            this.settings.resetOnVersionChange = this.settings.getInt("resetsettingsonversionchange", this.settings.resetOnVersionChange);
            this.settings.resetOnConfigChange = this.settings.getInt("resetsettingsonconfigchange", this.settings.resetOnConfigChange);
            // A changed configversion causes a reset only when the new version is positive, no
            // reset is already pending and resetOnVersionChange is above 1. The new version is
            // saved as prevconfigversion whenever the two differ, so a change is acted on once.
            // Example: prev 3, now 4, resetOnVersionChange 2 gives a reset with code 201.
            if (PhoneCore.prevConfigVersion != PhoneCore.configVersion) {
                if (PhoneCore.configVersion > 0 && !doReset && this.settings.resetOnVersionChange > 1) {
                    doReset = true;
                    i = 201;
                }
                this.settings.saveInt("prevconfigversion", PhoneCore.configVersion);
            }
            // lastcfgfileversion is stored as text and parsed with fallback 0, so a missing or
            // non-numeric value reads as 0.
            int lastCfgFileVersion = PhoneCore.parseInt(this.settings.getString("lastcfgfileversion", ""), 0);
            // A stored version from 1 to 999999999 that differs from cfgFileVersion requests a
            // reset when resetOnVersionChange is above 1. In every differing case the current
            // version is saved. A stored 0, as with a missing value, only leads to the save.
            if (this.settings.resetOnVersionChange > 1 && lastCfgFileVersion != this.settings.cfgFileVersion && lastCfgFileVersion >= 1 && lastCfgFileVersion <= 999999999) {
                this.settings.saveInt("lastcfgfileversion", this.settings.cfgFileVersion);
                doReset = true;
            } else if (lastCfgFileVersion != this.settings.cfgFileVersion) {
                this.settings.saveInt("lastcfgfileversion", this.settings.cfgFileVersion);
            }
            // In standalone mode a stored version below 1 triggers firstRunSetup; outside
            // standalone mode nothing is done for it.
            if (lastCfgFileVersion < 1 && PhoneCore.standaloneMode) {
                this.settings.firstRunSetup();
            }
            // The reset runs last, after every version value above has been saved.
            if (doReset) {
                this.settings.resetSettings(0, i);
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.LoadFirstSettings", th);
        }
    }

    /**
     * Set when onInit counts this phone in PhoneCore.instanceCount, so a later pass cannot count
     * it a second time.
     */
    boolean instanceCounted = false;
    /**
     * Set by the first onInit call; later calls return at once.
     */
    boolean initStarted = false;


    /**
     * Second startup step. It reads directories, logging, platform and API port defaults, locale,
     * server and upper-server addresses, and IP-stack choices, then provisioning and subscription
     * counters. It finishes by calling phone.jbInit. Reads typically pass the current field as
     * fallback, so an absent key keeps what earlier steps set. The directory, server and IP parts
     * are outside any try, so an exception there ends the step and is logged by onInit.
     */
    private void loadConfig()
    {

        // passPhrase is a static field, shared by every PhoneCore in the class loader.
        PhoneCore.passPhrase=settings.getString("passPhrase",PhoneCore.passPhrase);
        // userdirectory overrides the data directory chosen in initSettings, falling back to the
        // current dataDir. A non-empty result becomes both dataDir and appDir.
        String sd_userdir = settings.normalizePath(settings.expandPath(settings.getString("userdirectory",settings.dataDir)));
        if (sd_userdir.length()>0) {
           settings.dataDir=sd_userdir;
           settings.appDir=sd_userdir;
        }
        settings.shortUserDirectory=settings.normalizePath(settings.expandPath(settings.getString("shortuserdirectory",settings.shortUserDirectory)));
        // storagedir and logpath are expanded and normalised, and when non-empty they are handed
        // to ensureDirectory. An empty value skips that call.
        settings.storageDir=settings.normalizePath(settings.expandPath(settings.getString("storagedir",settings.storageDir)));
        if (settings.storageDir.length()>0) settings.ensureDirectory(settings.storageDir);
        settings.logPath=settings.normalizePath(settings.expandPath(settings.getString("logpath",settings.logPath)));
        if (settings.logPath.length()>0) settings.ensureDirectory(settings.logPath);
        try {
          // canopenlogview is read first and logview second, so logview wins when both are
          // present. The same last-read-wins rule holds wherever two keys feed one field below.
          PhoneCore.logView=settings.getInt("canopenlogview",PhoneCore.logView);
          PhoneCore.logView=settings.getInt("logview",PhoneCore.logView);
          PhoneCore.maxLogLevel=settings.getInt("maxloglevel",PhoneCore.maxLogLevel);
          PhoneCore.minLogLevel=settings.getInt("minloglevel",PhoneCore.minLogLevel);
          settings.logLevel=settings.getInt("loglevel",settings.logLevel);
          PhoneCore.useLoggerThread=settings.getInt("useloggerthread",PhoneCore.useLoggerThread);
          settings.logPolling=settings.getInt("logpolling",settings.logPolling);
          // The PhoneCore method settings.applySettings, not this class's applySettings, runs here
          // after the logging keys. It runs a second time after the provisioning keys below.
          settings.applySettings();
          PhoneCore.extClockDiff=settings.getLong("extclockdiff",PhoneCore.extClockDiff);
          PhoneCore.fromExe = settings.getBool("fromexe", PhoneCore.fromExe);

          // The platform text is lowercased with caseLocale and trimmed, so "Desktop " and
          // "desktop" match alike.
          String platform = settings.getString("platform","").toLowerCase(PhoneCore.caseLocale).trim();

          // A non-empty platform resets the platform defaults and then sets static flags. "web"
          // sets isWeb. The desktop and service names set isDesktop. "winservice" and the four
          // Unix service names add isService, the Unix names also isUnixService. "winsdk" adds
          // isService and isWinSdk. An unknown name only updates PhoneCore.platform.
          if (platform.length()>0) {
             settings.resetPlatformDefaults();
             PhoneCore.platform=platform;
             if (platform.equals("web")) {PhoneCore.isWeb=true; PhoneCore.isDesktop=false;}
             else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice") || platform.equals("winsdk") || platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {PhoneCore.isWeb=false; PhoneCore.isDesktop=true;}
             if (platform.equals("winservice")) PhoneCore.isService=true;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {PhoneCore.isService=true; PhoneCore.isUnixService=true;}
             if (platform.equals("winsdk")) {PhoneCore.isService=true; PhoneCore.isWinSdk=true;}
          }
          //assume wpapi port if platform matches to a platform
          //or if wpapi port is not set to anything explicit

          if (PhoneCore.isUnixService) {
             // Port chain, first matching case wins: Unix service, useWebPorts, WinSdk, service,
             // desktop, web. A Unix service takes its ports from applyServicePorts. The flags are
             // static, so a value left by an earlier instance or step also counts here.
             PhoneCore.isService=true;
             settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneCore.intToStr(settings.apiConnectPort));
          }
          else if (PhoneCore.useWebPorts) {
             // With useWebPorts the TCP port is 0, TLS 19422 and connect 19421. The service names
             // listed here, including winlinservice, switch to applyServicePorts instead.
             settings.apiTcpPort=0; settings.apiTlsPort=19422; settings.apiConnectPort=19421;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {PhoneCore.isService=true; PhoneCore.isUnixService=true; settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneCore.intToStr(settings.apiConnectPort));}
             else phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneCore.intToStr(settings.apiConnectPort));
          }
          else if (PhoneCore.isWinSdk) {
             // WinSdk uses 18622 for TCP and TLS and 18621 to connect, and clears sdkFlag.
             settings.apiTcpPort=18622; settings.apiTlsPort=18622; settings.apiConnectPort=18621;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneCore.intToStr(settings.apiConnectPort));
             settings.sdkFlag = 0;
          }
          else if (PhoneCore.isService) {
             // A non-Unix service uses 18522 for TCP and TLS and 18521 to connect; the listed Unix
             // names switch to applyServicePorts.
             settings.apiTcpPort=18522; settings.apiTlsPort=18522; settings.apiConnectPort=18521;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {PhoneCore.isUnixService=true; settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneCore.intToStr(settings.apiConnectPort));}
             else phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneCore.intToStr(settings.apiConnectPort));
          }
          else if (PhoneCore.isDesktop && (settings.apiTcpPort==19422 || settings.apiTlsPort==0 || settings.apiTlsPort==19422)) {
             // Desktop moves to 18422/18422/18421 only when the current ports look like the web
             // set: TCP 19422, or TLS 0 or 19422. Ports set to other values are left alone.
             settings.apiTcpPort=18422; settings.apiTlsPort=18422; settings.apiConnectPort=18421;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneCore.intToStr(settings.apiConnectPort));
          }
          else if (PhoneCore.isWeb && settings.apiTcpPort==18422) {
             // Web moves back to 19422, TLS 0 and connect 19421 only from a TCP port of 18422, the
             // desktop value. For example TCP 5000 on the web platform is kept.
             settings.apiTcpPort=19422; settings.apiTlsPort=0; settings.apiConnectPort=19421;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneCore.intToStr(settings.apiConnectPort));
          }

          settings.encV2ProxyMode=settings.getInt("encv2_proxymode", settings.encV2ProxyMode);
          settings.encV2TMode=settings.getInt("encv2_tmode", settings.encV2TMode);

          // logLevel above 9 turns on JSSE debug output (javax.net.debug=all) and HTTP connection
          // logging through system properties. These are process-wide once set.
          if (settings.logLevel>9) {
             PhoneCore.setSystemProperty("javax.net.debug","all");
             PhoneCore.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level","ALL");
          }

          // Above level 7 the static verboseDebug flag is set. Nothing here clears it for lower
          // levels.
          if (settings.logLevel>7) PhoneCore.verboseDebug=true;

          // File logging follows the level: below 2 it is turned off, above 4 it is turned on if
          // it was off, and 2 to 4 keep the current value. Example: logLevel 5 with canLogToFile 0
          // gives 1. The explicit canlogtofile key read just after overrides all of these.
          if (settings.logLevel<2) {
             if (settings.canLogToFile>0) settings.canLogToFile=0;
          }
          else if (settings.logLevel>4 && settings.canLogToFile<1) {
             settings.canLogToFile=1;
          }

          // generatedhkeys is parsed from text with fallback 0, not from the phone's current
          // value, so an absent key resets it to 0.
          phone.generatedhkeys=PhoneCore.parseInt(settings.getString("generatedhkeys",""),0);

          settings.canLogToFile=settings.getInt("canlogtofile",settings.canLogToFile);

          // Log window rules. logView above 2 always creates the frame. logView 2 creates it only
          // when logLevel and traceLevel exceed 2 and none of hideLogView, web, WinSdk, silent or
          // service holds. Otherwise the log button alone is shown when logView is at least 0 and
          // either logView is above 1 or that condition holds. Anything else hides the button.
          if ((PhoneCore.logView>1) && ((PhoneCore.logView>2) || (settings.logLevel>2 && settings.traceLevel>2 && !PhoneCore.hideLogView && !PhoneCore.isWeb && !PhoneCore.isWinSdk && !PhoneCore.silentMode && !PhoneCore.isService))) {
             phone.jButton16.setVisible(true);
             // The frame gets the translated title "Logs", a 640x480 size, and is registered with
             // settings.
             phone.logframe=new LogFrame(settings);
             phone.logframe.setTitle(settings.translate("Logs"));
             phone.logframe.setSize(640,480);
             settings.registerWindow(phone.logframe);
          }
          else if ((PhoneCore.logView>=0) && ((PhoneCore.logView>1) || (settings.logLevel>2 && settings.traceLevel>2 && !PhoneCore.hideLogView && !PhoneCore.isWeb && !PhoneCore.isWinSdk && !PhoneCore.silentMode && !PhoneCore.isService))) {
             phone.jButton16.setVisible(true);
          }
          else {
             phone.jButton16.setVisible(false);
          }
          phone.LogEnvironment();
        }
        catch(Throwable _ex) {settings.logException(1,"phone.wp.logframe",_ex);}
        try {
          // locale and language are applied even when empty. languageId -1 then records that
          // neither an id nor a language code was set.
          settings.setLocale(settings.getString("locale",""));
          settings.setLanguage(settings.getString("language",""));
          if (PhoneCore.languageId<1 && PhoneCore.languageCode.length()<1) PhoneCore.languageId=-1;
        }
        catch(Throwable _ex) {settings.logException(2,"phone.lang",_ex);}

        try {
        if (phone.mainthread != null)
        phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
        catch(Throwable _ex) {}

        // autoConfigSave reads the same autocfgsave key that loadFirstSettings already read into
        // the separate field autoCfgSave.
        settings.autoConfigSave=settings.getInt("autocfgsave",settings.autoConfigSave);

        phone.PutToDebugLog(3, "EVENT," + PhoneCore.productName + " init (from  " + PhoneCore.intToStr(phone.sipstackstartfrom) + " loglevel is " + PhoneCore.intToStr(settings.logLevel) + ")");

        // Server precedence: serveraddress_orig, with the built-in defaultServerAddress as
        // fallback, then serveraddress_user, then serveraddress. The first non-empty one fills the
        // server field and onServerChanged is called; with all three empty nothing is set.
        String serverAddress = settings.getString("serveraddress_orig",PhoneCore.defaultServerAddress);
        if (serverAddress.length()<1) serverAddress = settings.getString("serveraddress_user","");
        if (serverAddress.length()<1) serverAddress = settings.getString("serveraddress","");
        if (serverAddress.length()>0) {phone.SetFieldServer(serverAddress, true, 1); settings.onServerChanged();}

        // upperserver is read after upperserveraddress and wins. These upper-server strings are
        // lowercased with caseLocale and trimmed; the transport is a number.
        settings.upperServer = settings.getString("upperserveraddress",settings.upperServer).toLowerCase(PhoneCore.caseLocale).trim();
        settings.upperServer = settings.getString("upperserver",settings.upperServer).toLowerCase(PhoneCore.caseLocale).trim();
        PhoneCore.upperServerDomain = settings.getString("upperserverdomain",PhoneCore.upperServerDomain).toLowerCase(PhoneCore.caseLocale).trim();
        PhoneCore.upperServerIp = settings.getString("upperserverip",PhoneCore.upperServerIp).toLowerCase(PhoneCore.caseLocale).trim();
        PhoneCore.upperProxy = settings.getString("upperproxy",PhoneCore.upperProxy).toLowerCase(PhoneCore.caseLocale).trim();
        PhoneCore.upperServerTransport = settings.getInt("upperservertransport",PhoneCore.upperServerTransport);

        // Back-filling: an empty upper server takes the domain, then the IP, and an empty domain
        // takes the upper server. Example: with only upperserverip set, both upperServer and
        // upperServerDomain end up holding that IP.
        if ((settings.upperServer.length()<1) && (PhoneCore.upperServerDomain.length()>0)) settings.upperServer = PhoneCore.upperServerDomain;
        if ((settings.upperServer.length()<1) && (PhoneCore.upperServerIp.length()>0)) settings.upperServer = PhoneCore.upperServerIp;
        if ((PhoneCore.upperServerDomain.length()<1) && (settings.upperServer.length()>0)) PhoneCore.upperServerDomain = settings.upperServer;

        // Logged at traceLevel 5 after back-filling, so the log shows the final upper server,
        // domain and proxy.
        if (settings.traceLevel>=5) settings.log(5, "EVENT, upper server set0 to " + settings.upperServer + " / " + PhoneCore.upperServerDomain + " / " + PhoneCore.upperProxy);

        // fawlocalip is read first and favlocalip second, so favlocalip wins when both are
        // present.
        settings.favLocalIp = settings.getString("fawlocalip",settings.favLocalIp).trim();
        settings.favLocalIp = settings.getString("favlocalip",settings.favLocalIp).trim();
        settings.localSdpIp = settings.getString("localsdpip",settings.localSdpIp);
        settings.localSdpPort = settings.getInt("localsdpport",settings.localSdpPort);

        settings.localIp = settings.getString("localip",settings.localIp).trim();
        // The trimmed localip is passed to setLocalIp even when empty.
        settings.setLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.getInt("bindtolocalip",settings.bindToLocalIp);
        settings.bindIp = settings.getString("bindip",settings.bindIp);
        settings.handleSipAlg = settings.getInt("handlesipalg",settings.handleSipAlg);

        // The JVM properties seed the IP flags before the config keys. preferIPv4Stack=true gives
        // IPv4 without IPv6; preferIPv6Addresses=true enables IPv6 and sets preferIpv to 2. The
        // config keys read below can still override both.
        if (PhoneCore.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true")) {settings.hasIpv6=false; settings.hasIpv4=true;}
        if (PhoneCore.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true")) {settings.hasIpv6=true; settings.preferIpv=2;}
        settings.inet=settings.getInt("inet",settings.inet);
        // enableipv6 and hasipv6 both feed hasIpv6; hasipv6 is read last and wins.
        settings.hasIpv6=settings.getBool("enableipv6",settings.hasIpv6);
        settings.hasIpv6=settings.getBool("hasipv6",settings.hasIpv6);
        settings.hasIpv4=settings.getBool("hasipv4",settings.hasIpv4);
        settings.preferIpv=settings.getInt("preferipv",settings.preferIpv);
        settings.listenOnIpv6=settings.getBool("listenonipv6",settings.listenOnIpv6);
        settings.ipvDualStack=settings.getBool("ipvdualstack",settings.ipvDualStack);
        settings.cropIpv6ScopeId=settings.getBool("cropipv6scopeid",settings.cropIpv6ScopeId);

        // Resolution and local-certificate flags are cleared and certRetries set to 2 before
        // configureIp runs with the new values.
        settings.ipsResolved = false;
        settings.localCertLoaded = false;
        settings.certRetries = 2;

        // configureIp gets the raw config strings rather than the parsed fields. inet defaults to
        // its current value rendered by inetStr, serveraddress to the current server field, and
        // proxyaddress to the built-in default.
        settings.configureIp(settings.getString("inet", PhoneCore.inetStr(settings.inet)), settings.getString("hasipv4",""), settings.getString("hasipv6",""), settings.getString("preferipv",""), settings.getString("listenonipv6",""), settings.getString("bindip",""), settings.getString("serveraddress",phone.GetFieldServer()), settings.getString("proxyaddress",PhoneCore.defaultProxyAddress));
        if (settings.traceLevel>=5) settings.log(5, "EVENT,ipv inet: " + PhoneCore.inetStr(settings.inet) + ", ipv4: " + PhoneCore.boolStr(settings.hasIpv4) + ", ipv6: " + PhoneCore.boolStr(PhoneCore.ipv6Supported && settings.hasIpv6) + ", preferipv: " + PhoneCore.inetStr(settings.preferIpv) + ", listenipv6: " + PhoneCore.boolStr(settings.listenOnIpv6) + ", cropscope: " + PhoneCore.boolStr(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);

        // A Worker with code 9 is created unless workerDisabled is set. This class keeps no
        // reference to it.
        if (!settings.workerDisabled) {
            new Worker(settings, 9);
        }

        // ftp_autoprovisioning is read with an empty fallback, so an absent key clears any earlier
        // value.
        settings.ftpAutoProvisioning = settings.getString("ftp_autoprovisioning","").trim();
        settings.ftpAddress = settings.getString("ftp_addr",settings.ftpAddress).trim();
        settings.httpAddress = settings.getString("http_addr",settings.httpAddress).trim();
        settings.ftpContacts = settings.getString("ftp_contacts",settings.ftpContacts).trim();
        settings.autoProvisioning = settings.getInt("fautoprovisioning",settings.autoProvisioning);
        settings.loadContacts = settings.getInt("loadcontacts",settings.loadContacts);
        // Auto-provisioning collapses to 0 or 3. It becomes 3 when above 3, above 1 with an
        // ftp_addr, or above 0 with ftp_autoprovisioning; otherwise 0. Example: 2 without ftp_addr
        // gives 0. loadcontacts becomes 4 by the matching rule, 1 for values 2 to 4 that miss
        // their condition, and values up to 1 are kept.
        if (settings.autoProvisioning>3 || (settings.autoProvisioning>1 && settings.ftpAddress.length()>0) ||  (settings.autoProvisioning>0 && settings.ftpAutoProvisioning.length()>0)) {settings.autoProvisioning=3;} else {settings.autoProvisioning=0;}
        if (settings.loadContacts>4 || (settings.loadContacts>2 && settings.ftpAddress.length()>0) || (settings.loadContacts>1 && settings.ftpContacts.length()>0)) {settings.loadContacts=4;} else if (settings.loadContacts>1) {settings.loadContacts=1;}
        // The PhoneCore applySettings runs a second time, now after the provisioning values.
        settings.applySettings();

        // ed137 is applied at once through applyEd137, before the PTT and RTP timeout keys just
        // after are read.
        settings.ed137 = settings.getInt("ed137",settings.ed137);
        settings.applyEd137();

        settings.maxForwards = settings.getInt("maxforwards",settings.maxForwards);

        settings.defPtt = settings.getInt("defptt",settings.defPtt);
        settings.processMutedRtp = settings.getInt("processmutedrtp",settings.processMutedRtp);
        settings.pttId = settings.getInt("pttid", settings.pttId);
        settings.disconEd137RtpTimeout=settings.getInt("disconed137rtptimeout",settings.disconEd137RtpTimeout);

        try {
        // initCount grows on each loadConfig run on this PhoneCore and decides the periodic reset
        // below.
        settings.initCount++;
        // every 101st init, or after too many subscription failures, the subscription counters start over
        if (PhoneCore.subsCounterEnabled && ((settings.initCount % 101 == 0) || (settings.subsFailCount > 30))) {
           // The log message names which trigger fired. When both hold, the subscription-failure
           // message is the one written.
           if (settings.subsFailCount > 30) phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
           else phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
           // The reset sets the retry limit to 6 and the last index to -1, and clears the other
           // counters, ids, targets and error texts. It resets the subscriber object when
           // subscriptions are enabled and stores the result of saveConfigAsync in
           // phone.asynccfgsave.
           settings.subsRetryLimit=6;
           settings.subsLastIndex=-1;
           settings.subsSent=0;
           settings.subsReceived=0;
           settings.subsLastId="";
           settings.subsLastTarget="";
           settings.subsLastError="";
           settings.subsOkCount=0;
           settings.subsErrCount=0;
           settings.subsTimeoutCount=0;
           settings.subsRetryCount=0;
           settings.subsPending=0;
           settings.subsActive=0;
           settings.subsExpired=0;
           settings.subsRefreshCount=0;
           settings.subsLastTime=0;
           settings.subsFailCount=0;
           if (settings.subsEnabled) {
              if (settings.subscriber != null) settings.subscriber.reset();
           }
           phone.asynccfgsave = PhoneCore.saveConfigAsync();
        }
        // phone.jbInit shares this try with the counter reset, so a failure in either is logged
        // under "jbinit" and the other is skipped.
        phone.jbInit();
        } catch(Throwable t) {
          settings.logException(1,"jbinit",t);
        }

    }


    
    
    
    /**
     * Third startup step. It reads the main set of account, registration, transport, codec, media,
     * recording, audio, call-handling and notification keys through mX. It also applies derived
     * rules: licence limits, network-delay based choices and preset mappings. The blocks have
     * their own try; the last and largest records initError 3 when it fails and abandons its
     * remaining keys. Where several keys feed one field in turn, the key read last wins.
     */
    void loadSettings() {
        // At logLevel above 4 the log window mode is raised to at least 1, jButton29 is shown and
        // label7 hidden. The label block below may set label7's text but does not show it again.
        if (this.mX.logLevel > 4) 
        {
            if (this.mX.logWindowMode < 1) {
                this.mX.logWindowMode = 1;
            }
            this.phone.jButton29.setEnabled(true);
            this.phone.jButton29.setVisible(true);
            this.phone.label7.setVisible(false);
        }
        try {
            // For labelMode below 3, label7 gets labelText converted by toLabelText, or is hidden
            // when that text is empty. labelMode 3 and above leave label7 alone.
            if (mX.labelMode < 3) {
                 if (mX.labelText.length() > 0) {
                    this.phone.label7.setText(this.mX.toLabelText(mX.labelText));
                    
                 }
                 else {
                    this.phone.label7.setVisible(false);
                }
            }
           
        }
        catch(Throwable eee) {}
        
        try {
             
            
        {
             // compact defaults to "true" or "false" following compactDefault. Boolean.valueOf
             // accepts only "true" in any case, so "1" or "yes" gives false. auto_call copies the
             // flag unless restrictedMode forces it off.
             if (this.mX != null && this.mX.compactDefault == true) {
                 this.phone.iscompact =  Boolean.valueOf(this.mX.getString("compact", "true"));
             }
             else {
                  this.phone.iscompact =  Boolean.valueOf(this.mX.getString("compact", "false"));
             }
             this.phone.auto_call = this.phone.iscompact.booleanValue();
             if (mX.restrictedMode == true) {
                 this.phone.auto_call = false;
             }
            
        }
    }
    catch(Throwable ee) {}
        
        try
        {
            
        
        {
            // serveraddress falls back to the preconfigured address and is trimmed.
            mX.serverAddress = this.mX.getString("serveraddress", mX.preconfigServerAddress).trim();
            this.mX.displaySipUsername = this.mX.getBool("displaysipusername", this.mX.displaySipUsername);
            this.mX.displayDisplayName = this.mX.getBool("displaydisplayname", this.mX.displayDisplayName);
           this.mX.fastEncrypt = this.mX.getBool("fastencrypt", this.mX.fastEncrypt);
           mX.fastEncryptKey = this.mX.getString("fastencryptkey", mX.fastEncryptKey);
           // The fast-encrypt key is converted by prepareEncryptKey right after it is read. A
           // later change of fastEncryptKey alone therefore leaves fastEncryptKeyData as it is.
           this.mX.fastEncryptKeyData = mX.prepareEncryptKey(mX.fastEncryptKey);
           // displaysipusername=false hides jLabel1 and the auth-username field;
           // displaydisplayname=false hides jLabel4 and the display-name field. true leaves
           // visibility as it was.
           if (this.mX.displaySipUsername == false) {
               this.phone.jLabel1.setVisible(false);
                this.phone.field_authusername.setVisible(false);
           }
           if (this.mX.displayDisplayName == false) {
               this.phone.jLabel4.setVisible(false);
               this.phone.field_displayname.setVisible(false);
           }
            
        }
    }
catch (Throwable ee) { this.mX.logException(3, "cannot load displayauthname", ee); }
        
try
            {
                mX.debug = this.mX.getBool("debug", mX.debug);
                this.mX.allowHttpUserInteraction = this.mX.getBool("allowhttpuserinteraction", this.mX.allowHttpUserInteraction);
            
        }
            catch(Throwable ee) {}
        
try
            {
                // The register key has three outcomes. "false" or "0" turns registration off and
                // clears mustConnect. "true" or "2" turns it on, with "2" also setting
                // mustConnect. Any other text, including empty, decides from the credentials found
                // below.
                this.mX.startSipStack = this.mX.getInt("startsipstack", this.mX.startSipStack);
                String reg_start_str = this.mX.getString("register", "");
                // parseBool gives a first on or off setting that the exact-text checks below
                // refine. "On" raises both levels to at least 1 and keeps a higher one; "off" sets
                // both to 0.
                if (this.mX.parseBool(reg_start_str, false)) 
                {
                    if (this.phone.auto_register < 1) {
                        this.phone.auto_register = 1;
                    }
                    if (this.mX.autoRegister < 1) {
                        this.mX.autoRegister = 1;
                }
                }
                else {
                    this.phone.auto_register = 0;
                    this.mX.autoRegister = 0;
                }
                if (reg_start_str.equals("false") || reg_start_str.equals("0")) {
                    this.phone.auto_register = 0;
                    this.mX.autoRegister = 0;
                    this.mX.mustConnect = false;
                }
                else if (reg_start_str.equals("true") || reg_start_str.equals("2")) {
                    if (this.phone.auto_register < 1) {
                        this.phone.auto_register = 1;
                    }
                    if (this.mX.autoRegister < 1) {
                        this.mX.autoRegister = 1;
                    }
                    // Only the text "2" sets mustConnect here; "true" raises registration without
                    // changing it.
                    if (reg_start_str.equals("2")) {
                        this.mX.mustConnect = true;
                    }
                }
                else {
                    // no explicit setting: register only if usable credentials are configured
                    this.mX.registerCheck = 0;
                    // Username search, each step only while the result is still empty: username
                    // field, auth-username field, then stored keys username, t47r41, sipusername,
                    // authusername, sipuser, user, usr and callerid. decrypt is applied to the
                    // values of username, t47r41, sipusername, authusername, sipuser and callerid,
                    // but not to user and usr.
                    String reg_start_username = this.phone.GetFieldUsername();
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.phone.GetFieldAuthusername();
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("username", reg_start_username);
                        reg_start_username = this.mX.decrypt(reg_start_username);
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("t47r41", reg_start_username).trim();
                        reg_start_username = this.mX.decrypt(reg_start_username);
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("sipusername", reg_start_username);
                        reg_start_username = this.mX.decrypt(reg_start_username);
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("authusername", reg_start_username);
                            reg_start_username = this.mX.decrypt(reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("sipuser", reg_start_username);
                            reg_start_username = this.mX.decrypt(reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("user", reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("usr", reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("callerid", reg_start_username);
                            reg_start_username = this.mX.decrypt(reg_start_username);
                        }
                    }
                    // authState is set to -1 before the credentials are weighed.
                    this.mX.authState = -1;
                    // Password search order: password (fallback mX.password), sippassword, pwd,
                    // f83bgg63sp, md5. decrypt is applied to the password, sippassword and
                    // f83bgg63sp values.
                    String reg_start_password = this.mX.getString("password", this.mX.password);
                    reg_start_password = this.mX.decrypt(reg_start_password);
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("sippassword", reg_start_password).trim();
                        reg_start_password = this.mX.decrypt(reg_start_password);
                        if (reg_start_password.length() < 1) {
                            reg_start_password = this.mX.getString("pwd", reg_start_password).trim();
                        }
                    }
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("f83bgg63sp", reg_start_password).trim();
                        reg_start_password = this.mX.decrypt(reg_start_password);
                    }
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("md5", reg_start_password);
                    }
                    // restrictedMode turns both levels off unless they are already 2 or more,
                    // before any credential rule is tried.
                    if (mX.restrictedMode) {
                        if (this.phone.auto_register < 2) {
                            this.phone.auto_register = 0;
                        }
                        if (this.mX.autoRegister < 2) {
                            this.mX.autoRegister = 0;
                        }
                        
                    }
                    else if (reg_start_username != null && this.mX.passwordHash != null && reg_start_username.length() > 0 &&
                            this.mX.passwordHash.length() > 0 && reg_start_username.equals("USERNAME") == false &&
                            this.mX.passwordHash.equalsIgnoreCase("MD5AUTH") == false) {
                        // A username together with a passwordHash other than MD5AUTH enables
                        // registration, provided the username is not the USERNAME placeholder; a
                        // higher level already set is kept.
                        if (this.phone.auto_register < 1) {
                            this.phone.auto_register = 1;
                        }
                        if (this.mX.autoRegister < 1) {
                            this.mX.autoRegister = 1;
                        }
                    }
                    else if ((reg_start_username != null && reg_start_password != null) && (reg_start_username.length() > 0 && reg_start_password.length() > 0 && (reg_start_username.equals("USERNAME") == false || reg_start_password.equals("PASSWORD") == false))) {
                        // A username and password that are not both placeholders also enable it.
                        // Example: user "100" with password "pw" gives level 1, while "USERNAME"
                        // with "PASSWORD" falls to the next branch.
                        if (this.phone.auto_register < 1) {
                            this.phone.auto_register = 1;
                        }
                        if (this.mX.autoRegister < 1) {
                            this.mX.autoRegister = 1;
                        }
                    }
                    else {
                        // Without usable credentials, levels below 2 drop to 0; a level of 2 or
                        // more set elsewhere survives.
                        if (this.phone.auto_register < 2) {
                            this.phone.auto_register = 0;
                        }
                        if (this.mX.autoRegister < 2) {
                            this.mX.autoRegister = 0;
                    }
                }
                
            }
            // The phone's value is copied back so that both registration fields agree after the
            // checks above.
            this.mX.autoRegister = this.phone.auto_register;
            // Boolean.valueOf treats only "true" in any case as true, so "1" leaves capability
            // requests and NAT keep-alive off.
            this.phone.auto_capabilityrequest = Boolean.valueOf(this.mX.getString("capabilityrequest", "false"));
            this.phone.auto_natkeepalive = Boolean.valueOf(this.mX.getString("natkeepalive", "false"));
        
        }
catch (Throwable ee) {}
        
try
            {
                this.mX.wpapiCache = this.mX.getInt("wpapicahche", this.mX.wpapiCache);
                this.mX.apiConnectAddress = this.mX.getString("wpapiconnecttoaddress", this.mX.apiConnectAddress).trim();
                this.mX.apiBindAddress = this.mX.getString("wpapilistenip", this.mX.apiBindAddress);
                // Explicit API listen ports replace the platform defaults chosen in loadConfig,
                // since that step ran first; absent keys keep those defaults.
                this.mX.apiTcpPort = this.mX.getInt("wpapilistenport", this.mX.apiTcpPort);
                this.mX.apiTlsPort = this.mX.getInt("wpapilistenporttls", this.mX.apiTlsPort);
                PhoneCore.forceTls = this.mX.getInt("wpapiforcetls", PhoneCore.forceTls);
                this.mX.apiUdpPort = this.mX.getInt("wpapiudplistenport", this.mX.apiUdpPort);
                // maxlogsize is a long; waveheaderlen and the connect port follow as plain
                // integers.
                this.mX.maxLogSize = this.mX.getLong("maxlogsize", this.mX.maxLogSize);
                mX.waveHeaderLen = this.mX.getInt("waveheaderlen", mX.waveHeaderLen);
                this.mX.apiConnectPort = this.mX.getInt("wpapiconnectport", this.mX.apiConnectPort);
                this.mX.canUseUdpNotifications = this.mX.getInt("canuseudpnotifications", this.mX.canUseUdpNotifications);
                this.mX.techPrefix = this.mX.getString("techprefix", this.mX.techPrefix).trim();
                // Rewrite rules start from getDefaultRewriteRules. They are then replaced in turn
                // by filters, numpxrewrite and numrewriterules, so the last present key wins.
                this.mX.numRewriteRules = this.mX.getDefaultRewriteRules();
                this.mX.numRewriteRules = this.mX.getString("filters", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRules = this.mX.getString("numpxrewrite", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRules =this.mX.getString("numrewriterules", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRulesAdv = this.mX.getString("numrewriterulesadv", this.mX.numRewriteRulesAdv).trim();
                // The rules are logged at level 5 or above only when one of the two rule strings
                // is non-empty.
                if (this.mX.logLevel >= 5 && (this.mX.numRewriteRules.length() > 0 || this.mX.numRewriteRulesAdv.length() > 0)) {
                    this.phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + this.mX.numRewriteRules + " / " + this.mX.numRewriteRulesAdv);
                }
                this.mX.blacklist = this.mX.getString("blacklist", this.mX.blacklist).trim();
                this.mX.whitelist = this.mX.getString("whitelist", this.mX.whitelist).trim();
                this.mX.blockMode = this.mX.getInt("blockmode", this.mX.blockMode);
                this.mX.mediaEnchExt = this.mX.getString("mediaenchext", this.mX.mediaEnchExt).trim();
                // brandid is applied through applyBrandId at once, before the presence keys are
                // read.
                mX.brandId = this.mX.getInt("brandid", mX.brandId);
                this.mX.applyBrandId();
                // enablepresence is read only while the current level is below 3, so a level of 3
                // or more set earlier cannot be lowered by config.
                if (mX.enablePresence < 3) {
                    mX.enablePresence = this.mX.getInt("enablepresence", mX.enablePresence);
                }
                // A resulting -1 becomes 1.
                if (mX.enablePresence == -1) {
                    mX.enablePresence = 1;
                }
                this.mX.enablePresenceSip = this.mX.getInt("enablepresencesip", this.mX.enablePresenceSip);
                if (mX.enablePresence == 1 || mX.enablePresence == -1) {
                    // At presence level 1, a key named enablepresencesip_ plus toKeySuffix of
                    // getStringById(75149) can override enablepresencesip.
                    this.mX.enablePresenceSip = this.mX.getInt("enablepresencesip_" + this.mX.toKeySuffix(this.mX.getStringById(75149)), this.mX.enablePresenceSip);
                }
                // enableblf follows the same rule as presence: read only while below 3.
                if (mX.enableBlf < 3) {
                    mX.enableBlf = this.mX.getInt("enableblf", mX.enableBlf);
                }
                // A new systemusername is adopted and saved unless it is empty, unchanged or the
                // placeholder "USERNAME".
                String systemUsername = this.mX.getString("systemusername", "").trim();
                if (systemUsername.length() > 0 && mX.systemUsername.equals(systemUsername) == false && systemUsername.equals("USERNAME") ==    false) {
                    mX.systemUsername = systemUsername;
                    this.mX.saveSetting("systemusername", mX.systemUsername);
                }
                // jtime keeps its current value as fallback, but jhour and jmin default to -1, so
                // an absent key clears them. setupJobTime runs only for jmin 0 or more.
                this.mX.jTime = this.mX.getString("jtime", this.mX.jTime);
                this.mX.jHour = this.mX.getInt("jhour", -1);
                this.mX.jMin = this.mX.getInt("jmin", -1);
                if (this.mX.jMin >= 0) {
                    this.mX.setupJobTime();
                }
                mX.packageName = this.mX.getString("packagename", mX.packageName).trim();
                mX.fcmClientId = this.mX.getString("fcmclientid", mX.fcmClientId).trim();
                mX.fcmGateway = this.mX.getString("fcmgateway", mX.fcmGateway).trim();
                // lasthasfcm is read only while the field still holds -5, which acts as its unset
                // marker.
                if (mX.lastHasFcm == -5) {
                    mX.lastHasFcm = this.mX.getInt("lasthasfcm", mX.lastHasFcm);
                }
                // Push notifications are set from the key with source 7 when pushOverride is set
                // or pushReady is still false; otherwise they are left alone.
                if ((this.mX.pushOverride || this.mX.pushReady == false)) {
                    this.mX.setPushNotifications(this.mX.getInt("pushnotifications", mX.pushNotifications), 7);
                }
                // brandname is read after brandnamestr and wins.
                mX.brandName = this.mX.getString("brandnamestr", mX.brandName).trim();
                mX.brandName = this.mX.getString("brandname", mX.brandName).trim();
               mX.licenseId = this.mX.getString("licenseid", mX.licenseId).trim();
                mX.tunnelServerAddress = this.mX.getString("tunnelserveraddress", mX.tunnelServerAddress).trim();
                mX.preconfigServerAddress = this.mX.getString("preconfig_serveraddress", mX.preconfigServerAddress).trim();
                this.mX.opusExt = this.mX.getString("opusext", this.mX.opusExt).trim();
                this.mX.dropDuplicatePackets = this.mX.getInt("dropduplicatepackets", this.mX.dropDuplicatePackets);
                // A stored non-empty lastpresence replaces the field. "invisible" in any case
                // stores PhoneCore.now() in invisibleSince; other values set it to 0.
                String storedPresence = this.mX.getString("lastpresence", this.mX.lastPresence);
                if (storedPresence.length() > 0) {
                    this.mX.lastPresence = storedPresence;
                    if (this.mX.lastPresence.equalsIgnoreCase("invisible")) {
                        this.mX.invisibleSince = PhoneCore.now();
                    }
                    else {
                        this.mX.invisibleSince = 0L;
                    }
                }
                this.mX.proxyUsername = this.mX.getString("proxyusername", this.mX.proxyUsername).trim();
                this.mX.proxyPassword = this.mX.getString("proxypassword", this.mX.proxyPassword).trim();
                this.mX.remoteProxyUsername = this.mX.getString("remoteproxyusername", this.mX.remoteProxyUsername).trim();
                this.mX.remoteProxyPassword = this.mX.getString("remoteproxypassword", this.mX.remoteProxyPassword).trim();
                this.mX.acceptText = this.mX.getString("accepttext", this.mX.acceptText).trim();
                this.mX.rejectText = this.mX.getString("rejecttext", this.mX.rejectText).trim();
                this.mX.getSockLocalIp = this.mX.getInt("getsocklocalip", this.mX.getSockLocalIp);
                // Payload keys are applied only when present as text. setCodecPayload then
                // receives the new number together with the negative code fixed for that codec; an
                // absent key leaves the payload table untouched.
                if (this.mX.getString("g7221payload", "").length() > 0) {
                    this.mX.g7221Payload = this.mX.getInt("g7221payload", this.mX.g7221Payload);
                    this.mX.setCodecPayload(this.mX.g7221Payload, -1014);
                }
                if (this.mX.getString("g7221uwbpayload", "").length() > 0) {
                    this.mX.g7221UwbPayload = this.mX.getInt("g7221uwbpayload", this.mX.g7221UwbPayload);
                    this.mX.setCodecPayload(this.mX.g7221UwbPayload, -1015);
                }
                if (this.mX.getString("ilbcpayload", "").length() > 0) {
                    this.mX.ilbcPayload = this.mX.getInt("ilbcpayload", this.mX.ilbcPayload);
                    this.mX.setCodecPayload(this.mX.ilbcPayload, -108);
                }
                if (this.mX.getString("speexpayload", "").length() > 0) {
                    this.mX.speexPayload = this.mX.getInt("speexpayload", this.mX.speexPayload);
                    this.mX.setCodecPayload(this.mX.speexPayload, -103);
                }
                if (this.mX.getString("speexwbpayload", "").length() > 0) {
                    this.mX.speexWbPayload = this.mX.getInt("speexwbpayload", this.mX.speexWbPayload);
                    this.mX.setCodecPayload(this.mX.speexWbPayload, -104);
                }
                if (this.mX.getString("speexuwbpayload", "").length() > 0) {
                    this.mX.speexUwbPayload = this.mX.getInt("speexuwbpayload", this.mX.speexUwbPayload);
                    this.mX.setCodecPayload(this.mX.speexUwbPayload, -105);
                }
                if (this.mX.getString("opuspayload", "").length() > 0) {
                    this.mX.opusPayload = this.mX.getInt("opuspayload", this.mX.opusPayload);
                    this.mX.setCodecPayload(this.mX.opusPayload, -109);
                }
                if (this.mX.getString("opuswbpayload", "").length() > 0) {
                    this.mX.opusWbPayload = this.mX.getInt("opuswbpayload", this.mX.opusWbPayload);
                    this.mX.setCodecPayload(this.mX.opusWbPayload, -1011);
                }
                if (this.mX.getString("opusuwbpayload", "").length() > 0) {
                    this.mX.opusUwbPayload = this.mX.getInt("opusuwbpayload", this.mX.opusUwbPayload);
                    this.mX.setCodecPayload(this.mX.opusUwbPayload, -1013);
                }
                if (this.mX.getString("opusswbpayload", "").length() > 0) {
                    this.mX.opusSwbPayload = this.mX.getInt("opusswbpayload", this.mX.opusSwbPayload);
                    this.mX.setCodecPayload(this.mX.opusSwbPayload, -1012);
                }
                
                // opusallpayload above 0 copies one number into the four Opus payload fields after
                // the per-variant keys, so it wins over them. setCodecPayload is not called for
                // the copied values.
                int opusAllPayload = this.mX.getInt("opusallpayload", 0);
                if ( opusAllPayload > 0) {
                    this.mX.opusPayload = opusAllPayload;
                    this.mX.opusWbPayload = opusAllPayload;
                    this.mX.opusUwbPayload = opusAllPayload;
                    this.mX.opusSwbPayload = opusAllPayload;
                }
                this.mX.opusChannels = this.mX.getInt("opuschannels", this.mX.opusChannels);
                this.mX.g7221Bitrate = this.mX.getInt("g7221bitrate", this.mX.g7221Bitrate);
                this.mX.g7221UwbBitrate = this.mX.getInt("g7221uwbbitrate", this.mX.g7221UwbBitrate);
                mX.userAgent = this.mX.getString("useragent", mX.userAgent).trim();
                // A licensecontact rebuilds licenseText from its three text parts followed by the
                // contact.
                if (this.mX.getString("licensecontact", "").length() > 0) {
                    this.mX.licenseContact = this.mX.getString("licensecontact", this.mX.licenseContact).trim();
                    this.mX.licenseText = this.mX.licenseTextStart + "," + mX.licenseTextMiddle + " " + this.mX.licenseTextEnd + ". " + this.mX.licenseContact;
                }
                // sdpsessionname, rdeviceid, supportlist, deviceaddress, email and sipproto are
                // trimmed strings with their current values as fallback.
                mX.sdpSessionName = this.mX.getString("sdpsessionname", mX.sdpSessionName).trim();
                this.mX.rDeviceId = this.mX.getString("rdeviceid", this.mX.rDeviceId).trim();
                this.mX.supportList = this.mX.getString("supportlist", this.mX.supportList).trim();
                this.mX.deviceAddress = this.mX.getString("deviceaddress", this.mX.deviceAddress).trim();
                this.mX.email = this.mX.getString("email", this.mX.email).trim();
                mX.sipProto = this.mX.getString("sipproto", mX.sipProto).trim();
            
                // sipproto gets a trailing ':' when missing, so "sips" becomes "sips:". An empty
                // value stays empty.
                if (mX.sipProto.length() > 0) {
                    if (mX.sipProto.charAt(mX.sipProto.length() - 1) != ':') {
                        mX.sipProto =  mX.sipProto +  ":";
                    }
                }
                // ims3gp is read before ims3gpp, so ims3gpp wins. applyIms3gpp runs only when one
                // of the two keys is present.
                if (this.mX.getString("ims3gpp", "").length() > 0 || this.mX.getString("ims3gp", "").length() > 0) {
                    mX.ims3gpp = this.mX.getInt("ims3gp", mX.ims3gpp);
                    mX.ims3gpp = this.mX.getInt("ims3gpp", mX.ims3gpp);
                    this.mX.applyIms3gpp();
                }
                // The IMS sub-options are read whether or not the ims3gpp block above ran.
                mX.ims3gppMinPhoneLen = this.mX.getInt("ims3gpp_minphonelen", mX.ims3gppMinPhoneLen);
                mX.ims3gppPhoneNum = this.mX.getInt("ims3gpp_phonenum", mX.ims3gppPhoneNum);
                mX.ims3gppAuthUname = this.mX.getInt("ims3gpp_authuname", mX.ims3gppAuthUname);
                mX.ims3gppSms = this.mX.getInt("ims3gpp_sms", mX.ims3gppSms);
                mX.ims3gppSmsMultipart = this.mX.getInt("ims3gpp_sms_multipart", mX.ims3gppSmsMultipart);
                mX.ims3gppSmsc = this.mX.getString("ims3gpp_smsc", mX.ims3gppSmsc);
                mX.ims3gppUssd = this.mX.getInt("ims3gpp_ussd", mX.ims3gppUssd);
                // With IMS SMS on, negative isComposing and offline-chat values become 0 before
                // their own keys are read, so explicit keys still win.
                if (mX.ims3gppSms > 0 && mX.sendChatIsComposing < 0) {
                    mX.sendChatIsComposing = 0;
                }
                if (mX.ims3gppSms > 0 && mX.offlineChat < 0) {
                    mX.offlineChat = 0;
                }
                mX.sendChatIsComposing = this.mX.getInt("sendchatiscomposing", mX.sendChatIsComposing);
                // enable_3pcc wins over 3pcc. Levels above 1 need licenseLevel 40 and are cut to 1
                // otherwise, with a warning only when the 3pcc key itself was given.
                mX.enable3pcc = this.mX.getInt("3pcc", mX.enable3pcc);
                mX.enable3pcc = this.mX.getInt("enable_3pcc", mX.enable3pcc);
                if (mX.enable3pcc > 1 && mX.licenseLevel < 40) {
                    mX.enable3pcc = 1;
                    if (this.mX.getString("3pcc", "").length() > 0) {
                        this.mX.addWarning("WARNING, 3PCC " + this.mX.licenseWarning);
                    }
                }
                this.mX.tlsVersionSetting = this.mX.getString("tlsversion", this.mX.tlsVersionSetting).trim();
                // itransport is read first and transport wins. The result is kept as
                // configuredTransport; a negative value then falls back to profileTransport, then
                // the current transport, then 0.
                int transportInt = this.mX.getInt("itransport", this.mX.configuredTransport);
                transportInt = this.mX.getInt("transport", transportInt);
                this.mX.configuredTransport = transportInt;
                if (transportInt < 0) {
                    transportInt = this.mX.profileTransport;
                }
                if (transportInt < 0) {
                    transportInt = this.mX.transport;
                }
                if (transportInt < 0) {
                    transportInt = 0;
                }
                this.mX.transport = transportInt;
                // Transport 2 needs licenseLevel 40; below that it becomes 1 with a warning.
                if (this.mX.transport == 2 && mX.licenseLevel < 40) {
                    this.mX.transport = 1;
                    this.mX.addWarning("WARNING, TLS " + this.mX.licenseWarning);
                }
                // A text value of the transport key is mapped last: udp gives 0, tcp 1, tls 2 (or
                // 1 with a warning below licence 40), and http 2. configuredTransport is set to
                // the same number.
                String trans = this.mX.getString("transport", "");
                if (trans.equalsIgnoreCase("udp")) {
                    this.mX.transport = 0;
                    this.mX.configuredTransport = 0;
                }
                else if (trans.equalsIgnoreCase("tcp")) {
                    this.mX.transport = 1;
                    this.mX.configuredTransport = 1;
                }
                else if (trans.equalsIgnoreCase("tls")) {
                    if (mX.licenseLevel >= 40) {
                        this.mX.transport = 2;
                        this.mX.configuredTransport = 2;
                    }
                    else {
                        this.mX.transport = 1;
                        this.mX.configuredTransport = 1;
                        this.mX.addWarning("WARNING, TLS " + this.mX.licenseWarning);
                    }
                }
                else if (trans.equalsIgnoreCase("http")) {
                    this.mX.transport = 2;
                    this.mX.configuredTransport = 2;
                }
                // mediaencryption wins over mediaenc, and the result is also kept as
                // mediaEncryptionConfigured.
                this.mX.mediaEncryption = this.mX.getInt("mediaenc", this.mX.mediaEncryption);
                this.mX.mediaEncryption = this.mX.getInt("mediaencryption", this.mX.mediaEncryption);
                this.mX.mediaEncryptionConfigured = this.mX.mediaEncryption;
                // The SRTP strictness, decode tolerance and suite string follow, each with its
                // current value as fallback.
                this.mX.strictSrtp = this.mX.getInt("strictsrtp", this.mX.strictSrtp);
                this.mX.permissiveSrtpDecode = this.mX.getInt("permissivesrtpdecode", this.mX.permissiveSrtpDecode);
                this.mX.srtpSuite = this.mX.getString("srtp_suite", this.mX.srtpSuite);
                // multiplesigstreams, autoregisterextra and autounregisterextra are plain integer
                // reads.
                this.mX.multipleSigStreams = this.mX.getInt("multiplesigstreams", this.mX.multipleSigStreams);
                this.mX.autoRegisterExtra = this.mX.getInt("autoregisterextra", this.mX.autoRegisterExtra);
                this.mX.autoUnregisterExtra = this.mX.getInt("autounregisterextra", this.mX.autoUnregisterExtra);
                // The two UDP packet-loss thresholds for automatic transport selection are read
                // separately.
                this.mX.autoTransportUdpPacketLoss1 = this.mX.getInt("autotransport_udppacketloss1", this.mX.autoTransportUdpPacketLoss1);
                this.mX.autoTransportUdpPacketLoss2 = this.mX.getInt("autotransport_udppacketloss2", this.mX.autoTransportUdpPacketLoss2);
                this.mX.translateMode = this.mX.getInt("translatemode", this.mX.translateMode);
                this.mX.udpReadTimeout = this.mX.getInt("udpreadtimeout", this.mX.udpReadTimeout);
                // showserverinput 1 is resolved here: 0 when a preset server exists, 2 otherwise.
                // Other values are kept.
                mX.showServerInput = this.mX.getInt("showserverinput", mX.showServerInput);
                mX.autoProvisioning = this.mX.getInt("autoprovisioning", mX.autoProvisioning);
                if (mX.showServerInput == 1) {
                    if (mX.presetServer.length() > 0) {
                        mX.showServerInput = 0;
                    }
                    else {
                        mX.showServerInput = 2;
                    }
                }
                // canstransportswitch is read as spelled, with canTransportSwitch as fallback.
                mX.autoTransportDetect = this.mX.getBool("autotransportdetect", mX.autoTransportDetect);
                this.mX.canTransportSwitch = this.mX.getBool("canstransportswitch", this.mX.canTransportSwitch);
                this.mX.canTryUdpDirectEp = this.mX.getBool("cantryudpdirectep", this.mX.canTryUdpDirectEp);
                mX.allowSimpleUdpEncrypt = this.mX.getBool("allowsimpleudpencrypt", mX.allowSimpleUdpEncrypt);
                // An ssidcode equal to the built-in ssidCode, ignoring case, sets ssidMatched to
                // 1. The key is not read when there is no built-in code.
                if (mX.ssidCode.length() > 0) {
                    String ssidcode = this.mX.getString("ssidcode", "").trim();
                    if (ssidcode.equalsIgnoreCase(mX.ssidCode)) {
                        mX.ssidMatched = 1;
                    }
                }
                // The automatic transport switches are booleans read one by one, with their
                // current values as fallback.
                this.mX.autoTransportUdp = this.mX.getBool("autotransport_udp", this.mX.autoTransportUdp);
                this.mX.autoTransportTcpDirect = this.mX.getBool("autotransport_tcpdirect", this.mX.autoTransportTcpDirect);
                this.mX.autoTransportTcpDirect2 = this.mX.getBool("autotransport_tcpdirect2", this.mX.autoTransportTcpDirect2);
                this.mX.autoTransportTcpProxy = this.mX.getBool("autotransport_tcpproxy", this.mX.autoTransportTcpProxy);
                this.mX.autoTransportTcpProxySocks =this.mX.getBool("autotransport_tcpproxysocks", this.mX.autoTransportTcpProxySocks);
                this.mX.autoTransportTcpRemoteProxySocks = this.mX.getBool("autotransport_tcpremoteproxysocks", this.mX.autoTransportTcpRemoteProxySocks);
                this.mX.autoTransportRemoteProxyConnect = this.mX.getBool("autotransport_remoteproxyconnect", this.mX.autoTransportRemoteProxyConnect);
                this.mX.autoTransportTls = this.mX.getBool("autotransport_tls", this.mX.autoTransportTls);
                this.mX.autoTransportRemoteTunnel = this.mX.getBool("autotransport_remotetunnel", this.mX.autoTransportRemoteTunnel);
                this.mX.autoTransportProxyConnect = this.mX.getBool("autotransport_proxyconnect", this.mX.autoTransportProxyConnect);
                mX.autoTransportHttp = this.mX.getBool("autotransport_http", mX.autoTransportHttp);
                // extraheaders, the direct and backup server addresses and their domains are read
                // here.
                mX.extraHeaders = this.mX.getInt("extraheaders", mX.extraHeaders);
                mX.directServerAddress = this.mX.getString("directserveraddress", mX.directServerAddress).trim();
                mX.directServerDomain = this.mX.getString("directserverdomain", mX.directServerDomain).trim();
                mX.backupServer = this.mX.getString("backupserver", mX.backupServer).trim();
                mX.backupServerDomain = this.mX.getString("backupserverdomain", mX.backupServerDomain).trim();
                // directserveraddress falls back to serveraddressfirst, which is read with an
                // empty fallback.
                if (mX.directServerAddress.length() < 1) {
                    mX.directServerAddress = this.mX.getString("serveraddressfirst", "").trim();
                }
                // The three audio device names are trimmed strings for input, output and ringing.
                this.mX.audioDeviceIn= this.mX.getString("audiodevicein", this.mX.audioDeviceIn).trim();
                this.mX.audioDeviceOut = this.mX.getString("audiodeviceout", this.mX.audioDeviceOut).trim();
                this.mX.audioDeviceRing = this.mX.getString("audiodevicering", this.mX.audioDeviceRing).trim();
                this.mX.profileStatusText = this.mX.getString("profilestatustext", this.mX.profileStatusText).trim();
                // changecodecforconf and allowruntimecodecchange control codec changes and are
                // read as integers.
                this.mX.changeCodecForConf = this.mX.getInt("changecodecforconf", this.mX.changeCodecForConf);
                this.mX.allowRuntimeCodecChange = this.mX.getInt("allowruntimecodecchange", this.mX.allowRuntimeCodecChange);
                // Connection modes 3, 4 and 5 without a direct server switch connectMode to 2 and
                // turn STUN off unless it is 5 or more. The STUN keys read just below can still
                // set it again.
                if ((this.mX.getConnectionMode() == 3 || this.mX.getConnectionMode() == 4 || this.mX.getConnectionMode() == 5) && mX.directServerAddress.length() < 1) {
                    this.mX.connectMode = 2;
                    if (mX.useStun < 5) {
                        mX.useStun = 0;
                }
            }
                // use_rport is read after userport and wins.
                this.mX.useRport = this.mX.getInt("userport", this.mX.useRport);
                this.mX.useRport = this.mX.getInt("use_rport", this.mX.useRport);
                // STUN keys are read in the order usestun, use_stun, use_fast_stun, fast_stun; the
                // last present wins.
                mX.useStun = this.mX.getInt("usestun", mX.useStun);
                mX.useStun = this.mX.getInt("use_stun", mX.useStun);
                mX.useStun = this.mX.getInt("use_fast_stun", mX.useStun);
                mX.useStun = this.mX.getInt("fast_stun", mX.useStun);
                // Values above 5 fold to 2, so 9 becomes 2 while 5 is kept.
                if (mX.useStun > 5) {
                    mX.useStun = 2;
                }
                // The same four names are also read as raw phone parameters with default 1. A
                // result below 1 clears rtpStun before the rtpstun keys, which can still turn it
                // back on.
                int usestun  =  this.phone.getParameter("usestun", 1);
                usestun  =  this.phone.getParameter("use_stun", usestun);
                usestun  =  this.phone.getParameter("use_fast_stun", usestun);
                usestun  =  this.phone.getParameter("fast_stun", usestun);
                if (usestun < 1) {
                    mX.rtpStun = 0;
                }
                // use_rtpstun is read after rtpstun and wins.
                mX.rtpStun = this.mX.getInt("rtpstun", mX.rtpStun);
                mX.rtpStun = this.mX.getInt("use_rtpstun", mX.rtpStun);
                if (mX.rtpStun == 0 && mX.p2pRtp < 2) {
                }
                // auto turn off rtp stun if host ip is on lan
                if (mX.rtpStun == 1) {
                    // rtpStun 1 is switched off (-1) when the host from getStringById(45562) is a
                    // LAN address. It is also switched off when the local address used toward the
                    // resolved host from getStringById(45563) is in that host's subnet.
                    if (this.mX.isLanAddress(this.mX.getStringById(45562))) {
                        mX.rtpStun = -1;
                        if (this.mX.logLevel >= 5) {
                            this.mX.log(5, "EVENT, turn off rtp stun on lan a " + this.mX.getStringById(45562));
                        }
                    }
                    else if (this.mX.isSameSubnet(this.mX.getLocalAddressFor(this.mX.resolveAddress(this.mX.getStringById(45563))),
                            this.mX.getStringById(45563)) == true) {
                        // Same-subnet case: logged at level 5 with the local address and the host
                        // string.
                        mX.rtpStun = -1;
                        if (this.mX.logLevel >= 5) {
                            this.mX.log(5, "EVENT, turn off rtp stun on same subnet a " +
                                    this.mX.getLocalAddressFor(this.mX.resolveAddress(this.mX.getStringById(45563))) + " " +
                                    this.mX.getStringById(45563));
                        }
                        
                    }
                }
                // dnsrecordtimeout and p2psignaling are plain integer reads.
                this.mX.dnsRecordTimeout = this.mX.getInt("dnsrecordtimeout", this.mX.dnsRecordTimeout);
                // p2prtp, fast_ice and use_fast_ice feed p2pRtp in turn; the last present wins.
                mX.p2pSignaling = this.mX.getInt("p2psignaling", mX.p2pSignaling);
                mX.p2pRtp = this.mX.getInt("p2prtp", mX.p2pRtp);
                mX.p2pRtp = this.mX.getInt("fast_ice", mX.p2pRtp);
                mX.p2pRtp = this.mX.getInt("use_fast_ice", mX.p2pRtp);
                mX.p2pRtpEncrypt = this.mX.getInt("p2prtpencryt", mX.p2pRtpEncrypt);
                // A p2pRtp below 1 is only logged; nothing else changes here.
                if (mX.p2pRtp < 1) {
                    this.mX.log(5, "EVENT, not using p2prtp");
                }
                // aqtest above 0 forces p2pRtp and useStun to 0, after every key that set them.
                this.mX.aqTest = this.mX.getInt("aqtest", this.mX.aqTest);
                if (this.mX.aqTest > 0) {
                    mX.p2pRtp = 0;
                    mX.useStun = 0;
                }
                // waitforstun and waitformediaench are integer waits read with their current
                // values as fallback.
                this.mX.waitForStun = this.mX.getInt("waitforstun", this.mX.waitForStun);
                this.mX.waitForMediaEnch = this.mX.getInt("waitformediaench", this.mX.waitForMediaEnch);
                mX.enableMediaEnch = this.mX.getInt("enablemediaench", mX.enableMediaEnch);
                // enablemediaench 0 also turns useNativeAudio off. The usenativeaudio key read
                // further down can turn it back on.
                if (mX.enableMediaEnch == 0) {
                    this.mX.useNativeAudio = 0;
                }
                // doublesendrtp, disablenagle, allowshortpackets and allowecho are integer
                // switches.
                this.mX.doubleSendRtp = this.mX.getInt("doublesendrtp", this.mX.doubleSendRtp);
                this.mX.disableNagle = this.mX.getInt("disablenagle", this.mX.disableNagle);
                this.mX.allowShortPackets = this.mX.getInt("allowshortpackets", this.mX.allowShortPackets);
                this.mX.allowEcho = this.mX.getInt("allowecho", this.mX.allowEcho);
                this.mX.checkSystemHttpProxy =this.mX.getInt("checksystemhttpproxy", this.mX.checkSystemHttpProxy);
                this.mX.pastMaxCallCount = this.mX.getInt("pastmaxcallcount", this.mX.pastMaxCallCount);
                this.mX.multipleRtp = this.mX.getInt("multiplertp", this.mX.multipleRtp);
                this.mX.userDirType = this.mX.getInt("userdirtype", this.mX.userDirType);
                // Codec enable keys come in several spellings per codec, read in turn. The last
                // present wins, so use_gsm beats usegsm, which beats gsm. The same pattern holds
                // for iLBC, Speex, Opus and G.722.1.
                this.mX.useGsm = this.mX.getInt("gsm", this.mX.useGsm);
                this.mX.useGsm = this.mX.getInt("usegsm", this.mX.useGsm);
                this.mX.useGsm = this.mX.getInt("use_gsm", this.mX.useGsm);
                this.mX.useIlbc = this.mX.getInt("ilbc", this.mX.useIlbc);
                this.mX.useIlbc = this.mX.getInt("useilbc", this.mX.useIlbc);
                this.mX.useIlbc = this.mX.getInt("use_ilbc", this.mX.useIlbc);
                this.mX.useSpeex = this.mX.getInt("speex", this.mX.useSpeex);
                this.mX.useSpeex = this.mX.getInt("speexnb", this.mX.useSpeex);
                this.mX.useSpeex = this.mX.getInt("usespeex", this.mX.useSpeex);
                this.mX.useSpeex = this.mX.getInt("use_speex", this.mX.useSpeex);
                this.mX.useSpeex = this.mX.getInt("usespeexnb", this.mX.useSpeex);
                this.mX.useSpeex = this.mX.getInt("use_speexnb", this.mX.useSpeex);
                this.mX.useSpeexWb = this.mX.getInt("speexwb", this.mX.useSpeexWb);
                this.mX.useSpeexWb = this.mX.getInt("usespeexwb", this.mX.useSpeexWb);
                this.mX.useSpeexWb = this.mX.getInt("use_speexwb", this.mX.useSpeexWb);
                this.mX.useSpeexUwb = this.mX.getInt("speexuwb", this.mX.useSpeexUwb);
                this.mX.useSpeexUwb = this.mX.getInt("usespeexuwb", this.mX.useSpeexUwb);
                this.mX.useSpeexUwb = this.mX.getInt("use_speexuwb", this.mX.useSpeexUwb);
                this.mX.useOpusNb = this.mX.getInt("opusnb", this.mX.useOpusNb);
                this.mX.useOpusNb = this.mX.getInt("useopusnb", this.mX.useOpusNb);
                this.mX.useOpusNb = this.mX.getInt("use_opusnb", this.mX.useOpusNb);
                this.mX.useOpus= this.mX.getInt("opus", this.mX.useOpus);
                this.mX.useOpus= this.mX.getInt("useopus", this.mX.useOpus);
                this.mX.useOpus= this.mX.getInt("use_opus", this.mX.useOpus);
                // opuswb, useopuswb and use_opuswb also feed useOpus, after the plain opus
                // spellings, so they win over those.
                this.mX.useOpus= this.mX.getInt("opuswb", this.mX.useOpus);
                this.mX.useOpus= this.mX.getInt("useopuswb", this.mX.useOpus);
                this.mX.useOpus= this.mX.getInt("use_opuswb", this.mX.useOpus);
                this.mX.useOpusUwb = this.mX.getInt("opusuwb", this.mX.useOpusUwb);
                this.mX.useOpusUwb = this.mX.getInt("useopusuwb", this.mX.useOpusUwb);
                this.mX.useOpusUwb = this.mX.getInt("use_opusuwb", this.mX.useOpusUwb);
                this.mX.useOpusSwb = this.mX.getInt("opusswb", this.mX.useOpusSwb);
                this.mX.useOpusSwb = this.mX.getInt("useopusswb", this.mX.useOpusSwb);
                this.mX.useOpusSwb = this.mX.getInt("use_opusswb", this.mX.useOpusSwb);
                this.mX.useG7221 = this.mX.getInt("g7221", this.mX.useG7221);
                this.mX.useG7221 = this.mX.getInt("g.722.1", this.mX.useG7221);
                this.mX.useG7221 = this.mX.getInt("useg7221", this.mX.useG7221);
                this.mX.useG7221 = this.mX.getInt("use_g7221", this.mX.useG7221);
                this.mX.useG7221Uwb = this.mX.getInt("g7221uwb", this.mX.useG7221Uwb);
                this.mX.useG7221Uwb = this.mX.getInt("useg7221uwb", this.mX.useG7221Uwb);
                this.mX.useG7221Uwb = this.mX.getInt("use_g7221uwb", this.mX.useG7221Uwb);
                // The Opus encoder options are read as integers.
                this.mX.opusCfgFec = this.mX.getInt("opus_cfg_fec", this.mX.opusCfgFec);
                this.mX.opusCfgAnyRate = this.mX.getInt("opus_cfg_anyrate", this.mX.opusCfgAnyRate);
                this.mX.opusAutoBiw = this.mX.getInt("opus_autobiw", this.mX.opusAutoBiw);
                this.mX.opusCfgDtx = this.mX.getInt("opus_cfg_dtx", this.mX.opusCfgDtx);
                this.mX.opusCfgVbr = this.mX.getInt("opus_cfg_vbr", this.mX.opusCfgVbr);
                this.mX.opusCfgLoss = this.mX.getInt("opus_cfg_loss", this.mX.opusCfgLoss);
                this.mX.opusCfgComplexity = this.mX.getInt("opus_cfg_complexity", this.mX.opusCfgComplexity);
                this.mX.opusCfgSampleRate = this.mX.getInt("opus_cfg_samplerate", this.mX.opusCfgSampleRate);
                this.mX.opusCfgBitrate = this.mX.getInt("opus_cfg_bitrate", this.mX.opusCfgBitrate);
                this.mX.opusCfgBw = this.mX.getInt("opus_cfg_bw", this.mX.opusCfgBw);
                this.mX.opusReopenCount = this.mX.getInt("opus_reopencount", this.mX.opusReopenCount);
                this.mX.opusReopenRate = this.mX.getInt("opus_reopenrate", this.mX.opusReopenRate);
                // wrongpubregdetected is a plain integer.
                this.mX.wrongPubRegDetected = this.mX.getInt("wrongpubregdetected", this.mX.wrongPubRegDetected);
                this.mX.strictIp = this.mX.getBool("strictip", this.mX.strictIp);
                this.mX.needUnregister = this.mX.getBool("needunregister", this.mX.needUnregister);
                this.mX.showToasts = this.mX.getBool("showtoasts", this.mX.showToasts);
                // disablewbforpstn, optimizecodeconconf, detectlanpeers and disablewbonmac are
                // read as spelled.
                this.mX.disableWbForPstn = this.mX.getInt("disablewbforpstn", this.mX.disableWbForPstn);
                this.mX.optimizeCodecOnConf = this.mX.getInt("optimizecodeconconf", this.mX.optimizeCodecOnConf);
                this.mX.detectLanPeers = this.mX.getInt("detectlanpeers", this.mX.detectLanPeers);
                this.mX.disableWbOnMac = this.mX.getInt("disablewbonmac", this.mX.disableWbOnMac);
                this.mX.releaseAfterWidebandCheck = this.mX.getBool("releaseafterwidebandcheck", this.mX.releaseAfterWidebandCheck);
                this.mX.reopenWithDifferentSampleRate = this.mX.getInt("reopenwithdifferentsamplerate", this.mX.reopenWithDifferentSampleRate);
                this.mX.callRetryOnReject = this.mX.getInt("callretryonreject", this.mX.callRetryOnReject);
                this.mX.canLoadG729 = this.mX.getInt("canloadg729", this.mX.canLoadG729);
                this.mX.canLoadGsm = this.mX.getInt("canloadgsm", this.mX.canLoadGsm);
                // alwaysallowlowcodec is read before the G.729 and PCM keys.
                mX.alwaysAllowLowCodec = this.mX.getInt("alwaysallowlowcodec", mX.alwaysAllowLowCodec);
                // A value of 1 drops to 0 when any of the listed per-codec keys is present as
                // text.
                if (mX.alwaysAllowLowCodec == 1) {
                    if (this.mX.getString("useg729", "").length() > 0 || this.mX.getString("use_g729", "").length() > 0
                            || this.mX.getString("use_pcmu", "").length() > 0 || this.mX.getString("usepcmu", "").length() > 0
                            || this.mX.getString("use_pcma", "").length() > 0 || this.mX.getString("use_opus", "").length() > 0
                             || this.mX.getString("use_opuswb", "").length() > 0 || this.mX.getString("use_opusuwb", "").length() > 0
                             || this.mX.getString("use_speexwb", "").length() > 0 || this.mX.getString("usespeex", "").length() > 0
                             || this.mX.getString("use_speexuwb", "").length() > 0 || this.mX.getString("use_gsm", "").length() > 0
                             || this.mX.getString("use_ilbc", "").length() > 0) {
                        mX.alwaysAllowLowCodec = 0;
                    }
                }
                // g729, g.729, useg729 and use_g729 feed useG729 in turn; use_g729 wins.
                this.mX.useG729 = this.mX.getInt("g729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("g.729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("useg729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("use_g729", this.mX.useG729);
                // playring, toneplayermode, playdisc and idleseconds are read here; idleseconds is
                // a long.
                this.mX.playRing = this.mX.getInt("playring", this.mX.playRing);
                this.mX.tonePlayerMode = this.mX.getInt("toneplayermode", this.mX.tonePlayerMode);
                this.mX.playDisc = this.mX.getInt("playdisc", this.mX.playDisc);
                this.mX.idleSeconds = this.mX.getLong("idleseconds", this.mX.idleSeconds);
                // pcmu and pcma use three spellings each, the underscore form read last.
                this.mX.usePcmu = this.mX.getInt("pcmu", this.mX.usePcmu);
                this.mX.usePcmu = this.mX.getInt("usepcmu", this.mX.usePcmu);
                this.mX.usePcmu = this.mX.getInt("use_pcmu", this.mX.usePcmu);
                this.mX.usePcma = this.mX.getInt("pcma", this.mX.usePcma);
                this.mX.usePcma = this.mX.getInt("usepcma", this.mX.usePcma);
                this.mX.usePcma = this.mX.getInt("use_pcma", this.mX.usePcma);
                // Video codec switches: h264, h265, h263, vp8 and vp9 use two or three spellings,
                // the use_ form read last. h261, mpeg1, mpeg2, mpeg4 and theora use only the use_
                // form.
                this.mX.useH264 = this.mX.getInt("h264", this.mX.useH264);
                this.mX.useH264 = this.mX.getInt("use_h264", this.mX.useH264);
                this.mX.useH265 = this.mX.getInt("h265", this.mX.useH265);
                this.mX.useH265 = this.mX.getInt("use_h265", this.mX.useH265);
                this.mX.useH261 = this.mX.getInt("use_h261", this.mX.useH261);
                this.mX.useH263 = this.mX.getInt("h263", this.mX.useH263);
                this.mX.useH263 = this.mX.getInt("use_h263", this.mX.useH263);
                this.mX.useMpeg4 = this.mX.getInt("use_mpeg4", this.mX.useMpeg4);
                this.mX.useMpeg2 = this.mX.getInt("use_mpeg2", this.mX.useMpeg2);
                this.mX.useMpeg1 = this.mX.getInt("use_mpeg1", this.mX.useMpeg1);
                this.mX.useVp8 = this.mX.getInt("v8", this.mX.useVp8);
                this.mX.useVp8 = this.mX.getInt("use_v8", this.mX.useVp8);
                this.mX.useVp8 = this.mX.getInt("use_vp8", this.mX.useVp8);
                this.mX.useVp9 = this.mX.getInt("v9", this.mX.useVp9);
                this.mX.useVp9 = this.mX.getInt("use_v9", this.mX.useVp9);
                this.mX.useVp9 = this.mX.getInt("use_vp9", this.mX.useVp9);
                this.mX.useTheora = this.mX.getInt("use_theora", this.mX.useTheora);
                // maxjitterpackets and codecretry follow.
                this.mX.maxJitterPackets = this.mX.getInt("maxjitterpackets", this.mX.maxJitterPackets);
                this.mX.codecRetry = this.mX.getBool("codecretry", this.mX.codecRetry);
                // redialonfail defaults to 2, which leaves allowRecall alone. 0 caps it at 1 and 1
                // raises it to at least 3. The allowrecall key read after wins over both.
                int redial = this.mX.getInt("redialonfail", 2);
                if (redial == 0) {
                    if (this.mX.allowRecall > 1) {
                        this.mX.allowRecall = 1;
                    }
                }
                else if (redial == 1) {
                    if (this.mX.allowRecall < 3) {
                        this.mX.allowRecall = 3;
                }
                }
                this.mX.allowRecall = this.mX.getInt("allowrecall", this.mX.allowRecall);
                // jittersize outside 0 to 6 falls back to 3, so 9 or -1 become 3.
                this.mX.jitterSize = this.mX.getInt("jittersize", this.mX.jitterSize);
                    if (this.mX.jitterSize < 0 || this.mX.jitterSize > 6) {
                        this.mX.jitterSize = 3;
                    }
                // allowspeedup and allowfirstdrop are integer switches.
                this.mX.allowSpeedup = this.mX.getInt("allowspeedup", this.mX.allowSpeedup);
                
                this.mX.allowFirstDrop = this.mX.getInt("allowfirstdrop", this.mX.allowFirstDrop);
                // rtpport, incrtpport and signalingport are plain integers.
                this.mX.rtpPort = this.mX.getInt("rtpport", this.mX.rtpPort);
                this.mX.incRtpPort = this.mX.getInt("incrtpport", this.mX.incRtpPort);
                this.mX.signalingPort = this.mX.getInt("signalingport", this.mX.signalingPort);
                this.mX.disableWriteToDesktop = this.mX.getInt("disablewritetodesktop", this.mX.disableWriteToDesktop);
                this.mX.natOpenPackets = this.mX.getInt("natopenpackets", this.mX.natOpenPackets);
                this.mX.natOpenPacketsAlways = this.mX.getInt("natopenpacketsalways", this.mX.natOpenPacketsAlways);
                this.mX.streamSoundIsRtp = this.mX.getInt("streamsoundisrtp", this.mX.streamSoundIsRtp);
                // Media streaming keys are read only when mediaStreamingAllowed is at least 1.
                // sendmedia_atype wins over sendmedia_type and sendmedia_line over
                // sendmediaout_line.
                if (mX.mediaStreamingAllowed >= 1) {
                    this.mX.sendMediaMode = this.mX.getInt("sendmedia_mode", this.mX.sendMediaMode);
                    this.mX.sendMediaMtype = this.mX.getInt("sendmedia_mtype", this.mX.sendMediaMtype);
                    this.mX.sendMediaDir = this.mX.getInt("sendmedia_dir", this.mX.sendMediaDir);
                    this.mX.sendMediaType = this.mX.getInt("sendmedia_type", this.mX.sendMediaType);
                    this.mX.sendMediaType = this.mX.getInt("sendmedia_atype", this.mX.sendMediaType);
                    this.mX.sendMediaLine = this.mX.getInt("sendmediaout_line", this.mX.sendMediaLine);
                    this.mX.sendMediaLine = this.mX.getInt("sendmedia_line", this.mX.sendMediaLine);
                    this.mX.sendMediaMarks = this.mX.getInt("sendmedia_marks", this.mX.sendMediaMarks);
                    this.mX.sendMediaInConf = this.mX.getInt("sendmediain_conf", this.mX.sendMediaInConf);
                    this.mX.sendMediaInTo = this.mX.getInt("sendmediain_to", this.mX.sendMediaInTo);
                    this.mX.sendMediaOutTo = this.mX.getInt("sendmediaout_to", this.mX.sendMediaOutTo);
                    this.mX.sendMediaFrom = this.mX.getInt("sendmedia_from", this.mX.sendMediaFrom);
                    this.mX.sendMediaToIp = this.mX.getString("sendmedia_to_ip", this.mX.sendMediaToIp);
                    this.mX.sendMediaSeq = this.mX.getInt("sendmedia_seq", this.mX.sendMediaSeq);
                }
                else {
                    // Without streaming permission, giving sendmediain_to, sendmediaout_to or
                    // sendmedia_mode only adds a warning; the values are not read.
                    if (this.mX.getString("sendmediain_to", "").length() > 0 || this.mX.getString("sendmediaout_to", "").length() > 0
                            || this.mX.getString("sendmedia_mode", "").length() > 0) {
                        this.mX.addWarning("WARNING,streaming " + this.mX.licenseWarning);
                    }
                }
                // natopenpackettype, reject and reinit switches, and the header flags follow as
                // integers.
                this.mX.natOpenPacketType = this.mX.getInt("natopenpackettype", this.mX.natOpenPacketType);
                this.mX.rejectCallsFromUnknown = this.mX.getInt("rejectcallsfromunknown", this.mX.rejectCallsFromUnknown);
                this.mX.rejectCallTo = this.mX.getInt("rejectcallto", this.mX.rejectCallTo);
                this.mX.allowReinit = this.mX.getInt("allowreinit", this.mX.allowReinit);
                this.mX.setRinstance = this.mX.getInt("setrinstance", this.mX.setRinstance);
                this.mX.setInstanceId = this.mX.getInt("setinstanceid", this.mX.setInstanceId);
                this.mX.setRoutePath = this.mX.getInt("setroutepath", this.mX.setRoutePath);
                this.mX.ciscoTest = this.mX.getInt("ciscotest", this.mX.ciscoTest);
                // extraregisteraccounts and oldfcmaccounts need licenseLevel above 30; otherwise
                // the keys are ignored.
                if (mX.licenseLevel > 30) {
                    this.mX.extraRegisterAccounts = this.mX.getString("extraregisteraccounts", this.mX.extraRegisterAccounts);
                    this.mX.oldFcmAccounts = this.mX.getString("oldfcmaccounts", this.mX.oldFcmAccounts);
                }
                // acceptsrvexpire is an integer; registerinterval and actualregisterexpires_val
                // are longs.
                this.mX.acceptSrvExpire = this.mX.getInt("acceptsrvexpire", this.mX.acceptSrvExpire);
                this.mX.registerInterval = this.mX.getLong("registerinterval", this.mX.registerInterval);
                this.mX.actualRegisterExpiresVal = this.mX.getLong("actualregisterexpires_val", this.mX.actualRegisterExpiresVal);
                // actualregisterexpires_div is parsed as a float with fallback 2.0, and only when
                // present.
                if (this.mX.getString("actualregisterexpires_div", "").length() > 0) {
                    this.mX.actualRegisterExpiresDiv = this.mX.parseFloat(this.mX.getString("actualregisterexpires_div", ""), 2.0f);
                }
                // The allow, BLF, presence and extra contact lists are plain strings.
                this.mX.allowList = this.mX.getString("allowlist", this.mX.allowList);
                 this.mX.blfUserList = this.mX.getString("blfuserlist", this.mX.blfUserList);
                 this.mX.presenceUserList = this.mX.getString("presenceuserlist", this.mX.presenceUserList);
                 this.mX.exContactList = this.mX.getString("excontactlist", this.mX.exContactList);
                 // authtype and the refer and record-route switches are integers.
                 this.mX.authType = this.mX.getInt("authtype", this.mX.authType);
                 this.mX.newDialogForRefer = this.mX.getInt("newdialogforrefer", this.mX.newDialogForRefer);
                 this.mX.useServerDomainForRefer = this.mX.getInt("useserverdomainforrefer", this.mX.useServerDomainForRefer);
                 this.mX.allowRecordRouteComma = this.mX.getInt("allowrecordroutecomma", this.mX.allowRecordRouteComma);
                 this.mX.rrOrder = this.mX.getInt("rrorder", this.mX.rrOrder);
                 // maxlines sets maxLine. maxlineex is read after maxlinesex and wins for
                 // maxLinesEx.
                 this.mX.maxLine = this.mX.getInt("maxlines", this.mX.maxLine);
                 this.mX.maxLinesEx= this.mX.getInt("maxlinesex", this.mX.maxLinesEx);
                 this.mX.maxLinesEx= this.mX.getInt("maxlineex", this.mX.maxLinesEx);
                 this.mX.maxSigStreams = this.mX.getInt("maxsigstreams", this.mX.maxSigStreams);
                 // discmode, checklastsdpconnect and the transfer and replace switches follow.
                 this.mX.discMode = this.mX.getInt("discmode", this.mX.discMode);
                 this.mX.checkLastSdpConnect = this.mX.getInt("checklastsdpconnect", this.mX.checkLastSdpConnect);
                 this.mX.transferType = this.mX.getInt("transfertype", this.mX.transferType);
                 this.mX.allowReplace = this.mX.getInt("allowreplace", this.mX.allowReplace);
                 this.mX.replaceType = this.mX.getInt("replacetype", this.mX.replaceType);
                 this.mX.enableDirectCalls = this.mX.getInt("enabledirectcalls", this.mX.enableDirectCalls);
                 this.mX.setServerFromTarget = this.mX.getInt("setserverfromtarget", this.mX.setServerFromTarget);
                 this.mX.targetCanBeRawAddress = this.mX.getInt("targetcanberawaddress", this.mX.targetCanBeRawAddress);
                 this.mX.enableTransferToOtherDomains = this.mX.getInt("enabletranfertootherdomains", this.mX.enableTransferToOtherDomains);
                 this.mX.sendRegisterNotifications = this.mX.getInt("sendregisternotifications", this.mX.sendRegisterNotifications);
                 this.mX.sendBlockNotifications = this.mX.getInt("sendblocknotifications", this.mX.sendBlockNotifications);
                // finetunehistory and the service and wakeup keys follow.
                this.mX.fineTuneHistory = this.mX.getString("finetunehistory", this.mX.fineTuneHistory);
                mX.askForWhitelist = this.mX.getInt("askforwhitelist", mX.askForWhitelist);
                mX.scheduledWakeupStarted = this.mX.getInt("scheduledwakeupstarted", mX.scheduledWakeupStarted);
                mX.serviceClassName = this.mX.getString("serviceclassname", mX.serviceClassName);
                mX.operationMode = this.mX.getInt("operation_mode", mX.operationMode);
                mX.runService = this.mX.getInt("runservice", mX.runService);
                mX.scheduledWakeup = this.mX.getInt("scheduledwakeup", mX.scheduledWakeup);
                // dtmfpayload follows the same present-as-text rule as the other payloads and is
                // registered with its own code.
                if (this.mX.getString("dtmfpayload", "").length() > 0) {
                    this.mX.dtmfPayload = this.mX.getInt("dtmfpayload", this.mX.dtmfPayload);
                    this.mX.setCodecPayload(this.mX.dtmfPayload, -1030);
                }
                // checkviaaddress, audiobufferlength, enableaudiostreams and debugstreaming are
                // integers.
                this.mX.checkViaAddress = this.mX.getInt("checkviaaddress", this.mX.checkViaAddress);
                this.mX.audioBufferLength = this.mX.getInt("audiobufferlength", this.mX.audioBufferLength);
                this.mX.enableAudioStreams = this.mX.getInt("enableaudiostreams", this.mX.enableAudioStreams);
                this.mX.debugStreaming = this.mX.getInt("debugstreaming", this.mX.debugStreaming);
                this.mX.hideUsernamePwdInput = this.mX.getBool("hideusernamepwdinput", this.mX.hideUsernamePwdInput);
                // transfwithreplace is read after transferwithreplace and wins.
                this.mX.transferDelay = this.mX.getInt("transferdelay", this.mX.transferDelay);
                this.mX.transferWithReplace = this.mX.getInt("transferwithreplace", this.mX.transferWithReplace);
                this.mX.transferWithReplace = this.mX.getInt("transfwithreplace", this.mX.transferWithReplace);
                this.mX.inverseTransfer = this.mX.getInt("inversetransfer", this.mX.inverseTransfer);
                this.mX.disconIncomingRefer = this.mX.getInt("disconincomingrefer", this.mX.disconIncomingRefer);
                this.mX.subscribeForTransfer = this.mX.getInt("subscribefortransfer", this.mX.subscribeForTransfer);
                mX.webrtcServerAddress = this.mX.getString("webrtcserveraddress", mX.webrtcServerAddress);
                this.mX.videoPortFfmpegSendTo = this.mX.getInt("video_port_ffmpegsendto", this.mX.videoPortFfmpegSendTo);
                this.mX.videoPortFfplayListen = this.mX.getInt("video_port_ffplaylisten", this.mX.videoPortFfplayListen);
                // The hold, unhold, transfer-notify and music-on-hold keys follow.
                this.mX.holdOnTransfer = this.mX.getInt("holdontransfer", this.mX.holdOnTransfer);
                this.mX.unholdOnTransfer = this.mX.getInt("unholdontransfer", this.mX.unholdOnTransfer);
                this.mX.waitForTransferNotify = this.mX.getInt("waitfortransfernotify", this.mX.waitForTransferNotify);
                this.mX.musicOnHold = this.mX.getInt("musiconhold", this.mX.musicOnHold);
                this.mX.musicOnHoldFile = this.mX.getString("musiconholdfile", this.mX.musicOnHoldFile);
                // holdtype is read after holdtypeonhold and wins.
                this.mX.holdType = this.mX.getInt("holdtypeonhold", this.mX.holdType);
                this.mX.holdType = this.mX.getInt("holdtype", this.mX.holdType);
                this.mX.muteOnHold = this.mX.getInt("muteonhold", this.mX.muteOnHold);
                this.mX.holdExplicite = this.mX.getInt("holdexplicite", this.mX.holdExplicite);
                // The default mute and hold states are integers.
                this.mX.defMute = this.mX.getInt("defmute", this.mX.defMute);
                this.mX.defSetMuted = this.mX.getInt("defsetmuted", this.mX.defSetMuted);
                this.mX.defSetHolded = this.mX.getInt("defsetholded", this.mX.defSetHolded);
                this.mX.defSetHoldedVideo = this.mX.getInt("defsetholdedvideo", this.mX.defSetHoldedVideo);
                this.mX.keepVideoSdpOnHold = this.mX.getInt("keepvideosdponhold", this.mX.keepVideoSdpOnHold);
                // allowcallredirect, diversion, callforwardcode and autoforwardreason follow.
                mX.allowCallRedirect = this.mX.getInt("allowcallredirect", mX.allowCallRedirect);
                this.mX.diversion = this.mX.getInt("diversion", this.mX.diversion);
                this.mX.callForwardCode = this.mX.getInt("callforwardcode", this.mX.callForwardCode);
                this.mX.autoForwardReason = this.mX.getString("autoforwardreason", this.mX.autoForwardReason);
                // upnpnat and checkvolumelevel are integers.
                mX.upnpNat = this.mX.getInt("upnpnat", mX.upnpNat);
                mX.checkVolumeLevel = this.mX.getInt("checkvolumelevel", mX.checkVolumeLevel);
                mX.useCommDevice = this.mX.getInt("usecommdevice", mX.useCommDevice);
                // usecommdevice 0 sets focusAudio 1 and 1 sets 2. The focusaudio key read later
                // overrides both.
                if (mX.useCommDevice == 0) {
                    this.mX.focusAudio = 1;
                }
                else if (mX.useCommDevice == 1) {
                    this.mX.focusAudio = 2;
                }
                // A negative disableSameCall is derived from the mode flags in priority order:
                // block flags give 1, then allow flags or restrictedMode give 0, then
                // default-block flags give 1. The disablesamecall key then wins.
                if (mX.disableSameCall < 0) {
                    if (mX.sameCallBlockMode || mX.sameCallBlockVariant) {
                        mX.disableSameCall = 1;
                    }
                    else if (mX.sameCallAllowMode || mX.restrictedMode || mX.sameCallAllowVariant) {
                        mX.disableSameCall = 0;
                    }
                    else if (mX.sameCallDefaultBlock || mX.sameCallDefaultBlockVariant) {
                        mX.disableSameCall = 1;
                    }
                }
                // disablesamecall, forcereregister and searchforlocaladdress follow.
                mX.disableSameCall = this.mX.getInt("disablesamecall", mX.disableSameCall);
                this.mX.forceReregister = this.mX.getInt("forcereregister", this.mX.forceReregister);
                this.mX.searchForLocalAddress = this.mX.getInt("searchforlocaladdress", this.mX.searchForLocalAddress);
                this.mX.acceptHoldChange = this.mX.getInt("acceptholdchange", this.mX.acceptHoldChange);
                this.mX.addContactToRoute = this.mX.getInt("addcontacttoroute", this.mX.addContactToRoute);
                this.mX.httpContentLength = this.mX.getInt("httpcontentlength", this.mX.httpContentLength);
                this.mX.playbackStreamFormat = this.mX.getInt("playbacksteamformat", this.mX.playbackStreamFormat);
                this.mX.realtimePlayback = this.mX.getInt("realtimeplayback", this.mX.realtimePlayback);
                // voicerecording is read before the licence check.
                this.mX.voiceRecording = this.mX.getInt("voicerecording", this.mX.voiceRecording);
                // Recording needs licenseLevel 30 and voiceRecordAllowed of at least 1; otherwise
                // it is forced to 0 with a warning.
                if (this.mX.voiceRecording > 0 && (mX.licenseLevel < 30 || mX.voiceRecordAllowed < 1)) {
                    this.mX.voiceRecording = 0;
                    this.mX.addWarning("WARNING,voice record " + this.mX.licenseWarning);
                }
                // With the key present, a changed value is saved as lastepvoicerecording.
                if (this.mX.getString("voicerecording", "").length() > 0) {
                    if (this.mX.lastEpVoiceRecording != this.mX.voiceRecording) {
                        this.mX.lastEpVoiceRecording =  this.mX.voiceRecording;
                        this.mX.saveInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    }
                   
                }
                else {
                    // Without the key, the stored value is loaded. When it is below 1 and differs
                    // from the current voiceRecording, it is replaced by that value and saved.
                    this.mX.lastEpVoiceRecording = this.mX.getInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    if (this.mX.lastEpVoiceRecording < 1 && this.mX.lastEpVoiceRecording != this.mX.voiceRecording) {
                        this.mX.lastEpVoiceRecording = this.mX.voiceRecording;
                        this.mX.saveInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    }
                    
                }
                // keeprecfiles is an integer.
                this.mX.keepRecFiles = this.mX.getInt("keeprecfiles", this.mX.keepRecFiles);
                // On Android a present androidvoicerecording sets voiceRecording to 1 or 0 from
                // its boolean value.
                if (mX.isAndroid) {
                    if (this.mX.getString("androidvoicerecording", "").length() > 0) {
                        if (this.mX.getBool("androidvoicerecording", false)) {
                            this.mX.voiceRecording = 1;
                        }
                        else {
                            this.mX.voiceRecording = 0;
                        }
                    }
                }
                // A non-empty voicerecupload is passed to setVoiceRecUpload; an empty one leaves
                // the upload settings as they are.
                String voicerecupload = this.mX.getString("voicerecupload", "").trim();
                if (voicerecupload.length() > 0) {
                    this.mX.setVoiceRecUpload(voicerecupload);
                }
                // voicerecformat, syncvoicerec and maxvoicerecdiff are integers.
                this.mX.voiceRecFormat = this.mX.getInt("voicerecformat", this.mX.voiceRecFormat);
                this.mX.syncVoiceRec = this.mX.getInt("syncvoicerec", this.mX.syncVoiceRec);
                this.mX.maxVoiceRecDiff = this.mX.getInt("maxvoicerecdiff", this.mX.maxVoiceRecDiff);
                // syncVoiceRec is forced off while enableAudioStreams is below 3, after its key
                // was read.
                if (this.mX.enableAudioStreams < 3) {
                    this.mX.syncVoiceRec = 0;
                }
                // The recording buffer, file name mode and upload interval follow.
                this.mX.voiceRecordingBuff = this.mX.getInt("voicerecordingbuff", this.mX.voiceRecordingBuff);
                this.mX.voiceRecFilename = this.mX.getInt("voicerecfilename", this.mX.voiceRecFilename);
                this.mX.voiceRecordingUploadSec = this.mX.getInt("voicerecordinguploadsec", this.mX.voiceRecordingUploadSec);
                // uploadretry is read after ftpretry and wins.
                this.mX.uploadRetry = this.mX.getInt("ftpretry", this.mX.uploadRetry);
                this.mX.uploadRetry = this.mX.getInt("uploadretry", this.mX.uploadRetry);
                this.mX.httpUploadMode = this.mX.getInt("httpuploadmode", this.mX.httpUploadMode);
                this.mX.voiceRecFilenamePrefix = this.mX.getString("voicerecfilenameprefix", this.mX.voiceRecFilenamePrefix);
                this.mX.voiceRecFtpAddr = this.mX.getString("voicerecftp_addr", this.mX.voiceRecFtpAddr).trim();
                this.mX.voiceRecHttpAddr = this.mX.getString("voicerechttp_addr", this.mX.voiceRecHttpAddr).trim();
                this.mX.httpRecStreaming = this.mX.getInt("httprecstreaming", this.mX.httpRecStreaming);
                // waitforunregister is a long; the unregister options are integers.
                this.mX.waitForUnregister = this.mX.getLong("waitforunregister", this.mX.waitForUnregister);
                this.mX.unregExtraAccounts = this.mX.getInt("unregextraccounts", this.mX.unregExtraAccounts);
                this.mX.clearCredentialsOnUnreg = this.mX.getInt("clearcredentialsonunreg", this.mX.clearCredentialsOnUnreg);
                this.mX.disconUnregister = this.mX.getInt("disconunregister", this.mX.disconUnregister);
                this.mX.callerIdDisplay = this.mX.getInt("calleriddisplay", this.mX.callerIdDisplay);
                // autounregister is a long.
                mX.autoUnregister = this.mX.getLong("autounregister", mX.autoUnregister);
                this.mX.rejectAction = this.mX.getInt("rejectaction", this.mX.rejectAction);
                // use_httpproxy is read after usehttpproxy and wins.
                this.mX.useHttpProxy = this.mX.getInt("usehttpproxy", this.mX.useHttpProxy);
                this.mX.useHttpProxy = this.mX.getInt("use_httpproxy", this.mX.useHttpProxy);
                this.mX.httpMode = this.mX.getInt("httpmode", this.mX.httpMode);
                // The contact-address keys and their transport and failback are integers.
                this.mX.favorizeContactAddr = this.mX.getInt("favorizecontactaddr", this.mX.favorizeContactAddr);
                this.mX.fixTheContactPort = this.mX.getInt("fixthecontactport", this.mX.fixTheContactPort);
                this.mX.checkTargetBranch = this.mX.getInt("checktargetbranch", this.mX.checkTargetBranch);
                this.mX.contactAddress = this.mX.getInt("contactaddress", this.mX.contactAddress);
                this.mX.contactAddressTransport = this.mX.getInt("contactaddresstransport", this.mX.contactAddressTransport);
                this.mX.contactAddressFailback = this.mX.getInt("contactaddressfailback", this.mX.contactAddressFailback);
                this.mX.unbindBeforeReregister = this.mX.getInt("unbindbeforereregister", this.mX.unbindBeforeReregister);
                this.mX.syncIncomingSignaling = this.mX.getInt("syncincomingsignaling", this.mX.syncIncomingSignaling);
                // audioqueuemaxsize sets maxQueueSize, followed by the audio thread and open
                // options.
                this.mX.maxQueueSize = this.mX.getInt("audioqueuemaxsize", this.mX.maxQueueSize);
                this.mX.audioRecThread = this.mX.getInt("audiorecthread", this.mX.audioRecThread);
                this.mX.audioPlayThread = this.mX.getInt("audioplaythread", this.mX.audioPlayThread);
                this.mX.audioPlayThread2 = this.mX.getInt("audioplaythread2", this.mX.audioPlayThread2);
                this.mX.asyncAudioOpen = this.mX.getInt("asyncaudioopen", this.mX.asyncAudioOpen);
                this.mX.disconTransfer = this.mX.getInt("discontransfer", this.mX.disconTransfer);
                this.mX.allowVendorServices = this.mX.getInt("allowmizuservices", this.mX.allowVendorServices);
                this.mX.networkChecks = this.mX.getInt("networkchecks", this.mX.networkChecks);
                this.mX.networkChecksDomain = this.mX.getString("networkchecksdomain", this.mX.networkChecksDomain);
                // ppphone is read before the knock and key options it presets.
                mX.ppPhone = this.mX.getInt("ppphone", mX.ppPhone );
                // ppphone above 0 sets profile 3 and level 2, and enables portknock and
                // handlefekey where they are still negative. Their own keys are read next, so
                // those keys still win.
                if (mX.ppPhone > 0) {
                    mX.ppPhoneProfile = 3;
                    mX.ppPhoneLevel = 2;
                    if (mX.portKnock < 0) {
                        mX.portKnock = 1;
                    }
                    if (mX.handleFeKey < 0) {
                        mX.handleFeKey = 1;
                    }
               }
                // portknock and handlefekey are logged together with ppphone at level 5.
                mX.portKnock = this.mX.getInt("portknock", mX.portKnock);
                mX.handleFeKey = this.mX.getInt("handlefekey", mX.handleFeKey);
                this.phone.PutToDebugLog(5, "EVENT, ppphone is " + mX.intToStr(mX.ppPhone) + "/" +
                        mX.intToStr(mX.portKnock) + "/" + mX.intToStr(mX.handleFeKey));
                // checksubscriptionstate and ackforauthrequest are integers.
                this.mX.checkSubscriptionState = this.mX.getInt("checksubscriptionstate", this.mX.checkSubscriptionState );
                this.mX.ackForAuthRequest = this.mX.getInt("ackforauthrequest", this.mX.ackForAuthRequest);
                // timer, timer2 and timer3 are longs.
                this.mX.timer = this.mX.getLong("timer", this.mX.timer);
                this.mX.timer2 = this.mX.getLong("timer2", this.mX.timer2);
                this.mX.timer3 = this.mX.getLong("timer3", this.mX.timer3);
                // timer and timer3 below 1 become 10.
                if (this.mX.timer < 1) {
                    this.mX.timer = 10L;
                }
                if (this.mX.timer3 < 1) {
                    this.mX.timer3 = 10L;
                }
                // timer2 outside 1 to 1000 becomes 10.
                if (this.mX.timer2 < 1 || this.mX.timer2 > 1000) {
                    this.mX.timer2 = 10L;
                }
                // A timer2 other than 10 sets idleTimeout to 12000 times its value, so 5 gives
                // 60000. The idletimeut key read later can still replace it.
                if (this.mX.timer2 != 10) {
                    this.mX.idleTimeout = 12000L * this.mX.timer2;
                }
                // The main logic wait multiplier and the recorder, routing and player options
                // follow.
                this.mX.mainLogicWaitMultiplier = this.mX.getInt("mainlogicwaitmultiplier", this.mX.mainLogicWaitMultiplier);
                this.mX.audioRecorder = this.mX.getInt("audiorecorder", this.mX.audioRecorder);
                this.mX.useRoutingApi = this.mX.getInt("useroutingapi", this.mX.useRoutingApi);
                this.mX.audioPlayer = this.mX.getInt("audioplayer", this.mX.audioPlayer);
                this.mX.speakerphonePlayer = this.mX.getInt("speakerphoneplayer", this.mX.speakerphonePlayer);
                this.mX.speakerphoneOutput = this.mX.getInt("speakerphoneoutput", this.mX.speakerphoneOutput);
                mX.audioManagerMode = this.mX.getInt("audiomanagermode", mX.audioManagerMode);
                mX.audioPlayerUsage = this.mX.getInt("audioplayerusage", mX.audioPlayerUsage);
                // incomingcallalert, forcewifi and the data-saver, do-not-disturb and airplane
                // options are integers; dndexceptions is a string.
                this.mX.incomingCallAlert = this.mX.getInt("incomingcallalert", this.mX.incomingCallAlert);
                this.mX.forceWifi = this.mX.getInt("forcewifi", this.mX.forceWifi);
                this.mX.honorDataSaver = this.mX.getInt("honordatasaver", this.mX.honorDataSaver);
                this.mX.honorDnd = this.mX.getInt("honordnd", this.mX.honorDnd);
                this.mX.dndExceptions= this.mX.getString("dndexceptions", this.mX.dndExceptions);
                this.mX.honorAirplane = this.mX.getInt("honorairplan", this.mX.honorAirplane);
                this.mX.aSpeakerMode = this.mX.getInt("aspeakermode", this.mX.aSpeakerMode);
                this.mX.autoUseBluetooth = this.mX.getInt("autousebluetooth", this.mX.autoUseBluetooth);
                // acceptheader and alloweventsheader are strings.
                this.mX.acceptHeader= this.mX.getString("acceptheader", this.mX.acceptHeader);
                this.mX.allowEventsHeader= this.mX.getString("alloweventsheader", this.mX.allowEventsHeader);
                // charset_sip is read after charset and wins.
                mX.charsetSip = this.mX.getString("charset", mX.charsetSip);
                mX.charsetSip = this.mX.getString("charset_sip", mX.charsetSip);
                mX.charsetBytes = this.mX.getString("charset_bytes", mX.charsetBytes);
                mX.charsetMedia = this.mX.getString("charset_media", mX.charsetMedia);
                // An unsupported SIP charset is swapped: UTF-8 becomes ISO-8859-1 and anything
                // else becomes UTF-8. If that is unsupported too, it becomes empty.
                // Charset.isSupported throws for an illegal name; the catch logs that and keeps
                // the value.
                if (mX.charsetSip.length() > 0) {
                    try {
                        if (Charset.isSupported(mX.charsetSip) == false) {
                            if (mX.charsetSip.equalsIgnoreCase("UTF-8")) {
                                mX.charsetSip = "ISO-8859-1";
                            }
                            else {
                                mX.charsetSip = "UTF-8";
                            }
                            if (Charset.isSupported(mX.charsetSip) == false) {
                                mX.charsetSip = "";
                            }
                        }
                    }
                    catch (Throwable ee) {
                        this.mX.logException(5, "phone.charset_sip not supported", ee);
                    }
                }
                // The byte charset follows the same rule. charset_media is not checked.
                if (mX.charsetBytes.length() > 0) {
                    try {
                        if (Charset.isSupported(mX.charsetBytes) == false) {
                            if (mX.charsetBytes.equalsIgnoreCase("UTF-8")) {
                                mX.charsetBytes = "ISO-8859-1";
                            }
                            else {
                                mX.charsetBytes = "UTF-8";
                            }
                            if (Charset.isSupported(mX.charsetBytes) == false) {
                                mX.charsetBytes = "";
                            }
                        }
                    }
                    catch (Throwable ee) {
                        this.mX.logException(5, "phone.charset_bytes not supported", ee);
                    }
                }
                // focusaudio overrides the value derived from usecommdevice above.
                this.mX.focusAudio = this.mX.getInt("focusaudio", this.mX.focusAudio);
                this.mX.speakerMode = this.mX.getInt("speakermode", this.mX.speakerMode);
                // rtcp wins over enablertcp, and prack over enableprack.
                this.mX.enableRtcp = this.mX.getBool("enablertcp", this.mX.enableRtcp);
                this.mX.enableRtcp = this.mX.getBool("rtcp", this.mX.enableRtcp);
                this.mX.enablePrack = this.mX.getBool("enableprack", this.mX.enablePrack);
                this.mX.enablePrack = this.mX.getBool("prack", this.mX.enablePrack);
                // sendsessionid wins over sessionid.
                this.mX.sendSessionId = this.mX.getInt("sessionid", this.mX.sendSessionId);
                this.mX.sendSessionId = this.mX.getInt("sendsessionid", this.mX.sendSessionId);
                this.mX.sendRegistrationEvent = this.mX.getBool("sendregistrationevent", this.mX.sendRegistrationEvent);
                mX.alternateLocalPorts = this.mX.getString("alternatelocalports", mX.alternateLocalPorts);
                // hasconnect and hasgui are booleans; localaddrfromsock, udpconnect and
                // optionsanswer are integers.
                this.mX.hasConnect = this.mX.getBool("hasconnect", this.mX.hasConnect);
                mX.hasGui = this.mX.getBool("hasgui", mX.hasGui);
                this.mX.localAddrFromSock = this.mX.getInt("localaddrfromsock", this.mX.localAddrFromSock);
                this.mX.udpConnect = this.mX.getInt("udpconnect", this.mX.udpConnect);
                this.mX.optionsAnswer= this.mX.getInt("optionsanswer", this.mX.optionsAnswer);
                this.mX.voicemail= this.mX.getInt("voicemail", this.mX.voicemail);
                this.mX.voicemailFailed= this.mX.getInt("voicemailfailed", this.mX.voicemailFailed);
                // adbtlc selects one of two phone API calls for the values 741 and 914. Other
                // values call neither.
                int liccode = this.mX.getInt("adbtlc", 0);
                if (liccode == 741) {
                    this.phone.API_SetBChange();
                }
                else if (liccode == 914) {
                                                        
                    this.phone.API_SetAChange(); 
                }
                // voicemail is forced off below licenseLevel 30, after its key was read.
                if (mX.licenseLevel < 30) {
                    this.mX.voicemail = 0;
                }
                mX.voicemailNum= this.mX.getString("voicemailnum", mX.voicemailNum);
                // mustconnect, read here, overrides the value the register key set above.
                this.mX.mustConnect= this.mX.getBool("mustconnect", this.mX.mustConnect);
                this.mX.preferUserSettings = this.mX.getBool("preferusersettings", this.mX.preferUserSettings);
                this.mX.hasHold= this.mX.getBool("hashold", this.mX.hasHold);
                this.mX.hasMute = this.mX.getBool("hasmute", this.mX.hasMute);
                // checksrvrecords and checkmultiarecords are integers.
                this.mX.checkSrvRecords = this.mX.getInt("checksrvrecords", this.mX.checkSrvRecords);
                this.mX.checkMultiARecords = this.mX.getInt("checkmultiarecords", this.mX.checkMultiARecords);
                // srvcanfailower is read after dnscanfailower and wins.
                this.mX.dnsCanFailover = this.mX.getInt("dnscanfailower", this.mX.dnsCanFailover);
                this.mX.dnsCanFailover = this.mX.getInt("srvcanfailower", this.mX.dnsCanFailover);
                this.mX.srvAllWeight = this.mX.getInt("srvallweight", this.mX.srvAllWeight);
                this.mX.hasRedial = this.mX.getBool("hasredial", this.mX.hasRedial);
                this.mX.refreshMixers = this.mX.getInt("refreshmixers", this.mX.refreshMixers);
                this.mX.mediaOpenRst = this.mX.getInt("mediaopenrst", this.mX.mediaOpenRst);
                // mediaopentimeout is a long; useaudiodeviceplayback is a boolean.
                this.mX.mediaOpenTimeout = this.mX.getLong("mediaopentimeout", this.mX.mediaOpenTimeout);
                this.mX.useAudioDevicePlayback = this.mX.getBool("useaudiodeviceplayback", this.mX.useAudioDevicePlayback);
                this.mX.checkMicrophone = this.mX.getInt("checkmicrophone", this.mX.checkMicrophone);
                // checkmicrophone 2 presets useAudioDeviceRecord true, and -1 presets it false.
                if (this.mX.checkMicrophone == 2) {
                    this.mX.useAudioDeviceRecord = true;
                }
                else if (this.mX.checkMicrophone == -1) {
                    this.mX.useAudioDeviceRecord = false;
                }
                // A present useaudiodevicerecord refines both fields. "true" or "false" sets the
                // flag; true with checkMicrophone -1 makes it 0, and false with 2 makes it 1.
                if (this.mX.getString("useaudiodevicerecord", "").length() > 0)
                {
                    this.mX.useAudioDeviceRecord = this.mX.getBool("useaudiodevicerecord", this.mX.useAudioDeviceRecord);
                    String vl = this.mX.getString("useaudiodevicerecord", "");
                    if (vl.equalsIgnoreCase("false") == true || vl.equalsIgnoreCase("true") == true)
                    {
                        if (this.mX.useAudioDeviceRecord == true && this.mX.checkMicrophone == -1)
                        {
                            this.mX.checkMicrophone = 0;
                        }
                        else {
                            if (this.mX.useAudioDeviceRecord == false && this.mX.checkMicrophone == 2) {
                                this.mX.checkMicrophone = 1;
                            }
                    }
                }
                    else if (vl.equals("-1") || vl.equals("0") || vl.equals("1") || vl.equals("2")) {
                        // The numeric form sets both fields. -1 turns recording off with
                        // checkMicrophone 0; 0, 1 and 2 turn it on with checkMicrophone equal to
                        // the number.
                        switch(mX.parseInt(vl, -2)) {
                            case -1:
                                this.mX.useAudioDeviceRecord = false;
                                this.mX.checkMicrophone = 0;
                                break;
                            case 0:
                                this.mX.useAudioDeviceRecord = true;
                                this.mX.checkMicrophone = 0;
                                break;
                            case 1:
                                this.mX.useAudioDeviceRecord = true;
                                this.mX.checkMicrophone = 1;
                                break;
                            case 2:
                                this.mX.useAudioDeviceRecord = true;
                                this.mX.checkMicrophone = 2;
                                break;
                    }
                }
            }
                // The conference options follow.
                this.mX.hasConference = this.mX.getBool("hasconference", this.mX.hasConference);
                this.mX.conferenceAddAllLines = this.mX.getInt("conference_addalllines", this.mX.conferenceAddAllLines);
                this.mX.conferenceTrackLines = this.mX.getInt("conference_tracklines", this.mX.conferenceTrackLines);
                this.mX.hasAudio= this.mX.getBool("hasaudio", this.mX.hasAudio);
                // The log output options logtoconsole, logcat, systemout and logquesize follow.
                mX.logToConsole = this.mX.getInt("logtoconsole", mX.logToConsole);
                mX.logcat = this.mX.getBool("logcat", mX.logcat);
                mX.systemOut = this.mX.getBool("systemout", mX.systemOut);
                mX.logQueueSize = this.mX.getInt("logquesize", mX.logQueueSize);
                this.mX.changeAudioDevImmediate = this.mX.getBool("changeaudiodevimmediate", this.mX.changeAudioDevImmediate);
                this.mX.autoAcceptPresenceRequests = this.mX.getInt("autoacceptpresencrequests", this.mX.autoAcceptPresenceRequests);
                // forcegc, invrecordroute and changesptoring follow.
                this.mX.forceGc = this.mX.getInt("forcegc", this.mX.forceGc);
                this.mX.invRecordRoute = this.mX.getBool("invrecordroute", this.mX.invRecordRoute);
                this.mX.changeSpToRing = this.mX.getInt("changesptoring", this.mX.changeSpToRing);
                this.mX.nextCallId = this.mX.getString("nextcallid", this.mX.nextCallId);
                // nextcallid is used once: it is taken into the field and cleared in storage, so
                // the next start does not reuse it.
                if (this.mX.nextCallId.length() > 0) {
                    this.mX.saveSetting("nextcallid", "");
                }
                // The ring, session-progress, disconnect and reject codes are integers.
                this.mX.ringCode= this.mX.getInt("ringcode", this.mX.ringCode);
                mX.sendSessionProgress= this.mX.getInt("sendsessionprogress", mX.sendSessionProgress);
                this.mX.discCode= this.mX.getInt("disccode", this.mX.discCode);
                this.mX.disableLocalhostQuery= this.mX.getInt("disablelocalhostquery", this.mX.disableLocalhostQuery);
                this.mX.userRejectDiscCode= this.mX.getInt("userrejectdisccode", this.mX.userRejectDiscCode);
                this.mX.autoRejectDiscCode= this.mX.getInt("autorejectdisccode", this.mX.autoRejectDiscCode);
                this.mX.blockRejectCode = this.mX.getInt("blockrejectcode", this.mX.blockRejectCode);
                // keepaliveival is a long.
                this.mX.keepAliveInterval= this.mX.getLong("keepaliveival", this.mX.keepAliveInterval);
                // sipkeepalive=false sets the keep-alive interval to 0, after its own key.
                if (this.mX.getBool("sipkeepalive", true) == false) {
                    this.mX.keepAliveInterval = 0L;
                }
                // The RTP keep-alive interval and multiplier are longs.
                this.mX.rtpKeepAliveInterval= this.mX.getLong("rtpkeepaliveival", this.mX.rtpKeepAliveInterval);
                this.mX.rtpKeepAliveMultiplier= this.mX.getLong("rtpkeepalivemultiplier", this.mX.rtpKeepAliveMultiplier);
                this.mX.keepAliveType= this.mX.getInt("keepalivetype", this.mX.keepAliveType);
                this.mX.reconnectOnNoKeepAlive= this.mX.getInt("reconnectonnokeepalive", this.mX.reconnectOnNoKeepAlive);
                // presenceexpire is read after presenceexpiresec and wins.
                this.mX.presenceExpire = this.mX.getLong("presenceexpiresec", this.mX.presenceExpire);
                this.mX.presenceExpire = this.mX.getLong("presenceexpire", this.mX.presenceExpire);
                // ringtimeout is read after ringtimeot and wins.
                this.mX.ringTimeout = this.mX.getLong("ringtimeot", this.mX.ringTimeout);
                this.mX.ringTimeout = this.mX.getLong("ringtimeout", this.mX.ringTimeout);
                this.mX.callTimeout = this.mX.getLong("calltimeout", this.mX.callTimeout);
                // A calltimeout below 1 sets maxCallDuration to 64800000; otherwise
                // maxCallDuration equals calltimeout.
                if (this.mX.callTimeout < 1) {
                    this.mX.maxCallDuration = 64800000L;
                }
                else {
                    this.mX.maxCallDuration = this.mX.callTimeout;
                }
                // idletimeut is read as spelled and may replace the idleTimeout derived from
                // timer2.
                this.mX.idleTimeout = this.mX.getLong("idletimeut", this.mX.idleTimeout);
                // Four spellings feed incomingCallPopup; incomingcallpopup is read last and wins.
                this.mX.incomingCallPopup = this.mX.getInt("hasincomigcall", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("hasincomingcall", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("hasincomingcallpopup", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("incomingcallpopup", this.mX.incomingCallPopup);
                // The logo, stereo, recording order and Mac audio flags are booleans.
                this.mX.hasLogo= this.mX.getBool("haslogo", this.mX.hasLogo);
                this.mX.stereoMode= this.mX.getBool("stereomode", this.mX.stereoMode);
                this.mX.startRecordingFirst= this.mX.getBool("startrecordingfirst", this.mX.startRecordingFirst);
                this.mX.enableAecOnMac = this.mX.getBool("enableaeconmac", this.mX.enableAecOnMac);
                this.mX.opusOnMac32bit= this.mX.getBool("opusonmac32bit", this.mX.opusOnMac32bit);
                this.mX.sendRtpOnMuted= this.mX.getBool("sendrtponmuted", this.mX.sendRtpOnMuted);
                this.mX.checkHeadset= this.mX.getBool("checkheadset", this.mX.checkHeadset);
                mX.fcmSent= this.mX.getInt("fcmsent", mX.fcmSent);
                this.mX.sendRtpOnFailed = this.mX.getInt("sendrtponfailed", this.mX.sendRtpOnFailed );
                this.mX.sendRtpOnDisabled = this.mX.getInt("sendrtpondisabled", this.mX.sendRtpOnDisabled );
                // A messagedlg value opens a modal dialog during init, which blocks this thread
                // until the user dismisses it.
                String message = this.mX.getString("messagedlg", "");
                if (message.length() > 0) {
                    JOptionPane.showConfirmDialog(null, message, "Quarivia -Message",
                        JOptionPane.DEFAULT_OPTION);
                }
                // sendmac, sendsipline, ringtone and ringtoneout follow.
                this.mX.sendMac= this.mX.getBool("sendmac", this.mX.sendMac);
                this.mX.sendSipLine = this.mX.getString("sendsipline", this.mX.sendSipLine);
                this.mX.ringtone = this.mX.getString("ringtone", this.mX.ringtone);
                this.mX.ringtoneOut= this.mX.getString("ringtoneout", this.mX.ringtoneOut);
                this.mX.playDtmfSound= this.mX.getInt("playdtmfsound", this.mX.playDtmfSound);
                this.mX.beepOnConnect= this.mX.getInt("beeponconnect", this.mX.beepOnConnect);
                this.mX.beepOnIncoming= this.mX.getInt("beeponincoming", this.mX.beepOnIncoming);
                this.mX.ringInCall= this.mX.getInt("ringincall", this.mX.ringInCall);
                // geolocation and the public and local IP check options are integers.
                this.mX.geolocation= this.mX.getInt("geolocation", this.mX.geolocation);
                this.mX.altExternPublicIp = this.mX.getInt("altexternpublicip", this.mX.altExternPublicIp);
                this.mX.extCheckLocalIp = this.mX.getInt("extchecklocalip", this.mX.extCheckLocalIp);
                this.mX.beepType= this.mX.getInt("beeptype", this.mX.beepType);
                this.mX.systemBeepType= this.mX.getInt("systembeeptype", this.mX.systemBeepType);
                this.mX.beepFrequency= this.mX.getInt("beepfrequency", this.mX.beepFrequency);
                // vadstat_ival is a long.
                this.mX.vadStatInterval= this.mX.getLong("vadstat_ival", this.mX.vadStatInterval);
                this.mX.enableNoMicVoiceWarning = this.mX.getInt("enablenomicvoicewarning", this.mX.enableNoMicVoiceWarning);
                
                // vadstat 1 becomes 2 when the network delay exceeds 1500.
                this.mX.vadStat = this.mX.getInt("vadstat", this.mX.vadStat);
                if (this.mX.vadStat == 1 && this.mX.getNetworkDelay() > 1500) {
                    this.mX.vadStat = 2;
                }
                // vadstat above 1 raises vad to 4 unless vad is 1 or already 4 or more. The
                // alwaysvad and vad keys read after still win.
                if (this.mX.vadStat > 1 && this.mX.vad < 4 && this.mX.vad != 1) {
                    this.mX.vad = 4;
                }
                this.mX.vad = this.mX.getInt("alwaysvad", this.mX.vad);
                this.mX.vad = this.mX.getInt("vad", this.mX.vad);
                this.mX.forceVad = this.mX.getInt("forcevad", this.mX.forceVad);
                this.mX.vadByLine = this.mX.getInt("vadbyline", this.mX.vadByLine);
                this.mX.proximitySensor = this.mX.getInt("proximitysensor", this.mX.proximitySensor);
                // plc is a boolean and aec an integer.
                this.mX.plc = this.mX.getBool("plc", this.mX.plc);
                this.mX.aec = this.mX.getInt("aec", this.mX.aec);
                // aec2 defaults to 1. Below 1 it clears aecFast; 2 sets aecFast 2; 3 or more also
                // sets aecVolume 2. The default 1 sets aecFast 2 only when aec is above 2.
                int aectype = this.mX.getInt("aec2", 1);
                if (aectype < 1) {
                    this.mX.aecFast = 0;
                }
                else if (aectype > 1) {
                    this.mX.aecFast = 2;
                    if (aectype > 2) {
                        this.mX.aecVolume = 2;
                }
            }
                else {
                    if (this.mX.aec > 2) {
                        this.mX.aecFast = 2;
                }
            }
                // aecFast 1 with aec on becomes 2 when AEC is not available.
                if (this.mX.aecFast == 1 && this.mX.aec > 0) {
                    if (this.mX.isAecAvailable() == false) {
                        this.mX.aecFast = 2;
                    }
                }
                // aec_fast overrides the derived value.
                this.mX.aecFast = this.mX.getInt("aec_fast", this.mX.aecFast);
                this.mX.aecVolume = this.mX.getInt("aec_volume", this.mX.aecVolume);
                this.mX.aecVolumeChange = this.mX.getInt("aecvolumechange", this.mX.aecVolumeChange);
                // aecFast 1 is cleared when aec is off, after the key read.
                if (this.mX.aec < 1 && this.mX.aecFast == 1) {
                    this.mX.aecFast = 0;
                }
                // denoise is read here and read again below; the second read uses the first result
                // as fallback, so the value is the same.
                this.mX.denoise = this.mX.getInt("denoise", this.mX.denoise);
                this.mX.silenceSupress = this.mX.getInt("silencesupress", this.mX.silenceSupress);
                // silencesupress -1 means automatic. It becomes 0, or 1 when the network delay
                // exceeds 1000, network quality is below 1 and silencesupressforce is not 0.
                if (this.mX.silenceSupress == -1) {
                    this.mX.silenceSupress = 0;
                    if (this.mX.getNetworkDelay() > 1000) {
                        if (this.mX.getNetworkQuality() < 1 && this.mX.silenceSupressForce != 0) {
                            this.phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                            this.mX.silenceSupress = 1;
                        }
                    }
                }
                // silencesupressforce 0 or 1 fixes the result; other values leave it.
                this.mX.silenceSupressForce = this.mX.getInt("silencesupressforce", this.mX.silenceSupressForce);
                if (this.mX.silenceSupressForce == 0) {
                    this.mX.silenceSupress = 0;
                }
                else if (this.mX.silenceSupressForce == 1) {
                    this.mX.silenceSupress = 1;
                }
                // slowNetworkLevel is raised to 3 when the network delay exceeds 2000.
                if (mX.slowNetworkLevel  < 3) {
                    if (this.mX.getNetworkDelay() > 2000) {
                        mX.slowNetworkLevel = 3;
                    }
                }
                this.mX.agc = this.mX.getInt("agc", this.mX.agc);
                this.mX.denoise = this.mX.getInt("denoise", this.mX.denoise);
                // silencesupress_fast defaults to silenceSupress, not to its own field.
                this.mX.silenceSupressFast = this.mX.getInt("silencesupress_fast", this.mX.silenceSupress);
                this.mX.agc = this.mX.getInt("agc", this.mX.agc);
                this.mX.agcFast = this.mX.getInt("agc_fast", this.mX.agcFast);
                // With aec below 3 and no AEC available, aec, denoise, silence suppression and agc
                // are all turned off, overriding the keys just read.
                if (this.mX.aec < 3) {
                    if (this.mX.isAecAvailable() == false) {
                        this.phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
                        this.mX.aec = 0;
                        this.mX.denoise = 0;
                        this.mX.silenceSupress = 0;
                        this.mX.agc = 0;
                    }
                }
                // codecframecount, uselastrecvframecount and ptime are integers.
                this.mX.codecFrameCount= this.mX.getInt("codecframecount", this.mX.codecFrameCount);
                this.mX.useLastRecvFrameCount = this.mX.getInt("uselastrecvframecount", this.mX.useLastRecvFrameCount);
                // ptime and the frame-count increments for normal and HTTP transport follow.
                this.mX.ptime= this.mX.getInt("ptime", this.mX.ptime);
                this.mX.incCodecFrameCount= this.mX.getInt("inccodecframecount", this.mX.incCodecFrameCount);
                this.mX.incCodecFrameCountHttp= this.mX.getInt("inccodecframecounthttp", this.mX.incCodecFrameCountHttp);
                // autoserverselect is a boolean; hasvolume an integer.
                this.mX.autoServerSelect = this.mX.getBool("autoserverselect", this.mX.autoServerSelect);
                this.mX.hasVolume = this.mX.getInt("hasvolume", this.mX.hasVolume);
                // displayvolumecontrols "false" sets hasVolume 0, and "true" raises it to at least
                // 1. Other text leaves it.
                String volcontrol = this.mX.getString("displayvolumecontrols", "");
                if (volcontrol.equalsIgnoreCase("false")) {
                    this.mX.hasVolume = 0;
                }
                else if (volcontrol.equalsIgnoreCase("true")) {
                    if (this.mX.hasVolume < 1) {
                        this.mX.hasVolume  = 1;
                }
            }
                // haschat and textmessaging both default to -2, which means not given.
                int hasChatOld  = this.mX.getInt("haschat", -2);
                int textMessaging = this.mX.getInt("textmessaging", -2);
                // textmessaging -1 or higher is used as is.
                if (textMessaging >= -1) {
                    mX.textMessagingMode = textMessaging;
                }
                else {
                    // Otherwise haschat maps 0, 1, 2, 3, 4 to modes 0, 3, 5, 6, -1; other values
                    // leave the mode unchanged.
                    if (hasChatOld >= 0) {
                        switch(hasChatOld) {
                            case 0:
                                mX.textMessagingMode = 0;
                                break;
                            case 1:
                                mX.textMessagingMode = 3;
                                break;
                            case 2:
                                mX.textMessagingMode = 5;
                                break;
                            case 3:
                                mX.textMessagingMode = 6;
                                break;
                            case 4:
                                mX.textMessagingMode = -1;
                                break;
                    }
                }
            }
                mX.displayChat = this.mX.getInt("displaychat", mX.displayChat);
                // A negative displaychat is resolved. preferChatDisplay shows chat (1); no GUI,
                // hideChatByDefault or Android hides it (0); otherwise it stays negative.
                if (mX.displayChat < 0) {
                    if (mX.preferChatDisplay) {
                        mX.displayChat = 1;
                    }
                    else if (mX.hasGui == false || mX.hideChatByDefault || mX.isAndroid) {
                        mX.displayChat = 0;
                }
            }
                // hascall, volumeicons and pwdencrypted are integers.
                this.mX.hasCall= this.mX.getInt("hascall", this.mX.hasCall);
                this.mX.volumeIcons= this.mX.getInt("volumeicons", this.mX.volumeIcons);
                this.mX.pwdEncrypted = this.mX.getInt("pwdencrypted", this.mX.pwdEncrypted);
                // encryptionmethod and encryptionseries follow.
                mX.encryptionMethod = this.mX.getInt("encryptionmethod", mX.encryptionMethod);
                mX.encryptionSeries = this.mX.getInt("encryptionseries", mX.encryptionSeries);
                // encryptionseries above 1 triggers initEncryptionSeries.
                if (mX.encryptionSeries > 1) {
                    this.mX.initEncryptionSeries();
                }
                this.mX.aecRecBuffCount = this.mX.getInt("aecrecbuffcount", this.mX.aecRecBuffCount);
                this.mX.secondaryStatus = this.mX.getInt("secondarystatus", this.mX.secondaryStatus);
                // jsscripstats is read after stats and wins.
                this.mX.stats = this.mX.getInt("stats", this.mX.stats);
                this.mX.stats = this.mX.getInt("jsscripstats", this.mX.stats);
                this.mX.stats2 = this.mX.getInt("stats2", this.mX.stats2);
                this.mX.rtpStat = this.mX.getInt("rtpstat", this.mX.rtpStat);
                this.mX.sipMsgNotifications = this.mX.getInt("sipmsgnotifications", this.mX.sipMsgNotifications);
                // webphonetojsmode is read as spelled into quariviaToJsMode.
                this.mX.quariviaToJsMode = this.mX.getInt("webphonetojsmode", this.mX.quariviaToJsMode);
                this.mX.keepDeviceAwakeInCall = this.mX.getInt("keepdeviceawakeincall", this.mX.keepDeviceAwakeInCall);
                this.mX.httpSessionTimeout = this.mX.getLong("httpsessiontimeout", this.mX.httpSessionTimeout);
                this.mX.aecFilterLength = this.mX.getInt("aecfilterlength", this.mX.aecFilterLength);
                this.mX.playSideAec = this.mX.getInt("playsideaec", this.mX.playSideAec);
                this.mX.checkIfSdpReceived = this.mX.getInt("checkifsdpreceived", this.mX.checkIfSdpReceived);
                // autocfgsave is read once more, with the current autoCfgSave as fallback.
                this.mX.autoCfgSave = this.mX.getInt("autocfgsave", this.mX.autoCfgSave);
                this.mX.asyncFileSave= this.mX.getInt("asyncfilesave", this.mX.asyncFileSave);
                // autocfgsave 0 hides jCheckBox1.
                if (this.mX.autoCfgSave == 0) {
                    this.phone.jCheckBox1.setVisible(false);
                }
                
                // The unlock, multiline GUI, applet stop and CPU lock flags are booleans.
                this.mX.unlockPhone= this.mX.getBool("unlockphone", this.mX.unlockPhone );
                this.mX.multilineGui = this.mX.getBool("multilinegui", this.mX.multilineGui);
                this.mX.handleAppletStop = this.mX.getBool("handleappletstop", this.mX.handleAppletStop);
                this.mX.cpuAlwaysPartialLock = this.mX.getBool("cpualwayspartiallock", this.mX.cpuAlwaysPartialLock);
                this.mX.cpuPartialLock = this.mX.getBool("cpupartiallock", this.mX.cpuPartialLock);
                // automute, disabletransferrequests, strictssrc and acceptsettingsfromsip are
                // integers.
                this.mX.autoMute= this.mX.getInt("automute", this.mX.autoMute );
                this.mX.disableTransferRequests = this.mX.getInt("disabletransferrequests", this.mX.disableTransferRequests );
                this.mX.strictSsrc= this.mX.getInt("strictssrc", this.mX.strictSsrc );
                this.mX.acceptSettingsFromSip= this.mX.getInt("acceptsettingsfromsip", this.mX.acceptSettingsFromSip );
                this.mX.enableAutoAccept = this.mX.getInt("enableautoaccept", this.mX.enableAutoAccept );
                // autoaccept is used only when enableautoaccept is absent: true gives 3 and false
                // gives 1.
                if (this.mX.getString("autoaccept", "").length() > 0 && this.mX.getString("enableautoaccept", "").length() < 1) {
                    if (this.mX.getBool("autoaccept", false) == true) {
                        this.mX.enableAutoAccept = 3;
                    }
                    else {
                        this.mX.enableAutoAccept = 1;
                }
            }
                // autoacceptdelay is an integer.
                this.mX.autoAcceptDelay= this.mX.getInt("autoacceptdelay", this.mX.autoAcceptDelay);
                // autoacceptheader is read after autoacceptsipheader and wins. Both are lowercased
                // with mX.locale.
                this.mX.autoAcceptHeader = this.mX.getString("autoacceptsipheader", this.mX.autoAcceptHeader ).toLowerCase(mX.locale);
                this.mX.autoAcceptHeader = this.mX.getString("autoacceptheader", this.mX.autoAcceptHeader ).toLowerCase(mX.locale);
                // autoignore, checknativecall, nativecallintegration and hideautocalls follow;
                // hideautocall wins over hideautocalls.
                this.mX.autoIgnore= this.mX.getInt("autoignore", this.mX.autoIgnore);
                this.mX.checkNativeCall= this.mX.getInt("checknativecall", this.mX.checkNativeCall );
                mX.nativeCallIntegration= this.mX.getInt("nativecallintegration", mX.nativeCallIntegration );
                this.mX.hideAutoCalls= this.mX.getInt("hideautocalls", this.mX.hideAutoCalls );
                this.mX.hideAutoCalls= this.mX.getInt("hideautocall", this.mX.hideAutoCalls );
                // usenativeaudio can undo the switch-off from enablemediaench 0.
                this.mX.useNativeAudio= this.mX.getInt("usenativeaudio", this.mX.useNativeAudio );
                this.mX.preinitWinAudio= this.mX.getInt("preinitwinaudio", this.mX.preinitWinAudio);
                mX.checkVolumeSettings= this.mX.getInt("checkvolumesettings", mX.checkVolumeSettings);
                // notifychatid is read after nitifychatid and wins.
                mX.separateChatDiag= this.mX.getInt("separatechatdiag", mX.separateChatDiag );
                mX.notifyChatId= this.mX.getInt("nitifychatid", mX.notifyChatId );
                mX.notifyChatId= this.mX.getInt("notifychatid", mX.notifyChatId );
                // rejectonphonebusy is an integer.
                this.mX.rejectOnPhoneBusy = this.mX.getInt("rejectonphonebusy", this.mX.rejectOnPhoneBusy);
               // rejectonvoipbusy is handled only when present; a non-numeric value falls back to
               // 3.
               if (this.mX.getString("rejectonvoipbusy", "").length() > 0) {
                   int rejectonvoipbusy = this.mX.getInt("rejectonvoipbusy", 3);
                   if (rejectonvoipbusy == 3) {
                       // Value 3 is automatic: a network delay of 770 or more gives 1, otherwise
                       // 0. 0 sets rejectOnBusy true and other values false. Example: delay 900
                       // gives 1, so rejectOnBusy is false.
                       if (this.mX.getNetworkDelay() >= 770) {
                           rejectonvoipbusy = 1;
                        }
                       else {
                           rejectonvoipbusy = 0;
                       }
                   }
                   if (rejectonvoipbusy == 0) {
                       this.mX.rejectOnBusy = true;
                   }
                   else {
                       this.mX.rejectOnBusy = false;
                   }
               }
               // The three call-forward targets are trimmed strings; the no-answer timeout is an
               // integer.
               this.mX.callForwardOnBusy = this.mX.getString("callforwardonbusy", this.mX.callForwardOnBusy).trim();
               this.mX.callForwardAlways = this.mX.getString("callforwardalways", this.mX.callForwardAlways).trim();
               this.mX.callForwardOnNoAnswer = this.mX.getString("callforwardonnoanswer", this.mX.callForwardOnNoAnswer).trim();
               this.mX.callForwardOnNoAnswerTimeout = this.mX.getInt("callforwardonnoanswertimeout", this.mX.callForwardOnNoAnswerTimeout);
               this.mX.allowTransferNotConnectedCalls = this.mX.getBool("allowtransfernotconnectedcalls", this.mX.allowTransferNotConnectedCalls);
               // rejectonbusy is read after the rejectonvoipbusy logic and wins over it.
               this.mX.rejectOnBusy = this.mX.getBool("rejectonbusy", this.mX.rejectOnBusy);
               // maxsimcalls, autohold and detectdtmf are integers.
               this.mX.maxSimCalls = this.mX.getInt("maxsimcalls", this.mX.maxSimCalls);
               this.mX.autoHold = this.mX.getInt("autohold", this.mX.autoHold);
               this.mX.detectDtmf= this.mX.getInt("detectdtmf", this.mX.detectDtmf );
               
            // autoanswer_forward picks one of six call-handling presets. -1, the default, and
            // other values change nothing.
            int autoanswer_forward = this.mX.getInt("autoanswer_forward", -1);
            if (autoanswer_forward >= 0) {
                // 0 clears the forward targets, turns auto-answer off and sets enableAutoAccept 1.
                // 1 clears them too but turns auto-answer on with enableAutoAccept 3.
                if (autoanswer_forward == 0) {
                    this.mX.callForwardAlways = "";
                    this.mX.callForwardAlt = "";
                    this.mX.callForwardOnNoAnswer = "";
                    this.mX.autoIgnore  = 0;
                    this.mX.autoAnswer = false;
                    this.mX.enableAutoAccept = 1;
                }
                else if (autoanswer_forward == 1) {
                    this.mX.callForwardAlways = "";
                    this.mX.callForwardAlt = "";
                    this.mX.callForwardOnNoAnswer = "";
                    this.mX.autoIgnore  = 0;
                    this.mX.autoAnswer = true;
                    this.mX.enableAutoAccept = 3;
                }
                 else if (autoanswer_forward == 2) {
                     // Preset 2 forwards everything. The target is the first non-empty of always,
                     // busy, alternate and no-answer, and auto-answer and auto-accept are turned
                     // off.
                     if (this.mX.callForwardAlways.length() < 1) {
                         this.mX.callForwardAlways = this.mX.callForwardOnBusy;
                     }
                     if (this.mX.callForwardAlways.length() < 1) {
                         this.mX.callForwardAlways = this.mX.callForwardAlt;
                     }
                     if (this.mX.callForwardAlways.length() < 1) {
                         this.mX.callForwardAlways = this.mX.callForwardOnNoAnswer;
                     }
                     this.mX.callForwardAlt = "";
                     this.mX.autoIgnore = 0;
                     this.mX.autoAnswer = false;
                     this.mX.enableAutoAccept = 0;
                 }
                 else if (autoanswer_forward == 3) {
                     // Preset 3 uses the alternate forward, filled from always and then busy;
                     // callForwardAlways is cleared.
                     if (this.mX.callForwardAlt.length() < 1) {
                         this.mX.callForwardAlt = this.mX.callForwardAlways;
                     }
                     if (this.mX.callForwardAlt.length() < 1) {
                         this.mX.callForwardAlt = this.mX.callForwardOnBusy;
                     }
                     this.mX.callForwardAlways = "";
                     this.mX.autoIgnore = 0;
                     this.mX.autoAnswer = false;
                     this.mX.enableAutoAccept = 0;
                 }
                 else if (autoanswer_forward == 4) {
                     // Presets 4 and 5 clear the always and alternate forwards and set autoIgnore
                     // 1 and 2; the no-answer target is kept.
                     this.mX.callForwardAlways = "";
                     this.mX.callForwardAlt = "";
                     this.mX.autoIgnore  = 1;
                     this.mX.autoAnswer = false;
                     this.mX.enableAutoAccept = 0;
                 }
                 else if (autoanswer_forward == 5) {
                     this.mX.callForwardAlways = "";
                     this.mX.callForwardAlt = "";
                     this.mX.autoIgnore  = 2;
                     this.mX.autoAnswer = false;
                     this.mX.enableAutoAccept = 0;
                 }
            }
            // xdidchange counts down. A positive stored value is decremented and saved on this
            // run, so 3 gives 2 now and reaches 0 after three starts.
            mX.xdidChange = this.mX.getInt("xdidchange", mX.xdidChange);
            if (mX.xdidChange > 0) {
                mX.xdidChange = mX.xdidChange - 1;
                this.mX.saveInt("xdidchange", mX.xdidChange);
            }
            // recaudiobuffers and recaudiomode are integers.
            this.mX.recAudioBuffers = this.mX.getInt("recaudiobuffers", this.mX.recAudioBuffers);
            this.mX.recAudioMode = this.mX.getInt("recaudiomode", this.mX.recAudioMode);
            // polling, jsscriptpoll and notificationevents feed one field in turn. The result is
            // also kept as notificationEventsDefault.
            this.mX.notificationEvents =  this.mX.getInt("polling", this.mX.notificationEvents);
            this.mX.notificationEvents =  this.mX.getInt("jsscriptpoll", this.mX.notificationEvents);
            this.mX.notificationEvents =  this.mX.getInt("notificationevents", this.mX.notificationEvents);
            this.mX.notificationEventsDefault = this.mX.notificationEvents;
            // Four spellings feed jsEvents; javascriptevents is read last and wins.
            this.mX.jsEvents =  this.mX.getInt("events", this.mX.jsEvents);
            this.mX.jsEvents =  this.mX.getInt("jsscriptevents", this.mX.jsEvents);
            this.mX.jsEvents =  this.mX.getInt("jsscriptevent", this.mX.jsEvents);
            this.mX.jsEvents =  this.mX.getInt("javascriptevents", this.mX.jsEvents);
            this.mX.notificationsSingleton =  this.mX.getInt("notificationssingleton", this.mX.notificationsSingleton);
            this.mX.notificationEventThread =  this.mX.getInt("notificationeventthread", this.mX.notificationEventThread);
            this.mX.mainTimer =  this.mX.getInt("maintimer", this.mX.mainTimer);
            this.mX.setFinalCodec =  this.mX.getInt("setfinalcodec", this.mX.setFinalCodec);
            this.mX.autoDisableCodec =  this.mX.getInt("autodisablecodec", this.mX.autoDisableCodec);
            this.mX.sendHighLoadNotifications =  this.mX.getInt("sendhighloadnotifications", this.mX.sendHighLoadNotifications);
            this.mX.checkPermissions =  this.mX.getInt("checkpermissions", this.mX.checkPermissions);
            this.mX.answerWithAllCodec =  this.mX.getInt("answerwithallcodec", this.mX.answerWithAllCodec);
            this.mX.ignorePrevHoldState=  this.mX.getInt("ignoreprevholdstate", this.mX.ignorePrevHoldState);
            // dtmfmode, dtmfwait and dtmfduration are integers.
            this.mX.dtmfMode = this.mX.getInt("dtmfmode", this.mX.dtmfMode);
            this.mX.dtmfWait = this.mX.getInt("dtmfwait", this.mX.dtmfWait);
            this.mX.dtmfDuration = this.mX.getInt("dtmfduration", this.mX.dtmfDuration);
            // callreceiver is read before backgroundcalls, which can override it.
            this.mX.callReceiver =  this.mX.getInt("callreceiver", this.mX.callReceiver);
            int backgroundcalls = this.mX.getInt("backgroundcalls", -2);
           
            // backgroundcalls maps onto callReceiver. -1 gives -1; 0 gives 1 unless it is already
            // 0; 1 gives 2. The default -2 and other values keep what callreceiver set.
            switch(backgroundcalls) {
                case -1:
                    this.mX.callReceiver = -1;
                    break;
                case 0:
                    if (this.mX.callReceiver != 0) {
                        this.mX.callReceiver = 1;
                    }
                    break;
                case 1:
                    this.mX.callReceiver = 2;
                    break;
            }
            // pushtype is an integer.
            this.mX.pushType =  this.mX.getInt("pushtype", this.mX.pushType);
            // customcontenttype is the last of three spellings and wins.
            this.mX.infoContentType = this.mX.getString("infocontenttype", this.mX.infoContentType);
            this.mX.infoContentType = this.mX.getString("contenttype", this.mX.infoContentType);
            this.mX.infoContentType = this.mX.getString("customcontenttype", this.mX.infoContentType);
            this.mX.sendEarlyDtmf =  this.mX.getInt("sendearlydtmf", this.mX.sendEarlyDtmf);
            this.mX.pcmaEncMode =  this.mX.getInt("pcmaencmode", this.mX.pcmaEncMode);
            // mediatimeout is a long.
            this.mX.mediaTimeout =  this.mX.getLong("mediatimeout", this.mX.mediaTimeout);
            // mediatimeoutnotify defaults to 0 when there is no media timeout, and to its current
            // value otherwise.
            if (this.mX.mediaTimeout < 1) {
                this.mX.mediaTimeoutNotify =  this.mX.getInt("mediatimeoutnotify", 0);
        }
            else {
                this.mX.mediaTimeoutNotify =  this.mX.getLong("mediatimeoutnotify", this.mX.mediaTimeoutNotify);
            }
            
            // The SIP message size limits are integers.
            this.mX.maxSipMessageSize =  this.mX.getInt("maxsipmessagesize", this.mX.maxSipMessageSize);
            this.mX.maxMaxSipMessageSize =  this.mX.getInt("maxmaxsipmessagesize", this.mX.maxMaxSipMessageSize);
            mX.normalizeNumber =  this.mX.getInt("normalizenumber", mX.normalizeNumber);
            this.mX.canCloseAudioLine =  this.mX.getInt("cancloseaudioline", this.mX.canCloseAudioLine);
            this.mX.noStopRing =  this.mX.getInt("nostopring", this.mX.noStopRing);
            this.mX.stopRingBeforePlay =  this.mX.getInt("stopringbeforeplay", this.mX.stopRingBeforePlay);
            this.mX.singleAudioStream =  this.mX.getInt("singleaudiostream", this.mX.singleAudioStream);
            this.mX.forceSingleAudioStream =  this.mX.getInt("forcesingleautiostream", this.mX.forceSingleAudioStream);
            this.mX.strictAudioCheck =  this.mX.getInt("strictaudiocheck", this.mX.strictAudioCheck);
            this.mX.jsAsyncSend =  this.mX.getInt("jsasyncsend", this.mX.jsAsyncSend);
            this.mX.separateAudioPlayerForEp =  this.mX.getInt("separateaudioplayerforep", this.mX.separateAudioPlayerForEp);
            // dnslookup, savednsresults and waitforclose follow.
            this.mX.dnsLookup =  this.mX.getInt("dnslookup", this.mX.dnsLookup);
            this.mX.saveDnsResults =  this.mX.getInt("savednsresults", this.mX.saveDnsResults);
            this.mX.waitForClose =  this.mX.getInt("waitforclose", this.mX.waitForClose);
            // shudownhook is read as spelled into shutdownHook.
            mX.destroyMode =  this.mX.getInt("destroymode", mX.destroyMode);
            mX.shutdownHook =  this.mX.getInt("shudownhook", mX.shutdownHook);
            // tlspolicy is an integer; the TLS client certificate type, file, password and context
            // are strings.
            this.mX.tlsPolicy =  this.mX.getInt("tlspolicy", this.mX.tlsPolicy);
            this.mX.tlsClientCertType = this.mX.getString("tlsclientcerttype", this.mX.tlsClientCertType);
            this.mX.tlsClientCertFile = this.mX.getString("tlsclientcertfile", this.mX.tlsClientCertFile);
            this.mX.tlsClientCertPass = this.mX.getString("tlsclientcertpass", this.mX.tlsClientCertPass);
            this.mX.tlsContext = this.mX.getString("tlscontext", this.mX.tlsContext);
            // sipdomain and ssidval are strings.
            this.mX.sipDomain = this.mX.getString("sipdomain", this.mX.sipDomain);
            mX.ssidVal = this.mX.getString("ssidval", mX.ssidVal);
            this.mX.increasePriority= this.mX.getBool("increasepriority", this.mX.increasePriority);
            // offlinechat is read twice: as a number into offlineChat and as trimmed text into
            // offlineChatText.
            mX.offlineChat =  this.mX.getInt("offlinechat", mX.offlineChat);
            mX.offlineChatText = this.mX.getString("offlinechat", mX.offlineChatText).trim();
            mX.chatAcceptAsOk=  this.mX.getInt("chatacceptasok", mX.chatAcceptAsOk);
            mX.base64Chat = this.mX.getInt("base64chat", mX.base64Chat);
            this.mX.useNativeAudioTurnedOffAt =  this.mX.getInt("usenativeaudioturnedoffat", this.mX.useNativeAudioTurnedOffAt);
            this.mX.sendEarlyAck = this.mX.getInt("sendearlyack", this.mX.sendEarlyAck);
            
            // sendearlymedia "true" gives 5 and "false" gives 2.
            String cmdval = this.mX.getString("sendearlymedia", "");
            if (cmdval.equals("true")) {
                this.mX.sendEarlyMedia = 5;
                
            }
            else if (cmdval.equals("false")) {
                this.mX.sendEarlyMedia = 2;
            }
            else {
                // A number 0 stays 0 and a positive n becomes n+3, so 1 gives 4. An absent key
                // (-1) leaves the field.
                int earlyMedia = this.mX.getInt("sendearlymedia", -1);
                if (earlyMedia >= 0)
                {
                    if (earlyMedia > 0) {
                        earlyMedia = earlyMedia + 3;
                    }
                    this.mX.sendEarlyMedia = earlyMedia;
                }
               // earlymedia is read only in this non-boolean branch and wins over the numeric
               // sendearlymedia.
               this.mX.sendEarlyMedia = this.mX.getInt("earlymedia", this.mX.sendEarlyMedia);
            }
           
        
    }
            catch (Throwable ii) {
                // A failure anywhere in the block records initError 3, logs it, and skips the keys
                // not yet read.
                this.mX.initError = 3;
                this.mX.logException(3, "init 0" ,ii);
            }

    }


    
    //apply the config parameters on init
    private void applyConfig2() 
    {
        // step records how far the first block got, so the log tag tells which call failed.
        int step = 0;
        
        try {
            step = 1;
            // A null phone is logged and ends this first block.
            if (phone == null) //our main phone class
            {
                step = 2;
                settings.log(1, "ERROR, wp is null on init");
                return;
            }
            step = 3;
            
            // InitJSObj runs before the volume settings are restored.
            phone.InitJSObj();
            
            step = 4;

            //restore the volume settings
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);
            
        } catch (Throwable throwable) {
            settings.logException(3, "init 43434 (" + PhoneCore.intToStr(step) + ")", throwable);
            
        }
        try
        {
            //now we incoporate the autocall
            if (settings.configuredLevel > 0)
            {
                // configuredLevel picks the default for the call and autocall keys: above 1 true,
                // 1 false, 0 or less the current auto_call. A present call key is used instead of
                // autocall.
                if (settings.configuredLevel > 1)
                {
                    if (settings.getString("call","").length() > 0)
                    {
                    	phone.auto_call = settings.getBool("call",true);
                    }
                    else
                    {
                    	phone.auto_call = settings.getBool("autocall",true);
                    }
                } else
                if (settings.getString("call","").length() > 0)
                {
                	phone.auto_call = settings.getBool("call",false);
                }
                else
                {
                	phone.auto_call = settings.getBool("autocall",false);
                }
            } else
            if (settings.getString("call","").length() > 0)
            {
            	// Here the current auto_call, set from compact mode in loadSettings, is the
            	// fallback.
            	phone.auto_call = settings.getBool("call",phone.auto_call);
            }
            else
            {
            	phone.auto_call = settings.getBool("autocall",phone.auto_call);
            } 
        }
        catch (Throwable throwable)
        {
        }
        try
        {
            //include the upper servers into the server list if it holds the "uppersrv" marker
            if ( (settings.upperServer.length() > 0) && (PhoneCore.serverList.length() > 0) &&
            		(PhoneCore.serverList.indexOf(settings.upperServer.toLowerCase(PhoneCore.locale)) < 0) && (PhoneCore.serverList.indexOf("uppersrv") >= 0) )
            {
            	// The upper server is appended between commas when the list holds the uppersrv
            	// marker and not yet the name. The indexOf check keeps it from being added twice.
            	PhoneCore.serverList = PhoneCore.serverList + "," + settings.upperServer.toLowerCase(PhoneCore.locale) + ",";
            }
            
            // The static upper server address is added the same way.
            if ( (PhoneCore.upperServerAddr.length() > 0) &&( PhoneCore.serverList.length() > 0) &&
            		(PhoneCore.serverList.indexOf(PhoneCore.upperServerAddr.toLowerCase(PhoneCore.locale)) < 0) && (PhoneCore.serverList.indexOf("uppersrv") >= 0) )
            {
            	PhoneCore.serverList = PhoneCore.serverList + "," + PhoneCore.upperServerAddr.toLowerCase(PhoneCore.locale) + ",";
            }
            
            // serveraddress_user is the address typed by the user; serveraddress_orig falls back
            // to defaultServerAddr.
            String serverAddrUser = settings.getString("serveraddress_user", "").trim();
            String serverAddrOrig = settings.getString("serveraddress_orig", PhoneCore.defaultServerAddr).trim();

            //if the original value is blank, fall back to the serveraddress and then to the user value
            if (serverAddrOrig.trim().length() < 1)
            {
                // An empty orig value falls back to serveraddress and then to the user value.
                serverAddrOrig = settings.getString("serveraddress", PhoneCore.defaultServerAddr).trim();
                if (serverAddrOrig.trim().length() < 1)
                {
                	serverAddrOrig = serverAddrUser;
                }
            }

            // s63g45 overrides the address worked out above.
            String serverAddr = settings.getString("s63g45", serverAddrOrig).trim();
            
            if ((serverAddr.length() > 0) && (serverAddr.equalsIgnoreCase("mizu")))
            {
                //this special value points to the voip. subdomain of the configured domain
                serverAddr = "voip."+settings.domain;
            }
            
            phone.wrongserveraddress = false;
            
            // The listed names are matched ignoring case. The "ENTER " and "SERVERADDRESS"
            // prefixes are matched case-sensitively at the start.
            if ( (serverAddr.equalsIgnoreCase("YOURSIPDOMAIN.COM")) || (serverAddr.equalsIgnoreCase("serveraddress")) ||
            		(serverAddr.equalsIgnoreCase("YOURSIPDOMAIN")) || (serverAddr.equalsIgnoreCase("mydomain.com")) ||
            		(serverAddr.indexOf("ENTER ") == 0) || (serverAddr.indexOf("SERVERADDRESS") == 0) ||
            		(serverAddr.equalsIgnoreCase("yoursipdomain.com")) ||
            		(serverAddr.equalsIgnoreCase("SERVER_ADDRESS")) ||
            		(serverAddr.equalsIgnoreCase("VOIPSERVER")) ||
            		(serverAddr.equalsIgnoreCase("SIPSERVER")))
            {
                //these are fake or default server configuration values, so we don't know which server to connect to
                phone.wrongserveraddress = true;
                serverAddr = "";
                settings.log(1, "ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }
            int localRefSource = 0;  //tells which value was found to be a local reference (not an IP or domain)
            
            //a value without '.' or ':' is not an IP or domain, but some local reference
            if (  (serverAddrUser.length() > 0) && (serverAddrUser.indexOf(".") < 0) && (serverAddrUser.indexOf(":") < 0) )
            {
                // The first source holding a bare name, with no '.' and no ':', is resolved and
                // its number kept in localRefSource. The order is user address, server address,
                // upper server, upper server address, then the raw serveraddress, upperserver and
                // upperserverdomain keys. Upper-server sources count only at upperServerLevel
                // above 0. Example: serveraddress_user "pbx" gives 1.
                localRefSource = 1; 
                settings.resolvedHost = settings.resolveAddress(serverAddrUser);
            } else
            if (  (serverAddr.length() > 0) && (serverAddr.indexOf(".") < 0) && (serverAddr.indexOf(":") < 0) )
            {
                localRefSource = 2; 
                settings.resolvedHost = settings.resolveAddress(serverAddr);
            } else
            if ((settings.upperServer.length() > 0) && (settings.upperServer.indexOf(".") < 0) && (settings.upperServer.indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 3; 
                settings.resolvedHost = settings.resolveAddress(settings.upperServer);
            } else
            if ((PhoneCore.upperServerAddr.length() > 0) && (PhoneCore.upperServerAddr.indexOf(".") < 0) && (PhoneCore.upperServerAddr.indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 4; 
                settings.resolvedHost = settings.resolveAddress(PhoneCore.upperServerAddr);
            } else
            if ((settings.getString("serveraddress", "").length() > 0) && (settings.getString("serveraddress", "").indexOf(".") < 0) && (settings.getString("serveraddress", "").indexOf(":") < 0) )
            {
                localRefSource = 5; 
                settings.resolvedHost = settings.resolveAddress(settings.getString("serveraddress", ""));
            } else
            if ((settings.getString("upperserver", "").length() > 0) && (settings.getString("upperserver", "").indexOf(".") < 0) && (settings.getString("upperserver", "").indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 6; 
                settings.resolvedHost = settings.resolveAddress(settings.getString("upperserver", ""));
            } else
            if ((settings.getString("upperserverdomain", "").length() > 0) && (settings.getString("upperserverdomain", "").indexOf(".") < 0) && (settings.getString("upperserverdomain", "").indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 7; 
                settings.resolvedHost = settings.resolveAddress(settings.getString("upperserverdomain", ""));  
            } else
            if (serverAddrUser.length() > 0)
            {
                // With no bare name, the first non-empty address is resolved and localRefSource
                // stays 0.
                settings.resolvedHost = settings.resolveAddress(serverAddrUser);
            } else
            if (serverAddr.length() > 0)
            {
                settings.resolvedHost = settings.resolveAddress(serverAddr);
            } else
            if (settings.upperServer.length() > 0)
            {
                settings.resolvedHost = settings.resolveAddress(settings.upperServer);
            } else
            if (PhoneCore.upperServerAddr.length() > 0)
            {
                settings.resolvedHost = settings.resolveAddress(PhoneCore.upperServerAddr);
            }  
            

            // A blank server address takes the user address.
            if (settings.isBlank(serverAddr) && !settings.isBlank(serverAddrUser) )
            {
            	serverAddr = serverAddrUser;
            }
            
            // A fallback server replaces the address when preferFallback is set or the address is
            // still empty.
            if (PhoneCore.fallbackServerAddr.length() > 0 && (settings.preferFallback || (serverAddr.length() < 1)))
            {
                serverAddr = PhoneCore.fallbackServerAddr;
            }
 
            //if it is still not valid, we can restore to the primary, hard-coded serveraddress
            if (settings.isBlank(serverAddr) && !settings.isBlank(PhoneCore.defaultServerAddr))
            {
            	// The built-in default server fills a still-blank address.
            	serverAddr = PhoneCore.defaultServerAddr;
            }
           
            // With an upper provisioning URL and upperServerLevel above 0, an empty upper server
            // is filled from upperServerAddr. Failing that, it is filled from the secondary upper
            // server when the level is above 1.
            if ((settings.upperProvUrl.length() > 0) && (PhoneCore.upperServerLevel > 0) )
            {
                //fill them with upper and primary server values
                if (settings.isBlank(settings.upperServer) && !settings.isBlank(PhoneCore.upperServerAddr))
                {
                	settings.upperServer = PhoneCore.upperServerAddr;
                    settings.log(5, "EVENT, upper server set1 to " + settings.upperServer);
                }
                else if (settings.isBlank(settings.upperServer) && !settings.isBlank(PhoneCore.secondaryUpperServer) && (PhoneCore.upperServerLevel > 1) )
                {
                	settings.upperServer = PhoneCore.secondaryUpperServer;
                    settings.log(5, "EVENT, upper server set2 to " + settings.upperServer );
                }
            }
            
            // The proxy address falls back to defaultProxyAddr and decides whether a local
            // reference is used for provisioning.
            String proxyAddr = settings.getString("proxyaddress", PhoneCore.defaultProxyAddr).trim();
           
            if ( (localRefSource>0) && (serverAddr.length() > 0) && (serverAddr.indexOf(".") < 0) && (serverAddr.indexOf(":") < 0) 
            		&& (proxyAddr.length() > 0) && ( (proxyAddr.indexOf(".") > 0) || (proxyAddr.indexOf(":") > 0) ))
            {            
                //the proxyaddress is an IP or domain, so the local reference of the serveraddress is not used for autoprovisioning
            	localRefSource = -1;
            }
            // Provisioning applies when provisionLevel is above 0 and either a bare name was found
            // or the level is 2 or more. It then starts at status 1.
            settings.provisionStatus = 0;
            if (PhoneCore.provisionLevel > 0 && (localRefSource > 0 || PhoneCore.provisionLevel >= 2))
            {
            	settings.provisionStatus = 1;
            	// Disabled provisioning or provisionMode 1 sets the status back to 0.
            	if (PhoneCore.provisioningDisabled || settings.provisionMode == 1 )
            	{
            		settings.provisionStatus = 0;
            		
            	} else
                if (!settings.isBlank(serverAddr) && !settings.isBlank(proxyAddr))
                {
                	// Server and proxy both set give 4. provisionLevel 3 or more gives 3. An upper
                	// URL with level above 1 and an upper server gives 3.
                	settings.provisionStatus = 4;
                }
                else if (PhoneCore.provisionLevel >= 3)
                {
                	settings.provisionStatus = 3;
                } 
                else if ((settings.upperProvUrl.length() > 0) && (PhoneCore.upperServerLevel > 1) && !settings.isBlank(settings.upperServer))
                {
                	settings.provisionStatus = 3;
                }
                else if (settings.resolvedHost.length() > 0)
                {
                	// Otherwise a resolved host that differs from the stored lastopcode gives 3; a
                	// missing lastopcode keeps 1.
                	settings.lastOpcode = settings.getString("lastopcode", "");
                    if ((settings.lastOpcode.length() > 0) && !settings.resolvedHost.equals(settings.lastOpcode))
                    {
                    	settings.provisionStatus = 3;
                    }
                }
                
                // With an upper provisioning URL, status 3 becomes 2.
                if (settings.provisionStatus == 3 && settings.upperProvUrl.length() > 0)
                {
                	settings.provisionStatus = 2;
                }

                settings.log(5, "EVENT, autoprovisioning check " + PhoneCore.intToStr(PhoneCore.provisionLevel) + " " + PhoneCore.intToStr(settings.provisionStatus) + " " +
                		PhoneCore.intToStr(localRefSource) + " " + serverAddr + " " + settings.upperServer);
                // Status 3 or 4 calls provisionFromServer as (host, true, false, 1) and reports a
                // failure in the status text.
                if (settings.provisionStatus >= 3)
                {
                  	settings.provisionFromServer(settings.resolvedHost, true, false, 1);
                    // A non-empty provisionedAddr becomes the server address and lowers the status
                    // to 1.
                    if (settings.provisionedAddr.length() > 0)
                    {
                        if (settings.provisionStatus > 1)
                        	settings.provisionStatus = 1;
                        serverAddr = settings.provisionedAddr;
                        settings.log(5, "EVENT, upperserver after autoprovisioning a is: " + serverAddr);
                    } else
                    {
                    	settings.log(1, "ERROR, autoprovisioning failed");
                        phone.SetStatusText("Autoprovisioning failed");
                        settings.log(5, "EVENT, upperserver after autoprovisioning b is: " + serverAddr);
                        
                    }
                } else
                if (settings.provisionStatus >= 1)
                {                      
                	// Status 1 and 2 call provisionFromServer as (host, false, true, 2) and only
                	// log when nothing is returned.
                	settings.provisionFromServer(settings.resolvedHost, false, true, 2);
                    if (settings.provisionedAddr.length() > 0)
                    {
                        if (settings.provisionStatus > 1)
                        	settings.provisionStatus = 1;
                        serverAddr = settings.provisionedAddr;
                        settings.log(5, "EVENT, upperserver after autoprovisioning c is: " + serverAddr);
                    } else
                    {
                        settings.log(5, "EVENT, upperserver after autoprovisioning d is: " + serverAddr);  
                    }
                }
            }
            
            // After provisioning the address is checked again. An empty one only marks
            // wrongserveraddress; a placeholder below is also cleared with an error status.
            if (serverAddr.length() < 1)
            {
                phone.wrongserveraddress = true;
            } else
            if ((serverAddr.equalsIgnoreCase("YOURSIPDOMAIN.COM")) || (serverAddr.equalsIgnoreCase("serveraddress")) ||
            		(serverAddr.equalsIgnoreCase("YOURSIPDOMAIN")) || (serverAddr.equalsIgnoreCase("mydomain.com")) ||
            		(serverAddr.indexOf("ENTER ") == 0) || (serverAddr.indexOf("SERVERADDRESS") == 0))
            {
            	//these are fake or default server configuration values, not the server address,
                //so we don't know which server to connect to
                phone.wrongserveraddress = true;
                serverAddr = "";
                settings.log(1, "ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }
            
            //a server on the configured domain forces transport type 7
            if ( serverAddr.indexOf(settings.domain) >= 0)
            {
                // A server containing settings.domain sets transportType to 7 when it is below 3,
                // transportMode to 2 and retryMinValue to at least 40. An empty domain matches any
                // address, because indexOf of an empty string is 0.
                if (PhoneCore.transportType < 3)
                {
                    PhoneCore.transportType = 7;
                }
                PhoneCore.transportMode = 2;
                if (PhoneCore.retryMinValue < 40)
                {
                    PhoneCore.retryMinValue = 40;
                }
                if (settings.debugLevel >= 5)
                {
                	settings.log(5, "EVENT,set iswsptrt1 to " + PhoneCore.intToStr(PhoneCore.transportType) );
                }
            } else
            if (PhoneCore.transportType == 7 && PhoneCore.defaultTransport >= 0)
            {
                // A transport type of 7 on another server reverts to defaultTransport when that is
                // 0 or more.
                PhoneCore.transportType = PhoneCore.defaultTransport;
                if (settings.debugLevel >= 5)
                {
                	settings.log(5, "EVENT,set iswsptrt2 to " + PhoneCore.intToStr(PhoneCore.transportType) );
                }
            }
            
            // Initialise the serving gateway, both the older and the newer parameter names are read
            PhoneCore.gatewayDomainAndPort = settings.getString("gateway", PhoneCore.gatewayDomainAndPort).trim();
            // trough_serverdomainandport wins over gateway, and trough_serveraddr over
            // gatewayaddr.
            PhoneCore.gatewayDomainAndPort = settings.getString("trough_serverdomainandport", PhoneCore.gatewayDomainAndPort).trim();
            PhoneCore.gatewayAddr = settings.getString("gatewayaddr", PhoneCore.gatewayAddr).trim();
            PhoneCore.gatewayAddr = settings.getString("trough_serveraddr", PhoneCore.gatewayAddr).trim();
            
           
            // proxyaddress is read into the static default, then into cfgproxyaddress, with
            // sipproxy and that default as fallbacks.
            PhoneCore.defaultProxyAddr = settings.getString("proxyaddress", PhoneCore.defaultProxyAddr).trim();

            phone.cfgproxyaddress = settings.getString("proxyaddress","").trim();
            if (phone.cfgproxyaddress.length() < 1)
            {
            	phone.cfgproxyaddress = settings.getString("sipproxy","").trim();
            }
            if (phone.cfgproxyaddress.length() < 1) {
            	phone.cfgproxyaddress = PhoneCore.defaultProxyAddr;
            }
            
            // A configured callto fills the field only while it is empty.
            if (PhoneCore.callto.length() > 0 && phone.GetFieldCallto().length() < 1)
            {
            	phone.SetFieldCallto(PhoneCore.callto, true);
            }
            
            //use the configured proxy unless a fallback server overrides it with a different proxy
            if (phone.cfgproxyaddress.length() > 0 && ( (PhoneCore.fallbackServerAddr.length() < 1) || (phone.cfgproxyaddress.equalsIgnoreCase(PhoneCore.defaultProxyAddr)) ))
            {
            	// The proxy is used when there is no fallback server, or when it equals the
            	// default proxy.
            	phone.usr_proxydomainandport = phone.cfgproxyaddress;
                phone.origproxyaddress = phone.usr_proxydomainandport;
            }
            
            if (settings.transport == 2)
            {
                //this transport uses port 5061
                if (phone.cfgproxyaddress.length() > 0 && !settings.isIpAddress(phone.cfgproxyaddress)) {
                	// appendPort adds 5061 to names that are not IP addresses. The server gets it
                	// only when no proxy is configured.
                	phone.cfgproxyaddress = settings.appendPort(phone.cfgproxyaddress, 5061);
                }
                if (phone.usr_proxydomainandport.length() > 0 && !settings.isIpAddress(phone.usr_proxydomainandport)) {
                	phone.usr_proxydomainandport = settings.appendPort(phone.usr_proxydomainandport, 5061);
                }
                if (serverAddr.length() > 0 && !settings.isIpAddress(serverAddr) && phone.cfgproxyaddress.length() < 1) {
                    serverAddr = settings.appendPort(serverAddr, 5061);
                }
            }
            
            // The final address goes into the server field with source 2; an empty one leaves the
            // field.
            if (serverAddr.length() > 0) {
                phone.SetFieldServer(serverAddr, true, 2);
            }
            // A default username is written into the field before the cached-username check.
            if (settings.defaultUsername.length() > 0) {
                phone.SetFieldUsername(settings.defaultUsername);
            }
                     
            //clear the cached username or sipusername if it equals its old value while the two differ
            String cachedUsername = settings.trimUser(settings.getString("username", ""));
            String cachedSipUsername = settings.trimUser(settings.getString("sipusername", ""));
            String oldUsername = settings.getString("oldusername", "");
            String oldSipUsername = settings.getString("oldsipusername", "");
            // Example: cached username "a" and sipusername "b", with oldusername and
            // oldsipusername both "b". The old value equals the cached sipusername, so sipusername
            // and oldsipusername are cleared.
            if ( (cachedUsername.length() > 0) && (cachedSipUsername.length() > 0) && !cachedUsername.equals(cachedSipUsername) && (oldUsername.length() > 0) && (oldSipUsername.length() > 0) && (oldUsername.equals(oldSipUsername)) )
            {
                //we need to decide in which direction change has been made
                if (oldUsername.equals(cachedSipUsername))
                {
                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + cachedSipUsername );
                    settings.saveSetting("sipusername", "");
                    settings.saveSetting("oldsipusername", "");
                } else
                if (oldUsername.equals(cachedUsername))
                {
                    phone.PutToDebugLog(5, "EVENT,clear old cached username " + cachedUsername );
                    settings.saveSetting("username", "");
                    settings.saveSetting("oldusername", "");
                } 
            }
               
            //authusername is the authentication username, the username is the callerid, presentation username of the caller
            String fieldUsername = phone.GetFieldUsername();
            // Username precedence through nested fallbacks: t47r41, then username, then callerid,
            // then the current field. trimUser is applied to the last three.
            String callerId = settings.trimUser(settings.getString("callerid", fieldUsername));
            String configUsername = settings.trimUser(settings.getString("username", callerId));
            String username = settings.getString("t47r41",configUsername).trim();
            
            //the placeholder values of an unconfigured form are ignored
            if (username.equals("USERNAME") && (settings.getString("password", "").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                username = "";
            }
          
            // The username is written before the auth username is read, so the auth-field fallback
            // below reads the current field.
            phone.SetFieldUsername(username);
           
            phone.GetFieldAuthusername();
            // Auth username precedence: authusername, then sipusername, then the auth field.
            String sipUsername = settings.trimUser(settings.getString("sipusername", phone.GetFieldAuthusername()));
            String authUsername = settings.trimUser(settings.getString("authusername", sipUsername));
            
            // The placeholder USERNAME with PASSWORD and no stored password is replaced by the
            // username.
            if (authUsername.equals("USERNAME") && (settings.getString("password", "").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                authUsername = username;
            }
            
            if (authUsername.equals("USERNAME") && (settings.getString("password", "").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                authUsername = "";
            }
           
            //a different callerid becomes the username and the username becomes the authusername
            if ( (authUsername.equals(username) || (authUsername.length() < 1)) && (settings.getString("callerid", username).length() > 0) )
            {
            	// Example: username "100", empty auth username, callerid "200". The auth becomes
            	// "100" and the username field shows "200".
            	String newCallerId = settings.trimUser(settings.getString("callerid", username));
                if (!newCallerId.equals(username))
                {
                	authUsername = username;
                	username = newCallerId;
                    phone.SetFieldUsername(username);
                }
            }
            
            // The auth username is written after that swap.
            phone.SetFieldAuthusername(authUsername);
            
            settings.pendingVersion = -1;
            
            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + authUsername );
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + username);
            phone.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.callto + " " + phone.GetFieldCallto() );
            
            // displayname falls back to the current field.
            phone.SetFieldDisplayname(settings.getString("displayname", phone.GetFieldDisplayname()));
        } catch (Throwable throwable)
        {
        }
     
        
    }
    
         
    

    
	
    /**
     * Loads configuration values into the settings, reports the license result and shows or hides the video buttons
     */
    @SuppressWarnings("all")
    private void applyConfig() {
        
        try {
            // settings.refresh runs before licenseStatus is inspected.
            phone.PutToDebugLog(5, "EVENT, "+settings.callId+" trigger txr");
            settings.refresh();
            
            // licenseStatus 1 shows a failure dialog, with demo-mode text when demoOnAbort is 1,
            // and 2 shows a success dialog. These dialogs are modal and block init until
            // dismissed.
            if (settings.licenseStatus == 1) {
                if (settings.demoOnAbort == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", 0);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", 0);
                }
            } else if (settings.licenseStatus == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", 1);
            }
            
            // nEnable is the fallback for the tunneling keys. It is 0 when tunneling is on, the
            // tunneled call count exceeds 102 and the licence check fails; otherwise 2 for modes
            // of 2 or more, else the current mode.
            int nEnable = PhoneCore.tunnelingMode, nCallOver = 102;
            
            if (nEnable != 0 && settings.currTunneledCall > nCallOver && !PhoneCore.isLicenseOk()) {
                nEnable = 0;
            } else if (PhoneCore.tunnelingMode >= 2) {
                nEnable = 2;
            }
            
            // Mode 1 takes the first non-empty text among four alias keys, in the order encrypt,
            // encrypted, useencryption, use_encryption. That text, lowercased with
            // PhoneCore.locale and trimmed, is then read as a boolean, with the current encrypt as
            // default. Mode 0 forces false, mode 2 forces true, and any other
            // mode leaves encrypt unchanged.
            if (settings.encryptionMode == 1) {
                String str = settings.getString("encrypt", "");
                if (str.length() < 1) {
                    str = settings.getString("encrypted", "");
                }
                if (str.length() < 1) {
                    str = settings.getString("useencryption", "");
                }
                if (str.length() < 1) {
                    str = settings.getString("use_encryption", "");
                }
                PhoneCore.encrypt = settings.parseBool(str.toLowerCase(PhoneCore.locale).trim(), PhoneCore.encrypt);
            } else if (settings.encryptionMode == 0) {
                PhoneCore.encrypt = false;
            } else if (settings.encryptionMode == 2) {
                PhoneCore.encrypt = true;
            }
            
            // Encryption without a tunnel host resets tunnelState to 0 unless it is already 5 or
            // more.
            if (PhoneCore.encrypt && PhoneCore.tunnelHost.length() < 1) {
                if (PhoneCore.tunnelState < 5) {
                    PhoneCore.tunnelState = 0;
                }
            }
            
            // currtunneledcall is read after the licence decision above, so that decision used the
            // previous count.
            settings.currTunneledCall = settings.getInt("currtunneledcall", settings.currTunneledCall);
            // usetunneling is read after cfgusetunneling and wins.
            PhoneCore.tunnelingMode = settings.getInt("cfgusetunneling", nEnable);
            PhoneCore.allowSwitchToTunnel = settings.getInt("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
            PhoneCore.tunnelingMode = settings.getInt("usetunneling", PhoneCore.tunnelingMode);
            
            // Mode 1 drops to 0 when there is no tunnel host and either no server or no username
            // at all. The exception is tunnel type 21 with encryption on and a tunnel hint set.
            if (PhoneCore.tunnelingMode == 1 && (PhoneCore.tunnelType != 21 || !PhoneCore.encrypt || settings.tunnelHint.length() < 1)) {
                if (PhoneCore.tunnelHost.length() < 1 && (phone.GetFieldServer().length() < 1 || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1))) {
                    phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    PhoneCore.tunnelingMode = 0;
                }
            }
            
        } catch(Throwable localThrowable) {}

        try {
            // A server field containing tunnelServer sets wsMode 7 (if below 3), wsFlag 2 and
            // tunnelRank at least 40. An empty tunnelServer matches any server.
            if (phone.GetFieldServer().indexOf(settings.tunnelServer) >= 0) {
                if (PhoneCore.wsMode < 3) {
                    PhoneCore.wsMode = 7;
                }
                PhoneCore.wsFlag = 2;
                if (PhoneCore.tunnelRank < 40) {
                    PhoneCore.tunnelRank = 40;
                }
                
                if (settings.debugLevel >= 5) {
                    settings.log(5, "EVENT,set iswsptrt3 to " + PhoneCore.intToStr(PhoneCore.wsMode));
                }
            } else if (PhoneCore.wsMode == 7 && PhoneCore.wsFallback >= 0) {
                // A wsMode of 7 on another server reverts to wsFallback when that is 0 or more.
                PhoneCore.wsMode = PhoneCore.wsFallback;
                if (settings.debugLevel >= 5)
                    settings.log(5, "EVENT,set iswsptrt4 to " + PhoneCore.intToStr(PhoneCore.wsMode));
            }
            // Connection modes 3 to 5 set encryptionMode 2 and clear tunnelState and rtMode.
            // encryptionMode was already used above, so the new value only affects later readers.
            if (settings.getConnectionMode() == 3 || settings.getConnectionMode() == 4 || settings.getConnectionMode() == 5) {
                settings.encryptionMode = 2;
                PhoneCore.tunnelState = 0;
                settings.rtMode = 0;
            } else if (PhoneCore.encrypt && PhoneCore.tunnelHost.length() < 1) {
                settings.rtMode = 0;
                PhoneCore.tunnelState = 0;
            }

            // cfgnetworkspeed wins over networkspeed, and cfgcpuspeed over cpuspeed.
            settings.networkSpeed = settings.getInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getInt("cfgcpuspeed", settings.cpuSpeed);
            settings.qos = settings.getInt("setqos", settings.qos);
        } catch(Throwable th) {}

        try {
            try {
                // sip_uui, keepoldcustomvalues and lineseparator are read before the custom
                // headers.
                settings.sipUui = settings.getString("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getInt("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getString("lineseparator", settings.lineSeparator);
                // The config key is merged into customSipHeader. Without it, the JVM system
                // property (standalone) or the phone parameter (otherwise) is used, where the text
                // "null" means unset.
                String str = settings.getString("customsipheader", "").trim();
                if (str.length() > 0) {
                    settings.customSipHeader = settings.mergeList(settings.customSipHeader, str, false);
                } else {
                    String paramValue = phone.isStandalone ? System.getProperty("customsipheader", "null") : phone.getParameter("customsipheader") != null ? phone.getParameter("customsipheader") : "null";
                    if (paramValue != null && !paramValue.equalsIgnoreCase("null")) {
                        settings.customSipHeader = settings.mergeList(settings.customSipHeader, paramValue, false);
                    }
                }
                // The two SDP lists follow the same rule but call mergeList with true, the SIP
                // header with false.
                str = settings.getString("customsdpfield", "").trim();
                if (str.length() > 0) {
                    settings.customSdpField = settings.mergeList(settings.customSdpField, str, true);
                } else {
                    String paramValue = phone.isStandalone ? System.getProperty("customsdpfield", "null") : phone.getParameter("customsdpfield") != null ? phone.getParameter("customsdpfield") : "null";
                    if (paramValue != null && !paramValue.equalsIgnoreCase("null")) {
                        settings.customSdpField = settings.mergeList(settings.customSdpField, paramValue, true);
                    }
                }
                str = settings.getString("customsdpmediafield", "").trim();
                if (str.length() > 0) {
                    settings.customSdpMediaField = settings.mergeList(settings.customSdpMediaField, str, true);
                } else {
                    String paramValue = phone.isStandalone ? System.getProperty("customsdpmediafield", "null") : phone.getParameter("customsdpmediafield") != null ? phone.getParameter("customsdpmediafield") : "null";
                    if (paramValue != null && !paramValue.equalsIgnoreCase("null")) {
                        settings.customSdpMediaField = settings.mergeList(settings.customSdpMediaField, paramValue, true);
                    }
                }
            } catch(Throwable th) {}

            // rtpextraheader is parsed only when non-empty.
            String str = settings.getString("rtpextraheader", "");
            if (str.length() > 0) {
                settings.rtpExtraHeader = settings.parseExtraHeader(str);
            }
            
            settings.rtpExtraHeaderProfile = settings.getInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            // apikey, serverapikey, serverapiurl and archive are trimmed strings.
            settings.apiKey = settings.getString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getString("archive", settings.archive).trim();
            // apiv2md5salt is the last of three salt keys and wins.
            PhoneCore.serverSalt = settings.getString("serversalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getString("serverapisalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getString("apiv2md5salt", PhoneCore.serverSalt);
            // httpserveraddress has an empty fallback, so an absent key clears it.
            PhoneCore.httpServerAddress = settings.getString("httpserveraddress", "").trim();
            settings.bargeInHeader = settings.getString("bargeinheader", settings.bargeInHeader).trim();
            // The SIPREC source and recording-server options follow.
            settings.siprecSrc = settings.getInt("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getString("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getInt("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getInt("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getInt("siprec_srs_hide", settings.siprecSrsHide);
            
            // SIPREC levels above 1 need tunnelRank 50, or 40 with extraFeatures; otherwise they
            // are cut to 1 with a warning.
            if ((settings.siprecSrc > 1 || settings.siprecSrs > 1) && (PhoneCore.tunnelRank < 40 || (PhoneCore.tunnelRank < 50 && PhoneCore.extraFeatures < 1))) {
                if (settings.siprecSrc > 1) {
                    settings.siprecSrc = 1;
                }
                if (settings.siprecSrs > 1) {
                    settings.siprecSrs = 1;
                }
                settings.log(1, "WARNING, SIPREC " + settings.siprecInfo);
            }
            
            // wpnotificationprefix and continouscallto are trimmed strings; continouscallto is
            // cleared when absent.
            settings.wpNotificationPrefix = settings.getString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
            settings.continousCallTo = settings.getString("continouscallto", "").trim();
            // Both STUN servers default to empty, so absent keys clear them.
            PhoneCore.stunServer = settings.getString("stunserver", "").trim();
            PhoneCore.stunServer2 = settings.getString("stunserver2", "").trim();
            PhoneCore.remoteHttpPort = settings.getInt("remotehttpport", PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = settings.getInt("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);
            // mediatos wins over udptos; sigtos is separate.
            settings.tos = settings.getInt("udptos", settings.tos);
            settings.tos = settings.getInt("mediatos", settings.tos);
            settings.sigTos = settings.getInt("sigtos", settings.sigTos);
            // aec_fast_manual wins over doaec_fast_manual.
            settings.aecFastManual = settings.getInt("doaec_fast_manual", settings.aecFastManual);
            settings.aecFastManual = settings.getInt("aec_fast_manual", settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount = settings.getInt("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getInt("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getInt("stunisnotokcount3", settings.stunIsNotOkCount3);
            // The vibrate options and call statistics follow.
            settings.vibrate = settings.getInt("vibrate", settings.vibrate);
            settings.vibrateOnCall = settings.getInt("vibrateoncall", settings.vibrateOnCall);
            settings.allCallCount = settings.getInt("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getInt("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getInt("lastcodecused", settings.lastCodecUsed);
            settings.audioDeviceHash = settings.getInt("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getInt("audiodevicehash2", settings.audioDeviceHash2);
            settings.statJitterStart = settings.getInt("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getInt("stat_jitter_all", settings.statJitterAll);
            // The exit method, fast and system exit and exit URL follow.
            settings.exitMethod = settings.getInt("exitmethod", settings.exitMethod);
            PhoneCore.fastExit = settings.getInt("fastexit", PhoneCore.fastExit);
            PhoneCore.systemExit = settings.getInt("systemexit", PhoneCore.systemExit);
            // exiturl, knowndomain and knownip are trimmed.
            settings.exitUrl = settings.getString("exiturl", settings.exitUrl).trim();
            PhoneCore.knownDomain = settings.getString("knowndomain", PhoneCore.knownDomain).trim();
            PhoneCore.knownIp = settings.getString("knownip", PhoneCore.knownIp).trim();
            settings.skipAudioDevFail = settings.getBool("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingRPort = settings.getInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
            // filetransferurl and filetransfer_web are strings with their current values as
            // fallback.
            PhoneCore.fileTransferUrl = settings.getString("filetransferurl", PhoneCore.fileTransferUrl);
            PhoneCore.fileTransferWeb = settings.getString("filetransfer_web", PhoneCore.fileTransferWeb);
            
            // The two file transfer addresses fill each other when one is empty.
            if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1) {
                PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
            } else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1) {
                PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;
            }
            
            // The web form gets a trailing '/' unless it ends in '/' or '\', so "files" becomes
            // "files/".
            if (PhoneCore.fileTransferWeb.length() > 0) {
                if (PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '/' && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '\\') {
                    PhoneCore.fileTransferWeb = PhoneCore.fileTransferWeb + "/";
                }
            }
            
            // The FTP, profile picture, contact export and video page addresses follow.
            PhoneCore.fileTransferFtp = settings.getString("filetransfer_ftp", PhoneCore.fileTransferFtp);
            PhoneCore.profilePicFtp = settings.getString("profilepic_ftp", PhoneCore.profilePicFtp);
            PhoneCore.profilePicDownloadUrl = settings.getString("profilepic_download_url", PhoneCore.profilePicDownloadUrl);
            PhoneCore.contactExportFtp = settings.getString("contactexport_ftp", PhoneCore.contactExportFtp);
            PhoneCore.quariviaForVideoUrl = settings.getString("webphoneforvideo_url", PhoneCore.quariviaForVideoUrl);

            int usedFallback = 0, nEmptyCount = 0;
            String sSuffix = "", sPrevEntry = "";
            PhoneCore.ExternApiEntry api = null;
            
            // the first entry has no index suffix; the scan stops after more than 4 empty entries in a row
            for (int i = -1; i < 100; i++) {
                // The first pass, with i -1, uses no suffix; after that sSuffix is the number,
                // from externapi0 to externapi99.
                if (i >= 0) { sSuffix = PhoneCore.intToStr(i); }
                // Six keys describe one entry; line and dir default to -9.
                String sUrl = settings.getString("externapi"+sSuffix+"_url", "");
                String sData = settings.getString("externapi"+sSuffix+"_data", "");
                String sEvent = settings.getString("externapi"+sSuffix+"_event", "");
                String sFilter = settings.getString("externapi"+sSuffix+"_filter", "");
                int nLine = settings.getInt("externapi"+sSuffix+"_line", -9);
                int nDir = settings.getInt("externapi"+sSuffix+"_dir", -9);
                
                // The text "null" in any case counts as empty.
                if (sUrl.equalsIgnoreCase("null")) { sUrl = ""; }
                if (sData.equalsIgnoreCase("null")) { sData = ""; }
                if (sEvent.equalsIgnoreCase("null")) { sEvent = ""; }
                if (sFilter.equalsIgnoreCase("null")) { sFilter = ""; }
                
                // The six values joined with '_' form a key. An entry equal to the one stored last
                // is blanked, so a suffix that resolves to the same values is not added twice.
                String sNewKey = sUrl+"_"+sData+"_"+sEvent+"_"+sFilter+"_"+PhoneCore.intToStr(nLine)+"_"+PhoneCore.intToStr(nDir);
                if (sNewKey.equalsIgnoreCase(sPrevEntry)) { sUrl = ""; }
                if (sUrl.length() < 1) {
                    // usedFallback limits the fallback entry to the first empty slot.
                    if (usedFallback == 0 && PhoneCore.fallbackUrl.length() > 0) {
                        usedFallback = 1;
                        sUrl = PhoneCore.fallbackUrl;
                        sData = PhoneCore.fallbackData;
                        sEvent = PhoneCore.fallbackEvent;
                        sFilter = PhoneCore.fallbackFilter;
                        nLine = PhoneCore.fallbackLine;
                        nDir = PhoneCore.fallbackDir;
                    }
                }
                // More than four empty slots in a row end the scan. Without a fallback, entries at
                // externapi0 and externapi6 with 1 to 5 empty stop the loop before 6 is read.
                if (sUrl.length() < 1) {
                    nEmptyCount++;
                    if (nEmptyCount <= 4) { continue; }
                    break;
                }
                
                // A stored entry resets the empty count and becomes the comparison key for the
                // next slot.
                nEmptyCount = 0;
                sPrevEntry = sNewKey;
                // createExternApi gets the slot index, -1 for the unsuffixed entry.
                api = settings.createExternApi(i);
                api.url = sUrl;
                api.data = sData;
                api.event = sEvent;
                api.filter = sFilter;
                api.line = nLine;
                api.dir = nDir;
            }
            
            // Video keys are read only when video is enabled.
            if (PhoneCore.isVideoEnabled()) {
                
                // has_video true or false overrides the enabled flag; other text leaves it.
                String hasVideo = settings.getString("has_video", "");
                if (hasVideo.equalsIgnoreCase("true")) {
                    PhoneCore.setVideoEnabled(true);
                } else if (hasVideo.equalsIgnoreCase("false")) {
                    PhoneCore.setVideoEnabled(false);
                }
                
                // ProcessCfgvideo(-1) returns a number; above 2 it lets the video keys be read
                // even when isVideoReady is false.
                int hasTranscoder = phone.ProcessCfgvideo(-1);
                
                if (PhoneCore.isVideoReady() || hasTranscoder > 2) {
                    
                    // video_module wins over video_platform.
                    settings.videoPlatform = settings.getInt("video_platform", settings.videoPlatform);
                    settings.videoPlatform = settings.getInt("video_module", settings.videoPlatform);
                    settings.videoStartPlay = settings.getInt("video_startplay", settings.videoStartPlay);
                    settings.videoStopOnStop = settings.getInt("video_stoponstop", settings.videoStopOnStop);
                    settings.videoHoldOnStop = settings.getInt("video_holdonstop", settings.videoHoldOnStop);
                    settings.videoRecorderPath = settings.getString("video_recorder_path", settings.videoRecorderPath);
                    settings.videoPlayerPath = settings.getString("video_player_path", settings.videoPlayerPath);
                    settings.cmdVideoDevices = settings.getString("cmd_video_devices", settings.cmdVideoDevices);
                    settings.cmdVideoPlay = settings.getString("cmd_video_play", settings.cmdVideoPlay);
                    settings.cmdVideoPlaySelf = settings.getString("cmd_video_play_self", settings.cmdVideoPlaySelf);
                    settings.cmdVideoPlaySelfStream = settings.getString("cmd_video_play_self_stream", settings.cmdVideoPlaySelfStream);
                    settings.cmdVideoRecCamera = settings.getString("cmd_video_rec_camera", settings.cmdVideoRecCamera);
                    settings.cmdVideoRecScreen = settings.getString("cmd_video_rec_screen", settings.cmdVideoRecScreen);
                    settings.videoTestMode = settings.getInt("video_testmode", settings.videoTestMode);
                    settings.videoTestPlay = settings.getInt("video_testplay", settings.videoTestPlay);
                    settings.videoDownload = settings.getInt("video_download", settings.videoDownload);
                    // The ffmpeg and ffplay executable names and the download addresses follow.
                    settings.ffmpegExeName = settings.getString("ffmpegexename", settings.ffmpegExeName);
                    settings.ffplayExeName = settings.getString("ffplayexename", settings.ffplayExeName);
                    settings.videoDownloadWin = settings.getString("video_download_win", settings.videoDownloadWin);
                    settings.videoDownloadLin = settings.getString("video_download_lin", settings.videoDownloadLin);
                    settings.videoDownloadOsx = settings.getString("video_download_osx", settings.videoDownloadOsx);
                    settings.videoKeyframes = settings.getInt("video_keyframes", settings.videoKeyframes);
                    settings.videoBorder = settings.getInt("video_border", settings.videoBorder);
                    settings.videoAlwaysOnTop = settings.getInt("video_alwaysontop", settings.videoAlwaysOnTop);
                    settings.videoPreviewAlwaysOnTop = settings.getInt("video_preview_alwaysontop", settings.videoPreviewAlwaysOnTop);
                    settings.videoPreviewFWidth = settings.getInt("video_preview_fwidth", settings.videoPreviewFWidth);
                    settings.videoPreviewFHeight = settings.getInt("video_preview_fheight", settings.videoPreviewFHeight);
                    settings.videoLeft = settings.getInt("video_left", settings.videoLeft);
                    settings.videoTop = settings.getInt("video_top", settings.videoTop);
                    settings.videoPreviewLeft = settings.getInt("video_preview_left", settings.videoPreviewLeft);
                    settings.videoPreviewTop = settings.getInt("video_preview_top", settings.videoPreviewTop);
                    settings.videoTitleRemote = settings.getString("video_title_remote", settings.videoTitleRemote);
                    settings.videoTitleLocalDirect = settings.getString("video_title_local_direct", settings.videoTitleLocalDirect);
                    settings.videoTitleLocalStream = settings.getString("video_title_local_stream", settings.videoTitleLocalStream);
                    settings.videoFakeInput = settings.getString("video_fakeinput", settings.videoFakeInput);
                    settings.videoSendSdp = settings.getInt("video_sendsdp", settings.videoSendSdp);
                    settings.videoAutoAccept = settings.getInt("video_autoaccept", settings.videoAutoAccept);
                    settings.videoAutoSendOnRec = settings.getInt("video_autosendonrec", settings.videoAutoSendOnRec);
                    settings.videoAutoSend = settings.getInt("video_autosend", settings.videoAutoSend);

                    // The launch and download modes are integers.
                    settings.videoRecorderLaunchMode = settings.getInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getInt("video_downloadmode", settings.videoDownloadMode);
                    // Payload overrides for H.264, H.265, H.263, VP8, VP9 and MPEG-4 check two
                    // spellings in turn, the second last. A present key is registered through
                    // setCodecPayload.
                    if (settings.getString("video_h264payload","").length() > 0) {
                        settings.videoH264Payload = settings.getInt("video_h264payload", settings.videoH264Payload);
                        settings.setCodecPayload(settings.videoH264Payload, -1020);
                    }
                    if (settings.getString("h264_payload","").length() > 0) {
                        settings.videoH264Payload = settings.getInt("h264_payload", settings.videoH264Payload);
                        settings.setCodecPayload(settings.videoH264Payload, -1020);
                    }
                    
                    if (settings.getString("h265_payload","").length() > 0) {
                        settings.videoH265Payload = settings.getInt("h265_payload", settings.videoH265Payload);
                        settings.setCodecPayload(settings.videoH265Payload, -1029);
                    }
                    if (settings.getString("video_h265_payload","").length() > 0) {
                        settings.videoH265Payload = settings.getInt("video_h265_payload", settings.videoH265Payload);
                        settings.setCodecPayload(settings.videoH265Payload, -1029);
                    }
                    
                    if (settings.getString("video_h263payload","").length() > 0) {
                        settings.videoH263Payload = settings.getInt("video_h263payload", settings.videoH263Payload);
                        settings.setCodecPayload(settings.videoH263Payload, -1022);
                    }
                    if (settings.getString("h263_payload","").length() > 0) {
                        settings.videoH263Payload = settings.getInt("h263_payload", settings.videoH263Payload);
                        settings.setCodecPayload(settings.videoH263Payload, -1022);
                    }
                    
                    if (settings.getString("vp8_payload","").length() > 0) {
                        settings.videoVp8Payload = settings.getInt("vp8_payload", settings.videoVp8Payload);
                        settings.setCodecPayload(settings.videoVp8Payload, -1028);
                    }
                    if (settings.getString("video_vp8_payload","").length() > 0) {
                        settings.videoVp8Payload = settings.getInt("video_vp8_payload", settings.videoVp8Payload);
                        settings.setCodecPayload(settings.videoVp8Payload, -1028);
                    }
                    
                    if (settings.getString("vp9_payload","").length() > 0) {
                        settings.videoVp9Payload = settings.getInt("vp9_payload", settings.videoVp9Payload);
                        settings.setCodecPayload(settings.videoVp9Payload, -1028);
                    }
                    if (settings.getString("video_vp9_payload","").length() > 0) {
                        settings.videoVp9Payload = settings.getInt("video_vp9_payload", settings.videoVp9Payload);
                        settings.setCodecPayload(settings.videoVp9Payload, -1028);
                    }
                    
                    if (settings.getString("video_mpeg4payload","").length() > 0) {
                        settings.videoMpeg4Payload = settings.getInt("video_mpeg4payload", settings.videoMpeg4Payload);
                        settings.setCodecPayload(settings.videoMpeg4Payload, -1021);
                    }
                    if (settings.getString("mpeg4_payload","").length() > 0) {
                        settings.videoMpeg4Payload = settings.getInt("mpeg4_payload", settings.videoMpeg4Payload);
                        settings.setCodecPayload(settings.videoMpeg4Payload, -1021);
                    }
                    // The relay, quality and exit keys follow.
                    settings.videoRelay = settings.getInt("video_relay", settings.videoRelay);
                    settings.videoRelayOpenNat = settings.getInt("video_relay_opennat", settings.videoRelayOpenNat);
                    settings.videoSuppressLocalRtp = settings.getInt("video_suppresslocalrtp", settings.videoSuppressLocalRtp);
                    settings.videoQuality = settings.getInt("video_quality", settings.videoQuality);
                    settings.videoExitMethod = settings.getInt("video_exitmethod", settings.videoExitMethod);
                    settings.videoExitUrl = settings.getString("video_exiturl", settings.videoExitUrl).trim();
                    settings.videoMuxer = settings.getString("video_muxer", settings.videoMuxer);
                    settings.videoMlibDirPlay = settings.getString("video_mlibdirplay", settings.videoMlibDirPlay);
                    settings.videoMlibDirRec = settings.getString("video_mlibdirrec", settings.videoMlibDirRec);
                    settings.videoSdpFilePath = settings.getString("video_sdpfilepath", settings.videoSdpFilePath);
                    settings.videoSdpFileName = settings.getString("video_sdpfilename", settings.videoSdpFileName);
                    settings.videoVenc = settings.getString("video_venc", settings.videoVenc);
                    settings.videoCaching = settings.getInt("video_caching", settings.videoCaching);
                    settings.videoFps = settings.getInt("video_fps", settings.videoFps);
                    settings.videoLevel = settings.getString("video_level", settings.videoLevel);
                    settings.videoProfile = settings.getString("video_profile", settings.videoProfile);
                    settings.videoPixelFmt = settings.getString("video_pixelfmt", settings.videoPixelFmt);
                    settings.videoVWidth = settings.getInt("video_vwidth", settings.videoVWidth);
                    settings.videoVHeight = settings.getInt("video_vheight", settings.videoVHeight);
                    settings.videoWidth = settings.getInt("video_width", settings.videoWidth);
                    // video_fwidth wins over video_width, and video_fheight over video_height.
                    settings.videoWidth = settings.getInt("video_fwidth", settings.videoWidth);
                    settings.videoHeight = settings.getInt("video_height", settings.videoHeight);
                    settings.videoHeight = settings.getInt("video_fheight", settings.videoHeight);
                    settings.videoBitrate = settings.getInt("video_bitrate", settings.videoBitrate);
                    settings.videoJitter = settings.getInt("video_jitter", settings.videoJitter);
                    settings.videoRtpRewrite = settings.getInt("video_rtprewrite", settings.videoRtpRewrite);
                    settings.videoPayloadRewrite = settings.getInt("video_payloadrewrite", settings.videoPayloadRewrite);
                    settings.videoPayloadRewriteRtp = settings.getInt("video_payloadrewrite_rtp", settings.videoPayloadRewriteRtp);
                    settings.videoSeparateJvm = settings.getInt("video_separatejvm", settings.videoSeparateJvm);
                    settings.videoLiveCache = settings.getInt("video_livecache", settings.videoLiveCache);
                    settings.videoNetworkCache = settings.getInt("video_networkcache", settings.videoNetworkCache);
                    settings.videoPreview = settings.getInt("video_preview", settings.videoPreview);
                    settings.videoLaunchType = settings.getInt("mvidelaunch_type", settings.videoLaunchType);
                    settings.videoPort = settings.getInt("video_port", settings.videoPort);
                    settings.videoPlayerPort = settings.getInt("video_player_port", settings.videoPlayerPort);
                    settings.videoRecPort = settings.getInt("video_rec_port", settings.videoRecPort);
                    settings.videoScreenPort = settings.getInt("video_screen_port", settings.videoScreenPort);
                    settings.videoCodecUse = settings.getInt("video_codec_use", settings.videoCodecUse);
                    settings.profileLevelId = settings.getString("profilelevelid", settings.profileLevelId);
                    // video_profilelevelid wins over profilelevelid.
                    settings.profileLevelId = settings.getString("video_profilelevelid", settings.profileLevelId);
                    settings.videoPacketizationMode = settings.getString("video_packetizationmode", settings.videoPacketizationMode);
                    settings.videoFfConfig = settings.getString("video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getString("video_extraparams", settings.videoExtraParams);
                    settings.sprop = settings.getString("sprop", settings.sprop);
                    // video_sprop wins over sprop.
                    settings.sprop = settings.getString("video_sprop", settings.sprop);
                    settings.videoFfConfig = settings.getString("video_ffconfig", settings.videoFfConfig);
                    
                    // With video platform 1, a video_fps of 3 or more replaces sprop and
                    // videoFfConfig with "d".
                    if (settings.videoFps >= 3 && settings.videoPlatform == 1) {
                        settings.sprop = "d";
                        settings.videoFfConfig = "d";
                    }
                    
                    // A non-empty video_level on platform 1 does the same.
                    if (settings.videoLevel.length() > 0 && settings.videoPlatform == 1) {
                        settings.sprop = "d";
                        settings.videoFfConfig = "d";
                    }
                    
                    settings.videoRecordParams = settings.getString("video_recordparams", settings.videoRecordParams);
                    settings.videoCodecParams = settings.getString("video_codecparams", settings.videoCodecParams);
                    settings.videoIp = settings.getString("video_ip", settings.videoIp);
                    settings.videoPlayerIp = settings.getString("video_player_ip", settings.videoPlayerIp);
                    settings.videoRecIp = settings.getString("video_rec_ip", settings.videoRecIp);
                    settings.videoScreenIp = settings.getString("video_screen_ip", settings.videoScreenIp);
                    settings.videoHtmlPageName = settings.getString("video_htmlpagename", settings.videoHtmlPageName);
                    settings.videoHtmlPageNameRec = settings.getString("video_htmlpagenamerec", settings.videoHtmlPageNameRec);
                    settings.videoHtmlPageMode = settings.getString("video_htmlpagemode", settings.videoHtmlPageMode);
                    settings.videoWebcamName = settings.getString("video_webcamname", settings.videoWebcamName);
                    
                    // video_device wins over video_webcamname, and a non-empty name is passed
                    // through lookupDeviceName.
                    settings.videoWebcamName = settings.getString("video_device", settings.videoWebcamName);
                    if (settings.videoWebcamName.length() > 0) {
                        settings.videoWebcamName = settings.lookupDeviceName(settings.videoWebcamName);
                    }
                    
                    // The MRL and numbered parameters for the main, player, recorder and screen
                    // modules are plain strings.
                    settings.videoMrl = settings.getString("video_mrl", settings.videoMrl);
                    settings.videoParam1 = settings.getString("video_param1", settings.videoParam1);
                    settings.videoParam2 = settings.getString("video_param2", settings.videoParam2);
                    settings.videoParam3 = settings.getString("video_param3", settings.videoParam3);
                    settings.videoParam4 = settings.getString("video_param4", settings.videoParam4);
                    settings.videoParam5 = settings.getString("video_param5", settings.videoParam5);
                    settings.videoParam6 = settings.getString("video_param6", settings.videoParam6);
                    settings.videoParam7 = settings.getString("video_param7", settings.videoParam7);
                    settings.videoParam8 = settings.getString("video_param8", settings.videoParam8);
                    settings.videoParam9 = settings.getString("video_param9", settings.videoParam9);
                    settings.videoAddParam1 = settings.getString("video_addparam1", settings.videoAddParam1);
                    settings.videoAddParam2 = settings.getString("video_addparam2", settings.videoAddParam2);
                    settings.videoAddParam3 = settings.getString("video_addparam3", settings.videoAddParam3);
                    settings.videoPlayerMrl = settings.getString("video_player_mrl", settings.videoPlayerMrl);
                    settings.videoPlayerParam1 = settings.getString("video_player_param1", settings.videoPlayerParam1);
                    settings.videoPlayerParam2 = settings.getString("video_player_param2", settings.videoPlayerParam2);
                    settings.videoPlayerParam3 = settings.getString("video_player_param3", settings.videoPlayerParam3);
                    settings.videoPlayerParam4 = settings.getString("video_player_param4", settings.videoPlayerParam4);
                    settings.videoPlayerParam5 = settings.getString("video_player_param5", settings.videoPlayerParam5);
                    settings.videoPlayerParam6 = settings.getString("video_player_param6", settings.videoPlayerParam6);
                    settings.videoPlayerParam7 = settings.getString("video_player_param7", settings.videoPlayerParam7);
                    settings.videoPlayerParam8 = settings.getString("video_player_param8", settings.videoPlayerParam8);
                    settings.videoPlayerParam9 = settings.getString("video_player_param9", settings.videoPlayerParam9);
                    settings.videoPlayerAddParam1 = settings.getString("video_player_addparam1", settings.videoPlayerAddParam1);
                    settings.videoPlayerAddParam2 = settings.getString("video_player_addparam2", settings.videoPlayerAddParam2);
                    settings.videoPlayerAddParam3 = settings.getString("video_player_addparam3", settings.videoPlayerAddParam3);
                    settings.videoRecMrl = settings.getString("video_rec_mrl", settings.videoRecMrl);
                    settings.videoRecParam1 = settings.getString("video_rec_param1", settings.videoRecParam1);
                    settings.videoRecParam2 = settings.getString("video_rec_param2", settings.videoRecParam2);
                    settings.videoRecParam3 = settings.getString("video_rec_param3", settings.videoRecParam3);
                    settings.videoRecParam4 = settings.getString("video_rec_param4", settings.videoRecParam4);
                    settings.videoRecParam5 = settings.getString("video_rec_param5", settings.videoRecParam5);
                    settings.videoRecParam6 = settings.getString("video_rec_param6", settings.videoRecParam6);
                    settings.videoRecParam7 = settings.getString("video_rec_param7", settings.videoRecParam7);
                    settings.videoRecParam8 = settings.getString("video_rec_param8", settings.videoRecParam8);
                    settings.videoRecParam9 = settings.getString("video_rec_param9", settings.videoRecParam9);
                    settings.videoRecAddParam1 = settings.getString("video_rec_addparam1", settings.videoRecAddParam1);
                    settings.videoRecAddParam2 = settings.getString("video_rec_addparam2", settings.videoRecAddParam2);
                    settings.videoRecAddParam3 = settings.getString("video_rec_addparam3", settings.videoRecAddParam3);
                    settings.videoScreenMrl = settings.getString("video_screen_mrl", settings.videoScreenMrl);
                    settings.videoScreenParam1 = settings.getString("video_screen_param1", settings.videoScreenParam1);
                    settings.videoScreenParam2 = settings.getString("video_screen_param2", settings.videoScreenParam2);
                    settings.videoScreenParam3 = settings.getString("video_screen_param3", settings.videoScreenParam3);
                    settings.videoScreenParam4 = settings.getString("video_screen_param4", settings.videoScreenParam4);
                    settings.videoScreenParam5 = settings.getString("video_screen_param5", settings.videoScreenParam5);
                    settings.videoScreenParam6 = settings.getString("video_screen_param6", settings.videoScreenParam6);
                    settings.videoScreenParam7 = settings.getString("video_screen_param7", settings.videoScreenParam7);
                    settings.videoScreenParam8 = settings.getString("video_screen_param8", settings.videoScreenParam8);
                    settings.videoScreenParam9 = settings.getString("video_screen_param9", settings.videoScreenParam9);
                    settings.videoScreenAddParam1 = settings.getString("video_screen_addparam1", settings.videoScreenAddParam1);
                    settings.videoScreenAddParam2 = settings.getString("video_screen_addparam2", settings.videoScreenAddParam2);
                    settings.videoScreenAddParam3 = settings.getString("video_screen_addparam3", settings.videoScreenAddParam3);
                    
                }
            }
            
        } catch(Throwable th) {}

        try {
            if (!PhoneCore.isVideoEnabled()) {
                PhoneCore.setVideoEnabled(false);
            }

            // jButton30 and jButton31 follow isVideoReady.
            if (!PhoneCore.isVideoReady()) {
                phone.jButton30.setEnabled(false);
                phone.jButton30.setVisible(false);
                phone.jButton31.setEnabled(false);
                phone.jButton31.setVisible(false);
            } else {
                phone.jButton30.setEnabled(true);
                phone.jButton30.setVisible(true);
                phone.jButton31.setEnabled(true);
                phone.jButton31.setVisible(true);

                // When video is ready, videoSendSdp is at least 1.
                if (settings.videoSendSdp < 1) {
                    settings.videoSendSdp = 1;
                }
                // With neither auto-accept nor auto-send set, videoAutoAccept becomes 5 and
                // videoAutoSend 1.
                if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch(Throwable th) {}
    }


    //main phone window
    //settings manager for saving/restoring phone configuration
    private void applySettings(){
        try{
            // Codec strings are applied to the phone only when non-empty.
            PhoneCore.codec = settings.getString("codec", PhoneCore.codec);
            if (PhoneCore.codec.length()>0) phone.SetCodec(PhoneCore.codec);
            PhoneCore.prefCodec = settings.getString("prefcodec", PhoneCore.prefCodec);
            if (PhoneCore.prefCodec.length()>0) phone.SetPrefCodec(PhoneCore.prefCodec);
            PhoneCore.vCodec = settings.getString("vcodec", PhoneCore.vCodec);
            // video_codec wins over vcodec, and video_prefcodec over prefvcodec.
            PhoneCore.vCodec=settings.getString("video_codec", PhoneCore.vCodec);
            if (PhoneCore.vCodec.length()>0) phone.SetVCodec(PhoneCore.vCodec);
            PhoneCore.prefVCodec = settings.getString("prefvcodec", PhoneCore.prefVCodec);
            PhoneCore.prefVCodec=settings.getString("video_prefcodec", PhoneCore.prefVCodec);
            if (PhoneCore.prefVCodec.length()>0) phone.SetPrefVCodec(PhoneCore.prefVCodec);
            // A codecMode of 0 becomes 2.
            if (settings.codecMode==0) settings.codecMode=2;
        }catch(Throwable e){
        }
        try{
            // plc_orig defaults to -1, which keeps plcOn. 0 turns it off and 1 or more on;
            // plcSaved keeps the result.
            settings.plcOrig = settings.getInt("plc_orig",-1);
            if (settings.plcOrig>=0) {
                if (settings.plcOrig<1) settings.plcOn=false;
                else settings.plcOn=true;
            }
            settings.plcSaved=settings.plcOn;
            settings.denoiseOrig = settings.getInt("denoise_orig",settings.denoiseOrig);
            settings.agcOrig = settings.getInt("agc_orig",settings.agcOrig);
            settings.aecCalc = settings.getInt("doaeccalculated",settings.aecCalc);
            settings.aecOrig = settings.getString("aec_orig", "");
            // aectype wins over aec_orig.
            settings.aecOrig = settings.getString("aectype",settings.aecOrig);
            // hardwaremedia 1 later stops the native denoise and AGC flags from being set.
            settings.hardwareMedia = settings.getInt("hardwaremedia",settings.hardwareMedia);
            if (settings.aecOrig.length()>0){
                //aectype is a comma separated list of numbers or names
                String l =","+settings.aecOrig+",";
                phone.PutToDebugLog(5,"EVENT, selected aec is ("+PhoneCore.levelName(settings.aecMode)+") "+l);
                boolean use_default = false;
                boolean use_disabled = false;
                boolean use_software = false;
                boolean use_hardware = false;
                boolean use_fast = false;
                boolean use_volume = false;
                // Entries: -1 or auto for default, 0 or none for disabled, 1 or software, 2 or
                // hardware, 3 or fast, 4 or volume. Unknown text alone counts as default.
                if (l.length()<3) use_default=true;
                if (l.indexOf(",-1,")>=0) use_default=true;
                if (l.indexOf(",auto,")>=0) use_default=true;
                if (l.indexOf(",0,")>=0) use_disabled=true;
                if (l.indexOf(",none,")>=0) use_disabled=true;
                if (l.indexOf(",1,")>=0) use_software=true;
                if (l.indexOf(",software,")>=0) use_software=true;
                if (l.indexOf(",2,")>=0) use_hardware=true;
                if (l.indexOf(",hardware,")>=0) use_hardware=true;
                if (l.indexOf(",3,")>=0) use_fast=true;
                if (l.indexOf(",fast,")>=0) use_fast=true;
                if (l.indexOf(",4,")>=0) use_volume=true;
                if (l.indexOf(",volume,")>=0) use_volume=true;
                if (!use_default && !use_disabled && !use_software && !use_hardware && !use_fast && !use_volume) use_default=true;
                // Default clears the other choices, and disabled is dropped when combined with
                // another choice.
                if (use_default==true) { use_disabled=false; use_software=false; use_hardware=false; use_fast=false; use_volume=false;}
                if (use_disabled==true && (use_default==true || use_software==true || use_hardware==true || use_fast==true || use_volume==true )) use_disabled=false; 
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
                // aecMode and aecOrigMode start at 0 here; only software and default raise them.
                settings.aecMode=0;
                settings.aecOrigMode=0;                
                if (use_disabled==true){
                        settings.aecOrigMode=0;
                        settings.aecMode=0;
                        phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 2");
                } else if (use_software==true){
                    settings.aecOrigMode=2;
                    settings.aecMode=2;
                } else if (use_default==true){
                    settings.aecOrigMode=1;
                    settings.aecMode=1;                    
                } 
                // Disabled clears fast, native and volume AEC. Fast sets aecFast 2; hardware sets
                // aecNative 2 only without fast.
                if (use_disabled==true){
                    settings.aecFast=0;
                    settings.aecNative=0;
                    settings.aecVol=0;
                } else if (use_fast==true){
                    settings.aecFast=2;
                } else if (use_hardware==true){
                    settings.aecNative=2;
                }
                // volume adds aecVol 2 independently of the other choices.
                if (use_volume==true){
                    settings.aecVol=2;
                }
                // Final AEC mode: origin 0 keeps it off and origin 2 turns it on. Example "1,fast"
                // gives software, so mode 1 with aecFast 2; "0,2" gives hardware only, so
                // aecNative 2 with mode 0.
                if (settings.aecOrigMode<1){
                    settings.aecMode=0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 3");
                } else if (settings.aecOrigMode>1){
                    settings.aecMode=1;
                } else if (settings.aecLevel>=0 && settings.aecCalc==1){    
                    settings.aecMode=0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 4");
                } else if (settings.aecLevel<=0 && settings.aecCalc==2){
                    settings.aecMode=1;                            
                } else if (settings.aecLevel<=-18){
                    settings.aecMode=1;            
                } else if (settings.aecLevel>=18){
                    settings.aecMode=0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 5");
                } else if (settings.aecCalc==1){
                    settings.aecMode=0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 6");
                } else if (settings.aecCalc==2){
                    settings.aecMode=1;        
                } else if (settings.aecLevel<=-9){
                    settings.aecMode=1;            
                } else if (settings.aecLevel>=9){
                    settings.aecMode=0;
                    phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 7");
                } else if (settings.agcOrig<=1 && settings.denoiseOrig<=1){
                    // Failing those, getLevel decides: above 1150 when agc and denoise origins are
                    // at most 1, else above 850. Example: aecCalc 0 and aecLevel 0 with getLevel
                    // 1000 gives on only in the second case.
                    if (settings.getLevel()>1150){
                        settings.aecMode=1;            
                    } else {//default is off
                        settings.aecMode=0;
                        phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 9");
                    }
                } else {
                    if (settings.getLevel()>850){
                        settings.aecMode=1;            
                    } else {//default is off
                        settings.aecMode=0;
                        phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 8");
                    }
                    
                }
                // For default, an aecFast of 1 becomes 2 when getLevel is above 750. It becomes 0
                // when AEC is on in mode 1 below 1000; level 900 gives 2 with AEC off and 0 with
                // AEC on.
                if (use_default==true){
                    if (settings.aecFast==1){
                        if (settings.aecMode==1 && settings.getLevel()<1000){
                            settings.aecFast=0;
                        } else if (settings.aecMode>1 && settings.getLevel()<750){
                            settings.aecFast=0;
                        } else if (settings.getLevel()>750){
                            settings.aecFast=2;
                        } else settings.aecFast=0;
                    }
                    // An aecNative of 1 becomes 2 above 550, else 0.
                    if (settings.aecNative==1){
                        if (settings.getLevel()>550){
                            settings.aecNative=2;
                        } else settings.aecNative=0;
                    }
                }
            }
            // A present denoise_orig: below 1 off; above 2 mode 2; 2 mode 1, with native matching
            // unless hardwareMedia is 1. Value 1 lets getLevel choose, with thresholds 1600 and
            // 1350 when AEC is off and the agc origin is at most 1, else 1450 and 1250.
            if (settings.getString("denoise_orig","").length()>0){
                if (settings.denoiseOrig<1){
                    settings.denoiseMode=0;
                    settings.denoiseNative=0;
                } else if (settings.denoiseOrig>2){
                    settings.denoiseMode=2;
                    if (settings.hardwareMedia!=1) settings.denoiseNative=2;
                } else if (settings.denoiseOrig>1){
                    settings.denoiseMode=1;
                    if (settings.hardwareMedia!=1) settings.denoiseNative=1;
                } else if (settings.aecMode<=0 && settings.agcOrig<=1 && settings.agcOrig<=1){
                    if (settings.getLevel()>1600) settings.denoiseMode=2;
                    else if (settings.getLevel()>1350) settings.denoiseMode=1;
                    else settings.denoiseMode=0;
                } else {
                    if (settings.getLevel()>1450) settings.denoiseMode=2;
                    else if (settings.getLevel()>1250) settings.denoiseMode=1;
                    else settings.denoiseMode=0;
                }
            }
            // agc_orig works the same way. With AEC on the thresholds are 1550 and 1100, or 1400
            // for mode 2 when denoise is at 2; with AEC off they are 1550 and 1300.
            if (settings.getString("agc_orig","").length()>0){
                if (settings.agcOrig<1){
                    settings.agcNative=0;
                    settings.agcMode=0;
                } else if (settings.agcOrig>2){
                    if (settings.hardwareMedia!=1) settings.agcNative=2;
                    settings.agcMode=2;
                } else if (settings.agcOrig>1){
                    if (settings.hardwareMedia!=1) settings.agcNative=1;
                    settings.agcMode=1;
                } else if (settings.aecMode>0){
                    if (settings.denoiseMode>1 && settings.getLevel()>1400) settings.agcMode=2;
                        else if (settings.getLevel()>1550) settings.agcMode=2;
                        else if (settings.getLevel()>1100) settings.agcMode=1;
                        else settings.agcMode=0;
                }  else if (settings.getLevel()>1550) settings.agcMode=2;
                    else if (settings.getLevel()>1300) settings.agcMode=1;
                    else settings.agcMode=0;
            }
            phone.PutToDebugLog(5,"EVENT, autovalues "
                    +"aec: "+PhoneCore.levelName(settings.aecMode)
                    +", aecfast: "+PhoneCore.levelName(settings.aecFast)
                    +", aecvol: "+PhoneCore.levelName(settings.aecVol)
                    +", aecnative: "+PhoneCore.levelName(settings.aecNative)
                    +", aecorig: "+PhoneCore.levelName(settings.aecOrigMode)
                    +", agc: "+PhoneCore.levelName(settings.agcMode)
                    +", denoise: "+PhoneCore.levelName(settings.denoiseMode)
                    +", plc: "+PhoneCore.boolStr(settings.plcOn)
                    );
        }catch(Throwable e){
        }
        try{
            // Auto-tune runs when autoTune is above 0, or when it is negative and the static
            // autoTuneFlag is set.
            boolean do_autotune=false;
            if (settings.autoTune>0) do_autotune=true;
            else if (settings.autoTune<0){
                if (PhoneCore.autoTuneFlag==true) do_autotune=true;
            }
            // It applies only when one of the listed levels is above 1. Then, when settings are
            // ready and geLevel is positive, it caps the second set of levels at 1.
            if (do_autotune==true 
                    && (settings.levelLr>1 || settings.levelFx>1
                        || settings.levelFq>1 || settings.levelG729>1
                        || settings.levelVad>1 || settings.levelBw>1
                        || settings.levelGsm>1
                       )
                    ){
                if (settings.isReady() && settings.geLevel>0){
                    if (settings.levelJn>1) settings.levelJn=1;
                    if (settings.levelKa>1) settings.levelKa=1;
                    if (settings.levelZc>1) settings.levelZc=1;
                    if (settings.levelGr>1) settings.levelGr=1;
                    if (settings.levelBa>1) settings.levelBa=1;
                    if (settings.levelRt>1) settings.levelRt=1;
                    if (settings.levelHb>1) settings.levelHb=1;
                    if (settings.levelLj>1) settings.levelLj=1;
                    if (settings.levelJh>1) settings.levelJh=1;
                    if (settings.levelWe>1) settings.levelWe=1;
                    if (settings.levelAs>1) settings.levelAs=1;
                    if (settings.levelXr>1) settings.levelXr=1;
                }
            }
            // Inactive settings turn AEC, denoise, adLevel and AGC off.
            if (settings.isActive()==false){
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
                settings.aecMode=0;
                settings.denoiseMode=0;
                settings.adLevel=0;
                settings.agcMode=0;
            }
            // Away from the domainKey server, low network quality switches levels off. Below 30
            // this is G729, below 40 several others, and at 20 or less VAD, BW and GSM, some of
            // them only when qualityLevel is below 2.
            if (phone.serverdomainandport.indexOf(settings.domainKey)<0){
                if (PhoneCore.netQuality<30) settings.levelG729=0;
                if (PhoneCore.netQuality<40) settings.levelJn=0;
                if (PhoneCore.netQuality<40) settings.levelKa=0;
                if (PhoneCore.netQuality<=20) settings.levelVad =0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelBa=0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelRt=0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelHb=0;
                if (PhoneCore.netQuality<=20 && PhoneCore.qualityLevel<2) settings.levelBw =0;
                // resetLevels runs between the cuts, so its effect comes before the GSM, fast-flag
                // and Lr changes below it.
                settings.resetLevels();
                if (PhoneCore.netQuality<=20) settings.levelGsm =0;
                if (PhoneCore.netQuality<40) settings.fastFlag=false;

                if (PhoneCore.netQuality<40) settings.levelLr=0;
                // levelLr is also cleared below quality 50 unless uLevel is 3, nnMode is 4, or one
                // of the product-name checks matches.
                if (PhoneCore.netQuality<50 && settings.levelLr>0 && PhoneCore.uLevel!=3 
                    && PhoneCore.nnMode!=4
                    && PhoneCore.productName.equalsIgnoreCase("mizudroid")==false
                    && PhoneCore.productName.equalsIgnoreCase("mizuphone")==false
                    && settings.isMizu()==false
                ) settings.levelLr=0;
                if (PhoneCore.netQuality<=20) settings.levelFu=0;
                // axLevel below 1 clears allowFlag.
                if (PhoneCore.axLevel<1) settings.allowFlag=false;
            }
            // After the cuts, VAD and BW are saved, and the paired levels copy their partner: Zc
            // from Jn, Gr from Ka, Lj from Ba, Jh from Rt, We from Hb.
            settings.vadSaved=settings.levelVad;
            settings.levelZc=settings.levelJn;
            settings.levelGr=settings.levelKa;
            settings.bwSaved=settings.levelBw;
            settings.levelLj=settings.levelBa;
            settings.levelJh=settings.levelRt;
            settings.levelWe=settings.levelHb;
            // A FAILED g729, gsm or as state forces the matching levels to 0, after the pairing
            // above.
            if (settings.g729State==PhoneCore.FAILED){
                phone.PutToDebugLog(3,"WARNING,disabling codec g729 because cannot load");
                settings.levelG729=0;
            }
            if (settings.gsmState==PhoneCore.FAILED){
                settings.levelGsm=0;
            }
            if (settings.asState==PhoneCore.FAILED){
                settings.levelAs=0;
                settings.levelXr=0;
            }
            //make sure at least one codec stays enabled
            if (settings.levelLr<2 && settings.levelFx<2
                    && settings.levelFq<2 && settings.levelG729<2
                    && settings.levelVad<2 && settings.levelGsm<2
                    && settings.levelJn<2 && settings.levelKa<2
                    && settings.levelBw<2 && settings.levelBa<2
                    && settings.levelRt<2 && settings.levelHb<2
                    && settings.levelAs<2 && settings.levelXr<2
                     ){
                    // When no level reaches 2, levelFq becomes 2 and levelFx at least 1.
                    settings.levelFq=2;
                    if (settings.levelFx<1) settings.levelFx=1;
            }
        }catch(Throwable ld){
            settings.logException(3,"init 0002",ld);
        }
        // loadOnStart reloads stored settings once the codec levels are set.
        if (settings.loadOnStart) phone.LoadSettings();
        // Custom look only. lookandfeel names motif, nimbus, metal, windows, mac, platform and
        // system map to Swing look-and-feel classes; a failure such as a missing class is ignored.
        if (PhoneCore.customLook) {
            try{
                String lf = settings.getString("lookandfeel","").trim();
                if (lf.length()>0){
                    if (lf.equalsIgnoreCase("motif"))
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                    else if (lf.equalsIgnoreCase("nimbus")){
                        // Nimbus is found by name among the installed look and feels; when it is
                        // absent nothing changes.
                        for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                            if ("Nimbus".equals(info.getName())) {
                                UIManager.setLookAndFeel(info.getClassName());
                                break;
                            }
                        }
                    }
                    else if (lf.equalsIgnoreCase("metal"))
                        UIManager.setLookAndFeel("javax.swing.plaf.metal.MetalLookAndFeel");
                    else if  (lf.equalsIgnoreCase("windows"))
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.windows.WindowsLookAndFeel");
                    else if  (lf.equalsIgnoreCase("mac"))
                        UIManager.setLookAndFeel("javax.swing.plaf.mac.MacLookAndFeel");
                    else if  (lf.equalsIgnoreCase("platform"))
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                    else if  (lf.equalsIgnoreCase("system"))
                        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                }
            } catch(Throwable ce){
            }
            try{
                // The colour text is stored on the phone even when empty.
                String color = settings.getString("color_background","");
                phone.color_background=color;
                // "black" also switches the default text colour to white for label5.
                if (color!=null && color.toLowerCase(PhoneCore.locale).equalsIgnoreCase("black")) {
                    phone.deftextcolor = Color.white;
                    phone.label5.setForeground(phone.deftextcolor);
                }
                // parseColor gets the current colour as fallback.
                if (color.length()>0)
                    phone.setBackground(settings.parseColor(color,phone.getBackground()));
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_foreground","");
                if (color.length()>0)
                    phone.setForeground(settings.parseColor(color,phone.getForeground()));
            } catch(Throwable ce){
            }
            try{
                // Label colours go to label1 to label5, label7, jLabel2 and jLabel3.
                String color = settings.getString("color_label_background","");
                phone.color_label_background=color;
                if (color.length()>0){
                    phone.label1.setBackground(settings.parseColor(color,phone.label1.getBackground()));
                    phone.label2.setBackground(settings.parseColor(color,phone.label2.getBackground()));
                    phone.label3.setBackground(settings.parseColor(color,phone.label3.getBackground()));
                    phone.label4.setBackground(settings.parseColor(color,phone.label4.getBackground()));
                    phone.label5.setBackground(settings.parseColor(color,phone.label5.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color,phone.label7.getBackground()));
                    phone.jLabel2.setBackground(settings.parseColor(color,phone.jLabel2.getBackground()));
                    phone.jLabel3.setBackground(settings.parseColor(color,phone.jLabel3.getBackground()));
                    phone.label7.setBackground(settings.parseColor(color,phone.label7.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_label_foreground","");
                phone.color_label_foreground=color;
                if (color.length()>0){
                    phone.label1.setForeground(settings.parseColor(color,phone.label1.getForeground()));
                    phone.label2.setForeground(settings.parseColor(color,phone.label2.getForeground()));
                    phone.label3.setForeground(settings.parseColor(color,phone.label3.getForeground()));
                    phone.label4.setForeground(settings.parseColor(color,phone.label4.getForeground()));
                    phone.label5.setForeground(settings.parseColor(color,phone.label5.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color,phone.label7.getForeground()));
                    phone.jLabel2.setForeground(settings.parseColor(color,phone.jLabel2.getForeground()));
                    phone.jLabel3.setForeground(settings.parseColor(color,phone.jLabel3.getForeground()));
                    phone.label7.setForeground(settings.parseColor(color,phone.label7.getForeground()));
                }
            } catch(Throwable ce){
            }
            try{
                // Edit colours go to the username, server, password and callto fields.
                String color = settings.getString("color_edit_background","");
                phone.color_edit_background=color;
                if (color.length()>0){
                    phone.field_username.setBackground(settings.parseColor(color,phone.field_username.getBackground()));
                    phone.field_server.setBackground(settings.parseColor(color,phone.field_server.getBackground()));
                    phone.field_password.setBackground(settings.parseColor(color,phone.field_password.getBackground()));
                    phone.field_callto.setBackground(settings.parseColor(color,phone.field_callto.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_edit_foreground","");
                phone.color_edit_foreground=color;
                if (color.length()>0){
                    phone.field_username.setForeground(settings.parseColor(color,phone.field_username.getForeground()));
                    phone.field_server.setForeground(settings.parseColor(color,phone.field_server.getForeground()));
                    phone.field_password.setForeground(settings.parseColor(color,phone.field_password.getForeground()));
                    phone.field_callto.setForeground(settings.parseColor(color,phone.field_callto.getForeground()));
                }
            } catch(Throwable ce){
            }
            try{
                // Button colours go to the listed function buttons; the dial-pad buttons have
                // their own keys below.
                String color = settings.getString("color_buton_background","");
                phone.color_buton_background=color;
                if (color.length()>0){
                    phone.jButton14.setBackground(settings.parseColor(color,phone.jButton14.getBackground()));
                    phone.jButton15.setBackground(settings.parseColor(color,phone.jButton15.getBackground()));
                    phone.jButton16.setBackground(settings.parseColor(color,phone.jButton16.getBackground()));
                    phone.jButton23.setBackground(settings.parseColor(color,phone.jButton23.getBackground()));
                    phone.button1.setBackground(settings.parseColor(color,phone.button1.getBackground()));
                    phone.jButton20.setBackground(settings.parseColor(color,phone.jButton20.getBackground()));
                    phone.jButton21.setBackground(settings.parseColor(color,phone.jButton21.getBackground()));
                    phone.jButton22.setBackground(settings.parseColor(color,phone.jButton22.getBackground()));
                    phone.jButton24.setBackground(settings.parseColor(color,phone.jButton24.getBackground()));
                    phone.jButton13.setBackground(settings.parseColor(color,phone.jButton13.getBackground()));
                    phone.button2.setBackground(settings.parseColor(color,phone.button2.getBackground()));
                    phone.jButton18.setBackground(settings.parseColor(color,phone.jButton18.getBackground()));
                    phone.jButton25.setBackground(settings.parseColor(color,phone.jButton25.getBackground()));
                    phone.jButton17.setBackground(settings.parseColor(color,phone.jButton17.getBackground()));
                    phone.jButton19.setBackground(settings.parseColor(color,phone.jButton19.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_buton_foreground","");
                phone.color_buton_foreground=color;
                if (color.length()>0){
                    phone.jButton14.setForeground(settings.parseColor(color,phone.jButton14.getForeground()));
                    phone.jButton15.setForeground(settings.parseColor(color,phone.jButton15.getForeground()));
                    phone.jButton16.setForeground(settings.parseColor(color,phone.jButton16.getForeground()));
                    phone.jButton23.setForeground(settings.parseColor(color,phone.jButton23.getForeground()));
                    phone.button1.setForeground(settings.parseColor(color,phone.button1.getForeground()));
                    phone.jButton20.setForeground(settings.parseColor(color,phone.jButton20.getForeground()));
                    phone.jButton21.setForeground(settings.parseColor(color,phone.jButton21.getForeground()));
                    phone.jButton22.setForeground(settings.parseColor(color,phone.jButton22.getForeground()));
                    phone.jButton24.setForeground(settings.parseColor(color,phone.jButton24.getForeground()));
                    phone.jButton13.setForeground(settings.parseColor(color,phone.jButton13.getForeground()));
                    phone.button2.setForeground(settings.parseColor(color,phone.button2.getForeground()));
                    phone.jButton18.setForeground(settings.parseColor(color,phone.jButton18.getForeground()));
                    phone.jButton25.setForeground(settings.parseColor(color,phone.jButton25.getForeground()));
                    phone.jButton17.setForeground(settings.parseColor(color,phone.jButton17.getForeground()));
                    phone.jButton19.setForeground(settings.parseColor(color,phone.jButton19.getForeground()));
                }
            } catch(Throwable ce){
            }
            try{
                // The dial-pad keys colour jButton1 to jButton12.
                String color = settings.getString("color_buton_dial_background","");
                if (color.length()>0){
                    phone.jButton1.setBackground(settings.parseColor(color,phone.jButton1.getBackground()));
                    phone.jButton2.setBackground(settings.parseColor(color,phone.jButton2.getBackground()));
                    phone.jButton3.setBackground(settings.parseColor(color,phone.jButton3.getBackground()));
                    phone.jButton4.setBackground(settings.parseColor(color,phone.jButton4.getBackground()));
                    phone.jButton5.setBackground(settings.parseColor(color,phone.jButton5.getBackground()));
                    phone.jButton6.setBackground(settings.parseColor(color,phone.jButton6.getBackground()));
                    phone.jButton7.setBackground(settings.parseColor(color,phone.jButton7.getBackground()));
                    phone.jButton8.setBackground(settings.parseColor(color,phone.jButton8.getBackground()));
                    phone.jButton9.setBackground(settings.parseColor(color,phone.jButton9.getBackground()));
                    phone.jButton10.setBackground(settings.parseColor(color,phone.jButton10.getBackground()));
                    phone.jButton11.setBackground(settings.parseColor(color,phone.jButton11.getBackground()));
                    phone.jButton12.setBackground(settings.parseColor(color,phone.jButton12.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color,phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color,phone.jButton1.getBackground()));
                    phone.jButton1.setBackground(settings.parseColor(color,phone.jButton1.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_buton_dial_foreground","");
                if (color.length()>0){
                    phone.jButton1.setForeground(settings.parseColor(color,phone.jButton1.getForeground()));
                    phone.jButton2.setForeground(settings.parseColor(color,phone.jButton2.getForeground()));
                    phone.jButton3.setForeground(settings.parseColor(color,phone.jButton3.getForeground()));
                    phone.jButton4.setForeground(settings.parseColor(color,phone.jButton4.getForeground()));
                    phone.jButton5.setForeground(settings.parseColor(color,phone.jButton5.getForeground()));
                    phone.jButton6.setForeground(settings.parseColor(color,phone.jButton6.getForeground()));
                    phone.jButton7.setForeground(settings.parseColor(color,phone.jButton7.getForeground()));
                    phone.jButton8.setForeground(settings.parseColor(color,phone.jButton8.getForeground()));
                    phone.jButton9.setForeground(settings.parseColor(color,phone.jButton9.getForeground()));
                    phone.jButton10.setForeground(settings.parseColor(color,phone.jButton10.getForeground()));
                    phone.jButton11.setForeground(settings.parseColor(color,phone.jButton11.getForeground()));
                    phone.jButton12.setForeground(settings.parseColor(color,phone.jButton12.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color,phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color,phone.jButton1.getForeground()));
                    phone.jButton1.setForeground(settings.parseColor(color,phone.jButton1.getForeground()));
                }
            } catch(Throwable ce){
            }
            try{
                // jCheckBox1 and the four sliders share the other-colour keys.
                String color = settings.getString("color_other_background","");
                if (color.length()>0){
                    phone.jCheckBox1.setBackground(settings.parseColor(color,phone.jCheckBox1.getBackground()));
                    phone.jSlider1.setBackground(settings.parseColor(color,phone.jSlider1.getBackground()));
                    phone.jSlider2.setBackground(settings.parseColor(color,phone.jSlider2.getBackground()));
                    phone.jSlider3.setBackground(settings.parseColor(color,phone.jSlider3.getBackground()));
                    phone.jSlider4.setBackground(settings.parseColor(color,phone.jSlider4.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
                String color = settings.getString("color_other_foreground","");
                phone.color_other_foreground=color;
                if (color.length()>0){
                    phone.jCheckBox1.setForeground(settings.parseColor(color,phone.jCheckBox1.getForeground()));
                    phone.jSlider1.setForeground(settings.parseColor(color,phone.jSlider1.getForeground()));
                    phone.jSlider2.setForeground(settings.parseColor(color,phone.jSlider2.getForeground()));
                    phone.jSlider3.setForeground(settings.parseColor(color,phone.jSlider3.getForeground()));
                    phone.jSlider4.setForeground(settings.parseColor(color,phone.jSlider4.getForeground()));
                }
            } catch(Throwable ce){
            }
            try{
                // Settings mode relabels jButton23.
                if (PhoneCore.isSettingsMode()){
                    phone.jButton23.setText("Settings");
                    phone.jButton23.setToolTipText("Select audio and video device");
                }
                // The result is compared with the Color.yellow fallback by reference. A different
                // object turns off phone.usestatuscolors and colours label5 and jLabel1xx.
                Color color =settings.parseColor(settings.getString("color_status",""),Color.yellow);
                if (color!=Color.yellow){
                    phone.usestatuscolors=false;
                    phone.label5.setForeground(color);
                    phone.jLabel1xx.setForeground(color);
                }
            } catch(Throwable ce){
            }
        }        
    }




/**
 * Last startup step. It sets SIP identity strings, the password and the call target, shows or
 * hides buttons, fields, volume controls and the logo, and restores slider volumes. It then
 * applies fixed values, shows the log window, starts the Swing main timer and a background task,
 * and sets modulestatus to 2. It relies on iscompact, clientMode and the other flags the earlier
 * steps set.
 */
private void applyStartupSettings() {
    try {
		PhoneCore.appUrl=settings.getString("wphoneappurl",PhoneCore.appUrl); //Application url

		settings.realm=settings.getString("realm",settings.realm); //Possible realm setting
        settings.privacy=settings.getString("privacy",settings.privacy); //Call privacy
        // The identity header values keep their current values when the keys are absent.
        settings.pReferredIdentity=settings.getString("p_referred_identity",
				settings.pReferredIdentity); //Referred by identity
        settings.pAssertedIdentity=settings.getString("p_asserted_identity",
				settings.pAssertedIdentity); //Asserted identity
		settings.remotePartyId = settings.getString("remote_party_id", settings.remotePartyId); //Remote party id

		settings.md5Auth=settings.getString("md5", ""); //MD5 user-pwd encoding?

		if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) settings.md5Auth="";//MD5 user-pwd encoding?

		// webphonetojs defaults to the text "webphonetojs".
		settings.quariviaToJs=settings.getString("webphonetojs","webphonetojs"); //QuariViaToJS extension?

		// With an MD5 value the password field is cleared.
		if (settings.md5Auth.length()>0) {
			phone.SetFieldPwd("");
		} else {
			// Otherwise f83bgg63sp overrides password, which falls back to defaultPassword.
			String password=settings.getString("password",settings.defaultPassword); //Configuration fixed password?
			password=settings.getString("f83bgg63sp",password).trim();

			// The USERNAME/PASSWORD placeholder pair is cleared.
			if (password!=null&&password.equals("PASSWORD")&&settings
					.getString("username", "").equals("USERNAME")) password=""; //Default config

			if (password!=null) password=password.trim();

			// decrypt is applied when passwordEncoding is above 0.
			if (settings.passwordEncoding>0)  password= //Decoded password
				settings.decrypt(password);

			// An empty result keeps the current field text, which is then written back.
			if (password==null||password.length()<1) password=phone.GetFieldPwd(); //If no password from config use password field contents
			    phone.SetFieldPwd(password);//Set fixed password instead of the normal one
		}
    } catch (Throwable t) {;}
	try {  //Possible input field contents from configuration
		// volumeControlMode 1 resolves to 2 in client mode and 3 otherwise.
		if (settings.volumeControlMode==1) settings.volumeControlMode=(settings
				.clientMode?2:3);
		// Callto precedence, lowest first: current field, defaultCallto, callto, destination, to,
		// nwn7a3plgt. The last present key wins.
		String callto=phone.GetFieldCallto();
		if (settings.defaultCallto.length()>0) callto=settings.defaultCallto;
		callto=settings.getString("callto",callto);
		callto=settings.getString("destination",callto);
		callto=settings.getString("to",callto);
		callto=settings.getString("nwn7a3plgt", callto);
		// A non-empty result marks hascalltosetting.
		if (callto.length()>0) phone.hascalltosetting=true; //Call setting came from configuration
		phone.SetFieldCallto(callto,true);
	} catch (Throwable t) {;}
    try {  //If configured then turn off unnecessary buttons
		// callButtonsDisabled disables button2, jButton15 and jButton13 without hiding them.
		if (settings.callButtonsDisabled) {
		  phone.button2.setEnabled(false);
		  phone.jButton15.setEnabled(false);
		  phone.jButton13.setEnabled(false);
		}
		 // Compact mode shows jButton14 and jButton15 and hides the server, username, password,
		 // display-name and auth-username inputs, and unticks jCheckBox1.
		 if (phone.iscompact) {
		  phone.jButton14.setVisible(true);
		  phone.jButton15.setVisible(true);
		  phone.label4.setVisible(false); //Server
		  phone.field_server.setVisible(false); //Server
		  phone.label1.setVisible(false); //Password
		  phone.field_password.setVisible(false); //Password
		  phone.jCheckBox1.setSelected(false);
		  phone.label2.setVisible(false); //Username
		  phone.field_username.setVisible(false); //Username
		  phone.label1.setVisible(false); //Password
		  phone.field_password.setVisible(false); //Password
		  phone.jLabel4.setVisible(false);
		  phone.jLabel1.setVisible(false);
		  phone.field_displayname.setVisible(false); //Display name
		  phone.field_authusername.setVisible(false); //Authorization username
		} else {
			// Full mode shows the server, username and password inputs again. The display-name and
			// auth-username fields stay as loadSettings left them.
			phone.jButton14.setVisible(false);
			phone.jButton15.setVisible(false);
			phone.label4.setVisible(true); //Server
			phone.field_server.setVisible(true); //Server
			phone.label1.setVisible(true); //Password
			phone.field_password.setVisible(true); //Password
			phone.jCheckBox1.setSelected(true);
			phone.label2.setVisible(true); //Username
			phone.field_username.setVisible(true); //Username
			phone.label1.setVisible(true); //Password
			phone.field_password.setVisible(true); //Password
		}
		// Outside client mode jButton20, 21, 22 and 24 are hidden.
		if (! settings.clientMode) {
		  phone.jButton20.setVisible(false);
		  phone.jButton21.setVisible(false);
		  phone.jButton22.setVisible(false);
		  phone.jButton24.setVisible(false);
		} else { 
		  // In client mode clientButtonLevel decides. Below 1 hides all four; 1 hides 21, 22 and
		  // 24; 2 hides 22 and 24; 3 hides 24; 4 or more hides none.
		  if (settings.clientButtonLevel<1) {
		    phone.jButton20.setVisible(false);
		    phone.jButton21.setVisible(false);
		    phone.jButton22.setVisible(false);
		    phone.jButton24.setVisible(false);
		  } else { 
		      if (settings.clientButtonLevel<2) {
		        phone.jButton21.setVisible(false);
		        phone.jButton22.setVisible(false);
		        phone.jButton24.setVisible(false);
		      } else {
		         if (settings.clientButtonLevel<3) {
		           phone.jButton22.setVisible(false);
		           phone.jButton24.setVisible(false);
				 } else {
					 if (settings.clientButtonLevel<4) phone.jButton24.setVisible(false);
				 }
		      }
		  }
		}
    } catch (Throwable t) {;}
        if (PhoneCore.hideServer) { //No server on GUI
			try {
				phone.label4.setVisible(false); //Server
				phone.field_server.setVisible(false); //Server
			} catch (Throwable t) {;}
		}
        // hideLoginFields hides the server field too, even when hideServer is off.
        if (settings.hideLoginFields) { //No username+password on GUI
			try {
				phone.field_username.setVisible(false); //Username
				phone.field_password.setVisible(false); //Password
				phone.field_server.setVisible(false); //Server
				phone.jCheckBox1.setVisible(false);
				phone.label2.setVisible(false); //Username
				phone.label1.setVisible(false); //Password
			} catch (Throwable t) {;}
		}
    try {
		// Buttons are only hidden here, never shown again.
		if (! settings.showButton1) {
		  phone.button1.setVisible(false);
		}
		if (! settings.showButton25) phone.jButton25.setVisible(false);
        if (! settings.showButton18) phone.jButton18.setVisible(false);
        if (! settings.showButton19) phone.jButton19.setVisible(false);
        if (! settings.showButton23) phone.jButton23.setVisible(false);
        if (settings.button17Setting==0) phone.jButton17.setVisible(false);
    } catch (Throwable t) {;}
    try {
	    // volumeControlMode 0 hides both slider pairs, their labels and the speaker and microphone
	    // buttons.
	    if (settings.volumeControlMode==0) {
		  phone.jSlider1.setVisible(false); //Volume controls
		  phone.jSlider2.setVisible(false); //Volume controls
		  phone.jLabel2.setVisible(false);
		  phone.jLabel3.setVisible(false);
		  phone.jSlider3.setVisible(false); //Volume controls
		  phone.jSlider4.setVisible(false); //Volume controls
		  phone.jButton26.setVisible(false);
		  phone.jButton27.setVisible(false);
		} else {
		  // Mode 3 hides jSlider1 and jSlider2 with their labels.
		  if (settings.volumeControlMode==3) {
		    phone.jSlider1.setVisible(false); //Volume controls
		    phone.jSlider2.setVisible(false); //Volume controls
		    phone.jLabel2.setVisible(false);
		    phone.jLabel3.setVisible(false);
		    // With audioMode 2 or more and a GUI, speaker and microphone icons are loaded from the
		    // class path. A failed load hides the two buttons.
		    if (settings.audioMode>=2&&PhoneCore.guiEnabled) { //Set speaker-microphone icons
		      try {
                ClassLoader loader=phone.getClass().getClassLoader();
                URL imgUrl=loader.getResource("quarivia/speaker.jpg"); //Speaker icon
                URL imgUrl1=loader.getResource("quarivia/micro.jpg"); //Microphone icon
                ImageIcon icon0=new ImageIcon(imgUrl);
                phone.jButton26.setIcon(icon0);
                ImageIcon icon1=new ImageIcon(imgUrl1);
                phone.jButton27.setIcon(icon1);
          } catch (Throwable t) {
			  settings.logException(4, "phone.icons", t);
	       	  phone.jButton26.setVisible(false);
		      phone.jButton27.setVisible(false);
			}
		  }
		} else {
		    // Other modes hide jSlider3, jSlider4 and the two buttons.
		    phone.jSlider3.setVisible(false); //Volume controls
		    phone.jSlider4.setVisible(false); //Volume controls
	       	phone.jButton26.setVisible(false);
		    phone.jButton27.setVisible(false);
		  }
		}
		// platformType 0 to 4 hides jButton15 and jButton13. In the else branch, type 5 relabels
		// jButton13 "SMS".
		if ((PhoneCore.platformType!=-1)&&(PhoneCore.platformType<=4)) {
		    phone.jButton15.setVisible(false);
		    phone.jButton13.setVisible(false);
		} else {
			if ((PhoneCore.platformType==4)||(PhoneCore.platformType==5)) {
				phone.jButton13.setText("SMS");
			}
		}
		// callButtonLevel below 2 hides jButton14 and button2.
		if (settings.callButtonLevel<2) {
		  phone.jButton14.setVisible(false);
		  phone.button2.setVisible(false);
		}
		// The logo is loaded from the class path only when showLogo and the GUI are on; a failure
		// hides it.
		if (settings.showLogo&&PhoneCore.guiEnabled) {
			try {
		      URL imgUrl=phone.getClass().getClassLoader()
				  .getResource("quarivia/logo.jpg"); //Logo icon
              ImageIcon iconn=new ImageIcon(imgUrl);
              phone.jButton28.setIcon(iconn);
		      phone.jButton28.setVisible(true); //Logo image
			} catch (Throwable t) {
			  settings.logException(4, "phone.logo", t);
		      phone.jButton28.setVisible(false); //Logo image
			}
		} else { //Hide logo by default
	       phone.jButton28.setVisible(false); //Logo image
	    }
     } catch (Throwable t) {;}
       // Sliders 1 and 3 load the volume with true and sliders 2 and 4 with false, keeping their
       // current value as fallback.
       try { //Restore volume settings
		  phone.jSlider1.setValue(settings.
			  loadVolume(true,phone.jSlider1.getValue()));
    	  phone.jSlider2.setValue(settings.loadVolume(
    			  false,phone.jSlider2.getValue()));
    	  phone.jSlider3.setValue(settings.loadVolume(
    			  true,phone.jSlider3.getValue()));
    	  phone.jSlider4.setValue(settings.loadVolume(
    			  false,phone.jSlider4.getValue()));
       } catch (Throwable t) {settings.logException(2, "phone.setvol", t);}
	// Without debugUi the debug text area, its scroll pane and button3 to button5 are hidden.
	if (! PhoneCore.debugUi) {
	    phone.jTextArea1.setVisible(false);
	    phone.button5.setVisible(false);
	    phone.button3.setVisible(false);
	    phone.button4.setVisible(false);
	    phone.jTextArea1.setVisible(false);
	    phone.jScrollPane1.setVisible(false);
	}
	try {
	  // A fixed server replaces the field and disables it, unless keepEnteredServer is set and a
	  // server is already entered.
	  if (PhoneCore.fixedServer.length()>0) { //Set fixed server name
	    if (!settings.keepEnteredServer
			|| phone.GetFieldServer().length()<1) { //Only set fixed server when allowed or no server name set yet
	      phone.SetFieldServer(PhoneCore.fixedServer,true,4);
		  phone.field_server.setEnabled(false);
	    }
	  }
	  // A fixed username fills and locks both username fields; a fixed password locks the password
	  // field.
	  if (PhoneCore.fixedUsername.length()>0) {
	    phone.SetFieldAuthusername(PhoneCore.fixedUsername);
	    phone.field_authusername.setEnabled(false);
	    phone.SetFieldUsername(PhoneCore.fixedUsername);
	    phone.field_username.setEnabled(false);
	  }
	  if (PhoneCore.fixedPassword.length()>0) {
	    phone.SetFieldPwd(PhoneCore.fixedPassword);
	    phone.field_password.setEnabled(false);
	  }
	  if (PhoneCore.fixedCallto.length()>0) { //Set fixed callto
	     phone.SetFieldCallto(PhoneCore.fixedCallto,true);
	  }
	  // A stored server is used only while the field is still empty.
	  if (PhoneCore.storedServer.length()>0) { //Set any stored servername when not set elsewhere specifically
	       if (phone.GetFieldServer().length()<1) { 
	         phone.SetFieldServer(PhoneCore.storedServer,true,5);
		   }
	  }
	 } catch (Throwable t) {};
	 if (phone.logframe!=null) {
       // Shown when logView is above 2. At level 2 it also needs logLevel and traceLevel
       // above 2, and none of service, web, headless, embedded or silent.
       if ((PhoneCore.logView>1)&&(
			   (PhoneCore.logView>2)||(
			settings.logLevel>2&&settings
					.traceLevel>2&&
			(!PhoneCore.isService)&&(!PhoneCore.isWeb)&&(!PhoneCore.runningHeadless)&&(
					!PhoneCore.embeddedMode)&&(!PhoneCore.silentMode)))) {
	      try {
		    phone.logframe.setVisible(true);
	      } catch (Throwable t) {;};
       }
     }
      try { //Custom timer functions activator
        // runtimerdone is 1 before the timer is built and 2 after it starts. QuariviaTick runs
        // once directly when wpthreadrunning is false.
        phone.runtimerdone=1;
	    if (! phone.wpthreadrunning) phone.QuariviaTick();
		int timerInterval=settings.timerInterval; //Customized main timer frequency?
	    // A timerInterval below 1 is chosen automatically: 40 while registrationStatus is 0 and a
	    // registrar exists, else 100.
	    if (timerInterval<1) { //Set timer frequency
		  if ((settings.registrationStatus==0)&&(settings.registrar!=null)) {
		    timerInterval=40;
		  } else {
	         timerInterval=100; //Medium main timer handling frequency
		  }
		}
		// The chosen value is kept as activeTimerInterval and used as the javax.swing.Timer delay
		// in milliseconds.
		settings.activeTimerInterval=timerInterval; //Main timer frequency updated
        phone.maintimer=new Timer(timerInterval,new TimerListener(
			phone));
        phone.maintimer.start(); // Custom timer functions activated
        phone.runtimerdone=2;
	    // TranslateGUI runs after the timer has started, and only with a GUI.
	    if (PhoneCore.guiEnabled) phone.TranslateGUI();
      } catch (Throwable t) {;}
	 try {
		 // A BackgroundTask with code 46 is created; any failure is ignored.
		 new BackgroundTask(settings,46);
	} catch (Throwable t) {;}
	 try {
	   phone.PutToDebugLog(3,"EVENT,"+PhoneCore.appName+" init finished2");
       // modulestatus below 2, or 5 and above, becomes 2; values 2 to 4 are kept.
       if ((phone.modulestatus<2)||(
			   phone.modulestatus>=5)) phone.modulestatus=2; //Application fully initialized
	 } catch (Throwable t) {settings.logException(2, "phone.autoactions",t);}
	}

}
