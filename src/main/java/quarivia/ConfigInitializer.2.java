package quarivia;

// Loads the phone's configuration values at startup, applies them to the settings and the log window,
// and starts the background work.
public class ConfigInitializer
{
    QuariVia phone = null;
    PhoneConfig settings = null;

    /**
     * Each read passes the current value as its default, so a missing parameter keeps what is
     * already set, and a later read of the same field overrides an earlier one. The order of the
     * reads therefore matters.
     */
    private void loadConfig()
    {

        PhoneConfig.passPhrase=settings.getStringParam("passPhrase",PhoneConfig.passPhrase);
        String sd_userdir = settings.normalizePath(settings.expandPath(settings.getStringParam("userdirectory",settings.userDirectory)));
        // An empty result leaves both directories unchanged. A non-empty one sets the app
        // directory too.
        if (sd_userdir.length()>0) {
           settings.userDirectory=sd_userdir;
           settings.appDirectory=sd_userdir;
        }
        settings.shortUserDirectory=settings.normalizePath(settings.expandPath(settings.getStringParam("shortuserdirectory",settings.shortUserDirectory)));
        settings.storageDir=settings.normalizePath(settings.expandPath(settings.getStringParam("storagedir",settings.storageDir)));
        // A directory is only created for a non-empty path.
        if (settings.storageDir.length()>0) settings.ensureDirectory(settings.storageDir);
        settings.logPath=settings.normalizePath(settings.expandPath(settings.getStringParam("logpath",settings.logPath)));
        if (settings.logPath.length()>0) settings.ensureDirectory(settings.logPath);
        try {
          PhoneConfig.logView=settings.getIntParam("canopenlogview",PhoneConfig.logView);
          // When both are given, logview wins over canopenlogview.
          PhoneConfig.logView=settings.getIntParam("logview",PhoneConfig.logView);
          PhoneConfig.maxLogLevel=settings.getIntParam("maxloglevel",PhoneConfig.maxLogLevel);
          PhoneConfig.minLogLevel=settings.getIntParam("minloglevel",PhoneConfig.minLogLevel);
          settings.logLevel=settings.getIntParam("loglevel",settings.logLevel);
          PhoneConfig.useLoggerThread=settings.getIntParam("useloggerthread",PhoneConfig.useLoggerThread);
          settings.logPolling=settings.getIntParam("logpolling",settings.logPolling);
          settings.applySettings();
          PhoneConfig.extClockDiff=settings.getLongParam("extclockdiff",PhoneConfig.extClockDiff);
          PhoneConfig.fromExe = settings.getBoolParam("fromexe", PhoneConfig.fromExe);

          // When empty, the platform flags from earlier are left untouched.
          String platform = settings.getStringParam("platform","").toLowerCase(PhoneConfig.caseLocale).trim();

          if (platform.length()>0) {
             // Defaults are reset before the new platform flags are set, so flags from a previous
             // platform do not carry over.
             settings.resetPlatformDefaults();
             PhoneConfig.platform=platform;
             if (platform.equals("web")) {PhoneConfig.isWeb=true; PhoneConfig.isDesktop=false;}
             else if (platform.equals("desktop") || platform.equals("windesktop") || platform.equals("winservice") || platform.equals("winsdk") || platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {PhoneConfig.isWeb=false; PhoneConfig.isDesktop=true;}
             if (platform.equals("winservice")) PhoneConfig.isService=true;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("linwinservice")) {PhoneConfig.isService=true; PhoneConfig.isUnixService=true;}
             if (platform.equals("winsdk")) {PhoneConfig.isService=true; PhoneConfig.isWinSdk=true;}
          }
          //assume wpapi port if platform matches to a platform
          //or if wpapi port is not set to anything explicit

          if (PhoneConfig.isUnixService) {
             // The first matching branch wins. Unix services always count as services here, even
             // when the flag came from an earlier init rather than this platform value.
             PhoneConfig.isService=true;
             settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to i1 " + PhoneConfig.intStr(settings.wpApiConnectPort));
          }
          else if (PhoneConfig.useWebPorts) {
             settings.apiPort=0; settings.apiSecondaryPort=19422; settings.wpApiConnectPort=19421;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {PhoneConfig.isService=true; PhoneConfig.isUnixService=true; settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m2 " + PhoneConfig.intStr(settings.wpApiConnectPort));}
             else phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to m1 " + PhoneConfig.intStr(settings.wpApiConnectPort));
          }
          else if (PhoneConfig.isWinSdk) {
             settings.apiPort=18622; settings.apiSecondaryPort=18622; settings.wpApiConnectPort=18621;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to na " + PhoneConfig.intStr(settings.wpApiConnectPort));
             settings.sdkFlag = 0;
          }
          else if (PhoneConfig.isService) {
             settings.apiPort=18522; settings.apiSecondaryPort=18522; settings.wpApiConnectPort=18521;
             if (platform.equals("linmacservice") || platform.equals("macservice") || platform.equals("linservice") || platform.equals("winlinservice") || platform.equals("linwinservice")) {PhoneConfig.isUnixService=true; settings.applyServicePorts(); phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nba " + PhoneConfig.intStr(settings.wpApiConnectPort));}
             else phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to nbb " + PhoneConfig.intStr(settings.wpApiConnectPort));
          }
          else if (PhoneConfig.isDesktop && (settings.apiPort==19422 || settings.apiSecondaryPort==0 || settings.apiSecondaryPort==19422)) {
             // Switches to desktop ports only while the ports still hold web values, so explicitly
             // configured non-web ports are kept.
             settings.apiPort=18422; settings.apiSecondaryPort=18422; settings.wpApiConnectPort=18421;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to o " + PhoneConfig.intStr(settings.wpApiConnectPort));
          }
          else if (PhoneConfig.isWeb && settings.apiPort==18422) {
             // Reverts to web ports only when apiPort still holds the desktop value 18422.
             settings.apiPort=19422; settings.apiSecondaryPort=0; settings.wpApiConnectPort=19421;
             phone.PutToDebugLog(5, "EVENT, wpapiconnectport set to p " + PhoneConfig.intStr(settings.wpApiConnectPort));
          }

          settings.encV2ProxyMode=settings.getIntParam("encv2_proxymode", settings.encV2ProxyMode);
          settings.encV2TMode=settings.getIntParam("encv2_tmode", settings.encV2TMode);

          if (settings.logLevel>9) {
             // Above level 9, TLS and HTTP connection tracing are also switched on through JVM
             // system properties.
             PhoneConfig.setSystemProperty("javax.net.debug","all");
             PhoneConfig.setSystemProperty("sun.net.www.protocol.http.HttpURLConnection.level","ALL");
          }

          if (settings.logLevel>7) PhoneConfig.verboseDebug=true;

          // Below level 2, file logging is turned off. Above 4, it is turned on. Levels 2 to 4
          // leave it unchanged.
          if (settings.logLevel<2) {
             if (settings.canLogToFile>0) settings.canLogToFile=0;
          }
          else if (settings.logLevel>4 && settings.canLogToFile<1) {
             settings.canLogToFile=1;
          }

          phone.generatedhkeys=PhoneConfig.toInt(settings.getStringParam("generatedhkeys",""),0);

          // Read after the log-level rules above, so an explicit canlogtofile overrides the value
          // they derived.
          settings.canLogToFile=settings.getIntParam("canlogtofile",settings.canLogToFile);

          // A log frame is created for logView 3 or more, or for logView 2 when the trace
          // conditions hold. Otherwise the button alone is shown for logView 2, or for 0 and 1
          // when the conditions hold. A negative logView always hides it.
          if ((PhoneConfig.logView>1) && ((PhoneConfig.logView>2) || (settings.logLevel>2 && settings.traceLevel>2 && !PhoneConfig.hideLogView && !PhoneConfig.isWeb && !PhoneConfig.isWinSdk && !PhoneConfig.silentMode && !PhoneConfig.isService))) {
             phone.jButton16.setVisible(true);
             phone.logframe=new LogFrame(settings);
             phone.logframe.setTitle(settings.translate("Logs"));
             phone.logframe.setSize(640,480);
             settings.registerWindow(phone.logframe);
          }
          else if ((PhoneConfig.logView>=0) && ((PhoneConfig.logView>1) || (settings.logLevel>2 && settings.traceLevel>2 && !PhoneConfig.hideLogView && !PhoneConfig.isWeb && !PhoneConfig.isWinSdk && !PhoneConfig.silentMode && !PhoneConfig.isService))) {
             phone.jButton16.setVisible(true);
          }
          else {
             phone.jButton16.setVisible(false);
          }
          phone.LogEnvironment();
        }
        catch(Throwable _ex) {settings.logException(1,"phone.wp.logframe",_ex);}
        try {
          settings.setLocale(settings.getStringParam("locale",""));
          settings.setLanguage(settings.getStringParam("language",""));
          // -1 marks that neither a language id nor a language code was configured.
          if (PhoneConfig.languageId<1 && PhoneConfig.languageCode.length()<1) PhoneConfig.languageId=-1;
        }
        catch(Throwable _ex) {settings.logException(2,"phone.lang",_ex);}

        try {
        if (phone.mainthread != null)
        phone.PutToDebugLog(3, "EVENT, (warn) maint thread is not null on init b");
        }
        catch(Throwable _ex) {}

        settings.autoConfigSave=settings.getIntParam("autocfgsave",settings.autoConfigSave);

        phone.PutToDebugLog(3, "EVENT," + PhoneConfig.productName + " init (from  " + PhoneConfig.intStr(phone.sipstackstartfrom) + " loglevel is " + PhoneConfig.intStr(settings.logLevel) + ")");

        // The priority order is serveraddress_orig, then serveraddress_user, then serveraddress.
        // The later ones are only consulted while the address is still empty, which includes a
        // blank default.
        String serverAddress = settings.getStringParam("serveraddress_orig",PhoneConfig.defaultServerAddress);
        if (serverAddress.length()<1) serverAddress = settings.getStringParam("serveraddress_user","");
        if (serverAddress.length()<1) serverAddress = settings.getStringParam("serveraddress","");
        if (serverAddress.length()>0) {phone.SetFieldServer(serverAddress, true, 1); settings.onServerChanged();}

        settings.upperServer = settings.getStringParam("upperserveraddress",settings.upperServer).toLowerCase(PhoneConfig.caseLocale).trim();
        // upperserver overrides upperserveraddress.
        settings.upperServer = settings.getStringParam("upperserver",settings.upperServer).toLowerCase(PhoneConfig.caseLocale).trim();
        PhoneConfig.upperServerDomain = settings.getStringParam("upperserverdomain",PhoneConfig.upperServerDomain).toLowerCase(PhoneConfig.caseLocale).trim();
        PhoneConfig.upperServerIp = settings.getStringParam("upperserverip",PhoneConfig.upperServerIp).toLowerCase(PhoneConfig.caseLocale).trim();
        PhoneConfig.upperProxy = settings.getStringParam("upperproxy",PhoneConfig.upperProxy).toLowerCase(PhoneConfig.caseLocale).trim();
        PhoneConfig.upperServerTransport = settings.getIntParam("upperservertransport",PhoneConfig.upperServerTransport);

        // An empty upper server falls back to the domain, then to the IP. An empty domain is then
        // filled from the server.
        if ((settings.upperServer.length()<1) && (PhoneConfig.upperServerDomain.length()>0)) settings.upperServer = PhoneConfig.upperServerDomain;
        if ((settings.upperServer.length()<1) && (PhoneConfig.upperServerIp.length()>0)) settings.upperServer = PhoneConfig.upperServerIp;
        if ((PhoneConfig.upperServerDomain.length()<1) && (settings.upperServer.length()>0)) PhoneConfig.upperServerDomain = settings.upperServer;

        if (settings.traceLevel>=5) settings.log(5, "EVENT, upper server set0 to " + settings.upperServer + " / " + PhoneConfig.upperServerDomain + " / " + PhoneConfig.upperProxy);

        settings.favLocalIp = settings.getStringParam("fawlocalip",settings.favLocalIp).trim();
        // favlocalip overrides the value read under fawlocalip.
        settings.favLocalIp = settings.getStringParam("favlocalip",settings.favLocalIp).trim();
        settings.localSdpIp = settings.getStringParam("localsdpip",settings.localSdpIp);
        settings.localSdpPort = settings.getIntParam("localsdpport",settings.localSdpPort);

        settings.localIp = settings.getStringParam("localip",settings.localIp).trim();
        settings.setLocalIp(settings.localIp);
        settings.bindToLocalIp = settings.getIntParam("bindtolocalip",settings.bindToLocalIp);
        settings.bindIp = settings.getStringParam("bindip",settings.bindIp);
        settings.handleSipAlg = settings.getIntParam("handlesipalg",settings.handleSipAlg);

        // JVM stack preferences only seed the defaults. The parameters read below override them.
        if (PhoneConfig.getSystemProperty("java.net.preferIPv4Stack").equalsIgnoreCase("true")) {settings.hasIpv6=false; settings.hasIpv4=true;}
        if (PhoneConfig.getSystemProperty("java.net.preferIPv6Addresses").equalsIgnoreCase("true")) {settings.hasIpv6=true; settings.preferIpv=2;}
        settings.inet=settings.getIntParam("inet",settings.inet);
        settings.hasIpv6=settings.getBoolParam("enableipv6",settings.hasIpv6);
        // hasipv6 overrides enableipv6.
        settings.hasIpv6=settings.getBoolParam("hasipv6",settings.hasIpv6);
        settings.hasIpv4=settings.getBoolParam("hasipv4",settings.hasIpv4);
        settings.preferIpv=settings.getIntParam("preferipv",settings.preferIpv);
        settings.listenOnIpv6=settings.getBoolParam("listenonipv6",settings.listenOnIpv6);
        settings.ipvDualStack=settings.getBoolParam("ipvdualstack",settings.ipvDualStack);
        settings.cropIpv6ScopeId=settings.getBoolParam("cropipv6scopeid",settings.cropIpv6ScopeId);

        // Cleared on every init so that configureIp resolves addresses and loads the certificate
        // again.
        settings.ipsResolved = false;
        settings.localCertLoaded = false;
        settings.certRetries = 2;

        settings.configureIp(settings.getStringParam("inet", PhoneConfig.inetStr(settings.inet)), settings.getStringParam("hasipv4",""), settings.getStringParam("hasipv6",""), settings.getStringParam("preferipv",""), settings.getStringParam("listenonipv6",""), settings.getStringParam("bindip",""), settings.getStringParam("serveraddress",phone.GetFieldServer()), settings.getStringParam("proxyaddress",PhoneConfig.defaultProxyAddress));
        if (settings.traceLevel>=5) settings.log(5, "EVENT,ipv inet: " + PhoneConfig.inetStr(settings.inet) + ", ipv4: " + PhoneConfig.boolStr(settings.hasIpv4) + ", ipv6: " + PhoneConfig.boolStr(PhoneConfig.ipv6Supported && settings.hasIpv6) + ", preferipv: " + PhoneConfig.ipvStr(settings.preferIpv) + ", listenipv6: " + PhoneConfig.boolStr(settings.listenOnIpv6) + ", cropscope: " + PhoneConfig.boolStr(settings.cropIpv6ScopeId) + ", bindip: " + settings.bindIp);

        if (!settings.workerDisabled) {
            // The worker is not stored here and is skipped entirely when disabled.
            new Worker(settings, 9);
        }

        settings.ftpAutoProvisioning = settings.getStringParam("ftp_autoprovisioning","").trim();
        settings.ftpAddress = settings.getStringParam("ftp_addr",settings.ftpAddress).trim();
        settings.httpAddress = settings.getStringParam("http_addr",settings.httpAddress).trim();
        settings.ftpContacts = settings.getStringParam("ftp_contacts",settings.ftpContacts).trim();
        settings.autoProvisioning = settings.getIntParam("fautoprovisioning",settings.autoProvisioning);
        settings.loadContacts = settings.getIntParam("loadcontacts",settings.loadContacts);
        // Collapses to 3 or 0. Any value above 3 gives 3, 2 with ftp_addr gives 3, 1 with
        // ftp_autoprovisioning gives 3, and everything else gives 0.
        if (settings.autoProvisioning>3 || (settings.autoProvisioning>1 && settings.ftpAddress.length()>0) ||  (settings.autoProvisioning>0 && settings.ftpAutoProvisioning.length()>0)) {settings.autoProvisioning=3;} else {settings.autoProvisioning=0;}
        // Worked values: 5 becomes 4; 3 becomes 4 only with ftp_addr set. 2, 3 or 4 become 4 with
        // ftp_contacts set and 1 without any address. Values of 1 or less are left as read.
        if (settings.loadContacts>4 || (settings.loadContacts>2 && settings.ftpAddress.length()>0) || (settings.loadContacts>1 && settings.ftpContacts.length()>0)) {settings.loadContacts=4;} else if (settings.loadContacts>1) {settings.loadContacts=1;}
        // Applied a second time so that the provisioning values take effect.
        settings.applySettings();

        settings.ed137 = settings.getIntParam("ed137",settings.ed137);
        settings.applyEd137();

        // The PTT and timeout parameters read just before this are applied after applyEd137, so
        // explicit values take precedence over anything it set.
        settings.maxForwards = settings.getIntParam("maxforwards",settings.maxForwards);

        settings.defPtt = settings.getIntParam("defptt",settings.defPtt);
        settings.processMutedRtp = settings.getIntParam("processmutedrtp",settings.processMutedRtp);
        settings.pttId = settings.getIntParam("pttid", settings.pttId);
        settings.disconEd137RtpTimeout=settings.getIntParam("disconed137rtptimeout",settings.disconEd137RtpTimeout);

        try {
        // Counts every init. With reset on the 101st, 202nd and later multiples, or once more than
        // 30 subscription failures have built up.
        settings.initCount++;
        // every 101st init, or after too many subscription failures, the subscription counters start over
        if (PhoneConfig.subsCounterEnabled && ((settings.initCount % 101 == 0) || (settings.subsFailCount > 30))) {
           if (settings.subsFailCount > 30) phone.PutToDebugLog(3, "EVENT,reset counter because subs fails");
           else phone.PutToDebugLog(3, "EVENT,reset counter because subs runs");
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
              // The subscriber is only reset while subscriptions are enabled and one exists.
              if (settings.subscriber != null) settings.subscriber.reset();
           }
           phone.asynccfgsave = PhoneConfig.saveConfigAsync();
        }
        // Shares the try with the counter reset, so an exception there also skips jbInit.
        phone.jbInit();
        } catch(Throwable t) {
          settings.logException(1,"jbinit",t);
        }

    }

}
