/*
 * Holds the loaded language text as one string and looks entries up by a three-digit id, plus
 * string helpers used by the screens and skin code. loadText must run before getText, which finds
 * the section "[d" for the first digit and then the line "dd:" for the other two. replaceAll,
 * splitN and split are plain string utilities; split is what SkinSprite uses to parse its spec.
 */
package zalvaza.MPlayer;

import java.io.InputStream;
import java.util.Vector;

import unnamed.StringUtil;

/**
 * 负责读取外部多国语言文件.
 */

public final class TextUtil
{
    /**
     * Every loaded line is appended here followed by "\n".
     */
    private static   String        text       = null;

    // 设定相应文件的扩展名.
    public static String audioExts = ",.mp3,.wav,.mid,.amr,.wma,.aac,.m4a";
    public static String videoExts = ",.3gp,.mp4,.mpg";
    public static String imageExts = ",.jpg,.png,.gif";
    public static String textExts = ",.txt,.lrc";

    // 按行读取, 每行末尾按 "\r\n" 处理
    public static boolean loadText (InputStream stream)
    {
        try
        {
            String content = StringUtil.readText (stream);
            int  pos       = 0;
            int    lastPos   = 0;
            String line      = null;

            // pos is the index just before the next "\n", i.e. the "\r" of a "\r\n" pair, so the
            // substring drops both characters and lastPos skips past them. A final line with no
            // line break after it is not added.
            while ((pos = content.indexOf ("\n", lastPos + 1) - 1) >= 0)
            {
                line = content.substring (lastPos, pos);
                text = text + line + "\n";
                lastPos   = pos + 2;
            }
        }
        catch (Exception e)
        {
            // Any read failure is printed and reported as false.
            System.out.println ("ERROR!");
            e.printStackTrace ();

            return false;
        }

        return true;
    }

    public static String getText (int id, boolean fillVariables)
    {
        String str = null;
        // Pads the id to three digits: id 3 becomes "003" (section 0, key "03:"), and id 202
        // becomes section 2, key "02:".
        String key = "000" + id;

        key = key.substring (key.length () - 3);

        int temp = text.indexOf ("[" + key.substring (0, 1) + "\n");

        if (temp < 0)
            return "";

        key = key.substring (1) + ":";

        // A key missing in its section, found only in a later one or not at all, gives "".
        int start = text.indexOf (key, temp);
        // The start of the following section bounds the search, so a key is only matched inside
        // its own section.
        int next  = text.indexOf ("\n[", temp + 1);

        if (start < 0 || (next >= 0 && start > next))
            return "";

        start += key.length ();
        // The value runs from after the colon to the end of the line.
        int end   = text.indexOf ("\n", start);

        str = text.substring (start, end);
        // A literal backslash-n in the text becomes a real line break.
        str = replaceAll ("\\n", "\n", str);

        if (fillVariables)
        {//对一些文本替换为相应变量值
            // Missing optional APIs are shown as "NO :(" instead of their version.
            String fs = System.getProperty ("microedition.io.file.FileConnection.version");

            if (fs == null)
                fs = "NO :(";

            String mm = System.getProperty ("microedition.media.version");

            if (mm == null)
                mm = "NO :(";

            str = replaceAll ("%FSAPI%", fs, str);
            str = replaceAll ("%MMAPI%", mm, str);
            str = replaceAll ("%PLATFORM%", System.getProperty ("microedition.platform"), str);
            str = replaceAll ("%VER%", "1.0 \u03b1Build21", str);
        }

        return str;
    }

    public static String getText (int id)
    {
        return getText (id, false);
    }

    public static String replaceAll (String strFrom, String strTo, String strSource)
    {
        // A null source or replacement yields marker text instead of an exception.
        if (strSource == null)
            return strSource + "\n\n[err#1 by Langs]";

        if (strTo == null)
            return (strSource + "\n\n[err#3 by Langs]");

        int               i = 0;
        StringBuffer   result  = new StringBuffer ();

        // Cuts the source after each match, so the replacement text is never searched again.
        while ((i = strSource.indexOf (strFrom)) != -1)
        {
            result.append (strSource.substring (0, i) + strTo);
            strSource = strSource.substring (i + strFrom.length ());
        }

        result.append (strSource);

        return result.toString ();
    }

    // splits at commas into at most n parts
    public static String[] splitN (String input, int n)
    {
        // Unused slots stay null, and fields beyond n are dropped; for example, splitN("1,2,3", 2)
        // gives "1" and "2".
        String[] array   = new String [n];
        int    i       = 0;
        int    start   = 0;

        do
        {
            // Searching from start itself lets a separator right at start end an empty field.
            int pos = input.indexOf (",", start);

            if (pos == -1)
                pos = input.length ();

            array [i++] = input.substring (start, pos);
            start         = pos + 1;

            if ((start > -1) && (start < input.length ()))
                continue;
            else
                break;
        } while (i < n);

        return array;
    }

    public static String[] split (String input, String splitChar)
    {
        Vector v = new Vector();
        int i = 0;
        int start = 0;

        // Appending one separator ensures the last field ends in one; for example, "a||b" becomes
        // "a||b|" and gives "a", "" and "b", and an empty input gives a single "".
        input = input + splitChar;

        while (true) {
            int pos = input.indexOf(splitChar, start);

            if (pos == -1)
                pos = input.length();

            v.addElement(input.substring(start, pos));

            start = pos + 1; // skip the separator, pos is its index

            if ((start > -1) && (start < input.length()))
                continue;
            else
                break;
        }

        String[] array = new String[v.size()];

        for (i = 0; i < array.length; i++)
            array[i] = v.elementAt(i).toString();

        return array;
    }
}
