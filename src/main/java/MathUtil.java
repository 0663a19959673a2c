public final class MathUtil {

	public static int min(int a, int b) {
		return a < b ? a : b;
	}
}
