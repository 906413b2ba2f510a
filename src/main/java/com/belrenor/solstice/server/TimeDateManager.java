/*
 * Reads and changes the device's automatic-time setting, its time zone and its clock, and builds a
 * localized list of time zones to choose from. The constructor picks the setting name once by API
 * level, and each access then uses the matching Global or System table. getAvailableTimeZones
 * parses the timezones XML resource through a context whose locale comes from the language code.
 * It turns each timezone element into a JSON object holding the id, a "GMT±h:mm, name" label and
 * the current offset in ms, then sorts the objects by offset.
 */
package com.belrenor.solstice.server;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class TimeDateManager {
    Context mContext;
    AlarmManager mAlarmManager;
    private static final String TAG = "TimeDateManager";
    private static final String XMLTAG_TIMEZONE = "timezone";
    /**
     * One hour in ms, 3,600,000.
     */
    private static final int HOURS_1 = 60 * 60000;
    private static final String KEY_ID = "id";
    private static final String KEY_DISPLAYNAME = "name";
    private static final String KEY_OFFSET = "offset";
    private final String mAutoTimeSetting;

    @TargetApi(17)
    public TimeDateManager(Context ctx)
    {
        mContext = ctx;
        mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mAutoTimeSetting = Settings.Global.AUTO_TIME;
        }
        else {
            mAutoTimeSetting = Settings.System.AUTO_TIME;
        }
    }

    /**
     * Reads the setting as an int and treats any positive value as on. A missing setting gives
     * false.
     */
    public boolean getAutoDateTime()
    {
        boolean result = false;
        try {
            result = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                    ? Settings.Global.getInt(mContext.getContentResolver(), mAutoTimeSetting)
                    : Settings.System.getInt(mContext.getContentResolver(), mAutoTimeSetting)) > 0;
        }
        catch(Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Writes 1 or 0 to the same table that getAutoDateTime reads. Writing global settings needs a
     * system-level permission.
     */
    public void setAutoDateTime(boolean value)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            Settings.Global.putInt(mContext.getContentResolver(), mAutoTimeSetting, (value?1 : 0));
        else
            Settings.System.putInt(mContext.getContentResolver(), mAutoTimeSetting, (value?1 : 0));
    }

    /**
     * Each entry is the JSON text of one zone, in ascending offset order. After a parse error,
     * only the entries read before it are included.
     */
    public String[] getAvailableTimeZones(String langCode)
    {
        List<JSONObject> zones = getZones(mContext, langCode);
        String[] contents = new String[zones.size()];
        for (int i=0; i<zones.size(); i++) {
            contents[i] = zones.get(i).toString();
        }
        return contents;
    }

    /**
     * Returns the default zone's id, mapping the bare "GMT" id to "Europe/London".
     */
    public String getTimeZone()
    {
        String id= TimeZone.getDefault().getID();
        if (id.equals("GMT")) id = "Europe/London";
        return id;
    }

    /**
     * AlarmManager.setTimeZone changes the system zone and needs the SET_TIME_ZONE permission.
     */
    public void setTimeZone(String id)
    {
        mAlarmManager.setTimeZone(id);
    }

    public long getTime()
    {
        return new Date().getTime();
    }

    /**
     * utcms is in ms since the epoch, the same unit getTime returns. AlarmManager.setTime needs
     * the SET_TIME permission.
     */
    public void setTime(long utcms)
    {
        mAlarmManager.setTime(utcms);
    }

    /**
     * Only the first two characters of bcp form the language; for example, "pt-BR" gives "pt", so
     * bcp must have at least two characters. Every zone's offset is taken at the one instant read
     * here, so any daylight saving in effect now is included.
     */
    private static List<JSONObject> getZones(Context context, String bcp) {

        List<JSONObject> myData = new ArrayList<>();
        long date = Calendar.getInstance().getTimeInMillis();

        // Load the display names in the requested language
        Configuration config = new Configuration();
        config.locale = new Locale(bcp.substring(0, 2));
        // Resources from this context return the display names for that language, falling back to
        // the default resource when none exist.
        Context newContext = context.createConfigurationContext(config);

        try {
            XmlResourceParser xrp = newContext.getResources().getXml(R.xml.timezones);
            // Skips to the root element's start tag and steps past it. The outer loop then runs
            // until it meets the root's end tag.
            while (xrp.next()!= XmlResourceParser.START_TAG) { }
            xrp.next();
            while (xrp.getEventType()!=XmlResourceParser.END_TAG) {
                while (xrp.getEventType()!=XmlResourceParser.START_TAG) {
                    // Reaching the end of the document here returns the entries collected so far,
                    // before the sort below.
                    if (xrp.getEventType()== XmlResourceParser.END_DOCUMENT) {
                        return myData;
                    }
                    xrp.next();
                }
                if (xrp.getName().equals(XMLTAG_TIMEZONE)) {
                    // The zone id comes from the element's first attribute, taken by position and
                    // not by name.
                    final String id = xrp.getAttributeValue(0);
                    // nextText reads the element's text and leaves the parser on its end tag, so
                    // the loop below does not move for timezone elements.
                    String displayName = xrp.nextText();
                    try {
                        addItem(myData, id, displayName, date);
                    }
                    catch(Exception e) {
                        // An entry that fails to build is logged and skipped, and the others are
                        // still added.
                        e.printStackTrace();
                    }
                }
                // For any other element this advances to the first end tag, and next() then moves
                // past it.
                while (xrp.getEventType()!=XmlResourceParser.END_TAG) {
                    xrp.next();
                }
                xrp.next();
            }
            xrp.close();
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Ill-formatted timezones.xml file");
        } catch (IOException e) {
            Log.e(TAG, "Unable to read timezones.xml file");
        }

        // Orders ascending by offset. Equal offsets compare as 0, and Collections.sort is stable,
        // so those zones keep their XML order.
        Collections.sort(myData, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject lhs, JSONObject rhs) {
                int result = 0;
                try {
                    result = lhs.getInt(KEY_OFFSET)!=rhs.getInt(KEY_OFFSET)?(lhs.getInt(KEY_OFFSET)<rhs.getInt(KEY_OFFSET)?-1:1):0;
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
                return result;
            }

        });

        return myData;
    }

    /**
     * Builds the label from the offset at date. For example, -16,200,000 ms gives p = 16,200,000,
     * hours 16,200,000 / 3,600,000 = 4, and minutes (16,200,000 / 60,000) % 60 = 270 % 60 = 30, so
     * the label is "GMT-4:30, name".
     */
    private static void addItem(List<JSONObject> myData, String id, String displayName, long date) throws JSONException {

        JSONObject map = new JSONObject();
        map.put(KEY_ID, id);
        // An unknown id gives the GMT zone, so its entry shows offset 0 and the label "GMT+0:00".
        TimeZone tz = TimeZone.getTimeZone(id);
        int offset = tz.getOffset(date);
        int p = Math.abs(offset);
        StringBuilder name = new StringBuilder();
        name.append("GMT");

        if (offset < 0) {
            name.append('-');
        } else {
            name.append('+');
        }

        // Hours are not zero-padded; for example, +5 hours prints as "5".
        name.append(p/(HOURS_1));
        name.append(':');

        int min = p / 60000;
        min %= 60;

        // Pads single-digit minutes, so 5 prints as "05".
        if (min < 10) {
            name.append('0');
        }
        name.append(min);
        name.append(", ");
        name.append(displayName);

        map.put(KEY_DISPLAYNAME, name.toString());
        map.put(KEY_OFFSET, offset);
        myData.add(map);
    }

}
