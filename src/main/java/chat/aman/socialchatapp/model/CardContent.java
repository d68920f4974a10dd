/*
 * Holds title, subtitle, description and footer strings, each written by its own setter and none
 * read back through a getter.
 */
package chat.aman.socialchatapp.model;

public class CardContent {
    private String title,subtitle,description,footer;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
