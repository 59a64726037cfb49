/*
 * Keeps the application's shared state in public, non-final static fields: connection and upload
 * state, instrument readings, verification targets, interference-test plan settings with a 6 by 17
 * grid of GasRecord cells, and screen metrics. Any class can read or overwrite any of them
 * directly, and each value lasts as long as the class stays loaded, so every reader sees the most
 * recent write. Two build methods fill the reference gas lists: each one clears its own static
 * list, refills it in a fixed order and returns that same list object. applyVariantFromCode reads
 * serialCode, so serialCode has to be assigned before it is called.
 */
package com.selmeria.peiqiyi.model;

import ext.support.core.data.DataHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GasTable {

    /**
     * A static reference with no initializer, so it is null until some other code assigns it.
     * Anything that uses it must run after that assignment.
     */
    public static DataHolder holder;

    /**
     * This is a boxed Boolean, not a primitive. It can be set to null, and a null value then
     * throws NullPointerException when unboxed in a condition such as if (switchFlag).
     */
    public static Boolean switchFlag = false;
    /* get apk url */
    public static String updateUrl = "http://www.vendor.example/Project/admin.php/Apk/getApk";
    public static boolean compatible = false;
    public static int alarmCountA = 0;
    public static float version = 0.0f;
    public static float overwrite = 0.0f;
    public static float proxyVersion = 0.0f;
    public static float flowChannel = 0.0f;
    public static float typeAlgo = 0.0f;
    /**
     * An initial value only. Because the field is neither final nor checked here, any code can
     * change it at runtime.
     */
    public static int maxSize = 32;
    public static int controlMode = 0;
    /**
     * Starts at -1 while the neighbouring counters start at 0, so a check against 0 can tell the
     * untouched initial value apart from a value that has been set to zero.
     */
    public static int disconnectFlag = -1;
    public static boolean shouldFinish = false;
    public static String title2 = "";
    public static String text = "";
    public static String device_code = "";
    public static String text2 = "";
    /**
     * The value ends in a question mark, so text appended straight onto it becomes the query part
     * of the address.
     */
    public static String ipUrl = "http://www.vendor.example/Server/index.php/Demoip/yqip?";
    /**
     * A boxed Long, so it can hold null, and unboxing null throws NullPointerException.
     */
    public static Long now = 0L;
    public static float lowp = 0.0f;
    public static float highp = 0.0f;
    public static String alarmsA = "";
    public static String selectedGas = "";
    public static String units = "";
    public static int supportIndex = 0;
    public static int position = 0;
    public static int commonIndex = 0;
    public static String startPath = "";
    public static int testCount = 0;
    public static int key = 0;
    public static boolean show_toast = false;
    public static boolean cycleFlag = true;
    /**
     * Threshold and maxThreshold start at 20 and 1000. Nothing in this class checks that Threshold
     * stays below maxThreshold; any code that updates one of them has to maintain that order
     * itself.
     */
    public static float Threshold = 20.0f;
    public static float maxThreshold = 1000.0f;
    public static int th1Opr = 0;
    public static int th2Opr = 0;
    public static int columnIndex = 0;
    public static int rowIndex = 0;
    public static int column_range = 0;
    public static boolean n_changedFlag = false;
    public static boolean td_changedFlag = false;
    public static boolean ob_changedFlag = false;
    public static boolean tb_changedFlag = false;
    public static boolean tn_changedFlag = false;
    public static boolean ot_changedFlag = false;
    public static int row_range = 0;
    public static int column_step = 0;
    public static int t_ID = 0;
    public static int current_page = 0;
    public static int count_page = 0;
    public static int g_n = 0;
    public static float ot = 0.0f;
    public static int s_b = 1;
    public static float wc = 0.0f;
    public static float lo = 0.3f;
    public static boolean lo_changedFlag = false;
    /**
     * Empty until buildCommonGases runs. A caller that keeps this reference sees its contents
     * replaced on every rebuild, because the build method refills this list object rather than
     * creating a new one.
     */
    public static List<ChannelReading> commonGases = new ArrayList<>();
    /**
     * Empty until buildAllGases runs, and refilled in place each time that method is called, in
     * the same way as commonGases.
     */
    public static List<ChannelReading> allGases = new ArrayList<>();
    public static long timestamp = 0;
    public static boolean connect_chartFlag = false;
    public static List<String> data = new ArrayList<>();
    public static boolean connect_statusFlag = false;
    public static boolean connect_deviceinfoFlag = false;
    public static int ipport = 0;
    public static int add_index = 0;
    /**
     * Each alarm channel keeps its count and its text in separate fields (alarmCountA with
     * alarmsA, alarmCountB with alarmsB, alarmCountN with alarmsN). Nothing here keeps a count and
     * its text consistent, so code that changes one has to update the other.
     */
    public static int alarmCountB = 0;
    public static int maxAddress = 34;
    public static int activeScreen = 2;
    public static boolean show_messageFlag = false;
    public static String serialCode = "";
    public static boolean flag_activated = false;
    /**
     * Starts empty. Since the map is keyed by boxed Integer, get returns null for an id that was
     * never put, and callers have to handle that.
     */
    public static Map<Integer, ChannelSettings> itemsById = new HashMap<>();
    public static int low_temperature = 0;
    public static int temperature = 0;
    public static float lowhumi = 0.0f;
    public static float highhumi = 0.0f;
    public static float offset_ = 0.0f;
    public static float high_flow = 0.0f;
    public static float low_flow = 0.0f;
    public static float current_release = 0.0f;
    public static float future_release = 0.0f;
    /**
     * Only the 6 by 17 array of references is allocated, which is 102 slots, and each slot is
     * null. No GasRecord is created here, so every cell has to be assigned before its getters are
     * used. Valid indices are cells[0..5][0..16]; cells[6][0] or cells[0][17] throws
     * ArrayIndexOutOfBoundsException.
     */
    public static GasRecord[][] cells = new GasRecord[6][17];
    /**
     * A plain int that starts at 0. It is not derived from cells, so if it is meant to count
     * filled cells it has to be kept in step by whatever code fills them.
     */
    public static int nRecordCount = 0;
    /**
     * Each element is an inner list that starts empty. Inner lists are only created when code adds
     * them, so rows.get(i) needs i below rows.size().
     */
    public static List<List<String>> rows = new ArrayList<>();
    public static int nT = 0;
    public static int ti = 0;
    public static int te = 0;
    public static int c_i = 0;
    public static int tryagain_time = 0;
    public static int sum_times = 0;
    public static int i_s = 0;
    public static int i_c = 0;
    public static int i_a = 0;
    public static boolean flag_tb = false;
    public static float w_with = 0.0f;
    public static float flag_dBm = 0.0f;
    /**
     * th_st through move_step start at 1 rather than 0, so code that divides or multiplies by them
     * gets a neutral value before they are set.
     */
    public static float th_st = 1.0f;
    public static int move_unit = 1;
    public static float temp_algo = 1.0f;
    public static float move_mode = 1.0f;
    public static int move_style = 1;
    public static int move_step = 1;

    /* Instrument values written by FrameParser */
    public static boolean awaitingReply = false;
    public static float batteryVoltage = 0.0f;
    public static float chargeCurrent = 0.0f;
    public static boolean loaded = false;
    public static int width = 0;
    public static int height = 0;
    public static String caption = "";
    public static float sensorPressure = 0.0f;
    public static float sensorTemperature = 0.0f;
    public static boolean distributed = false;
    public static boolean ready = false;
    public static boolean pending = false;
    public static boolean active = false;
    public static boolean dirty = false;
    public static boolean locked = false;
    public static boolean checked = false;
    public static int fanState = 0;
    public static int fanRequest = 0;
    public static int text_row = 0;
    public static int text_column = 0;
    public static int text_colRow = 0;
    public static int text_ready = 0;
    public static String alarmsB = "";
    public static int alarmCountN = 0;
    public static String alarmsN = "";

    /* Connection, polling and upload state */
    public static int connectState = 0;
    public static boolean online = false;
    public static b.b.a.d.b_2 bleDevice;
    /**
     * Like disconnectFlag, it starts at -1, so -1 marks "never set" and stays separate from a real
     * state of 0.
     */
    public static int uploadState = -1;
    public static int variant = 0;
    public static int serialPrefix = 0;
    /**
     * connectTime and lastSendTime are longs starting at 0. A difference computed before either
     * one is set is therefore measured from 0, not from a real event.
     */
    public static long connectTime = 0;
    public static long lastSendTime = 0;
    public static int timeout = 0;
    public static boolean hasAlarm = false;
    public static int batteryLevel = 0;
    public static String postPath = "";
    public static String errorMsgPath = "";
    public static String servCode = "";
    public static boolean startPosted = false;
    /**
     * gpsX and gpsY start at 0.0 until written. A coordinate of 0.0 therefore cannot be told apart
     * from one that was never filled.
     */
    public static boolean hasUpdate = false;
    public static float gpsX = 0.0f;
    public static float gpsY = 0.0f;

    /* Verification mode and flow correction */
    public static boolean checking = false;
    /**
     * The three target flows and flowTolerance all start at 0, so any comparison made before they
     * are set compares against zero with no tolerance.
     */
    public static float targetFlowA = 0.0f;
    public static float targetFlowB = 0.0f;
    public static float targetFlowN = 0.0f;
    public static float ambientPressure = 0.0f;
    public static float ambientTemperature = 0.0f;
    public static float flowTolerance = 0.0f;

    /* Interference-test plan grid and its settings */
    public static int coStep = 0;
    /**
     * The per-length fields from xLength to x100Length are independent ints. Nothing in this class
     * derives one from another.
     */
    public static int so2Level = 0;
    public static int xLength = 0;
    public static int x10Length = 0;
    public static int x20Length = 0;
    public static int x40Length = 0;
    public static int x60Length = 0;
    public static int x80Length = 0;
    public static int x100Length = 0;
    public static int saveFormState = 0;
    public static boolean stopped = false;
    public static int topLevelAt95 = 0;
    public static float actualConcA = 0.0f;
    public static float actualConcB = 0.0f;
    public static float sumFlow = 0.0f;
    public static float so2Source = 0.0f;
    public static float coSource = 0.0f;
    /**
     * The maximum and full-scale fields start at 0.0. A ratio that divides by one of them before
     * it is set gives Infinity or NaN in float arithmetic, not an exception.
     */
    public static float so2Max = 0.0f;
    public static float coMax = 0.0f;
    public static float so2FullScale = 0.0f;
    public static float coFullScale = 0.0f;

    /* Screen metrics */
    public static int screenWidth = 0;
    /**
     * The screen metrics stay at zero until written. A layout computed from them earlier gets zero
     * sizes, and dividing by density (0.0f) gives Infinity or NaN.
     */
    public static int screenHeight = 0;
    public static float density = 0.0f;
    public static int densityDpi = 0;
    public static float xdpi = 0.0f;
    public static float ydpi = 0.0f;

    /**
     * Only a serial ending in "001" changes anything: it sets variant to 49. Every other suffix,
     * including "998" and the empty default serial, leaves variant as it was. A null serialCode
     * throws NullPointerException here, so serialCode must be assigned (never null) before this runs.
     */
    public static void applyVariantFromCode() {
        // endsWith looks only at the last three characters. For example "X1001" matches and sets
        // variant to 49, while "0010" does not, because its last three characters are "010".
        if (serialCode.endsWith("001")) {
            variant = 49;
        } else if (serialCode.endsWith("998")) {

        }
    }

    /* Gases shown in the common selection list */
    public static List<ChannelReading> buildCommonGases() {
        // Clearing first makes repeated calls idempotent. After any number of calls the list holds
        // exactly 17 entries, whereas without the clear a second call would leave 34, with every
        // gas listed twice.
        commonGases.clear();
        // In every regular entry the factor and the density are set to the same value. When
        // editing a gas, change both together. The same gases also appear in buildAllGases with
        // identical numbers, so an edit here has to be mirrored there.
        ChannelReading gas0 = new ChannelReading();
        // The position in the list is the index callers see. SO2 is 0, CO is 1, and so on up to
        // NMHC-C3H8 at 16, so inserting or reordering an entry shifts every later index.
        gas0.setName("SO2");
        gas0.setFactor(2.858f);
        gas0.setHeatCapacity(0.149f);
        gas0.setDensity(2.858f);
        gas0.setScale(0.687f);
        gas0.setStructureFactor(0.94f);
        commonGases.add(gas0);

        ChannelReading gas1 = new ChannelReading();
        // CO sits at index 1 here but at index 22 in buildAllGases. An index from one list cannot
        // be used to look up the other; matching has to go by name.
        gas1.setName("CO");
        gas1.setFactor(1.25f);
        gas1.setHeatCapacity(0.249f);
        gas1.setDensity(1.25f);
        gas1.setScale(1.0f);
        gas1.setStructureFactor(1.0f);
        commonGases.add(gas1);

        ChannelReading gas2 = new ChannelReading();
        gas2.setName("NO2");
        gas2.setFactor(2.052f);
        gas2.setHeatCapacity(0.192f);
        gas2.setDensity(2.052f);
        gas2.setScale(0.737f);
        gas2.setStructureFactor(0.94f);
        commonGases.add(gas2);

        ChannelReading gas3 = new ChannelReading();
        gas3.setName("O2");
        gas3.setFactor(1.427f);
        gas3.setHeatCapacity(0.22f);
        gas3.setDensity(1.427f);
        gas3.setScale(0.981f);
        gas3.setStructureFactor(1.0f);
        commonGases.add(gas3);

        ChannelReading gas4 = new ChannelReading();
        gas4.setName("NO");
        gas4.setFactor(1.339f);
        gas4.setHeatCapacity(0.238f);
        gas4.setDensity(1.339f);
        gas4.setScale(0.978f);
        gas4.setStructureFactor(1.0f);
        commonGases.add(gas4);

        ChannelReading gas5 = new ChannelReading();
        gas5.setName("CO2");
        // CO2's factor 1.964 is also N2O's factor in buildAllGases. A factor value alone does not
        // identify a gas.
        gas5.setFactor(1.964f);
        gas5.setHeatCapacity(0.202f);
        gas5.setDensity(1.964f);
        gas5.setScale(0.793f);
        gas5.setStructureFactor(0.94f);
        commonGases.add(gas5);

        ChannelReading gas6 = new ChannelReading();
        gas6.setName("H2S");
        gas6.setFactor(1.52f);
        gas6.setHeatCapacity(0.228f);
        gas6.setDensity(1.52f);
        gas6.setScale(0.802f);
        gas6.setStructureFactor(0.94f);
        commonGases.add(gas6);

        ChannelReading gas7 = new ChannelReading();
        // H2's heatCapacity of 3.422 is the largest in this list, and its factor of 0.090 is the
        // smallest, so any range check on these fields must accept both extremes.
        gas7.setName("H2");
        gas7.setFactor(0.090f);
        gas7.setHeatCapacity(3.422f);
        gas7.setDensity(0.090f);
        gas7.setScale(1.01f);
        gas7.setStructureFactor(1.0f);
        commonGases.add(gas7);

        ChannelReading gas8 = new ChannelReading();
        // The hydrocarbon and ammonia entries from CH4 to NH3 (indices 8 to 12) all use
        // structureFactor 0.88. The remaining regular entries use 0.94 or 1.0.
        gas8.setName("CH4");
        gas8.setFactor(0.715f);
        gas8.setHeatCapacity(0.532f);
        gas8.setDensity(0.715f);
        gas8.setScale(0.722f);
        gas8.setStructureFactor(0.88f);
        commonGases.add(gas8);

        ChannelReading gas9 = new ChannelReading();
        gas9.setName("C2H6");
        gas9.setFactor(1.342f);
        gas9.setHeatCapacity(0.424f);
        gas9.setDensity(1.342f);
        gas9.setScale(0.482f);
        gas9.setStructureFactor(0.88f);
        commonGases.add(gas9);

        ChannelReading gas10 = new ChannelReading();
        gas10.setName("C3H8");
        gas10.setFactor(1.967f);
        gas10.setHeatCapacity(0.399f);
        gas10.setDensity(1.967f);
        gas10.setScale(0.358f);
        gas10.setStructureFactor(0.88f);
        commonGases.add(gas10);

        ChannelReading gas11 = new ChannelReading();
        gas11.setName("C2H4");
        gas11.setFactor(1.251f);
        gas11.setHeatCapacity(0.366f);
        gas11.setDensity(1.251f);
        gas11.setScale(0.597f);
        gas11.setStructureFactor(0.88f);
        commonGases.add(gas11);

        ChannelReading gas12 = new ChannelReading();
        gas12.setName("NH3");
        gas12.setFactor(0.760f);
        gas12.setHeatCapacity(0.501f);
        gas12.setDensity(0.760f);
        gas12.setScale(0.719f);
        gas12.setStructureFactor(0.88f);
        commonGases.add(gas12);

        ChannelReading gas13 = new ChannelReading();
        // HCl and HF close the regular run at indices 13 and 14. Both use structureFactor 1.0 and
        // a scale close to 1.
        gas13.setName("HCl");
        gas13.setFactor(1.627f);
        gas13.setHeatCapacity(0.191f);
        gas13.setDensity(1.627f);
        gas13.setScale(0.988f);
        gas13.setStructureFactor(1.0f);
        commonGases.add(gas13);

        ChannelReading gas14 = new ChannelReading();
        gas14.setName("HF");
        gas14.setFactor(0.893f);
        gas14.setHeatCapacity(0.348f);
        gas14.setDensity(0.893f);
        gas14.setScale(1.001f);
        gas14.setStructureFactor(1.0f);
        commonGases.add(gas14);

        // The two NMHC entries set only name, factor and showUnitState. heatCapacity,
        // density, scale and structureFactor stay at whatever ChannelReading starts with. Code reading
        // those fields must not assume they are populated for these two entries.
        ChannelReading gas15 = new ChannelReading();
        // Neither NMHC entry appears in buildAllGases. A gas picked from this list at index 15 or
        // 16 has no match in allGases by name.
        gas15.setName("NMHC-CH4");
        gas15.setFactor(0.5357f);
        // showUnitState is 1 here and 2 for the next entry: mg values show as mgc/m³, and the main
        // screen shows the gas by its own background (gasback4, gasback5) instead of its name.
        // These are the only entries in either list that set it.
        gas15.setShowUnitState(1);
        commonGases.add(gas15);

        ChannelReading gas16 = new ChannelReading();
        gas16.setName("NMHC-C3H8");
        // The factor is the only numeric value set here: 1.6071 for NMHC-C3H8 against 0.5357 for
        // NMHC-CH4. Anything that reads the density of these two entries gets ChannelReading's
        // initial value, not a copy of the factor.
        gas16.setFactor(1.6071f);
        gas16.setShowUnitState(2);
        commonGases.add(gas16);

        // Returns the static commonGases field itself, not a copy. A caller that adds or removes
        // entries changes the shared list until the next call rebuilds it.
        return commonGases;
    }

    /* Full gas list; the first entry is a placeholder with CO values */
    public static List<ChannelReading> buildAllGases() {
        // Like buildCommonGases, it clears first so repeated calls always leave exactly 57
        // entries, namely the placeholder plus 56 named gases.
        allGases.clear();

        // Here the variable numbering is one ahead of the position: gas1 is index 0 and gasN is
        // index N-1. The "--" placeholder takes index 0 and carries CO's numbers, so selecting it
        // still yields usable values while matching no real gas name.
        ChannelReading gas1 = new ChannelReading();
        gas1.setName("--");
        gas1.setFactor(1.25f);
        gas1.setHeatCapacity(0.249f);
        gas1.setDensity(1.25f);
        gas1.setScale(1.0f);
        gas1.setStructureFactor(1.0f);
        allGases.add(gas1);

        ChannelReading gas2 = new ChannelReading();
        gas2.setName("AsH3");
        // AsH3 through CF4 (indices 1 to 7) all use structureFactor 0.88, the same value used by
        // the run of entries noted below.
        gas2.setFactor(3.478f);
        gas2.setHeatCapacity(0.117f);
        gas2.setDensity(3.478f);
        gas2.setScale(0.673f);
        gas2.setStructureFactor(0.88f);
        allGases.add(gas2);

        ChannelReading gas3 = new ChannelReading();
        gas3.setName("BBr3");
        // BBr3's factor of 11.18 is second only to WF6 in this list.
        gas3.setFactor(11.18f);
        gas3.setHeatCapacity(0.065f);
        gas3.setDensity(11.18f);
        gas3.setScale(0.378f);
        gas3.setStructureFactor(0.88f);
        allGases.add(gas3);

        ChannelReading gas4 = new ChannelReading();
        gas4.setName("BCl3");
        gas4.setFactor(5.227f);
        gas4.setHeatCapacity(0.122f);
        gas4.setDensity(5.227f);
        gas4.setScale(0.45f);
        gas4.setStructureFactor(0.88f);
        allGases.add(gas4);

        ChannelReading gas5 = new ChannelReading();
        gas5.setName("BF3");
        gas5.setFactor(3.025f);
        gas5.setHeatCapacity(0.178f);
        gas5.setDensity(3.025f);
        gas5.setScale(0.508f);
        gas5.setStructureFactor(0.88f);
        allGases.add(gas5);

        ChannelReading gas6 = new ChannelReading();
        gas6.setName("B2H6");
        gas6.setFactor(1.235f);
        gas6.setHeatCapacity(0.502f);
        gas6.setDensity(1.235f);
        gas6.setScale(0.441f);
        gas6.setStructureFactor(0.88f);
        allGases.add(gas6);

        ChannelReading gas7 = new ChannelReading();
        gas7.setName("CCl4");
        gas7.setFactor(6.86f);
        gas7.setHeatCapacity(0.13f);
        gas7.setDensity(6.86f);
        gas7.setScale(0.306f);
        gas7.setStructureFactor(0.88f);
        allGases.add(gas7);

        ChannelReading gas8 = new ChannelReading();
        gas8.setName("CF4");
        // CF4 is followed by CH4, C2H2 and others. Names are not in strict alphabetical order, so
        // a binary search by name on this list would give wrong results.
        gas8.setFactor(3.964f);
        gas8.setHeatCapacity(0.166f);
        gas8.setDensity(3.964f);
        gas8.setScale(0.42f);
        gas8.setStructureFactor(0.88f);
        allGases.add(gas8);

        // CH4 through C2H3Cl3 all use structureFactor 0.88. In every entry of this list, the factor and
        // density are the same number.
        ChannelReading gas9 = new ChannelReading();
        gas9.setName("CH4");
        gas9.setFactor(0.715f);
        gas9.setHeatCapacity(0.532f);
        gas9.setDensity(0.715f);
        gas9.setScale(0.722f);
        gas9.setStructureFactor(0.88f);
        allGases.add(gas9);

        ChannelReading gas10 = new ChannelReading();
        gas10.setName("C2H2");
        gas10.setFactor(1.162f);
        gas10.setHeatCapacity(0.405f);
        gas10.setDensity(1.162f);
        gas10.setScale(0.596f);
        gas10.setStructureFactor(0.88f);
        allGases.add(gas10);

        ChannelReading gas11 = new ChannelReading();
        gas11.setName("C2H4");
        // C2H4 and C3H6 share heatCapacity 0.366, so heatCapacity is not unique either. Lookups
        // must use the name.
        gas11.setFactor(1.251f);
        gas11.setHeatCapacity(0.366f);
        gas11.setDensity(1.251f);
        gas11.setScale(0.597f);
        gas11.setStructureFactor(0.88f);
        allGases.add(gas11);

        ChannelReading gas12 = new ChannelReading();
        gas12.setName("C2H6");
        gas12.setFactor(1.342f);
        gas12.setHeatCapacity(0.424f);
        gas12.setDensity(1.342f);
        gas12.setScale(0.482f);
        gas12.setStructureFactor(0.88f);
        allGases.add(gas12);

        ChannelReading gas13 = new ChannelReading();
        gas13.setName("C3H4");
        gas13.setFactor(1.787f);
        gas13.setHeatCapacity(0.363f);
        gas13.setDensity(1.787f);
        gas13.setScale(0.421f);
        gas13.setStructureFactor(0.88f);
        allGases.add(gas13);

        ChannelReading gas14 = new ChannelReading();
        gas14.setName("C3H6");
        gas14.setFactor(1.877f);
        gas14.setHeatCapacity(0.366f);
        gas14.setDensity(1.877f);
        gas14.setScale(0.398f);
        gas14.setStructureFactor(0.88f);
        allGases.add(gas14);

        ChannelReading gas15 = new ChannelReading();
        gas15.setName("C3H8");
        gas15.setFactor(1.967f);
        gas15.setHeatCapacity(0.399f);
        gas15.setDensity(1.967f);
        gas15.setScale(0.358f);
        gas15.setStructureFactor(0.88f);
        allGases.add(gas15);

        ChannelReading gas16 = new ChannelReading();
        gas16.setName("C4H6");
        gas16.setFactor(2.413f);
        gas16.setHeatCapacity(0.352f);
        gas16.setDensity(2.413f);
        gas16.setScale(0.322f);
        gas16.setStructureFactor(0.88f);
        allGases.add(gas16);

        ChannelReading gas17 = new ChannelReading();
        gas17.setName("C4H8");
        gas17.setFactor(2.503f);
        gas17.setHeatCapacity(0.372f);
        gas17.setDensity(2.503f);
        gas17.setScale(0.299f);
        gas17.setStructureFactor(0.88f);
        allGases.add(gas17);

        ChannelReading gas18 = new ChannelReading();
        gas18.setName("C4H10");
        gas18.setFactor(2.650f);
        gas18.setHeatCapacity(0.404f);
        gas18.setDensity(2.650f);
        gas18.setScale(0.261f);
        gas18.setStructureFactor(0.88f);
        allGases.add(gas18);

        ChannelReading gas19 = new ChannelReading();
        gas19.setName("C5H12");
        gas19.setFactor(3.219f);
        gas19.setHeatCapacity(0.392f);
        gas19.setDensity(3.219f);
        gas19.setScale(0.217f);
        gas19.setStructureFactor(0.88f);
        allGases.add(gas19);

        ChannelReading gas20 = new ChannelReading();
        gas20.setName("CH3OH");
        gas20.setFactor(1.430f);
        gas20.setHeatCapacity(0.328f);
        gas20.setDensity(1.430f);
        gas20.setScale(0.584f);
        gas20.setStructureFactor(0.88f);
        allGases.add(gas20);

        ChannelReading gas21 = new ChannelReading();
        gas21.setName("C2H6O");
        gas21.setFactor(2.055f);
        gas21.setHeatCapacity(0.340f);
        gas21.setDensity(2.055f);
        gas21.setScale(0.392f);
        gas21.setStructureFactor(0.88f);
        allGases.add(gas21);

        ChannelReading gas22 = new ChannelReading();
        gas22.setName("C2H3Cl3");
        gas22.setFactor(5.950f);
        gas22.setHeatCapacity(0.165f);
        gas22.setDensity(5.950f);
        gas22.setScale(0.278f);
        gas22.setStructureFactor(0.88f);
        allGases.add(gas22);

        ChannelReading gas23 = new ChannelReading();
        // The real CO entry at index 22 has the same numbers as the placeholder at index 0. The
        // two differ only in name.
        gas23.setName("CO");
        gas23.setFactor(1.25f);
        gas23.setHeatCapacity(0.249f);
        gas23.setDensity(1.25f);
        gas23.setScale(1.0f);
        gas23.setStructureFactor(1.0f);
        allGases.add(gas23);

        ChannelReading gas24 = new ChannelReading();
        gas24.setName("CO2");
        // CO2 breaks the run of 0.88 structure factors with 0.94. The other entries that use 0.94
        // are H2S, NO2, N2O and SO2.
        gas24.setFactor(1.964f);
        gas24.setHeatCapacity(0.202f);
        gas24.setDensity(1.964f);
        gas24.setScale(0.793f);
        gas24.setStructureFactor(0.94f);
        allGases.add(gas24);

        ChannelReading gas25 = new ChannelReading();
        gas25.setName("C2N2");
        gas25.setFactor(2.322f);
        gas25.setHeatCapacity(0.261f);
        gas25.setDensity(2.322f);
        gas25.setScale(0.451f);
        gas25.setStructureFactor(0.88f);
        allGases.add(gas25);

        ChannelReading gas26 = new ChannelReading();
        gas26.setName("Cl2");
        // Cl2 uses structureFactor 1.0 like the diatomic and hydrogen-halide entries that follow,
        // not the 0.88 of the larger molecules above it.
        gas26.setFactor(3.163f);
        gas26.setHeatCapacity(0.115f);
        gas26.setDensity(3.163f);
        gas26.setScale(0.858f);
        gas26.setStructureFactor(1.0f);
        allGases.add(gas26);

        // D2 and H2 are the only entries whose heatCapacity exceeds 1 (1.733 and 3.422), paired with
        // the smallest factors (0.180 and 0.090). Range checks on the heatCapacity must allow values
        // above 1.
        ChannelReading gas27 = new ChannelReading();
        gas27.setName("D2");
        gas27.setFactor(0.180f);
        gas27.setHeatCapacity(1.733f);
        gas27.setDensity(0.180f);
        gas27.setScale(0.997f);
        gas27.setStructureFactor(1.0f);
        allGases.add(gas27);

        ChannelReading gas28 = new ChannelReading();
        gas28.setName("F2");
        gas28.setFactor(1.695f);
        gas28.setHeatCapacity(0.197f);
        gas28.setDensity(1.695f);
        gas28.setScale(0.931f);
        gas28.setStructureFactor(1.0f);
        allGases.add(gas28);

        ChannelReading gas29 = new ChannelReading();
        gas29.setName("GeCl4");
        // GeCl4 has a factor of 9.565, third largest after WF6 and BBr3.
        gas29.setFactor(9.565f);
        gas29.setHeatCapacity(0.107f);
        gas29.setDensity(9.565f);
        gas29.setScale(0.267f);
        gas29.setStructureFactor(0.88f);
        allGases.add(gas29);

        ChannelReading gas30 = new ChannelReading();
        gas30.setName("GeH4");
        gas30.setFactor(3.418f);
        gas30.setHeatCapacity(0.141f);
        gas30.setDensity(3.418f);
        gas30.setScale(0.570f);
        gas30.setStructureFactor(0.88f);
        allGases.add(gas30);

        ChannelReading gas31 = new ChannelReading();
        gas31.setName("H2");
        // H2 sits at index 30 here and at index 7 in buildCommonGases, with the same values in
        // both.
        gas31.setFactor(0.090f);
        gas31.setHeatCapacity(3.422f);
        gas31.setDensity(0.090f);
        gas31.setScale(1.01f);
        gas31.setStructureFactor(1.0f);
        allGases.add(gas31);

        ChannelReading gas32 = new ChannelReading();
        gas32.setName("HBr");
        gas32.setFactor(3.610f);
        gas32.setHeatCapacity(0.086f);
        gas32.setDensity(3.610f);
        gas32.setScale(0.999f);
        gas32.setStructureFactor(1.0f);
        allGases.add(gas32);

        ChannelReading gas33 = new ChannelReading();
        gas33.setName("HCl");
        gas33.setFactor(1.627f);
        gas33.setHeatCapacity(0.191f);
        gas33.setDensity(1.627f);
        gas33.setScale(0.988f);
        gas33.setStructureFactor(1.0f);
        allGases.add(gas33);

        ChannelReading gas34 = new ChannelReading();
        gas34.setName("HF");
        gas34.setFactor(0.893f);
        gas34.setHeatCapacity(0.348f);
        gas34.setDensity(0.893f);
        gas34.setScale(1.001f);
        gas34.setStructureFactor(1.0f);
        allGases.add(gas34);

        ChannelReading gas35 = new ChannelReading();
        gas35.setName("HI");
        // HI's scale of 1.0 and structureFactor of 1.0 match CO's, while its factor is 5.707.
        // Entries with matching correction values can still differ widely in factor.
        gas35.setFactor(5.707f);
        gas35.setHeatCapacity(0.055f);
        gas35.setDensity(5.707f);
        gas35.setScale(1.0f);
        gas35.setStructureFactor(1.0f);
        allGases.add(gas35);

        ChannelReading gas36 = new ChannelReading();
        gas36.setName("H2S");
        gas36.setFactor(1.52f);
        gas36.setHeatCapacity(0.228f);
        gas36.setDensity(1.52f);
        gas36.setScale(0.802f);
        gas36.setStructureFactor(0.94f);
        allGases.add(gas36);

        // Kr, Ne and Xe share scale 1.431 and structureFactor 1.01. They are the only entries with a
        // structureFactor above 1.0.
        ChannelReading gas37 = new ChannelReading();
        gas37.setName("Kr");
        // Kr at index 36, Ne at 37 and Xe at 56 are the only entries with a scale above 1.01.
        // Their 1.431 is the largest scale in the list.
        gas37.setFactor(3.739f);
        gas37.setHeatCapacity(0.059f);
        gas37.setDensity(3.739f);
        gas37.setScale(1.431f);
        gas37.setStructureFactor(1.01f);
        allGases.add(gas37);

        ChannelReading gas38 = new ChannelReading();
        gas38.setName("Ne");
        gas38.setFactor(0.900f);
        gas38.setHeatCapacity(0.246f);
        gas38.setDensity(0.900f);
        gas38.setScale(1.431f);
        gas38.setStructureFactor(1.01f);
        allGases.add(gas38);

        ChannelReading gas39 = new ChannelReading();
        gas39.setName("NH3");
        gas39.setFactor(0.760f);
        gas39.setHeatCapacity(0.501f);
        gas39.setDensity(0.760f);
        gas39.setScale(0.719f);
        gas39.setStructureFactor(0.88f);
        allGases.add(gas39);

        ChannelReading gas40 = new ChannelReading();
        gas40.setName("NO");
        gas40.setFactor(1.339f);
        gas40.setHeatCapacity(0.238f);
        gas40.setDensity(1.339f);
        gas40.setScale(0.978f);
        gas40.setStructureFactor(1.0f);
        allGases.add(gas40);

        ChannelReading gas41 = new ChannelReading();
        gas41.setName("NO2");
        gas41.setFactor(2.052f);
        gas41.setHeatCapacity(0.192f);
        gas41.setDensity(2.052f);
        gas41.setScale(0.737f);
        gas41.setStructureFactor(0.94f);
        allGases.add(gas41);

        ChannelReading gas42 = new ChannelReading();
        gas42.setName("N2O");
        // N2O shares factor 1.964 with CO2 at index 23 but has a different heatCapacity (0.210
        // against 0.202) and a different scale.
        gas42.setFactor(1.964f);
        gas42.setHeatCapacity(0.210f);
        gas42.setDensity(1.964f);
        gas42.setScale(0.710f);
        gas42.setStructureFactor(0.94f);
        allGases.add(gas42);

        ChannelReading gas43 = new ChannelReading();
        gas43.setName("O2");
        gas43.setFactor(1.427f);
        gas43.setHeatCapacity(0.220f);
        gas43.setDensity(1.427f);
        gas43.setScale(0.981f);
        gas43.setStructureFactor(1.0f);
        allGases.add(gas43);

        ChannelReading gas44 = new ChannelReading();
        gas44.setName("PCl3");
        gas44.setFactor(6.127f);
        gas44.setHeatCapacity(0.125f);
        gas44.setDensity(6.127f);
        gas44.setScale(0.358f);
        gas44.setStructureFactor(0.88f);
        allGases.add(gas44);

        ChannelReading gas45 = new ChannelReading();
        gas45.setName("PH3");
        gas45.setFactor(1.517f);
        gas45.setHeatCapacity(0.261f);
        gas45.setDensity(1.517f);
        gas45.setScale(0.690f);
        gas45.setStructureFactor(0.88f);
        allGases.add(gas45);

        ChannelReading gas46 = new ChannelReading();
        gas46.setName("PF5");
        // PF5 and POCl3 share scale 0.302, and C5H12 and WF6 share 0.217. Scale values are not
        // unique, so they cannot serve as keys.
        gas46.setFactor(5.620f);
        gas46.setHeatCapacity(0.161f);
        gas46.setDensity(5.620f);
        gas46.setScale(0.302f);
        gas46.setStructureFactor(0.88f);
        allGases.add(gas46);

        ChannelReading gas47 = new ChannelReading();
        gas47.setName("POCl3");
        gas47.setFactor(6.845f);
        gas47.setHeatCapacity(0.132f);
        gas47.setDensity(6.845f);
        gas47.setScale(0.302f);
        gas47.setStructureFactor(0.88f);
        allGases.add(gas47);

        ChannelReading gas48 = new ChannelReading();
        gas48.setName("SiCl4");
        gas48.setFactor(7.585f);
        gas48.setHeatCapacity(0.127f);
        gas48.setDensity(7.585f);
        gas48.setScale(0.284f);
        gas48.setStructureFactor(0.88f);
        allGases.add(gas48);

        ChannelReading gas49 = new ChannelReading();
        gas49.setName("SiF4");
        gas49.setFactor(4.643f);
        gas49.setHeatCapacity(0.169f);
        gas49.setDensity(4.643f);
        gas49.setScale(0.348f);
        gas49.setStructureFactor(0.88f);
        allGases.add(gas49);

        ChannelReading gas50 = new ChannelReading();
        gas50.setName("SiH4");
        gas50.setFactor(1.433f);
        gas50.setHeatCapacity(0.319f);
        gas50.setDensity(1.433f);
        gas50.setScale(0.600f);
        gas50.setStructureFactor(0.88f);
        allGases.add(gas50);

        ChannelReading gas51 = new ChannelReading();
        gas51.setName("SiH2Cl2");
        gas51.setFactor(4.506f);
        gas51.setHeatCapacity(0.147f);
        gas51.setDensity(4.506f);
        gas51.setScale(0.416f);
        gas51.setStructureFactor(0.88f);
        allGases.add(gas51);

        ChannelReading gas52 = new ChannelReading();
        gas52.setName("SiHCl3");
        gas52.setFactor(6.043f);
        gas52.setHeatCapacity(0.133f);
        gas52.setDensity(6.043f);
        gas52.setScale(0.340f);
        gas52.setStructureFactor(0.88f);
        allGases.add(gas52);

        ChannelReading gas53 = new ChannelReading();
        gas53.setName("SF6");
        gas53.setFactor(6.516f);
        gas53.setHeatCapacity(0.159f);
        gas53.setDensity(6.516f);
        gas53.setScale(0.258f);
        gas53.setStructureFactor(0.88f);
        allGases.add(gas53);

        ChannelReading gas54 = new ChannelReading();
        // SO2 is at index 53 here and index 0 in buildCommonGases, with identical values.
        gas54.setName("SO2");
        gas54.setFactor(2.858f);
        gas54.setHeatCapacity(0.149f);
        gas54.setDensity(2.858f);
        gas54.setScale(0.687f);
        gas54.setStructureFactor(0.94f);
        allGases.add(gas54);

        ChannelReading gas55 = new ChannelReading();
        gas55.setName("TiCl4");
        gas55.setFactor(8.465f);
        gas55.setHeatCapacity(0.157f);
        gas55.setDensity(8.465f);
        gas55.setScale(0.206f);
        gas55.setStructureFactor(0.88f);
        allGases.add(gas55);

        // WF6 has the largest factor and density in the list, 13.29. Any display or field
        // sized for these values must fit at least this.
        ChannelReading gas56 = new ChannelReading();
        gas56.setName("WF6");
        gas56.setFactor(13.29f);
        gas56.setHeatCapacity(0.096f);
        gas56.setDensity(13.29f);
        gas56.setScale(0.217f);
        gas56.setStructureFactor(0.88f);
        allGases.add(gas56);

        ChannelReading gas57 = new ChannelReading();
        // Xe is the last entry, at index 56. Its heatCapacity of 0.038 is the smallest in the
        // list.
        gas57.setName("Xe");
        gas57.setFactor(5.858f);
        gas57.setHeatCapacity(0.038f);
        gas57.setDensity(5.858f);
        gas57.setScale(1.431f);
        gas57.setStructureFactor(1.01f);
        allGases.add(gas57);

        // Returns the shared allGases field itself, not a copy. Any change a caller makes to it
        // lasts until the next rebuild.
        return allGases;
    }

}
