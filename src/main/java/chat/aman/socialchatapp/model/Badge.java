package chat.aman.socialchatapp.model;

/**
 * count stays 0 until setCount is called. label and active are kept but have no getters.
 */
public class Badge {
    private String label;
    private int icon,count;

    public int getIcon() {
        return icon;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getType() {
        return type;
    }

    private int type;
    private boolean active;
    public Badge(String label, int icon,boolean active, int type) {
        this.label = label;
        this.icon = icon;
        this.active = active;
        this.type =type;
    }

    public int getCount() {
        return count;
    }
}
