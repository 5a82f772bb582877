/*
 * Stand-in for the carrier billing settings that the original build got from its maker's SDK (not available).
 * Plain values only; it never takes money. The README names it.
 */
package unnamed;

public class Billing {
	/** price of one SMS in tenths of a yuan */
	public static int unitPrice = 10;
	/** SMS body that orders the item */
	public static String serviceCode = "BACKEND";
	/** SMS service number */
	public static String serviceNumber = "10000";

	public static String priceLabel(boolean full) {
		return (unitPrice / 10) + (full ? " tệ/tin nhắn" : " tệ");
	}
}
