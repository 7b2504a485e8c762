/*
 * Keeps the app's keyboard shortcut bindings in a process-wide singleton, loads them from XML, and
 * turns them into labels and lists for display. loadKeymap must run before getInstance, which
 * throws otherwise; it clears the map, then parses the bundled keymap.xml asset and then the
 * same-named file in the data directory, so user entries override the defaults. Each binding maps
 * an action name to a long that holds the key code in its low 32 bits and the modifier flags in
 * its high 32 bits. packShortcut builds that long, and toXml, getShortcutLabel and the preference
 * reader split it apart again. The span classes draw each key of a label as a rounded key cap.
 * KeymapPreferenceReader walks the keyboard shortcuts screen of the settings XML and hands
 * categories and bound shortcuts to subclasses that build either system shortcut groups or the
 * rows of the shortcuts help dialog.
 */
package com.soltenia.artflow;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ReplacementSpan;
import android.view.KeyEvent;
import android.view.KeyboardShortcutGroup;
import android.view.KeyboardShortcutInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.soltenia.util.DialogFragmentCompat;

import util.DensityUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public final class ShortcutsManager
{
    /**
     * Guards creation of instance and the whole reload in loadKeymap; getInstance takes it too, so
     * it blocks while a reload is running instead of returning the singleton mid-reload.
     */
    public static final Object lock = new Object();
    /**
     * Set only by loadKeymap; it stays null until the first load, which getInstance treats as an
     * error.
     */
    public static ShortcutsManager instance;

    /**
     * Raw map from action name (String) to packed shortcut (Long: key code in the low 32 bits,
     * modifier flags in the high 32 bits). parseKeymap keeps at most one action per shortcut by
     * removing the previous owner before storing a new one.
     */
    public HashMap keyBindings;
    public boolean loaded;

    /**
     * Created once per manager and used both for the pull parsers in parseKeymap and for the
     * serializer in toXml. Namespaces and validation are off, so attributes are looked up with a
     * null namespace.
     */
    public XmlPullParserFactory parserFactory;

    /**
     * Returns the singleton under the lock and throws a bare RuntimeException if loadKeymap has
     * not run yet, so every caller depends on that earlier call.
     */
    public static ShortcutsManager getInstance()
    {
        synchronized(lock)
        {
            if(null==instance)
            {
                throw new RuntimeException();
            }
            return instance;
        }
    }

    /**
     * Rebuilds the bindings in two passes under the lock: first the defaults from the bundled
     * asset, then the user's file in the data path. The user's file is parsed into the same map,
     * so its entries replace or add to the defaults. A missing or unreadable file raises
     * IOException, which is ignored, so either pass, or both, may contribute nothing.
     */
    public static void loadKeymap(Activity activity)
    {
        InputStream in = null;
        synchronized(lock)
        {
            if(null==instance)
            {
                instance = new ShortcutsManager();
            }
            // Clearing first means a reload drops bindings that neither file still defines, since
            // parseKeymap only adds and replaces.
            instance.keyBindings.clear();

            try
            {
                in = activity.getAssets().open("keymap.xml");
                instance.parseKeymap(FsUtils.toString(in, "utf-8"));
            }
            catch(IOException e)
            {
                /* IGNORE */
            }
            finally
            {
                // Runs even when open or parsing fails; if open threw, in is still null and that
                // is what FsUtils.close receives.
                FsUtils.close(in);
                in = null;
            }

            // The second pass reads the user's keymap.xml after the asset, so a shortcut defined
            // in both ends up bound to the user's action.
            try
            {
                in = new FileInputStream(new File(FsUtils.getDataPath(activity), "keymap.xml"));
                instance.parseKeymap(FsUtils.toString(in, "utf-8"));
            }
            catch(IOException e)
            {
                /* IGNORE */
            }
            finally
            {
                FsUtils.close(in);
                in = null;
            }
        }
    }

    /**
     * The factory is the only setup step that can fail; its exception is wrapped unchecked, so a
     * failure surfaces from loadKeymap as a RuntimeException.
     */
    public ShortcutsManager()
    {
        keyBindings = new HashMap();
        loaded = false;
        try
        {
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(false);
            parserFactory.setValidating(false);
        }
        catch(XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Merges the shortcut entries of one XML document into keyBindings. The root element and all
     * other tags are ignored; only <shortcut> elements (name matched ignoring case) with both an
     * action and a key attribute count. A parse or read error ends the loop and is only printed,
     * so entries read before the error stay in the map.
     */
    public final void parseKeymap(String xmlText)
    {
        try
        {
            // A new parser on each call, so no state carries over from a previous document.
            final XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(xmlText));

            // Read all <shortcut/> entries in file
            while(XmlPullParser.END_DOCUMENT!=parser.next())
            {
                // Reset on each event so values never carry over from an earlier element.
                String action = null;
                String key = null;
                if(XmlPullParser.START_TAG!=parser.getEventType())
                {
                    continue;
                }

                if("shortcut".equalsIgnoreCase(parser.getName()))
                {
                    action = parser.getAttributeValue(null, "action");
                    key = parser.getAttributeValue(null, "key");
                    if(null==action || null==key)
                    {
                        continue;
                    }
                }
                else
                {
                    continue;
                }

                // Convert string values to int and put into map
                int keyCode = nameToKeyCode(key);
                // Zero marks a name nameToKeyCode could not map, so the entry is skipped; for
                // example key="?" yields 0 and nothing is stored.
                if(0==keyCode)
                {
                    continue;
                }

                // Only alt, ctrl and shift are read from the file. Each flag is true for "true" or
                // "1" in any case, so ctrl="1" shift="TRUE" gives META_CTRL_ON | META_SHIFT_ON.
                int metaState = 0;
                if(readBooleanAttribute(parser, "alt"))
                {
                    metaState |= KeyEvent.META_ALT_ON;
                }
                if(readBooleanAttribute(parser, "ctrl"))
                {
                    metaState |= KeyEvent.META_CTRL_ON;
                }
                if(readBooleanAttribute(parser, "shift"))
                {
                    metaState |= KeyEvent.META_SHIFT_ON;
                }

                // Packed the same way as every stored binding, so findActionByShortcut can compare
                // longs directly.
                final long shortcut = packShortcut(keyCode, metaState);
                // If another action already owns this exact key and modifier combination, it is
                // removed, so the later entry wins. For example, a user file that binds Ctrl+Z to
                // a new action takes Ctrl+Z from the default action, which is left with no entry.
                final String oldAction = findActionByShortcut(shortcut);

                HashMap map = keyBindings;
                if(null!=oldAction)
                {
                    map.remove(oldAction);
                }

                // put also replaces this action's earlier shortcut, so an action keeps only its
                // last binding.
                map.put(action, shortcut);
            }
        }
        catch(XmlPullParserException e)
        {
            /* IGNORE */
            e.printStackTrace();
        }
        catch(IOException e)
        {
            /* IGNORE */
            e.printStackTrace();
        }
    }

    /**
     * Writes the current bindings in the format parseKeymap reads: a <shortcuts> root holding one
     * <shortcut> per entry. Each entry carries the action, the key name from keyCodeToName, and
     * alt, ctrl or shift set to "true" only when that flag is present; no other flag is written.
     * Entries appear in HashMap iteration order. Returns null if the serializer fails.
     */
    public final String toXml()
    {
        try
        {
            final XmlSerializer serializer = parserFactory.newSerializer();
            final StringWriter sw = new StringWriter();
            serializer.setOutput(sw);
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, "shortcuts");
            for(Iterator it = keyBindings.entrySet().iterator(); it.hasNext();)
            {
                final Map.Entry entry = (Map.Entry)it.next();
                // The low 32 bits hold the key code and the high 32 bits the modifier flags, as
                // packed by packShortcut. The int cast keeps only the low half, so a negative code
                // from a numeric key name comes back with its sign.
                final int keyCode = (int)(((Long)entry.getValue()) & 0xFFFFFFFF);
                final int metaState = (int)((((Long)entry.getValue()) >> 32) & 0xFFFFFFFF);
                serializer.startTag(null, "shortcut");
                serializer.attribute(null, "action", (String)entry.getKey());
                serializer.attribute(null, "key", keyCodeToName(keyCode));
                if(KeyEvent.META_ALT_ON==(metaState & KeyEvent.META_ALT_ON))
                {
                    serializer.attribute(null, "alt", "true");
                }
                if(KeyEvent.META_CTRL_ON==(metaState & KeyEvent.META_CTRL_ON))
                {
                    serializer.attribute(null, "ctrl", "true");
                }
                if(KeyEvent.META_SHIFT_ON==(metaState & KeyEvent.META_SHIFT_ON))
                {
                    serializer.attribute(null, "shift", "true");
                }
                serializer.endTag(null, "shortcut");
            }
            serializer.endTag(null, "shortcuts");
            serializer.endDocument();

            return sw.toString();
        }
        catch(XmlPullParserException e)
        {
            /* IGNORE */
            e.printStackTrace();
            return null;
        }
        catch(IOException e)
        {
            /* IGNORE */
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Scans every binding and returns the action whose packed value equals shortcut exactly, or
     * null when none does. For maps built by parseKeymap there is at most one match.
     */
    public final String findActionByShortcut(long shortcut)
    {
        for(Iterator it = keyBindings.entrySet().iterator(); it.hasNext();)
        {
            final Map.Entry entry = (Map.Entry)it.next();
            if(((Long)entry.getValue()).longValue()==shortcut)
            {
                return (String)entry.getKey();
            }
        }
        return null;
    }

    /**
     * Builds the packed long stored in keyBindings, with the key code in the low 32 bits and the
     * modifier state in the high 32 bits. Modifiers are first collapsed so left and right variants
     * compare equal. For example, KEYCODE_A (29) with META_CTRL_LEFT_ON becomes metaState
     * META_CTRL_ON (0x1000) and packs to 0x000010000000001D.
     */
    public static long packShortcut(int keyCode, int metaState)
    {
        // Collapse left/right modifier variants into the generic modifier flags
        final int updatedMetaState = updateMetaState(updateMetaState(updateMetaState(updateMetaState(
                metaState, KeyEvent.META_ALT_MASK, KeyEvent.META_ALT_ON),
                KeyEvent.META_CTRL_MASK, KeyEvent.META_CTRL_ON),
                KeyEvent.META_META_MASK, KeyEvent.META_META_ON),
                KeyEvent.META_SHIFT_MASK, KeyEvent.META_SHIFT_ON);
        // Masking the key code with 0xFFFFFFFFL stops a negative code, from a numeric key name,
        // from sign-extending into the modifier half; -42 becomes low bits 0xFFFFFFD6 with the
        // high half untouched.
        return (((long)keyCode) & 0xFFFFFFFFL) | (((long)updatedMetaState & 0xFFFFFFFF) << 32);
    }

    /**
     * If any bit of combinedStateMask is set in metaState, all those bits are cleared and
     * basicStateMask is set in their place; otherwise metaState is returned unchanged. For
     * example, META_SHIFT_RIGHT_ON alone becomes META_SHIFT_ON, and META_SHIFT_ON |
     * META_SHIFT_LEFT_ON also becomes just META_SHIFT_ON. The two masks must overlap, or
     * IllegalArgumentException is thrown.
     */
    public static int updateMetaState(int metaState, int combinedStateMask, int basicStateMask)
    {
        if((combinedStateMask & basicStateMask)==0)
        {
            throw new IllegalArgumentException("combinedStateMask & basicStateMask are disjoint");
        }
        if((metaState & combinedStateMask)!=0)
        {
            metaState = (metaState & ~combinedStateMask) | basicStateMask;
        }
        return metaState;
    }

    /**
     * True only when the attribute is present and equals "true" or "1" ignoring case; an absent or
     * empty attribute, or any other value such as "yes", yields false.
     */
    public static boolean readBooleanAttribute(XmlPullParser parser, String name)
    {
        if(TextUtils.isEmpty(name))
        {
            return false;
        }
        String value = parser.getAttributeValue(null, name);
        if(TextUtils.isEmpty(value))
        {
            return false;
        }
        if("true".equalsIgnoreCase(value))
        {
            return true;
        }
        if("1".equalsIgnoreCase(value))
        {
            return true;
        }
        return false;
    }

    /**
     * Turns a key name from the keymap file into an Android key code, or 0 when the name is not
     * recognised. Single characters map to letters, digits and the listed punctuation. Longer
     * names are matched ignoring case against fixed labels, then F-keys, then a plain integer,
     * which is returned negated; keyCodeToName's default branch negates it back.
     */
    public static int nameToKeyCode(String keyName)
    {
        if(TextUtils.isEmpty(keyName))
        {
            return 0;
        }
        if(1==keyName.length())
        {
            // Upper-casing lets "a" and "A" both map to KEYCODE_A; punctuation is unaffected.
            final char ch = keyName.toUpperCase().charAt(0);
            switch(ch)
            {
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                case 'G':
                case 'H':
                case 'I':
                case 'J':
                case 'K':
                case 'L':
                case 'M':
                case 'N':
                case 'O':
                case 'P':
                case 'Q':
                case 'R':
                case 'S':
                case 'T':
                case 'U':
                case 'V':
                case 'W':
                case 'X':
                case 'Y':
                case 'Z':
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                {
                    // The constant name is built from the character, so '7' becomes
                    // keyCodeFromString("KEYCODE_7").
                    return KeyEvent.keyCodeFromString("KEYCODE_" + ch);
                }
                case '`':
                {
                    return KeyEvent.KEYCODE_GRAVE;
                }
                case '-':
                {
                    return KeyEvent.KEYCODE_MINUS;
                }
                case '=':
                {
                    return KeyEvent.KEYCODE_EQUALS;
                }
                case '[':
                {
                    return KeyEvent.KEYCODE_LEFT_BRACKET;
                }
                case ']':
                {
                    return KeyEvent.KEYCODE_RIGHT_BRACKET;
                }
                case '\\':
                {
                    return KeyEvent.KEYCODE_BACKSLASH;
                }
                case ';':
                {
                    return KeyEvent.KEYCODE_SEMICOLON;
                }
                case '\'':
                {
                    return KeyEvent.KEYCODE_APOSTROPHE;
                }
                case '/':
                {
                    return KeyEvent.KEYCODE_SLASH;
                }
                case '.':
                {
                    return KeyEvent.KEYCODE_PERIOD;
                }
                case ',':
                {
                    return KeyEvent.KEYCODE_COMMA;
                }
            }
            // Any other single character, such as '?' or '+', is unsupported and yields 0.
            return 0;
        }
        /* Look for custom labels */
        switch(keyName.toUpperCase())
        {
            case "LEFT":
            {
                return KeyEvent.KEYCODE_DPAD_LEFT;
            }
            case "RIGHT":
            {
                return KeyEvent.KEYCODE_DPAD_RIGHT;
            }
            case "UP":
            {
                return KeyEvent.KEYCODE_DPAD_UP;
            }
            case "DOWN":
            {
                return KeyEvent.KEYCODE_DPAD_DOWN;
            }
            case "PGUP":
            {
                return KeyEvent.KEYCODE_PAGE_UP;
            }
            case "PGDN":
            {
                return KeyEvent.KEYCODE_PAGE_DOWN;
            }
            case "HOME":
            {
                return KeyEvent.KEYCODE_MOVE_HOME;
            }
            case "END":
            {
                return KeyEvent.KEYCODE_MOVE_END;
            }
            case "INS":
            {
                return KeyEvent.KEYCODE_INSERT;
            }
            case "ESC":
            {
                return KeyEvent.KEYCODE_ESCAPE;
            }
            case "TAB":
            {
                return KeyEvent.KEYCODE_TAB;
            }
            case "BS":
            {
                return KeyEvent.KEYCODE_DEL;
            }
            case "DEL":
            {
                return KeyEvent.KEYCODE_FORWARD_DEL;
            }
            case "ENTER":
            {
                return KeyEvent.KEYCODE_ENTER;
            }
            case "SPACE":
            {
                return KeyEvent.KEYCODE_SPACE;
            }
            default:
            {
                // Names starting with F and at most three characters long go to keyCodeFromString,
                // so "f10" becomes keyCodeFromString("KEYCODE_F10"). A name such as "FOO" also
                // passes this test and gets whatever keyCodeFromString returns, without reaching
                // the integer parse. A lone "F" never gets here, because one-character names
                // return above.
                if(keyName.toUpperCase().startsWith("F") && keyName.length()<=3)
                {
                    return KeyEvent.keyCodeFromString("KEYCODE_" + keyName.toUpperCase());
                }
                try
                {
                    // Any other name is read as a decimal number and negated, so "131" gives -131;
                    // a non-numeric name such as "PAUSE" gives 0.
                    return -Integer.parseInt(keyName);
                }
                catch(NumberFormatException e)
                {
                    /* IGNORE */
                    return 0;
                }
            }
        }
    }

    /**
     * Inverse of nameToKeyCode, used by toXml. Named keys get the labels nameToKeyCode accepts,
     * and F1 to F12 lose their 8-character "KEYCODE_" prefix. Every other code falls to the
     * default branch, which negates it, so a stored -131 is written as "131".
     */
    public static String keyCodeToName(int keyCode)
    {
        String label = null;
        switch(keyCode)
        {
            case KeyEvent.KEYCODE_MINUS:
            {
                label = "-";
                break;
            }
            case KeyEvent.KEYCODE_EQUALS:
            {
                label = "=";
                break;
            }
            case KeyEvent.KEYCODE_LEFT_BRACKET:
            {
                label = "[";
                break;
            }
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
            {
                label = "]";
                break;
            }
            case KeyEvent.KEYCODE_BACKSLASH:
            {
                label = "\\";
                break;
            }
            case KeyEvent.KEYCODE_SEMICOLON:
            {
                label = ";";
                break;
            }
            case KeyEvent.KEYCODE_APOSTROPHE:
            {
                label = "'";
                break;
            }
            case KeyEvent.KEYCODE_GRAVE:
            {
                label = "`";
                break;
            }
            case KeyEvent.KEYCODE_COMMA:
            {
                label = ",";
                break;
            }
            case KeyEvent.KEYCODE_PERIOD:
            {
                label = ".";
                break;
            }
            case KeyEvent.KEYCODE_SLASH:
            {
                label = "/";
                break;
            }
            case KeyEvent.KEYCODE_TAB:
            {
                label = "TAB";
                break;
            }
            case KeyEvent.KEYCODE_DEL:
            {
                label = "BS";
                break;
            }
            case KeyEvent.KEYCODE_FORWARD_DEL:
            {
                label = "DEL";
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
            {
                label = "SPACE";
                break;
            }
            case KeyEvent.KEYCODE_ESCAPE:
            {
                label = "ESC";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                label = "LEFT";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                label = "RIGHT";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                label = "UP";
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                label = "DOWN";
                break;
            }
            case KeyEvent.KEYCODE_ENTER:
            {
                label = "ENTER";
                break;
            }
            case KeyEvent.KEYCODE_PAGE_UP:
            {
                label = "PGUP";
                break;
            }
            case KeyEvent.KEYCODE_PAGE_DOWN:
            {
                label = "PGDN";
                break;
            }
            case KeyEvent.KEYCODE_MOVE_HOME:
            {
                label = "HOME";
                break;
            }
            case KeyEvent.KEYCODE_MOVE_END:
            {
                label = "END";
                break;
            }
            case KeyEvent.KEYCODE_INSERT:
            {
                label = "INS";
                break;
            }
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F8:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
            {
                label = KeyEvent.keyCodeToString(keyCode).substring(8);
                break;
            }
            default:
            {
                label = Integer.toString(-keyCode);
            }
        }
        // Letters and digits have no case above, so they first get the negated number from the
        // default branch. This check then replaces it with the one-character suffix of the
        // constant name; for example KEYCODE_A gives "A". The codes named above have longer
        // suffixes, such as "MINUS", so they keep their labels.
        final String prefix = "KEYCODE_";
        final String keyCodeString = KeyEvent.keyCodeToString(keyCode);
        if(keyCodeString.startsWith(prefix))
        {
            final String s = keyCodeString.substring(prefix.length());
            if(1==s.length())
            {
                label = s;
            }
        }
        return label;
    }

    /**
     * Appends text and covers exactly those characters with a KeyLabelSpan, so the span measures
     * and draws them as one key cap; key selects the emphasized outline.
     */
    public static void appendLabel(Context context, boolean key, SpannableStringBuilder sb, String text)
    {
        sb.append(text);
        KeyLabelSpan span = new KeyLabelSpan(context, key);
        sb.setSpan(span, sb.length()-text.length(), sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Appends a single placeholder character covered by a KeyIconSpan that holds the drawable; the
     * span replaces the character when drawing. The bounds set here are replaced in measureContent
     * by a square matching the font height.
     */
    public static void appendIcon(Context context, boolean key, SpannableStringBuilder sb, int resource)
    {
        // We will use asterisk (*) as a placeholder span to hold additional info (image span, custom background of key)
        sb.append("*");
        KeyIconSpan span = new KeyIconSpan(context, key);
        span.icon = ContextCompat.getDrawable(context, resource);
        span.icon.setBounds(0, 0, span.icon.getIntrinsicWidth(), span.icon.getIntrinsicHeight());
        sb.setSpan(span, sb.length()-1, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Builds the display text for a packed shortcut: modifier caps in the order ALT, CTRL, SHIFT,
     * each followed by an en space, then one cap or icon for the key. For example, Ctrl+Shift+Z
     * gives CTRL, SHIFT and a "Z" cap from the default branch. Number-pad keys get the emphasized
     * outline, so numpad minus and main minus, both labelled "-", look different.
     */
    public static CharSequence getShortcutLabel(Context context, long shortcut)
    {
        final SpannableStringBuilder sb = new SpannableStringBuilder();

        // Unpacked the same way as in toXml: key code from the low half, modifiers from the high
        // half.
        final int keyCode = (int)(shortcut & 0xFFFFFFFF);
        final int metaState = (int)((shortcut >> 32) & 0xFFFFFFFF);

        // Zero means the shortcut is disabled
        if(0==shortcut)
        {
            // A disabled shortcut is returned as a plain resource string, with no key cap spans.
            return context.getString(R.string.settings_label_disabled);
        }

        // Append meta key portion
        if(KeyEvent.META_ALT_ON==(metaState & KeyEvent.META_ALT_ON))
        {
            appendLabel(context, false, sb, "ALT");
            // The en space is appended outside the label's span, so it is drawn as a gap and not
            // as part of the cap.
            sb.append("\u2002");
        }
        if(KeyEvent.META_CTRL_ON==(metaState & KeyEvent.META_CTRL_ON))
        {
            appendLabel(context, false, sb, "CTRL");
            sb.append("\u2002");
        }
        if(KeyEvent.META_SHIFT_ON==(metaState & KeyEvent.META_SHIFT_ON))
        {
            appendLabel(context, false, sb, "SHIFT");
            sb.append("\u2002");
        }

        // Append real key portion
        switch(keyCode)
        {
            // Key code 0 with modifiers set shows only the modifier caps, still followed by the
            // last en space.
            case 0:
            {
                /* Do nothing */
                break;
            }
            case KeyEvent.KEYCODE_GRAVE:
            {
                appendLabel(context, false, sb, "`");
                break;
            }
            case KeyEvent.KEYCODE_MINUS:
            {
                appendLabel(context, false, sb, "-");
                break;
            }
            case KeyEvent.KEYCODE_EQUALS:
            {
                appendLabel(context, false, sb, "=");
                break;
            }
            case KeyEvent.KEYCODE_LEFT_BRACKET:
            {
                appendLabel(context, false, sb, "[");
                break;
            }
            case KeyEvent.KEYCODE_RIGHT_BRACKET:
            {
                appendLabel(context, false, sb, "]");
                break;
            }
            case KeyEvent.KEYCODE_BACKSLASH:
            {
                appendLabel(context, false, sb, "\\");
                break;
            }
            case KeyEvent.KEYCODE_SEMICOLON:
            {
                appendLabel(context, false, sb, ";");
                break;
            }
            case KeyEvent.KEYCODE_APOSTROPHE:
            {
                appendLabel(context, false, sb, "'");
                break;
            }
            case KeyEvent.KEYCODE_SLASH:
            {
                appendLabel(context, false, sb, "/");
                break;
            }
            case KeyEvent.KEYCODE_PERIOD:
            {
                appendLabel(context, false, sb, ".");
                break;
            }
            case KeyEvent.KEYCODE_COMMA:
            {
                appendLabel(context, false, sb, ",");
                break;
            }
            case KeyEvent.KEYCODE_DEL:
            {
                // Backspace, the arrows, Enter, Space and Tab are drawn as icons instead of text.
                appendIcon(context, false, sb, R.drawable.ic_backspace_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_FORWARD_DEL:
            {
                appendLabel(context, false, sb, "DEL");
                break;
            }
            case KeyEvent.KEYCODE_ESCAPE:
            {
                appendLabel(context, false, sb, "ESC");
                break;
            }

            case KeyEvent.KEYCODE_DPAD_LEFT:
            {
                appendIcon(context, false, sb, R.drawable.ic_arrow_left_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            {
                appendIcon(context, false, sb, R.drawable.ic_arrow_right_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_UP:
            {
                appendIcon(context, false, sb, R.drawable.ic_arrow_up_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_DPAD_DOWN:
            {
                appendIcon(context, false, sb, R.drawable.ic_arrow_down_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_ENTER:
            {
                appendIcon(context, false, sb, R.drawable.ic_keyboard_return_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_SPACE:
            {
                appendIcon(context, false, sb, R.drawable.ic_space_bar_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_TAB:
            {
                appendIcon(context, false, sb, R.drawable.ic_tab_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_PAGE_UP:
            {
                appendLabel(context, false, sb, "PGUP");
                break;
            }
            case KeyEvent.KEYCODE_PAGE_DOWN:
            {
                appendLabel(context, false, sb, "PGDN");
                break;
            }
            case KeyEvent.KEYCODE_MOVE_HOME:
            {
                appendLabel(context, false, sb, "HOME");
                break;
            }
            case KeyEvent.KEYCODE_MOVE_END:
            {
                appendLabel(context, false, sb, "END");
                break;
            }
            case KeyEvent.KEYCODE_INSERT:
            {
                appendLabel(context, false, sb, "INS");
                break;
            }
            case KeyEvent.KEYCODE_F1:
            case KeyEvent.KEYCODE_F2:
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
            case KeyEvent.KEYCODE_F7:
            case KeyEvent.KEYCODE_F8:
            case KeyEvent.KEYCODE_F9:
            case KeyEvent.KEYCODE_F10:
            case KeyEvent.KEYCODE_F11:
            case KeyEvent.KEYCODE_F12:
            {
                // substring(8) strips "KEYCODE_", so "KEYCODE_F5" becomes "F5".
                appendLabel(context, false, sb, KeyEvent.keyCodeToString(keyCode).substring(8));
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
            {
                appendLabel(context, true, sb, "-");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_ADD:
            {
                appendLabel(context, true, sb, "+");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            {
                appendIcon(context, true, sb, R.drawable.ic_keyboard_return_black_24dp);
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_EQUALS:
            {
                appendLabel(context, true, sb, "=");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_DIVIDE:
            {
                appendLabel(context, true, sb, "/");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_MULTIPLY:
            {
                appendLabel(context, true, sb, "*");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_DOT:
            {
                appendLabel(context, true, sb, ".");
                break;
            }
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_NUMPAD_7:
            case KeyEvent.KEYCODE_NUMPAD_8:
            case KeyEvent.KEYCODE_NUMPAD_9:
            {
                // keyCodeLabel strips "KEYCODE_NUMPAD_", so KEYCODE_NUMPAD_7 is shown as "7" in an
                // emphasized cap.
                appendLabel(context, true, sb, keyCodeLabel(keyCode));
                break;
            }
            default:
            {
                // Letters, digits and any other code without a case here show their constant name
                // minus "KEYCODE_"; for example KEYCODE_Q becomes "Q".
                appendLabel(context, false, sb, keyCodeLabel(keyCode));
                break;
            }
        }

        return sb;
    }

    /**
     * Strips the 15-character "KEYCODE_NUMPAD_" prefix before testing the 8-character "KEYCODE_"
     * prefix; in the other order KEYCODE_NUMPAD_7 would become "NUMPAD_7". Names without either
     * prefix are returned unchanged.
     */
    public static String keyCodeLabel(int keyCode)
    {
        String label = KeyEvent.keyCodeToString(keyCode);
        if(label.startsWith("KEYCODE_NUMPAD_"))
        {
            label = label.substring(15);
        }
        else if(label.startsWith("KEYCODE_"))
        {
            label = label.substring(8);
        }
        return label;
    }

    // Helper classes

    public static abstract class KeySpan extends ReplacementSpan
    {
        /**
         * Reused on each draw to hold the cap's bounds; draw resets it before use, and the
         * emphasized path insets it in place.
         */
        public final RectF keyRect = new RectF();
        /**
         * Fill color of the key cap, read once from the primaryLightColor resource when the span
         * is created.
         */
        public final int backgroundColor;
        /**
         * When true, draw adds a 2dp outline in the text color inside the cap.
         */
        public final boolean emphasized;

        /**
         * Content width from the last getSize call; draw reads it, so draw depends on getSize
         * having run first.
         */
        public float width;

        public KeySpan(Context context, boolean emphasized)
        {
            this.backgroundColor = ContextCompat.getColor(context, R.color.primaryLightColor);
            this.emphasized = emphasized;
        }

        /**
         * Copies the paint's font metrics into fm so the line gets the paint's full ascent and
         * descent. It then asks the subclass for the content width and adds the subclass padding
         * on both sides; content of 8px with 6px padding reports 20. When the layout passes null,
         * a scratch object is used so measureContent still has metrics.
         */
        @Override
        public final int getSize(@NonNull Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            if(null==fm)
            {
                fm = new Paint.FontMetricsInt();
            }
            paint.getFontMetricsInt(fm);
            width = measureContent(paint, text, start, end, fm);

            return (int)Math.round(width + 2*getExtraWidth());
        }

        /**
         * Fills a rounded rectangle with 2dp corners that spans the whole line from top to bottom
         * and the measured width plus both paddings. The text color is restored before the outline
         * and the content are drawn.
         */
        @Override
        public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                         Paint paint)
        {
            // Saved so the outline and content use the caller's text color after the background
            // fill changes it.
            final int textColor = paint.getColor();

            keyRect.set(x, top, x + width + 2*getExtraWidth(), bottom);
            paint.setColor(backgroundColor);

            canvas.save();
            canvas.drawRoundRect(keyRect, DensityUtils.dpToPx(2.0F), DensityUtils.dpToPx(2.0F), paint);
            paint.setColor(textColor);

            // Emphasize the text if necessary
            if(emphasized)
            {
                // The rectangle is inset by half the 2dp stroke width so the whole stroke stays
                // inside the filled cap; the previous style is put back afterwards so later text
                // is filled again.
                Paint.Style oldStyle = paint.getStyle();
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(DensityUtils.dpToPx(2.0F));
                keyRect.inset(DensityUtils.dpToPx(2.0F)/2.0F, DensityUtils.dpToPx(2.0F)/2.0F);
                canvas.drawRoundRect(keyRect, DensityUtils.dpToPx(2.0F), DensityUtils.dpToPx(2.0F), paint);
                paint.setStyle(oldStyle);
            }

            // Draw content of span
            canvas.translate(getExtraWidth(), 0);
            // The canvas was shifted right by one padding width, so content drawn at x starts
            // inside the cap; restore undoes the shift for the rest of the line.
            drawContent(canvas, text, start, end, x, y, paint);
            canvas.restore();
        }

        /**
         * Subclasses return the unpadded content width. fm already holds the paint's metrics, and
         * padding may be computed here, because getSize calls this before getExtraWidth.
         */
        public abstract float measureContent(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm);
        public abstract void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int y,
                                            Paint paint);
        /**
         * Per-side padding added to the left and right of the content, in both getSize and draw.
         */
        public abstract float getExtraWidth();
    }

    /**
     * Key cap that shows a drawable instead of text, sized from the font height so it lines up
     * with text caps on the same line.
     */
    public static final class KeyIconSpan extends KeySpan
    {
        /**
         * Set by appendIcon right after construction; measureContent and drawContent use it
         * without a null check, so it must be assigned before the span is laid out.
         */
        public Drawable icon;

        public KeyIconSpan(Context context, boolean emphasized)
        {
            super(context, emphasized);
        }

        @Override
        public final float measureContent(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            // The icon becomes a square as tall as the font's top-to-bottom extent, so its width
            // equals that height; top -24 and bottom 6 give a 30px icon.
            int height = fm.bottom - fm.top;
            icon.setBounds(0, 0, height, height);
            return fm.bottom - fm.top;
        }

        @Override
        public final void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int y, Paint paint)
        {
            // The icon's bounds start at 0, so the canvas is shifted to the span's x; the padding
            // shift from draw is already applied.
            canvas.translate(x, 0);
            // MULTIPLY tints the drawable with the paint's current color, matching the text of the
            // label caps.
            icon.setColorFilter(paint.getColor(), PorterDuff.Mode.MULTIPLY);
            icon.draw(canvas);
        }

        @Override
        public final float getExtraWidth()
        {
            // A fixed 1px gap on each side of the icon.
            return 1;
        }
    }

    /**
     * Key cap around text; the padding chosen in measureContent makes short labels square and
     * gives longer ones fixed margins.
     */
    public static final class KeyLabelSpan extends KeySpan
    {
        /**
         * Per-side horizontal padding, recomputed on every measure and read by getExtraWidth.
         */
        public float padding;

        public KeyLabelSpan(Context context, boolean emphasized)
        {
            super(context, emphasized);
        }

        @Override
        public final float measureContent(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
        {
            final float contentWidth = paint.measureText(text, start, end);
            final int height = fm.bottom - fm.top;
            // Text narrower than the line height is padded to a square: height 20 and width 8 give
            // 6 per side, 20 in total. Wider text of more than one character, such as "CTRL", gets
            // 4dp per side; a single wide character gets 1px.
            if(contentWidth < height)
            {
                padding = (height-contentWidth)/2;
            }
            else if(end-start > 1)
            {
                padding = DensityUtils.dpToPx(4.0F);
            }
            else
            {
                padding = 1;
            }
            return contentWidth;
        }

        @Override
        public final void drawContent(Canvas canvas, CharSequence text, int start, int end, float x, int y,
                                   Paint paint)
        {
            // Drawn at the original x and baseline y; the horizontal padding comes from the
            // translate in KeySpan.draw.
            canvas.drawText(text, start, end, x, y, paint);
        }

        @Override
        public final float getExtraWidth()
        {
            return padding;
        }
    }

    /**
     * Walks the settings XML and reports the categories and bound shortcuts of the keyboard
     * shortcuts screen, in document order, to three abstract callbacks; subclasses decide what to
     * build. The parser is opened in the constructor and closed when readShortcuts ends, so each
     * reader runs readShortcuts once.
     */
    public static abstract class KeymapPreferenceReader
    {
        public final Activity activity;
        public final XmlResourceParser parser;

        public KeymapPreferenceReader(Activity activity)
        {
            this.activity = activity;
            parser = activity.getResources().getXml(R.xml.settings);
        }

        /**
         * Compares the current tag's name ignoring case and, when expectedKey is not null, also
         * its android:key attribute ignoring case. A null expectedKey accepts any key, including
         * none, which is how end tags are matched.
         */
        public final boolean matchesTag(String expectedName, String expectedKey)
        {
            if(expectedName.equalsIgnoreCase(parser.getName()))
            {
                return null!=expectedKey ? expectedKey.equalsIgnoreCase(
                        parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key")) : true;
            }
            return false;
        }

        /**
         * Works in two phases. It first skips ahead to the PreferenceScreen whose key is
         * settings_keyboard_shortcuts, returning quietly if there is none. It then reports that
         * screen's contents until a PreferenceScreen end tag. Parse and I/O errors propagate to
         * the caller, and the parser is closed on every exit path.
         */
        public final void readShortcuts() throws IOException, XmlPullParserException
        {
            try
            {
                // Find <PreferenceScreen/> tags that defines keymap section
                while(true)
                {
                    if(XmlPullParser.END_DOCUMENT==parser.next())
                    {
                        return;
                    }
                    if(XmlPullParser.START_TAG!=parser.getEventType())
                    {
                        continue;
                    }
                    // Every tag before the shortcuts screen is skipped.
                    if(matchesTag("PreferenceScreen", "settings_keyboard_shortcuts"))
                    {
                        break;
                    }
                /* Ignore all other tags */
                }

                // Parse everything within keyboard shortcuts preference screen
                while(XmlPullParser.END_DOCUMENT!=parser.next())
                {
                    String title = null;
                    long shortcut = 0;

                    // Check if we have entered a section with a title -> add new header
                    if(XmlPullParser.START_TAG==parser.getEventType() && matchesTag("PreferenceCategory", null))
                    {
                        // Each category start becomes a header titled by its android:title.
                        addHeader(readTitle());
                        continue;
                    }

                    // Check if we have entered a shortcut preference tag
                    if(XmlPullParser.START_TAG==parser.getEventType() &&
                            matchesTag("com.soltenia.artflow.settings.ShortcutPreference", null))
                    {
                        // Look up the shortcut bound to the preference key (packed keyCode | metaState << 32)
                        final String key = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "key");
                        // getInstance throws if the keymap was never loaded; a preference whose
                        // key has no binding reads as 0.
                        final Long value = (Long)ShortcutsManager.getInstance().keyBindings.get(key);
                        shortcut = null==value ? 0 : value.longValue();
                        if(0==shortcut)
                        {
                            continue;   // Skip unbound shortcuts
                        }
                        // The title is read only for bound shortcuts, so the title of an unbound
                        // preference is never resolved.
                        title = readTitle();
                        // Same split as elsewhere: key code from the low half, modifiers from the
                        // high half.
                        final int keyCode = (int)(shortcut & 0xFFFFFFFF);
                        final int metaState = (int)((shortcut >> 32) & 0xFFFFFFFF);

                        addShortcut(keyCode, metaState, title);

                        continue;
                    }

                    // Check if we have left a section -> end new header
                    if(XmlPullParser.END_TAG==parser.getEventType())
                    {
                        // Every PreferenceCategory end closes the current section, even one that
                        // produced no shortcuts, so subclasses can drop its empty header. The
                        // first PreferenceScreen end tag of any kind stops reading, including that
                        // of a screen nested inside the shortcuts screen.
                        if(matchesTag("PreferenceCategory", null))
                        {
                            endSection();
                        }
                        else if(matchesTag("PreferenceScreen", null))
                        {
                            return;   // We have read complete <PreferenceScreen/> so we can stop here
                        }
                    }
                }
            }
            finally
            {
                // Closing here makes the reader single-use.
                parser.close();
            }
        }

        /**
         * Returns android:title as written when it is a literal, or null when it is absent. A
         * compiled resource reference arrives as "@" followed by the decimal resource id, which is
         * parsed and resolved to the string. A non-numeric value after "@" throws
         * NumberFormatException.
         */
        public final String readTitle()
        {
            String resource = parser.getAttributeValue("http://schemas.android.com/apk/res/android", "title");
            if(null==resource || !resource.startsWith("@"))
            {
                return resource;
            }
            int id = Integer.parseInt(resource.substring(1));
            return activity.getResources().getString(id);
        }

        /**
         * Callbacks arrive in document order: addHeader at each category start, addShortcut for
         * each bound preference, and endSection at each category end. addShortcut may also come
         * outside any category.
         */
        public abstract void addHeader(String title);
        public abstract void endSection();
        public abstract void addShortcut(int keyCode, int metaState, String title);
    }

    /**
     * Dialog listing every bound shortcut under its settings category, built by running a
     * ShortcutsListAdapter over the settings XML.
     */
    public static class ShortcutsListDialogFragment extends DialogFragmentCompat
    {
        public ShortcutsListDialogFragment()
        {
        }

        @NonNull
        @Override
        public final Dialog onCreateDialog(Bundle savedInstanceState)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(null, null);
            // With a null listener, the negative button, labelled with the help title, just closes
            // the dialog.
            builder.setNegativeButton(R.string.settings_title_help, null);

            // Fails early if the keymap has not been loaded yet
            ShortcutsManager.getInstance();
            final Activity activity = getActivity();

            // Fill list view with all shortcuts
            ShortcutsListAdapter adapter = new ShortcutsListAdapter(activity);
            // items must exist before readShortcuts, because the callbacks add to it and
            // removeTrailingEmptyHeader reads it.
            adapter.items = new ArrayList();
            try
            {
                adapter.readShortcuts();
            }
            catch(Throwable e)
            {
                // Any failure while reading, including a keymap that was never loaded or a bad
                // title reference, becomes an unchecked exception with a fixed message.
                throw new RuntimeException("Cannot parse settings.xml");
            }
            // The inflater is used only when rows are created in getView, so setting it after
            // reading is enough.
            adapter.inflater = LayoutInflater.from(activity);
            builder.setAdapter(adapter, null);

            return builder.create();
        }
    }

    /**
     * Builds the system KeyboardShortcutGroup list, an API 24 class, from the settings XML. Each
     * category becomes a group, and each bound shortcut becomes an item with its key code and
     * modifier flags.
     */
    @RequiresApi(api = Build.VERSION_CODES.N)
    public static final class KeyboardShortcutCollector extends KeymapPreferenceReader
    {
        public final ArrayList groups;
        /**
         * Group that receives shortcuts; it is null outside a category, and then addShortcut opens
         * a group titled "Shortcuts".
         */
        public KeyboardShortcutGroup currentGroup;

        /**
         * The Editor passed here is the Activity whose resources supply the settings XML and the
         * titles.
         */
        public KeyboardShortcutCollector(Editor editor)
        {
            super(editor);
            groups = new ArrayList();
        }

        @Override
        public final void addHeader(String title)
        {
            // Drops the previous group if it received no items, so categories with no bound
            // shortcuts leave nothing behind.
            removeEmptyLastGroup();
            currentGroup = new KeyboardShortcutGroup(title);
            groups.add(currentGroup);
        }

        @Override
        public final void endSection()
        {
            // Same clean-up when a category closes; a later shortcut outside any category starts a
            // fresh "Shortcuts" group.
            removeEmptyLastGroup();
            currentGroup = null;
        }

        @Override
        public final void addShortcut(int keyCode, int metaState, String title)
        {
            if(null==currentGroup)
            {
                addHeader("Shortcuts");
            }
            currentGroup.addItem(new KeyboardShortcutInfo(title, keyCode, metaState));
        }

        /**
         * Removes only the last group, and only when it has no items; earlier groups are never
         * touched here.
         */
        public final void removeEmptyLastGroup()
        {
            if(!groups.isEmpty())
            {
                int last = groups.size()-1;
                if(((KeyboardShortcutGroup)groups.get(last)).getItems().isEmpty())
                {
                    groups.remove(last);
                }
            }
        }
    }

    /**
     * ListAdapter over a flat list of header and shortcut rows built by the reader callbacks;
     * every row is display-only.
     */
    public static final class ShortcutsListAdapter extends KeymapPreferenceReader implements ListAdapter
    {
        public ArrayList items;
        public LayoutInflater inflater;
        /**
         * True between a header and the end of its category; when it is false, addShortcut first
         * opens a "Shortcuts" header.
         */
        public boolean inSection;

        public ShortcutsListAdapter(Activity activity)
        {
            super(activity);
        }

        @Override
        public final void addHeader(String title)
        {
            // A header with nothing after it is removed before the new one is added, so empty
            // categories vanish from the list.
            removeTrailingEmptyHeader();
            items.add(new HeaderItem(title));
            inSection = true;
        }

        @Override
        public final void endSection()
        {
            removeTrailingEmptyHeader();
            inSection = false;
        }

        @Override
        public final void addShortcut(int keyCode, int metaState, String title)
        {
            if(!inSection)
            {
                addHeader("Shortcuts");
            }
            // Repacking flags that were already collapsed yields the same long as stored in
            // keyBindings, which getShortcutLabel then renders.
            final long shortcut = packShortcut(keyCode, metaState);
            final CharSequence label = ShortcutsManager.getShortcutLabel(activity, shortcut);
            items.add(new ShortcutItem(title, label));
        }

        /**
         * Removes the last row if it is a header (view type 0), that is, a header that got no
         * shortcut rows.
         */
        public final void removeTrailingEmptyHeader()
        {
            if(!items.isEmpty())
            {
                int last = items.size()-1;
                if(0==((ListItem)items.get(last)).getViewType())
                {
                    items.remove(last);
                }
            }
        }

        @Override
        public final CharSequence[] getAutofillOptions()
        {
            return null;
        }

        @Override
        public final int getCount()
        {
            return items.size();
        }

        @Override
        public final Object getItem(int position)
        {
            return items.get(position);
        }

        @Override
        public final long getItemId(int position)
        {
            // Ids are positions; the list is filled once during reading, so hasStableIds can
            // report true.
            return position;
        }

        @Override
        public final boolean hasStableIds()
        {
            return true;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            ListItem item = (ListItem)items.get(position);
            View view = convertView;
            if(null==view)
            {
                // ListView hands back a convertView of the type reported by getItemViewType, so a
                // header row never receives a shortcut row's view.
                view = item.createView(parent);
            }
            item.bindView(view);
            return view;
        }

        @Override
        public final int getItemViewType(int position)
        {
            return ((ListItem)items.get(position)).getViewType();
        }

        @Override
        public final int getViewTypeCount()
        {
            // Must cover both values from getViewType: 0 for headers and 1 for shortcuts.
            return 2;
        }

        @Override
        public final boolean isEmpty()
        {
            return false;
        }

        @Override
        public final boolean areAllItemsEnabled()
        {
            return false;
        }

        @Override
        public final boolean isEnabled(int position)
        {
            // Every row reports disabled, so rows cannot be selected or clicked.
            return false;
        }

        /**
         * Observers are not stored, so changes to items after the dialog is shown are not
         * announced to the list.
         */
        @Override
        public final void registerDataSetObserver(DataSetObserver observer)
        {
            /* Ignore so far */
        }

        @Override
        public final void unregisterDataSetObserver(DataSetObserver observer)
        {
            /* Ignore so far */
        }

        /**
         * Base for one row: it creates its view on demand, fills an existing view, and reports the
         * view type used for recycling.
         */
        public static abstract class ListItem
        {
            public final String title;

            public ListItem(String title)
            {
                this.title = title;
            }

            public abstract View createView(ViewGroup parent);
            public abstract void bindView(View view);
            public abstract int getViewType();
        }

        /**
         * An inner class, so createView uses the enclosing adapter's inflater.
         */
        public final class HeaderItem extends ListItem
        {
            public HeaderItem(String title)
            {
                super(title);
            }

            @Override
            public final View createView(ViewGroup parent)
            {
                // The root of list_header must be a TextView, because bindView casts the whole
                // view to one.
                return inflater.inflate(R.layout.list_header, parent, false);
            }

            @Override
            public final void bindView(View view)
            {
                ((TextView)view).setText(title);
            }

            @Override
            public final int getViewType()
            {
                // 0 marks headers; removeTrailingEmptyHeader relies on this value.
                return 0;
            }
        }

        public final class ShortcutItem extends ListItem
        {
            public final CharSequence shortcutKey;

            public ShortcutItem(String title, CharSequence shortcutKey)
            {
                super(title);
                this.shortcutKey = shortcutKey;
            }

            @Override
            public final View createView(ViewGroup parent)
            {
                // The row layout must contain the two TextViews that bindView looks up by id.
                return inflater.inflate(R.layout.list_shortcut, parent, false);
            }

            @Override
            public final void bindView(View view)
            {
                ((TextView)view.findViewById(R.id.list_item_shortcut_help_topic)).setText(title);
                ((TextView)view.findViewById(R.id.list_item_shortcut_help_key)).setText(shortcutKey);
            }

            @Override
            public final int getViewType()
            {
                // 1 marks shortcut rows; together with 0 this matches getViewTypeCount.
                return 1;
            }
        }
    }

}
