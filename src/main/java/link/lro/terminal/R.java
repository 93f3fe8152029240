package link.lro.terminal;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f080066;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_foreground = 0x7f0d0001;
    public static int ic_launcher_round = 0x7f0d0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0e001c;
    public static int file_cancel = 0x7f0e00a1;
    public static int file_close = 0x7f0e00a2;
    public static int file_connection_failed = 0x7f0e00a3;
    public static int file_download = 0x7f0e00a4;
    public static int file_download_cancelled = 0x7f0e00a5;
    public static int file_download_failed = 0x7f0e00a6;
    public static int file_download_q = 0x7f0e00a7;
    public static int file_downloading = 0x7f0e00a8;
    public static int file_empty = 0x7f0e00a9;
    public static int file_list_failed = 0x7f0e00aa;
    public static int file_refresh = 0x7f0e00ab;
    public static int file_saved_to = 0x7f0e00ac;
    public static int file_title = 0x7f0e00ad;
    public static int file_to_downloads = 0x7f0e00ae;
    public static int file_up = 0x7f0e00af;
    public static int file_upload = 0x7f0e00b0;
    public static int file_upload_cancelled = 0x7f0e00b1;
    public static int file_upload_cd = 0x7f0e00b2;
    public static int file_upload_failed = 0x7f0e00b3;
    public static int file_upload_failed_read = 0x7f0e00b4;
    public static int file_upload_q = 0x7f0e00b5;
    public static int file_uploaded = 0x7f0e00b6;
    public static int file_uploading = 0x7f0e00b7;
    public static int onb_dont_show_again = 0x7f0e0101;
    public static int onb_get_started = 0x7f0e0102;
    public static int onb_link_connect = 0x7f0e0103;
    public static int onb_link_register = 0x7f0e0104;
    public static int onb_next = 0x7f0e0105;
    public static int onb_page1_body = 0x7f0e0106;
    public static int onb_page1_title = 0x7f0e0107;
    public static int onb_page2_body = 0x7f0e0108;
    public static int onb_page2_title = 0x7f0e0109;
    public static int onb_page3_body = 0x7f0e010a;
    public static int onb_page3_title = 0x7f0e010b;
    public static int onb_page4_body = 0x7f0e010c;
    public static int onb_page4_title = 0x7f0e010d;
    public static int onb_page5_body = 0x7f0e010e;
    public static int onb_page5_title = 0x7f0e010f;
    public static int onb_page6_body = 0x7f0e0110;
    public static int onb_page6_title = 0x7f0e0111;
    public static int onb_skip = 0x7f0e0112;
    public static int term_agent_err_auth_rejected = 0x7f0e0157;
    public static int term_agent_err_generic = 0x7f0e0158;
    public static int term_agent_err_timeout = 0x7f0e0159;
    public static int term_agent_err_title = 0x7f0e015a;
    public static int term_arrow_keys_cd = 0x7f0e015b;
    public static int term_auth_failed_body = 0x7f0e015c;
    public static int term_auth_failed_title = 0x7f0e015d;
    public static int term_auth_overline = 0x7f0e015e;
    public static int term_auth_password = 0x7f0e015f;
    public static int term_auth_private_key = 0x7f0e0160;
    public static int term_back_cd = 0x7f0e0161;
    public static int term_badge_key = 0x7f0e0162;
    public static int term_badge_pwd = 0x7f0e0163;
    public static int term_browse_files_cd = 0x7f0e0164;
    public static int term_cancel = 0x7f0e0165;
    public static int term_change_password = 0x7f0e0166;
    public static int term_close_session = 0x7f0e0167;
    public static int term_close_tab = 0x7f0e0168;
    public static int term_close_tab_body = 0x7f0e0169;
    public static int term_close_tab_title = 0x7f0e016a;
    public static int term_connect = 0x7f0e016b;
    public static int term_connect_without_agent = 0x7f0e016c;
    public static int term_connecting_agent_body = 0x7f0e016d;
    public static int term_connecting_agent_title = 0x7f0e016e;
    public static int term_connections_cd = 0x7f0e016f;
    public static int term_connections_locked = 0x7f0e0170;
    public static int term_connections_locked_body = 0x7f0e0171;
    public static int term_connections_overline = 0x7f0e0172;
    public static int term_copy_all_cd = 0x7f0e0173;
    public static int term_delete = 0x7f0e0174;
    public static int term_delete_connection_body = 0x7f0e0175;
    public static int term_delete_connection_title = 0x7f0e0176;
    public static int term_dismiss = 0x7f0e0177;
    public static int term_edit = 0x7f0e0178;
    public static int term_edit_connection = 0x7f0e0179;
    public static int term_field_host = 0x7f0e017a;
    public static int term_field_name = 0x7f0e017b;
    public static int term_field_passphrase = 0x7f0e017c;
    public static int term_field_port = 0x7f0e017d;
    public static int term_field_private_key = 0x7f0e017e;
    public static int term_field_username = 0x7f0e017f;
    public static int term_hide_password = 0x7f0e0180;
    public static int term_import_key_file = 0x7f0e0181;
    public static int term_keep_running = 0x7f0e0182;
    public static int term_key_ctrl = 0x7f0e0183;
    public static int term_key_ctrl_c = 0x7f0e0184;
    public static int term_key_esc = 0x7f0e0185;
    public static int term_key_imported = 0x7f0e0186;
    public static int term_key_not_private = 0x7f0e0187;
    public static int term_key_read_failed = 0x7f0e0188;
    public static int term_key_shift = 0x7f0e0189;
    public static int term_key_tab = 0x7f0e018a;
    public static int term_new = 0x7f0e018b;
    public static int term_new_connection = 0x7f0e018c;
    public static int term_new_password = 0x7f0e018d;
    public static int term_no_connections = 0x7f0e018e;
    public static int term_password = 0x7f0e018f;
    public static int term_password_saved = 0x7f0e0190;
    public static int term_promo_body = 0x7f0e0191;
    public static int term_promo_learn_more = 0x7f0e0192;
    public static int term_promo_title = 0x7f0e0193;
    public static int term_reconnect = 0x7f0e0194;
    public static int term_restore_body = 0x7f0e0195;
    public static int term_restore_title = 0x7f0e0196;
    public static int term_retry = 0x7f0e0197;
    public static int term_save = 0x7f0e0198;
    public static int term_session_many = 0x7f0e0199;
    public static int term_session_one = 0x7f0e019a;
    public static int term_settings_cd = 0x7f0e019b;
    public static int term_show_keyboard_cd = 0x7f0e019c;
    public static int term_show_password = 0x7f0e019d;
    public static int term_start_agent_and_connect = 0x7f0e019e;
    public static int term_start_agent_body = 0x7f0e019f;
    public static int term_start_agent_title = 0x7f0e01a0;
    public static int term_stop_agent = 0x7f0e01a1;
    public static int term_stop_agent_body = 0x7f0e01a2;
    public static int term_stop_agent_title = 0x7f0e01a3;
    public static int term_this_tab = 0x7f0e01a4;
    public static int term_unlock = 0x7f0e01a5;
    public static int term_unlock_prompt_subtitle = 0x7f0e01a6;
    public static int term_unlock_prompt_title = 0x7f0e01a7;
    public static int term_welcome_cd = 0x7f0e01a8;
    public static int tset_back = 0x7f0e01ab;
    public static int tset_backup_found = 0x7f0e01ac;
    public static int tset_backup_sync_body = 0x7f0e01ad;
    public static int tset_backup_sync_overline = 0x7f0e01ae;
    public static int tset_cancel = 0x7f0e01af;
    public static int tset_change_passphrase = 0x7f0e01b0;
    public static int tset_confirm_passphrase = 0x7f0e01b1;
    public static int tset_dlg_change_pass_body = 0x7f0e01b2;
    public static int tset_dlg_change_pass_title = 0x7f0e01b3;
    public static int tset_dlg_disable_body = 0x7f0e01b4;
    public static int tset_dlg_disable_title = 0x7f0e01b5;
    public static int tset_dlg_encrypt_export_body = 0x7f0e01b6;
    public static int tset_dlg_encrypt_export_title = 0x7f0e01b7;
    public static int tset_dlg_import_body = 0x7f0e01b8;
    public static int tset_dlg_import_title = 0x7f0e01b9;
    public static int tset_enable_backup = 0x7f0e01ba;
    public static int tset_export = 0x7f0e01bb;
    public static int tset_export_import_body = 0x7f0e01bc;
    public static int tset_export_import_overline = 0x7f0e01bd;
    public static int tset_export_to_file = 0x7f0e01be;
    public static int tset_import = 0x7f0e01bf;
    public static int tset_import_from_file = 0x7f0e01c0;
    public static int tset_lro_agent_subtitle = 0x7f0e01c1;
    public static int tset_lro_agent_title = 0x7f0e01c2;
    public static int tset_passphrase = 0x7f0e01c3;
    public static int tset_passphrases_mismatch = 0x7f0e01c4;
    public static int tset_restore = 0x7f0e01c5;
    public static int tset_save = 0x7f0e01c6;
    public static int tset_set_new_passphrase = 0x7f0e01c7;
    public static int tset_status_off = 0x7f0e01c8;
    public static int tset_status_on = 0x7f0e01c9;
    public static int tset_title = 0x7f0e01ca;
    public static int tset_toast_backup_enabled = 0x7f0e01cb;
    public static int tset_toast_backup_off = 0x7f0e01cc;
    public static int tset_toast_export_failed = 0x7f0e01cd;
    public static int tset_toast_import_failed = 0x7f0e01ce;
    public static int tset_toast_imported = 0x7f0e01cf;
    public static int tset_toast_passphrase_changed = 0x7f0e01d0;
    public static int tset_toast_profiles_exported = 0x7f0e01d1;
    public static int tset_toast_read_failed = 0x7f0e01d2;
    public static int tset_toast_restored = 0x7f0e01d3;
    public static int tset_toast_wrong_passphrase = 0x7f0e01d4;
    public static int tset_turn_off = 0x7f0e01d5;
    public static int tset_turn_off_backup = 0x7f0e01d6;
    public static int tvm_connecting = 0x7f0e0208;
    public static int tvm_start_failed = 0x7f0e0209;
  }

  public static final class style {
    private style() {}

    public static int Theme_LroTerminal = 0x7f0f010f;
  }

  public static final class xml {
    private xml() {}

    public static int backup_extraction_rules = 0x7f110000;
    public static int backup_rules = 0x7f110001;
  }
}
