package quarivia;
import java.nio.charset.Charset;
import javax.swing.JOptionPane;

/**
 * Copies settings from mX's key/value store into mX's own fields and into widgets on phone. Almost
 * every read passes the field's current value as the fallback. Where several keys feed one field,
 * each later key gets the earlier result as its fallback, so the key read last takes precedence.
 */
public class ConfigInitializer {
    PhoneWindow phone = null;
    PhoneCore mX = null;
    
    
    
    /**
     * Both phone and mX start as null and must be set before this runs; mX is used on the first
     * line. The work is split into separate try blocks. A Throwable stops only the rest of its own
     * block, so fields after the failing line keep their earlier values. Only the last block
     * reports the failure through initError.
     */
    private void loadSettings() {
        // A log level above 4 forces the log window mode to at least 1 and shows jButton29 instead
        // of label7.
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
            // Below label mode 3, label7 gets the converted labelText, or is hidden when the text
            // is empty. A failure here is ignored and does not stop the later blocks.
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
        
        // Errors in this block are swallowed silently, so iscompact and auto_call may keep their
        // previous values.
        try {
             
            
        {
             // Boolean.valueOf accepts only "true" in any case, so "1" or "yes" in the compact key
             // mean not compact. compactDefault only picks the fallback used when the key gives
             // nothing.
             if (this.mX != null && this.mX.compactDefault == true) {
                 this.phone.iscompact =  Boolean.valueOf(this.mX.getString("compact", "true"));
             }
             else {
                  this.phone.iscompact =  Boolean.valueOf(this.mX.getString("compact", "false"));
             }
             // auto_call follows the compact flag, but restricted mode always forces it off.
             this.phone.auto_call = this.phone.iscompact.booleanValue();
             if (mX.restrictedMode == true) {
                 this.phone.auto_call = false;
             }
            
        }
    }
    catch(Throwable ee) {}
        
        // Only this early block logs its failure. The display flags read before a failing line
        // still apply.
        try
        {
            
        
        {
            // The fallback is preconfigServerAddress as it stands now. The preconfig_serveraddress
            // key is read further down, so it does not affect serverAddress during this same call.
            mX.serverAddress = this.mX.getString("serveraddress", mX.preconfigServerAddress).trim();
            this.mX.displaySipUsername = this.mX.getBool("displaysipusername", this.mX.displaySipUsername);
            this.mX.displayDisplayName = this.mX.getBool("displaydisplayname", this.mX.displayDisplayName);
           this.mX.fastEncrypt = this.mX.getBool("fastencrypt", this.mX.fastEncrypt);
           mX.fastEncryptKey = this.mX.getString("fastencryptkey", mX.fastEncryptKey);
           // Must come after fastencryptkey is read, because the prepared key data is derived from
           // the final key string.
           this.mX.fastEncryptKeyData = mX.prepareEncryptKey(mX.fastEncryptKey);
           // Hiding a field also hides its label, so the form stays consistent when the value is
           // preset and not entered by the user.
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
catch (Throwable ee) { this.mX.logError(3, "cannot load displayauthname", ee); }
        
try
            {
                mX.debug = this.mX.getBool("debug", mX.debug);
                this.mX.allowHttpUserInteraction = this.mX.getBool("allowhttpuserinteraction", this.mX.allowHttpUserInteraction);
            
        }
            catch(Throwable ee) {}
        
try
            {
                // The register key is applied in two passes. parseBool first sets or clears both
                // levels. Then the exact strings "false"/"0" and "true"/"2" are handled again, and
                // any other text falls through to the credential check below. That else branch
                // also runs when the key is empty.
                this.mX.startSipStack = this.mX.getInt("startsipstack", this.mX.startSipStack);
                String reg_start_str = this.mX.getString("register", "");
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
                // "false" and "0" also clear mustConnect. Only "2" sets mustConnect, and "true"
                // leaves it as it was. The mustconnect key read much later can still override
                // both.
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
                    if (reg_start_str.equals("2")) {
                        this.mX.mustConnect = true;
                    }
                }
                else {
                    // no explicit setting: register only if usable credentials are configured
                    this.mX.registerCheck = 0;
                    // The first non-empty source wins. The order is the username field, then the
                    // auth username field, then keys username, t47r41, sipusername, authusername,
                    // sipuser, user, usr and callerid. The keys from sipusername on are tried only
                    // inside the block below. user and usr are taken without decodeValue, and only
                    // t47r41 is trimmed.
                    String reg_start_username = this.phone.GetFieldUsername();
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.phone.GetFieldAuthusername();
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("username", reg_start_username);
                        reg_start_username = this.mX.decodeValue(reg_start_username);
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("t47r41", reg_start_username).trim();
                        reg_start_username = this.mX.decodeValue(reg_start_username);
                    }
                    if (reg_start_username.length() < 1) {
                        reg_start_username = this.mX.getString("sipusername", reg_start_username);
                        reg_start_username = this.mX.decodeValue(reg_start_username);
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("authusername", reg_start_username);
                            reg_start_username = this.mX.decodeValue(reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("sipuser", reg_start_username);
                            reg_start_username = this.mX.decodeValue(reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("user", reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("usr", reg_start_username);
                        }
                        if (reg_start_username.length() < 1) {
                            reg_start_username = this.mX.getString("callerid", reg_start_username);
                            reg_start_username = this.mX.decodeValue(reg_start_username);
                        }
                    }
                    // authState is reset to -1 only on this credential path, not when register is
                    // given explicitly.
                    this.mX.authState = -1;
                    // The first non-empty source wins: key password (falling back to mX.password),
                    // then sippassword, pwd, f83bgg63sp and md5. pwd and md5 are used without
                    // decodeValue.
                    String reg_start_password = this.mX.getString("password", this.mX.password);
                    reg_start_password = this.mX.decodeValue(reg_start_password);
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("sippassword", reg_start_password).trim();
                        reg_start_password = this.mX.decodeValue(reg_start_password);
                        if (reg_start_password.length() < 1) {
                            reg_start_password = this.mX.getString("pwd", reg_start_password).trim();
                        }
                    }
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("f83bgg63sp", reg_start_password).trim();
                        reg_start_password = this.mX.decodeValue(reg_start_password);
                    }
                    if (reg_start_password.length() < 1) {
                        reg_start_password = this.mX.getString("md5", reg_start_password);
                    }
                    // In restricted mode credentials are ignored. Levels below 2 are cleared and
                    // levels of 2 or more are kept.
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
                        // Reached when the username read above is non-empty and not "USERNAME",
                        // and mX.passwordHash is non-empty and not "MD5AUTH" in any case. The
                        // password read above plays no part in this branch.
                        if (this.phone.auto_register < 1) {
                            this.phone.auto_register = 1;
                        }
                        if (this.mX.autoRegister < 1) {
                            this.mX.autoRegister = 1;
                        }
                    }
                    else if ((reg_start_username != null && reg_start_password != null) && (reg_start_username.length() > 0 && reg_start_password.length() > 0 && (reg_start_username.equals("USERNAME") == false || reg_start_password.equals("PASSWORD") == false))) {
                        // Reached when both username and password are non-empty and they are not
                        // both the placeholders. "USERNAME" with password "abc" still enables
                        // registration, while "USERNAME"/"PASSWORD" does not.
                        if (this.phone.auto_register < 1) {
                            this.phone.auto_register = 1;
                        }
                        if (this.mX.autoRegister < 1) {
                            this.mX.autoRegister = 1;
                        }
                    }
                    else {
                        // No usable credentials. Levels below 2 are cleared and a level of 2 or
                        // more survives.
                        if (this.phone.auto_register < 2) {
                            this.phone.auto_register = 0;
                        }
                        if (this.mX.autoRegister < 2) {
                            this.mX.autoRegister = 0;
                    }
                }
                
            }
            // The level is copied from phone.auto_register to mX.autoRegister, so a higher level
            // that only mX held is lost. Example: register "true" with phone at 0 and mX at 2
            // gives phone 1 and mX 2 above, then both end at 1 here.
            this.mX.autoRegister = this.phone.auto_register;
            // Boolean.valueOf is true only for "true" in any case. Values such as "1" or "yes"
            // give false here, unlike the keys read through getBool.
            this.phone.auto_capabilityrequest = Boolean.valueOf(this.mX.getString("capabilityrequest", "false"));
            this.phone.auto_natkeepalive = Boolean.valueOf(this.mX.getString("natkeepalive", "false"));
        
        }
catch (Throwable ee) {}
        
// The large block. A failure anywhere in it stops the remaining reads and sets initError.
try
            {
                this.mX.wpapiCache = this.mX.getInt("wpapicahche", this.mX.wpapiCache);
                this.mX.wpapiConnectToAddress = this.mX.getString("wpapiconnecttoaddress", this.mX.wpapiConnectToAddress).trim();
                this.mX.wpapiListenIp = this.mX.getString("wpapilistenip", this.mX.wpapiListenIp);
                this.mX.wpapiListenPort = this.mX.getInt("wpapilistenport", this.mX.wpapiListenPort);
                this.mX.wpapiListenPortTls = this.mX.getInt("wpapilistenporttls", this.mX.wpapiListenPortTls);
                mX.wpapiForceTls = this.mX.getInt("wpapiforcetls", mX.wpapiForceTls);
                this.mX.wpapiUdpListenPort = this.mX.getInt("wpapiudplistenport", this.mX.wpapiUdpListenPort);
                this.mX.maxLogSize = this.mX.getLong("maxlogsize", this.mX.maxLogSize);
                mX.waveHeaderLen = this.mX.getInt("waveheaderlen", mX.waveHeaderLen);
                this.mX.wpapiConnectPort = this.mX.getInt("wpapiconnectport", this.mX.wpapiConnectPort);
                this.mX.canUseUdpNotifications = this.mX.getInt("canuseudpnotifications", this.mX.canUseUdpNotifications);
                this.mX.techPrefix = this.mX.getString("techprefix", this.mX.techPrefix).trim();
                // Rewrite rules start from the built-in default. filters, then numpxrewrite, then
                // numrewriterules each get the previous result as fallback, so numrewriterules has
                // the last word.
                this.mX.numRewriteRules = this.mX.getDefaultRewriteRules();
                this.mX.numRewriteRules = this.mX.getString("filters", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRules = this.mX.getString("numpxrewrite", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRules =this.mX.getString("numrewriterules", this.mX.numRewriteRules).trim();
                this.mX.numRewriteRulesAdv = this.mX.getString("numrewriterulesadv", this.mX.numRewriteRulesAdv).trim();
                if (this.mX.logLevel >= 5 && (this.mX.numRewriteRules.length() > 0 || this.mX.numRewriteRulesAdv.length() > 0)) {
                    this.phone.PutToDebugLog(5, "EVENT, number rewrite rules: " + this.mX.numRewriteRules + " / " + this.mX.numRewriteRulesAdv);
                }
                this.mX.blacklist = this.mX.getString("blacklist", this.mX.blacklist).trim();
                this.mX.whitelist = this.mX.getString("whitelist", this.mX.whitelist).trim();
                this.mX.blockMode = this.mX.getInt("blockmode", this.mX.blockMode);
                this.mX.mediaEnchExt = this.mX.getString("mediaenchext", this.mX.mediaEnchExt).trim();
                mX.brandId = this.mX.getInt("brandid", mX.brandId);
                // Must run after brandid is read so that it applies the configured brand and not
                // the previous one.
                this.mX.applyBrandId();
                // A presence level of 3 or more is locked and ignores the enablepresence key.
                // After the read, -1 is turned into 1.
                if (mX.enablePresence < 3) {
                    mX.enablePresence = this.mX.getInt("enablepresence", mX.enablePresence);
                }
                if (mX.enablePresence == -1) {
                    mX.enablePresence = 1;
                }
                this.mX.enablePresenceSip = this.mX.getInt("enablepresencesip", this.mX.enablePresenceSip);
                if (mX.enablePresence == 1 || mX.enablePresence == -1) {
                    this.mX.enablePresenceSip = this.mX.getInt("enablepresencesip_" + this.mX.toKeySuffix(this.mX.getStringById(75149)), this.mX.enablePresenceSip);
                }
                // As with presence, an enableBlf level of 3 or more is not overridden by the key.
                if (mX.enableBlf < 3) {
                    mX.enableBlf = this.mX.getInt("enableblf", mX.enableBlf);
                }
                // The system username is saved back only when it is non-empty, differs from the
                // current value and is not the placeholder "USERNAME". An unchanged value causes
                // no write.
                String systemUsername = this.mX.getString("systemusername", "").trim();
                if (systemUsername.length() > 0 && mX.systemUsername.equals(systemUsername) == false && systemUsername.equals("USERNAME") ==    false) {
                    mX.systemUsername = systemUsername;
                    this.mX.saveString("systemusername", mX.systemUsername);
                }
                this.mX.jTime = this.mX.getString("jtime", this.mX.jTime);
                // Hour and minute use -1 as their fallback, not their current values. A missing
                // jmin therefore leaves jMin at -1 and skips setupJobTime.
                this.mX.jHour = this.mX.getInt("jhour", -1);
                this.mX.jMin = this.mX.getInt("jmin", -1);
                if (this.mX.jMin >= 0) {
                    this.mX.setupJobTime();
                }
                mX.packageName = this.mX.getString("packagename", mX.packageName).trim();
                mX.fcmClientId = this.mX.getString("fcmclientid", mX.fcmClientId).trim();
                mX.fcmGateway = this.mX.getString("fcmgateway", mX.fcmGateway).trim();
                // lasthasfcm is read only while the field still holds -5. A value set earlier in
                // the run is never replaced from storage.
                if (mX.lastHasFcm == -5) {
                    mX.lastHasFcm = this.mX.getInt("lasthasfcm", mX.lastHasFcm);
                }
                // The stored pushnotifications value is applied only when pushOverride is set or
                // push is not yet ready. Otherwise the live setting is left alone.
                if ((this.mX.pushOverride || this.mX.pushReady == false)) {
                    this.mX.setPushNotifications(this.mX.getInt("pushnotifications", mX.pushNotifications), 7);
                }
                // brandname is read after brandnamestr and so takes precedence over it.
                mX.brandName = this.mX.getString("brandnamestr", mX.brandName).trim();
                mX.brandName = this.mX.getString("brandname", mX.brandName).trim();
               mX.licenseId = this.mX.getString("licenseid", mX.licenseId).trim();
                mX.tunnelServerAddress = this.mX.getString("tunnelserveraddress", mX.tunnelServerAddress).trim();
                mX.preconfigServerAddress = this.mX.getString("preconfig_serveraddress", mX.preconfigServerAddress).trim();
                this.mX.opusExt = this.mX.getString("opusext", this.mX.opusExt).trim();
                this.mX.dropDuplicatePackets = this.mX.getInt("dropduplicatepackets", this.mX.dropDuplicatePackets);
                // An empty stored presence keeps the current one. "invisible" in any case stamps
                // invisibleSince with the current time, and any other presence resets it to 0.
                String lasthastpresence = this.mX.getString("lastpresence", this.mX.lastPresence);
                if (lasthastpresence.length() > 0) {
                    this.mX.lastPresence = lasthastpresence;
                    if (this.mX.lastPresence.equalsIgnoreCase("invisible")) {
                        this.mX.invisibleSince = mX.currentTime();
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
                // Each payload override is applied only when its key is present and non-empty.
                // This way setCodecPayload is never re-run with an unchanged default.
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
                
                // opusallpayload above 0 overwrites the four Opus payload fields at once. It runs
                // after the per-variant setCodecPayload calls above, and setCodecPayload is not
                // called again for this value here.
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
                // licenseText is rebuilt only when licensecontact is given. With start "A", middle
                // "B", end "C" and contact "x" the result is "A,B C. x".
                if (this.mX.getString("licensecontact", "").length() > 0) {
                    this.mX.licenseContact = this.mX.getString("licensecontact", this.mX.licenseContact).trim();
                    this.mX.licenseText = this.mX.licenseTextStart + "," + mX.licenseTextMiddle + " " + this.mX.licenseTextEnd + ". " + this.mX.licenseContact;
                }
                mX.sdpSessionName = this.mX.getString("sdpsessionname", mX.sdpSessionName).trim();
                this.mX.rDeviceId = this.mX.getString("rdeviceid", this.mX.rDeviceId).trim();
                this.mX.supportList = this.mX.getString("supportlist", this.mX.supportList).trim();
                this.mX.deviceAddress = this.mX.getString("deviceaddress", this.mX.deviceAddress).trim();
                this.mX.email = this.mX.getString("email", this.mX.email).trim();
                mX.sipProto = this.mX.getString("sipproto", mX.sipProto).trim();
            
                // A trailing colon is appended when missing, so "sips" becomes "sips:" and "sip:"
                // stays as is. An empty protocol stays empty.
                if (mX.sipProto.length() > 0) {
                    if (mX.sipProto.charAt(mX.sipProto.length() - 1) != ':') {
                        mX.sipProto =  mX.sipProto +  ":";
                    }
                }
                // ims3gpp is read after ims3gp and wins over it. applyIms3gpp runs only when at
                // least one of the two keys is present.
                if (this.mX.getString("ims3gpp", "").length() > 0 || this.mX.getString("ims3gp", "").length() > 0) {
                    mX.ims3gpp = this.mX.getInt("ims3gp", mX.ims3gpp);
                    mX.ims3gpp = this.mX.getInt("ims3gpp", mX.ims3gpp);
                    this.mX.applyIms3gpp();
                }
                mX.ims3gppMinPhoneLen = this.mX.getInt("ims3gpp_minphonelen", mX.ims3gppMinPhoneLen);
                mX.ims3gppPhoneNum = this.mX.getInt("ims3gpp_phonenum", mX.ims3gppPhoneNum);
                mX.ims3gppAuthUname = this.mX.getInt("ims3gpp_authuname", mX.ims3gppAuthUname);
                mX.ims3gppSms = this.mX.getInt("ims3gpp_sms", mX.ims3gppSms);
                mX.ims3gppSmsMultipart = this.mX.getInt("ims3gpp_sms_multipart", mX.ims3gppSmsMultipart);
                mX.ims3gppSmsc = this.mX.getString("ims3gpp_smsc", mX.ims3gppSmsc);
                mX.ims3gppUssd = this.mX.getInt("ims3gpp_ussd", mX.ims3gppUssd);
                // With IMS SMS enabled, negative composing and offline chat settings are raised to
                // 0. Their own keys are read later (sendchatiscomposing below, offlinechat near
                // the end), so explicit values still win.
                if (mX.ims3gppSms > 0 && mX.sendChatIsComposing < 0) {
                    mX.sendChatIsComposing = 0;
                }
                if (mX.ims3gppSms > 0 && mX.offlineChat < 0) {
                    mX.offlineChat = 0;
                }
                mX.sendChatIsComposing = this.mX.getInt("sendchatiscomposing", mX.sendChatIsComposing);
                // enable_3pcc is read after 3pcc and wins over it. Levels above 1 need license
                // level 40 and are otherwise capped at 1. The warning is issued only when the 3pcc
                // key itself is set, not enable_3pcc.
                mX.enable3pcc = this.mX.getInt("3pcc", mX.enable3pcc);
                mX.enable3pcc = this.mX.getInt("enable_3pcc", mX.enable3pcc);
                if (mX.enable3pcc > 1 && mX.licenseLevel < 40) {
                    mX.enable3pcc = 1;
                    if (this.mX.getString("3pcc", "").length() > 0) {
                        this.mX.addWarning("WARNING, 3PCC " + this.mX.licenseWarning);
                    }
                }
                this.mX.tlsVersion = this.mX.getString("tlsversion", this.mX.tlsVersion).trim();
                // transport is read after itransport and wins over it as a number.
                int transportInt = this.mX.getInt("itransport", this.mX.configuredTransport);
                transportInt = this.mX.getInt("transport", transportInt);
                // configuredTransport keeps the raw configured number, even a negative one. Only
                // the effective transport goes through the fallbacks below.
                this.mX.configuredTransport = transportInt;
                // The fallback order is profileTransport, then the current transport, then 0.
                // Example: nothing configured, profile -1 and current 1 leave transport at 1 and
                // configuredTransport at -1.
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
                // Transport 2 needs license level 40. Below that it drops to 1 with a warning.
                if (this.mX.transport == 2 && mX.licenseLevel < 40) {
                    this.mX.transport = 1;
                    this.mX.addWarning("WARNING, TLS " + this.mX.licenseWarning);
                }
                // A textual transport key overrides the numeric result and also sets
                // configuredTransport. "tls" is again gated on license level 40, while "http" sets
                // 2 without that check. Any other text leaves the numeric result.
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
                // mediaencryption is read after mediaenc and wins over it.
                this.mX.mediaEncryption = this.mX.getInt("mediaenc", this.mX.mediaEncryption);
                this.mX.mediaEncryption = this.mX.getInt("mediaencryption", this.mX.mediaEncryption);
                // The configured value is captured here, before any later runtime change to
                // mediaEncryption.
                this.mX.mediaEncryptionConfigured = this.mX.mediaEncryption;
                this.mX.strictSrtp = this.mX.getInt("strictsrtp", this.mX.strictSrtp);
                this.mX.permissiveSrtpDecode = this.mX.getInt("permissivesrtpdecode", this.mX.permissiveSrtpDecode);
                this.mX.srtpSuite = this.mX.getString("srtp_suite", this.mX.srtpSuite);
                this.mX.multipleSigStreams = this.mX.getInt("multiplesigstreams", this.mX.multipleSigStreams);
                this.mX.autoRegisterExtra = this.mX.getInt("autoregisterextra", this.mX.autoRegisterExtra);
                this.mX.autoUnregisterExtra = this.mX.getInt("autounregisterextra", this.mX.autoUnregisterExtra);
                this.mX.autoTransportUdpPacketLoss1 = this.mX.getInt("autotransport_udppacketloss1", this.mX.autoTransportUdpPacketLoss1);
                this.mX.autoTransportUdpPacketLoss2 = this.mX.getInt("autotransport_udppacketloss2", this.mX.autoTransportUdpPacketLoss2);
                this.mX.translateMode = this.mX.getInt("translatemode", this.mX.translateMode);
                this.mX.udpReadTimeout = this.mX.getInt("udpreadtimeout", this.mX.udpReadTimeout);
                mX.showServerInput = this.mX.getInt("showserverinput", mX.showServerInput);
                mX.autoProvisioning = this.mX.getInt("autoprovisioning", mX.autoProvisioning);
                // A showServerInput of 1 never survives this step. It becomes 0 when a preset
                // server exists, otherwise 2.
                if (mX.showServerInput == 1) {
                    if (mX.presetServer.length() > 0) {
                        mX.showServerInput = 0;
                    }
                    else {
                        mX.showServerInput = 2;
                    }
                }
                mX.autoTransportDetect = this.mX.getBool("autotransportdetect", mX.autoTransportDetect);
                this.mX.canTransportSwitch = this.mX.getBool("canstransportswitch", this.mX.canTransportSwitch);
                this.mX.canTryUdpDirectEp = this.mX.getBool("cantryudpdirectep", this.mX.canTryUdpDirectEp);
                mX.allowSimpleUdpEncrypt = this.mX.getBool("allowsimpleudpencrypt", mX.allowSimpleUdpEncrypt);
                // ssidMatched is only ever set to 1 here, on a case-insensitive match. A mismatch
                // or an empty ssidCode leaves any earlier value untouched.
                if (mX.ssidCode.length() > 0) {
                    String ssidcode = this.mX.getString("ssidcode", "").trim();
                    if (ssidcode.equalsIgnoreCase(mX.ssidCode)) {
                        mX.ssidMatched = 1;
                    }
                }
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
                mX.extraHeaders = this.mX.getInt("extraheaders", mX.extraHeaders);
                mX.directServerAddress = this.mX.getString("directserveraddress", mX.directServerAddress).trim();
                mX.directServerDomain = this.mX.getString("directserverdomain", mX.directServerDomain).trim();
                mX.backupServer = this.mX.getString("backupserver", mX.backupServer).trim();
                mX.backupServerDomain = this.mX.getString("backupserverdomain", mX.backupServerDomain).trim();
                // serveraddressfirst is used only while directServerAddress is still empty after
                // its own keys.
                if (mX.directServerAddress.length() < 1) {
                    mX.directServerAddress = this.mX.getString("serveraddressfirst", "").trim();
                }
                this.mX.audioDeviceIn= this.mX.getString("audiodevicein", this.mX.audioDeviceIn).trim();
                this.mX.audioDeviceOut = this.mX.getString("audiodeviceout", this.mX.audioDeviceOut).trim();
                this.mX.audioDeviceRing = this.mX.getString("audiodevicering", this.mX.audioDeviceRing).trim();
                this.mX.profileStatusText = this.mX.getString("profilestatustext", this.mX.profileStatusText).trim();
                this.mX.changeCodecForConf = this.mX.getInt("changecodecforconf", this.mX.changeCodecForConf);
                this.mX.allowRuntimeCodecChange = this.mX.getInt("allowruntimecodecchange", this.mX.allowRuntimeCodecChange);
                // Connection modes 3, 4 and 5 need a direct server address. Without one the mode
                // falls back to 2 and STUN levels below 5 are cleared. This happens before the
                // usestun keys below, so an explicit usestun still applies.
                if ((this.mX.getConnectionMode() == 3 || this.mX.getConnectionMode() == 4 || this.mX.getConnectionMode() == 5) && mX.directServerAddress.length() < 1) {
                    this.mX.connectMode = 2;
                    if (mX.useStun < 5) {
                        mX.useStun = 0;
                }
            }
                this.mX.useRport = this.mX.getInt("userport", this.mX.useRport);
                this.mX.useRport = this.mX.getInt("use_rport", this.mX.useRport);
                // The four STUN keys are aliases, and the one read last, fast_stun, wins.
                mX.useStun = this.mX.getInt("usestun", mX.useStun);
                mX.useStun = this.mX.getInt("use_stun", mX.useStun);
                mX.useStun = this.mX.getInt("use_fast_stun", mX.useStun);
                mX.useStun = this.mX.getInt("fast_stun", mX.useStun);
                // Values above 5 are clamped to 2, while 0 to 5 are kept.
                if (mX.useStun > 5) {
                    mX.useStun = 2;
                }
                // This reads phone's getParameter, not the mX store, with a fallback of 1. The
                // aliases chain the same way as the mX reads above.
                int usestun  =  this.phone.getParameter("usestun", 1);
                usestun  =  this.phone.getParameter("use_stun", usestun);
                usestun  =  this.phone.getParameter("use_fast_stun", usestun);
                usestun  =  this.phone.getParameter("fast_stun", usestun);
                // Disabling STUN through phone parameters clears rtpStun. The rtpstun keys are
                // read right after this, so an explicit rtpstun still wins.
                if (usestun < 1) {
                    mX.rtpStun = 0;
                }
                mX.rtpStun = this.mX.getInt("rtpstun", mX.rtpStun);
                mX.rtpStun = this.mX.getInt("use_rtpstun", mX.rtpStun);
                if (mX.rtpStun == 0 && mX.p2pRtp < 2) {
                }
                // auto turn off rtp stun if host ip is on lan
                if (mX.rtpStun == 1) {
                    // Only an rtpStun of exactly 1 is auto-disabled. It is set to -1, not 0, when
                    // the first address is on a LAN.
                    if (this.mX.isLanAddress(this.mX.getStringById(45562))) {
                        mX.rtpStun = -1;
                        if (this.mX.logLevel >= 5) {
                            this.mX.log(5, "EVENT, turn off rtp stun on lan a " + this.mX.getStringById(45562));
                        }
                    }
                    else if (this.mX.isSameSubnet(this.mX.getLocalAddressFor(this.mX.resolveAddress(this.mX.getStringById(45563))),
                            this.mX.getStringById(45563)) == true) {
                        // Same outcome when the local address used to reach the second address is
                        // on that address's subnet.
                        mX.rtpStun = -1;
                        if (this.mX.logLevel >= 5) {
                            this.mX.log(5, "EVENT, turn off rtp stun on same subnet a " +
                                    this.mX.getLocalAddressFor(this.mX.resolveAddress(this.mX.getStringById(45563))) + " " +
                                    this.mX.getStringById(45563));
                        }
                        
                    }
                }
                this.mX.dnsRecordTimeout = this.mX.getInt("dnsrecordtimeout", this.mX.dnsRecordTimeout);
                mX.p2pSignaling = this.mX.getInt("p2psignaling", mX.p2pSignaling);
                mX.p2pRtp = this.mX.getInt("p2prtp", mX.p2pRtp);
                mX.p2pRtp = this.mX.getInt("fast_ice", mX.p2pRtp);
                mX.p2pRtp = this.mX.getInt("use_fast_ice", mX.p2pRtp);
                mX.p2pRtpEncrypt = this.mX.getInt("p2prtpencryt", mX.p2pRtpEncrypt);
                if (mX.p2pRtp < 1) {
                    this.mX.log(5, "EVENT, not using p2prtp");
                }
                // aqtest above 0 forces p2pRtp and useStun to 0. It is read after their keys and
                // overrides them.
                this.mX.aqTest = this.mX.getInt("aqtest", this.mX.aqTest);
                if (this.mX.aqTest > 0) {
                    mX.p2pRtp = 0;
                    mX.useStun = 0;
                }
                this.mX.waitForStun = this.mX.getInt("waitforstun", this.mX.waitForStun);
                this.mX.waitForMediaEnch = this.mX.getInt("waitformediaench", this.mX.waitForMediaEnch);
                mX.enableMediaEnch = this.mX.getInt("enablemediaench", mX.enableMediaEnch);
                // Disabling media enhancement clears useNativeAudio. The usenativeaudio key is
                // read much later and can set it again.
                if (mX.enableMediaEnch == 0) {
                    this.mX.useNativeAudio = 0;
                }
                this.mX.doubleSendRtp = this.mX.getInt("doublesendrtp", this.mX.doubleSendRtp);
                this.mX.disableNagle = this.mX.getInt("disablenagle", this.mX.disableNagle);
                this.mX.allowShortPackets = this.mX.getInt("allowshortpackets", this.mX.allowShortPackets);
                this.mX.allowEcho = this.mX.getInt("allowecho", this.mX.allowEcho);
                this.mX.checkSystemHttpProxy =this.mX.getInt("checksystemhttpproxy", this.mX.checkSystemHttpProxy);
                this.mX.pastMaxCallCount = this.mX.getInt("pastmaxcallcount", this.mX.pastMaxCallCount);
                this.mX.multipleRtp = this.mX.getInt("multiplertp", this.mX.multipleRtp);
                this.mX.userDirType = this.mX.getInt("userdirtype", this.mX.userDirType);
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
                this.mX.wrongPubRegDetected = this.mX.getInt("wrongpubregdetected", this.mX.wrongPubRegDetected);
                this.mX.strictIp = this.mX.getBool("strictip", this.mX.strictIp);
                this.mX.needUnregister = this.mX.getBool("needunregister", this.mX.needUnregister);
                this.mX.showToasts = this.mX.getBool("showtoasts", this.mX.showToasts);
                this.mX.disableWbForPstn = this.mX.getInt("disablewbforpstn", this.mX.disableWbForPstn);
                this.mX.optimizeCodecOnConf = this.mX.getInt("optimizecodeconconf", this.mX.optimizeCodecOnConf);
                this.mX.detectLanPeers = this.mX.getInt("detectlanpeers", this.mX.detectLanPeers);
                this.mX.disableWbOnMac = this.mX.getInt("disablewbonmac", this.mX.disableWbOnMac);
                this.mX.releaseAfterWidebandCheck = this.mX.getBool("releaseafterwidebandcheck", this.mX.releaseAfterWidebandCheck);
                this.mX.reopenWithDifferentSampleRate = this.mX.getInt("reopenwithdifferentsamplerate", this.mX.reopenWithDifferentSampleRate);
                this.mX.callRetryOnReject = this.mX.getInt("callretryonreject", this.mX.callRetryOnReject);
                this.mX.canLoadG729 = this.mX.getInt("canloadg729", this.mX.canLoadG729);
                this.mX.canLoadGsm = this.mX.getInt("canloadgsm", this.mX.canLoadGsm);
                mX.alwaysAllowLowCodec = this.mX.getInt("alwaysallowlowcodec", mX.alwaysAllowLowCodec);
                // A value of 1 is dropped back to 0 as soon as any listed codec key is present. An
                // explicit codec choice switches off the low-codec allowance.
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
                this.mX.useG729 = this.mX.getInt("g729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("g.729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("useg729", this.mX.useG729);
                this.mX.useG729 = this.mX.getInt("use_g729", this.mX.useG729);
                this.mX.playRing = this.mX.getInt("playring", this.mX.playRing);
                this.mX.tonePlayerMode = this.mX.getInt("toneplayermode", this.mX.tonePlayerMode);
                this.mX.playDisc = this.mX.getInt("playdisc", this.mX.playDisc);
                this.mX.idleSeconds = this.mX.getLong("idleseconds", this.mX.idleSeconds);
                this.mX.usePcmu = this.mX.getInt("pcmu", this.mX.usePcmu);
                this.mX.usePcmu = this.mX.getInt("usepcmu", this.mX.usePcmu);
                this.mX.usePcmu = this.mX.getInt("use_pcmu", this.mX.usePcmu);
                this.mX.usePcma = this.mX.getInt("pcma", this.mX.usePcma);
                this.mX.usePcma = this.mX.getInt("usepcma", this.mX.usePcma);
                this.mX.usePcma = this.mX.getInt("use_pcma", this.mX.usePcma);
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
                this.mX.maxJitterPackets = this.mX.getInt("maxjitterpackets", this.mX.maxJitterPackets);
                this.mX.codecRetry = this.mX.getBool("codecretry", this.mX.codecRetry);
                // redialonfail defaults to 2, which leaves allowRecall unchanged. 0 caps
                // allowRecall at 1 and 1 raises it to at least 3. The allowrecall key read next
                // overrides both.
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
                this.mX.jitterSize = this.mX.getInt("jittersize", this.mX.jitterSize);
                    // Any jitter size outside 0 to 6 is reset to 3.
                    if (this.mX.jitterSize < 0 || this.mX.jitterSize > 6) {
                        this.mX.jitterSize = 3;
                    }
                this.mX.allowSpeedup = this.mX.getInt("allowspeedup", this.mX.allowSpeedup);
                
                this.mX.allowFirstDrop = this.mX.getInt("allowfirstdrop", this.mX.allowFirstDrop);
                this.mX.rtpPort = this.mX.getInt("rtpport", this.mX.rtpPort);
                this.mX.incRtpPort = this.mX.getInt("incrtpport", this.mX.incRtpPort);
                this.mX.signalingPort = this.mX.getInt("signalingport", this.mX.signalingPort);
                this.mX.disableWriteToDesktop = this.mX.getInt("disablewritetodesktop", this.mX.disableWriteToDesktop);
                this.mX.natOpenPackets = this.mX.getInt("natopenpackets", this.mX.natOpenPackets);
                this.mX.natOpenPacketsAlways = this.mX.getInt("natopenpacketsalways", this.mX.natOpenPacketsAlways);
                this.mX.streamSoundIsRtp = this.mX.getInt("streamsoundisrtp", this.mX.streamSoundIsRtp);
                // Streaming keys are read only when media streaming is allowed. Otherwise the
                // fields keep their values, and a warning is added if any of three streaming keys
                // was set.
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
                    if (this.mX.getString("sendmediain_to", "").length() > 0 || this.mX.getString("sendmediaout_to", "").length() > 0
                            || this.mX.getString("sendmedia_mode", "").length() > 0) {
                        this.mX.addWarning("WARNING,streaming " + this.mX.licenseWarning);
                    }
                }
                this.mX.natOpenPacketType = this.mX.getInt("natopenpackettype", this.mX.natOpenPacketType);
                this.mX.rejectCallsFromUnknown = this.mX.getInt("rejectcallsfromunknown", this.mX.rejectCallsFromUnknown);
                this.mX.rejectCallTo = this.mX.getInt("rejectcallto", this.mX.rejectCallTo);
                this.mX.allowReinit = this.mX.getInt("allowreinit", this.mX.allowReinit);
                this.mX.setRinstance = this.mX.getInt("setrinstance", this.mX.setRinstance);
                this.mX.setInstanceId = this.mX.getInt("setinstanceid", this.mX.setInstanceId);
                this.mX.setRoutePath = this.mX.getInt("setroutepath", this.mX.setRoutePath);
                this.mX.ciscoTest = this.mX.getInt("ciscotest", this.mX.ciscoTest);
                // Extra account lists need license level above 30, so exactly 30 is not enough.
                // Other gates in this method use 30 and 40.
                if (mX.licenseLevel > 30) {
                    this.mX.extraRegisterAccounts = this.mX.getString("extraregisteraccounts", this.mX.extraRegisterAccounts);
                    this.mX.oldFcmAccounts = this.mX.getString("oldfcmaccounts", this.mX.oldFcmAccounts);
                }
                this.mX.acceptSrvExpire = this.mX.getInt("acceptsrvexpire", this.mX.acceptSrvExpire);
                this.mX.registerInterval = this.mX.getLong("registerinterval", this.mX.registerInterval);
                this.mX.actualRegisterExpiresVal = this.mX.getLong("actualregisterexpires_val", this.mX.actualRegisterExpiresVal);
                // The divisor is parsed only when its key is present, with 2.0 as the parse
                // fallback.
                if (this.mX.getString("actualregisterexpires_div", "").length() > 0) {
                    this.mX.actualRegisterExpiresDiv = this.mX.parseFloat(this.mX.getString("actualregisterexpires_div", ""), 2.0f);
                }
                this.mX.allowList = this.mX.getString("allowlist", this.mX.allowList);
                 this.mX.blfUserList = this.mX.getString("blfuserlist", this.mX.blfUserList);
                 this.mX.presenceUserList = this.mX.getString("presenceuserlist", this.mX.presenceUserList);
                 this.mX.exContactList = this.mX.getString("excontactlist", this.mX.exContactList);
                 this.mX.authType = this.mX.getInt("authtype", this.mX.authType);
                 this.mX.newDialogForRefer = this.mX.getInt("newdialogforrefer", this.mX.newDialogForRefer);
                 this.mX.useServerDomainForRefer = this.mX.getInt("useserverdomainforrefer", this.mX.useServerDomainForRefer);
                 this.mX.allowRecordRouteComma = this.mX.getInt("allowrecordroutecomma", this.mX.allowRecordRouteComma);
                 this.mX.rrOrder = this.mX.getInt("rrorder", this.mX.rrOrder);
                 this.mX.maxLines = this.mX.getInt("maxlines", this.mX.maxLines);
                 this.mX.maxLinesEx= this.mX.getInt("maxlinesex", this.mX.maxLinesEx);
                 this.mX.maxLinesEx= this.mX.getInt("maxlineex", this.mX.maxLinesEx);
                 this.mX.maxSigStreams = this.mX.getInt("maxsigstreams", this.mX.maxSigStreams);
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
                this.mX.fineTuneHistory = this.mX.getString("finetunehistory", this.mX.fineTuneHistory);
                mX.askForWhitelist = this.mX.getInt("askforwhitelist", mX.askForWhitelist);
                mX.scheduledWakeupStarted = this.mX.getInt("scheduledwakeupstarted", mX.scheduledWakeupStarted);
                mX.serviceClassName = this.mX.getString("serviceclassname", mX.serviceClassName);
                mX.operationMode = this.mX.getInt("operation_mode", mX.operationMode);
                mX.runService = this.mX.getInt("runservice", mX.runService);
                mX.scheduledWakeup = this.mX.getInt("scheduledwakeup", mX.scheduledWakeup);
                if (this.mX.getString("dtmfpayload", "").length() > 0) {
                    this.mX.dtmfPayload = this.mX.getInt("dtmfpayload", this.mX.dtmfPayload);
                    this.mX.setCodecPayload(this.mX.dtmfPayload, -1030);
                }
                this.mX.checkViaAddress = this.mX.getInt("checkviaaddress", this.mX.checkViaAddress);
                this.mX.audioBufferLength = this.mX.getInt("audiobufferlength", this.mX.audioBufferLength);
                this.mX.enableAudioStreams = this.mX.getInt("enableaudiostreams", this.mX.enableAudioStreams);
                this.mX.debugStreaming = this.mX.getInt("debugstreaming", this.mX.debugStreaming);
                this.mX.hideUsernamePwdInput = this.mX.getBool("hideusernamepwdinput", this.mX.hideUsernamePwdInput);
                this.mX.transferDelay = this.mX.getInt("transferdelay", this.mX.transferDelay);
                this.mX.transferWithReplace = this.mX.getInt("transferwithreplace", this.mX.transferWithReplace);
                this.mX.transferWithReplace = this.mX.getInt("transfwithreplace", this.mX.transferWithReplace);
                this.mX.inverseTransfer = this.mX.getInt("inversetransfer", this.mX.inverseTransfer);
                this.mX.disconIncomingRefer = this.mX.getInt("disconincomingrefer", this.mX.disconIncomingRefer);
                this.mX.subscribeForTransfer = this.mX.getInt("subscribefortransfer", this.mX.subscribeForTransfer);
                mX.webrtcServerAddress = this.mX.getString("webrtcserveraddress", mX.webrtcServerAddress);
                this.mX.videoPortFfmpegSendTo = this.mX.getInt("video_port_ffmpegsendto", this.mX.videoPortFfmpegSendTo);
                this.mX.videoPortFfplayListen = this.mX.getInt("video_port_ffplaylisten", this.mX.videoPortFfplayListen);
                this.mX.holdOnTransfer = this.mX.getInt("holdontransfer", this.mX.holdOnTransfer);
                this.mX.unholdOnTransfer = this.mX.getInt("unholdontransfer", this.mX.unholdOnTransfer);
                this.mX.waitForTransferNotify = this.mX.getInt("waitfortransfernotify", this.mX.waitForTransferNotify);
                this.mX.musicOnHold = this.mX.getInt("musiconhold", this.mX.musicOnHold);
                this.mX.musicOnHoldFile = this.mX.getString("musiconholdfile", this.mX.musicOnHoldFile);
                this.mX.holdType = this.mX.getInt("holdtypeonhold", this.mX.holdType);
                this.mX.holdType = this.mX.getInt("holdtype", this.mX.holdType);
                this.mX.muteOnHold = this.mX.getInt("muteonhold", this.mX.muteOnHold);
                this.mX.holdExplicite = this.mX.getInt("holdexplicite", this.mX.holdExplicite);
                this.mX.defMute = this.mX.getInt("defmute", this.mX.defMute);
                this.mX.defSetMuted = this.mX.getInt("defsetmuted", this.mX.defSetMuted);
                this.mX.defSetHolded = this.mX.getInt("defsetholded", this.mX.defSetHolded);
                this.mX.defSetHoldedVideo = this.mX.getInt("defsetholdedvideo", this.mX.defSetHoldedVideo);
                this.mX.keepVideoSdpOnHold = this.mX.getInt("keepvideosdponhold", this.mX.keepVideoSdpOnHold);
                mX.allowCallRedirect = this.mX.getInt("allowcallredirect", mX.allowCallRedirect);
                this.mX.diversion = this.mX.getInt("diversion", this.mX.diversion);
                this.mX.callForwardCode = this.mX.getInt("callforwardcode", this.mX.callForwardCode);
                this.mX.autoForwardReason = this.mX.getString("autoforwardreason", this.mX.autoForwardReason);
                mX.upnpNat = this.mX.getInt("upnpnat", mX.upnpNat);
                mX.checkVolumeLevel = this.mX.getInt("checkvolumelevel", mX.checkVolumeLevel);
                mX.useCommDevice = this.mX.getInt("usecommdevice", mX.useCommDevice);
                // Comm device mode 0 selects focusAudio 1 and mode 1 selects 2. Other values leave
                // it. The focusaudio key read later overrides this.
                if (mX.useCommDevice == 0) {
                    this.mX.focusAudio = 1;
                }
                else if (mX.useCommDevice == 1) {
                    this.mX.focusAudio = 2;
                }
                // A negative disableSameCall is resolved from flags in priority order: block
                // flags, then allow flags (including restricted mode), then default-block flags.
                // If none is set it stays negative.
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
                // The explicit key is read after the flag-based defaults and wins over them.
                mX.disableSameCall = this.mX.getInt("disablesamecall", mX.disableSameCall);
                this.mX.forceReregister = this.mX.getInt("forcereregister", this.mX.forceReregister);
                this.mX.searchForLocalAddress = this.mX.getInt("searchforlocaladdress", this.mX.searchForLocalAddress);
                this.mX.acceptHoldChange = this.mX.getInt("acceptholdchange", this.mX.acceptHoldChange);
                this.mX.addContactToRoute = this.mX.getInt("addcontacttoroute", this.mX.addContactToRoute);
                this.mX.httpContentLength = this.mX.getInt("httpcontentlength", this.mX.httpContentLength);
                this.mX.playbackStreamFormat = this.mX.getInt("playbacksteamformat", this.mX.playbackStreamFormat);
                this.mX.realtimePlayback = this.mX.getInt("realtimeplayback", this.mX.realtimePlayback);
                this.mX.voiceRecording = this.mX.getInt("voicerecording", this.mX.voiceRecording);
                // Voice recording needs license level 30 and voiceRecordAllowed of at least 1.
                // Otherwise it is forced to 0 with a warning.
                if (this.mX.voiceRecording > 0 && (mX.licenseLevel < 30 || mX.voiceRecordAllowed < 1)) {
                    this.mX.voiceRecording = 0;
                    this.mX.addWarning("WARNING,voice record " + this.mX.licenseWarning);
                }
                // With an explicit voicerecording key, the stored copy is updated only when it
                // differs, which saves a write per start.
                if (this.mX.getString("voicerecording", "").length() > 0) {
                    if (this.mX.lastEpVoiceRecording != this.mX.voiceRecording) {
                        this.mX.lastEpVoiceRecording =  this.mX.voiceRecording;
                        this.mX.saveInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    }
                   
                }
                else {
                    // Without the key, a stored value below 1 is replaced by the current setting.
                    // Example: stored 0 and current 1 stores 1, but stored 2 and current 0 keeps
                    // 2. voiceRecording itself is not taken from storage here.
                    this.mX.lastEpVoiceRecording = this.mX.getInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    if (this.mX.lastEpVoiceRecording < 1 && this.mX.lastEpVoiceRecording != this.mX.voiceRecording) {
                        this.mX.lastEpVoiceRecording = this.mX.voiceRecording;
                        this.mX.saveInt("lastepvoicerecording", this.mX.lastEpVoiceRecording);
                    }
                    
                }
                this.mX.keepRecFiles = this.mX.getInt("keeprecfiles", this.mX.keepRecFiles);
                // On Android a present androidvoicerecording key sets voiceRecording to 1 or 0
                // outright. It runs after the license check above.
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
                // An upload target is set only when the trimmed value is non-empty.
                String voicerecupload = this.mX.getString("voicerecupload", "").trim();
                if (voicerecupload.length() > 0) {
                    this.mX.setVoiceRecUpload(voicerecupload);
                }
                this.mX.voiceRecFormat = this.mX.getInt("voicerecformat", this.mX.voiceRecFormat);
                this.mX.syncVoiceRec = this.mX.getInt("syncvoicerec", this.mX.syncVoiceRec);
                this.mX.maxVoiceRecDiff = this.mX.getInt("maxvoicerecdiff", this.mX.maxVoiceRecDiff);
                // Synchronized recording is forced off unless enableAudioStreams is at least 3.
                if (this.mX.enableAudioStreams < 3) {
                    this.mX.syncVoiceRec = 0;
                }
                this.mX.voiceRecordingBuff = this.mX.getInt("voicerecordingbuff", this.mX.voiceRecordingBuff);
                this.mX.voiceRecFilename = this.mX.getInt("voicerecfilename", this.mX.voiceRecFilename);
                this.mX.voiceRecordingUploadSec = this.mX.getInt("voicerecordinguploadsec", this.mX.voiceRecordingUploadSec);
                this.mX.uploadRetry = this.mX.getInt("ftpretry", this.mX.uploadRetry);
                this.mX.uploadRetry = this.mX.getInt("uploadretry", this.mX.uploadRetry);
                this.mX.httpUploadMode = this.mX.getInt("httpuploadmode", this.mX.httpUploadMode);
                this.mX.voiceRecFilenamePrefix = this.mX.getString("voicerecfilenameprefix", this.mX.voiceRecFilenamePrefix);
                this.mX.voiceRecFtpAddr = this.mX.getString("voicerecftp_addr", this.mX.voiceRecFtpAddr).trim();
                this.mX.voiceRecHttpAddr = this.mX.getString("voicerechttp_addr", this.mX.voiceRecHttpAddr).trim();
                this.mX.httpRecStreaming = this.mX.getInt("httprecstreaming", this.mX.httpRecStreaming);
                this.mX.waitForUnregister = this.mX.getLong("waitforunregister", this.mX.waitForUnregister);
                this.mX.unregExtraAccounts = this.mX.getInt("unregextraccounts", this.mX.unregExtraAccounts);
                this.mX.clearCredentialsOnUnreg = this.mX.getInt("clearcredentialsonunreg", this.mX.clearCredentialsOnUnreg);
                this.mX.disconUnregister = this.mX.getInt("disconunregister", this.mX.disconUnregister);
                this.mX.callerIdDisplay = this.mX.getInt("calleriddisplay", this.mX.callerIdDisplay);
                mX.autoUnregister = this.mX.getLong("autounregister", mX.autoUnregister);
                this.mX.rejectAction = this.mX.getInt("rejectaction", this.mX.rejectAction);
                this.mX.useHttpProxy = this.mX.getInt("usehttpproxy", this.mX.useHttpProxy);
                this.mX.useHttpProxy = this.mX.getInt("use_httpproxy", this.mX.useHttpProxy);
                this.mX.httpMode = this.mX.getInt("httpmode", this.mX.httpMode);
                this.mX.favorizeContactAddr = this.mX.getInt("favorizecontactaddr", this.mX.favorizeContactAddr);
                this.mX.fixTheContactPort = this.mX.getInt("fixthecontactport", this.mX.fixTheContactPort);
                this.mX.checkTargetBranch = this.mX.getInt("checktargetbranch", this.mX.checkTargetBranch);
                this.mX.contactAddress = this.mX.getInt("contactaddress", this.mX.contactAddress);
                this.mX.contactAddressTransport = this.mX.getInt("contactaddresstransport", this.mX.contactAddressTransport);
                this.mX.contactAddressFailback = this.mX.getInt("contactaddressfailback", this.mX.contactAddressFailback);
                this.mX.unbindBeforeReregister = this.mX.getInt("unbindbeforereregister", this.mX.unbindBeforeReregister);
                this.mX.syncIncomingSignaling = this.mX.getInt("syncincomingsignaling", this.mX.syncIncomingSignaling);
                this.mX.audioQueueMaxSize = this.mX.getInt("audioqueuemaxsize", this.mX.audioQueueMaxSize);
                this.mX.audioRecThread = this.mX.getInt("audiorecthread", this.mX.audioRecThread);
                this.mX.audioPlayThread = this.mX.getInt("audioplaythread", this.mX.audioPlayThread);
                this.mX.audioPlayThread2 = this.mX.getInt("audioplaythread2", this.mX.audioPlayThread2);
                this.mX.asyncAudioOpen = this.mX.getInt("asyncaudioopen", this.mX.asyncAudioOpen);
                this.mX.disconTransfer = this.mX.getInt("discontransfer", this.mX.disconTransfer);
                this.mX.allowVendorServices = this.mX.getInt("allowmizuservices", this.mX.allowVendorServices);
                this.mX.networkChecks = this.mX.getInt("networkchecks", this.mX.networkChecks);
                this.mX.networkChecksDomain = this.mX.getString("networkchecksdomain", this.mX.networkChecksDomain);
                mX.ppPhone = this.mX.getInt("ppphone", mX.ppPhone );
                // ppPhone sets a fixed profile and level. It also defaults portKnock and
                // handleFeKey to 1 only when they are still negative.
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
                // These keys are read after the ppPhone defaults, so explicit values win.
                mX.portKnock = this.mX.getInt("portknock", mX.portKnock);
                mX.handleFeKey = this.mX.getInt("handlefekey", mX.handleFeKey);
                this.phone.PutToDebugLog(5, "EVENT, ppphone is " + mX.intToString(mX.ppPhone) + "/" +
                        mX.intToString(mX.portKnock) + "/" + mX.intToString(mX.handleFeKey));
                this.mX.checkSubscriptionState = this.mX.getInt("checksubscriptionstate", this.mX.checkSubscriptionState );
                this.mX.ackForAuthRequest = this.mX.getInt("ackforauthrequest", this.mX.ackForAuthRequest);
                this.mX.timer = this.mX.getLong("timer", this.mX.timer);
                this.mX.timer2 = this.mX.getLong("timer2", this.mX.timer2);
                this.mX.timer3 = this.mX.getLong("timer3", this.mX.timer3);
                // timer and timer3 below 1 become 10, and timer2 outside 1 to 1000 becomes 10.
                if (this.mX.timer < 1) {
                    this.mX.timer = 10L;
                }
                if (this.mX.timer3 < 1) {
                    this.mX.timer3 = 10L;
                }
                if (this.mX.timer2 < 1 || this.mX.timer2 > 1000) {
                    this.mX.timer2 = 10L;
                }
                // A timer2 other than 10 derives idleTimeout as 12000 times timer2, so 5 gives
                // 60000. The idletimeut key read later can still override it.
                if (this.mX.timer2 != 10) {
                    this.mX.idleTimeout = 12000L * this.mX.timer2;
                }
                this.mX.mainLogicWaitMultiplier = this.mX.getInt("mainlogicwaitmultiplier", this.mX.mainLogicWaitMultiplier);
                this.mX.audioRecorder = this.mX.getInt("audiorecorder", this.mX.audioRecorder);
                this.mX.useRoutingApi = this.mX.getInt("useroutingapi", this.mX.useRoutingApi);
                this.mX.audioPlayer = this.mX.getInt("audioplayer", this.mX.audioPlayer);
                this.mX.speakerphonePlayer = this.mX.getInt("speakerphoneplayer", this.mX.speakerphonePlayer);
                this.mX.speakerphoneOutput = this.mX.getInt("speakerphoneoutput", this.mX.speakerphoneOutput);
                mX.audioManagerMode = this.mX.getInt("audiomanagermode", mX.audioManagerMode);
                mX.audioPlayerUsage = this.mX.getInt("audioplayerusage", mX.audioPlayerUsage);
                this.mX.incomingCallAlert = this.mX.getInt("incomingcallalert", this.mX.incomingCallAlert);
                this.mX.forceWifi = this.mX.getInt("forcewifi", this.mX.forceWifi);
                this.mX.honorDataSaver = this.mX.getInt("honordatasaver", this.mX.honorDataSaver);
                this.mX.honorDnd = this.mX.getInt("honordnd", this.mX.honorDnd);
                this.mX.dndExceptions= this.mX.getString("dndexceptions", this.mX.dndExceptions);
                this.mX.honorAirplane = this.mX.getInt("honorairplan", this.mX.honorAirplane);
                this.mX.aSpeakerMode = this.mX.getInt("aspeakermode", this.mX.aSpeakerMode);
                this.mX.autoUseBluetooth = this.mX.getInt("autousebluetooth", this.mX.autoUseBluetooth);
                this.mX.acceptHeader= this.mX.getString("acceptheader", this.mX.acceptHeader);
                this.mX.allowEventsHeader= this.mX.getString("alloweventsheader", this.mX.allowEventsHeader);
                mX.charsetSip = this.mX.getString("charset", mX.charsetSip);
                mX.charsetSip = this.mX.getString("charset_sip", mX.charsetSip);
                mX.charsetBytes = this.mX.getString("charset_bytes", mX.charsetBytes);
                mX.charsetMedia = this.mX.getString("charset_media", mX.charsetMedia);
                // An unsupported SIP charset is swapped for the other common one, "UTF-8" for
                // "ISO-8859-1" or the reverse. It is cleared to empty if that is unsupported too.
                if (mX.charsetSip.length() > 0) {
                    try {
                        // Charset.isSupported throws on an illegal name, for example one
                        // containing spaces. The catch below then keeps the name unchanged.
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
                // Same fallback rule for the byte charset. charset_media is taken without this
                // check.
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
                this.mX.focusAudio = this.mX.getInt("focusaudio", this.mX.focusAudio);
                this.mX.speakerMode = this.mX.getInt("speakermode", this.mX.speakerMode);
                this.mX.enableRtcp = this.mX.getBool("enablertcp", this.mX.enableRtcp);
                this.mX.enableRtcp = this.mX.getBool("rtcp", this.mX.enableRtcp);
                this.mX.enablePrack = this.mX.getBool("enableprack", this.mX.enablePrack);
                this.mX.enablePrack = this.mX.getBool("prack", this.mX.enablePrack);
                this.mX.sendSessionId = this.mX.getInt("sessionid", this.mX.sendSessionId);
                this.mX.sendSessionId = this.mX.getInt("sendsessionid", this.mX.sendSessionId);
                this.mX.sendRegistrationEvent = this.mX.getBool("sendregistrationevent", this.mX.sendRegistrationEvent);
                mX.alternateLocalPorts = this.mX.getString("alternatelocalports", mX.alternateLocalPorts);
                this.mX.hasConnect = this.mX.getBool("hasconnect", this.mX.hasConnect);
                mX.hasGui = this.mX.getBool("hasgui", mX.hasGui);
                this.mX.localAddrFromSock = this.mX.getInt("localaddrfromsock", this.mX.localAddrFromSock);
                this.mX.udpConnect = this.mX.getInt("udpconnect", this.mX.udpConnect);
                this.mX.optionsAnswer= this.mX.getInt("optionsanswer", this.mX.optionsAnswer);
                this.mX.voicemail= this.mX.getInt("voicemail", this.mX.voicemail);
                this.mX.voicemailFailed= this.mX.getInt("voicemailfailed", this.mX.voicemailFailed);
                // Only codes 741 and 914 trigger an action, and any other value is ignored. The
                // code is read with fallback 0 on every load.
                int liccode = this.mX.getInt("adbtlc", 0);
                if (liccode == 741) {
                    this.phone.API_SetBChange();
                }
                else if (liccode == 914) {
                                                        
                    this.phone.API_SetAChange(); 
                }
                // Voicemail needs license level 30 and is cleared after its key is read.
                if (mX.licenseLevel < 30) {
                    this.mX.voicemail = 0;
                }
                mX.voicemailNum= this.mX.getString("voicemailnum", mX.voicemailNum);
                // mustconnect is read after the register handling and overrides the mustConnect it
                // set.
                this.mX.mustConnect= this.mX.getBool("mustconnect", this.mX.mustConnect);
                this.mX.preferUserSettings = this.mX.getBool("preferusersettings", this.mX.preferUserSettings);
                this.mX.hasHold= this.mX.getBool("hashold", this.mX.hasHold);
                this.mX.hasMute = this.mX.getBool("hasmute", this.mX.hasMute);
                this.mX.checkSrvRecords = this.mX.getInt("checksrvrecords", this.mX.checkSrvRecords);
                this.mX.checkMultiARecords = this.mX.getInt("checkmultiarecords", this.mX.checkMultiARecords);
                this.mX.dnsCanFailover = this.mX.getInt("dnscanfailower", this.mX.dnsCanFailover);
                this.mX.dnsCanFailover = this.mX.getInt("srvcanfailower", this.mX.dnsCanFailover);
                this.mX.srvAllWeight = this.mX.getInt("srvallweight", this.mX.srvAllWeight);
                this.mX.hasRedial = this.mX.getBool("hasredial", this.mX.hasRedial);
                this.mX.refreshMixers = this.mX.getInt("refreshmixers", this.mX.refreshMixers);
                this.mX.mediaOpenRst = this.mX.getInt("mediaopenrst", this.mX.mediaOpenRst);
                this.mX.mediaOpenTimeout = this.mX.getLong("mediaopentimeout", this.mX.mediaOpenTimeout);
                this.mX.useAudioDevicePlayback = this.mX.getBool("useaudiodeviceplayback", this.mX.useAudioDevicePlayback);
                this.mX.checkMicrophone = this.mX.getInt("checkmicrophone", this.mX.checkMicrophone);
                // checkMicrophone 2 forces recording through the audio device and -1 forbids it.
                // An explicit useaudiodevicerecord key below can override either.
                if (this.mX.checkMicrophone == 2) {
                    this.mX.useAudioDeviceRecord = true;
                }
                else if (this.mX.checkMicrophone == -1) {
                    this.mX.useAudioDeviceRecord = false;
                }
                // The key is handled by its form: "true"/"false", a number from -1 to 2, or other
                // text. Other text only sets the getBool result.
                if (this.mX.getString("useaudiodevicerecord", "").length() > 0)
                {
                    this.mX.useAudioDeviceRecord = this.mX.getBool("useaudiodevicerecord", this.mX.useAudioDeviceRecord);
                    String vl = this.mX.getString("useaudiodevicerecord", "");
                    // Boolean form: checkMicrophone is adjusted so it does not contradict the
                    // flag. True with -1 becomes 0, and false with 2 becomes 1.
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
                        // Numeric form maps to flag and check level as follows: -1 to off/0, 0 to
                        // on/0, 1 to on/1, 2 to on/2.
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
                this.mX.hasConference = this.mX.getBool("hasconference", this.mX.hasConference);
                this.mX.conferenceAddAllLines = this.mX.getInt("conference_addalllines", this.mX.conferenceAddAllLines);
                this.mX.conferenceTrackLines = this.mX.getInt("conference_tracklines", this.mX.conferenceTrackLines);
                this.mX.hasAudio= this.mX.getBool("hasaudio", this.mX.hasAudio);
                mX.logToConsole = this.mX.getInt("logtoconsole", mX.logToConsole);
                mX.logcat = this.mX.getBool("logcat", mX.logcat);
                mX.systemOut = this.mX.getBool("systemout", mX.systemOut);
                mX.logQueueSize = this.mX.getInt("logquesize", mX.logQueueSize);
                this.mX.changeAudioDevImmediate = this.mX.getBool("changeaudiodevimmediate", this.mX.changeAudioDevImmediate);
                this.mX.autoAcceptPresenceRequests = this.mX.getInt("autoacceptpresencrequests", this.mX.autoAcceptPresenceRequests);
                this.mX.forceGc = this.mX.getInt("forcegc", this.mX.forceGc);
                this.mX.invRecordRoute = this.mX.getBool("invrecordroute", this.mX.invRecordRoute);
                this.mX.changeSpToRing = this.mX.getInt("changesptoring", this.mX.changeSpToRing);
                this.mX.nextCallId = this.mX.getString("nextcallid", this.mX.nextCallId);
                // nextcallid is used once. The stored value is cleared right after reading so the
                // next start does not reuse it.
                if (this.mX.nextCallId.length() > 0) {
                    this.mX.saveString("nextcallid", "");
                }
                this.mX.ringCode= this.mX.getInt("ringcode", this.mX.ringCode);
                mX.sendSessionProgress= this.mX.getInt("sendsessionprogress", mX.sendSessionProgress);
                this.mX.discCode= this.mX.getInt("disccode", this.mX.discCode);
                this.mX.disableLocalhostQuery= this.mX.getInt("disablelocalhostquery", this.mX.disableLocalhostQuery);
                this.mX.userRejectDiscCode= this.mX.getInt("userrejectdisccode", this.mX.userRejectDiscCode);
                this.mX.autoRejectDiscCode= this.mX.getInt("autorejectdisccode", this.mX.autoRejectDiscCode);
                this.mX.blockRejectCode = this.mX.getInt("blockrejectcode", this.mX.blockRejectCode);
                this.mX.keepAliveInterval= this.mX.getLong("keepaliveival", this.mX.keepAliveInterval);
                // sipkeepalive false zeroes the keep-alive interval after keepaliveival was read,
                // so it always wins.
                if (this.mX.getBool("sipkeepalive", true) == false) {
                    this.mX.keepAliveInterval = 0L;
                }
                this.mX.rtpKeepAliveInterval= this.mX.getLong("rtpkeepaliveival", this.mX.rtpKeepAliveInterval);
                this.mX.rtpKeepAliveMultiplier= this.mX.getLong("rtpkeepalivemultiplier", this.mX.rtpKeepAliveMultiplier);
                this.mX.keepAliveType= this.mX.getInt("keepalivetype", this.mX.keepAliveType);
                this.mX.reconnectOnNoKeepAlive= this.mX.getInt("reconnectonnokeepalive", this.mX.reconnectOnNoKeepAlive);
                this.mX.presenceExpire = this.mX.getLong("presenceexpiresec", this.mX.presenceExpire);
                this.mX.presenceExpire = this.mX.getLong("presenceexpire", this.mX.presenceExpire);
                this.mX.ringTimeout = this.mX.getLong("ringtimeot", this.mX.ringTimeout);
                this.mX.ringTimeout = this.mX.getLong("ringtimeout", this.mX.ringTimeout);
                this.mX.callTimeout = this.mX.getLong("calltimeout", this.mX.callTimeout);
                // A call timeout below 1 means the fixed maximum of 64800000. Otherwise the
                // configured timeout is used as the maximum.
                if (this.mX.callTimeout < 1) {
                    this.mX.maxCallDuration = 64800000L;
                }
                else {
                    this.mX.maxCallDuration = this.mX.callTimeout;
                }
                this.mX.idleTimeout = this.mX.getLong("idletimeut", this.mX.idleTimeout);
                this.mX.incomingCallPopup = this.mX.getInt("hasincomigcall", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("hasincomingcall", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("hasincomingcallpopup", this.mX.incomingCallPopup);
                this.mX.incomingCallPopup = this.mX.getInt("incomingcallpopup", this.mX.incomingCallPopup);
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
                // showConfirmDialog is modal, so the rest of loading waits until the user closes
                // the message.
                String message = this.mX.getString("messagedlg", "");
                if (message.length() > 0) {
                    JOptionPane.showConfirmDialog(null, message, "Quarivia -Message",
                        JOptionPane.DEFAULT_OPTION);
                }
                this.mX.sendMac= this.mX.getBool("sendmac", this.mX.sendMac);
                this.mX.sendSipLine = this.mX.getString("sendsipline", this.mX.sendSipLine);
                this.mX.ringtone = this.mX.getString("ringtone", this.mX.ringtone);
                this.mX.ringtoneOut= this.mX.getString("ringtoneout", this.mX.ringtoneOut);
                this.mX.playDtmfSound= this.mX.getInt("playdtmfsound", this.mX.playDtmfSound);
                this.mX.beepOnConnect= this.mX.getInt("beeponconnect", this.mX.beepOnConnect);
                this.mX.beepOnIncoming= this.mX.getInt("beeponincoming", this.mX.beepOnIncoming);
                this.mX.ringInCall= this.mX.getInt("ringincall", this.mX.ringInCall);
                this.mX.geolocation= this.mX.getInt("geolocation", this.mX.geolocation);
                this.mX.altExternPublicIp = this.mX.getInt("altexternpublicip", this.mX.altExternPublicIp);
                this.mX.extCheckLocalIp = this.mX.getInt("extchecklocalip", this.mX.extCheckLocalIp);
                this.mX.beepType= this.mX.getInt("beeptype", this.mX.beepType);
                this.mX.systemBeepType= this.mX.getInt("systembeeptype", this.mX.systemBeepType);
                this.mX.beepFrequency= this.mX.getInt("beepfrequency", this.mX.beepFrequency);
                this.mX.vadStatInterval= this.mX.getLong("vadstat_ival", this.mX.vadStatInterval);
                this.mX.enableNoMicVoiceWarning = this.mX.getInt("enablenomicvoicewarning", this.mX.enableNoMicVoiceWarning);
                
                this.mX.vadStat = this.mX.getInt("vadstat", this.mX.vadStat);
                // vadStat 1 is raised to 2 when network delay exceeds 1500.
                if (this.mX.vadStat == 1 && this.mX.getNetworkDelay() > 1500) {
                    this.mX.vadStat = 2;
                }
                // vadStat above 1 raises vad to 4, unless vad is 1 or already 4 or more. The vad
                // keys read next override this.
                if (this.mX.vadStat > 1 && this.mX.vad < 4 && this.mX.vad != 1) {
                    this.mX.vad = 4;
                }
                this.mX.vad = this.mX.getInt("alwaysvad", this.mX.vad);
                this.mX.vad = this.mX.getInt("vad", this.mX.vad);
                this.mX.forceVad = this.mX.getInt("forcevad", this.mX.forceVad);
                this.mX.vadByLine = this.mX.getInt("vadbyline", this.mX.vadByLine);
                this.mX.proximitySensor = this.mX.getInt("proximitysensor", this.mX.proximitySensor);
                this.mX.plc = this.mX.getBool("plc", this.mX.plc);
                this.mX.aec = this.mX.getInt("aec", this.mX.aec);
                // aec2 defaults to 1. Below 1, fast AEC is off. 2 or more selects mode 2, and
                // above 2 also sets aecVolume 2. Exactly 1 selects mode 2 only when aec is above
                // 2.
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
                // Fast mode 1 falls back to 2 when AEC is enabled but not available.
                if (this.mX.aecFast == 1 && this.mX.aec > 0) {
                    if (this.mX.isAecAvailable() == false) {
                        this.mX.aecFast = 2;
                    }
                }
                // The explicit aec_fast and aec_volume keys override everything derived above.
                this.mX.aecFast = this.mX.getInt("aec_fast", this.mX.aecFast);
                this.mX.aecVolume = this.mX.getInt("aec_volume", this.mX.aecVolume);
                this.mX.aecVolumeChange = this.mX.getInt("aecvolumechange", this.mX.aecVolumeChange);
                // Fast mode 1 is meaningless without AEC and is cleared.
                if (this.mX.aec < 1 && this.mX.aecFast == 1) {
                    this.mX.aecFast = 0;
                }
                this.mX.denoise = this.mX.getInt("denoise", this.mX.denoise);
                this.mX.silenceSupress = this.mX.getInt("silencesupress", this.mX.silenceSupress);
                // -1 means automatic. It becomes 0, or 1 on a slow network (delay above 1000 and
                // quality below 1) unless forcing is set to 0.
                if (this.mX.silenceSupress == -1) {
                    this.mX.silenceSupress = 0;
                    if (this.mX.getNetworkDelay() > 1000) {
                        if (this.mX.getNetworkQuality() < 1 && this.mX.silenceSupressForce != 0) {
                            this.phone.PutToDebugLog(5, "EVENT, auto enable silence supress on slow network");
                            this.mX.silenceSupress = 1;
                        }
                    }
                }
                // The force value is read after the automatic choice. 0 and 1 override
                // silenceSupress, and other values leave it.
                this.mX.silenceSupressForce = this.mX.getInt("silencesupressforce", this.mX.silenceSupressForce);
                if (this.mX.silenceSupressForce == 0) {
                    this.mX.silenceSupress = 0;
                }
                else if (this.mX.silenceSupressForce == 1) {
                    this.mX.silenceSupress = 1;
                }
                // The slow network level is only ever raised to 3 here, never lowered.
                if (mX.slowNetworkLevel  < 3) {
                    if (this.mX.getNetworkDelay() > 2000) {
                        mX.slowNetworkLevel = 3;
                    }
                }
                this.mX.agc = this.mX.getInt("agc", this.mX.agc);
                this.mX.denoise = this.mX.getInt("denoise", this.mX.denoise);
                // The fallback is the final silenceSupress, not the current fast value. A missing
                // key copies the main setting.
                this.mX.silenceSupressFast = this.mX.getInt("silencesupress_fast", this.mX.silenceSupress);
                this.mX.agc = this.mX.getInt("agc", this.mX.agc);
                this.mX.agcFast = this.mX.getInt("agc_fast", this.mX.agcFast);
                // Below level 3, an unavailable AEC clears aec, denoise, silence suppression and
                // AGC. This runs after all their keys, so the keys cannot turn them back on. Level
                // 3 or more is kept.
                if (this.mX.aec < 3) {
                    if (this.mX.isAecAvailable() == false) {
                        this.phone.PutToDebugLog(5, "EVENT, aeccfg aec dis 0");
                        this.mX.aec = 0;
                        this.mX.denoise = 0;
                        this.mX.silenceSupress = 0;
                        this.mX.agc = 0;
                    }
                }
                this.mX.codecFrameCount= this.mX.getInt("codecframecount", this.mX.codecFrameCount);
                this.mX.useLastRecvFrameCount = this.mX.getInt("uselastrecvframecount", this.mX.useLastRecvFrameCount);
                this.mX.ptime= this.mX.getInt("ptime", this.mX.ptime);
                this.mX.incCodecFrameCount= this.mX.getInt("inccodecframecount", this.mX.incCodecFrameCount);
                this.mX.incCodecFrameCountHttp= this.mX.getInt("inccodecframecounthttp", this.mX.incCodecFrameCountHttp);
                this.mX.autoServerSelect = this.mX.getBool("autoserverselect", this.mX.autoServerSelect);
                this.mX.hasVolume = this.mX.getInt("hasvolume", this.mX.hasVolume);
                // "false" clears the volume control. "true" raises it to at least 1 and keeps a
                // higher level.
                String volcontrol = this.mX.getString("displayvolumecontrols", "");
                if (volcontrol.equalsIgnoreCase("false")) {
                    this.mX.hasVolume = 0;
                }
                else if (volcontrol.equalsIgnoreCase("true")) {
                    if (this.mX.hasVolume < 1) {
                        this.mX.hasVolume  = 1;
                }
            }
                int hasChatOld  = this.mX.getInt("haschat", -2);
                int textMessaging = this.mX.getInt("textmessaging", -2);
                // textmessaging wins whenever it is -1 or more. The legacy haschat key is used
                // only when textmessaging is absent, and both use -2 as the marker for not set.
                if (textMessaging >= -1) {
                    mX.textMessagingMode = textMessaging;
                }
                else {
                    // Legacy haschat maps 0 to 0, 1 to 3, 2 to 5, 3 to 6 and 4 to -1. Other values
                    // keep the current mode.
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
                // A negative displayChat is resolved here: 1 when chat display is preferred, and 0
                // without GUI, when hidden by default, or on Android. Otherwise it stays negative.
                if (mX.displayChat < 0) {
                    if (mX.preferChatDisplay) {
                        mX.displayChat = 1;
                    }
                    else if (mX.hasGui == false || mX.hideChatByDefault || mX.isAndroid) {
                        mX.displayChat = 0;
                }
            }
                this.mX.hasCall= this.mX.getInt("hascall", this.mX.hasCall);
                this.mX.volumeIcons= this.mX.getInt("volumeicons", this.mX.volumeIcons);
                this.mX.pwdEncrypted = this.mX.getInt("pwdencrypted", this.mX.pwdEncrypted);
                mX.encryptionMethod = this.mX.getInt("encryptionmethod", mX.encryptionMethod);
                mX.encryptionSeries = this.mX.getInt("encryptionseries", mX.encryptionSeries);
                // Series initialization runs only for series above 1.
                if (mX.encryptionSeries > 1) {
                    this.mX.initEncryptionSeries();
                }
                this.mX.aecRecBuffCount = this.mX.getInt("aecrecbuffcount", this.mX.aecRecBuffCount);
                this.mX.secondaryStatus = this.mX.getInt("secondarystatus", this.mX.secondaryStatus);
                this.mX.stats = this.mX.getInt("stats", this.mX.stats);
                this.mX.stats = this.mX.getInt("jsscripstats", this.mX.stats);
                this.mX.stats2 = this.mX.getInt("stats2", this.mX.stats2);
                this.mX.rtpStat = this.mX.getInt("rtpstat", this.mX.rtpStat);
                this.mX.sipMsgNotifications = this.mX.getInt("sipmsgnotifications", this.mX.sipMsgNotifications);
                this.mX.quariviaToJsMode = this.mX.getInt("webphonetojsmode", this.mX.quariviaToJsMode);
                this.mX.keepDeviceAwakeInCall = this.mX.getInt("keepdeviceawakeincall", this.mX.keepDeviceAwakeInCall);
                this.mX.httpSessionTimeout = this.mX.getLong("httpsessiontimeout", this.mX.httpSessionTimeout);
                this.mX.aecFilterLength = this.mX.getInt("aecfilterlength", this.mX.aecFilterLength);
                this.mX.playSideAec = this.mX.getInt("playsideaec", this.mX.playSideAec);
                this.mX.checkIfSdpReceived = this.mX.getInt("checkifsdpreceived", this.mX.checkIfSdpReceived);
                this.mX.autoCfgSave = this.mX.getInt("autocfgsave", this.mX.autoCfgSave);
                this.mX.asyncFileSave= this.mX.getInt("asyncfilesave", this.mX.asyncFileSave);
                // When automatic config saving is off, jCheckBox1 is hidden.
                if (this.mX.autoCfgSave == 0) {
                    this.phone.jCheckBox1.setVisible(false);
                }
                
                this.mX.unlockPhone= this.mX.getBool("unlockphone", this.mX.unlockPhone );
                this.mX.multilineGui = this.mX.getBool("multilinegui", this.mX.multilineGui);
                this.mX.handleAppletStop = this.mX.getBool("handleappletstop", this.mX.handleAppletStop);
                this.mX.cpuAlwaysPartialLock = this.mX.getBool("cpualwayspartiallock", this.mX.cpuAlwaysPartialLock);
                this.mX.cpuPartialLock = this.mX.getBool("cpupartiallock", this.mX.cpuPartialLock);
                this.mX.autoMute= this.mX.getInt("automute", this.mX.autoMute );
                this.mX.disableTransferRequests = this.mX.getInt("disabletransferrequests", this.mX.disableTransferRequests );
                this.mX.strictSsrc= this.mX.getInt("strictssrc", this.mX.strictSsrc );
                this.mX.acceptSettingsFromSip= this.mX.getInt("acceptsettingsfromsip", this.mX.acceptSettingsFromSip );
                this.mX.enableAutoAccept = this.mX.getInt("enableautoaccept", this.mX.enableAutoAccept );
                // Legacy autoaccept applies only when enableautoaccept is absent. true gives 3 and
                // any other value 1.
                if (this.mX.getString("autoaccept", "").length() > 0 && this.mX.getString("enableautoaccept", "").length() < 1) {
                    if (this.mX.getBool("autoaccept", false) == true) {
                        this.mX.enableAutoAccept = 3;
                    }
                    else {
                        this.mX.enableAutoAccept = 1;
                }
            }
                this.mX.autoAcceptDelay= this.mX.getInt("autoacceptdelay", this.mX.autoAcceptDelay);
                // Headers are lowercased with mX.locale for comparison. autoacceptheader is read
                // last and wins.
                this.mX.autoAcceptHeader = this.mX.getString("autoacceptsipheader", this.mX.autoAcceptHeader ).toLowerCase(mX.locale);
                this.mX.autoAcceptHeader = this.mX.getString("autoacceptheader", this.mX.autoAcceptHeader ).toLowerCase(mX.locale);
                this.mX.autoIgnore= this.mX.getInt("autoignore", this.mX.autoIgnore);
                this.mX.checkNativeCall= this.mX.getInt("checknativecall", this.mX.checkNativeCall );
                mX.nativeCallIntegration= this.mX.getInt("nativecallintegration", mX.nativeCallIntegration );
                this.mX.hideAutoCalls= this.mX.getInt("hideautocalls", this.mX.hideAutoCalls );
                this.mX.hideAutoCalls= this.mX.getInt("hideautocall", this.mX.hideAutoCalls );
                this.mX.useNativeAudio= this.mX.getInt("usenativeaudio", this.mX.useNativeAudio );
                this.mX.preinitWinAudio= this.mX.getInt("preinitwinaudio", this.mX.preinitWinAudio);
                mX.checkVolumeSettings= this.mX.getInt("checkvolumesettings", mX.checkVolumeSettings);
                mX.separateChatDiag= this.mX.getInt("separatechatdiag", mX.separateChatDiag );
                mX.notifyChatId= this.mX.getInt("nitifychatid", mX.notifyChatId );
                mX.notifyChatId= this.mX.getInt("notifychatid", mX.notifyChatId );
                this.mX.rejectOnPhoneBusy = this.mX.getInt("rejectonphonebusy", this.mX.rejectOnPhoneBusy);
               // Applied only when the key is present. Note the inverted sense: 0 enables
               // rejectOnBusy and any other value disables it.
               if (this.mX.getString("rejectonvoipbusy", "").length() > 0) {
                   int rejectonvoipbusy = this.mX.getInt("rejectonvoipbusy", 3);
                   // 3 is resolved by network delay. 770 or more gives 1, which does not reject,
                   // and less gives 0, which rejects.
                   if (rejectonvoipbusy == 3) {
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
               this.mX.callForwardOnBusy = this.mX.getString("callforwardonbusy", this.mX.callForwardOnBusy).trim();
               this.mX.callForwardAlways = this.mX.getString("callforwardalways", this.mX.callForwardAlways).trim();
               this.mX.callForwardOnNoAnswer = this.mX.getString("callforwardonnoanswer", this.mX.callForwardOnNoAnswer).trim();
               this.mX.callForwardOnNoAnswerTimeout = this.mX.getInt("callforwardonnoanswertimeout", this.mX.callForwardOnNoAnswerTimeout);
               this.mX.allowTransferNotConnectedCalls = this.mX.getBool("allowtransfernotconnectedcalls", this.mX.allowTransferNotConnectedCalls);
               // rejectonbusy is read after rejectonvoipbusy and overrides it.
               this.mX.rejectOnBusy = this.mX.getBool("rejectonbusy", this.mX.rejectOnBusy);
               this.mX.maxSimCalls = this.mX.getInt("maxsimcalls", this.mX.maxSimCalls);
               this.mX.autoHold = this.mX.getInt("autohold", this.mX.autoHold);
               this.mX.detectDtmf= this.mX.getInt("detectdtmf", this.mX.detectDtmf );
               
            // A preset overriding forwarding and auto-answer fields together. -1 (the fallback)
            // and values above 5 change nothing.
            int autoanswer_forward = this.mX.getInt("autoanswer_forward", -1);
            if (autoanswer_forward >= 0) {
                // 0 and 1 clear all forwards and ignoring. 0 disables auto-answer with accept
                // level 1, and 1 enables auto-answer with accept level 3.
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
                     // 2 forwards always, filling the always target from the busy target, then the
                     // alternate, then the no-answer target.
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
                     // 3 moves the target into the alternate slot, taken from the always target or
                     // else the busy target, and clears always.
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
                     // 4 and 5 clear the always and alternate targets but keep the no-answer
                     // target. They set ignore mode 1 or 2.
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
            // A positive xdidchange counts down by one per load and is saved back. Example: 3 is
            // saved as 2, and it reaches 0 after three loads.
            mX.xdidChange = this.mX.getInt("xdidchange", mX.xdidChange);
            if (mX.xdidChange > 0) {
                mX.xdidChange = mX.xdidChange - 1;
                this.mX.saveInt("xdidchange", mX.xdidChange);
            }
            this.mX.recAudioBuffers = this.mX.getInt("recaudiobuffers", this.mX.recAudioBuffers);
            this.mX.recAudioMode = this.mX.getInt("recaudiomode", this.mX.recAudioMode);
            // The later keys win, and notificationevents has the last word.
            this.mX.notificationEvents =  this.mX.getInt("polling", this.mX.notificationEvents);
            this.mX.notificationEvents =  this.mX.getInt("jsscriptpoll", this.mX.notificationEvents);
            this.mX.notificationEvents =  this.mX.getInt("notificationevents", this.mX.notificationEvents);
            // The default is captured after all aliases, so it records the final configured value.
            this.mX.notificationEventsDefault = this.mX.notificationEvents;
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
            this.mX.dtmfMode = this.mX.getInt("dtmfmode", this.mX.dtmfMode);
            this.mX.dtmfWait = this.mX.getInt("dtmfwait", this.mX.dtmfWait);
            this.mX.dtmfDuration = this.mX.getInt("dtmfduration", this.mX.dtmfDuration);
            this.mX.callReceiver =  this.mX.getInt("callreceiver", this.mX.callReceiver);
            // -2 marks backgroundcalls as absent and leaves callReceiver as read above.
            int backgroundcalls = this.mX.getInt("backgroundcalls", -2);
           
            // -1 sets -1, 0 sets 1 unless callReceiver is already 0, and 1 sets 2. Other values
            // change nothing.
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
            this.mX.pushType =  this.mX.getInt("pushtype", this.mX.pushType);
            this.mX.infoContentType = this.mX.getString("infocontenttype", this.mX.infoContentType);
            this.mX.infoContentType = this.mX.getString("contenttype", this.mX.infoContentType);
            this.mX.infoContentType = this.mX.getString("customcontenttype", this.mX.infoContentType);
            this.mX.sendEarlyDtmf =  this.mX.getInt("sendearlydtmf", this.mX.sendEarlyDtmf);
            this.mX.pcmaEncMode =  this.mX.getInt("pcmaencmode", this.mX.pcmaEncMode);
            this.mX.mediaTimeout =  this.mX.getLong("mediatimeout", this.mX.mediaTimeout);
            // Without a media timeout, the notify setting falls back to 0 and not to its current
            // value.
            if (this.mX.mediaTimeout < 1) {
                this.mX.mediaTimeoutNotify =  this.mX.getInt("mediatimeoutnotify", 0);
        }
            else {
                this.mX.mediaTimeoutNotify =  this.mX.getLong("mediatimeoutnotify", this.mX.mediaTimeoutNotify);
            }
            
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
            this.mX.dnsLookup =  this.mX.getInt("dnslookup", this.mX.dnsLookup);
            this.mX.saveDnsResults =  this.mX.getInt("savednsresults", this.mX.saveDnsResults);
            this.mX.waitForClose =  this.mX.getInt("waitforclose", this.mX.waitForClose);
            mX.destroyMode =  this.mX.getInt("destroymode", mX.destroyMode);
            mX.shutdownHook =  this.mX.getInt("shudownhook", mX.shutdownHook);
            this.mX.tlsPolicy =  this.mX.getInt("tlspolicy", this.mX.tlsPolicy);
            this.mX.tlsClientCertType = this.mX.getString("tlsclientcerttype", this.mX.tlsClientCertType);
            this.mX.tlsClientCertFile = this.mX.getString("tlsclientcertfile", this.mX.tlsClientCertFile);
            this.mX.tlsClientCertPass = this.mX.getString("tlsclientcertpass", this.mX.tlsClientCertPass);
            this.mX.tlsContext = this.mX.getString("tlscontext", this.mX.tlsContext);
            this.mX.sipDomain = this.mX.getString("sipdomain", this.mX.sipDomain);
            mX.ssidVal = this.mX.getString("ssidval", mX.ssidVal);
            this.mX.increasePriority= this.mX.getBool("increasepriority", this.mX.increasePriority);
            // The same offlinechat key is read twice, once as a number and once as trimmed text.
            mX.offlineChat =  this.mX.getInt("offlinechat", mX.offlineChat);
            mX.offlineChatText = this.mX.getString("offlinechat", mX.offlineChatText).trim();
            mX.chatAcceptAsOk=  this.mX.getInt("chatacceptasok", mX.chatAcceptAsOk);
            mX.base64Chat = this.mX.getInt("base64chat", mX.base64Chat);
            this.mX.useNativeAudioTurnedOffAt =  this.mX.getInt("usenativeaudioturnedoffat", this.mX.useNativeAudioTurnedOffAt);
            this.mX.sendEarlyAck = this.mX.getInt("sendearlyack", this.mX.sendEarlyAck);
            
            // "true" gives 5 and "false" gives 2. In these two cases earlymedia is never read.
            String cmdval = this.mX.getString("sendearlymedia", "");
            if (cmdval.equals("true")) {
                this.mX.sendEarlyMedia = 5;
                
            }
            else if (cmdval.equals("false")) {
                this.mX.sendEarlyMedia = 2;
            }
            else {
                // A number n of 0 or more is stored as 0 when n is 0 and as n+3 otherwise. For
                // example 1 gives 4 and 2 gives 5. A negative value leaves the field unchanged.
                int snedearlymedia = this.mX.getInt("sendearlymedia", -1);
                if (snedearlymedia >= 0)
                {
                    if (snedearlymedia > 0) {
                        snedearlymedia = snedearlymedia + 3;
                    }
                    this.mX.sendEarlyMedia = snedearlymedia;
                }
               // earlymedia is read in this branch only and overrides sendearlymedia without the
               // +3 shift.
               this.mX.sendEarlyMedia = this.mX.getInt("earlymedia", this.mX.sendEarlyMedia);
            }
           
        
    }
            catch (Throwable ii) {
                // A failure anywhere in the large block lands here. Every field after the failing
                // read keeps the value it had before this call, and initError becomes 3.
                this.mX.initError = 3;
                this.mX.logError(3, "init 0" ,ii);
            }

    }

}
