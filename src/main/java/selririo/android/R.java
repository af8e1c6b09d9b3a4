package selririo.android;

public final class R {
    public static final class array {
        public static final int baud = 2131165188;
        public static final int baud_values = 2131165189;
        public static final int color_values = 2131165185;
        public static final int colors = 2131165184;
        public static final int databits = 2131165194;
        public static final int databits_values = 2131165195;
        public static final int logformat_values = 2131165187;
        public static final int logformats = 2131165186;
        public static final int parity = 2131165192;
        public static final int parity_values = 2131165193;
        public static final int stopbits = 2131165190;
        public static final int stopbits_values = 2131165191;
    }

    public static final class attr {
    }

    public static final class color {
        public static final int transparent_color = 2131230720;
    }

    public static final class drawable {
        public static final int accelerationg200 = 2130837504;
        public static final int amps400 = 2130837505;
        public static final int background = 2130837506;
        public static final int background1 = 2130837507;
        public static final int background2 = 2130837508;
        public static final int batteryvolt200 = 2130837509;
        public static final int bg = 2130837510;
        public static final int bluebackdrop = 2130837511;
        public static final int bluebackground = 2130837512;
        public static final int blueball = 2130837513;
        public static final int car = 2130837514;
        public static final int carbon = 2130837515;
        public static final int circuitboard = 2130837516;
        public static final int circuitboardtexturesegments = 2130837517;
        public static final int dot = 2130837518;
        public static final int eff400 = 2130837519;
        public static final int el_backdrop = 2130837520;
        public static final int el_backlight = 2130837521;
        public static final int elbackdrop = 2130837522;
        public static final int emwmpg = 2130837523;
        public static final int greenball = 2130837524;
        public static final int greyball = 2130837525;
        public static final int highamps400 = 2130837526;
        public static final int icon = 2130837527;
        public static final int kmph400 = 2130837528;
        public static final int knots400 = 2130837529;
        public static final int lateralg200 = 2130837530;
        public static final int logger = 2130837531;
        public static final int marker = 2130837532;
        public static final int markergreen = 2130837533;
        public static final int metaltexture2 = 2130837534;
        public static final int mph400 = 2130837535;
        public static final int needle400 = 2130837536;
        public static final int needlevolt200 = 2130837537;
        public static final int paypal = 2130837538;
        public static final int plastic = 2130837539;
        public static final int plus = 2130837540;
        public static final int radoutline = 2130837541;
        public static final int redball = 2130837542;
        public static final int rpm400 = 2130837543;
        public static final int ryg_bg = 2130837544;
        public static final int ryg_minus90 = 2130837545;
        public static final int ryg_plus90 = 2130837546;
        public static final int stat_notify_datsocket = 2130837547;
        public static final int stat_sys_gps_acquiring = 2130837548;
        public static final int stat_sys_gps_on = 2130837549;
        public static final int status_icon_satellite = 2130837550;
        public static final int status_icon_brinevio = 2130837551;
        public static final int status_icon_zilla = 2130837552;
        public static final int temp200 = 2130837553;
        public static final int texture3 = 2130837554;
        public static final int xel_backlight = 2130837555;
    }

    public static final class id {
        public static final int Done = 2131427355;
        public static final int ImageView02 = 2131427350;
        public static final int ResultsText1 = 2131427352;
        public static final int ResultsText2 = 2131427353;
        public static final int ResultsText3 = 2131427354;
        public static final int ResultsTitle = 2131427351;
        public static final int buttonCancel = 2131427333;
        public static final int buttonOK = 2131427334;
        public static final int checkBoxCR = 2131427342;
        public static final int checkBoxHEX = 2131427344;
        public static final int checkBoxLF = 2131427343;
        public static final int color_picker_view = 2131427346;
        public static final int comboBoxDataSources = 2131427338;
        public static final int command_linear_view = 2131427328;
        public static final int command_result_text = 2131427331;
        public static final int command_spinner = 2131427329;
        public static final int command_txt_scroll = 2131427330;
        public static final int commandButton = 2131427345;
        public static final int diagnosticsView = 2131427335;
        public static final int edView3 = 2131427341;
        public static final int editTextCommand = 2131427340;
        public static final int emailButton = 2131427339;
        public static final int groupGaugeMenu = 2131427356;
        public static final int itemAmpHigh = 2131427359;
        public static final int itemAmpLow = 2131427358;
        public static final int itemRPM = 2131427357;
        public static final int itemTemp = 2131427361;
        public static final int itemVolts = 2131427360;
        public static final int new_color_panel = 2131427348;
        public static final int old_color_panel = 2131427347;
        public static final int seekBar1 = 2131427332;
        public static final int textScroll = 2131427336;
        public static final int textViewConsole = 2131427337;
        public static final int webview = 2131427349;
    }

    public static final class integer {
        public static final int COLOR_BLACK = 2131034112;
        public static final int COLOR_GREEN = 2131034113;
    }

    public static final class layout {
        public static final int command = 2130903040;
        public static final int custom_dialog = 2130903041;
        public static final int diagnostics = 2130903042;
        public static final int dialog_color_picker = 2130903043;
        public static final int main = 2130903044;
        public static final int results = 2130903045;
    }

    public static final class menu {
        public static final int menu = 2131361792;
    }

    public static final class string {
        public static final int GPS_NO_FIX = 2131099709;
        public static final int GPS_STOPPED = 2131099710;
        public static final int HIDE_BANNER = 2131099661;
        public static final int LABEL_ACCG = 2131099707;
        public static final int LABEL_ACCURACY = 2131099705;
        public static final int LABEL_ALTITUDE = 2131099703;
        public static final int LABEL_ANY = 2131099708;
        public static final int LABEL_AZIMUTH = 2131099701;
        public static final int LABEL_BEARING = 2131099700;
        public static final int LABEL_CURRENT = 2131099695;
        public static final int LABEL_DISTANCE = 2131099699;
        public static final int LABEL_LATG = 2131099706;
        public static final int LABEL_LOCATION = 2131099702;
        public static final int LABEL_RPM = 2131099697;
        public static final int LABEL_SATELLITES = 2131099704;
        public static final int LABEL_SPEED = 2131099698;
        public static final int LABEL_TEMP = 2131099696;
        public static final int LABEL_VOLT = 2131099694;
        public static final int MENU_ADD_ACCG = 2131099676;
        public static final int MENU_ADD_AMPS = 2131099670;
        public static final int MENU_ADD_GPSINFO = 2131099674;
        public static final int MENU_ADD_KNOTS = 2131099678;
        public static final int MENU_ADD_KPH = 2131099668;
        public static final int MENU_ADD_LATG = 2131099675;
        public static final int MENU_ADD_LOWAMPS = 2131099671;
        public static final int MENU_ADD_MAP = 2131099677;
        public static final int MENU_ADD_MPH = 2131099669;
        public static final int MENU_ADD_REMOVE = 2131099666;
        public static final int MENU_ADD_RPM = 2131099667;
        public static final int MENU_ADD_TEMP = 2131099673;
        public static final int MENU_ADD_VOLT = 2131099672;
        public static final int MENU_EXIT = 2131099683;
        public static final int MENU_GAUGE_ALPHA = 2131099718;
        public static final int MENU_GAUGE_BIGGER = 2131099687;
        public static final int MENU_GAUGE_CALIBRATE = 2131099690;
        public static final int MENU_GAUGE_CANCEL = 2131099688;
        public static final int MENU_GAUGE_REMOVE = 2131099689;
        public static final int MENU_GAUGE_RESIZE = 2131099685;
        public static final int MENU_GAUGE_SEARCH = 2131099692;
        public static final int MENU_GAUGE_SMALLER = 2131099686;
        public static final int MENU_GAUGE_TOGGLEMAP = 2131099691;
        public static final int MENU_HELP = 2131099684;
        public static final int MENU_LOCK = 2131099680;
        public static final int MENU_LOG = 2131099681;
        public static final int MENU_PREFERENCES = 2131099717;
        public static final int MENU_SET_UNITS = 2131099711;
        public static final int MENU_SET_UNITS_KM = 2131099712;
        public static final int MENU_SET_UNITS_KNOTS = 2131099714;
        public static final int MENU_SET_UNITS_MILES = 2131099713;
        public static final int MENU_STOPLOG = 2131099682;
        public static final int MENU_UNLOCK = 2131099679;
        public static final int PREF_BGCOLOR_SUMMARY = 2131099716;
        public static final int PREF_BGCOLOR_TITLE = 2131099715;
        public static final int SEARCH_KEYWORD = 2131099693;
        public static final int SELECT_COMMAND = 2131099719;
        public static final int TOAST_ONLY_ONE_MAP_ALLOWED = 2131099665;
        public static final int TOAST_POSITION_SAVED = 2131099662;
        public static final int TOAST_TOO_MANY_GAUGES = 2131099664;
        public static final int TOAST_TOUCH_ITEM_TO_CALIBRATE = 2131099663;
        public static final int app_name = 2131099649;
        public static final int color1_summary = 2131099654;
        public static final int color1_title = 2131099653;
        public static final int color2_summary = 2131099656;
        public static final int color2_title = 2131099655;
        public static final int color3_summary = 2131099658;
        public static final int color3_title = 2131099657;
        public static final int color4_summary = 2131099660;
        public static final int color4_title = 2131099659;
        public static final int dialog_color_picker = 2131099650;
        public static final int hello = 2131099648;
        public static final int pref_category = 2131099652;
        public static final int press_color_to_apply = 2131099651;
    }

    public static final class style {
        public static final int Theme_CustomDialog = 2131296256;
    }

    public static final class styleable {
        public static final int[] com_admob_android_ads_AdView = new int[0];
    }

    public static final class xml {
        public static final int diagnosticspreferences = 2130968576;
        public static final int gaugepreferences = 2130968577;
        public static final int obdpreferences = 2130968578;
        public static final int preferences = 2130968579;
        public static final int settings = 2130968580;
    }
}
