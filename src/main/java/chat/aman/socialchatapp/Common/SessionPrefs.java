/*
 * Keeps the signed-in user's session and search settings in one private SharedPreferences file,
 * read and written through small getter and setter methods. A single editor, made in the
 * constructor, is reused by every setter, and each setter calls commit, so the value is written to
 * disk before the setter returns. Getters read straight from the preferences and return a fixed
 * default for each key when nothing is stored. Positions are kept two ways: the user's own
 * latitude and longitude as decimal strings, and the search position as floats.
 */
package chat.aman.socialchatapp.Common;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionPrefs {

    private final String prefsName="user_app_android";
    private String emailKey="email_id";
    private String notesKey="key_notes";
    private String uidKey="key_uid";
    private String userTypeKey="key_user_type";
    private String loginKey="key_is_user_login";
    private String firstRunKey="key_first_run";
    private String accessTokenKey="key_access_token";
    private String facebookIdKey="key_facebbok_id";
    private String fcmTokenKey="Fcm_token";
    private String userNameKey="key_user_name";
    private String progressKey="progress";
    private String latKey="lat";
    private String longKey="long";
    private String loginTypeKey="login_type";
    private String genderKey="selected_gender";
    private  String cityKey="selected_city";
    private String searchLatKey="search_lat";
    private String searchLongKey="search_long";
    private String searchNameKey="search_name";
    private String locationKey="my_location";

    private final SharedPreferences prefs;

    private Context context;
    private SharedPreferences.Editor editor;

    public SessionPrefs(Context context) {
        // MODE_PRIVATE keeps the file to this app. Every instance opens the same named file, so a
        // value one instance writes can be read by another.
        prefs=context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        editor=prefs.edit();
        this.context=context;
    }

    public String getEmail(){
        return prefs.getString(emailKey, null);
    }
    
    /**
     * Saved as the decimal string of the double, so full double precision survives and getLat
     * parses it back.
     */
    public void setLat(double lat){
        editor.putString(latKey, String.valueOf(lat)).commit();
    }
    public void setProgress(int progress){
        editor.putInt(progressKey, progress).commit();
    }
    public void setEmail(String emial){
        editor.putString(emailKey, emial).commit();
    }
    public String getUid(){
        return prefs.getString(uidKey, null);
    }
    public void setLong(double lon){
        editor.putString(longKey, String.valueOf(lon)).commit();
    }
    public void setLoginType(int type){
        editor.putInt(loginTypeKey, type).commit();
    }


    public void setUid(String uid){
        editor.putString(uidKey, uid).commit();
    }
    /**
     * Unlike the other string getters, this returns an empty string rather than null when no user
     * type has been saved.
     */
    public String getUserType(){
        return prefs.getString(userTypeKey, "");
    }
    public void setUserType(String type){
        editor.putString(userTypeKey, type).commit();
    }
    public void setSearchLat(double lat){
        // The double is printed and reparsed as a float, so only about seven significant digits
        // survive. For example, 12.3456789 reads back from getSearchLat as about 12.345679.
        editor.putFloat(searchLatKey, Float.parseFloat(String.valueOf(lat))).commit();
        
    }
    public void setAccessToken(String token){
        editor.putString(accessTokenKey, token).commit();
    }
    public String getAccessToken(){
        return prefs.getString(accessTokenKey, null);
    }
    public void setSearchLong(double lon){
        editor.putFloat(searchLongKey, Float.parseFloat(String.valueOf(lon))).commit();
    }
    public void setFcmToken(String token){
        editor.putString(fcmTokenKey, token).commit();
    }
    public String getFcmToken(){
        return prefs.getString(fcmTokenKey, null);
    }
    public void setUserName(String name){
        editor.putString(userNameKey, name).commit();

    }
    public String getUserName(){
        return prefs.getString(userNameKey, null);
    }


    public void setGender(String gender){
        editor.putString(genderKey, gender).commit();
    }
    /**
     * Defaults to 1, not 0, when no progress has been saved.
     */
    public int getProgress(){
        return prefs.getInt(progressKey, 1);
    }

    public void setSearchName(String name){
        editor.putString(searchNameKey, name).commit();
    }
    /**
     * With nothing saved, the default "0" parses to 0.0. A stored string that is not a number
     * makes parseDouble throw NumberFormatException.
     */
    public double getLat(){
        String lat=prefs.getString(latKey, "0");
        return Double.parseDouble(lat);
    }
    public void setLocation(String loc){
        editor.putString(locationKey, loc).commit();
    }
    public double getLong(){
        return Double.parseDouble(prefs.getString(longKey, "0"));
    }
    /**
     * Returns 0 when no login type has been saved.
     */
    public int getLoginType(){
        return prefs.getInt(loginTypeKey, 0);
    }
    public String getGender(){
        return prefs.getString(genderKey, null);
    }
    public String getCity(){
        return prefs.getString(cityKey, null);
    }
    public void setCity(String city){
        editor.putString(cityKey, city).commit();
    }
    public String getSearchName(){
        return prefs.getString(searchNameKey, null);
    }
    /**
     * Returns 0 when no search position is saved, and the primitive float is boxed into a Float.
     */
    public Float getSearchLat(){
        return prefs.getFloat(searchLatKey, 0);
    }
    public Float getSearchLong(){
        return prefs.getFloat(searchLongKey, 0);
    }

}
