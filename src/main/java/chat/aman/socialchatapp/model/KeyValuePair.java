/*
 * Holds one string key and one string value; both can be set, but only the key can be read back.
 */
package chat.aman.socialchatapp.model;

import com.google.firebase.database.IgnoreExtraProperties;

@IgnoreExtraProperties
public
class KeyValuePair {
    public String getKey() {
        return key;
    }

    private String key;

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    private String value;
}
