package quarivia;

//this class will apply the configuration or settings to the phone on startup or restart

public class ConfigInitializer
{
    QuariVia phone = null;  //the main class of the application
    PhoneCore settings = null;	//our storage for all other global variables to be shared between classes
    
    //apply the config parameters on init
    private void applyConfig2() 
    {
        // step marks progress for the logged error, so "(3)" means InitJSObj threw and "(4)" means
        // loading the volume settings threw.
        int step = 0;
        
        try {
            step = 1;
            if (phone == null) //our main phone class
            {
                step = 2;
                settings.logMessage(1, "ERROR, wp is null on init");
                // This returns from the whole method, so autocall and server setup are skipped as
                // well.
                return;
            }
            step = 3;
            
            phone.InitJSObj();
            
            step = 4;

            //restore the volume settings
            phone.LoadVolumeSettings(true);
            phone.LoadVolumeSettings(false);
            
        } catch (Throwable throwable) {
            settings.logError(3, "init 43434 (" + PhoneCore.intToString(step) + ")", throwable);
            
        }
        // A non-empty "call" value takes precedence over "autocall". The default is true when
        // configuredLevel is above 1, false when it is 1, and the current auto_call otherwise.
        try
        {
            //now we incoporate the autocall
            if (settings.configuredLevel > 0)
            {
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
            	phone.auto_call = settings.getBool("call",phone.auto_call);
            }
            else
            {
            	phone.auto_call = settings.getBool("autocall",phone.auto_call);
            } 
        }
        catch (Throwable throwable5)
        {
        }
        // An exception anywhere in this block leaves the remaining settings unapplied, such as
        // proxy, callto and usernames, and it is dropped without logging.
        try
        {
            //include the upper servers into the server list if it holds the "uppersrv" marker
            if ( (settings.upperServer.length() > 0) && (PhoneCore.serverList.length() > 0) &&
            		(PhoneCore.serverList.indexOf(settings.upperServer) < 0) && (PhoneCore.serverList.indexOf("uppersrv") >= 0) )
            {
            	// Entries are comma separated. For example, "uppersrv" with upper server
            	// "Srv.Example" becomes "uppersrv,srv.example,".
            	PhoneCore.serverList = PhoneCore.serverList + "," + settings.upperServer.toLowerCase(PhoneCore.locale) + ",";
            }
            
            if ( (PhoneCore.upperServerAddr.length() > 0) &&( PhoneCore.serverList.length() > 0) &&
            		(PhoneCore.serverList.indexOf(PhoneCore.upperServerAddr) < 0) && (PhoneCore.serverList.indexOf("uppersrv") >= 0) )
            {
            	PhoneCore.serverList = PhoneCore.serverList + "," + PhoneCore.upperServerAddr.toLowerCase(PhoneCore.locale) + ",";
            }
            
            String serverAddrUser = settings.getString("serveraddress_user", "").trim();
            // The lookup order is serveraddress_orig, then serveraddress, then serveraddress_user.
            // defaultServerAddr is the default for the first two.
            String serverAddrOrig = settings.getString("serveraddress_orig", PhoneCore.defaultServerAddr).trim();

            //if the original value is blank, fall back to the serveraddress and then to the user value
            if (serverAddrOrig.trim().length() < 1)
            {
                serverAddrOrig = settings.getString("serveraddress", PhoneCore.defaultServerAddr).trim();
                if (serverAddrOrig.trim().length() < 1)
                {
                	serverAddrOrig = serverAddrUser;
                }
            }

            // A value under "s63g45" replaces the address chosen above.
            String serverAddr = settings.getString("s63g45", serverAddrOrig).trim();
            
            if ((serverAddr.length() > 0) && (serverAddr.equalsIgnoreCase("mizu")))
            {
                //this special value points to the voip. subdomain of the configured domain
                serverAddr = "voip."+settings.domain;
            }
            
            // This is reset first so a restart clears the flag left by an earlier run.
            phone.wrongserveraddress = false;
            
            // The "ENTER " and "SERVERADDRESS" checks are case-sensitive prefix matches, so "ENTER
            // YOUR SERVER" matches but "enter your server" does not.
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
                settings.logMessage(1, "ERROR, the serveraddress is not configured");
                phone.SetStatusText("Serveraddress is not configured");
            }
            // 0 means no local reference was found, 1 to 7 name the branch below that found it,
            // and -1 is set later when the proxy is a real address. Only the first matching branch
            // runs.
            int localRefSource = 0;  //tells which value was found to be a local reference (not an IP or domain)
            
            //a value without '.' or ':' is not an IP or domain, but some local reference
            if (  (serverAddrUser.length() > 0) && (serverAddrUser.indexOf(".") < 0) && (serverAddrUser.indexOf(":") < 0) )
            {
                localRefSource = 1; 
                settings.resolvedHost = settings.resolveHostValue(serverAddrUser);
            } else
            if (  (serverAddr.length() > 0) && (serverAddr.indexOf(".") < 0) && (serverAddr.indexOf(":") < 0) )
            {
                localRefSource = 2; 
                settings.resolvedHost = settings.resolveHostValue(serverAddr);
            } else
            if ((settings.upperServer.length() > 0) && (settings.upperServer.indexOf(".") < 0) && (settings.upperServer.indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 3; 
                settings.resolvedHost = settings.resolveHostValue(settings.upperServer);
            } else
            if ((PhoneCore.upperServerAddr.length() > 0) && (PhoneCore.upperServerAddr.indexOf(".") < 0) && (PhoneCore.upperServerAddr.indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 4; 
                settings.resolvedHost = settings.resolveHostValue(PhoneCore.upperServerAddr);
            } else
            if ((settings.getStored("serveraddress").length() > 0) && (settings.getStored("serveraddress").indexOf(".") < 0) && (settings.getStored("serveraddress").indexOf(":") < 0) )
            {
                localRefSource = 5; 
                settings.resolvedHost = settings.resolveHostValue(settings.getStored("serveraddress"));
            } else
            if ((settings.getStored("upperserver").length() > 0) && (settings.getStored("upperserver").indexOf(".") < 0) && (settings.getStored("upperserver").indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 6; 
                settings.resolvedHost = settings.resolveHostValue(settings.getStored("upperserver"));
            } else
            if ((settings.getStored("upperserverdomain").length() > 0) && (settings.getStored("upperserverdomain").indexOf(".") < 0) && (settings.getStored("upperserverdomain").indexOf(":") < 0) && (PhoneCore.upperServerLevel > 0) )
            {
                localRefSource = 7; 
                settings.resolvedHost = settings.resolveHostValue(settings.getStored("upperserverdomain"));  
            } else
            if (serverAddrUser.length() > 0)
            {
                settings.resolvedHost = settings.resolveHostValue(serverAddrUser);
            } else
            if (serverAddr.length() > 0)
            {
                settings.resolvedHost = settings.resolveHostValue(serverAddr);
            } else
            if (settings.upperServer.length() > 0)
            {
                settings.resolvedHost = settings.resolveHostValue(settings.upperServer);
            } else
            if (PhoneCore.upperServerAddr.length() > 0)
            {
                settings.resolvedHost = settings.resolveHostValue(PhoneCore.upperServerAddr);
            }  
            

            if (!settings.isBlank(serverAddr) && settings.isBlank(serverAddrUser) )
            {
            	serverAddr = serverAddrUser;
            }
            
            if (PhoneCore.fallbackServerAddr.length() > 0 && (!settings.preferFallback || (serverAddr.length() < 1)))
            {
                serverAddr = PhoneCore.fallbackServerAddr;
            }
 
            //if it is still not valid, we can restore to the primary, hard-coded serveraddress
            if (!settings.isBlank(serverAddr) && settings.isBlank(PhoneCore.defaultServerAddr))
            {
            	serverAddr = PhoneCore.defaultServerAddr;
            }
           
            if ((settings.upperProvUrl.length() > 0) && (PhoneCore.upperServerLevel > 0) )
            {
                //fill them with upper and primary server values
                if (!settings.isBlank(settings.upperServer) && settings.isBlank(PhoneCore.upperServerAddr))
                {
                	settings.upperServer = PhoneCore.upperServerAddr;
                    settings.logMessage(5, "EVENT, upper server set1 to " + settings.upperServer);
                }
                else if (!settings.isBlank(settings.upperServer) && settings.isBlank(PhoneCore.secondaryUpperServer) && (PhoneCore.upperServerLevel > 1) )
                {
                	settings.upperServer = PhoneCore.secondaryUpperServer;
                    settings.logMessage(5, "EVENT, upper server set2 to " + settings.upperServer );
                }
            }
            
            String proxyAddr = settings.getString("proxyaddress", PhoneCore.defaultProxyAddr).trim();
           
            // indexOf > 0 means a proxy that starts with '.' or ':' is not treated as a real
            // address.
            if ( (localRefSource>0) && (serverAddr.length() > 0) && (serverAddr.indexOf(".") < 0) && (serverAddr.indexOf(":") < 0) 
            		&& (proxyAddr.length() > 0) && ( (proxyAddr.indexOf(".") > 0) || (proxyAddr.indexOf(":") > 0) ))
            {            
                //the proxyaddress is an IP or domain, so the local reference of the serveraddress is not used for autoprovisioning
            	localRefSource = -1;
            }
            settings.provisionStatus = 0;
            // provisionStatus ends as 0 (no provisioning), 1 or 2 (provisionFromServer with
            // false,true,2), or 3 and up (with true,false,1). It is 4 when both server and proxy
            // are set, 3 when provisionLevel is 3 or more, when an upper provisioning URL and
            // server exist at upperServerLevel 2 or more, or when resolvedHost differs from a
            // non-empty stored lastopcode. For example, a local reference with provisionLevel 1
            // and nothing else set stays 1.
            if (PhoneCore.provisionLevel > 0 && (localRefSource > 0 || PhoneCore.provisionLevel >= 2))
            {
            	settings.provisionStatus = 1;
            	if (PhoneCore.provisioningDisabled || settings.provisionMode == 1 )
            	{
            		settings.provisionStatus = 0;
            		
            	} else
                if (!settings.isBlank(serverAddr) && !settings.isBlank(proxyAddr))
                {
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
                	settings.lastOpcode = settings.getStored("lastopcode");
                    if ((settings.lastOpcode.length() > 0) && !settings.resolvedHost.equals(settings.lastOpcode))
                    {
                    	settings.provisionStatus = 3;
                    }
                }
                
                // Only 3 is lowered to 2, so an upper provisioning URL moves that case to the
                // second call; 4 is never lowered and always takes the first call.
                if (settings.provisionStatus == 3 && settings.upperProvUrl.length() > 0)
                {
                	settings.provisionStatus = 2;
                }

                settings.logMessage(5, "EVENT, autoprovisioning check " + PhoneCore.intToString(PhoneCore.provisionLevel) + " " + PhoneCore.intToString(settings.provisionStatus) + " " +
                		PhoneCore.intToString(localRefSource) + " " + serverAddr + " " + settings.upperServer);
                if (settings.provisionStatus >= 3)
                {
                  	settings.provisionFromServer(settings.resolvedHost, true, false, 1);
                    // A non-empty provisionedAddr counts as success: the provisioned address
                    // replaces serverAddr and the status is capped at 1.
                    if (settings.provisionedAddr.length() > 0)
                    {
                        if (settings.provisionStatus > 1)
                        	settings.provisionStatus = 1;
                        serverAddr = settings.provisionedAddr;
                        settings.logMessage(5, "EVENT, upperserver after autoprovisioning a is: " + serverAddr);
                    } else
                    {
                    	settings.logMessage(1, "ERROR, autoprovisioning failed");
                        phone.SetStatusText("Autoprovisioning failed");
                        settings.logMessage(5, "EVENT, upperserver after autoprovisioning b is: " + serverAddr);
                        
                    }
                } else
                if (settings.provisionStatus >= 1)
                {                      
                	settings.provisionFromServer(settings.resolvedHost, false, true, 2);
                    if (settings.provisionedAddr.length() > 0)
                    {
                        if (settings.provisionStatus > 1)
                        	settings.provisionStatus = 1;
                        serverAddr = settings.provisionedAddr;
                        settings.logMessage(5, "EVENT, upperserver after autoprovisioning c is: " + serverAddr);
                    } else
                    {
                        settings.logMessage(5, "EVENT, upperserver after autoprovisioning d is: " + serverAddr);  
                    }
                }
            }
            
            // Provisioning may have set serverAddr, so it is checked again here. An empty address
            // only sets the flag, without status text.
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
                settings.logMessage(1, "ERROR, the serveraddress is not configured correctly");
                phone.SetStatusText("Serveraddress is not configured correctly");
            }
            
            //a server on the configured domain forces transport type 7
            if ( serverAddr.indexOf(settings.domain) >= 0)
            {
                // Types 3 and above are kept, lower types become 7, and the retry minimum is
                // raised to at least 40.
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
                	settings.logMessage(5, "EVENT,set iswsptrt1 to " + PhoneCore.intToString(PhoneCore.transportType) );
                }
            } else
            if (PhoneCore.transportType == 7 && PhoneCore.defaultTransport >= 0)
            {
                PhoneCore.transportType = PhoneCore.defaultTransport;
                if (settings.debugLevel >= 5)
                {
                	settings.logMessage(5, "EVENT,set iswsptrt2 to " + PhoneCore.intToString(PhoneCore.transportType) );
                }
            }
            
            // Initialise the serving gateway, both the older and the newer parameter names are read
            PhoneCore.gatewayDomainAndPort = settings.getString("gateway", PhoneCore.gatewayDomainAndPort).trim();
            PhoneCore.gatewayDomainAndPort = settings.getString("trough_serverdomainandport", PhoneCore.gatewayDomainAndPort).trim();
            PhoneCore.gatewayAddr = settings.getString("gatewayaddr", PhoneCore.gatewayAddr).trim();
            PhoneCore.gatewayAddr = settings.getString("trough_serveraddr", PhoneCore.gatewayAddr).trim();
            
           
            // This reads the same key as proxyAddr above. Because it is copied into
            // defaultProxyAddr, the equality check below holds whenever "proxyaddress" is set.
            PhoneCore.defaultProxyAddr = settings.getString("proxyaddress", PhoneCore.defaultProxyAddr).trim();

            phone.cfgproxyaddress = settings.getString("proxyaddress","").trim();
            // The order is proxyaddress, then sipproxy, then defaultProxyAddr.
            if (phone.cfgproxyaddress.length() < 1)
            {
            	phone.cfgproxyaddress = settings.getString("sipproxy","").trim();
            }
            if (phone.cfgproxyaddress.length() < 1) {
            	phone.cfgproxyaddress = PhoneCore.defaultProxyAddr;
            }
            
            // A callto already in the field is kept.
            if (PhoneCore.callto.length() > 0 && phone.GetFieldCallto().length() < 1)
            {
            	phone.SetFieldCallto(PhoneCore.callto, true);
            }
            
            //use the configured proxy unless a fallback server overrides it with a different proxy
            if (phone.cfgproxyaddress.length() > 0 && ( (PhoneCore.fallbackServerAddr.length() < 1) || (phone.cfgproxyaddress.equalsIgnoreCase(PhoneCore.defaultProxyAddr)) ))
            {
            	phone.usr_proxydomainandport = phone.cfgproxyaddress;
                phone.origproxyaddress = phone.usr_proxydomainandport;
            }
            
            if (settings.transportProtocol == 2)
            {
                //this transport uses port 5061
                if (phone.cfgproxyaddress.length() > 0 && !settings.isIpAddress(phone.cfgproxyaddress)) {
                	phone.cfgproxyaddress = settings.appendPort(phone.cfgproxyaddress, 5061);
                }
                if (phone.usr_proxydomainandport.length() > 0 && !settings.isIpAddress(phone.usr_proxydomainandport)) {
                	phone.usr_proxydomainandport = settings.appendPort(phone.usr_proxydomainandport, 5061);
                }
                // The server only gets the port when no proxy is configured.
                if (serverAddr.length() > 0 && !settings.isIpAddress(serverAddr) && phone.cfgproxyaddress.length() < 1) {
                    serverAddr = settings.appendPort(serverAddr, 5061);
                }
            }
            
            // An empty serverAddr leaves the server field unchanged.
            if (serverAddr.length() > 0) {
                phone.SetFieldServer(serverAddr, true, 2);
            }
            if (settings.defaultUsername.length() > 0) {
                phone.SetFieldUsername(settings.defaultUsername);
            }
                     
            //clear the cached username or sipusername if it equals its old value while the two differ
            String cachedUsername = settings.trimUser(settings.getString("username", ""));
            String cachedSipUsername = settings.trimUser(settings.getString("sipusername", ""));
            String oldUsername = settings.getString("oldusername", "");
            String oldSipUsername = settings.getString("oldsipusername", "");
            // For example, with username "bob", sipusername "alice" and both old values "alice",
            // the username was changed, so the stale sipusername and its old copy are cleared.
            if ( (cachedUsername.length() > 0) && (cachedSipUsername.length() > 0) && !cachedUsername.equals(cachedSipUsername) && (oldUsername.length() > 0) && (oldSipUsername.length() > 0) && (oldUsername.equals(oldSipUsername)) )
            {
                //we need to decide in which direction change has been made
                if (oldUsername.equals(cachedSipUsername))
                {
                    phone.PutToDebugLog(5, "EVENT,clear old cached sipusername " + cachedSipUsername );
                    settings.putString("sipusername", "");
                    settings.putString("oldsipusername", "");
                } else
                if (oldUsername.equals(cachedUsername))
                {
                    phone.PutToDebugLog(5, "EVENT,clear old cached username " + cachedUsername );
                    settings.putString("username", "");
                    settings.putString("oldusername", "");
                } 
            }
               
            //authusername is the authentication username, the username is the callerid, presentation username of the caller
            String fieldUsername = phone.GetFieldUsername();
            // The username lookup order is "t47r41", then "username", then "callerid", then the
            // current field value.
            String callerId = settings.trimUser(settings.getString("callerid", fieldUsername));
            String configUsername = settings.trimUser(settings.getString("username", callerId));
            String username = settings.getString("t47r41",configUsername).trim();
            
            //the placeholder values of an unconfigured form are ignored
            if (username.equals("USERNAME") && (settings.getStored("password").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                username = "";
            }
          
            phone.SetFieldUsername(username);
           
            phone.GetFieldAuthusername();
            String sipUsername = settings.trimUser(settings.getString("sipusername", phone.GetFieldAuthusername()));
            // "authusername" overrides "sipusername", which falls back to the current auth field.
            String authUsername = settings.trimUser(settings.getString("authusername", sipUsername));
            
            if (authUsername.equals("USERNAME") && (settings.getStored("password").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                authUsername = username;
            }
            
            if (authUsername.equals("USERNAME") && (settings.getStored("password").equals("PASSWORD")) && (settings.storedPassword.length() < 1))
            {
                authUsername = "";
            }
           
            //a different callerid becomes the username and the username becomes the authusername
            if ( (authUsername.equals(username) || (authUsername.length() < 1)) && (settings.getString("callerid", username).length() > 0) )
            {
            	String newCallerId = settings.trimUser(settings.getString("callerid", username));
                if (!newCallerId.equals(username))
                {
                	authUsername = username;
                	username = newCallerId;
                    phone.SetFieldUsername(username);
                }
            }
            
            phone.SetFieldAuthusername(authUsername);
            
            settings.pendingVersion = -1;
            
            phone.PutToDebugLog(5, "EVENT,sipusername (auth) is " + authUsername );
            phone.PutToDebugLog(5, "EVENT,username (callerid) is " + username);
            phone.PutToDebugLog(5, "EVENT,callto is " + PhoneCore.callto + " " + phone.GetFieldCallto() );
            
            // The display name keeps the current field value when the key is unset.
            phone.SetFieldDisplayname(settings.getString("displayname", phone.GetFieldDisplayname()));
        } catch (Throwable throwable14)
        {
        }
     
        
    }
    
         
    
}
