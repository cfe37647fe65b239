package quarivia;
import java.awt.*;
import java.net.*;
import java.util.*;
import javax.swing.*;

public class QuariVia extends JFrame {
    boolean API_Accept(int p0, int p1, int p2, int p3, int p4) { return false; }
    boolean API_AddContact(String p0) { return false; }
    boolean API_AddLog(int p0, String p1) { return false; }
    boolean API_AddToBlacklist(String p0) { return false; }
    boolean API_AddToWhitelist(String p0) { return false; }
    boolean API_AddVideo(int p0, int p1, int p2) { return false; }
    boolean API_AudioDevice() { return false; }
    boolean API_Call(int p0, String p1, int p2, int p3, int p4) { return false; }
    boolean API_CallEx(int p0, String p1, int p2) { return false; }
    boolean API_CanShowLicKeyUserInput() { return false; }
    boolean API_CapabilityRequest(String p0, String p1) { return false; }
    String API_Chat(String p0) { return ""; }
    boolean API_CheckBLF(String p0) { return false; }
    boolean API_CheckConnection() { return false; }
    boolean API_CheckPresence(String p0) { return false; }
    boolean API_CheckVoicemail(int p0) { return false; }
    boolean API_ClearCredentials() { return false; }
    boolean API_Conf(String p0) { return false; }
    boolean API_ConfEx(int p0, String p1, boolean p2, int p3) { return false; }
    boolean API_DelContact(String p0) { return false; }
    boolean API_DelSettings(int p0) { return false; }
    boolean API_DisableBLF(String p0) { return false; }
    boolean API_Dtmf(int p0, String p1) { return false; }
    boolean API_ED137PTT(int p0, int p1, int p2) { return false; }
    boolean API_EnterLicKey(String p0) { return false; }
    boolean API_Exit() { return false; }
    boolean API_ExitEx() { return false; }
    boolean API_Forward(int p0, String p1) { return false; }
    int API_GetAccountRegState(String p0, String p1, String p2, String p3, boolean p4, boolean p5) { return 0; }
    String API_GetAccountRegStateString(String p0, String p1, String p2, String p3, boolean p4, boolean p5) { return ""; }
    String API_GetAltWorkdir() { return ""; }
    String API_GetAudioDevice(int p0) { return ""; }
    String API_GetAudioDeviceList(int p0) { return ""; }
    String API_GetBindir() { return ""; }
    String API_GetBlacklist() { return ""; }
    String API_GetBuildNumber() { return ""; }
    String API_GetCallerID(int p0) { return ""; }
    String API_GetConfigHash() { return ""; }
    String API_GetContact(String p0) { return ""; }
    String API_GetContactName(String p0) { return ""; }
    String API_GetContactPhone(String p0) { return ""; }
    String API_GetContactPresence(String p0) { return ""; }
    String API_GetContactPresenceStr(String p0) { return ""; }
    String API_GetContactSIP(String p0) { return ""; }
    String API_GetContactSpeedDial(String p0) { return ""; }
    String API_GetContacts() { return ""; }
    int API_GetCurrentConnectedCallCount() { return 0; }
    String API_GetDeviceID() { return ""; }
    String API_GetDiscReasonText(String p0) { return ""; }
    String API_GetExeVersion() { return ""; }
    String API_GetGlobalStatus() { return ""; }
    String API_GetIncomingDisplay(int p0) { return ""; }
    String API_GetIncomingVideoEndpoint(int p0) { return ""; }
    String API_GetLastCallDetails() { return ""; }
    String API_GetLastRecInvite() { return ""; }
    String API_GetLastRecSIPMessage(String p0) { return ""; }
    String API_GetLastSentInvite() { return ""; }
    int API_GetLine() { return 0; }
    String API_GetLineDetails(int p0) { return ""; }
    String API_GetLineParameter(int p0, String p1) { return ""; }
    int API_GetLineStatus(int p0) { return 0; }
    String API_GetLineStatusText(int p0) { return ""; }
    String API_GetLogPath() { return ""; }
    String API_GetMySIPURI(boolean p0) { return ""; }
    String API_GetParameter(String p0) { return ""; }
    String API_GetPresenceStatus() { return ""; }
    String API_GetProfileStatusText(String p0) { return ""; }
    String API_GetRegFailReason(boolean p0) { return ""; }
    String API_GetSDPField(int p0, String p1) { return ""; }
    String API_GetSIPHeader(int p0, String p1) { return ""; }
    String API_GetSIPHeaderInternal(int p0, String p1) { return ""; }
    String API_GetSIPMessage(int p0, int p1, int p2) { return ""; }
    int API_GetStatus(int p0, int p1) { return 0; }
    String API_GetVersion() { return ""; }
    String API_GetVideoDevice() { return ""; }
    String API_GetVideoDeviceList(int p0, boolean p1) { return ""; }
    String API_GetVideoEndpoint(int p0) { return ""; }
    int API_GetVolume(int p0, int p1) { return 0; }
    String API_GetWhitelist() { return ""; }
    String API_GetWorkdir() { return ""; }
    boolean API_GuiStarted() { return false; }
    String API_HTTPGet(String p0) { return ""; }
    String API_HTTPKeepAlive() { return ""; }
    String API_HTTPPost(String p0, String p1) { return ""; }
    String API_HTTPReq(String p0, String p1) { return ""; }
    String API_HTTPReqAsync(String p0, String p1) { return ""; }
    String API_HTTPReqAsyncFavafone(String p0, String p1) { return ""; }
    boolean API_Hangup(int p0, String p1) { return false; }
    boolean API_HasLicenseLimit() { return false; }
    boolean API_Hold(int p0, boolean p1) { return false; }
    boolean API_Hold(int p0, int p1, int p2) { return false; }
    boolean API_HoldChange(int p0) { return false; }
    boolean API_Ignore(int p0) { return false; }
    boolean API_Info(int p0, String p1) { return false; }
    boolean API_IsEncrypted() { return false; }
    boolean API_IsInCall() { return false; }
    boolean API_IsIncomingVideo() { return false; }
    boolean API_IsMuted(int p0) { return false; }
    boolean API_IsNewBrowserConnection() { return false; }
    boolean API_IsOnHold(int p0) { return false; }
    boolean API_IsOnline() { return false; }
    boolean API_IsRegistered() { return false; }
    boolean API_IsRegisteredEx() { return false; }
    boolean API_IsSpeaking() { return false; }
    boolean API_JSSendTest(int p0) { return false; }
    boolean API_LcExpired() { return false; }
    String API_LoadFile(String p0) { return ""; }
    String API_LoadFileRemote(String p0) { return ""; }
    String API_LoadFileRemoteSync(String p0) { return ""; }
    boolean API_MightStop() { return false; }
    boolean API_Mute(int p0, boolean p1, int p2) { return false; }
    boolean API_MuteEx(int p0, boolean p1, int p2) { return false; }
    boolean API_NATKeepAlive(String p0) { return false; }
    boolean API_NeedRatingRequest() { return false; }
    boolean API_NewUser(String p0) { return false; }
    String API_NextCallID(String p0) { return ""; }
    boolean API_NoUnregister() { return false; }
    boolean API_NumExists() { return false; }
    boolean API_PlaySound(int p0, String p1, int p2, boolean p3, boolean p4, boolean p5, int p6, String p7, boolean p8) { return false; }
    String API_Poll() { return ""; }
    String API_PollSync() { return ""; }
    boolean API_PushContactlist(String p0) { return false; }
    boolean API_RTPHeaderExtension(int p0, int p1, String p2) { return false; }
    boolean API_ReStart() { return false; }
    boolean API_RecFiles_Clear() { return false; }
    boolean API_RecFiles_Del() { return false; }
    boolean API_RecFiles_Upload() { return false; }
    boolean API_RecFiles_UploadEx(String p0, String p1) { return false; }
    boolean API_Record(int p0) { return false; }
    boolean API_Register(String p0, String p1, String p2, String p3, String p4) { return false; }
    boolean API_RegisterEx(String p0) { return false; }
    boolean API_RegisterNoParam() { return false; }
    boolean API_Reject(int p0) { return false; }
    boolean API_RejectEx(int p0, String p1) { return false; }
    boolean API_RequestStatus() { return false; }
    boolean API_SaveFile(String p0, String p1) { return false; }
    boolean API_SaveFileRemote(String p0, String p1) { return false; }
    boolean API_ScreenShare(String p0) { return false; }
    boolean API_ScreenShareAccept(String p0) { return false; }
    boolean API_ScreenShareReject(String p0) { return false; }
    boolean API_SendChat(int p0, String p1, String p2, String p3, int p4) { return false; }
    boolean API_SendChatIsComposing(int p0, String p1) { return false; }
    boolean API_SendSIP(String p0) { return false; }
    boolean API_SendSIPMessage(int p0, String p1, String p2, String p3, String p4) { return false; }
    boolean API_SendSMS(int p0, String p1, String p2, int p3) { return false; }
    boolean API_SendUSSD(int p0, String p1, String p2) { return false; }
    boolean API_ServerInit(String p0) { return false; }
    boolean API_SetAChange() { return false; }
    boolean API_SetAudioDevice(int p0, String p1, int p2) { return false; }
    boolean API_SetBChange() { return false; }
    boolean API_SetBlacklist(String p0) { return false; }
    boolean API_SetContact(String p0, String p1) { return false; }
    boolean API_SetContactName(String p0, String p1) { return false; }
    boolean API_SetContactPhone(String p0, String p1) { return false; }
    boolean API_SetContactSIP(String p0, String p1) { return false; }
    boolean API_SetContactSpeedDial(String p0, String p1) { return false; }
    boolean API_SetContacts(String p0) { return false; }
    boolean API_SetCredentials(String p0, String p1, String p2, String p3, String p4) { return false; }
    boolean API_SetCredentialsMD5(String p0, String p1, String p2, String p3) { return false; }
    boolean API_SetDIDChange(String p0, String p1, String p2) { return false; }
    boolean API_SetLine(int p0) { return false; }
    boolean API_SetLineEx(String p0) { return false; }
    boolean API_SetLineParameter(int p0, String p1, String p2, int p3) { return false; }
    boolean API_SetParameter(String p0, String p1) { return false; }
    boolean API_SetParameters(String p0) { return false; }
    boolean API_SetPresenceStatus(String p0) { return false; }
    boolean API_SetSDPField(int p0, String p1, int p2) { return false; }
    boolean API_SetSIPHeader(int p0, String p1) { return false; }
    boolean API_SetSSID(String p0) { return false; }
    boolean API_SetUUI(int p0, String p1, int p2) { return false; }
    boolean API_SetVideoDevice(String p0) { return false; }
    boolean API_SetVolume(int p0, int p1, int p2) { return false; }
    boolean API_SetWhitelist(String p0) { return false; }
    boolean API_ShouldReset() { return false; }
    boolean API_ShouldResetBeforeCall() { return false; }
    boolean API_ShowLog() { return false; }
    boolean API_SoftphoneScreenshare(String p0) { return false; }
    boolean API_SoftphoneVideoCall(String p0) { return false; }
    boolean API_Start() { return false; }
    boolean API_Start2() { return false; }
    boolean API_StartStack() { return false; }
    boolean API_Stop(int p0) { return false; }
    boolean API_StopVideo(int p0, int p1) { return false; }
    String API_Test() { return ""; }
    String API_TestEcho(String p0) { return ""; }
    String API_TestEncoded() { return ""; }
    String API_TestEx() { return ""; }
    String API_TestPrint() { return ""; }
    String API_TestService() { return ""; }
    boolean API_Transfer(int p0, String p1, int p2) { return false; }
    boolean API_TransferDialog() { return false; }
    boolean API_Unregister(int p0) { return false; }
    boolean API_Unregister(String p0, String p1, int p2, int p3) { return false; }
    boolean API_Unsubscribe() { return false; }
    boolean API_VAD(int p0) { return false; }
    boolean API_VideoAccept(int p0, int p1, boolean p2) { return false; }
    boolean API_VideoPreview(int p0, int p1) { return false; }
    boolean API_VoiceRecord(int p0, int p1, String p2, int p3) { return false; }
    int CallIDToLine(String p0) { return 0; }
    String GetFieldAuthusername() { return ""; }
    String GetFieldCallto() { return ""; }
    String GetFieldDisplayname() { return ""; }
    String GetFieldPwd() { return ""; }
    String GetFieldServer() { return ""; }
    String GetFieldUsername() { return ""; }
    void InitJSObj() { }
    String LineToCallID(int p0) { return ""; }
    void LoadSettings() { }
    void LoadVolumeSettings(boolean p0) { }
    void LogEnvironment() { }
    int ProcessCfgvideo(int p0) { return 0; }
    void PutToDebugLog(int p0, String p1) { }
    void QuariviaTick() { }
    void SetCodec(String p0) { }
    void SetFieldAuthusername(String p0) { }
    void SetFieldCallto(String p0, boolean p1) { }
    void SetFieldDisplayname(String p0) { }
    void SetFieldPwd(String p0) { }
    void SetFieldServer(String p0, boolean p1, int p2) { }
    void SetFieldUsername(String p0) { }
    void SetPrefCodec(String p0) { }
    void SetPrefVCodec(String p0) { }
    void SetStatusText(String p0) { }
    void SetVCodec(String p0) { }
    void TranslateGUI() { }
    URL getDocumentBase() { return null; }
    int getParameter(String p0, int p1) { return 0; }
    String getParameter(String p0) { return ""; }
    void jbInit() { }
    void parseDOCParams(String p0) { }
    boolean afterstartdone = false;
    boolean asynccfgsave = false;
    CallInfo asyncrec_call = null;
    boolean asyncrec_statuschanged = false;
    boolean auto_call = false;
    boolean auto_capabilityrequest = false;
    boolean auto_natkeepalive = false;
    int auto_register = 0;
    int[] blinkiglines = null;
    JButton button1 = null;
    JButton button2 = null;
    JButton button3 = null;
    JButton button4 = null;
    JButton button5 = null;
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
    JTextField field_authusername = null;
    JTextField field_callto = null;
    JTextField field_displayname = null;
    JPasswordField field_password = null;
    JTextField field_server = null;
    JTextField field_username = null;
    int generatedhkeys = 0;
    boolean hascalltosetting = false;
    boolean isStandalone = false;
    Boolean iscompact = null;
    JButton jButton1 = null;
    JButton jButton10 = null;
    JButton jButton11 = null;
    JButton jButton12 = null;
    JButton jButton13 = null;
    JButton jButton14 = null;
    JButton jButton15 = null;
    JButton jButton16 = null;
    JButton jButton17 = null;
    JButton jButton18 = null;
    JButton jButton19 = null;
    JButton jButton2 = null;
    JButton jButton20 = null;
    JButton jButton21 = null;
    JButton jButton22 = null;
    JButton jButton23 = null;
    JButton jButton24 = null;
    JButton jButton25 = null;
    JButton jButton26 = null;
    JButton jButton27 = null;
    JButton jButton28 = null;
    JButton jButton29 = null;
    JButton jButton3 = null;
    JButton jButton30 = null;
    JButton jButton31 = null;
    JButton jButton4 = null;
    JButton jButton5 = null;
    JButton jButton6 = null;
    JButton jButton7 = null;
    JButton jButton8 = null;
    JButton jButton9 = null;
    JCheckBox jCheckBox1 = null;
    JLabel jLabel1 = null;
    JLabel jLabel1xx = null;
    JLabel jLabel2 = null;
    JLabel jLabel3 = null;
    JLabel jLabel4 = null;
    JScrollPane jScrollPane1 = null;
    JSlider jSlider1 = null;
    JSlider jSlider2 = null;
    JSlider jSlider3 = null;
    JSlider jSlider4 = null;
    JTextArea jTextArea1 = null;
    JLabel label1 = null;
    JLabel label2 = null;
    JLabel label3 = null;
    JLabel label4 = null;
    JLabel label5 = null;
    JLabel label7 = null;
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
}
