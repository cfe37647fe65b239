package quarivia;
import java.awt.Color;
import java.io.*;
import java.net.*;
import java.util.*;

public class PhoneCore {
    void addWarning(String p0) { }
    String addressToString(InetAddress p0) { return ""; }
    String after(String p0, String p1, boolean p2) { return ""; }
    String appendPort(String p0, int p1) { return ""; }
    void applyBrandId() { }
    void applyEd137() { }
    void applyIms3gpp() { }
    void applyLogLevel() { }
    void applyServicePorts() { }
    void applySettings() { }
    void attach(QuariVia p0) { }
    String before(String p0, String p1, boolean p2) { return ""; }
    static String boolName(boolean p0) { return ""; }
    static String boolStr(boolean p0) { return ""; }
    static String boolToStr(boolean p0) { return ""; }
    static String bytesToString(byte[] p0, int p1, int p2) { return ""; }
    int certDownloadLevel(int p0) { return 0; }
    void configureIp(String p0, String p1, String p2, String p3, String p4, String p5, String p6, String p7) { }
    PhoneCore.ExternApiEntry createExternApi(int p0) { return null; }
    long currentTime() { return 0; }
    String decodePassword(boolean p0, String p1) { return ""; }
    String decodeValue(String p0) { return ""; }
    String decrypt(String p0) { return ""; }
    String defaultConfigFileEx(String p0) { return ""; }
    String dirOf(String p0) { return ""; }
    static void disableSystemChanges() { }
    static byte[] encodeString(String p0, String p1) { return null; }
    void ensureDirectory(String p0) { }
    String expandPath(String p0) { return ""; }
    String expandValue(String p0, String p1) { return ""; }
    String extractBetween(String p0, String p1, String p2, boolean p3) { return ""; }
    boolean fileExists(String p0) { return false; }
    String fingerprint(String p0) { return ""; }
    void firstRunSetup() { }
    static String fmt(int p0) { return ""; }
    static String fmtLong(long p0) { return ""; }
    String formatAddress(String p0, int p1) { return ""; }
    String getApiParam(String p0) { return ""; }
    URL getBaseUrl() { return null; }
    boolean getBool(String p0, boolean p1) { return false; }
    boolean getBoolParam(String p0, boolean p1) { return false; }
    boolean getBoolSetting(String p0, boolean p1) { return false; }
    boolean getBoolean(String p0, boolean p1) { return false; }
    int getConnectionMode() { return 0; }
    String getDefaultRewriteRules() { return ""; }
    boolean getFlag(String p0, boolean p1) { return false; }
    int getInt(String p0, int p1) { return 0; }
    int getIntParam(String p0, int p1) { return 0; }
    int getIntSetting(String p0, int p1) { return 0; }
    int getLevel() { return 0; }
    String getLocalAddressFor(String p0) { return ""; }
    String getLocalIp() { return ""; }
    long getLong(String p0, long p1) { return 0; }
    long getLong(String p0, int p1) { return 0; }
    long getLongParam(String p0, long p1) { return 0; }
    int getMode() { return 0; }
    int getNetworkDelay() { return 0; }
    int getNetworkQuality() { return 0; }
    String getParam(String p0) { return ""; }
    String getParamOrDefault(String p0, String p1) { return ""; }
    String getRaw(String p0) { return ""; }
    String getRawSetting(String p0) { return ""; }
    String getRawString(String p0) { return ""; }
    String getSetting(String p0, String p1) { return ""; }
    int getSocketBufferSize(boolean p0, int p1, int p2) { return 0; }
    String getStored(String p0) { return ""; }
    String getString(String p0, String p1) { return ""; }
    String getStringById(int p0) { return ""; }
    String getStringParam(String p0, String p1) { return ""; }
    static String getSystemProperty(String p0) { return ""; }
    String hostOf(String p0, int p1) { return ""; }
    static String indexSuffix(int p0) { return ""; }
    static String inetStr(int p0) { return ""; }
    void initEncryptionSeries() { }
    static String intStr(int p0) { return ""; }
    static String intToStr(int p0) { return ""; }
    static String intToString(int p0) { return ""; }
    static String ipvStr(int p0) { return ""; }
    boolean isActive() { return false; }
    boolean isAecAvailable() { return false; }
    boolean isBlank(String p0) { return false; }
    boolean isCallActive() { return false; }
    boolean isCallPending() { return false; }
    boolean isIpAddress(String p0) { return false; }
    boolean isLanAddress(String p0) { return false; }
    static boolean isLicenseOk() { return false; }
    boolean isMizu() { return false; }
    boolean isReady() { return false; }
    boolean isSameSubnet(String p0, String p1) { return false; }
    static boolean isSettingsMode() { return false; }
    boolean isValidAddress(String p0) { return false; }
    static boolean isVideoEnabled() { return false; }
    static boolean isVideoReady() { return false; }
    static String levelName(int p0) { return ""; }
    int loadVolume(boolean p0, int p1) { return 0; }
    void log(int p0, String p1) { }
    void log(int p0, String p1, Throwable p2) { }
    void logDebug(int p0, String p1) { }
    void logError(int p0, String p1, Throwable p2) { }
    void logEvent(String p0) { }
    void logException(int p0, String p1, Throwable p2) { }
    static void logFatal(String p0) { }
    void logMessage(int p0, String p1) { }
    void logMessage(String p0) { }
    static void logStaticError(String p0, Throwable p1) { }
    void logText(int p0, String p1) { }
    String lookupDefault(HashMap<String,String> p0, String p1) { return ""; }
    String lookupDeviceName(String p0) { return ""; }
    String mergeList(String p0, String p1, boolean p2) { return ""; }
    static String modeName(int p0) { return ""; }
    String normalizeAddress(String p0) { return ""; }
    String normalizePath(String p0) { return ""; }
    void notifyAudioIssue(String p0) { }
    static long now() { return 0; }
    static long nowMillis() { return 0; }
    static String numStr(int p0) { return ""; }
    void onApiCall() { }
    void onServerChanged() { }
    boolean parseBool(String p0, boolean p1) { return false; }
    void parseColor(String p0, String p1) { }
    Color parseColor(String p0, Color p1) { return null; }
    String parseConfig(String p0, int p1) { return ""; }
    byte[] parseExtraHeader(String p0) { return null; }
    float parseFloat(String p0, float p1) { return 0; }
    static int parseInt(String p0, int p1) { return 0; }
    int portOf(String p0, int p1) { return 0; }
    void postNotification(String p0, int p1) { }
    byte[] prepareEncryptKey(String p0) { return null; }
    void prepareTrust() { }
    void provisionFromServer(String p0, boolean p1, boolean p2, int p3) { }
    void putString(String p0, String p1) { }
    String readFile(String p0) { return ""; }
    void recordParam(String p0, String p1) { }
    void refresh() { }
    void registerWindow(LogFrame p0) { }
    void reloadSettings() { }
    String replaceText(String p0, String p1, String p2, boolean p3) { return ""; }
    void reportQueue(AudioQueue p0, String p1) { }
    void reregister(String p0) { }
    void resetLevels() { }
    void resetPlatformDefaults() { }
    boolean resetSettings(int p0, int p1) { return false; }
    String resolveAddress(String p0) { return ""; }
    String resolveHostValue(String p0) { return ""; }
    static boolean saveConfigAsync() { return false; }
    void saveInt(String p0, int p1) { }
    void saveIntSetting(String p0, int p1) { }
    void saveSetting(String p0, String p1) { }
    void saveString(String p0, String p1) { }
    void setCodecPayload(int p0, int p1) { }
    void setContext(String p0) { }
    void setIntSetting(String p0, int p1) { }
    void setLanguage(String p0) { }
    void setLocalIp(String p0) { }
    void setLocale(String p0) { }
    boolean setParam(String p0, String p1, boolean p2, int p3, boolean p4) { return false; }
    void setPayloadCode(int p0, int p1) { }
    void setPushNotifications(int p0, int p1) { }
    static void setSystemProperty(String p0, String p1) { }
    void setThreadName(String p0) { }
    boolean setTlsCertState(int p0) { return false; }
    static void setVideoEnabled(boolean p0) { }
    void setVoiceRecUpload(String p0) { }
    void setupJobTime() { }
    static void sleep(long p0) { }
    static void sleep(int p0) { }
    String textAfter(String p0, String p1, boolean p2) { return ""; }
    String textBefore(String p0, String p1, boolean p2) { return ""; }
    String textBetween(String p0, String p1, String p2, boolean p3) { return ""; }
    String textUntil(String p0, String p1, boolean p2, int p3) { return ""; }
    static byte[] toBytes(String p0) { return null; }
    static int toInt(String p0, int p1) { return 0; }
    String toKeySuffix(String p0) { return ""; }
    String toLabelText(String p0) { return ""; }
    static String toStr(int p0) { return ""; }
    String translate(String p0) { return ""; }
    String trimUser(String p0) { return ""; }
    String unescape(String p0) { return ""; }
    String valueAfter(String p0, String p1) { return ""; }
    void writeFile(String p0, String p1) { }
    void writeLog(int p0, String p1, boolean p2) { }
    static int FAILED = 0;
    int aSpeakerMode = 0;
    String acceptHeader = "";
    int acceptHoldChange = 0;
    int acceptSettingsFromSip = 0;
    int acceptSrvExpire = 0;
    String acceptText = "";
    int ackForAuthRequest = 0;
    int activeTimerInterval = 0;
    float actualRegisterExpiresDiv = 0;
    long actualRegisterExpiresVal = 0;
    int adLevel = 0;
    int addContactToRoute = 0;
    int aec = 0;
    int aecCalc = 0;
    int aecFast = 0;
    int aecFastManual = 0;
    int aecFilterLength = 0;
    int aecLevel = 0;
    int aecMode = 0;
    int aecNative = 0;
    String aecOrig = "";
    int aecOrigMode = 0;
    int aecRecBuffCount = 0;
    int aecVol = 0;
    int aecVolume = 0;
    int aecVolumeChange = 0;
    int agc = 0;
    int agcFast = 0;
    int agcMode = 0;
    int agcNative = 0;
    int agcOrig = 0;
    int allCallCount = 0;
    int allSuccCallCount = 0;
    int allowCallRedirect = 0;
    int allowEcho = 0;
    String allowEventsHeader = "";
    int allowFirstDrop = 0;
    boolean allowFlag = false;
    boolean allowHttpUserInteraction = false;
    String allowList = "";
    int allowRecall = 0;
    int allowRecordRouteComma = 0;
    int allowReinit = 0;
    int allowReplace = 0;
    int allowRuntimeCodecChange = 0;
    int allowShortPackets = 0;
    boolean allowSimpleUdpEncrypt = false;
    int allowSpeedup = 0;
    static int allowSwitchToTunnel = 0;
    boolean allowTransferNotConnectedCalls = false;
    int allowVendorServices = 0;
    int altExternPublicIp = 0;
    String alternateLocalPorts = "";
    int alwaysAllowLowCodec = 0;
    int answerWithAllCodec = 0;
    String apiBindAddress = "";
    int apiClientState = 0;
    String apiConnectAddress = "";
    int apiConnectPort = 0;
    String apiKey = "";
    int apiPort = 0;
    int apiSecondaryPort = 0;
    int apiTcpPort = 0;
    int apiTlsPort = 0;
    int apiUdpPort = 0;
    String appDir = "";
    String appDirectory = "";
    static String appName = "";
    static String appUrl = "";
    int aqTest = 0;
    String archive = "";
    int asState = 0;
    int askForWhitelist = 0;
    int asyncAudioOpen = 0;
    int asyncFileSave = 0;
    int audioBufferLength = 0;
    int audioDeviceHash = 0;
    int audioDeviceHash2 = 0;
    String audioDeviceIn = "";
    String audioDeviceOut = "";
    String audioDeviceRing = "";
    int audioManagerMode = 0;
    int audioMode = 0;
    int audioPlayThread = 0;
    int audioPlayThread2 = 0;
    int audioPlayer = 0;
    int audioPlayerUsage = 0;
    int audioQueueMaxSize = 0;
    int audioRecThread = 0;
    int audioRecorder = 0;
    int authState = 0;
    int authType = 0;
    int autoAcceptDelay = 0;
    String autoAcceptHeader = "";
    int autoAcceptPresenceRequests = 0;
    boolean autoAnswer = false;
    int autoCfgSave = 0;
    int autoConfigSave = 0;
    int autoDisableCodec = 0;
    String autoForwardReason = "";
    int autoHold = 0;
    int autoIgnore = 0;
    int autoMute = 0;
    int autoProvisioning = 0;
    int autoRegister = 0;
    int autoRegisterExtra = 0;
    int autoRejectDiscCode = 0;
    boolean autoServerSelect = false;
    boolean autoTransportDetect = false;
    boolean autoTransportHttp = false;
    boolean autoTransportProxyConnect = false;
    boolean autoTransportRemoteProxyConnect = false;
    boolean autoTransportRemoteTunnel = false;
    boolean autoTransportTcpDirect = false;
    boolean autoTransportTcpDirect2 = false;
    boolean autoTransportTcpProxy = false;
    boolean autoTransportTcpProxySocks = false;
    boolean autoTransportTcpRemoteProxySocks = false;
    boolean autoTransportTls = false;
    boolean autoTransportUdp = false;
    int autoTransportUdpPacketLoss1 = 0;
    int autoTransportUdpPacketLoss2 = 0;
    int autoTune = 0;
    static boolean autoTuneFlag = false;
    long autoUnregister = 0;
    int autoUnregisterExtra = 0;
    int autoUseBluetooth = 0;
    static int axLevel = 0;
    String backupServer = "";
    String backupServerDomain = "";
    String bargeInHeader = "";
    int base64Chat = 0;
    String baseDir = "";
    int beepFrequency = 0;
    int beepOnConnect = 0;
    int beepOnIncoming = 0;
    int beepType = 0;
    String bindIp = "";
    int bindToLocalIp = 0;
    String blacklist = "";
    String blfUserList = "";
    int blockMode = 0;
    int blockRejectCode = 0;
    int brandId = 0;
    String brandName = "";
    long browserSessionStart = 0;
    int button17Setting = 0;
    int bwSaved = 0;
    int callButtonLevel = 0;
    boolean callButtonsDisabled = false;
    String callForwardAlt = "";
    String callForwardAlways = "";
    int callForwardCode = 0;
    String callForwardOnBusy = "";
    String callForwardOnNoAnswer = "";
    int callForwardOnNoAnswerTimeout = 0;
    String callId = "";
    CallManager callManager = null;
    int callReceiver = 0;
    int callRetryOnReject = 0;
    long callTimeout = 0;
    int callerIdDisplay = 0;
    static String callto = "";
    int canCloseAudioLine = 0;
    int canLoadG729 = 0;
    int canLoadGsm = 0;
    int canLogToFile = 0;
    boolean canTransportSwitch = false;
    boolean canTryUdpDirectEp = false;
    int canUseUdpNotifications = 0;
    static Locale caseLocale = null;
    String certDownloadReason = "";
    int certRetries = 0;
    static String certUrlBase = "";
    int cfgFileVersion = 0;
    boolean changeAudioDevImmediate = false;
    int changeCodecForConf = 0;
    int changeSpToRing = 0;
    static int changeSystemSettings = 0;
    String charsetBytes = "";
    String charsetMedia = "";
    String charsetSip = "";
    int chatAcceptAsOk = 0;
    boolean checkHeadset = false;
    int checkIfSdpReceived = 0;
    int checkLastSdpConnect = 0;
    int checkMicrophone = 0;
    int checkMultiARecords = 0;
    int checkNativeCall = 0;
    int checkPermissions = 0;
    int checkSrvRecords = 0;
    int checkSubscriptionState = 0;
    int checkSystemHttpProxy = 0;
    int checkTargetBranch = 0;
    int checkViaAddress = 0;
    int checkVolumeLevel = 0;
    int checkVolumeSettings = 0;
    int ciscoTest = 0;
    int clearCredentialsOnUnreg = 0;
    int clientButtonLevel = 0;
    boolean clientMode = false;
    String cmdVideoDevices = "";
    String cmdVideoPlay = "";
    String cmdVideoPlaySelf = "";
    String cmdVideoPlaySelfStream = "";
    String cmdVideoRecCamera = "";
    String cmdVideoRecScreen = "";
    static String codec = "";
    int codecFrameCount = 0;
    Object codecLock = null;
    int codecMode = 0;
    boolean codecRetry = false;
    boolean compactDefault = false;
    int conferenceAddAllLines = 0;
    int conferenceTrackLines = 0;
    String configFile = "";
    String configFileEx = "";
    static String configFileName = "";
    static int configVersion = 0;
    int configuredLevel = 0;
    int configuredTransport = 0;
    int connectMode = 0;
    int contactAddress = 0;
    int contactAddressFailback = 0;
    int contactAddressTransport = 0;
    static String contactExportFtp = "";
    String continousCallTo = "";
    boolean cpuAlwaysPartialLock = false;
    boolean cpuPartialLock = false;
    int cpuSpeed = 0;
    boolean cropIpv6ScopeId = false;
    int currTunneledCall = 0;
    static PhoneCore current = null;
    static boolean customLook = false;
    String customSdpField = "";
    String customSdpMediaField = "";
    String customSipHeader = "";
    String dataDir = "";
    boolean debug = false;
    int debugLevel = 0;
    int debugStreaming = 0;
    static boolean debugUi = false;
    int defMute = 0;
    int defPtt = 0;
    int defSetHolded = 0;
    int defSetHoldedVideo = 0;
    int defSetMuted = 0;
    String defaultCallto = "";
    String defaultPassword = "";
    static String defaultProxyAddr = "";
    static String defaultProxyAddress = "";
    static String defaultServerAddr = "";
    static String defaultServerAddress = "";
    static int defaultTransport = 0;
    String defaultUsername = "";
    HashMap<String,String> defaults = null;
    int demoOnAbort = 0;
    int denoise = 0;
    int denoiseMode = 0;
    int denoiseNative = 0;
    int denoiseOrig = 0;
    int destroyMode = 0;
    int detectDtmf = 0;
    int detectLanPeers = 0;
    String deviceAddress = "";
    String directServerAddress = "";
    String directServerDomain = "";
    int disableLocalhostQuery = 0;
    int disableNagle = 0;
    int disableSameCall = 0;
    int disableTransferRequests = 0;
    int disableWbForPstn = 0;
    int disableWbOnMac = 0;
    int disableWriteToDesktop = 0;
    int discCode = 0;
    int discMode = 0;
    int disconEd137RtpTimeout = 0;
    int disconIncomingRefer = 0;
    int disconTransfer = 0;
    int disconUnregister = 0;
    int displayChat = 0;
    boolean displayDisplayName = false;
    boolean displaySipUsername = false;
    int diversion = 0;
    String dndExceptions = "";
    int dnsCanFailover = 0;
    int dnsLookup = 0;
    int dnsRecordTimeout = 0;
    String domain = "";
    String domainKey = "";
    String domainName = "";
    int doubleSendRtp = 0;
    int dropDuplicatePackets = 0;
    int dtmfDuration = 0;
    int dtmfMode = 0;
    int dtmfPayload = 0;
    int dtmfWait = 0;
    int ed137 = 0;
    String email = "";
    static boolean embeddedMode = false;
    int enable3pcc = 0;
    boolean enableAecOnMac = false;
    int enableAudioStreams = 0;
    int enableAutoAccept = 0;
    int enableBlf = 0;
    int enableDirectCalls = 0;
    int enableMediaEnch = 0;
    int enableNoMicVoiceWarning = 0;
    boolean enablePrack = false;
    int enablePresence = 0;
    int enablePresenceSip = 0;
    boolean enableRtcp = false;
    int enableTransferToOtherDomains = 0;
    int encV2ProxyMode = 0;
    int encV2TMode = 0;
    static boolean encrypt = false;
    int encryptionMethod = 0;
    int encryptionMode = 0;
    int encryptionSeries = 0;
    int errorLogMode = 0;
    boolean errorReported = false;
    String exContactList = "";
    int exitMethod = 0;
    boolean exitPending = false;
    String exitUrl = "";
    int extCheckLocalIp = 0;
    static long extClockDiff = 0;
    static int extraFeatures = 0;
    int extraHeaders = 0;
    String extraRegisterAccounts = "";
    static String fallbackData = "";
    static int fallbackDir = 0;
    static String fallbackEvent = "";
    static String fallbackFilter = "";
    static int fallbackLine = 0;
    static String fallbackServerAddr = "";
    static String fallbackUrl = "";
    boolean fastEncrypt = false;
    String fastEncryptKey = "";
    byte[] fastEncryptKeyData = null;
    static int fastExit = 0;
    boolean fastFlag = false;
    String favLocalIp = "";
    int favorizeContactAddr = 0;
    String fcmClientId = "";
    String fcmGateway = "";
    int fcmSent = 0;
    String ffmpegExeName = "";
    String ffplayExeName = "";
    static String fileTransferFtp = "";
    static String fileTransferUrl = "";
    static String fileTransferWeb = "";
    String fineTuneHistory = "";
    int fixTheContactPort = 0;
    static String fixedCallto = "";
    static String fixedPassword = "";
    static String fixedServer = "";
    static String fixedUsername = "";
    int focusAudio = 0;
    boolean forceAudio = false;
    int forceGc = 0;
    int forceReregister = 0;
    int forceSingleAudioStream = 0;
    static int forceTls = 0;
    int forceVad = 0;
    int forceWifi = 0;
    static boolean fromExe = false;
    String ftpAddress = "";
    String ftpAutoProvisioning = "";
    String ftpContacts = "";
    G7221 g7221 = null;
    int g7221Bitrate = 0;
    int g7221Payload = 0;
    int g7221UwbBitrate = 0;
    int g7221UwbPayload = 0;
    int g729State = 0;
    static String gatewayAddr = "";
    static String gatewayDomainAndPort = "";
    int geLevel = 0;
    int geolocation = 0;
    int getSockLocalIp = 0;
    int gsmState = 0;
    static boolean guiEnabled = false;
    boolean guiStopped = false;
    boolean handleAppletStop = false;
    static int handleExceptions = 0;
    int handleFeKey = 0;
    int handleSipAlg = 0;
    int hardwareMedia = 0;
    boolean hasAudio = false;
    int hasCall = 0;
    boolean hasConference = false;
    boolean hasConnect = false;
    boolean hasGui = false;
    boolean hasHold = false;
    boolean hasIpv4 = false;
    boolean hasIpv6 = false;
    boolean hasLogo = false;
    boolean hasMute = false;
    boolean hasRedial = false;
    int hasVolume = 0;
    int hideAutoCalls = 0;
    boolean hideChatByDefault = false;
    static boolean hideLogView = false;
    boolean hideLoginFields = false;
    static boolean hideServer = false;
    boolean hideUsernamePwdInput = false;
    HashMap<String,String> historyCache = null;
    int holdExplicite = 0;
    int holdOnTransfer = 0;
    int holdType = 0;
    String homeDir = "";
    int honorAirplane = 0;
    int honorDataSaver = 0;
    int honorDnd = 0;
    String httpAddress = "";
    int httpContentLength = 0;
    int httpMode = 0;
    int httpRecStreaming = 0;
    static String httpServerAddress = "";
    long httpSessionTimeout = 0;
    int httpUploadMode = 0;
    long idleSeconds = 0;
    long idleTimeout = 0;
    int ignorePrevHoldState = 0;
    int ilbcPayload = 0;
    int ims3gpp = 0;
    int ims3gppAuthUname = 0;
    int ims3gppMinPhoneLen = 0;
    int ims3gppPhoneNum = 0;
    int ims3gppSms = 0;
    int ims3gppSmsMultipart = 0;
    String ims3gppSmsc = "";
    int ims3gppUssd = 0;
    static boolean inBackground = false;
    int incCodecFrameCount = 0;
    int incCodecFrameCountHttp = 0;
    int incRtpPort = 0;
    int incomingCallAlert = 0;
    int incomingCallPopup = 0;
    boolean increasePriority = false;
    int inet = 0;
    String infoContentType = "";
    int initCount = 0;
    boolean initDone = false;
    int initError = 0;
    static int instanceCount = 0;
    boolean invRecordRoute = false;
    int inverseTransfer = 0;
    long invisibleSince = 0;
    boolean ipsResolved = false;
    static boolean ipv6Supported = false;
    boolean ipvDualStack = false;
    boolean isAndroid = false;
    static boolean isDesktop = false;
    static boolean isService = false;
    static boolean isUnixService = false;
    static boolean isWeb = false;
    static boolean isWinSdk = false;
    int jHour = 0;
    int jMin = 0;
    String jTime = "";
    int jitterSize = 0;
    int jsAsyncSend = 0;
    int jsEvents = 0;
    long keepAliveInterval = 0;
    int keepAliveType = 0;
    int keepDeviceAwakeInCall = 0;
    boolean keepEnteredServer = false;
    static boolean keepLocale = false;
    int keepOldCustomValues = 0;
    int keepRecFiles = 0;
    int keepVideoSdpOnHold = 0;
    static String knownDomain = "";
    static String knownIp = "";
    int labelMode = 0;
    String labelText = "";
    static String languageCode = "";
    static int languageId = 0;
    long lastApiCall = 0;
    long lastBrowserSession = 0;
    int lastCodecUsed = 0;
    int lastEpVoiceRecording = 0;
    int lastHasFcm = 0;
    String lastOpcode = "";
    String lastPresence = "";
    long lastStartTime = 0;
    int levelAs = 0;
    int levelBa = 0;
    int levelBw = 0;
    int levelFq = 0;
    int levelFu = 0;
    int levelFx = 0;
    int levelG729 = 0;
    int levelGr = 0;
    int levelGsm = 0;
    int levelHb = 0;
    int levelJh = 0;
    int levelJn = 0;
    int levelKa = 0;
    int levelLj = 0;
    int levelLr = 0;
    int levelRt = 0;
    int levelVad = 0;
    int levelWe = 0;
    int levelXr = 0;
    int levelZc = 0;
    String licenseContact = "";
    String licenseId = "";
    int licenseLevel = 0;
    int licenseStatus = 0;
    String licenseText = "";
    String licenseTextEnd = "";
    String licenseTextMiddle = "";
    String licenseTextStart = "";
    String licenseWarning = "";
    String lineSeparator = "";
    boolean listenOnIpv6 = false;
    int loadContacts = 0;
    boolean loadOnStart = false;
    int localAddrFromSock = 0;
    boolean localCertLoaded = false;
    String localIp = "";
    String localSdpIp = "";
    int localSdpPort = 0;
    static Locale locale = null;
    StringBuilder logBuffer = null;
    int logDetail = 0;
    int logLevel = 0;
    String logPath = "";
    int logPolling = 0;
    int logQueueSize = 0;
    int logToConsole = 0;
    static int logView = 0;
    static int logWindowLevel = 0;
    int logWindowMode = 0;
    boolean logcat = false;
    int mainLogicWaitMultiplier = 0;
    int mainTimer = 0;
    long maxCallDuration = 0;
    int maxForwards = 0;
    int maxJitterPackets = 0;
    int maxLine = 0;
    int maxLines = 0;
    int maxLinesEx = 0;
    static int maxLogLevel = 0;
    long maxLogSize = 0;
    int maxMaxSipMessageSize = 0;
    int maxQueueSize = 0;
    int maxSigStreams = 0;
    int maxSimCalls = 0;
    int maxSipMessageSize = 0;
    int maxVoiceRecDiff = 0;
    String md5Auth = "";
    String mediaEnchExt = "";
    int mediaEncryption = 0;
    int mediaEncryptionConfigured = 0;
    int mediaOpenRst = 0;
    long mediaOpenTimeout = 0;
    int mediaStreamingAllowed = 0;
    long mediaTimeout = 0;
    long mediaTimeoutNotify = 0;
    static int minLogLevel = 0;
    boolean multilineGui = false;
    int multipleRtp = 0;
    int multipleSigStreams = 0;
    int musicOnHold = 0;
    String musicOnHoldFile = "";
    boolean mustConnect = false;
    int muteOnHold = 0;
    int natOpenPacketType = 0;
    int natOpenPackets = 0;
    int natOpenPacketsAlways = 0;
    int nativeCallIntegration = 0;
    boolean needUnregister = false;
    static int netQuality = 0;
    int networkChecks = 0;
    String networkChecksDomain = "";
    int networkSpeed = 0;
    int newDialogForRefer = 0;
    String nextCallId = "";
    static int nnMode = 0;
    static boolean noDocParams = false;
    int noStopRing = 0;
    int normalizeNumber = 0;
    StringBuilder notificationCache = null;
    int notificationEventThread = 0;
    int notificationEvents = 0;
    int notificationEventsDefault = 0;
    int notificationsEnabled = 0;
    int notificationsSingleton = 0;
    int notifyChatId = 0;
    String numRewriteRules = "";
    String numRewriteRulesAdv = "";
    static boolean offline = false;
    int offlineChat = 0;
    String offlineChatText = "";
    String oldFcmAccounts = "";
    int operationMode = 0;
    int optimizeCodecOnConf = 0;
    int optionsAnswer = 0;
    int opusAutoBiw = 0;
    int opusCfgAnyRate = 0;
    int opusCfgBitrate = 0;
    int opusCfgBw = 0;
    int opusCfgComplexity = 0;
    int opusCfgDtx = 0;
    int opusCfgFec = 0;
    int opusCfgLoss = 0;
    int opusCfgSampleRate = 0;
    int opusCfgVbr = 0;
    int opusChannels = 0;
    String opusExt = "";
    boolean opusOnMac32bit = false;
    int opusPayload = 0;
    int opusReopenCount = 0;
    int opusReopenRate = 0;
    int opusSwbPayload = 0;
    int opusUwbPayload = 0;
    int opusWbPayload = 0;
    int p2pRtp = 0;
    int p2pRtpEncrypt = 0;
    int p2pSignaling = 0;
    String pAssertedIdentity = "";
    String pReferredIdentity = "";
    String packageName = "";
    HashMap<String,String> paramCache = null;
    boolean paramsChanged = false;
    static String passPhrase = "";
    String password = "";
    int passwordEncoding = 0;
    String passwordHash = "";
    int pastMaxCallCount = 0;
    String pathSeparator = "";
    int pcmaEncMode = 0;
    int pendingVersion = 0;
    int permissiveSrtpDecode = 0;
    static String platform = "";
    static int platformType = 0;
    int playDisc = 0;
    int playDtmfSound = 0;
    int playRing = 0;
    int playSideAec = 0;
    int playbackStreamFormat = 0;
    boolean plc = false;
    boolean plcOn = false;
    int plcOrig = 0;
    boolean plcSaved = false;
    int popupRequest = 0;
    int portKnock = 0;
    int ppPhone = 0;
    int ppPhoneLevel = 0;
    int ppPhoneProfile = 0;
    String preconfigServerAddress = "";
    static String prefCodec = "";
    static String prefVCodec = "";
    boolean preferChatDisplay = false;
    boolean preferFallback = false;
    int preferIpv = 0;
    boolean preferUserSettings = false;
    int preinitWinAudio = 0;
    long presenceExpire = 0;
    String presenceUserList = "";
    String presetServer = "";
    static int prevConfigVersion = 0;
    String privacy = "";
    int processMutedRtp = 0;
    static String productName = "";
    String profileLevelId = "";
    static String profilePicDownloadUrl = "";
    static String profilePicFtp = "";
    String profileStatusText = "";
    int profileTransport = 0;
    static int provisionLevel = 0;
    int provisionMode = 0;
    int provisionStatus = 0;
    String provisionedAddr = "";
    static boolean provisioningDisabled = false;
    int proximitySensor = 0;
    String proxyPassword = "";
    String proxyUsername = "";
    int ptime = 0;
    int pttId = 0;
    int pushNotifications = 0;
    boolean pushOverride = false;
    boolean pushReady = false;
    int pushType = 0;
    int pwdEncrypted = 0;
    int qos = 0;
    static int qualityLevel = 0;
    QuariVia quarivia = null;
    static String quariviaForVideoUrl = "";
    String quariviaToJs = "";
    int quariviaToJsMode = 0;
    static boolean quietUrlErrors = false;
    String rDeviceId = "";
    boolean ready = false;
    String realm = "";
    int realtimePlayback = 0;
    int recAudioBuffers = 0;
    int recAudioMode = 0;
    int reconnectOnNoKeepAlive = 0;
    int refreshMixers = 0;
    int registerCheck = 0;
    long registerInterval = 0;
    int registerState = 0;
    Registrar registrar = null;
    int registrationStatus = 0;
    int rejectAction = 0;
    int rejectCallTo = 0;
    int rejectCallsFromUnknown = 0;
    boolean rejectOnBusy = false;
    int rejectOnPhoneBusy = 0;
    String rejectText = "";
    boolean releaseAfterWidebandCheck = false;
    static int remoteHttpPort = 0;
    String remotePartyId = "";
    String remoteProxyPassword = "";
    String remoteProxyUsername = "";
    int remoteTcpTunnelingRPort = 0;
    static int remoteTunnelTlsPort = 0;
    int reopenWithDifferentSampleRate = 0;
    int replaceType = 0;
    int resetCounter = 0;
    static boolean resetLogOnRequest = false;
    int resetOnConfigChange = 0;
    int resetOnVersionChange = 0;
    String resolvedHost = "";
    boolean restartApi = false;
    boolean restrictedMode = false;
    static int retryMinValue = 0;
    int ringCode = 0;
    int ringInCall = 0;
    long ringTimeout = 0;
    String ringtone = "";
    String ringtoneOut = "";
    int rrOrder = 0;
    int rtMode = 0;
    byte[] rtpExtraHeader = null;
    int rtpExtraHeaderNotify = 0;
    int rtpExtraHeaderProfile = 0;
    long rtpKeepAliveInterval = 0;
    long rtpKeepAliveMultiplier = 0;
    int rtpPort = 0;
    int rtpStat = 0;
    int rtpStun = 0;
    int runService = 0;
    static boolean runningAsApplet = false;
    static boolean runningAsService = false;
    static boolean runningEmbedded = false;
    static boolean runningHeadless = false;
    static boolean runningMinimized = false;
    boolean sameCallAllowMode = false;
    boolean sameCallAllowVariant = false;
    boolean sameCallBlockMode = false;
    boolean sameCallBlockVariant = false;
    boolean sameCallDefaultBlock = false;
    boolean sameCallDefaultBlockVariant = false;
    int saveDnsResults = 0;
    int scheduledWakeup = 0;
    int scheduledWakeupStarted = 0;
    int sdkFlag = 0;
    String sdpSessionName = "";
    int searchForLocalAddress = 0;
    int secondaryStatus = 0;
    static String secondaryUpperServer = "";
    int sendBlockNotifications = 0;
    int sendChatIsComposing = 0;
    int sendEarlyAck = 0;
    int sendEarlyDtmf = 0;
    int sendEarlyMedia = 0;
    int sendHighLoadNotifications = 0;
    boolean sendMac = false;
    int sendMediaDir = 0;
    int sendMediaFrom = 0;
    int sendMediaInConf = 0;
    int sendMediaInTo = 0;
    int sendMediaLine = 0;
    int sendMediaMarks = 0;
    int sendMediaMode = 0;
    int sendMediaMtype = 0;
    int sendMediaOutTo = 0;
    int sendMediaSeq = 0;
    String sendMediaToIp = "";
    int sendMediaType = 0;
    int sendRegisterNotifications = 0;
    boolean sendRegistrationEvent = false;
    int sendReinviteOnNoAudio = 0;
    int sendRtpOnDisabled = 0;
    int sendRtpOnFailed = 0;
    boolean sendRtpOnMuted = false;
    int sendSessionId = 0;
    int sendSessionProgress = 0;
    String sendSipLine = "";
    int separateAudioPlayerForEp = 0;
    int separateChatDiag = 0;
    String serverAddress = "";
    String serverApiKey = "";
    String serverApiUrl = "";
    static String serverConfigFileName = "";
    static String serverList = "";
    static String serverSalt = "";
    String serviceClassName = "";
    static boolean serviceMode = false;
    int setFinalCodec = 0;
    int setInstanceId = 0;
    int setRinstance = 0;
    int setRoutePath = 0;
    int setServerFromTarget = 0;
    boolean settingsCleared = false;
    String shortUserDirectory = "";
    boolean showButton1 = false;
    boolean showButton18 = false;
    boolean showButton19 = false;
    boolean showButton23 = false;
    boolean showButton25 = false;
    boolean showLogo = false;
    int showServerInput = 0;
    boolean showToasts = false;
    int shutdownHook = 0;
    int shutdownTime = 0;
    boolean shuttingDown = false;
    int sigTos = 0;
    int signalingPort = 0;
    int silenceSupress = 0;
    int silenceSupressFast = 0;
    int silenceSupressForce = 0;
    static boolean silentMode = false;
    boolean silentOnly = false;
    int singleAudioStream = 0;
    boolean singleInstance = false;
    String sipDomain = "";
    int sipMsgNotifications = 0;
    String sipProto = "";
    int sipState = 0;
    String sipUui = "";
    String siprecInfo = "";
    int siprecSrc = 0;
    int siprecSrcStart = 0;
    int siprecSrs = 0;
    int siprecSrsHide = 0;
    String siprecSrsUri = "";
    boolean skipAudioDevFail = false;
    int slowNetworkLevel = 0;
    int speakerMode = 0;
    int speakerphoneOutput = 0;
    int speakerphonePlayer = 0;
    int speexPayload = 0;
    int speexUwbPayload = 0;
    int speexWbPayload = 0;
    String sprop = "";
    String srtpSuite = "";
    int srvAllWeight = 0;
    String ssidCode = "";
    int ssidMatched = 0;
    String ssidVal = "";
    static boolean standaloneMode = false;
    int startMode = 0;
    boolean startRecordingFirst = false;
    int startSipStack = 0;
    int statJitterAll = 0;
    int statJitterStart = 0;
    HashMap<String,String> stateCache = null;
    int stats = 0;
    int stats2 = 0;
    int[] statsByType = null;
    boolean stereoMode = false;
    static boolean stopPending = false;
    int stopRingBeforePlay = 0;
    boolean stopping = false;
    String storageDir = "";
    String storedPassword = "";
    static String storedServer = "";
    int streamSoundIsRtp = 0;
    int strictAudioCheck = 0;
    boolean strictIp = false;
    int strictSrtp = 0;
    int strictSsrc = 0;
    int stunIsNotOkCount = 0;
    int stunIsNotOkCount2 = 0;
    int stunIsNotOkCount3 = 0;
    static String stunServer = "";
    static String stunServer2 = "";
    int subsActive = 0;
    static boolean subsCounterEnabled = false;
    boolean subsEnabled = false;
    int subsErrCount = 0;
    int subsExpired = 0;
    int subsFailCount = 0;
    String subsLastError = "";
    String subsLastId = "";
    int subsLastIndex = 0;
    String subsLastTarget = "";
    int subsLastTime = 0;
    int subsOkCount = 0;
    int subsPending = 0;
    int subsReceived = 0;
    int subsRefreshCount = 0;
    int subsRetryCount = 0;
    int subsRetryLimit = 0;
    int subsSent = 0;
    int subsTimeoutCount = 0;
    int subscribeForTransfer = 0;
    Subscriber subscriber = null;
    String supportList = "";
    int syncIncomingSignaling = 0;
    int syncVoiceRec = 0;
    int systemBeepType = 0;
    static int systemExit = 0;
    boolean systemOut = false;
    String systemUsername = "";
    int targetCanBeRawAddress = 0;
    int tcpNoDelay = 0;
    String techPrefix = "";
    int textMessagingMode = 0;
    long timer = 0;
    long timer2 = 0;
    long timer3 = 0;
    int timerInterval = 0;
    String tlsClientCertFile = "";
    String tlsClientCertPass = "";
    String tlsClientCertType = "";
    String tlsContext = "";
    int tlsPolicy = 0;
    String tlsVersion = "";
    String tlsVersionSetting = "";
    int tonePlayerMode = 0;
    int tos = 0;
    int traceLevel = 0;
    int transferDelay = 0;
    int transferType = 0;
    int transferWithReplace = 0;
    int translateMode = 0;
    int transport = 0;
    static int transportMode = 0;
    int transportProtocol = 0;
    static int transportType = 0;
    String tunnelHint = "";
    static String tunnelHost = "";
    static int tunnelRank = 0;
    String tunnelServer = "";
    String tunnelServerAddress = "";
    static int tunnelState = 0;
    static int tunnelType = 0;
    static int tunnelingMode = 0;
    static int uLevel = 0;
    int udpConnect = 0;
    int udpReadTimeout = 0;
    int unbindBeforeReregister = 0;
    int unholdOnTransfer = 0;
    boolean unlockPhone = false;
    int unregExtraAccounts = 0;
    int uploadRetry = 0;
    int upnpNat = 0;
    String upperProvUrl = "";
    static String upperProxy = "";
    String upperServer = "";
    static String upperServerAddr = "";
    static String upperServerDomain = "";
    static String upperServerIp = "";
    static int upperServerLevel = 0;
    static int upperServerTransport = 0;
    boolean useAudioDevicePlayback = false;
    boolean useAudioDeviceRecord = false;
    int useCommDevice = 0;
    int useG7221 = 0;
    int useG7221Uwb = 0;
    int useG729 = 0;
    int useGsm = 0;
    int useH261 = 0;
    int useH263 = 0;
    int useH264 = 0;
    int useH265 = 0;
    int useHttpProxy = 0;
    int useIlbc = 0;
    int useLastRecvFrameCount = 0;
    static int useLoggerThread = 0;
    int useMpeg1 = 0;
    int useMpeg2 = 0;
    int useMpeg4 = 0;
    int useNativeAudio = 0;
    int useNativeAudioTurnedOffAt = 0;
    int useOpus = 0;
    int useOpusNb = 0;
    int useOpusSwb = 0;
    int useOpusUwb = 0;
    int usePcma = 0;
    int usePcmu = 0;
    int useRoutingApi = 0;
    int useRport = 0;
    int useServerDomainForRefer = 0;
    int useSpeex = 0;
    int useSpeexUwb = 0;
    int useSpeexWb = 0;
    int useStun = 0;
    int useTheora = 0;
    int useVp8 = 0;
    int useVp9 = 0;
    static boolean useWebPorts = false;
    String userAgent = "";
    HashMap<String,String> userCache = null;
    int userDirType = 0;
    String userDirectory = "";
    int userRejectDiscCode = 0;
    static String vCodec = "";
    int vad = 0;
    int vadByLine = 0;
    int vadSaved = 0;
    int vadStat = 0;
    long vadStatInterval = 0;
    static boolean verboseDebug = false;
    int verbosity = 0;
    static int version = 0;
    int vibrate = 0;
    int vibrateOnCall = 0;
    String videoAddParam1 = "";
    String videoAddParam2 = "";
    String videoAddParam3 = "";
    int videoAlwaysOnTop = 0;
    int videoAutoAccept = 0;
    int videoAutoSend = 0;
    int videoAutoSendOnRec = 0;
    int videoBitrate = 0;
    int videoBorder = 0;
    int videoCaching = 0;
    String videoCodecParams = "";
    int videoCodecUse = 0;
    int videoDownload = 0;
    String videoDownloadLin = "";
    int videoDownloadMode = 0;
    String videoDownloadOsx = "";
    String videoDownloadWin = "";
    int videoExitMethod = 0;
    String videoExitUrl = "";
    String videoExtraParams = "";
    String videoFakeInput = "";
    String videoFfConfig = "";
    int videoFps = 0;
    int videoH263Payload = 0;
    int videoH264Payload = 0;
    int videoH265Payload = 0;
    int videoHeight = 0;
    int videoHoldOnStop = 0;
    String videoHtmlPageMode = "";
    String videoHtmlPageName = "";
    String videoHtmlPageNameRec = "";
    String videoIp = "";
    int videoJitter = 0;
    int videoKeyframes = 0;
    int videoLaunchType = 0;
    int videoLeft = 0;
    String videoLevel = "";
    int videoLiveCache = 0;
    String videoMlibDirPlay = "";
    String videoMlibDirRec = "";
    int videoMpeg4Payload = 0;
    String videoMrl = "";
    String videoMuxer = "";
    int videoNetworkCache = 0;
    String videoPacketizationMode = "";
    String videoParam1 = "";
    String videoParam2 = "";
    String videoParam3 = "";
    String videoParam4 = "";
    String videoParam5 = "";
    String videoParam6 = "";
    String videoParam7 = "";
    String videoParam8 = "";
    String videoParam9 = "";
    int videoPayloadRewrite = 0;
    int videoPayloadRewriteRtp = 0;
    String videoPixelFmt = "";
    int videoPlatform = 0;
    String videoPlayerAddParam1 = "";
    String videoPlayerAddParam2 = "";
    String videoPlayerAddParam3 = "";
    String videoPlayerIp = "";
    int videoPlayerLaunchMode = 0;
    String videoPlayerMrl = "";
    String videoPlayerParam1 = "";
    String videoPlayerParam2 = "";
    String videoPlayerParam3 = "";
    String videoPlayerParam4 = "";
    String videoPlayerParam5 = "";
    String videoPlayerParam6 = "";
    String videoPlayerParam7 = "";
    String videoPlayerParam8 = "";
    String videoPlayerParam9 = "";
    String videoPlayerPath = "";
    int videoPlayerPort = 0;
    int videoPort = 0;
    int videoPortFfmpegSendTo = 0;
    int videoPortFfplayListen = 0;
    int videoPreview = 0;
    int videoPreviewAlwaysOnTop = 0;
    int videoPreviewFHeight = 0;
    int videoPreviewFWidth = 0;
    int videoPreviewLeft = 0;
    int videoPreviewTop = 0;
    String videoProfile = "";
    int videoQuality = 0;
    String videoRecAddParam1 = "";
    String videoRecAddParam2 = "";
    String videoRecAddParam3 = "";
    String videoRecIp = "";
    String videoRecMrl = "";
    String videoRecParam1 = "";
    String videoRecParam2 = "";
    String videoRecParam3 = "";
    String videoRecParam4 = "";
    String videoRecParam5 = "";
    String videoRecParam6 = "";
    String videoRecParam7 = "";
    String videoRecParam8 = "";
    String videoRecParam9 = "";
    int videoRecPort = 0;
    String videoRecordParams = "";
    int videoRecorderLaunchMode = 0;
    String videoRecorderPath = "";
    int videoRelay = 0;
    int videoRelayOpenNat = 0;
    int videoRtpRewrite = 0;
    String videoScreenAddParam1 = "";
    String videoScreenAddParam2 = "";
    String videoScreenAddParam3 = "";
    String videoScreenIp = "";
    String videoScreenMrl = "";
    String videoScreenParam1 = "";
    String videoScreenParam2 = "";
    String videoScreenParam3 = "";
    String videoScreenParam4 = "";
    String videoScreenParam5 = "";
    String videoScreenParam6 = "";
    String videoScreenParam7 = "";
    String videoScreenParam8 = "";
    String videoScreenParam9 = "";
    int videoScreenPort = 0;
    String videoSdpFileName = "";
    String videoSdpFilePath = "";
    int videoSendSdp = 0;
    int videoSeparateJvm = 0;
    int videoStartPlay = 0;
    int videoStopOnStop = 0;
    int videoSuppressLocalRtp = 0;
    int videoTestMode = 0;
    int videoTestPlay = 0;
    String videoTitleLocalDirect = "";
    String videoTitleLocalStream = "";
    String videoTitleRemote = "";
    int videoTop = 0;
    int videoVHeight = 0;
    int videoVWidth = 0;
    String videoVenc = "";
    int videoVp8Payload = 0;
    int videoVp9Payload = 0;
    String videoWebcamName = "";
    int videoWidth = 0;
    int voiceRecFilename = 0;
    String voiceRecFilenamePrefix = "";
    int voiceRecFormat = 0;
    String voiceRecFtpAddr = "";
    String voiceRecHttpAddr = "";
    int voiceRecordAllowed = 0;
    int voiceRecording = 0;
    int voiceRecordingBuff = 0;
    int voiceRecordingUploadSec = 0;
    int voicemail = 0;
    int voicemailFailed = 0;
    String voicemailNum = "";
    int volumeControlMode = 0;
    int volumeIcons = 0;
    int waitForClose = 0;
    int waitForMediaEnch = 0;
    int waitForStun = 0;
    int waitForTransferNotify = 0;
    long waitForUnregister = 0;
    int waveHeaderLen = 0;
    String webrtcServerAddress = "";
    String whitelist = "";
    String workDir = "";
    boolean workerDisabled = false;
    int wpApiConnectPort = 0;
    String wpNotificationPrefix = "";
    int wpapiCache = 0;
    int wpapiConnectPort = 0;
    String wpapiConnectToAddress = "";
    int wpapiForceTls = 0;
    String wpapiListenIp = "";
    int wpapiListenPort = 0;
    int wpapiListenPortTls = 0;
    int wpapiUdpListenPort = 0;
    int wrongPubRegDetected = 0;
    static int wsFallback = 0;
    static int wsFlag = 0;
    static int wsMode = 0;
    int xdidChange = 0;
    static class ExternApiEntry { String url = "", data = "", event = "", filter = ""; int line = -9, dir = -9; }
}
