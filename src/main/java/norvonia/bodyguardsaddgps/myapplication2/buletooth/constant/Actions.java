/*
 * Holds broadcast action names as string constants, for use as Intent actions in the app's local
 * broadcasts.
 */
package norvonia.bodyguardsaddgps.myapplication2.buletooth.constant;

public class Actions {
    public static final String REFRESH_SETTING = "com.tuner168.bodyguards.REFRESH_SETTING";
    public static final String DATA_AVAILABLE = "com.tuner168.bodyguards.ACTION_DATA_AVAILABLE";
    public static final String UPDATEDIALOG = "com.tuner168.bodyguards.UPDATEDIALOG";
}
