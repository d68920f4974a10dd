package chat.aman.socialchatapp.model;

import java.util.List;

/**
 * One setting: its title, the choices it offers and its kind (an AppConstants.ItemKind value).
 */
public class SettingItem {
    private String title;
    private List<String> options;
    private int kind;

    public SettingItem(String title, List<String> options, int kind) {
        this.title = title;
        this.options = options;
        this.kind = kind;
    }
}
