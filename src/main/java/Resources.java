import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public final class Resources {
	private static Hashtable strings;

	/**
	 * Reads the game's string table, /strings.txt in the jar; an id it lacks reads as "".
	 */
	public static String getString(int id) {
		if (strings == null)
			strings = readTable("/strings.txt");
		String s = (String) strings.get(new Integer(id));
		return (s != null) ? s : "";
	}

	/**
	 * Reads a UTF-8 table of "id<tab>text" lines into a Hashtable from Integer id to text.
	 */
	static Hashtable readTable(String path) {
		Hashtable table = new Hashtable();
		try {
			InputStream in = Resources.class.getResourceAsStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int b;
			while ((b = in.read()) != -1)
				out.write(b);
			in.close();
			String text = new String(out.toByteArray(), "UTF-8");
			int start = 0, end, tab;
			while (start < text.length()) {
				if ((end = text.indexOf('\n', start)) == -1)
					end = text.length();
				if ((tab = text.indexOf('\t', start)) > start && tab < end)
					table.put(new Integer(Integer.parseInt(text.substring(start, tab))), text.substring(tab + 1, end));
				start = end + 1;
			}
		}
		catch (IOException e) {
			return table;
		}
		return table;
	}

	public static int screenWidth() {
		return DCCafeKakuro.canvas.getWidth();
	}

	public static int screenHeight() {
		return DCCafeKakuro.canvas.getHeight();
	}
}
