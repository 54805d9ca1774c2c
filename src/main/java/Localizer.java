/*
 * Holds the chosen language and a key-to-text table loaded from a resource named by that
 * language's locale code. translate returns the key itself when no entry exists. Call
 * setLanguageIndex before loadStrings, because the load reads whichever locale is current.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class Localizer {
    public static final String[] languages = new String[]{"Portugu\u00eas", "English"};
    public static final String[] localeCodes = new String[]{"pt_BR", "en_US"};
    protected static Hashtable strings = new Hashtable();
    protected static int languageIndex;

    public static final int getLanguageIndex() {
        return languageIndex;
    }

    /**
     * No range check: any index other than 0 or 1 makes getLocaleCode throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final void setLanguageIndex(int i) {
        languageIndex = i;
    }

    public static final void resetLanguage() {
        languageIndex = 0;
    }

    public static final String getLocaleCode() {
        return localeCodes[languageIndex];
    }

    public static void loadStrings(Class resourcesClass) {
        // A missing resource gives null, and the reader constructor then throws. The empty catch
        // swallows that, leaving the table empty.
        InputStream inputStream = resourcesClass.getResourceAsStream(Localizer.getLocaleCode());
        StringBuffer keyBuffer = new StringBuffer();
        StringBuffer valueBuffer = new StringBuffer();
        strings.clear();
        try {
            int ch;
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            do {
                // Lines are key=value. A CR ends the value loop at 13, so the following 10 is
                // skipped here before the next key is read.
                if ((ch = inputStreamReader.read()) == 10) {
                    ch = inputStreamReader.read();
                }
                keyBuffer.delete(0, keyBuffer.length());
                while (ch != 61 && ch != -1) {
                    keyBuffer.append((char)ch);
                    ch = inputStreamReader.read();
                }
                ch = inputStreamReader.read();
                valueBuffer.delete(0, valueBuffer.length());
                while (ch != 10 && ch != -1) {
                    if (ch == 13) break;
                    valueBuffer.append((char)ch);
                    ch = inputStreamReader.read();
                }
                // A blank line yields an empty key and is not stored.
                if (keyBuffer.length() == 0) continue;
                strings.put(keyBuffer.toString(), valueBuffer.toString());
            } while (ch != -1);
            inputStreamReader.close();
            System.gc();
        }
        catch (Exception exception) {
        }
    }

    public static final String translate(String key) {
        Object value;
        if ((value = strings.get(key)) != null) {
            return (String)value;
        }
        return key;
    }
}
