package com.calvofen.app;

public final class R {
  private R() {
  }

  public static final class color {
    public static int black=2131099688;

    public static int white=2131100464;

    private color() {
    }
  }

  public static final class drawable {
    public static int bg_avatar_circle=2131230849;

    public static int bg_bottom_sheet=2131230850;

    public static int bg_button_blue=2131230851;

    public static int bg_call_button=2131230852;

    public static int bg_chat_input_colorful=2131230853;

    public static int bg_chat_input_premium=2131230854;

    public static int bg_glass_card=2131230855;

    public static int bg_google_btn=2131230856;

    public static int bg_message_received_colorful=2131230857;

    public static int bg_message_received_premium=2131230858;

    public static int bg_message_sent_colorful=2131230859;

    public static int bg_message_sent_premium=2131230860;

    public static int bg_note_input=2131230861;

    public static int bg_online_indicator=2131230862;

    public static int bg_online_indicator_colorful=2131230863;

    public static int bg_premium_gradient=2131230864;

    public static int bg_search_pill=2131230865;

    public static int bg_unblock_btn=2131230866;

    public static int bg_unread_count=2131230867;

    public static int bg_unread_count_colorful=2131230868;

    public static int bg_vibrant_gradient=2131230869;

    public static int circle_dark=2131230878;

    public static int circle_green=2131230879;

    public static int circle_red=2131230880;

    public static int ic_launcher_background=2131231059;

    public static int ic_launcher_foreground=2131231060;

    public static int ic_mic_off=2131231064;

    public static int ic_mic_on=2131231065;

    public static int ic_switch_camera=2131231072;

    public static int ic_videocam_off=2131231074;

    public static int ic_videocam_on=2131231075;

    public static int rounded_corner=2131231159;

    private drawable() {
    }
  }

  public static final class id {
    public static int appBar=2131361892;

    public static int avatarContainer=2131361906;

    public static int btnAccept=2131361926;

    public static int btnCheckUser=2131361927;

    public static int btnDelete=2131361928;

    public static int btnGoogleSignIn=2131361929;

    public static int btnInvite=2131361930;

    public static int btnManualRetry=2131361931;

    public static int btnReject=2131361932;

    public static int btnSave=2131361933;

    public static int btnSendRequest=2131361934;

    public static int btnSetPassword=2131361935;

    public static int btnUnblock=2131361936;

    public static int cardInputs=2131361944;

    public static int cardLogin=2131361945;

    public static int etConfirmPassword=2131362038;

    public static int etGmail=2131362039;

    public static int etMessage=2131362040;

    public static int etName=2131362041;

    public static int etNoteContent=2131362042;

    public static int etNoteTitle=2131362043;

    public static int etPassword=2131362044;

    public static int fabAddNote=2131362098;

    public static int fabFriendRequests=2131362099;

    public static int fabNewChat=2131362100;

    public static int headerLayout=2131362178;

    public static int ivAcceptCall=2131362205;

    public static int ivAttach=2131362206;

    public static int ivAudioCall=2131362207;

    public static int ivBack=2131362208;

    public static int ivBlockIcon=2131362209;

    public static int ivCallDirection=2131362210;

    public static int ivCallType=2131362211;

    public static int ivCallerPhoto=2131362212;

    public static int ivCenterPlayPause=2131362213;

    public static int ivClose=2131362214;

    public static int ivCloseReply=2131362215;

    public static int ivContactPhoto=2131362216;

    public static int ivEndCall=2131362217;

    public static int ivGifNotification=2131362218;

    public static int ivLock=2131362219;

    public static int ivMedia=2131362220;

    public static int ivMoreOptions=2131362221;

    public static int ivPlayPause=2131362222;

    public static int ivPreview=2131362223;

    public static int ivProfile=2131362224;

    public static int ivRejectCall=2131362225;

    public static int ivSearchIcon=2131362226;

    public static int ivSend=2131362227;

    public static int ivSettingsIcon=2131362228;

    public static int ivSwitchCamera=2131362229;

    public static int ivToggleAudio=2131362230;

    public static int ivToggleVideo=2131362231;

    public static int ivUserPhoto=2131362232;

    public static int ivVideoCall=2131362233;

    public static int ivViewerImage=2131362234;

    public static int layoutContactInfo=2131362242;

    public static int layoutControls=2131362243;

    public static int layoutEmptyState=2131362244;

    public static int layoutLoading=2131362245;

    public static int layoutMessage=2131362246;

    public static int layoutMessageContainer=2131362247;

    public static int layoutMessageInput=2131362248;

    public static int layoutReply=2131362249;

    public static int layoutReplyContainer=2131362250;

    public static int logoContainer=2131362262;

    public static int main=2131362265;

    public static int optionBlock=2131362354;

    public static int optionClearChat=2131362355;

    public static int optionSearch=2131362356;

    public static int progressBar=2131362378;

    public static int recyclerBlockedUsers=2131362385;

    public static int recyclerCallHistory=2131362386;

    public static int recyclerChats=2131362387;

    public static int recyclerMessages=2131362388;

    public static int recyclerNotes=2131362389;

    public static int recyclerRequests=2131362390;

    public static int searchView=2131362426;

    public static int seekBar=2131362451;

    public static int statusText=2131362497;

    public static int svrLocalView=2131362512;

    public static int svrRemoteView=2131362513;

    public static int testButton=2131362528;

    public static int toolbar=2131362553;

    public static int tvBlockText=2131362568;

    public static int tvBlockedSince=2131362569;

    public static int tvCallDuration=2131362570;

    public static int tvCallStatus=2131362571;

    public static int tvCallTime=2131362572;

    public static int tvCallType=2131362573;

    public static int tvCallerName=2131362574;

    public static int tvClearAll=2131362575;

    public static int tvContactEmail=2131362576;

    public static int tvContactName=2131362577;

    public static int tvCurrentTime=2131362578;

    public static int tvEdited=2131362579;

    public static int tvEmptyState=2131362580;

    public static int tvLastMessage=2131362581;

    public static int tvLastSeen=2131362582;

    public static int tvLoadingStatus=2131362583;

    public static int tvMessage=2131362584;

    public static int tvName=2131362585;

    public static int tvNoteContent=2131362586;

    public static int tvNoteTime=2131362587;

    public static int tvNoteTitle=2131362588;

    public static int tvOnlineStatus=2131362589;

    public static int tvOptionsTitle=2131362590;

    public static int tvPageIndicator=2131362591;

    public static int tvReplyMessage=2131362592;

    public static int tvReplySender=2131362593;

    public static int tvReplyToMessage=2131362594;

    public static int tvReplyToSender=2131362595;

    public static int tvStatus=2131362596;

    public static int tvSubtitle=2131362597;

    public static int tvTime=2131362598;

    public static int tvTimestamp=2131362599;

    public static int tvTitle=2131362600;

    public static int tvTotalTime=2131362601;

    public static int tvTyping=2131362602;

    public static int tvTypingDots=2131362603;

    public static int tvTypingIndicator=2131362604;

    public static int tvUnreadCount=2131362605;

    public static int tvUserEmail=2131362606;

    public static int tvUserName=2131362607;

    public static int videoView=2131362621;

    public static int viewOnlineIndicator=2131362623;

    public static int viewPager=2131362624;

    public static int vvPreview=2131362635;

    private id() {
    }
  }

  public static final class layout {
    public static int activity_add_contact=2131558428;

    public static int activity_blocked_users=2131558429;

    public static int activity_call_history=2131558430;

    public static int activity_chat=2131558431;

    public static int activity_chat_list=2131558432;

    public static int activity_firebase_test=2131558433;

    public static int activity_friend_requests=2131558434;

    public static int activity_image_viewer=2131558435;

    public static int activity_incoming_call=2131558436;

    public static int activity_login=2131558438;

    public static int activity_main=2131558439;

    public static int activity_note_editor=2131558440;

    public static int activity_notes=2131558441;

    public static int activity_outgoing_call=2131558442;

    public static int activity_password_setup=2131558443;

    public static int activity_video_player=2131558444;

    public static int activity_webrtc_call=2131558445;

    public static int activity_webrtc_incoming_call=2131558446;

    public static int activity_webrtc_outgoing_call=2131558447;

    public static int dialog_media_preview=2131558470;

    public static int item_blocked_user=2131558507;

    public static int item_call_history=2131558508;

    public static int item_chat=2131558509;

    public static int item_friend_request=2131558510;

    public static int item_message_received=2131558511;

    public static int item_message_sent=2131558512;

    public static int item_note=2131558513;

    public static int item_viewer_image=2131558514;

    public static int layout_chat_options=2131558516;

    private layout() {
    }
  }

  public static final class mipmap {
    public static int ic_launcher=2131689472;

    public static int ic_launcher_round=2131689473;

    private mipmap() {
    }
  }

  public static final class string {
    public static int app_name=2131886115;

    public static int default_web_client_id=2131886176;

    public static int firebase_database_url=2131886254;

    public static int gcm_defaultSenderId=2131886255;

    public static int google_api_key=2131886259;

    public static int google_app_id=2131886260;

    public static int google_crash_reporting_api_key=2131886261;

    public static int google_storage_bucket=2131886262;

    public static int project_id=2131886423;

    private string() {
    }
  }

  public static final class style {
    public static int Base_Theme_Notex=2131951733;

    public static int BottomSheetDialogTheme=2131951901;

    public static int BottomSheetStyle=2131951902;

    public static int Theme_Notex=2131952300;

    private style() {
    }
  }

  public static final class xml {
    public static int backup_rules=2132082688;

    public static int data_extraction_rules=2132082689;

    public static int file_provider_paths=2132082690;

    private xml() {
    }
  }
}
