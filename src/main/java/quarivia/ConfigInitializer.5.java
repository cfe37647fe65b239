package quarivia;
import javax.swing.JOptionPane;

/**
 * Reads configuration values into the phone settings
 */
@SuppressWarnings("all")
public class ConfigInitializer {
    
    PhoneWindow phone;
    PhoneCore settings;
	{
		// Both references start null and must be set before applyConfig runs. With either one
		// null, the blocks that use it throw on first use and the exception is swallowed.
		phone = null;
		settings =  null;
	}
	
    /**
     * Loads configuration values into the settings, reports the license result and shows or hides the video buttons
     */
    @SuppressWarnings("all")
    private void applyConfig() {
        
        // The method runs as four separate try blocks, each catching every Throwable and
        // discarding it. A failure anywhere, including a null phone or settings, silently skips
        // the rest of that block only. The following blocks still run, so later values can be
        // applied on top of a half-finished earlier step.
        try {
            phone.PutToDebugLog(5, "EVENT, "+settings.callId+" trigger txr");
            // refresh runs before anything below reads settings, so every later check sees the
            // state it leaves.
            settings.refresh();
            
            // licenseStatus 1 shows an error dialog whose text depends on demoOnAbort, and 2 shows
            // an information dialog (message types 0 and 1). Any other value shows nothing.
            // showMessageDialog is modal, so the rest of this method waits until the user closes
            // the dialog.
            if (settings.licenseStatus == 1) {
                if (settings.demoOnAbort == 1) {
                    JOptionPane.showMessageDialog(null, "Switched to demo mode (on user abort)", "Invalid license", 0);
                } else {
                    JOptionPane.showMessageDialog(null, "License verification failed", "Invalid license", 0);
                }
            } else if (settings.licenseStatus == 2) {
                JOptionPane.showMessageDialog(null, "Thank you. Your license key appears to be valid at first glance.", "License Activated Successfully", 1);
            }
            
            // nEnable is only the default handed to getInt for cfgusetunneling further down. It
            // starts from the current tunnelingMode. It drops to 0 when tunneling is on,
            // currTunneledCall is above 102 and the license check fails; otherwise any mode of 2
            // or more is capped at 2. Example: mode 3 with a good license gives 2, and mode 1 with
            // a count of 103 and a failed license gives 0.
            int nEnable = PhoneCore.tunnelingMode, nCallOver = 102;
            
            // currTunneledCall here still holds the value from before the "currtunneledcall"
            // reload further down. Moving that reload above this check would change which count is
            // compared.
            if (nEnable != 0 && settings.currTunneledCall > nCallOver && !PhoneCore.isLicenseOk()) {
                nEnable = 0;
            } else if (PhoneCore.tunnelingMode >= 2) {
                nEnable = 2;
            }
            
            // Mode 1 takes the first non-empty text among four alias keys, in the order encrypt,
            // encrypted, useencryption, use_encryption. That text, lowercased with
            // PhoneCore.locale and trimmed, is then passed to getBoolean as the key, with the
            // current encrypt as default. Mode 0 forces false, mode 2 forces true, and any other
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
                PhoneCore.encrypt = settings.getBoolean(str.toLowerCase(PhoneCore.locale).trim(), PhoneCore.encrypt);
            } else if (settings.encryptionMode == 0) {
                PhoneCore.encrypt = false;
            } else if (settings.encryptionMode == 2) {
                PhoneCore.encrypt = true;
            }
            
            // With encryption on and no tunnelHost, tunnelState is reset to 0 only while it is
            // below 5; states 5 and up are kept.
            if (PhoneCore.encrypt && PhoneCore.tunnelHost.length() < 1) {
                if (PhoneCore.tunnelState < 5) {
                    PhoneCore.tunnelState = 0;
                }
            }
            
            settings.currTunneledCall = settings.getInt("currtunneledcall", settings.currTunneledCall);
            // The two tunneling keys are read in this order, and usetunneling takes the
            // cfgusetunneling result as its default. When usetunneling is given, its value is the
            // one that remains.
            PhoneCore.tunnelingMode = settings.getInt("cfgusetunneling", nEnable);
            PhoneCore.allowSwitchToTunnel = settings.getInt("allowswitchtotunnel", PhoneCore.allowSwitchToTunnel);
            PhoneCore.tunnelingMode = settings.getInt("usetunneling", PhoneCore.tunnelingMode);
            
            // Only mode 1 is checked. It is switched off unless tunnelType is 21, encryption is on
            // and tunnelHint is non-empty. Even then it is switched off only when there is also no
            // tunnelHost and either the server field is empty or both user name fields are empty.
            // Example: mode 1, type 21 without encryption, no tunnelHost and an empty server field
            // gives 0.
            if (PhoneCore.tunnelingMode == 1 && (PhoneCore.tunnelType != 21 || !PhoneCore.encrypt || settings.tunnelHint.length() < 1)) {
                if (PhoneCore.tunnelHost.length() < 1 && (phone.GetFieldServer().length() < 1 || (phone.GetFieldAuthusername().length() < 1 && phone.GetFieldUsername().length() < 1))) {
                    phone.PutToDebugLog(5, "EVENT,disable tunneling 1");
                    PhoneCore.tunnelingMode = 0;
                }
            }
            
        } catch(Throwable localThrowable) {}

        try {
            // indexOf matches when tunnelServer occurs anywhere in the server field, not only as
            // the whole value. On a match, wsMode below 3 is raised to 7 while 3 and above are
            // kept, wsFlag becomes 2, and tunnelRank is raised to at least 40 but never lowered.
            if (phone.GetFieldServer().indexOf(settings.tunnelServer) >= 0) {
                if (PhoneCore.wsMode < 3) {
                    PhoneCore.wsMode = 7;
                }
                PhoneCore.wsFlag = 2;
                if (PhoneCore.tunnelRank < 40) {
                    PhoneCore.tunnelRank = 40;
                }
                
                // The level check skips building the log text when debugging is below 5.
                if (settings.debugLevel >= 5) {
                    settings.logDebug(5, "EVENT,set iswsptrt3 to " + PhoneCore.modeName(PhoneCore.wsMode));
                }
            } else if (PhoneCore.wsMode == 7 && PhoneCore.wsFallback >= 0) {
                PhoneCore.wsMode = PhoneCore.wsFallback;
                if (settings.debugLevel >= 5)
                    settings.logDebug(5, "EVENT,set iswsptrt4 to " + PhoneCore.modeName(PhoneCore.wsMode));
            }
            // Modes 3, 4 and 5 all force encryptionMode 2 and clear tunnelState and rtMode.
            if (settings.getMode() == 3 || settings.getMode() == 4 || settings.getMode() == 5) {
                // encryptionMode is set here after encrypt was already decided in the block above,
                // so it does not change encrypt during this call.
                settings.encryptionMode = 2;
                PhoneCore.tunnelState = 0;
                settings.rtMode = 0;
            } else if (PhoneCore.encrypt && PhoneCore.tunnelHost.length() < 1) {
                settings.rtMode = 0;
                PhoneCore.tunnelState = 0;
            }

            // In each pair of reads, the second key gets the first key's result as its default, so
            // the second one wins when both are given. Here cfgnetworkspeed wins over
            // networkspeed, and cfgcpuspeed over cpuspeed.
            settings.networkSpeed = settings.getInt("networkspeed", settings.networkSpeed);
            settings.networkSpeed = settings.getInt("cfgnetworkspeed", settings.networkSpeed);
            settings.cpuSpeed = settings.getInt("cpuspeed", settings.cpuSpeed);
            settings.cpuSpeed = settings.getInt("cfgcpuspeed", settings.cpuSpeed);
            settings.qos = settings.getInt("setqos", settings.qos);
        } catch(Throwable localThrowable1) {}

        try {
            // This inner try keeps a failure in the three custom header merges from skipping the
            // remaining reads of this block.
            try {
                settings.sipUui = settings.getString("sip_uui", settings.sipUui);
                settings.keepOldCustomValues = settings.getInt("keepoldcustomvalues", settings.keepOldCustomValues);
                settings.lineSeparator = settings.getString("lineseparator", settings.lineSeparator);
                // The config value comes first. Only when it is empty is the system property
                // consulted (when standalone) or phone.getParameter (otherwise). The text "null",
                // in any letter case, counts as unset. Whichever value is found is merged into the
                // existing list rather than written over it.
                String str = settings.getString("customsipheader", "").trim();
                if (str.length() > 0) {
                    settings.customSipHeader = settings.mergeList(settings.customSipHeader, str, false);
                } else {
                    String str2 = phone.isStandalone ? System.getProperty("customsipheader", "null") : phone.getParameter("customsipheader") != null ? phone.getParameter("customsipheader") : "null";
                    if (str2 != null && !str2.equalsIgnoreCase("null")) {
                        settings.customSipHeader = settings.mergeList(settings.customSipHeader, str2, false);
                    }
                }
                str = settings.getString("customsdpfield", "").trim();
                if (str.length() > 0) {
                    // This uses the same lookup as the SIP header, but mergeList gets true here
                    // and for the media field, and false for the header.
                    settings.customSdpField = settings.mergeList(settings.customSdpField, str, true);
                } else {
                    String str3 = phone.isStandalone ? System.getProperty("customsdpfield", "null") : phone.getParameter("customsdpfield") != null ? phone.getParameter("customsdpfield") : "null";
                    if (str3 != null && !str3.equalsIgnoreCase("null")) {
                        settings.customSdpField = settings.mergeList(settings.customSdpField, str3, true);
                    }
                }
                str = settings.getString("customsdpmediafield", "").trim();
                if (str.length() > 0) {
                    settings.customSdpMediaField = settings.mergeList(settings.customSdpMediaField, str, true);
                } else {
                    String str4 = phone.isStandalone ? System.getProperty("customsdpmediafield", "null") : phone.getParameter("customsdpmediafield") != null ? phone.getParameter("customsdpmediafield") : "null";
                    if (str4 != null && !str4.equalsIgnoreCase("null")) {
                        settings.customSdpMediaField = settings.mergeList(settings.customSdpMediaField, str4, true);
                    }
                }
            } catch(Throwable localThrowable2) {}

            // An empty raw value leaves the current rtpExtraHeader in place.
            String str = settings.getRawString("rtpextraheader");
            if (str.length() > 0) {
                settings.rtpExtraHeader = settings.parseExtraHeader(str);
            }
            
            settings.rtpExtraHeaderProfile = settings.getInt("rtpextraheader_profile", settings.rtpExtraHeaderProfile);
            settings.rtpExtraHeaderNotify = settings.getInt("rtpextraheadernotify", settings.rtpExtraHeaderNotify);
            settings.apiKey = settings.getString("apikey", settings.apiKey).trim();
            settings.serverApiKey = settings.getString("serverapikey", settings.serverApiKey).trim();
            settings.serverApiUrl = settings.getString("serverapiurl", settings.serverApiUrl).trim();
            settings.archive = settings.getString("archive", settings.archive).trim();
            PhoneCore.serverSalt = settings.getString("serversalt", PhoneCore.serverSalt);
            // Three alias keys feed the same salt, and the last one given wins: apiv2md5salt over
            // serverapisalt over serversalt.
            PhoneCore.serverSalt = settings.getString("serverapisalt", PhoneCore.serverSalt);
            PhoneCore.serverSalt = settings.getString("apiv2md5salt", PhoneCore.serverSalt);
            // This read, and those of continouscallto and both STUN servers, use "" as the default
            // rather than the current value, unlike most reads here.
            PhoneCore.httpServerAddress = settings.getString("httpserveraddress", "").trim();
            settings.bargeInHeader = settings.getString("bargeinheader", settings.bargeInHeader).trim();
            settings.siprecSrc = settings.getInt("siprec_src", settings.siprecSrc);
            settings.siprecSrsUri = settings.getString("siprec_srs_uri", settings.siprecSrsUri);
            settings.siprecSrcStart = settings.getInt("siprec_src_start", settings.siprecSrcStart);
            settings.siprecSrs = settings.getInt("siprec_srs", settings.siprecSrs);
            settings.siprecSrsHide = settings.getInt("siprec_srs_hide", settings.siprecSrsHide);
            
            // SIPREC values above 1 are capped to 1, with a warning. This happens when tunnelRank
            // is below 40, or below 50 while extraFeatures is below 1. The check depends on
            // tunnelRank as it may have been raised to 40 in the previous block. Example: rank 45
            // with extraFeatures 0 turns siprecSrc 3 into 1, while rank 50 keeps 3.
            if ((settings.siprecSrc > 1 || settings.siprecSrs > 1) && (PhoneCore.tunnelRank < 40 || (PhoneCore.tunnelRank < 50 && PhoneCore.extraFeatures < 1))) {
                if (settings.siprecSrc > 1) {
                    settings.siprecSrc = 1;
                }
                if (settings.siprecSrs > 1) {
                    settings.siprecSrs = 1;
                }
                settings.logMessage("WARNING, SIPREC " + settings.siprecInfo);
            }
            
            settings.wpNotificationPrefix = settings.getString("wpnotificationprefix", settings.wpNotificationPrefix).trim();
            settings.continousCallTo = settings.getString("continouscallto", "").trim();
            PhoneCore.stunServer = settings.getString("stunserver", "").trim();
            PhoneCore.stunServer2 = settings.getString("stunserver2", "").trim();
            PhoneCore.remoteHttpPort = settings.getInt("remotehttpport", PhoneCore.remoteHttpPort);
            PhoneCore.remoteTunnelTlsPort = settings.getInt("remotetunneltlsport", PhoneCore.remoteTunnelTlsPort);
            // mediatos is read after udptos, so it wins when both are given. Likewise
            // aec_fast_manual wins over doaec_fast_manual below.
            settings.tos = settings.getInt("udptos", settings.tos);
            settings.tos = settings.getInt("mediatos", settings.tos);
            settings.sigTos = settings.getInt("sigtos", settings.sigTos);
            settings.aecFastManual = settings.getInt("doaec_fast_manual", settings.aecFastManual);
            settings.aecFastManual = settings.getInt("aec_fast_manual", settings.aecFastManual);
            settings.sendReinviteOnNoAudio = settings.getInt("sendreinviteonnoaudio", settings.sendReinviteOnNoAudio);
            settings.stunIsNotOkCount = settings.getInt("stunisnotokcount", settings.stunIsNotOkCount);
            settings.stunIsNotOkCount2 = settings.getInt("stunisnotokcount2", settings.stunIsNotOkCount2);
            settings.stunIsNotOkCount3 = settings.getInt("stunisnotokcount3", settings.stunIsNotOkCount3);
            settings.vibrate = settings.getInt("vibrate", settings.vibrate);
            settings.vibrateOnCall = settings.getInt("vibrateoncall", settings.vibrateOnCall);
            settings.allCallCount = settings.getInt("allcallcount", settings.allCallCount);
            settings.allSuccCallCount = settings.getInt("allsucccallcount", settings.allSuccCallCount);
            settings.lastCodecUsed = settings.getInt("lastcodecused", settings.lastCodecUsed);
            settings.audioDeviceHash = settings.getInt("audiodevicehash", settings.audioDeviceHash);
            settings.audioDeviceHash2 = settings.getInt("audiodevicehash2", settings.audioDeviceHash2);
            settings.statJitterStart = settings.getInt("stat_jitter_start", settings.statJitterStart);
            settings.statJitterAll = settings.getInt("stat_jitter_all", settings.statJitterAll);
            settings.exitMethod = settings.getInt("exitmethod", settings.exitMethod);
            PhoneCore.fastExit = settings.getInt("fastexit", PhoneCore.fastExit);
            PhoneCore.systemExit = settings.getInt("systemexit", PhoneCore.systemExit);
            settings.exitUrl = settings.getString("exiturl", settings.exitUrl).trim();
            PhoneCore.knownDomain = settings.getString("knowndomain", PhoneCore.knownDomain).trim();
            PhoneCore.knownIp = settings.getString("knownip", PhoneCore.knownIp).trim();
            settings.skipAudioDevFail = settings.getFlag("skipaudiodevfail", settings.skipAudioDevFail);
            settings.remoteTcpTunnelingRPort = settings.getInt("remotetcptunnelingrport", settings.remoteTcpTunnelingRPort);
            PhoneCore.fileTransferUrl = settings.getString("filetransferurl", PhoneCore.fileTransferUrl);
            PhoneCore.fileTransferWeb = settings.getString("filetransfer_web", PhoneCore.fileTransferWeb);
            
            // Whichever of the two file transfer locations is set is copied into the empty one.
            // Both empty stay empty, and both set stay as given.
            if (PhoneCore.fileTransferUrl.length() > 0 && PhoneCore.fileTransferWeb.length() < 1) {
                PhoneCore.fileTransferWeb = PhoneCore.fileTransferUrl;
            } else if (PhoneCore.fileTransferWeb.length() > 0 && PhoneCore.fileTransferUrl.length() < 1) {
                PhoneCore.fileTransferUrl = PhoneCore.fileTransferWeb;
            }
            
            // Only fileTransferWeb gets a trailing '/', added unless it already ends in '/' or
            // '\'. Example: a url of "files" with no web value makes web "files/" while the url
            // stays "files".
            if (PhoneCore.fileTransferWeb.length() > 0) {
                if (PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '/' && PhoneCore.fileTransferWeb.charAt(PhoneCore.fileTransferWeb.length() - 1) != '\\') {
                    PhoneCore.fileTransferWeb = PhoneCore.fileTransferWeb + "/";
                }
            }
            
            PhoneCore.fileTransferFtp = settings.getString("filetransfer_ftp", PhoneCore.fileTransferFtp);
            PhoneCore.profilePicFtp = settings.getString("profilepic_ftp", PhoneCore.profilePicFtp);
            PhoneCore.profilePicDownloadUrl = settings.getString("profilepic_download_url", PhoneCore.profilePicDownloadUrl);
            PhoneCore.contactExportFtp = settings.getString("contactexport_ftp", PhoneCore.contactExportFtp);
            PhoneCore.quariviaForVideoUrl = settings.getString("webphoneforvideo_url", PhoneCore.quariviaForVideoUrl);

            // usedFallback lets the fallback entry fill at most one empty slot, the first one met.
            int usedFallback = 0, nEmptyCount = 0;
            String sSuffix = "", sPrevEntry = "";
            PhoneCore.ExternApiEntry api = null;
            
            // the first entry has no index suffix; the scan stops after more than 4 empty entries in a row
            for (int i = -1; i < 100; i++) {
                if (i >= 0) { sSuffix = PhoneCore.indexSuffix(i); }
                String sUrl = settings.getString("externapi"+sSuffix+"_url", "");
                String sData = settings.getString("externapi"+sSuffix+"_data", "");
                String sEvent = settings.getString("externapi"+sSuffix+"_event", "");
                String sFilter = settings.getString("externapi"+sSuffix+"_filter", "");
                // Absent line and dir read as -9. That default becomes part of the comparison key
                // and is also what dir is set to.
                int nLine = settings.getInt("externapi"+sSuffix+"_line", -9);
                int nDir = settings.getInt("externapi"+sSuffix+"_dir", -9);
                
                if (sUrl.equalsIgnoreCase("null")) { sUrl = ""; }
                if (sData.equalsIgnoreCase("null")) { sData = ""; }
                if (sEvent.equalsIgnoreCase("null")) { sEvent = ""; }
                if (sFilter.equalsIgnoreCase("null")) { sFilter = ""; }
                
                String sNewKey = sUrl+"_"+sData+"_"+sEvent+"_"+sFilter+"_"+PhoneCore.indexSuffix(nLine)+"_"+PhoneCore.indexSuffix(nDir);
                // Only the immediately preceding accepted entry is compared, ignoring case. A
                // repeat of it counts as empty; a duplicate of an entry further back is not
                // caught.
                if (sNewKey.equalsIgnoreCase(sPrevEntry)) { sUrl = ""; }
                if (sUrl.length() < 1) {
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
                // Up to 4 empty slots in a row are skipped, so gaps are tolerated, and the counter
                // resets on each accepted entry. Example with no fallback set: if indexes 0 to 3
                // are empty, index 4 is still read; if 0 to 4 are empty, the loop stops before
                // index 5.
                if (sUrl.length() < 1) {
                    nEmptyCount++;
                    if (nEmptyCount <= 4) { continue; }
                    break;
                }
                
                nEmptyCount = 0;
                // sPrevEntry records the key built from the configured values, even when the
                // fallback filled the slot.
                sPrevEntry = sNewKey;
                // createExternApi receives the loop index, so the unsuffixed entry is created with
                // -1.
                api = settings.createExternApi(i);
                api.url = sUrl;
                api.data = sData;
                api.event = sEvent;
                api.filter = sFilter;
                api.dir = nDir;
            }
            
            if (PhoneCore.isVideoEnabled()) {
                
                // Only "true" or "false", in any letter case, change the video flag; any other
                // value leaves it as it is.
                String hasVideo = settings.getString("has_video", "");
                if (hasVideo.equalsIgnoreCase("true")) {
                    PhoneCore.setVideoEnabled(true);
                } else if (hasVideo.equalsIgnoreCase("false")) {
                    PhoneCore.setVideoEnabled(false);
                }
                
                // A hasTranscoder result above 2 lets the video settings load even when video is
                // not ready.
                int hasTranscoder = phone.ProcessCfgvideo(-1);
                
                if (PhoneCore.isVideoReady() || hasTranscoder > 2) {
                    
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

                    settings.videoRecorderLaunchMode = settings.getInt("video_recorderlaunchmode", settings.videoRecorderLaunchMode);
                    settings.videoPlayerLaunchMode = settings.getInt("video_playerlaunchmode", settings.videoPlayerLaunchMode);
                    settings.videoDownloadMode = settings.getInt("video_downloadmode", settings.videoDownloadMode);
                    // Each codec has two alias keys, and setPayloadCode runs once for each one
                    // given. When both are set, both calls take place and the second read decides
                    // the stored payload. The non-empty check keeps setPayloadCode from running
                    // for a codec whose keys are both absent.
                    if (settings.getString("video_h264payload","").length() > 0) {
                        settings.videoH264Payload = settings.getInt("video_h264payload", settings.videoH264Payload);
                        settings.setPayloadCode(settings.videoH264Payload, -1020);
                    }
                    if (settings.getString("h264_payload","").length() > 0) {
                        settings.videoH264Payload = settings.getInt("h264_payload", settings.videoH264Payload);
                        settings.setPayloadCode(settings.videoH264Payload, -1020);
                    }
                    
                    if (settings.getString("h265_payload","").length() > 0) {
                        settings.videoH265Payload = settings.getInt("h265_payload", settings.videoH265Payload);
                        settings.setPayloadCode(settings.videoH265Payload, -1029);
                    }
                    if (settings.getString("video_h265_payload","").length() > 0) {
                        settings.videoH265Payload = settings.getInt("video_h265_payload", settings.videoH265Payload);
                        settings.setPayloadCode(settings.videoH265Payload, -1029);
                    }
                    
                    if (settings.getString("video_h263payload","").length() > 0) {
                        settings.videoH263Payload = settings.getInt("video_h263payload", settings.videoH263Payload);
                        settings.setPayloadCode(settings.videoH263Payload, -1022);
                    }
                    if (settings.getString("h263_payload","").length() > 0) {
                        settings.videoH263Payload = settings.getInt("h263_payload", settings.videoH263Payload);
                        settings.setPayloadCode(settings.videoH263Payload, -1022);
                    }
                    
                    if (settings.getString("vp8_payload","").length() > 0) {
                        settings.videoVp8Payload = settings.getInt("vp8_payload", settings.videoVp8Payload);
                        settings.setPayloadCode(settings.videoVp8Payload, -1028);
                    }
                    if (settings.getString("video_vp8_payload","").length() > 0) {
                        settings.videoVp8Payload = settings.getInt("video_vp8_payload", settings.videoVp8Payload);
                        settings.setPayloadCode(settings.videoVp8Payload, -1028);
                    }
                    
                    // VP9 passes the same code to setPayloadCode as VP8.
                    if (settings.getString("vp9_payload","").length() > 0) {
                        settings.videoVp9Payload = settings.getInt("vp9_payload", settings.videoVp9Payload);
                        settings.setPayloadCode(settings.videoVp9Payload, -1028);
                    }
                    if (settings.getString("video_vp9_payload","").length() > 0) {
                        settings.videoVp9Payload = settings.getInt("video_vp9_payload", settings.videoVp9Payload);
                        settings.setPayloadCode(settings.videoVp9Payload, -1028);
                    }
                    
                    if (settings.getString("video_mpeg4payload","").length() > 0) {
                        settings.videoMpeg4Payload = settings.getInt("video_mpeg4payload", settings.videoMpeg4Payload);
                        settings.setPayloadCode(settings.videoMpeg4Payload, -1021);
                    }
                    if (settings.getString("mpeg4_payload","").length() > 0) {
                        settings.videoMpeg4Payload = settings.getInt("mpeg4_payload", settings.videoMpeg4Payload);
                        settings.setPayloadCode(settings.videoMpeg4Payload, -1021);
                    }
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
                    settings.profileLevelId = settings.getString("video_profilelevelid", settings.profileLevelId);
                    settings.videoPacketizationMode = settings.getString("video_packetizationmode", settings.videoPacketizationMode);
                    settings.videoFfConfig = settings.getString("video_ffconfig", settings.videoFfConfig);
                    settings.videoExtraParams = settings.getString("video_extraparams", settings.videoExtraParams);
                    settings.sprop = settings.getString("sprop", settings.sprop);
                    settings.sprop = settings.getString("video_sprop", settings.sprop);
                    settings.videoFfConfig = settings.getString("video_ffconfig", settings.videoFfConfig);
                    
                    // On platform 1, an fps of 3 or more, or any non-empty videoLevel, overwrites
                    // sprop and videoFfConfig with "d". This discards the values just read for
                    // them, so these checks must stay after those reads.
                    if (settings.videoFps >= 3 && settings.videoPlatform == 1) {
                        settings.sprop = "d";
                        settings.videoFfConfig = "d";
                    }
                    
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
                    
                    // video_device is read with the webcamname result as its default, so it wins
                    // when both are given. A non-empty name is then passed through
                    // lookupDeviceName.
                    settings.videoWebcamName = settings.getString("video_device", settings.videoWebcamName);
                    if (settings.videoWebcamName.length() > 0) {
                        settings.videoWebcamName = settings.lookupDeviceName(settings.videoWebcamName);
                    }
                    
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
            
        } catch(Throwable localThrowable4) {}

        // This block runs even when the video settings block failed, so the buttons follow the
        // isVideoReady state as it stands at this point.
        try {
            if (!PhoneCore.isVideoEnabled()) {
                PhoneCore.setVideoEnabled(false);
            }

            // Both buttons are enabled and shown together only when video is ready; otherwise both
            // are disabled and hidden.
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

                // When video is ready, videoSendSdp is raised to at least 1. autoAccept and
                // autoSend become 5 and 1 only when both are below 1, so a single positive value
                // leaves both as configured.
                if (settings.videoSendSdp < 1) {
                    settings.videoSendSdp = 1;
                }
                if (settings.videoAutoAccept < 1 && settings.videoAutoSend < 1) {
                    settings.videoAutoAccept = 5;
                    settings.videoAutoSend = 1;
                }
            }
        } catch(Throwable localThrowable5) {}
    }
}
