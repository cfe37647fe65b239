package quarivia;

import java.awt.Color;
import javax.swing.UIManager;

// Reads stored settings and applies codec, echo, noise and gain choices, codec levels,
// and the look and feel and colours of the phone window.
public class ConfigInitializer {

    //main phone window
    PhoneForm phone = null;
    //settings manager for saving/restoring phone configuration
    PhoneCore settings = null;
    /**
     * Applies stored settings in stages. Each stage has its own try, so a failure keeps what
     * earlier stages set and later stages still run. Only the codec-level stage logs its failure.
     * Look and feel and colours are applied only when PhoneCore.customLook is set.
     */
    private void applySettings(){
        try{
            // A throw anywhere in this block skips the rest of it, including the codecMode default
            // below.
            PhoneCore.codec = settings.getString("codec", PhoneCore.codec);
            // An empty value is not pushed to the window, and the current window codec stays.
            if (PhoneCore.codec.length()>0) phone.SetCodec(PhoneCore.codec);
            PhoneCore.prefCodec = settings.getString("prefcodec", PhoneCore.prefCodec);
            if (PhoneCore.prefCodec.length()>0) phone.SetPrefCodec(PhoneCore.prefCodec);
            PhoneCore.vCodec = settings.getString("vcodec", PhoneCore.vCodec);
            // "video_codec" is read after "vcodec", so it wins when both are stored. If it is
            // absent, the value from "vcodec" remains.
            PhoneCore.vCodec=settings.getString("video_codec", PhoneCore.vCodec);
            if (PhoneCore.vCodec.length()>0) phone.SetVCodec(PhoneCore.vCodec);
            PhoneCore.prefVCodec = settings.getString("prefvcodec", PhoneCore.prefVCodec);
            // Same precedence as above: "video_prefcodec" overrides "prefvcodec".
            PhoneCore.prefVCodec=settings.getString("video_prefcodec", PhoneCore.prefVCodec);
            if (PhoneCore.prefVCodec.length()>0) phone.SetPrefVCodec(PhoneCore.prefVCodec);
            // A codecMode of 0 is replaced with 2.
            if (settings.codecMode==0) settings.codecMode=2;
        }catch(Throwable e){
        }
        try{
            // The default of -1 marks the key as absent and leaves plcOn unchanged. 0 turns it
            // off, and any positive value turns it on.
            settings.plcOrig = settings.getInt("plc_orig",-1);
            if (settings.plcOrig>=0) {
                if (settings.plcOrig<1) settings.plcOn=false;
                else settings.plcOn=true;
            }
            // plcSaved records the result after the stored value is applied.
            settings.plcSaved=settings.plcOn;
            settings.denoiseOrig = settings.getInt("denoise_orig",settings.denoiseOrig);
            settings.agcOrig = settings.getInt("agc_orig",settings.agcOrig);
            settings.aecCalc = settings.getInt("doaeccalculated",settings.aecCalc);
            settings.aecOrig = settings.getRaw("aec_orig");
            // "aectype" takes precedence over "aec_orig". The raw aec_orig value is used only as
            // the fallback.
            settings.aecOrig = settings.getString("aectype",settings.aecOrig);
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
                // A list with only unrecognised tokens, such as "xyz", falls back to default.
                if (!use_default && !use_disabled && !use_software && !use_hardware && !use_fast && !use_volume) use_default=true;
                // Default overrides every other choice. With "auto,hardware" the hardware token is
                // ignored.
                if (use_default==true) { use_disabled=false; use_software=false; use_hardware=false; use_fast=false; use_volume=false;}
                // Disabled is dropped when any other choice is also present. With "0,software" the
                // result is software.
                if (use_disabled==true && (use_default==true || use_software==true || use_hardware==true || use_fast==true || use_volume==true )) use_disabled=false; 
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 1");
                // Both modes start at 0. A list with only hardware, fast or volume tokens leaves
                // aecOrigMode at 0, so aecMode ends at 0 below.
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
                // Fast and hardware exclude each other, and fast wins. Volume is independent of
                // both. Disabled clears all three. Under default, aecFast and aecNative keep their
                // earlier values until the check further down.
                if (use_disabled==true){
                    settings.aecFast=0;
                    settings.aecNative=0;
                    settings.aecVol=0;
                } else if (use_fast==true){
                    settings.aecFast=2;
                } else if (use_hardware==true){
                    settings.aecNative=2;
                }
                if (use_volume==true){
                    settings.aecVol=2;
                }
                // Only aecOrigMode 1 (default) goes through the heuristics. 0 means off and 2
                // (software) means on. The order matters: aecCalc paired with the sign of aecLevel
                // is checked first, then |aecLevel| >= 18, then aecCalc alone, then |aecLevel| >=
                // 9, then getLevel(). Example: aecLevel 20 with aecCalc 2 skips the aecCalc==2
                // pair (level not <= 0) and turns AEC off at >= 18.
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
                // Under default only, an aecFast or aecNative value of 1 is resolved to 0 or 2
                // from getLevel(), and 0 or 2 are kept as they are. Example: aecMode 1 with level
                // 900 gives aecFast 0. aecMode 0 with level 800 gives aecFast 2.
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
                    if (settings.aecNative==1){
                        if (settings.getLevel()>550){
                            settings.aecNative=2;
                        } else settings.aecNative=0;
                    }
                }
            }
            // Runs only when the denoise_orig key holds a value. Mapping: up to 0 gives off, 3 or
            // more gives mode 2, 2 gives mode 1, and 1 picks automatically from getLevel(). The
            // native setting follows the mode unless hardwareMedia is 1.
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
            // Uses the same mapping as denoise. In the automatic case, the thresholds are 1550 and
            // 1100 with AEC on and 1550 and 1300 with it off.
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
                        if (settings.getLevel()>1550) settings.agcMode=2;
                        else if (settings.getLevel()>1100) settings.agcMode=1;
                        else settings.agcMode=0;
                }  else if (settings.getLevel()>1550) settings.agcMode=2;
                    else if (settings.getLevel()>1300) settings.agcMode=1;
                    else settings.agcMode=0;
            }
            // Logs the resolved values in one line so the automatic choices can be checked.
            phone.PutToDebugLog(5,"EVENT, autovalues "
                    +"aec: "+PhoneCore.levelName(settings.aecMode)
                    +", aecfast: "+PhoneCore.levelName(settings.aecFast)
                    +", aecvol: "+PhoneCore.levelName(settings.aecVol)
                    +", aecnative: "+PhoneCore.levelName(settings.aecNative)
                    +", aecorig: "+PhoneCore.levelName(settings.aecOrigMode)
                    +", agc: "+PhoneCore.levelName(settings.agcMode)
                    +", denoise: "+PhoneCore.levelName(settings.denoiseMode)
                    +", plc: "+PhoneCore.boolName(settings.plcOn)
                    );
        }catch(Throwable e){
        }
        try{
            // autoTune above 0 forces tuning, below 0 defers to PhoneCore.autoTuneFlag, and 0
            // disables it.
            boolean do_autotune=false;
            if (settings.autoTune>0) do_autotune=true;
            else if (settings.autoTune<0){
                if (PhoneCore.autoTuneFlag==true) do_autotune=true;
            }
            // The caps apply only when tuning is on, one of these levels is above 1, isReady()
            // holds and geLevel is above 0. The levels below are then limited to at most 1.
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
            // An inactive state turns AEC, denoise, AGC and adLevel off. This overrides all the
            // automatic choices made above.
            if (settings.isActive()==false){
                phone.PutToDebugLog(5,"EVENT, aeccfg aec dis 10");
                settings.aecMode=0;
                settings.denoiseMode=0;
                settings.adLevel=0;
                settings.agcMode=0;
            }
            // Network-quality gating applies only when serverdomainandport does not contain
            // domainKey. Thresholds differ per level: below 30, below 40, or 20 and under. Some
            // also require qualityLevel below 2.
            if (phone.serverdomainandport.indexOf(settings.domainKey)<0){
                if (PhoneCore.netQuality<30) settings.levelG729=0;
                if (PhoneCore.netQuality<40) settings.levelJn=0;
                if (PhoneCore.netQuality<40) settings.levelKa=0;
                if (PhoneCore.netQuality<=20) settings.levelVad =0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelBa=0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelRt=0;
                if (PhoneCore.netQuality<40 && PhoneCore.qualityLevel<2) settings.levelHb=0;
                if (PhoneCore.netQuality<=20 && PhoneCore.qualityLevel<2) settings.levelBw =0;
                // The assignments below this call run after resetLevels(), so keep this order when
                // moving lines.
                settings.resetLevels();
                if (PhoneCore.netQuality<=20) settings.levelGsm =0;
                if (PhoneCore.netQuality<40) settings.fastFlag=false;

                if (PhoneCore.netQuality<40) settings.levelLr=0;
                // Since levelLr is already 0 below 40, this test only matters for netQuality 40 to
                // 49.
                if (PhoneCore.netQuality<50 && settings.levelLr>0 && PhoneCore.uLevel!=3 
                    && PhoneCore.nnMode!=4
                    && PhoneCore.productName.equalsIgnoreCase("mizudroid")==false
                    && PhoneCore.productName.equalsIgnoreCase("mizuphone")==false
                    && settings.isMizu()==false
                ) settings.levelLr=0;
                if (PhoneCore.netQuality<=20) settings.levelFu=0;
                if (PhoneCore.axLevel<1) settings.allowFlag=false;
            }
            // The saved and paired values are copied after the gating, so they reflect it. These
            // copies also overwrite the caps applied earlier to levelZc, levelGr, levelLj, levelJh
            // and levelWe. Example: levelJn 2 is capped to 1 earlier, and levelZc is then set from
            // levelJn here.
            settings.vadSaved=settings.levelVad;
            settings.levelZc=settings.levelJn;
            settings.levelGr=settings.levelKa;
            settings.bwSaved=settings.levelBw;
            settings.levelLj=settings.levelBa;
            settings.levelJh=settings.levelRt;
            settings.levelWe=settings.levelHb;
            // Load failures come last and override every earlier choice for these levels. The
            // paired copies were taken before this.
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
                    // Only a value of 2 counts as enabled for this check. If none of the listed
                    // levels is 2, levelFq is forced to 2 and levelFx is raised to at least 1.
                    settings.levelFq=2;
                    if (settings.levelFx<1) settings.levelFx=1;
            }
        }catch(Throwable ld){
            // This is the only stage that logs its failure.
            settings.log(3,"init 0002",ld);
        }
        // LoadSettings runs after the codec and AEC values are set and before the window is
        // styled.
        if (settings.loadOnStart) phone.LoadSettings();
        if (PhoneCore.customLook) {
            try{
                // Unrecognised names leave the look and feel unchanged. "platform" and "system"
                // act the same. If setLookAndFeel fails, the error is swallowed and the current
                // look stays.
                String lf = settings.getString("lookandfeel","").trim();
                if (lf.length()>0){
                    if (lf.equalsIgnoreCase("motif"))
                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.motif.MotifLookAndFeel");
                    else if (lf.equalsIgnoreCase("nimbus")){
                        // Nimbus is looked up by name among the installed looks. If it is not
                        // installed, nothing changes.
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
            // Each colour group has its own try, so a bad value in one group does not stop the
            // others.
            try{
                String color = settings.getString("color_background","");
                phone.color_background=color;
                // A black background switches the default text colour to white so label5 stays
                // readable.
                if (color!=null && color.toLowerCase(PhoneCore.locale).equalsIgnoreCase("black")) {
                    phone.deftextcolor = Color.white;
                    phone.label5.setForeground(phone.deftextcolor);
                }
                // parseColor receives the current colour as its fallback, so input it cannot parse
                // keeps the widget as it was.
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
            // The raw colour string is stored on the window even when it is empty. Empty leaves
            // the labels untouched.
            try{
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
                    phone.field_username.setForeground(settings.parseColor(color,phone.field_username.getBackground()));
                    phone.field_server.setForeground(settings.parseColor(color,phone.field_server.getBackground()));
                    phone.field_password.setForeground(settings.parseColor(color,phone.field_password.getBackground()));
                    phone.field_callto.setForeground(settings.parseColor(color,phone.field_callto.getBackground()));
                }
            } catch(Throwable ce){
            }
            try{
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
                // In settings mode this button is relabelled for device selection.
                if (PhoneCore.isSettingsMode()){
                    phone.jButton23.setText("Settings");
                    phone.jButton23.setToolTipText("Select audio and video device");
                }
                // The comparison is by identity with the fallback object. Status colours are
                // turned off only when parseColor returns something other than that same
                // Color.yellow, so an empty value keeps them on.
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
}
