package quarivia;
import java.net.URL;
import java.util.Locale;

/**
 * Runs the startup sequence of a QuariVia. It merges the command line, config files, document URL
 * parameters and stored settings into one PhoneCore.
 */
public class ConfigInitializer {
    QuariVia phone = null;
    PhoneCore settings = null;

    public ConfigInitializer(QuariVia phone, PhoneCore settings) {
        this.phone = phone;
        this.settings = settings;
    }

    public void onInit() {
        try {
            // initStarted is set before any work, so a second call returns at once even if the
            // first failed partway.
            if (this.initStarted) {
                return;
            }
            this.initStarted = true;
            if (this.settings != null) {
                // ready stays false during init and is set true only at the end.
                this.settings.ready = false;
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.OnInitInnn000", th);
        }
        if (this.phone != null && this.phone.mainthread != null) {
            this.phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init a");
        }
        // Each step has its own catch, so a failure is logged and later steps still run.
        try {
            initSettings();
        } catch (Throwable th2) {
            this.settings.logException(5, "phone.OnInitInnn1", th2);
        }
        try {
            loadConfig();
        } catch (Throwable th3) {
            this.settings.logException(5, "phone.OnInitInnn2", th3);
        }
        try {
            loadSettings();
        } catch (Throwable th4) {
            this.settings.logException(5, "phone.OnInitInnn3", th4);
        }
        try {
            applyConfig2();
        } catch (Throwable th5) {
            this.settings.logException(5, "phone.OnInitInnn4", th5);
        }
        try {
            applyConfig();
        } catch (Throwable th6) {
            this.settings.logException(5, "phone.OnInitInnn5", th6);
        }
        try {
            applySettings();
        } catch (Throwable th7) {
            this.settings.logException(5, "phone.OnInitInnn6", th7);
        }
        try {
            applyStartupSettings();
        } catch (Throwable th8) {
            this.settings.logException(5, "phone.OnInitInnn7", th8);
        }
        // A step above may have reset settings, so the command line is read again and settings are
        // reloaded.
        if (this.settings.settingsCleared) {
            this.settings.settingsCleared = false;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead B");
            readCommandlineParams();
            this.settings.reloadSettings();
            this.settings.settingsCleared = false;
        }
        try {
            // Cleared so later reads of the command line find nothing.
            QuariVia.commandline = "";
            this.settings.ready = true;
            // Static, so it points at the most recently initialized instance.
            PhoneCore.current = this.settings;
            // Counted once per instance. instanceCount is static and shared within the
            // classloader, so a count above 1 is logged at level 2.
            if (!this.instanceCounted) {
                this.instanceCounted = true;
                PhoneCore.instanceCount++;
                if (PhoneCore.instanceCount > 1) {
                    if (this.settings.traceLevel >= 2) {
                        this.settings.log(2, "EVENNT, conncurrent instances in the same classloader: " + PhoneCore.numStr(PhoneCore.instanceCount));
                    }
                } else if (this.settings.traceLevel >= 5) {
                    this.settings.log(5, "EVENT, conncurrent instances in the same classloader: " + PhoneCore.numStr(PhoneCore.instanceCount));
                }
            }
            if (this.settings.logLevel >= 6) {
                this.phone.PutToDebugLog(6, "EVENT," + PhoneCore.appName + " main init finished");
            }
        } catch (Throwable th9) {
            this.settings.logException(5, "phone.OnInitInnn888", th9);
        }
    }

    private void initSettings() {
        // modulestatus 5 to 9 means init already ran. Values below 1 or from 10 up restart at 1.
        if (this.phone.modulestatus >= 5 && this.phone.modulestatus < 10) {
            this.phone.PutToDebugLog(5, "EVENT,on init already done " + PhoneCore.intStr(this.phone.modulestatus));
            return;
        }
        if (this.phone.modulestatus < 1 || this.phone.modulestatus >= 5) {
            this.phone.modulestatus = 1;
        }
        try {
            // A PhoneCore is created and wired to the phone only when none was passed in.
            if (this.settings == null) {
                this.settings = new PhoneCore();
                this.phone.common = this.settings;
                this.settings.attach(this.phone);
                this.phone.PutToDebugLog(4, "EVENT,common initialized1");
            }
        } catch (Throwable th) {
            PhoneCore.logStaticError("ERROR: err424", th);
        }
        this.settings.setContext("wmain");
        this.phone.PutToDebugLog(5, "EVENT,on init");
        try {
            // The original default locale is kept before it may be replaced with English. The
            // replacement is skipped when keepLocale, embeddedMode or standaloneMode is set.
            if (this.phone.deflocale == null) {
                this.phone.deflocale = Locale.getDefault();
            }
            if (!PhoneCore.keepLocale && !PhoneCore.embeddedMode && !PhoneCore.standaloneMode) {
                Locale.setDefault(Locale.ENGLISH);
            }
        } catch (Throwable th2) {
            this.settings.logException(5, "phone.setlocaledef", th2);
        }
        try {
            // Only indices 1 to 4 are written; Java already zeroes a new array.
            this.phone.blinkiglines = new int[6];
            for (int i = 1; i <= 4; i++) {
                this.phone.blinkiglines[i] = 0;
            }
        } catch (Throwable th3) {
        }
        // Cleared so the checks after loading see only resets made from here on.
        this.settings.settingsCleared = false;
        try {
            // Keys are matched only after a "\r\n", and a value ends at the next CRLF.
            if (QuariVia.commandline.length() > 0) {
                // Read before the fingerprint check below, which depends on it. Above 1, a changed
                // command line fingerprint resets settings; above 0, resetsettings=true is
                // honoured.
                if (QuariVia.commandline.indexOf("\r\nresetsettingsonconfigchange=") >= 0) {
                    this.settings.resetOnConfigChange = PhoneCore.parseInt(this.settings.extractBetween(QuariVia.commandline, "\r\nresetsettingsonconfigchange=", "\r\n", false).trim(), this.settings.resetOnConfigChange);
                }
                // An empty stored fingerprint never triggers a reset. The current fingerprint is
                // stored on every run.
                String z = this.settings.getSetting("oldcommandline", "");
                if (this.settings.resetOnConfigChange > 1 && z.length() > 0 && !z.equalsIgnoreCase(this.settings.fingerprint(QuariVia.commandline))) {
                    this.settings.resetSettings(0, 19);
                }
                this.settings.saveSetting("oldcommandline", this.settings.fingerprint(QuariVia.commandline));
                // Applied now so the rest of init logs at the requested level.
                if (QuariVia.commandline.indexOf("\r\nloglevel=") >= 0) {
                    this.settings.logLevel = PhoneCore.parseInt(this.settings.extractBetween(QuariVia.commandline, "\r\nloglevel=", "\r\n", false).trim(), this.settings.logLevel);
                    this.settings.applyLogLevel();
                }
                if (QuariVia.commandline.indexOf("\r\nhandleexceptions=") >= 0) {
                    PhoneCore.handleExceptions = PhoneCore.parseInt(this.settings.extractBetween(QuariVia.commandline, "\r\nhandleexceptions=", "\r\n", false).trim(), PhoneCore.handleExceptions);
                }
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
        } catch (Throwable th4) {
            this.settings.logException(5, "phone preparse command line", th4);
        }
        // The first hit wins: configFileName as given, then under appDir, workDir, baseDir
        // (skipped when equal to workDir) and homeDir (skipped when equal to baseDir). The same
        // search then repeats for wpcfg.ini, unless that is already the name.
        try {
            String str = "";
            String str2 = "";
            if (this.settings.fileExists(PhoneCore.configFileName)) {
                str2 = PhoneCore.configFileName;
            } else if (this.settings.fileExists(this.settings.appDir + PhoneCore.configFileName)) {
                str2 = this.settings.appDir + PhoneCore.configFileName;
            } else if (this.settings.workDir.length() > 0 && this.settings.fileExists(this.settings.workDir + PhoneCore.configFileName)) {
                str2 = this.settings.workDir + PhoneCore.configFileName;
            } else if (this.settings.baseDir.length() > 0 && !this.settings.workDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.baseDir + PhoneCore.configFileName)) {
                str2 = this.settings.baseDir + PhoneCore.configFileName;
            } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + PhoneCore.configFileName)) {
                str2 = this.settings.homeDir + PhoneCore.configFileName;
            } else if (!PhoneCore.configFileName.equalsIgnoreCase("wpcfg.ini")) {
                if (this.settings.fileExists("wpcfg.ini")) {
                    str2 = "wpcfg.ini";
                } else if (this.settings.fileExists(this.settings.appDir + "wpcfg.ini")) {
                    str2 = this.settings.appDir + "wpcfg.ini";
                } else if (this.settings.workDir.length() > 0 && this.settings.fileExists(this.settings.workDir + "wpcfg.ini")) {
                    str2 = this.settings.workDir + "wpcfg.ini";
                } else if (this.settings.baseDir.length() > 0 && !this.settings.workDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.baseDir + "wpcfg.ini")) {
                    str2 = this.settings.baseDir + "wpcfg.ini";
                } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + "wpcfg.ini")) {
                    str2 = this.settings.homeDir + "wpcfg.ini";
                }
            }
            if (str2.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfgini from " + str2);
                String str3 = this.settings.readFile(str2);
                String z2 = this.settings.getSetting("oldserverdetails", "");
                // Mode 1 returns the server details compared with the stored copy; they are saved
                // only when non-empty.
                String h = this.settings.parseConfig(str3, 1);
                // a changed server section resets the settings and parses the file again
                if (this.settings.resetOnConfigChange > 1 && !this.settings.settingsCleared && h.length() > 0 && z2.length() > 0 && !h.equalsIgnoreCase(z2) && this.settings.resetSettings(0, 19)) {
                    this.settings.parseConfig(str3, 1011);
                }
                if (h.length() > 0) {
                    this.settings.saveSetting("oldserverdetails", h);
                }
            }
        } catch (Throwable th5) {
            this.settings.logException(5, "phone.fileparams", th5);
        }
        try {
            String str4 = "";
            String str5 = "";
            if (this.settings.fileExists(PhoneCore.serverConfigFileName)) {
                str5 = PhoneCore.serverConfigFileName;
            } else if (this.settings.fileExists(this.settings.appDir + PhoneCore.serverConfigFileName)) {
                str5 = this.settings.appDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.baseDir.length() > 0 && this.settings.fileExists(this.settings.baseDir + PhoneCore.serverConfigFileName)) {
                str5 = this.settings.baseDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.homeDir.length() > 0 && !this.settings.homeDir.equals(this.settings.baseDir) && this.settings.fileExists(this.settings.homeDir + PhoneCore.serverConfigFileName)) {
                str5 = this.settings.homeDir + PhoneCore.serverConfigFileName;
            } else if (this.settings.fileExists(PhoneCore.serverConfigFileName)) {
                str5 = PhoneCore.serverConfigFileName;
            }
            if (str5.length() > 0) {
                this.phone.PutToDebugLog(5, "EVENT,read config wpcfginisf from " + str5);
                String str6 = this.settings.readFile(str5);
                this.settings.parseConfig(str6, 111);
            }
        } catch (Throwable th6) {
            this.settings.logException(5, "phone.fileparams", th6);
        }
        if (!PhoneCore.noDocParams) {
            try {
                // getBaseUrl takes precedence over the document base.
                URL bo = this.settings.getBaseUrl();
                if (bo == null) {
                    try {
                        bo = this.phone.getDocumentBase();
                    } catch (Throwable th7) {
                    }
                }
                if (bo != null) {
                    String url = bo.toString();
                    if (url != null && url.indexOf("?") > -1) {
                        this.settings.log(5, "EVENT,read doc parameters");
                        // Only the part after the first '?' is parsed.
                        String substring = url.substring(url.indexOf("?") + 1);
                        this.phone.parseDOCParams(substring);
                    }
                }
            } catch (Throwable th8) {
                // Errors stay silent in embedded mode or when quietUrlErrors is set.
                if (!PhoneCore.quietUrlErrors && !PhoneCore.embeddedMode) {
                    this.settings.logException(5, "phone.loadurlparams", th8);
                }
            }
        }
        // Order matters: stored settings load first, command line values go on top, then the
        // version and reset checks read the merged result.
        this.phone.LoadSettings();
        readCommandlineParams();
        loadFirstSettings(true);
        // A reset above wiped what the command line set, so it is read again. The false argument
        // skips the version and reset checks on this second pass.
        if (this.settings.settingsCleared) {
            this.settings.settingsCleared = false;
            this.phone.PutToDebugLog(5, "EVENT,load config again on clearead A");
            readCommandlineParams();
            this.settings.reloadSettings();
            loadFirstSettings(false);
            this.settings.settingsCleared = false;
        }
        this.settings.initDone = true;
    }

    private void readCommandlineParams() {
        try {
            if (QuariVia.commandline.length() < 1) {
                return;
            }
            String str = "";
            String str2 = "";
            String str3 = "";
            String str4 = "";
            int n = 0;
            if (this.settings.traceLevel >= 5) {
                this.settings.log(5, "EVENT,read commandline parameters");
            }
            // consume the command line one "key=value" (or "key:value") line at a time
            for (int i = 0; i < 2000; i++) {
                if (QuariVia.commandline.length() < 1) {
                    return;
                }
                String str5 = this.settings.before(QuariVia.commandline, "\r\n", false);
                QuariVia.commandline = this.settings.after(QuariVia.commandline, "\r\n", false);
                if (str5.length() >= 3) {
                    String str6 = "";
                    String str7 = "";
                    // '=' is used only when at least one character precedes it; otherwise ':'
                    // splits the line.
                    if (str5.indexOf(61) > 0) {
                        str6 = this.settings.before(str5, "=", false);
                        str7 = this.settings.after(str5, "=", false);
                    } else if (str5.indexOf(58) > 0) {
                        str6 = this.settings.before(str5, ":", false);
                        str7 = this.settings.after(str5, ":", false);
                    }
                    String trim = str6.trim();
                    String trim2 = str7.trim();
                    // Key and value must both be non-empty, so "key=" sets nothing; "NULL" is the
                    // way to set an empty value. Keys starting with '#', '/' or '-' are skipped.
                    if (trim.length() >= 1 && trim2.length() >= 1 && trim.charAt(0) != '#' && trim.charAt(0) != '/' && trim.charAt(0) != '-') {
                        String bi = this.settings.getApiParam(trim);
                        // A value already set through the API wins over the command line.
                        if (bi.length() <= 0) {
                            if (trim2.length() > 1 && trim2.charAt(0) == '\"' && trim2.charAt(trim2.length() - 1) == '\"') {
                                trim2 = trim2.substring(1, trim2.length() - 1).trim();
                            }
                            if (trim.length() > 1 && trim.charAt(0) == '\"' && trim.charAt(trim.length() - 1) == '\"') {
                                trim = trim.substring(1, trim.length() - 1).trim();
                            }
                            String aR = this.settings.unescape(trim2);
                            boolean z2 = false;
                            // "DEF" takes the stored default for the key, and the line is dropped
                            // if there is none. "NULL" sets an empty string. Both pass true as the
                            // last setParam argument. "undefined" drops the line.
                            if (aR.length() == 3 && aR.equals("DEF")) {
                                aR = this.settings.lookupDefault(this.settings.defaults, trim);
                                if (aR == null) {
                                    continue;
                                }
                                z2 = true;
                            } else if (aR.length() == 4 && aR.equals("NULL")) {
                                aR = "";
                                z2 = true;
                            } else if (aR.length() == 9 && aR.equals("undefined")) {
                                continue;
                            }
                            this.settings.recordParam(trim, aR);
                            if (this.settings.setParam(trim, aR, true, 777, z2)) {
                                this.settings.paramsChanged = true;
                            }
                        } else if (this.settings.logLevel > 5) {
                            this.phone.PutToDebugLog(6, "EVENT,keep parameter for " + trim + " set by API (" + bi + ") instead of cmdline (" + trim2 + ")");
                        }
                    }
                }
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.commandlineparams", th);
        }
    }

    /**
     * Reads settings needed early. With z true it also checks version changes and may reset stored
     * settings.
     */
    private void loadFirstSettings(boolean z) {
        try {
            PhoneCore.handleExceptions = this.settings.getIntSetting("handleexceptions", PhoneCore.handleExceptions);
            // Negative values fall back to 1.
            if (PhoneCore.handleExceptions < 0) {
                PhoneCore.handleExceptions = 1;
            }
            PhoneCore.changeSystemSettings = this.settings.getIntSetting("changesystemsettings", PhoneCore.changeSystemSettings);
            if (PhoneCore.changeSystemSettings == 0) {
                PhoneCore.disableSystemChanges();
            }
            String cO = this.settings.normalizePath(this.settings.getSetting("configfilename", ""));
            if (cO.length() > 0) {
                this.settings.configFile = cO;
                // configfilenameex defaults to a name derived from configfilename.
                this.settings.configFileEx = this.settings.normalizePath(this.settings.getSetting("configfilenameex", this.settings.defaultConfigFileEx(cO)));
            }
            this.settings.singleInstance = this.settings.getBoolSetting("singleinstance", this.settings.singleInstance);
            this.settings.autoCfgSave = this.settings.getIntSetting("autocfgsave", this.settings.autoCfgSave);
            // The second pass stops here.
            if (!z) {
                return;
            }
            // Reset reason code: 20 normally, 201 when a configversion change forced the reset.
            int i = 20;
            boolean long_ = this.settings.parseBool(this.settings.getSetting("resetsettings", ""), false);
            PhoneCore.configVersion = this.settings.getIntSetting("configversion", PhoneCore.configVersion);
            PhoneCore.prevConfigVersion = this.settings.getIntSetting("prevconfigversion", PhoneCore.prevConfigVersion);
            this.settings.resetOnVersionChange = this.settings.getIntSetting("resetsettingsonversionchange", this.settings.resetOnVersionChange);
            this.settings.resetOnConfigChange = this.settings.getIntSetting("resetsettingsonconfigchange", this.settings.resetOnConfigChange);
            // A changed configversion forces a reset only when it is positive, resetsettings is
            // not already set and resetOnVersionChange is above 1. prevconfigversion is saved, so
            // this fires once per change.
            if (PhoneCore.prevConfigVersion != PhoneCore.configVersion) {
                if (PhoneCore.configVersion > 0 && !long_ && this.settings.resetOnVersionChange > 1) {
                    long_ = true;
                    i = 201;
                }
                this.settings.saveIntSetting("prevconfigversion", PhoneCore.configVersion);
            }
            // A stored value below 1 only saves the current version without a reset. A stored
            // value in 1 to 999999999 that differs triggers a reset when resetOnVersionChange is
            // above 1.
            int o = PhoneCore.parseInt(this.settings.getRawSetting("lastcfgfileversion"), 0);
            if (this.settings.resetOnVersionChange > 1 && o != this.settings.cfgFileVersion && o >= 1 && o <= 999999999) {
                this.settings.saveIntSetting("lastcfgfileversion", this.settings.cfgFileVersion);
                long_ = true;
            } else if (o != this.settings.cfgFileVersion) {
                this.settings.saveIntSetting("lastcfgfileversion", this.settings.cfgFileVersion);
            }
            // Uses the value read before the save above, so first-run setup happens when nothing
            // had been stored.
            if (o < 1 && PhoneCore.standaloneMode) {
                this.settings.firstRunSetup();
            }
            if (long_) {
                this.settings.resetSettings(0, i);
            }
        } catch (Throwable th) {
            this.settings.logException(5, "phone.LoadFirstSettings", th);
        }
    }

    /**
     * Per instance, so each instance adds to the static count once.
     */
    boolean instanceCounted = false;
    boolean initStarted = false;
}
