/*
 * Public static strings, each equal to its own field name, for other classes to reference.
 */
package ribbon.dinh.SmartScreenLocker;

public class Constants {
	
	public static String proximityControl = "proximityControl";
	public static String accelerometerControl = "accelerometerControl";
	public static String startOnBoot = "startOnBoot";
}
