/*
 * Catalogue of built-in themes as enum constants, each carrying a file id, a display name, a pro
 * flag and a version, exposed through the IDefaultTheme getters. Constants built with the
 * three-argument constructor are marked pro, while those given an explicit boolean keep that
 * value. Preset settings are not held on the constants. applyFromPreset looks up the constant's
 * name in a raw text resource, which is read once into a static array, and passes the matching
 * encoded theme, with a caller-supplied SharedPreferences editor, to ThemeManagerBase. Display
 * names repeat across constants, so the enum name is the key used for that lookup.
 */
package com.allarix.wp.settings;

import android.content.SharedPreferences;

import com.allarix.wp.lib.gl.R;
import com.allarix.wp.lib.gl.Util;

/**
 * Built-in themes with their file ids, display names, theme versions and pro status.
 */
public enum DefaultTheme implements IDefaultTheme{
    
    /**
     * 26
     */
    
    BLUEBERRY("CPX0000000002502", "Blueberry", false, 26)
    , TRI("CPX0000000002504", "Tri", 26)
    , SPECIAL("CPX0000000002512", "Special", 26)
    , Pagoda("CPX0000000002513", "Pagoda", 26)
    , CROSS("CPX0000000002518", "Cross", 26)
    , DEGREES("CPX0000000002525", "Degrees", 26)
    , EAST("CPX0000000002526", "East", false, 26)
    , COMET("CPX0000000002530", "Comet", 26)
    , COLUMN("CPX0000000002531", "Column", 26)
    , COLLAPSE("CPX0000000002537", "Collapse", false, 26)
    , NANO_D("CPX0000000002545", "Nano D", 26)
    , SHELL("CPX0000000002548", "Shell", 26)
    , FLARE("CPX0000000002550", "Flare", false, 26)
    , PS("CPX0000000002559", "PS", 26)
    , BARBER("CPX0000000002560", "Barber", false, 26)
    , SMOKE("CPX0000000002565", "Smoke", false, 26)
    , SLANT("CPX0000000002574", "Slant", 26)
    , CREASE("CPX0000000002582", "Crease", false, 26)
    , DARK_PETALS("CPX0000000002585", "Dark Petals", false, 26)
    , STRIPE("CPX0000000002588", "Stripe", 26)
    , SERENE("CPX0000000002591", "Serene", false, 26)
    , SLICE("CPX0000000002593", "Slice", false, 26)
    , AVEN("CPX0000000002595", "Aven", 26)
    , HAWK("CPX0000000002615", "Hawk", false, 26)
    , NANO_B("CPX0000000002616", "Nano B", 26)

      
    /**
     * 12
     */
    
    , CREAMSICLE("CPX0000000000100", "Creamsicle", true, 12)
    , THEME_20("CPX0000000000101", "Theme #20", 12)
    , CREASE2("CPX0000000000102", "Crease",-1)
    , STRIPE2("CPX0000000000103", "Stripe", -1)
    , DARK_PETALS2("CPX0000000000104", "Dark Petals", -1)
    , Nano_E("CPX0000000000105", "Nano E", 12)
    , COMET2("CPX0000000000106", "Comet", -1)
    , VALLEY("CPX0000000000107", "Valley", 12)
    , CROSS2("CPX0000000000108", "Cross", -1)
    , THEME_31("CPX0000000000109", "Theme #31", 12)
    , THEME_38("CPX0000000000110", "Theme #38", 12)
    , THEME_21("CPX0000000000111", "Theme #21", 12)
    , THEME_28("CPX0000000000112", "Theme #28", 12)
    , BLUE_SLANT("CPX0000000000113", "Blue Slant", 12)
    , THEME_61("CPX0000000000114", "Theme #61", 12)
    , Nano_B("CPX0000000000115", "Nano B", -1)
    , Nano_D3("CPX0000000000116", "Nano D", -1)
    , FLUFFY("CPX0000000000117", "Fluffy", 12)
    , MINIMALAND("CPX0000000000118", "Minimaland", false, 12)
    , THEME_34("CPX0000000000119", "Theme #34", 12)
    , THEME_44("CPX0000000000120", "Theme #44", 12)
    , INCISION("CPX0000000000121", "Incision", false, 12)
    , BRAID("CPX0000000000122", "Braid", false, 12)
    , GOOD_MORNING("CPX0000000000123", "Good Morning", 12) 
    , THEME_29("CPX0000000000124", "Theme #29", 12)
    , SLANT2("CPX0000000000125", "Slant", -1)
    , THEME_30("CPX0000000000126", "Theme #30", 12)
    , RED_COMET("CPX0000000000127", "Red Comet", false, 12)
    , Nano_C("CPX0000000000128", "Nano C", 12)
    , SPIN("CPX0000000000129", "Spin", 12)
    , SPECIAL2("CPX0000000000130", "Special", -1)
    , TIME("CPX0000000000131", "Time", 12)
    , EAST2("CPX0000000000132", "East", false, -1)
    , FALL("CPX0000000000133", "Fall", 12)
    , Nano_A("CPX0000000000134", "Nano A", 12) 
    , THEME_53("CPX0000000000135", "Theme #53", 12) 
    , THEME_66("CPX0000000000136", "Theme #66", 12)
    , GREY_EDGE("CPX0000000000137", "Grey Edge", false, 12)
    , TRI2("CPX0000000000138", "Tri", false, -1)
    , THEME_62("CPX0000000000139", "Theme #62", 12)
    , BLUEBERRY2("CPX0000000000140", "Blueberry", false, -1)
    , IRIS("CPX0000000000141", "Iris", 12)
    , THEME_65("CPX0000000000142", "Theme #65", 12)
    , CLOUDY("CPX0000000000143", "Cloudy", 12)
    , FAN("CPX0000000000144", "Fan", 12)  
    , WINDOW("CPX0000000000145", "Window", 12)  
    , THEME_26("CPX0000000000146", "Theme #26", 12)  
    , Nano_F("CPX0000000000147", "Nano F", 12)  
    , THEME_54("CPX0000000000148", "Theme #54", 12)
    , PETALS("CPX0000000000149", "Petals", false, 12)
      
   /**
    * 13
    */
    
    , THEME_132("CPX0000000001301", "Theme #2", 13) 
    , THEME_134("CPX0000000001302", "Theme #4", 13)
    , THEME_137("CPX0000000001307", "Theme #7", 13)
    , SLICE2("CPX0000000001309", "Slice", -1) 
    , THEME_1317("CPX0000000001310", "Theme #17", 13)
    , THEME_1313("CPX0000000001311", "Theme #13", 13)
    , THEME_1316("CPX0000000001312", "Theme #16", 13)
    , X("CPX0000000001313", "X", 13)
    , THEME_1318("CPX0000000001314", "Theme #18", 13)
    , THEME_135("CPX0000000001330", "Theme #5", 13)
    , FERRIS("CPX0000000001331", "Ferris", false, 13)
    , ROGUE("CPX0000000001333", "Rogue", 13)
    , THEME_1310("CPX0000000001335", "Theme #10", 13)
    , THEME_136("CPX0000000001336", "Theme #6", 13)
    , SWEEP("CPX0000000001338", "Sweep", 13)
    , THEME_1319("CPX0000000001343", "Theme #19", 13)
    , RISE("CPX0000000001344", "Rise", 13)
    , THEME_1314("CPX0000000001345", "Theme #14", 13)
    , THEME_131("CPX0000000001346", "Theme #1", 13)
    , INCOMING("CPX0000000001351", "Incoming", 13)
    , HIDDEN("CPX0000000001352", "Hidden", 13)
    , THEME_1315("CPX0000000001353", "Theme #15", 13)
    , THEME_1311("CPX0000000001354", "Theme #11", 13)
    , THEME_133("CPX0000000001355", "Theme #3", 13)
    , THEME_138("CPX0000000001357", "Theme #8", 13)
    , THEME_139("CPX0000000001360", "Theme #9", 13)
    , THEME_1312("CPX0000000001361", "Theme #12", 13)
    
   /**
    * 14
    */
     
    , TEMP("CPX0000000001403", "Temp", 14)
    , FLARE2("CPX0000000001405", "Flare", -1)
    , ABOVE("CPX0000000001407", "Above", -1)
    , LINK("CPX0000000001414", "Link", 14)
    , VOLUME("CPX0000000001419", "Volume", 14)
    , SUNSET("CPX0000000001438", "Sunset", 14)
    , FEATHERS("CPX0000000001441", "Feathers", 14)
    , X2("CPX0000000001453", "X2", 14)
    , FLARE_2("CPX0000000001468", "Flare 2", 14)
    , SHINE("CPX0000000001513", "Shine", 15)
    , LOLLIPOPS("CPX0000000001533", "Lollipops", 15)
    , SERENE2("CPX0000000001545", "Serene", -1)
    , LUX("CPX0000000001549", "Lux", 15)
    , FOG("CPX0000000001554", "Fog", 15)
    , DIFFT("CPX0000000001562", "Difft", 15)
    , BLOOM("CPX0000000001612", "Bloom", 16)
    , GOOD_NIGHT("CPX0000000001636", "Good Night", 16)
    , LATTICE("CPX0000000001644", "Lattice", 16)
    , ABOVE2("CPX00000000014069", "Above", 17)
    , PLAY("CPX0000000001759", "Play", -1)
    , Nano_D2("CPX0000000000160", "Nano D", -1)
    , JAM_SIX("CPX0000000001901", "Jam Six", false, 19)
    , JAM_FIVE("CPX0000000001904", "Jam Five", false, 19)
    , SUNDAY("CPX0000000001914", "Sunday", false, 19)
    , RADIO("CPX0000000001919", "Radio", 19)
    , SMOKE2("CPX0000000001927", "Smoke", false, -1)
    , BOBBY("CPX0000000001941", "Sam", false, 19)
    , FLOWER("CPX0000000001942", "Flower", false, 19)
    , IMPACT("CPX0000000001944", "Impact", 19)
    , JAM("CPX0000000001950", "Jam", false, 19)
    , PLAY_2("CPX0000000001971", "Play", 19)
    , SWOOSH("CPX0000000002016", "Swoosh", false, 20)
    , SHADE("CPX0000000002030", "Shade", 20)
    , SPIRO("CPX0000000002037", "Spiro", 20)
    , PS2("CPX0000000002044", "PS", -1)
    , PSH("CPX0000000002068", "PSH", 20)
    , HULL("CPX0000000002079", "Hull", false, 20)
    , SHELL2("CPX0000000002084", "Shell", -1)
    , NEXUS("CPX0000000002088", "Nexus", 20)
    , PLAY_BY_JOSE("CPX0000000002104", "Play by Alex", false, 21)
    , GLASS_BY_JOSE("CPX0000000002113", "Glass by Alex", 21)
    , STAND_BY_JOSE("CPX0000000002136", "Stand by Alex", false, 21)
    , BURST_BY_JOSE("CPX0000000002137", "Burst by Alex", 21)
    , LEVEL("CPX0000000002164", "Level", 21)
    , JAM_SEVEN("CPX0000000002101", "Jam Seven", false, 22)
    , EGYPT_BY_BOBBY("CPX0000000002115", "Egypt by Sam", false, 22)
    , PRECISE("CPX0000000002157", "Precise", 22)
    , GYLE("CPX0000000002167", "Gyle", 22)
    , MONUMENT("CPX0000000002169", "Monument", 22)
    , ROUNDS("CPX0000000002188", "Rounds", false, 22)
    , THE_VIEW("CPX0000000002200", "The View", 22)
    , Degrees("CPX0000000002376", "Degrees", -1)
    , RK("CPX0000000002444", "RK", false, 24)
    , AVEN2("CPX0000000002456", "Aven", -1)
    , COLUMN2("CPX0000000002522", "Column", -1)
    , CITADEL("CPX0000000002538", "Citadel", 24)
    , SPLIT("CPX0000000002401", "Split", 25)
    , FOLD("CPX0000000002402", "Fold", 25)
    , TRESS("CPX0000000002403", "Tress", false, 25)
    , REBOUND("CPX0000000002404", "Rebound", 25)
    , OPP("CPX0000000002405", "Opp", false, 25)
    , POINT("CPX0000000002406", "Point", false, 25)
    , RAZE("CPX0000000002407", "Raze", 25)
    , SUBTLETY("CPX0000000002769", "Subtlety", 27)
    , CRESCENT("CPX0000000002788", "Crescent", false, 27)
    , CINE("CPX0000000002790", "Cine", 27)
    , ANDROID_M("CPX0000000002816", "M", false, 27)
    , PEAK("CPX0000000002830", "Peak", 27)
    , WRAPPER("CPX0000000002835", "Wrapper", 27)

    ;

    /**
     * Sits one above every per-theme version: the highest version passed to any constructor in
     * this enum is 27.
     */
    public static final int THEME_VERSION = 28;
    
    /**
     * Three-argument form for themes that default to pro: mProOnly is forced to true. For example,
     * TRI("...", "Tri", 26) is pro, while BLUEBERRY, which passes false, is not.
     */
    private DefaultTheme(String filename,String displayName, int version){
        mNameDisplay = displayName;
        mNameFile = filename;
        mVersion = version;
        mProOnly = true;
    }
   
    /**
     * Explicit form, where the boolean is stored as given. CREAMSICLE passes true and so ends up
     * with the same pro status as any three-argument entry.
     */
    private DefaultTheme(String filename,String displayName, boolean proOnly, int version){
        mNameDisplay = displayName;
        mNameFile = filename;
        mVersion = version;
        mProOnly = proOnly;
    }
 
    /**
     * Field initializers run before either constructor body, so these defaults are always
     * overwritten. Display names are not unique (Crease, Stripe, Comet, Slant and others each
     * appear twice), so use getName or the constant itself to tell entries apart.
     */
    public String mNameDisplay = "";
    public String mNameFile = "";
    /**
     * Taken straight from the constructor argument. Several entries pass -1 here rather than a
     * positive version, so code that compares versions must allow for it.
     */
    public int mVersion = 0;
    /**
     * Set by both constructors, so it is never left at this false default once a constant exists.
     */
    public boolean mProOnly = false;
    
    /**
     * Returns the same field as isPro(), so the two can be used interchangeably.
     */
    public boolean getIsPro(){
        return mProOnly;
    }
    
    /**
     * Reads the flag of the argument, not of this constant, and yields false for null instead of
     * throwing.
     */
    public boolean isPro(DefaultTheme theme){
        boolean isPro = false;
        if(null != theme){
            isPro = theme.mProOnly;
        }
        return isPro;
    }

    /**
     * Returns the declared Java name, such as NANO_B. This is distinct from Nano_B because enum
     * names are case-sensitive. It is the key applyFromPreset searches for in the pack.
     */
    @Override
    public String getName() {
        return name();
    }

    /**
     * File id exactly as passed to the constructor. It is not derived from the name or the
     * version.
     */
    @Override
    public String getFileName() {
        return mNameFile;
    }

    /**
     * The per-constant version, which may be -1, unchanged from the constructor argument.
     */
    @Override
    public int getVersion() {
        return mVersion;
    }

    /**
     * Human-readable label. It may be shared with another constant, so it is not an identifier.
     */
    @Override
    public String getDisplayName() {
        return mNameDisplay;
    }

    /**
     * Interface form of the pro flag. getIsPro and isPro(DefaultTheme) read the same mProOnly
     * field.
     */
    @Override
    public boolean isPro() {
        return mProOnly;
    }

    /**
     * Lines of the pack resource. The field is null until the first applyFromPreset call, after
     * which the array is shared by all constants for the rest of the process.
     */
    private static String[] sPack;

    /**
     * Writes this entry's preset: res/raw/pack holds one line per entry, "NAME encoded-theme". It is
     * read once, since seeding applies every entry's preset in a row.
     */
    @Override
    public void applyFromPreset(SharedPreferences.Editor editor) {
        // Loads and splits the resource through the application context only on first use. Later
        // calls from any constant reuse the cached array without reading the resource again.
        if (sPack == null)
            sPack = Util.readTextFileFromRawResource(JokoApplication.getContext(), R.raw.pack).split("\n");
        // Lines are scanned in file order and the first match wins, so if a name repeats in the
        // pack, only its first line is ever applied.
        for (String line : sPack) {
            // The trailing space stops shorter names from matching longer ones. For X the test is
            // "X ", which a line starting "X2 ..." fails because the character after X is 2. TRI
            // likewise skips TRI2 lines, and Nano_B skips NANO_B lines because of case.
            if (line.startsWith(name() + " ")) {
                // Drops the name and its separating space, so for TRI a line "TRI abc" passes
                // "abc" on. If no line matches, the loop ends without writing anything to the
                // editor.
                ThemeManagerBase.applyFromEncode(ThemeManager.getStaticHelper(JokoApplication.getContext()), line.substring(name().length() + 1), editor);
                return;
            }
        }
    }
    
}
