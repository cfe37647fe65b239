package quarivia;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.Timer;

//Class for applying configuration settings and configuring the softphone for operation
public class ConfigInitializer {

quarivia_2 phone=null;

PhoneCore settings=null;

/**
 * Applies configuration to the phone's fields and GUI in separate try blocks, so a failure in one
 * block is swallowed and the later blocks still run. The fixed values near the end run after the
 * configured ones, so they override them.
 */
private void applyStartupSettings() {
    try {
		PhoneCore.appUrl=settings.getParamOrDefault("wphoneappurl",PhoneCore.appUrl); //Application url

		settings.realm=settings.getParamOrDefault("realm",settings.realm); //Possible realm setting
        settings.privacy=settings.getParamOrDefault("privacy",settings.privacy); //Call privacy
        settings.pReferredIdentity=settings.getParamOrDefault("p_referred_identity",
				settings.pReferredIdentity); //Referred by identity
        settings.pAssertedIdentity=settings.getParamOrDefault("p_asserted_identity",
				settings.pAssertedIdentity); //Asserted identity
		settings.remotePartyId = settings.getParamOrDefault("remote_party_id", settings.remotePartyId); //Remote party id

		settings.md5Auth=settings.getParam("md5"); //MD5 user-pwd encoding?

		// The literal MD5AUTH, in any case, counts as no md5 setting.
		if (settings.md5Auth.equalsIgnoreCase("MD5AUTH")) settings.md5Auth="";//MD5 user-pwd encoding?

		settings.quariviaToJs=settings.getParamOrDefault("webphonetojs","webphonetojs"); //QuariViaToJS extension?

		// A non-empty md5 setting clears the password field and skips all password parameters.
		if (settings.md5Auth.length()>0) {
			phone.SetFieldPwd("");
		} else {
			String ufx=settings.getParamOrDefault("password",settings.defaultPassword); //Configuration fixed password?
			// A "f83bgg63sp" value replaces "password" when both are given.
			ufx=settings.getParamOrDefault("f83bgg63sp",ufx).trim();

			// The literal pair PASSWORD/USERNAME is treated as an unfilled template, so the
			// password is emptied and the field contents are used instead.
			if (ufx!=null&&ufx.equals("PASSWORD")&&settings
					.getParam("username").equals("USERNAME")) ufx=""; //Default config

			if (ufx!=null) ufx=ufx.trim();

			// Decoding runs only for a positive passwordEncoding. The value is otherwise used as
			// given.
			if (settings.passwordEncoding>0)  ufx= //Decoded password
				settings.decodePassword(false,ufx);

			if (ufx==null||ufx.length()<1) ufx=phone.GetFieldPwd(); //If no password from config use password field contents
			    phone.SetFieldPwd(ufx);//Set fixed password instead of the normal one
		}
    } catch (Throwable t) {;}
	try {  //Possible input field contents from configuration
		// Mode 1 resolves to 2 in client mode and 3 otherwise. This must happen before the volume
		// block below reads volumeControlMode.
		if (settings.volumeControlMode==1) settings.volumeControlMode=(settings
				.clientMode?2:3);
		// Each later source replaces the earlier one when present: field, then defaultCallto, then
		// "callto", "destination", "to" and "nwn7a3plgt". For example, callto=100 and to=200 gives
		// 200.
		String ufx=phone.GetFieldCallto();
		if (settings.defaultCallto.length()>0) ufx=settings.defaultCallto;
		ufx=settings.getParamOrDefault("callto",ufx);
		ufx=settings.getParamOrDefault("destination",ufx);
		ufx=settings.getParamOrDefault("to",ufx);
		ufx=settings.getParamOrDefault("nwn7a3plgt", ufx);
		// Set whenever the resulting value is non-empty, including when it is just the existing
		// field content.
		if (ufx.length()>0) phone.hascalltosetting=true; //Call setting came from configuration
		phone.SetFieldCallto(ufx,true);
	} catch (Throwable t) {;}
    try {  //If configured then turn off unnecessary buttons
		if (settings.callButtonsDisabled) {
		  phone.button2.setEnabled(false);
		  phone.jButton15.setEnabled(false);
		  phone.jButton13.setEnabled(false);
		}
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
		// Outside client mode all four buttons are hidden. In client mode, level n keeps the first
		// n of jButton20, 21, 22 and 24, so level 2 shows only 20 and 21.
		if (! settings.clientMode) {
		  phone.jButton20.setVisible(false);
		  phone.jButton21.setVisible(false);
		  phone.jButton22.setVisible(false);
		  phone.jButton24.setVisible(false);
		} else { 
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
        // Runs after the compact/non-compact block, so it overrides the server visibility set
        // there.
        if (PhoneCore.hideServer) { //No server on GUI
			try {
				phone.label4.setVisible(false); //Server
				phone.field_server.setVisible(false); //Server
			} catch (Throwable t) {;}
		}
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
		  if (settings.volumeControlMode==3) {
		    phone.jSlider1.setVisible(false); //Volume controls
		    phone.jSlider2.setVisible(false); //Volume controls
		    phone.jLabel2.setVisible(false);
		    phone.jLabel3.setVisible(false);
		    if (settings.audioMode>=2&&PhoneCore.guiEnabled) { //Set speaker-microphone icons
		      try {
                // A missing resource gives a null URL, and ImageIcon then throws, so the catch
                // hides both buttons.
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
		    phone.jSlider3.setVisible(false); //Volume controls
		    phone.jSlider4.setVisible(false); //Volume controls
	       	phone.jButton26.setVisible(false);
		    phone.jButton27.setVisible(false);
		  }
		}
		// platformType -1 is excluded. Values up to 4 hide jButton15 and jButton13.
		if ((PhoneCore.platformType!=-1)&&(PhoneCore.platformType<=4)) {
		    phone.jButton15.setVisible(false);
		    phone.jButton13.setVisible(false);
		} else {
			if ((PhoneCore.platformType==4)||(PhoneCore.platformType==5)) {
				phone.jButton13.setText("SMS");
			}
		}
		if (settings.callButtonLevel<2) {
		  phone.jButton14.setVisible(false);
		  phone.button2.setVisible(false);
		}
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
	if (! PhoneCore.debugUi) {
	    phone.jTextArea1.setVisible(false);
	    phone.button5.setVisible(false);
	    phone.button3.setVisible(false);
	    phone.button4.setVisible(false);
	    phone.jTextArea1.setVisible(false);
	    phone.jScrollPane1.setVisible(false);
	}
	try {
	  // Unless keepEnteredServer is set, the fixed server replaces any entered one. The field is
	  // disabled so it cannot be edited.
	  if (PhoneCore.fixedServer.length()>0) { //Set fixed server name
	    if (!settings.keepEnteredServer
			|| phone.GetFieldServer().length()<1) { //Only set fixed server when allowed or no server name set yet
	      phone.SetFieldServer(PhoneCore.fixedServer,true,4);
		  phone.field_server.setEnabled(false);
	    }
	  }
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
	  // Applied last and only into an empty field, so fixed and configured servers take priority.
	  if (PhoneCore.storedServer.length()>0) { //Set any stored servername when not set elsewhere specifically
	       if (phone.GetFieldServer().length()<1) { 
	         phone.SetFieldServer(PhoneCore.storedServer,true,5);
		   }
	  }
	 } catch (Throwable t) {};
	 if (phone.logframe!=null) {
       // Shown when logWindowLevel is above 2. At level 2 it also needs logLevel and logDetail
       // above 2, and none of service, applet, headless, embedded or minimized.
       if ((PhoneCore.logWindowLevel>1)&&(
			   (PhoneCore.logWindowLevel>2)||(
			settings.logLevel>2&&settings
					.logDetail>2&&
			(!PhoneCore.runningAsService)&&(!PhoneCore.runningAsApplet)&&(!PhoneCore.runningHeadless)&&(
					!PhoneCore.runningEmbedded)&&(!PhoneCore.runningMinimized)))) {
	      try {
		    phone.logframe.setVisible(true);
	      } catch (Throwable t) {;};
       }
     }
      try { //Custom timer functions activator
        // runtimerdone is 1 while the first tick and the timer are set up and 2 once the timer has
        // started.
        phone.runtimerdone=1;
	    if (! phone.wpthreadrunning) phone.QuariviaTick();
		int jn=settings.timerInterval; //Customized main timer frequency?
	    // A timerInterval below 1 means automatic: 40 ms while registrationStatus is 0 and a
	    // registrar exists, otherwise 100 ms. The Swing Timer delay is in milliseconds.
	    if (jn<1) { //Set timer frequency
		  if ((settings.registrationStatus==0)&&(settings.registrar!=null)) {
		    jn=40;
		  } else {
	         jn=100; //Medium main timer handling frequency
		  }
		}
		settings.activeTimerInterval=jn; //Main timer frequency updated
        phone.maintimer=new Timer(jn,new TimerListener(
			phone));
        phone.maintimer.start(); // Custom timer functions activated
        phone.runtimerdone=2;
	    if (PhoneCore.guiEnabled) phone.TranslateGUI();
      } catch (Throwable t) {;}
	 try {
		 new BackgroundTask(settings,46);
	} catch (Throwable t) {;}
	 try {
	   phone.PutToDebugLog(3,"EVENT,"+PhoneCore.appName+" init finished2");
       // Status values 2 to 4 are kept. Anything below 2 or from 5 up is reset to 2.
       if ((phone.modulestatus<2)||(
			   phone.modulestatus>=5)) phone.modulestatus=2; //Application fully initialized
	 } catch (Throwable t) {settings.logException(2, "phone.autoactions",t);}
	}

}
